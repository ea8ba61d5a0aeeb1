/*
 * A piercing big-shot bullet with range 9 and level-scaled damage, fired as a line-style shot with
 * a trail at double speed. Running its action adds one unit of cast delay and puts this card on a
 * 3-turn cooldown, which danmakuDesc then lists.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class LineSpellCard extends SpellCard {

	{
		image = 3;
		currentDamageType = "PIERCE_TYPE";

	}

	@Override
	public int range() {
		return 9;
	}

	@Override
	public int maxDamage() {
		// Level 0 rolls 12 to 20, and level 2 rolls 18 to 30.
		return 20 + level() * 5;
	}

	@Override
	public int minDamage() {
		return 12 + level() * 3;
	}

	@Override
	public boolean isBigShot() {
		return true;
	}

	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				ctx.totalDelay += 1.0f;
				// The cooldown is set on this card, not on the context, so isSimilar no longer
				// matches it with a ready copy.
				LineSpellCard.this.cooldown = 3;
			}
		};
	}

	@Override
	public String desc() {
		// The speed text "1.0" and the range 9 match the delay added in execute and the value of
		// range().
		return danmakuDesc("1.0", 9, txt("effect"));
	}

	@Override
	public DanmakuShotStyle shotStyle() {
		return DanmakuShotStyle.LINE;
	}

	@Override
	public void styleProjectile(DanmakuProjectile projectile) {
		projectile.trail = true;
		// Multiplies whatever speed the projectile already has, so 1 becomes 2.
		projectile.speedMult *= 2f;
	}
}
