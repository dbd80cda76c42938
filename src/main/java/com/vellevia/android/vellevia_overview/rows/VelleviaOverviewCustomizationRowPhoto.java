/*
 * Shows a photo customization field as a round image with a caption, and passes taps to the
 * sending screen for editing. updateUI reads the MERGED temp photo that FileStorageManager holds
 * for the model's vellevia id and variable, then decodes and rounds it, or clears the image when
 * no such file exists. The nested Model holds no photo of its own: whether one is set, and where
 * it is stored, are looked up in temp storage. getOverlay builds the mask URL that setModel
 * prefetches through Picasso. The row joins the model's related views in setModel and on attach
 * and leaves on detach, which lets the model shake every attached photo row.
 */
package com.vellevia.android.vellevia_overview.rows;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.vellevia_overview.ActSendVellevia46;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * View the photo item in the section customization.
 */
public class VelleviaOverviewCustomizationRowPhoto extends LinearLayout implements View.OnClickListener,
        VelleviaOverviewCustomizationRowIf<VelleviaOverviewCustomizationRowPhoto.Model> {

    /**
     * Row index as given by setPosition.
     */
    private int position;

    private ImageView photoView;
    private TextView textView;
    private Model model;

    /**
     * Static, so one value is shared by every photo row; init and updateUI both set it back to
     * true.
     */
    private static boolean isEnableClick = true;

    /**
     * Shakes the whole row with the v47_shake animation; the model calls this on each attached
     * photo row.
     */
    public void notifyUIForMissingCustomization() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.v47_shake);
        this.startAnimation(anim);
    }



    public VelleviaOverviewCustomizationRowPhoto(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public VelleviaOverviewCustomizationRowPhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VelleviaOverviewCustomizationRowPhoto(Context context) {
        super(context);
        init();
    }

    public static boolean isEnableClick() {
        return isEnableClick;
    }

    /**
     * Although this is an instance method, it writes the static flag, so calling it on one row
     * enables or disables taps on all photo rows.
     */
    public void setEnableClick(boolean isEnableClick) {
        VelleviaOverviewCustomizationRowPhoto.isEnableClick = isEnableClick;
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.v4_7_vellevia_overview_customization_row_photo, this, true);
        // Taps are received by photoView, which gets this row as its click listener.
        this.setClickable(true);
        isEnableClick = true;
        photoView = (ImageView) findViewById(R.id.photo);

        // The context must be an Activity, or the cast on the next line throws ClassCastException.
        Point screenSize = new Point();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(screenSize);

        photoView.setClickable(true);
        photoView.setOnClickListener(this);



        //text to show when no photo has been taken
        textView = (TextView)findViewById(R.id.text);
        // Applies the light default typeface through UiUtils.fixFont, then pads the caption
        // equally on all four sides using UiUtils.toAndroidLength.
        UiUtils.fixFont(textView, TypeFaces.createDefaultLight(getContext()), 28, R.color.v3_vellevia_overview_customization_field_textcolor, getContext());
        textView.setPadding(UiUtils.toAndroidLength(10),UiUtils.toAndroidLength(10),UiUtils.toAndroidLength(10),UiUtils.toAndroidLength(10));


    }


    @Override
    public void setModel(Model model) {
        this.model = model;
        if(this.model != null){
            this.model.addRelatedView(this);
        }
        // Picasso's fetch() only loads the overlay mask into Picasso's cache, without showing it
        // in any view.
        Picasso.with(getContext()).load(model.getOverlay()).fetch();
    }

    @Override
    public void updateUI() {
        if(model != null){

            // Every refresh re-enables taps for all photo rows, undoing any earlier
            // setEnableClick(false).
            isEnableClick = true;
            // Displays the MERGED photo, while isUserDefinedValueSet and getUserDefinedPhotoPath
            // use the TRANSFORMED one.
            File mergedPhoto = model.getUserDefinedPhotoFile();

            if (mergedPhoto != null && mergedPhoto.exists()) {
                try {
                    FileInputStream photoStream = new FileInputStream(mergedPhoto);
                    Bitmap decodedBitmap;
                    try {
                        decodedBitmap = BitmapFactory.decodeStream(photoStream);
                    } finally {
                        CommonUtils.closeQuietly(photoStream);
                    }
                    // The decoded bitmap is rounded through CommonUtils.toCircular before it is
                    // shown, and the caption switches to the have-image text.
                    Bitmap mergedBitmap = CommonUtils.toCircular(decodedBitmap);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(getContext().getString(R.string.v4_7_0_pinnatta_overview_customization_row_photo_have_image));
                    photoView.setImageBitmap(mergedBitmap);
                } catch (FileNotFoundException e) {
                    // The file was checked to exist but can still disappear before it is opened.
                    // Debug builds throw; other builds report through BugHandler and leave the row
                    // as it was.
                    if (Logger.LOG) {
                        DebugUtils.throwIllegalStateInCaseOfDebug(e);
                    } else {
                        BugHandler.sendException(e); // Should never happen.
                    }
                }
            }
            else{
                textView.setVisibility(View.VISIBLE);
                textView.setText(getContext().getString(R.string.v4_7_0_pinnatta_overview_customization_row_photo_no_image));
                // Resource id 0 clears any image shown earlier.
                photoView.setImageResource(0);
            }
        }

    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if(isEnableClick){
            // Editing only starts when the context is ActSendVellevia46; in any other context an
            // enabled click does nothing.
            if(ActSendVellevia46.class.isInstance(getContext())) {
                ((ActSendVellevia46) getContext()).edit(model);
            }
        }else{
            //hide keyboard
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // With taps disabled, a tap only hides the soft keyboard for this row's window.
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(model != null){
            // Registering again on attach lets the model reach a row that was reattached.
            model.addRelatedView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(model != null){
            // Leaving on detach keeps the model from shaking rows that are no longer in a window.
            model.removeRelatedView(this);
        }
        super.onDetachedFromWindow();
    }

    public static class Model extends VelleviaOverviewCustomizationRowAbstractModel {

        private static final long serialVersionUID = -4528624158526100451L;
        /**
         * The arguments are the base URL, the vellevia id and the variable. For example, id 42 and
         * var "face" give "<base>42/masks/mask_face.png". No separator is inserted after the base,
         * so it must come from the base itself.
         */
        private static final String OVERLAY_URL_FORMAT = "%s%d/masks/mask_%s.png";

        /**
         * Passed in by whoever builds the model; this class only exposes it through
         * getScaleFactor.
         */
        private final double scaleFactor;

        public Model(int velleviaId, int position,
                     String label, String variable, String defaultValue, boolean isRequired, double scaleFactor) {
            super(velleviaId, position, label, variable, defaultValue, isRequired);
            this.scaleFactor = scaleFactor;
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.VELLEVIA_OVERVIEW_CUSTOM_PHOTO;
        }

        public double getScaleFactor() {
            return scaleFactor;
        }

        public String getOverlay() {
            // Reads the base URL from StaticTools at each call, so the result follows whatever
            // value is current at that moment.
            String overlay = String.format(OVERLAY_URL_FORMAT, StaticTools.getPlatformInformationBaseUrlContent(), getVelleviaId(), getVar());
            return overlay;
        }

        /**
         * A photo counts as set once a TRANSFORMED temp photo exists for this vellevia id and
         * variable. The model keeps no value of its own.
         */
        @Override
        public boolean isUserDefinedValueSet() {
            return FileStorageManager.hasTempPhoto(getVelleviaId(),
                    VelleviaConstants.VELLEVIA_PHOTO_TYPE.TRANSFORMED, getVar());
        }

        public File getUserDefinedPhotoFile() {
            // updateUI treats a null result and a file that does not exist the same way, as no
            // photo.
            return FileStorageManager.getTempPhoto(getVelleviaId(),
                    VelleviaConstants.VELLEVIA_PHOTO_TYPE.MERGED, getVar());
        }

        /**
         * This is only the photo - not the version with the overlay set.
         */
        public String getUserDefinedPhotoPath() {
            return FileStorageManager.getTempPhotoPath(getVelleviaId(),
                    VelleviaConstants.VELLEVIA_PHOTO_TYPE.TRANSFORMED, getVar());
        }

        @Override
        public void notifyUIForMissingCustomization() {
            // Locks relatedViews while iterating. Only VelleviaOverviewCustomizationRowPhoto
            // instances are shaken; other related views are skipped.
            synchronized (relatedViews){
                for(VelleviaOverviewCustomizationRowIf relatedView : relatedViews){
                    if(VelleviaOverviewCustomizationRowPhoto.class.isInstance(relatedView)){
                        ((VelleviaOverviewCustomizationRowPhoto)relatedView).notifyUIForMissingCustomization();
                    }
                }
            }

        }
    }
}
