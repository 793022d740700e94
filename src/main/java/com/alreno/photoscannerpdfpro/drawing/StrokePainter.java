package com.alreno.photoscannerpdfpro.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.alreno.photoscannerpdfpro.PhotoEditor.PhotoEditorView;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Records finger strokes as one path in the coordinates of the editor view, for the signature
 * mode. The path can be drawn as is, drawn scaled to another size, or transformed in place before
 * it is printed into the bitmap.
 */
public class StrokePainter {
    private static final float DEF_STROKE_WIDTH = 8f, dStrWid = 2f, MIN_STROKE_WIDTH = 2f, MAX_STROKE_WIDTH = 40f;

    private final PhotoEditorView view;
    private final Path path = new Path();
    private final Paint paint = new Paint();
    private float lastX, lastY;

    public StrokePainter(PhotoEditorView view) {
        this.view = view;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        reset();
    }

    /** Drops every stroke; colour and width stay as chosen. */
    public void clear() {
        path.reset();
    }

    /** Drops every stroke and returns to the default black pen. */
    public void reset() {
        path.reset();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(DEF_STROKE_WIDTH);
    }

    public boolean isEmpty() {
        return path.isEmpty();
    }

    public void increaseStrokeWidth() {
        paint.setStrokeWidth(Math.min(MAX_STROKE_WIDTH, paint.getStrokeWidth() + dStrWid));
    }

    public void decreaseStrokeWidth() {
        paint.setStrokeWidth(Math.max(MIN_STROKE_WIDTH, paint.getStrokeWidth() - dStrWid));
    }

    public void chooseColor(Context context) {
        new AmbilWarnaDialog(context, paint.getColor(), new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                paint.setColor(color);
                view.invalidate();
            }
        }).show();
    }

    /** Scales the path about the origin by (scaleX, scaleY), then moves it by (dx, dy). */
    public void transform(float scaleX, float scaleY, float dx, float dy) {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(dx, dy);
        path.transform(matrix);
    }

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    /** Draws the strokes fitted from the view's size into width x height. */
    public void drawScaled(Canvas canvas, int width, int height) {
        Path scaled = new Path(path);
        Matrix matrix = new Matrix();
        matrix.setScale((float) width / view.getWidth(), (float) height / view.getHeight());
        scaled.transform(matrix);
        canvas.drawPath(scaled, paint);
    }

    public boolean onTouch(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Smoothed through the midpoint of the last two samples.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            default:
                return false;
        }
        lastX = x;
        lastY = y;
        view.invalidate();
        return true;
    }
}
