package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Dandelion;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Mole;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.MoleMiner;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Mushroom;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Treant;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Vine;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ChandelierSpider;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClocktowerWraith;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DialBallista;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.HourglassGolem;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ShieldGuard;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.SpiritDoll;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.JungleMobs;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Brings new mobs to the present level while it holds fewer enemies than its limit, one per the
 * level's respawn cooldown, out of the hero's reach; and gives the rotation of mob classes a
 * level spawns from, by depth and branch.
 */
public class MobSpawner extends Actor {

	{
		actPriority = BUFF_PRIO; //as if it were a buff.
	}

	@Override
	protected boolean act() {

		if (weightedEnemies() < Dungeon.level.mobLimit()) {
			spawnMob();
		}

		spend( Dungeon.level.respawnCooldown() );
		return true;
	}

	// One new mob from the level's rotation, wandering, at least 4 cells from the hero.
	public static void spawnMob() {
		Mob mob = Dungeon.level.createMob();
		if (mob == null) return;

		mob.state = mob.WANDERING;
		mob.pos = Dungeon.level.randomRespawnCell( mob );
		if (Dungeon.hero.isAlive() && mob.pos != -1 && Dungeon.level.distance( Dungeon.hero.pos, mob.pos ) >= 4) {
			GameScene.add( mob );
			if (Statistics.amuletObtained) {
				mob.beckon( Dungeon.hero.pos );
			}
		}
	}

	// How many enemies of the level count toward its limit, by their spawning weight.
	public static float weightedEnemies() {
		float count = 0;
		for (Mob mob : Dungeon.level.mobs.toArray( new Mob[0] )) {
			if (mob.alignment == Mob.Alignment.ENEMY) {
				count += mob.spawningWeight();
			}
		}
		return count;
	}

	/**
	 * The mob classes a level of this depth spawns from, in random order: the chapter-one
	 * branch has its forest, jungle and clock-tower lists, the main dungeon its own; then the
	 * rare variants may take the place of their common kin.
	 */
	public static ArrayList<Class<? extends Mob>> getMobRotation( int depth ) {
		ArrayList<Class<? extends Mob>> mobs;
		if (Dungeon.isChapterOneBranch( Dungeon.resolveBranch( depth, Dungeon.branch ) )) {
			mobs = chapterOneRotation( depth );
		} else {
			mobs = standardMobRotation( depth );
			swapMobAlts( mobs );
		}
		Random.shuffle( mobs );
		return mobs;
	}

	// Forest (1-4), jungle (6-9) and clock tower (11-14) of the chapter-one branch.
	private static ArrayList<Class<? extends Mob>> chapterOneRotation( int depth ) {
		switch (depth) {

			// Forest
			case 1:
				return new ArrayList<>( Arrays.asList(
						Mushroom.class, Mushroom.class, Mushroom.class,
						Mole.class, Mole.class,
						Vine.class ) );
			case 2:
				return new ArrayList<>( Arrays.asList(
						Mushroom.class, Mushroom.class,
						Mole.class, Mole.class,
						Vine.class,
						MoleMiner.class ) );
			case 3:
				return new ArrayList<>( Arrays.asList(
						Mushroom.class,
						Mole.class,
						MoleMiner.class,
						Vine.class, Vine.class,
						Dandelion.class,
						Treant.class ) );
			case 4:
				return new ArrayList<>( Arrays.asList(
						MoleMiner.class,
						Vine.class,
						Dandelion.class, Dandelion.class,
						Treant.class, Treant.class ) );

			// Jungle
			case 6: case 7: case 8: case 9:
				return JungleMobs.rotation( depth );

			// Clock tower
			case 11:
				return new ArrayList<>( Arrays.asList(
						SpiritDoll.class, SpiritDoll.class,
						ClocktowerWraith.class, ClocktowerWraith.class,
						ShieldGuard.class,
						DialBallista.class ) );
			case 12:
				return new ArrayList<>( Arrays.asList(
						SpiritDoll.class,
						ClocktowerWraith.class, ClocktowerWraith.class,
						ShieldGuard.class, ShieldGuard.class,
						DialBallista.class,
						HourglassGolem.class ) );
			case 13:
				return new ArrayList<>( Arrays.asList(
						SpiritDoll.class,
						ClocktowerWraith.class,
						ShieldGuard.class,
						DialBallista.class, DialBallista.class,
						HourglassGolem.class,
						ChandelierSpider.class ) );
			case 14: default:
				return new ArrayList<>( Arrays.asList(
						ClocktowerWraith.class,
						ShieldGuard.class,
						DialBallista.class,
						HourglassGolem.class, HourglassGolem.class,
						ChandelierSpider.class, ChandelierSpider.class ) );
		}
	}

	// The main dungeon: its sewers and the city and halls below chapter one.
	private static ArrayList<Class<? extends Mob>> standardMobRotation( int depth ) {
		switch (depth) {

			// Sewers
			case 1:
				return new ArrayList<>( Arrays.asList(
						Rat.class, Rat.class, Rat.class, Rat.class,
						Snake.class, Snake.class ) );
			case 2:
				return new ArrayList<>( Arrays.asList(
						Rat.class, Rat.class, Rat.class,
						Snake.class, Snake.class,
						Bat.class ) );
			case 3:
				return new ArrayList<>( Arrays.asList(
						Rat.class, Rat.class,
						Snake.class, Snake.class,
						Bat.class,
						Thief.class ) );
			case 4:
				return new ArrayList<>( Arrays.asList(
						Rat.class,
						Snake.class, Snake.class,
						Bat.class, Bat.class,
						Thief.class ) );

			// City
			case 16:
				return new ArrayList<>( Arrays.asList(
						Ghoul.class, Ghoul.class,
						Monk.class, Monk.class,
						Warlock.class ) );
			case 17: case 18:
				return new ArrayList<>( Arrays.asList(
						Ghoul.class,
						Monk.class, Monk.class,
						Warlock.class, Warlock.class,
						Golem.class ) );
			case 19:
				return new ArrayList<>( Arrays.asList(
						Monk.class,
						Warlock.class, Warlock.class,
						Golem.class, Golem.class,
						Necromancer.class ) );

			// Halls and below
			default:
				return new ArrayList<>( Arrays.asList(
						Golem.class,
						Eye.class, Eye.class,
						Scorpio.class, Scorpio.class,
						Necromancer.class ) );
		}
	}

	// Each mob with a rare variant is replaced by it one time in 50.
	private static void swapMobAlts( ArrayList<Class<? extends Mob>> rotation ) {
		for (int i = 0; i < rotation.size(); i++) {
			if (Random.Int( 50 ) == 0) {
				Class<? extends Mob> cl = rotation.get( i );
				if (cl == Rat.class) {
					cl = Albino.class;
				} else if (cl == Thief.class) {
					cl = Bandit.class;
				} else if (cl == Scorpio.class) {
					cl = Acidic.class;
				}
				rotation.set( i, cl );
			}
		}
	}
}
