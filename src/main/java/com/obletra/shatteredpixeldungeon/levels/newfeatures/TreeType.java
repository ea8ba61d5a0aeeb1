/*
 * Enumerates harvestable plants, each carrying a message key, sprite-sheet column, rows for its
 * fruited and harvested frames, footprint, fruit item class, fruit drop count and maximum HP.
 * Frame indices are row*8 + col, so the sheet is read as eight columns wide. createFruit builds a
 * new fruit item by reflection, and title falls back to the raw key when no Gdx.app exists.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Apple;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Banana;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Cherry;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Grape;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Lemon;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Orange;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Peach;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Pineapple;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Strawberry;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Watermelon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Reflection;

import com.badlogic.gdx.Gdx;

public enum TreeType {

    /**
     * Argument order is key, col, fruitedRow, harvestedRow, width, height, fruit class,
     * fruitCount, maxHp, so PEACH_TREE is column 0 with fruited row 2 and harvested row 3, while
     * WATERMELON_TREE is two tiles wide.
     */
    WATERMELON_TREE("watermelon_tree", 0,0, 1,2, 1, Watermelon.class ,2,35),
            CHERRY_TREE("cherry_tree", 1,0, 1,1, 1, Cherry.class 	    ,3,20),
            APPLE_TREE("apple_tree", 2,0, 1,2, 1,     Apple.class     ,3,35),
            BANANA_TREE("banana_tree", 3,0, 1,1, 1,  Banana.class    ,3,20),
            STRAWBERRY_BUSH("strawberry_bush", 4,0, 1,1, 1, Strawberry.class,3,15),
            GRAPE_VINE("grape_vine", 5,0, 1,2, 1,    Grape.class     ,4,30),
            ORANGE_TREE("orange_tree", 6,0, 1,2, 1,  Orange.class ,3,35),
            LEMON_TREE("lemon_tree", 7,0, 1,2, 1,     Lemon.class     ,3,35),
            PEACH_TREE("peach_tree", 0,2, 3,1, 1,   Peach.class, 3,25),
            PINEAPPLE_PLANT("pineapple_plant", 1,2, 3,2, 1, Pineapple.class,2,25);

    public final String   key;
    public final Class<? extends Item> fruitClass;
    public final int      col;
    public final int      fruitedRow;   // 果实状态行
    public final int      harvestedRow; // 收获后状态行
    public final int      width;        // 占地宽度（格）
    public final int      height;       // 占地高度（格）
    public final int      fruitCount;   // 每次采摘掉落数量
    public final int      maxHp;        // 最大生命值

    TreeType(String key, int col,
             int fruitedRow, int harvestedRow, int width, int height,
             Class<? extends Item> fruitClass, int fruitCount, int maxHp) {
        this.key          = key;
        this.col          = col;
        this.fruitedRow   = fruitedRow;
        this.harvestedRow = harvestedRow;
        this.width        = width;
        this.height       = height;
        this.fruitClass   = fruitClass;
        this.fruitCount   = fruitCount;
        this.maxHp        = maxHp;
    }

    /**
     * Each call builds a fresh item; null only when fruitClass is null.
     */
    public Item createFruit() {
        return fruitClass != null ? Reflection.newInstance(fruitClass) : null;
    }

    // 果实的精灵编号
    public int fruitSprite() {
        // APPLE_TREE has no case of its own and takes the default 16.
        switch (this) {
            case WATERMELON_TREE: return 19;
            case CHERRY_TREE: return 23;
            case BANANA_TREE: return 17;
            case STRAWBERRY_BUSH: return 18;
            case GRAPE_VINE: return 20;
            case ORANGE_TREE: return 21;
            case LEMON_TREE: return 22;
            case PEACH_TREE: return 24;
            case PINEAPPLE_PLANT: return 25;
            default: return 16;
        }
    }


    public int fruitedFrame() {
        // GRAPE_VINE (col 5, fruited row 0, harvested row 1) gives frames 5 and 13; PEACH_TREE
        // gives 16 and 24.
        return fruitedRow * 8 + col;
    }

    public int harvestedFrame() {
        return harvestedRow * 8 + col;
    }

    // 格子显示名称
    public String title() {
        // With no Gdx.app, the raw key is returned instead of a Messages lookup.
        return Gdx.app == null
                ? key : Messages.get(TreeType.class, key);
    }
}
