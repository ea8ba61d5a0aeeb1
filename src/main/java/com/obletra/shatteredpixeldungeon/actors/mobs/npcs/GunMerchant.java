/*
 * Runs a stationary gun shop NPC whose stock is rolled on the first interaction and then kept.
 * initWares fills two parallel lists, wares and prices, index for index: two firearms first, then
 * four gun modules, all priced by depth. interact opens WndGunMerchant on the render thread and
 * passes it the merchant itself. The bundle methods save the initialized flag along with the
 * lists, so a reloaded merchant keeps its stock instead of rolling a new one.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.ChapuRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.DoubleDiceGun;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HenryRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HuntingRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.LightSMG;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Revolver;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.SniperRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.WeissRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Choke;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.LongBarrel;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Silencer;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.ErgonomicGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.HeavyGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.RibbonGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines.ExtendedMag;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.AmmoPouch;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.BalancedStock;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.HeavyStock;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.Pad;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.AuxiliarySight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.MediumSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.OpticalSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.ChromaDice;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.LaserSight;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.GunMerchantSprite;
import com.obletra.shatteredpixeldungeon.windows.WndGunMerchant;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.GameMath;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class GunMerchant extends NPC {

    {
        spriteClass = GunMerchantSprite.class;
        properties.add(Property.IMMOVABLE);
    }

    public ArrayList<Item> wares = new ArrayList<>();
    public ArrayList<Integer> prices = new ArrayList<>();
    private boolean initialized = false;
    public int purchases = 0;
    public boolean bagGiven = false;

    private void initWares() {
        initialized = true;
        int floor = Dungeon.depth;
        // Selects the row of gunChances: depth divided by 5, clamped to 0..4. Depths 0 to 4 give
        // 0, depth 7 gives 1, and depth 20 or more gives 4.
        int tier = (int) GameMath.gate(0, floor/5, 4);

        // Rows are tiers and columns are gun categories 0 to 4, matching gunPool's indices. Column
        // 0 is weighted 0 in every row because category 0 has no guns, and deeper rows move weight
        // toward categories 3 and 4.
        float[][] gunChances = {
            {0, 75, 20, 4, 1},
            {0, 25, 50, 20, 5},
            {0, 0, 40, 50, 10},
            {0, 0, 20, 40, 40},
            {0, 0, 0, 20, 80}
        };

        @SuppressWarnings("unchecked")
        Class<? extends Item>[][] gunPool = new Class[][]{
            {},
            {Revolver.class, LightSMG.class},
            {HenryRifle.class, HuntingRifle.class, DoubleDiceGun.class},
            {ChapuRifle.class},
            {SniperRifle.class, WeissRifle.class}
        };

        @SuppressWarnings("unchecked")
        Class<? extends Item>[] accessories = new Class[]{
            Choke.class, LongBarrel.class, Silencer.class,
            ErgonomicGrip.class, HeavyGrip.class, RibbonGrip.class,
            ExtendedMag.class, AmmoPouch.class,
            BalancedStock.class, HeavyStock.class, Pad.class,
            AuxiliarySight.class, MediumSight.class, OpticalSight.class,
            LaserSight.class, ChromaDice.class
        };

        // Price multiplier, kept separate from tier and rounded up. Depth 5 gives 1 (guns 250,
        // modules 120), depth 6 gives 2 (500 and 240), and depths at or below 0 are raised to 1.
        int levelTier = (int) Math.ceil(floor / 5f);
        if (levelTier < 1) levelTier = 1;

        // Each gun is drawn on its own, so both guns can be the same class.
        for (int i = 0; i < 2; i++) {
            int cat = Random.chances(gunChances[tier]);
            // Keeps the pick away from the empty category-0 array, where choosing an index would
            // go past its end.
            if (cat == 0) cat = 1;
            Class<? extends Item>[] pool = gunPool[cat];
            Class<? extends Item> cls = pool[Random.Int(pool.length)];
            try {
                // The price is added only after the instance is created. A failed newInstance
                // therefore skips both lists, which keeps them aligned but leaves fewer wares.
                Item gun = cls.newInstance();
                wares.add(gun);
                prices.add(levelTier * 250);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Modules are picked uniformly from all sixteen classes, with repeats allowed, at 120 per
        // level tier against 250 for guns.
        for (int i = 0; i < 4; i++) {
            try {
                Class<? extends Item> cls = accessories[Random.Int(accessories.length)];
                Item acc = cls.newInstance();
                wares.add(acc);
                prices.add(levelTier * 120);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean interact(final Char c) {
        // Stock is rolled here rather than at spawn, so Dungeon.depth is read at first contact.
        // initWares sets the flag itself, so later interactions reuse the same wares.
        if (!initialized) {
            initWares();
        }
        // The window is built and shown through Game.runOnRenderThread, so it appears on a
        // render-thread pass rather than inside this call.
        Game.runOnRenderThread(new Callback() {
            @Override
            public void call() {
                GameScene.show(new WndGunMerchant(GunMerchant.this));
            }
        });
        return true;
    }

    @Override
    public boolean reset() {
        return true;
    }

    private static final String INITIALIZED = "initialized";
    private static final String PURCHASES = "purchases";
    private static final String BAG_GIVEN = "bagGiven";
    private static final String WARE_COUNT = "wareCount";

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        initialized = bundle.getBoolean(INITIALIZED);
        purchases = bundle.getInt(PURCHASES);
        bagGiven = bundle.getBoolean(BAG_GIVEN);
        // Entries are appended, so this relies on both lists being empty beforehand. The keys
        // "ware"+i and "price"+i must match those written by storeInBundle.
        int count = bundle.getInt(WARE_COUNT);
        for (int i = 0; i < count; i++) {
            wares.add((Item) bundle.get("ware" + i));
            prices.add(bundle.getInt("price" + i));
        }
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(INITIALIZED, initialized);
        bundle.put(PURCHASES, purchases);
        bundle.put(BAG_GIVEN, bagGiven);
        bundle.put(WARE_COUNT, wares.size());
        // Writes one ware/price pair per index and reads prices by the same index. The two lists
        // must stay the same length or prices.get throws here.
        for (int i = 0; i < wares.size(); i++) {
            bundle.put("ware" + i, wares.get(i));
            bundle.put("price" + i, prices.get(i));
        }
    }

    @Override
    public boolean isInvulnerable(Class effect) {
        return true;
    }
}
