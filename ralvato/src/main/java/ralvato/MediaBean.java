/*
 * Holds video-conversion settings in static fields, so one set is shared by every caller that
 * loads this class. The setters overwrite a value and the getters read it back. Until something is
 * set, the path and options are null and every number is 0. isYoutube is the only method with
 * logic of its own.
 */
package ralvato;

/**
 * 動画変換の設定です.
 */
public class MediaBean {

	/**
	 * ffmpegのパスです.
	 */
	private static String ffmpegPath = null;

	/**
	 * ffmpegのオプションです.
	 */
	private static String ffmpegOptions = null;

	/**
	 * ビデオビットレートの単位です.
	 */
	private static int videoBitrateUnit = 0;

	/**
	 * オーディオビットレートの単位です.
	 */
	private static int audioBitrateUnit = 0;

	/**
	 * 最大動画サイズ(byte)です.
	 */
	private static int maxMediaSize = 0;

	/**
	 * 動画変換間隔(ms)です.
	 */
	private static int mediaConvertInterval = 0;

	/**
	 * 動画変換タイムアウト(ms)です.
	 */
	private static int mediaConvertTimeout = 0;

	/**
	 * YouTubeの動画ページか判定します.
	 * 
	 * @param url URLです.
	 * @return trueの場合YouTubeの動画ページです.
	 */
	public static boolean isYoutube(String url) {
		// A plain substring test, so the pattern may appear anywhere in the URL, even inside
		// another site's query string. A null url throws NullPointerException.
		return url.indexOf("youtube.com/watch?") >= 0;
	}

	public static String getFfmpegPath() {
		return ffmpegPath;
	}

	public static void setFfmpegPath(String ffmpegPath) {
		MediaBean.ffmpegPath = ffmpegPath;
	}

	public static String getFfmpegOptions() {
		return ffmpegOptions;
	}

	public static void setFfmpegOptions(String ffmpegOptions) {
		MediaBean.ffmpegOptions = ffmpegOptions;
	}

	public static int getVideoBitrateUnit() {
		return videoBitrateUnit;
	}

	public static void setVideoBitrateUnit(int videoBitrateUnit) {
		MediaBean.videoBitrateUnit = videoBitrateUnit;
	}

	public static int getAudioBitrateUnit() {
		return audioBitrateUnit;
	}

	public static void setAudioBitrateUnit(int audioBitrateUnit) {
		MediaBean.audioBitrateUnit = audioBitrateUnit;
	}

	public static int getMaxMediaSize() {
		return maxMediaSize;
	}

	public static void setMaxMediaSize(int maxMediaSize) {
		MediaBean.maxMediaSize = maxMediaSize;
	}

	public static int getMediaConvertInterval() {
		return mediaConvertInterval;
	}

	public static void setMediaConvertInterval(int mediaConvertInterval) {
		MediaBean.mediaConvertInterval = mediaConvertInterval;
	}

	public static int getMediaConvertTimeout() {
		return mediaConvertTimeout;
	}

	public static void setMediaConvertTimeout(int mediaConvertTimeout) {
		MediaBean.mediaConvertTimeout = mediaConvertTimeout;
	}
}
