package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.EiffelZoneFX;
import com.obletra.shatteredpixeldungeon.effects.EmoIcon;
import com.obletra.shatteredpixeldungeon.effects.GravityWaveTerrainPass;
import com.obletra.shatteredpixeldungeon.effects.MissileWaterWake;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuCircuitPreview;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuDeckUI;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuPreviewToggle;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBake;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaBodyVisual;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaHuskVisual;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTerrainTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.tiles.FogOfWar;
import com.obletra.shatteredpixeldungeon.tiles.TerrainFeaturesTilemap;
import com.obletra.shatteredpixeldungeon.ui.StatusPane;
import com.obletra.shatteredpixeldungeon.ui.CharHealthIndicator;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndInfoItem;
import com.obletra.shatteredpixeldungeon.windows.WndInfoMob;
import com.obletra.shatteredpixeldungeon.windows.WndInfoTrap;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Visual;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The scene of play: the level's layers (terrain, custom tiles, heaps, mobs, gases, fog, the
 * fork's weather and overlay layers), the hero, the cell selector and windows. While it exists it
 * runs the actor queue every frame.
 */
public class GameScene extends PixelScene {

	public static GameScene scene;

	// The level tilemap; turns screen points into cells.
	public DungeonTilemap tiles;
	private TerrainFeaturesTilemap terrainFeatures;
	private FogOfWar fog;
	private HeroSprite hero;

	private Group terrain;
	private Group customTiles;
	private Group terrainVisuals;
	private Group levelVisuals;
	private Group weatherGround;
	private Group terrainOverlay;
	private Group customVisualsBehind;
	private Group ripples;
	private Group heaps;
	private Group mobs;
	private Group floorEmitters;
	private Group floorEffects;
	private Group walls;
	private Group wallVisuals;
	private Group customWalls;
	private Group customVisualsAbove;
	private Group emitters;
	private Group effects;
	private Group gases;
	private Group spells;
	private Group statuses;
	private Group emoicons;
	private Group healthIndicators;
	private StatusPane status;
	private Group atmosphere;
	private Group overFog;

	private MissileWaterWake waterWake;

	// Shows of the Eiffel tower areas, kept in step with GameHooks.activeEiffelTowers.
	private final ArrayList<EiffelZoneFX> eiffelZones = new ArrayList<>();
	private final ArrayList<GameHooks.EiffelTowerRect> eiffelRects = new ArrayList<>();

	// The terrain pass of an active gravity wave, if any.
	private static GravityWaveTerrainPass gravityWavePass;

	public static CellSelector cellSelector;

	// Set when the on-screen tags must be laid out again.
	public static boolean updateTags = false;

	// Buffs whose interface element waits for the scene to exist.
	public static final ArrayList<SpecialWeaponBuffs> deferredUIElements = new ArrayList<>();

	// What a tap on a cell does when nothing else is asked: the hero acts on the cell.
	public static final CellSelector.Listener defaultCellListener = new CellSelector.Listener() {
		@Override
		public void onSelect( Integer cell ) {
			if (cell != null && Dungeon.hero.handle( cell )) {
				Dungeon.hero.next();
			}
		}
		@Override
		public String prompt() {
			return null;
		}
	};

