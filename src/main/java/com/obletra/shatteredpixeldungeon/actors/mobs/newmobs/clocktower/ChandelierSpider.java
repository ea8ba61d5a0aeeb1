/*
 * Defines a spider that stays neutral and disguised, waiting in place until the hero stands
 * adjacent or something damages it. It then turns hostile and hunts the hero. Once revealed it
 * fights in melee, with a chance to set the target burning, or lobs a wax shot on a 4-turn
 * cooldown from non-adjacent cells up to 4 away. When either sprite is visible, the wax shot runs
 * through the sprite: doAttack starts the zap animation, onShoot launches the projectiles, and the
 * landing callback resolves the hit and calls next(). The disguise state and cooldown are saved,
 * and death leaves a patch of fire.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.clocktower.ClockShot;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ChandelierSpiderSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

// 吊灯蜘蛛：伪装时保持中立，英雄相邻或受到伤害时现身；可远程喷射蜡弹致缓。
public class ChandelierSpider extends Mob implements ClockSprite.Shooter {
	{
		spriteClass = ChandelierSpiderSprite.class;
		properties.add(Char.Property.INORGANIC);
		immunities.add(Fire.class);
		immunities.add(Burning.class);

		HT = 36;
		HP = HT;

		defenseSkill = 14;
		EXP = 9;
		maxLvl = 17;
		mobDamageType = "PIERCE_TYPE";

		setElementalResistance("BLUNT_TYPE", -0.5f);
		setElementalResistance("PIERCE_TYPE", 0.3f);
		setElementalResistance("CHOP_TYPE", -0.2f);
		setElementalResistance("SLASH_TYPE", 0.2f);
		setElementalResistance("FIRE_ELEMENT", 1f);
		setElementalResistance("ICE_ELEMENT", -0.6f);
		setElementalResistance("ELECTRICITY_ELEMENT", -0.5f);
		setElementalResistance("CORROSION_ELEMENT", -0.4f);
		setElementalResistance("LIGHT_ELEMENT", 0.3f);
		setElementalResistance("DARK_ELEMENT", -0.2f);
		setElementalResistance("DISINTEGRATE_ELEMENT", -0.2f);

		// Neutral while disguised; reveal() and restoreFromBundle switch it to ENEMY.
		alignment = Alignment.NEUTRAL;
	}

	/**
	 * While true, this swaps in the disguised name and description, blocks attacks in canAttack
	 * and keeps act() idle.
	 */
	public boolean disguised = true;
	/**
	 * Counts down by one at the start of each act once the disguise is gone; zero or less means
	 * wax is available.
	 */
	private int waxCooldown = 0;

	@Override
	public int attackSkill(Char target) {
		return 21;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(8, 14);
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 6);
	}

	@Override
	public int attackProc(Char enemy, int damage) {
		damage = super.attackProc(enemy, damage);

		// About one melee hit in four sets the target burning or refreshes the burn.
		if (Random.Float() < 0.25f) {
			Buff.affect(enemy, Burning.class).reignite(enemy);
		}

		return damage;
	}

	@Override
	public boolean canAttack(Char enemy) {
		// A disguised spider never attacks; otherwise it may attack when melee is possible or the
		// wax shot is ready.
		return !disguised && (super.canAttack(enemy) || waxReady(enemy));
	}

	@Override
	public boolean doAttack(Char enemy) {
		// Wax takes priority whenever it is ready; adjacent targets always fail waxReady, so they
		// get the inherited melee attack.
		if (!waxReady(enemy)) {
			return super.doAttack(enemy);
		}

		// Worked trace: the cooldown is set to 4 here, then act() lowers it to 3, 2, 1 and 0 over
		// the next four acts, so wax is usable again on the fourth act after this one.
		waxCooldown = 4;
		spend(attackDelay());
		Invisibility.dispel(this);
		if (sprite != null) {
			//可见时播放射击动画，命中在 onShoot 中结算。
			if (sprite.visible) {
				sprite.zap(enemy.pos);
				return false;
			} else if (enemy.sprite != null && enemy.sprite.visible) {
				sprite.zap(enemy.pos);
				return false;
			}
		}
		// With nothing visible, the hit resolves at once and returning true lets the turn proceed
		// without waiting for an animation.
		wax(enemy);
		return true;
	}

	@Override
	public void onShoot(ClockSprite sprite, int timer) {
		Char enemy = this.enemy;
		// Without a scene parent or a target sprite, the shot resolves immediately and next()
		// releases the turn, since no projectile callback will.
		if (enemy == null || sprite.parent == null || enemy.sprite == null) {
			if (enemy != null) wax(enemy);
			next();
			return;
		}

		com.watabou.utils.PointF from = sprite.center();
		com.watabou.utils.PointF to = enemy.sprite.center();
		float distance = Dungeon.level.distance(pos, enemy.pos);
		// Arc height and flight time grow with distance; at distance 3 the arc is 0.45 and the
		// flight time is 10.
		float arcHeight = 0.15f + distance * 0.1f;
		float flightTime = 4f + distance * 2f;

		Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_spider_wax.mp3", 0.95f, Random.Float(0.95f, 1.05f));
		// Only this main shot carries the landing callback that resolves the hit; the four smaller
		// shots below are visual only, offset by jitter from 0.025 to 0.1.
		ClockShot.fly(sprite.parent, from, to, 2f, 2f, -27072, arcHeight, flightTime, 0f,
				() -> onWaxLanded(enemy));

		for (int i = 1; i <= 4; i++) {
			float jitter = i * 0.025f;
			ClockShot.fly(sprite.parent, from, to, 1f, 1f, -27072, arcHeight, flightTime, jitter, null);
		}
	}

	private void onWaxLanded(Char enemy) {
		// The target may die while the shot is in flight; next() runs either way, so the turn is
		// always released.
		if (enemy.isAlive()) {
			wax(enemy);
		}
		next();
	}

	private void wax(Char enemy) {
		// Uses this mob's normal hit roll; wax damage is 3 to 6, separate from the melee
		// damageRoll.
		if (hit(this, enemy, false)) {
			int dmg = Random.NormalIntRange(3, 6);
			enemy.damage(dmg, this);
			// When the hook intercepts the hit, the kill check and Slow are both skipped.
			if (GameHooks.consumeInterceptedHit(enemy)) {
				return;
			}
			killedHero(enemy);
			if (enemy.isAlive()) {
				Buff.prolong(enemy, Slow.class, 3f);
			}
		} else {
			CharSprite enemySprite = enemy.sprite;
			if (enemySprite != null) {
				enemySprite.showStatus(0xFFFF00, enemy.defenseVerb());
			}
		}
	}

	private boolean waxReady(Char enemy) {
		// Ready only off cooldown, against a non-adjacent target within distance 4, and only when
		// the Ballistica path from this cell first collides with the target itself, so anything in
		// between blocks the shot.
		return waxCooldown <= 0
				&& enemy != null
				&& !Dungeon.level.adjacent(pos, enemy.pos)
				&& Dungeon.level.distance(pos, enemy.pos) <= 4
				&& new Ballistica(pos, enemy.pos, 7).collisionPos == enemy.pos;
	}

	private void killedHero(Char enemy) {
		// Records the failure with this mob as the cause and logs the kill message when the wax
		// has killed the hero.
		if (enemy == Dungeon.hero && !enemy.isAlive()) {
			Dungeon.fail(this);
			GLog.n(Messages.capitalize(Messages.get(Char.class, "kill", name())));
		}
	}

	@Override
	public void damage(int dmg, Object src) {
		// Damage from any source reveals the spider before it is applied, so the first hit also
		// turns it hostile.
		reveal();
		super.damage(dmg, src);
	}

	@Override
	public boolean act() {
		if (disguised) {
			//伪装时只有英雄相邻才会现身，否则原地等待。
			if (Dungeon.hero != null
					&& Dungeon.hero.isAlive()
					&& Dungeon.level.adjacent(pos, Dungeon.hero.pos)) {
				reveal();
			} else {
				// Waiting costs a full turn and also freezes the wax cooldown, which only ticks
				// once the disguise ends.
				spend(1f);
				return true;
			}
		}
		if (waxCooldown > 0) waxCooldown--;
		return super.act();
	}

	public void reveal() {
		if (!disguised) return;
		disguised = false;
		// Only a neutral alignment is changed; any other alignment is kept.
		if (alignment == Alignment.NEUTRAL) {
			alignment = Alignment.ENEMY;
		}
		// Forces the hunting state with the hero as the target, whatever caused the reveal.
		state = HUNTING;
		enemy = Dungeon.hero;
		if (sprite instanceof ChandelierSpiderSprite) {
			((ChandelierSpiderSprite) sprite).disguise(false);
			if (sprite.visible) {
				sprite.showStatus(0xFF0000, Messages.get(this, "reveal"));
				Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_spider_reveal.mp3", 0.95f, Random.Float(0.96f, 1.04f));
			}
		}
	}

	@Override
	public CharSprite sprite() {
		// A sprite created while the spider is disguised is switched to the disguise look straight
		// away.
		CharSprite sprite = super.sprite();
		if (disguised && sprite instanceof ChandelierSpiderSprite) {
			((ChandelierSpiderSprite) sprite).disguise(true);
		}
		return sprite;
	}

	@Override
	public void die(Object cause) {
		// The cell is read before super.die, and a fire blob of volume 5 is seeded there.
		int deathPos = pos;
		super.die(cause);
		GameScene.add(Blob.seed(deathPos, 5, Fire.class));
	}

	@Override
	public String name() {
		return disguised ? Messages.get(this, "disguised_name") : super.name();
	}

	@Override
	public String description() {
		return disguised ? Messages.get(this, "disguised_desc") : super.description();
	}

	private static final String DISGUISED = "disguised";
	private static final String WAX_COOLDOWN = "wax_cooldown";

	@Override
	public void storeInBundle(com.watabou.utils.Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(DISGUISED, disguised);
		bundle.put(WAX_COOLDOWN, waxCooldown);
	}

	@Override
	public void restoreFromBundle(com.watabou.utils.Bundle bundle) {
		super.restoreFromBundle(bundle);
		disguised = bundle.getBoolean(DISGUISED);
		waxCooldown = bundle.getInt(WAX_COOLDOWN);
		// Keeps a revealed spider hostile after loading, even if its saved alignment is still
		// neutral.
		if (!disguised && alignment == Alignment.NEUTRAL) {
			alignment = Alignment.ENEMY;
		}
	}
}
