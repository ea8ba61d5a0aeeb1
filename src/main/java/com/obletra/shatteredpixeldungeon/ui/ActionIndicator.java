package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.Visual;

import ui.ActionIndicatorHelper;

/**
 * The special action offered to the player at the moment (a buff's dash, a weapon's skill): one at
 * a time, a new one replacing the present one unless that has the higher priority. The HUD
 * button that shows it reads the action and calls doAction() when tapped; it is in the game
 * scene while there is an action.
 */
public class ActionIndicator extends Tag {

	public static Action action;

	// the button in the present game scene, if it shows one
	private static ActionIndicator instance;

	private Visual primaryVis;
	private Visual secondVis;

	@Override
	protected void layout() {
		super.layout();
		if (primaryVis != null) {
			primaryVis.x = x + (width - primaryVis.width()) / 2f;
			primaryVis.y = y + (height - primaryVis.height()) / 2f;
			PixelScene.align( primaryVis );
		}
		if (secondVis != null) {
			secondVis.x = x + width - secondVis.width();
			secondVis.y = y + height - secondVis.height();
			PixelScene.align( secondVis );
		}
	}

	private void showAction() {
		if (primaryVis != null) primaryVis.killAndErase();
		if (secondVis != null) secondVis.killAndErase();
		bg.hardlight( action.indicatorColor() );
		primaryVis = action.primaryVisual();
		if (primaryVis != null) add( primaryVis );
		secondVis = action.secondaryVisual();
		if (secondVis != null) add( secondVis );
		layout();
	}

	@Override
	protected void onClick() {
		if (action != null) {
			action.doAction();
		}
	}

	@Override
	protected String hoverText() {
		return action != null ? action.actionName() : null;
	}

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

	// shows the action as it is now: the button of the game scene is made, changed or taken away
	public static void refresh() {
		GameScene scene = GameScene.scene;
		if (action != null && scene != null) {
			if (instance == null || instance.parent != scene) {
				instance = new ActionIndicator();
				instance.camera = PixelScene.uiCamera;
				// at the right edge, below the weapon skill button
				instance.setPos( instance.camera.width - SIZE, 64 );
				scene.add( instance );
			}
			instance.showAction();
		} else if (instance != null) {
			instance.killAndErase();
			instance.destroy();
			instance = null;
		}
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
