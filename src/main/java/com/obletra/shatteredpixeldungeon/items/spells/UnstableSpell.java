package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfLullaby;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMagicMapping;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMirrorImage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRecharging;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRetribution;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTerror;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

/**
 * A spell that acts as a random scroll each time it is cast (one of those that need no item to
 * be chosen).
 */
public class UnstableSpell extends Spell {

	private static final Class<?>[] scrollEffects = {
			ScrollOfTeleportation.class, ScrollOfLullaby.class, ScrollOfMagicMapping.class,
			ScrollOfMirrorImage.class, ScrollOfRage.class, ScrollOfRecharging.class,
			ScrollOfRetribution.class, ScrollOfTerror.class };

	{
		image = ItemSpriteSheet.UNSTABLE_SPELL;
	}

	@Override
	protected void onCast( Hero hero ) {
		useOne();

		//the scroll is read as an anonymous one, so it identifies nothing and is not kept
		Scroll scroll = (Scroll) Reflection.newInstance( Random.element( scrollEffects ) );
		scroll.anonymize();
		curUser = hero;
		curItem = this;
		scroll.doRead();
	}

	@Override
	public int value() {
		return 40 * quantity;
	}
}
