/*
 * Tier 3 charge weapon whose release fires one CrystalArrow at a chosen cell. Charging attaches
 * CrystalBowChargedBuff. Its executeChargedAction builds the arrow, links it to the bow and
 * detaches itself. It then launches a MissileSprite whose callback resolves the shot and ends the
 * hero's turn. The arrow takes its damage range, procs and enchantment checks from the bow, and a
 * killing hit seeds crystal storm gas on the target's cell.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.charge;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.CrystalStormGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ChargedBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class CrystalBow extends ChargeWeapon {
	
	{
		image = NewColdWeapons.CRYSTAL_BOW;
		
		hitSound = Assets.Sounds.HIT_ARROW;
		hitSoundPitch = 1.15f;
		
		tier = 3;
		chargeTime = 1f;
		requiresTarget = true;
		
		setDamageTypeId("PIERCE_TYPE");
		setElement("LIGHT_ELEMENT");
	}
	
	@Override
	public int STRReq(int lvl) {
		// Level is halved with integer division: level 3 gives 15 - 1 = 14, or 12 with the mastery
		// bonus, and the result never drops below 1.
		lvl = lvl / 2;
		return Math.max(1, masteryPotionBonus ? 13 - lvl : 15 - lvl);
	}
	
	@Override
	public Class<? extends ChargedBuff> getChargedBuffClass() {
		return CrystalBowChargedBuff.class;
	}
	
	@Override
	public int min(int lvl) {
		// Plain melee range: level 0 gives 3 to 22, level 2 gives 5 to 30.
		return lvl + 3;
	}
	
	@Override
	public int max(int lvl) {
		return lvl * 4 + 22;
	}
	
	@Override
	public String releasePrompt() {
		return Messages.get(this, "prompt_release");
	}
	
	@Override
	public String statsInfo() {
		// Shows the damage range of the charged arrow
		int minDmg = 10 + buffedLvl() * 3;
		int maxDmg = 28 + buffedLvl() * 5;
		return Messages.get(this, "stats_desc", minDmg, maxDmg);
	}
	
	public static class CrystalBowChargedBuff extends ChargedBuff {
		
		@Override
		public void executeChargedAction(Hero hero, Integer target) {
			// Returning before detach keeps the charge when there is no target.
			if (target == null || hero == null) {
				return;
			}
			CrystalBow bow = (CrystalBow) getWeapon();
			CrystalArrow arrow = new CrystalArrow();
			arrow.sourceBow = bow;
			// throwPos may return a different cell from the one picked, and everything below uses
			// that cell.
			int cell = arrow.throwPos(hero, target);
			hero.busy();
			hero.sprite.zap(cell);
			arrow.throwSound();
			
			Char enemy = Actor.findChar(cell);
			QuickSlotButton.target(enemy);
			// Detaching before the animation clears the charged state at once; the hero stays busy
			// until the callback spends the turn.
			detach();
			// The delay is read now, before the arrow resolves.
			float delay = hero.attackDelay();
			Callback callback = new Callback() {
				@Override
				public void call() {
					// onThrow reads the shared curUser, so it is set again right before the shot
					// resolves.
					curUser = hero;
					arrow.onThrow(cell);
					hero.spendAndNext(delay);
				}
			};
			MissileSprite sprite = ((MissileSprite) hero.sprite.parent.recycle(MissileSprite.class));
			if (enemy != null) {
				sprite.reset(hero.sprite, enemy.sprite, arrow, callback);
			} else {
				sprite.reset(hero.sprite, cell, arrow, callback);
			}
		}
	}
	
	public static class CrystalArrow extends MissileWeapon {
		
		/**
		 * When null, damage uses level 0, strength uses a requirement of 15, and enchantment
		 * checks fail.
		 */
		public CrystalBow sourceBow;
		
		{
			image = ItemSpriteSheet.SPIRIT_ARROW;
			hitSound = Assets.Sounds.HIT_ARROW;
			
			setDamageTypeId("PIERCE_TYPE");
			setElement("LIGHT_ELEMENT");
		}
		
		@Override
		public void throwSound() {
			Sample.INSTANCE.play(Assets.Sounds.ATK_SPIRITBOW, 1, Random.Float(1.1f, 1.25f));
		}
		
		@Override
		public int damageRoll(Char owner) {
			int bowLevel = sourceBow != null ? sourceBow.buffedLvl() : 0;
			// Example: bow level 2 rolls 16 to 38; a hero with 16 STR against a requirement of 14
			// adds a further 0 to 2.
			int dmg = Random.NormalIntRange(10 + bowLevel * 3, 28 + bowLevel * 5);
			if (owner instanceof Hero) {
				int exStr = ((Hero) owner).STR() - (sourceBow != null ? sourceBow.STRReq() : 15);
				if (exStr > 0) {
					dmg += Hero.heroDamageIntRange(0, exStr);
				}
			}
			return dmg;
		}
		
		@Override
		public float accuracyFactor(Char attacker, Char defender) {
			// Fixed accuracy multiplier, whatever the attacker or defender.
			return 1.5f;
		}
		
		@Override
		public int min(int lvl) {
			int bowLevel = sourceBow != null ? sourceBow.buffedLvl() : 0;
			return 10 + bowLevel * 3;
		}
		
		@Override
		public int max(int lvl) {
			int bowLevel = sourceBow != null ? sourceBow.buffedLvl() : 0;
			return 28 + bowLevel * 5;
		}
		
		@Override
		public int proc(Char attacker, Char defender, int damage) {
			if (sourceBow != null) {
				// Procs go through the bow, so the bow's own on-hit effects apply to the arrow.
				return sourceBow.proc(attacker, defender, damage);
			}
			return super.proc(attacker, defender, damage);
		}
		
		@Override
		public boolean hasEnchant(Class<? extends Enchantment> type, Char owner) {
			// Enchantment checks also defer to the bow, so an arrow with no bow reports none.
			return sourceBow != null && sourceBow.hasEnchant(type, owner);
		}
		
		@Override
		public void rangedHit(Char enemy, int cell) {
			Splash.at(enemy.sprite.center(), 0x88EEFF, 8);
			Sample.INSTANCE.play(Assets.Sounds.HIT_ARROW);
			Sample.INSTANCE.play(Assets.Sounds.SHATTER, 1, 1.2f);
			CellEmitter.center(cell).burst(Speck.factory(Speck.STAR, true), 5);
			CellEmitter.center(cell).burst(Speck.factory(121, true), 4);
			GameHooks.triggerMissileHit(this, curUser, enemy);
		}
		
		@Override
		public void onThrow(int cell) {
			this.parent = null;
			Char enemy = Actor.findChar(cell);
			// An empty cell, or the shooter's own cell, only plays the shatter effect and deals no
			// damage.
			if (enemy == null || enemy == curUser) {
				Splash.at(cell, 0x88EEFF, 5);
				Sample.INSTANCE.play(Assets.Sounds.SHATTER, 0.9f, 1.2f);
				CellEmitter.center(cell).burst(Speck.factory(Speck.STAR, true), 4);
			} else {
				// A failed shoot shows the same shatter effect as hitting an empty cell.
				if (!curUser.shoot(enemy, this)) {
					Splash.at(cell, 0x88EEFF, 5);
					Sample.INSTANCE.play(Assets.Sounds.SHATTER, 0.9f, 1.2f);
					CellEmitter.center(cell).burst(Speck.factory(Speck.STAR, true), 4);
				} else {
					rangedHit(enemy, cell);
					// A killed target leaves a crystal storm behind
					if (!enemy.isAlive()) {
						GameScene.add(Blob.seed(cell, 30, CrystalStormGas.class));
					}
				}
			}
		}
		
		@Override
		public Emitter emitter() {
			// Trail emitter for the flying arrow, pouring two particle kinds at different
			// intervals.
			Emitter emitter = new Emitter();
			emitter.pos(5f, 5f);
			emitter.fillTarget = false;
			emitter.pour(Speck.factory(Speck.STAR, true), 0.045f);
			emitter.pour(Speck.factory(121, true), 0.08f);
			return emitter;
		}
		
		@Override
		public ItemSprite.Glowing glowing() {
			return new ItemSprite.Glowing(0x66CCFF, 0.6f);
		}
	}
}
