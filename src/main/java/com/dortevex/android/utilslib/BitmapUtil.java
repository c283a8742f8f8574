package com.dortevex.android.utilslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	/**
	 * Turns the photo in the file upright (by its EXIF orientation) and scales it to the given
	 * width, and to the given height too when that is above 0 (otherwise the height keeps the
	 * aspect ratio). The result replaces the file as a JPEG and is returned. Returns null when the
	 * file can't be read as an image or written.
	 */
	public static Bitmap getFixedOrientationBitmap(Context context, File file, int width, int height) {
		Bitmap bitmap = null;
		try {
			bitmap = fixImageFile(file, width, height);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Copies the image behind the uri into the file first, then works as the File version does.
	 * Throws when the image can't be read or written.
	 */
	public static Bitmap getFixedOrientationBitmap(Context context, Uri uri, File file, int width, int height) throws IOException {
		InputStream input = context.getContentResolver().openInputStream(uri);
		try {
			FileUtils.copyInputStreamToFile(input, file);
		} finally {
			input.close();
		}
		return fixImageFile(file, width, height);
	}

	private static Bitmap fixImageFile(File file, int width, int height) throws IOException {
		String path = file.getAbsolutePath();
		int rotation;
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = 270;
			break;
		default:
			rotation = 0;
			break;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Not an image: " + path);
		}
		// The width asked for is that of the upright image, so a quarter turn swaps the sides.
		int uprightWidth = (rotation % 180 == 0) ? options.outWidth : options.outHeight;
		// Decodes at the largest power-of-two reduction that still leaves at least that width.
		options.inSampleSize = 1;
		while (uprightWidth / (options.inSampleSize * 2) >= width) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		if (decoded == null) {
			throw new IOException("Can't decode: " + path);
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		float decodedUprightWidth = (rotation % 180 == 0) ? decoded.getWidth() : decoded.getHeight();
		float decodedUprightHeight = (rotation % 180 == 0) ? decoded.getHeight() : decoded.getWidth();
		float scaleX = width / decodedUprightWidth;
		float scaleY = height > 0 ? height / decodedUprightHeight : scaleX;
		matrix.postScale(scaleX, scaleY);
		Bitmap bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);

		FileOutputStream output = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
		} finally {
			output.close();
		}
		return bitmap;
	}
}
