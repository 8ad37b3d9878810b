/*
 * Turns a Spinner's click and the later return of window focus into an opened and closed pair of
 * listener calls. performClick reports the opening and raises openInitiated. onWindowFocusChanged
 * reports the closing only while that flag is set, then clears it, so each open gives at most one
 * close.
 */
package org.galsabex.galsabex2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that tells its listener when its dropdown opens and, once, when it closes again,
 * whether an item was picked or the dropdown was dismissed.
 */
public class CustomSpinner extends Spinner {

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened(Spinner spin);

        void onSpinnerClosed(Spinner spin);
    }

    /**
     * Null until setSpinnerEventsListener is called; both callbacks check it, so events with no
     * listener are dropped.
     */
    private OnSpinnerEventsListener listener;
    // true from the opening click until the close has been reported
    private boolean openInitiated = false;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener) {
        listener = onSpinnerEventsListener;
    }

    @Override
    public boolean performClick() {
        // The flag is raised before the dropdown is shown, so any window focus regained afterwards
        // counts as its close.
        openInitiated = true;
        if (listener != null) {
            listener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    // The dropdown takes the window focus while it is open, so regaining it means it has closed.
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (openInitiated && hasWindowFocus) {
            openInitiated = false;
            if (listener != null) {
                listener.onSpinnerClosed(this);
            }
        }
    }
}
