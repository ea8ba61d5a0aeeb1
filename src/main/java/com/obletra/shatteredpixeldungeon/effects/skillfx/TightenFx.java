package com.obletra.shatteredpixeldungeon.effects.skillfx;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.Visual;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import app.util.random.LevelEffectCallback;

/**
 * Rope-lasso effect from hero to enemy. The thrown loop lands at 0.23s and the coils finish
 * winding at 0.37s. It then holds until release, which plays out over 0.35s.
 */
public class TightenFx extends SkillFx {

    // total world-pixel span of the canvases
    private final int size;

    private final Char hero, enemy;
    private final Callback onArrive;
    private boolean arrived = false;

    private SpriteMask enemyMask;

    // squeeze pulse start time; -9 so squeeze() is 0 at start
    private float pulseT = -9f;
    // release time; -1 while held
    private float releaseT = -1f;

    // enemy position cached each step so draws stay valid once it is gone
    private float lastEX, lastEY;

    public TightenFx( Char hero, Char enemy, int range, Callback onArrive ) {
        this( hero, enemy, range, onArrive, false );
    }

    public TightenFx( Char hero, Char enemy, int range, Callback onArrive,
                      boolean arrivedAlready ) {
        super( sizeFor( range ), sizeFor( range ), true );
        size = sizeFor( range );
        this.hero = hero;
        this.enemy = enemy;
        this.onArrive = onArrive;
        // Time 0.37 is where the coils finish winding. onArrive is never called in this case,
        // because arrived is already set.
        if (arrivedAlready) {                  // start already attached: skip straight
            time = 0.37f;                      // to the held phase
            arrived = true;
        }
        // enemy.sprite must exist here. Later steps tolerate it going away.
        PointF ec = enemy.sprite.center();
        lastEX = ec.x; lastEY = ec.y;
        place();
        redraw();
    }

    private static int sizeFor( int range ) {
        // Range is floored at 1, so the canvas is never under 112px. For example, range 3 gives 48
        // + 4*32 = 176.
        int d = Math.max( 2, range + 1 );
        return 48 + d * 32;                    // 32px per step of range + margin
    }

    // recenter the canvases on the hero
    private void place() {
        Visual hs = hero.sprite;
        if (hs == null) return;
        PointF c = hs.center();
        front.origin( c.x - size / 2f, c.y - size / 2f );
        back.origin( front.ox, front.oy );
    }

    public void pulse() {                      // squeeze
        // Pulses after release are ignored.
        if (releaseT < 0) {
            pulseT = time;
            PixelScene.shake( 1, 0.06f );
        }
    }

    public void release() {
        // Only the first call counts, and finished() measures its 0.35s from that time.
        if (releaseT < 0) releaseT = time;
    }

    public boolean releasing() {
        return releaseT >= 0;
    }

    // triangular 0→1→0 over 0.18s from the last pulse
    private float squeeze( float t ) {
        // Example: 0.045s after a pulse gives 0.5. It peaks at 1 at 0.09s and is back to 0 at
        // 0.18s.
        float prog = t - pulseT, w = 0.09f;
        return Math.max( 0, 1 - Math.abs( prog - w ) / w );
    }

    @Override
    public void step( float dt, float now ) {
        // This block runs once. The enemy mask for the hit whiteout is only captured here, so it
        // needs the sprite at that moment.
        if (!arrived && now >= 0.23f) {
            arrived = true;
            PixelScene.shake( 1, 0.05f );
            if (enemy.sprite != null) enemyMask = SpriteMask.of( enemy.sprite );
            if (onArrive != null) onArrive.call();
        }
        place();   // keep tracking the hero's current sprite position
        if (enemy.sprite != null && enemy.isAlive()) {
            PointF ec = enemy.sprite.center();
            lastEX = ec.x; lastEY = ec.y;
        } else if (releaseT < 0 && arrived) {
            release();   // enemy gone: let the rope go
        }
    }

    // only shown while both sprites exist and the enemy is visible
    @Override
    public void update() {
        shown( enemy.sprite != null && enemy.sprite.visible && hero.sprite != null );
        super.update();
    }

    @Override
    public boolean finished( float now ) {
        // render reads hero.sprite directly, so the effect ends as soon as that sprite is gone.
        if (hero.sprite == null) return true;
        return releaseT >= 0 && now - releaseT >= 0.35f;
    }

    @Override
    public void onEnd() {
        // With the arrived flag guarding both paths, onArrive fires at most once per instance.
        if (!arrived) {           // the rope never landed; still fire onArrive
            arrived = true;
            if (onArrive != null) onArrive.call();
        }
    }

