/*
 * Fires a death ray from the trap cell. The target is the character on the cell, or else the
 * nearest living character with a clear projectile line that lies within view distance. Any heap
 * on the cell explodes whether or not a target is found. The target takes depth-scaled damage, and
 * a hero killed by it ends the run with badge checks.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Beam;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class DisintegrationTrap extends Trap implements Elements {

    {
        color = VIOLET;
        shape = CROSSHAIR;
        canBeHidden = false;
        avoidsHallways = true;
    }
	
	@Override
	public void activate() {
		
		Char target = Actor.findChar( pos );
		// View distance never drops below 6; a level view distance of 4 still gives 6.
		int viewDistance = Math.max(6, Dungeon.level.viewDistance);
		if (target == null){

			float closestDist = Float.MAX_VALUE;
			for (Char ch : Actor.chars()){
				if (!ch.isAlive()) continue;

				float curDist = Dungeon.level.trueDistance(pos, ch.pos);
				// An invisible character counts as at least view distance away. With view distance
				// 6, an invisible one at distance 2 counts as 6, so a visible one at 5 is chosen
				// over it.
				if (ch.invisible > 0){
					curDist = Math.max(curDist, viewDistance);
				}

				//on a distance tie, a target that is the hero gets replaced
				if (new Ballistica(pos, ch.pos, Ballistica.PROJECTILE).collisionPos == ch.pos
						&& (curDist < closestDist || (curDist == closestDist && target instanceof Hero))){
					target = ch;
					closestDist = curDist;
				}
			}
			// Equal to view distance still counts as in range, so an invisible character can be
			// hit when nothing nearer qualifies.
			if (closestDist > viewDistance){
				target = null;
			}
		}
		Heap heap = Dungeon.level.heaps.get(pos);
		if (heap != null){
			heap.explode();
		}

		if ( target != null) {
			// The beam is drawn if the hero can see either end, but damage is dealt regardless.
			boolean fov = Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[target.pos];
			if (fov){
				Sample.INSTANCE.play("sounds/ray.mp3");
				PointF source = DungeonTilemap.tileCenterToWorld(pos);
				PointF dest = GameHooks.clipEnemyBeamEndpoint(pos, target.pos, source, target.sprite.center());
				Game.scene().add(new Beam.DeathRay(source, dest));
			}
				
			// Damage is scalingDepth() plus a normally distributed 30 to 50.
			int dmg = Random.NormalIntRange( 30, 50 );
			target.damage( scalingDepth() + dmg, this );
			if (target == Dungeon.hero && !((Hero)target).isAlive()) {
				Badges.validateDeathFromGrimOrDisintTrap();
				Dungeon.fail( this );
				GLog.n( Messages.get(this, "ondeath") );
				// A trap with the reclaimed flag also validates the friendly magic death badge.
				if (reclaimed){
					Badges.validateDeathFromFriendlyMagic();
				}
			} 
		}
	}

    @Override
    public String getElement() {
        // Element identifier required by the Elements interface.
        return "DISINTEGRATE_ELEMENT";
    }
}
