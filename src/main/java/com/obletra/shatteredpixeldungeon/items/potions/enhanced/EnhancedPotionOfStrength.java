/*
 * Drinking raises the hero's base strength by three times PotentStrengthTrait.strengthPerPotion,
 * shows the gain as floating text and then rechecks strength-related badges. The nested recipe
 * brews one potion from one PotionOfMastery and one Rotberry seed at a cost of 8. The recipe only
 * matches after JungleAlchemist.Quest reports it unlocked.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.JungleAlchemist;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.exotic.PotionOfMastery;
import com.obletra.shatteredpixeldungeon.items.traits.PotentStrengthTrait;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Rotberry;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

public class EnhancedPotionOfStrength extends EnhancedPotion {

	{
		icon = ItemSpriteSheet.Icons.POTION_ENH_STRENGTH;
		unique = true;

		talentFactor = 2f;
	}

	@Override
	public void apply(Hero hero) {
		identify();
		// For example, a per-potion value of 1 gives +3 STR and a value of 2 gives +6.
		int str = PotentStrengthTrait.strengthPerPotion(hero)*3;
		hero.STR += str;
		hero.sprite.showStatusWithIcon( CharSprite.POSITIVE, Integer.toString(str), FloatingText.STRENGTH );
		GLog.p( Messages.get(this, "msg", hero.STR()) );

		// The badge checks run after STR is raised so that they see the new total.
		Badges.validateStrengthAttained();
		Badges.validateDuelistUnlock();
	}

	public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe {
		{
			inputs =  new Class[]{PotionOfMastery.class, Rotberry.Seed.class};
			inQuantity = new int[]{1, 1};

			cost = 8;

			output = EnhancedPotionOfStrength.class;
			outQuantity = 1;
		}

		@Override
		public boolean testIngredients(ArrayList<Item> ingredients) {
			// The unlock is checked before the ingredients are matched, so exactly the right
			// inputs still fail while the quest is locked.
			if (!JungleAlchemist.Quest.recipeUnlocked()) {
				return false;
			}
			return super.testIngredients(ingredients);
		}
	}

}
