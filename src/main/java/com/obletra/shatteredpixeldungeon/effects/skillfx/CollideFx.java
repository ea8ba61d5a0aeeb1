package com.obletra.shatteredpixeldungeon.effects.skillfx;

import PathUtils.BufferUtils2;
import Easing2.Interpolation;
import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.ArrayList;

/**
 * The shared body-blow impact: a dash trail, a windup lurch, a connect-flash,
 * recoil and a skid of the struck enemy.
 */
public class CollideFx extends SkillFx {

    private final Char       hero;
    private final Char       enemy;
    private final Callback   onWindup;     // fire the cast payload once the lurch lands
    private       boolean    windupDone;

    private final float dx, dy, nx, ny;    // hero→enemy unit (dx,dy) + perpendicular (nx,ny)

    // hero trail: [heroX, heroY, tSample]
    private final ArrayList<float[]> heroTrail = new ArrayList<>();
    // dust: [worldX, worldY, vx, vy, tBirth, life, colour]
    private final ArrayList<float[]> dust      = new ArrayList<>();
    private       int    seed    = 0;
    /**
     * Starts true so neither step nor onEnd fires a knock until impact(Callback) arms one. A bare
     * impact() leaves it true, so the recoil still runs.
     */
    private       boolean knocked   = true;
    private       boolean recoiling = false;
    private       Callback onKnock;

    private final float heroBaseX, heroBaseY;
    private       float recoilX, recoilY;
    private       float dashStart  = -1f;
    private       float impactT    = -1f;
    private       float impactX, impactY;
    private       SpriteMask enemyMask;  private float enemyMX, enemyMY;
    private       float lastEX, lastEY, skidX0, skidY0;
    private       float stopT      = -1f;
    private       int   stillFrames;

    public CollideFx( Char hero, Char enemy, int slot, boolean melee, Callback onWindup ) {
        super( 200, 200, true );           // 200×200 buffer; drawn centred on the hero
        this.hero = hero;
        this.enemy = enemy;
        this.onWindup = onWindup;

        PointF hc = hero.sprite.center();
        PointF ec = (enemy != null && enemy.sprite != null) ? enemy.sprite.center() : hc;
        float vx = ec.x - hc.x, vy = ec.y - hc.y;
        // Clamping the length to at least 1 keeps the direction finite when the enemy has no
        // sprite (ec falls back to hc) or both share a centre. Then dx, dy, nx and ny are all 0.
        // Example: an offset of (3,4) gives d=5, (dx,dy)=(0.6,0.8) and (nx,ny)=(-0.8,0.6).
        float d = (float) Math.max( 1.0, Math.hypot( vx, vy ) );
        dx = vx / d;  dy = vy / d;  nx = -dy;  ny = dx;

        heroBaseX = hero.sprite.x;  heroBaseY = hero.sprite.y;

        // Ranged casts have no wind-up lurch — fire the payload immediately;
        // melee waits for its lurch to land first.
        windupDone = !melee;
        // A ranged payload runs inside the constructor, before the buffers are placed.
        if ( !melee && onWindup != null ) onWindup.call();

        place();
        redraw();                      // seed the first buffer
    }

    /** Starts the dash trail at the current time. */
    public void dash() {
        dashStart = time;
    }

    @Override public boolean finished( float time ) {
        // hard ceiling (3.5s)
        if ( time > 3.5f ) return true;
        if ( impactT < 0 ) {
            // no impact yet: a dash that never hits ends 1.5s after it started
            return dashStart >= 0 && time - dashStart > 1.5f;
        }
        // after impact: hold long enough for the skid to come to rest
        float settle = stopT >= 0 ? stopT : impactT + 0.9f;
        // Example: impact at 1.0 with no stop gives settle 1.9, so the effect ends after 2.35.
        // With a stop at 1.2 it ends after max(1.5, 1.65) = 1.65.
        return time > Math.max( impactT + 0.5f, settle + 0.45f );
    }

    /** Lands the blow and runs the callback once the knock fires; if the blow has
     *  already landed, the callback runs at once. */
    public void impact( Callback afterHit ) {
        // Once the blow has landed, the new callback runs at once and any knock still pending
        // keeps its own callback.
        if ( impactT >= 0 ) { if ( afterHit != null ) afterHit.call(); return; }
        // The callback is stored and the knock armed before impact() sets impactT, so the first
        // step after impact can fire it.
        onKnock = afterHit;
        knocked = false;
        impact();                      // the connect: shake + spark + skid
    }

