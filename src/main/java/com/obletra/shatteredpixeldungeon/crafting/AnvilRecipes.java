/*
 * Defines the anvil's crafting and decomposition rules. A static initializer fills two recipe
 * lists and a registry of what each item class breaks down into. Each recipe is an anonymous
 * CraftingRecipe that checks the hero's belongings, removes ingredients through consume, and gives
 * the product to the hero or drops it on the hero's cell. getDecomposableItems walks the backpack,
 * its bags and the equipped slots, and pairs each item with the first matching registry entry, or
 * with a per-ring gem entry. decompose then removes the chosen item and rolls against the shared
 * static decomposeSuccessRate, which rises after each failure and resets after a success.
 */
package com.obletra.shatteredpixeldungeon.crafting;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.RepairTool;
import com.obletra.shatteredpixeldungeon.items.armor.BoiledClothArmor;
import com.obletra.shatteredpixeldungeon.items.armor.ClothArmor;
import com.obletra.shatteredpixeldungeon.items.armor.LeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.MailArmor;
import com.obletra.shatteredpixeldungeon.items.armor.PlateArmor;
import com.obletra.shatteredpixeldungeon.items.armor.ScaleArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.BoiledLeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.FullLinearPlateArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.LamellarArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.QuiltedArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.RattanArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.RivetChainmail;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.Cobweb;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.LeatherMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.MaterialItem;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.WoodMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Agate;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Amethyst;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Diamond;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Emerald;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Garnet;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Onyx;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Opal;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Quartz;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Ruby;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Sapphire;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Topaz;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Tourmaline;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.AssassinsBlade;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.BattleAxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Crossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dagger;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dirk;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Flail;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Glaive;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Gloves;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greataxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greatshield;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greatsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.HandAxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Katana;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Longsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Mace;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Quarterstaff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Rapier;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RoundShield;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RunicBlade;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sai;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Shortsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sickle;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Spear;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WarHammer;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WarScythe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Whip;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WornShortsword;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AnvilRecipes {

	/**
	 * The recipe lists are filled once, in insertion order, by the static initializer, and the
	 * getters return them as-is, so callers see the recipes in the order written here.
	 */
	private static final List<CraftingRecipe> ARMOR_RECIPES = new ArrayList<>();
	private static final List<CraftingRecipe> MATERIAL_RECIPES = new ArrayList<>();
	/**
	 * getDecomposableItems searches this list front to back and stops at the first entry whose
	 * class accepts the item. An entry for a superclass placed before one for its subclass would
	 * therefore take precedence.
	 */
	private static final List<DecomposeInfo> DECOMPOSE_REGISTRY = new ArrayList<>();

	static {
		// Initialize Armor Recipes
		ARMOR_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "rivet") {
			@Override
			public boolean canCraft(Hero hero) {
				// Only presence is checked, so a stack of one or more satisfies each ingredient.
				return hero.belongings.getItem(MailArmor.class) != null && hero.belongings.getItem(IronChunk.class) != null;
			}

			@Override
			public boolean craft(Hero hero) {
				// craft re-runs canCraft and then fetches the ingredients again, so it stays
				// correct if the inventory changed after availability was shown. When an
				// ingredient is missing it returns false and changes nothing.
				if (!canCraft(hero)) return false;
				
				MailArmor armor = hero.belongings.getItem(MailArmor.class);
				IronChunk iron = hero.belongings.getItem(IronChunk.class);

				if (armor == null || iron == null) return false;

				// Ingredients are removed before the product is created. consume clears an
				// equipped slot if the item is worn and otherwise detaches it from the backpack.
				AnvilRecipes.consume(hero, armor);
				AnvilRecipes.consume(hero, iron);

				Item newArmor = new RivetChainmail();
				// When doPickUp refuses the product, for example because the backpack is full, it
				// is dropped on the hero's cell and its sprite plays the drop animation.
				if (!newArmor.doPickUp(hero)) {
					Dungeon.level.drop(newArmor, hero.pos).sprite.drop();
				}
				Sample.INSTANCE.play("sounds/sturdy.mp3");
				GLog.p(Messages.get(AnvilRecipes.class, "forged_armor", newArmor.name()));
				return true;
			}

			@Override
			public Item createSampleOutput() { return new RivetChainmail(); }

			@Override
			public List<String> getIngredientNames() {
				// Labels come from ing, so each entry reads as a localized item name together with
				// its required count.
				return Arrays.asList(ing(MailArmor.class, 1), ing(IronChunk.class, 1));
			}
		});

		ARMOR_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "lamellar") {
			// Checks base armors in a fixed order and returns the first one found: cloth, leather,
			// quilted, boiled leather, boiled cloth, then rattan. A hero carrying both leather and
			// rattan armor therefore gives up the leather armor.
			private Item findBaseArmor(Hero hero) {
				Item baseArmor = hero.belongings.getItem(ClothArmor.class);
				if (baseArmor != null) return baseArmor;
				
				baseArmor = hero.belongings.getItem(LeatherArmor.class);
				if (baseArmor != null) return baseArmor;

				baseArmor = hero.belongings.getItem(QuiltedArmor.class);
				if (baseArmor != null) return baseArmor;

				baseArmor = hero.belongings.getItem(BoiledLeatherArmor.class);
				if (baseArmor != null) return baseArmor;

				baseArmor = hero.belongings.getItem(BoiledClothArmor.class);
				if (baseArmor != null) return baseArmor;

				baseArmor = hero.belongings.getItem(RattanArmor.class);
				if (baseArmor != null) return baseArmor;

				return null;
			}

			@Override
			public boolean canCraft(Hero hero) {
				return hero.belongings.getItem(ScaleArmor.class) != null && 
					   findBaseArmor(hero) != null;
			}

			@Override
			public boolean craft(Hero hero) {
				if (!canCraft(hero)) return false;
				
				ScaleArmor scale = hero.belongings.getItem(ScaleArmor.class);
				// The same search runs again here, so the armor consumed is the one earliest in
				// that order.
				Item baseArmor = findBaseArmor(hero);

				if (scale == null || baseArmor == null) return false;

				AnvilRecipes.consume(hero, scale);
				AnvilRecipes.consume(hero, baseArmor);

				Item newArmor = new LamellarArmor();
				if (!newArmor.doPickUp(hero)) {
					Dungeon.level.drop(newArmor, hero.pos).sprite.drop();
				}
				Sample.INSTANCE.play("sounds/sturdy.mp3");
				GLog.p(Messages.get(AnvilRecipes.class, "forged_armor", newArmor.name()));
				return true;
			}

			@Override
			public Item createSampleOutput() { return new LamellarArmor(); }

			@Override
			public List<String> getIngredientNames() {
				// The base-armor slot is a single localized label rather than an ing entry,
				// because any of several armors can fill it.
				return Arrays.asList(Messages.get(AnvilRecipes.class, "base_armor_ing"), ing(ScaleArmor.class, 1));
			}
		});

		ARMOR_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "plate") {
			private Item findLamellarArmor(Hero hero) {
				return hero.belongings.getItem(LamellarArmor.class);
			}

			@Override
			public boolean canCraft(Hero hero) {
				// Requires a lamellar armor and an iron stack of at least two. getItem is called
				// twice here, once for the null test and once for the count.
				return findLamellarArmor(hero) != null && 
					   hero.belongings.getItem(IronChunk.class) != null && hero.belongings.getItem(IronChunk.class).quantity() >= 2;
			}

			@Override
			public boolean craft(Hero hero) {
				if (!canCraft(hero)) return false;
				
				Item lamellar = findLamellarArmor(hero);
				IronChunk iron = hero.belongings.getItem(IronChunk.class);

				if (lamellar == null || iron == null || iron.quantity() < 2) return false;

				AnvilRecipes.consume(hero, lamellar);
				// consume is called once per unit, twice in all, against the same iron stack
				// reference to cover the two required chunks.
				for (int i = 0; i < 2; i++) AnvilRecipes.consume(hero, iron);

				Item newArmor = new FullLinearPlateArmor();
				if (!newArmor.doPickUp(hero)) {
					Dungeon.level.drop(newArmor, hero.pos).sprite.drop();
				}
				Sample.INSTANCE.play("sounds/sturdy.mp3");
				GLog.p(Messages.get(AnvilRecipes.class, "forged_armor", newArmor.name()));
				return true;
			}

			@Override
			public Item createSampleOutput() { return new FullLinearPlateArmor(); }

			@Override
			public List<String> getIngredientNames() {
				return Arrays.asList(ing(LamellarArmor.class, 1), ing(IronChunk.class, 2));
			}
		});

		ARMOR_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "quilted") {
			@Override
			public boolean canCraft(Hero hero) {
				ClothMaterial cloth = hero.belongings.getItem(ClothMaterial.class);
				return cloth != null && cloth.quantity() >= 1;
			}

			@Override
			public boolean craft(Hero hero) {
				if (!canCraft(hero)) return false;
				
				ClothMaterial cloth = hero.belongings.getItem(ClothMaterial.class);
				if (cloth == null) return false;

				AnvilRecipes.consume(hero, cloth);

				Item newArmor = new QuiltedArmor();
				if (!newArmor.doPickUp(hero)) {
					Dungeon.level.drop(newArmor, hero.pos).sprite.drop();
				}
				// Cloth- and vine-based recipes play the read sound, while forged metal and
				// leather pieces play the sturdy sound.
				Sample.INSTANCE.play("sounds/read.mp3");
				GLog.p(Messages.get(AnvilRecipes.class, "forged_armor", newArmor.name()));
				return true;
			}

			@Override
			public Item createSampleOutput() { return new QuiltedArmor(); }

			@Override
			public List<String> getIngredientNames() {
				return Collections.singletonList(ing(ClothMaterial.class, 1));
			}
		});

		ARMOR_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "leather") {
			@Override
			public boolean canCraft(Hero hero) {
				LeatherMaterial leather = hero.belongings.getItem(LeatherMaterial.class);
				return leather != null && leather.quantity() >= 1;
			}

			@Override
			public boolean craft(Hero hero) {
				if (!canCraft(hero)) return false;
				
				LeatherMaterial leather = hero.belongings.getItem(LeatherMaterial.class);
				if (leather == null) return false;

				AnvilRecipes.consume(hero, leather);

				LeatherArmor armor = new LeatherArmor();
				if (!armor.doPickUp(hero)) {
					Dungeon.level.drop(armor, hero.pos).sprite.drop();
				}
				Sample.INSTANCE.play("sounds/sturdy.mp3");
				GLog.p(Messages.get(AnvilRecipes.class, "forged_armor", armor.name()));
				return true;
			}

			@Override
			public Item createSampleOutput() { return new LeatherArmor(); }

			@Override
			public List<String> getIngredientNames() {
				return Collections.singletonList(ing(LeatherMaterial.class, 1));
			}
		});

		ARMOR_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "rattan") {
			@Override
			public boolean canCraft(Hero hero) {
				VineMaterial vines = hero.belongings.getItem(VineMaterial.class);
				// Two vines are required; craft below removes them with one consume call per vine.
				return vines != null && vines.quantity() >= 2;
			}

			@Override
			public boolean craft(Hero hero) {
				if (!canCraft(hero)) return false;
				
				VineMaterial vines = hero.belongings.getItem(VineMaterial.class);
				if (vines == null || vines.quantity() < 2) return false;

				for (int i = 0; i < 2; i++) AnvilRecipes.consume(hero, vines);

				Item newArmor = new RattanArmor();
				if (!newArmor.doPickUp(hero)) {
					Dungeon.level.drop(newArmor, hero.pos).sprite.drop();
				}
				Sample.INSTANCE.play("sounds/read.mp3");
				GLog.p(Messages.get(AnvilRecipes.class, "forged_armor", newArmor.name()));
				return true;
			}

			@Override
			public Item createSampleOutput() { return new RattanArmor(); }

			@Override
			public List<String> getIngredientNames() {
				return Collections.singletonList(ing(VineMaterial.class, 2));
			}
		});

		// Initialize Material Recipes
		MATERIAL_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "cloth") {
			@Override
			public boolean canCraft(Hero hero) {
				Cobweb cobweb = hero.belongings.getItem(Cobweb.class);
				// Two cobwebs make one cloth; craft later removes them with two separate consume
				// calls, one per unit.
				return cobweb != null && cobweb.quantity() >= 2;
			}

			@Override
			public boolean craft(Hero hero) {
				if (!canCraft(hero)) return false;
				
				Cobweb cobweb = hero.belongings.getItem(Cobweb.class);
				if (cobweb == null || cobweb.quantity() < 2) return false;

				AnvilRecipes.consume(hero, cobweb);
				AnvilRecipes.consume(hero, cobweb);

				Item cloth = new ClothMaterial();
				if (!cloth.doPickUp(hero)) {
					Dungeon.level.drop(cloth, hero.pos).sprite.drop();
				}
				Sample.INSTANCE.play("sounds/read.mp3");
				GLog.p(Messages.get(AnvilRecipes.class, "crafted_item", cloth.name()));
				return true;
			}

			@Override
			public Item createSampleOutput() { return new ClothMaterial(); }

			@Override
			public List<String> getIngredientNames() {
				return Collections.singletonList(ing(Cobweb.class, 2));
			}
		});

		MATERIAL_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "bolts") {
			@Override
			public boolean canCraft(Hero hero) {
				IronChunk iron = hero.belongings.getItem(IronChunk.class);
				return iron != null && iron.quantity() >= 1;
			}

			@Override
			public boolean craft(Hero hero) {
				if (!canCraft(hero)) return false;
				
				IronChunk iron = hero.belongings.getItem(IronChunk.class);
				if (iron == null || iron.quantity() < 1) return false;

				AnvilRecipes.consume(hero, iron);

				Item bolts = new CrossbowBolt();
				// One iron chunk yields a single CrossbowBolt item whose quantity is set to five,
				// so all five bolts arrive in one pickup.
				bolts.quantity(5);
				if (!bolts.doPickUp(hero)) {
					Dungeon.level.drop(bolts, hero.pos).sprite.drop();
				}
				Sample.INSTANCE.play("sounds/sturdy.mp3");
				GLog.p(Messages.get(AnvilRecipes.class, "forged_bolts"));
				return true;
			}

			@Override
			public Item createSampleOutput() { 
				// The sample carries the same quantity of five, so a preview shows the real yield.
				Item bolts = new CrossbowBolt();
				bolts.quantity(5);
				return bolts;
			}

			@Override
			public List<String> getIngredientNames() {
				return Collections.singletonList(ing(IronChunk.class, 1));
			}
		});

		// The repair tool mends inner armor and recycles armor away from the anvil.
		MATERIAL_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "repair_tool") {
			@Override
			public boolean canCraft(Hero hero) {
				return hero.belongings.getItem(IronChunk.class) != null && hero.belongings.getItem(WoodMaterial.class) != null;
			}

			@Override
			public boolean craft(Hero hero) {
				// Unlike the other recipes, craft passes the getItem results straight to consume
				// without a second null test, relying on the canCraft call just made.
				if (!canCraft(hero)) return false;

				AnvilRecipes.consume(hero, hero.belongings.getItem(IronChunk.class));
				AnvilRecipes.consume(hero, hero.belongings.getItem(WoodMaterial.class));

				Item tool = new RepairTool();
				if (!tool.doPickUp(hero)) {
					Dungeon.level.drop(tool, hero.pos).sprite.drop();
				}
				Sample.INSTANCE.play("sounds/sturdy.mp3");
				GLog.p(Messages.get(AnvilRecipes.class, "crafted_item", tool.name()));
				return true;
			}

			@Override
			public Item createSampleOutput() { return new RepairTool(); }

			@Override
			public List<String> getIngredientNames() {
				return Arrays.asList(ing(IronChunk.class, 1), ing(WoodMaterial.class, 1));
			}
		});

		// Initialize Decompose Registry
		Class<? extends MaterialItem>[] IRON_ONLY = (Class<? extends MaterialItem>[])new Class[]{IronChunk.class};
		// Shared material arrays reused across registry entries. Each pairs by index with the
		// entry's counts array, so WOOD_AND_IRON with {1, 2} means one wood and two iron.
		Class<? extends MaterialItem>[] WOOD_AND_IRON = (Class<? extends MaterialItem>[])new Class[]{WoodMaterial.class, IronChunk.class};
		Class<? extends MaterialItem>[] LEATHER_AND_IRON = (Class<? extends MaterialItem>[])new Class[]{LeatherMaterial.class, IronChunk.class};
		Class<? extends MaterialItem>[] LEATHER_AND_VINE = (Class<? extends MaterialItem>[])new Class[]{LeatherMaterial.class, VineMaterial.class};
		Class<? extends MaterialItem>[] VINE_ONLY = (Class<? extends MaterialItem>[])new Class[]{VineMaterial.class};
		// The empty pool, used for the Ring entry; ring yields are built from each ring's gem
		// instead.
		Class<? extends MaterialItem>[] NONE = (Class<? extends MaterialItem>[])new Class[]{};

		// Counts follow the order of the material array. Whip with LEATHER_AND_VINE and {2, 1}
		// yields two leather and one vine, while Crossbow with WOOD_AND_IRON and {2, 1} yields two
		// wood and one iron.
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Quarterstaff.class, WOOD_AND_IRON, new int[]{1, 1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Mace.class, IRON_ONLY, new int[]{2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Flail.class, IRON_ONLY, new int[]{2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(WarHammer.class, IRON_ONLY, new int[]{3}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Greatshield.class, LEATHER_AND_IRON, new int[]{1, 3}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Gloves.class, LEATHER_AND_IRON, new int[]{1, 1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Dirk.class, IRON_ONLY, new int[]{1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(AssassinsBlade.class, IRON_ONLY, new int[]{2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Dagger.class, IRON_ONLY, new int[]{1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(RoundShield.class, WOOD_AND_IRON, new int[]{1, 1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Spear.class, WOOD_AND_IRON, new int[]{1, 1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Glaive.class, WOOD_AND_IRON, new int[]{1, 2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Sickle.class, WOOD_AND_IRON, new int[]{1, 1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(WarScythe.class, WOOD_AND_IRON, new int[]{1, 2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Shortsword.class, IRON_ONLY, new int[]{1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(HandAxe.class, WOOD_AND_IRON, new int[]{1, 1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Sword.class, IRON_ONLY, new int[]{2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Scimitar.class, IRON_ONLY, new int[]{2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Sai.class, IRON_ONLY, new int[]{2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Longsword.class, IRON_ONLY, new int[]{2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(BattleAxe.class, WOOD_AND_IRON, new int[]{1, 2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Katana.class, IRON_ONLY, new int[]{3}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(RunicBlade.class, IRON_ONLY, new int[]{3}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Greatsword.class, IRON_ONLY, new int[]{3}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Greataxe.class, WOOD_AND_IRON, new int[]{1, 3}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(WornShortsword.class, IRON_ONLY, new int[]{1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Whip.class, LEATHER_AND_VINE, new int[]{2, 1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Crossbow.class, WOOD_AND_IRON, new int[]{2, 1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Rapier.class, IRON_ONLY, new int[]{2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(MailArmor.class, IRON_ONLY, new int[]{1}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(PlateArmor.class, IRON_ONLY, new int[]{2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(RattanArmor.class, VINE_ONLY, new int[]{2}));
		DECOMPOSE_REGISTRY.add(new DecomposeInfo(Ring.class, NONE, new int[]{}));
	}

	/**
	 * Returns one option per decomposable item the hero holds, or an empty list when the hero or
	 * its belongings are null.
	 */
	public static List<DecomposeItemOption> getDecomposableItems(Hero hero) {
		List<DecomposeItemOption> options = new ArrayList<>();
		if (hero == null || hero.belongings == null) return options;

		// Starts from the top-level backpack contents and then appends the items of each bag found
		// there. This goes only one level deep, so bags nested inside those bags are not opened.
		ArrayList<Item> allItems = new ArrayList<>(hero.belongings.backpack.items);
		for (Item i : hero.belongings.backpack) {
			if (i instanceof Bag) {
				allItems.addAll(((Bag) i).items);
			}
		}
		
		// Equipped slots are appended after the carried items, so worn gear comes last in the
		// returned list.
		if (hero.belongings.weapon != null) allItems.add(hero.belongings.weapon);
		if (hero.belongings.armor != null) allItems.add(hero.belongings.armor);
		if (hero.belongings.innerArmor != null) allItems.add(hero.belongings.innerArmor);
		if (hero.belongings.misc != null) allItems.add(hero.belongings.misc);
		if (hero.belongings.ring != null) allItems.add(hero.belongings.ring);

		for (Item item : allItems) {
			// Rings bypass the registry. Each gets its own DecomposeInfo whose name and summary
			// cite that ring's gem with a count of one, matching the single gem that
			// createFullOutputs yields.
			if (item instanceof Ring) {
				String matStr = Messages.get(AnvilRecipes.class, "mat_fmt", getGemName(((Ring) item).getGem()), 1);
				DecomposeInfo ringInfo = new DecomposeInfo(Ring.class, ((Ring) item).name(), matStr);
				options.add(new DecomposeItemOption(ringInfo, item));
				continue;
			}

			// Only the first matching registry entry is used. The test is isInstance, so
			// subclasses of a listed class also match, and items with no match are left out of the
			// options.
			for (DecomposeInfo info : DECOMPOSE_REGISTRY) {
				if (info.itemClass.isInstance(item)) {
					options.add(new DecomposeItemOption(info, item));
					break;
				}
			}
		}

		return options;
	}

	/**
	 * Maps a ring's gem key to a fresh material item. Null and any unlisted key both fall back to
	 * Garnet, so every path returns a new non-null item.
	 */
	public static MaterialItem getGemMaterial(String gem) {
		if (gem == null) return new Garnet();
		switch (gem) {
			case "amethyst": return new Amethyst();
			case "emerald": return new Emerald();
			case "garnet": return new Garnet();
			case "tourmaline": return new Tourmaline();
			case "quartz": return new Quartz();
			case "onyx": return new Onyx();
			case "opal": return new Opal();
			case "ruby": return new Ruby();
			case "agate": return new Agate();
			case "topaz": return new Topaz();
			case "diamond": return new Diamond();
			case "sapphire": return new Sapphire();
			default: return new Garnet();
		}
	}

	/**
	 * Returns the display name of the material chosen by getGemMaterial, so an unknown key shows
	 * the garnet's name.
	 */
	public static String getGemName(String gem) {
		Item gemItem = getGemMaterial(gem);
		return gemItem != null ? gemItem.name() : Messages.get(AnvilRecipes.class, "gem_fallback");
	}

	/**
	 * Builds an ingredient label by filling the ing_fmt template with the class's localized name
	 * and the count.
	 */
	private static String ing(Class<? extends Item> cls, int count) {
		return Messages.get(AnvilRecipes.class, "ing_fmt", Messages.get(cls, "name"), count);
	}


	/**
	 * Public and static, so one value is shared by every decomposition and by any code that reads
	 * or writes it. decompose raises it on failure and resets it on success.
	 */
	public static float decomposeSuccessRate = 0.6f; // 默认分解保底成功率 60%

	/**
	 * Describes what one item class breaks down into. The array-based constructor expands material
	 * counts into materialPool, one class entry per unit produced. The name-and-summary
	 * constructor carries precomputed text and leaves the pool empty.
	 */
	public static class DecomposeInfo {
		public Class<? extends Item> itemClass;
		private final Class<? extends MaterialItem>[] mats;
		private final int[] counts;
		public List<Class<? extends MaterialItem>> materialPool = new ArrayList<>();
		private final String customName;
		private final String customSummary;

		/**
		 * mats and counts pair by index, and counts needs at least mats.length entries. For
		 * Glaive, {Wood, Iron} with {1, 2} gives materialPool [Wood, Iron, Iron].
		 */
		public DecomposeInfo(Class<? extends Item> itemClass, Class<? extends MaterialItem>[] mats, int[] counts) {
			this.itemClass = itemClass;
			this.mats = mats;
			this.counts = counts;
			this.customName = null;
			this.customSummary = null;
			for (int i = 0; i < mats.length; i++) {
				for (int j = 0; j < counts[i]; j++) {
					materialPool.add(mats[i]);
				}
			}
		}

		/**
		 * Used for per-ring options. The raw Class[0] array needs the unchecked suppression, and
		 * because customSummary is set, matSummary returns it directly.
		 */
		@SuppressWarnings("unchecked")
		public DecomposeInfo(Class<? extends Item> itemClass, String customName, String customSummary) {
			this.itemClass = itemClass;
			this.mats = new Class[0];
			this.counts = new int[0];
			this.customName = customName;
			this.customSummary = customSummary;
		}

		/**
		 * For a ring, returns the single gem chosen by its gem key. For anything else, creates one
		 * new material per materialPool entry, so the pool [Wood, Iron, Iron] gives three items.
		 */
		public List<MaterialItem> createFullOutputs(Item item) {
			if (item instanceof Ring) {
				List<MaterialItem> list = new ArrayList<>();
				MaterialItem gem = getGemMaterial(((Ring) item).getGem());
				if (gem != null) list.add(gem);
				return list;
			}

			List<MaterialItem> outs = new ArrayList<>();
			for (Class<? extends MaterialItem> cls : materialPool) {
				try {
					// newInstance needs an accessible no-argument constructor. A class that fails
					// to instantiate is skipped without notice, so the result can be shorter than
					// the pool.
					outs.add(cls.newInstance());
				} catch (Exception e) {
				}
			}
			return outs;
		}



		/**
		 * Uses the custom summary if present, then the generic ring text for the registry's Ring
		 * entry. Otherwise it joins one mat_fmt entry per material with its count, separated by
		 * commas, giving two entries for WOOD_AND_IRON.
		 */
		public String matSummary() {
			if (customSummary != null) return customSummary;
			if (itemClass == Ring.class) return Messages.get(AnvilRecipes.class, "ring_summary");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mats.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(Messages.get(AnvilRecipes.class, "mat_fmt", Messages.get(mats[i], "name"), counts[i]));
			}
			return sb.toString();
		}
	}

	/**
	 * Pairs the rule to apply with the specific item instance the hero holds, so decompose can
	 * remove exactly that object.
	 */
	public static class DecomposeItemOption {
		public DecomposeInfo info;
		public Item targetItem;

		public DecomposeItemOption(DecomposeInfo info, Item targetItem) {
			this.info = info;
			this.targetItem = targetItem;
		}
	}


	/**
	 * Equipped slots are compared by reference and cleared directly; anything not worn is detached
	 * from the backpack. A null item does nothing.
	 */
	private static void consumeItem(Hero hero, Item item) {
		if (item == null) return;
		Belongings belongings = hero.belongings;
		if (belongings.armor == item) {
			belongings.armor = null;
		} else if (belongings.weapon == item) {
			belongings.weapon = null;
		} else if (belongings.innerArmor == item) {
			belongings.innerArmor = null;
		} else if (belongings.misc == item) {
			belongings.misc = null;
		} else if (belongings.ring == item) {
			belongings.ring = null;
		} else {
			item.detach(belongings.backpack);
		}
	}

	/**
	 * Public entry point used by the recipes; it forwards to consumeItem unchanged.
	 */
	public static void consume(Hero hero, Item item) {
		consumeItem(hero, item);
	}

	/**
	 * Returns false only for missing arguments. A failed roll still returns true, because the item
	 * is consumed either way.
	 */
	public static boolean decompose(Hero hero, DecomposeItemOption option, boolean useEnergy) {
		if (hero == null || option == null || option.targetItem == null) return false;

		// The name is read before the item is removed, so both log messages can cite it.
		String itemName = option.targetItem.name();

		// Energy is spent only when requested and at least two are available. Otherwise the
		// attempt runs at the base rate and no energy is taken.
		boolean actualUseEnergy = useEnergy && Dungeon.energy >= 2;
		if (actualUseEnergy) {
			Dungeon.energy -= 2;
		}
		
		// The item is consumed before the roll, so on failure it is gone and nothing is returned.
		consumeItem(hero, option.targetItem);
		
		// Energy adds 0.3. At the base 0.60 this makes 0.90, and after one failure (about 0.75) it
		// reaches about 1.05, which always succeeds because Random.Float() stays below 1.
		float successRate = decomposeSuccessRate + (actualUseEnergy ? 0.3f : 0f);
		boolean success = Random.Float() < successRate;

		if (success) {
			// Each material is picked up in turn, and any the hero cannot carry is dropped. Their
			// names are joined with the localized separator for the success message.
			List<MaterialItem> materials = option.info.createFullOutputs(option.targetItem);
			String list = Messages.get(AnvilRecipes.class, "list_sep");
			
			StringBuilder matNames = new StringBuilder();
			for (int i = 0; i < materials.size(); i++) {
				MaterialItem mat = materials.get(i);
				if (!mat.doPickUp(hero)) {
					Dungeon.level.drop(mat, hero.pos).sprite.drop();
				}
				matNames.append(mat.name());
				if (i < materials.size() - 1) {
					matNames.append(list);
				}
			}

			// A success resets the shared rate to its base value.
			decomposeSuccessRate = 0.60f;
			Sample.INSTANCE.play("sounds/sturdy.mp3");
			GLog.p(Messages.get(AnvilRecipes.class, "decompose_ok", itemName, matNames.toString()));
		} else {
			// Each failure raises the rate by 0.15, capped at 0.95: 0.60 becomes about 0.75, then
			// 0.90, then 0.95. The message shows the new rate as a whole percentage, truncated by
			// the int cast.
			decomposeSuccessRate = Math.min(0.95f, decomposeSuccessRate + 0.15f);
			Sample.INSTANCE.play("sounds/rocks.mp3");
			GLog.w(Messages.get(AnvilRecipes.class, "decompose_fail", itemName, (int)(decomposeSuccessRate * 100)));
		}

		return true;
	}

	/**
	 * Returns the live list rather than a copy, so a caller's changes affect every later reader.
	 */
	public static List<CraftingRecipe> getArmorRecipes() {
		return ARMOR_RECIPES;
	}

	public static List<CraftingRecipe> getMaterialRecipes() {
		return MATERIAL_RECIPES;
	}
}
