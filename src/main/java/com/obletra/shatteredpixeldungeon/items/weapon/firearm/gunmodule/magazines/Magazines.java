/*
 * Empty GunModule subclass that groups magazine modules such as ExtendedMag.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines;

import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;

public class Magazines extends GunModule {
}
