/*
 * Checks sprites in the running game: each test starts a new warrior game, sets something up,
 * advances frames with TestGame.step or turns, then inspects the sprite or scene.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.actors.mobs.Warlock;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.armor.MailArmor;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import org.junit.Test;

import java.lang.reflect.Field;

import static com.obletra.shatteredpixeldungeon.actors.mobs.MobTest.cellAt;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobTest.spawn;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobTest.turns;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.tapCell;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.walkToFreeLine;
import static com.obletra.shatteredpixeldungeon.ui.ToolbarTest.useFromBackpack;
import static org.junit.Assert.*;

public class CharSpriteTest {

	@Test
	public void jumpLandsOnTheTargetCellAndCallsBack() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat rat = spawn( new Rat(), cellAt( 1 ) );
		int to = cellAt( 3 );
		// A one-element array lets the lambda set the flag, as a captured local must stay
		// effectively final; no frame has run yet, so the callback has not fired.
		final boolean[] landed = {false};
		rat.sprite.jump( rat.pos, to, 8f, 0.2f, () -> landed[0] = true );
		assertFalse( landed[0] );
		TestGame.step( 30 );
		assertTrue( landed[0] );
		// The landing is compared in the camera coordinates of the target cell, within 0.01 on
		// each axis.
		PointF p = rat.sprite.worldToCamera( to );
		assertEquals( p.x, rat.sprite.x, 0.01f );
		assertEquals( p.y, rat.sprite.y, 0.01f );
	}

	@Test
	public void boltOfARangedMobLandsThroughItsZapAnimation() {
		TestGame.newGame( HeroClass.WARRIOR );
		Warlock warlock = spawn( new Warlock(), cellAt( 3 ) );
		warlock.aggro( Dungeon.hero );
		// Health goes to 500 so the hero lives through six turns of bolts; the check after only
		// asks that some damage landed.
		Dungeon.hero.HP = Dungeon.hero.HT = 500;
		// A fixed seed makes the six turns repeat the same rolls; popping restores the previous
		// generator.
		Random.pushGenerator( 5 );
		turns( 6 );
		Random.popGenerator();
		assertTrue( Dungeon.hero.HP < 500 );
		assertTrue( Dungeon.hero.ready );
	}

	@Test
	public void deadMobSpriteFadesAndLeavesTheScene() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat rat = spawn( new Rat(), cellAt( 2 ) );
		CharSprite sprite = rat.sprite;
		rat.die( Dungeon.hero );
		// Right after death the sprite is still attached, so its removal comes from the frames
		// that follow.
		assertNotNull( sprite.parent );
		TestGame.step( 400 );
		assertNull( sprite.parent );
	}

	// Mail armor, equipped from the backpack, dresses the hero in its tier's row, which the game
	// then animates frame after frame
	@Test
	public void mailArmorEquipsFromTheBackpack() {
		TestGame.newGame( HeroClass.WARRIOR );
		MailArmor mail = new MailArmor();
		mail.identify().collect();
		useFromBackpack( mail, EquipableItem.AC_EQUIP );
		TestGame.step( 30 );
		assertSame( mail, Dungeon.hero.belongings.armor );
		assertNotNull( Dungeon.hero.sprite.frame() );
	}

	// The hero steps by taps back and forth between two cells of water; the ripples of his steps
	// fade and leave the scene
	@Test
	public void waterRipplesOfTheHerosStepsFadeAway() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		// d is the free line's step, so a and b are the next two cells along it: hero at 100 with
		// step 1 gives a 101 and b 102.
		int d = walkToFreeLine( 2 ), a = Dungeon.hero.pos + d, b = a + d;
		Dungeon.level.setCellToWater( false, a );
		Dungeon.level.setCellToWater( false, b );
		GameScene.updateMap();
		// The ripple group is a private field of the scene, so reflection reads it from the
		// current instance.
		Field f = GameScene.class.getDeclaredField( "ripples" );
		f.setAccessible( true );
		Group ripples = (Group)f.get( Game.scene() );
		// Seven taps in all, each a step onto water; 120 frames after the last, no ripple may be
		// alive.
		tapCell( a );
		for (int i = 0; i < 3; i++) {
			tapCell( b );
			tapCell( a );
		}
		TestGame.step( 120 );
		assertEquals( 0, ripples.countLiving() );
	}
}
