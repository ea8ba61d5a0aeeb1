/*
 * Shared elemental damage sources that report the NONE_TYPE physical kind. As a Hero.Doom, each
 * one records a hero death it causes and logs a message. The constructor is private, so the six
 * constants are the only instances.
 */
package com.obletra.shatteredpixeldungeon.elemental;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class ReactionDamage implements Elements, DamageType, Hero.Doom {

    public static final ReactionDamage PHYSICAL = new ReactionDamage("PHYSICAL_ELEMENT");

    public static final ReactionDamage FIRE = new ReactionDamage("FIRE_ELEMENT");

    public static final ReactionDamage ICE = new ReactionDamage("ICE_ELEMENT");

    public static final ReactionDamage ELECTRICITY = new ReactionDamage("ELECTRICITY_ELEMENT");

    public static final ReactionDamage LIGHT = new ReactionDamage("LIGHT_ELEMENT");

    public static final ReactionDamage DARK = new ReactionDamage("DARK_ELEMENT");

    private final String element;
    private ReactionDamage(String element) {
        this.element = element;
    }


    @Override
    public String getDamageType() {
        // This is NONE_TYPE for every instance, whatever its element.
        return "NONE_TYPE";
    }
    @Override
    public String getElement() {
        return element;
    }

    @Override
    public void onDeath() {
        // Dungeon.fail receives this instance as the cause, and the death message is logged after
        // it.
        Dungeon.fail( this );
        GLog.n(Messages.get(ReactionDamage.class, "ondeath"));
    }
}
