package com.teldenix.game;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {
	/**
	 * The bitmap as PNG bytes, for WeChat's thumbs; with needRecycle the bitmap is recycled after.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
