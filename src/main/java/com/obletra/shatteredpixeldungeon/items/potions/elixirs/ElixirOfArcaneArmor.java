/*
 * Drinking identifies the elixir, puts an ArcaneArmor buff on the hero for DURATION turns, and
 * logs a message. The buff carries no turn logic of its own. It works through the resistance
 * entries its initializer adds to its inherited resistances set, and its description shows the
 * turns left.
 */
package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.CrystalWisp;
import com.obletra.shatteredpixeldungeon.actors.mobs.DM100;
import com.obletra.shatteredpixeldungeon.actors.mobs.Eye;
import com.obletra.shatteredpixeldungeon.actors.mobs.Shaman;
import com.obletra.shatteredpixeldungeon.actors.mobs.Warlock;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Covers the drinker in a magical ward that halves the damage of magic bolts for a long while.
 */
public class ElixirOfArcaneArmor extends Elixir {

	{
		image = ItemSpriteSheet.ELIXIR_ARCANE;
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		// Passes the 150-turn DURATION straight to Buff.affect.
		Buff.affect( hero, ArcaneArmor.class, ArcaneArmor.DURATION );
		GLog.p( Messages.get( this, "msg" ) );
	}

	@Override
	public int value() {
		return 50 * quantity;
	}

	//the ward: magic bolts and wand zaps hurt its target half as much
	public static class ArcaneArmor extends FlavourBuff {

		public static final float DURATION = 150f;

		{
			type = buffType.POSITIVE;

			// Each entry is a damage-source class. Wand.class stands for every wand's zap, while
			// the other five name single mob attacks, so a new bolt type is covered only once it
			// is added here.
			resistances.add( Wand.class );
			resistances.add( Warlock.DarkBolt.class );
			resistances.add( DM100.LightningBolt.class );
			resistances.add( Eye.DeathGaze.class );
			resistances.add( Shaman.EarthenBolt.class );
			resistances.add( CrystalWisp.LightBeam.class );
		}

		@Override
		public String desc() {
			// Fills the description with the turns left, from dispTurns.
			return Messages.get( this, "desc", dispTurns() );
		}
	}
}
