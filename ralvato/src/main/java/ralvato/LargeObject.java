/*
 * Wraps a byte array in a Serializable bean. getObj and setObj pass the same array reference in
 * and out without copying, so the caller and the bean share its contents.
 */
package ralvato;

import java.io.Serializable;

/**
 * セッションに保持する大きいオブジェクトです.
 */
public class LargeObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * オブジェクトのバイト列です.
	 */
	private byte[] obj = null;

	/**
	 * オブジェクトのバイト列を取得します.
	 * 
	 * @return オブジェクトのバイト列です.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	public byte[] getObj() {
		return obj;
	}

	/**
	 * オブジェクトのバイト列を設定します.
	 * 
	 * @param obj オブジェクトのバイト列です.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	public void setObj(byte[] obj) {
		this.obj = obj;
	}
}
