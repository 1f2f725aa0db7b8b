/*
 * Spinner that tells a listener when its dropdown opens and closes, and re-sends item selection
 * when the same position is selected again. A click marks it open. When the spinner's window next
 * regains focus, which happens as the dropdown closes, it marks it closed and notifies the
 * listener.
 */
package jp.drabelio.android.cl_smart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

@SuppressLint("AppCompatCustomView")
public class CustomSpinner extends Spinner {

    public CustomSpinner(Context context) { super(context); }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface SpinnerEventListener {
        void onSpinnerOpened(Spinner spinner);

        void onSpinnerClosed(Spinner spinner);
    }

    private SpinnerEventListener listener;
    /**
     * Set by performClick and cleared by forceClosePopupWindow; the listener calls are paired with
     * these changes.
     */
    private boolean isOpen = false;

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Despite its name, it only resets the flag and notifies; it does not dismiss any popup
     * itself.
     */
    public void forceClosePopupWindow() {
        isOpen = false;
        if (listener != null) {
            listener.onSpinnerClosed(this);
        }
    }

    /**
     * While the dropdown is showing, the spinner's window has lost focus. Regaining focus while
     * isOpen is true means the dropdown has closed.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        if (isOpen() && hasFocus) {
            // forcing the window to collapse
            forceClosePopupWindow();
        }
    }

    /**
     * The flag and listener are set before super opens the dropdown, so the listener sees the open
     * state first.
     */
    @Override public boolean performClick() {
        isOpen = true;
        if (listener != null) {
            listener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

	@Override
	public void setSelection(int position) {
		// Compared before super runs, since super changes the selected position. For example, with
		// item 2 selected, setSelection(2) calls the listener here once by hand.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position);
		if (sameSelected && getOnItemSelectedListener() != null) {
			// Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}

	@Override
	public void setSelection(int position, boolean animate) {
		// Same same-item check as the one-argument overload, with the animate flag passed to
		// super.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position, animate);
		if (sameSelected && getOnItemSelectedListener() != null) {
			// Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}

    /**
     * The listener may be null; each notification checks for that first.
     */
    public void setSpinnerEventListener(SpinnerEventListener listener) {
        this.listener = listener;
    }

}
