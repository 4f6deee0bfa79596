package uk.co.senab.photoview;

public final class R$string {

	/**
	 * String resource ID; a mismatched value resolves the wrong or no string.
	 */
	public static final int app_name = 0x7f04004d;
}
