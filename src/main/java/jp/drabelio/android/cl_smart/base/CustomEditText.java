/*
 * Text field that reports copy, cut and paste picked from the text context menu to an optional
 * ContextMenuListener, then lets the normal action run.
 */
package jp.drabelio.android.cl_smart.base;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class CustomEditText extends AppCompatEditText {

    public interface ContextMenuListener {
        void onCopy();
        void onCut();
        void onPaste();
    }

    public ContextMenuListener contextMenuListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The listener is called before super performs the action. During onPaste the text does not
     * yet hold the pasted content, and during onCut the selection is still present. Other menu ids
     * go straight to super, and super's result is returned unchanged.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        switch(id) {
            case android.R.id.copy:
                if (contextMenuListener != null) {
                    contextMenuListener.onCopy();
                }
                break;
            case android.R.id.cut:
                if (contextMenuListener != null) {
                    contextMenuListener.onCut();
                }
                break;
            case android.R.id.paste:
                if (contextMenuListener != null) {
                    contextMenuListener.onPaste();
                }
                break;
        }

        return super.onTextContextMenuItem(id);
    }

    public void setOnContextMenuListener(ContextMenuListener contextMenuListener) {
        this.contextMenuListener = contextMenuListener;
    }
}
