/*
 * Reduces how hard certain damage sources hit the hero while this necklace is equipped, by scaling
 * resistance values through two entry points. modifyResist works on a damage source class. Light
 * and dark beam, bolt and holy sources are checked first and scale the value by 0.5. Classes
 * covered by the ring of elements resists scale it by 0.8. applyResist does the same split for
 * element name strings, but it shrinks the gap to 1 rather than the value itself.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.CrystalWisp;
import com.obletra.shatteredpixeldungeon.actors.mobs.Warlock;
import com.obletra.shatteredpixeldungeon.actors.mobs.YogFist;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.bombs.HolyBomb;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfElements;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfPrismaticLight;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.ElementalHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class CrystalNecklace extends StaticTrinket implements ElementalHook {

    /**
     * Element names that get the milder 0.8 factor in applyResist; the light, dark and high-energy
     * names are tested separately before this list.
     */
    private static final String[] OTHER_ELEMENTS = new String[]{
            "FIRE_ELEMENT",
            "ICE_ELEMENT",
            "CORROSION_ELEMENT",
            "ELECTRICITY_ELEMENT",
            "DISINTEGRATE_ELEMENT"
    };

    /**
     * Source classes, and their subclasses, that get the stronger 0.5 factor; modifyResist tests
     * these before the ring resist list, so a class matching both gets 0.5.
     */
    private static final Class<?>[] LIGHT_DARK_SOURCES = new Class<?>[]{
            CrystalWisp.LightBeam.class,
            YogFist.BrightFist.LightBeam.class,
            Warlock.DarkBolt.class,
            YogFist.DarkFist.DarkBolt.class,
            WandOfPrismaticLight.class,
            HolyBomb.HolyDamage.class
    };

    public CrystalNecklace() {
        image = 6;
    }

    @Override
    public void activate(Char ch) {}

    @Override
    public float modifyResist(Hero h, Class<?> res, float currentValue) {
        if (!isEquipped(h) || res == null) {
            return currentValue;
        }
        // Classes under Elements are handled by applyResist's string path instead, so they pass
        // through unchanged here.
        if (Elements.class.isAssignableFrom(res)) {
            return currentValue;
        }
        float factor;
        if (isLightDarkSource(res)) {
            factor = 0.50f;
        } else if (isElementRingResist(res)) {
            factor = 0.80f;
        } else {
            return currentValue;
        }
        return currentValue * factor;
    }

    public static float applyResist(String element, float current) {
        if (element == null) {
            return current;
        }
        if (element.equals("LIGHT_ELEMENT")
                || element.equals("DARK_ELEMENT")
                || element.equals("HIGH_ENERGY_ELEMENT")) {
            // For example, current 0.2 gives 1 - 0.8 * 0.5 = 0.6, so the gap to 1 is halved.
            return 1.0f - (1.0f - current) * 0.50f;
        }
        for (String other : OTHER_ELEMENTS) {
            if (other.equals(element)) {
                return 1.0f - (1.0f - current) * 0.80f;
            }
        }
        return current;
    }

    private static boolean isElementRingResist(Class<?> res) {
        for (Class<?> ringResist : RingOfElements.RESISTS) {
            if (ringResist.isAssignableFrom(res)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLightDarkSource(Class<?> res) {
        for (Class<?> source : LIGHT_DARK_SOURCES) {
            if (source.isAssignableFrom(res)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }
}
