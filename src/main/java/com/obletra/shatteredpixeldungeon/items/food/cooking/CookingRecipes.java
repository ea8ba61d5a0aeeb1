/*
 * Turns the items placed in a cooking pot into a dish, and lists the recipes the game knows.
 * evaluatePot tests a fixed series of ingredient rules against the pot, each on a fresh copy of
 * the list, and returns the first match as a CookingResult holding a new product and localized
 * text. findIngredientsForRecipe works the other way: given one RecipeEntry from KNOWN_RECIPES, it
 * picks out the pot items that satisfy that recipe. Both rely on extractFirst, which removes each
 * matched item from a working copy so that no single item fills two slots of one rule.
 */
package com.obletra.shatteredpixeldungeon.items.food.cooking;

import com.obletra.shatteredpixeldungeon.items.Dewdrop;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Waterskin;
import com.obletra.shatteredpixeldungeon.items.food.Berry;
import com.obletra.shatteredpixeldungeon.items.food.Blandfruit;
import com.obletra.shatteredpixeldungeon.items.food.ChargrilledMeat;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.items.food.FrozenCarpaccio;
import com.obletra.shatteredpixeldungeon.items.food.MeatPie;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.items.food.Pasty;
import com.obletra.shatteredpixeldungeon.items.food.PhantomMeat;
import com.obletra.shatteredpixeldungeon.items.food.SmallRation;
import com.obletra.shatteredpixeldungeon.items.food.StewedMeat;
import com.obletra.shatteredpixeldungeon.items.food.SupplyRation;
import com.obletra.shatteredpixeldungeon.items.food.newfood.BoneSoup;
import com.obletra.shatteredpixeldungeon.items.food.newfood.LongxuVeg;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Mushroom;
import com.obletra.shatteredpixeldungeon.items.food.newfood.PrisonMeal;
import com.obletra.shatteredpixeldungeon.items.food.newfood.RatTailCrisp;
import com.obletra.shatteredpixeldungeon.items.food.newfood.SlimeBall;
import com.obletra.shatteredpixeldungeon.items.food.newfood.SlimeIceCream;
import com.obletra.shatteredpixeldungeon.items.materials.BoneChips;
import com.obletra.shatteredpixeldungeon.items.materials.LargeBone;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;

import java.util.ArrayList;
import java.util.List;

public class CookingRecipes {

    // 已知配方定义
    public static class RecipeEntry {
        /**
         * Suffix used to build the message keys recipe_<key>_name and recipe_<key>_req. It is also
         * the case label that findIngredientsForRecipe switches on, so the two must agree.
         */
        public final String key;
        /**
         * Class of the dish this recipe stands for. Entries may share a class: longxu_veg and
         * herb_stew both use LongxuVeg.
         */
        public final Class<? extends Item> sampleProduct;
        public RecipeEntry(String key, Class<? extends Item> sampleProduct) {
            this.key = key;
            this.sampleProduct = sampleProduct;
        }
        public String name() {
            // The key is spliced into the lookup, so key meat_pie reads the message
            // recipe_meat_pie_name.
            return Messages.get(CookingRecipes.class, "recipe_" + key + "_name");
        }
        public String requiredDesc() {
            return Messages.get(CookingRecipes.class, "recipe_" + key + "_req");
        }
    }

    /**
     * Filled once by the static block, in insertion order. Each key added here has a matching case
     * in findIngredientsForRecipe.
     */
    public static final List<RecipeEntry> KNOWN_RECIPES = new ArrayList<>();
    static {
        KNOWN_RECIPES.add(new RecipeEntry("bone_soup", BoneSoup.class));
        KNOWN_RECIPES.add(new RecipeEntry("meat_pie", MeatPie.class));
        KNOWN_RECIPES.add(new RecipeEntry("longxu_veg", LongxuVeg.class));
        KNOWN_RECIPES.add(new RecipeEntry("slime_ice_cream", SlimeIceCream.class));
        KNOWN_RECIPES.add(new RecipeEntry("skewer", RatTailCrisp.class));
        KNOWN_RECIPES.add(new RecipeEntry("herb_stew", LongxuVeg.class));
        KNOWN_RECIPES.add(new RecipeEntry("carpaccio", FrozenCarpaccio.class));
        KNOWN_RECIPES.add(new RecipeEntry("stewed_meat", StewedMeat.class));
        KNOWN_RECIPES.add(new RecipeEntry("stew_pot", SupplyRation.class));
    }

