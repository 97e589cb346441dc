/*
 * Draws a scrollable programme guide on a Canvas and turns touches into scrolling and taps.
 * setAdapter scans every programme to fix the time axis and resets the scroll. timeToX and rowTop
 * then map times and rows to pixels, shifted by offsetX and offsetY, and onDraw, tap and the
 * scroll limits all go through them. Drags change the offsets directly through scrollGrid, while
 * flings run the Scroller that computeScroll steps once a frame; both clamp to the drawn content.
 * Without an adapter only the message line is drawn.
 */
package com.dalleren.guidatv.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import epgcore.EpgAdapter;
import epgcore.EpgClickListener;
import epgmodel.ChannelItem;
import epgmodel.ProgramItem;

/**
 * Timeline grid: a column of channels and, beside it, each channel's programmes as boxes on a
 * horizontal time axis, under a bar of hours. The background is the view's own (layout or theme).
 */
public class EPG extends View {

    // Sizes in dp
    static final int CHANNEL_WIDTH_DP = 100;
    static final int ROW_HEIGHT_DP = 60;
    static final int TIME_BAR_DP = 30;
    /**
     * Horizontal scale: at 4 dp a minute, an hour spans 240 dp.
     */
    static final int MINUTE_DP = 4;

    private static final int BOX_COLOUR = 0xFF3F6FA8;
    private static final int BAR_COLOUR = 0xFF263850;

    private final float density;
    private final Paint fill = new Paint();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every programme box in onDraw, so drawing a frame allocates no rectangles.
     */
    private final RectF box = new RectF();
    private final Scroller scroller;
    private final GestureDetector gestures;

    /**
     * StartExample reads this field and message by name through reflection, so renaming either
     * breaks that run.
     */
    private EpgAdapter adapter;
    private EpgClickListener listener;
    private boolean scrollEnabled = true;
    /**
     * axisStart is on the hour in the device's time zone and axisEnd is the latest programme end;
     * both are set only by setAdapter.
     */
    private long axisStart, axisEnd;
    /**
     * Scroll offsets in pixels, kept between 0 and maxScrollX or maxScrollY by scrollGrid.
     */
    private int offsetX, offsetY;
    private String message;

    public EPG(Context context) {
        this(context, null);
    }

