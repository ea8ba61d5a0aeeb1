/*
 * Teleports one creature to a random spot on the floor via ScrollOfTeleportation.teleportChar. The
 * cast asks for a cell: the caster's own cell targets the caster, and any other cell is traced as
 * a projectile to the first thing hit. Bosses, minibosses and immovable creatures refuse, and no
 * spell is spent on a miss or a refusal.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * Shifts the first creature in the line of the cast (the caster itself when aimed at its own
 * cell) to a random place of the floor. Bosses resist it.
 */
public class PhaseShift extends Spell {

	{
		image = ItemSpriteSheet.PHASE_SHIFT;
		usesTargeting = true;
	}

	@Override
	protected void onCast( Hero hero ) {
		GameScene.selectCell( targeter );
	}

	private final CellSelector.Listener targeter = new CellChoice() {

		@Override
		protected void onChoose( int target ) {
			Char ch;
			// Aiming at its own cell selects the caster directly.
			if (target == curUser.pos) {
				ch = curUser;
			} else {
				// The line stops at the first creature or wall, so aiming past a monster in a
				// corridor hits that monster, not the cell clicked.
				int cell = new Ballistica( curUser.pos, target, Ballistica.PROJECTILE ).collisionPos;
				ch = Actor.findChar( cell );
			}

			if (ch == null) {
				GLog.i( Messages.get( PhaseShift.class, "no_target" ) );
				return;
			}
			if (Char.hasProp( ch, Char.Property.BOSS ) || Char.hasProp( ch, Char.Property.MINIBOSS )
					|| Char.hasProp( ch, Char.Property.IMMOVABLE )) {
				GLog.w( Messages.get( PhaseShift.class, "resists" ) );
				return;
			}

			useOne();
			curUser.sprite.zap( ch.pos );
			Sample.INSTANCE.play( "sounds/teleport.mp3" );

			// A mob that was moved is set to wander; if the teleport fails, the spell is still
			// spent and the turn still passes.
			if (ScrollOfTeleportation.teleportChar( ch ) && ch instanceof Mob) {
				((Mob) ch).state = ((Mob) ch).WANDERING;
			}

			curUser.spendAndNext( 1f );
			updateQuickslot();
		}
	};

	@Override
	public int value() {
		return 60 * quantity;
	}
}
