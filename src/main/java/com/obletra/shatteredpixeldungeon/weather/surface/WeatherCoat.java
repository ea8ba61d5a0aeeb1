package com.obletra.shatteredpixeldungeon.weather.surface;

import com.badlogic.gdx.graphics.Pixmap;

import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.Visual;

import java.util.Arrays;
import java.util.HashMap;

import text.IndexedKeys;
import Easing2.Interpolation;

/**
 * Produces the weather overlays drawn on top of a surface asset, generating them from the asset's
 * own pixels so no hand-drawn variant is required:
 * <ul>
 *   <li><b>snow</b> &mdash; three layers of progressively deeper snow sitting on the exposed tops
 *       of the art,</li>
 *   <li><b>wetShade</b> &mdash; a tinted shade over the whole surface as it gets rained upon,</li>
 *   <li><b>wetSheen</b> &mdash; semi-random glints scattered over the exposed tops of a wet
 *       surface.</li>
 * </ul>
 *
 * The snow layers cross-fade as {@link WeatherManager#snowCover()} grows, and the wet coats fade in
 * with {@link WeatherManager#wetness()}, so the transition is continuous instead of a few hard steps.
 */
public class WeatherCoat {

    /**
     * This cache is shared by every coat and is locked in texture(). Coats with the same asset and
     * frame size reuse the same generated textures.
     */
    private static final HashMap<String, SmartTexture> cache = new HashMap<>();

    private final Object asset;
    private final int frameW, frameH;

    private Tilemap[] snow = new Tilemap[3];
    private Tilemap wetShade;
    private Tilemap wetSheen;

    /**
     * Holds the last map given to each layer, so an unchanged map is not handed over again every
     * frame.
     */
    private final HashMap<Tilemap, int[]> lastFrames = new HashMap<>();

    public WeatherCoat(Object asset, int frameW, int frameH) {
        this.asset = asset;
        this.frameW = frameW;
        this.frameH = frameH;
    }

    private void drawSnow(int level, Visual src, int[] map, int cols, float am) {
        Tilemap snowMap = snowLayer(level);
        if (snowMap == null) return;
        sync(snowMap, src, map, cols);
        snowMap.am = src.am * am;
        Blending.setNormalMode();
        snowMap.draw();
    }

