/*
 * Adds a holy light to the base blast. After the parent explosion it flashes white if the hero
 * sees the blast cell, then damages each living undead or demonic character within two steps
 * through open cells, and it ends with a ray sound. The damage is tagged with HolyDamage as its
 * source. It sells for 40 per bomb.
 */
package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.particles.ShadowParticle;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

/**
 * A blessed bomb: besides the blast, a holy light burns every undead or demonic creature within
 * two cells.
 */
public class HolyBomb extends Bomb {

	{
		image = ItemSpriteSheet.HOLY_BOMB;
	}

	@Override
	public void explode( int cell ) {
		super.explode( cell );

		if (Dungeon.level.heroFOV[cell]) {
			GameScene.flash( 0xFFFFFF );
		}

		PathFinder.buildDistanceMap( cell, BArray.not( Dungeon.level.solid, null ), 2 );
		for (int i = 0; i < PathFinder.distance.length; i++) {
			if (PathFinder.distance[i] <= 2) {
				Char ch = Actor.findChar( i );
				if (ch != null && ch.isAlive()
						&& (Char.hasProp( ch, Char.Property.UNDEAD ) || Char.hasProp( ch, Char.Property.DEMONIC ))) {
					// A character may have no sprite, so only the particle effect is guarded; the
					// damage still applies.
					if (ch.sprite != null) {
						ch.sprite.emitter().start( ShadowParticle.UP, 0.05f, 10 );
					}
					// Damage grows with depth. At scaling depth 5 the roll lies between 9 and 27.
					ch.damage( Random.NormalIntRange( 4 + Dungeon.scalingDepth(), 12 + 3 * Dungeon.scalingDepth() ), new HolyDamage() );
				}
			}
		}

		Sample.INSTANCE.play( "sounds/ray.mp3" );
	}

	@Override
	public int value() {
		return 40 * quantity;
	}

	//the holy light, as a source of damage that resistances can name
	public static class HolyDamage {}
}
