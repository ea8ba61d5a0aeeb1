/*
 * Test-mode item with two extra actions. USE opens the weather control window. TEMP sets the
 * hero's Temperature buff level from its current state and logs the buff name and new level. The
 * initializer makes the item unique, keeps it out of bones, and sets USE as the default action,
 * and isIdentified always returns true.
 */
package com.obletra.shatteredpixeldungeon.weather;

import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestItem;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.ui.WndWeatherController;

import java.util.ArrayList;

public class WeatherController extends TestItem {

	{
		image = ItemSpriteSheet.ARTIFACT_BEACON;
		defaultAction = "USE";
		unique = true;
		bones = false;
	}

	@Override public boolean isIdentified() { return true; }

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions(hero);
		actions.add("USE");
		actions.add("TEMP");
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		// super.execute runs first so the inherited actions still work; the string checks below
		// handle only the two added actions.
		super.execute(hero, action);
		if (action.equals("USE")) {
			GameScene.show(new WndWeatherController());
		} else if (action.equals("TEMP")) {
			Temperature temp = Temperature.get(hero);
			// If the hero has no Temperature buff, TEMP does nothing and logs nothing.
			if (temp != null) {
				int newLvl;
				// cycle the temperature state for testing
				switch (temp.getState()) {
					case COMFORTABLE: newLvl = -1; break;
					case COLD: newLvl = -2; break;
					case WARM: newLvl = 2; break;
					case FREEZING: newLvl = 1; break;
					// Any state not listed above resets the level to 0.
					default: newLvl = 0;
				}
				temp.setLevel(newLvl);
				GLog.w(Messages.get(WeatherController.class, "temp_set", temp.name(), newLvl));
			}
		}
	}

	@Override public String name() { return Messages.get(WeatherController.class, "name"); }
	@Override public String desc() { return Messages.get(WeatherController.class, "desc"); }
	@Override public String info() { return Messages.get(WeatherController.class, "info"); }
}
