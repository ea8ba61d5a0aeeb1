package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ConcentratedToxicGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.ConfusionGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.ParalyticGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.SmokeScreen;
import com.obletra.shatteredpixeldungeon.actors.blobs.StenchGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.BlobImmunity;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;

/**
 * Drunk, it keeps harmful gases off the drinker for a while. Shattered, it clears every harmful
 * gas within a few cells of where it broke.
 */
public class PotionOfPurity extends Potion {

	/**
	 * Step limit for the distance map built in shatter; a cell counts only if a path through open
	 * cells reaches it in at most 3 steps.
	 */
	private static final int DISTANCE = 3;

	//the gases a purity potion clears
	private static final Class<?>[] harmfulGases = {
			ToxicGas.class, ConcentratedToxicGas.class, ParalyticGas.class, ConfusionGas.class,
			CorrosiveGas.class, StenchGas.class, SmokeScreen.class };

	{
		icon = ItemSpriteSheet.Icons.POTION_PURITY;
	}

	@Override
	public void shatter( int cell ) {

		// The distance map is built once and read by both loops below, so they cover the same
		// cells; a cell two steps away past a wall's corner counts, one behind a wall with a
		// longer path does not.
		PathFinder.buildDistanceMap( cell, BArray.not( Dungeon.level.solid, null ), DISTANCE );

		for (Class<?> gas : harmfulGases) {
			Blob blob = Dungeon.level.blobs.get( gas );
			// Gases absent from the level or already at zero volume are skipped without scanning
			// the map.
			if (blob == null || blob.volume <= 0) continue;
			for (int i = 0; i < Dungeon.level.length(); i++) {
				if (PathFinder.distance[i] <= DISTANCE) {
					blob.clear( i );
				}
			}
		}

		// Steam shows only on cells in range that the hero can see; gas is cleared on unseen cells
		// too.
		for (int i = 0; i < Dungeon.level.length(); i++) {
			if (PathFinder.distance[i] <= DISTANCE && Dungeon.level.heroFOV[i]) {
				CellEmitter.get( i ).burst( Speck.factory( Speck.STEAM ), 2 );
			}
		}

		// Splashing comes after the gases are cleared; the potion is identified and the freshness
		// message logged only when the hero sees the breaking cell.
		splash( cell );
		if (Dungeon.level.heroFOV[cell]) {
			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
			identify();
			GLog.i( Messages.get( this, "freshness" ) );
		}
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		GLog.w( Messages.get( this, "no_smell" ) );
		// Drunk, it gives the hero BlobImmunity for BlobImmunity.DURATION instead of clearing any
		// gas.
		Buff.prolong( hero, BlobImmunity.class, BlobImmunity.DURATION );
	}

	@Override
	public int value() {
		return isKnown() ? 40 * quantity : super.value();
	}
}
