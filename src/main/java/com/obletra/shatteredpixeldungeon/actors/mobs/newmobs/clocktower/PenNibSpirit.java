/*
 * One of the clock tower twin bosses, dealing 16 to 25 pierce damage, with 16 as its preferred
 * hover x and the level's right-side airspace as its preferred airspace.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.PenNibSpiritSprite;
import com.watabou.utils.Random;

public class PenNibSpirit extends ClockTowerTwinBoss {

    {
        spriteClass = PenNibSpiritSprite.class;
        mobDamageType = "PIERCE_TYPE";
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange( 16, 25 );
    }

    @Override
    public int preferredHoverX() {
        return 16;
    }

    @Override
    public boolean isPreferredAirspace( ClockTowerBossLevel level, int airspace ) {
        return level.isRightAirspace( airspace );
    }

}
