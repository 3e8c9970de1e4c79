package overlay;

import util.ScreenMetrics;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Draggable icon added straight to the WindowManager. Its on-screen position lives in layoutParams
 * and is shared with later instances through savedX and savedY.
 */
public class FloatingView extends RelativeLayout {
	private int downRawX = 0;
	private int downRawY = 0;
	private int startX = 0;
	private int startY = 0;
	private int touchX = 0;
	private int touchY = 0;

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;

	private int screenWidth;
	private int screenHeight;
	private int touchSlop;

	private boolean dragging;
	private boolean shown;

	private Context context;
	private ImageView iconView;
	private ValueAnimator animator;

	/**
	 * Static, so a new instance reappears where the last one was left. -1 means no position has
	 * been stored yet.
	 */
	private static int savedX = -1;
	private static int savedY = -1;

	public FloatingView(Context context) {
		this(context, null);
	}

	public FloatingView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public FloatingView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		this.context = context;
		inflate(this.context, R.layout.floating_view, this);
		iconView = findViewById(R.id.icon_dph);

		initLayoutParams(this.context);
		screenWidth = ScreenMetrics.getScreenWidth(context);
		screenHeight = ScreenMetrics.getScreenHeight(context);
		touchSlop = 3;
	}

	private void initLayoutParams(Context context) {
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		layoutParams.dimAmount = 0.2f;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.alpha = 1.0f;
		layoutParams.x = 0;
		layoutParams.y = 0;
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	public void show() {
		shown = true;
		if (savedX != -1 && savedY != -1) {
			layoutParams.x = savedX;
			layoutParams.y = savedY;
		} else {
			layoutParams.x = 0;
			// First placement is the left edge, 35% down the screen: 0.35 × 1920 = 672 px. It is
			// stored at once so later instances reuse it.
			layoutParams.y = (int) (screenHeight * 0.35);
			savedX = 0;
			savedY = layoutParams.y;
		}
		// Call once per instance. Adding a view that is already attached makes WindowManager
		// throw.
		windowManager.addView(this, layoutParams);
	}

	/**
	 * Needs the view attached by show(). Every move also updates the shared saved position.
	 */
	public void updatePosition() {
		windowManager.updateViewLayout(this, layoutParams);
		savedX = layoutParams.x;
		savedY = layoutParams.y;
	}

	/**
	 * Returns 0 when the platform dimension cannot be found.
	 */
	public int getStatusBarHeight() {
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		int statusBarHeight = 0;

		if (resourceId > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(
					resourceId);
		}

		return statusBarHeight;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animator != null && animator.isRunning()) {
			animator.cancel();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Cancelled first so a running animation cannot overwrite the position captured below.
			if (animator != null && animator.isRunning()) {
				animator.cancel();
			}
			setPressed(true);
			dragging = false;
			downRawX = (int) event.getRawX();
			downRawY = (int) event.getRawY();
			startX = layoutParams.x;
			startY = layoutParams.y;
			break;

		case MotionEvent.ACTION_MOVE:
			touchX = (int) event.getRawX();
			touchY = (int) event.getRawY();

			// Window position at ACTION_DOWN plus finger travel in raw screen pixels. For example,
			// 100 + (350 − 300) = 150.
			int newX = startX + touchX - downRawX;
			int newY = startY + touchY - downRawY;

			// With a non-positive screen size the view never drags.
			if ((screenHeight > 0 && screenWidth > 0)) {

				// Only start dragging if finger moves a significant amount
				if (Math.abs(touchX - downRawX) > touchSlop
						&& Math.abs(touchY - downRawY) > touchSlop) {

					// Both axes must move more than touchSlop. A purely horizontal or purely
					// vertical drag never moves the view.
					dragging = true;

					layoutParams.x = newX;
					layoutParams.y = newY;

					updatePosition();
				} else {
					dragging = false;
				}
			} else {
				dragging = false;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (dragging) {
				setPressed(false);
			}
			break;
		}
		// Returning true while dragging keeps the default handling from treating a drag that ends
		// on the view as a click.
		return dragging || super.onTouchEvent(event);
	}

	public void setBackground(int resourceId) {
		iconView.setImageResource(resourceId);
	}
}
