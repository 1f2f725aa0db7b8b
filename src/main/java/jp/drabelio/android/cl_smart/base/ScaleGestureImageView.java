/*
 * Displays one image in an ImageView driven by a matrix, letting the user pinch to zoom, drag to
 * pan and double-tap back to the fitted size, with changes of scale eased by a short animation.
 * Touch events reach ScaleListener and GestureListener, which change the shared scale and
 * translation; applyMatrix then turns these into the view's image matrix. MatrixAnimator is
 * stepped from onDraw, and each step calls invalidate, which keeps frames coming until it
 * finishes. scale, imageWidth and fitScale are static, so every instance shares them until
 * resetScaleState clears them. loadImage fetches the bitmap through the application's BitmapCache,
 * then reads the image size and recomputes limits, translation and matrix in that order.
 */
package jp.drabelio.android.cl_smart.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import app.core.BitmapCache;
import app.dialog.ProgressDialog;
import app.ui.base.BaseFragment;

import jp.drabelio.android.cl_smart.CLApplication;

@SuppressLint("AppCompatCustomView")
public class ScaleGestureImageView extends ImageView {

    //アニメーションのデュレーション
    private static final long ANIMATION_DURATION = 150;
    //拡大範囲の最小値
    private static final float MIN_ZOOM = 1.0f;
    //拡大範囲の最大値
    private static final float MAX_ZOOM = 2.0f;

    //画像サイズ、画像の拡大縮小の比率
    public static float scale = 0.0f;
    /**
     * Static like scale, so the width from the last loaded image is seen by every instance, while
     * imageHeight is kept per instance.
     */
    public static int imageWidth = 0;
    public static float fitScale = 0.0f;

    //表示エリアに対する画像の位置の調整
    public enum Alignment {
        START,
        CENTER,
        END
    }

    /**
     * Reused for every update instead of allocating a new Matrix each frame.
     */
    private final Matrix imageMatrix = new Matrix();
    private Alignment horizontalAlignment = Alignment.CENTER;
    private Alignment verticalAlignment = Alignment.CENTER;

    private final MatrixAnimator matrixAnimator = new MatrixAnimator();

    /**
     * View-pixel offset of the image's top-left corner, applied after scaling.
     */
    public float translateX;
    public float translateY;
    /**
     * Used only when a pinch ends, to clamp the final scale.
     */
    private float maxScale;
    private float minScale;

    private int imageHeight;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Handle returned by cache.load for the load still pending; null once it has finished or
     * failed.
     */
    private Object loadToken;
    private ProgressDialog loadDialog;


    public ScaleGestureImageView(Context context) {
        super(context);
        initialize(context);
    }

