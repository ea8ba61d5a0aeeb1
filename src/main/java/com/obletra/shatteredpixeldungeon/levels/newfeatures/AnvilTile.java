/*
 * Places a one-cell anvil station on the level map. It draws a single tile from the shared station
 * sheet and makes its own cell solid. When the hero taps the tile from an adjacent cell it opens
 * the anvil window; from farther away it gives the hero an action to reach it. Each world and drop
 * hook method forwards its call to WorldAndDropHooks with this tile as the first argument. Saving
 * stores the cell index, and restoring reads it back and sets the texture and size again.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import hooks.GameHookDefaults;
import hooks.WorldAndDropHooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.windows.WndAnvil;
import com.watabou.noosa.Game;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

public class AnvilTile extends CustomTilemap implements SolidProp, WorldAndDropHook {

    {
        texture = "fpd/png/artisan_stations.png";

        tileW = 1;
        tileH = 1;
    }
    /**
     * Flat level index of the anvil's cell. It is the one cell that solidAt reports as solid and
     * the one cell that onTileInteract responds to.
     */
    public int cell;

    public AnvilTile( ) {
        super();
    }

    /**
     * Splits the flat index into tile coordinates using the level width. For example, with width
     * 32, pos 70 gives x = 70 % 32 = 6 and y = 70 / 32 = 2.
     */
    public AnvilTile( int pos , int width) {
        this();
        cell = pos;
        pos(pos % width, pos / width);
    }

	@Override
    public Tilemap create() {
        Tilemap vis = super.create();
        // Maps the single 1x1 tile to frame 0 of the station sheet; CauldronTile uses frame 1 of
        // the same sheet.
        vis.map(new int[]{0}, 1);
        // Moves the drawn tile 8 units up from its grid position, so the sprite sits higher than
        // the cell it occupies.
        vis.y -= 8;
        return vis;
    }

    @Override
    public String name(int tileX, int tileY) {
        return Messages.get(AnvilTile.class, "name");
    }

    @Override
    public String desc(int tileX, int tileY) {
        return Messages.get(AnvilTile.class, "desc");
    }

    @Override
    public boolean solidAt(int cellIndex) {
        return cellIndex == cell;
    }

    @Override
    public boolean onTileInteract(Hero hero, int cell){
        // Taps on any other cell, and taps while the hero stands on this cell, return false and
        // are left unhandled here.
        if (cell == this.cell && cell != hero.pos) {
            // Returning true here still consumes the tap, so no second handler acts on it while a
            // window is open.
            if (GameScene.showingWindow()) return true;  // Prevents double window open on tile interact
            // At distance 0 or 1 the window is shown through the render thread. At any greater
            // distance the hero is instead given an InteractTile action for this cell, and nothing
            // opens yet.
            if (Dungeon.level.distance(cell, hero.pos) <= 1) {
                Game.runOnRenderThread(new Callback() {
                    @Override
                    public void call() {
                        GameScene.show(new WndAnvil());
                    }
                });
            } else {
                hero.curAction = new HeroAction.InteractTile(cell);
            }
            return true;
        }
        return false;
    }

    // WorldAndDropHook methods
    @Override
    public final int hookPriority() {
        // The priority is looked up from GameHookDefaults for this instance, not hard-coded.
        return GameHookDefaults.getDefaultValue(this);
    }

    /**
     * Each hook method from here down is final and passes its arguments, with this tile first, to
     * the WorldAndDropHooks method called in its body, returning that method's result where there
     * is one.
     */
    @Override
    public final boolean canNaturalRegen(Hero hero) {
        return WorldAndDropHooks.allowHeroLevelChange(this, hero);
    }

    @Override
    public final float modifyBuffDuration(Hero hero,
                                          Class<? extends Buff> cls,
                                          float duration) {
        return WorldAndDropHooks.modifyDropChance(this, hero, cls, duration);
    }

    @Override
    public final int modifyHealing(Char chr, int healing) {
        return WorldAndDropHooks.modifyCharRegen(this, chr, healing);
    }

    @Override
    public final boolean onBuffAdd(Char target, Buff buff) {
        return WorldAndDropHooks.allowBuffAttach(this, target, buff);
    }

    @Override
    public final boolean onBuffAffect(Char target, Buff buff) {
        return WorldAndDropHooks.allowBuffDetach(this, target, buff);
    }

    @Override
    public final boolean onCloverCheck(Hero hero) {
        return WorldAndDropHooks.canHeroPickUp(this, hero);
    }

    @Override
    public final void onDewCollected(Hero hero) {
        WorldAndDropHooks.onLevelEnter(this, hero);
    }

    @Override
    public final void onHeroAct(Hero hero) {
        WorldAndDropHooks.onLevelExit(this, hero);
    }

    @Override
    public final void onItemThrowLanded(Hero hero,
                                        Item item,
                                        int landedCell,
                                        boolean dropped) {
        WorldAndDropHooks.onItemDrop(this, hero, item, landedCell, dropped);
    }

    @Override
    public final void onSpriteResetColor(Char chr, CharSprite sprite) {
        WorldAndDropHooks.onSpriteUpdate(this, chr, sprite);
    }
    // Save/load
    private static final String ANVIL_CELL_KEY = "cell";

    @Override
    public void storeInBundle( final Bundle bundle ) {
        super.storeInBundle(bundle);
        // Writes the cell after the superclass state, under the key "cell", which
        // restoreFromBundle reads back.
        bundle.put(ANVIL_CELL_KEY, cell);
    }

    @Override
    public void restoreFromBundle( final Bundle bundle ) {
        super.restoreFromBundle( bundle );
        cell = bundle.getInt(ANVIL_CELL_KEY);
        // The instance initializer set these at construction. They are assigned again after the
        // superclass restore runs, so a loaded anvil keeps this sheet and a 1x1 size whatever that
        // restore left in the fields.
        texture = "fpd/png/artisan_stations.png";
        tileW = 1;
        tileH = 1;
    }

}
