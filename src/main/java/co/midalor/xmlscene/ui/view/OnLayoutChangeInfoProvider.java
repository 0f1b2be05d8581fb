package co.midalor.xmlscene.ui.view;

/**
 * Implemented by views that accept layout change listeners.
 */
public interface OnLayoutChangeInfoProvider {

	/**
	 * Registers a listener for layout change events.
	 *
	 * @param listener The listener for onLayoutChange bounds events.
	 */
	void addOnLayoutChangeListener(OnLayoutChangeListenerCompatible listener);
}
