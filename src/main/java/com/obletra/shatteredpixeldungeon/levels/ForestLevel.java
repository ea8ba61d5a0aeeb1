/*
 * Sewer-based level with forest textures, music and text that also runs the ForestRanger quest.
 * The quest adds its rooms during initRooms and spawns its mobs at roomEntrance before the regular
 * mobs. At depth 1 the trap classes and weights switch to a two-trap set. Both methods test the
 * same depth, so the two arrays stay paired.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.traps.AlarmTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ConfusionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FlockTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GatewayTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.SummoningTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.TeleportationTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ToxicTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.audio.Music;

import java.util.ArrayList;

public class ForestLevel extends SewerLevel {

	/**
	 * Both tracks are weighted equally by FOREST_TRACK_CHANCES.
	 */
	public static final String[] FOREST_TRACK_LIST = {"music/forest_1.ogg", "music/forest_2.ogg"};

	public static final float[] FOREST_TRACK_CHANCES = new float[]{1, 1};

	@Override
	public void createMobs() {
		ForestRanger.Quest.spawn(this, this.roomEntrance);
		super.createMobs();
	}

	@Override
	public ArrayList<Room> initRooms() {
		ArrayList<Room> rooms = super.initRooms();
		rooms = ForestRanger.Quest.initRooms(this, rooms);
		return rooms;
	}

	@Override
	public void playLevelMusic() {
		if (Statistics.amuletObtained) {
			// With the amulet, depth 1 loops the finale track and every other depth loops the
			// tense sewer track.
			if (Dungeon.depth == 1) {
				Music.INSTANCE.play("music/theme_finale.ogg", true);
			} else {
				Music.INSTANCE.play("music/sewers_tense.ogg", true);
			}
		} else {
			Music.INSTANCE.playTracks(FOREST_TRACK_LIST, FOREST_TRACK_CHANCES, false);
		}
	}

	@Override
	public String tilesTex() {
		return "environment/tiles_forest.png";
	}
	
	@Override
	public String waterTex() {
		return "environment/water_forest.png";
	}

	@Override
	public float[] trapChances() {
		if (Dungeon.depth == 1) {
			// Paired with WornDartTrap and GrippingTrap at 3:1, so worn darts are picked 75% of
			// the time.
			return new float[]{3, 1};
		}
		// Nine weights summing to 19: GrippingTrap and ToxicTrap each get 4/19, and the last four
		// traps get 1/19 each.
		return new float[]{
				4, 4, 3, 2,
				2, 1, 1, 1, 1
		};
	}

	@Override
	public Class<?>[] trapClasses() {
		if (Dungeon.depth == 1) {
			return new Class<?>[]{WornDartTrap.class, GrippingTrap.class};
		}
		return new Class<?>[]{
				GrippingTrap.class, ToxicTrap.class, WornDartTrap.class, AlarmTrap.class,
				FlockTrap.class, ConfusionTrap.class, SummoningTrap.class,
				TeleportationTrap.class, GatewayTrap.class
		};
	}

	@Override
	public String tileName( int tile ) {
		switch (tile) {
			case Terrain.WATER:
				return Messages.get(ForestLevel.class, "water_name");
			// region decoration tiles
			case 33:
			case 34:
				return Messages.get(ForestLevel.class, "region_deco_name");
			default:
				return super.tileName( tile );
		}
	}

	@Override
	public String tileDesc(int tile) {
		switch (tile) {
			case Terrain.BOOKSHELF:
				return Messages.get(ForestLevel.class, "bookshelf_desc");
			// region decoration tiles
			case 33:
			case 34:
				return Messages.get(ForestLevel.class, "region_deco_desc");
			case Terrain.EMPTY_DECO:
				return Messages.get(ForestLevel.class, "empty_deco_desc");
			default:
				return super.tileDesc(tile);
		}
	}
}
