package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.watabou.utils.Callback;

/**
 * 火器(Firearm)相关 hook。
 */
public interface FirearmHook extends GameHook {

    /** 修改弹药容量 */
    default int modifyFirearmMaxAmmo(Hero hero, Firearm firearm, int maxAmmo) { return maxAmmo; }

    /** 修改射击速度 */
    default float modifyFirearmFiringSpeed(Hero hero, Firearm firearm, float speed) { return speed; }

    /** 修改装填速度 */
    default float modifyFirearmReloadSpeed(Hero hero, Firearm firearm, float speed) { return speed; }

    /** 修改后坐力 */
    default float modifyFirearmRecoilAngle(Hero hero, Firearm firearm, float recoil) { return recoil; }

    /** 修改移动惩罚 */
    default float modifyFirearmMovePenalty(Hero hero, Firearm firearm, float penalty) { return penalty; }

    /** 修改扩散角 */
    default float modifyFirearmSpreadAngle(Hero hero, Firearm firearm, float spread) { return spread; }

    /** 修改扩散上限 */
    default float modifyFirearmMaxSpreadAngle(Hero hero, Firearm firearm, float maxSpread) { return maxSpread; }

    /** 修改扩散下限 */
    default float modifyFirearmMinSpreadAngle(Hero hero, Firearm firearm, float minSpread) { return minSpread; }

    /** 修改扩散衰减 */
    default float modifyFirearmDecaySpeed(Hero hero, Firearm firearm, float decay) { return decay; }

    /** 修改近战伤害 */
    default int modifyFirearmMeleeDamage(Hero hero, Firearm firearm, int meleeDmg) { return meleeDmg; }

    /** 修改开火特效 */
    default GunFireStyle modifyFirearmFireStyle(Hero hero, Firearm firearm, GunFireStyle style) { return style; }

    /** 修改装填特效 */
    default ReloadStyle modifyFirearmReloadStyle(Hero hero, Firearm firearm, ReloadStyle style) { return style; }

    /** 修改开火音效 */
    default String modifyFirearmSound(Hero hero, Firearm firearm, String sound) { return sound; }

    /** 修改噪音传播范围 */
    default int modifyFirearmNoiseRange(Hero hero, Firearm firearm, int range) { return range; }

    /** 修改 STR 需求 */
    default int modifyFirearmSTRReq(Hero hero, Firearm firearm, int strReq) { return strReq; }

    /** 修改火器伤害减免 */
    default int modifyFirearmDR(Hero hero, Firearm firearm, int dr) { return dr; }

    /** 修改瞄准颜色 */
    default void modifyAimingColors(Hero hero, Firearm firearm, GameHooks.AimingColors colors) { }

    /** 修改火器指示器状态 */
    default void modifyFirearmIndicator(Hero hero, Firearm firearm, GameHooks.FirearmIndicatorState state) { }

    /** 修改子弹拖尾 */
    default int modifyFirearmBulletTrail(Hero hero, Firearm firearm, int color) { return color; }

    /** 修改子弹图像 */
    default int modifyFirearmBulletImage(Hero hero, Firearm firearm, int image) { return image; }

    /** 修改子弹伤害 */
    default int modifyFirearmBulletDamage(Hero hero, Firearm firearm, int dmg) { return dmg; }

    /** 火器开火时同步触发 */
    default void onFirearmMuzzleFlash(Hero hero, Firearm firearm) { }

    /** 子弹命中格子时调用 */
    default boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char ch, Callback onFail) { return false; }

    /** 火器换弹时调用 */
    default boolean onFirearmReload(Hero hero, Firearm firearm) { return false; }

    /** 换弹完成后 */
    default void onFirearmReloaded(Hero hero, Firearm firearm) { }

}
