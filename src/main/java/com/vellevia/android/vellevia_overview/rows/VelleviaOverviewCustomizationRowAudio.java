/*
 * Binds one audio model to a recording button and a label. setModel registers the row with the
 * model and sets up the button with the model's maximum length, vellevia id and var; attaching and
 * detaching keep that registration in step with the window. When a recording completes, the row
 * stores its duration in the model and asks the model to redraw its other views. The nested Model
 * holds the maximum and recorded lengths, and checks for the temp file to tell whether the user
 * recorded anything.
 */
package com.vellevia.android.vellevia_overview.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.android.vellevia_overview.AudioRecordingImageButton;

/**
 * View the audio item in the section customization: the label and the record/play button. The
 * recording itself is the temp audio file of the vellevia id and var.
 */
public class VelleviaOverviewCustomizationRowAudio extends LinearLayout implements
        VelleviaOverviewCustomizationRowIf<VelleviaOverviewCustomizationRowAudio.Model>,
        AudioRecordingImageButton.Listener {

    /**
     * Set from outside through setPosition; the row does not compute it.
     */
    private int position;
    private AudioRecordingImageButton audioRecording;
    private TextView textView;
    private Model model;

    public VelleviaOverviewCustomizationRowAudio(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VelleviaOverviewCustomizationRowAudio(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VelleviaOverviewCustomizationRowAudio(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The layout is inflated into this row itself, so the findViewById calls below must come
        // after it.
        LayoutInflater.from(getContext()).inflate(R.layout.v4_7_vellevia_overview_customization_row_audio, this, true);
        audioRecording = (AudioRecordingImageButton) findViewById(R.id.audio_recording_image_btn);
        textView = (TextView) findViewById(R.id.text);
        UiUtils.fixFont(textView, TypeFaces.createDefaultLight(getContext()), 28, R.color.v3_vellevia_overview_customization_field_textcolor, getContext());
    }

    public AudioRecordingImageButton getAudioRecording() {
        return audioRecording;
    }

    /**
     * The button's flag is static, so this switches clicks for every audio button, as the photo
     * row does for photo rows.
     */
    public void setEnableClickButton(boolean isEnableClick) {
        // updateUI switches clicks back on whenever it runs.
        audioRecording.setEnableClick(isEnableClick);
    }

    /**
     * Shakes the whole row.
     */
    public void notifyUIForMissingCustomization() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.v47_shake);
        this.startAnimation(anim);
    }

    @Override
    public void setModel(Model model) {
        this.model = model;
        if (this.model != null) {
            // The model's set keeps each view once, so the repeated add in onAttachedToWindow is
            // not a duplicate.
            this.model.addRelatedView(this);
            // The button gets the maximum length and the same vellevia id and var that the model
            // uses for its temp audio path.
            audioRecording.initialize(model.getMaxLength(), model.getVelleviaId(), model.getVar());
        }
        // Runs even with a null model, which then takes the debug branch of updateUI.
        updateUI();
    }

    /**
     * Also undoes what the send screen does while the keyboard is up: clicks are enabled again and
     * this row listens to its button again.
     */
    @Override
    public void updateUI() {
        if (model != null) {
            audioRecording.setEnableClick(true);
            audioRecording.setListener(this);
            textView.setText(model.getLabel());
        } else {
            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected state where model is null!!");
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
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers a reattached row, since onDetachedFromWindow removed it.
        if (model != null) {
            model.addRelatedView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (model != null) {
            // A detached row leaves the set, so onChanged and the shake no longer reach a view
            // that is off screen.
            model.removeRelatedView(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onRecordingStarted() {
    }

    /**
     * The length goes with the upload (voice1Length); the other views of the model are redrawn.
     */
    @Override
    public void onRecordingCompleted() {
        if (model != null) {
            // The length comes from the button, not from the file, and replaces any earlier
            // recording's length.
            model.setUserRecordedAudioLength(audioRecording.getRecordedDuration());
            // This row is the source, so only the model's other views redraw.
            model.onChanged(this);
        }
    }

    @Override
    public void onPlayerStarted() {
    }

    @Override
    public void onPlayerCompleted() {
    }

    public static class Model extends VelleviaOverviewCustomizationRowAbstractModel {

        private static final long serialVersionUID = 6218470563392171548L;

        /**
         * Used when the vellevia gives no positive maximum, in milliseconds.
         */
        private static final long DEFAULT_MAX_LENGTH = 11000;

        private final long maxLength;

        /**
         * Zero until onRecordingCompleted sets it; not final, since each new recording replaces
         * it.
         */
        private long userRecordedAudioLength;

        /**
         * maxLength is in milliseconds; null, zero or a negative value gives the default.
         */
        public Model(int velleviaId, int position,
                     String label, String variable, String defaultValue, boolean isRequired, Long maxLength) {
            super(velleviaId, position, label, variable, defaultValue, isRequired);
            // Null is checked before unboxing. Examples: null, 0 or -500 give 11000, while 8000
            // stays 8000.
            this.maxLength = (maxLength == null || maxLength <= 0) ? DEFAULT_MAX_LENGTH : maxLength;
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.VELLEVIA_OVERVIEW_CUSTOM_AUDIO;
        }

        public long getMaxLength() {
            return maxLength;
        }

        public long getUserRecordedAudioLength() {
            return userRecordedAudioLength;
        }

        public void setUserRecordedAudioLength(long userRecordedAudioLength) {
            this.userRecordedAudioLength = userRecordedAudioLength;
        }

        public String getUserDefinedAudioPath() {
            // Built from the same vellevia id and var as hasTempAudio below.
            return FileStorageManager.getTempAudioPath(getVelleviaId(), getVar());
        }

        /**
         * Set once a temp recording exists for this vellevia id and var.
         */
        @Override
        public boolean isUserDefinedValueSet() {
            // Asked anew on every call; the model keeps no flag of its own.
            return FileStorageManager.hasTempAudio(getVelleviaId(), getVar());
        }

        @Override
        public void notifyUIForMissingCustomization() {
            // Iterated under the set's lock, as the field requires; non-audio views are skipped,
            // and each audio view bound to this model shakes.
            synchronized (relatedViews) {
                for (VelleviaOverviewCustomizationRowIf relatedView : relatedViews) {
                    if (VelleviaOverviewCustomizationRowAudio.class.isInstance(relatedView)) {
                        ((VelleviaOverviewCustomizationRowAudio) relatedView).notifyUIForMissingCustomization();
                    }
                }
            }
        }
    }
}
