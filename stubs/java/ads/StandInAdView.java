package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for an ad network's ad view: no ad network is called. It is a solid box with the word
 * "Ad", of the size asked in dp (or a ViewGroup.LayoutParams constant).
 */
public class StandInAdView extends TextView {

    public StandInAdView(Context context, int widthDp, int heightDp) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 193, 7));
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(widthDp > 0 ? (int) (widthDp * density) : widthDp,
                heightDp > 0 ? (int) (heightDp * density) : heightDp));
    }

    public void pause() {
        // nothing is loaded or refreshed
    }

    public void resume() {
    }

    /** Takes the box off the screen. */
    public void destroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
