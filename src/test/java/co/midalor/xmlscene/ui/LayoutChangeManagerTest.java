/*
 * Checks LayoutChangeManager's notification rules by feeding it layout passes directly and
 * recording each listener call as a name plus its eight numbers. Comparing against an ordered list
 * checks which listeners ran, how often and in what order.
 */
package co.midalor.xmlscene.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import co.midalor.xmlscene.ui.view.OnLayoutChangeListenerCompatible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutChangeManagerTest {
	private final LayoutChangeManager mManager = new LayoutChangeManager();
	private final View mView = new View(RuntimeEnvironment.getApplication());
	private final List<String> mCalls = new ArrayList<String>();

	private OnLayoutChangeListenerCompatible recorder(final String name) {
		return new OnLayoutChangeListenerCompatible() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
				mCalls.add(name + Arrays.toString(new int[] { l, t, r, b, oldL, oldT, oldR, oldB }));
			}
		};
	}

	/**
	 * Moves the real view first, then hands the same bounds to the manager with changed set to
	 * true, so each call is one notification round.
	 */
	private void layout(int l, int t, int r, int b) {
		mView.layout(l, t, r, b);
		mManager.onLayout(mView, true, l, t, r, b);
	}

	@Test
	public void reportsNewBoundsAndThoseOfThePreviousPass() {
		OnLayoutChangeListenerCompatible listener = recorder("a");
		// A null listener and a second add of the same listener are both given. The expected list
		// has one call per pass, so the manager must skip null and keep a listener only once.
		mManager.addOnlayoutChangeListener(null);
		mManager.addOnlayoutChangeListener(listener);
		mManager.addOnlayoutChangeListener(listener);
		layout(1, 2, 30, 40);
		layout(5, 6, 70, 80);
		// The first pass reports zeros as old bounds. The second reports the first pass's 1, 2,
		// 30, 40.
		assertEquals(Arrays.asList("a[1, 2, 30, 40, 0, 0, 0, 0]", "a[5, 6, 70, 80, 1, 2, 30, 40]"), mCalls);
	}

	@Test
	public void listenerAddedDuringNotificationWaitsForNextPass() {
		final OnLayoutChangeListenerCompatible late = recorder("late");
		mManager.addOnlayoutChangeListener(new OnLayoutChangeListenerCompatible() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
				// The expected calls show that late does not run in the pass that added it, so the
				// first pass records nothing.
				mManager.addOnlayoutChangeListener(late);
			}
		});
		layout(1, 2, 30, 40);
		assertEquals(0, mCalls.size());
		layout(5, 6, 70, 80);
		assertEquals(Arrays.asList("late[5, 6, 70, 80, 1, 2, 30, 40]"), mCalls);
	}
}
