/*
 * Steam cloud that evolves more times per turn as its volume grows, carries the fractional rate
 * over turns in a saved accumulator, and shows steam specks.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs.newblobs;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

public class Steam extends Blob {

	private float evolveAcc = 0f;

	@Override
	public boolean act(){
		spend(1f);

		if (volume > 0){
			if (area.isEmpty()){
				setupArea();
			}

			// The rate is log10 of volume, clamped to 0.5–2: volume 3 evolves every other turn, 10
			// once a turn and 1000 twice a turn.
			float evolveRate = (float)Math.log10(volume);
			if (evolveRate > 2f)    evolveRate = 2f;
			else if (evolveRate < 0.5f) evolveRate = 0.5f;
			evolveAcc += evolveRate;

			while (evolveAcc >= 1f) {
				// Volume is zeroed because evolve recounts it, and swapping the arrays makes the
				// new state current.
				volume = 0;
				evolve();
				int[] temp = off;
				off = cur;
				cur = temp;
				evolveAcc--;
			}
		} else {
			// An emptied cloud aligns both arrays and resets the accumulator, so a new cloud
			// starts from zero.
			if (!area.isEmpty()){
				area.setEmpty();
				System.arraycopy(cur, 0, off, 0, cur.length);
			}
			evolveAcc = 0f;
		}
		return true;
	}

	@Override
	public void restoreFromBundle(Bundle bundle){
		super.restoreFromBundle(bundle);
		evolveAcc = bundle.getFloat("evolveAcc");
	}

	@Override
	public void storeInBundle(Bundle bundle){
		super.storeInBundle(bundle);
		bundle.put("evolveAcc", evolveAcc);
	}

	@Override
	public String tileDesc() {
		return Messages.get(this, "desc");
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );

		emitter.pour( Speck.factory( Speck.STEAM ), 0.4f );
	}
}