    // 烹饪结果
    public static class CookingResult {
        /**
         * A newly created item to hand out. It is null only for the empty-pot result.
         */
        public Item product;
        public String dishName;
        public String aromaText;
        public String qualityTag;
        /**
         * One of empty, superior, supreme, fine, good, normal or slag, as passed by evaluatePot.
         * It also selects the q_<code> message used for qualityTag.
         */
        public String qualityCode;
        /**
         * True for the named recipe matches in evaluatePot, and false for the generic stew, ration
         * and slag outcomes.
         */
        public boolean isSpecialRecipe;

        public CookingResult(Item product, String dishNameKey, String aromaKey, String qualityCode, boolean isSpecial) {
            this.product = product;
            this.dishName = Messages.get(CookingRecipes.class, dishNameKey);
            this.aromaText = Messages.get(CookingRecipes.class, aromaKey);
            this.qualityCode = qualityCode;
            // The code good becomes an opening bracket, the text of q_good, then a closing
            // bracket.
            this.qualityTag = "[" + Messages.get(CookingRecipes.class, "q_" + qualityCode) + "]";
            this.isSpecialRecipe = isSpecial;
        }
    }

    /**
     * 评估锅内材料，返回烹饪结果。
     * 匹配优先级：
     *   1. 万骨汤（大型骨头+骨屑）
     *   2. 美味肉派（肉制品+主食+果实）
     *   3. 龙须蔬菜（藤蔓+露水/水囊）
     *   4. 史莱姆雪糕（史莱姆凝胶球+冰原菌籽）
     *   5. 肉汤（灼日/地根籽+肉制品）
     *   6. 灵芝汤（龙须蔬菜/蘑菇+植物种子）
     *   7. 炙烤肉串（火焰花籽+神秘肉）
     *   8. 冰鲜菜肴（冰原菌籽+神秘肉）
     *   9. 炖肉（神秘肉+至少一件其他材料）
     *  10. 大杂烩（含食材且≥3件）
     *  11. 里世界口粮（含食材且不足3件）
     *  12. 异世界残渣（兜底，不含任何食材）
     */
    public static CookingResult evaluatePot(List<Item> items) {
        // A null or empty pot gets a result with no product, so callers must handle a null
        // product.
        if (items == null || items.isEmpty()) {
            return new CookingResult(null, "pot_empty_name", "pot_empty_desc", "empty", false);
        }

        // 1. 万骨汤
        List<Item> remaining = new ArrayList<>(items);
        // Each rule starts from a new copy of the full list, so items taken by an earlier failed
        // rule are available again. When several rules could match, the earliest one wins.
        Item largeBone = extractFirst(remaining, LargeBone.class);
        Item boneDust = extractFirst(remaining, BoneChips.class);
        if (largeBone != null && boneDust != null) {
            return new CookingResult(new BoneSoup(), "pot_bone_soup_name", "pot_bone_soup_desc", "superior", true);
        }

        // 2. 美味肉派
        remaining = new ArrayList<>(items);
        // Fruit and meat are removed before the staple search. The staple's class list includes
        // the broad Food class, so it can only pick from items left over.
        Item pieFruit = extractFirst(remaining, Berry.class, Blandfruit.class);
        Item pieMeat = extractFirst(remaining, MysteryMeat.class, StewedMeat.class, ChargrilledMeat.class, PhantomMeat.class);
        Item pieStaple = extractFirst(remaining, Pasty.class, SmallRation.class, Food.class, SupplyRation.class);
        if (pieMeat != null && pieStaple != null && pieFruit != null) {
            return new CookingResult(new MeatPie(), "pot_meat_pie_name", "pot_meat_pie_desc", "supreme", true);
        }

        // 3. 龙须蔬菜
        remaining = new ArrayList<>(items);
        Item vine = extractFirst(remaining, VineMaterial.class);
        Item water = extractFirst(remaining, Dewdrop.class, Waterskin.class);
        if (vine != null && water != null) {
            return new CookingResult(new LongxuVeg(), "pot_longxu_veg_name", "pot_longxu_veg_desc", "fine", true);
        }

        // 4. 史莱姆雪糕（史莱姆凝胶球 + 冰原菌籽）
        remaining = new ArrayList<>(items);
        Item slimeBall = extractFirst(remaining, SlimeBall.class);
        Item slimeCapSeed = extractFirst(remaining, Icecap.Seed.class);
        if (slimeBall != null && slimeCapSeed != null) {
            return new CookingResult(new SlimeIceCream(), "pot_slime_ice_cream_name", "pot_slime_ice_cream_desc", "superior", true);
        }

        // 5. 肉汤（灼日/地根籽 + 任意肉制品）
        remaining = new ArrayList<>(items);
        // Accepts any of four meat types, unlike rules 7 to 9, which need MysteryMeat. The product
        // is BoneSoup, but with the meat soup description key.
        Item sungMeat = extractFirst(remaining, MysteryMeat.class, StewedMeat.class, ChargrilledMeat.class, PhantomMeat.class);
        Item sungSeed = extractFirst(remaining, Sungrass.Seed.class, Earthroot.Seed.class);
        if (sungMeat != null && sungSeed != null) {
            return new CookingResult(new BoneSoup(), "pot_bone_soup_name", "pot_meat_soup_desc", "superior", true);
        }

        // 6. 灵芝汤
        remaining = new ArrayList<>(items);
        // Comes after the vine rule, so a pot with a vine plus water returns at rule 3 and never
        // reaches here. The product reuses the LongxuVeg class.
        Item rootMush = extractFirst(remaining, LongxuVeg.class, Mushroom.class);
        Item rootSeed = extractFirst(remaining, Plant.Seed.class);
        if (rootMush != null && rootSeed != null) {
            return new CookingResult(new LongxuVeg(), "pot_herb_stew_name", "pot_herb_stew_desc", "fine", true);
        }

        // 7. 炙烤肉串（恰好两件材料时为肉串，否则为烤肉）
        remaining = new ArrayList<>(items);
        Item skewerMeat = extractFirst(remaining, MysteryMeat.class);
        Item skewerSeed = extractFirst(remaining, Firebloom.Seed.class);
        if (skewerMeat != null && skewerSeed != null) {
            // Counts the whole pot, not just the matched items. MysteryMeat plus a Firebloom seed
            // alone gives RatTailCrisp, while adding any third item, even one that is not food,
            // gives ChargrilledMeat.
            if (items.size() == 2) {
                return new CookingResult(new RatTailCrisp(), "pot_skewer_name", "pot_skewer_desc", "good", true);
            }
            return new CookingResult(new ChargrilledMeat(), "pot_chargrilled_name", "pot_chargrilled_desc", "good", true);
        }

        // 8. 冰鲜菜肴
        remaining = new ArrayList<>(items);
        Item colMeat = extractFirst(remaining, MysteryMeat.class);
        // A pot holding a SlimeBall, MysteryMeat and an Icecap seed returns at rule 4 and never
        // gets here.
        Item colSeed = extractFirst(remaining, Icecap.Seed.class);
        if (colMeat != null && colSeed != null) {
            return new CookingResult(new FrozenCarpaccio(), "pot_carpaccio_name", "pot_carpaccio_desc", "good", true);
        }

        // 9. 炖肉（神秘肉 + 至少一件其他材料）
        remaining = new ArrayList<>(items);
        Item gMeat = extractFirst(remaining, MysteryMeat.class);
        // The size test counts every item, so MysteryMeat with any one other item of any kind
        // qualifies. A lone MysteryMeat falls through to the later checks.
        if (gMeat != null && items.size() >= 2) {
            return new CookingResult(new StewedMeat(), "pot_stewed_meat_name", "pot_stewed_meat_desc", "good", true);
        }

        // 10/11. 只要含有食材：≥3件为大杂烩，否则为里世界口粮
        for (Item inIt : items) {
            // An item counts as an ingredient if it is Food, any plant seed, a vine, a dewdrop or
            // a waterskin. This is a shorter class list than the one isCookable checks.
            if (!(inIt instanceof Food || inIt instanceof Plant.Seed || inIt instanceof VineMaterial || inIt instanceof Dewdrop || inIt instanceof Waterskin)) {
                // 跳过非食材
                continue;
            }
            // The outcome is decided at the first ingredient found, using the size of the whole
            // pot. One ingredient plus two non-ingredients still makes three items and yields
            // SupplyRation.
            if (items.size() >= 3) {
                // 3件及以上 → 大杂烩
                return new CookingResult(new SupplyRation(), "pot_deluxe_stew_name", "pot_deluxe_stew_desc", "good", false);
            }
            // 不足3件 → 里世界口粮
            return new CookingResult(new PrisonMeal(), "pot_camp_meal_name", "pot_camp_meal_desc", "normal", false);
        }

        // 12. 异世界残渣（兜底：不含任何食材）
        return new CookingResult(new SmallRation(), "pot_slag_name", "pot_slag_desc", "slag", false);
    }

