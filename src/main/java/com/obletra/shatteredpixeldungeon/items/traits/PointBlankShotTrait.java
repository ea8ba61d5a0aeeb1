/*
 * Adjacent bullet hits trigger a point-blank blast. onWeaponHit checks that the trait is active,
 * the hero is next to the defender, the weapon is a Bullet and no PointBlankCooldown is on the
 * hero. It then starts the cooldown, plays the effect and knocks a living defender back. isReady
 * and traitDesc read the cooldown from Dungeon.hero, not from the attacker passed in, and damage
 * is never changed.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

public class PointBlankShotTrait extends Trait implements CombatHook {

	@Override
	public int icon() {
		return 24;
	}

	@Override
	public String traitDesc() {
		Hero hero = Dungeon.hero;
		PointBlankCooldown cooldown = hero == null ? null : hero.buff(PointBlankCooldown.class);
		float remaining = cooldown == null ? 0f : cooldown.cooldown();
		// Remaining cooldown is rounded to whole turns (37.6 left shows as 38); with no cooldown
		// buff the ready status is shown.
		return Messages.get(this, "desc", remaining > 0f ? Messages.get(this, "status_cd", Math.round(remaining)) : Messages.get(this, "status_ready"));
	}

	@Override public int onWeaponHit(Hero attacker, Weapon weapon, Char defender, int realDamage, boolean guaranteedHit) {
		if (!isActive() || attacker == null || defender == null || Dungeon.level == null) return realDamage;
		if (!isPointBlankFirearmShot(attacker, weapon, defender)) return realDamage;
		if (!isReady()) return realDamage;

		// The cooldown starts before the knockback and even when the hit killed the defender, so
		// no further adjacent bullet hit gets a blast for 120 turns.
		Buff.affect(attacker, PointBlankCooldown.class, PointBlankCooldown.DURATION);
		if (attacker.sprite != null) pop(attacker);
		Sample.INSTANCE.play("sounds/blast.mp3");

		if (defender.isAlive()) {
			// knock the target straight away from the attacker
			Ballistica trajectory = new Ballistica(defender.pos, defender.pos + (defender.pos - attacker.pos), 6);
			// The aim point is the defender's cell plus the attacker-to-defender offset: attacker
			// at 10 and defender at 11 aims at 12, one step further along the same line.
			WandOfBlastWave.throwChar(defender, trajectory, 1, true, false, attacker);
		}
		return realDamage;
	}

	public boolean isReady() {
		if (!isActive() || Dungeon.hero == null) return false;
		return Dungeon.hero.buff(PointBlankCooldown.class) == null;
	}

	private boolean isPointBlankFirearmShot(Hero hero, Weapon weapon, Char defender) {
		if (hero == null || defender == null || Dungeon.level == null) return false;
		if (!Dungeon.level.adjacent(hero.pos, defender.pos)) return false;
		return weapon instanceof Bullet;
	}

	public static class PointBlankCooldown extends FlavourBuff {

		public static final float DURATION = 120f;

		{
			type = buffType.NEUTRAL;
		}

		@Override
		public int icon() {
			return 7;
		}

		@Override
		public float iconFadePercent() {
			// The icon fades as the cooldown runs down: 30 turns left gives (120 - 30) / 120 =
			// 0.75, and Math.max keeps the value from going below zero.
			return Math.max(0, (DURATION - visualcooldown()) / DURATION);
		}

		@Override
		public void tintIcon(Image icon) {
			NewBuffsSpriteSheet.applyIcon(icon, 45);
		}
	}
}
