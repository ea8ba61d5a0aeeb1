/*
 * An empty GunModule subclass that gives postfix modules such as Pad a shared type.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix;

import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;

public class Postfix extends GunModule {
}
