/*
 * A mob sprite for one anaconda part whose every animation shows frame 0 of a 16x16 texture that
 * is built once from a character grid and then cached. It keeps three timers that update()
 * advances by Game.elapsed and other code reads through getters: a strike lunge set by attack(), a
 * dash roll set by startRoll() that ends at AnacondaRollFx.fxEnd(), and a hit flash set by
 * flash(). While MudAnaconda.hiddenFromHero reports the character hidden, flashes, status text and
 * pointer hits are suppressed. draw() does nothing whenever a character is attached.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.sprites.MobSprite;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Sprite for a single anaconda part; not drawn while attached to a character. */
public class AnacondaPartSprite extends MobSprite {
    /**
     * Lunge direction from the sprite's corner to the attacked cell, plus the lunge clock: -1
     * means idle, otherwise it counts seconds since attack() and goes back to -1 after 0.25 s.
     */
    private float lungeDX = 0f, lungeDY = 0f;
    private float lungeT  = -1f;
    /**
     * Seconds of hit flash left; flash() sets 0.12 and update() counts it down, never below 0.
     */
    private float hitFlash = 0f;

    public AnacondaPartSprite() {
        super();

        // 3/16 of a cell is 3 pixels, which cellCenterY() adds back.
        perspectiveRaise = 3f/16;
        renderShadow = false;

        // Frame index 0 covers the whole 16x16 texture, so idle, run, attack and die all show the
        // same image and differ only in speed and looping.
        Integer n = 0;

        texture(portraitTexture());
        TextureFilm frames = new TextureFilm(texture, 16, 16);
        idle = new Animation(1, true);
        idle.frames(frames, n);
        run  = new Animation(10, true);
        run.frames(frames, n);
        attack = new Animation(12, false);
        attack.frames(frames, n, n, n);
        die = new Animation(10, false);
        die.frames(frames, n);
        play(idle);
    }

    @Override
    public void flash() {
        if (hiddenNow()) return;
        hitFlash = 0.12f;
    }

    public float hitFlash() { return hitFlash; }

    @Override
    public void showStatusWithIcon(int icon, String text, int color, Object... args) {
        if (hiddenNow()) return;
        super.showStatusWithIcon(icon, text, color, args);
    }

    @Override
    public void showStatusWithIconColor(int icon, String text, int iconColor, int color, Object... args) {
        // A hidden readout also clears the flag so it cannot swallow a later visible one;
        // otherwise the flag is spent on the first readout, and only a text of exactly "0" is
        // dropped.
        if (hiddenNow()) { suppressNextZero = false; return; }
        if (suppressNextZero) {
            suppressNextZero = false;
            if ("0".equals(text)) return;
        }
        super.showStatusWithIconColor(icon, text, iconColor, color, args);
    }

    /**
     * Left empty so this sprite casts no shadow, in line with renderShadow = false.
     */
    @Override public void drawShadowOnly(long shadowColor) { }

    private boolean hiddenNow() {
        return ch != null && MudAnaconda.hiddenFromHero(ch);
    }

    /**
     * A cached texture is reused, so the pixel work below runs only when the cache lacks the key.
     */
    private static SmartTexture portraitTexture() {
        if (TextureCache.contains("fpd_anaconda_portrait")) {
            return TextureCache.get("fpd_anaconda_portrait");
        }
        SmartTexture tex = TextureCache.create("fpd_anaconda_portrait", 16, 16);
        tex.filter(Texture.NEAREST, Texture.NEAREST);
        final int o = 0x101614FF;
        final int d = 0x26382AFF;
        final int l = 0x5C7846FF;
        final int m = 0x3E5838FF;
        final int s = 0x768E52FF;
        final int e = 0x1A1810FF;
        final int y = 0xF2B832FF;
        final int r = 0xC83E3EFF;
        final int b = 0x8A7852FF;
        final String[] rows = {
                "................",
                "....oooooooo....",
                "..ooDDDDDDDDoo..",
                ".oDDMMLLLLMMDDo.",
                ".oDMLSSSSSSLMDo.",
                "oDMLSOOSSOOSLMDo",
                "oDMLSOYSSYOSLMDo",
                "oDDMSSSSSSSSMDDo",
                "oDDMMMMMMMMMMDDo",
                ".oDDMMDDDDMMDDoo",
                ".oDDBBMMMMBBDDo.",
                "..ooBBBBBBBBoo..",
                "...ooBBRRBBoo...",
                ".....ooRRoo.....",
                "......oRRoo.....",
                ".......o..o....."
        };
        // Each of the 16 rows supplies 16 characters, filling the 256 entries row by row; any
        // character not in the switch, such as '.', becomes 0.
        int[] argb = new int[16 * 16];
        int p = 0;
        for (String row : rows) {
            for (int x = 0; x < 16; x++) {
                int c;
                switch (row.charAt(x)) {
                    case 'o': c = o; break;
                    case 'D': c = d; break;
                    case 'L': c = l; break;
                    case 'M': c = m; break;
                    case 'S': c = s; break;
                    case 'O': c = e; break;
                    case 'Y': c = y; break;
                    case 'R': c = r; break;
                    case 'B': c = b; break;
                    default:  c = 0; break;
                }
                argb[p++] = c;
            }
        }
        ByteBuffer pixels = tex.bitmap.getPixels();
        ((Buffer) pixels).position(0);
        // Bytes go in most significant first, so each constant's hex digits land in the buffer in
        // the order they are written.
        for (int c : argb) {
            pixels.put((byte)(c >>> 24)).put((byte)(c >>> 16))
                  .put((byte)(c >>> 8 )).put((byte) c);
        }
        ((Buffer) pixels).position(0);
        tex.bitmap(tex.bitmap);
        return tex;
    }

