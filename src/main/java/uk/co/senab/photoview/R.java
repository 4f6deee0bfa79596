package uk.co.senab.photoview;

public final class R {

	public static final class layout {

		/**
		 * Layout resource ID; it must match the packaged resource table to resolve.
		 */
		public static final int main = 0x7f03003b;
	}

	public static final class string {

		/**
		 * String resource ID; a mismatched value resolves the wrong or no string.
		 */
		public static final int app_name = 0x7f04004d;
	}
}
