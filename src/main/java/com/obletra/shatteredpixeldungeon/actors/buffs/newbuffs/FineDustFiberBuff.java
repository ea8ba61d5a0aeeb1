/*
 * A negative five-turn fiber status that DustFiberBuff.spreadToTarget puts on enemies. While it
 * lasts, contributeStats sets an override of 0 on its own target's healing multiplier, and a hero
 * carrying it gets no natural regeneration. An enemy fiber visual is kept on the target.
 * triggerSpreadFx either spawns that visual from the spreading source or, if one is already alive,
 * plays a lash from that source. The world/drop hooks are final and forward to WorldAndDropHooks
 * with this buff as the first argument.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import hooks.GameHookDefaults;
import hooks.WorldAndDropHooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivCrochetBuffFx;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Image;

import com.badlogic.gdx.Gdx;

public class FineDustFiberBuff extends FlavourBuff implements WorldAndDropHook, StatProvider {

    /**
     * Transient visual handle that is not saved. fx(true) rebuilds it with no source.
     */
    private transient EivCrochetBuffFx.EnemyFiberFx activeFx;

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public boolean canNaturalRegen(Hero hero) {
        return target != hero;
    }

    @Override
    public int icon() {
        return 36;
    }

    /**
     * Scaled to the five turns that spreadToTarget grants: 5 turns left gives 0, 2.5 gives 0.5 and
     * 0 gives 1, and longer times clamp to 0.
     */
    @Override
    public float iconFadePercent() {
        return Math.max(0, (5f - visualcooldown())/5f);
    }

    @Override
    public void tintIcon(Image icon) {
        icon.hardlight(0.75f, 0.78f, 0.88f);
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc",dispTurns());
    }

    @Override
    public void fx(boolean on) {
        if (Gdx.gl == null) return;
        if (on) {
            // No source character is known here, so the visual is attached with null.
            ensureFx(null);
        } else if (activeFx != null) {
            activeFx.dismiss();
            activeFx = null;
        }
    }

    private void ensureFx(Char source) {
        if (Gdx.gl == null || target == null) return;
        if (activeFx == null || !activeFx.isVisualAlive()) {
            activeFx = EivCrochetBuffFx.EnemyFiberFx.attachTo(target, source);
        }
    }

    /**
     * needSpawn is read before ensureFx because ensureFx replaces a missing or dead visual, which
     * would hide that case. A newly spawned visual already received source through attachTo, so
     * the lash plays only on a visual that was alive before.
     */
    public void triggerSpreadFx(Char source) {
        if (Gdx.gl == null || target == null) return;
        boolean needSpawn = activeFx == null || !activeFx.isVisualAlive();
        ensureFx(source);
        if (!needSpawn && activeFx != null) {
            activeFx.triggerSpreadLash(source);
        }
    }

    /**
     * Each world/drop hook below forwards its arguments unchanged to the WorldAndDropHooks helper
     * named in its call, and the helper names do not match the hook names.
     */
    @Override
    public final float modifyBuffDuration(Hero to, Class buffType, float duration) {
        return WorldAndDropHooks.modifyDropChance(this, to, buffType, duration);
    }

    @Override
    public final void onItemThrowLanded(Hero controlledChar, Item item, int throwPos, boolean shouldAnnounce) {
        WorldAndDropHooks.onItemDrop(this, controlledChar, item, throwPos, shouldAnnounce);
    }

    @Override
    public final boolean onTileInteract(Hero controlledChar, int tile) {
        return WorldAndDropHooks.allowHeroAction(this, controlledChar, tile);
    }

    @Override
    public final void onSpriteResetColor(Char ch, CharSprite sprite) {
        WorldAndDropHooks.onSpriteUpdate(this, ch, sprite);
    }

    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public final void onHeroAct(Hero controlledChar) {
        WorldAndDropHooks.onLevelExit(this, controlledChar);
    }

    @Override
    public final boolean onBuffAffect(Char object, Buff buff) {
        return WorldAndDropHooks.allowBuffDetach(this, object, buff);
    }

    @Override
    public final boolean onBuffAdd(Char object, Buff buff) {
        return WorldAndDropHooks.allowBuffAttach(this, object, buff);
    }

    @Override
    public final int modifyHealing(Char ch, int restoration) {
        return WorldAndDropHooks.modifyCharRegen(this, ch, restoration);
    }

    @Override
    public void contributeStats(Char target, StatType stat, StatAccumulator acc) {
        // Only HEALING_MULTIPLIER for this buff's own target is affected, with the key
        // FineDustFiber and the value 0. Other stats and other characters get no contribution.
        if (stat == StatType.HEALING_MULTIPLIER) {
            if (target == this.target) {
                acc.setOverride(this, "FineDustFiber", 0f);
            }
        }
    }

    @Override
    public final void onDewCollected(Hero controlledChar) {
        WorldAndDropHooks.onLevelEnter(this, controlledChar);
    }

    @Override
    public final boolean onCloverCheck(Hero controlledChar) {
        return WorldAndDropHooks.canHeroPickUp(this, controlledChar);
    }
}
