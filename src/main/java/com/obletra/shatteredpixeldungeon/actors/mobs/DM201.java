/*
 * Reuses DM200's venting with more health, harder melee and corrosive gas in place of toxic gas,
 * and it never changes its position.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.sprites.DM201Sprite;
import com.watabou.utils.Random;

/**
 * A rooted, heavier DM-200 that vents corrosive gas; its sprite announces each vent.
 */
public class DM201 extends DM200 {

	{
		spriteClass = DM201Sprite.class;

		HP = HT = 120;

		properties.add( Property.IMMOVABLE );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 15, 25 );
	}

	@Override
	public boolean getCloser( int target ) {
		// Refusing both moves keeps it in place; it still vents from where it stands.
		return false;
	}

	@Override
	public boolean getFurther( int target ) {
		return false;
	}

	@Override
	protected Class<? extends Blob> ventGas() {
		return CorrosiveGas.class;
	}
}
