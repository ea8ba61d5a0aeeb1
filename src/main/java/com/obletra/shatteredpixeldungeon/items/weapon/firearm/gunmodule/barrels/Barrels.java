package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels;

import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;

/** Base for barrel-slot accessories — see {@link LongBarrel}, {@link Silencer}, {@link Choke}. */
public class Barrels extends GunModule{

}
