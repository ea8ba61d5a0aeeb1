package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;

import java.util.ArrayList;

/**
 * Base of the test-mode tools: known from the start, never upgraded, worth nothing, one of a
 * kind and never left in bones. A tool is not thrown; it can still be dropped. The test bag holds
 * only these.
 */
public class TestItem extends Item {

	{
		image = ItemSpriteSheet.SOMETHING;

		levelKnown = true;
		cursedKnown = true;

		unique = true;
		bones = false;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.remove( AC_THROW );
		return actions;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public int value() {
		return 0;
	}

	//asks the tool's "confirm" question; a yes runs the action
	protected void confirm( Runnable action ) {
		GameScene.show( new WndOptions(
				Messages.get( this, "name" ),
				Messages.get( this, "confirm" ),
				Messages.get( this, "yes" ),
				Messages.get( this, "no" ) ) {
			@Override
			public void onSelect( int index ) {
				if (index == 0) {
					action.run();
				}
			}
		} );
	}
}