    @Override
    public synchronized void attack(int cell, Callback callback) {
        // The lunge vector runs from the sprite's current corner to the target cell's camera
        // position, and the clock restarts before the base attack starts.
        PointF to = worldToCamera(cell);
        lungeDX = to.x - x; lungeDY = to.y - y;
        lungeT  = 0f;
        super.attack(cell, callback);
    }

    /** Forward offset of the strike lunge, in pixels. */
    public float lunge() {
        if (lungeT < 0) return 0f;
        // u is lunge time over 0.25 s; the sine arc peaks at 6 px when u = 0.3125, and the offset
        // is 0 from u = 0.62 on. Example: at 0.1 s, u = 0.4 and sin(0.64π) ≈ 0.90, giving about
        // 5.4 px.
        float u = lungeT / 0.25f;
        if (u >= 0.62f) return 0f;
        return (float)(Math.sin(Math.PI * Math.min(1.0, u * 1.6)) * 6.0);
    }
    public float lungeDX() { return lungeDX; }
    public float lungeDY() { return lungeDY; }

    private float rollFX, rollFY, rollTX, rollTY, rollT = -1f;
    private int   rollSerial = 0;
    private boolean dashing = false;

    /** Centre of the sprite's body cell. */
    public float cellCenterX() { return bodyX() + bodyWidth()  / 2f; }
    /**
     * perspectiveRaise * 16 is 3, so the centre sits 5 px above the body's bottom edge.
     */
    public float cellCenterY() { return bodyY() + bodyHeight() + perspectiveRaise * 16f - 8f; }

    /** True while this segment is being moved by a serpent dash. */
    public boolean dashing() {
        return dashing;
    }

    public void setDashing(boolean dashing) {
        this.dashing = dashing;
    }

    /** Launch one segment's dash. */
    public void startRoll(float fx, float fy, float tx, float ty) {
        // The sprite moves to the start corner first so that cellCenterX/Y give the start point;
        // the end point is that centre shifted by (tx - fx, ty - fy). The serial lets readers spot
        // a new roll even when rollTime never went back to -1.
        x = fx; y = fy;
        rollFX = cellCenterX();
        rollFY = cellCenterY();
        rollTX = tx - fx + rollFX;
        rollTY = ty - fy + rollFY;
        rollT  = 0f;
        rollSerial++;
    }

    /** Time since the roll started, or -1 when not rolling. */
    public float rollTime() { return rollT; }

    /** Counter bumped by each startRoll(). */
    public int rollSerial() { return rollSerial; }

    /** Start point of the current roll. */
    public float rollFromX() { return rollFX; }
    public float rollFromY() { return rollFY; }
    /** End point of the current roll. */
    public float rollToX()   { return rollTX; }
    public float rollToY()   { return rollTY; }

    /** When set, the next "0" status readout is swallowed. */
    public boolean suppressNextZero = false;

    @Override
    public boolean overlapsPoint(float px, float py) {
        // Invisible or hidden parts can't be picked by a pointer.
        if (!visible || hiddenNow()) return false;
        return super.overlapsPoint(px, py);
    }

    @Override
    public void update() {
        super.update();
        if (lungeT >= 0) {
            lungeT += Game.elapsed;
            if (lungeT >= 0.25f) lungeT = -1f;
        }
        if (rollT >= 0) {
            rollT += Game.elapsed;
            // The roll clock runs to fxEnd, 0.408 + 0.36 = 0.768 s, which lasts longer than the
            // movement itself.
            if (rollT >= AnacondaRollFx.fxEnd()) rollT = -1f;
        }
        if (hitFlash > 0f) hitFlash = Math.max(0f, hitFlash - Game.elapsed);
    }

    @Override
    public void draw() {
        // Nothing is drawn here while a character is attached.
        if (ch != null) return;
        super.draw();
    }
}
