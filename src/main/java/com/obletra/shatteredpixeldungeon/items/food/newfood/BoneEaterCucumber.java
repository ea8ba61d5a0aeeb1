/*
 * A Sorrowmoss-seed berry that can either be eaten or be used up to give a weapon a
 * BoneEaterCoating. The COAT action stores the hero in curUser and opens an item picker limited to
 * weapons that accept coatings. Picking one either coats it at once or, if the weapon already has
 * a coating, first asks in an options window whether to replace it. Coating goes through
 * applyToWeapon(Hero, Weapon), which passes the backpack to the three-argument overload, then
 * plays the operate animation and spends a turn. Eating restores hunger through DungeonBerry and
 * then poisons the hero.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.BoneEaterCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.WeaponCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

public class BoneEaterCucumber extends DungeonBerry {

    {
        image = 54;
    }

    /**
     * Picker used by the COAT action. Its callbacks read curUser, so execute sets curUser before
     * the picker opens.
     */
    private final WndBag.ItemSelector coatSelector = new WndBag.ItemSelector() {

        @Override
        public boolean itemSelectable(Item item) {
            return item instanceof Weapon && ((Weapon) item).canApplyCoating();
        }

        @Override
        public void onSelect(Item item) {
            // A null or non-weapon selection does nothing.
            if (!(item instanceof Weapon)) return;

            Weapon weapon = (Weapon) item;
            if (weapon.coating != null) {
                // Built only so its name can appear in the confirmation text; the coating actually
                // applied is a new instance made later in applyToWeapon.
                WeaponCoating replacement = new BoneEaterCoating();
                GameScene.show(
                        new WndOptions(new ItemSprite(BoneEaterCucumber.this),
                                Messages.titleCase(Messages.get(BoneEaterCucumber.class, "replace_title")),
                                Messages.get(BoneEaterCucumber.class, "replace_desc",
                                        weapon.trueName(),
                                        weapon.coating.name(),
                                        replacement.name()),
                                Messages.get(BoneEaterCucumber.class, "replace_yes"),
                                Messages.get(BoneEaterCucumber.class, "replace_no")) {
                            @Override
                            public void onSelect(int index) {
                                // Index 0 is the replace_yes button; any other choice leaves both
                                // the weapon and this berry untouched.
                                if (index == 0) {
                                    applyToWeapon(curUser, weapon);
                                }
                            }
                        }
                );
            } else {
                applyToWeapon(curUser, weapon);
            }
        }

        @Override
        public Class<? extends Bag> preferredBag() {
            return Belongings.Backpack.class;
        }

        @Override
        public String textPrompt() {
            return Messages.get(BoneEaterCucumber.class, "prompt");
        }
    };

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        actions.add("COAT");
        return actions;
    }

    /**
     * Returns null when the hero or its belongings are missing, or when the overload below rejects
     * the weapon. Only a non-null result triggers the operate animation, the puff sound (both only
     * when the hero has a sprite) and the one-turn cost.
     */
    public Weapon applyToWeapon(Hero hero, Weapon weapon) {
        if (hero == null || hero.belongings == null) return null;

        Weapon result = applyToWeapon(hero, hero.belongings.backpack, weapon);
        if (result != null) {
            if (hero.sprite != null) {
                hero.sprite.operate(hero.pos);
                Sample.INSTANCE.play("sounds/puff.mp3");
            }
            hero.spend(1.0F);
            hero.busy();
        }
        return result;
    }

    @Override
    public void execute(Hero hero, String action) {
        super.execute(hero, action);

        // The parent handles the inherited actions first; only COAT is handled here.
        if (action.equals("COAT")) {
            curUser = hero;
            GameScene.selectItem(coatSelector);
        }
    }

    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);

        // Each berry eaten adds Poison set to 10 after the hunger restore.
        Buff.affect(hero, Poison.class).set(10f);
    }

    /**
     * The owner, the weapon and the weapon's canApplyCoating() are checked before the bag is
     * touched, so a rejected weapon costs no berry. Otherwise one berry is detached from the bag
     * (when one is given) and its use is counted in the catalog, before the coating is applied.
     */
    public Weapon applyToWeapon(Char owner, Bag bag, Weapon weapon) {
        if (owner == null || weapon == null || !weapon.canApplyCoating()) {
            return null;
        }

        if (bag != null) {
            detach(bag);
        }
        Catalog.countUse(getClass());

        WeaponCoating coating = new BoneEaterCoating();
        // Read from the weapon that was passed in, before applyToStack runs.
        String weaponName = Messages.titleCase(weapon.trueName());
        Weapon coated = WeaponCoating.applyToStack(coating, owner, bag, weapon);
        if (coated == null) {
            return null;
        }

        // For missile weapons the message also reports coated.quantity(); both messages include
        // the coating's name and its uses.
        if (coated instanceof MissileWeapon) {
            GLog.p(Messages.get(this, "coated_missiles",
                    coated.quantity(),
                    weaponName,
                    coating.name(),
                    coating.uses));
        } else {
            GLog.p(Messages.get(this, "coated",
                    weaponName,
                    coating.name(),
                    coating.uses));
        }
        return coated;
    }
}
