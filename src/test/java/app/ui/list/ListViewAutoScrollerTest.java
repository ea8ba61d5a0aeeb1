/*
 * Fills a ListView with 100 rows and lets it lay out. It then sends a ListViewAutoScrollHelper one
 * touch-down just above the list's bottom edge. After a second of simulated time, the list must no
 * longer start at row 0.
 */
package app.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.core.widget.ListViewAutoScrollHelper;

@RunWith(RobolectricTestRunner.class)
public class ListViewAutoScrollerTest {

	@Test
	public void aTouchHeldNearTheBottomEdgeScrollsTheListDown() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			rows.add("row " + i);
		}
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
		activity.setContentView(list);
		// Idling the main looper runs the pending layout pass, so getWidth, getHeight and the
		// first visible position hold real values before the touch point is worked out.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getFirstVisiblePosition());

		ListViewAutoScrollHelper scroller = new ListViewAutoScrollHelper(list);
		scroller.enabled = true;
		long now = SystemClock.uptimeMillis();
		// The point sits halfway across and 5 pixels above the bottom edge, with meta state 0.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() / 2f, list.getHeight() - 5, 0);
		scroller.onTouch(list, down);
		// idleFor moves the looper's clock on by one second and runs everything scheduled within
		// it, so any scroll steps the helper posts get to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertTrue(list.getFirstVisiblePosition() > 0);
	}
}
