/*
 * Prints the layout change notifications of a view that hands its layout passes to a
 * LayoutChangeManager. SceneView routes listener registration and each onLayout call to its own
 * manager, not to View's built-in listener list. The test then lays the view out twice so that the
 * second notification can show the first pass's bounds as the old ones.
 */
package co.midalor.xmlscene.ui;

import android.content.Context;
import android.view.View;

import co.midalor.xmlscene.ui.view.OnLayoutChangeInfoProvider;
import co.midalor.xmlscene.ui.view.OnLayoutChangeListenerCompatible;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A view that hands its layout passes to a LayoutChangeManager, laid out twice.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutChangeExample {
	static class SceneView extends View implements OnLayoutChangeInfoProvider {
		private final LayoutChangeManager mLayoutChangeManager = new LayoutChangeManager();

		SceneView(Context context) {
			super(context);
		}

		@Override
		public void addOnLayoutChangeListener(OnLayoutChangeListenerCompatible listener) {
			mLayoutChangeManager.addOnlayoutChangeListener(listener);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			mLayoutChangeManager.onLayout(this, changed, l, t, r, b);
		}
	}

	@Test
	public void run() {
		SceneView view = new SceneView(RuntimeEnvironment.getApplication());
		view.addOnLayoutChangeListener(new OnLayoutChangeListenerCompatible() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				System.out.printf("new bounds (%d, %d, %d, %d), old bounds (%d, %d, %d, %d)%n",
						left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
			}
		});
		view.layout(0, 0, 320, 240);
		// Both position and size change from the first pass (320x240 becomes 320x480), so
		// View.layout runs onLayout again and the manager gets a second pass.
		view.layout(10, 20, 330, 500);
	}
}
