/*
 * The slider opens at the stored value, or at ActivityBootstrap's default speed when nothing is
 * stored yet. A new value is written only on a confirmed close that the change listener accepts.
 */
package it.dt.scopa.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import unnamed.ActivityBootstrap;

/**
 * A dialog with a SeekBar from 0 to 100 that stores its value as an int under the preference's
 * key when confirmed.
 */
public class SeekBarDialogPreference extends DialogPreference {
    public SeekBar seekBar;
    public int progress;

    public SeekBarDialogPreference(Context context) {
        this(context, null);
    }

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText("Ok");
        setNegativeButtonText("Annulla");
        setDialogIcon(null);
    }

    @Override
    public View onCreateDialogView() {
        // The value is re-read on every opening, so a drag that was cancelled never carries over.
        progress = getPersistedInt(ActivityBootstrap.getInstance().getDefaultSpeed());
        seekBar = new SeekBar(getContext());
        seekBar.setMax(100);
        seekBar.setProgress(progress);
        return seekBar;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // callChangeListener lets a listener veto the value; a veto leaves both the field and the
        // stored int unchanged.
        if (positiveResult && callChangeListener(seekBar.getProgress())) {
            progress = seekBar.getProgress();
            persistInt(progress);
        }
    }

    /**
     * Reads the stored value rather than the field, so the result holds even before the dialog has
     * ever been opened.
     */
    public int getProgress() {
        return getPersistedInt(ActivityBootstrap.getInstance().getDefaultSpeed());
    }
}
