/*
 * Sets up sewer floors on top of RegularLevel's generation, which calls the methods here while
 * building. It rolls the room counts, paints water, grass and traps, and picks the trap set by
 * depth. The painter reads nTraps, trapClasses and trapChances from this class, so the last two
 * must stay index-aligned. It also picks the music and textures, and the sewer-only tile names and
 * descriptions, leaving other tiles to the parent.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.painters.RegularPainter;
import com.obletra.shatteredpixeldungeon.levels.traps.AlarmTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ConfusionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FlockTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.TeleportationTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ToxicTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.audio.Music;
import com.watabou.utils.Random;

/**
 * The sewers, the first floors of the main dungeon: small floors, wet and overgrown, with the
 * simplest traps. The forest floors build on them.
 */
public class SewerLevel extends RegularLevel {

	{
		color1 = 0x48763c;
		color2 = 0x59994a;
	}

	public static final String[] SEWER_TRACK_LIST = {"music/sewers_1.ogg", "music/sewers_2.ogg"};
	/**
	 * Index-matched to SEWER_TRACK_LIST: both tracks are equally likely.
	 */
	public static final float[] SEWER_TRACK_CHANCES = new float[]{1, 1};

	@Override
	public int standardRooms( boolean forceMax ) {
		if (forceMax) return 6;
		// 4 to 6 rooms, 5 most often
		return 4 + Random.chances( new float[]{ 1, 3, 1 } );
	}

	@Override
	public int specialRooms( boolean forceMax ) {
		if (forceMax) return 2;
		// 1 or 2 special rooms, 1 in four cases of five
		return 1 + Random.chances( new float[]{ 4, 1 } );
	}

	@Override
	public Painter painter() {
		// Runs during build, after create has rolled the feeling, so a WATER floor gets 0.85 water
		// instead of 0.30 and a GRASS floor 0.80 grass instead of 0.20.
		return new RegularPainter()
				.setWater( feeling == Feeling.WATER ? 0.85f : 0.30f, 5 )
				.setGrass( feeling == Feeling.GRASS ? 0.80f : 0.20f, 4 )
				.setTraps( nTraps(), trapClasses(), trapChances() );
	}

	@Override
	public void playLevelMusic() {
		// Once the amulet is taken, one fixed tense track loops in place of the random pick.
		if (Statistics.amuletObtained) {
			Music.INSTANCE.play( "music/sewers_tense.ogg", true );
		} else {
			Music.INSTANCE.playTracks( SEWER_TRACK_LIST, SEWER_TRACK_CHANCES, false );
		}
	}

	@Override
	public String tilesTex() {
		return "environment/tiles_sewers.png";
	}

	@Override
	public String waterTex() {
		return "environment/water0.png";
	}

	@Override
	public Class<?>[] trapClasses() {
		// the first floor has only the mildest trap
		if (Dungeon.depth == 1) {
			return new Class<?>[]{ WornDartTrap.class };
		}
		return new Class<?>[]{
				WornDartTrap.class, ToxicTrap.class, GrippingTrap.class,
				AlarmTrap.class, FlockTrap.class, ConfusionTrap.class,
				TeleportationTrap.class
		};
	}

	@Override
	public float[] trapChances() {
		if (Dungeon.depth == 1) {
			return new float[]{ 1 };
		}
		// Weights sum to 18 and match trapClasses by index: worn dart, toxic and gripping are 4/18
		// each, alarm and flock 2/18, confusion and teleportation 1/18.
		return new float[]{
				4, 4, 4,
				2, 2, 1,
				1
		};
	}

	@Override
	public String tileName( int tile ) {
		// Only water is renamed here; every other tile keeps the parent's name.
		switch (tile) {
			case Terrain.WATER:
				return Messages.get( SewerLevel.class, "water_name" );
			default:
				return super.tileName( tile );
		}
	}

	@Override
	public String tileDesc( int tile ) {
		switch (tile) {
			case Terrain.EMPTY_DECO:
				return Messages.get( SewerLevel.class, "empty_deco_desc" );
			case Terrain.BOOKSHELF:
				return Messages.get( SewerLevel.class, "bookshelf_desc" );
			default:
				return super.tileDesc( tile );
		}
	}
}
