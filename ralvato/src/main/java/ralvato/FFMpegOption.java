/*
 * Holds video conversion settings with defaults and moves them to and from a one-row string table
 * or a comma-separated line. setCsvValues reads the column order that getValues and getCsvLine
 * write, so the three must stay in step. same compares only the encoding settings.
 */
package ralvato;

/**
 * FFMpegOptionのデータを保持するためのデータ
 * 
 */
public class FFMpegOption {
	/**
	 * Stays -1 until the full constructor or setCsvValues supplies a size.
	 */
	private long orgFileSize = -1;
	private String url = "";
	private int devSize = 300;
	private int frameRate = 8;
	private int bitRate = 20;
	private int qscale = 0;
	private int audioBitRate = 20;
	private String screenSize = "240x176";
	private int volume = 256;
	
	public FFMpegOption() {
	}

	/**
	 * Argument mapping: fs sets devSize, abr sets audioBitRate, s sets screenSize and v sets
	 * volume.
	 */
	public FFMpegOption(long size,String url, int fs, int fr, int br, int qscale, int abr, String s, int v) {
		this.orgFileSize = size;
		this.url = url;
		this.devSize = fs;
		this.frameRate = fr;
		this.bitRate = br;
		this.qscale = qscale;
		this.audioBitRate = abr;
		this.screenSize = s;
		this.volume = v;
	}

	public long getOrgFileSize() {
		return orgFileSize;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getDevSize() {
		return devSize;
	}

	public void setDevSize(int devSize) {
		this.devSize = devSize;
	}

	public int getAudioBitRate() {
		return audioBitRate;
	}

	public void setAudioBitRate(int audioBitRate) {
		this.audioBitRate = audioBitRate;
	}

	public int getBitRate() {
		return bitRate;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public String getScreenSize() {
		return screenSize;
	}

	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public int getQscale() {
		return qscale;
	}

	public void setQscale(int qscale) {
		this.qscale = qscale;
	}

	/**
	 * orgFileSize, url and devSize are ignored, so options for different files can match. A null
	 * opt throws NullPointerException.
	 */
	public boolean same(FFMpegOption opt) {
		boolean ret = false;
		if (frameRate == opt.frameRate 
				&& bitRate == opt.bitRate 
				&& qscale == opt.qscale 
				&& audioBitRate == opt.audioBitRate 
				&& screenSize.equals(opt.screenSize)
				&& volume == opt.volume) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Columns are 0 size, 1 url, 2 devSize, 3 frameRate, 4 bitRate, 5 audioBitRate, 6 screenSize,
	 * 7 volume, 8 qscale. A first row with fewer than eight cells changes nothing. Column 8 is
	 * read only when present, so an eight-cell row keeps the current qscale. Rows after the first
	 * are ignored. A non-numeric cell throws partway through, and fields set before it keep their
	 * new values.
	 */
	public void setCsvValues(String[][] minfo) {
		if (minfo.length >= 1) {
			if (minfo[0].length >= 8) {
				orgFileSize = Long.parseLong(minfo[0][0]);
				url = minfo[0][1];
				devSize = Integer.parseInt(minfo[0][2]);
				frameRate = Integer.parseInt(minfo[0][3]); 
				bitRate = Integer.parseInt(minfo[0][4]);
				audioBitRate = Integer.parseInt(minfo[0][5]);
				screenSize = minfo[0][6];
				volume = Integer.parseInt(minfo[0][7]);
			}
			if (minfo[0].length >= 9) {
				qscale = Integer.parseInt(minfo[0][8]);
			}
		}
	}

	
	public String[][] getValues() {
		// Always fills all nine columns in setCsvValues order, so passing the result back restores
		// every field.
		String[][] minfo = new String[1][9];
		minfo[0][0] = Long.toString(orgFileSize);
		minfo[0][1] = url;
		minfo[0][2] = Integer.toString(devSize);
		minfo[0][3] = Integer.toString(frameRate);
		minfo[0][4] = Integer.toString(bitRate);
		minfo[0][5] = Integer.toString(audioBitRate);
		minfo[0][6] = screenSize;
		minfo[0][7] = Integer.toString(volume);
		minfo[0][8] = Integer.toString(qscale);
		return minfo;
	}
	
	/**
	 * Uses the same column order as getValues, joined by commas and ended with "\n".
	 */
	public String getCsvLine() {
		String line = new StringBuilder()
			.append(orgFileSize).append(",")
			.append(url).append(",")
			.append(devSize).append(",")
			.append(frameRate).append(",")
			.append(bitRate).append(",")
			.append(audioBitRate).append(",")
			.append(screenSize).append(",")
			.append(volume).append(",")
			.append(qscale).append("\n")
			.toString();
		return line;
	}	
}