    @Override
    public void render( float now ) {
        PixelCanvas back = this.back, front = this.front;
        PointF hpos = hero.sprite.center();
        float ecx = lastEX, ecy = lastEY;
        // unit vector hero→enemy; ROPE_LEN sets how far along it the rope starts from
        // the hero, THROW_HIGH is how high the thrown loop arcs on its way out.
        float ROPE_LEN = 4f, THROW_HIGH = 10f;
        float ldx = ecx - hpos.x, ldy = ecy - hpos.y;
        // The floor of 1 keeps the axis finite when both sprites share a center.
        float ld = (float) Math.max( 1, Math.hypot( ldx, ldy ) );
        float ax = ldx / ld, ay = ldy / ld;
        // rope start: just ahead of the hero along the axis
        float sx = BufferUtils2.mulAdd( ax, ROPE_LEN, hpos.x, 1f ), sy = hpos.y - 1 + 3f * ay;
        // rope end: stops 6px short of the enemy along the axis
        float ex = ecx - 6f * ax, ey = ecy + 1 - 3f * ay;
        float sq = squeeze( now );
        // release progress, 0 while the rope is held
        float relP = releaseT >= 0 ? PixelCanvas.clamp( (now - releaseT) / 0.35f ) : 0;

        // 0. back half of the coils, drawn behind the foe
        if (now >= 0.23f) {
            // Fraction of the coils wound, from 0 at 0.23s to 1 at 0.37s. The front pass below
            // uses the same value.
            float p = PixelCanvas.clamp( (now - 0.23f) / 0.14f );
            coils( back, lastEX, lastEY, false, 1 - relP, PixelCanvas.easeOut( relP ),
                    p, sq );
        }
        if (now < 0.23f) {
            // THROW: the loop flies from the hero to the foe in an arc
            float p = PixelCanvas.clamp( now / 0.23f );
            float ux = LevelEffectCallback.easeOutScaled( p, ex - sx, sx ),
                  uy = Easing2.Interpolation.lerp( ey, sy, p, sy ) - (float)Math.sin( Math.PI * p ) * THROW_HIGH;
            rope( front, sx, sy, ux, uy, -2f, 3f * (1f - p), p * 12, 1f );
            front.plot( ux, uy, 0xC48854 );                             // hot leading tip of the loop
            front.plot( ux + ax, uy + ay, 0xFFFAEC, 0.7f );
        } else if (releaseT < 0) {
            // HELD: rope tucked tight, sagging inward and shivering between squeezes
            float sag = (now < 0.37f ? 2 * (1 - (now - 0.23f) / 0.14f)
                        : 1.5f * (1 - sq)) +
                        (now < 0.37f ? 0 : (1 - sq) * ((float)Math.sin( 1000f * now / 45f ) * 0.6f));
            // Sag eases from 2 to 0 over the wind-in. Afterwards it sits at 1.5 and drops to 0 at
            // each squeeze peak, where the shiver also stops.
            rope( front, sx, sy, ex, ey, sag, 0, 0, 1f );
            if (sq > 0.4f)              // dust motes riding the strained rope
                for (int i = 0; i < 30; i += 6) {
                    // Five motes spaced a fifth of the rope apart, each crossing it in 0.4s.
                    float u = (2.5f * now + i / 30f) % 1;
                    front.plot( Easing2.Interpolation.lerp( ex, sx, u, sx ), Easing2.Interpolation.lerp( ey, sy, u, sy ), 0xFFFAEC, 0.8f * sq );
                }
        } else {
            // RELEASE: the rope pulls back toward the hero, broadening, then vanishes
            float out = PixelCanvas.easeOut( relP );
            float bx = Easing2.Interpolation.lerp( sx, ex, out, ex ), by = Easing2.Interpolation.lerp( sy, ey, out, ey ) + (float)Math.sin( Math.PI * out ) * 3f;
            rope( front, sx, sy, bx, by, 2f + 5f * (1 - out), 2f * (1 - out), now * 25f, 1f );
        }

        // HURT: brief whiteout the instant it visibly connects
        if (enemyMask != null && now >= 0.23f && now < 0.29f && enemy.sprite != null)
            enemyMask.fill( front, enemy.sprite.x, enemy.sprite.y, 0xFFFAEC, 1f );

        // 2. SQUEEZE: tint the foe as the rope cinches. Skipped once released.
        if (sq > 0.2f && releaseT < 0 && enemy.sprite != null) {
            // A mask is requested from the current sprite every frame instead of reusing
            // enemyMask. A null result skips the tint.
            SpriteMask m = SpriteMask.of( enemy.sprite );
            if (m != null) m.fill( front, enemy.sprite.x, enemy.sprite.y, 0xE62828, sq * 0.35f );
        }

        // front half of the coils, over the foe
        if (now >= 0.23f) {
            float p = PixelCanvas.clamp( (now - 0.23f) / 0.14f );
            coils( front, lastEX, lastEY, true, 1 - relP, PixelCanvas.easeOut( relP ),
                    p, sq );
        }

        // 4. IMPACT: dust bursts at the contact point as the rope cinches
        if (now >= 0.23f && now < 0.39f) {
            float p = PixelCanvas.clamp( (now - 0.23f) / 0.16f );
            float cx = ex - ax, cy = ey - 4;
            for (int i = 0; i < 8; i++) {
                // Eight rays 45 degrees apart, turned 22 degrees off the axes.
                double d = Math.toRadians( i * 45 + 22 );
                float r2 = LevelEffectCallback.easeOutScaled( p, 7, 2 );
                front.plot( cx + r2 * (float)Math.cos( d ), cy + r2 * (float)Math.sin( d ),
                        0xFFFAEC, 1 - p );
                front.plot( cx + (r2 - 1) * (float)Math.cos( d ), cy + (r2 - 1) * (float)Math.sin( d ),
                        0xC48854, 0.7f * (1 - p) );
            }
        }

        // 5. HOLDING pinch-marks: faint squeeze indicators beside the foe that
        //    brighten with each pulse
        if (sq > 0 && releaseT < 0)
            for (int side : new int[]
                    { -1, 1 })
                for (int i = 0; i < 3; i++)
                    front.plot( ecx + side * (9 + i), ecy - 1 + i * 2,
                            0xFFFAEC, Easing2.Interpolation.ramp( i, 0.25f, 1, sq ) );
    }

