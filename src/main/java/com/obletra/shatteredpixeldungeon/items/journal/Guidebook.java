package com.obletra.shatteredpixeldungeon.items.journal;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * The adventurer's guidebook. Picking it up opens the guide to the hero (a message); it does not
 * stay in the pack.
 */
public class Guidebook extends Item {

	{
		image = ItemSpriteSheet.TORN_PAGE;
	}

	@Override
	public boolean doPickUp( Hero hero, int pos ) {
		GLog.p( Messages.get( this, "found" ) );
		Sample.INSTANCE.play( "sounds/item.mp3" );
		hero.spendAndNext( TIME_TO_PICK_UP );
		return true;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}
}
