package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.EnergyParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * A burst of untamed energy: the caster's wands and artifacts recharge quickly for a short while.
 */
public class WildEnergy extends Item {

	public static final String AC_CAST = "CAST";

	private static final float DURATION = 8f;

	{
		image = ItemSpriteSheet.WILD_ENERGY;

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
			Catalog.countUse( WildEnergy.class );

			Buff.prolong( hero, Recharging.class, DURATION );
			Buff.prolong( hero, ArtifactRecharge.class, DURATION );

			hero.sprite.centerEmitter().burst( EnergyParticle.FACTORY, 15 );
			Sample.INSTANCE.play( Assets.Sounds.CHARGEUP );
			GLog.i( Messages.get( this, "surge" ) );

			hero.sprite.operate( hero.pos );
			hero.spendAndNext( 1f );
			updateQuickslot();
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
