/*
 * Spell card that fires a blade-style shot out to 6 cells, dealing 2+level to 5+level pierce
 * damage, with afterimages but no trail. Its cast action normally adds 0.33 turns to the cast
 * delay, but a roll can make the cast instant.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Random;

/** 弯刀法术卡：0.33 回合，射程 6；按等级有 10%/20%/30% 几率瞬发；残影无拖尾。 */
public class BladeSpellCard extends SpellCard {

	public BladeSpellCard(){
		this.image = 4;
		currentDamageType = "PIERCE_TYPE";
	}

	@Override
	public int minDamage() {
		return 2 + level();
	}

	@Override
	public int maxDamage() {
		return 5 + level();
	}

	private int instantChance(){
		// The level, capped at 3, picks the percent: level 0 gives 10, level 1 gives 20, and level
		// 2 or higher gives 30.
		return new int[]{10, 20, 30, 30}[Math.min(level(), 3)];
	}

	@Override
	public String desc() {
		return danmakuDesc( "0.33" , 6, txt("effect", instantChance()));
	}

	@Override
	public int range() {
		return 6;
	}

	@Override
	public DanmakuShotStyle shotStyle() {
		return DanmakuShotStyle.BLADE;
	}

	@Override
	public void styleProjectile(DanmakuProjectile p) {
		p.afterimage = true;
		p.trail = false;
	}

	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// Random.Int(100) yields 0..99, so at 20% the rolls 0..19 are instant and 20..99
				// add the delay.
				if (Random.Int(100) >= instantChance()){
					ctx.totalDelay += 0.33f;
				} else if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
					Dungeon.hero.sprite.showStatus(0x00FF00, Messages.get(BladeSpellCard.class, "instant"));
				}
			}
		};
	}
}
