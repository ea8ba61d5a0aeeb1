/*
 * Enumerates the elements a damage source can carry, each with a persistent string key, a
 * floating-icon index and an RGB status colour. Saved or constant keys are mapped back to
 * constants through a lookup table that the static block fills once.
 */
package com.obletra.shatteredpixeldungeon.elemental;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 所有元素伤害类型的持久化 {@code key}。
 */
public enum ElementType {

    PHYSICAL("PHYSICAL_ELEMENT", 0, 0xFF0000),    //物理伤害

    FIRE("FIRE_ELEMENT", 6, 0xFF4422),

    ICE("ICE_ELEMENT", 8, 0x66CCFF),

    CORROSION("CORROSION_ELEMENT", 12, 0x886622),

    ELECTRICITY("ELECTRICITY_ELEMENT", 7, 0xFFFF44),

    LIGHT("LIGHT_ELEMENT", 28, 0xFFFFCC),

    DARK("DARK_ELEMENT", 29, 0x8844AA),

    DISINTEGRATE("DISINTEGRATE_ELEMENT", 30, 0x9933FF),

    HIGH_ENERGY("HIGH_ENERGY_ELEMENT", 31, 0xFF66CC);

    /**
     * Each key is distinct, so every entry maps one string to exactly one element.
     */
    private static final Map<String, ElementType> BY_KEY;

    static {
        HashMap<String, ElementType> m = new HashMap<>();
        for (ElementType e : values()) {
            m.put(e.key, e);
        }
        BY_KEY = Collections.unmodifiableMap(m);
    }

    private final String key;
    private final int floatingIcon;
    /**
     * Packed as 0xRRGGBB with no alpha byte; for example, FIRE's 0xFF4422 is red 255, green 68,
     * blue 34.
     */
    private final int statusColor;

    ElementType(String key, int floatingIcon, int statusColor) {
        this.key = key;
        this.floatingIcon = floatingIcon;
        this.statusColor = statusColor;
    }

    /**
     * 将存档或常量 {@code .getElement()} 解析为枚举。
     */
    public static ElementType fromKey(String key) {
        // Returns null for a null key and for any key that matches no constant, such as a misspelt
        // saved value.
        return key == null ? null : BY_KEY.get(key);
    }
    public int floatingIcon() {
        return floatingIcon;
    }

    public int statusColor() {
        return statusColor;
    }
}
