package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfLullaby;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMagicMapping;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMirrorImage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRecharging;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRetribution;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTerror;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * A spell that acts as a random scroll each time it is cast (one of those that need no item to
 * be chosen).
 */
public class UnstableSpell extends Item {

	public static final String AC_CAST = "CAST";

	private static final Class<?>[] scrollEffects = {
			ScrollOfTeleportation.class, ScrollOfLullaby.class, ScrollOfMagicMapping.class,
			ScrollOfMirrorImage.class, ScrollOfRage.class, ScrollOfRecharging.class,
			ScrollOfRetribution.class, ScrollOfTerror.class };

	{
		image = ItemSpriteSheet.UNSTABLE_SPELL;

		stackable = true;
		defaultAction = AC_CAST;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_CAST );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_CAST )) {
			detach( hero.belongings.backpack );
			Catalog.countUse( UnstableSpell.class );

			//the scroll is read as an anonymous one, so it identifies nothing and is not kept
			Scroll scroll = (Scroll) Reflection.newInstance( Random.element( scrollEffects ) );
			scroll.anonymize();
			curUser = hero;
			curItem = this;
			scroll.doRead();
		}
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 40 * quantity;
	}
}
