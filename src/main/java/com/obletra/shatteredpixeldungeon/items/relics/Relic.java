/*
 * Base class for relics: unique, always-identified items that have no value, cannot be upgraded
 * and are kept in hero.belongings.relics rather than in a bag. Subclasses override neutral hooks
 * (multipliers of 1, bonuses of 0, no scroll kept), and RelicHooks combines these across the held
 * relics. obtain and remove change the list, invalidate the GameHooks listener cache and then call
 * onObtain or onRemove; remove first asks removeBlocker. Charges start at maxCharges(), are saved
 * in the bundle and gate use through canUse.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestModeBridge;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.RelicSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.InventoryPane;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndRelic;
import com.watabou.noosa.Game;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;

import Easing2.Interpolation;
import visuals.EnhancedItemVisuals;

public abstract class Relic extends Item implements CustomItemTexture {
	{
		unique = true;
		levelKnown = true;
		cursedKnown = true;
		bones = false;
	}

	/**
	 * Only meaningful when maxCharges() is above 0, which status, desc and canUse each check.
	 */
	public int charges = 0;

	/**
	 * maxCharges() is called while the subclass fields are not yet initialized, so overrides must
	 * return a value that does not depend on them, such as HunterWhistle's constant 9.
	 */
	public Relic() {
		charges = maxCharges();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Relic> T get(Hero hero, Class<T> cls) {
		if (hero == null || hero.belongings == null) {
			return null;
		}
		for (Relic relic : hero.belongings.relics.toArray(new Relic[0])) {
			if (cls.isInstance(relic)) {
				return (T) relic;
			}
		}
		return null;
	}

	public static boolean has(Hero hero, Class<? extends Relic> cls) {
		return get(hero, cls) != null;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		return new ArrayList<>();
	}

	public boolean isActive() {
		return false;
	}

	public boolean hasLevelState() {
		return false;
	}

	public boolean levelStateUsed() {
		return false;
	}

	public boolean resetLevelState() {
		return false;
	}

	public int maxCharges() {
		return 0;
	}

	public String useName() {
		return Messages.get(Relic.class, "use");
	}

	/**
	 * Fails for passive relics, a null or dead hero, or a charged relic with no charges left;
	 * relics with maxCharges() of 0 need no charges. Example: 0 of 9 charges returns false.
	 */
	public boolean canUse(Hero hero) {
		return isActive()
				&& hero != null
				&& hero.isAlive()
				&& (maxCharges() <= 0 || charges > 0);
	}

	public void use(Hero hero) {
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 0;
	}

	@Override
	public String status() {
		if (maxCharges() > 0) {
			return Integer.toString(charges);
		}
		return null;
	}

	@Override
	public String desc() {
		String desc = super.desc();
		if (maxCharges() > 0) {
			desc = Interpolation.concat(desc,"\n\n", Messages.get(Relic.class, "charges",
					charges, maxCharges()));
		}
		return desc;
	}

	@Override
	public boolean collect(Bag container) {
		return obtain(Dungeon.hero);
	}

	@Override
	public boolean doPickUp(Hero hero, int pos) {
		if (obtain(hero)) {
			GameScene.pickUp(this, pos);
			Sample.INSTANCE.play("sounds/item.mp3");
			hero.spendAndNext(1f);
			return true;
		}
		return false;
	}

	public boolean obtain(Hero hero) {
		return obtain(hero, true);
	}

	public boolean obtain(Hero hero, boolean announce) {
		// has() matches by instance, so a relic of the same class or of a subclass already held
		// blocks a second one.
		if (hero == null || has(hero, getClass())) {
			return false;
		}

		// When keepAfterObtain() is false, the relic is not stored and the cache is not
		// invalidated, but onObtain and the messages still run.
		if (keepAfterObtain()) {
			hero.belongings.relics.add(this);
			GameHooks.invalidateListenerCache();
		}
		if (!TestModeBridge.hasTestBag(hero)) {
			Catalog.setSeen(getClass());
		}
		onObtain(hero);

		if (announce) {
			announce(hero);
		} else if (hero == Dungeon.hero && Gdx.app != null) {
			GLog.p(Messages.get(Relic.class, "obtained", name()));
			InventoryPane.refresh();
		}
		return true;
	}

	public boolean remove(Hero hero) {
		if (hero == null || !hero.belongings.relics.contains(this)) {
			return false;
		}

		// A non-null blocker message cancels the removal; it is logged only for the current hero,
		// and the list stays unchanged.
		String blocker = removeBlocker(hero);
		if (blocker != null) {
			if (hero == Dungeon.hero) {
				GLog.w(blocker);
			}
			return false;
		}

		hero.belongings.relics.remove(this);
		GameHooks.invalidateListenerCache();
		// onRemove runs after the relic has left the list and the cache has been invalidated.
		onRemove(hero);

		if (hero == Dungeon.hero && Gdx.app != null) {
			GLog.i(Messages.get(Relic.class, "removed", name()));
			InventoryPane.refresh();
		}
		return true;
	}

	public void onObtain(Hero hero) {
	}

	public void onRemove(Hero hero) {
	}

	public String removeBlocker(Hero hero) {
		return null;
	}

	public boolean keepAfterObtain() {
		return true;
	}

	/**
	 * Puts replacement at this relic's index so the list order is kept, or appends it if this
	 * relic isn't held. It calls neither onObtain nor onRemove and does not invalidate the
	 * listener cache.
	 */
	public void replaceWith(Hero hero, Relic replacement) {
		ArrayList<Relic> relics = hero.belongings.relics;
		int idx = relics.indexOf(this);
		if (idx >= 0) {
			relics.set(idx, replacement);
		} else {
			relics.add(replacement);
		}
		InventoryPane.refresh();
	}

	public float wandRechargeMultiplier(Hero hero) {
		return 1f;
	}

	public int backpackBonusSlots(Hero hero) {
		return 0;
	}

	public int armorDRMaxBonus(Hero hero, Armor armor, int fullMax) {
		return 0;
	}

	public float gasPotionMultiplier(Hero hero) {
		return 1f;
	}

	public int alchemyEnergyBonus(Hero hero) {
		return 0;
	}

	public boolean keepScroll(Hero hero, Scroll read) {
		return false;
	}

	public void onScrollRead(Hero hero, Scroll read, boolean auto) {
	}

	public void onNewLevel(Hero hero) {
	}

	private static final String CHARGES = "relic_charges";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(CHARGES, charges);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// A bundle without the key keeps the charges set by the constructor from maxCharges().
		if (bundle.contains(CHARGES)) {
			charges = bundle.getInt(CHARGES);
		}
	}

	@Override
	public Object itemTexture() {
		return "fpd/png/relics.png";
	}

	@Override
	public TextureFilm itemFilm() {
		return RelicSpriteSheet.film;
	}

	/**
	 * These visual getters are final, so every relic takes its scale and offsets from
	 * EnhancedItemVisuals.
	 */
	@Override
	public final float itemSpriteScale() {
		return EnhancedItemVisuals.spriteScale(this);
	}

	@Override
	public final float itemDrawOffsetX() {
		return EnhancedItemVisuals.drawOffsetX(this);
	}

	@Override
	public final float itemDrawOffsetY() {
		return EnhancedItemVisuals.drawOffsetY(this);
	}

	@Override
	public final float itemMissileScale() {
		return EnhancedItemVisuals.missileScale(this);
	}

	@Override
	public final boolean suppressSlotEmitter() {
		return EnhancedItemVisuals.suppressSlotEmitter(this);
	}

	public void announce(Hero hero) {
		// Only the current hero gets the log line and refresh. The sound and the WndRelic window
		// follow only while a GameScene is showing.
		if (hero != Dungeon.hero) {
			return;
		}
		GLog.p(Messages.get(Relic.class, "obtained", name()));
		InventoryPane.refresh();

		if (Game.scene() instanceof GameScene) {
			Sample.INSTANCE.play("sounds/badge.mp3");
			Relic relic = this;
			// The window is queued onto the render thread instead of being shown directly from
			// this call.
			Game.runOnRenderThread(new Callback() {
				@Override
				public void call() {
					GameScene.show(new WndRelic(relic, true));
				}
			});
		}
	}
}
