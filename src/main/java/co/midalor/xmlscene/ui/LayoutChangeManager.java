package co.midalor.xmlscene.ui;

import android.view.View;

import co.midalor.xmlscene.ui.view.OnLayoutChangeListenerCompatible;

import java.util.ArrayList;

/**
 * LayoutChangeManager provides listener registration for layout change events.
 * 
 * Components that override the onLayout() method forward the call here so that registered
 * listeners are informed about the new and previous bounds of the view.
 */
public class LayoutChangeManager {
    /**
     * These hold the bounds seen at the end of the previous onLayout call; all are 0 before the
     * first call, so the first notification reports old bounds of 0, 0, 0, 0.
     */
    private int oldL;
    private int oldT;
    private int oldR;
    private int oldB;
    // Holds the listeners notified of {@link OnLayoutChangeListenerCompatible} events.
    ListenerInfoCompatible		mListenerInfo;
	/**
     * Called from the onLayout method of an XML scene object
     * to notify listeners that this View's layout changed.
     *
     * @param view current view on which the layout changed
     * @param changed whether the view's bounds changed
     *
	 */
	public void onLayout (View view, boolean changed, int l, int t, int r, int b) {
        ListenerInfoCompatible li = mListenerInfo;
        // Nothing is notified until a listener has been added, because the info object and its
        // list are created on first registration.
        if (li != null && li.mOnLayoutChangeListeners != null) {
            // iterate over a copy so listeners may register others while being notified
            ArrayList<OnLayoutChangeListenerCompatible> listenersCopy =
            		(ArrayList<OnLayoutChangeListenerCompatible>) li.mOnLayoutChangeListeners.clone();
            
            // The size is taken from the copy, so listeners added during notification are not
            // called until the next layout pass.
            int numListeners = listenersCopy.size();
            for (int i = 0; i < numListeners; ++i) {
            	listenersCopy.get(i).onLayoutChange(view, l, t, r, b, oldL, oldT, oldR, oldB);
            }
        }
		// remember the current bounds for the next notification
		oldL = view.getLeft();
	    oldT = view.getTop();
	    oldB = view.getBottom();
	    oldR = view.getRight();
	}
	
	// Have mListenerInfo created and initialized
	private ListenerInfoCompatible getListenerCompatibleInfo() {
		if (mListenerInfo != null) {
			return mListenerInfo;
		}
		mListenerInfo = new ListenerInfoCompatible();
		return mListenerInfo;
	}

	/**
	 * Add a listener that will be called when bounds are changing due to layout.
	 *
	 * @param listener The listener for onLayoutChange bounds events.
	 */
    public void addOnlayoutChangeListener(OnLayoutChangeListenerCompatible listener) {
        // A null listener is ignored and does not create the listener info.
        if (listener != null) {
            ListenerInfoCompatible li = getListenerCompatibleInfo();
            if (li.mOnLayoutChangeListeners == null) {
                li.mOnLayoutChangeListeners = new ArrayList<OnLayoutChangeListenerCompatible>();
            }
            // A listener already in the list is not added again, so each listener is called at
            // most once per layout pass.
            if (!li.mOnLayoutChangeListeners.contains(listener)) {
                li.mOnLayoutChangeListeners.add(listener);
            }
        }
    }
    
    private static class ListenerInfoCompatible {
        /**
         * Listeners for layout change events.
         */
        private ArrayList<OnLayoutChangeListenerCompatible> mOnLayoutChangeListeners;
    }
}
