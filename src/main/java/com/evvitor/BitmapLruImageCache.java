/*
 * Gives Volley an in-memory image cache keyed by URL. sizeOf makes LruCache count each bitmap's
 * bytes, so maxSize is a byte budget, and the least recently used bitmaps are evicted once it is
 * passed.
 */
package com.evvitor;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/** In-memory bitmap cache for Volley's ImageLoader, bounded in bytes */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageCache {

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
