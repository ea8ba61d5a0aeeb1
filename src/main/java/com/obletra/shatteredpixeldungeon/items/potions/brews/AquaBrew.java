package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

/**
 * A brew made to be thrown: it bursts into a flood that turns the cells around where it breaks
 * into water and puts out the fire there.
 */
public class AquaBrew extends Brew {

	{
		image = ItemSpriteSheet.BREW_AQUA;
	}

	@Override
	public void shatter( int cell ) {
		if (Dungeon.level.heroFOV[cell]) {
			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
			Sample.INSTANCE.play( "sounds/gas.mp3", 0.8f, 0.6f );
		}

		Blob fire = Dungeon.level.blobs.get( Fire.class );
		for (int offset : PathFinder.NEIGHBOURS9) {
			int c = cell + offset;
			if (c < 0 || c >= Dungeon.level.length() || Dungeon.level.solid[c]) continue;
			if (fire != null && fire.volume > 0) {
				fire.clear( c );
			}
			if (Dungeon.level.setCellToWater( false, c )) {
				GameScene.updateMap( c );
			}
			Splash.at( c, 0x3366FF, 5 );
		}
	}

	@Override
	public int value() {
		return 40 * quantity;
	}

	@Override
	public int energyVal() {
		return 8 * quantity;
	}
}
