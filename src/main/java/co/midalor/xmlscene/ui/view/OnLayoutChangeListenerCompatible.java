package co.midalor.xmlscene.ui.view;

import android.view.View;

/**
 * Listener for layout change events, called with the new bounds and those of the previous pass.
 */
public interface OnLayoutChangeListenerCompatible {
	/**
	 * On the first pass the old bounds are all zero.
	 */
	void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom);
}