    public EPG(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        text.setColor(Color.WHITE);
        text.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling. Returning true on the down event lets
                // onTouchEvent claim the gesture, so the later move and up events still arrive.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // With scrolling off, the drag falls through to View's own handling.
                if (!scrollEnabled) return false;
                // dx is the previous position minus the current one, so adding it moves the
                // content with the finger: dragging 30 px to the left gives dx = 30, and offsetX
                // grows by 30.
                scrollGrid(offsetX + (int) dx, offsetY + (int) dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (!scrollEnabled) return false;
                // The velocity is negated because a finger moving right must lower the offsets.
                // The fling bounds match the clamp in scrollGrid.
                scroller.fling(offsetX, offsetY, (int) -vx, (int) -vy, 0, maxScrollX(), 0, maxScrollY());
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps are reported even while scrolling is disabled.
                tap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setEPGClickListener(EpgClickListener listener) {
        this.listener = listener;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    /** A line shown at the top of a grid that has no data, e.g. the connection error. */
    public void setMessage(String message) {
        this.message = message;
        // The message is drawn only while no adapter is set.
        invalidate();
    }

    /** Shows the adapter's channels and programmes; the time axis runs from the first start (on the hour) to the last end. */
    public void setAdapter(EpgAdapter adapter) {
        // The adapter must not be null, because getChannelCount is called on it right away.
        this.adapter = adapter;
        // Starting from these extremes lets the first programme set both ends of the axis.
        axisStart = Long.MAX_VALUE;
        axisEnd = 0;
        for (int c = 0; c < adapter.getChannelCount(); c++) {
            for (ProgramItem p : adapter.getPrograms(c)) {
                axisStart = Math.min(axisStart, p.getStartMillis());
                axisEnd = Math.max(axisEnd, p.getEndMillis());
            }
        }
        // With no programmes, axisEnd stays 0, and axisStart is reset so it is not left at
        // Long.MAX_VALUE.
        if (axisEnd == 0) axisStart = 0;
        // Truncates to the hour in the default time zone. For example, a first start of 20:35
        // gives an axis from 20:00, so that box begins 35 × 4 = 140 dp right of the channel
        // column.
        Calendar hour = Calendar.getInstance();
        hour.setTimeInMillis(axisStart);
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        axisStart = hour.getTimeInMillis();
        // The scroll goes back to the top left, since the old offsets may lie beyond the new
        // content.
        offsetX = 0;
        offsetY = 0;
        invalidate();
    }

    private int dp(int value) {
        // Rounds to whole pixels: at density 2.625, 60 dp is 157.5 and becomes 158 px.
        return Math.round(value * density);
    }

    private float timeToX(long millis) {
        // At density 2 the column is 200 px wide, so a programme starting 90 minutes after
        // axisStart sits at 200 + 90 × 4 × 2 = 920 px, less offsetX.
        return dp(CHANNEL_WIDTH_DP) + (millis - axisStart) * MINUTE_DP * density / DateUtils.MINUTE_IN_MILLIS - offsetX;
    }

    private int rowTop(int channel) {
        // The top of row c under the time bar, moved up by offsetY. Passing the channel count
        // gives the bottom edge of the last row.
        return dp(TIME_BAR_DP) + channel * dp(ROW_HEIGHT_DP) - offsetY;
    }

    private int maxScrollX() {
        // Adding offsetX back gives the x of axisEnd with no scroll, which is the content width.
        // If content ends at 2000 px and the view is 1080 wide, the limit is 920; narrower content
        // gives 0.
        return Math.max(0, (int) (timeToX(axisEnd) + offsetX) - getWidth());
    }

    private int maxScrollY() {
        int rows = adapter == null ? 0 : adapter.getChannelCount();
        // Works the same way for rows: the bar plus all row heights, less the view's height, and
        // never below 0.
        return Math.max(0, rowTop(rows) + offsetY - getHeight());
    }

    private void scrollGrid(int x, int y) {
        // Applies min before max, so a limit of 0 always yields 0.
        offsetX = Math.max(0, Math.min(x, maxScrollX()));
        offsetY = Math.max(0, Math.min(y, maxScrollY()));
        invalidate();
    }

    private void tap(float x, float y) {
        if (listener == null || adapter == null || y < dp(TIME_BAR_DP)) return;
        // At density 2 the bar is 60 px and a row 120 px. A tap at y = 300 with offsetY = 100
        // gives (300 − 60 + 100) / 120 = 2.83, which is row 2.
        int row = (int) ((y - dp(TIME_BAR_DP) + offsetY) / dp(ROW_HEIGHT_DP));
        // Taps below the last row are ignored.
        if (row >= adapter.getChannelCount()) return;
        if (x < dp(CHANNEL_WIDTH_DP)) {
            listener.onChannelClick(row, adapter.getChannel(row));
            return;
        }
        List<ProgramItem> programs = adapter.getPrograms(row);
        // The first programme whose span holds x wins. The end is exclusive, so of two touching
        // boxes only one is hit. i is passed on as programPosition.
        for (int i = 0; i < programs.size(); i++) {
            ProgramItem p = programs.get(i);
            if (x >= timeToX(p.getStartMillis()) && x < timeToX(p.getEndMillis())) {
                listener.onProgramClick(row, i, p);
                return;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset is false when no fling is running. After onDown's forceFinished it
        // is also false, so a fling stopped by a touch reports no onScrollEnd.
        if (scroller.computeScrollOffset()) {
            scrollGrid(scroller.getCurrX(), scroller.getCurrY());
            if (scroller.isFinished()) {
                // Only a fling that runs to its end reports onScrollEnd; drags never do.
                if (listener != null) listener.onScrollEnd();
            } else {
                // Asks for another frame until the fling finishes.
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = dp(CHANNEL_WIDTH_DP), bar = dp(TIME_BAR_DP), row = dp(ROW_HEIGHT_DP), pad = dp(6);
        // Centres the text vertically, since ascent is negative. With a 120 px row, ascent −26 and
        // descent 7, the baseline is (120 + 26 − 7) / 2 = 69.5.
        float baseline = (row - text.ascent() - text.descent()) / 2;
        float barBaseline = (bar - text.ascent() - text.descent()) / 2;
        if (adapter == null) {
            if (message != null) {
                fill.setColor(BAR_COLOUR);
                canvas.drawRect(0, 0, getWidth(), bar, fill);
                canvas.drawText(message, pad, barBaseline, text);
            }
            return;
        }

        // Programme boxes, title inside
        for (int c = 0; c < adapter.getChannelCount(); c++) {
            int top = rowTop(c);
            // Skips rows entirely under the time bar or below the view.
            if (top + row < bar || top > getHeight()) continue;
            for (ProgramItem p : adapter.getPrograms(c)) {
                box.set(timeToX(p.getStartMillis()), top, timeToX(p.getEndMillis()), top + row);
                // Skips boxes entirely behind the channel column or past the right edge.
                if (box.right < left || box.left > getWidth()) continue;
                // The 1 px inset leaves a visible gap between touching boxes.
                box.inset(1, 1);
                fill.setColor(BOX_COLOUR);
                canvas.drawRect(box, fill);
                canvas.save();
                // The clip keeps a long title inside its own box.
                canvas.clipRect(box);
                // When a box begins under the channel column, its title starts at the column edge
                // instead, so it stays readable while scrolled.
                canvas.drawText(p.getTitle(), Math.max(box.left, left) + pad, top + baseline, text);
                canvas.restore();
            }
        }

        // Channel column
        fill.setColor(BAR_COLOUR);
        // Drawn after the boxes so it covers boxes scrolled beneath it. Every row is drawn here,
        // with the clip hiding those off screen.
        canvas.drawRect(0, bar, left, getHeight(), fill);
        for (int c = 0; c < adapter.getChannelCount(); c++) {
            ChannelItem channel = adapter.getChannel(c);
            canvas.save();
            // The clip starts below the bar, so names in rows scrolled upward never cover the time
            // bar; the right edge stops short of the column by pad.
            canvas.clipRect(0, Math.max(bar, rowTop(c)), left - pad, rowTop(c) + row);
            canvas.drawText(channel.getName(), pad, rowTop(c) + baseline, text);
            canvas.restore();
        }

        // Time bar, one mark an hour
        canvas.drawRect(0, 0, getWidth(), bar, fill);
        // Formats in the default time zone, the same zone setAdapter used to round axisStart to
        // the hour.
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
        canvas.save();
        // The clip keeps hour marks and labels off the corner above the channel column.
        canvas.clipRect(left, 0, getWidth(), bar);
        for (long t = axisStart; t < axisEnd; t += DateUtils.HOUR_IN_MILLIS) {
            float x = timeToX(t);
            // The mark uses the white text paint.
            canvas.drawLine(x, 0, x, bar, text);
            canvas.drawText(hourFormat.format(new Date(t)), x + pad, barBaseline, text);
        }
        canvas.restore();
    }
}
