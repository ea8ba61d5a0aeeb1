package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.watabou.glwrap.HeadlessGL20;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import org.junit.Test;

import java.nio.Buffer;

import static org.junit.Assert.*;

public class TrailRendererTest {

	// a trail attached to a visual that moves less than its minimum distance each frame still
	// lays a ribbon behind it, which the next draw sends to GL
	@Test
	public void slowTargetLeavesADrawnTrail() {
		TestGame.boot();
		Visual target = new Visual( 0, 0, 4, 4 );
		TrailRenderer trail = new TrailRenderer().minDistance( 2f ).attachTo( target );
		Game.scene().add( target );
		Game.scene().add( trail );
		for (int i = 0; i < 12; i++) {
			target.x += 0.5f;
			TestGame.step( 1 );
		}

		int[] draws = new int[1];
		GL20 gl = Gdx.gl;
		Gdx.gl = Gdx.gl20 = new HeadlessGL20() {
			@Override
			public void glDrawElements( int mode, int count, int type, Buffer indices ) {
				draws[0]++;
			}
		};
		try {
			trail.draw();
		} finally {
			Gdx.gl = Gdx.gl20 = gl;
		}
		assertEquals( 1, draws[0] );
	}
}
