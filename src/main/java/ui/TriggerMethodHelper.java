package ui;

import com.obletra.shatteredpixeldungeon.ui.MultiMethodButton;

public final class TriggerMethodHelper {
   public static String getLabel(MultiMethodButton.TriggerMethod method) {
      return null;
   }

   public static String getTooltip(MultiMethodButton.TriggerMethod method) {
      return null;
   }

   // No left corner text by default; the button hides a corner whose text is null.
   public static String leftOverlayText(MultiMethodButton.TriggerMethod method) {
      return null;
   }

   // The right corner shows the method's overlay text (a trinket's status), as the bowstring's ammo.
   public static String rightOverlayText(MultiMethodButton.TriggerMethod method) {
      return getOverlay(method);
   }

   public static String getOverlay(MultiMethodButton.TriggerMethod method) {
      // This is the only method here that reads its argument, so a null method throws.
      return method.getOverlayText();
   }
}
