/*
 * Abstract base for hero crafting recipes: subclasses check and perform the craft, list ingredient
 * names and build a sample output, while the display name comes from localized messages.
 */
package com.obletra.shatteredpixeldungeon.crafting;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;

import java.util.List;

public abstract class CraftingRecipe {

    /**
     * Fallback name that getName returns when msgOwner or keyPrefix is null; this class never sets
     * it.
     */
    protected String name;

    protected Class<?> msgOwner;
    protected String keyPrefix;

    public CraftingRecipe(Class<?> msgOwner, String keyPrefix) {
        this.msgOwner = msgOwner;
        this.keyPrefix = keyPrefix;
    }

    public abstract boolean canCraft(Hero hero);

    public abstract boolean craft(Hero hero);

    public abstract List<String> getIngredientNames();

    public abstract Item createSampleOutput();

    public String getName() {
        // With keyPrefix "bomb", this looks up the key "bomb_name" under msgOwner.
        return msgOwner != null && keyPrefix != null ?
                Messages.get(msgOwner, keyPrefix + "_name") :
                name;
    }
}
