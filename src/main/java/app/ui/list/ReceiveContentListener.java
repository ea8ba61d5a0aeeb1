/*
 * Pastes clipboard or dropped content into a TextView's editable text and leaves input-method
 * content to the default handling. The first clip item that yields text replaces the current
 * selection. Each later text item is inserted at the cursor after a newline. Returning null
 * reports all content as consumed, even when no item produced any text.
 */
package app.ui.list;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import android.view.ContentInfo;
import android.view.OnReceiveContentListener;

public final class ReceiveContentListener implements OnReceiveContentListener {
    @Override
    public final ContentInfo onReceiveContent(View aView, ContentInfo info) {
        if (Log.isLoggable("ReceiveContent", Log.DEBUG)) {
            Log.d("ReceiveContent", "onReceive: " + info);
        }
        // Content from the input method is handed back unconsumed.
        if (info.getSource() == ContentInfo.SOURCE_INPUT_METHOD) {
            return info;
        }
        ClipData clip = info.getClip();
        final int flags = info.getFlags();
        boolean handled = false;
        TextView textView = (TextView) aView;
        Editable editable = (Editable) textView.getText();
        Context context = textView.getContext();
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            CharSequence text;
            // FLAG_CONVERT_TO_PLAIN_TEXT asks for plain text without styling
            if ((flags & ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT) != 0) {
                text = item.coerceToText(context);
                // coerceToText can return a Spanned, and toString drops its styling.
                text = (text instanceof Spanned) ? text.toString() : text;
            } else {
                text = item.coerceToStyledText(context);
            }
            if (text != null) {
                if (!handled) {
                    final int selectionStart = Selection.getSelectionStart(editable);
                    final int selectionEnd = Selection.getSelectionEnd(editable);
                    // The Selection getters return -1 when there is no selection, which is clamped
                    // here to 0. A reversed selection from 5 to 2 becomes start 2 and end 5.
                    final int start = Math.max(0, Math.min(selectionStart, selectionEnd));
                    int end = Math.max(0, Math.max(selectionStart, selectionEnd));
                    // Collapsing the selection to its end lets later items be inserted after this
                    // text rather than replacing it.
                    Selection.setSelection(editable, end);
                    editable.replace(start, end, text);
                    handled = true;
                } else {
                    editable.insert(Selection.getSelectionEnd(editable), "\n");
                    editable.insert(Selection.getSelectionEnd(editable), text);
                }
            }
        }
        return null;
    }
}
