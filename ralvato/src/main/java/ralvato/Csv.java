/*
 * Splits text into rows of cells. parse(InputStream) buffers the whole stream and calls
 * parse(byte[]), which decodes with the platform charset and scans one character at a time. Commas
 * end a cell, line feeds end a row, quote and carriage-return characters are dropped, and lines
 * starting with '#' are skipped. Quotes do not group text, so a comma inside quotes still splits
 * the cell, and rows may have different cell counts.
 */
package ralvato;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * CSVデータを解析するユーティリティです.<br>
 * 行頭が'#'の行はコメント行として読み飛ばします.
 */

public final class Csv {
	// length parameter
	private static final int BUFFERSIZE = 1024;

	private Csv() {
	}

	/**
	 * InputStream を全て読み込んで byte[] をメモリに生成し、
	 * その後 CSVとしてparse() をするメソッドです。
	 * 
	 * @param is
	 *            CSVデータを読み込むinputstream
	 * @return parsed String[row][col] data read from is.
	 */
	public static String[][] parse(InputStream is) throws Exception {

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {
			for (;;) {

				byte[] buf = new byte[BUFFERSIZE];

				int size = is.read(buf);

				// read returns -1 at end of stream, and the input stream is left open for the
				// caller.
				if (size <= 0) break;

				os.write(buf, 0, size);

			}
		} finally {

			os.close();

		}

		return parse(os.toByteArray());
	}

	/**
	 * Byte[] のデータをString型に変換し parse()をするオーバーロードされたパースです。
	 * 
	 * @param csvData CSVデータ
	 * @return String[row][col]
	 */
	public static String[][] parse(byte[] csvData) {

		ArrayList<ArrayList<String>> vecData = new ArrayList<ArrayList<String>>();
		String csv = new String(csvData);

		ArrayList<String> line = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		int linesize = 0;

		for (int i = 0; i < csv.length(); i++) {
			char c = csv.charAt(i);
			// linesize counts only ordinary characters, so a '#' is taken as a comment start when
			// nothing but quotes or commas come before it on the line.
			if(linesize==0 && c=='#'){
				// コメント行をスキップする
				for(int j=i; j<csv.length(); j++){
					int cc = csv.charAt(j);
					if(cc==0x0A || j==csv.length()-1){
						// i lands on the line feed and the loop's i++ moves past it, so a comment
						// line adds no row.
						i=j;
						break;
					}
				}
				if(i>=csv.length()){
					break;
				}
				
			}else{
			switch (c) {
			case '"':
			case '\r':
				break; // はずすだけ
			case ',':
				line.add(sb.toString());
				sb = new StringBuilder();
				break; // 現在のbuffを配列化
			case '\n':
				line.add(sb.toString());
				sb = new StringBuilder();
				vecData.add(line);
				line = new ArrayList<String>();
				linesize = 0;
				break;// 1行行末 bufを行に添加&bufを初期化
			default:
				sb.append(c);
				linesize++;
				break; // bufに追加
			}

			}
		}
		// 改行で終わらない最終行
		if (linesize > 0 || line.size() > 0) {
			// Example: "a,b" with no final newline leaves cell "a" in line and "b" in sb, giving
			// the row {"a","b"}; text that ends in a newline adds nothing here.
			line.add(sb.toString());
			vecData.add(line);
		}

		String[][] ret = getCsvArray(vecData);

		return ret;
	}

	/**
	 * 行ごとのリストを2次元配列に変換します。
	 * 
	 * @param vecData 行ごとの列データのリスト
	 * @return String[row][col]
	 */
	private static String[][] getCsvArray(ArrayList<ArrayList<String>> vecData) {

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
