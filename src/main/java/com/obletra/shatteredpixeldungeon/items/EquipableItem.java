package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.ShadowParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * An item worn in one of the hero's equipment slots. Each kind knows its own slot, so equipping
 * and the slot test are left to the subclasses; this class adds the equip actions, the time they
 * take and the curse lock: a cursed item cannot be taken off.
 */
public abstract class EquipableItem extends Item {

	public static final String AC_EQUIP   = "EQUIP";
	public static final String AC_UNEQUIP = "UNEQUIP";

	{
		bones = true;
		defaultAction = AC_EQUIP;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( isEquipped( hero ) ? AC_UNEQUIP : AC_EQUIP );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {

		super.execute( hero, action );

		if (action.equals( AC_EQUIP )) {
			//an item already worn stays as it is
			if (!isEquipped( hero )) {
				doEquip( hero );
			}
		} else if (action.equals( AC_UNEQUIP )) {
			doUnequip( hero, true );
		}
	}

	@Override
	public void doDrop( Hero hero ) {
		if (!isEquipped( hero ) || doUnequip( hero, false, false )) {
			super.doDrop( hero );
		}
	}

	@Override
	public void cast( final Hero user, int dst ) {
		//a worn item is taken off before it is thrown; a cursed one stays on
		if (isEquipped( user )) {
			if (quantity == 1 && !this.doUnequip( user, false, false )) {
				return;
			}
		}
		super.cast( user, dst );
	}

	//the dark burst and sound that tell the hero a curse took hold
	public static void equipCursed( Hero hero ) {
		hero.sprite.emitter().burst( ShadowParticle.UP, 5 );
		Sample.INSTANCE.play( "sounds/cursed.mp3" );
	}

	public float timeToEquip( Hero hero ) {
		return 1f;
	}

	public abstract boolean doEquip( Hero hero );

	@Override
	public abstract boolean isEquipped( Hero hero );

	/**
	 * Takes the item off. A cursed item refuses. Otherwise the hero spends the equip time (and
	 * ends the turn when this is a single action) and the item goes to the pack if collect is
	 * set, or to the floor if the pack is full. Clearing the slot itself is up to the subclass,
	 * after this returns true.
	 */
	public boolean doUnequip( Hero hero, boolean collect, boolean single ) {

		if (cursed) {
			GLog.w( Messages.get( EquipableItem.class, "unequip_cursed" ) );
			return false;
		}

		if (single) {
			hero.spendAndNext( timeToEquip( hero ) );
		} else {
			hero.spend( timeToEquip( hero ) );
		}

		if (collect && !collect( hero.belongings.backpack )) {
			onDetach();
			Dungeon.quickslot.clearItem( this );
			updateQuickslot();
			Dungeon.level.drop( this, hero.pos );
		}

		return true;
	}

	public final boolean doUnequip( Hero hero, boolean collect ) {
		return doUnequip( hero, collect, true );
	}

	//sets up what the item does while worn
	public void activate( Char ch ) {}
}
