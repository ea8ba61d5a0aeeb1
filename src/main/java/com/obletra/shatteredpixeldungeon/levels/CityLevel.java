/*
 * Defines a regular level type with its own room counts, trap weights, painter settings, music,
 * textures and tile text, plus the emitter classes for its wall effects. addVisuals and
 * addWallVisuals run the superclass version first. Then, when the cityVisuals hook allows, they
 * scan the map and attach a Smoke emitter to each WALL_DECO cell and a GreenFlame to each region
 * decoration cell. painter hands the parallel trapClasses and trapChances arrays to setTraps, so
 * the two arrays must keep the same length and order. Subclasses change behavior through the
 * cityVisuals and spawnImp hooks.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Imp;
import com.obletra.shatteredpixeldungeon.effects.particles.ElmoParticle;
import com.obletra.shatteredpixeldungeon.levels.painters.CityPainter;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.traps.BlazingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.CorrosionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.CursingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.DisarmingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.DisintegrationTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.DistortionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FlashingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FrostTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GatewayTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GeyserTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GuardianTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.PitfallTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.RockfallTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.StormTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.SummoningTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.WarpingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.WeakeningTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Music;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class CityLevel extends RegularLevel {

	/**
	 * Paired by index with CITY_TRACK_CHANCES. Each of the three tracks appears twice with a
	 * different weight, so both arrays must stay six entries long.
	 */
	public static final String[] CITY_TRACK_LIST = {"music/city_1.ogg", "music/city_2.ogg", "music/city_2.ogg",
			"music/city_1.ogg", "music/city_3.ogg", "music/city_3.ogg"};

	/**
	 * Weights for playTracks, one per CITY_TRACK_LIST entry in the same order.
	 */
	public static final float[] CITY_TRACK_CHANCES = new float[]{1, 1, 0.5f, 0.25f, 1, 0.5f};
	
	{
		color1 = 0x4b6636;
		color2 = 0xf2f2f2;
	}

	/**
	 * Public and static, so it works on any Level passed in, not only this one; each emitter is
	 * tied to a cell index.
	 */
	public static void addCityVisuals(Level level, Group visuals) {
		for (int i=0; i < level.length(); i++) {
			if (level.map[i] == Terrain.WALL_DECO) {
				visuals.add(new Smoke(i));
			}
		}
	}

	/**
	 * Looks for the region decoration tiles and puts a GreenFlame on each one, in the wall visuals
	 * group rather than the floor group.
	 */
	public static void addCityWallVisuals(Level level, Group visuals) {
		for (int i=0; i < level.length(); i++) {
			int tile = level.map[i];
			// region decoration tiles
			if (tile == 33 || tile == 34) {
				visuals.add(new GreenFlame(i));
			}
		}
	}

	/**
	 * Superclass visuals go first, city smoke is appended to the same visuals group, and that
	 * group is returned.
	 */
	@Override
	public Group addVisuals() {
		super.addVisuals();
		if (cityVisuals()) {
			addCityVisuals(this, visuals);
		}
		return visuals;
	}

	@Override
	public Group addWallVisuals() {
		super.addWallVisuals();
		if (cityVisuals()) {
			addCityWallVisuals(this, wallVisuals);
		}
		return wallVisuals;
	}

	/**
	 * Hook that defaults to true; ClockTowerLevel returns false, so neither add method attaches
	 * city emitters there.
	 */
	public boolean cityVisuals() {
		return true;
	}

	@Override
	public void createMobs() {
		// The Imp quest is spawned before the regular mobs; spawnImp lets a subclass skip it, as
		// ClockTowerLevel does.
		if (spawnImp()) {
			Imp.Quest.spawn(this);
		}
		super.createMobs();
	}

	@Override
	public Painter painter() {
		// A WATER feeling raises the water argument from 0.30 to 0.90, and a GRASS feeling raises
		// grass from 0.20 to 0.80.
		return new CityPainter()
				.setWater(feeling == Feeling.WATER ? 0.90f : 0.30f, 4)
				.setGrass(feeling == Feeling.GRASS ? 0.80f : 0.20f, 3)
				.setTraps(nTraps(), trapClasses(), trapChances());
	}

	@Override
	public void playLevelMusic() {
		// Once the amulet is obtained, one tense track loops; otherwise a track is drawn from the
		// weighted list.
		if (Statistics.amuletObtained) {
			Music.INSTANCE.play("music/city_tense.ogg", true);
		} else {
			Music.INSTANCE.playTracks(CITY_TRACK_LIST, CITY_TRACK_CHANCES, false);
		}
	}

	public boolean spawnImp() {
		return true;
	}

	@Override
	public int standardRooms(boolean forceMax) {
		// forceMax returns the top of the random range. Random.chances picks index 0, 1 or 2 with
		// weights 1:3:1, so the result is 6, 7 or 8, and 7 comes up three times out of five.
		if (forceMax) return 8;
		return 6 + Random.chances(new float[]{1, 3, 1});
	}
	
	@Override
	public int specialRooms(boolean forceMax) {
		// Index 0 or 1 with weights 2:1 gives 2 special rooms two thirds of the time and 3
		// otherwise; forceMax returns that maximum, 3.
		if (forceMax) return 3;
		return 2 + Random.chances(new float[]{2, 1});
	}
	
	@Override
	public String tilesTex() {
		return "environment/tiles_city.png";
	}
	
	@Override
	public String waterTex() {
		return "environment/water3.png";
	}
	
	/**
	 * Emitter bound to one cell that keeps pouring smoke particles while that cell is in the
	 * hero's field of view.
	 */
	public static class Smoke extends Emitter {
		
		private int pos;
		
		public static final Factory factory = new Factory() {
			
			@Override
			public void emit( Emitter emitter, int index, float x, float y ) {
				// Reuses a dead particle of this class when one is available and restarts it at
				// the emit point.
				SmokeParticle p = (SmokeParticle)emitter.recycle( SmokeParticle.class );
				p.reset( x, y );
			}
		};
		
		public Smoke( int pos ) {
			super();
			
			this.pos = pos;
			
			PointF p = DungeonTilemap.tileCenterToWorld( pos );
			// The 12x12 emit area spans 6 pixels either side of the tile center and starts 4
			// pixels above it.
			pos( p.x - 6, p.y - 4, 12, 12 );
			
			// Starts continuous emission at one particle every 0.2 seconds.
			pour( factory, 0.2f );
		}
		
		@Override
		public void update() {
			// The bounds check guards against a cell index past the current level's heroFOV array.
			// While hidden, super.update is skipped, so emission and the existing particles pause.
			visible = (pos < Dungeon.level.heroFOV.length && Dungeon.level.heroFOV[pos]);
			if (visible){
				super.update();
			}
		}
	}
	
	/**
	 * Black particle that drifts upward with a small sideways spread, fading in and then out while
	 * growing over a 2-second life.
	 */
	public static final class SmokeParticle extends PixelParticle {
		
		public SmokeParticle() {
			super();
			
			color( 0 );
			
			// Velocity is chosen once per instance and reset does not change it, so a recycled
			// particle keeps the drift it was built with; negative y moves it up.
			speed.set( Random.Float( -2, +4 ), -Random.Float( 3, 6 ) );
		}
		
		public void reset( float x, float y ) {
			revive();
			
			this.x = x;
			this.y = y;
			
			// Both are set to 2, so left / lifespan starts at 1 and falls to 0.
			left = lifespan = 2f;
		}
		
		@Override
		public void update() {
			super.update();
			
			float p = left / lifespan;
			// For example, at p = 0.9 alpha is 0.1 and rises to 0.2 at p = 0.8, where the second
			// branch also gives 0.8 × 0.25 = 0.2, so the curve is continuous before it falls to 0.
			// Size grows from 3 at birth to 6 at death.
			am = p > 0.8f ? 1 - p : p * 0.25f;
			size( 6 - p * 3 );
		}
	}
	
	/**
	 * Same visibility rule as Smoke, but placed at the raised tile center with a 4x4 area and one
	 * particle every 0.1 seconds.
	 */
	public static class GreenFlame extends Emitter {

		private int pos;

		public static final Factory factory = new Factory(){

			@Override
			public void emit(Emitter emitter, int index, float x, float y ) {
				GreenFlameParticle p = (GreenFlameParticle)emitter.recycle( GreenFlameParticle.class );
				p.reset( x, y );
			}

			// Unlike Smoke's factory, this one reports light mode for its particles.
			@Override
			public boolean lightMode() {
				return true;
			}
		};

		public GreenFlame(int pos ) {
			super();

			this.pos = pos;

			PointF p = DungeonTilemap.raisedTileCenterToWorld( pos );
			pos( p.x - 2, p.y - 5, 4, 4 );

			pour( factory, 0.1f );
		}

		@Override
		public void update() {
			visible = (pos < Dungeon.level.heroFOV.length && Dungeon.level.heroFOV[pos]);
			if (visible){
				super.update();
			}
		}
	}

	public static class GreenFlameParticle extends ElmoParticle {

		public GreenFlameParticle() {
			super();

			// Adds a constant upward acceleration on top of ElmoParticle's own behavior.
			acc.set(0, -40);
		}
	}

	/**
	 * Order must match trapChances index by index: 17 classes and 17 weights.
	 */
	public Class<?>[] trapClasses() {
		return new Class[]{
				FrostTrap.class, StormTrap.class, CorrosionTrap.class,
				BlazingTrap.class, DisintegrationTrap.class, RockfallTrap.class,
				FlashingTrap.class, GuardianTrap.class, WeakeningTrap.class,
				DisarmingTrap.class, SummoningTrap.class, WarpingTrap.class,
				CursingTrap.class, PitfallTrap.class, DistortionTrap.class,
				GatewayTrap.class, GeyserTrap.class
		};
	}

	/**
	 * The weights total 36. Each of the first five traps, FrostTrap through DisintegrationTrap,
	 * gets 4/36, the next four get 2/36 and the last eight get 1/36 each.
	 */
	public float[] trapChances() {
		return new float[]{
				4, 4, 4, 4, 4,
				2, 2, 2, 2,
				1, 1, 1, 1,
				1, 1, 1, 1
		};
	}

	@Override
	public String tileName( int tile ) {
		switch (tile) {
			case Terrain.WATER:
				return Messages.get(CityLevel.class, "water_name");
			case Terrain.HIGH_GRASS:
				return Messages.get(CityLevel.class, "high_grass_name");
			// region decoration tiles
			case 33:
			case 34:
				return Messages.get(CityLevel.class, "region_deco_name");
			default:
				return super.tileName( tile );
		}
	}

	@Override
	public String tileDesc(int tile) {
		switch (tile) {
			case Terrain.ENTRANCE:
			case 37: // special entrance
				return Messages.get(CityLevel.class, "entrance_desc");
			case Terrain.EXIT:
				return Messages.get(CityLevel.class, "exit_desc");
			case Terrain.BOOKSHELF:
				return Messages.get(CityLevel.class, "bookshelf_desc");
			case Terrain.WALL_DECO:
			case Terrain.EMPTY_DECO:
				return Messages.get(CityLevel.class, "deco_desc");
			case Terrain.EMPTY_SP:
				return Messages.get(CityLevel.class, "sp_desc");
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return  Messages.get(CityLevel.class, "statue_desc");
			// region decoration tiles
			case 33:
			case 34:
				return Messages.get(CityLevel.class, "region_deco_desc");
			default:
				return super.tileDesc(tile);
		}
	}
}
