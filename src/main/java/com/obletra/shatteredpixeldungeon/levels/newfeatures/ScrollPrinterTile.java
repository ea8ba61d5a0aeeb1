/*
 * A one-tile prop that blocks its own cell and opens the scroll printer window when the hero uses
 * it from next to it. Its 16x16 texture is painted in code and cached in TextureCache under
 * TEXTURE. create registers that texture before building the tilemap. Every hook method passes
 * this object and its arguments on to WorldAndDropHooks. Only cell is saved to the bundle;
 * restoring it also resets the texture key and the 1x1 size.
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
import com.obletra.shatteredpixeldungeon.windows.WndScrollPrinter;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;

public class ScrollPrinterTile extends CustomTilemap implements SolidProp, WorldAndDropHook {
    /**
     * Index of the prop in the level's flattened map, which solidAt and onTileInteract compare
     * against.
     */
    public int cell;
    private static final String TEXTURE = "ScrollPrinter_station_v2";

    public static Image createIcon() {
        // Returns null while Gdx.audio is null, so callers must handle a missing icon.
        if (Gdx.audio == null) return null;
        ensureTextureRegistered();
        return new Image(TextureCache.get(TEXTURE));
    }

    private static void ensureTextureRegistered() {
        // The texture is built once and cached under TEXTURE. Later calls return at once, and
        // nothing is built while Gdx.audio is null.
        if (Gdx.audio == null || TextureCache.contains(TEXTURE)) return;

        // The texture is 16x16 and registered under TEXTURE; NEAREST filtering keeps pixel edges
        // hard when the image is scaled.
        SmartTexture tx = TextureCache.create(TEXTURE, 16, 16);
        tx.filter(Texture.NEAREST, Texture.NEAREST);
        Pixmap pm = tx.bitmap;
        // With blending off, each fill replaces the pixels under it instead of mixing with them,
        // so later rectangles fully cover earlier ones and the drawing order decides the result.
        pm.setBlending(Pixmap.Blending.None);

        // clear, then paint the 16x16 printer sprite rectangle by rectangle
        pm.setColor(0);
        pm.fill();

        pm.setColor(336665292);
        pm.fillRectangle(1, 14, 14, 2);

        pm.setColor(1026237183);
        pm.fillRectangle(1, 11, 14, 4);

        pm.setColor(1547842559);
        pm.fillRectangle(2, 11, 12, 2);

        pm.setColor(-1939130113);
        pm.fillRectangle(2, 3, 2, 8);
        pm.fillRectangle(12, 3, 2, 8);

        pm.setColor(-726701313);
        pm.fillRectangle(2, 3, 1, 7);
        pm.fillRectangle(12, 3, 1, 7);

        pm.setColor(-1636089089);
        pm.fillRectangle(1, 2, 14, 2);

        pm.setColor(-204108289);
        pm.fillRectangle(5, 0, 6, 1);
        pm.fillRectangle(7, 1, 2, 4);

        pm.setColor(589771775);
        pm.fillRectangle(4, 5, 8, 4);

        pm.setColor(951974143);
        pm.fillRectangle(5, 6, 6, 1);

        pm.setColor(-1198171905);
        pm.fillRectangle(4, 8, 8, 1);

        pm.setColor(-489044481);
        pm.fillRectangle(4, 9, 8, 5);

        pm.setColor(-84480769);
        pm.fillRectangle(5, 9, 6, 4);

        pm.setColor(-1030863105);
        pm.fillRectangle(3, 13, 10, 1);

        pm.drawPixel(6, 10, 42256383);
        pm.drawPixel(7, 10, 42256383);
        pm.drawPixel(9, 10, -646510849);
        pm.drawPixel(6, 11, 1685359615);
        pm.drawPixel(8, 11, 42256383);
        pm.drawPixel(9, 11, 1685359615);

        // Hands the painted pixmap back to the texture once every rectangle and pixel is in place.
        tx.bitmap(pm);
    }

    /**
     * Sets only the texture key and the 1x1 size; cell stays 0 until the other constructor or
     * restoreFromBundle sets it.
     */
    public ScrollPrinterTile() {
        texture = TEXTURE;
        tileW = tileH = 1;
    }

    public ScrollPrinterTile(int cell, int width) {
        this();
        this.cell = cell;
        // Splits the flat index into column and row, for example width 32 and cell 70 give x = 6
        // and y = 2.
        int x = cell % width, y = cell / width;
        pos(x, y);
    }

    @Override
    public Tilemap create() {
        // The texture must exist in the cache before super.create looks up the key, or the tilemap
        // would have no image.
        ensureTextureRegistered();
        texture = TEXTURE;

        Tilemap v = super.create();
        // A one-entry map showing frame 0, the whole 16x16 texture.
        int[] data = {0};
        v.map(data, 1);

        // Shifts the drawn tile 4 units along y from its grid position.
        v.y -= 4;

        return v;
    }

    @Override
    public String name(int tileX, int tileY) {
        return Messages.get(ScrollPrinterTile.class, "name");
    }

    @Override
    public String desc(int tileX, int tileY) {
        return Messages.get(ScrollPrinterTile.class, "desc");
    }

    @Override
    public boolean solidAt(int i) {
        // Only the prop's own cell counts as solid.
        return i == cell;
    }

    @Override
    public final boolean canNaturalRegen(Hero hero) {
        // Each hook override below is final and sends this object, plus its arguments, to the
        // matching WorldAndDropHooks method.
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
    public boolean onTileInteract(Hero hero, int cell) {
        // Returns false for any other cell and when the hero is standing on the prop's cell.
        if (cell != this.cell || cell == hero.pos) return false;
        // While a window is open, the tap counts as handled and no second printer window opens.
        if (GameScene.showingWindow()) return true;

        // Within distance 1 the click plays and the window opens on the render thread; farther
        // away the hero's current action becomes an InteractTile for this cell.
        if (Dungeon.level.distance(cell, hero.pos) <= 1) {
            Sample.INSTANCE.play("sounds/click.mp3");
            Game.runOnRenderThread(new Callback() {
                @Override public void call() { GameScene.show(new WndScrollPrinter()); }
            });
        } else {
            hero.curAction = new HeroAction.InteractTile(cell);
        }
        return true;
    }

    @Override
    public void storeInBundle(Bundle b) {
        super.storeInBundle(b);
        b.put("cell", cell);
    }

    @Override
    public void restoreFromBundle(Bundle b) {
        super.restoreFromBundle(b);
        // Reads the same "cell" key that storeInBundle writes.
        cell = b.getInt("cell");

        // Re-applies the texture key and size after loading, as the no-arg constructor does.
        texture = TEXTURE;
        tileW = tileH = 1;
    }
}
