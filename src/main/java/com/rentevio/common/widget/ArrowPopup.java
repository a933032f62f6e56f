/*
 * Wraps a caller's content view in a frame, stacks an optional arrow image beside it inside a
 * key-aware container, and adds that container to the WindowManager as a separate window. show
 * builds the window parameters from the anchor's screen position, installs touch and back
 * handlers, adds the window and sets the showing flag. dismiss undoes these steps and then
 * notifies the dismiss listener. setArrow moves the content frame aside by arrowSize on one side
 * so the arrow fits in the gap. The showing flag turns repeated show or dismiss calls into no-ops,
 * and the fullscreen flag is read only inside show, so it must be changed before showing.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentevio.common.R;

/**
 * 带箭头的Popup
 */
public class ArrowPopup {
	private PopupContainer popupView;
	private int width;
	private int height;
	private int windowType;
	private DismissListener dismissListener;
	private FrameLayout container;
	private ImageView arrowView;
	private boolean showing;
	private int systemUiFlags;
	private int arrowSize;

	/**
	 * 创建弹出窗口
	 *
	 * @param contentView {@link View} 包含整个弹出窗口内容的视图
	 * @param width       int {@link WindowManager.LayoutParams}
	 * @param height      int {@link WindowManager.LayoutParams}
	 */
	public ArrowPopup (final View contentView, int width, int height) {
		final Context context = contentView.getContext();
		container = new FrameLayout(context);
		container.addView(contentView);
		FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
		// Centering keeps the content in the middle of the frame when setArrow later adds a margin
		// on one side.
		contentParams.gravity = Gravity.CENTER;
		contentView.setLayoutParams(contentParams);
		this.windowType = WindowManager.LayoutParams.TYPE_APPLICATION;
		this.width = width;
		this.height = height;

		popupView = new PopupContainer(context);
		popupView.setClickable(true);
		popupView.setFocusable(true);
		popupView.addView(container);
		arrowView = new ImageView(context);
		arrowView.setVisibility(View.GONE);
		popupView.addView(arrowView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		// The arrow width is five sixths of the left arrow drawable's intrinsic width, rounded; a
		// drawable 36 px wide gives 30. Used as the content margin, this lets the content overlap
		// the last sixth of the arrow.
		arrowSize = Math.round(context.getResources().getDrawable(R.drawable.ic_popup_arrow_left).getIntrinsicWidth() / 6f * 5);
		enableFullscreen();
	}

	public int getArrowSize () {
		return arrowSize;
	}

	public void setWindowType (int windowType) {
		this.windowType = windowType;
	}

	/**
	 * Offsets are taken from the anchor's top-left corner on screen.
	 */
	public void showAt (View anchor, int x, int y) {
		show(anchor, Gravity.START | Gravity.TOP, x, y);
	}

	public void show (View anchor, int gravity, int x, int y) {
		if (!showing) {
			final int[] loc = new int[2];
			// With a null anchor, loc stays {0, 0}, so x and y act as absolute screen coordinates.
			if (anchor != null) {
				anchor.getLocationOnScreen(loc);
			}
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.type = windowType;
			params.systemUiVisibility = systemUiFlags;
			params.format = PixelFormat.RGBA_8888;
			params.alpha = 1.0f;
			params.gravity = gravity;

			// The anchor position is added only for start/left and top gravity; with other
			// gravities x and y are passed unchanged as WindowManager offsets from that edge.
			// Example: an anchor at (100, 400) with showAt(anchor, 20, -50) gives params (120,
			// 350).
			if ((gravity & Gravity.LEFT) == Gravity.LEFT || (gravity & Gravity.START) == Gravity.START) {
				params.x = loc[0] + x;
			} else {
				params.x = x;
			}

			if ((gravity & Gravity.TOP) == Gravity.TOP) {
				params.y = loc[1] + y;
			} else {
				params.y = y;
			}

			params.width = width;
			params.height = height;
			params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			params.windowAnimations = android.R.style.Animation_Dialog;
			popupView.setOnTouchListener(new View.OnTouchListener() {
				private Rect bounds = new Rect();

				@Override
				public boolean onTouch (View v, MotionEvent event) {
					// On ACTION_DOWN the touch point is tested against the view's global visible
					// rect. A point inside returns false so the children still get the touch, and
					// a point outside dismisses the popup and consumes the event.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.getGlobalVisibleRect(bounds);
						boolean isInside = bounds.contains((int) event.getX(), (int) event.getY());
						if (isInside) {
							return false;
						} else {
							dismiss();
							return true;
						}
					}
					return false;
				}
			});
			// PopupContainer.dispatchKeyEvent calls this on a back key release that no child
			// consumed.
			popupView.setListener(new PopupContainer.BackListener() {
				@Override
				public void onBack () {
					dismiss();
				}
			});
			WindowManager windowManager = (WindowManager) popupView.getContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.addView(popupView, params);
			// Focus is requested after the window is added so that key events, including back,
			// reach PopupContainer.
			popupView.requestFocus();
			showing = true;
		}
	}