	@Override
	public void create() {

		super.create();

		scene = this;

		Dungeon.level.playLevelMusic();

		// made first: sprites linked below put their health bars and icons into these
		emitters = new Group();
		effects = new Group();
		healthIndicators = new Group();
		emoicons = new Group();

		terrain = new Group();
		add( terrain );

		tiles = new DungeonTerrainTilemap();
		terrain.add( tiles );

		// a jungle floor's ground is baked: its base layer lies under the features, the door
		// canopy and the canopy over the mobs
		JungleBake bake = JungleBake.active() ? JungleBake.create( Dungeon.level ) : null;
		if (bake != null) terrain.add( bake.layer( 0 ) );

		terrainFeatures = new TerrainFeaturesTilemap( Dungeon.level.plants, Dungeon.level.traps );
		terrain.add( terrainFeatures );

		customTiles = new Group();
		terrain.add( customTiles );
		for (CustomTilemap visual : Dungeon.level.customTiles){
			addCustomTile( visual );
		}

		terrainVisuals = new Group();
		add( terrainVisuals );

		levelVisuals = Dungeon.level.addVisuals();
		add( levelVisuals );

		weatherGround = new Group();
		add( weatherGround );

		terrainOverlay = new Group();
		add( terrainOverlay );

		customVisualsBehind = new Group();
		add( customVisualsBehind );

		ripples = new Group();
		add( ripples );

		waterWake = new MissileWaterWake();
		add( waterWake );

		floorEmitters = new Group();
		add( floorEmitters );

		floorEffects = new Group();
		add( floorEffects );

		// a magnetic collapse captures the scene once its background has been drawn
		add( new Gizmo(){
			@Override
			public void draw() {
				com.obletra.shatteredpixeldungeon.effects.MagneticCollapseEffect.afterBackground( camera() );
			}
		} );

		heaps = new Group();
		add( heaps );
		for (Heap heap : Dungeon.level.heaps.valueList()) {
			addHeapSprite( heap );
		}

		// the mud anaconda's shed husk lies under the mobs, its body is drawn over them
		add( new AnacondaHuskVisual() );

		// the chars' shadows lie under all of their sprites
		add( new Gizmo(){
			@Override
			public void draw() {
				for (Char ch : Actor.chars()) if (ch.sprite != null) ch.sprite.drawShadowOnly( 0x99000000L );
			}
		} );

		mobs = new Group();
		add( mobs );

		hero = new HeroSprite();
		hero.place( Dungeon.hero.pos );
		mobs.add( hero );

		for (Mob mob : Dungeon.level.mobs) {
			addMobSprite( mob );
		}
		add( new AnacondaBodyVisual() );

		walls = new Group();
		add( walls );
		if (bake != null) {
			walls.add( bake.layer( 1 ) );
			walls.add( bake.layer( 2 ) );
		}

		wallVisuals = Dungeon.level.addWallVisuals();
		add( wallVisuals );

		customWalls = new Group();
		add( customWalls );
		for (CustomTilemap visual : Dungeon.level.customWalls){
			addCustomWall( visual );
		}

		customVisualsAbove = new Group();
		add( customVisualsAbove );

		gases = new Group();
		add( gases );
		for (Blob blob : Dungeon.level.blobs.values()) {
			addBlobSprite( blob );
		}

		fog = new FogOfWar( Dungeon.level.width(), Dungeon.level.height() );
		add( fog );

		overFog = new Group();
		add( overFog );

		atmosphere = new Group();
		add( atmosphere );

		add( emitters );
		add( effects );

		spells = new Group();
		add( spells );

		// the path the next danmaku card would take, while the preview setting is on
		add( new DanmakuCircuitPreview() );
		// the aim of the next danmaku shot, once the hero holding a pact has stood still a moment
		add( new com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx.DanmakuDirectionLine() );
		// the firearm's spread cone and reticle, while the hero aims
		add( new com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming.AimingLines() );

		statuses = new Group();
		add( statuses );

		add( healthIndicators );
		add( emoicons );

		cellSelector = new CellSelector( tiles );
		cellSelector.listener = defaultCellListener;
		add( cellSelector );

		// the hero's health, experience and buffs, at the top of the screen
		status = new StatusPane( false );
		status.camera = uiCamera;
		status.setRect( 0, 0, uiCamera.width, 0 );
		add( status );
		// wait, search, the backpack and the quick slots, at the bottom of the screen
		com.obletra.shatteredpixeldungeon.ui.Toolbar toolbar = new com.obletra.shatteredpixeldungeon.ui.Toolbar();
		toolbar.camera = uiCamera;
		toolbar.setPos( 0, uiCamera.height - toolbar.height() );
		add( toolbar );
		com.obletra.shatteredpixeldungeon.ui.ActionIndicator.refresh();
		com.obletra.shatteredpixeldungeon.ui.AttackIndicator.updateState();
		// the firearm button shows itself while a firearm is equipped and an enemy is in view
		com.obletra.shatteredpixeldungeon.ui.FirearmIndicator firearmTag = new com.obletra.shatteredpixeldungeon.ui.FirearmIndicator();
		firearmTag.camera = uiCamera;
		firearmTag.setPos( uiCamera.width - firearmTag.width(), 116 );
		add( firearmTag );
		// the danmaku pact's tag shows itself while the hero holds a pact
		DanmakuDeckUI deckTag = new DanmakuDeckUI();
		deckTag.camera = uiCamera;
		deckTag.setPos( uiCamera.width - deckTag.width(), firearmTag.bottom() + 2 );
		add( deckTag );
		DanmakuPreviewToggle previewTag = new DanmakuPreviewToggle();
		previewTag.camera = uiCamera;
		previewTag.setPos( deckTag.left() - previewTag.width() - 2, deckTag.top() );
		add( previewTag );

		// the boss's health, under the status pane while a boss is assigned
		com.obletra.shatteredpixeldungeon.ui.BossHealthBar bossBar = new com.obletra.shatteredpixeldungeon.ui.BossHealthBar();
		bossBar.camera = uiCamera;
		bossBar.setRect( (uiCamera.width - 80) / 2f, status.bottom() + 2, 80, 3 );
		add( bossBar );

		// the camera starts on the hero; his sprite's place() made it follow him
		Camera.main.snapTo( hero.center() );

		for (SpecialWeaponBuffs b : deferredUIElements.toArray(new SpecialWeaponBuffs[0])) {
			addUIElementFromBuff( b );
		}
		// the trinkets' button went with the last scene
		com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket.updateTrinketUI();

		WeatherManager.onSceneCreated( this );

		Dungeon.observe();
	}

