package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.DanmakuMerchant;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.GunMerchant;
import com.obletra.shatteredpixeldungeon.levels.painters.CityPainter;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;

/**
 * The quiet floor before the depths: a few city rooms, no monsters, no traps and no special
 * rooms, where the hero can catch breath and trade with the gun and the danmaku merchant.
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
		// no monsters: only the two sellers, standing in its rooms
		for (Mob seller : new Mob[]{ new GunMerchant(), new DanmakuMerchant() }) {
			seller.pos = randomRespawnCell( seller );
			mobs.add( seller );
		}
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
