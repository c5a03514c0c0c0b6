/*
 * Draws a single line of text that scrolls left on a background thread when the text is wider than
 * the view. A Text object holds the content, position and paint. setText replaces that object and
 * starts the thread, run moves the text every 200 ms and asks for a redraw, and onDraw paints only
 * that object. A volatile flag starts and stops the loop.
 */
package com.solvavia.tracker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView implements Runnable {

    class Text {

        public Text(String textcontent, float x, float y, float textSize,
                    float xStep, int textColor) {
            content = textcontent;
            this.x = x;
            // baseline uses the larger of view height and text size
            if (y > textSize) {
                this.y = y;
            } else {
                this.y = textSize;
            }

            // The baseline moves up 8 pixels, so with a height of 0 and a text size of 40 it ends
            // at 32.
            this.y = this.y - 8;

            this.xStep = xStep;
            p = new Paint();
            p.setColor(textColor);
            p.setTextSize(textSize);

            textWidth = p.measureText(textcontent);
        }

        public void move() {

            if (MarqueeTextView.this.getWidth() > textWidth) {// 一个字符串的长度不超过一行时就不移动了。
                return;
            }
            x = x - xStep;
            // Once the text is fully off the left edge it wraps to the right: with an xStep of 10,
            // text 300 wide in a 200 wide view goes 0, -10, ..., -310 and then restarts at 200.
            if (x < -textWidth) {
                x = MarqueeTextView.this.getWidth();
            }
        }

        public void draw(Canvas canvas) {
            canvas.drawText(content, x, y, p);
        }

        private float x, y, xStep;

        private Paint p;

        private String content;
        private float textWidth;

    }

    private volatile boolean isRuning = false;

    /**
     * This object is built during construction, while getHeight() is still 0, so its baseline
     * comes from the text size.
     */
    private volatile Text text = new Text("", 0, getHeight(), getTextSize(), 10,
            Color.BLACK);

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Because it takes a String, this adds an overload next to TextView's setText(CharSequence).
     * Only String-typed calls reach the scrolling text.
     */
    public void setText(String etext) {

        text = new Text(etext, 0, getHeight(), getTextSize(), 10, Color.BLACK);
        startMove();
    }

    public void startMove() {
        // While an animation thread runs, later calls just rely on the swapped text.
        if (isRuning) {
            return;
        }
        isRuning = true;
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            while (isRuning) {
                // postInvalidate is used because this loop runs off the UI thread; it ends when
                // the view leaves its window or an exception escapes.
                postInvalidate();
                Thread.sleep(200);
                text.move();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (text.content.length() > 0) {
            startMove();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The loop in run exits after its current sleep, and the Text object is kept so the text
        // can restart on reattach.
        isRuning = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        text.draw(canvas);
    }

}