	// the back key cancels what is pending, else opens the game menu
	@Override
	protected void onBackPressed() {
		if (!cancel()) {
			show( new com.obletra.shatteredpixeldungeon.windows.WndGame() );
		}
	}

	@Override
	public void destroy() {

		WeatherManager.onSceneDestroy();
		JungleBake.destroyCurrent();

		scene = null;
		cellSelector = null;

		super.destroy();
	}

	@Override
	public synchronized void update() {
		if (Dungeon.hero == null || scene == null) {
			return;
		}

		super.update();

		syncEiffelZones();

		WeatherManager.update( Game.elapsed );

		// the actor queue goes on until an actor waits for an animation or the player
		Actor.process();

		cellSelector.enable( Dungeon.hero.ready );
	}

	// Keeps one zone show per Eiffel tower area.
	private void syncEiffelZones(){
		ArrayList<GameHooks.EiffelTowerRect> now;
		synchronized (GameHooks.activeEiffelTowers) {
			now = new ArrayList<>( GameHooks.activeEiffelTowers );
		}
		for (int i = eiffelRects.size() - 1; i >= 0; i--) {
			if (!now.contains( eiffelRects.get(i) )) {
				eiffelZones.remove( i ).killAndErase();
				eiffelRects.remove( i );
			}
		}
		for (GameHooks.EiffelTowerRect rect : now) {
			if (!eiffelRects.contains( rect )) {
				EiffelZoneFX zone = new EiffelZoneFX( rect, false );
				eiffelRects.add( rect );
				eiffelZones.add( zone );
				floorEffects.add( zone );
			}
		}
	}

	// *** Adding things ***

	private void addHeapSprite( Heap heap ) {
		ItemSprite sprite = heap.sprite = (ItemSprite)heaps.recycle( ItemSprite.class );
		sprite.revive();
		sprite.link( heap );
		heaps.add( sprite );
	}

	private void addBlobSprite( final Blob gas ) {
		if (gas.emitter == null) {
			gases.add( new BlobEmitter( gas ) );
		}
	}

	private void addMobSprite( Mob mob ) {
		CharSprite sprite = mob.sprite();
		sprite.visible = Dungeon.level.heroFOV[mob.pos];
		mobs.add( sprite );
		sprite.link( mob );
	}

	private void addCustomTile( CustomTilemap visual ){
		customTiles.add( visual.create() );
		if (visual instanceof com.obletra.shatteredpixeldungeon.levels.newfeatures.OrchardLighting) {
			customTiles.add( ((com.obletra.shatteredpixeldungeon.levels.newfeatures.OrchardLighting) visual).createEffect() );
		}
	}

	public void addCustomWall( CustomTilemap visual ){
		customWalls.add( visual.create() );
	}

	private synchronized void prompt( String text ) {
		// the prompt of a cell selection is shown in the game log
		if (text != null) com.obletra.shatteredpixeldungeon.utils.GLog.i( text );
	}

	// *** Statics ***

	public static void add( Heap heap ) {
		if (scene != null) {
			scene.addHeapSprite( heap );
		}
	}

	public static void add( Blob gas ) {
		Actor.add( gas );
		if (scene != null) {
			scene.addBlobSprite( gas );
		}
	}

	public static void add( Mob mob ) {
		Dungeon.level.mobs.add( mob );
		if (scene != null) {
			scene.addMobSprite( mob );
		}
		Actor.add( mob );
	}

