package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

/** Shared base for the weapon-type SkillFx: hero/enemy geometry along the line
 *  between them, a canvas centered on that line, and small drawing helpers.
 */
public abstract class WeaponTypeFx extends SkillFx {

    protected final Char hero, enemy;
    protected final PointF hc, ec;
    protected final float dx, dy, nx, ny;  // along hero->enemy, and its perpendicular

    /**
     * Geometry is fixed at construction and later sprite moves are not followed. A missing hero
     * sprite puts the hero at (0, 0). A missing enemy sprite puts the enemy 16px to the hero's
     * right.
     */
    public WeaponTypeFx( Char hero, Char enemy, int size, boolean persistent ) {
        super( size, size, persistent );
        this.hero = hero;
        this.enemy = enemy;
        hc = hero.sprite != null ? hero.sprite.center() : new PointF();
        ec = enemy.sprite != null ? enemy.sprite.center() : new PointF( hc.x + 16, hc.y );
        float vx = ec.x - hc.x, vy = ec.y - hc.y;
        // The floor of 1 avoids division by zero when the two centers coincide.
        float d = (float) Math.max( 1, Math.hypot( vx, vy ) );
        dx = vx / d;
        dy = vy / d;
        // The normal is the axis turned 90 degrees: (-dy, dx).
        nx = -dy;
        ny = dx;
        // center the canvas on the segment midpoint, in WORLD coords (Fx origin)
        float mx = (hc.x + ec.x) / 2f, my = (hc.y + ec.y) / 2f;
        front.origin( mx - size / 2f, my - size / 2f );
        if (back != null) back.origin( mx - size / 2f, my - size / 2f );
    }

    /** local (along, across) segment coords -> world x/y. */
    public float wx( float base, float a, float ac ) {
        return base + a * dx + ac * nx;
    }

    public float wy( float base, float a, float ac ) {
        return base + a * dy + ac * ny;
    }

    /** fills the mask's pixels at (x, y) in one color, if there is a mask. */
    public static void flash( PixelCanvas c, SpriteMask m, float x, float y, int color, float a ) {
        if (m != null) m.fill( c, x, y, color, a );
    }

    /** step-with-hold-frames: {@code now} during the stroke, then clamped at {@code x}
     *  for {@code hold}s, then resumed {@code hold}s behind. */
    public static float frozen( float now, float x, float hold ) {
        // Example with x 0.2 and hold 0.1: now 0.15 gives 0.15, 0.25 gives 0.2, and 0.35 gives
        // 0.25.
        return now < x ? now : (now < x + hold) ? x : (now - hold);
    }

    /** one 4-point star centered at (x, y): a core pixel with four arms. */
    public static void star( PixelCanvas c, float x, float y, int core, int arm, float a ) {
        c.plot( x, y, core, a );
        c.plot( x - 1, y, arm, a );
        c.plot( x + 1, y, arm, a );
        c.plot( x, y - 1, arm, a );
        c.plot( x, y + 1, arm, a );
    }

    /** a flattened ring of dust motes at radius {@code r} around (cx, cy). */
    public static void dustRing( PixelCanvas c, float cx, float cy, float r, int color, float a ) {
        // At least 8 motes; for example, r 5 gives 15. The holes depend only on the index and the
        // integer radius, so the same rim repeats every frame.
        int n = Math.max( 8, (int) (r * 3) );
        for (int i = 0; i < n; i++) {
            if (PixelCanvas.hash( i, (int) r ) < 0.35f) continue;       // ragged: holes in the rim
            double ang = 2 * i * Math.PI / n;
            // The vertical radius is 0.4 of the horizontal one, which flattens the ring.
            c.plot( cx + r * (float) Math.cos( ang ), cy + r * 0.4f * (float) Math.sin( ang ), color, a );
        }
    }

