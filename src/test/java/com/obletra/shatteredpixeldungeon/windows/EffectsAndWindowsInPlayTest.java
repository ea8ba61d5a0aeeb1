package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.blobs.DandelionFluffGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.GiantDandelion;
import com.obletra.shatteredpixeldungeon.effects.Chains;
import com.obletra.shatteredpixeldungeon.effects.GravityWaveSpriteScript;
import com.obletra.shatteredpixeldungeon.effects.PrismaticLance;
import com.obletra.shatteredpixeldungeon.effects.PrismaticStar;
import com.obletra.shatteredpixeldungeon.effects.Wound;
import com.obletra.shatteredpixeldungeon.effects.particles.FluffCarpetParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.RepairTool;
import com.obletra.shatteredpixeldungeon.items.artifacts.EtherealChains;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.WoodMaterial;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfPrismaticLight;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfGravity;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.LineSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx.DanmakuDirectionLine;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Tomahawk;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.AnvilTile;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.HeroSelectScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.scenes.RankingsScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.ui.Archs;
import com.obletra.shatteredpixeldungeon.ui.InlineIcon;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.ToolbarTest;
import com.obletra.shatteredpixeldungeon.windows.hero.PasteStatWidgets;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.RenderedText;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Point;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.pressCell;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.tapCell;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.takeStairs;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.walkTo;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

// Effects and windows as play brings them up: wounds, wand and gravity effects, the danmaku aim
// line, the badge and anvil windows, the menus' backdrop and the stat details.
public class EffectsAndWindowsInPlayTest {

	// the backpack's window, a tap on the item and one on the action of its window
	static void use( Item item, String action ) {
		ToolbarTest.useFromBackpack( item, action );
	}

	// the classes of everything below the group, living or not
	static Set<Class<?>> kinds( Group g, Set<Class<?>> out ) {
		for (Gizmo m : g.membersSnapshot()) {
			out.add( m.getClass() );
			if (m instanceof Group) kinds( (Group) m, out );
		}
		return out;
	}

	// a free cell the hero sees at the distance, that a thrown thing or a bolt reaches
	public static int openCell( int dist ) {
		Hero hero = Dungeon.hero;
		for (int c = 0; c < Dungeon.level.length(); c++) {
			if (Dungeon.level.passable[c] && Actor.findChar( c ) == null && Dungeon.level.heroFOV[c]
					&& Dungeon.level.distance( hero.pos, c ) == dist
					&& new Ballistica( hero.pos, c, Ballistica.PROJECTILE ).collisionPos == c) {
				return c;
			}
		}
		throw new AssertionError( "no open cell at " + dist );
	}

	static <T extends Mob> T spawn( T mob, int cell ) {
		mob.HP = mob.HT = 500;
		mob.pos = cell;
		GameScene.add( mob );
		TestGame.step( 1 );
		return mob;
	}

