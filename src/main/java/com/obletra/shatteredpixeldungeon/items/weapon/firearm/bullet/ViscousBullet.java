/*
 * Piercing round that only seeds glue at its landing cell, with no effect on a struck character.
 * The nested recipe yields 60 from one slime ball and 60 basic bullets.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Glue;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.items.food.newfood.SlimeBall;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class ViscousBullet extends Bullet{

    {
        image = Firearms.VISCOUS_BULLET;
        //穿刺伤害
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFF88AA33;
    }

    @Override
    public BulletLook look() {
        return BulletLook.viscous();
    }

    @Override
    public void onLanding(Char thrower, int cell, Char hit) {
        // Amount 20 is seeded whether the shot hit or missed; the hit argument is not used.
        GameScene.add(Blob.seed(cell, 20, Glue.class));
    }

    /**
     * Costs 2 energy and gives the highest yield among these bullet recipes.
     */
    public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe{
        {inputs =  new Class[]{SlimeBall.class , BasicBullet.class};
            inQuantity = new int[]{1,60};
            cost = 2;
            output = ViscousBullet.class;
            outQuantity = 60;
        }
    }
}
