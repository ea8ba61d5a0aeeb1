package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/**
 * 元素系统 hook。
 */
public interface ElementalHook extends GameHook {

    /**
     * 元素层数转化修改。
     */
    default float modifyElementLayerConversion(Hero hero, String elementName,
                                       Object item, float ratio) { return ratio; }

    /**
     * 元素强度转化修改。
     */
    default float modifyElementIntensityConversion(Hero hero, String elementName,
                                           Object item, float ratio) { return ratio; }

    /**
     * 抗性修改。
     */
    default float modifyResist(Hero hero, Class<?> resist, float ratio) { return ratio; }
}
