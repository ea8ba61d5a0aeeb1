/*
 * An enemy-aligned NPC with 1000 HP that cannot be worn down: each hit adds to a running total, HP
 * is set back to HT, and the total appears above its sprite.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.LiyefSprite;

public class Liyef extends NPC {
    public int alldamage;

    {
        HT = 1000;
        HP = 1000;
        spriteClass = LiyefSprite.class;
        flying = true;
        alignment = Char.Alignment.ENEMY;
        alldamage = 0;
    }

    public Liyef() {
        super();
    }

    @Override
    public void damage(int dmg, Object src) {
        super.damage(dmg, src);
        alldamage += dmg;
        this.HP = this.HT;
        this.sprite.showStatus(0xFFFF00, Messages.get(this, "total_damage", alldamage));
    }
}
