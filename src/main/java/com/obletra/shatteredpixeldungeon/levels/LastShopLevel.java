package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.levels.painters.CityPainter;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;

/**
 * The quiet floor before the depths: a few city rooms, no monsters, no traps and no special
 * rooms, where the hero can catch breath.
 */
public class LastShopLevel extends RegularLevel {

	{
		color1 = 0x4b6636;
		color2 = 0xf2f2f2;
	}

	@Override
	public int standardRooms( boolean forceMax ) {
		return 3;
	}

	@Override
	public int specialRooms( boolean forceMax ) {
		return 0;
	}

	@Override
	public Painter painter() {
		return new CityPainter()
				.setWater( 0.10f, 4 )
				.setGrass( 0.10f, 3 );
	}

	@Override
	protected void createMobs() {
		//none
	}

	@Override
	public int mobLimit() {
		return 0;
	}

	@Override
	public String tilesTex() {
		return "environment/tiles_city.png";
	}

	@Override
	public String waterTex() {
		return "environment/water3.png";
	}
}
