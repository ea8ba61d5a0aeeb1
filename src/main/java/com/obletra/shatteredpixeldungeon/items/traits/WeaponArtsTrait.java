/*
 * An innate hero trait with no effect of its own here; has() gives other code a null-safe test for
 * it, and the name and description are read from Messages keys.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class WeaponArtsTrait extends Trait {
    public static boolean has( Hero hero ) { return hero != null && Trait.hasTrait( hero, WeaponArtsTrait.class ); }
    @Override
    public int icon() { return 45; }
    @Override
    public boolean innate() { return true; }
    @Override
    public String name() { return Messages.get( this, "name" ); }
    @Override
    public String traitDesc() { return Messages.get( this, "desc" ); }
}
