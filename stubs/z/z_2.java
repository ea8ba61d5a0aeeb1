// Stand-in for androidx's ViewCompat: d_2 holds its static helpers that post a runnable to run on
// the view's next animation frame.
package z;

import android.view.View;

public class z_2 {

	public static class d_2 {

		// postOnAnimation: runs r on the next animation frame.
		public static void m(View view, Runnable r) {
			view.postOnAnimation(r);
		}

		// postOnAnimationDelayed: runs r on the first animation frame after delayMillis.
		public static void n(View view, Runnable r, long delayMillis) {
			view.postOnAnimationDelayed(r, delayMillis);
		}
	}
}
