/*
 * Lets the user put a camera or gallery photo under an overlay image and move, pinch-zoom and
 * rotate it. setModel stores the id, variable name, overlay and scale factor, then calls
 * initializeUIFromModel. That method restores a stored photo and its saved Matrix, or a "_TEMP"
 * copy. onActivityResult decodes a new photo, then resetMatrix and setOriginalBitmap show it and
 * write the "_TEMP" copy. onTouch rebuilds the shared matrix from savedMatrix on every move. crop
 * snapshots the views and writes MERGED, ORIGINAL and TRANSFORMED JPEGs plus the matrix, then asks
 * the host ActSendVellevia46 to hide the editor.
 */
package com.vellevia.android.vellevia_overview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowPhoto;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightVellevia;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Screen for placing a photo under an overlay and moving, pinching and rotating it. On close it
 * writes the MERGED, ORIGINAL and TRANSFORMED temp photos for the current velleviaId and photoVar.
 */
@SuppressLint("NewApi")
public class ActSendVelleviaPhotoEditorFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {
	/**
	 * Build strings in the form "BRAND/PRODUCT/DEVICE". hasImageCaptureBug matches the running
	 * device against them exactly, and a match switches takePhoto and onActivityResult to a
	 * separate capture path.
	 */
	private static final ArrayList<String> devicesImageCaptureBug;
	static {
		devicesImageCaptureBug = new ArrayList<String>();
		devicesImageCaptureBug.add("android-devphone1/dream_devphone/dream");
		devicesImageCaptureBug.add("generic/sdk/generic");
		devicesImageCaptureBug.add("vodafone/vfpioneer/sapphire");
		devicesImageCaptureBug.add("tmobile/kila/dream");
		devicesImageCaptureBug.add("verizon/voles/sholes");
		devicesImageCaptureBug.add("google_ion/google_ion/sapphire");
	}
	/**
	 * Only onTouch writes these three. clickCount counts ACTION_DOWN events, startTime is set at
	 * each first touch, and duration adds up the milliseconds from that touch to each pointer-up
	 * or up event.
	 */
	int clickCount = 0;
	long startTime;
	long duration;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.v2_3_act_send_vellevia_photo_editor, container, false);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void animateBackground(final Runnable onPostAnimation) {
		if (velleviaPreview != null) {
		}
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		photoView = (ImageView) v.findViewById(R.id.photo);
		container = (RelativeLayout) v.findViewById(R.id.container_vellevia);
		
		// The container is sized as 640 by 188, the same 640 width that the padding in
		// initializeUIFromModel and the hard-coded scale field are built on.
		UiUtils.fixViewSize(container, 640, 188);
		photoView.setOnTouchListener(this);
		
		container.setOnClickListener(this);
		velleviaPreview = (ImageView) v.findViewById(R.id.image_preview);
		UiUtils.fixViewSize(velleviaPreview, 188, 188);
		velleviaPreview.setOnClickListener(this);
		// Moves the preview up by 33 units converted through UiUtils.toAndroidLength, so it
		// overlaps the top of the container.
		velleviaPreview.setTranslationY(-UiUtils.toAndroidLength(33));

		
		// This call also runs from setModel; whichever of the two comes second does the work,
		// because the method returns early until both a model id and a view exist.
		initializeUIFromModel();
	}

	public void initializeUIFromModel() {
		// -1 is the velleviaId default and means setModel has not run yet; getView is null before
		// onCreateView returns.
		if (velleviaId == -1 || getView() == null) {
			return;
		}
		View parentView = getView();
		ImageView overlay = (ImageView) parentView.findViewById(R.id.overlay);
		Callback callback = new Callback() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onError() {
			}
		};
		Picasso.with(getActivity()).load(photoOverlay).into(overlay, callback);
		// The ORIGINAL file written by crop is tried first, then the "_TEMP" file written by every
		// setOriginalBitmap call. With neither, the tutorial stays hidden.
		if (FileStorageManager.hasTempPhoto(velleviaId, VelleviaConstants.VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar)) {
			try {
				Bitmap originalBitmap = BitmapFactory.decodeStream(new FileInputStream(FileStorageManager.getTempPhoto(velleviaId, VelleviaConstants.VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar)));
				// shouldScale is false because the stored file already has the size chosen when it
				// was first loaded. The saved matrix is then copied into both matrices, so the
				// next drag starts from the restored position.
				setOriginalBitmap(originalBitmap, false);
				Matrix savedMatrix = FileStorageManager.getTempPhotoTransformation(photoVar);
				if (savedMatrix != null) {
					float[] val = new float[9];
					savedMatrix.getValues(val);
					this.savedMatrix.setValues(val);
					matrix.setValues(val);
					photoView.setImageMatrix(this.savedMatrix);
				}
			} catch (Exception e) {
				if (Logger.LOG)
					DebugUtils.throwIllegalStateInCaseOfDebug(e);
				else
					BugHandler.sendException(e);
			}
			parentView.findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
		} else if (FileStorageManager.hasTempPhoto(velleviaId, VelleviaConstants.VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar + "_TEMP")) {
			loadTemp();
		} else {
			boolean shouldLoadDefaultImageAsFallback = false;
			if (shouldLoadDefaultImageAsFallback && getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().hasExtra("photo_default_uri")) {
				// in case a photo was never selected, we load the default one
				try {
					Uri photoDefaultUri = (Uri) getActivity().getIntent().getExtras().get("photo_default_uri");
					this.originalBitmap = CommonUtils.getCorrectlyOrientedImage(getActivity(), null, photoDefaultUri);
					resetMatrix();
					setOriginalBitmap(this.originalBitmap, true);
				} catch (Exception e) {
					if (Logger.LOG)
						DebugUtils.throwIllegalStateInCaseOfDebug(e);
					else
						BugHandler.sendException(e);
				}
			} else {
				parentView.findViewById(R.id.tutorial).setVisibility(View.GONE);
			}
		}
		// The camera button is hidden when there is no camera or when less than 100000 bytes of
		// heap are free, since a full-size camera image has to be decoded into memory.
		int numCameras = Camera.getNumberOfCameras();
		if (Logger.LOG)
			Logger.Log(getClass(), "onCreate", "RAM free:", CommonUtils.toMB(Runtime.getRuntime().freeMemory()));
		if (numCameras == 0 || Runtime.getRuntime().freeMemory() < 100000) {
			parentView.findViewById(R.id.take_photo).setVisibility(View.GONE);
		}
		UiUtils.fixViewSize(parentView.findViewById(R.id.btn_done), 583, 50);
		UiUtils.fixViewSize(parentView.findViewById(R.id.selectFromGalleryBtn), 583, 70);
		UiUtils.fixViewSize(parentView.findViewById(R.id.take_photo), 583, 70);
		UiUtils.fixViewSize(parentView.findViewById(R.id.container), 583, 583);
		// Half of 57 per side, added to the 583-wide content, gives 583 + 28.5 + 28.5 = 640, the
		// width given to the vellevia container.
		int paddingLeft = UiUtils.toAndroidLength(57) / 2;
		parentView.findViewById(R.id.topLevelContainer).setPadding(paddingLeft, 0, paddingLeft, 0);
		TextView mockFooter = (TextView) parentView.findViewById(R.id.mock_footer);
		UiUtils.fixFont(mockFooter, TypeFaces.createDefaultRegular(getActivity()), 28, R.color.transparent, getActivity());
		Button take_photo = (Button) parentView.findViewById(R.id.take_photo);
		UiUtils.fixFont(take_photo, TypeFaces.createDefaultLight(getActivity()), 30, R.color.white, getActivity());
		take_photo.setOnClickListener(this);
		Button selectFromGalleryBtn = (Button) parentView.findViewById(R.id.selectFromGalleryBtn);
		UiUtils.fixFont(selectFromGalleryBtn, TypeFaces.createDefaultLight(getActivity()), 30, R.color.white, getActivity());
		selectFromGalleryBtn.setOnClickListener(this);
		TextView btn_done = (TextView) parentView.findViewById(R.id.btn_done);
		UiUtils.fixFont(btn_done, TypeFaces.createDefaultRegular(getActivity()), 24, R.color.v3_10dec6, getActivity());
		btn_done.setOnClickListener(this);

	}

	/**
	 * Kept so crop can call onChanged on it after writing the files.
	 */
	private VelleviaOverviewCustomizationRowPhoto.Model model;
	
	/**
	 * The model is always replaced. photoVar, overlay and scale factor are refreshed, and the UI
	 * rebuilt, only when the id differs from the current one.
	 */
	public void setModel(VelleviaOverviewCustomizationRowPhoto.Model photoCustomizationModel) {
		int newVelleviaId = photoCustomizationModel.getVelleviaId();
		this.model = photoCustomizationModel;
		if (newVelleviaId != velleviaId) {
			this.velleviaId = newVelleviaId;
			this.photoVar = photoCustomizationModel.getVar();
			this.photoOverlay = photoCustomizationModel.getOverlay();
			this.photoScaleFactor = photoCustomizationModel.getScaleFactor();
			initializeUIFromModel();
		}
	}

	/**
	 * Bitmap.setHasMipMap is missing on older platform versions; the NoSuchMethodError from
	 * calling it there is swallowed.
	 */
	private void fixSetHasMipMap(Bitmap bm) {
		try {
			bm.setHasMipMap(true);
		} catch (NoSuchMethodError e) {
			// don't do anything here as it may not be available
		}
	}

	/**
	 * With shouldScale, the shorter side is scaled to the larger container dimension and the
	 * aspect ratio is kept. For example, with a 600 by 600 px container, a 1000 by 2000 photo gets
	 * ratio 2.0 and becomes 600 by 1200. A null bitmap does nothing at all.
	 */
	private void setOriginalBitmap(Bitmap originalBitmap, boolean shouldScale) {
		Bitmap scaled;
		if (originalBitmap != null) {
			if (Logger.LOG)
				Logger.Log(getClass(), "setOriginalBitmap", "originalBitmap size:", CommonUtils.toMB(originalBitmap.getByteCount()), " width:", originalBitmap.getWidth(),
						" height:", originalBitmap.getHeight(), " RAM Free:", CommonUtils.toMB(Runtime.getRuntime().freeMemory()));
			scaled = originalBitmap;
			if (shouldScale) {
				ViewGroup.LayoutParams p = getView().findViewById(R.id.container).getLayoutParams();
				int wantedSample = Math.max(p.width, p.height);
				float resizeRatio = 1f;
				int newHeight = 0;
				int newWidth = 0;
				if (originalBitmap.getWidth() < originalBitmap.getHeight()) {
					// portrait
					resizeRatio = (1f * originalBitmap.getHeight()) / originalBitmap.getWidth();
					newWidth = wantedSample;
					newHeight = (int) (wantedSample * resizeRatio);
				} else if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
					// landscape
					resizeRatio = (1f * originalBitmap.getWidth()) / originalBitmap.getHeight();
					newHeight = wantedSample;
					newWidth = (int) (wantedSample * resizeRatio);
				} else {
					// square
					newWidth = wantedSample;
					newHeight = wantedSample;
				}

				scaled = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, false);
				scaled.setHasAlpha(false);
				// createScaledBitmap can return the same object when the size already matches;
				// recycling it then would destroy the bitmap about to be shown.
				if (scaled != originalBitmap) {
					originalBitmap.recycle();
				}
			}
			fixSetHasMipMap(scaled);
			if (Logger.LOG)
				Logger.Log(getClass(), "setOriginalBitmap", "scaled size:", CommonUtils.toMB(scaled.getByteCount()), " width:", scaled.getWidth(), " height:", scaled.getHeight(),
						" RAM Free:", CommonUtils.toMB(Runtime.getRuntime().freeMemory()));
			// The photoView tag holds the bitmap on display. It is detached from the view before
			// being recycled, so the view never draws a recycled bitmap. crop reads the tag to
			// tell whether any photo was set.
			Bitmap previouslyStoredImage = (Bitmap) photoView.getTag();
			photoView.setImageBitmap(null);
			photoView.setTag(null);
			if (previouslyStoredImage != null)
				previouslyStoredImage.recycle();
			if (Logger.LOG)
				Logger.Log(getClass(), "setOriginalBitmap", "after clearing photoView:", CommonUtils.toMB(Runtime.getRuntime().freeMemory()));
			System.gc();
			photoView.setTag(scaled);
			photoView.setImageBitmap(scaled);
			photoView.refreshDrawableState();
			getView().findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
			// Writes the "_TEMP" copy, so the photo can be restored by initializeUIFromModel even
			// if crop never runs.
			saveTemp(scaled);
			this.originalBitmap = scaled;
			if (Logger.LOG)
				Logger.Log(getClass(), "setOriginalBitmap", "END RAM Free:", CommonUtils.toMB(Runtime.getRuntime().freeMemory()));
		}
	}

	/**
	 * New Matrix objects are identity transforms, so a freshly chosen photo starts unmoved at the
	 * top-left of the view.
	 */
	private void resetMatrix() {
		matrix = new Matrix();
		savedMatrix = new Matrix();
		ImageView image = (ImageView) getView().findViewById(R.id.photo);
		image.setImageMatrix(matrix);
		image.invalidate();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The flag is cleared for every result, including cancelled ones, so takePhoto can start
		// again.
		synchronized (this) {
			isTakingPhoto = false;
		}
		// 17 is the request code used by takePhoto, and 4 the one used by selectPhoto.
		if (requestCode == 17) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					String fileUri;
					// This has to match the branch takePhoto took when it set EXTRA_OUTPUT for
					// this device.
					if (hasImageCaptureBug()) {
						fileUri = "/sdcard/tmp";
					} else {
						fileUri = mFileTemp.getAbsolutePath();
					}
					Bitmap originalBitmap = CommonUtils.getCorrectlyOrientedImage(getActivity(), fileUri, null);

					resetMatrix();
					setOriginalBitmap(originalBitmap, true);
				} catch (Exception e) {
					// A failed decode is only reported when logging is on; the current photo stays
					// as it was.
					if (Logger.LOG)
						Logger.report(ActSendVelleviaPhotoEditorFragment.class, "_onActivityResult", e);
				}
			}
		} else if (requestCode == 4) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();
				try {
					Bitmap originalBitmap = CommonUtils.getCorrectlyOrientedImage(getActivity(), null, selectedImage);
					resetMatrix();
					setOriginalBitmap(originalBitmap, true);
				} catch (IOException e) {
					if (Logger.LOG)
						Logger.report(ActSendVelleviaPhotoEditorFragment.class, "_onActivityResult", e);
				}

			}
		}

	}

	private boolean closeOverlay(View v) {
		crop(v);
		return false;
	}

	public void selectPhoto(View v) {
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		startActivityForResult(i, 4);
	}

	public void takePhoto(View v) {
		if (Logger.LOG)
			Logger.Log(CommonUtils.class, "takePhoto", "BEGIN RAM Free:", CommonUtils.toMB(Runtime.getRuntime().freeMemory()));

		// Synchronized so that a second tap before onActivityResult cannot start a second capture.
		synchronized (this) {
			if (isTakingPhoto) {
				return;
			}
			isTakingPhoto = true;
		}

		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			// Just to be safe, deletes any zombie file before creating the new one
			if (mFileTemp != null && mFileTemp.exists()) {
				mFileTemp.delete();
			}
			if (hasImageCaptureBug()) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			} else {
				if (mFileTemp.exists()) {
					mFileTemp.delete();
				}
				mFileTemp.createNewFile();
				// setWritable(true, false) opens the file to all users, so the separate camera app
				// can write the image into it.
				mFileTemp.setWritable(true, false);
				Uri mImageCaptureUri = Uri.fromFile(mFileTemp);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			}

			intent.putExtra("return-data", false);

			startActivityForResult(intent, 17);
		} catch (Exception e) {
			// If preparing the file or launching the camera throws, the camera button is hidden
			// for the rest of this view's life.
			getView().findViewById(R.id.take_photo).setVisibility(View.GONE);
			if (Logger.LOG)
				Logger.report(getClass(), "takePhoto", e);
		}
	}

	public boolean hasImageCaptureBug() {

		// list of known devices that have the bug
		String currentDeviceImageCapture = (Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE);
		return devicesImageCaptureBug.contains(currentDeviceImageCapture);
	}

	/**
	 * Shared capture target: takePhoto passes its Uri to the camera, and onActivityResult decodes
	 * from its absolute path.
	 */
	private final File mFileTemp = new File(FileStorageManager.getVelleviaFolder(), "tempPhoto.jpg");
	private String photoOverlay;
	private String photoVar;
	private double photoScaleFactor;
	/**
	 * -1 means no model has been set.
	 */
	private int velleviaId = -1;
	private Bitmap originalBitmap;
	private ImageView photoView;
	private RelativeLayout container;
	private ImageView velleviaPreview;
	/**
	 * Guards takePhoto against double taps; set in takePhoto and cleared in onActivityResult.
	 */
	private boolean isTakingPhoto = false;

	/**
	 * Same restore step as the ORIGINAL branch of initializeUIFromModel, but it reads the "_TEMP"
	 * file. A missing file is only printed, and the tutorial is still shown.
	 */
	private void loadTemp() {
		try {
			Bitmap originalBitmap = BitmapFactory.decodeStream(new FileInputStream(FileStorageManager.getTempPhotoPath(velleviaId, VelleviaConstants.VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar + "_TEMP")));
			setOriginalBitmap(originalBitmap, false);
			Matrix savedMatrix = FileStorageManager.getTempPhotoTransformation(photoVar);
			if (savedMatrix != null) {
				float[] val = new float[9];
				savedMatrix.getValues(val);
				this.savedMatrix.setValues(val);
				matrix.setValues(val);
				photoView.setImageMatrix(this.savedMatrix);
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		getView().findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
	}



	/**
	 * Overwrites the "_TEMP" file at JPEG quality 80; failures are printed and otherwise ignored.
	 */
	private void saveTemp(Bitmap bmp) {
		try {
			String filePath = FileStorageManager.getTempPhotoPath(velleviaId, VelleviaConstants.VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar + "_TEMP");
			FileOutputStream fOut = new FileOutputStream(filePath);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
			fOut.flush();
			fOut.close();

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static final int MAX_DURATION = 500;
	/**
	 * With no photo, nothing is written, but the result is still set to RESULT_OK and the editor
	 * is hidden.
	 */
	public void crop(View v) {
		getView().findViewById(R.id.tutorial).setVisibility(View.GONE);
		if (photoView.getTag() == null) {
			// closing without selecting any photo
		} else {
			// The black background fills whatever part of photoView the moved photo no longer
			// covers, because getBitmapFromView draws the background before the view.
			photoView.setBackgroundColor(Color.BLACK);
			try {
				// Captures the on-screen transform. It is stored through
				// setTempPhotoTransformation before savedMatrix is overwritten below.
				savedMatrix.set(photoView.getImageMatrix());
				Bitmap bmp = getBitmapFromView(photoView);
				Bitmap b = getBitmapFromView(getView().findViewById(R.id.container));
				// save merged photo
				try {
					FileOutputStream fOut = new FileOutputStream(FileStorageManager.getTempPhoto(velleviaId, VelleviaConstants.VELLEVIA_PHOTO_TYPE.MERGED, photoVar));
					b.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
					fOut.flush();
					fOut.close();
				} catch (Exception e) {
					DebugUtils.throwIllegalStateInCaseOfDebug(e);
				}

				FileStorageManager.setTempPhotoTransformation(savedMatrix, photoVar);

				// setScale replaces the whole matrix, so from here savedMatrix is identity. The
				// createBitmap below then gives an untransformed copy of the same size, and the
				// position survives only through the stored transformation that
				// initializeUIFromModel reapplies.
				savedMatrix.setScale(1, 1);

				// the bitmap should be transformed first, in order to overwrite the original bitmap with a transformed one
				originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), savedMatrix, true);
				// save original
				try {
					FileOutputStream fOut = new FileOutputStream(FileStorageManager.getTempPhoto(velleviaId, VelleviaConstants.VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar));
					originalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
					fOut.flush();
					fOut.close();

				} catch (FileNotFoundException e) {

					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// save transformed photo, resized to the expected size
				try {
					FileOutputStream fOut = new FileOutputStream(FileStorageManager.getTempPhoto(velleviaId, VelleviaConstants.VELLEVIA_PHOTO_TYPE.TRANSFORMED, photoVar));

					// The TRANSFORMED output is a square of photoScaleFactor times 640. For
					// example, a factor of 0.5 gives 320 by 320, and the snapshot is rescaled only
					// when its width differs from that.
					int wantedSize = (int) (photoScaleFactor * scale);
					int actualWith = bmp.getWidth();
					if (wantedSize != actualWith) {
						bmp = Bitmap.createScaledBitmap(bmp, wantedSize, wantedSize, true);
					}
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
					fOut.flush();
					fOut.close();

				} catch (FileNotFoundException e) {

					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} finally {
				// Runs even if a snapshot throws, so the view gets its normal background back and
				// the model is told something changed.
				photoView.setBackgroundResource(R.drawable.v2_3_photo_customization_photo_background);

					model.onChanged(null);
			}

		}
		getActivity().setResult(Activity.RESULT_OK);
		((ActSendVellevia46) getActivity()).hidePhotoEditor();
	}

	// These matrices will be used to scale points of the image
	private Matrix matrix = new Matrix();
	/**
	 * matrix is the live transform shown on photoView. savedMatrix is its snapshot from the start
	 * of a gesture, and every move is rebuilt from that snapshot.
	 */
	private Matrix savedMatrix = new Matrix();

	// The 3 states (events) which the user is trying to perform
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * DRAG is set by the first finger. ZOOM is set only when a second finger lands more than 10 px
	 * away. Lifting any finger returns to NONE.
	 */
	private int mode = NONE;

	// these PointF objects are used to record the point(s) the user is touching
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	/**
	 * Finger distance when the second finger landed, used as the divisor for the zoom ratio.
	 */
	private float oldDist = 1f;
	/**
	 * Finger angle in degrees when the second finger landed; rotation applies the difference from
	 * it.
	 */
	private float startRotation = 0f;
	private float newRot = 0f;
	/**
	 * Only null versus non-null is read: it is set when a second finger lands and cleared on down
	 * and up, and rotation is applied only while it is set.
	 */
	private float[] lastEvent = null;

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		// The first touch of any kind hides the tutorial.
		if (getView().findViewById(R.id.tutorial).getVisibility() == View.VISIBLE) {
			getView().findViewById(R.id.tutorial).setVisibility(View.GONE);
		}
		final ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			lastEvent = null;
			startTime = System.currentTimeMillis();
			clickCount++;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// The 10 px minimum keeps the later newDist / oldDist ratio from blowing up when both
			// fingers start almost at the same point.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			lastEvent = new float[4];
			lastEvent[0] = event.getX(0);
			lastEvent[1] = event.getX(1);
			lastEvent[2] = event.getY(0);
			lastEvent[3] = event.getY(1);
			this.startRotation = rotation(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			mode = NONE;
			lastEvent = null;

			long t = System.currentTimeMillis() - startTime;
			duration += t;
			break;
		case MotionEvent.ACTION_MOVE:

			if (mode == DRAG) {
				// Each move starts from the snapshot and applies the total offset since the touch
				// began, rather than adding per-event steps. For example, moving from (100,100) to
				// (130,90) always gives a translation of (30,-10).
				matrix.set(savedMatrix);
				final float dx = event.getX() - start.x;
				final float dy = event.getY() - start.y; 
				matrix.postTranslate(dx, dy);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// For example, fingers that start 100 px apart and are now 150 px apart give
					// 1.5, scaled around the midpoint recorded at pointer-down.
					float scale = (newDist / oldDist); // setting the scaling of the
					// matrix...if scale > 1 means
					// zoom in...if scale < 1 means
					// zoom out
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
				// The rotation is the change in finger angle, applied about the view's centre
				// after the scale.
				if (lastEvent != null && event.getPointerCount() == 2) {
					newRot = rotation(event);
					float r = newRot - startRotation;
					float[] values = new float[9];
					matrix.getValues(values);
					float tx = values[2];
					float ty = values[5];
					float sx = values[0];
					float xc = (view.getWidth() / 2) * sx;
					float yc = (view.getHeight() / 2) * sx;
					// rotate around the center of the view
					matrix.postRotate(r, view.getWidth() / 2, view.getHeight() / 2);
				}
			}
			break;
		}
		view.setImageMatrix(matrix);
		// Returning true keeps the view receiving the move and up events of the same gesture.
		return true; // indicate event was handled
	}

	/**
	 * Euclidean distance between the first two pointers; for example, (0,0) and (30,40) give 50.
	 * It reads index 1, so it is only called while two pointers are down.
	 */
	private float spacing(MotionEvent event) {
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		// With one pointer, that pointer is used as the point; otherwise the average of pointers 0
		// and 1.
		if (event.getPointerCount() == 1) {
			point.set(event.getX(), event.getY());
		} else {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
	}

	/**
	 * Calculate the angle in degrees of the line between the first two fingers.
	 * 
	 * @param event
	 * @return Angle
	 */
	private float rotation(MotionEvent event) {
		// Measures the vector from pointer 1 to pointer 0 with atan2. For example, a delta of
		// (10,10) gives 45 and (-10,0) gives 180.
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	public static Bitmap getBitmapFromView(View view) {
		return getBitmapFromView(view, true);
	}

	/**
	 * Renders the view into a new ARGB_4444 bitmap of its current size. The background drawable is
	 * drawn first; if there is none and the flag is set, white is used. A view not yet laid out
	 * has zero width or height, and createBitmap rejects that.
	 */
	public static Bitmap getBitmapFromView(View view, boolean fallbackWhiteBackground) {
		Bitmap returnedBitmap = Bitmap.createBitmap((int) view.getWidth(), (int) view.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(returnedBitmap);
		Drawable bgDrawable = view.getBackground();
		if (bgDrawable != null) {
			bgDrawable.draw(canvas);
		} else if (fallbackWhiteBackground) {
			canvas.drawColor(Color.WHITE);
		}
		view.draw(canvas);
		return returnedBitmap;
	}

	private static class ColorFilterGenerator {
		public static ColorFilter build(float contrast, float hue) {
			ColorMatrix cm = new ColorMatrix();
			adjustHue(cm, hue);
			adjustContrast(cm, contrast);
			return new ColorMatrixColorFilter(cm);
		}

		public static void adjustContrast(ColorMatrix cm, float contrast) {
			// contrast 0 gives scale 1 and translate 0, which changes nothing. contrast 1 gives
			// scale 2 and translate -127.5, which stretches each channel around mid-grey 127.5.
			float scale = contrast + 1f;
			float translate = (-.5f * scale + .5f) * 255f;
			cm.set(new float[] { scale, 0, 0, 0, translate, //
					0, scale, 0, 0, translate, //
					0, 0, scale, 0, translate, //
					0, 0, 0, 1, 0 });
		}

		public static void adjustHue(ColorMatrix cm, float value) {
			// The input is read as degrees, clamped to -180..180 and converted to radians, so 90
			// becomes pi/2 with cos 0 and sin 1. Zero leaves cm unchanged.
			value = cleanValue(value, 180f) / 180f * (float) Math.PI;
			if (value == 0) {
				return;
			}
			float cosVal = (float) Math.cos(value);
			float sinVal = (float) Math.sin(value);
			// Luminance weights: each row of the matrix below sums to 1 for any angle, so greys
			// keep their value while colours rotate.
			float lumR = 0.213f;
			float lumG = 0.715f;
			float lumB = 0.072f;
			float[] mat = new float[] { //
			lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0, //
					lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0, //
					lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, //
					0f, 0f, 0f, 1f, 0f, //
					0f, 0f, 0f, 0f, 1f };
			cm.postConcat(new ColorMatrix(mat));
		}

		/**
		 * Clamps p_val into the range -p_limit to p_limit; for example, 250 with a limit of 180
		 * gives 180.
		 */
		protected static float cleanValue(float p_val, float p_limit) {
			return Math.min(p_limit, Math.max(-p_limit, p_val));
		}
	}

	
	// Hard-coded canvas width used to compute the size of the transformed photo
	private float scale = 640;	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.topLevelContainer:
		case R.id.container_vellevia:
		case R.id.btn_done:
			crop(v);
			break;

		case R.id.image_preview:
			// crop runs before preview, so the files are written first, and preview is called only
			// if the activity is an ActSendVellevia46 and the list had at least one entry.
			LightVellevia vellevia = null;
			// If no id matches, vellevia is left holding the last element. It stays null only when
			// the list is empty.
			Iterator<LightVellevia> iter = ActSendVellevia46.pinnattas.iterator();
			while (iter.hasNext()) {
				vellevia = iter.next();
				if (vellevia.getId() == velleviaId) {
					break;
				}
			}
			crop(v);
			if (ActSendVellevia46.class.isInstance(getActivity()) && vellevia != null) {
				((ActSendVellevia46)getActivity()).preview(vellevia);				
			}
			break;
		case R.id.take_photo:
			// Camera and gallery both return through onActivityResult, which replaces the photo
			// and resets the matrix.
			takePhoto(v);
			break;
		case R.id.selectFromGalleryBtn:
			selectPhoto(v);
			break;
			
		default:
			break;
		}

	}
}
