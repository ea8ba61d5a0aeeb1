/*
 * Sword weapon behaviour in which damageMag works from state left by earlier calls. triggerEffect
 * only records the enemy. A damageMag call whose effectValue is under 30% of the hero's weapon max
 * arms a +1.5 bonus for a later call. Each call with a recorded, drawn enemy also has a 5% chance
 * of adding +1.2.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.watabou.utils.Random;

public class SwordType implements WeaponType {
    boolean isAllow = false;
    Char enemy = null;
    @Override
    public float damageMag(int effectValue) {
        float mag = 0f;

        if(enemy!=null && enemy.sprite!=null){
            // The armed bonus is spent once, showing the follow effect if the hero can see the
            // enemy.
            if(isAllow){
                if(Dungeon.hero!=null && WeaponTypeFx.visible(Dungeon.hero, enemy)){
                    PassiveFx fxFollow = new PassiveFx(Dungeon.hero, enemy, PassiveFx.Mode.SWORD_FOLLOW);
                    fxFollow.start();
                }
                mag+=1.5f;
                isAllow = false;
            }
            //5%概率暴击
            if(Random.Float() < 0.05f){
                mag+=1.2f;
                if(Dungeon.hero!=null && WeaponTypeFx.visible(Dungeon.hero, enemy)){
                    PassiveFx fxCrit = new PassiveFx(Dungeon.hero, enemy, PassiveFx.Mode.SWORD_CRIT);
                    fxCrit.start();
                }
            }
        }
        if(Dungeon.hero!=null && Dungeon.hero.belongings.weapon()!=null){
            // With weapon max 20 the threshold is 6, so effectValue 5 arms the bonus and 6 does
            // not; the flag is set after the check above, so it pays off on a later call.
            if(effectValue < Dungeon.hero.belongings.weapon().max()*0.3f){
                isAllow = true;
            }
        }
        return mag;
    }

    @Override
    public void triggerEffect(Char attacker, Char enemy, int effectValue) {
        // Only stores the target; its effect comes through damageMag.
        this.enemy = enemy;
    }
}
