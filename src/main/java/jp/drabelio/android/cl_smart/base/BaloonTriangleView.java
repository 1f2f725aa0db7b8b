package jp.drabelio.android.cl_smart.base;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

/**
 * Draws a triangle that points up, with its base on the bottom edge and its apex at the top
 * centre. It is filled in the balloon background colour and outlined only on its two slanted
 * sides. The colours and the border width are read from app resources on each draw, and fixed
 * fallbacks are used if that lookup throws.
 */
public class BaloonTriangleView extends View {
    public BaloonTriangleView(Context context) {
        super(context);
    }

    public BaloonTriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaloonTriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int bgColor = -136227;
        int borderColor = Color.BLACK;
        int borderWidth = 2;

        // Any exception here leaves the defaults declared above in use.
        try {
            Resources res = CLApplication.instance.getResources();
            bgColor = ContextCompat.getColor(CLApplication.instance.getMainActivity().getApplicationContext(), R.color.baloon_bg);
            borderColor = ContextCompat.getColor(CLApplication.instance.getMainActivity().getApplicationContext(), R.color.baloon_border);
            borderWidth = Math.round(res.getDimension(R.dimen.baloon_border_width));
        } catch (Exception ex) {
        }

        // For a 40 by 20 view the points are (0,20), (20,0) and (40,20).
        Point p1 = new Point(0, this.getHeight());
        Point p2 = new Point(this.getWidth() / 2, 0);
        Point p3 = new Point(this.getWidth(), this.getHeight());
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

        line.setStrokeWidth(1.0F);
        line.setColor(bgColor);
        line.setStyle(Paint.Style.FILL_AND_STROKE);
        line.setAntiAlias(true);
        Path p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);
        p.moveTo(p1.x, p1.y);
        p.lineTo(p2.x, p2.y);
        p.lineTo(p3.x, p3.y);
        p.lineTo(p1.x, p1.y);
        p.close();
        canvas.drawPath(p, line);
        // The second pass strokes each slanted side as its own two-point path, so the base from p3
        // back to p1 gets no border line.
        line.setStrokeWidth(borderWidth);
        line.setColor(borderColor);
        line.setStyle(Paint.Style.STROKE);
        line.setAntiAlias(true);
        p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);
        p.moveTo(p1.x, p1.y);
        p.lineTo(p2.x, p2.y);
        p.close();
        canvas.drawPath(p, line);
        p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);
        p.moveTo(p2.x, p2.y);
        p.lineTo(p3.x, p3.y);
        p.close();
        canvas.drawPath(p, line);
    }
}
