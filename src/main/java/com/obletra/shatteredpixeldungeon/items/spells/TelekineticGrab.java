/*
 * Pulls every item from a loose heap into the hero's pack from a distance. The target is traced as
 * a projectile, and the heap at the hit cell must be of type HEAP and not empty, or nothing is
 * spent. Items are then picked up one by one until the heap is empty.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * Pulls every item lying loose on the chosen cell into the caster's pack from afar. Chests and
 * other closed containers stay where they are.
 */
public class TelekineticGrab extends Spell {

	{
		image = ItemSpriteSheet.TELE_GRAB;
		usesTargeting = true;
	}

	@Override
	protected void onCast( Hero hero ) {
		GameScene.selectCell( targeter );
	}

	private final CellSelector.Listener targeter = new CellChoice() {

		@Override
		protected void onChoose( int target ) {
			int cell = new Ballistica( curUser.pos, target, Ballistica.PROJECTILE ).collisionPos;
			Heap heap = Dungeon.level.heaps.get( cell );
			// Heaps of any other type fail this test and are left in place.
			if (heap == null || heap.type != Heap.Type.HEAP || heap.isEmpty()) {
				GLog.i( Messages.get( TelekineticGrab.class, "no_target" ) );
				return;
			}

			useOne();
			curUser.sprite.zap( cell );

			while (!heap.isEmpty()) {
				Item item = heap.pickUp();
				// A null pick ends the loop early, so it cannot keep spinning.
				if (item == null) break;
				if (item.collect( curUser.belongings.backpack )) {
					GLog.i( Messages.capitalize( Messages.get( Hero.class, "you_now_have", item.name() ) ) );
				} else {
					// An item the pack cannot take falls at the hero's feet instead.
					Dungeon.level.drop( item, curUser.pos ).sprite.drop();
				}
			}
			Sample.INSTANCE.play( "sounds/item.mp3" );

			curUser.spendAndNext( 1f );
			updateQuickslot();
		}
	};

	@Override
	public int value() {
		return 40 * quantity;
	}
}
