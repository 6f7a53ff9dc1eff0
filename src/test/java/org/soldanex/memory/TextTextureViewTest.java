/*
 * Robolectric tests for TextTextureView, run against a subclass that swaps the real surface for
 * bitmap-backed canvases and stores each posted one in order, so a test can inspect the latest
 * frame. The tests drive the view through setText, the surface texture listener callbacks and
 * synthetic drags. They then check the drawn text, the white background and the vertical offset.
 * Setup attaches the view to a started activity and idles the main looper, so the view has a size
 * before any test sets surfaceHeight.
 */
package org.soldanex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class TextTextureViewTest {
    /** Robolectric has no TextureView surface: this canvas stands in for it and records translate's dy. */
    static class SurfaceCanvas extends Canvas {
        /**
         * Sums every translate's dy, so a frame's total vertical shift can be read even if
         * translate is called more than once.
         */
        float dy;
        SurfaceCanvas(Bitmap bitmap) { super(bitmap); }
        /**
         * Calling super keeps the drawing shifted on the bitmap too.
         */
        @Override public void translate(float dx, float dy) { this.dy += dy; super.translate(dx, dy); }
    }

    /** The view with a canvas in place of the surface; no surface while surfaceHeight is 0. */
    static class SurfaceView extends TextTextureView {
        /**
         * While 0, lockCanvas returns null as if no surface existed; tests set it to the view
         * height to make one available.
         */
        int surfaceHeight;
        final List<SurfaceCanvas> posted = new ArrayList<>();
        SurfaceView(Context context) { super(context); }
        @Override public Canvas lockCanvas() {
            // The bitmap width comes from getWidth, so the view must be laid out first.
            return surfaceHeight == 0 ? null
                    : new SurfaceCanvas(Bitmap.createBitmap(getWidth(), surfaceHeight, Bitmap.Config.ARGB_8888));
        }
        /**
         * The cast holds because lockCanvas only hands out SurfaceCanvas; the list keeps frames in
         * posting order.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) { posted.add((SurfaceCanvas) canvas); }
        /**
         * Both helpers read the most recent frame and fail if nothing was posted.
         */
        ShadowCanvas last() { return shadowOf(posted.get(posted.size() - 1)); }
        float lastDy() { return posted.get(posted.size() - 1).dy; }
    }

    Activity activity;
    SurfaceView view;

    @Before
    public void placeView() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new SurfaceView(activity);
        activity.setContentView(view);
        // Idling runs the pending layout so getWidth and getHeight are set.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lines(int n) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < n; i++) text.append("line ").append(i).append('\n');
        return text.toString();
    }

    /**
     * All three events share one timestamp; the move shifts by toY minus fromY, e.g. 300 to 200 is
     * -100.
     */
    void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void setTextDrawsItOnWhiteFromTheTop() {
        view.surfaceHeight = view.getHeight();
        view.setText(lines(3));
        assertEquals(lines(3), view.getText());
        ShadowCanvas canvas = view.last();
        // -1 is the int color 0xFFFFFFFF, opaque white.
        assertTrue(canvas.getDescription().contains("draw color -1"));
        assertEquals("line 0", canvas.getDrawnTextEvent(0).text);
        assertEquals("line 2", canvas.getDrawnTextEvent(2).text);
        assertTrue(canvas.getDrawnTextEvent(0).y < canvas.getDrawnTextEvent(1).y);
        assertEquals(0f, view.lastDy(), 0f);
    }

    @Test
    public void textSetWithoutSurfaceIsDrawnWhenTheSurfaceComes() {
        // With surfaceHeight 0 nothing can be posted, but the text must still be kept.
        view.setText("kept");
        assertTrue(view.posted.isEmpty());
        view.surfaceHeight = view.getHeight();
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(null, view.getWidth(), view.getHeight());
        assertEquals("kept", view.last().getDrawnTextEvent(0).text);
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(null, view.getWidth(), view.getHeight());
        // A size change redraws, giving the second frame.
        assertEquals(2, view.posted.size());
        view.setText("");
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(null, view.getWidth(), view.getHeight());
        // Empty text still produces a frame when the surface arrives again.
        assertEquals(3, view.posted.size());
    }

    @Test
    public void draggingScrollsTheTextAndKeepsTheOffset() {
        view.surfaceHeight = view.getHeight();
        view.setText(lines(100));
        drag(300, 200);
        // The frame before the last also shows -100, so the offset is applied on the move and kept
        // by the frame after it.
        assertEquals(-100f, view.posted.get(view.posted.size() - 2).dy, 0f);
        assertEquals(-100f, view.lastDy(), 0f);
        drag(200, 150);
        // Offsets add up: -100 then -50 gives -150.
        assertEquals(-150f, view.lastDy(), 0f);
        view.setText(lines(100));
        drag(200, 150);
        // setText resets the offset to 0, so the same drag now gives only -50.
        assertEquals(-50f, view.lastDy(), 0f);
    }

    @Test
    public void dragIsHeldBetweenTheTopAndTheLastLineAtTheBottom() {
        view.surfaceHeight = view.getHeight();
        view.setText(lines(100));
        // Dragging down while at the top stays clamped at 0.
        drag(100, 300);
        assertEquals(0f, view.lastDy(), 0f);
        drag(0, -10000);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        TextPaint paint = new TextPaint();
        // Rebuilds the layout the view is expected to use, with text size one 64th of the real
        // display height (integer division).
        paint.setTextSize(screen.y / 64);
        StaticLayout layout = new StaticLayout(lines(100), paint, view.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        // The lowest offset leaves the last line at the view's bottom edge.
        assertEquals(view.getHeight() - layout.getHeight(), view.lastDy(), 0f);
        view.setText(lines(3));
        drag(300, 200);
        // Text shorter than the view cannot scroll at all.
        assertEquals(0f, view.lastDy(), 0f);
    }

    @Test
    public void removingTheViewReleasesItsSurfaceTexture() {
        // An array so the anonymous subclass can set the flag.
        boolean[] released = {false};
        view.setSurfaceTexture(new SurfaceTexture(0) {
            @Override public void release() { released[0] = true; }
        });
        ((ViewGroup) view.getParent()).removeView(view);
        assertTrue(released[0]);
    }
}
