/*
 * Adds nothing to GunModule; ChromaDice and LaserSight both extend it.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules;

import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;

public class TacticalModules extends GunModule {

}
