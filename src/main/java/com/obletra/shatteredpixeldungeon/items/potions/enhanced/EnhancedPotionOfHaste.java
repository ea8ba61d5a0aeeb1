/*
 * Drinking the enhanced haste potion identifies it, logs a message and applies Adrenaline to the
 * hero through Buff.prolong for 20 turns, with a haste spell icon and a flare.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Flare;
import com.obletra.shatteredpixeldungeon.effects.SpellSprite;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class EnhancedPotionOfHaste extends EnhancedPotion {
    {
        icon = ItemSpriteSheet.Icons.POTION_ENH_HASTE;
    }

    @Override
    public void apply(Hero hero) {
        identify();
        GLog.p(Messages.get(this, "energetic"));
        Buff.prolong(hero, Adrenaline.class, 20f);
        SpellSprite.show(hero, SpellSprite.HASTE, 1, 1, 0);
        // The flare is shown only when the hero's sprite exists and is attached to a parent.
        if (hero.sprite != null && hero.sprite.parent != null) {
            new Flare(6, 28).color(0xFFAA22, true).show(hero.sprite, 0.45f);
        }
    }
}
