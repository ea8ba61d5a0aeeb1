/*
 * Enumerates physical damage kinds, each with a persistent string key and a floating-icon index,
 * and resolves saved keys back to constants through a lookup map built once when the class loads.
 */
package com.obletra.shatteredpixeldungeon.elemental;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 物理 部位伤害 破甲类型
 */
public enum DamageTypeKind {

    CHOP("CHOP_TYPE", 32),
    SLASH("SLASH_TYPE", 25),
    PIERCE("PIERCE_TYPE", 26),
    BLUNT("BLUNT_TYPE", 27),

    /**
     * NONE is the only kind with -1 as its icon index.
     */
    NONE("NONE_TYPE", -1);

    /**
     * Filled from values() in the static block and then wrapped as unmodifiable; the keys are
     * unique, so each maps to exactly one constant.
     */
    private static final Map<String, DamageTypeKind> BY_KEY;

    static {
        HashMap<String, DamageTypeKind> m = new HashMap<>();
        for (DamageTypeKind e : values()) {
            m.put(e.key, e);
        }
        BY_KEY = Collections.unmodifiableMap(m);
    }

    private final String key;
    private final int floatingIcon;

    DamageTypeKind(String key, int floatingIcon) {
        this.key = key;
        this.floatingIcon = floatingIcon;
    }

    /**
     * 将存档或常量 {@code .getDamageType()} 解析为枚举。
     */
    public static DamageTypeKind fromKey(String key) {
        // Returns null both for a null key and for any key with no matching constant.
        return key == null ? null : BY_KEY.get(key);
    }

    public int floatingIcon() {
        return floatingIcon;
    }
}