    /** Fires a pending knock, restores the hero from an unfinished recoil, and if the
     *  windup never finished puts the hero back and fires the payload. */
    @Override public void onEnd() {
        // The knock fires before the recoil and windup are undone, so its callback still sees the
        // hero where the effect left him.
        if (!knocked) knock();          // the hook must never strand the cast
        if ( recoiling ) endRecoil();
        if ( !windupDone ) {
            windupDone = true;
            if ( hero.sprite != null ) {
                hero.sprite.x = heroBaseX;  hero.sprite.y = heroBaseY;
            }
            if ( onWindup != null ) onWindup.call();
        }
    }

    // -------------------------------------------------------------- per-frame paint
    @Override public void render( float time ) {
        PixelCanvas fg = front, bg = back;

        // ---- dust motes (painted on the back canvas) ----
        for ( float[] p : dust ) {
            float age = time - p[4];
            if ( age < 0 || age >= p[5] ) continue;
            float life = 1f - age / p[5];
            float px = Interpolation.mulMulAdd( p[2], age, 3f, p[0] ) ;
            float py = Interpolation.mulMulAdd( p[3], age, 3f, p[1] ) ;
            bg.plot( px, py, 0xC4B496, 0.9f * life );
            bg.plot( px + 1, py, 0x8C7E6A, 0.6f * life );
            if ( life > 0.5f ) bg.plot( px, py - 1, 0xC4B496, 0.5f * life );
        }

        // ---- skid line behind the sliding victim --------------
        if ( impactT >= 0 && enemy != null ) {
            // Until stopT is set, the term is time minus time, so the line stays at full strength.
            // After the stop it holds for 0.1s, then fades over 0.3s.
            float a = 1f - PixelCanvas.clamp( (time - (stopT >= 0 ? stopT : time) - 0.1f) / 0.3f );
            bg.line( skidX0, skidY0, lastEX, lastEY, 0x282224, 0.5f * a );
        }

        // ---- dash trail: hero ghosts fading BEHIND him ------------
        if ( dashStart >= 0 && hero.sprite != null ) {
            int n = heroTrail.size();
            if ( n > 1 ) {
                // Before impact the trail alpha is 1. After impact it fades out within 0.1s.
                float alpha = 1f - PixelCanvas.clamp( (time - (impactT >= 0 ? impactT : time)) / 0.1f )
                            ;
                if ( alpha > 0 && (time - dashStart) < 0.6f ) {
                    // ghosts of the hero at the trail samples 8px and 16px back.
                    SpriteMask hm = SpriteMask.of( hero.sprite );
                    // Both ghosts are measured back from the newest sample. trailAt returns null
                    // while no older sample is far enough away, and then that ghost is skipped.
                    float[] s0 = trailAt( 8,  BufferUtils2.fromEnd( heroTrail, 1 ) );
                    float[] s1 = trailAt( 16, BufferUtils2.fromEnd( heroTrail, 1 ) );
                    if ( hm != null ) {
                        if ( s1 != null ) hm.ghost( fg, Math.round( s1[0] ), Math.round( s1[1] ), 0xD6702C, 0.45f * alpha );
                        if ( s0 != null ) hm.ghost( fg, Math.round( s0[0] ), Math.round( s0[1] ), 0xFFAA46, 0.8f  * alpha );
                    }
                    // speed lines streaking behind the dash.
                    float cx = hero.sprite.center().x - dx * 6f, cy = hero.sprite.center().y;
                    int[][] wave = { {-3,14}, {1,20}, {4,10} };
                    for ( int s = 0; s < 3; s++ ) {
                        float baseX = BufferUtils2.spread( dx, s, 2f, cx + nx * wave[s][0] ), baseY = BufferUtils2.spread( dy, s, 2f, cy + ny * wave[s][0] );
                        for ( int k = 0; k < wave[s][1]; k++ ) {
                            float px = baseX - dx * k, py = baseY - dy * k;
                            fg.plot( px, py, 0xFFFAEC, Interpolation.divSubMul( k, wave[s][1], 1f, alpha * 0.7f ));
                        }
                    }
                }
            }
        }

        // ---- connect: enemy white flash, shockwave, sparks, ray burst --------
        if ( impactT < 0 ) return;
        float seg = time - impactT;

        // The flash lasts 0.06s, the same span as the delay before the knock.
        if ( enemyMask != null && seg < 0.06f ) {
            enemyMask.fill( fg, enemyMX, enemyMY, 0xFFFAEC, 1f );
        }
        if ( seg < 0.28f ) {
            float k = PixelCanvas.clamp( seg / 0.28f );
            float ring = LevelEffectCallback.easeOutScaled( k, 12f, 4f );
            float fade = 1f - k;
            // This draws 21 points on an arc from -40° to 40°, laid out in the hero→enemy frame.
            // The arc is stretched 1.1 across and 0.8 along the strike.
            for ( int deg = -40; deg <= 40; deg += 4 ) {
                double rad = Math.toRadians( deg );
                float ox = (float) Math.cos( rad ) * ring * 0.8f;
                float oy = (float) Math.sin( rad ) * ring * 1.1f;
                float px = impactX + dx * ox + nx * oy;
                float py = impactY + dy * ox + ny * oy;
                fg.plot( px, py, k < 0.35f ? 0xFFFAEC : 0xFFAA46, fade );
                fg.plot( px - dx, py - dy, k < 0.35f ? 0xFFAA46 : 0xD6702C, fade * 0.8f );
            }
            if ( seg < 0.06f ) {
                int[][] core = { {0,0},{1,0},{-1,0},{0,1},{0,-1},{2,0},{0,-2},{0,2} };
                for ( int[] c : core ) fg.plot( impactX + c[0], impactY + c[1], 0xFFFAEC );
            }
            for ( int r = 0; r < 6; r++ ) {
                // The six rays sit at -60°, -36°, -12°, 12°, 36° and 60° around the strike
                // direction.
                double rad = Math.toRadians( -60 + r * 24 );
                float rr = LevelEffectCallback.easeOutScaled( k, 18f, 6f );
                float ox = (float) Math.cos( rad ) * rr, oy = (float) Math.sin( rad ) * rr;
                float px = impactX + dx * ox + nx * oy, py = impactY + dy * ox + ny * oy;
                fg.plot( px, Interpolation.mulMulAdd( k, 20f, k, py ), ( r % 2 == 1 ) ? 0xFFAA46 : 0xA05C34, fade );
            }
        }

        // ---- skid settle: a thin dust puff where the sliding victim rests -----
        if ( stopT >= 0 ) {
            float k = PixelCanvas.clamp( (time - stopT) / 0.3f );
            if ( k < 1f ) {
                for ( int s = 0; s < 7; s++ ) {
                    // The angles run 90° to 270°, so cos spreads the dust sideways. The absolute
                    // sin keeps every mote at or above the resting point.
                    float ang = 90 + s * 30;
                    bg.plot( lastEX + (float) Math.cos( Math.toRadians( ang ) ) * 9f * PixelCanvas.easeOut( k ) * (s % 2 == 1 ? 1f : 0.6f),
                                  lastEY - Math.abs( (float) Math.sin( Math.toRadians( ang ) ) ) * 5f * PixelCanvas.easeOut( k ),
                                  0xC4B496, 1f - k );
                }
            }
        }
    }

