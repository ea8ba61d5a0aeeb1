package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.DraftPaperSpiritSprite;
import com.watabou.utils.Random;

/**
 * Twin boss that hovers in the left airspace near x = 6 and slashes for 14 to 22 damage. All other
 * behaviour comes from ClockTowerTwinBoss.
 */
public class DraftPaperSpirit extends ClockTowerTwinBoss {

	{
		spriteClass = DraftPaperSpiritSprite.class;
		this.mobDamageType = "SLASH_TYPE";
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(14, 22);
	}

	/**
	 * The left airspace limits the candidate steps in getCloser.
	 */
	@Override
	public boolean isPreferredAirspace(ClockTowerBossLevel level, int cell) {
		return level.isLeftAirspace(cell);
	}

	@Override
	public int preferredHoverX() {
		return 6;
	}
}
