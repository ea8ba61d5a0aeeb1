/*
 * Gravity variant of the magnetic wand: a cast with more than one charge seeds a Gravity field,
 * while a single-charge cast pulls nearby chars toward the target.
 */
package com.obletra.shatteredpixeldungeon.items.wands.newwands;

import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField;
import com.obletra.shatteredpixeldungeon.effects.MagneticFieldModel;

public class WandOfGravity extends MagneticWand {

	{
		image = 54;
	}
	@Override
	public Class<? extends MagneticField> fieldClass() {
		return MagneticField.Gravity.class;
	}

	@Override
	public MagneticFieldModel.Kind kind() {
		return MagneticFieldModel.Kind.GRAVITY;
	}

}