    // -------------------------------------------------------------- per-frame state
    @Override public void step( float dt, float time ) {
        // ---- windup: the hero pulls back before the strike ---------
        if ( !windupDone ) {
            if ( hero.sprite != null ) {
                // This pulls the hero up to 2px opposite the strike over the first 0.1s of effect
                // time.
                float wd = PixelCanvas.easeOut( time / 0.1f ) * 2f;
                hero.sprite.x = heroBaseX - Math.round( dx * wd );
                hero.sprite.y = heroBaseY - Math.round( dy * wd );
            }
            if ( time >= 0.1f ) {                       // wind-up done → start the dash + fire the payload
                windupDone = true;
                // The sprite is restored before the payload runs, so the payload sees the hero at
                // his base position.
                if ( hero.sprite != null ) { hero.sprite.x = heroBaseX; hero.sprite.y = heroBaseY; }
                dashStart = time;
                if ( onWindup != null ) onWindup.call();
            }
        }

        // ---- the knock fires 0.06s after impact
        if (impactT >= 0 && !knocked && time - impactT >= 0.06f) knock();

        if ( hero.sprite == null ) return;

        // ---- connect recoil: a quick backward snap, then restore x/y ----------------
        if ( impactT >= 0 && knocked ) {
            // The recoil starts once the 0.06s knock window has passed and lasts 0.2s. A sine
            // carries it 0 → 2px back → 0.
            float rt = (time - impactT - 0.06f) / 0.2f;
            if ( rt > 0 && rt < 1 ) {
                recoiling = true;
                float pull = (float) Math.sin( rt * Math.PI ) * 2f;   // 0 → back → 0
                hero.sprite.x = recoilX - Math.round( dx * pull );
                hero.sprite.y = recoilY - Math.round( dy * pull );
            } else if ( rt >= 1 && recoiling ) {
                endRecoil();
            }
        }

        // keep the fx centred on the hero every frame
        place();

        // ---- pump the dash trail + its dust ---------------------------------
        if ( dashStart >= 0 && impactT < 0 && time - dashStart < 0.5f) {
            float hx = hero.sprite.x, hy = hero.sprite.y;
            // A new sample is added only after the hero has moved at least 1px, so standing frames
            // add no samples and no dust.
            if (heroTrail.isEmpty() || dist(BufferUtils2.fromEnd(heroTrail, 1), hx, hy) >= 1f) {
                heroTrail.add( new float[] { hx, hy, time } );

                // dust scuffed off his feet as he runs: a few motes thrown back along the stride,
                // born at the sprite's foot level. velocity = reverse-of-travel + a little sideways spray.
                if (heroTrail.size() > 1) {
                    float footX = hero.sprite.center().x - dx * 3f;   // behind the hero
                    float footY = hero.sprite.height() + hy - 2f;
                    for (int d = 0; d < 2; d++) {
                        // seed advances once per mote. Channels 1–4 on the same seed give that
                        // mote independent values.
                        float back = 4f + PixelCanvas.hash(++seed, 1) * 10f;   // behind
                        float side = (PixelCanvas.hash(seed, 2) - 0.5f) * nx * 8f;   // sideways spray
                        float up   = -2f - PixelCanvas.hash(seed, 3) * 6f; // initial upward kick

                        dust.add(new float[] { footX, footY, -dx * back + side, up, time,
                                0.25f + PixelCanvas.hash(seed, 4) * 0.2f, 0xC4B496 });
                    }
                }
            }
        }

        // ---- pump the victim's skid dust + drift detector after impact --------
        if ( impactT >= 0 && stopT < 0 && enemy != null && enemy.sprite != null) {
            float ec = enemy.sprite.center().x;
            float el = enemy.sprite.y + enemy.sprite.height() - 1f;
            float drift = (float) Math.hypot( ec - lastEX, el - lastEY );
            // Moving more than 0.5px in a frame counts as sliding. A stop needs the enemy to be
            // more than 3px from the skid start and still for 2 frames in a row. A victim that
            // never moves is stopped only by the 0.9s cap.
            if ( drift > 0.5f ) {
                stillFrames = 0;
                dust.add( new float[] { ec - dx * 4f, el, -dx * 8f, -3f - PixelCanvas.hash( ++seed, 5 ) * 7f, time, 0.3f, 0xC4B496 } );
            } else if ( Math.hypot( ec - skidX0, el - skidY0 ) > 3 && ++stillFrames >= 2 ) {
                stopT = time;
            }
            lastEX = ec; lastEY = el;
            // hard cap: the skid counts as stopped 0.9s after impact
            if (time - impactT > 0.9f && stopT < 0) stopT = time;
        }
    }

