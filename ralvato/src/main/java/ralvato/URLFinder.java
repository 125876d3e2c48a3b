package ralvato;

public class URLFinder {

	private String text = null;
	private int pos = 0;
	private int findPos = -1;
	private String urlChars = "-_.!~*'()abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789;/?:@&=+$,%#";

	public URLFinder(String text) {
		this.text = text;
		pos = 0;
	}

	private int findURLStart() {

		int ret = text.length();

		int idx = text.indexOf("http://", pos);
		if (idx >= 0 && idx < ret) {
			ret = idx;
		}

		idx = text.indexOf("ttp://", pos);
		if (idx >= 0 && idx < ret) {
			ret = idx;
		}

		idx = text.indexOf("tp://", pos);
		if (idx >= 0 && idx < ret) {
			ret = idx;
		}

		idx = text.indexOf("https://", pos);
		if (idx >= 0 && idx < ret) {
			ret = idx;
		}

		idx = text.indexOf("ttps://", pos);
		if (idx >= 0 && idx < ret) {
			ret = idx;
		}

		idx = text.indexOf("tps://", pos);
		if (idx >= 0 && idx < ret) {
			ret = idx;
		}

		return ret;
	}

	public String findURL() {

		String ret = null;
		int i, s, f;

		findPos = -1;

		int idx = findURLStart();

		if (idx < text.length()) {

			s = text.indexOf("//", idx) + 2;
			f = text.length();

			for (i = s; i < text.length(); i++) {
				int c = text.charAt(i);
				if (urlChars.indexOf(c) < 0) {
					f = i;
					break;
				}
			}
			// With no URL characters after "//", null is returned and pos stays where it was.
			if (s < f) {
				ret = text.substring(idx, f);
				pos = f;
				findPos = idx;
			}
		}
		return ret;
	}

	public int getFindPos() {
		return findPos;
	}

}