    /**
     * Paints one of the snow layers.
     *
     * Every frame of the source is scanned for its topmost solid pixels. A cap of snow is laid on such
     * a pixel only where both neighbouring columns also have an exposed top within a few pixels, so
     * steep slopes stay bare. Higher variants draw deeper caps, and occasionally add a tuft one pixel
     * above perfectly flat tops.
     */
    private void genSnow(Pixmap src, Pixmap dst, int w, int h, int variant) {
        int deep = variant + 1;
        // Only whole frames are scanned. A partial strip at the right or bottom edge stays
        // transparent.
        for (int y0 = 0; y0 + frameH <= h; y0 += frameH) {
            for (int x0 = 0; x0 + frameW <= w; x0 += frameW) {
                for (int lx = 0; lx < frameW; lx++) {
                    for (int ly = 0; ly < frameH; ly++) {
                        // Only the topmost solid pixel of a run can carry snow.
                        if (!solid(src, x0, y0, lx, ly)) continue;
                        if (solid(src, x0, y0, lx, ly - 1)) continue;

                        // surfaceNear only looks inside the frame, so the first and last column of
                        // every frame find no neighbouring top and never get snow.
                        int lS = surfaceNear(src, x0, y0, lx - 1, ly);

                        int rS = surfaceNear(src, x0, y0, lx + 1, ly);

                        if (lS < 0 || rS < 0) continue;              // a neighbour with no exposed
                                                                     // face: no clean cap to follow.

                        int slope = Math.max(Math.abs(lS - ly), Math.abs(rS - ly));
                        if (slope >= 3) continue;                    // It's a slope, not a rooftop.

                        int len = deep - slope;
                        // lx / 2 makes pairs of adjacent columns share one roll, so a shortened
                        // cap steps down two pixels wide instead of in single jagged pixels.
                        if (hash(x0 + lx / 2, y0, 13 + variant) < .3f) len--;
                        if (len <= 0) {
                            // Nearly level tops still get a single pixel on the deeper layers.
                            if (slope > 1 || variant <= 0) continue;
                            len = 1;
                        }

                        for (int py = 0; py < len; py++) {
                            int y = ly + py;
                            if (!solid(src, x0, y0, lx, y)) break;   // never paint below the art.
                            // The top pixel is brightest and the bottom one is softer and
                            // translucent. A one-pixel cap uses the top colour.
                            int c = py == 0 ? 0xF6FAFFFF
                                    : py == len - 1 ? 0xC8D6E8C8
                                    : 0xE2ECF8FF;
                            dst.drawPixel(x0 + lx, y0 + y, c);
                        }

                        // A tuft one pixel above a flat top.
                        if (variant >= 1 && slope == 0 && ly > 0) {
                            int wx = x0 + lx, wy = y0 + ly;
                            float r = hash(wx, wy, 21);
                            // Variant 1 tufts about a quarter of flat tops, and variant 2 about
                            // half.
                            if (r < variant * .25f) {
                                dst.drawPixel(wx, wy - 1, 0xF6FAFFE6);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Shade mask for the wet tint &mdash; the tint itself is applied when drawing. */
    private void genWetShade(Pixmap src, Pixmap dst, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = src.getPixel(x, y) & 0xff;
                if (a <= 40) continue;
                // Alpha is the low byte, so this is white with the source's alpha. The colour
                // comes from rm/gm/bm when drawing.
                dst.drawPixel(x, y, 0xffffff00 | a);   // white, taking the source's alpha
            }
        }
    }

    /**
     * Scattered glints on the exposed tops of a wet surface; brighter source pixels glint more often.
     */
    private void genWetSheen(Pixmap src, Pixmap dst, int w, int h) {
        for (int y0 = 0; y0 + frameH <= h; y0 += frameH) {
            for (int x0 = 0; x0 + frameW <= w; x0 += frameW) {
                for (int ly = 0; ly < frameH; ly++) {
                    for (int lx = 0; lx < frameW; lx++) {
                        if (!solid(src, x0, y0, lx, ly)) continue;
                        if (solid(src, x0, y0, lx, ly - 1)) continue;
                        int x = x0 + lx, y = y0 + ly;
                        float luma = luma(src.getPixel(x, y));
                        // The glint chance is the threshold itself, from 55% on a black pixel up
                        // to 95% on a white one.
                        if (hash(x, y, 5) < luma * .40f + .55f)
                            dst.drawPixel(x, y, 0xCFE6FFC0);
                    }
                }
            }
        }
    }

    /** Deterministic ~0..1 hash so a given surface texel always sparkles the same way. */
    private static float hash(int x, int y, int seed) {
        // The multiplications wrap on overflow. This is part of the mixing and stays
        // deterministic.
        int n = x * 374761393 + y * 668265263 + seed * 1274126177;
        n = (n ^ (n >>> 13)) * 1274126177;
        // The low 16 bits divided by 65535 give 0..1, with both ends included.
        return ((n ^ (n >>> 16)) & 0xffff) / 65535f;
    }

    /** Perceptual luma of an RGBA pixel, 0..1. */
    private static float luma(int rgba) {
        // >>> 24 needs no mask because the unsigned shift leaves only the top byte. The weights
        // sum to 1, which keeps the result in 0..1.
        int r = rgba >>> 24, g = (rgba >>> 16) & 0xff, b = (rgba >>> 8) & 0xff;
        return (r * .30f + g * .59f + b * .11f) / 255f;
    }

    private Tilemap snowLayer(int level) {
        if (snow[level] == null) {
            SmartTexture tex = texture(IndexedKeys.key(level, "snow"));
            if (tex == null) return null;
            // A null texture leaves the slot empty, so the next draw tries again.
            snow[level] = new LitTilemap(tex, new TextureFilm(tex, frameW, frameH));
        }
        return snow[level];
    }

    /**
     * Coordinates outside the frame count as empty. A frame's top row therefore always reads as
     * exposed, and neighbouring frames never leak in.
     */
    private boolean solid(Pixmap b, int baseX, int baseY, int lx, int ly) {
        return lx >= 0 && ly >= 0 && lx < frameW && ly < frameH
                && (b.getPixel(baseX + lx, baseY + ly) & 0xff) > 40;
    }

    /**
     * The y of the exposed top nearest {@code ly} (within three pixels) in column {@code lx} of a
     * frame, or -1 if there is none.
     */
    private int surfaceNear(Pixmap b, int baseX, int baseY, int lx, int ly) {
        // The search goes nearest first, and above before below at equal distance, so the higher
        // of two equally near tops wins.
        final int[] off = {0, -1, 1, -2, 2, -3, 3};
        for (int d = 0; d < off.length; d++) {
            int y = ly + off[d];
            if (solid(b, baseX, baseY, lx, y) && !solid(b, baseX, baseY, lx, y - 1)) return y;
        }
        return -1;
    }

    private void sync(Tilemap t, Visual src, int[] map, int cols) {
        t.x = src.x;
        t.y = src.y;
        t.scale.set(src.scale);
        t.origin.set(src.origin);
        t.angle = src.angle;
        t.camera = src.camera();
        if (map != null) {
            int[] last = lastFrames.get(t);
            // There are two copies: one is handed to the tilemap and one is kept for comparison.
            // Later changes to the caller's array are still detected, and map() only runs when the
            // content really differs.
            if (last == null || !Arrays.equals(last, map)) {
                t.map(map.clone(), cols);
                lastFrames.put(t, map.clone());
            }
        }
    }

    private SmartTexture texture(String key) {
        String cacheKey = "WeatherCoat_" + key + "_" + asset + "_" + frameW + "x" + frameH;
        synchronized (cache) {
            SmartTexture t = cache.get(cacheKey);
            // A texture evicted from TextureCache is regenerated under the same key and replaces
            // the stale entry here.
            if (t != null && TextureCache.contains(cacheKey)) return t;

            SmartTexture src = TextureCache.get(asset);
            if (src == null || src.bitmap == null) return null;
            Pixmap sb = src.bitmap;
            int w = sb.getWidth(), h = sb.getHeight();

            t = TextureCache.create(cacheKey, w, h);
            t.filter(Texture.NEAREST, Texture.NEAREST);
            Pixmap b = t.bitmap;
            b.setBlending(Pixmap.Blending.None);
            b.setColor(0);
            // Cleared to 0 so every pixel the generator skips stays fully transparent.
            b.fill();

            // The variant is the digit right after "snow", so snow keys must keep that form. Any
            // key that is neither snow nor "wetShade" builds the sheen.
            if (key.startsWith("snow"))       genSnow(sb, b, w, h, key.charAt(4) - '0');
            else if (key.equals("wetShade")) genWetShade(sb, b, w, h);
            else                             genWetSheen(sb, b, w, h);

            t.reload();
            cache.put(cacheKey, t);
            return t;
        }
    }

    private Tilemap wetShade() {
        if (wetShade == null) {
            SmartTexture tex = texture("wetShade");
            if (tex == null) return null;
            wetShade = new LitTilemap(tex, new TextureFilm(tex, frameW, frameH));
        }
        return wetShade;
    }

    private Tilemap wetSheen() {
        if (wetSheen == null) {
            SmartTexture tex = texture("wetSheen");
            if (tex == null) return null;
            wetSheen = new LitTilemap(tex, new TextureFilm(tex, frameW, frameH));
        }
        return wetSheen;
    }

    /**
     * Only the tilemaps are destroyed. The generated textures stay in the shared cache for other
     * coats.
     */
    public void destroy() {
        for (int i = 0; i < snow.length; i++) {
            if (snow[i] != null) snow[i].destroy();
            snow[i] = null;
        }
        if (wetShade != null) wetShade.destroy();
        if (wetSheen != null) wetSheen.destroy();
        wetShade = wetSheen = null;
        lastFrames.clear();
    }

    /**
     * Draws whatever coating the current {@link WeatherManager} state calls for, mirroring
     * the same frame/map onto every coating layer so they line up with the surface
     * underneath them.
     */
    public void drawOver(Visual src, int[] map, int cols) {
        if (src == null || !src.visible || src.am <= .05f) return;
        float snowCover = WeatherManager.snowCover(), wetness = WeatherManager.wetness();

        if (wetness > .05f && snowCover < .5f) {
            // The wet coats fade back out as snow accumulates.
            float wet = Interpolation.mulSubMul(snowCover, 2, 1, Math.min(1, wetness));
            Tilemap shade = wetShade();
            if (shade != null) {
                sync(shade, src, map, cols);
                shade.am = src.am * 0.3f * wet;
                // These channel factors turn the white mask into a dark blue tint.
                shade.rm = 0.10f;
                shade.gm = 0.16f;
                shade.bm = 0.26f;
                Blending.setNormalMode();
                shade.draw();
            }

            Tilemap sheen = wetSheen();
            if (sheen != null) {
                sync(sheen, src, map, cols);
                sheen.am = src.am * 0.55f * wet;
                Blending.setNormalMode();
                sheen.draw();
            }
        }

        if (snowCover > .03f) {
            // cover runs 0..3 over three bands. For example, snowCover 0.5 gives cover 1.5, so
            // layer 1 is drawn at full strength and layer 2 at 0.5. At snowCover 1, below is
            // capped at 2 and no fourth layer exists to fade in.
            float cover = Math.min(1f, snowCover) * 3f;
            int below = Math.min(2, (int) cover);
            float frac = cover - below;   // 0..1 as the next layer fades in within this band

            // The first layer eases in before it reaches full strength, so the very start is
            // gradual rather than an on/off step.
            float below_am = below == 0 ? Math.min(1f, cover * 1.5f) : 1f;
            drawSnow(below, src, map, cols, below_am);
            if (below + 1 < 3 && frac > .02f) drawSnow(below + 1, src, map, cols, frac);
        }

        Blending.setNormalMode();
    }

    /** {@link Tilemap} that renders with the standard {@link NoosaScript}. */
    public static class LitTilemap extends Tilemap {
        public LitTilemap(Object tx, TextureFilm film) { super(tx, film); }
        @Override
        public NoosaScript script() { return NoosaScript.get(); }
    }
}
