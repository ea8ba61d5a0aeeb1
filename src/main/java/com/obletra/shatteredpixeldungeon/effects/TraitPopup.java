/*
 * Shows a small trait icon above a character sprite that fades in, rises about 5 px and fades out,
 * stacking several icons for the same sprite in slots. show defers to the render thread, and
 * showNow either restarts a matching live popup or adds a new one in the lowest free slot over the
 * fog. After that, update advances time, alpha and position until DURATION runs out. The static
 * ACTIVE list is the shared state: popups join it when created and leave on kill, destroy or a
 * failed attach, so their slots become free again.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.graphics.Pixmap;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.Callback;

import java.util.ArrayList;

public class TraitPopup extends Image {
    private static final float DURATION = 0.90f;
    private static final int ICON_SIZE = 16;

    /**
     * Popups currently counted for dedupe and slot assignment, across all owners; only touched
     * from the render thread via show.
     */
    private static final ArrayList<TraitPopup> ACTIVE = new ArrayList<>();

    private final CharSprite owner;
    private final int iconIdx;
    private int slot;
    private float time;

    private TraitPopup(CharSprite owner, int iconIdx, int slot) {
        // The texture key is resolved before anything else, so the icon frame comes from the
        // cleaned copy when it could be built.
        super(iconTexture());
        frame(TraitsSpriteSheet.getFilm().get(iconIdx));
        this.owner = owner;
        this.iconIdx = iconIdx;
        this.slot = slot;
        time = 0;
        // Starts invisible and is placed at once, so nothing flashes at the origin before the
        // first update sets alpha.
        alpha(0);
        place();
    }

    private static Object iconTexture() {
        // The cleaned sheet is built once and then reused by key for every later popup.
        if (TextureCache.contains("trait_popup_icons")) return "trait_popup_icons";
        SmartTexture src = TextureCache.get("fpd/png/traits.png");
        // With no readable source bitmap, the raw sheet is used as is, uncleaned.
        if (src == null || src.bitmap == null) return "fpd/png/traits.png";

        Pixmap srcPx = src.bitmap;
        int w = srcPx.getWidth();
        int h = srcPx.getHeight();
        SmartTexture dst = TextureCache.create("trait_popup_icons", w, h);
        dst.filter(Texture.NEAREST, Texture.NEAREST);
        Pixmap dstBitmap = dst.bitmap;
        // Blending None makes drawPixel copy each source value verbatim, alpha included, instead
        // of compositing it over the empty target.
        dstBitmap.setBlending(Pixmap.Blending.None);
        for (int y=0; y < h; y++)
            for (int x=0; x < w; x++)
                dstBitmap.drawPixel(x, y, srcPx.getPixel(x, y));

        // Only whole 16x16 cells are processed; on a 40 px wide sheet tx takes 0 and 16, and the
        // last 8 columns are left as copied.
        for (int ty=0; ty + ICON_SIZE <= h; ty += ICON_SIZE) {
            for (int tx=0; tx + ICON_SIZE <= w; tx += ICON_SIZE) {
                floodCornerBackground(srcPx, dstBitmap, tx, ty);
            }
        }
        return "trait_popup_icons";
    }

    // clears the background of one icon cell, flooding inward from its border
    private static void floodCornerBackground(Pixmap source, Pixmap pixels, int originX, int originY) {
        final int size = ICON_SIZE;
        int cells = size * size;
        // Sized for the worst case: 64 border seeds (4 per index, with corners pushed twice) plus
        // up to 4 pushes for each of the 256 cells, since a cell expands at most once, giving
        // (256+16)*4 = 1088.
        int[] queue = new int[(cells + size) * 4];
        boolean[] seen = new boolean[cells];
        int tail = 0;
        for (int i=0; i < size; i++) {
            queue[tail++] = i;
            queue[tail++] = (size - 1) * size + i;
            queue[tail++] = i * size;
            queue[tail++] = i * size + size - 1;
        }

        while (tail > 0) {
            int i = queue[--tail];
            // Duplicates, such as the double-seeded corners, are skipped here, so each cell is
            // tested and expanded only once.
            if (seen[i]) continue;
            seen[i] = true;

            int x = i % size;
            int y = i / size;
            // The test reads the untouched source, so writes into the copy never change which
            // pixels count as background; only pixels equal to 255 that connect to the border are
            // cleared.
            if (source.getPixel(originX + x, originY + y) != 255) continue;

            pixels.drawPixel(originX + x, originY + y, 0);
            if (x > 0) queue[tail++] = i - 1;
            if (x < size - 1) queue[tail++] = i + 1;
            if (y > 0) queue[tail++] = i - size;
            if (y < size - 1) queue[tail++] = i + size;
        }
    }

    private void place() {
        float t = 1 - progress();
        // badgeLift eases out from 0 to 1; at time 0.45 progress is 0.5, t is 0.5 and lift is
        // 0.75, so the icon sits 3.75 px higher.
        float badgeLift = 1 - t * t;
        float left = owner.bodyX() + (owner.bodyWidth() - width)/2f;
        // Each slot stacks one icon height plus 1 px higher, so slot 2 sits 34 px above slot 0.
        float top = owner.bodyY() - height - 2 - slot * (ICON_SIZE + 1) - badgeLift * 5;
        x = Math.round(left);
        y = Math.round(top);
    }

    private float progress() {
        return Math.min(1, time / DURATION);
    }

    public static void show(CharSprite owner, int iconIdx) {
        // Null owners and negative indices are dropped here; showDirect skips these checks and
        // runs on the caller's thread, so its callers must pass a non-null owner.
        if (owner == null || iconIdx < 0) return;
        Game.runOnRenderThread(new Callback() {
            @Override
            public void call() {
                showDirect(owner, iconIdx);
            }
        });
    }

    public static void showDirect(CharSprite owner, int iconIdx) {
        showNow(owner, iconIdx);
    }

    private static void showNow(CharSprite owner, int iconIdx) {
        if (owner.parent == null || !owner.visible) return;

        // The same icon on the same sprite only restarts its timer, so repeated triggers never
        // stack duplicates.
        for (TraitPopup popup : ACTIVE) {
            if (popup.owner == owner && popup.iconIdx == iconIdx && popup.alive && popup.parent != null) {
                popup.time = 0;
                return;
            }
        }

        int slot = 0;
        boolean changed = true;
        // The scan restarts after each bump because ACTIVE is unordered; with slots 1 and 0 taken
        // in that order, the first pass moves to 1 and the second to 2.
        while (changed) {
            changed = false;
            for (TraitPopup other : ACTIVE) {
                if (other.owner == owner && other.slot == slot && other.alive) {
                    slot++;
                    changed = true;
                    break;
                }
            }
        }

        TraitPopup popup = new TraitPopup(owner, iconIdx, slot);
        ACTIVE.add(popup);
        GameScene.addOverFogVisual(popup);
        // If the scene did not attach the popup, it is dropped from ACTIVE at once so it cannot
        // hold a slot.
        if (popup.parent == null) ACTIVE.remove(popup);
    }

    @Override
    public void destroy() {
        super.destroy();
        ACTIVE.remove(this);
    }

    @Override
    public void kill() {
        super.kill();
        ACTIVE.remove(this);
    }

    @Override
    public void update() {
        super.update();
        // A sprite removed from the scene takes its popups with it.
        if (owner.parent == null) {
            killAndErase();
            return;
        }

        time += Game.elapsed;
        if (time >= DURATION) {
            killAndErase();
            return;
        }

        float t;
        // Fades in over 0.08 s and out over the final 0.35 s; at time 0.04 alpha is 0.5, and at
        // 0.725 it is (0.9-0.725)/0.35 = 0.5.
        if (time < 0.08f) {
            t = time / 0.08f;
        } else if (time > DURATION - 0.35f) {
            t = (DURATION - time) / 0.35f;
        } else {
            t = 1;
        }

        alpha(Math.max(0, Math.min(1, t)));
        visible = owner.visible;
        place();
    }
}
