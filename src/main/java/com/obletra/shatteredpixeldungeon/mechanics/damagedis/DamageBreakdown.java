/*
 * Collects the positive parts of one hit, each with an icon index, color and amount, and renders
 * them after the final damage as text with inline icon tags. Static helpers map an element name or
 * a weapon's damage type to the icon and color for such a part, using -1 for no match. Format uses
 * hasBreakdown and totalComponentDamage to choose between a bare number and a scaled listing.
 */
package com.obletra.shatteredpixeldungeon.mechanics.damagedis;

import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;

import java.util.ArrayList;
import java.util.List;

public class DamageBreakdown {

    public static class Component {
        public final int iconIdx;
        public final int iconColor;
        public final int amount;

        public Component(int iconIdx, int iconColor, int amount) {
            this.iconIdx = iconIdx;
            this.iconColor = iconColor;
            this.amount = amount;
        }
    }

    private final List<Component> components = new ArrayList<>();

    /**
     * Known element names map to an RGB color; null or any other name gives -1, which format
     * treats as no color.
     */
    public static int getElementColor(String element) {
        if (element == null) return -1;
        switch (element) {
            case "FIRE_ELEMENT":          return 0xFF7700;
            case "ICE_ELEMENT":           return 0x66CCFF;
            case "ELECTRICITY_ELEMENT":   return 0xFFFF44;
            case "DARK_ELEMENT":          return 0x8844AA;
            case "CORROSION_ELEMENT":     return 0x886622;
            case "LIGHT_ELEMENT":         return 0xFFFFCC;
            case "HIGH_ENERGY_ELEMENT":   return 0xFF66CC;
            case "DISINTEGRATE_ELEMENT":  return 0x9933FF;
            default:                      return -1;
        }
    }

    public static int getElementIcon(String element) {
        if (element == null) return -1;
        switch (element) {
            case "FIRE_ELEMENT":          return FloatingText.BURNING;
            case "ICE_ELEMENT":           return FloatingText.FROST;
            case "ELECTRICITY_ELEMENT":   return FloatingText.SHOCKING;
            case "DARK_ELEMENT":          return FloatingText.DARK_ELEMENT;
            case "CORROSION_ELEMENT":     return FloatingText.CORROSION;
            case "LIGHT_ELEMENT":         return FloatingText.LIGHT_ELEMENT;
            case "HIGH_ENERGY_ELEMENT":   return FloatingText.HIGH_ENERGY_ELEMENT;
            case "DISINTEGRATE_ELEMENT":  return FloatingText.DISINTEGRATE_ELEMENT;
            default:                      return -1;
        }
    }

    /**
     * The damage type is checked first, so a source that is both uses its type icon when the type
     * is one of the four named; other types fall through to the element, then to the physical
     * icon.
     */
    public static int getWeaponIcon(Object source) {
        if (source instanceof DamageType) {
            String type = ((DamageType) source).getDamageType();
            if      ("SLASH_TYPE".equals(type))  return FloatingText.SLASH_TYPE;
            else if ("PIERCE_TYPE".equals(type)) return FloatingText.PIERCE_TYPE;
            else if ("BLUNT_TYPE".equals(type))  return FloatingText.BLUNT_TYPE;
            else if ("CHOP_TYPE".equals(type))   return FloatingText.CHOP_TYPE;
        }
        if (source instanceof Elements) {
            int elemIcon = getElementIcon(((Elements) source).getElement());
            if (elemIcon != -1) return elemIcon;
        }
        return FloatingText.PHYS_DMG;
    }

    /**
     * Only the element decides the color; a source without a known element gets the fixed default.
     */
    public static int getWeaponIconColor(Object source) {
        if (source instanceof Elements) {
            int color = getElementColor(((Elements) source).getElement());
            if (color != -1) return color;
        }
        return 0xFFD7B5;
    }

    /**
     * Zero and negative amounts are dropped, so they never count toward hasBreakdown or the total;
     * returns this so calls can be chained.
     */
    public DamageBreakdown add(int iconIdx, int iconColor, int amount) {
        if (amount > 0) components.add(new Component(iconIdx, iconColor, amount));
        return this;
    }

    public String format(int damage) {
        if (!hasBreakdown()) return Integer.toString(damage);

        int totalBase = totalComponentDamage();
        StringBuilder sb = new StringBuilder();
        sb.append(damage).append(" ( ");
        for (int i = 0; i < components.size(); i++) {
            if (i > 0) sb.append(" + ");
            Component c = components.get(i);
            // Normally, the sum of components matches the final damage exactly.
            // If it doesn't, we scale the display to match.
            int displayAmt = c.amount;
            // Scales each part by damage over the summed parts: parts 6 and 4 with damage 5 show 3
            // and 2. Each part rounds on its own with a floor of 1, so parts 1 and 9 with damage 3
            // show 1 and 3; the totalBase check keeps the division off zero.
            if (totalBase > 0 && damage != totalBase) {
                displayAmt = Math.max(1, Math.round(c.amount * (float)damage / totalBase));
            }
            sb.append("[i:").append(c.iconIdx);
            if (c.iconColor != -1) sb.append(":").append(c.iconColor);
            sb.append("] ").append(displayAmt);
        }
        return sb.append(" )").toString();
    }

    /**
     * With one part the listing would only repeat the number, so two or more are needed.
     */
    public boolean hasBreakdown() {
        return components.size() > 1;
    }

    public int totalComponentDamage() {
        int total = 0;
        for (Component c : components) total += c.amount;
        return total;
    }
}
