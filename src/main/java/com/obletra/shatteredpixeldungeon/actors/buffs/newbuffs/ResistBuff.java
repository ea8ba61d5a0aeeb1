/*
 * Shields a character from negative buffs, one stack per buff. onBuffAdd and onBuffAffect answer
 * true when a buff aimed at the holder is stopped, after block spends a stack, shows a green
 * status with sparks and a parry sound, and logs it. stack, setStacks, block and restore keep
 * intensity equal to stacks, and setStacks and block detach the buff at zero. The other hook
 * callbacks only forward to WorldAndDropHooks.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import hooks.GameHookDefaults;
import hooks.WorldAndDropHooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.AllyBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.LostInventory;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

/**
 * Prevent negative status effects (buffs).
 *
 * Each blocked buff consumes one stack; the buff is removed once no stacks remain.
 *
 * Never blocked:
 * - Inventory loss (LostInventory)
 * - Ally buffs (AllyBuff)
 */
public class ResistBuff extends Buff implements WorldAndDropHook {

	public int intensity = 1;
	public int stacks = 1;

	{ type = buffType.POSITIVE; announced = true; }

	/**
	 * A fresh buff from Buff.affect starts at one stack, so only stacks minus 1 are added.
	 * gain(ch, 3) on an unbuffed character gives 3, and a count of 1 or less adds nothing.
	 */
	public static ResistBuff gain(Char ch, int stacks) {
		ResistBuff b = Buff.affect(ch, ResistBuff.class);
		if (b != null && stacks > 1) {
			b.addStacks(stacks - 1);
		}
		return b;
	}

	@Override
	public void stack() {
		// Each repeat application adds one stack and copies the count into intensity.
		stacks++;
		intensity = stacks;
		BuffIndicator.refreshHero();
	}

	public void addStacks(int stacksToAdd) {
		setStacks(stacks + stacksToAdd);
	}

	public void setStacks(int newStacks) {
		// Clamped at zero; a value of 0 or less detaches the buff, and the indicator is refreshed
		// either way.
		int s = Math.max(0, newStacks);
		stacks = s;
		intensity = s;
		if (stacks <= 0) {
			detach();
		}
		BuffIndicator.refreshHero();
	}

	@Override
	public boolean act() {
		// No duration; the buff never needs to act.
		diactivate();
		return true;
	}

	/**
	 * Blocks a negative buff added to the target, consuming a stack.
	 *
	 * @param blockedBuff The buff that would be blocked
	 */
	@Override
	public boolean onBuffAdd(Char owner, Buff blockedBuff) {
		// Calls for any character other than the holder are declined.
		if (owner != target) return false;
		if (!shouldBlock(blockedBuff)) return false;
		return block(blockedBuff);
	}

	/**
	 * Same guard and blocking as onBuffAdd.
	 */
	@Override
	public boolean onBuffAffect(Char owner, Buff blockedBuff) {
		if (owner != target) return false;
		if (!shouldBlock(blockedBuff)) return false;
		return block(blockedBuff);
	}

	public boolean shouldBlock(Buff buff) {
		// Only negative buffs qualify, and only while stacks remain; a null buff is never blocked.
		if (stacks <= 0 || buff == null || buff.type != buffType.NEGATIVE) return false;
		if (buff instanceof AllyBuff) return false;
		if (buff instanceof LostInventory) return false;
		return true;
	}

	public boolean block(Buff buff) {
		// With no stacks left, nothing is blocked and the empty buff is removed.
		if (stacks <= 0) {
			detach();
			return false;
		}
		// Decremented before the messages so they show what remains: blocking with 2 stacks logs
		// 1.
		stacks--;
		intensity = stacks;

		if (target != null) {
			if (target.sprite != null) target.sprite.showStatus(0x00FF00, Messages.get(this, "status_resist"));
			if (target.sprite != null) target.sprite.centerEmitter().burst(SparkParticle.FACTORY, 6);
			Sample.INSTANCE.play("sounds/hit_parry.mp3");

			String blockedName = (buff != null) ? buff.name() : Messages.get(this, "default_debuff");
			// The hero gets a log line for each block. A mob's block is logged only when its cell
			// is in the hero's field of view, with the index checked against the array bounds
			// first.
			if (target == Dungeon.hero) {
				GLog.p(Messages.get(this, "resisted_hero", blockedName, stacks));
			} else if (Dungeon.level != null
					&& Dungeon.level.heroFOV != null
					&& target.pos >= 0
					&& target.pos < Dungeon.level.heroFOV.length
					&& Dungeon.level.heroFOV[target.pos]) {
				GLog.i(Messages.get(this, "resisted_mob", target.name(), blockedName));
			}
		}

		if (stacks <= 0) {
			detach();
		}
		BuffIndicator.refreshHero();
		return true;
	}

	/**
	 * These final overrides pass this buff and their arguments to WorldAndDropHooks and return
	 * whatever it answers.
	 */
	@Override
	public final boolean onCloverCheck(Hero h) {
		return WorldAndDropHooks.canHeroPickUp(this, h);
	}

	@Override
	public final float modifyBuffDuration(Hero hero, Class dropClass, float chance) {
		return WorldAndDropHooks.modifyDropChance(this, hero, dropClass, chance);
	}

	@Override
	public final void onItemThrowLanded(Hero hero, Item droppedInstance, int cell, boolean dewDrop) {
		WorldAndDropHooks.onItemDrop(this, hero, droppedInstance, cell, dewDrop);
	}

	@Override
	public final boolean onTileInteract(Hero hero, int cell) {
		return WorldAndDropHooks.allowHeroAction(this, hero, cell);
	}

	@Override
	public final void onHeroAct(Hero hero) {
		WorldAndDropHooks.onLevelExit(this, hero);
	}

	@Override
	public final boolean canNaturalRegen(Hero hero) {
		return WorldAndDropHooks.allowHeroLevelChange(this, hero);
	}

	@Override
	public final int modifyHealing(Char owner, int healAmount) {
		return WorldAndDropHooks.modifyCharRegen(this, owner, healAmount);
	}

	@Override
	public final void onSpriteResetColor(Char owner, CharSprite sprite) {
		WorldAndDropHooks.onSpriteUpdate(this, owner, sprite);
	}

	@Override
	public final void onDewCollected(Hero hero) {
		WorldAndDropHooks.onLevelEnter(this, hero);
	}

	@Override
	public final int hookPriority() {
		// The priority value comes from GameHookDefaults for this instance.
		return GameHookDefaults.getDefaultValue(this);
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc", stacks);
	}

	@Override
	public int icon() {
		return 20;
	}

	@Override
	public String iconTextDisplay() {
		int s = stacks;
		// No count is shown at zero stacks.
		return s > 0 ? String.valueOf(s) : "";
	}

	@Override
	public void tintIcon(Image icon) {
		icon.texture("fpd/png/newbuffs.png");
		Interpolation.applyFrame(8, NewBuffsSpriteSheet.getFilm(), icon);
		// Small BuffIcons are scaled to 0.4375; large ones and any other image stay at full size.
		if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
			icon.scale.set(0.4375f);
		} else {
			icon.scale.set(1f);
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("stacks", stacks);
		bundle.put("intensity", intensity);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Falls back to the saved intensity and then to 1, so a restored buff always holds at
		// least one stack.
		stacks = bundle.getInt("stacks");
		if (stacks <= 0) stacks = bundle.getInt("intensity");
		if (stacks <= 0) stacks = 1;
		intensity = stacks;
	}
}
