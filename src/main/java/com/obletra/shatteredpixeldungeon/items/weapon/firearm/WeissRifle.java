/*
 * A fast automatic rifle item. It has a 20-round magazine, a quarter-turn fire time and low
 * per-shot fire damage, and it declares itself RIFLE type with auto support, an auto-rifle fire
 * style and magazine reloads. Maximum fire damage scales from the loaded bullet's max and a level
 * term.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

import Easing2.Interpolation;

public class WeissRifle extends Firearm {
    {
        image = Firearms32.WEISS_RIFLE;
        isFirearm32 = true;
        hitSound = "sounds/hit_crush.mp3";
        hitSoundPitch = 1.1f;

        ammunitionMax = 20;
        firemin=4;
        fireMinGrowth=1f;
        firemax=7;
        fireMaxGrowth = 1.5f;
        // A quarter of the sniper's firetime, so under the same Firearm timing this rifle fires
        // four times as fast.
        firetime = 0.25f;
        spreadAngle = 30f;

        minSpreadAngle = 20f;
        maxSpreadAngle = 60f;
        // The recoil kick is 5 against the sniper's 60, and spread can only widen to 60 degrees,
        // so spread stays tight under sustained auto fire.
        recoilAngle = 5f;
        decaySpeed = 12f;

        fireSound = "fpd/mp3/guns/pistol_heavy_shot.mp3";
        reloadSound = "fpd/mp3/guns/weiss_rifle_reload.mp3";
    }
    @Override
    public int STRReq(int lvl){
        return 17;
    }

    @Override
    public FirearmType getFirearmType(){
        return FirearmType.RIFLE;
    }

    @Override
    public GunFireStyle fireStyle(){
        return GunFireStyle.autoRifle();
    }

    @Override
    public ReloadStyle reloadStyle(){
        return ReloadStyle.magazine();
    }

    /**
     * Returning true is what sets this weapon apart from SniperRifle, which keeps the Firearm
     * default.
     */
    @Override
    public boolean supportAuto(){
        return true;
    }

    @Override
    public int min(int lvl) {
        return  lvl*2 + 5;
    }

    @Override
    public int max(int lvl) {
        return  lvl*5 + 7;
    }

    @Override
    public int maxFireDamage(){
        // Same formula as SniperRifle but with a smaller level term, level*5+9: 9 at level 0 and
        // 19 at level 2, paired with the bullet's max() or 0.
        return Interpolation.scale((addDamage != null ? addDamage.max() : 0), 1f/100f,1f,(level()*5 +9) );
    }
}
