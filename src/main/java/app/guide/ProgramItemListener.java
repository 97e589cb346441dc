/*
 * Callback for a click or a long click on a program view at a position.
 */
package app.guide;

import android.view.View;

public interface ProgramItemListener {
	
	public void onItemClicked(View v, int position);
	
	public void onItemLongClicked(View v, int position);
}
