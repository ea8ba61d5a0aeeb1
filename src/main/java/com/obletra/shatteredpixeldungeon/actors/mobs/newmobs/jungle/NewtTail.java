/*
 * A passive, immovable one-HP mob with no damage, EXP or spawning weight that refuses to move and
 * removes itself after its turns run out. The fire flag is only stored and restored here.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.sprites.jungle.NewtTailSprite;
import com.watabou.utils.Bundle;

public class NewtTail extends Mob {

    public boolean fire;
    /**
     * Turns left; act() removes the tail on the call that takes it below 0, so starting at 2 it
     * waits two turns and dies on its third act.
     */
    private int life;

    {
        spriteClass = NewtTailSprite.class;

        HP = HT = 1;
        defenseSkill = 0;

        EXP = 0;

        maxLvl = -2;

        state = PASSIVE;

        properties.add(Char.Property.IMMOVABLE);

        fire = false;
        life = 2;
    }

    @Override
    public boolean act() {
        // Each surviving act spends one tick, so life counts whole turns.
        if (--life < 0) {
            HP = 0;
            destroy();
            if (sprite != null) {
                sprite.die();
            }
        } else {
            spend(TICK);
        }
        return true;
    }

    @Override
    public float spawningWeight() {
        return 0;
    }

    @Override
    public int damageRoll() {
        return 0;
    }

    @Override
    public boolean getCloser(int target) {
        return false;
    }

    @Override
    public boolean getFurther(int target) {
        return false;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("life", life);
        bundle.put("fire", fire);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        life = bundle.getInt("life");
        fire = bundle.getBoolean("fire");
    }
}
