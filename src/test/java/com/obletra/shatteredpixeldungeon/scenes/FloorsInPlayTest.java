package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GamesInProgress;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.BossesTest;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MurkyWater;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteMound;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteSoldier;
import com.obletra.shatteredpixeldungeon.custom.testmode.SandboxOmniController;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLiquidFlame;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dagger;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBake;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeFeature;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.ToolbarTest;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.IconTitle;
import com.obletra.shatteredpixeldungeon.windows.WndGame;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;
import com.obletra.shatteredpixeldungeon.windows.WndUseItem;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.tweeners.ScaleTweener;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;
import com.watabou.utils.RectF;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.pressBack;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.tap;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.tapCell;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.walkTo;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.walkToFreeLine;
import static com.obletra.shatteredpixeldungeon.windows.EffectsAndWindowsInPlayTest.openCell;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static com.obletra.shatteredpixeldungeon.windows.WndUseItemTest.button;
import static com.obletra.shatteredpixeldungeon.windows.WndUseItemTest.slotOf;
import static org.junit.Assert.*;

// What the floors hold as play meets it: mobs, walls, trees and plants, the bake of a jungle
// floor and the weather of an old save.
public class FloorsInPlayTest {

	static <T extends Item> T give( T item ) {
		item.identify();
		assertTrue( item.collect() );
		return item;
	}

	// waits a turn by a tap on the hero's own cell
	static void waitTurn() {
		tapCell( Dungeon.hero.pos );
	}

	// A tap on a termite mound next to the hero strikes it: the mounds send soldiers at him. A
	// soldier hunting him counts as an enemy in view, so a tap on an item nearby only walks there.
	@Test
	public void termitesAreFoughtByTaps() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		hero.HP = hero.HT = 500;
		TermiteMound mound = new TermiteMound();
		mound.pos = openCell( 1 );
		GameScene.add( mound );
		TestGame.step( 1 );

		tapCell( mound.pos );
		TermiteSoldier soldier = null;
		for (int i = 0; i < 6 && (soldier = BossesTest.find( TermiteSoldier.class )) == null; i++) waitTurn();
		assertNotNull( "no soldier came out of the struck mound", soldier );

