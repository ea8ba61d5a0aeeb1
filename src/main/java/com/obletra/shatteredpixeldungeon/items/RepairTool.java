/*
 * An inventory tool with two actions, repair and recycle. Each action opens an item picker through
 * GameScene.selectItem, using one of two selectors built in the constructor. Repair uses up one
 * crafting material that matches the chosen inner armor's class or tier, and restores a fraction
 * of that armor's maximum durability. Recycle destroys a chosen outer or inner armor, unequipping
 * it first if it is worn, and gives back cloth, leather or iron; for inner armor the amount is
 * scaled randomly by its durability ratio. Both selectors read the hero from Item.curUser, so
 * execute must set it before the picker opens.
 */
package com.obletra.shatteredpixeldungeon.items;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.ClothArmor;
import com.obletra.shatteredpixeldungeon.items.armor.LeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.MailArmor;
import com.obletra.shatteredpixeldungeon.items.armor.PlateArmor;
import com.obletra.shatteredpixeldungeon.items.armor.ScaleArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.BoiledLeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.FullLinearPlateArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.LamellarArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.QuiltedArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.RattanArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.RivetChainmail;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.LeatherMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.MaterialItem;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class RepairTool extends Item implements CustomItemTexture {

	private final WndBag.ItemSelector recycleSelector;

	private final WndBag.ItemSelector repairSelector;

	public RepairTool() {
		image = 0;
		stackable = false;
		defaultAction = "repair";
		// Offers only inner armor whose isRepairable() is true. onSelect checks the type and
		// repairability again before it does anything.
		repairSelector = new WndBag.ItemSelector() {
			@Override
			public boolean itemSelectable(Item item) {
				return (item instanceof InnerArmor) && ((InnerArmor)item).isRepairable();
			}

			@Override
			public void onSelect(Item item) {
				if (!(item instanceof InnerArmor)) {
					return;
				}

				InnerArmor armor = (InnerArmor)item;
				if (!armor.isRepairable()) {
					return;
				}
				// Armor that is already at full durability is turned away here, before any
				// material is looked up, so nothing is used up.
				if (armor.durability >= armor.maxDurability) {
					GLog.w(Messages.get(RepairTool.class, "durability_full"));
					return;
				}

				// The first matching branch picks the material and the repair fraction, either by
				// armor class or by tier. Because the tier test sits in each branch, a tier 1
				// armor of any class takes cloth. Example: tier 4 or LamellarArmor takes iron and
				// restores 0.65 of its maximum.
				float repairFraction = 1.0f;
				Class<? extends MaterialItem> materialClass;
				if (armor instanceof QuiltedArmor || armor.tier == 1) {
					materialClass = ClothMaterial.class;
				} else if (armor instanceof RattanArmor) {
					materialClass = VineMaterial.class;
				} else if (armor instanceof BoiledLeatherArmor || armor.tier == 2) {
					materialClass = LeatherMaterial.class;
				} else if (armor instanceof RivetChainmail || armor.tier == 3) {
					materialClass = IronChunk.class;
					repairFraction = 1.0f;
				} else if (armor instanceof LamellarArmor || armor.tier == 4) {
					materialClass = IronChunk.class;
					repairFraction = 0.65f;
				} else if (armor instanceof FullLinearPlateArmor || armor.tier == 5) {
					materialClass = IronChunk.class;
					repairFraction = 0.4f;
				} else {
					materialClass = IronChunk.class;
				}

				// This instance is built only to get the material's display name for messages. If
				// reflective construction throws, an IronChunk stands in for the name.
				MaterialItem material;
				try {
					material = materialClass.newInstance();
				} catch (Exception e) {
					material = new IronChunk();
				}
				String materialName = material.name();

				// The material comes from the hero's belongings by class. A missing or empty stack
				// stops the repair with a warning that names the needed material.
				Item patch = Item.curUser.belongings.getItem(materialClass);
				if (patch == null || patch.quantity() <= 0) {
					GLog.w(Messages.get(RepairTool.class, "no_patch", materialName));
					return;
				}

				patch.detach(Item.curUser.belongings.backpack);
				// The gain is maxDurability times the fraction, capped at the maximum. Example:
				// max 100, durability 50, fraction 0.65 gives min(100, 50 + 65) = 100.
				armor.durability = Math.min(armor.maxDurability,
						armor.durability + armor.maxDurability * repairFraction);
				Item.curUser.sprite.operate(Item.curUser.pos);
				Sample.INSTANCE.play("sounds/sturdy.mp3");
				Item.curUser.sprite.emitter().start(Speck.factory(2), 0.1f, 10);
				GLog.p(Messages.get(RepairTool.class, "repaired", materialName, armor.name()));
				// Both the tool and the material used are counted in the catalog.
				Catalog.countUse(RepairTool.class);
				Catalog.countUse(materialClass);
				updateQuickslot();
			}

			@Override
			public String textPrompt() {
				return Messages.get(RepairTool.class, "repair_prompt");
			}
		};
		// Offers any Armor, and inner armor only if isRecyclable() is true.
		recycleSelector = new WndBag.ItemSelector() {
			@Override
			public boolean itemSelectable(Item item) {
				if (item instanceof Armor) {
					return true;
				}
				return (item instanceof InnerArmor) && ((InnerArmor)item).isRecyclable();
			}

			@Override
			public void onSelect(Item item) {
				// A null selection ends the callback without doing anything.
				if (item == null) {
					return;
				}
				// The inner armor test comes first and the outer Armor test second, and each sends
				// the item to its own recycling routine.
				if (item instanceof InnerArmor) {
					InnerArmor armor = (InnerArmor)item;
					if (!armor.isRecyclable()) {
						return;
					}
					recycleInnerArmor(armor);
				} else if (item instanceof Armor) {
					recycleOuterArmor((Armor)item);
				}
			}

			@Override
			public String textPrompt() {
				return Messages.get(RepairTool.class, "recycle_prompt");
			}
		};
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add("repair");
		actions.add("recycle");
		return actions;
	}

	/**
	 * curUser is set before the picker opens because both selectors' callbacks and the recycling
	 * helpers read the hero from it.
	 */
	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals("repair")) {
			curUser = hero;
			GameScene.selectItem(repairSelector);
		} else if (action.equals("recycle")) {
			curUser = hero;
			GameScene.selectItem(recycleSelector);
		}
	}

	// the fractional part of amount * ratio becomes one extra unit with matching probability
	private int calculateDrop(int amount, float ratio) {
		if (amount <= 0 || ratio <= 0) {
			return 0;
		}
		// Example: amount 2 and ratio 0.7 give an expected 1.4, so drop starts at 1 and becomes 2
		// with probability 0.4. A zero or negative amount or ratio returns 0 without using the
		// random generator.
		float expected = amount * ratio;
		int drop = (int)Math.floor(expected);
		float remainder = expected - drop;
		if (Random.Float() < remainder) {
			drop += 1;
		}
		return drop;
	}

	/**
	 * An equipped item is removed by clearing its slot directly. Anything else is removed from the
	 * backpack with detachAll, so a whole stack goes, not a single unit.
	 */
	private static void consumeFromHero(Hero hero, Item item) {
		if (item == null) {
			return;
		}
		if (hero.belongings.armor == item) {
			hero.belongings.armor = null;
		} else if (hero.belongings.innerArmor == item) {
			hero.belongings.innerArmor = null;
		} else {
			item.detachAll(hero.belongings.backpack);
		}
	}

	/**
	 * For each positive amount a new stack is made and offered to the hero. If pickup fails, the
	 * stack is dropped at the hero's position. The log line lists every stack as "Nx name". When
	 * all three amounts are zero, a warning is logged instead, but the animation and sound still
	 * play.
	 */
	private void grantMaterials(int clothAmount, int leatherAmount, int ironAmount, String armorName) {
		Item.curUser.sprite.operate(Item.curUser.pos);
		Sample.INSTANCE.play("sounds/sturdy.mp3");
		boolean any = false;
		StringBuilder message = new StringBuilder();
		if (clothAmount > 0) {
			Item cloth = new ClothMaterial();
			cloth.quantity(clothAmount);
			if (!cloth.doPickUp(Item.curUser)) {
				Dungeon.level.drop(cloth, Item.curUser.pos).sprite.drop();
			}
			message.append(clothAmount).append("x ").append(cloth.name()).append(" ");
			any = true;
		}
		if (leatherAmount > 0) {
			Item leather = new LeatherMaterial();
			leather.quantity(leatherAmount);
			if (!leather.doPickUp(Item.curUser)) {
				Dungeon.level.drop(leather, Item.curUser.pos).sprite.drop();
			}
			message.append(leatherAmount).append("x ").append(leather.name()).append(" ");
			any = true;
		}
		if (ironAmount > 0) {
			Item iron = new IronChunk();
			iron.quantity(ironAmount);
			if (!iron.doPickUp(Item.curUser)) {
				Dungeon.level.drop(iron, Item.curUser.pos).sprite.drop();
			}
			message.append(ironAmount).append("x ").append(iron.name()).append(" ");
			any = true;
		}
		if (any) {
			GLog.p(Messages.get(RepairTool.class, "recycled_fmt", armorName, message.toString().trim()));
		} else {
			GLog.w(Messages.get(RepairTool.class, "recycled_empty", armorName));
		}
		updateQuickslot();
	}

	private void recycleInnerArmor(InnerArmor armor) {
		// If the armor is worn and unequipping fails, recycling stops before anything is destroyed
		// or granted.
		if (Item.curUser.belongings.innerArmor == armor && !armor.doUnequip(Item.curUser, false)) {
			return;
		}

		// The ratio is read before the armor is consumed, and each material yield is
		// calculateDrop(base, ratio). Example: FullLinearPlateArmor has base iron 2, so a ratio of
		// 0.5 gives exactly 1 iron, and 0.75 gives 1 or 2, with 2 at probability 0.5.
		float ratio = armor.durRatio();

		int clothBase = 0;
		int leatherBase = 0;
		int ironBase = 0;

		if (armor instanceof QuiltedArmor || armor.tier == 1) {
			clothBase = 1;
		} else if (armor instanceof BoiledLeatherArmor || armor.tier == 2) {
			leatherBase = 1;
		} else if (armor instanceof RivetChainmail || armor.tier == 3) {
			ironBase = 1;
		} else if (armor instanceof LamellarArmor || armor.tier == 4) {
			ironBase = 1;
		} else if (armor instanceof FullLinearPlateArmor || armor.tier == 5) {
			ironBase = 2;
		} else {
			ironBase = 1;
		}

		int clothAmount = calculateDrop(clothBase, ratio);
		int leatherAmount = calculateDrop(leatherBase, ratio);
		int ironAmount = calculateDrop(ironBase, ratio);

		consumeFromHero(Item.curUser, armor);

		grantMaterials(clothAmount, leatherAmount, ironAmount, armor.name());
	}

	/**
	 * Outer armor yields its fixed base amounts, with no durability scaling or randomness. The
	 * class-or-tier mapping mirrors the inner armor one: cloth for tier 1, leather for tier 2, one
	 * iron for tiers 3 and 4, two iron for tier 5, and one iron otherwise.
	 */
	private void recycleOuterArmor(Armor armor) {
		int clothBase = 0;
		int leatherBase = 0;
		int ironBase = 0;

		if (armor instanceof ClothArmor || armor.tier == 1) {
			clothBase = 1;
		} else if (armor instanceof LeatherArmor || armor.tier == 2) {
			leatherBase = 1;
		} else if (armor instanceof MailArmor || armor.tier == 3) {
			ironBase = 1;
		} else if (armor instanceof ScaleArmor || armor.tier == 4) {
			ironBase = 1;
		} else if (armor instanceof PlateArmor || armor.tier == 5) {
			ironBase = 2;
		} else {
			ironBase = 1;
		}

		if (Item.curUser.belongings.armor == armor && !armor.doUnequip(Item.curUser, false)) {
			return;
		}

		// An attached seal is recovered before the armor is destroyed. The warrior shield buff
		// stops pointing at this armor, the glyph is cleared unless the seal can transfer it, and
		// the seal goes to the backpack or, failing that, to the floor.
		if (armor.checkSeal() != null) {
			BrokenSeal seal = armor.checkSeal();
			BrokenSeal.WarriorShield buff = Item.curUser.buff(BrokenSeal.WarriorShield.class);
			if (buff != null){
				buff.setArmor(null);
			}
			if (!seal.canTransferGlyph()){
				seal.setGlyph(null);
			}
			GLog.i( Messages.get(Armor.class, "detach_seal") );
			if (!seal.collect( Item.curUser.belongings.backpack )) {
				Dungeon.level.drop(seal, Item.curUser.pos).sprite.drop();
			}
		}

		consumeFromHero(Item.curUser, armor);

		grantMaterials(clothBase, leatherBase, ironBase, armor.name());
	}

	@Override
	public Object itemTexture() {
		return "fpd/png/new_items.png";
	}

	@Override
	public TextureFilm itemFilm() {
		return NewItemsSpriteSheet.film;
	}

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
}
