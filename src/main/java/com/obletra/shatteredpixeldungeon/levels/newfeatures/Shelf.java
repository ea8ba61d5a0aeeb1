/*
 * A one-tile shelf prop whose frame depends on the nearest wall and on whether it is stocked. A
 * stocked shelf is filled in the constructor with one to nine random items. Each item gets a board
 * row and an x offset, kept in three parallel lists that must stay the same length.
 * restoreFromBundle rebuilds the layout lists when their sizes no longer match the items.
 * Interacting from an adjacent cell opens WndStockedShelf with this shelf or a plain WndShelf.
 * updateVisual remaps the frame on the render thread after a change.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import hooks.GameHookDefaults;
import hooks.WorldAndDropHooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bombs.ArcaneBomb;
import com.obletra.shatteredpixeldungeon.items.bombs.Firebomb;
import com.obletra.shatteredpixeldungeon.items.bombs.FlashBangBomb;
import com.obletra.shatteredpixeldungeon.items.bombs.FrostBomb;
import com.obletra.shatteredpixeldungeon.items.bombs.HolyBomb;
import com.obletra.shatteredpixeldungeon.items.bombs.Noisemaker;
import com.obletra.shatteredpixeldungeon.items.bombs.RegrowthBomb;
import com.obletra.shatteredpixeldungeon.items.bombs.ShrapnelBomb;
import com.obletra.shatteredpixeldungeon.items.bombs.SmokeBomb;
import com.obletra.shatteredpixeldungeon.items.bombs.WoollyBomb;
import com.obletra.shatteredpixeldungeon.items.potions.brews.AquaBrew;
import com.obletra.shatteredpixeldungeon.items.potions.brews.BlizzardBrew;
import com.obletra.shatteredpixeldungeon.items.potions.brews.CausticBrew;
import com.obletra.shatteredpixeldungeon.items.potions.brews.InfernalBrew;
import com.obletra.shatteredpixeldungeon.items.potions.brews.ShockingBrew;
import com.obletra.shatteredpixeldungeon.items.potions.brews.UnstableBrew;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfAquaticRejuvenation;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfArcaneArmor;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfDragonsBlood;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfFeatherFall;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfHoneyedHealing;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfIcyTouch;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfMight;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfToxicEssence;
import com.obletra.shatteredpixeldungeon.items.spells.Alchemize;
import com.obletra.shatteredpixeldungeon.items.spells.BeaconOfReturning;
import com.obletra.shatteredpixeldungeon.items.spells.CurseInfusion;
import com.obletra.shatteredpixeldungeon.items.spells.MagicalInfusion;
import com.obletra.shatteredpixeldungeon.items.spells.PhaseShift;
import com.obletra.shatteredpixeldungeon.items.spells.ReclaimTrap;
import com.obletra.shatteredpixeldungeon.items.spells.Recycle;
import com.obletra.shatteredpixeldungeon.items.spells.SummonElemental;
import com.obletra.shatteredpixeldungeon.items.spells.TelekineticGrab;
import com.obletra.shatteredpixeldungeon.items.spells.UnstableSpell;
import com.obletra.shatteredpixeldungeon.items.spells.WildEnergy;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.ChapuRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.DoubleDiceGun;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HenryRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HuntingRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.LightSMG;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.MivesBeta;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Revolver;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.SniperRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.WeissRifle;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.obletra.shatteredpixeldungeon.windows.WndShelf;
import com.obletra.shatteredpixeldungeon.windows.WndStockedShelf;
import com.watabou.noosa.Game;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.Collection;

public class Shelf extends CustomTilemap implements WorldAndDropHook {
    public int cell;
    /**
     * Chooses the window opened on interaction and adds 0 (stocked) or 1 (empty) to the frame
     * index.
     */
    public boolean stocked;
    /**
     * items.get(i) is placed with itemsX.get(i) and itemsBoard.get(i); all three lists must keep
     * the same length.
     */
    public ArrayList<Item> items = new ArrayList<>();
    public ArrayList<Integer> itemsX = new ArrayList<>();
    public ArrayList<Integer> itemsBoard = new ArrayList<>();

    /**
     * Leaves texture unset; restoreFromBundle assigns it.
     */
    public Shelf(){
        super();
    }

    public Shelf(int cell, int width, boolean stocked){
        this.cell = cell;
        this.stocked = stocked;
        this.texture = "fpd/png/interactive_props_16.png";
        this.tileW = 1;
        this.tileH = 1;

        int x = cell % width;
        int y = cell / width;

        pos(x, y);

        if (stocked) {
            // Starts at one item and adds another with chance 0.45 each round, up to nine, so
            // exactly one has chance 0.55 and three or more has 0.45 × 0.45 ≈ 0.20.
            int nItems = 1;
            while (nItems < 9 && Random.Float() < 0.45f) {
                nItems++;
            }
            for (int i = 0; i < nItems; i++) {
                Item it = generateRandomShelfItem();
                // A null roll is skipped without adding layout entries, which keeps the lists
                // aligned but can leave fewer than nItems items.
                if (it != null) {
                    items.add(it);
                    // Uses the list size after adding, so the first three items get boards 1, 2,
                    // 0.
                    itemsBoard.add((items.size())%3);
                    // Random.Int(180) gives 0 to 179, so x falls in 20 to 199.
                    itemsX.add(Random.Int(180) + 20);
                }
            }
        }
    }

    public static Item generateRandomShelfItem(){
        // Each of the seven cases is equally likely; cases 2, 3 and 6 pick a class uniformly from
        // a pool, build it through Reflection and return its random() result.
        switch(Random.Int(7)){
            case 0: return Generator.random(Generator.Category.POTION);
            case 1: return Generator.random(Generator.Category.SCROLL);
            case 2: Class<?>[] ts = EquipTrinket.randomPool(); return ((Item) Reflection.newInstance(ts[Random.Int(ts.length)])).random();
            case 3: Class<?>[] wn = new Class<?>[]{Revolver.class, LightSMG.class, HenryRifle.class, HuntingRifle.class, SniperRifle.class, ChapuRifle.class, WeissRifle.class, MivesBeta.class, DoubleDiceGun.class}; return ((Item) Reflection.newInstance(wn[Random.Int(wn.length)])).random();
            case 4: return Generator.random(Generator.Category.FOOD);
            case 5: return Generator.random(Generator.Category.MISSILE);
            case 6: Class<?>[] uc = new Class<?>[]{AquaBrew.class, BlizzardBrew.class, CausticBrew.class, InfernalBrew.class, ShockingBrew.class, UnstableBrew.class, ElixirOfAquaticRejuvenation.class, ElixirOfArcaneArmor.class, ElixirOfDragonsBlood.class, ElixirOfFeatherFall.class, ElixirOfHoneyedHealing.class, ElixirOfIcyTouch.class, ElixirOfMight.class, ElixirOfToxicEssence.class, Alchemize.class, BeaconOfReturning.class, CurseInfusion.class, MagicalInfusion.class, PhaseShift.class, ReclaimTrap.class, Recycle.class, SummonElemental.class, TelekineticGrab.class, UnstableSpell.class, WildEnergy.class, Firebomb.class, FrostBomb.class, SmokeBomb.class, FlashBangBomb.class, ArcaneBomb.class, HolyBomb.class, Noisemaker.class, RegrowthBomb.class, ShrapnelBomb.class, WoollyBomb.class}; return ((Item) Reflection.newInstance(uc[Random.Int(uc.length)])).random();
        }
        return null;
    }

    /**
     * Checks above, left, right, then below, and the first wall found sets offset 0, 2, 4 or 6;
     * with no wall or no level it returns 0. With width 20 and cell 45, the checked cells are 25,
     * 44, 46 and 65.
     */
    private int orientation(){
        if (Dungeon.level == null) return 0;

        int w = Dungeon.level.width();
        int[] map = Dungeon.level.map;

        if (wallAt(map, cell - w)) return 0;
        int left = cell % w;
        // The column checks keep a cell at the row's edge from reading the neighbouring row's end
        // cell as its side.
        if (left > 0 && wallAt(map, cell - 1)) return 2;
        if (left < w - 1 && wallAt(map, cell + 1)) return 4;
        if (wallAt(map, cell + w)) return 6;
        return 0;
    }

    private static boolean wallAt(int[] map, int idx){
        // Indices outside the map count as no wall, so shelves on the top or bottom row don't read
        // past the array.
        if (idx < 0 || idx >= map.length) return false;
        return DungeonTileSheet.wallStitcheable(map[idx]);
    }

    private int frameIndex(){
        // Stocked shelves use even frames 0 to 6 and empty ones the odd frame next to them, for
        // example an empty shelf with a wall to its left gets 2 + 1 = 3.
        return orientation() + (stocked ? 0 : 1);
    }

    public static int frameIndexOf(Shelf s){
        // Static access to the private frame calculation, used by updateVisual.
        return s.frameIndex();
    }

    @Override
    public Tilemap create(){
        // The frame is read from Dungeon.level when the tilemap is built, so it reflects the map
        // as it is at that moment.
        Tilemap v = super.create();
        int[] data = { frameIndex() };
        v.map(data, 1);
        return v;
    }

    @Override
    public final boolean canNaturalRegen(Hero hero) {
        return WorldAndDropHooks.canNaturalRegen(this, hero);
    }

    @Override
    public final int hookPriority() {
        return GameHookDefaults.hookPriority(this);
    }

    @Override
    public final float modifyBuffDuration(Hero hero, Class c, float f) {
        return WorldAndDropHooks.modifyBuffDuration(this, hero, c, f);
    }

    @Override
    public final int modifyHealing(Char c, int i) {
        return WorldAndDropHooks.modifyHealing(this, c, i);
    }

    @Override
    public final boolean onBuffAdd(Char c, Buff buff) {
        return WorldAndDropHooks.onBuffAdd(this, c, buff);
    }

    @Override
    public final boolean onBuffAffect(Char c, Buff buff) {
        return WorldAndDropHooks.onBuffAffect(this, c, buff);
    }

    @Override
    public final boolean onCloverCheck(Hero hero) {
        return WorldAndDropHooks.onCloverCheck(this, hero);
    }

    @Override
    public final void onDewCollected(Hero hero) {
        WorldAndDropHooks.onDewCollected(this, hero);
    }

    @Override
    public final void onHeroAct(Hero hero) {
        WorldAndDropHooks.onHeroAct(this, hero);
    }

    @Override
    public final void onItemThrowLanded(Hero hero, Item item, int i, boolean z) {
        WorldAndDropHooks.onItemThrowLanded(this, hero, item, i, z);
    }

    @Override
    public final void onSpriteResetColor(Char c, CharSprite sprite) {
        WorldAndDropHooks.onSpriteResetColor(this, c, sprite);
    }

    @Override
    public void storeInBundle(Bundle b) {
        super.storeInBundle(b);
        b.put("cell", cell);
        b.put("stocked", stocked);
        // items is saved as a bundlable collection, and the two layout lists are copied into int
        // arrays because the bundle stores those directly.
        b.put("items", items);
        int[] xs = new int[itemsX.size()];
        for (int i=0; i<xs.length; i++) xs[i] = itemsX.get(i);
        b.put("itemsX", xs);
        int[] bs = new int[itemsBoard.size()];
        for (int i=0; i<bs.length; i++) bs[i] = itemsBoard.get(i);
        b.put("itemsBoard", bs);
    }

    @Override
    public void restoreFromBundle(Bundle b){
        super.restoreFromBundle(b);
        cell = b.getInt("cell");
        stocked = b.getBoolean("stocked");
        // Set again here because the no-arg constructor leaves it unset.
        texture = "fpd/png/interactive_props_16.png";
        Collection<Bundlable> cl = b.getCollection("items");
        items = new ArrayList<>();
        // Missing keys leave the matching list empty rather than null.
        if (cl != null) for (Bundlable x : cl) items.add((Item)x);
        itemsX = new ArrayList<>();
        int[] xs = b.getIntArray("itemsX");
        if (xs != null) for (int x : xs) itemsX.add(x);
        itemsBoard = new ArrayList<>();
        int[] bs = b.getIntArray("itemsBoard");
        if (bs != null) for (int x : bs) itemsBoard.add(x);
        // regenerate item layout if the stored positions don't match the items
        if (itemsX.size() != items.size() || itemsBoard.size() != items.size()) {
            itemsX.clear(); itemsBoard.clear();
            for (int i=0; i<items.size(); i++) {
                // Rebuilt rows follow i % 3, giving 0, 1, 2, unlike the constructor's 1, 2, 0.
                itemsBoard.add(i%3);
                itemsX.add(Random.Int(180) + 20);
            }
        }
    }

    /**
     * Runs on the render thread and does nothing while vis is null, that is before the tilemap is
     * built.
     */
    public void updateVisual(){
        Game.runOnRenderThread(new Callback() {
            @Override public void call() {
                if (vis != null) vis.map(new int[]{frameIndexOf(Shelf.this)}, 1);
            }
        });
    }

    @Override
    public boolean onTileInteract(Hero hero, int cell) {
        // Unlike the printer, the hero's own cell and an already open window are not checked here.
        if (cell != this.cell) return false;

        if (Dungeon.level.distance(cell, hero.pos) <= 1) {
            Game.runOnRenderThread(new Callback() {
                @Override
                public void call() {
                    // stocked is read when the callback runs, not when the tap happens.
                    if (stocked)
                        GameScene.show(new WndStockedShelf(Shelf.this));
                    else
                        GameScene.show(new WndShelf());
                }
            });
        } else {
            hero.curAction = new HeroAction.InteractTile(cell);
        }
        return true;
    }
}
