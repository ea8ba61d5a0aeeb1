/*
 * Piercing round that, on landing, seeds a smoke screen at the landing cell and blinds a struck
 * character for 1 turn. The nested recipe makes 20 from a shrouding fog potion and 20 basic
 * bullets.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.SmokeScreen;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.items.potions.exotic.PotionOfShroudingFog;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class NightBullet extends Bullet {

    {
        image = Firearms.NIGHT_BULLET;
        //穿刺伤害
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFF440066;
    }

    @Override
    public BulletLook look() {
        return BulletLook.night();
    }

    @Override
    public void onLanding(Char thrower, int cell, Char hit) {

        // Smoke is seeded with amount 80 on every landing, hit or miss, so the cloud also appears
        // where a shot misses.
        GameScene.add(Blob.seed(cell, 80, SmokeScreen.class));
        if(hit!=null){
            Buff.affect(hit, Blindness.class, 1f);
        }
    }

    /**
     * Crafting costs 2 energy and uses one potion per batch.
     */
    public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe{
        {inputs =  new Class[]{PotionOfShroudingFog.class , BasicBullet.class};
            inQuantity = new int[]{1,20};
            cost = 2;
            output = NightBullet.class;
            outQuantity = 20;
        }
    }
}
