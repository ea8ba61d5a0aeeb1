/*
 * A heavy, slow-firing rifle item. The instance initializer fills in the Firearm fields: a
 * 10-round magazine, a large recoil kick and a fire-damage base that grows with level. The
 * overrides set a fixed strength requirement, class it as SNIPER, remove the "allfire" action and
 * scale maximum fire damage from the loaded bullet and the level.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

import java.util.ArrayList;

import Easing2.Interpolation;

public class SniperRifle extends Firearm {
    {
        image = Firearms32.SNIPER_RIFLE;
        isFirearm32 = true;
        hitSound = "sounds/hit_crush.mp3";
        hitSoundPitch = 1.1f;

        ammunitionMax = 10;
        firemin=15;
        fireMinGrowth=4f;
        firemax=29;
        fireMaxGrowth = 5f;
        firetime = 1f;
        spreadAngle = 20f;

        minSpreadAngle = 15f;
        maxSpreadAngle = 120f;
        recoilAngle = 60f;
        decaySpeed = 20f;

        fireSound = "fpd/mp3/guns/sniper_shot.mp3";
        reloadSound = "fpd/mp3/guns/rifle_reload.mp3";
    }
    @Override
    public int STRReq(int lvl){
        return 17;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        // The inherited "allfire" action is taken out, so this rifle offers every action from
        // Firearm except that one.
        actions.remove("allfire");
        return actions;
    }

    @Override
    public FirearmType getFirearmType(){
        return FirearmType.SNIPER;
    }

    @Override
    public int min(int lvl) {
        // The plain weapon damage range is lvl*2+5 to lvl*5+7, so level 0 gives 5-7 and level 3
        // gives 11-22.
        return  lvl*2 + 5;
    }

    @Override
    public int max(int lvl) {
        return  lvl*5 + 7;
    }

    @Override
    public int maxFireDamage(){
        // Passes Interpolation.scale the loaded bullet's max() (0 when no bullet has been set
        // through Bullet.damageRoll), 1/100, 1, and level*10+30. That last value is 30 at level 0
        // and 50 at level 2.
        return Interpolation.scale((addDamage != null ? addDamage.max() : 0), 1f/100f,1f,(level()*10 +30) );
    }
}
