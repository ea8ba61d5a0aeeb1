/*
 * Piercing round that seeds glue at its landing cell, roots the struck character for 1 turn and
 * deals extra damage to demonic targets on proc. Two slime balls and 30 basic bullets craft 20.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Glue;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.items.food.newfood.SlimeBall;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class HighViscousBullet extends Bullet{

    {
        image = Firearms.HIGH_VISCOUS_BULLET;
        //穿刺伤害
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFF558822;
    }

    @Override
    public BulletLook look() {
        return BulletLook.viscous();
    }

    @Override
    public void onLanding(Char thrower, int cell, Char hit) {
        // Glue is seeded whether or not a character was hit.
        GameScene.add(Blob.seed(cell, 20, Glue.class));
        if(hit!=null){
            Buff.affect(hit, Roots.class, 1f);
        }
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        if(defender != null){
            // Demonic targets take a separate hit of 30% of the incoming damage, rounded and at
            // least 1, so 10 becomes 3 and 1 rounds to 0, then rises to 1. The base proc still
            // receives the full damage.
            if(Char.hasProp(defender, Char.Property.DEMONIC)){
               defender.damage(Math.max(1, Math.round(damage * 0.3f)), this);
            }
        }
        return super.proc(attacker, defender, damage);
    }

    /**
     * Costs 2 energy.
     */
    public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe{
        {inputs =  new Class[]{SlimeBall.class , BasicBullet.class};
            inQuantity = new int[]{2,30};
            cost = 2;
            output = HighViscousBullet.class;
            outQuantity = 20;
        }
    }
}
