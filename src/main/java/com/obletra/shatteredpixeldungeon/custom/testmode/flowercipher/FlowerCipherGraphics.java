/*
 * Rasterises the vector glyphs from FlowerGlyphVectors into RGBA float buffers, using anti-aliased
 * segments and circles, then turns them into two outputs. One is a libGDX BitmapFont backed by a
 * single-row, 32 px atlas; the other is a 960×64 item texture stored in TextureCache and cut into
 * frames by a TextureFilm. Every primitive goes through blendPixel, which picks a colour from a
 * per-style gradient and composites it over the buffer. The atlas texture, glyph positions and
 * per-size fonts are static state shared by the synchronized entry points. getFont always checks
 * the atlas first, so a lost texture also drops every font that points at it.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.TextureFilm;

import java.util.HashMap;

import Easing2.Interpolation;

public final class FlowerCipherGraphics {
    /**
     * Atlas texture shared by every cached font; null until the first getFont, and rebuilt when
     * its GL handle reads zero.
     */
    private static Texture fontGdxTexture;
    /**
     * Left edge of each glyph inside the atlas, indexed by glyph number 0–14; filled by
     * ensureFontAtlas and read by setGlyphForChar.
     */
    private static int[]         fontGlyphX;
    private static int[]         fontGlyphW;

    /**
     * Fonts keyed by the clamped pixel size; cleared together with the atlas because each one
     * holds a region of that texture.
     */
    private static final HashMap<Integer, BitmapFont> FONT_CACHE = new HashMap<>();

    // Blends a colour from the style's gradient (picked by the pixel's position) over the buffer pixel
    private static void blendPixel(float[] buf, int pw, int px, int py,
                                   int style, float a, float u, float v) {
        // t averages both normalised coordinates, so the gradient runs diagonally; e.g. u=0.2,
        // v=0.6 gives t=0.4, the first half of the ramp, with s=0.8.
        float t = clamp01((u + v) * 0.5f);
        float cr, cg, cb;
        // Style 2, style 1 and any other value each use their own three RGB stops, with two linear
        // pieces meeting at t=0.5.
        if (style == 2) {
            if (t < 0.5f) { float s = t * 2f; cr = lerp(1f,1f,s); cg = lerp(0.898f,0.761f,s); cb = lerp(0.478f,0.180f,s); }
            else { float s = (t-0.5f)*2f; cr = lerp(1f,0.949f,s); cg = lerp(0.761f,0.573f,s); cb = lerp(0.180f,0.063f,s); }
        } else if (style == 1) {
            if (t < 0.5f) { float s = t * 2f; cr = lerp(0.659f,0.435f,s); cg = lerp(0.863f,0.651f,s); cb = lerp(0.965f,0.863f,s); }
            else { float s = (t-0.5f)*2f; cr = lerp(0.435f,0.310f,s); cg = lerp(0.651f,0.490f,s); cb = lerp(0.863f,0.753f,s); }
        } else {
            if (t < 0.5f) { float s = t * 2f; cr = lerp(0.494f,0.373f,s); cg = lerp(0.761f,0.573f,s); cb = lerp(0.925f,0.812f,s); }
            else { float s = (t-0.5f)*2f; cr = lerp(0.373f,0.239f,s); cg = lerp(0.573f,0.373f,s); cb = lerp(0.812f,0.639f,s); }
        }
        // The buffer is row-major with four floats per pixel, so pixel (3,2) in a 10-wide buffer
        // starts at index (2*10+3)*4=92.
        int p = (py * pw + px) * 4;
        float or = buf[p], og = buf[p+1], ob = buf[p+2], oa = buf[p+3];
        // Non-premultiplied source-over: na = a + oa(1-a), and the colour is the old colour
        // weighted by oa(1-a) plus the new colour weighted by a, divided by na; e.g. a=0.5 over
        // oa=1 gives na=1 and a halfway colour.
        float om = 1f - a;
        float na = a + oa*om;
        // When both layers are nearly transparent, the pixel is left unchanged so that nothing is
        // divided by zero.
        if (na <= 1e-5f) return;
        buf[p]   = (or*oa*om + cr*a) / na;
        buf[p+1] = (og*oa*om + cg*a) / na;
        buf[p+2] = (ob*oa*om + cb*a) / na;
        buf[p+3] = Math.min(1f, na);
    }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    private static void drawCircle(float[] buf, int pw, int ph,
                                   float cx, float cy, float r,
                                   int style, float alpha) {
        // The box is widened by 0.85 px so the soft edge fits inside it; clamping to the buffer
        // clips circles that run off the canvas.
        float ex = r + 0.85f;
        int minX = Math.max(0,      (int) Math.floor (cx - ex));
        int maxX = Math.min(pw - 1, (int) Math.ceil  (cx + ex));
        int minY = Math.max(0,      (int) Math.floor (cy - ex));
        int maxY = Math.min(ph - 1, (int) Math.ceil  (cy + ex));
        for (int py = minY; py <= maxY; py++) {
            float sy = py + 0.5f;
            for (int px = minX; px <= maxX; px++) {
                float sx  = px + 0.5f;
                float dst = (float) Math.hypot(sx - cx, sy - cy);
                // Coverage ramps from 1 at distance r-0.4 to 0 at r+0.6, giving a one-pixel soft
                // edge; e.g. r=2 and distance 2.1 gives 0.5.
                float cov = clamp01((r + 0.60f) - dst);
                // The negated test also skips a NaN coverage.
                if (!(cov > 0f)) continue;
                // Circle gradients are normalised to the whole buffer.
                blendPixel(buf, pw, px, py, style, alpha * cov, sx / pw, sy / ph);
            }
        }
    }

    private static void drawSegment(float[] buf, int pw, int ph,
                                    float x0, float y0, float x1, float y1,
                                    float sw, int style, float alpha,
                                    int glyphW, int glyphH) {
        // sw is a half-width here (callers pass sw*0.5), so the box is the segment's bounds grown
        // by that radius.
        float ex = sw + 0.85f;
        int minX = Math.max(0,      (int) Math.floor (Math.min(x0,x1) - ex));
        int maxX = Math.min(pw - 1, (int) Math.ceil  (Math.max(x0,x1) + ex));
        int minY = Math.max(0,      (int) Math.floor (Math.min(y0,y1) - ex));
        int maxY = Math.min(ph - 1, (int) Math.ceil  (Math.max(y0,y1) + ex));
        float dx = x1-x0, dy = y1-y0, len2 = dx*dx+dy*dy;
        for (int py = minY; py <= maxY; py++) {
            float sy = py + 0.5f;
            for (int px = minX; px <= maxX; px++) {
                float tx = px + 0.5f;
                // projection of the pixel centre onto the segment, clamped to its ends
                float t  = len2 > 1e-6f
                        ? clamp01(((tx-x0)*dx + (sy-y0)*dy) / len2) : 0f;
                // For a zero-length segment t stays 0, so a round dot is drawn at the start point;
                // distance to the clamped point also gives round caps.
                float nx  = tx - (x0 + t*dx);
                float ny  = sy - (y0 + t*dy);
                // Full coverage reaches out to sw-0.35 and fades to zero at sw+0.65.
                float cov = clamp01((sw + 0.65f) - (float) Math.hypot(nx, ny));
                if (!(cov > 0f)) continue;
                // Both callers pass pw and ph as glyphW/glyphH, so segment gradients match circle
                // gradients.
                blendPixel(buf, pw, px, py, style, alpha * cov, tx / glyphW, sy / glyphH);
            }
        }
    }

    private static void renderGlyphExact(FlowerGlyphVectors.GlyphDef glyph,
                                         float[] buf, int pw, int ph,
                                         float minStroke) {
        // A one-pixel margin on each side maps 0..1 onto 1..pw-1; e.g. pw=20 and x=0.5 gives
        // 1+0.5*18=10.
        float wUnits  = pw  - 2.0f;
        float hUnits  = ph  - 2.0f;
        for (FlowerGlyphVectors.Stroke s : glyph.strokes) {
            if (!s.isDot) {
                // Stroke width is normalised against the height on both axes; minStroke keeps thin
                // strokes visible.
                float sw  = Math.max(minStroke, s.widthNorm * hUnits);
                float[] pts = s.pts;
                // pts holds flat x,y pairs of a polyline, so n points draw n-1 segments and a
                // single point draws nothing.
                for (int i = 0; i + 3 < pts.length; i += 2) {
                    drawSegment(buf, pw, ph,
                            1.0f + pts[i]   * wUnits, 1.0f + pts[i+1] * hUnits,
                            1.0f + pts[i+2] * wUnits, 1.0f + pts[i+3] * hUnits,
                            sw * 0.5f, s.style, s.alpha, pw, ph);
                }
            } else {
                // Dot radii never drop below 0.75 px.
                drawCircle(buf, pw, ph,
                        1.0f + s.dotX * wUnits, 1.0f + s.dotY * hUnits,
                        Math.max(0.75f, s.dotR * hUnits),
                        s.style, s.alpha);
            }
        }
    }

    // Scales the glyph's bounding box to fill the buffer, keeping the given padding
    private static void renderGlyphTight(FlowerGlyphVectors.GlyphDef glyph,
                                         float[] buf, int pw, int ph,
                                         float padding, float minStroke) {
        // Extents are measured in view-box units, and dots count by their full radius.
        float minLx =  Float.MAX_VALUE, maxLx = -Float.MAX_VALUE;
        float minLy =  Float.MAX_VALUE, maxLy = -Float.MAX_VALUE;
        for (FlowerGlyphVectors.Stroke s : glyph.strokes) {
            if (!s.isDot) {
                float[] pts = s.pts;
                for (int i = 0; i + 1 < pts.length; i += 2) {
                    float x = pts[i]*glyph.vbWidth, y = pts[i+1]*glyph.vbHeight;
                    if (x < minLx) minLx = x;
                    if (x > maxLx) maxLx = x;
                    if (y < minLy) minLy = y;
                    if (y > maxLy) maxLy = y;
                }
            } else {
                float cx = s.dotX*glyph.vbWidth, cy = s.dotY*glyph.vbHeight;
                float r  = s.dotR*glyph.vbHeight;
                minLx = Math.min(minLx, cx-r); maxLx = Math.max(maxLx, cx+r);
                minLy = Math.min(minLy, cy-r); maxLy = Math.max(maxLy, cy+r);
            }
        }
        // A floor of one unit stops a single point or a straight horizontal or vertical line from
        // dividing by zero. The smaller axis scale is taken so the aspect ratio holds; e.g. 64 px
        // with padding 3.5 gives 57/rw.
        float rw    = Math.max(1, maxLx-minLx), rh = Math.max(1, maxLy-minLy);
        float scale = Math.min((pw-2*padding)/rw, (ph-2*padding)/rh);
        // The offset from Interpolation.centeredOffset is shifted by -minLx*scale, so the box's
        // minimum corner, not the view-box origin, is what gets placed.
        float ox    = Interpolation.centeredOffset(rw, scale, pw, 0.5f) - minLx*scale;
        float oy    = Interpolation.centeredOffset(rh, scale, ph, 0.5f) - minLy*scale;
        for (FlowerGlyphVectors.Stroke s : glyph.strokes) {
            if (!s.isDot) {
                // Stroke width uses the same scale, so a glyph that must shrink to fit also gets
                // thinner strokes, down to minStroke.
                float sw  = Math.max(minStroke, s.widthNorm*glyph.vbHeight*scale);
                float[] pts = s.pts;
                for (int i = 0; i + 3 < pts.length; i += 2) {
                    drawSegment(buf, pw, ph,
                            Interpolation.scaleAndOffset(pts[i],   glyph.vbWidth,  scale, ox),
                            Interpolation.scaleAndOffset(pts[i+1], glyph.vbHeight, scale, oy),
                            Interpolation.scaleAndOffset(pts[i+2], glyph.vbWidth,  scale, ox),
                            Interpolation.scaleAndOffset(pts[i+3], glyph.vbHeight, scale, oy),
                            sw*0.5f, s.style, s.alpha, pw, ph);
                }
            } else {
                // Dot radii here never drop below 0.65 px.
                drawCircle(buf, pw, ph,
                        Interpolation.scaleAndOffset(s.dotX, glyph.vbWidth,  scale, ox),
                        Interpolation.scaleAndOffset(s.dotY, glyph.vbHeight, scale, oy),
                        Math.max(0.65f, s.dotR*glyph.vbHeight*scale),
                        s.style, s.alpha);
            }
        }
    }

    private static float lerp(float from, float to, float amount) {
        return Interpolation.diffMulAdd(to, from, amount, from);
    }

    // Writes the non-transparent pixels of an RGBA float buffer as packed RGBA8888
    private static void writeBufToPixmap(float[] buf, Pixmap pm,
                                         int startX, int startY, int w, int h) {
        // buf must hold exactly w×h pixels; startX/startY place that block inside the larger
        // pixmap.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int p = (y*w + x)*4;
            int a = Math.min(255, Math.max(0, Math.round(buf[p+3]*255f)));
            // Transparent pixels keep the pixmap's cleared background; because blending is off,
            // drawn pixels replace the target rather than mix with it.
            if (a == 0) continue;
            int r = Math.min(255, Math.max(0, Math.round(buf[p]  *255f)));
            int g = Math.min(255, Math.max(0, Math.round(buf[p+1]*255f)));
            int b = Math.min(255, Math.max(0, Math.round(buf[p+2]*255f)));
            // RGBA8888 packs red into the top byte and alpha into the lowest.
            pm.drawPixel(startX+x, startY+y,
                    (r<<24) | (g<<16) | (b<<8) | a);
        }
    }

    // Builds a single-row atlas of all glyphs at 32px height; rebuilt if the texture was lost
    private static synchronized void ensureFontAtlas() {
        // A zero handle is taken as a lost texture, so the old one is disposed and fonts built on
        // it are dropped before rebuilding.
        if (fontGdxTexture != null && fontGdxTexture.getTextureObjectHandle() != 0) return;
        if (fontGdxTexture != null) {
            fontGdxTexture.dispose();
            fontGdxTexture = null;
            FONT_CACHE.clear();
        }

        // Fifteen glyphs, matching the 15 characters mapped in getFont and the 15 item columns.
        fontGlyphX = new int[15];
        fontGlyphW = new int[15];

        int totalW = 0;
        for (int i = 0; i < 15; i++) {
            FlowerGlyphVectors.GlyphDef g = FlowerGlyphVectors.get(i);
            // Width keeps the view-box aspect ratio at 32 px height, with a 10 px minimum; a 24×32
            // box gives 24, and 8×32 gives 8, raised to 10.
            int w = Math.max(10, Math.round(g.vbWidth / g.vbHeight * 32f));
            fontGlyphX[i] = totalW;
            fontGlyphW[i] = w;
            // A 2 px gap between glyphs keeps linear filtering from sampling a neighbour.
            totalW += w + 2;
        }

        Pixmap atlas = new Pixmap(totalW, 32, Pixmap.Format.RGBA8888);
        // With blending off, filling with colour 0 clears the atlas to fully transparent.
        atlas.setBlending(Pixmap.Blending.None);
        atlas.setColor(0);
        atlas.fill();

        for (int i = 0; i < 15; i++) {
            int   w   = fontGlyphW[i];
            float[] buf = new float[w * 32 * 4];
            // Exact placement keeps each glyph's position within its view box, unlike the tight
            // fit used for items.
            renderGlyphExact(FlowerGlyphVectors.get(i), buf, w, 32, 1.0f);
            writeBufToPixmap(buf, atlas, fontGlyphX[i], 0, w, 32);
        }

        fontGdxTexture = new Texture(atlas);
        fontGdxTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        atlas.dispose();
    }

    public static synchronized BitmapFont getFont(int fontSize) {
        // Sizes below 6 are clamped, so requests for 3 and for 6 share one cached font.
        if (fontSize < 6) fontSize = 6;
        // The atlas is checked before the cache lookup, so a lost texture clears stale fonts
        // first.
        ensureFontAtlas();
        BitmapFont cached = FONT_CACHE.get(fontSize);
        if (cached != null) return cached;

        BitmapFont.BitmapFontData cfg = new BitmapFont.BitmapFontData();
        // Metrics are given for the native 32 px and scaled later; flipped suits y-down drawing.
        cfg.flipped = true;
        cfg.lineHeight = 32.0f;
        cfg.capHeight = 24.0f;
        cfg.ascent = -3.2f;
        cfg.descent = 0.0f;
        cfg.down = 32.0f;
        cfg.spaceXadvance = 7.0f;
        // Space has no image, only a 7-unit advance.
        BitmapFont.Glyph placeholder = new BitmapFont.Glyph();
        placeholder.id = 32;
        placeholder.srcX = 0;
        placeholder.srcY = 0;
        placeholder.width = 0;
        placeholder.height = 0;
        placeholder.xadvance = 7;
        cfg.setGlyph(32, placeholder);

        for (int i = 0; i < 15; i++) {
            final String chars = "0123456789ABCDE";
            char ch = chars.charAt(i);
            setGlyphForChar(cfg, ch, i);
            // Lowercase a–e share the uppercase glyphs.
            if (ch >= 'A' && ch <= 'E') {
                setGlyphForChar(cfg, Character.toLowerCase(ch), i);
            }
        }
        // Unmapped characters draw as the glyph for 'C', index 12.
        cfg.missingGlyph = cfg.getGlyph('C');
        // Scale is size/32; e.g. size 16 gives 0.5.
        cfg.setScale(fontSize / 32.0f);

        // The region covers the whole atlas, so glyph srcX values are absolute atlas positions.
        BitmapFont f = new BitmapFont(cfg, new TextureRegion(fontGdxTexture), false);
        f.setUseIntegerPositions(false);
        FONT_CACHE.put(fontSize, f);
        return f;
    }

    private static void setGlyphForChar(BitmapFont.BitmapFontData cfg, char ch, int i) {
        BitmapFont.Glyph glyph = new BitmapFont.Glyph();
        glyph.id = ch;
        glyph.srcX = fontGlyphX[i];
        glyph.srcY = 0;
        glyph.width = fontGlyphW[i];
        glyph.height = 32;
        glyph.xoffset = 0;
        glyph.yoffset = 0;
        // The advance includes the 2 px atlas gap.
        glyph.xadvance = fontGlyphW[i] + 2;
        cfg.setGlyph(ch, glyph);
    }

    private static TextureFilm itemFilm;

    public static synchronized TextureFilm itemFilm() {
        if (itemFilm == null) {
            // Cutting the 960×64 texture into 64×64 frames gives 15 frames, where frame i is glyph
            // i.
            itemFilm = new TextureFilm(itemTexture(), 64, 64);
        }
        return itemFilm;
    }

    public static synchronized SmartTexture itemTexture() {
        // Once the key is present, the cached texture is returned and nothing is redrawn.
        final String ITEM_KEY = "flowercipher:items_64x64";
        if (TextureCache.contains(ITEM_KEY)) {
            return TextureCache.get(ITEM_KEY);
        }

        int cols = 15;
        // 960 = 15 columns × 64 px.
        int w    = 960;
        SmartTexture tex = TextureCache.create(ITEM_KEY, w, 64);
        int linear = com.watabou.glwrap.Texture.LINEAR;
        tex.filter(linear, linear);

        Pixmap pm = tex.bitmap;
        pm.setBlending(Pixmap.Blending.None);

        float[] buf = new float[64 * 64 * 4];
        for (int i = 0; i < cols; i++) {
            // The buffer is reused for every glyph, so it is zeroed each time.
            java.util.Arrays.fill(buf, 0f);
            // 3.5 px padding and a 1.6 px minimum stroke for the tightly fitted item icons.
            renderGlyphTight(FlowerGlyphVectors.get(i), buf, 64, 64, 3.5f, 1.6f);
            writeBufToPixmap(buf, pm, i * 64, 0, 64, 64);
        }

        return tex;
    }
}
