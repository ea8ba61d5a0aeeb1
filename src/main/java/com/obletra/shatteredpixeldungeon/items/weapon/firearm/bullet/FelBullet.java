/*
 * Piercing round with a fixed 50 damage at every level. When a hero lands a hit, it grants the
 * hero 3 turns of ArtifactRecharge before the base proc runs. The nested recipe converts one metal
 * shard and 10 basic bullets.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.items.quest.MetalShard;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class FelBullet extends Bullet{

    {
        image = Firearms.FEL_BULLET;
        //穿刺伤害
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFF00FF66;
    }

    @Override
    public BulletLook look() {
        return BulletLook.fel();
    }

    /**
     * The level is ignored; min and max are both 50, so the roll is always 50.
     */
    @Override
    public int min(int lvl){ return 50; }

    @Override
    public int max(int lvl){ return 50; }

    @Override
    public int proc(Char attacker, Char defender, int damage) {

        // Only hero attackers get the buff, and a missing defender skips it.
        if (defender != null && attacker instanceof Hero) {
            Buff.affect((Hero) attacker, ArtifactRecharge.class, 3f);
        }
        return super.proc(attacker, defender, damage);
    }

    /**
     * Costs 2 energy and yields 10 bullets.
     */
    public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe{
        {inputs =  new Class[]{MetalShard.class , BasicBullet.class};
            inQuantity = new int[]{1,10};
            cost = 2;
            output = FelBullet.class;
            outQuantity = 10;
        }
    }
}
