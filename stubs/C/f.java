// Stand-in for androidx's ListViewAutoScrollHelper: the concrete auto-scroll touch listener for one
// ListView. ListViewAutoScroller does the work and reads the list it scrolls from s.
package C;

import android.widget.ListView;

import app.ui.list.ListViewAutoScroller;

public class f extends ListViewAutoScroller {

	public final ListView s;

	public f(ListView target) {
		super(target);
		s = target;
	}
}
