/*
 * Lets the user choose a photo from the gallery, the camera or a default URI passed in the intent,
 * then pan, pinch-zoom and two-finger-rotate it inside a square frame before saving. The shown
 * bitmap is held both in the originalBitmap field and in the photo view's tag. setOriginalBitmap
 * is the one place that scales a new bitmap, swaps it in, recycles the previous one and writes a
 * _TEMP JPEG, which onCreate can later restore through loadTemp. Touch handling rebuilds matrix
 * from the savedMatrix snapshot taken at each finger-down. crop renders the views to bitmaps,
 * writes the MERGED, ORIGINAL and TRANSFORMED files and the matrix through FileStorageManager, and
 * finishes with RESULT_OK.
 */
package com.vellevia.android.vellevia_overview;

import android.annotation.SuppressLint;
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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaConstants.VELLEVIA_PHOTO_TYPE;
import com.vellevia.android.custom_views.LazyLoadingImageViewWithCorner;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.fonts.TypeFaces;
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

/**
 * Activity that edits one photo slot, keyed by the int extra velleviaId and the string photoVar,
 * and acts as its own touch listener for the photo view.
 */
@SuppressLint("NewApi")
public class ActSendVelleviaPhotoEditor extends BetterActivity implements View.OnTouchListener {

	
	/**
	 * Written by onTouch: startTime is stamped on each first-finger down, and duration adds up the
	 * milliseconds from that down to each later up event.
	 */
	long startTime, duration;
	static final int MAX_DURATION = 500;
	/**
	 * Incremented on every ACTION_DOWN and never reset in this class.
	 */
	int clickCount = 0;

	/**
	 * Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE strings, matched exactly by
	 * hasImageCaptureBug; on a match the camera is told to write to the media store rather than to
	 * mFileTemp.
	 */
	private static final ArrayList<String> devicesImageCaptureBug = new  ArrayList<String>();
	
	static
	{
		//noinspection SpellCheckingInspection
		devicesImageCaptureBug.add("android-devphone1/dream_devphone/dream");
		//noinspection SpellCheckingInspection
		devicesImageCaptureBug.add("generic/sdk/generic");
		//noinspection SpellCheckingInspection
		devicesImageCaptureBug.add("vodafone/vfpioneer/sapphire");
		//noinspection SpellCheckingInspection
		devicesImageCaptureBug.add("tmobile/kila/dream");
		//noinspection SpellCheckingInspection
		devicesImageCaptureBug.add("verizon/voles/sholes");
		//noinspection SpellCheckingInspection
		devicesImageCaptureBug.add("google_ion/google_ion/sapphire");
	}

	private LazyLoadingImageViewWithCorner vellevia_image;
	private RelativeLayout container;
	/**
	 * Last bitmap passed through setOriginalBitmap; crop reads it to write the ORIGINAL file.
	 */
	private Bitmap originalBitmap;
	private ImageView overlayView;

	private String photoOverlay;
	private String photoVar;
	private ImageView photoView;
	private ImageView velleviaPreview;
	private int velleviaId;

	/**
	 * Multiplier on the 640 base size that gives the side length of the TRANSFORMED file in crop;
	 * defaults to 1.0 when the extra is absent.
	 */
	private double photoScaleFactor;

	// These matrices will be used to move and zoom image
	private Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix at the start of a gesture; each move rebuilds matrix from it, so deltas
	 * are measured from the finger-down position and do not pile up from one event to the next.
	 */
	private Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * DRAG is set on the first finger down, ZOOM only when a second finger lands more than 10 px
	 * away, and NONE on any finger up, so moves are ignored after a finger lifts until a new first
	 * finger goes down.
	 */
	private int mode = NONE;

	// Remember some things for zooming
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	/**
	 * Finger spacing at the second finger down; the zoom factor is the current spacing divided by
	 * this value.
	 */
	private float oldDist = 1f;

	/**
	 * Angle of the line between the first two fingers when the second one went down; rotation is
	 * applied relative to it.
	 */
	private float startRotation = 0f;
	private float newRot = 0F;
	/**
	 * Non-null only while two fingers are down; onTouch uses it only as a flag that allows
	 * rotation.
	 */
	private float[] lastEvent = null;

	/**
	 * File the camera app writes into on devices not in devicesImageCaptureBug; read back on
	 * request code 17.
	 */
	private final File mFileTemp = new File(FileStorageManager.getVelleviaFolder(), "tempPhoto.jpg");

