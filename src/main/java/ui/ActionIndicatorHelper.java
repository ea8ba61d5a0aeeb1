/*
 * Supplies fixed defaults for an action indicator: every action gets priority 63, a hero icon
 * built from that action, and no separate visual.
 */
package ui;

import com.obletra.shatteredpixeldungeon.ui.ActionIndicator;
import com.obletra.shatteredpixeldungeon.ui.HeroIcon;
import com.watabou.noosa.Visual;

public final class ActionIndicatorHelper {
   public static int getPriority(ActionIndicator.Action action) {
      return 63;
   }

   public static Visual createHeroIcon(ActionIndicator.Action action) {
      return new HeroIcon(action);
   }

   public static Visual createVisual(ActionIndicator.Action action) {
      return null;
   }
}
