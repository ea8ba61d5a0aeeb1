/*
 * Tests bowstring and charge weapons. Each is equipped, then driven through its skill buff or
 * default action, with the target picked through the game scene's cell selector, and frames are
 * stepped until the shot resolves. The tests then check the ammo, the charge state and the buffs
 * left on the hero. targetTwoCellsAway gives every firing test a tough rat that a projectile can
 * reach. The damage test needs no game at all.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.bowstring;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.BowstringBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ActiveLaser;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.CrystalBow;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.ui.ToolbarTest;
import org.junit.Test;

import static org.junit.Assert.*;

/** Bowstring weapons (load and fire bolts through the skill button) and charge weapons. */
public class BowAndChargeTest {

	/**
	 * Scans cells in index order and takes the first one that is passable, empty, at distance 2
	 * and reached exactly by a projectile path from the hero, so nothing stands between. It puts a
	 * 1000-HP rat there, so one hit does not kill it. It returns the cell rather than the rat and
	 * throws if no cell fits.
	 */
	private static int targetTwoCellsAway() {
		Hero hero = Dungeon.hero;
		for (int c = 0; c < Dungeon.level.length(); c++) {
			if (Dungeon.level.passable[c] && Actor.findChar( c ) == null
					&& Dungeon.level.distance( hero.pos, c ) == 2
					&& new Ballistica( hero.pos, c, Ballistica.PROJECTILE ).collisionPos == c) {
				Rat rat = new Rat();
				rat.HP = rat.HT = 1000;
				rat.pos = c;
				GameScene.add( rat );
				return c;
			}
		}
		throw new AssertionError( "no open cell two steps away" );
	}

	@Test
	public void crossbowLoadsABoltAndTheSkillButtonFiresIt() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		hero.STR = 20;
		HuntingCrossbow bow = new HuntingCrossbow();
		bow.collect();
		bow.execute( hero, EquipableItem.AC_EQUIP );
		BowstringBuff skill = hero.buff( BowstringBuff.class );
		assertNotNull( skill );

		new CrossbowBolt().quantity( 2 ).collect();
		// With an empty bow, the skill action loads it: one bolt of the stack of 2 goes into the
		// bow, and 1 stays in the pack.
		skill.doAction();
		assertEquals( 1, bow.ammo );
		assertEquals( 1, hero.belongings.getItem( CrossbowBolt.class ).quantity() );

		int target = targetTwoCellsAway();
		// With a bolt loaded, the same action fires instead and waits for the target cell chosen
		// next.
		skill.doAction();
		GameScene.cellSelector.select( target );
		// Sixty frames let the bolt land and the hero's turn end, so ammo and readiness are
		// checked after the shot.
		TestGame.step( 60 );
		assertEquals( 0, bow.ammo );
		assertTrue( hero.ready );

		//taking the bow off takes the button away
		bow.execute( hero, EquipableItem.AC_UNEQUIP );
		assertNull( hero.buff( BowstringBuff.class ) );
	}

	@Test
	public void boltDamageFollowsTheBowNotTheBolt() {
		HuntingCrossbow bow = new HuntingCrossbow();
		HuntingCrossbow.HuntingBolt bolt = new HuntingCrossbow.HuntingBolt();
		bolt.sourceBow = bow;
		// The bolt is tied to the bow through sourceBow, so its numbers are read from that bow.
		int min0 = bolt.min(), max0 = bolt.max();
		// Upgrading the bolt itself leaves its minimum as it was.
		bolt.upgrade( 3 );
		assertEquals( min0, bolt.min() );
		bow.upgrade( 3 );
		// Three bow upgrades add 6 to the bolt's minimum and 12 to its maximum, that is 2 and 4
		// per level.
		assertEquals( min0 + 6, bolt.min() );
		assertEquals( max0 + 12, bolt.max() );
	}

	@Test
	public void crystalBowChargesThenReleasesAtATarget() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		hero.STR = 20;
		CrystalBow bow = new CrystalBow();
		bow.collect();
		bow.execute( hero, EquipableItem.AC_EQUIP );
		assertNotNull( hero.buff( ChargeBuff.class ) );
		assertFalse( bow.isCharged( hero ) );

		// The default action on an uncharged bow charges it and adds the charged buff.
		bow.execute( hero, bow.defaultAction() );
		assertTrue( bow.isCharged( hero ) );
		assertNotNull( hero.buff( CrystalBow.CrystalBowChargedBuff.class ) );
		TestGame.step( 10 );

		int target = targetTwoCellsAway();
		// On a charged bow, the default action waits for a target; after the release the charge is
		// gone.
		bow.execute( hero, bow.defaultAction() );
		GameScene.cellSelector.select( target );
		TestGame.step( 60 );
		assertFalse( bow.isCharged( hero ) );

		//unequipping drops a pending charge
		bow.execute( hero, bow.defaultAction() );
		assertTrue( bow.isCharged( hero ) );
		bow.execute( hero, EquipableItem.AC_UNEQUIP );
		assertNull( hero.buff( CrystalBow.CrystalBowChargedBuff.class ) );
		assertNull( hero.buff( ChargeBuff.class ) );
	}

	// switched to night mode from its item window, a laser charged and released at a foe leaves
	// the hero invisible as the reward for the hit
	@Test
	public void nightLaserHitLeavesTheHeroInvisible() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		hero.STR = 30;
		ActiveLaser laser = new ActiveLaser();
		laser.identify().collect();
		ToolbarTest.useFromBackpack( laser, EquipableItem.AC_EQUIP );
		// The mode switch goes through the backpack's item window, the way a tap would.
		ToolbarTest.useFromBackpack( laser, "SWITCH_MODE" );
		assertTrue( laser.isNightMode );

		int target = targetTwoCellsAway();
		// The rat's HP is read before the laser acts, so a lower value afterwards shows the hit.
		int hp = Actor.findChar( target ).HP;
		laser.execute( hero, laser.defaultAction() );
		GameScene.cellSelector.select( target );
		TestGame.step( 10 );
		// The first default action and the chosen cell aim the laser, and this second call
		// releases it. The hit and the invisibility are checked at once, with no more frames.
		laser.execute( hero, laser.defaultAction() );
		assertTrue( Actor.findChar( target ).HP < hp );
		assertNotNull( hero.buff( Invisibility.class ) );
	}
}