		// held still, the soldier keeps hunting the hero
		Buff.affect( soldier, Paralysis.class, 20f );
		int cell = openCell( 2 );
		Dagger dagger = new Dagger();
		Dungeon.level.drop( dagger, cell );
		tapCell( cell );
		assertFalse( hero.belongings.contains( dagger ) );
	}

	// A tap on an origami wall of the clock tower arena next to the hero cuts it down at once.
	@Test
	public void origamiWallIsCutByATap() {
		BossesTest.descendTo( 15 );
		ClockTowerBossLevel level = (ClockTowerBossLevel) Dungeon.level;
		// into the arena, short of the rows where the twins wake
		walkTo( 26 * level.width() + 11 );
		int wall = -1;
		for (int n : PathFinder.NEIGHBOURS8) {
			// the wall a twin raises in the fight
			if (level.getEncounter().placeOrigamiWall( Dungeon.hero.pos + n, 3 )) {
				wall = Dungeon.hero.pos + n;
				break;
			}
		}
		assertNotEquals( -1, wall );
		assertTrue( level.solid[wall] );
		tapCell( wall );
		assertFalse( level.hasOrigamiWall( wall ) );
		assertTrue( level.passable[wall] );
	}

	// Fire reaching a tree burns it down whole, leaving embers where it stood.
	@Test
	public void fireBurnsATreeDown() {
		TestGame.newGame( HeroClass.WARRIOR );
		int step = walkToFreeLine( 4 );
		int spot = Dungeon.hero.pos + 3 * step;
		// a tree set by the sandbox's vegetation placer
		SandboxOmniController.vegPlacer.execute( Dungeon.hero, "place" );
		tapCell( spot );
		assertNotNull( TreeFeature.findAt( Dungeon.level, spot ) );

		PotionOfLiquidFlame flame = give( new PotionOfLiquidFlame() );
		ToolbarTest.useFromBackpack( flame, Item.AC_THROW );
		tapCell( Dungeon.hero.pos + 2 * step );
		for (int i = 0; i < 10 && TreeFeature.findAt( Dungeon.level, spot ) != null; i++) waitTurn();
		assertNull( TreeFeature.findAt( Dungeon.level, spot ) );
		assertEquals( Terrain.EMBERS, Dungeon.level.map[spot] );
	}

	// A planted seed grows into its plant on the screen, and a right click on the plant tells of
	// it with its picture.
	@Test
	public void plantedSeedGrowsAndIsDescribed() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Plant.Seed seed = give( new Sungrass.Seed() );
		tap( slotOf( ToolbarTest.openBackpack(), seed ) );
		tap( button( find( Game.scene(), WndUseItem.class ), seed.actionName( Plant.Seed.AC_PLANT, hero ) ) );
		int cell = hero.pos;
		ScaleTweener growth = find( Game.scene(), ScaleTweener.class );
		assertNotNull( "the plant doesn't grow", growth );
		PointF at = DungeonTilemap.tileToWorld( cell );
		assertEquals( at.x, growth.visual.x, 0.01f );
		TestGame.step( 20 );
		assertNull( find( Game.scene(), ScaleTweener.class ) );

		walkTo( openCell( 1 ) );
		ExamineCellTest.rightClick( cell );
		WndTitledMessage wnd = ExamineCellTest.open( WndTitledMessage.class );
		assertNotNull( wnd );
		Plant plant = Dungeon.level.plants.get( cell );
		assertTrue( ExamineCellTest.shows( wnd, Messages.titleCase( plant.name() ) ) );
		// the plant's picture from the terrain features
		Image icon = find( wnd, IconTitle.class ).iconVisual();
		assertNotNull( icon );
		assertSame( TextureCache.get( "environment/terrain_features.png" ), icon.texture );
		RectF frame = new TextureFilm( icon.texture, 16, 16 ).get( 112 + plant.image );
		assertEquals( frame.left, icon.frame().left, 0.0001f );
		assertEquals( frame.top, icon.frame().top, 0.0001f );
	}

	// The way down to a jungle floor bakes its ground before the game scene shows it; the scene
	// takes that bake.
	@Test
	public void jungleFloorIsBakedOnTheWayDown() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.depth = 5;
		Dungeon.branch = 2;
		InterlevelScene.mode = InterlevelScene.Mode.DESCEND;
		InterlevelScene.curTransition = null;
		Game.switchScene( InterlevelScene.class );
		TestGame.step( 1 );
		Field parked = JungleBake.class.getDeclaredField( "prebakedRaster" );
		parked.setAccessible( true );
		Object raster = parked.get( null );
		assertNotNull( "nothing baked on the way down", raster );
		TestGame.stepUntil( GameScene.class, 20 );
		assertSame( raster, JungleBake.current().raster() );
	}

	// A game saved before the floors had weather of their own keeps its one weather on the floor
	// the player comes back to.
	@Test
	public void oldSaveKeepsItsWeather() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		StartPathTest.takeStairs( Dungeon.level.exit() );
		pressBack();
		tap( Messages.get( WndGame.class, "menu" ) );
		TestGame.stepUntil( TitleScene.class, 2 );

		// the save as the game wrote it before: one weather for the dungeon, none on the floor
		int slot = GamesInProgress.curSlot;
		File gameFile = GamesInProgress.gameFile( slot );
		Bundle game = GamesInProgress.read( gameFile );
		Bundle weather = new Bundle();
		weather.put( "weather_type", "RAIN" );
		weather.put( "weather_phase", "PEAK" );
		weather.put( "duration_turns", 80f );
		weather.put( "accumulation", 0.6f );
		game.put( "weather", weather );
		GamesInProgress.write( gameFile, game );
		File levelFile = GamesInProgress.depthFile( slot, Dungeon.depth, Dungeon.branch );
		Bundle file = GamesInProgress.read( levelFile );
		file.getBundle( "level" ).put( "floor_weather", new Bundle() );
		GamesInProgress.write( levelFile, file );

		tap( Messages.get( TitleScene.class, "continue" ) );
		TestGame.stepUntil( GameScene.class, 20 );
		assertTrue( Dungeon.level.weather().has( WeatherType.RAIN ) );
	}
	// a free cell whose straight line from the hero meets the part first and no other char
	static int cellBehind( Mob part ) {
		for (int c = 0; c < Dungeon.level.length(); c++) {
			if (!Dungeon.level.passable[c] || Actor.findChar( c ) != null) continue;
			Ballistica line = new Ballistica( Dungeon.hero.pos, c, Ballistica.STOP_TARGET | Ballistica.STOP_SOLID );
			if (line.collisionPos != c) continue;
			ArrayList<Char> met = new ArrayList<>();
			for (int p : line.subPath( 1, line.dist )) if (Actor.findChar( p ) != null) met.add( Actor.findChar( p ) );
			if (met.size() == 1 && met.get( 0 ) == part) return c;
		}
		return -1;
	}

	// On the mud anaconda's floor a thrown thing flies on past a part hidden in murky water; and
	// when the serpent has swallowed the hero, his lit bomb goes off in its belly.
	@Test
	public void anacondaHidesInMurkAndTakesABombInItsBelly() {
		BossesTest.descendTo( 10 );
		Hero hero = Dungeon.hero;
		hero.HP = hero.HT = 5000;
		MudAnaconda serpent = MudAnaconda.find();
		for (int i = 0; i < 30 && !Dungeon.level.heroFOV[serpent.pos]; i++) StartPathTest.tapToward( serpent.pos );

		Mob part = null;
		int behind = -1;
		for (int t = 0; t < 40 && behind == -1; t++) {
			for (Mob m : Dungeon.level.mobs.toArray( new Mob[0] )) {
				if (MudAnaconda.isPart( m ) && Dungeon.level.water[m.pos]
						&& Dungeon.level.distance( hero.pos, m.pos ) > 1 && (behind = cellBehind( m )) != -1) {
					part = m;
					break;
				}
			}
			if (behind == -1) waitTurn();
		}
		assertNotEquals( "no part in the water in line", -1, behind );
		// the murk the serpent's thrash leaves
		MurkyWater.set( part.pos, 5 );
		Dagger dagger = give( new Dagger() );
		ToolbarTest.useFromBackpack( dagger, Item.AC_THROW );
		tapCell( behind );
		assertNotNull( Dungeon.level.heaps.get( behind ) );

		// down to half health it molts, then coils and swallows the hero
		serpent.damage( 200, hero );
		for (int t = 0; t < 60 && !hero.engulfed; t++) waitTurn();
		assertTrue( hero.engulfed );
		Bomb bomb = give( new Bomb() );
		ToolbarTest.useFromBackpack( bomb, Bomb.AC_LIGHTTHROW );
		int hp = serpent.HP;
		tapCell( hero.pos );
		for (int t = 0; t < 3 && serpent.bellyBoomSerial == 0; t++) waitTurn();
		assertEquals( 1, serpent.bellyBoomSerial );
		assertTrue( serpent.HP < hp );
	}
}
