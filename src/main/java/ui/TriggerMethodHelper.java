package ui;

import com.obletra.shatteredpixeldungeon.ui.MultiMethodButton;

public final class TriggerMethodHelper {
   public static String getLabel(MultiMethodButton.TriggerMethod method) {
      return null;
   }

   public static String getTooltip(MultiMethodButton.TriggerMethod method) {
      return null;
   }

   public static String getOverlay(MultiMethodButton.TriggerMethod method) {
      // This is the only method here that reads its argument, so a null method throws.
      return method.getOverlayText();
   }
}
