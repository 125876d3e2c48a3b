/*
 * Splits dat bytes, decoded as ms932, into a table of rows and fields. Each newline ends a row,
 * each "<>" pair ends a field, and carriage returns are dropped.
 */
package ralvato;

import java.util.ArrayList;

public final class DatParser {
	private DatParser() {}
	
	/**
	 * dat読み込み
	 * 
	 * @param dat
	 *            datから読み込んだbyteデータ
	 * @return 配列データ
	 */
	public static String[][] parse(byte[] dat) {
		// 表示用のデータ
		ArrayList<ArrayList<String>> vecData = new ArrayList<ArrayList<String>>();
		// データの読み込み
		try {
			// A null input skips parsing, so the result is a zero-length array.
			if (dat != null) {
				String csv = new String(dat, "ms932");
				ArrayList<String> line = new ArrayList<String>();
				StringBuilder sb = new StringBuilder();
				int linesize = 0;
				for (int i = 0; i < csv.length(); i++) {
					char c = csv.charAt(i);
					if (c == '\r') {
						// \r\nが来るので\rは無視
					} else if (c == '<') {
						// At the end of the text nc falls back to '<' itself, so a lone trailing
						// '<' is kept as text.
						char nc = (i + 1 < csv.length()) ? csv.charAt(i + 1) : c;
						if (nc == '>') {
							line.add(sb.toString());
							sb = new StringBuilder();
							// Skips the '>' of the pair; for example "a<>b\n" yields the row
							// ["a","b"].
							i++;
						} else {
							sb.append(c);
						}
					} else if (c == '\n') {
						line.add(sb.toString());
						sb = new StringBuilder();
						// Rows are only added here, so text after the last newline never reaches
						// the result.
						vecData.add(line);
						line = new ArrayList<String>();
						linesize = 0;
					} else {
						sb.append(c);
						linesize++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Copies the lists into a jagged array; rows may have different field counts.
		String[][] ret = new String[vecData.size()][];
		for (int i = 0; i < vecData.size(); i++) {
			ArrayList<String> line = vecData.get(i);
			String[] l = new String[line.size()];
			for (int j = 0; j < line.size(); j++) {
				l[j] = line.get(j);
			}
			ret[i] = l;
		}
		return ret;
	}

}
