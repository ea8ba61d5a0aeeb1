/*
 * Piercing round with a fixed 10 damage that leaves 30 turns of Ooze on any character it hits. The
 * nested recipe turns one goo blob and 20 basic bullets into 20 of these for 2 energy.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.items.quest.GooBlob;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class GooBullet extends Bullet {

    {
        image = Firearms.GOO_BULLET;
        //穿刺伤害
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFF225533;
    }

    @Override
    public BulletLook look() {
        return BulletLook.goo();
    }

    /**
     * The level is ignored: min and max both return 10.
     */
    @Override
    public int min(int lvl){ return 10; }

    @Override
    public int max(int lvl){ return 10; }

    @Override
    public void onLanding(Char thrower, int cell, Char hit) {
        // A miss, where hit is null, applies nothing, while a hit gets the full 30-turn Ooze.
        if(hit!=null) Buff.affect(hit, Ooze.class, 30f);
    }

    public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe{
        {inputs =  new Class[]{GooBlob.class , BasicBullet.class};
            inQuantity = new int[]{1,20};
            cost = 2;
            output = GooBullet.class;
            outQuantity = 20;
        }
    }
}
