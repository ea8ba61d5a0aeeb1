/*
 * Raises wand spell damage by 40% whenever the wand is at full charge. The first time the boost
 * applies after each cast, it also plays a lightning sound, a speck burst and a pop. The
 * overloadShown flag links the two logic hooks: modifySpellDamage sets it on the first boosted hit
 * and onWandCast clears it, so the effect repeats once per cast, not once per target. The other
 * WandHook callbacks pass their arguments to WandHooks with the trait first.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.GameHookDefaults;
import hooks.WandHooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;
import com.watabou.noosa.audio.Sample;

public class OverflowingOverloadTrait extends Trait implements WandHook {

    /**
     * Marked transient, so Java serialization skips it and a restored trait starts with the effect
     * not yet shown.
     */
    private transient boolean overloadShown = false;

    @Override
    public final boolean preventInvisDispelOnWandCast(Hero hero, Wand wand) {
        return WandHooks.canWandUse(this, hero, wand);
    }

    @Override
    public final boolean onWandEcho(Hero hero, Wand wand, Ballistica shot) {
        return WandHooks.allowWandZap(this, hero, wand, shot);
    }

    @Override
    public final int modifyWandChargesPerCast(Hero hero, Wand wand, int charges) {
        return WandHooks.modifyWandCharges(this, hero, wand, charges);
    }

    @Override
    public final float modifyWandZapTime(Hero hero, Wand wand, float cost) {
        return WandHooks.modifyWandCharge(this, hero, wand, cost);
    }

    @Override
    public final void onAfterWandEcho(Hero hero, Wand wand, Ballistica shot) {
        WandHooks.onWandZap(this, hero, wand, shot);
    }

    /**
     * The full-charge bonus multiplies by 1.4 and rounds. For example, 10 becomes 14, and 7
     * becomes 9.8, which rounds to 10.
     */
    @Override
    public int modifySpellDamage(Hero hero, Wand wand, Char target, int dmg) {
        if (!isActive() || wand == null) return dmg;

        // 超耗跃迁激活：充能打满才触发
        if (wand.curCharges < wand.maxCharges) return dmg;

        // hero is dereferenced from here on, so callers must pass a non-null hero whenever the
        // full-charge check passes.
        if (!overloadShown) {
            overloadShown = true;

            if (hero.sprite != null) {
                pop(hero);
            }

            Sample.INSTANCE.play("sounds/lightning.mp3");
            CellEmitter.center(hero.pos).burst(Speck.factory(2), 7);
        }

        // 伤害加成
        return Math.round(dmg * 1.4f);
    }

    @Override
    public void onWandCast(Hero hero, Wand wand) {
        // 每次施法重置提示标记（下一次满能量仍会提示）
        overloadShown = false;
    }

    /**
     * Priority among hooks comes from GameHookDefaults for this trait.
     */
    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public int icon() {
        return 27;
    }
}
