/*
 * Two-pass JPEG shrinker. It first reads only the picture bounds to choose a power-of-two sample
 * size, then decodes at that size and re-encodes at falling quality until the bytes fit.
 * setFilename must be called before compressImage, because the result is written to that file.
 */
package com.lanronex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a picture as a JPEG of at most a given size to the file set with setFilename.
 */
public class ImageCompressUtils {
	private static final int MAX_SIDE = 1280;
	private String filename;

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Reads src (scaled down to at most 1280 pixels a side), lowers the JPEG quality until it fits
	 * in maxKB (or the quality reaches 10) and writes it to the file set with setFilename.
	 * 
	 * @param deleteSrc whether src is deleted afterwards
	 * @return whether the file was written
	 */
	public boolean compressImage(String src, int maxKB, boolean deleteSrc) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bounds-only decode: fills outWidth and outHeight without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, opts);
		int sample = 1;
		// Doubles the sample until both sides fit 1280: a 4000x3000 picture needs 4, giving
		// 1000x750, since 2 still gives 2000x1500.
		while (opts.outWidth / sample > MAX_SIDE || opts.outHeight / sample > MAX_SIDE) {
			sample *= 2;
		}
		// Fresh options, so inJustDecodeBounds is false and real pixels are decoded.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(src, opts);
		if (bitmap == null) {
			return false;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Steps down by 10 from 100 and stops at quality 10 even if the result is still larger
		// than maxKB, so the size limit is not guaranteed.
		while (out.size() > maxKB * 1024 && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		// Frees the pixels as soon as the bytes are encoded.
		bitmap.recycle();
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			try {
				out.writeTo(fos);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (deleteSrc) {
			// The source is deleted only after the output has been written.
			new File(src).delete();
		}
		return true;
	}
}
