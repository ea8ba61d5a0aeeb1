/*
 * Counts the hero's manual wand casts and, after six, arms an echo that this trait reports through
 * onWandEcho. Once the echo finishes, onAfterWandEcho clears the charge and sets justEchoed, so
 * the next onWandCast is not counted. While the echo is armed or justEchoed is set, a cast costs
 * one wand charge instead of its usual amount. The counter and ready flag go into the bundle.
 * EchoBuff only shows this state in the buff bar and detaches itself once the trait is missing or
 * inactive.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.noosa.MovieClip;
import com.watabou.utils.Bundle;

public class EchoTrait extends Trait implements MovementHook, WandHook {

	/**
	 * Holds charging progress between echoes. Reaching 6 sets echoReady and resets this to 0, so
	 * it never holds 6.
	 */
	private int wandHits = 0;
	private boolean echoReady = false;

	// 刚完成回响时置位，跳过下一次充能推进
	private transient boolean justEchoed = false;

	@Override public int icon() { return 13; }

	/**
	 * These static accessors let EchoBuff read the private state of the trait it finds on its
	 * target.
	 */
	public static boolean isEchoReady(EchoTrait t) { return t.echoReady; }
	public static int getWandHits(EchoTrait t) { return t.wandHits; }

	@Override
	public String traitDesc() {
		String status = echoReady
				? Messages.get(this, "status_ready")
				: Messages.get(this, "status_charging", wandHits);
		return Messages.get(this, "desc", status);
	}

	@Override
	public void onTraitAdded(Hero hero) {
		updateBuff(hero);
	}

	@Override
	public void onTraitRemoved(Hero hero) {
		if (hero != null) {
			EchoBuff buff = hero.buff(EchoBuff.class);
			if (buff != null) buff.detach();
		}
	}

	@Override
	public boolean onStep(Hero hero) {
		// 确保激活时 buff 图标始终存在
		if (hero != null && isActive() && hero.buff(EchoBuff.class) == null) updateBuff(hero);
		return false;
	}

	/**
	 * Adds the buff when it is missing and refreshes the indicator so the icon text and colour
	 * follow the new counts. If the trait is inactive, it removes the buff instead.
	 */
	public void updateBuff(Hero hero) {
		if (hero == null) return;
		if (isActive()) {
			if (hero.buff(EchoBuff.class) == null) {
				Buff.affect(hero, EchoBuff.class);
			}
			BuffIndicator.refreshHero();
		} else {
			EchoBuff buff = hero.buff(EchoBuff.class);
			if (buff != null) buff.detach();
		}
	}

	// ==================== Wand Hook ====================

	@Override
	public void onWandCast(Hero hero, Wand wand) {
		// 若刚触发回响，则本次不推进充能
		if (justEchoed) {
			// Clearing the flag here makes the skip one-shot: only the first onWandCast after an
			// echo is ignored.
			justEchoed = false;
			return;
		}
		// 未满时，每次手动法术加一点
		if (!echoReady) {
			wandHits++;
			// For example, with wandHits at 5, one more cast gives 6, which sets echoReady and
			// restarts the count at 0.
			if (wandHits >= 6) {
				echoReady = true;
				wandHits = 0;
			}
			updateBuff(hero);
		}
	}

	@Override
	public int modifyWandChargesPerCast(Hero hero, Wand wand, int charges) {
		// 激活时每次只消耗一点充能
		if (hero != null && hero.buff(EchoBuff.class) == null) updateBuff(hero);
		// The cost stays at 1 while justEchoed is set. The flag is cleared only by the next
		// onWandCast. The check above also restores a missing buff icon.
		return (echoReady || justEchoed) ? 1 : charges;
	}

	@Override
	public boolean onWandEcho(Hero hero, Wand wand, Ballistica bolt) {
		// 充能满时才触发回响
		return echoReady;
	}

	@Override
	public void onAfterWandEcho(Hero hero, Wand wand, Ballistica bolt) {
		// 回响施法完成后，再清零并弹一下
		if (echoReady) {
			// The reset happens only after the echo has run, so onWandEcho keeps returning true
			// until this point. Setting justEchoed then stops the next onWandCast from counting.
			echoReady = false;
			wandHits = 0;
			justEchoed = true;
			pop(hero);
			updateBuff(hero);
		}
	}

	// ==================== Storage ====================

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// justEchoed is transient and not stored, so after a load it is false and the next cast
		// counts normally.
		bundle.put("wand_hits", wandHits);
		bundle.put("echo_ready", echoReady);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		wandHits = bundle.getInt("wand_hits");
		echoReady = bundle.getBoolean("echo_ready");
		// The buff icon is rebuilt from the loaded state, but only if Dungeon.hero is already set.
		if (Dungeon.hero != null) updateBuff(Dungeon.hero);
	}

	// ==================== Echo BuffIndicator ====================

	public static class EchoBuff extends Buff {
		{
			type = buffType.POSITIVE;
			announced = false;
			revivePersists = true;
		}

		// Act every turn; if trait is gone or inactive, detach
		@Override public boolean act() {
			Char c = target;
			// A target that is not a Hero is never detached here; it just spends a tick each turn.
			if (c instanceof Hero) {
				EchoTrait t = Trait.getTrait((Hero) c, EchoTrait.class);
				if (t == null || !t.isActive()) {
					detach();
					return true;
				}
			}
			spend(TICK);
			return true;
		}

		@Override
		public String desc() {
			Char c = target;
			EchoTrait t = null;
			if (c instanceof Hero) t = Trait.getTrait((Hero) c, EchoTrait.class);

			boolean ready = t != null && EchoTrait.isEchoReady(t);
			int hits = (t != null) ? EchoTrait.getWandHits(t) : 0;
			// While charging, hits stays below 6, so remaining runs from 6 down to 1. For example,
			// 2 hits gives 4 remaining.
			int remaining = ready ? 0 : 6 - hits;

			if (ready) {
				return Messages.get(this, "desc_ready");
			} else {
				return Messages.get(this, "desc_charging", hits, remaining);
			}
		}

		// ---------------- Hardlight color helpers ----------------

		@SuppressWarnings("PointlessArithmeticExpression")
		public int getHardlightColor() {
			Char c = target;
			EchoTrait t = null;
			if (c instanceof Hero) t = Trait.getTrait((Hero) c, EchoTrait.class);
			// With no trait found, this returns 0x4E555C, the same colour the blend below starts
			// from at 0 hits.
			if (t == null) return 0x4E555C;

			if (EchoTrait.isEchoReady(t)) {
				return 0xFFD700; // 满时亮黄
			} else {
				// hits is clamped to 0..5 and tt = hits/5. For example, 3 hits gives tt 0.6, so r
				// = 78 − 46.8 → 31, g = 85 + 86.4 → 171 and b = 92 + 97.8 → 189. At 5 hits the
				// colour reaches 0x00E5FF.
				int hits = Math.min(5, Math.max(0, EchoTrait.getWandHits(t)));
				float tt = hits / 5f;
				int r = (int)(0x4E + tt * (0x00 - 0x4E));
				int g = (int)(0x55 + tt * (0xE5 - 0x55));
				int b = (int)(0x5C + tt * (0xFF - 0x5C));
				return r << 16 | g << 8 | b;
			}
		}

		// ---------------- BuffIndicator API ----------------

		@Override
		public int icon() {
			return 1;
		}

		@Override
		public void tintIcon(Image icon) {
			// Uses frame 13 of the traits sheet, the same index the trait's icon() returns. Small
			// icons are scaled by 0.4375 before the colour is applied.
			icon.texture("fpd/png/traits.png");
			com.watabou.noosa.TextureFilm film = TraitsSpriteSheet.getFilm();
			com.watabou.utils.RectF frame = film.get(13);
			if (frame != null) {
				icon.frame(frame);
			}
			if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
				icon.scale.set(0.4375f);
			}
			icon.hardlight(getHardlightColor());
		}

		@Override
		public float iconFadePercent() {
			// 进度按手动法术充到6次计算
			Char c = target;
			EchoTrait t = null;
			if (c instanceof Hero) t = Trait.getTrait((Hero) c, EchoTrait.class);
			if (t == null || EchoTrait.isEchoReady(t)) return 0f;
			int hits = EchoTrait.getWandHits(t);
			// The fade runs from 1 at 0 hits to 1/6 at 5 hits. It is 0 when the echo is ready or
			// no trait is found.
			return (6 - hits) / 6f;
		}

		@Override
		public String iconTextDisplay() {
			Char c = target;
			EchoTrait t = null;
			if (c instanceof Hero) t = Trait.getTrait((Hero) c, EchoTrait.class);
			if (t == null || EchoTrait.isEchoReady(t)) return "";
			int hits = EchoTrait.getWandHits(t);
			// Shows the casts still needed, for example "4" after 2 hits. The text is empty while
			// ready or when no trait is found.
			return Integer.toString(6 - hits);
		}

		@Override
		public int iconTextColor() {
			return getHardlightColor();
		}
	}
}
