/*
 * Repulsion variant of the magnetic wand: a cast with more than one charge seeds a Repulse field,
 * while a single-charge cast throws nearby chars away from the target.
 */
package com.obletra.shatteredpixeldungeon.items.wands.newwands;

import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField;
import com.obletra.shatteredpixeldungeon.effects.MagneticFieldModel;

public class WandOfRepulsion extends MagneticWand {

	{
		image = 55;
	}
	@Override
	public Class<? extends MagneticField> fieldClass() {
		return MagneticField.Repulse.class;
	}

	@Override
	public MagneticFieldModel.Kind kind() {
		return MagneticFieldModel.Kind.REPULSE;
	}

}