    /** Put the hero back to his position from before the recoil and clear the recoil flag. */
    private void endRecoil() {
        recoiling = false;
        if ( hero.sprite != null ) { hero.sprite.x = recoilX; hero.sprite.y = recoilY; }
    }

    /** Fire the knock callback once. */
    private void knock() { knocked = true; Callback a = onKnock; onKnock = null; if ( a != null ) a.call(); }

    private static float dist(float[] p, float x, float y) { return (float) Math.hypot(p[0] - x, p[1] - y); }

    /** Centre the buffers on the hero's centre. */
    private void place() {
        // With no hero sprite, the current centre is reused, so the buffers stay where they are.
        PointF c = hero.sprite != null ? hero.sprite.center()
                   : new PointF( front.ox + 100f, front.oy + 100f );
        front.origin( c.x - 100f, c.y - 100f );
        back.origin( front.ox, front.oy );
    }

    /**
     * minEpoch is a distance in pixels. The search starts at the second-newest sample because the
     * newest one is lastRef itself.
     */
    private float[] trailAt( float minEpoch, float[] lastRef ) {
        for ( int i = heroTrail.size() - 2; i >= 0; i-- ) {
            float[] s = heroTrail.get( i );
            if ( dist( s, lastRef[0], lastRef[1] ) >= minEpoch ) return s;
        }
        return null;
    }

    /** Contact point, enemy flash mask and skid start — taken the moment the blow lands. */
    public void impact() {
        // Only the first call records the blow, so later calls cannot restart the flash or the
        // skid.
        if ( impactT >= 0 ) return;
        impactT = time;
        // The recoil snaps back from and returns to this position.
        if ( hero.sprite != null ) { recoilX = hero.sprite.x; recoilY = hero.sprite.y; }

        PointF hc = hero.sprite != null ? hero.sprite.center() : new PointF();
        // The contact point is 7px ahead of the hero's centre along the strike and 1px up.
        impactX = hc.x + dx * 7f;
        impactY = hc.y + dy * 7f - 1f;

        if ( enemy != null && enemy.sprite != null) {
            enemyMask = SpriteMask.of( enemy.sprite );
            enemyMX = enemy.sprite.x; enemyMY = enemy.sprite.y;
            lastEX = skidX0 = enemy.sprite.center().x;
            lastEY = skidY0 = enemy.sprite.y + enemy.sprite.height() - 1f;
        }

        PixelScene.shake( 2, 0.08f );                  // camera shake on impact
    }
}