    /**
     * Takes each class in argument order and removes the first list item that is an instance of
     * it, so class order outranks list position. With classes A then B and a pot of [B item, A
     * item], the A item is taken. Mutates the list passed in. Returns null when nothing matches or
     * no classes are given.
     */
    @SafeVarargs
    private static Item extractFirst(List<Item> items, Class<? extends Item>... classes) {
        for (Class<? extends Item> cls : classes) {
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (cls.isInstance(item)) {
                    // Removing the item makes a later call on the same list skip it, which is how
                    // one rule avoids using a single item twice. Returning at once means the
                    // shifted indices after removal are never read.
                    items.remove(i);
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 根据配方 key，从锅内材料中找出对应的食材组合。
     * 找不到返回 null。
     */
    public static List<Item> findIngredientsForRecipe(RecipeEntry recipe, List<Item> potItems) {
        // Returns null for a null recipe, a null or empty pot, or an unmatched or unknown key. The
        // returned list holds the pot's own item references.
        if (potItems == null || potItems.isEmpty() || recipe == null) return null;
        List<Item> remaining = new ArrayList<>(potItems);
        List<Item> matched = new ArrayList<>();

        switch (recipe.key) {
            case "bone_soup":
                Item boneSoupLb = extractFirst(remaining, LargeBone.class);
                Item boneSoupBc = extractFirst(remaining, BoneChips.class);
                if (boneSoupLb != null && boneSoupBc != null) {
                    matched.add(boneSoupLb);
                    matched.add(boneSoupBc);
                    return matched;
                }
                // 也支持地根/灼日+肉的组合
                remaining = new ArrayList<>(potItems);
                Item bsMeat = extractFirst(remaining, MysteryMeat.class, StewedMeat.class, ChargrilledMeat.class, PhantomMeat.class);
                Item bsSeed = extractFirst(remaining, Sungrass.Seed.class, Earthroot.Seed.class);
                if (bsMeat != null && bsSeed != null) {
                    matched.add(bsMeat);
                    matched.add(bsSeed);
                    return matched;
                }
                break;

            case "meat_pie":
                Item mpFruit = extractFirst(remaining, Berry.class, Blandfruit.class);
                Item mpMeat = extractFirst(remaining, MysteryMeat.class, StewedMeat.class, ChargrilledMeat.class, PhantomMeat.class);
                Item mpStaple = extractFirst(remaining, Pasty.class, SmallRation.class, Food.class, SupplyRation.class);
                if (mpMeat != null && mpStaple != null && mpFruit != null) {
                    // Items are listed as meat, staple, fruit, not in the fruit-first order used
                    // to find them.
                    matched.add(mpMeat);
                    matched.add(mpStaple);
                    matched.add(mpFruit);
                    return matched;
                }
                break;

            case "longxu_veg":
                Item lvVine = extractFirst(remaining, VineMaterial.class);
                Item lvWater = extractFirst(remaining, Dewdrop.class, Waterskin.class);
                if (lvVine != null && lvWater != null) {
                    matched.add(lvVine);
                    matched.add(lvWater);
                    return matched;
                }
                break;

            case "slime_ice_cream":
                Item siMeat = extractFirst(remaining, SlimeBall.class);
                Item siSeed = extractFirst(remaining, Icecap.Seed.class);
                if (siMeat != null && siSeed != null) {
                    matched.add(siMeat);
                    matched.add(siSeed);
                    return matched;
                }
                break;

            case "skewer":
                // Unlike evaluatePot, no pot-size check is made here, so extra items in the pot do
                // not change the match.
                Item skMeat = extractFirst(remaining, MysteryMeat.class);
                Item skFire = extractFirst(remaining, Firebloom.Seed.class);
                if (skMeat != null && skFire != null) {
                    matched.add(skMeat);
                    matched.add(skFire);
                    return matched;
                }
                break;

            case "herb_stew":
                // 龙须蔬菜或蘑菇 + 任意植物种子
                Item hsMush = extractFirst(remaining, LongxuVeg.class, Mushroom.class);
                Item hsSeed = extractFirst(remaining, Plant.Seed.class);
                if (hsMush != null && hsSeed != null) {
                    matched.add(hsMush);
                    matched.add(hsSeed);
                    return matched;
                }
                break;

            case "carpaccio":
                Item carpMeat = extractFirst(remaining, MysteryMeat.class);
                Item carpSeed = extractFirst(remaining, Icecap.Seed.class);
                if (carpMeat != null && carpSeed != null) {
                    matched.add(carpMeat);
                    matched.add(carpSeed);
                    return matched;
                }
                break;

            case "stewed_meat":
                Item stemMeat = extractFirst(remaining, MysteryMeat.class);
                if (stemMeat != null) {
                    matched.add(stemMeat);
                    // 需要少量配菜
                    for (Item inIt : remaining) {
                        if (isCookable(inIt)) {
                            matched.add(inIt);
                            return matched;
                        }
                    }
                }
                break;

            case "stew_pot":
                // 清底杂烩：提取任意 1-3 项可烹饪食材
                for (Item inIt : remaining) {
                    if (isCookable(inIt)) {
                        matched.add(inIt);
                        if (matched.size() >= 3) break;
                    }
                }
                if (matched.size() >= 1) return matched;
                break;
        }
        return null;
    }

    /**
     * 判断物品是否为可烹饪食材（用于配方匹配）
     */
    public static boolean isCookable(Item item) {
        // Null is rejected first. Any other item counts when it is an instance of any of the
        // listed classes, each checked in turn.
        if (item == null) return false;
        if (item instanceof Food) return true;
        if (item instanceof Plant.Seed) return true;
        if (item instanceof SlimeBall) return true;
        if (item instanceof Mushroom) return true;
        if (item instanceof LongxuVeg) return true;
        if (item instanceof VineMaterial) return true;
        if (item instanceof LargeBone) return true;
        if (item instanceof BoneChips) return true;
        if (item instanceof Dewdrop) return true;
        if (item instanceof Waterskin) return true;
        return false;
    }
}
