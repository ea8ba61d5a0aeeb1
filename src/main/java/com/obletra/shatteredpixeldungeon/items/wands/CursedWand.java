package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

/**
 * What a cursed wand does instead of its own magic: one of a few wild effects where its bolt
 * lands. The damage it deals comes from CursedWand itself.
 */
public class CursedWand {

	/**
	 * Sends a wild bolt from the user toward the bolt's end and runs a random effect there: a
	 * burst that hurts whoever stands on the cell (the user too, when aimed at oneself), a heal
	 * for the char there, a patch of fire, or harmless sparks. afterZap runs once it is done.
	 */
	public static void cursedZap( final Item origin, final Char user, final Ballistica bolt, final Callback afterZap ){

		MagicMissile.boltFromChar( user.sprite.parent, 5, user.sprite, bolt.collisionPos, new Callback() {
			@Override
			public void call() {
				cursedEffect( origin, user, bolt.collisionPos );
				if (afterZap != null) afterZap.call();
			}
		} );
		Sample.INSTANCE.play( Assets.Sounds.ZAP );
	}

	public static void cursedEffect( Item origin, Char user, int targetPos ){
		Char target = Actor.findChar( targetPos );
		int level = Math.max( 0, origin != null ? origin.buffedLvl() : 0 );

		switch (Random.Int( 4 )) {
			case 0: default:
				//a burst of wild force on the cell
				if (target != null) {
					target.damage( Random.NormalIntRange( 2 + level, 6 + 2 * level ), CursedWand.class );
					if (target == Dungeon.hero && !target.isAlive()) {
						Dungeon.fail( CursedWand.class );
						GLog.n( Messages.get( CursedWand.class, "ondeath" ) );
					}
				}
				break;
			case 1:
				//the magic mends instead of hurting
				if (target != null) {
					int heal = Math.min( target.HT - target.HP, 4 + 2 * level );
					target.HP += heal;
					if (target.sprite != null) target.sprite.emitter().burst( Speck.factory( Speck.HEALING ), 3 );
				}
				break;
			case 2:
				//a patch of fire
				GameScene.add( Blob.seed( targetPos, 4 + level, Fire.class ) );
				break;
			case 3:
				//nothing but sparks
				if (user instanceof Hero) {
					GLog.i( Messages.get( CursedWand.class, "nothing" ) );
				}
				break;
		}
	}
}
