/*
 * Shows a block of text on a TextureView as black-on-white wrapped lines and lets the user drag it
 * vertically. Text set through setText is stored and drawn straight away if the surface exists,
 * and is redrawn from the surface callbacks once the surface appears or is resized. Touch handling
 * splits each drag into a live preview, drawn by updateDraw with an uncommitted offset, and a
 * final step on release that adds the offset into viewY and clamps it against textHeight. Every
 * draw rebuilds a StaticLayout at the view's current width.
 */
package org.soldanex.memory;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

/**
 * The constructors cast the context to Activity, so this view must be inflated or created with an
 * Activity context.
 */
public class TextTextureView extends TextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener
{
    private static final String TAG = "EPC(>_<)";
    private String curDrawText = "";
    private int fontSize = 0;
    private int textHeight = 0;
    /**
     * Committed vertical scroll offset in pixels, kept at or below zero after each release;
     * negative values move the text up.
     */
    private float viewY = 0.0f;
    private float viewBegin = 0.0f;

    public TextTextureView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initSurface((Activity)context);
    }
    public TextTextureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initSurface((Activity)context);
    }
    public TextTextureView(Context context)
    {
        super(context);
        initSurface((Activity)context);
    }

    void initSurface(Activity _act) {
        //屏幕高度
        Display display = _act.getWindowManager().getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        // Font size is derived from the physical screen height, e.g. 2400 px / 64 gives 37 px; it
        // stays 0 only when that height is under 64 px.
        fontSize = realSize.y / 64;
        setOnTouchListener(this);
        setSurfaceTextureListener(this);
    }

    public String getText(){ return curDrawText;}
    public void setText(String _text) {
        curDrawText = _text;
        if (fontSize == 0) { // view 未创建...
            return;
        }
        Canvas canvas = null;
        try {
            // lockCanvas yields null while no surface is available, so only the text is stored and
            // onSurfaceTextureAvailable draws it later.
            canvas = lockCanvas();
            if (canvas != null) {
                if (canvas.getHeight() < fontSize) {
                    // Shrinks the font when the canvas is shorter than one line, e.g. a 30 px
                    // canvas with a 37 px font gives 24 px; the next check keeps it at least 1.
                    fontSize = (int)(canvas.getHeight() * 0.80f);
                    if (fontSize == 0) {
                        fontSize = 1;
                    }
                }
                canvas.drawColor(Color.WHITE);
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(fontSize);
                textPaint.setColor(Color.BLACK);
                StaticLayout sl = new StaticLayout(curDrawText, textPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                textHeight = sl.getHeight();
                // New text always starts scrolled to the top, and textHeight is the bound used
                // when clamping drags.
                viewY = 0.0f;
                canvas.translate(0, 0);
                sl.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                unlockCanvasAndPost(canvas);	//更新屏幕显示内容
            }
        }
    }

    private void updateDraw(float _fY) {
        Canvas canvas = null;
        try {
            canvas = lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.WHITE);
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(fontSize);  //<<<<<<<<<<<<<<< 字体大小...
                textPaint.setColor(Color.BLACK);
                StaticLayout sl = new StaticLayout(curDrawText, textPaint, getWidth(),Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                // Adds the in-progress drag distance to the committed offset without storing it,
                // so a cancelled preview leaves viewY unchanged.
                canvas.translate(0, viewY +_fY);
                sl.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                unlockCanvasAndPost(canvas);	//更新屏幕显示内容
            }
        }
    }


    @Override
    /*************************************************
     * 处理触摸事件，拖动页面
     *************************************************/
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true keeps this listener receiving the MOVE and UP events that follow a DOWN.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                viewBegin =  event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                updateDraw(event.getY() -viewBegin);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                viewY = viewY + (event.getY() -viewBegin);
                // The bottom clamp runs before the top clamp, so text shorter than the view ends
                // at 0; e.g. view 1000, text 600, viewY -200 becomes 400, then 0.
                if (viewY + textHeight < getHeight()) {
                    viewY = getHeight() - textHeight;
                }
                if (viewY > 0.0f) {
                    viewY = 0.0f;
                }
                updateDraw(0.0f);
                viewBegin = 0.0f;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (curDrawText.length() > 0) {
            setText(curDrawText);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (curDrawText.length() > 0) {
            setText(curDrawText);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the view release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
