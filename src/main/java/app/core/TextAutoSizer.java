package app.core;

import android.util.TypedValue;
import android.widget.TextView;

public class TextAutoSizer {
    /**
     * The size depends on the line count after layout, so the change runs later via post(). A
     * single line gets singleLineSize and wrapped text gets wrappedSize, both in pixels.
     */
    public static void fitTextSize(final TextView textView, final int singleLineSize, final int wrappedSize) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                if (textView.getLineCount() <= 1) {
                    textView.setLines(1);
                    // Once the view is set to single line it stays that way on later calls.
                    textView.setSingleLine();
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, singleLineSize);
                } else {
                    textView.setLines(2);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, wrappedSize);
                }
            }
        });
    }
}
