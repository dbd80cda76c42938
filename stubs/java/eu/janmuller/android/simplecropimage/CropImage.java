/*
 * Stand-in for eu.janmuller.android.simplecropimage.CropImage, the simple-crop-image library's
 * crop screen (not served by any registry). It has no crop frame for the user to move: it turns
 * the IMAGE_PATH file upright by ORIENTATION_IN_DEGREES, crops its centre to the ASPECT_X:ASPECT_Y
 * ratio, writes it back as JPEG in place and returns RESULT_OK with the IMAGE_PATH extra.
 * An image that cannot be read or written gives RESULT_CANCELED.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	/**
	 * This extra is never read here, although the library's crop screen reads it to scale its
	 * output.
	 */
	public static final String SCALE = "scale";
	public static final String ORIENTATION_IN_DEGREES = "orientation_in_degrees";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	private static final String TAG = "CropImage";
	private static final int MAX_SIDE = 2048;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final String path = intent.getStringExtra(IMAGE_PATH);
		boolean cropped = false;
		if (path != null) {
			try {
				cropped = crop(path, intent.getIntExtra(ORIENTATION_IN_DEGREES, 0),
						intent.getIntExtra(ASPECT_X, 0), intent.getIntExtra(ASPECT_Y, 0));
			} catch (IOException | RuntimeException | OutOfMemoryError e) {
				Log.w(TAG, "Cannot crop " + path, e);
			}
		}
		if (cropped) {
			setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static boolean crop(String path, int degrees, int aspectX, int aspectY) throws IOException {
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decode(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = decode(path, options);
		if (bitmap == null) return false;

		if (degrees % 360 != 0) {
			final Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}

		if (aspectX > 0 && aspectY > 0) {
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			int cropWidth = width;
			int cropHeight = (int) ((long) width * aspectY / aspectX);
			if (cropHeight > height) {
				cropHeight = height;
				cropWidth = (int) ((long) height * aspectX / aspectY);
			}
			if (cropWidth > 0 && cropHeight > 0) {
				bitmap = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
			}
		}

		final FileOutputStream out = new FileOutputStream(path);
		try {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
		final FileInputStream in = new FileInputStream(path);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
