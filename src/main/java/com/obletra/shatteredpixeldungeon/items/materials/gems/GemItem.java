/*
 * Gem materials are applied to melee weapons through this class. Choosing USE records the hero and
 * the gem in curUser and curItem, then opens a backpack picker that lists only melee weapons. When
 * a weapon is picked, the weapon's applyGem decides whether it accepts the gem. The gem is removed
 * and the hero's turn is used only when applyGem returns true.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.materials.MaterialItem;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

import java.util.ArrayList;

public abstract class GemItem extends MaterialItem {

    {
        // USE is the default action, and actions also adds it, so it appears in the item's menu.
        defaultAction = "USE";
    }

    @Override
    public ArrayList<String> actions( Hero hero ) {
        ArrayList<String> actions = super.actions( hero );
        actions.add("USE");
        return actions;
    }

    public boolean enhanceWeapon( MeleeWeapon m ){
        if (m != null)
            return m.applyGem(this);
        else
            return false;
    }

    @Override
    public void execute( Hero hero, String action ) {
        super.execute( hero, action );
        if (action.equals("USE")) {
            // Both fields are set before the picker opens because onSelect reads curItem, and
            // onItemSelected reads curUser, once a choice is made.
            curUser = hero;
            curItem = this;
            GameScene.selectItem(itemSelector);
        }
    }

    protected WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

        @Override
        public boolean itemSelectable(Item item) {
            return GemItem.this.usableOnItem(item);
        }

        @Override
        public void onSelect(Item item) {
            // A null item means the picker was closed without a choice, so nothing happens.
            if (curItem instanceof GemItem && item != null) ((GemItem)curItem).onItemSelected(item);
        }

        @Override
        public String textPrompt() {
            return Messages.get(GemItem.class, "prompt");
        }

        @Override
        public Class<?extends Bag> preferredBag(){
            return Belongings.Backpack.class;
        }

    };
    public void onItemSelected(Item item){
        if (item instanceof MeleeWeapon){
            // A false result, whether from a null weapon or from applyGem rejecting the gem,
            // leaves the gem in the backpack and costs no time.
            if (enhanceWeapon((MeleeWeapon)item)) {
                detach(curUser.belongings.backpack);
                // Spending 1 turn and calling busy makes applying the gem take the hero's action.
                curUser.spend( 1f );
                curUser.busy();
                Char user = curUser;
                user.sprite.operate( user.pos );
            }

        }
    }

    /**
     * Used by itemSelectable, so this limits the picker to melee weapons.
     */
    public boolean usableOnItem( Item item ){
        return item instanceof MeleeWeapon;
    }

}
