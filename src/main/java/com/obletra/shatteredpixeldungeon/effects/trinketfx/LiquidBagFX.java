/*
 * Plays the Liquid Bag effect from the hero's backpack toward an adjacent cell and regrows grass
 * on the given cells. Each visible cell that has a raised tile gets two clips: one reveals the
 * grass bottom-up and one flashes its top rows. The map update for that cell is held back until
 * its grass is fully grown or the effect finishes. Every other cell is updated at once. The four
 * arrays are parallel, indexed by position in the cell list.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTerrainTilemap;
import com.watabou.noosa.Image;

import java.util.List;

public class LiquidBagFX extends RasterFX {

    private int[] cells = new int[0];
    private boolean[] pending = new boolean[0];
    private SpriteClip[] grass = new SpriteClip[0];
    private SpriteClip[] tips = new SpriteClip[0];

    private LiquidBagFX() {
        super(new LiquidBagRaster());
    }

    public static boolean canShow(Hero hero) {
        // Cell visibility is checked separately in show.
        return hero != null && hero.sprite != null && hero.sprite.parent != null && Dungeon.level != null;
    }

    public static void show(Hero hero, int adjacent, List<Integer> cells) {
        // Even when nothing is shown, every cell is updated so the map still changes.
        if (!canShow(hero) || !Dungeon.level.heroFOV[adjacent]) {
            for (Integer c : cells) GameScene.updateMap(c);
            return;
        }
        CharSprite sprite = hero.sprite;
        // Turning first makes the flip read below match the direction of the adjacent cell.
        sprite.turnTo(hero.pos, adjacent);
        int w = SpriteClip.frameWidth(sprite);
        int spriteX = Math.round(sprite.x);
        int spriteY = Math.round(sprite.y);
        // The backpack point mirrors with the flip: with w 12 it is spriteX + 0 when flipped and
        // spriteX + 11 otherwise.
        int backpackX = sprite.flipHorizontal ? spriteX + w - 12 : spriteX + 11;
        int backpackY = spriteY + 5;
        int levelWidth = Dungeon.level.width();
        LiquidBagFX fx = new LiquidBagFX();
        ((LiquidBagRaster) fx.raster).reset(backpackX, backpackY,
                adjacent % levelWidth * 16 + 8, adjacent / levelWidth * 16 + 8);
        int n = cells.size();
        fx.cells = new int[n];
        fx.pending = new boolean[n];
        fx.grass = new SpriteClip[n];
        fx.tips = new SpriteClip[n];
        for (int i = 0; i < n; i++) {
            int c = cells.get(i);
            fx.cells[i] = c;
            Image raised = Dungeon.level.heroFOV[c]
                    ? DungeonTerrainTilemap.raisedTile(c, 15)
                    : null;
            // A cell the hero cannot see, or one with no raised tile, gets its update now and no
            // clips.
            if (raised == null) {
                GameScene.updateMap(c);
                continue;
            }
            raised.x = (c % levelWidth) * 16;
            raised.y = (c / levelWidth) * 16;
            fx.pending[i] = true;
            fx.grass[i] = new SpriteClip(raised);
            fx.grass[i].needsParent = false;
            fx.tips[i] = new SpriteClip(raised);
            fx.tips[i].needsParent = false;
            // The tips clip is tinted and half-transparent so its flash stands out against the
            // grass clip drawn from the same image.
            fx.tips[i].tint(0xC8FFB0, 1f);
            fx.tips[i].alpha(0.7f);
            GameScene.floorEffect(fx.grass[i]);
            GameScene.floorEffect(fx.tips[i]);
        }
        fx.start();
    }

    @Override
    public double extraDuration() {
        // Adds grassStart for index 1 (or index 0 when there is at most one cell) plus 0.23 s.
        return LiquidBagRaster.grassStart(cells.length <= 1 ? 0 : 1) + 0.23;
    }

    @Override
    public void onFinish() {
        for (int i = 0; i < cells.length; i++) {
            // Any cell whose grass never reached full height still gets its map update here, so no
            // cell is left unrefreshed.
            if (pending[i]) {
                pending[i] = false;
                GameScene.updateMap(cells[i]);
            }
            if (grass[i] != null) grass[i].killAndErase();
            if (tips[i] != null) tips[i].killAndErase();
        }
    }

    @Override
    public void onTime(float time) {
        for (int i = 0; i < cells.length; i++) {
            if (grass[i] == null) continue;
            // Each cell's growth is timed from its own start, given by grassStart(i).
            int rows = LiquidBagRaster.grassRows(time - LiquidBagRaster.grassStart(i));
            // At 16 rows the real tile is updated, and because pending is now false the grass clip
            // is hidden just below.
            if (pending[i] && rows >= 16) {
                pending[i] = false;
                GameScene.updateMap(cells[i]);
            }
            if (pending[i] && rows > 0) {
                // Shows only the bottom rows of the tile, so the grass appears to grow up from the
                // floor.
                grass[i].sync(16 - rows, 16, 0, 16);
            } else {
                grass[i].visible = false;
            }
            if (LiquidBagRaster.grassTipFlash(time - LiquidBagRaster.grassStart(i))) {
                // The flash covers the top 5 rows of the tile.
                tips[i].sync(0, 5, 0, 16);
                tips[i].alpha(0.7f);
            } else {
                tips[i].visible = false;
            }
        }
    }
}
