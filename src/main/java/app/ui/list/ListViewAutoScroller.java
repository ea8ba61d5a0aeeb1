/*
 * Drives edge auto-scrolling of a ListView from touch events. onTouch turns each touch position
 * into a signed speed per axis with computeSpeed and computeEdgeOffset and stores it in the shared
 * ScrollState. On the first move that can scroll, it starts ScrollRunnable, which reposts itself
 * every animation frame and scrolls by elapsed time times a ramped velocity. Lifting or cancelling
 * the touch calls updateScrollState, which records a ramp-down so the runnable slows to a stop.
 * The runnable also stops once the list cannot scroll further in the touch's direction.
 */
package app.ui.list;

import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.core.widget.ListViewAutoScrollHelper;

/**
 * Touch listener that scrolls the list while a touch rests near its top or bottom edge. It always
 * returns false, so the view still gets every event. Each instance must also be a
 * ListViewAutoScrollHelper, because the scroll checks cast this to it and read its target.
 */
public abstract class ListViewAutoScroller implements View.OnTouchListener {

	public static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
	private static final int RAMP_UP_MILLIS = 500;
	private static final int RAMP_DOWN_MILLIS = 500;
	private static final int EDGE_TYPE = 1;

	public final ScrollState scrollState = new ScrollState();
	public final ListView listView;

	public ScrollRunnable scrollRunnable;
	public final AccelerateInterpolator interpolator = new AccelerateInterpolator();
	public final float[] relativeSpeed = { 0, 0 };
	public final float[] maxRelativeSpeed = { Float.MAX_VALUE, Float.MAX_VALUE };
	public final float[] acceleration = { 0, 0 };
	public final float[] minVelocity = { 0, 0 };
	public final float[] maxVelocity = { Float.MAX_VALUE, Float.MAX_VALUE };

	public final int delayMillis;
	public boolean enabled;
	public boolean scrolling;
	public boolean sendCancel;
	public boolean animating;
	public boolean startPending;
	public final int edgeType;

	public ListViewAutoScroller(ListView listView) {
		this.listView = listView;

		// Speeds are in pixels per millisecond. At density 2.0, 1575 dp per second rounds to 3150
		// px, giving a top speed of 3.15 px/ms, and 315 dp gives a floor of 0.63 px/ms.
		maxVelocity[0] = convertToAbsoluteValue(1575) / 1000;
		maxVelocity[1] = convertToAbsoluteValue(1575) / 1000;
		minVelocity[0] = convertToAbsoluteValue(315) / 1000;
		minVelocity[1] = convertToAbsoluteValue(315) / 1000;

		edgeType = EDGE_TYPE;

		maxRelativeSpeed[0] = Float.MAX_VALUE;
		maxRelativeSpeed[1] = Float.MAX_VALUE;
		// A relative speed of 0.2 makes each edge zone a fifth of the view's size. The
		// acceleration scales speed by the list's size, so a 1000 px list gives a ratio of 1.
		relativeSpeed[0] = 0.2f;
		relativeSpeed[1] = 0.2f;
		acceleration[0] = 0.001f;
		acceleration[1] = 0.001f;
		// The first scroll of a gesture waits one tap timeout. If the touch lifts before that,
		// startPending is still true and updateScrollState just clears scrolling, so a short tap
		// near an edge never scrolls.
		delayMillis = TAP_TIMEOUT;

		scrollState.rampUpMillis = RAMP_UP_MILLIS;
		scrollState.rampDownMillis = RAMP_DOWN_MILLIS;
	}

