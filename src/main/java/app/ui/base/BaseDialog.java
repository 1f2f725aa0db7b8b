/*
 * An empty DialogFragment subclass that adds no behavior of its own.
 */
package app.ui.base;

import android.support.v4.app.DialogFragment;

public class BaseDialog extends DialogFragment {

}
