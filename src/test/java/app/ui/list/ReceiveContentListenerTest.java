/*
 * Gives ReceiveContentListener a clipboard-sourced ContentInfo holding "there", for an EditText
 * whose selection covers "world". The listener must take all of it, leaving nothing over, and put
 * the pasted text in place of the selection.
 */
package app.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.view.ContentInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiveContentListenerTest {

    @Test
    public void receivedTextReplacesTheSelection() {
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        text.setText("Hello world");
        // Selection 6 to 11 covers exactly "world" in "Hello world", so replacing it gives "Hello
        // there".
        text.setSelection(6, 11);
        ContentInfo payload = new ContentInfo.Builder(ClipData.newPlainText("paste", "there"), ContentInfo.SOURCE_CLIPBOARD).build();

        assertNull(new ReceiveContentListener().onReceiveContent(text, payload));
        assertEquals("Hello there", text.getText().toString());
    }
}
