package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRangerRewards;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ForestRangerSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

// The Forest Ranger's post-quest reward window, opened from WndForestRanger
// while a reward is pending.  Lists the offered rewards and lets the player
// choose one.
//
// Trait choices are disabled if the hero already holds that exact trait
// class.  Items are handed via item.collect() and drop on the floor if the
// pack is full.
public class WndForestRangerReward extends SafeWindow {

	private final ForestRanger ranger;

	public WndForestRangerReward(ForestRanger ranger) {
		this.ranger = ranger;
		initLayout(120, maxScreenHeight(16));
	}

	public static ForestRanger getRanger(WndForestRangerReward wnd) {
		return wnd.ranger;
	}

	public static void confirmOffer(WndForestRangerReward wnd, ForestRangerRewards.Offer offer) {
		wnd.confirm(offer);
	}

	public static void showItemInfo(Item item) {
		showInfo(item);
	}

	// Ask for confirmation before granting the chosen reward.
	private void confirm(final ForestRangerRewards.Offer offer) {
		// Only the offer's item is used here. The category only appears on the list button.
		final Item item = offer.item;
		GameScene.show(new WndOptions(
				iconFor(item),
				Messages.titleCase(item.name()),
				Messages.get(WndForestRangerReward.class, "confirm", item.name()),
				Messages.get(WndForestRangerReward.class, "take"),
				Messages.get(WndForestRangerReward.class, "back")) {
			@Override
			public void onSelect(int index) {
				// Index 0 is "take". Nothing is granted if the reward window has already been
				// detached.
				if (index == 0 && WndForestRangerReward.this.parent != null) {
					WndForestRangerReward.this.hide();
					WndForestRangerReward.grant(Dungeon.hero, WndForestRangerReward.getRanger(WndForestRangerReward.this), offer);
				}
			}
		});
	}

	// Apply the reward: mark the quest rewarded, hand the item or trait,
	// show feedback, and burst particles.
	public static void grant(Hero hero, ForestRanger ranger, ForestRangerRewards.Offer offer) {
		// The rewarded check makes repeat calls do nothing, so a reward can only be granted once.
		if (hero == null || ForestRanger.Quest.rewarded) return;

		Item item = offer.item;

		// Mark the quest as rewarded before granting.
		ForestRanger.Quest.markRewarded();

		// Traits go straight onto the hero and never pass through the pack.
		if (item instanceof Trait) {
			Trait.addTrait(hero, (Trait)item);
			GLog.p(Messages.get(WndForestRangerReward.class, "got_trait", item.name()));
		} else {
			GLog.p(Messages.get(WndForestRangerReward.class, "got_item", item.name()));
			// If collect() fails, the item lands on the hero's tile. The drop animation only plays
			// if the level returned a sprite.
			if (!item.collect()) {
				ItemSprite s = Dungeon.level.drop(item, hero.pos).sprite;
				if (s != null) s.drop();
				GLog.w(Messages.get(WndForestRangerReward.class, "pack_full", item.name()));
			}
		}

		Sample.INSTANCE.play("sounds/badge.mp3");
		if (hero.sprite != null) {
			hero.sprite.emitter().burst(Speck.factory(Speck.STAR), 10);
		}

		// A null ranger still leaves the quest marked rewarded and the reward handed over.
		if (ranger != null) ranger.onRewarded();
	}

	// Icon for a trait or item: the trait tile for traits, ItemSprite for items.
	public static Image iconFor(Item item) {
		if (item instanceof Trait){
			Image trt = new Image("fpd/png/traits.png");
			// The trait's icon() value is used as the frame index into the traits sheet.
			trt.frame(TraitsSpriteSheet.getFilm().get(((Trait) item).icon()));
			return trt;
		}
		return new ItemSprite(item);
	}

	// Shows the info window for an offered trait or item.
	private static void showInfo(Item item) {
		if (item instanceof Trait){
			GameScene.show(new WndInfoTrait((Trait)item));
		} else {
			GameScene.show(new WndInfoItem(item));
		}
	}

	@Override
	public void buildBody(VBox body) {
		body.gap(2);

		IconTitle titlebar = new IconTitle();
		titlebar.icon(new ForestRangerSprite());
		titlebar.label(Messages.get(WndForestRangerReward.class, "title"));
		titlebar.setRect(0, 0, 120, 0);
		body.addItem(titlebar, 120, titlebar.height(), LayoutAlign.STRETCH);

		body.addSpacer(2);
		body.addItem(PixelScene.renderTextBlock(Messages.get(WndForestRangerReward.class, "message"), 6), LayoutAlign.STRETCH);
		body.addSpacer(4);

		// The offer list is fetched again every time the body is built.
		ArrayList<ForestRangerRewards.Offer> offers = ForestRanger.Quest.offer();

		if (offers.isEmpty()) {
			// Nothing to offer: closing marks the quest rewarded so it
			// doesn't stay pending.
			body.addItem(PixelScene.renderTextBlock(Messages.get(WndForestRangerReward.class, "empty"), 6), LayoutAlign.STRETCH);
			body.addSpacer(4);
			body.addItem(new RedButton(Messages.get(WndForestRangerReward.class, "close")) {
				@Override
				public void onClick() {
					// Closing is the only action in this branch, so this is the only place the
					// empty case clears the pending reward.
					ForestRanger.Quest.markRewarded();
					WndForestRangerReward.this.hide();
				}
			}, 120, 18, LayoutAlign.STRETCH);
			return;
		}

		for (final ForestRangerRewards.Offer offer : offers){
			final Item i = offer.item;
			// The label has two lines, category title then item name. It relies on multiline being
			// set below.
			StyledButton opt = new RedButton(offer.category.title() + "\n" + Messages.titleCase(i.name()), 6){
				@Override
				public void onClick() {
					WndForestRangerReward.confirmOffer(WndForestRangerReward.this, offer);
				}
			};
			opt.icon(WndForestRangerReward.iconFor(i));
			// Disable the button if the hero already holds this exact
			// trait class.
			if (i instanceof Trait && Trait.getTrait(Dungeon.hero, ((Trait)i).getClass()) != null){
				// Only the choice button is disabled. The info button stays active, so an owned
				// trait can still be inspected.
				opt.enable(false);
			}
			opt.leftJustify = true;
			opt.multiline = true;

			IconButton info = new IconButton(Icons.get(Icons.INFO)){
				@Override
				public void onClick() {
					showItemInfo(i);
				}
			};

			HBox optLayout = new HBox();
			optLayout.gap(2);
			optLayout.addFlex(opt, 1, LayoutAlign.STRETCH);
			optLayout.addItem(info, 18, 18, LayoutAlign.CENTER);

			body.addItem(optLayout, 120, 22, LayoutAlign.STRETCH);
		}
	}
}