	/**
	 * Base side length in pixels for the TRANSFORMED output. The local variable with the same name
	 * in onTouch shadows it and does not change it.
	 */
	private float scale = 640F;

    /**
     * Guards takePhoto against starting a second capture; set under the activity's lock and
     * cleared only in _onActivityResult.
     */
    private boolean isTakingPhoto = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the views and sizes, then picks the photo to show from what is stored or passed
		// in, in this order of preference.
		super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_3_act_send_vellevia_photo_editor);



		photoView = findImageViewById(R.id.photo);
		overlayView = findImageViewById(R.id.overlay);

		// Set the on touch listener to the image view as we're
		// handling the image movement and transformation ourselves.
		photoView.setOnTouchListener(this);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Makes the frame a square as wide as the screen; setOriginalBitmap reads these layout
		// params when it scales a new photo.
		findViewById(R.id.container).getLayoutParams().width = displaymetrics.widthPixels;
        findViewById(R.id.container).getLayoutParams().height = displaymetrics.widthPixels;

		// Extras read here: "giphtId" becomes velleviaId, and with photo_var it keys every temp
		// file this activity reads or writes.
		velleviaId = extras().getInt("giphtId");
		photoVar = extras().getString("photo_var");
		photoOverlay = extras().getString("photo_overlay");
		photoScaleFactor = extras().getDouble("photo_scale_factor", 1.0d);

		container = (RelativeLayout) findViewById(R.id.container_vellevia);
		UiUtils.fixViewSize(container, 640, 780);

		vellevia_image = (LazyLoadingImageViewWithCorner) findViewById(R.id.vellevia_background);
		vellevia_image.setTransformation(15, 0, 0, 0, 0);
		vellevia_image.setSize(580, 360);
		vellevia_image.load(LightVellevia.getThumbSmall(velleviaId), false, false);

		velleviaPreview = (ImageView) findViewById(R.id.image_preview);
		velleviaPreview.setPadding(UiUtils.toAndroidLength(10), UiUtils.toAndroidLength(5), UiUtils.toAndroidLength(10), UiUtils.toAndroidLength(5));

		// The callbacks are empty, so a failed overlay load leaves the overlay view as it was with
		// no message.
		Picasso.with(getActivity()).load(photoOverlay).into(findImageViewById(R.id.overlay),
			new Callback()
			{
				@Override
				public void onSuccess()
				{

				}

				@Override
				public void onError()
				{

				}
			});



		// Use the saved photo or the default one if available, otherwise the temporary copy
		if (FileStorageManager.hasTempPhoto(velleviaId, VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar)
                || (getIntent().getExtras().containsKey("photo_default_uri")))
		{
			try
			{
				if (FileStorageManager.hasTempPhoto(velleviaId, VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar))
				{
					// Stored files were written already scaled, so they are shown as-is with
					// needsScaling false.
					Bitmap originalBitmap = BitmapFactory.decodeStream(new FileInputStream(
							FileStorageManager.getTempPhoto(velleviaId, VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar)));
                    setOriginalBitmap(originalBitmap, false);

					Matrix _savedMatrix = FileStorageManager.getTempPhotoTransformation(photoVar);
					if (_savedMatrix != null)
					{
						// The stored transformation is copied value by value into both matrices,
						// so the next touch gesture continues from the restored position.
						float[] values = new float[9];
						_savedMatrix.getValues(values);
						savedMatrix.setValues(values);
						matrix.setValues(values);
						photoView.setImageMatrix(savedMatrix);
					}
				}
				else
                {
                        Uri photoDefaultUri = (Uri) getIntent().getExtras().get("photo_default_uri");
						Bitmap originalBitmap = CommonUtils.getCorrectlyOrientedImage(getActivity(), null, photoDefaultUri);
						// A new photo starts from an identity matrix; any previous pan, zoom or
						// rotation is dropped.
						resetMatrix();
						setOriginalBitmap(originalBitmap, true);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// The tutorial is shown even when decoding threw, because the catch only prints the
			// stack trace.
			findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
		}
        else
        {
            if (FileStorageManager.hasTempPhoto(velleviaId, VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar + "_TEMP"))
            {
                loadTemp();
            }
            else
            {
                // No photo at all: the tutorial stays hidden and crop will finish without writing
                // any files.
                findViewById(R.id.tutorial).setVisibility(View.GONE);
            }
        }

		// Check if camera available
		// Check if enough memory




		int numCameras = Camera.getNumberOfCameras();

		if(Logger.LOG) Logger.Log(this.getClass(), "onCreate", "RAM free:", CommonUtils.toMB(Runtime.getRuntime().freeMemory()));

		// Hide take Photo button if no camera available or memory is low
		if(numCameras == 0 || Runtime.getRuntime().freeMemory() < 100000)
        {
            findViewById(R.id.take_photo).setVisibility(View.GONE);
        }

		int bannerWidth = 580;
		UiUtils.fixViewSize(findViewById(R.id.btn_done), bannerWidth, 40);
		UiUtils.fixViewSize(findViewById(R.id.selectFromGalleryBtn), bannerWidth, 70);
		UiUtils.fixViewSize(findViewById(R.id.take_photo), bannerWidth, 70);
		UiUtils.fixViewSize(findViewById(R.id.container), bannerWidth, 580);


		int padding1rem = UiUtils.toAndroidLength(60)/2;
		findViewById(R.id.topLevelContainer).setPadding(padding1rem, 0, padding1rem, 0);

		((TextView) findViewById(R.id.mock_footer)).setText(".");
		UiUtils.fixFont((TextView)findViewById(R.id.mock_footer), TypeFaces.createDefaultRegular(getActivity()), 28, R.color.transparent, getActivity());

		Button take_photo = (Button)findViewById(R.id.take_photo);
		UiUtils.fixFont(take_photo, TypeFaces.createDefaultLight(getActivity()), 30, R.color.white, getActivity());

		Button selectFromGalleryBtn = (Button)findViewById(R.id.selectFromGalleryBtn);
		UiUtils.fixFont(selectFromGalleryBtn, TypeFaces.createDefaultLight(getActivity()), 30, R.color.white, getActivity());

		TextView btn_done = (TextView)findViewById(R.id.btn_done);
		UiUtils.fixFont(btn_done, TypeFaces.createDefaultRegular(getActivity()), 20, R.color.v3_10dec6, getActivity());

	}

	/**
	 * Requests mipmaps for smoother downscaled drawing; where Bitmap.setHasMipMap does not exist
	 * the call throws NoSuchMethodError, which is swallowed so the bitmap is used without them.
	 */
	private void fixSetHasMipMap(Bitmap bm)
	{
		try
		{
			bm.setHasMipMap(true);
		}
		catch (java.lang.NoSuchMethodError e2)
		{

		}
	}


    /**
     *
     * @param needsScaling Only to scale bitmaps retrieved from the device. Cached should not need scaling
     *
     */
	private void setOriginalBitmap(Bitmap originalBitmap, boolean needsScaling)
	{
		// A null bitmap, for example from a failed decode, leaves the current photo, files and
		// fields unchanged.
		if(originalBitmap != null)
		{
			if (Logger.LOG)
				Logger.Log(this.getClass(), "setOriginalBitmap", "originalBitmap size:",
					CommonUtils.toMB(originalBitmap.getByteCount()), " width:", originalBitmap.getWidth(), " height:",
					originalBitmap.getHeight(), " RAM Free:", CommonUtils.toMB(Runtime.getRuntime().freeMemory()) );

			Bitmap sized ;
			if(needsScaling)
			{
				ViewGroup.LayoutParams containerLayoutParams = findViewById(R.id.container).getLayoutParams();


				// Scales so the shorter side equals the larger container dimension and keeps the
				// aspect ratio. Example: a 3000x4000 portrait photo with a 1080 container gives
				// sizeX 1080 and sizeY 1080*4000/3000 = 1440.
				int screenContainerMax = Math.max(containerLayoutParams.width, containerLayoutParams.height);

				int sizeX, sizeY;

				if (originalBitmap.getWidth() < originalBitmap.getHeight())
				{
					sizeX = screenContainerMax;
					sizeY = (int) (screenContainerMax * (1f * originalBitmap.getHeight() / originalBitmap.getWidth()));
				}
				else if (originalBitmap.getWidth() > originalBitmap.getHeight())
				{
					sizeY = screenContainerMax;
					sizeX = (int) (screenContainerMax * (1f * originalBitmap.getWidth() / originalBitmap.getHeight()));
				}
				else
				{
					sizeX = sizeY = screenContainerMax;
				}

				sized = Bitmap.createScaledBitmap(originalBitmap, sizeX, sizeY, false);

				sized.setHasAlpha(false);

				// createScaledBitmap can return the same object when the size already matches;
				// recycling it in that case would destroy the bitmap about to be shown.
				if(sized != originalBitmap)
					originalBitmap.recycle();
			}
			else
			{
				sized = originalBitmap;
			}

			fixSetHasMipMap(sized);

			if(Logger.LOG) Logger.Log(this.getClass(), "setOriginalBitmap", "scaled size:",
                    CommonUtils.toMB(sized.getByteCount()), " width:", sized.getWidth(), " height:", sized.getHeight(), " RAM Free:", CommonUtils.toMB(Runtime.getRuntime().freeMemory()));


            {
                // The tag holds the bitmap now on screen; it is detached from the view before
                // recycling so the view never draws a recycled bitmap.
                Bitmap previousImage = (Bitmap) photoView.getTag();
                photoView.setImageBitmap(null);
                photoView.setTag(null);
                if (previousImage != null)
                    previousImage.recycle();

                if(Logger.LOG) Logger.Log(this.getClass(),
                        "setOriginalBitmap", "after clearing photoView:", CommonUtils.toMB(Runtime.getRuntime().freeMemory()));

                System.gc();

            }


			{
				// The tag is set alongside the image because crop tests the tag to decide whether
				// there is a photo to save.
				photoView.setTag(sized);
				photoView.setImageBitmap(sized);
			}
			photoView.refreshDrawableState();
			photoView.invalidate();

			findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
			// Every photo that is shown, scaled or not, is also written as a JPEG at quality 80 to
			// the _TEMP path so loadTemp can restore it later.
			saveTemp(sized);
			this.originalBitmap = sized;

			if(Logger.LOG) Logger.Log(this.getClass(), "setOriginalBitmap", "END RAM Free:", CommonUtils.toMB(Runtime.getRuntime().freeMemory()) );
		}
	}

	private void resetMatrix()
	{
		// Fresh objects are assigned rather than reset in place, so any reference still holding
		// the old matrices keeps the old values.
		matrix = new Matrix();
		savedMatrix = new Matrix();
		findImageViewById(R.id.photo).setImageMatrix(matrix);
	}


	@Override
	protected void _onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The flag is cleared before the request code is checked, so any result, even a cancelled
		// one, lets takePhoto start a capture again.
		super._onActivityResult(requestCode, resultCode, data);
        synchronized (this)
        {
            isTakingPhoto = false;
        }
		switch (requestCode)
		{
		case 17: // REQUEST - CAMERA

			if (resultCode == RESULT_OK)
			{
				try{
					String filename;
					// Must match the destination chosen in takePhoto, otherwise the decoder would
					// read from a place the camera never wrote.
					if (hasImageCaptureBug())
						filename = "/sdcard/tmp";
					else
						filename = mFileTemp.getAbsolutePath();

					Bitmap originalBitmap = CommonUtils.getCorrectlyOrientedImage(this, filename, null);
					resetMatrix();
					setOriginalBitmap(originalBitmap, true);
				}
				catch (Exception e)
				{
					if(Logger.LOG) Logger.report(ActSendVelleviaPhotoEditor.class, "_onActivityResult", e);
				}
			}

			break;



		case 4: // REQUEST - GALLERY

            // -1 is the value of RESULT_OK.
            if(resultCode == -1)
			{

                Uri imageUri = data.getData();
				try
				{

                    Bitmap originalBitmap = CommonUtils.getCorrectlyOrientedImage(getActivity(), null, imageUri);
					resetMatrix();
					setOriginalBitmap(originalBitmap, true);


				}
				catch (IOException e)
				{
					if(Logger.LOG) Logger.report(ActSendVelleviaPhotoEditor.class, "_onActivityResult", e);
				}
			}
			break;
		}
	}

	/**
	 * Always saves and finishes through crop and returns false, so back navigation ends up in
	 * crop.
	 */
	private boolean closeOverlay(View v)
	{
		crop (getContainerView());
		return false;
	}

	@Override
	public void goBack(View v)
	{
		if (!closeOverlay(v))
		{
			super.goBack(v);
		}
	}

	@Override
	protected boolean _onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		if (Logger.LOG) Logger.Log(this.getClass(), "_onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Because closeOverlay returns false, the back key is also passed on to the superclass
			// after crop has run.
			if (!closeOverlay(null))
			{
				return super._onKeyDown(keyCode, event);
			}
			else
				return true;
		}
		return super._onKeyDown(keyCode, event);
	}

	public void selectPhoto(View v) {

		// Result comes back to _onActivityResult as request code 4 with the picked image's URI in
		// data.
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		startActivityForResult(i, 4);

		
	}

	public void takePhoto(View v) {

        if(Logger.LOG) Logger.Log(CommonUtils.class, "takePhoto", "BEGIN RAM Free:", CommonUtils.toMB(Runtime.getRuntime().freeMemory()));


        // Check and set happen under one lock so two taps in quick succession start only one
        // camera intent.
        synchronized (this)
        {
            if(isTakingPhoto)
            {
                return;
            }
            else
            {
                isTakingPhoto = true;
            }
        }

		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try
		{
			// A stale file from a previous capture is removed so an old image cannot be read back
			// if the camera writes nothing.
			if(mFileTemp != null && mFileTemp.exists())
				mFileTemp.delete();

			if (hasImageCaptureBug() )
			{
				intent.putExtra("output", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}
			else
			{
				if(mFileTemp.exists())
				{
					mFileTemp.delete();
				}
				mFileTemp.createNewFile();
				// The file is made writable by every user because the camera app, which runs as a
				// different user, writes into it.
				mFileTemp.setWritable(true, false);

				Uri mImageCaptureUri = Uri.fromFile(mFileTemp);

				intent.putExtra("output", mImageCaptureUri);
			}
			intent.putExtra("return-data", false);

			// Request code 17 routes the result to the camera branch of _onActivityResult.
			startActivityForResult(intent, 17);
		}
		catch (Exception e)
		{
			// Any failure while preparing the capture hides the camera button for the rest of this
			// screen; isTakingPhoto stays set.
			findViewById(R.id.take_photo).setVisibility(View.GONE);

			if(Logger.LOG) Logger.report(this.getClass(), "takePhoto", e);

		}

	}

	public boolean hasImageCaptureBug() {

		// Matched as one exact string against the static list, so a device differing in any of the
		// three parts does not count as a match.
		String currentDeviceImageCapture = Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE;

		return devicesImageCaptureBug.contains(currentDeviceImageCapture);
	}

	private void loadTemp() {

		try {
			// The _TEMP copy was written by setOriginalBitmap at display size, so it is not scaled
			// again.
			Bitmap originalBitmap = BitmapFactory.decodeStream(new FileInputStream(FileStorageManager.getTempPhotoPath(velleviaId, VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar + "_TEMP")));

			setOriginalBitmap(originalBitmap, false);

			// The transformation is looked up by photoVar alone, without velleviaId or the _TEMP
			// suffix.
			Matrix _savedMatrix = FileStorageManager.getTempPhotoTransformation(photoVar);
			if (_savedMatrix != null) {
				float[] values = new float[9];
				_savedMatrix.getValues(values);
				savedMatrix.setValues(values);
				matrix.setValues(values);
				photoView.setImageMatrix(savedMatrix);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
	}

	private void saveTemp(Bitmap bmp)
	{
		try {
			// Same path that loadTemp and the onCreate check read, so the last shown photo
			// survives the activity being recreated.
			String output = FileStorageManager.getTempPhotoPath(velleviaId, VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar + "_TEMP");
			FileOutputStream fOut = new FileOutputStream(output);

			bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);

			fOut.flush();
			fOut.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void crop(View v) {

		// Saves the edited photo in three forms, plus its matrix, and then always finishes with
		// RESULT_OK, even when no photo is loaded.
		findViewById(R.id.tutorial).setVisibility(View.GONE);

		if (photoView.getTag() != null) {
			// The black background fills any area the moved photo leaves uncovered in the two
			// snapshots; finally puts the normal background back even if saving throws.
			photoView.setBackgroundColor(Color.BLACK);
			try {
				savedMatrix.set(photoView.getImageMatrix());

				// cropped is the photo view alone; merged is the whole container as drawn on
				// screen.
				Bitmap cropped = getBitmapFromView(photoView);
				Bitmap merged = getBitmapFromView(findViewById(R.id.container));

				FileStorageManager.deleteTempPhoto();

				try {

					FileOutputStream fOut = new FileOutputStream(FileStorageManager.getTempPhoto(velleviaId, VELLEVIA_PHOTO_TYPE.MERGED, photoVar));

					merged.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
					fOut.flush();
					fOut.close();
				} catch (Exception e) {
					DebugUtils.throwIllegalStateInCaseOfDebug(e);
				}

				FileStorageManager.setTempPhotoTransformation(savedMatrix, photoVar);
				// setScale replaces the whole matrix with a scale of 1, so the createBitmap below
				// makes a copy of originalBitmap with no pan, zoom or rotation; the transformation
				// is kept only in the file written just above.
				savedMatrix.setScale(1, 1);
				originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
						originalBitmap.getWidth(), originalBitmap.getHeight(),
						savedMatrix, true);

				try {
					FileOutputStream fOut = new FileOutputStream(FileStorageManager.getTempPhoto(velleviaId, VELLEVIA_PHOTO_TYPE.ORIGINAL, photoVar));

					originalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
					fOut.flush();
					fOut.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					FileOutputStream fOut = new FileOutputStream(FileStorageManager.getTempPhoto(velleviaId, VELLEVIA_PHOTO_TYPE.TRANSFORMED, photoVar));
					// Output side is photoScaleFactor times 640, for example 320 px for a factor
					// of 0.5; only the width is compared and the result is forced square, so an
					// 1080-wide snapshot becomes 320x320.
					int expectedSize = (int) (photoScaleFactor * scale);
					int actualSize = cropped.getWidth();

					if (expectedSize != actualSize){
						cropped = Bitmap.createScaledBitmap(cropped, expectedSize,
							expectedSize, true);
					}

					cropped.compress(Bitmap.CompressFormat.JPEG, 80,
							fOut);
					fOut.flush();
					fOut.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} finally {
				photoView.setBackgroundResource(R.drawable.v2_3_photo_customization_photo_background);
			}
		}

		setResult(RESULT_OK, getIntent());
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Any touch hides the tutorial.
		if (findViewById(R.id.tutorial).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.tutorial).setVisibility(View.GONE);
		}

		ImageView view = (ImageView) v;

		// ACTION_MASK drops the pointer-index bits so second-finger down and up events match their
		// cases.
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
			// Two fingers 10 px apart or closer are ignored for zoom: mode stays DRAG, and the
			// small spacing would make the zoom factor jump.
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
			startRotation = rotation(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			lastEvent = null;

			long time = System.currentTimeMillis() - startTime;
			duration = duration + time;

			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				// Offset from the finger-down point; for example, moving from (100, 100) to (130,
				// 90) translates the snapshot by (30, -10).
				float dx = event.getX() - start.x; // create the transformation
													// in the matrix of points
				float dy = event.getY() - start.y;
				matrix.postTranslate(dx, dy); // apply transformation to the
												// ImageView
			} else if (mode == ZOOM) {
				// pinch zooming
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Ratio of spacings around the midpoint saved at the second finger down;
					// fingers going from 200 px to 300 px apart give 1.5.
					float scale = newDist / oldDist; // setting the scaling of
														// the
					// matrix...if scale > 1 means
					// zoom in...if scale < 1 means
					// zoom out
					matrix.postScale(scale, scale, mid.x, mid.y);
				}

				// Only in ZOOM mode and with exactly two fingers; the angle change since the
				// second finger went down is applied around the view centre, not around the pinch
				// midpoint.
				if (lastEvent != null && event.getPointerCount() == 2) {
					newRot = rotation(event);

					float r = newRot - startRotation;

					float[] values = new float[9];
					matrix.getValues(values);
					float tx = values[2];
					float ty = values[5];
					float sx = values[0];
					float centerX = view.getWidth() / 2 * sx;
					float centerY = view.getHeight() / 2 * sx;

					// Integer division halves the width and height before they become floats, so
					// an odd size loses half a pixel.
					matrix.postRotate(r, view.getWidth() / 2, view.getHeight() / 2);
				}
			}
			break;
		}

		// Applied after every event, including down and up, so the view always shows the current
		// matrix.
		view.setImageMatrix(matrix); // display the transformation on screen
		return true; // indicate event was handled
	}

	/**
	 * Determine the space between the first two fingers
	 */
	@SuppressWarnings("deprecation")
	private float spacing(MotionEvent event) {
		// Straight-line distance between pointers 0 and 1; a 30 by 40 px gap gives 50. The event
		// needs at least two pointers.
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, MotionEvent event) {
		if (event.getPointerCount() == 1) {
			point.set(event.getX(), event.getY());
		} else {
			// Average of the first two pointers, for example (100, 200) and (300, 400) give (200,
			// 300).
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
	}

	/**
	 * Calculate the degree to be rotated by.
	 * 
	 * @return Degrees
	 */
	@SuppressWarnings("deprecation")
	private float rotation(MotionEvent event) {
		// atan2 returns the angle of the line from pointer 1 to pointer 0, from -180 to 180
		// degrees; a gap of (0, 100) gives 90.
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	public static Bitmap getBitmapFromView(View view)
	{
		return getBitmapFromView(view, true);
	}

	/**
	 * Create a bitmap from a view
	 */
	public static Bitmap getBitmapFromView(View view, boolean setWhiteBackgroundWhenNotSet)
	{
		// ARGB_4444 keeps 4 bits per channel, so the snapshot has fewer colour levels than the
		// view shows. A view with zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444);

		// Bind a canvas to it
		Canvas canvas = new Canvas(returnedBitmap);
		// Get the view's background
		Drawable bgDrawable = view.getBackground();
		// Without a background the canvas is filled white when the flag is set; otherwise it stays
		// transparent.
		if (bgDrawable != null) {
			// has background drawable, then draw it on the canvas
			bgDrawable.draw(canvas);
		} else if (setWhiteBackgroundWhenNotSet) {
			// does not have background drawable, then draw white background on
			// the canvas
			canvas.drawColor(Color.WHITE);
		}

		// draw the view on the canvas
		view.draw(canvas);
		// return the bitmap
		
		
		
		return returnedBitmap;
	}

	/**
	 * Builds colour filters from 4x5 ColorMatrix values that change hue and contrast.
	 */
	private static class ColorFilterGenerator {

		public static ColorFilter build(float contrast, float hue) {

			ColorMatrix cm = new ColorMatrix();

			// hue
			adjustHue(cm, hue);

			// contrast
			adjustContrast(cm, contrast);

			ColorFilter cf = new ColorMatrixColorFilter(cm);

			return cf;
		}

		public static void adjustContrast(ColorMatrix cm, float contrast) {
			// Scales each colour channel around mid-grey; contrast 0.5 gives scale 1.5 and offset
			// (-0.75 + 0.5) * 255 = -63.75, so 128 maps to about 128 while 255 maps to 318.75 and
			// is then clamped.
			float scale = contrast + 1f;
			float translate = (-0.5f * scale + 0.5f) * 255f;
			float[] mat = new float[] { scale, 0, 0, 0, translate, 0,
					scale, 0, 0, translate, 0, 0, scale, 0,
					translate, 0, 0, 0, 1, 0, };
			cm.set(mat);
		}

		public static void adjustHue(ColorMatrix cm, float value) {
			// Clamps the hue shift to plus or minus 180 degrees and turns it into radians, so 90
			// becomes pi/2; a zero shift returns early and leaves cm unchanged.
			value = cleanValue(value, 180f) / 180f * (float) Math.PI;
			if (value == 0) {
				return;
			}
			float cosVal = (float) Math.cos(value);
			float sinVal = (float) Math.sin(value);
			// Luminance weights: the rotation matrix built from them keeps a pixel's weighted
			// brightness while turning its hue.
			float lumR = 0.213f;
			float lumG = 0.715f;
			float lumB = 0.072f;
			float[] mat = new float[] {
					lumR + cosVal * (1 - lumR) + sinVal * (-lumR),
					lumG + cosVal * (-lumG) + sinVal * (-lumG),
					lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
					lumR + cosVal * (-lumR) + sinVal * (0.143f),
					lumG + cosVal * (1 - lumG) + sinVal * (0.140f),
					lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
					lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),
					lumG + cosVal * (-lumG) + sinVal * (lumG),
					lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0, 0,
					1, 0, 0, 0, 0, 0, 1 };

			cm.postConcat(new ColorMatrix(mat));
		}

		/**
		 * Clamps p_val to the range from -p_limit to p_limit; 250 with a limit of 180 becomes 180.
		 */
		protected static float cleanValue(float p_val, float p_limit) {
			return Math.min(p_limit, Math.max(-p_limit, p_val));
		}
	}
}
