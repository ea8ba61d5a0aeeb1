/*
 * Works in two modes chosen by storedTrap. Empty, it is cast straight at a visible, active trap:
 * the trap is disabled, the map shows an inactive trap, and the spell keeps the trap's class
 * without being spent. Filled, it traces a projectile to the target, creates a new trap of the
 * stored class at the cell hit and triggers it, spending the spell. storedTrap also decides
 * stacking and the description, and it is saved in the bundle.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

/**
 * Cast on a known trap, it takes the trap's magic (the trap is spent) and keeps it; cast again,
 * it sets that trap off wherever the caster aims.
 */
public class ReclaimTrap extends Spell {

	{
		image = ItemSpriteSheet.RECLAIM_TRAP;
		usesTargeting = true;
	}

	//the kind of trap kept, or null while the spell is empty
	private Class<? extends Trap> storedTrap = null;

	@Override
	protected void onCast( Hero hero ) {
		GameScene.selectCell( targeter );
	}

	private final CellSelector.Listener targeter = new CellChoice() {

		@Override
		protected void onChoose( int target ) {
			ReclaimTrap spell = (ReclaimTrap) curItem;

			if (spell.storedTrap == null) {
				// The chosen cell is looked up directly, with no line-of-fire trace; hidden or
				// already disabled traps are refused and nothing is spent.
				Trap trap = Dungeon.level.traps.get( target );
				if (trap == null || !trap.visible || !trap.active) {
					GLog.w( Messages.get( ReclaimTrap.class, "no_trap" ) );
					return;
				}

				trap.active = false;
				trap.reclaimed = true;
				Level.set( target, Terrain.INACTIVE_TRAP );
				GameScene.updateMap( target );

				//the filled spell leaves the stack of empty ones
				ReclaimTrap filled = spell;
				// isSimilar compares storedTrap, so from a stack of 3 empty spells one is split
				// off and filled, leaving 2 empty and 1 holding the trap; a full pack drops the
				// filled one at the hero's feet.
				if (spell.quantity() > 1) {
					filled = (ReclaimTrap) spell.detach( curUser.belongings.backpack );
					filled.storedTrap = trap.getClass();
					if (!filled.collect( curUser.belongings.backpack )) {
						Dungeon.level.drop( filled, curUser.pos ).sprite.drop();
					}
				} else {
					spell.storedTrap = trap.getClass();
				}
				GLog.i( Messages.get( ReclaimTrap.class, "reclaimed", trap.name() ) );

			} else {
				int cell = new Ballistica( curUser.pos, target, Ballistica.PROJECTILE ).collisionPos;
				Trap trap = Reflection.newInstance( spell.storedTrap );
				// If the stored class cannot be created, the cast stops before the spell is spent
				// or a turn passes.
				if (trap == null) {
					return;
				}
				spell.detach( curUser.belongings.backpack );
				Catalog.countUse( ReclaimTrap.class );

				curUser.sprite.zap( cell );
				// pos and reclaimed are set before activate, so the trap fires at the hit cell.
				trap.pos = cell;
				trap.reclaimed = true;
				trap.activate();
			}

			// Both modes reach this point, so absorbing a trap also costs a turn.
			Sample.INSTANCE.play( "sounds/trap.mp3" );
			curUser.spendAndNext( 1f );
			updateQuickslot();
		}
	};

	@Override
	public boolean isSimilar( Item item ) {
		// Filled spells stack only with spells holding the same trap class, and empty ones only
		// with empty ones, since null matches null.
		return super.isSimilar( item ) && ((ReclaimTrap) item).storedTrap == storedTrap;
	}

	@Override
	public String desc() {
		String desc = super.desc();
		if (storedTrap != null) {
			Trap trap = Reflection.newInstance( storedTrap );
			if (trap != null) {
				desc += "\n\n" + Messages.get( this, "desc_trap", trap.name() );
			}
		}
		return desc;
	}

	@Override
	public int value() {
		return 60 * quantity;
	}

	private static final String STORED_TRAP = "stored_trap";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		if (storedTrap != null) {
			bundle.put( STORED_TRAP, storedTrap );
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		if (bundle.contains( STORED_TRAP )) {
			storedTrap = (Class<? extends Trap>) bundle.getClass( STORED_TRAP );
		}
	}
}