	public static void add( Mob mob, float delay ) {
		Dungeon.level.mobs.add( mob );
		if (scene != null) {
			scene.addMobSprite( mob );
		}
		Actor.addDelayed( mob, delay );
	}

	// Adds a mob's sprite without adding the mob to the level.
	public static void addSprite( Mob mob ){
		if (scene != null) {
			scene.addMobSprite( mob );
		}
	}

	// Puts a custom tile (or, with wall, a custom wall) of the level on screen.
	public static void add( CustomTilemap t, boolean wall ){
		if (scene == null) return;
		if (wall){
			scene.addCustomWall( t );
		} else {
			scene.addCustomTile( t );
		}
	}

	public static void add( EmoIcon icon ) {
		if (scene != null) scene.emoicons.add( icon );
	}

	public static void add( CharHealthIndicator indicator ){
		if (scene != null) scene.healthIndicators.add( indicator );
	}

	public static void effect( Gizmo effect ) {
		if (scene != null) scene.effects.add( effect );
	}

	public static void effectGroup( Group effect ) {
		if (scene != null) scene.effects.add( effect );
	}

	public static void floorEffect( Gizmo effect ) {
		if (scene != null) scene.floorEffects.add( effect );
	}

	// A fresh emitter in the effects layer; without a scene, a loose one that is never shown.
	public static Emitter emitter() {
		if (scene != null) {
			Emitter emitter = (Emitter)scene.emitters.recycle( Emitter.class );
			emitter.revive();
			return emitter;
		} else {
			return new Emitter();
		}
	}

	// A pale gleam on the water of the cell that fades out and then goes away.
	public static void ripple( int pos ) {
		if (scene != null) {
			PointF p = DungeonTilemap.tileToWorld( pos );
			Visual ripple = new com.watabou.noosa.ColorBlock( DungeonTilemap.SIZE, DungeonTilemap.SIZE, 0x66FFFFFF );
			ripple.point( p );
			scene.ripples.add( ripple );
			com.watabou.noosa.tweeners.AlphaTweener fade = new com.watabou.noosa.tweeners.AlphaTweener( ripple, 0, 0.5f );
			fade.listener = tweener -> ripple.killAndErase();
			scene.ripples.add( fade );
		}
	}

	// A water wake behind a missile at (x, y) flying with velocity (vx, vy).
	public static void missileWaterWake( float x, float y, float vx, float vy, boolean floaterOnly, boolean diver ){
		if (scene != null && scene.waterWake != null) {
			scene.waterWake.addWake( x, y, vx, vy, floaterOnly, diver );
		}
	}

	// *** The fork's layers ***

	public static void addTerrainVisual( Gizmo visual ){
		if (scene != null) scene.terrainVisuals.add( visual );
	}

	public static void addTerrainOverlayVisual( Gizmo visual ){
		if (scene != null) scene.terrainOverlay.add( visual );
	}

	public static void addWeatherGroundVisual( Gizmo visual ){
		if (scene != null) scene.weatherGround.add( visual );
	}

	public static void addWallVisual( Gizmo visual ){
		if (scene != null) scene.walls.add( visual );
	}

	public static void addOverFogVisual( Gizmo visual ){
		if (scene != null) scene.overFog.add( visual );
	}

	public static void addAtmosphereVisual( Gizmo visual ){
		if (scene != null) scene.atmosphere.add( visual );
	}

	// Moves a custom visual to the layer in front of (above) or behind the mobs.
	public static void updateCustomVisualLayer( Gizmo visual, boolean above ){
		if (scene == null || visual == null) return;
		if (visual.parent != null) visual.parent.remove( visual );
		if (above) {
			scene.customVisualsAbove.add( visual );
		} else {
			scene.customVisualsBehind.add( visual );
		}
	}

	public static void setGravityWavePass( GravityWaveTerrainPass pass ){
		gravityWavePass = pass;
	}

	public static GravityWaveTerrainPass getGravityWavePass(){
		return gravityWavePass;
	}

	public static void clearGravityWavePass(){
		gravityWavePass = null;
	}

	// Clears the pass only if it is the given one.
	public static void clearGravityWavePass( GravityWaveTerrainPass pass ){
		if (gravityWavePass == pass) gravityWavePass = null;
	}

	// A step of the hero inside an Eiffel tower area.
	public static void eiffelStep( int from, int to ){
		if (scene == null) return;
		for (EiffelZoneFX zone : scene.eiffelZones) {
			zone.step( from, to );
		}
	}

