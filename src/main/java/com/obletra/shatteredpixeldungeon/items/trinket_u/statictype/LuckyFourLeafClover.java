/*
 * Answers the clover check with whether this trinket is worn by the hero, which is the only hook
 * with its own rule. Every other WorldAndDropHook method is final and returns what the matching
 * WorldAndDropHooks helper gives for this trinket. Unlike the hat and monocle, it implements no
 * CombatHook methods.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import hooks.GameHookDefaults;
import hooks.WorldAndDropHooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

public class LuckyFourLeafClover extends StaticTrinket implements WorldAndDropHook {

    {
        image = 2;
    }

    @Override
    public final boolean canNaturalRegen(Hero hero) {
        return WorldAndDropHooks.allowHeroLevelChange(this, hero);
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    /**
     * Hook ordering comes from GameHookDefaults rather than a value set here.
     */
    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public final float modifyBuffDuration(Hero hero, Class<? extends Buff> cls, float duration) {
        return WorldAndDropHooks.modifyDropChance(this, hero, cls, duration);
    }

    @Override
    public final int modifyHealing(Char target, int amount) {
        return WorldAndDropHooks.modifyCharRegen(this, target, amount);
    }

    @Override
    public final boolean onBuffAdd(Char target, Buff buff) {
        return WorldAndDropHooks.allowBuffAttach(this, target, buff);
    }

    @Override
    public final boolean onBuffAffect(Char target, Buff buff) {
        return WorldAndDropHooks.allowBuffDetach(this, target, buff);
    }

    /**
     * Neither final nor delegated: returns true exactly when isEquipped reports this clover worn
     * by the given hero, so a carried but unworn clover answers false.
     */
    @Override
    public boolean onCloverCheck(Hero hero) {
        return isEquipped(hero);
    }

    @Override
    public final void onDewCollected(Hero hero) {
        WorldAndDropHooks.onLevelEnter(this, hero);
    }

    @Override
    public final void onHeroAct(Hero hero) {
        WorldAndDropHooks.onLevelExit(this, hero);
    }

    @Override
    public final void onItemThrowLanded(Hero thrower, Item thrownItem, int cell, boolean direct) {
        WorldAndDropHooks.onItemDrop(this, thrower, thrownItem, cell, direct);
    }

    @Override
    public final void onSpriteResetColor(Char target, CharSprite sprite) {
        WorldAndDropHooks.onSpriteUpdate(this, target, sprite);
    }

    @Override
    public final boolean onTileInteract(Hero hero, int cell) {
        return WorldAndDropHooks.allowHeroAction(this, hero, cell);
    }

    /**
     * Empty, so activating the clover does nothing of its own.
     */
    @Override
    public void activate(Char ch) {}

}
