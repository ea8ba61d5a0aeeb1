/*
 * Fills an area with one randomly chosen blob: fire, freezing or electricity. The cast traces a
 * projectile to the first thing hit and spends the spell. It then seeds the chosen Blob in that
 * cell and its eight neighbours, skipping walls, cells off the map and the caster's own cell.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Electricity;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

/**
 * Calls up a burst of elemental force where the caster aims: fire, frost or lightning, chosen at
 * random, over the cell and its neighbours.
 */
public class SummonElemental extends Spell {

	private static final Class<?>[] elements = { Fire.class, Freezing.class, Electricity.class };

	{
		image = ItemSpriteSheet.SUMMON_ELE;
		usesTargeting = true;
	}

	@Override
	protected void onCast( Hero hero ) {
		GameScene.selectCell( targeter );
	}

	private final CellSelector.Listener targeter = new CellChoice() {

		@Override
		@SuppressWarnings("unchecked")
		protected void onChoose( int target ) {
			int cell = new Ballistica( curUser.pos, target, Ballistica.PROJECTILE ).collisionPos;

			useOne();
			curUser.sprite.zap( cell );

			// One element is drawn per cast and used for every seeded cell.
			Class<? extends Blob> element = (Class<? extends Blob>) Random.element( elements );
			for (int offset : PathFinder.NEIGHBOURS9) {
				int c = cell + offset;
				// Example: striking a cell next to the caster covers its 3x3 block, but the
				// caster's cell is skipped, so at most 8 cells are seeded. The bounds test keeps
				// offsets past either end of the map out of the arrays.
				if (c >= 0 && c < Dungeon.level.length() && !Dungeon.level.solid[c] && c != curUser.pos) {
					GameScene.add( Blob.seed( c, 10, element ) );
				}
			}
			Sample.INSTANCE.play( "sounds/zap.mp3" );
			GLog.i( Messages.get( SummonElemental.class, "summoned" ) );

			curUser.spendAndNext( 1f );
			updateQuickslot();
		}
	};

	@Override
	public int value() {
		return 50 * quantity;
	}
}