    public ScaleGestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);

    }

    public ScaleGestureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);

    }


    private void initialize(Context context) {
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }


    /**
     * @param zoom  ズーム
     * @param originalSize  アイテムの元々のサイズ
     * @param translate tranlateXかtranslateY（画像の移動量）
     * @param alignment 調整
     */
    //画像の各位置を調整するメソッド
    private static float computeTranslation(float translate, float zoom, int originalSize, int displaySize,
                                           Alignment alignment) {
        // Negative when the scaled image is larger than the view, and that free space then becomes
        // the farthest it may be shifted.
        float offset = displaySize - originalSize * zoom;

        // The image fits along this axis, so it is placed by alignment and any earlier pan is
        // dropped; e.g. display 1000, original 400, zoom 2 gives offset 200, and CENTER returns
        // 100.
        if (offset >= 0) {
            switch (alignment) {
                case START:
                    return 0;
                case CENTER:
                    return offset * 0.5f;
                case END:
                    return offset;
                default:
                    throw new IllegalArgumentException();
            }

        } else {
            // Keeps the image edges outside the view edges; e.g. display 1000, original 800, zoom
            // 2 gives offset -600, so a translate of -700 becomes -600 and one of 50 becomes 0.
            return clamp(translate, offset, 0);
        }
    }

    private static float clamp(float value, float min, float max) {
        if (value >= max) {
            return max;
        }
        if (value <= min) {
            return min;
        }
        return value;
    }

    public static void resetScaleState() {
        imageWidth = 0;
        scale = 0;
        fitScale = 0;
    }

    private void applyMatrix() {
        // setScale resets the matrix before the translation is added, so translateX and translateY
        // are in view pixels and are not scaled.
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(translateX, translateY);
        setImageMatrix(imageMatrix);
    }

    private void updateScaleLimits() {
        if (imageWidth > 0 && imageHeight > 0) {
            // fitScale is the smaller ratio, so the whole image fits; e.g. a 1080x1920 view and a
            // 2160x1080 image give 0.5 and about 1.78, so 0.5.
            float fitScaleWidth = getWidth() / (float) imageWidth;
            float fitScaleHeight = getHeight() / (float) imageHeight;
            fitScale = Math.min(fitScaleWidth, fitScaleHeight);
        } else {
            fitScale = 1.0f;
        }
        // Widening the range keeps fitScale in it: with fitScale 0.5, the range runs from 0.5 to
        // 2.0.
        maxScale = Math.max(fitScale, MAX_ZOOM);
        minScale = Math.min(fitScale, MIN_ZOOM);

        // Only an unset scale is replaced, so a zoom already chosen survives resizes and later
        // loads until resetScaleState.
        if (scale <= 0.0f) {
            scale = fitScale;
        }
    }

    private void updateTranslation() {
        translateX = computeTranslation(translateX, scale, imageWidth,
                getWidth(), horizontalAlignment);
        translateY = computeTranslation(translateY, scale, imageHeight,
                getHeight(), verticalAlignment);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Steps the animation before drawing, so this frame uses the updated matrix.
        matrixAnimator.advanceAnimation();
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        //表示するスケーリングを計算
        if (0 != imageWidth) {
            updateScaleLimits();
            updateTranslation();
            applyMatrix();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector always receives events; the gesture detector is skipped during a
        // pinch so a two-finger move does not also pan.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Returning true claims the whole gesture, so later move and up events keep arriving.
        return true;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous position minus the current one, so subtracting it moves
            // the image with the finger.
            translateX = computeTranslation(translateX - distanceX, scale, imageWidth,
                    getWidth(), horizontalAlignment);
            translateY = computeTranslation(translateY - distanceY, scale, imageHeight,
                    getHeight(), verticalAlignment);
            applyMatrix();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Animates back to the fitted scale while keeping the tapped point in place as far as
            // the clamp allows.
            matrixAnimator.zoomAt(fitScale, e.getX(), e.getY());
            return true;
        }
    }

    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        private float lastFocusX;
        private float lastFocusY;

        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            scale *= factor;
            // Below fitScale the scale is pinned without updating the matrix, so the last drawn
            // frame stays.
            if (scale <= fitScale) {
                scale = fitScale;
            } else {
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();

                // Keeps the image point under the old focus under the new focus; e.g. translate 0,
                // last focus 100, factor 1.1, focus 100 gives -10. The result is not clamped here;
                // onScaleEnd does that through zoomAt.
                translateX = (translateX - lastFocusX) * factor + focusX;
                translateY = (translateY - lastFocusY) * factor + focusY;

                applyMatrix();

                lastFocusX = focusX;
                lastFocusY = focusY;
            }
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Seeds the focus so the first onScale has a previous point to compare against.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            float adjustedScale = clamp(scale, minScale, maxScale);
            // Compares raw image pixels with the view, ignoring scale; when the image is smaller
            // in both dimensions no correcting animation runs.
            if (imageHeight < getHeight() && imageWidth < getWidth()) {
                return;
            }
            matrixAnimator.zoomAt(adjustedScale, lastFocusX, lastFocusY);
        }
    }

    public class MatrixAnimator
    {

        private long duration = ANIMATION_DURATION;

        private long startTime;

        private float startX;
        private float startY;
        private float startScale;

        private float targetX;
        private float targetY;
        private float targetScale;

        private float deltaX;
        private float deltaY;
        private float scaleDelta;

        private boolean running;

        public void zoomAt(float scale, float focusX, float focusY) {
            // Relative change from the current shared scale, e.g. 1 to 2 gives 1.
            float deltaScale = scale / ScaleGestureImageView.scale - 1;

            float originX = translateX, originY = translateY;
            // Moves the origin away from the focus in proportion, so the focus stays fixed; e.g.
            // origin 0, focus 200, delta 1 gives -200, and image point 200 is drawn at 400 - 200 =
            // 200.
            float x = originX + (originX - focusX) * deltaScale;
            float y = originY + (originY - focusY) * deltaScale;

            startAnimation(scale,
                    computeTranslation(x, scale, imageWidth, getWidth(), horizontalAlignment),
                    computeTranslation(y, scale, imageHeight, getHeight(), verticalAlignment));
        }

        public void startAnimation(float targetScale, float targetX, float targetY) {

            // A request made while an animation runs is dropped, not queued.
            if (running) {
                return;
            }

            if (targetScale == scale && targetX == translateX && targetY == translateY) {
                return;
            }

            startTime = System.currentTimeMillis();

            startScale = scale;
            startX = translateX;
            startY = translateY;

            this.targetScale = targetScale;
            this.targetX = targetX;
            this.targetY = targetY;

            scaleDelta = targetScale - startScale;
            deltaX = targetX - startX;
            deltaY = targetY - startY;

            running = true;
            // Triggers onDraw, which steps the animation.
            invalidate();
        }


        public void advanceAnimation() {
            if (!running) {
                return;
            }

            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - startTime;

            // Snaps to the exact target at the end, so timing does not leave a rounding error
            // behind.
            if (elapsed >= duration) {
                running = false;
                scale = targetScale;
                translateX = targetX;
                translateY = targetY;
            } else {
                // Linear in time; e.g. 75 ms into the 150 ms gives ratio 0.5, halfway between the
                // start and target values.
                float ratio = elapsed / (float) duration;
                scale = startScale + scaleDelta * ratio;
                translateX = startX + deltaX * ratio;
                translateY = startY + deltaY * ratio;
            }

            applyMatrix();
            // Asks for the next frame; once running is false, the next call returns at once and
            // frames stop.
            invalidate();
        }
    }

    public void loadImage(final BaseFragment fragment, final ProgressDialog dialog, String url) {
        // Clears the old image so it does not stay visible while the new one loads.
        setImageBitmap(null);
        BitmapCache cache = CLApplication.instance.getBitmapCache();
        if (loadToken != null) {
            // Releases the previous unfinished load before starting a new one.
            cache.release(loadToken);
        }
        loadToken = cache.load(url, new BitmapCache.BitmapCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                loadToken = null;
                setImageBitmap(bitmap);
                // The sizes must be set before updateScaleLimits, which needs both to compute
                // fitScale.
                ScaleGestureImageView.imageWidth = getDrawable().getIntrinsicWidth();
                imageHeight = getDrawable().getIntrinsicHeight();

                if (imageMatrix != null) {
                    updateScaleLimits();
                    updateTranslation();
                    applyMatrix();
                }
                // The dialog is dismissed on success and on failure alike.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailed() {
                loadToken = null;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }
}
