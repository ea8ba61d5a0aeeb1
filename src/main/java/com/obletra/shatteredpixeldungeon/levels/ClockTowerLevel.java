/*
 * Variant of CityLevel with its own colors, textures, music and tile text, each chosen by whether
 * the current depth is at most 12. It adds a library quest to the room list and turns off both the
 * Imp quest and the city smoke and flame emitters. Every tile text goes through key, which tries a
 * message for the current half before the plain one.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.subfloor.ClockTowerLibraryQuest;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.audio.Music;

import java.util.ArrayList;

public class ClockTowerLevel extends CityLevel {
	
	{
		color1 = 0x9a9aa8;
		color2 = 0xf4f0e8;
	}
	
	@Override
	public ArrayList<Room> initRooms() {
		ArrayList<Room> rooms = super.initRooms();
		// The quest may return a different list, so its result replaces rooms.
		rooms = ClockTowerLibraryQuest.spawn(rooms);
		return rooms;
	}

	@Override
	public void playLevelMusic() {
		if (Statistics.amuletObtained) {
			Music.INSTANCE.play("music/city_tense.ogg", true);
		} else {
			Music.INSTANCE.play("music/clocktower_1.ogg", true);
		}
	}

	// prefers the text for the upper or lower half, falling back to the plain key
	private String key( String key ) {
		String result = Messages.get(ClockTowerLevel.class,
				key + (upper() ? "_upper" : "_lower"));
		// Compares against the lookup's missing-text marker. At depth 13, for example,
		// "water_name_lower" is tried first, then "water_name" if that is absent.
		if (result.equals("!!!NO TEXT FOUND!!!")) {
			result = Messages.get(ClockTowerLevel.class, key);
		}
		return result;
	}

	@Override
	public boolean spawnImp() {
		return false;
	}

	@Override
	public boolean cityVisuals() {
		return false;
	}

	@Override
	public String tilesTex() {
		return upper() ? "fpd/png/clocktower_tiles/tiles_clocktower_upper.png"
				: "fpd/png/clocktower_tiles/tiles_clocktower_lower.png";
	}

	@Override
	public String waterTex() {
		return upper() ? "fpd/png/clocktower_tiles/water_clocktower_upper.png"
				: "fpd/png/clocktower_tiles/water_clocktower_lower.png";
	}

	/**
	 * Reads the global Dungeon.depth, not a value stored on this level: depth 12 counts as upper
	 * and depth 13 as lower.
	 */
	public static boolean upper() {
		return Dungeon.depth <= 12;
	}

	@Override
	public String tileName(int tile) {
		switch (tile) {
			case Terrain.WATER:
				return key("water_name");
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return key("statue_name");
			// region decoration tiles
			case 33:
			case 34:
				return key("region_deco_name");
			case Terrain.HIGH_GRASS:
				return key("high_grass_name");
			default:
				return super.tileName(tile);
		}
	}

	@Override
	public String tileDesc(int tile) {
		switch (tile) {
			case Terrain.ENTRANCE:
			case 37: // special entrance
				return key("entrance_desc");
			case Terrain.EXIT:
				return key("exit_desc");
			case Terrain.BOOKSHELF:
				return key("bookshelf_desc");
			case Terrain.WALL_DECO:
				return key("wall_deco_desc");
			case Terrain.EMPTY_DECO:
				return key("deco_desc");
			case Terrain.EMPTY_SP:
				return key("sp_desc");
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return key("statue_desc");
			// region decoration tiles
			case 33:
			case 34:
				return key("region_deco_desc");
			default:
				return super.tileDesc(tile);
		}
	}
}
