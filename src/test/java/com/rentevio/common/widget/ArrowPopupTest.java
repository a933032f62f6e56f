/*
 * Robolectric tests that show an ArrowPopup from a 50-pixel anchor centred in an activity. They
 * check where its window lands, how the arrow insets the content, and that outside touches and the
 * back key close it. The popup's root is reached through the content view: its parent is the
 * container, whose parent is the root that also holds the arrow as its second child.
 */
package com.rentevio.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrowPopupTest {
	private Activity activity;
	private View anchor;
	private TextView content;
	private ArrowPopup popup;
	/**
	 * Counts dismiss callbacks across shows, so each dismissal path must raise it by exactly one.
	 */
	private int dismissed;

	@Before
	public void setUp () {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		anchor = new View(activity);
		root.addView(anchor, new FrameLayout.LayoutParams(50, 50, Gravity.CENTER));
		activity.setContentView(root);
		content = new TextView(activity);
		content.setText("弹出");
		popup = new ArrowPopup(content, 200, 100);
		popup.setDismissListener(new ArrowPopup.DismissListener() {
			@Override
			public void onDismiss () {
				dismissed++;
			}
		});
	}

	private ViewGroup popupView () {
		return (ViewGroup) content.getParent().getParent();
	}

	@Test
	public void showsAtAnchorOnce () {
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		popup.showAt(anchor, 10, 20);
		// A second show while already showing must not move the window: the asserts expect the
		// showAt offsets added to the anchor's screen position, so an anchor at (x, y) gives
		// (x+10, y+20).
		popup.show(anchor, Gravity.END | Gravity.BOTTOM, 0, 0);
		// Runs posted main-looper work so the popup window is attached before it is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) popupView().getLayoutParams();
		assertTrue(popup.isShowing() && popupView().isAttachedToWindow());
		assertEquals(loc[0] + 10, params.x);
		assertEquals(loc[1] + 20, params.y);
		assertEquals(Gravity.START | Gravity.TOP, params.gravity);
	}

	@Test
	public void arrowInsetsTheContainer () {
		FrameLayout container = (FrameLayout) content.getParent();
		View arrow = popupView().getChildAt(1);
		popup.setArrow(ArrowPopup.Arrow.LEFT);
		assertTrue(popup.getArrowSize() > 0);
		assertEquals(popup.getArrowSize(), ((FrameLayout.LayoutParams) container.getLayoutParams()).leftMargin);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		// Removing the arrow must also clear the margin, not only hide the arrow.
		popup.setArrow(ArrowPopup.Arrow.NONE);
		assertEquals(0, ((FrameLayout.LayoutParams) container.getLayoutParams()).leftMargin);
		assertEquals(View.GONE, arrow.getVisibility());
	}

	@Test
	public void outsidePressAndBackKeyDismiss () {
		popup.showAt(anchor, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		long now = SystemClock.uptimeMillis();
		// A press inside the popup leaves it open.
		popupView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(popup.isShowing());
		// A press far outside is consumed and closes the popup at once.
		assertTrue(popupView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5000, 5000, 0)));
		assertFalse(popup.isShowing());
		assertEquals(1, dismissed);

		popup.showAt(anchor, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		popupView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Detaching after the back key needs another looper pass.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popup.isShowing() || popupView().isAttachedToWindow());
		assertEquals(2, dismissed);
	}
}
