/*
 * Drawing surface for finger strokes. The stroke in progress is built in a Path and committed, on
 * lift, into an off-screen bitmap the size of the view. onDraw paints the bitmap first and then
 * the live path. When the "device_feature_pro" preference is on, touches are also forwarded to
 * RemoteMainActivity with the view size, and the local drawing is wiped shortly after the last
 * lift.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalletia.belnenex.tvremote.RemoteMainActivity;

public class Paintview extends View {
    private int penSize = 4; // Initialize penSize
    private int penColor = 0xffc43f15; // Initialize penColor
    /**
     * Start at 1 so init can build a 1x1 bitmap before layout. onSizeChanged replaces it at the
     * real size.
     */
    private int sh = 1;
    private int sw = 1;

    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;
    private Path path;
    private float lastX;
    private float lastY;

    private boolean proEnabled;
    private long lastTouchTime;
    private boolean touching;
    private boolean eraser = false;
    public Paintview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(penSize); // Use the penSize initialized above

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        proEnabled = sp.getBoolean("device_feature_pro", false);

        // Set the initial color to penColor
        if (proEnabled) {
            paint.setColor(penColor);
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        path = new Path();
    }

    private void drawSmoothLine(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx > 0 || dy > 0) {
            // Curves through the previous point toward the midpoint, which smooths jagged moves.
            // Example: last (0,0) and new (10,4) give control (0,0) and end (5,2). A repeated
            // identical point adds nothing.
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }

    private void startStroke(float x, float y) {
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Commits the stroke into the off-screen bitmap with the paint it was drawn with; onDraw shows
     * the bitmap under the stroke in progress.
     */
    private void endStroke(float x, float y) {
        path.lineTo(x, y);
        canvas.drawPath(path, paint);
        path.reset();

        // In pro mode onTouchEvent returns before its own invalidate, so the redraw has to happen
        // here.
        if (proEnabled) {
            invalidate();
            lastX = 0;
            lastY = 0;
        }
    }

    public void clearCanvas() {
        // Only a live bitmap is replaced. The existing canvas is pointed at the new bitmap instead
        // of being rebuilt.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
        }
        if (path != null) {
            path.reset();
            path.addCircle(0, 0, 0, Path.Direction.CCW);
        }
        invalidate();
    }

    public void resetBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        path.reset();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sw = w;
        sh = h;
        // A resize discards whatever was drawn, because the bitmap is recreated blank at the new
        // size.
        resetBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (proEnabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Sends the stored penColor and penSize, so colors or widths set through setColor
                // or setLine are not sent.
                RemoteMainActivity.setPenStyle(penColor, penSize);
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN ||
                    event.getAction() == MotionEvent.ACTION_MOVE ||
                    event.getAction() == MotionEvent.ACTION_UP) {

                RemoteMainActivity.getInstance().sendTouchEvent(event, getWidth(), getHeight());
            }
        }

        float x = event.getX();
        float y = event.getY();

        // getAction is compared unmasked, so secondary-pointer events such as ACTION_POINTER_DOWN
        // match no case and only return true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                startStroke(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A three-finger move in pro mode is handed to RemoteMainActivity and draws
                // nothing.
                if (proEnabled && event.getPointerCount() == 3) {
                    RemoteMainActivity.getInstance().onThreeFingerMove();
                    return true;
                }
                drawSmoothLine(x, y);
                break;
            case MotionEvent.ACTION_UP:
                endStroke(x, y);
                if (proEnabled) {
                    lastTouchTime = System.currentTimeMillis();
                    touching = false;
                    // Clears the local drawing 1.5 s after the last lift. A newer lift moves
                    // lastTouchTime, so an older callback sees too little time and skips. Example:
                    // lifts at 0 and 800 ms mean the check at 1500 sees 700 ms and skips, and the
                    // one at 2300 clears. A finger that is down at check time also blocks the
                    // clear.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!touching && System.currentTimeMillis() - lastTouchTime > 1000) {
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                path.reset();
                                path.addCircle(0, 0, 0, Path.Direction.CCW);
                                invalidate();
                            }
                        }
                    }, 1500);
                    return true;
                }
                break;
            default:
                return true;
        }

        invalidate();
        return true;
    }

    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setEraser(boolean isEraser) {
        this.eraser = isEraser;
        if (isEraser) {
            // The eraser clears pixels in the bitmap with a fixed 30-pixel stroke.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setStrokeWidth(30);
        } else {
            paint.setXfermode(null);
            // Width returns to penSize, which drops any width set through setLine.
            paint.setStrokeWidth(penSize);
        }
    }

    public void setLine(int line) {
        // Changes only the paint, so penSize keeps its earlier value.
        paint.setStrokeWidth(line);
    }

    public void setPenColor(int color) {
        penColor = color;
        paint.setColor(color);
    }

    public void setPenSize(int size) {
        penSize = size;
        paint.setStrokeWidth(size);
    }
}
