/*
 * doRead walks every cell of the current level. Each discoverable cell is marked mapped, and
 * secret ones among them are discovered. A secret in the hero's view gets a light burst and sets
 * noticed, which decides whether the secret sound plays. The fog is redrawn once after the scan,
 * then logging, identify and readAnimation follow.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * Maps the whole floor for the reader and reveals every secret on it.
 */
public class ScrollOfMagicMapping extends Scroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_MAGICMAP;
	}

	@Override
	public void doRead() {

		Level level = Dungeon.level;
		boolean noticed = false;

		for (int i = 0; i < level.length(); i++) {
			// Cells that are not discoverable stay unmapped, and any secret on them stays hidden.
			if (level.discoverable[i]) {
				level.mapped[i] = true;
				if (level.secret[i]) {
					level.discover( i );
					// Secrets out of view are revealed without the sparkle and do not count toward
					// noticed.
					if (level.heroFOV[i]) {
						CellEmitter.get( i ).start( Speck.factory( Speck.LIGHT ), 0.05f, 4 );
						noticed = true;
					}
				}
			}
		}
		// The fog is refreshed after the loop so the newly mapped cells show at once.
		GameScene.updateFog();

		GLog.i( Messages.get( this, "layout" ) );
		if (noticed) {
			Sample.INSTANCE.play( "sounds/secret.mp3" );
		}

		Sample.INSTANCE.play( "sounds/teleport.mp3" );

		identify();

		readAnimation();
	}

	@Override
	public int value() {
		return isKnown() ? 40 * quantity : super.value();
	}
}
