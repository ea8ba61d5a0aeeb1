package com.obletra.shatteredpixeldungeon.ui;

import com.watabou.noosa.Visual;

import ui.ActionIndicatorHelper;

/**
 * The special action offered to the player at the moment (a buff's dash, a weapon's skill): one at
 * a time, a new one replacing the present one unless that has the higher priority. The HUD
 * button that shows it reads the action and calls doAction() when tapped.
 */
public class ActionIndicator {

	public static Action action;

	public static void setAction( Action action ) {
		if (ActionIndicator.action == null
				|| ActionIndicator.action.actionPriority() <= action.actionPriority()) {
			ActionIndicator.action = action;
		}
		refresh();
	}

	private static void clearAction() {
		action = null;
		refresh();
	}

	public static void clearAction( Action action ) {
		if (ActionIndicator.action == action) {
			clearAction();
		}
	}

	// the HUD shows the action as it is now; this game's HUD has no action button, so there is
	// nothing to show again
	public static void refresh() {
	}

	public interface Action {

		String actionName();

		// the icon of the hero sheet, HeroIcon.NONE for none
		default int actionIcon() {
			return HeroIcon.NONE;
		}

		// the picture of the button and the one drawn over it (null for none)
		default Visual primaryVisual() {
			return ActionIndicatorHelper.createHeroIcon( this );
		}

		default Visual secondaryVisual() {
			return ActionIndicatorHelper.createVisual( this );
		}

		int indicatorColor();

		void doAction();

		// a higher priority keeps its place against a lower one
		default int actionPriority() {
			return ActionIndicatorHelper.getPriority( this );
		}
	}
}