	private float convertToAbsoluteValue(float value) {
		return (int) (value * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Example on the vertical axis with a 1000 px view and a 1000 px list. A touch at y = 50 gives
	 * edgeSize 200, a top offset of 0.75 and a bottom offset of 0, so distance is -0.75. The
	 * default AccelerateInterpolator squares 0.75 to 0.5625, and times a ratio of 1 that stays
	 * 0.5625. It is raised to the 0.63 minimum and returned as -0.63, an upward scroll.
	 */
	public final float computeSpeed(int axis, float coordinate, float sourceSize, float targetSize) {

		final float edgeSize = clamp(relativeSpeed[axis] * sourceSize, 0, maxRelativeSpeed[axis]);

		final float relativeMin;
		final float relativeMax;

		relativeMin = computeEdgeOffset(coordinate, edgeSize);
		relativeMax = computeEdgeOffset(sourceSize - coordinate, edgeSize);

		float distance = relativeMax - relativeMin;

		float value;
		if (distance < 0) {
			value = clamp(-interpolator.getInterpolation(-distance), -1, 1);
		} else if (!(distance > 0)) {
			value = 0;
		} else {
			value = clamp(interpolator.getInterpolation(distance), -1, 1);
		}

		if (value == 0)
			return 0;

		final float scrollRatio = acceleration[axis] * targetSize;
		float minSpeed = minVelocity[axis];
		float maxSpeed = maxVelocity[axis];
		if (value > 0) {
			return clamp(value * scrollRatio, minSpeed, maxSpeed);
		}
		return -clamp(-value * scrollRatio, minSpeed, maxSpeed);
	}

	/**
	 * Returns how deep a position lies inside an edge zone, from 0 at the zone's inner boundary to
	 * 1 at the edge. With the fixed edge type 1, a position beyond the edge counts as 1 only while
	 * a scroll is running, so dragging past the edge keeps full speed.
	 */
	public final float computeEdgeOffset(float position, float size) {
		if (size == 0) {
			return 0;
		}
		final int edgeType = this.edgeType;
		switch (edgeType) {
		case 0:
		case 1:
			if (position < size) {
				if (position >= 0) {
					return 1 - position / size;
				} else if (scrolling && edgeType == 1) {
					return 1;
				}
			}
			break;
		case 2:
			if (position < 0) {
				return position / -size;
			}
			break;
		default:
			break;
		}
		return 0;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {

		if (!enabled) {
			return false;
		}

		switch (event.getActionMasked()) {
		// A down event falls through to the move case, so the first touch can already start a
		// scroll. It also arms one synthetic cancel for the list.
		case MotionEvent.ACTION_DOWN: {
			sendCancel = true;
			animating = false;
		}
		case MotionEvent.ACTION_MOVE: {
			float x = computeSpeed(0, event.getX(), view.getWidth(), listView.getWidth());
			float y = computeSpeed(1, event.getY(), view.getHeight(), listView.getHeight());

			scrollState.deltaX = x;
			scrollState.deltaY = y;

			if (!scrolling && canScrollInDirection()) {
				if (scrollRunnable == null) {
					scrollRunnable = new ScrollRunnable();
				}
				scrolling = true;
				startPending = true;
				if (!animating && delayMillis > 0) {
					listView.postOnAnimationDelayed(scrollRunnable, delayMillis);
				} else {
					scrollRunnable.run();
				}
				animating = true;
			}
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			updateScrollState();
			break;

		default:
			break;
		}
		return false;
	}

	public final boolean canScrollInDirection() {
		ScrollState scrollState = this.scrollState;
		// The sign of deltaY gives the direction, 1 for down and -1 for up. A deltaY of 0 yields
		// 0/0, which is NaN, and the int cast turns that into 0, so no scroll starts.
		final int direction = (int) (scrollState.deltaY / (Math.abs(scrollState.deltaY)));
		Math.abs(scrollState.deltaX);
		if (direction != 0) {
			ListView target = ((ListViewAutoScrollHelper) this).target;
			final int count = target.getCount();
			if (count != 0) {
				final int childCount = target.getChildCount();
				final int firstPosition = target.getFirstVisiblePosition();
				if (direction > 0) {
					if (firstPosition + childCount < count || target.getChildAt(childCount - 1).getBottom() > target.getHeight()) {
						return true;
					}
				} else if (direction < 0) {
					if (firstPosition > 0 || target.getChildAt(0).getTop() < 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public final void updateScrollState() {
		// If the delayed start never ran, the scroll is cancelled before it begins.
		if (startPending) {
			scrolling = false;
		} else {
			final ScrollState state = this.scrollState;
			final long now = AnimationUtils.currentAnimationTimeMillis();
			final int elapsedSinceStart = (int) (now - state.startTime);
			final int rampDown = state.rampDownMillis;
			// Time since start, limited to 0..rampDownMillis
			int duration = 0;
			if (elapsedSinceStart > rampDown) {
				duration = rampDown;
			} else if (elapsedSinceStart >= 0) {
				duration = elapsedSinceStart;
			}
			// The ramp-down lasts as long as the scroll has run, capped at rampDownMillis. For
			// example, a release 200 ms after the start gives a 200 ms ramp-down.
			state.effectDuration = duration;
			state.peakValue = state.computeInterpolation(now);
			state.stopTime = now;
		}
	}

	public static float clamp(float value, float minValue, float maxValue) {
		return value > maxValue ? maxValue : value < minValue ? minValue : value;
	}

	public final class ScrollRunnable implements Runnable {
		@Override
		public final void run() {
			if (!scrolling) {
				return;
			}

			ScrollState state = scrollState;
			if (startPending) {
				startPending = false;
				final long now = state.startTime = AnimationUtils.currentAnimationTimeMillis();
				state.stopTime = -1L;
				state.lastUpdateTime = now;
				state.peakValue = 0.5f;
			}

			// Ends once the ramp-down after release has elapsed, or once the list cannot move
			// further in the touch's direction.
			if (state.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > state.stopTime + state.effectDuration || !canScrollInDirection()) {
				scrolling = false;
				return;
			}

			ListView target = ListViewAutoScroller.this.listView;
			// The cancel is sent once per gesture, so the list drops its own handling of the touch
			// before it is scrolled by code.
			if (sendCancel) {
				sendCancel = false;
				final long eventTime = SystemClock.uptimeMillis();
				MotionEvent event = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
				target.onTouchEvent(event);
				event.recycle();
			}

			if (state.lastUpdateTime == 0) {
				throw new RuntimeException("Cannot compute scroll delta before calling start()");
			}

			long now = AnimationUtils.currentAnimationTimeMillis();
			float interpolation = state.computeInterpolation(now);
			long durationMs = now - state.lastUpdateTime;

			state.lastUpdateTime = now;
			// Velocity curve 4 * v * (1 - v), scaled by elapsed time and vertical speed
			final int intDeltaY = (int) (durationMs * (interpolation * 4.0f + -4.0f * interpolation * interpolation) * state.deltaY);
			final ListView list = ((ListViewAutoScrollHelper) ListViewAutoScroller.this).target;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				list.scrollListBy(intDeltaY);
			} else {
				final int firstPosition = list.getFirstVisiblePosition();

				if (firstPosition != ListView.INVALID_POSITION) {
					final View firstView = list.getChildAt(0);

					if (firstView != null)
						list.setSelectionFromTop(firstPosition, firstView.getTop() - intDeltaY);
				}
			}

			target.postOnAnimation(this);
		}

	}

	public static final class ScrollState {
		public float peakValue;
		public float deltaX;
		public float deltaY;
		public long startTime = Long.MIN_VALUE;
		public long stopTime = -1L;
		public long lastUpdateTime = 0L;
		public int rampUpMillis;
		public int rampDownMillis;
		public int effectDuration;

		/**
		 * Returns 0 before the start, then rises linearly to 0.5 over rampUpMillis while the touch
		 * is held. After release it moves from 1 - peakValue up to 1 over effectDuration. With a
		 * peak of 0.5 it climbs from 0.5 to 1, which takes the velocity curve from 1 down to 0.
		 */
		public final float computeInterpolation(long now) {
			if (now < startTime) {
				return 0.0f;
			} else if (stopTime < 0 || now < stopTime) {
				return 0.5f * clamp((now - startTime) / (float) rampUpMillis, 0, 1);
			}
			final float ratio = clamp((float) (now - stopTime) / effectDuration, 0, 1);
			return ratio * peakValue + (1.0f - peakValue);
		}
	}

}
