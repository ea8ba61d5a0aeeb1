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
    int modifyFirearmMaxAmmo(Hero hero, Firearm firearm, int maxAmmo);

    /** 修改射击速度 */
    float modifyFirearmFiringSpeed(Hero hero, Firearm firearm, float speed);

    /** 修改装填速度 */
    float modifyFirearmReloadSpeed(Hero hero, Firearm firearm, float speed);

    /** 修改后坐力 */
    float modifyFirearmRecoilAngle(Hero hero, Firearm firearm, float recoil);

    /** 修改移动惩罚 */
    float modifyFirearmMovePenalty(Hero hero, Firearm firearm, float penalty);

    /** 修改扩散角 */
    float modifyFirearmSpreadAngle(Hero hero, Firearm firearm, float spread);

    /** 修改扩散上限 */
    float modifyFirearmMaxSpreadAngle(Hero hero, Firearm firearm, float maxSpread);

    /** 修改扩散下限 */
    float modifyFirearmMinSpreadAngle(Hero hero, Firearm firearm, float minSpread);

    /** 修改扩散衰减 */
    float modifyFirearmDecaySpeed(Hero hero, Firearm firearm, float decay);

    /** 修改近战伤害 */
    int modifyFirearmMeleeDamage(Hero hero, Firearm firearm, int meleeDmg);

    /** 修改开火特效 */
    GunFireStyle modifyFirearmFireStyle(Hero hero, Firearm firearm, GunFireStyle style);

    /** 修改装填特效 */
    ReloadStyle modifyFirearmReloadStyle(Hero hero, Firearm firearm, ReloadStyle style);

    /** 修改开火音效 */
    String modifyFirearmSound(Hero hero, Firearm firearm, String sound);

    /** 修改噪音传播范围 */
    int modifyFirearmNoiseRange(Hero hero, Firearm firearm, int range);

    /** 修改 STR 需求 */
    int modifyFirearmSTRReq(Hero hero, Firearm firearm, int strReq);

    /** 修改火器伤害减免 */
    int modifyFirearmDR(Hero hero, Firearm firearm, int dr);

    /** 修改瞄准颜色 */
    void modifyAimingColors(Hero hero, Firearm firearm, GameHooks.AimingColors colors);

    /** 修改火器指示器状态 */
    void modifyFirearmIndicator(Hero hero, Firearm firearm, GameHooks.FirearmIndicatorState state);

    /** 修改子弹拖尾 */
    int modifyFirearmBulletTrail(Hero hero, Firearm firearm, int color);

    /** 修改子弹图像 */
    int modifyFirearmBulletImage(Hero hero, Firearm firearm, int image);

    /** 修改子弹伤害 */
    int modifyFirearmBulletDamage(Hero hero, Firearm firearm, int dmg);

    /** 火器开火时同步触发 */
    void onFirearmMuzzleFlash(Hero hero, Firearm firearm);

    /** 子弹命中格子时调用 */
    boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char ch, Callback onFail);

    /** 火器换弹时调用 */
    boolean onFirearmReload(Hero hero, Firearm firearm);

    /** 换弹完成后 */
    void onFirearmReloaded(Hero hero, Firearm firearm);

}
