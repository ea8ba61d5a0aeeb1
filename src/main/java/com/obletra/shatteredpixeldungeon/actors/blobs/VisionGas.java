/*
 * Gas that is always drawn and, after each spreading turn, refreshes what the hero can see and
 * redraws the fog over the area the gas covered before that turn. The volume and area are captured
 * before super.act so the vision work can be skipped when the gas was absent and still is, and so
 * cells the gas has just left get repainted too.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;
import com.watabou.utils.Rect;

public class VisionGas extends Blob {

	{
		alwaysVisible = true;
	}

	@Override
	public boolean act( ) {
		boolean wasThere = volume>0;
		// The area is copied because super.act may change it; null means the gas covered nothing.
		Rect oldArea = area.isEmpty() ? null : new Rect(area);

		boolean result = super.act( );

		if (!(!wasThere && volume<=0) && Dungeon.level != null) {
			Hero hero = Dungeon.hero;
			if (hero != null && hero.isAlive() && Game.scene() instanceof GameScene) {
				Dungeon.observe();
				if (oldArea != null) {
					int width = Dungeon.level.width();
					int height = Dungeon.level.height();
					// The old rectangle is widened by one cell on the left and top and clamped to
					// the level, and the inclusive span becomes a width and height for updateFog,
					// e.g. left 2 and right 5 give width 4.
					int left = Math.max(0, oldArea.left - 1);
					int right = Math.min(width - 1, oldArea.right);
					int top = Math.max(0, oldArea.top - 1);
					int bottom = Math.min(height - 1, oldArea.bottom);
					if (right >= left && bottom >= top) {
						GameScene.updateFog(left, top, (right - left) + 1, (bottom - top) + 1);
					}
				}
			}
		}

		return result;
	}

	@Override
	public String tileDesc() {
		return Messages.get(this, "desc");
	}
	
	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour(MIST_FACTORY, 0.35f);
	}
	
	public static final Emitter.Factory MIST_FACTORY = new Emitter.Factory() {
		
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			// About one particle in seven uses the alternate speck type.
			if (Random.Int( 7 ) == 0) {
				((Speck)emitter.recycle( Speck.class )).reset( index, x, y, 125 );
			} else {
				((Speck)emitter.recycle( Speck.class )).reset( index, x, y, 124 );
			}
		}
		
		@Override
		public boolean lightMode() {
			return false;
		}
		
	};
}
