// Stand-in for androidx's ListViewAutoScrollHelper: the concrete auto-scroll touch listener for one
// ListView. ListViewAutoScroller does the work and reads the list it scrolls from target.
package androidx.core.widget;

import android.widget.ListView;

import app.ui.list.ListViewAutoScroller;

public class ListViewAutoScrollHelper extends ListViewAutoScroller {

	public final ListView target;

	public ListViewAutoScrollHelper(ListView target) {
		super(target);
		this.target = target;
	}
}
