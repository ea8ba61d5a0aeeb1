/*
 * Adapts a spire to a double by returning its base Y, as computed by
 * PrismaticCrystalFx.spireBaseY.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import java.util.function.ToDoubleFunction;

public final class SpireValueFunction implements ToDoubleFunction {
   @Override
   public final double applyAsDouble ( Object spire ) {
      // The raw interface hands in an Object, so any non-Spire argument throws ClassCastException
      // here.
      return PrismaticCrystalFx.spireBaseY( ( PrismaticCrystalFx.Spire )spire );
   }
}
