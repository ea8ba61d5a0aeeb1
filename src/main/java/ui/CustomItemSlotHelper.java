/*
 * Returns the same defaults for any custom item slot display and any quantity argument: level and
 * count of zero, never locked or selected, and null for the item quantity and for the top and
 * bottom values.
 */
package ui;

import com.obletra.shatteredpixeldungeon.ui.CustomItemSlotDisplay;

public final class CustomItemSlotHelper {
   public static int getDisplayLevel(CustomItemSlotDisplay display) {
      return 0;
   }

   public static int getDisplayCount(CustomItemSlotDisplay display) {
      return 0;
   }

   public static boolean isLocked(CustomItemSlotDisplay display) {
      return false;
   }

   public static Integer getItemQuantity(CustomItemSlotDisplay display, long value) {
      return null;
   }

   public static boolean isSelected(CustomItemSlotDisplay display) {
      return false;
   }

   public static Integer getTopValue(CustomItemSlotDisplay display) {
      return null;
   }

   public static Integer getBottomValue(CustomItemSlotDisplay display) {
      return null;
   }
}
