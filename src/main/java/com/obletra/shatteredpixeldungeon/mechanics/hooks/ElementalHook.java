package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/**
 * 元素系统 hook。
 */
public interface ElementalHook extends GameHook {

    /**
     * 元素层数转化修改。
     */
    float modifyElementLayerConversion(Hero hero, String elementName,
                                       Object item, float ratio);

    /**
     * 元素强度转化修改。
     */
    float modifyElementIntensityConversion(Hero hero, String elementName,
                                           Object item, float ratio);

    /**
     * 抗性修改。
     */
    float modifyResist(Hero hero, Class<?> resist, float ratio);
}
