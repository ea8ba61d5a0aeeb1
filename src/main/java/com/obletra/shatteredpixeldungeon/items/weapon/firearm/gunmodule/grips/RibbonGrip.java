/*
 * Defines a grip module with an animated glow that, while it is the module firearm.modules.get(4)
 * returns, adds three to the strength requirement and scales the recoil angle to 55 percent; it
 * refuses pistol-type firearms. The glow is one static SequencedGlowing shared by every instance,
 * whose colour is recomputed from the wall clock and a ratio argument on each call. Apart from the
 * compatibility, strength, recoil, glow and hookPriority methods, each FirearmHook method forwards
 * this grip and its arguments to a static FirearmHooks method and returns the result unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips;

import hooks.FirearmHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.utils.Callback;

public class RibbonGrip extends Grips implements FirearmHook {
    {
        image = Firearms.RIBBON_GRIP;
    }

    /**
     * One glow object for the whole class; it holds no per-instance state, because its colour
     * depends only on the clock and the ratio passed in.
     */
    private static final ItemSprite.SequencedGlowing GLOWING = new ItemSprite.SequencedGlowing(0x808080) {
        @Override
        public void getColorForRatio(float ratio, float[] hsv) {
            // 使用系统时间来避免精度损失
            float time = System.currentTimeMillis() % 1000000L;
            // Maps a sine into 0..1: at 0.003 radians per millisecond one cycle lasts about 2094
            // ms, and ratio delays the phase by 1.5 radians per unit; a sine of -1 gives 0, a sine
            // of 1 gives 1.
            float sin = (float)(Math.sin(time * 0.003f - ratio * 1.5f) + 1) / 2;
            // Channel 0 moves between 0.65 and 1.0, channel 1 between 0.65 and 0.40, channel 2
            // between 0.65 and 0.70; at sin 0.5 they are 0.825, 0.525 and 0.675.
            hsv[0] = 0.65f + 0.35f * sin; // R
            hsv[1] = 0.65f - 0.25f * sin; // G
            hsv[2] = 0.65f + 0.05f * sin; // B
        }
    };





    /**
     * Returns the shared static glow, so every RibbonGrip renders with the same animation object.
     */
    @Override
    public ItemSprite.Glowing glowing() { return GLOWING; }

    /**
     * Every type but PISTOL is accepted; a null type is not PISTOL, so it returns true.
     */
    @Override
    public boolean isCompatibleWith(Firearm.FirearmType type){
        return type != Firearm.FirearmType.PISTOL;
    }

    /**
     * Example: a requirement of 12 becomes 15 while this instance is the get(4) module, and stays
     * 12 otherwise.
     */
    @Override
    public int modifyFirearmSTRReq(Hero hero, Firearm firearm, int str) {
        // Identity comparison: only this very object in that entry triggers the increase.
        if (firearm.modules.get(4) == this) {
            str = str + 3;//增加三点力量要求
        }
        return str;
    }

    @Override
    public float modifyFirearmRecoilAngle(Hero hero, Firearm firearm, float spreadAngle) {
        // Same reference test as the strength hook, so both penalties and benefits apply together
        // or not at all.
        if (firearm.modules.get(4) == this)
        {
            // Example: an incoming angle of 10 leaves as 5.5, a larger cut than the 0.70 factor
            // ErgonomicGrip applies.
            spreadAngle = spreadAngle * 0.55f;//降低45%后坐角度
        }
        return spreadAngle;
    }
    /***       以下是框架代码           ***/

    @Override
    public void modifyAimingColors(Hero hero, Firearm firearm, GameHooks.AimingColors aimingColors) {
        // Forwards the aiming-colors object and this grip to FirearmHooks; no value is returned
        // from this method.
        FirearmHooks.onAimStart(this, hero, firearm, aimingColors);
    }

    /**
     * This and the hooks below add no ribbon-specific effect: each passes this instance and its
     * arguments to a static FirearmHooks method and returns its result as is, so their behaviour
     * for RibbonGrip lives in FirearmHooks.
     */
    @Override
    public int modifyFirearmBulletDamage(Hero hero, Firearm firearm, int bulletDamage) {
        return FirearmHooks.modifyClipCapacity(this, hero, firearm, bulletDamage);
    }

    @Override
    public int modifyFirearmBulletImage(Hero hero, Firearm firearm, int bulletImage) {
        return FirearmHooks.modifyFireRate(this, hero, firearm, bulletImage);
    }

    @Override
    public int modifyFirearmBulletTrail(Hero hero, Firearm firearm, int bulletTrail) {
        return FirearmHooks.modifyRecoil(this, hero, firearm, bulletTrail);
    }

    @Override
    public int modifyFirearmDR(Hero hero, Firearm firearm, int DR) {
        return FirearmHooks.modifySpread(this, hero, firearm, DR);
    }

    @Override
    public float modifyFirearmDecaySpeed(Hero hero, Firearm firearm, float decaySpeed) {
        return FirearmHooks.modifyFireDelay(this, hero, firearm, decaySpeed);
    }

    @Override
    public GunFireStyle modifyFirearmFireStyle(Hero hero, Firearm firearm, GunFireStyle fireStyle) {
        return FirearmHooks.selectFireStyle(this, hero, firearm, fireStyle);
    }

    @Override
    public float modifyFirearmFiringSpeed(Hero hero, Firearm firearm, float firingSpeed) {
        return FirearmHooks.modifyAimTime(this, hero, firearm, firingSpeed);
    }

    @Override
    public void modifyFirearmIndicator(Hero hero, Firearm firearm, GameHooks.FirearmIndicatorState indicator) {
        FirearmHooks.onIndicatorUpdate(this, hero, firearm, indicator);
    }

    @Override
    public int modifyFirearmMaxAmmo(Hero hero, Firearm firearm, int shootAmount) {
        return FirearmHooks.modifyBurstCount(this, hero, firearm, shootAmount);
    }

    @Override
    public float modifyFirearmMaxSpreadAngle(Hero hero, Firearm firearm, float maxSpreadAngle) {
        return FirearmHooks.modifyBulletSpeed(this, hero, firearm, maxSpreadAngle);
    }

    @Override
    public int modifyFirearmMeleeDamage(Hero hero, Firearm firearm, int meleeDamage) {
        return FirearmHooks.modifyPierce(this, hero, firearm, meleeDamage);
    }

    @Override
    public float modifyFirearmMinSpreadAngle(Hero hero, Firearm firearm, float minSpreadAngle) {
        return FirearmHooks.modifyDamageMultiplier(this, hero, firearm, minSpreadAngle);
    }

    @Override
    public float modifyFirearmMovePenalty(Hero hero, Firearm firearm, float movePenalty) {
        return FirearmHooks.modifyRange(this, hero, firearm, movePenalty);
    }

    @Override
    public int modifyFirearmNoiseRange(Hero hero, Firearm firearm, int noiseRange) {
        return FirearmHooks.modifyAmmoCost(this, hero, firearm, noiseRange);
    }

    @Override
    public float modifyFirearmReloadSpeed(Hero hero, Firearm firearm, float reloadSpeed) {
        return FirearmHooks.modifyCritChance(this, hero, firearm, reloadSpeed);
    }

    @Override
    public ReloadStyle modifyFirearmReloadStyle(Hero hero, Firearm firearm, ReloadStyle reloadStyle) {
        return FirearmHooks.selectReloadStyle(this, hero, firearm, reloadStyle);
    }

    @Override
    public String modifyFirearmSound(Hero hero, Firearm firearm, String sound) {
        return FirearmHooks.modifyFireSound(this, hero, firearm, sound);
    }

    @Override
    public float modifyFirearmSpreadAngle(Hero hero, Firearm firearm, float spreadAngle) {
        return FirearmHooks.modifyNoise(this, hero, firearm, spreadAngle);
    }

    @Override
    public boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char hittingChar, Callback callback) {
        // The callback is handed on without being invoked here; the boolean comes back from
        // FirearmHooks unchanged.
        return FirearmHooks.onBulletImpact(this, hero, bullet, cell, hittingChar, callback);
    }

    @Override
    public int hookPriority() {
        // Hook ordering is not chosen here; GameHookDefaults computes it from this instance.
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public void onFirearmMuzzleFlash(Hero hero, Firearm firearm) {
        FirearmHooks.onFirearmEquip(this, hero, firearm);
    }

    @Override
    public boolean onFirearmReload(Hero hero, Firearm firearm) {
        // Returns the FirearmHooks answer directly; the grip contributes no condition of its own.
        return FirearmHooks.canFirearmFire(this, hero, firearm);
    }

    @Override
    public void onFirearmReloaded(Hero hero, Firearm firearm) {
        FirearmHooks.onFirearmUpdate(this, hero, firearm);
    }
}
