/*
 * Piercing round that blasts the spot where it lands. On landing it splashes, plays a blast sound
 * and deals damage equal to the current depth to each living character in the landing cell and its
 * eight neighbours. Its nested recipe crafts it from a bomb and basic bullets.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

public class ExplosiveBullet extends Bullet {

    {
        image = Firearms.EXPLOSIVE_BULLET;
        //穿刺伤害
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFFFF4400;
    }

    @Override
    public BulletLook look() {
        return BulletLook.explosive();
    }

    @Override
    public void onLanding(Char thrower, int cell, Char hit) {
        int damage = Dungeon.depth;

        Splash.at(cell, 0xFFFF4400, 5);
        Sample.INSTANCE.play("sounds/blast.mp3");
        // NEIGHBOURS9 includes the centre offset, so a character in the landing cell is hit too;
        // indices outside the level array are skipped.
        for (int offset : PathFinder.NEIGHBOURS9) {
            int pos = cell + offset;
            if (pos >= 0 && pos < Dungeon.level.length()) {
                Char ch = Actor.findChar(pos);
                if(ch!=null&&ch.isAlive()){
                    ch.damage(damage, this);
                }
            }
        }
    }

    /**
     * One bomb plus 30 basic bullets, for 2 energy, yields 30 explosive bullets.
     */
    public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe{
        {inputs =  new Class[]{Bomb.class , BasicBullet.class};
            inQuantity = new int[]{1,30};
            cost = 2;
            output = ExplosiveBullet.class;
            outQuantity = 30;
        }
    }
}
