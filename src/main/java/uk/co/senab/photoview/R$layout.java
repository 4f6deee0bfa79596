package uk.co.senab.photoview;

public final class R$layout {

	/**
	 * Layout resource ID; it must match the packaged resource table to resolve.
	 */
	public static final int main = 0x7f03003b;
}
