// Stand-in for androidx's ViewCompat.performReceiveContent: hands content to the target view's
// receive-content chain and returns the part left unconsumed, null when all of it was taken.
package content;

import android.view.ContentInfo;
import android.view.View;

public final class ContentCommitter {

	public static ContentInfo commit(View target, ContentInfo payload) {
		return target.performReceiveContent(payload);
	}
}
