/*
 * Drinking identifies the elixir, runs PotionOfHealing's cure and then heal on the hero, feeds it
 * a tenth of Hunger.STARVING, and logs the healing potion's own message. When the bottle breaks,
 * shatter splashes the cell and plays the breaking sound only if the hero can see that cell. It
 * then cures and heals any character standing there, with no feeding and no identifying.
 */
package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * Heals and cures like a potion of healing and also fills the drinker's stomach. Shattered, it
 * heals and cures whoever stands where it broke.
 */
public class ElixirOfHoneyedHealing extends Elixir {

	{
		image = ItemSpriteSheet.ELIXIR_HONEY;
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		PotionOfHealing.cure( hero );
		PotionOfHealing.heal( hero );
		// Buff.affect makes sure a Hunger buff exists before satisfy is called on it.
		Buff.affect( hero, Hunger.class ).satisfy( Hunger.STARVING / 10f );
		GLog.p( Messages.get( PotionOfHealing.class, "heal" ) );
	}

	@Override
	public void shatter( int cell ) {
		splash( cell );
		if (Dungeon.level.heroFOV[cell]) {
			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
		}

		// On an empty cell there is only the splash.
		Char ch = Actor.findChar( cell );
		if (ch != null) {
			PotionOfHealing.cure( ch );
			PotionOfHealing.heal( ch );
		}
	}

	@Override
	public int value() {
		return 60 * quantity;
	}
}
