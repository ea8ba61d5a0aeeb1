/*
 * Places a one-cell cauldron station, drawn from frame 1 of the same sheet the anvil uses. It
 * blocks movement only on its own cell. Tapping it from one step away opens the cauldron window on
 * the render thread, and tapping from farther away gives the hero an InteractTile action toward
 * it. The world and drop hook methods all delegate to WorldAndDropHooks, passing this tile along
 * with their own arguments. Persistence saves the cell index and, on load, restores it and resets
 * texture and size.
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
import com.obletra.shatteredpixeldungeon.windows.WndCauldron;
import com.watabou.noosa.Game;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

public class CauldronTile extends CustomTilemap implements SolidProp, WorldAndDropHook {

    {
        texture = "fpd/png/artisan_stations.png";

        tileW = 1;
        tileH = 1;
    }
    /**
     * Flat index of the cauldron's cell within the level. It drives both solidity and which taps
     * this tile handles.
     */
    public int cell;

    public CauldronTile( ) {
        super();
    }

    /**
     * The level width turns the flat index into a grid position. For example, with width 40, pos
     * 85 gives x = 85 % 40 = 5 and y = 85 / 40 = 2.
     */
    public CauldronTile( int pos , int width) {
        this();
        cell = pos;
        pos(pos % width, pos / width);
    }


    @Override
    public Tilemap create() {
        Tilemap vis = super.create();
        // Frame 1 of the station sheet is the cauldron's image; frame 0 is used by AnvilTile.
        vis.map(new int[]{1}, 1);
        // Shifts the sprite 8 units up relative to its grid cell, matching the anvil's offset.
        vis.y -= 8f;
        return vis;
    }

    @Override
    public String name(int tileX, int tileY) {
        return Messages.get(CauldronTile.class, "name");
    }

    @Override
    public String desc(int tileX, int tileY) {
        return Messages.get(CauldronTile.class, "desc");
    }

    @Override
    public boolean solidAt(int cellIndex) {
        return cellIndex == cell;
    }

    @Override
    public boolean onTileInteract(final Hero hero, final int cell){

        // The tap must be on this cell and the hero must not be standing on it; otherwise the
        // method returns false and does not handle it.
        if (cell == this.cell && cell != hero.pos) {
            // If a window is already showing, the tap is reported as handled without opening
            // another one.
            if (GameScene.showingWindow()) return true;  // Prevents double window open on tile interact
            // A distance of 0 or 1 opens WndCauldron through the render thread. Anything farther
            // sets an InteractTile action on the hero for this cell rather than opening anything
            // now.
            if (Dungeon.level.distance( cell, hero.pos ) <= 1) {
                Game.runOnRenderThread(new Callback() {
                    @Override
                    public void call() {
                        GameScene.show(new WndCauldron());
                    }
                });
            } else {
                hero.curAction = new HeroAction.InteractTile(cell);
            }
            // Every tap on this cell ends here as handled, whichever branch ran.
            return true;
        }
        return false;
    }

    @Override
    public final int hookPriority() {
        // The hook priority comes from GameHookDefaults for this instance.
        return GameHookDefaults.getDefaultValue(this);
    }

    /**
     * This and every hook method after it is final and only calls the WorldAndDropHooks method in
     * its body, passing this tile first and returning that method's result where there is one.
     */
    @Override
    public final boolean canNaturalRegen(final Hero hero) {
        return WorldAndDropHooks.allowHeroLevelChange(this, hero);
    }

    @Override
    public final float modifyBuffDuration(final Hero hero,
                                          final Class<? extends Buff> cls,
                                          final float duration ) {
        return WorldAndDropHooks.modifyDropChance(this, hero, cls, duration);
    }

    @Override
    public final int modifyHealing(final Char chr, final int healing) {
        return WorldAndDropHooks.modifyCharRegen(this, chr, healing);
    }

    @Override
    public final boolean onBuffAdd(final Char target, final Buff buff) {
        return WorldAndDropHooks.allowBuffAttach(this, target, buff);
    }

    @Override
    public final boolean onBuffAffect(final Char target, final Buff buff) {
        return WorldAndDropHooks.allowBuffDetach(this, target, buff);
    }

    @Override
    public final boolean onCloverCheck(final Hero hero ) {
        return WorldAndDropHooks.canHeroPickUp(this, hero);
    }

    @Override
    public final void onDewCollected(final Hero hero ) {
        WorldAndDropHooks.onLevelEnter(this, hero);
    }

    @Override
    public final void onHeroAct(final Hero hero ) {
        WorldAndDropHooks.onLevelExit(this, hero);
    }

    @Override
    public final void onItemThrowLanded(final Hero hero,
                                        final Item item,
                                        final int landedCell,
                                        final boolean dropped) {
        WorldAndDropHooks.onItemDrop(this, hero, item, landedCell, dropped);
    }

    @Override
    public final void onSpriteResetColor(final Char chr, final CharSprite sprite) {
        WorldAndDropHooks.onSpriteUpdate(this, chr, sprite);
    }
    // Save/load
    private static final String CAULDRON_CELL_KEY = "cell";

    @Override
    public void storeInBundle( final Bundle bundle ) {
        super.storeInBundle(bundle);
        // Stored after the superclass state under "cell", the same key restoreFromBundle reads.
        bundle.put(CAULDRON_CELL_KEY, cell);
    }

    @Override
    public void restoreFromBundle( final Bundle bundle ) {
        super.restoreFromBundle( bundle );
        cell = bundle.getInt( CAULDRON_CELL_KEY );
        // Texture and tile size are set again after the superclass restore, so a loaded cauldron
        // uses the station sheet at 1x1 whatever that restore left in these fields.
        texture = "fpd/png/artisan_stations.png";
        tileW = 1;
        tileH = 1;
    }

}
