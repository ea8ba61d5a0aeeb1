/*
 * Tests the behaviour melee weapons add to hits: knockback, stun, bleed, strength penalties, the
 * skill button and state kept across a save. Some tests tap cells or buttons as a player would.
 * Others call proc directly with a chosen damage value to reach a case without random rolls.
 * ratNextToHero and equip build the setup the tests share: a weapon in hand and a sturdy rat
 * beside the hero.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GamesInProgress;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.Harvest;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.UmbrellaBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.traits.InnateTraitsTest;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.SakuraUmbrella;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.UmbrellaWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Blunt;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.obletra.shatteredpixeldungeon.windows.WndHeroTest;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static org.junit.Assert.*;

/** Weapon types act on every hit of the melee weapon that carries them. */
public class WeaponTypeTest {

	/**
	 * Goes through the eight neighbours in PathFinder order and places a 1000-HP rat on the free
	 * passable one after skipping skip such cells. skip-- runs only once the cell is known to be
	 * free, so skip 0 takes the first free cell and skip 1 the second. The helper throws if too
	 * few are free.
	 */
	static Mob ratNextToHero( int skip ) {
		Hero hero = Dungeon.hero;
		for (int n : PathFinder.NEIGHBOURS8) {
			int c = hero.pos + n;
			if (Dungeon.level.passable[c] && Actor.findChar( c ) == null && skip-- <= 0) {
				Rat rat = new Rat();
				rat.HP = rat.HT = 1000;
				rat.pos = c;
				GameScene.add( rat );
				return rat;
			}
		}
		throw new AssertionError( "no free cell next to the hero" );
	}

	/**
	 * Identifies, collects and equips the weapon, and checks it became the hero's weapon. It
	 * returns the weapon typed for proc, accuracy and delay calls.
	 */
	static KindOfWeapon equip( MeleeWeapon w ) {
		w.identify();
		w.collect();
		w.execute( Dungeon.hero, EquipableItem.AC_EQUIP );
		assertSame( w, Dungeon.hero.belongings.weapon() );
		return w;
	}

	// a crossbow's blow may knock the foe a cell further along the line from the hero
	@Test
	public void crossbowKnocksTheFoeBackAlongTheLine() {
		TestGame.newGame( HeroClass.WARRIOR );
		equip( new Crossbow() );
		int d = StartPathTest.walkToFreeLine( 3 );
		int first = Dungeon.hero.pos + d;
		Rat rat = new Rat();
		rat.HP = rat.HT = 1000;
		rat.paralysed = 1000;
		rat.pos = first;
		GameScene.add( rat );
		// The knock is a chance per blow, so the loop taps up to 40 times and stops as soon as the
		// rat has moved.
		for (int i = 0; i < 40 && rat.pos == first; i++) StartPathTest.tapCell( rat.pos );
		assertEquals( first + d, rat.pos );
	}

	// a hand axe's charge at the foe beside the hero knocks it two cells on along the line
	@Test
	public void handAxeChargeKnocksTheFoeOnAlongTheLine() {
		TestGame.newGame( HeroClass.WARRIOR );
		equip( new HandAxe() );
		int d = StartPathTest.walkToFreeLine( 3 );
		int first = Dungeon.hero.pos + d;
		Rat rat = InnateTraitsTest.ratAt( first );
		// The skill button, then a tap on the foe's cell, performs the charge; the position is
		// checked at once.
		WndHeroTest.tap( SpecialWeaponBuffs.globalButton );
		StartPathTest.tapCell( first );
		assertEquals( first + 2 * d, rat.pos );
	}

	@Test
	public void maceHeavyHitStunsOnceThenCoolsDown() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		KindOfWeapon mace = equip( new Mace() );
		Mob rat = ratNextToHero( 0 );

		//a light hit does nothing
		mace.proc( hero, rat, 1 );
		assertNull( rat.buff( Paralysis.class ) );

		mace.proc( hero, rat, mace.max() );
		assertNotNull( rat.buff( Paralysis.class ) );
		assertNotNull( rat.buff( Blunt.StunCooldown.class ) );

		//while the cooldown lasts, another heavy hit does not stun again
		rat.buff( Paralysis.class ).detach();
		mace.proc( hero, rat, mace.max() );
		assertNull( rat.buff( Paralysis.class ) );
	}

	@Test
	public void sickleBleedsOnEveryThirdHitOnTheSameTarget() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		KindOfWeapon sickle = equip( new Sickle() );
		Mob a = ratNextToHero( 0 );
		Mob b = ratNextToHero( 1 );

		sickle.proc( hero, a, 5 );
		sickle.proc( hero, a, 5 );
		//switching targets starts the count again
		sickle.proc( hero, b, 5 );
		// The count on a is 2, then the hit on b resets it, so this hit makes it 1 and nothing
		// bleeds yet.
		sickle.proc( hero, a, 5 );
		assertNull( a.buff( Bleeding.class ) );
		assertNull( b.buff( Bleeding.class ) );

		sickle.proc( hero, a, 5 );
		// Three hits in a row on a: this third one makes it bleed.
		sickle.proc( hero, a, 5 );
		assertNotNull( a.buff( Bleeding.class ) );
	}

	@Test
	public void tooHeavyWeaponLosesAccuracyAndSpeedAndUpgradesEaseIt() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Mob rat = ratNextToHero( 0 );
		Dagger light = new Dagger();
		Greatsword heavy = new Greatsword();
		// The greatsword needs more strength than the warrior has, and the dagger does not.
		assertTrue( heavy.STRReq() > hero.STR() && light.STRReq() <= hero.STR() );

		assertTrue( heavy.accuracyFactor( hero, rat ) < light.accuracyFactor( hero, rat ) );
		assertTrue( heavy.delayFactor( hero ) > light.delayFactor( hero ) );

		int req = heavy.STRReq();
		int max = heavy.max();
		// Two upgrades lower the strength requirement and raise the maximum damage.
		heavy.upgrade( 2 );
		assertTrue( heavy.STRReq() < req );
		assertTrue( heavy.max() > max );
	}

	@Test
	public void equippingASickleShowsItsSkillUntilItIsTakenOff() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Sickle sickle = new Sickle();
		equip( sickle );
		assertNotNull( hero.buff( Harvest.class ) );
		assertNotNull( SpecialWeaponBuffs.globalButton );

		//a weapon without a skill takes the button away
		equip( new Sword() );
		assertNull( hero.buff( Harvest.class ) );
	}

	@Test
	public void umbrellaOpenStateSurvivesASave() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		hero.STR = 20;
		SakuraUmbrella umbrella = new SakuraUmbrella();
		equip( umbrella );
		UmbrellaBuff skill = hero.buff( UmbrellaBuff.class );
		assertNotNull( skill );
		//closed, its hits build the charge the opening spends
		umbrella.proc( hero, ratNextToHero( 0 ), 30 );
		skill.doAction();
		TestGame.step( 30 );
		assertTrue( umbrella.isOpen() );

		// Saving and loading the current slot replaces the hero, so the state is read from the
		// loaded hero's weapon and buffs.
		Dungeon.saveAll();
		Dungeon.loadGame( GamesInProgress.curSlot );
		assertTrue( ((UmbrellaWeapon) Dungeon.hero.belongings.weapon()).isOpen() );
		assertNotNull( Dungeon.hero.buff( UmbrellaBuff.class ) );
	}
}
