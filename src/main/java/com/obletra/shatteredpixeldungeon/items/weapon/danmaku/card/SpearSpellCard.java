/*
 * A piercing big-shot card with the same range, damage, delay and cooldown figures as the line
 * card, drawn in spear style. A hit bursts six blood particles from the target's sprite and leaves
 * the damage unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.effects.particles.BloodParticle;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class SpearSpellCard extends SpellCard {

	{
		image = 6;
		currentDamageType = "PIERCE_TYPE";
	}

	@Override
	public int range() {
		return 9;
	}

	@Override
	public int maxDamage() {
		// Level 1 rolls 15 to 25.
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
				// The 3-turn cooldown is stored on this card, so desc shows the cooldown tag and
				// isSimilar stops it merging with a ready copy.
				SpearSpellCard.this.cooldown = 3;
			}
		};
	}

	@Override
	public String desc() {
		return danmakuDesc("1.0", 9, txt("effect"));
	}

	@Override
	public DanmakuShotStyle shotStyle() {
		return DanmakuShotStyle.SPEAR;
	}

	@Override
	public void onHit(Char shooter, Char target, int damage) {
		// Skips the burst when the target has no sprite or no emitter, so the hit then has no
		// visible effect instead of throwing.
		if (target.sprite != null && target.sprite.emitter() != null) {
			target.sprite.emitter().burst(BloodParticle.BURST, 6);
		}
	}
}