	// The status pane's portrait shows the hero's present look (a disguise).
	public static void updateAvatar(){
		if (scene != null && scene.status != null) scene.status.updateAvatar();
	}

	// Shows the interface element of a special-weapon buff, now or once the scene exists.
	public static void addUIElementFromBuff( SpecialWeaponBuffs buff ){
		if (scene != null) {
			deferredUIElements.remove( buff );
			SpecialWeaponBuffs.updateWeaponBuffUI();
		} else if (!deferredUIElements.contains( buff )) {
			deferredUIElements.add( buff );
		}
	}

	// *** Map and fog ***

	public static void updateMap() {
		if (scene != null && scene.tiles != null) {
			scene.tiles.updateMap();
			scene.terrainFeatures.updateMap();
			JungleBake.onTerrainChanged( -1 );
		}
	}

	public static void updateMap( int cell ) {
		if (scene != null && scene.tiles != null) {
			scene.tiles.updateMapCell( cell );
			scene.terrainFeatures.updateMapCell( cell );
			JungleBake.onTerrainChanged( cell );
		}
	}

	// a seed just planted on the cell grows into its plant
	public static void plantSeed( int cell ) {
		if (scene != null && scene.terrainFeatures != null) {
			scene.terrainFeatures.growPlant( cell );
		}
	}

	public static void updateFog(){
		if (scene != null && scene.fog != null) {
			scene.fog.updateFog();
		}
		if (scene != null) {
			for (Gizmo g : scene.mobs.membersSnapshot()) {
				if (g instanceof CharSprite && ((CharSprite) g).ch != null && ((CharSprite) g).ch != Dungeon.hero) {
					CharSprite s = (CharSprite) g;
					s.visible = s.ch.pos >= 0 && s.ch.pos < Dungeon.level.length() && Dungeon.level.heroFOV[s.ch.pos];
				}
			}
		}
	}

	// Updates the fog of an area of the map.
	public static void updateFog( int x, int y, int w, int h ){
		if (scene != null && scene.fog != null) {
			scene.fog.updateFogArea( x, y, w, h );
		}
	}

	// Puts the mob sprites in drawing order: the ones lower on the map in front.
	public static void sortMobSprites(){
		if (scene == null) return;
		ArrayList<Gizmo> sprites = scene.mobs.membersSnapshot();
		ArrayList<CharSprite> ordered = new ArrayList<>();
		for (Gizmo g : sprites) {
			if (g instanceof CharSprite) ordered.add( (CharSprite) g );
		}
		Collections.sort( ordered, (a, b) -> Float.compare( a.y + a.height(), b.y + b.height() ) );
		for (CharSprite s : ordered) {
			scene.mobs.bringToFront( s );
		}
	}

	// *** Flashes and notices ***

	public static void flash( int color ) {
		flash( color, true );
	}

	// A full-screen flash of the colour that fades out in a moment; lightmode adds light instead
	// of covering.
	public static void flash( int color, boolean lightmode ) {
		if (scene != null) {
			fadeOut( new com.watabou.noosa.ColorBlock( uiCamera.width, uiCamera.height, color ), uiCamera, 0.5f );
		}
	}

	// Adds a visual that fades out over time and then goes away.
	private static void fadeOut( Visual v, Camera camera, float time ){
		v.camera = camera;
		scene.add( v );
		com.watabou.noosa.tweeners.AlphaTweener fade = new com.watabou.noosa.tweeners.AlphaTweener( v, 0, time );
		fade.listener = tweener -> v.killAndErase();
		scene.add( fade );
	}

