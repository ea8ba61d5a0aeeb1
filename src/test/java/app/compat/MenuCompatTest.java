/*
 * Checks that MenuCompat.setTooltip leaves the given text as the tooltip the menu item reports.
 * The item is real, added to a popup menu's menu inside a Robolectric-built activity.
 */
package app.compat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuCompatTest {

    @Test
    public void setTooltipShowsTheLabelOnTheMenuItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The popup menu only supplies a Menu to add the item to; it is never shown.
        MenuItem item = new PopupMenu(activity, new View(activity)).getMenu().add("Open");

        MenuCompat.setTooltip(item, "Open the journal");

        assertEquals("Open the journal", item.getTooltipText());
    }
}
