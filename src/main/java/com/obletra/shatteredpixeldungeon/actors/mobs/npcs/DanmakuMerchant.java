/*
 * Runs a stationary, invulnerable shop NPC whose stock is generated lazily on the first
 * interaction and then kept for the rest of the game. initWares fills two parallel lists: wares
 * holds the items and prices holds the cost at the same index. interact makes sure the stock
 * exists, then opens WndDanmakuMerchant on the render thread, handing it this merchant. The stock,
 * its prices and the purchase, bag and inspiration flags are all written to the save bundle and
 * read back, so a reloaded merchant offers the same goods.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BladeSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BoomerangSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BoundaryHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.CCWRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ClockwiseRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.EchoBounceHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ElementalInfusionStone;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.EvenStepHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.FanEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.FlowerSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.HalfTrackHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.HeartSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.LineSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.OddStepHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.PhasingPassEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpearSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpecularRefractionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StarSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StarburstEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StartHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.TailHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.UTurnEffectorCard;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.DanmakuMerchantSprite;
import com.obletra.shatteredpixeldungeon.windows.WndDanmakuMerchant;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class DanmakuMerchant extends NPC {

	{
		spriteClass = DanmakuMerchantSprite.class;

		properties.add(Property.IMMOVABLE);
	}

	/**
	 * wares and prices are parallel lists: the price of wares.get(i) is prices.get(i), and both
	 * lists always grow together.
	 */
	public ArrayList<Item> wares = new ArrayList<>();
	public ArrayList<Integer> prices = new ArrayList<>();

	/**
	 * Saved with the merchant, so the stock is rolled at most once per merchant, even across
	 * reloads.
	 */
	private boolean initialized = false;
	/**
	 * Kept across saves by storeInBundle and restoreFromBundle.
	 */
	public int purchases = 0;
	public boolean bagGiven = false;
	public boolean inspired = false;

	private void initWares(){
		// Set before any item is built, so a failure partway through does not cause a second roll
		// on the next interaction.
		initialized = true;

		int depth = Dungeon.depth;
		Class<?>[] spell_cards = new Class<?>[]{
				BladeSpellCard.class, BoomerangSpellCard.class, FlowerSpellCard.class,
				HeartSpellCard.class, LineSpellCard.class, SpearSpellCard.class,
				StarSpellCard.class
		};
		Class<?>[] hook_cards = new Class<?>[]{
				BoundaryHookCard.class, EchoBounceHookCard.class, EvenStepHookCard.class,
				HalfTrackHookCard.class, OddStepHookCard.class, StartHookCard.class,
				TailHookCard.class
		};
		Class<?>[] effector_cards = new Class<?>[]{
				CCWRightAngleEffectorCard.class, ClockwiseRightAngleEffectorCard.class,
				ConditionEffectorCard.class, ContainerEffectorCard.class,
				FanEffectorCard.class, JumpEffectorCard.class,
				PhasingPassEffectorCard.class, SpecularRefractionEffectorCard.class,
				StarburstEffectorCard.class, UTurnEffectorCard.class
		};

		// The price range grows linearly with depth. At depth 5 it is 10 to 300.
		int priceMin = 2 * depth;
		int priceMax = 20 * 3 * depth;
		// Keeps the smaller bound first for Random.IntRange.
		if (priceMin > priceMax) {
			int v = priceMin;
			priceMin = priceMax;
			priceMax = v;
		}

		// guaranteed: 2 spell cards, 1 hook card, 1 infusion stone, 1 effector
		// plus random cards until the total is reached
		int total = Random.IntRange(6, 9);
		ArrayList<Item> required = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			// A class that cannot be instantiated is dropped silently, so required can end up
			// shorter than five.
			try { required.add((Item) spell_cards[Random.Int(spell_cards.length)].newInstance()); }
			catch (Exception ignored) {}
		}
		try { required.add((Item) hook_cards[Random.Int(hook_cards.length)].newInstance()); }
		catch (Exception ignored) {}
		// The infusion stone is built directly and is absent from the filler pool below, so a shop
		// holds at most one.
		try { required.add(new ElementalInfusionStone().random()); }
		catch (Exception ignored) {}
		try { required.add((Item) effector_cards[Random.Int(effector_cards.length)].newInstance()); }
		catch (Exception ignored) {}

		// fill is based on how many items were actually created, so a failed guaranteed item is
		// replaced by a random card. For example, total 7 with all five created gives 2 fillers.
		int fill = Math.max(0, total - required.size());
		// The filler pool holds the 24 card classes (7 spell, 7 hook, 10 effector), each equally
		// likely, so effectors come up most often.
		Class<?>[] any = new Class<?>[spell_cards.length + hook_cards.length + effector_cards.length];
		System.arraycopy(spell_cards, 0, any, 0, spell_cards.length);
		System.arraycopy(hook_cards, 0, any, spell_cards.length, hook_cards.length);
		System.arraycopy(effector_cards, 0, any, spell_cards.length + hook_cards.length, effector_cards.length);
		for (int i = 0; i < fill; i++) {
			try { required.add((Item) any[Random.Int(any.length)].newInstance()); }
			catch (Exception ignored) {}
		}

		// Shuffled so the guaranteed items do not always occupy the first slots.
		Random.shuffle(required);

		for (Item ware : required) {
			// Items that are not upgradable stay at +0, and their price gets no upgrade surcharge.
			int upgrades = Random.IntRange(0, 3);
			if (!ware.isUpgradable()) {
				upgrades = 0;
			}
			if (upgrades > 0) {
				ware.upgrade(upgrades);
			}

			wares.add(ware);

			int basePrice = Random.IntRange(priceMin, priceMax);
			// Each upgrade adds half the base price, with integer division. A base of 100 at +3
			// costs 100 + 300/2 = 250, and a base of 101 at +1 costs 101 + 50 = 151.
			prices.add(basePrice + (basePrice * upgrades / 2));
		}
	}
	
	@Override
	public String description() {
		return Messages.get(this, "desc");
	}
	
	@Override
	public boolean interact(Char c) {
		// The stock is generated on the first interaction rather than at construction, so it uses
		// the depth where the hero first talks to the merchant.
		if (!initialized) initWares();
		
		// The window is created on the render thread, because interact can be called outside it.
		Game.runOnRenderThread(new Callback() {
			@Override
			public void call() {
				GameScene.show( new WndDanmakuMerchant( DanmakuMerchant.this ));
			}
		} );
		return true;
	}

	@Override
	public boolean reset() {
		return true;
	}

	/**
	 * Answers true for every effect class, so nothing can harm the merchant.
	 */
	@Override
	public boolean isInvulnerable(Class effect) {
		return true;
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	private static final String INITIALIZED = "initialized";
	private static final String PURCHASES = "purchases";
	private static final String BAG_GIVEN = "bagGiven";
	private static final String WARECOUNT = "wareCount";
	private static final String WARE = "ware";
	private static final String PRICE = "price";
	private static final String INSPIRED = "inspired";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(INITIALIZED, initialized);
		bundle.put(PURCHASES, purchases);
		bundle.put(BAG_GIVEN, bagGiven);
		bundle.put(INSPIRED, inspired);

		// The count is stored first so that restore knows how many indexed ware and price keys to
		// read.
		bundle.put(WARECOUNT, wares.size());
		for (int i = 0; i < wares.size(); i++){
			bundle.put(WARE+i, wares.get(i));
			bundle.put(PRICE+i, prices.get(i));
		}
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		initialized = bundle.getBoolean(INITIALIZED);
		purchases = bundle.getInt(PURCHASES);
		bagGiven = bundle.getBoolean(BAG_GIVEN);
		inspired = bundle.getBoolean(INSPIRED);

		// Entries are appended, so this expects the empty lists of a freshly constructed merchant.
		int count = bundle.getInt(WARECOUNT);
		for (int i = 0; i < count; i++){
			wares.add((Item) bundle.get(WARE+i));
			prices.add(bundle.getInt(PRICE+i));
		}
	}
}
