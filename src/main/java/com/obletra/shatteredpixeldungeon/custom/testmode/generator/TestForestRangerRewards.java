/*
 * Opens an eight-choice menu that grants Forest Ranger rewards when the GIVE action runs. Each
 * choice routes to a static helper. give collects an item, trait adds a trait to the hero, age
 * moves back the creation time of each awake crystal craft the hero carries, and reroll resets the
 * ranger quest reward state and reopens the reward window. All text comes through rMsg under this
 * class's message keys.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRangerRewards;
import com.obletra.shatteredpixeldungeon.items.ForestWhistle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.crystal.CrystalCraft;
import com.obletra.shatteredpixeldungeon.items.rings.CrystalRings;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.traits.WildHarvestTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WoodlandStrideTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ranger.MycotoxinKnife;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ranger.ThornJavelin;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndForestRangerReward;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;

/**
 * Test-mode generator for the Forest Ranger rewards.
 */
public class TestForestRangerRewards extends TestGenerator {
	
	{
		image = ItemSpriteSheet.RING_EMERALD;
	}
	
	@Override
	public String name() {
		return rMsg("name");
	}
	
	@Override
	public String desc() {
		return rMsg("desc");
	}
	
	@Override
	public String actionName(String action, Hero hero) {
		// Only GIVE gets its own label; other actions keep the inherited name.
		if (action.equals("GIVE")){
			return rMsg("ac_open");
		}
		return super.actionName(action, hero);
	}
	
	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );
		
		// Other actions are handled by super alone.
		if (!action.equals("GIVE")){
			return;
		}
		
		// Option order must match the switch indices below. The 500 shown in the age label is the
		// same amount age() subtracts, so change both together.
		GameScene.show(new WndOptions(
			rMsg("name"),
			rMsg("prompt"),
			rMsg("opt_ring"),
			rMsg("opt_whistle"),
			rMsg("opt_stride"),
			rMsg("opt_harvest"),
			rMsg("opt_age", 500),
			rMsg("opt_reroll"),
			rMsg("opt_knife"),
			rMsg("opt_javelin")
		){
			@Override
			public void onSelect(int index) {
				switch (index) {
					case 0:
						give(CrystalRings.create());
						break;
					case 1:
						give(new ForestWhistle());
						break;
					case 2:
						trait(hero, new WoodlandStrideTrait());
						break;
					case 3:
						trait(hero, new WildHarvestTrait());
						break;
					case 4:
						age(hero);
						break;
					case 5:
						reroll();
						break;
					case 6:
						give(ForestRangerRewards.throwingReward(new MycotoxinKnife()));
						break;
					case 7:
						give(ForestRangerRewards.throwingReward(new ThornJavelin()));
						break;
				}
			}
		});
	}
	
	private static void give(Item item) {
		// On a failed collect the item is not dropped, only a warning is logged.
		if (!item.collect()){
			GLog.w(rMsg("msg_bag_full", item.name()));
		} else {
			GLog.p(rMsg("msg_gained", item.name()));
		}
	}
	
	private static void trait(Hero hero, Trait trait) {
		// A false result means the hero already has this trait, and the owned message is logged
		// instead.
		if (Trait.addTrait(hero, trait)){
			GLog.p(rMsg("msg_trait_gained", trait.name()));
		} else {
			GLog.w(rMsg("msg_trait_owned", trait.name()));
		}
	}
	
	private static void age(Hero hero) {
		int aged = 0;
		for (Item i : hero.belongings){
			CrystalCraft craft = CrystalCraft.of(i);
			// Null or dormant crafts are skipped and not counted in the total.
			if (craft == null || craft.dormant()){
				continue;
			}
			// Moves the creation time 500 earlier.
			craft.setCreated(craft.created() - 500f);
			aged++;
		}
		// Quickslot displays are refreshed once after all crafts change.
		Item.updateQuickslot();
		GLog.i(rMsg("msg_aged", aged, 500));
	}
	
	private static void reroll() {
		// A quest type of 0 is replaced by 1 before the window opens; any other type is kept.
		if (ForestRanger.Quest.type == 0){
			ForestRanger.Quest.type = 1;
		}
		// Marks the quest processed but unrewarded and empties rewardOffer, so the window opens
		// with no earlier offer.
		ForestRanger.Quest.processed = true;
		ForestRanger.Quest.rewarded = false;
		ForestRanger.Quest.rewardOffer.clear();
		GameScene.show(new WndForestRangerReward(null));
	}
	
	private static String rMsg(String k, Object... args){
		return Messages.get(TestForestRangerRewards.class, k, args);
	}
}
