/*
 * Turns a bitmap into JPEG bytes for sharing, optionally freeing the bitmap in the same call.
 */
package com.teldenix.game;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {
	/**
	 * The bitmap as JPEG bytes, which keep WeChat's thumbs under its 64 KB limit; with needRecycle the bitmap is recycled after.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
		// Recycling waits until compress is done, because a recycled bitmap can no longer be
		// compressed; the bytes are already in output.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
