/*
 * Turns raw touches on a RecyclerView into item tap and long-press callbacks. Every intercepted
 * event goes to a GestureDetector. A finished single tap makes it return true, which reports a
 * click on the child under the finger. A long press is reported from the detector's own callback.
 */
package app.guide;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerClickListener implements RecyclerView.OnItemTouchListener {
    private ProgramItemListener listener;
    private GestureDetector gestureDetector;

    public RecyclerClickListener(Context context, final RecyclerView recyclerView, ProgramItemListener listener) {
        this.listener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here is what makes onTouchEvent return true when a single tap
                // lifts.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // A press on empty space between rows finds no child and reports nothing.
                if (child != null && listener != null) {
                    listener.onItemLongClicked(child, recyclerView.getChildPosition(child));
                }
            }
        });
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClicked(childView, view.getChildPosition(childView));
        }
        // Always false, so the RecyclerView still gets every event and keeps its own scrolling and
        // swiping.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {

    }
}
