/*
 * Lets the hero wind up to three spin charges and then release them into one heavy blunt blow.
 * Each doAction adds a charge, stacks the spinning visual, sets a BindBuff intensity on the hero
 * and spends half an attack's time. applySpinCrushAttack takes the damage of a hit and turns the
 * stored charges into bonus damage. It also plays the slam, clears the charges and removes the
 * BindBuff. Charges are saved, while the visual is transient and rebuilt by act through ensureFx.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BindBuff;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpinCrushFx;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

public class SpinCrush extends SpecialWeaponBuffs{

    {
        iconNum=6;
    }

    public int spins = 0;
    public boolean isSpinningNow = false;
    private transient SpinCrushFx fx;

    /**
     * With no charges it returns the current fx unchanged, which may be null. A new effect is
     * built only when the hero has a sprite and a GameScene is showing. Its supplier reads spins
     * live, so the effect follows later charge changes.
     */
    private SpinCrushFx ensureFx() {
        // Do not create any FX if not spinning (no charges)
        if (spins <= 0) return fx;
        // recreate fx if missing, ended or currently slamming so we don't stack duplicates
        if (fx == null || fx.ended() || fx.slamming()) {
            if (Dungeon.hero != null && Dungeon.hero.sprite != null && Game.scene() instanceof GameScene) {
                fx = new SpinCrushFx(Dungeon.hero, () -> spins);
                fx.play();
            }
        }
        return fx;
    }

    @Override
    public boolean act() {
        // lazily create visual on first act or when missing
        ensureFx();
        return super.act();
    }

    @Override
    public String actionName() {
        return Messages.get(this, "action_name");//基本名称不变
    }

    @Override
    public void doAction() {
        // Charges stop at 3, and further presses only warn.
        if (spins >= 3) {
            GLog.w(Messages.get(this, "max_spins"));
            return;
        }

        spins++;
        // Play chain whirring sound with slight pitch increase per stack
        float pitch = 0.9f + (0.1f * spins);
        // Pitch rises with the new charge count: 1.0, 1.1 and 1.2 for one, two and three charges.
        Sample.INSTANCE.play("sounds/chains.mp3", 1.0f, 1.0f, pitch);

        // 使用 operate 动画
        Dungeon.hero.sprite.operate(Dungeon.hero.pos);

        // 更新 FX
        SpinCrushFx f = ensureFx();
        if (f != null) f.stack();

        // 增加锁住概率
        int chance = spins == 1 ? 15 : (spins == 2 ? 35 : 50);
        // BindBuff intensity is 15, 35 or 50 for one, two or three charges.
        BindBuff bb = Buff.affect(Dungeon.hero, BindBuff.class);
        if (bb != null) bb.setIntensity(chance);
        
        // 消耗时间期间标记为正在旋转
        isSpinningNow = true;
        // isSpinningNow is true only while spendAndNext runs, and the finally block clears it even
        // if that call throws.
        try {
            Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay() * 0.5f);
        } finally {
            isSpinningNow = false;
        }
        
        GLog.i(Messages.get(this, "spinning", spins));
        updateWeaponBuffUI();
    }

    public boolean applySpinCrushAttack(Char target, int damage) {
        if (spins <= 0) return false;
        if (target == null || !target.isAlive()) return false;

        // The charge count is captured before spins is reset, so a replacement effect and the
        // damage formula both use the count at release.
        final int used = spins;
        if (target.sprite != null && Dungeon.hero != null && Dungeon.hero.sprite != null) {
            SpinCrushFx f = ensureFx();
            if (f == null || f.ended() || f.slamming()) {
                f = new SpinCrushFx(Dungeon.hero, () -> used);
                f.play();
            }
            f.slam(target);
            // Clearing the field leaves the slamming effect to finish on its own, and the next
            // charge builds a fresh effect.
            fx = null;
        }

        spins = 0;
        if (Dungeon.hero != null) {
            BindBuff bb = Dungeon.hero.buff(BindBuff.class);
            if (bb != null) bb.detach();
        }
        updateWeaponBuffUI();

        // Set the weapon's damage type to blunt.
        if (Dungeon.hero != null && Dungeon.hero.belongings != null) {
            com.obletra.shatteredpixeldungeon.items.EquipableItem w = Dungeon.hero.belongings.weapon();
            if (w instanceof com.obletra.shatteredpixeldungeon.items.weapon.Weapon) {
                ((com.obletra.shatteredpixeldungeon.items.weapon.Weapon) w).setDamageTypeId("BLUNT_TYPE");
            }
        }

        // Bonus is damage times 1.1 plus 0.2 per charge, minus 35% of a defence roll, and never
        // below 1. For example, damage 10 with 3 charges gives round(17.0) = 17, and a defence
        // roll of 4 removes round(1.4) = 1, dealing 16.
        int bonus = Math.round(damage * (1.1f + used * 0.2f));
        bonus -= Math.round(target.drRoll() * 0.35f);
        bonus = Math.max(1, bonus); // Guarantee at least 1 damage

        Sample.INSTANCE.play("sounds/hit_strong.mp3", 1.2f, 0.8f);
        PixelScene.shake(used + 1, 0.14f);

        com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.ScytheType.CustomDamageSource src = new com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.ScytheType.CustomDamageSource("BLUNT_TYPE");
        // Dealt as its own damage call with a blunt source. The method returns false, keeping the
        // charges, only when there are none or the target is null or dead.
        target.damage(bonus, src);

        GLog.h(Messages.get(this, "unleash", used, bonus));
        return true;
    }

    @Override
    public void detach() {
        // An effect that is mid-slam is not ended, so its animation can complete. The hero's
        // BindBuff is removed along with this buff.
        if (fx != null && !fx.slamming()) fx.end();
        fx = null;
        if (target != null) {
            BindBuff bb = target.buff(BindBuff.class);
            if (bb != null) bb.detach();
        }
        super.detach();
    }

    @Override
    public String getOverlayText() {
        if (spins > 0) {
            // Three charges display as MAX instead of a number.
            return spins >= 3 ? "MAX" : String.valueOf(spins);
        }
        return super.getOverlayText();
    }

    private static final String SPINS = "spins_count";

    @Override
    public void restoreFromBundle( Bundle bundle ) {
        super.restoreFromBundle( bundle );
        // Only the charge count is restored, and act rebuilds the visual on the next turn.
        spins = bundle.getInt(SPINS);
    }

    @Override
    public void storeInBundle( Bundle bundle ) {
        super.storeInBundle( bundle );
        bundle.put( SPINS, spins );
    }

}
