/*
 * Hits a rat, and also the hero, to check the order in which damage is changed. The steps checked
 * are registered interceptors, invulnerability, shields and extra HP, and the hero's worn items
 * against an element's hit. Each test starts from a fresh game with the rat at 30 of 30 HP.
 */
package com.obletra.shatteredpixeldungeon.mechanics.combat;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invulnerability;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.FireNewt;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class DamagePipelineTest {

	private Rat rat;

	@Before
	public void start() {
		TestGame.newGame( HeroClass.WARRIOR );
		rat = new Rat();
		// Cells are scanned in index order, and the first passable one with nobody on it is used.
		for (int i = 0; i < Dungeon.level.length(); i++) {
			if (Dungeon.level.passable[i] && Actor.findChar( i ) == null) {
				rat.pos = i;
				break;
			}
		}
		GameScene.add( rat );
		rat.HP = rat.HT = 30;
	}

	// the char's interceptors change the damage in the order they were registered
	@Test
	public void interceptorsRunInOrder() {
		rat.registerInterceptor( p -> p.damage *= 2 );
		rat.registerInterceptor( p -> p.damage -= 3 );
		rat.damage( 10, Dungeon.hero );
		// Worked: 10 doubled is 20, less 3 is 17, leaving 13; the other order would give (10 - 3)
		// * 2 = 14.
		assertEquals( 30 - 17, rat.HP );
	}

	@Test
	public void invulnerableCharTakesNoDamage() {
		Buff.affect( rat, Invulnerability.class, Invulnerability.DURATION );
		rat.damage( 10, Dungeon.hero );
		assertEquals( 30, rat.HP );
	}

	// a shield takes the hit first, extra HP next, and only the rest reaches HP
	@Test
	public void shieldThenExtraHpThenHp() {
		Buff.affect( rat, Barrier.class ).setShield( 4 );
		rat.addExtraHP( 3 );
		rat.damage( 10, Dungeon.hero );
		assertEquals( 0, rat.shielding() );
		assertEquals( 0, rat.extraHP );
		// Worked: of 10 damage the shield takes 4 and extra HP takes 3, so 3 reach HP, and 30 - 3
		// = 27.
		assertEquals( 27, rat.HP );

		rat.damage( 40, Dungeon.hero );
		assertFalse( rat.isAlive() );
		// A lethal hit also removes the rat from the actor list.
		assertFalse( Actor.all().contains( rat ) );
	}

	// what the hero wears counts against an element's hit: the necklace takes a fifth off a fire newt's
	@Test
	public void heroNecklaceLessensAnElementalHit() {
		int[] loss = new int[2];
		for (int i = 0; i < 2; i++) {
			if (i == 1) new CrystalNecklace().doEquip( Dungeon.hero );
			// HP is refilled before each hit so both losses are measured from full.
			Dungeon.hero.HP = Dungeon.hero.HT;
			Dungeon.hero.damage( 10, new FireNewt() );
			loss[i] = Dungeon.hero.HT - Dungeon.hero.HP;
		}
		// E.g. a loss of 5 without the necklace must become round(4.0) = 4 with it.
		assertEquals( Math.round( loss[0] * 0.8f ), loss[1] );
	}
}
