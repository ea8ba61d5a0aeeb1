package com.obletra.shatteredpixeldungeon.levels.features;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfFeatherFall;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FeatherHat;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * Falling into a chasm: the hero drops to the floor below and is hurt on landing; a mob that
 * falls is gone. An instance is the cause of the damage (and of death) of a fall.
 */
public class Chasm implements Hero.Doom {

	public static boolean jumpConfirmed = false;

	public static void heroFall( int pos ) {

		Hero hero = Dungeon.hero;

		// some floors catch the fall themselves
		if (Dungeon.level.interceptHeroChasmFall( hero, pos )) {
			return;
		}

		jumpConfirmed = false;

		Sample.INSTANCE.play( "sounds/falling.mp3" );

		if (hero.isAlive()) {
			hero.interrupt();
			InterlevelScene.mode = InterlevelScene.Mode.FALL;
			InterlevelScene.curTransition = null;
			Game.switchScene( InterlevelScene.class );
		} else if (hero.sprite != null) {
			hero.sprite.visible = false;
		}
	}

	/**
	 * The landing on the floor below: a feather fall lands softly, otherwise the hero is crippled
	 * and loses a sixth to a third of its health, as the fall damage hooks leave it.
	 */
	public static void heroLand() {

		Hero hero = Dungeon.hero;

		ElixirOfFeatherFall.FeatherBuff feather = hero.buff( ElixirOfFeatherFall.FeatherBuff.class );
		if (feather != null) {
			feather.processFall();
			return;
		}

		boolean featherHat = FeatherHat.equipped( hero );

		Buff.prolong( hero, Cripple.class, FeatherHat.crippleDuration( 10f, featherHat ) );

		int minDamage = Math.max( 1, hero.HT / 6 );
		int maxDamage = Math.max( minDamage, hero.HT / 3 );
		// the hooks may lessen the fall (the feather hat takes four fifths off)
		int damage = GameHooks.triggerBleedFallDamage( hero, Random.NormalIntRange( minDamage, maxDamage ) );
		hero.damage( damage, new Chasm() );
	}

	public static void mobFall( Mob mob ) {
		if (mob.isAlive()) {
			mob.die( Chasm.class );
		}
	}

	@Override
	public void onDeath() {
		Dungeon.fail( Chasm.class );
		GLog.n( Messages.get( Chasm.class, "ondeath" ) );
	}
}
