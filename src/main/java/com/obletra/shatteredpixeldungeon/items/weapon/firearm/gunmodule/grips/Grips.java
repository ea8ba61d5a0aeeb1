/*
 * Empty GunModule subclass that ErgonomicGrip, HeavyGrip and RibbonGrip all extend.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips;

import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;

public class Grips extends GunModule {
}