	// a tomahawk thrown at a rat leaves it bleeding, and its bleeding shows a wound on it
	@Test
	public void bleedingShowsAWound() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat rat = spawn( new Rat(), openCell( 2 ) );
		Tomahawk axe = new Tomahawk();
		axe.quantity( 6 );
		axe.collect();
		for (int i = 0; i < 6 && rat.buff( Bleeding.class ) == null; i++) {
			use( axe, Item.AC_THROW );
			tapCell( rat.pos );
		}
		assertNotNull( rat.buff( Bleeding.class ) );
		tapCell( Dungeon.hero.pos );
		assertTrue( kinds( rat.sprite.parent, new HashSet<>() ).contains( Wound.class ) );
	}

	// the wand of prismatic light draws a lance to its target and a star that bursts there
	@Test
	public void prismaticWandDrawsALanceAndAStar() {
		TestGame.newGame( HeroClass.MAGE );
		Rat rat = spawn( new Rat(), openCell( 3 ) );
		WandOfPrismaticLight wand = new WandOfPrismaticLight();
		wand.collect();
		use( wand, Wand.AC_ZAP );
		pressCell( rat.pos );
		Set<Class<?>> seen = new HashSet<>();
		for (int i = 0; i < 60; i++) {
			kinds( Game.scene(), seen );
			TestGame.step( 1 );
		}
		assertTrue( seen.contains( PrismaticLance.class ) );
		assertTrue( seen.contains( PrismaticStar.class ) );
		assertTrue( seen.contains( PrismaticStar.PrismaticNova.class ) );
		assertTrue( rat.HP < rat.HT );
	}

	// a blow on a giant dandelion makes it burst into fluff, which lies on the cells as a carpet
	@Test
	public void dandelionFluffLiesAsACarpet() {
		TestGame.newGame( HeroClass.WARRIOR );
		GiantDandelion d = spawn( new GiantDandelion(), openCell( 1 ) );
		for (int i = 0; i < 12 && Dungeon.level.blobs.get( DandelionFluffGas.class ) == null; i++) {
			tapCell( d.pos );
		}
		assertNotNull( Dungeon.level.blobs.get( DandelionFluffGas.class ) );
		TestGame.step( 30 );
		assertNotNull( find( Game.scene(), FluffCarpetParticle.class ) );
	}

	// while a gravity wave plays, the sprites it touches are drawn with its rim light; after it,
	// with the usual script
	@Test
	public void gravityWaveLightsTheSpritesItTouches() throws Exception {
		TestGame.newGame( HeroClass.MAGE );
		Rat rat = spawn( new Rat(), openCell( 3 ) );
		WandOfGravity wand = new WandOfGravity();
		wand.collect();
		// one charge left: the zap sends a wave rather than a field
		wand.curCharges = 1;
		Method script = CharSprite.class.getDeclaredMethod( "script" );
		script.setAccessible( true );
		use( wand, Wand.AC_ZAP );
		pressCell( rat.pos );
		boolean lit = false;
		for (int i = 0; i < 300 && !lit; i++) {
			lit = script.invoke( rat.sprite ) instanceof GravityWaveSpriteScript;
			TestGame.step( 1 );
		}
		assertTrue( lit );
		TestGame.step( 600 );
		assertFalse( script.invoke( rat.sprite ) instanceof GravityWaveSpriteScript );
	}

	// with a signed pact holding a card, the aim line shows once the hero has stood still a
	// moment, and hides while he walks
	@Test
	public void danmakuAimLineShowsWhileTheHeroStandsStill() {
		TestGame.newGame( HeroClass.WARRIOR );
		// the pact signed at the merchant, a card in its first slot
		Buff.affect( Dungeon.hero, DanmakuPactBuff.class ).slots[0] = new LineSpellCard();
		DanmakuDirectionLine line = find( Game.scene(), DanmakuDirectionLine.class );
		assertNotNull( line );
		TestGame.step( 100 );
		assertNotNull( visible( line ) );
		pressCell( openCell( 2 ) );
		TestGame.step( 3 );
		assertNull( visible( line ) );
	}

	// the first visible image of the group, or null
	static Image visible( Group g ) {
		for (Gizmo m : g.membersSnapshot()) {
			if (m instanceof Image && m.visible) return (Image) m;
		}
		return null;
	}

	// the rankings show every badge; a tap on one opens its window, a tap anywhere closes it
	@Test
	public void rankingsBadgeOpensItsWindow() {
		TestGame.boot();
		StartPathTest.tap( Messages.get( TitleScene.class, "rankings" ) );
		TestGame.stepUntil( RankingsScene.class, 2 );
		PointerArea first = null;
		for (Gizmo g : Game.scene().membersSnapshot()) {
			if (g instanceof PointerArea && first == null) first = (PointerArea) g;
		}
		assertNotNull( first );
		Point p = first.camera().cameraToScreen( first.x + 8, first.y + 8 );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.DOWN ) );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.UP ) );
		TestGame.step( 2 );
		WndBadge wnd = find( Game.scene(), WndBadge.class );
		assertNotNull( wnd );
		PointerEvent.addPointerEvent( new PointerEvent( 5, 5, 0, PointerEvent.Type.DOWN ) );
		PointerEvent.addPointerEvent( new PointerEvent( 5, 5, 0, PointerEvent.Type.UP ) );
		TestGame.step( 2 );
		assertNull( wnd.parent );
	}

	// the title (its name in the theme's tint), the hero selection and the rankings show the
	// cloud backdrop at their back, full size; the buttons over it still take the taps
	@Test
	public void menuScenesShowTheCloudBackdrop() {
		TestGame.boot();
		assertEquals( (Archs.titleTintColor() >> 16 & 0xFF) / 255f, find( Game.scene(), RenderedText.class ).rm, 0.001f );
		String[] taps = { "new_game", null, "rankings" };
		for (String label : taps) {
			if (label == null) StartPathTest.pressBack();
			else StartPathTest.tap( Messages.get( TitleScene.class, label ) );
			TestGame.step( 2 );
			Gizmo back = Game.scene().membersSnapshot().get( 0 );
			assertTrue( Game.scene() + " has no backdrop", back instanceof Archs );
			assertEquals( PixelScene.uiCamera.height, ((Archs) back).height, 0 );
		}
		assertTrue( Game.scene() instanceof RankingsScene );
	}

	// cast at a free cell, the ethereal chains fly there while the hero waits; when they arrive
	// they pull him to it
	@Test
	public void etherealChainsFlyThenPull() {
		TestGame.newGame( HeroClass.WARRIOR );
		EtherealChains chains = new EtherealChains();
		chains.collect();
		use( chains, EquipableItem.AC_EQUIP );
		int target = Dungeon.hero.pos + 3 * StartPathTest.walkToFreeLine( 3 );
		int from = Dungeon.hero.pos;
		use( chains, EtherealChains.AC_CAST );
		pressCell( target );
		assertNotNull( find( Game.scene(), Chains.class ) );
		assertEquals( from, Dungeon.hero.pos );
		assertFalse( Dungeon.hero.ready );
		TestGame.step( 60 );
		assertNull( find( Game.scene(), Chains.class ) );
		assertEquals( target, Dungeon.hero.pos );
	}

	// the library's anvil forges a repair tool from iron and wood
	@Test
	public void anvilForgesARepairTool() {
		TestGame.newGame( HeroClass.WARRIOR );
		new IronChunk().collect();
		new WoodMaterial().collect();
		AnvilTile anvil = null;
		for (CustomTilemap t : Dungeon.level.customTiles) if (t instanceof AnvilTile) anvil = (AnvilTile) t;
		for (int c : PathFinder.NEIGHBOURS8) {
			if (Dungeon.level.passable[anvil.cell + c]) {
				walkTo( anvil.cell + c );
				break;
			}
		}
		tapCell( anvil.cell );
		WndAnvil wnd = find( Game.scene(), WndAnvil.class );
		assertNotNull( wnd );
		tap( wnd.tabs.get( 3 ) );
		// the third recipe of the materials page
		tap( find( rows( wnd ).get( 2 ), RedButton.class ) );
		assertNotNull( Dungeon.hero.belongings.getItem( RepairTool.class ) );
		assertNull( Dungeon.hero.belongings.getItem( IronChunk.class ) );
		assertNull( Dungeon.hero.belongings.getItem( WoodMaterial.class ) );
	}

	static ArrayList<WndAnvil.RecipeRow> rows( Group g ) {
		ArrayList<WndAnvil.RecipeRow> out = new ArrayList<>();
		for (Gizmo m : g.membersSnapshot()) {
			if (m instanceof WndAnvil.RecipeRow) out.add( (WndAnvil.RecipeRow) m );
			else if (m instanceof Group) out.addAll( rows( (Group) m ) );
		}
		return out;
	}

	// under the clear sky of the first forest floor, the fire row of the hero's stats shows the
	// weather's icon in its details
	@Test
	public void statDetailsShowTheWeathersIcon() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		takeStairs( Dungeon.level.exit() );
		WndHero.lastIdx = 0;
		tap( WndHeroTest.heroInfoButton() );
		WndHero wnd = find( Game.scene(), WndHero.class );
		tap( wnd.tabs.get( 1 ) );
		tap( find( WndHero.getPasteTab( wnd ), PasteStatWidgets.ElementResSlot.class ) );
		WndTitledMessage details = find( Game.scene(), WndTitledMessage.class );
		assertNotNull( details );
		assertNotNull( find( details, InlineIcon.class ) );
		WndHero.lastIdx = 0;
	}
}
