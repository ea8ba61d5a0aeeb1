/*
 * Robolectric tests of CommitContentHelper: an InputContentInfo committed through it for a view
 * should reach that view's OnReceiveContentListener as a ContentInfo. commitContent's boolean
 * result should follow whether the listener consumed the payload: true when it returns null, false
 * when it hands the payload back.
 */
package compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.ContentInfo;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommitContentHelperTest {

    @Test
    public void committedImeContentReachesTheTargetView() {
        EditText target = new EditText(RuntimeEnvironment.getApplication());
        // A one-slot array lets the lambda, which may only capture effectively final locals, pass
        // the payload it receives back to the test.
        ContentInfo[] received = new ContentInfo[1];
        target.setOnReceiveContentListener(new String[] {"image/*"}, (view, payload) -> {
            received[0] = payload;
            // Returning null marks the whole payload as consumed, so commitContent is expected to
            // report true.
            return null;
        });
        Uri image = Uri.parse("content://app.test/sticker.png");
        // The link URI is the third constructor argument; the test expects it back from
        // getLinkUri.
        Uri link = Uri.parse("https://app.test/sticker");
        InputContentInfo info = new InputContentInfo(image, new ClipDescription("sticker", new String[] {"image/png"}), link);

        // The flag asks for read permission on the content URI; the null is the options bundle.
        assertTrue(new CommitContentHelper(target).commitContent(info, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null));

        assertEquals(ContentInfo.SOURCE_INPUT_METHOD, received[0].getSource());
        assertEquals(image, received[0].getClip().getItemAt(0).getUri());
        assertEquals(link, received[0].getLinkUri());
        // The same InputContentInfo instance, not a copy, must ride in the extras under this key.
        assertSame(info, received[0].getExtras().getParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", InputContentInfo.class));
    }

    @Test
    public void contentLeftUnconsumedCountsAsRefused() {
        // A plain View, unlike a TextView, keeps what its listener hands back.
        View target = new View(RuntimeEnvironment.getApplication());
        // Handing back the payload unchanged leaves all of it unconsumed.
        target.setOnReceiveContentListener(new String[] {"image/*"}, (view, payload) -> payload);
        Uri image = Uri.parse("content://app.test/sticker.png");
        InputContentInfo info = new InputContentInfo(image, new ClipDescription("sticker", new String[] {"image/png"}));

        // Flags 0 request no permission grant, so only the listener's refusal decides the false
        // result.
        assertFalse(new CommitContentHelper(target).commitContent(info, 0, null));
    }
}
