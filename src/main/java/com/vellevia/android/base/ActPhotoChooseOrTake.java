/*
 * Lets the user supply a square image, either a new camera shot or a picked gallery item, then
 * runs it through the CropImage cropper and returns the result to the caller. Both sources write
 * into the same temp file `mFileTemp`, and `startCropImage` hands that file's path to the cropper.
 * `_onActivityResult` moves the flow forward: a take or pick result leads to the crop, and the
 * crop result finishes the screen. On a successful crop the temp file is decoded into JPEG bytes
 * in `imageData`, and the cropper's path goes back under the "imagePath" extra; a cancel at any
 * step finishes with `RESULT_CANCELED`.
 */
package com.vellevia.android.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.vellevia.android.R;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActPhotoChooseOrTake extends BetterActivity {

	/**
	 * The three request codes are distinct so `_onActivityResult` can tell which launched activity
	 * returned.
	 */
	private static final int REQUEST_CODE_TAKE_PHOTO = 0x5;
	private static final int REQUEST_CODE_ALBUM = 0x6;
	private static final int REQUEST_CODE_CROP_IMAGE = 0x7;

	/**
	 * This is the single working file: the camera writes it through `EXTRA_OUTPUT`, the gallery
	 * branch copies into it, and the cropper reads its path.
	 */
	private File mFileTemp;

	/** Will be filled only when the user taps OK */
	private byte[] imageData = new byte[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_act_photo_take_or_choose);

		//create a temporal file
		mFileTemp = new File(FileStorageManager.getVelleviaFolder(), "temp_photo.jpg");

		setFonts();
	}

	/**
	 * Gives the two action buttons white text on the accent colour, and gives the cancel button
	 * the inverse (accent text on white).
	 */
	private void setFonts() {
		Button take_photo = (Button) findViewById(R.id.take_photo);
		UiUtils.fixFont(take_photo, TypeFaces.createDefaultLight(getActivity()), 40, R.color.white, getActivity());
		take_photo.setBackgroundColor(getResources().getColor(
				R.color.v3_13a89e));

		Button selectFromGalleryBtn = (Button) findViewById(R.id.selectFromGalleryBtn);
		UiUtils.fixFont(selectFromGalleryBtn, TypeFaces.createDefaultLight(getActivity()), 40, R.color.white, getActivity());
		selectFromGalleryBtn.setBackgroundColor(getResources().getColor(
				R.color.v3_13a89e));

		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		UiUtils.fixFont(cancelBtn, TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_13a89e, getActivity());
		cancelBtn.setBackgroundColor(getResources().getColor(
				R.color.white));
	}

	public void takePhoto(View v) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			// With `EXTRA_OUTPUT` set, the camera app stores the full image in `mFileTemp` instead
			// of returning it in the result Intent, so the take-photo branch never reads `data`.
			Uri mImageCaptureUri = Uri.fromFile(mFileTemp);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", false);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
			if (Logger.LOG) Logger.report(getClass(), "takePhoto", e);
		}
	}

	public void selectPhoto(View v) {
		// The picked item's content URI comes back through `data.getData()` in the
		// `REQUEST_CODE_ALBUM` branch.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_ALBUM);
	}

	public void close(View v) {
		finish();
	}

	/**
	 * Precondition: `mFileTemp` already holds the source image, written by the camera or by the
	 * gallery copy.
	 */
	private void startCropImage() {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, mFileTemp.getPath());
		intent.putExtra(CropImage.SCALE, true);

		//tell the cropper how the source image is rotated
		try {
			// If the orientation cannot be read, the extra is left out and the cropper gets no
			// rotation hint.
			intent.putExtra(CropImage.ORIENTATION_IN_DEGREES, CommonUtils.getOrientation(getActivity(), mFileTemp.getAbsolutePath(), null));
		} catch (IOException e) {
			if (Logger.LOG) Logger.report(ActPhotoChooseOrTake.class, "startCropImage", e);
		}

		// An aspect ratio of 1 to 1 forces a square crop.
		intent.putExtra(CropImage.ASPECT_X, 1);
		intent.putExtra(CropImage.ASPECT_Y, 1);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	private void updatePhoto(Bitmap bm) {
		imageData = CommonUtils.toJPEG(bm);
	}

	@Override
	protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		super._onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_TAKE_PHOTO:
			// Only `resultCode` is checked here, because the image is in `mFileTemp` rather than
			// in `data`.
			if (resultCode == RESULT_OK) {
				startCropImage();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		case REQUEST_CODE_ALBUM:
			if (data != null && resultCode == RESULT_OK) {
				try {
					// The picked content is copied into `mFileTemp` so the cropper can work from a
					// plain file path like the camera case.
					InputStream inputStream = getContentResolver().openInputStream(data.getData());
					FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
					FileStorageManager.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					startCropImage();
				} catch (Exception e) {
					if (Logger.LOG) Logger.report(getClass(), "_onActivityResult", e);
				}
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			if (data != null && resultCode == RESULT_OK) {
				String path = data.getStringExtra(CropImage.IMAGE_PATH);
				// A null `IMAGE_PATH` from the cropper means no cropped image; `imageData` is then
				// built from null and the result is `RESULT_CANCELED`.
				if (path == null) {
					updatePhoto(null);
				} else {
					Bitmap bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
					updatePhoto(bitmap);
				}

				Intent resultData = new Intent();
				resultData.putExtra("imagePath", path);
				if (path != null) {
					setResult(RESULT_OK, resultData);
				} else {
					setResult(RESULT_CANCELED);
				}
			} else {
				setResult(RESULT_CANCELED);
			}
			// Every crop outcome ends this screen, whether or not a path came back.
			finish();
			break;
		}
	}
}
