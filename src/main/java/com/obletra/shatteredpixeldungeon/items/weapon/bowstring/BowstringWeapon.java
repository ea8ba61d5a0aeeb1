/*
 * Base class for weapons that hold a small stock of ammo and fire it, while being stored and
 * equipped as melee weapons. When one is equipped, FIRE and LOAD are added to its actions, and the
 * default action becomes LOAD while empty and FIRE otherwise. execute routes these two actions to
 * the abstract doFire and doLoad, which subclasses implement, and sets usesTargeting to match.
 * Item drawing and quickslot display are handed to EnhancedItemVisuals and CustomItemSlotHelper.
 * Only ammo is saved, so subclasses must set maxAmmo and tier in their constructors.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.bowstring;

import ui.CustomItemSlotHelper;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.ui.CustomItemSlotDisplay;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

import Easing2.Interpolation;
import visuals.EnhancedItemVisuals;

public abstract class BowstringWeapon extends MeleeWeapon implements CustomItemTexture, CustomItemSlotDisplay {

    {
        // Starts in targeting mode; defaultAction and execute switch this flag depending on
        // whether a shot or a reload is next.
        usesTargeting = true;
    }

    /**
     * Rounds currently loaded; only ammo is written to and read from the bundle below.
     */
    public int ammo = 0;
    public int maxAmmo = 0;
    /**
     * Drives strength requirement and damage; subclasses override the default of 1.
     */
    public int tier = 1;

    @Override
    public int STRReq(int lvl){
        // The requirement comes from tier alone through Interpolation.dot; lvl plays no part.
        return Interpolation.dot(tier, 1, 2, 10);
    }

    @Override
    public int min(int lvl) {
        // Example: tier 5 at level 2 gives 5*2 + 2 = 12.
        return  tier * 2 +  //base
                lvl;    //level scaling
    }
    @Override
    public int max(int lvl) {
        // Example: tier 5 at level 2 gives 5*5 + 2*2 = 29.
        return  tier * 5 +    //base
                lvl * 2;    //level scaling
    }

    @Override
    public String statsInfo() {
        // These figures are computed separately from min and max. At buffedLvl 0 both are 5, so
        // the exact message is used; at level 1 they are 7 and 9, so the range message is used.
        int minBase = 5 + buffedLvl() * 2;
        int maxBase = 5 + buffedLvl() * 4;
        return minBase == maxBase ? Messages.get(BowstringWeapon.class, "stats_exact", minBase) :
                Messages.get(BowstringWeapon.class, "stats_range", minBase, maxBase);
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/new_melee_weapons.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return NewColdWeapons.film;
    }

    @Override
    public final float itemDrawOffsetX() {
        return EnhancedItemVisuals.offsetX(this);
    }

    @Override
    public final float itemDrawOffsetY() {
        return EnhancedItemVisuals.offsetY(this);
    }

    @Override
    public final float itemMissileScale() {
        return EnhancedItemVisuals.missileScale(this);
    }

    @Override
    public final float itemSpriteScale() {
        return EnhancedItemVisuals.spriteScale(this);
    }

    @Override
    public final boolean suppressSlotEmitter() {
        return EnhancedItemVisuals.suppressEmitter(this);
    }

    /**
     * The slot hooks below only delegate to CustomItemSlotHelper and are final, so subclasses
     * cannot override them.
     */
    @Override
    public final boolean slotCompactTopLabels() {
        return CustomItemSlotHelper.isLocked(this);
    }

    @Override
    public final Integer slotStatusColor() {
        return CustomItemSlotHelper.getTopValue(this);
    }

    @Override
    public final Integer slotDynamicStatusColor(long tick) {
        return CustomItemSlotHelper.getItemQuantity(this, tick);
    }

    @Override
    public final Integer slotStrengthReq() {
        return CustomItemSlotHelper.getBottomValue(this);
    }

    @Override
    public final boolean slotNeedsSpriteRefresh() {
        return CustomItemSlotHelper.isSelected(this);
    }

    @Override
    public int slotAmmoPipCurrent() {
        return ammo;
    }

    @Override
    public int slotAmmoPipMax() {
        Hero slotHero = Dungeon.hero;
        // Returns 0 when there is no hero or this item is not equipped, so no ammo pips are drawn
        // for a weapon sitting in the bag.
        return slotHero != null && isEquipped(slotHero) ? maxAmmo : 0;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        if (isEquipped(hero)) {
            actions.add("FIRE");
            actions.add("LOAD");
        }
        return actions;
    }

    @Override
    public String defaultAction() {
        if (isEquipped(Dungeon.hero)) {
            // An empty weapon defaults to a reload, which needs no cell, so targeting is switched
            // off; a loaded one defaults to a targeted shot.
            if (ammo == 0) {
                usesTargeting = false;
                return "LOAD";
            } else {
                usesTargeting = true;
                return "FIRE";
            }
        }
        return super.defaultAction();
    }

    @Override
    public void execute(Hero hero, String action) {
        if ("FIRE".equals(action)) {
            usesTargeting = true;
            doFire(hero);
        } else if ("LOAD".equals(action)) {
            usesTargeting = false;
            doLoad(hero);
        } else {
            super.execute(hero, action);
        }
    }

    public abstract void doFire(Hero hero);

    public abstract void doLoad(Hero hero);

    /**
     * Returns the hero's CrossbowBolt stack from belongings. With no hero or no bolts, it returns
     * a fresh CrossbowBolt that is not in any inventory.
     */
    public Item getLoadedBolt(){
        Hero hero = Dungeon.hero;
        if(hero != null){
            Item item = hero.belongings.getItem(CrossbowBolt.class);
            if(item != null) return item;
        }
        return new CrossbowBolt();
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("ammo", ammo);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        ammo = bundle.getInt("ammo");
    }
}