	public void setArrow (Arrow arrow) {
		// All four margins are reset first, so only the side of the current arrow keeps a margin.
		// Any other value, NONE or null included, hides the arrow and leaves the content without
		// margins.
		FrameLayout.LayoutParams arrowLp = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
		FrameLayout.LayoutParams containerLp = (FrameLayout.LayoutParams) container.getLayoutParams();
		containerLp.leftMargin = 0;
		containerLp.topMargin = 0;
		containerLp.rightMargin = 0;
		containerLp.bottomMargin = 0;
		if (Arrow.LEFT == arrow) {
			// Example: with arrowSize 30, the content starts 30 px from the left and the arrow is
			// centered vertically at the start edge.
			containerLp.leftMargin = arrowSize;
			arrowLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			arrowView.setImageResource(R.drawable.ic_popup_arrow_left);
			arrowView.setVisibility(View.VISIBLE);
		} else if (Arrow.TOP == arrow) {
			containerLp.topMargin = arrowSize;
			arrowLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			arrowView.setImageResource(R.drawable.ic_popup_arrow_top);
			arrowView.setVisibility(View.VISIBLE);
		} else if (Arrow.RIGHT == arrow) {
			containerLp.rightMargin = arrowSize;
			arrowLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
			arrowView.setImageResource(R.drawable.ic_popup_arrow_right);
			arrowView.setVisibility(View.VISIBLE);
		} else if (Arrow.BOTTOM == arrow) {
			containerLp.bottomMargin = arrowSize;
			arrowLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			arrowView.setImageResource(R.drawable.ic_popup_arrow_bottom);
			arrowView.setVisibility(View.VISIBLE);
		} else {
			arrowView.setVisibility(View.GONE);
		}
		arrowView.setLayoutParams(arrowLp);
		container.setLayoutParams(containerLp);
	}

	public void setDismissListener (DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public void enableFullscreen () {
		// The constructor calls this, so popups are fullscreen unless disableFullscreen runs
		// before show.
		systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
	}

	public void setBackgroundRes (int resId) {
		container.setBackgroundResource(resId);
	}

	public void disableFullscreen () {
		systemUiFlags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
	}

	public boolean isShowing () {
		return showing;
	}

	public void dismiss () {
		if (showing) {
			// Both handlers are removed before the window goes, so no late touch or back event can
			// reach dismiss again.
			popupView.setOnTouchListener(null);
			popupView.setListener(null);
			WindowManager windowManager = (WindowManager) popupView.getContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(popupView);
			// showing is reset before onDismiss runs, so the listener may call show again.
			showing = false;
			if (dismissListener != null) {
				dismissListener.onDismiss();
			}
		}
	}

	public enum Arrow {
		NONE, LEFT, TOP, RIGHT, BOTTOM
	}

	public static class PopupContainer extends FrameLayout {
		private BackListener listener;

		public PopupContainer (Context context) {
			super(context);
		}

		@Override
		public boolean dispatchKeyEvent (KeyEvent event) {
			// Children handle the event first. Only an unconsumed back key on ACTION_UP triggers
			// onBack, and a key-down falls through with super's result.
			boolean dispatched = super.dispatchKeyEvent(event);
			if (!dispatched && listener != null) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					listener.onBack();
					dispatched = true;
				}
			}
			return dispatched;
		}

		public void setListener (BackListener listener) {
			this.listener = listener;
		}

		public interface BackListener {
			void onBack ();
		}
	}

	public static interface DismissListener {
		void onDismiss ();
	}
}
