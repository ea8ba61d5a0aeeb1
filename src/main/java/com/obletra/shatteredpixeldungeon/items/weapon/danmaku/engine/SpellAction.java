/*
 * Single-method interface that acts on a CastContext, so any spell step can be written as a
 * lambda.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

public interface SpellAction {
	 void execute(CastContext context);
}
