/*
 * A unique test item that opens the WndTestHub window at argument 0, either through its OPEN
 * action or through the TestHub openHub call. Its name, description and action label come from
 * Messages.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

import java.util.ArrayList;

public class EquipmentOmniGenerator extends TestItem implements TestHub {

	public EquipmentOmniGenerator() {
		image = ItemSpriteSheet.WEAPON_HOLDER;

		// With OPEN as the default action, the item's default use opens the hub.
		defaultAction = "OPEN";

		unique = true;
		bones = false;
	}

	@Override
	public String actionName(String action, Hero hero) {
		if (action.equals("OPEN")) {
			return Messages.get(this, "ac_open");
		}
		return super.actionName(action, hero);
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add("OPEN");
		return actions;
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc");
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals("OPEN")) {
			// Same window and argument as openHub, so both entry points show the same view.
			GameScene.show(new WndTestHub(0));
		}
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public void openHub(Hero hero) {
		GameScene.show(new WndTestHub(0));
	}
}