    /** blood drops flung from (sx, sy) at progress {@code t}; {@code kick} widens the
     *  spread and {@code rise} lifts the drops. */
    public void blood( PixelCanvas c, float sx, float sy, float t, int n, int seed, float kick, float rise ) {
        // Nothing is drawn outside [0, 1).
        if (t < 0 || t >= 1) return;
        float eas = 0.35f * t;
        for (int i = 0; i < n; i++) {
            // The base angle of about -pi/2 points up on screen. kick widens it by up to 1.2
            // radians each way, and the hero-to-enemy direction tilts it.
            float side = (PixelCanvas.hash( seed, i ) * 2 - 1) * 1.2f * kick - 1.57f,
                  ang = side + (float) Math.atan2( dy, dx ) * 0.4f,
                  out = PixelCanvas.hash( seed, i + 50 ) * 22 + 18,
                  x = Easing2.Interpolation.mix( (float) Math.cos( ang ), out, eas, sx ),
                  y = Easing2.Interpolation.mix( eas, 120, eas, Easing2.Interpolation.mix( (float) Math.sin( ang ), out, eas, sy ) - rise * eas );
            // Drops fade as 1 - t squared, e.g. 0.75 at t 0.5.
            c.plot( x, y, PixelCanvas.hash( seed, i + 99 ) < 0.5f ? 0x961222 : 0xEC343C,
                    1 - t * t );
        }
    }

    /** draws the first frame and starts playing; returns itself. */
    public WeaponTypeFx start() {
        // Returns itself so construction and start can be chained.
        redraw();
        play();
        return this;
    }

    public static boolean visible( Char hero, Char enemy ) {  // both chars and sprites exist, are visible and on stage
        if (hero != null && enemy != null) {
            Gizmo hs = hero.sprite;
            if (hs != null) {
                Gizmo es = enemy.sprite;
                if (es != null && hs.visible && es.visible &&
                        hs.parent != null && es.parent != null &&
                        GameScene.scene != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Temporarily offsets, scales and rotates a char's sprite, and restores the
     *  snapshot transform afterwards. Gives up if something else moves the sprite
     *  meanwhile; stale snapshots are then never re-applied. */
    public static class Tweak {

        private final Char ch;
        private final float bx, by, bsx, bsy, box, boy, bang;
        private float lx, ly;
        private boolean active = false, lost = false;

        /**
         * The sprite must exist here, since its fields are read directly.
         */
        public Tweak( Char ch ) {  // snapshot the pre-tweak transform
            this.ch = ch;
            Visual s = ch.sprite;
            bx = s.x;
            by = s.y;
            bsx = s.scale.x;
            bsy = s.scale.y;
            box = s.origin.x;
            boy = s.origin.y;
            bang = s.angle;
        }

        /** offsets from the snapshot -- absolute amounts, applied (and re-applied) every
         *  frame WITHOUT drift: scale is set about the feet-center (origin = width/2,
         *  height), so the sprite grows up and widens out from its feet instead of around
         *  its center. */
        public void set( float ox, float oy, float sx, float sy, float ang ) {
            if (lost || ch.sprite == null) return;
            // Drift of over half a pixel from the last set position, or a dead char, ends the
            // tweak. Scale, origin and angle are restored but the position is left where it was
            // moved.
            if (active && (Math.abs( ch.sprite.x - lx ) > .5f || Math.abs( ch.sprite.y - ly ) > .5f || !ch.isAlive())) {
                lost = true;
                ch.sprite.scale.set( bsx, bsy );
                ch.sprite.origin.set( box, boy );
                ch.sprite.angle = bang;
                return;
            }
            active = true;
            // Offsets are rounded so the sprite stays on whole pixels.
            lx = bx + Math.round( ox );
            ly = by + Math.round( oy );
            ch.sprite.x = lx;
            ch.sprite.y = ly;
            ch.sprite.origin.set( ch.sprite.width / 2f, ch.sprite.height );
            ch.sprite.scale.set( bsx * sx, bsy * sy );
            ch.sprite.angle = ang;
        }

        /** exact pre-tweak transform; no-op if nothing was applied. */
        public void restore() {
            if (!active || ch.sprite == null) return;
            // After a lost tweak the position is left alone and only the transform is restored.
            if (!lost) {
                ch.sprite.x = bx;
                ch.sprite.y = by;
            }
            ch.sprite.scale.set( bsx, bsy );
            ch.sprite.origin.set( box, boy );
            ch.sprite.angle = bang;
            // Clearing active makes a second restore a no-op.
            active = false;
        }
    }
}