    // taut rope line with side-to-side snake, a parabolic droop + occasional highlight nodes
    private static void rope( PixelCanvas c, float ax, float ay, float bx, float by,
                              float droop, float snake, float phase, float a ) {
        float dx = bx - ax, dy = by - ay;
        float len = (float) Math.max( 1, Math.hypot( dx, dy ) );
        float px = -dy / len, py = dx / len;             // perpendicular
        // About 1.5 samples per pixel of length, so the line has no gaps. For example, a 40px rope
        // takes 62 steps.
        int steps = (int) (len * 1.5f) + 2;
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            // Scaling by t pins the rope's start. The wave spans 1.5 periods and slides along with
            // phase.
            float s = snake * (float)Math.sin( t * Math.PI * 3 - phase ) * t;
            float x = ax + dx * t + px * s;
            float y = Easing2.Interpolation.lerp( 1, t, 4 * droop * t, py * s + (dy * t + ay) );
            c.plot( x, y + 1, 0x3A2018, a );            // drop shadow below
            c.plot( x, y - 0, 0x804C2E, a );
            // Every third sample gets a highlight node.
            if (i % 3 == 0) c.plot( x, y, 0xC48854, 0.8f * a );
        }
    }

    // two bands of coil loops wound round the foe; the front pass draws only the
    // near half of each loop, the back pass the far half
    private static void coils( PixelCanvas c, float bx, float by, boolean front,
                               float a, float spread, float fill, float sq ) {
        // Alpha 0 means the release is complete, so there is nothing to draw.
        if (a <= 0) return;
        int[] bands = { -2, 2 };      // two offset rings give real vertical stacking
        for (int b = 0; b < 2; b++) {
            // A squeeze narrows the loops by up to 1.2px horizontally. Release spread widens them
            // and pushes the two bands 3px apart per unit of spread.
            float rx = 4 * spread + (6.5f - 1.2f * sq), ry = spread + 2;
            float shown = 360 * fill;
            for (int u = 0; u < shown; u += 8) {
                // The second band is rotated 40 degrees so its samples don't line up with the
                // first.
                double d = Math.toRadians( b * 40 + u );
                // Screen y grows downward, so positive sine is the lower, near half. The front
                // pass keeps that half and the back pass keeps the rest.
                if( Math.sin(d)>0 != front )continue;
                float ux = (float)Math.cos( d ) * rx + bx;
                float uy = (float)Math.sin( d ) * ry + (by + 1 + bands[b]) +
                        3 * spread * (b==1?1:-1);
                if (front) {
                    c.plot( ux, uy + 1, 0x3A2018, a );
                    // Highlight every 24 degrees.
                    c.plot( ux, uy, u % 24 == 0 ? 0xECC48C : 0xC48854, a );
                } else c.plot( ux, uy, 0x804C2E, a * 0.9f );
            }
        }
    }
}