	public static void bossSlain() {
		if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
			com.obletra.shatteredpixeldungeon.utils.GLog.h( com.obletra.shatteredpixeldungeon.messages.Messages.get( GameScene.class, "boss_slain" ) );
		}
	}

	// An item the hero picked up at pos: its sprite shows at the cell and fades away.
	public static void pickUp( Item item, int pos ) {
		if (scene != null) {
			ItemSprite sprite = new ItemSprite( item );
			PointF p = DungeonTilemap.tileToWorld( pos );
			sprite.x = p.x;
			sprite.y = p.y;
			fadeOut( sprite, Camera.main, 0.3f );
		}
	}

	// *** Windows and selection ***

	public static void show( Window wnd ) {
		if (scene != null) {
			cancel();
			scene.addToFront( wnd );
		}
	}

	// Whether a window is open.
	public static boolean showingWindow(){
		if (scene == null) return false;
		for (Gizmo g : scene.membersSnapshot()) {
			if (g instanceof Window && g.exists) return true;
		}
		return false;
	}

	// Whether a screen point lies over an interface element rather than the level.
	public static boolean isOverUI( PointF screen ){
		if (scene == null) return false;
		PointF p = uiCamera.screenToCamera( (int) screen.x, (int) screen.y );
		for (Gizmo g : scene.membersSnapshot()) {
			if (g instanceof Component && g.camera() == uiCamera && g.visible
					&& ((Component) g).inside( p.x, p.y )) {
				return true;
			}
		}
		return false;
	}

	// Opens the description of what the hero sees on a cell: a mob, else a heap, else a known trap,
	// else a plant, else the custom tile or the terrain there.
	public static void examineCell( int cell ) {
		if (!Dungeon.level.heroFOV[cell]) return;
		Char ch = Actor.findChar( cell );
		Heap heap = Dungeon.level.heaps.get( cell );
		Trap trap = Dungeon.level.traps.get( cell );
		if (ch instanceof Mob) {
			show( new WndInfoMob( (Mob) ch ) );
		} else if (heap != null) {
			show( new WndInfoItem( heap ) );
		} else if (trap != null && trap.visible) {
			show( new WndInfoTrap( trap ) );
		} else if (Dungeon.level.plants.get( cell ) != null) {
			com.obletra.shatteredpixeldungeon.plants.Plant plant = Dungeon.level.plants.get( cell );
			show( new WndTitledMessage( TerrainFeaturesTilemap.getPlantVisual( plant ),
					com.obletra.shatteredpixeldungeon.messages.Messages.titleCase( plant.name() ), plant.desc() ) );
		} else {
			showCellInfo( cell );
		}
	}

	// The name and description of a cell: a custom tile's own where it gives them, else the
	// level's for its terrain.
	private static void showCellInfo( int cell ) {
		int tile = Dungeon.level.map[cell];
		String name = Dungeon.level.tileName( tile );
		String desc = Dungeon.level.tileDesc( tile );
		// on a baked jungle floor the cell's own look is its icon
		com.watabou.noosa.Image icon = JungleBake.current() != null ? JungleBake.current().cellIcon( cell, -1 ) : null;
		ArrayList<CustomTilemap> custom = new ArrayList<>( Dungeon.level.customTiles );
		custom.addAll( Dungeon.level.customWalls );
		int x = cell % Dungeon.level.width(), y = cell / Dungeon.level.width();
		for (CustomTilemap t : custom) {
			if (x >= t.tileX && x < t.tileX + t.tileW && y >= t.tileY && y < t.tileY + t.tileH
					&& t.name( x - t.tileX, y - t.tileY ) != null) {
				name = t.name( x - t.tileX, y - t.tileY );
				desc = t.desc( x - t.tileX, y - t.tileY );
				icon = t.image( x - t.tileX, y - t.tileY );
			}
		}
		show( new WndTitledMessage( icon, com.obletra.shatteredpixeldungeon.messages.Messages.titleCase( name ), desc ) );
	}

	public static void selectCell( CellSelector.Listener listener ) {
		if (cellSelector == null) return;
		if (cellSelector.listener != null && cellSelector.listener != defaultCellListener){
			cellSelector.resetKeyHold();
			cellSelector.cancel();
		}
		cellSelector.listener = listener;
		if (scene != null) {
			scene.prompt( listener.prompt() );
		}
	}

	// Asks for an item of the hero's bags.
	public static void selectItem( WndBag.ItemSelector listener ) {
		cancel();
		show( new WndBag( Dungeon.hero.belongings.backpack, listener ) );
	}

	private static boolean cancelCellSelector() {
		if (cellSelector != null && cellSelector.listener != null && cellSelector.listener != defaultCellListener) {
			cellSelector.resetKeyHold();
			cellSelector.cancel();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cancels what is pending: the hero's action, or a cell selection. Returns true if something
	 * was cancelled.
	 */
	public static boolean cancel() {
		if (Dungeon.hero != null && (Dungeon.hero.curAction != null || Dungeon.hero.resting)) {

			Dungeon.hero.curAction = null;
			Dungeon.hero.resting = false;
			return true;

		} else {

			return cancelCellSelector();

		}
	}

	// The cell selection is over: the taps go back to moving the hero.
	public static void ready() {
		selectCell( defaultCellListener );
	}
}
