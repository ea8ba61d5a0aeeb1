package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Challenges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Drowsy;
import com.obletra.shatteredpixeldungeon.actors.buffs.Healing;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hex;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Cures the drinker of poisons and other ailments and heals most of its health over a few turns.
 * Under the no-healing challenge the drinker is cured but gets poisoned instead of healed.
 */
public class PotionOfHealing extends Potion {

	{
		icon = ItemSpriteSheet.Icons.POTION_HEALING;

		bones = true;
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		cure( hero );
		if (Dungeon.isChallenged( Challenges.NO_HEALING )) {
			pharmacophobiaProc( hero );
		} else {
			heal( hero );
			GLog.p( Messages.get( this, "heal" ) );
		}
	}

	//heals 80% of the maximum health plus 14, a quarter of what is left each turn
	public static void heal( Char ch ) {
		Buff.affect( ch, Healing.class ).setHeal( (int)(0.8f * ch.HT + 14), 0.25f, 0 );
	}

	//a drinker who fears medicine is poisoned by it
	public static void pharmacophobiaProc( Hero hero ) {
		Buff.affect( hero, Poison.class ).set( 4 + hero.lvl / 2 );
	}

	//removes the ailments a healing draught cures
	public static void cure( Char ch ) {
		Buff.detach( ch, Poison.class );
		Buff.detach( ch, Cripple.class );
		Buff.detach( ch, Weakness.class );
		Buff.detach( ch, Vulnerable.class );
		Buff.detach( ch, Bleeding.class );
		Buff.detach( ch, Blindness.class );
		Buff.detach( ch, Drowsy.class );
		Buff.detach( ch, Slow.class );
		Buff.detach( ch, Vertigo.class );
		Buff.detach( ch, Hex.class );
		Buff.detach( ch, Ooze.class );
	}

	@Override
	public int value() {
		return isKnown() ? 30 * quantity : super.value();
	}
}
