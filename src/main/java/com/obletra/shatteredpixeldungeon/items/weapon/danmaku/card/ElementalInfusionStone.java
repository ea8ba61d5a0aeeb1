/*
 * A stackable item that sets the element of one danmaku spell card. Using it opens a backpack
 * picker limited to danmaku cards. Picking a card detaches it, writes this stone's element into
 * it, and puts it back, or drops it on the hero's tile when collect fails. Only then is one stone
 * detached, and the hero spends one turn. Stones stack only with stones of the same element, and
 * the element is saved by name so it survives a reload.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.PurpleParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * 元素合成石: 可叠加的物品, 使用后为一张弹幕注入元素属性。
 */
public class ElementalInfusionStone extends Item {

    {
        image = ItemSpriteSheet.SHARD;
        stackable = true;
        defaultAction = AC_INFUSE;
        // Defaults to the first constant, FIRE, until random() or a restored bundle replaces it.
        elementType = ElementType.values()[0];
        levelKnown = true;
        cursedKnown = true;
    }

    /**
     * Each element carries a string key that this class never reads and a 0xRRGGBB color used for
     * the item glow. Its display title is looked up in the messages by the constant's name.
     */
    public enum ElementType {

        FIRE("FIRE_ELEMENT", 0xFF4422),
        FROST("ICE_ELEMENT", 0x66CCFF),
        LIGHTNING("ELECTRICITY_ELEMENT", 0xFFFF44),
        ACID("CORROSION_ELEMENT", 0x886622),
        LIGHT("LIGHT_ELEMENT", 0xFFFFCC),
        DARK("DARK_ELEMENT", 0x444444),
        DISINTEGRATE("DISINTEGRATE_ELEMENT", 0x6600FF),
        HIGH_ENERGY("HIGH_ENERGY_ELEMENT", 0xFF66CC),
        ;

        public final String elementStr;
        public final int color;

        ElementType(String elementStr, int color) {
            this.elementStr = elementStr;
            this.color = color;
        }

        public String title() {
            return Messages.get(ElementType.class, this.name());
        }
    }

    public ElementType elementType;
    /**
     * Once anonymize sets this, name and info show the generic catalog text instead of the element
     * title.
     */
    private boolean anonymous = false;

    @Override
    public boolean isSimilar(Item item) {
        // Two stones merge only when their elements match, so a FIRE stone and a FROST stone stay
        // in separate stacks.
        return item instanceof ElementalInfusionStone
                && super.isSimilar(item)
                && elementType == ((ElementalInfusionStone) item).elementType;
    }

    public static final String AC_INFUSE = "INFUSE";

    @Override
    public ItemSprite.Glowing glowing() {
        return new ItemSprite.Glowing(elementType.color, 1.5f);
    }

    @Override
    public String name() {
        if (anonymous)
            return Messages.get(this, "catalog_name");
        return Messages.get(this, "name", elementType.title());
    }

    @Override
    public String info() {
        if (anonymous)
            return Messages.get(this, "catalog_desc");
        return Messages.get(this, "desc", elementType.title());
    }

    @Override
    public Item random() {
        // Picks uniformly from all eight elements. For example, Random.Int(8) returning 2 gives
        // LIGHTNING.
        elementType = ElementType.values()[Random.Int(ElementType.values().length)];
        return this;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        actions.add(AC_INFUSE);
        return actions;
    }

    @Override
    public void execute(Hero user, String action) {
        super.execute(user, action);
        if (action.equals(AC_INFUSE)) {
            // curUser is set before the picker opens because onSelect runs later and reads it for
            // the backpack, the position and the sprite.
            curUser = user;
            GameScene.selectItem(itemSelector);
        }
    }

    private final WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

        @Override
        public boolean itemSelectable(Item item) {
            // Only SpellCards whose isDanmaku returns true can be picked.
            return item instanceof SpellCard && ((SpellCard)item).isDanmaku();
        }

        @Override
        public void onSelect(Item item) {
            // A null item means the picker was cancelled, and then no stone is used.
            if (item != null && item instanceof SpellCard) {
                // The card comes out of the backpack first, and only that detached card receives
                // the element.
                SpellCard card = (SpellCard) ((SpellCard)item).detach(curUser.belongings.backpack);
                card.element = elementType;
                Catalog.countUse(ElementalInfusionStone.class);
                // When collect refuses the card, it lands on the hero's tile instead of being
                // lost.
                if (!card.collect(curUser.belongings.backpack))
                    Dungeon.level.drop(card, curUser.pos).sprite.drop();
                // The stone is consumed only after the card has been put back or dropped.
                detach(curUser.belongings.backpack);

                GLog.p(Messages.get(ElementalInfusionStone.class, "infused", elementType.title(), card.name()));
                curUser.sprite.operate(curUser.pos);
                curUser.sprite.centerEmitter().start(PurpleParticle.BURST, 0.05f, 10);
                Sample.INSTANCE.play("fpd/mp3/danmaku/dmk_infuse.mp3", 1f, Random.Float(0.97f, 1.03f));
                // spend followed by busy ends the hero's action with a one-turn cost.
                curUser.spend(1f);
                curUser.busy();
            }
        }

        @Override
        public String textPrompt() {
            return Messages.get(ElementalInfusionStone.class, "prompt");
        }

        @Override
        public Class<? extends Bag> preferredBag() {
            return Belongings.Backpack.class;
        }
    };

    @Override
    public boolean isUpgradable() {
        return false;
    }

    @Override
    public boolean isIdentified() {
        return true;
    }

    public void anonymize() {
        anonymous = true;
    }

    private static final String ELEMENT_TAG = "infusion_element";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // Stored by enum name rather than ordinal, so reordering the constants keeps saved stones
        // readable.
        bundle.put(ELEMENT_TAG, elementType.name());
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        if (bundle.contains(ELEMENT_TAG)) {
            try {
                // An unknown name makes valueOf throw and falls back to FIRE. When the key is
                // absent, the current element stays.
                elementType = ElementType.valueOf(bundle.getString(ELEMENT_TAG));
            } catch (Exception e) {
                elementType = ElementType.FIRE;
            }
        }
    }
}
