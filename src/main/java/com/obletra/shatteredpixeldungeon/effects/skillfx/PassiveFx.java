/*
 * Plays a short on-hit effect on the attacked character, with the Mode choosing which one. Each
 * render call draws streaks, particles and flashes for the current phase. Each step call fires
 * screen shakes, moves the target sprite through a Tweak and, for the flurry, lands the hits. The
 * constructor fixes the sprite's starting position and center and sets the effect length total;
 * flurry and impact are optional setters that change the hit schedule or the slam direction and
 * debuff visual. finished compares the phase with total, so anything that changes total changes
 * how long the effect runs, and onEnd restores the sprite and lands any flurry hits still owed.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import app.util.random.LevelEffectCallback;
import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

/**
 * Weapon-type effects played on the target of an ordinary attack, one per {@link Mode}.
 */
public class PassiveFx extends WeaponTypeFx {

    /**
     * Each constant selects one branch in the constructor, render, step and spriteMotion; a mode
     * missing from a switch skips that part, so SWORD_FOLLOW, for example, gets no shake and no
     * sprite motion.
     */
    public enum Mode {
        BLUNT, POLE_KNOCK, POLE_CRIPPLE, CROSSBOW, IMPACT, WHIP, SWORD_FOLLOW, SWORD_CRIT, FIST_UPPER, FIST_FLURRY
    }

    private final Mode mode;
    /**
     * Built once from the target sprite; used for every flash and for the afterimages in
     * slideDecor, which checks it for null first.
     */
    private final SpriteMask mask;
    /**
     * Captured at construction, before the Tweak moves anything, so flashes, shadows and ground
     * marks stay where the hit landed.
     */
    private final float startX, startY;
    private final PointF startCenter;
    /**
     * Holds the temporary sprite transform; each moving mode ends its motion with restore, and
     * onEnd restores it once more.
     */
    private final Tweak tweak;

    /**
     * Effect length in phase units, read by finished; set per mode below, recomputed by flurry and
     * cut short for BLUNT in step. The fade-outs in blunt, whip and impact are measured back from
     * it, so they follow any change.
     */
    private float total;
    private float wallX, wallY; // unit vector toward the wall (impact)
    private int debuff = -1;    // which debuff visual to show on impact, -1 for none
    /**
     * hits is the flurry's hit count and fired how many have landed; both loops that raise fired
     * test fired < hits first, so it never passes hits.
     */
    private int hits = 0;
    /**
     * Spacing between flurry hits; through hitT, hit i lands at 0.02 + i * 0.09.
     */
    private float hitGap = 0.09f;
    private int fired = 0;
    private Callback onHit;

    public PassiveFx( Char attacker, Char enemy, Mode mode ) {
        super( attacker, enemy, 96, true );
        this.mode = mode;
        mask = SpriteMask.of( enemy.sprite );
        startX = enemy.sprite.x;
        startY = enemy.sprite.y;
        startCenter = new PointF( ec.x, ec.y );
        tweak = new Tweak( enemy );

        // Every Mode has its own length here; FIST_FLURRY's 0.6 only holds until flurry replaces
        // it.
        switch (mode) {
            case BLUNT:        total = 1.6f; break;
            case POLE_KNOCK:   total = 0.85f; break;
            case POLE_CRIPPLE: total = 0.9f; break;
            case CROSSBOW:     total = 0.85f; break;
            case IMPACT:       total = 1.3f; break;
            case WHIP:         total = 1.5f; break;
            case SWORD_FOLLOW: total = 0.45f; break;
            case SWORD_CRIT:   total = 0.5f; break;
            case FIST_UPPER:   total = 0.7f; break;
            case FIST_FLURRY:  total = 0.6f; break;
            default:           total = 0.6f;
        }
    }

    @Override
    public boolean finished( float phase ) { return phase >= total; }

    /** Sets the number of hits and the callback run as each hit lands */
    public PassiveFx flurry( int hits, Callback onHit ) {
        this.hits = hits;
        this.onHit = onHit;
        // Leaves 0.48 after the last hit, more than the 0.3 finisher burst needs: for 5 hits,
        // total = 4 * 0.09 + 0.5 = 0.86 with the last hit at 0.38. Set this before the effect is
        // stepped, since step fires hits against hits and hitT.
        total = (hits - 1) * hitGap + 0.5f;
        holdQueue();
        return this;
    }

    /** Sets the direction of the wall and which debuff visual to show */
    public PassiveFx impact( int bounceX, int bounceY, int debuff ) {
        // The length is floored at 1, so a zero offset gives a zero vector instead of a division
        // by zero: (3,4) gives (0.6,0.8), (1,1) about (0.707,0.707) and (0,0) gives (0,0).
        float len = (float) Math.max( 1, Math.hypot( bounceX, bounceY ) );
        wallX = bounceX / len;
        wallY = bounceY / len;
        // 0 draws marks under the target, 1 a spiral with stars over the head, and any value from
        // 2 up draws falling drops with a tinted flash; the default -1 draws nothing, because
        // impact requires debuff >= 0.
        this.debuff = debuff;
        return this;
    }

    @Override
    public void onEnd() {
        // Restored first so the sprite isn't left squashed or offset when the effect ends in
        // mid-motion.
        tweak.restore();
        // safety: make sure every hit of a flurry has landed
        if (mode == Mode.FIST_FLURRY) {
            // Catches up hits that step never reached, for example when playback ends before the
            // phase passes the last hit time, so the landed count reaches hits.
            while (fired < hits) {
                fired++;
                if (onHit != null) onHit.call();
            }
        }
    }

    // ===================================================================

    @Override
    public void render( float p ) {
        // Each helper draws on front, and several also plot straight onto back for shadows, cracks
        // and ground marks.
        switch (mode) {
            case BLUNT:        blunt( front, p ); break;
            case POLE_KNOCK:   poleKnock( front, p ); break;
            case POLE_CRIPPLE: poleCripple( front, p ); break;
            case CROSSBOW:     crossbow( front, p ); break;
            case IMPACT:       impact( front, p ); break;
            case WHIP:         whip( front, p ); break;
            case SWORD_FOLLOW: sword( front, p, false ); break;
            case SWORD_CRIT:   sword( front, p, true ); break;
            case FIST_UPPER:   upper( front, p ); break;
            case FIST_FLURRY:  flurryDraw( front, p ); break;
        }
    }

    @Override
    public void step( float from, float to ) {
        if (mode == Mode.FIST_FLURRY) {
            // Lands every hit whose time falls inside this step, so one large step can land
            // several. The last hit gets a stronger and longer shake (2 for 0.1) than the others
            // (1 for 0.04).
            while (fired < hits && to >= hitT( fired )) {
                boolean killing = ++fired == hits;
                PixelScene.shake( killing ? 2f : 1f, killing ? 0.1f : 0.04f );
                if (onHit != null) onHit.call();
            }
        }
        // A single shake at the very start of playback; POLE_CRIPPLE, SWORD_FOLLOW and FIST_FLURRY
        // get none here.
        if (SkillFx.crossed( from, to, 0.001f )) {
            switch (mode) {
                case BLUNT:      PixelScene.shake( 2f, 0.08f ); break;
                case IMPACT:     PixelScene.shake( 2f, 0.08f ); break;
                case POLE_KNOCK: PixelScene.shake( 2f, 0.1f ); break;
                case CROSSBOW:   PixelScene.shake( 1f, 0.06f ); break;
                case WHIP:       PixelScene.shake( 1f, 0.06f ); break;
                case SWORD_CRIT: PixelScene.shake( 1f, 0.05f ); break;
                case FIST_UPPER: PixelScene.shake( 1f, 0.06f ); break;
                default:
            }
        }
        // Runs after the flurry loop, so fired already counts this step's hits when the nudge is
        // chosen. In the blunt cut-off below, a first step to 0.6 without Paralysis drops total
        // from 1.6 to 0.8; later steps leave it there, and the stars, which fade over the last 0.2
        // of total, fade out in exactly that remaining time.
        spriteMotion( to );
        // without a paralysis there is nothing to hold the stars for, so end the blunt effect early
        if (mode == Mode.BLUNT && to > 0.5f
                && enemy.buff( Paralysis.class ) == null
                && total > to + 0.2f) total = to + 0.2f;
    }

    /** Target sprite transform for the modes that move it */
    private void spriteMotion( float p ) {
        // Without a sprite there is nothing to transform; render still draws, because live() falls
        // back to startCenter.
        if (enemy.sprite == null) return;
        switch (mode) {
            case BLUNT:
                // Neutral during the flash, then a damped wobble: w starts at 0.28 (scales 1.196
                // and 0.72) and swings through one and a half cosine periods, shrinking to zero by
                // 0.4.
                if (p < 0.05f) tweak.set( 0, 0, 1, 1, 0 );
                else if (p < 0.4f) {
                    float w = (float)(Math.cos( (p-0.05f)/0.35f * Math.PI * 3 ) * 0.28 * (1 - (p-0.05f)/0.35f));
                    tweak.set( 0, 0, 1 + w*0.7f, 1 - w, 0 );
                } else tweak.restore();
                break;
            case IMPACT:
                if (p < 0.3f) {
                    // Full strength until 0.05, then it eases to rest by 0.3. With the wall at
                    // (1,0) and t = 1 the call gets 2, 0, 0.78, 1.11, 0; a diagonal wall spreads
                    // mag over both axes.
                    float t = p < 0.05f ? 1 : 1 - PixelCanvas.easeOut( (p - 0.05f)/0.25f );
                    float mag = 0.22f * t;   // squash along the wall direction, stretch across it
                    float ax = Math.abs(wallX), ay = Math.abs(wallY);
                    tweak.set( wallX * 2 * t, wallY * 2 * t,
                            1 - mag*ax + mag*0.5f*ay, 1 - mag*ay + mag*0.5f*ax, 0 );
                } else tweak.restore();
                break;
            case POLE_CRIPPLE:
                // t eases in over 0.06 to 0.18, and recover fades it out between 0.55 and 0.75.
                // The tilt is 16 * t, with its side set by the sign of dx, and from 0.3 a |sin|
                // dip of up to t is taken off the 3 * t drop.
                if (p < 0.06f) tweak.set(0, 0, 1, 1, 0);
                else if (p < 0.75f) {
                    // sink and tilt, then ease back upright
                    float t = PixelCanvas.easeOut( (p - 0.06f) / 0.12f );
                    float recover = 1 - PixelCanvas.clamp( (p - 0.55f) / 0.2f );   // back to 0 by ~0.75
                    t *= recover;
                    // a bobbing dip after 0.3
                    float limp = p > 0.3f ? (float)Math.abs(Math.sin((p - 0.3f) * 14)) * 1f : 0;
                    tweak.set( 0, 3*t - limp*t, 1, 1,
                            (dx >= 0 ? 1 : -1) * 16 * t );
                } else tweak.restore();
                break;
            case WHIP:
                // The sway amplitude shrinks linearly to zero across the 0.4 window, and t * 22
                // gives about 1.4 sine periods over it.
                if (p > 0.05f && p < 0.45f) {
                    float t = p - 0.05f;
                    float fade = 1 - t / 0.4f;
                    double ang = t * 22;
                    tweak.set( (float)Math.sin( ang ) * 1.6f * fade, 0, 1, 1, (float)Math.sin( ang ) * -6 * fade );
                } else tweak.restore();
                break;
            case FIST_FLURRY: {
                // nudge along the hit direction right after each hit
                float end = hits > 0 ? hitT( hits - 1 ) : 0;
                if (p < end + 0.12f) {
                    int i = Math.max( 0, Math.min( fired, hits ) - 1 );
                    float since = p - hitT( i );
                    boolean nudge = fired > 0 && since < 0.05f;
                    tweak.set( nudge ? dx : 0, nudge ? dy : 0, 1, 1, 0 );
                } else tweak.restore();
                break;
            }
            // These times match upper, which shrinks the shadow over the same 0.05 to 0.34 and
            // starts the landing dust at 0.34.
            case FIST_UPPER:
                // lift (0.05→0.2), drop back (0.2→0.34), then a landing squash
                if (p < 0.05f) tweak.set(0, 0, 1, 1, 0);
                else if (p < 0.2f) tweak.set( 0, -7 * PixelCanvas.easeOut( (p-0.05f)/0.15f ), 1, 1, 0 );
                else if (p < 0.34f) tweak.set( 0, -7 * (1 - PixelCanvas.easeIn( (p-0.2f)/0.14f )), 1, 1, 0 );
                else if (p < 0.42f) tweak.set( 0, 0, 1.15f, 0.85f, 0 );
                else tweak.restore();
                break;
            default:
        }
    }

    private void blunt( PixelCanvas g, float p ) {
        // impact flash on the target
        if (p < 0.05f) flash( g, mask, startX, startY, 16774896, 1 );

        // burst of streaks around the target
        PointF live = live();
        // Taken from the starting y and the sprite height (16 without a sprite), so the squash
        // from spriteMotion doesn't move the ground line.
        float groundY = startY + (enemy.sprite != null ? enemy.sprite.height : 16) - 1;
        // Eight streaks 45 degrees apart, turned by 0.39 rad, with their vertical reach flattened
        // by 0.8.
        if (p >= 0.04f && p < 0.22f) {
            float t = (p - 0.04f) / 0.18f;
            for (int i = 0; i < 8; i++) {
                double ang = i * Math.PI / 4 + 0.39;
                float r0 = LevelEffectCallback.easeOutScaled( t, 6, 5 ), r1 = Interpolation.diffMulAdd( 1, t, 4, r0 );
                g.line( live.x + (float)Math.cos(ang)*r0, Interpolation.mulMulAdd( r0, (float)Math.sin(ang), 0.8f, live.y ),
                        live.x + (float)Math.cos(ang)*r1, Interpolation.mulMulAdd( r1, (float)Math.sin(ang), 0.8f, live.y ),
                        i % 2 == 0 ? 16774896 : 16769136, 1-0.6f*t );
            }
        }
        // ground dust ring
        if (p >= 0.05f && p < 0.45f) {
            float t = (p - 0.05f) / 0.4f;
            dustRing( back, live.x, groundY, LevelEffectCallback.easeOutScaled( t, 10, 4 ), 12101776, (1-t)*0.8f );
        }
        // shadow under the target
        float shadeIn = PixelCanvas.clamp((p - 0.05f)/0.05f) * 0.7f;
        // Alpha rises to 0.7 between 0.05 and 0.1 and fades from 1.0 to 1.4; when step has
        // shortened total to about 0.8, the effect ends before this fade begins.
        float shadeA = (1 - PixelCanvas.clamp((p-1)/0.4f)) * shadeIn;
        for (int i = -4; i <= 4; i++) {
            // The outer plots, where |i| > 2, sit one pixel higher, which rounds the shadow's
            // ends.
            float bob = (Math.abs(i) > 2 ? -1f : 0);
            back.plot( live.x + i, groundY + 1 + bob, 2761256, Interpolation.divSubMul( Math.abs(i), 6, 1, shadeA ) );
        }
        // stars circling above the head
        if (p >= 0.3f) {
            // Fades in over 0.3 to 0.4 and out over the last 0.2 of total. The stars follow live()
            // sideways, but their height stays tied to startY.
            float a = PixelCanvas.clamp((p - 0.3f)/0.1f) * (1 - PixelCanvas.clamp((p - total + 0.2f)/0.2f));
            for (int i = 0; i < 3; i++) {
                double ang = p * 5 + i * Math.PI*2/3;
                star( g, live.x + 6*(float)Math.cos(ang), startY - 2 + 2*(float)Math.sin(ang),
                        16774896, 16769136, a );
            }
        }
    }

    /** Crippling pole hit: a low slash across the legs, blood, and a dark streak on the ground */
    private void poleCripple( PixelCanvas g, float p ) {
        // legY is five pixels below the starting center; the slash, blood, spatter and streak are
        // all placed relative to it.
        float legY = startCenter.y + 5;

        if (p < 0.05f) flash( g, mask, startX, startY, 16774896, 1 );

        // low slash across the legs
        if (p < 0.2f) {
            float t = p / 0.2f;
            // draw reaches 6 within 0.04, so the slash snaps open. Because rise is negative, the
            // left end sits lower and the right end higher, and the second line is a fainter copy
            // one pixel down.
            float draw = PixelCanvas.easeOut( p / 0.04f ) * 6;
            float sx = startCenter.x, d = draw * 0.8f, rise = draw * -0.6f;
            g.line( sx - d, legY - rise, sx + d, legY + rise, 16774896, 1 - 0.4f*t );
            g.line( sx - d, legY - rise + 1, sx + d, legY + rise + 1, 15479868, 1 - t );
        }

        // blood and spatter at the legs
        blood( g, startCenter.x, legY - 1, (p - 0.05f) / 0.5f, 6, 21, 0.8f, 10 );
        // Four plots alternate sides at 5, 7, 9 and 11 pixels out and arc up to 2 pixels high
        // halfway through the 0.44 window.
        if (p >= 0.06f && p < 0.5f) {
            float t = (p - 0.06f) / 0.44f;
            for (int i = 0; i < 4; i++) {
                float d = (5 + i * 2) * (i % 2 == 0 ? -1 : 1);
                float r = PixelCanvas.easeOut( t ) * d;
                g.plot( startCenter.x + r, legY + 2 - (float)Math.sin(3.14f*t)*2, 8023132, 0.7f * (1-t) );
            }
        }
        // fading streak on the ground
        float trail = PixelCanvas.clamp((p - 0.06f)/0.05f)*0.8f * (1 - PixelCanvas.clamp((p - 0.6f)/0.3f));
        // Two rows of six plots, each stepping down one pixel after every three (i/3 is integer
        // division); trail ramps to 0.8 over 0.06 to 0.11 and fades from 0.6 to 0.9.
        for (int i = 0; i < 6; i++) {
            back.plot( startCenter.x - 4 + i, legY + 3 + i/3, 5244948, trail );
            back.plot( startCenter.x - 2 + i, legY + 4 + i/3, 5244948, trail*0.8f );
        }
    }

    /** Knockback pole hit: a thrust streak, a crossbar and rings at the struck point, then the slide */
    private void poleKnock( PixelCanvas g, float p ) {
        // Set 4 steps of (dx, dy) back from the center; the streak, crossbar and rings are all
        // laid out from this point.
        float tx = startCenter.x - dx*4, ty = startCenter.y - dy*4;   // the struck point

        if (p < 0.06f) flash( g, mask, startX, startY, 16774896, 1 );

        // thrust streak with a crossbar
        if (p < 0.22f) {
            // The streak grows to 12 within 0.05 while shrink halves it by 0.22; the crossbar
            // along (nx, ny) starts at 4 and fades with fade.
            float t = PixelCanvas.clamp( p / 0.22f );
            float shrink = 1 - 0.5f * t;
            float len = PixelCanvas.easeOut(p / 0.05f) * 12 * shrink;
            float fade = 1 - t, shaft = fade * 4;
            int tipC = p < 0.08f ? 16774896 : 12577023;
            g.line( tx - dx*len, ty - dy*len, tx + dx*len, ty + dy*len, tipC, shrink );
            g.line( tx - nx*shaft, ty - ny*shaft, tx + nx*shaft, ty + ny*shaft, 12577023, fade );
            // two side streaks along the thrust
            float fL = Interpolation.offsetAlong( dx, len, 0.7f, tx ), fT = Interpolation.offsetAlong( dy, len, 0.7f, ty );
            float fx2 = dx*len*0.7f + tx, fy2 = dy*len*0.7f + ty;
            g.line( fL + nx, fT + ny, fx2 + nx, fy2 + ny, 7321840, fade*0.7f );
            g.line( fL - nx, fT - ny, fx2 - nx, fy2 - ny, 7321840, fade*0.7f );
            // impact rings
            float r = LevelEffectCallback.easeOutScaled( t, 9, 3 );
            for (int i = 0; i < 8; i++) {
                double a = i*Math.PI/4;
                g.plot( tx + r*(float)Math.cos(a), ty + r*(float)Math.sin(a), 12577023, fade );
                g.plot( tx + (r+1.5f)*(float)Math.cos(a), ty + (r+1.5f)*(float)Math.sin(a), 3829432, fade*0.6f );
            }
        }

        // Passing true adds the speed lines, which crossbow leaves out.
        slideDecor( g, p, 12577023, 7321840, true );
    }

    /** Knockback trail: afterimages from the start position, optional speed lines, dust at the feet */
    private void slideDecor( PixelCanvas g, float p, int traceColor, int lineColor, boolean tail ) {
        PointF live = live();
        float ddx = live.x - startCenter.x, ddy = live.y - startCenter.y;
        // This local total is the distance the sprite has moved and shadows the field. Afterimages
        // and speed lines need more than 2 pixels and dust more than 6, so a knockback that barely
        // moves draws none of them.
        float total = (float)Math.hypot( ddx, ddy );
        if (total > 2 && p < 0.6f && mask != null) {
            float a = (1 - PixelCanvas.clamp((p - 0.3f)/0.3f)) * 0.6f;
            // Afterimages sit one and two thirds of the way from the start to the current position
            // and fade out between 0.3 and 0.6.
            for (int i = 1; i <= 2; i++) {
                float t = (float)i / 3;
                mask.ghost( g, startX + ddx*t, startY + ddy*t, traceColor,
                        Interpolation.rangeScale( i, 0.25f, 0.5f, a ) );
            }
        }
        // speed lines behind the target (early only)
        if (tail && total > 2 && p < 0.55f) {
            float s = 1 - PixelCanvas.clamp((p - 0.22f)/0.3f);
            for (int i = 0; i < 4; i++) {
                // The four lines are offset sideways by -4.5, -1.5, 1.5 and 4.5 and start 7 steps
                // behind the live center.
                float o = (i - 1.5f) * 3;
                float len = 8 + PixelCanvas.hash( i, 9 ) * 5;
                float wx = live.x - dx*7 + nx*o, wy = live.y - dy*7 + ny*o;
                g.line( wx, wy, wx - dx*len, wy - dy*len, lineColor, s * 0.8f );
            }
        }
        // dust kicked up at the target's feet
        if (total > 6 && p > 0.27f && p < 0.77f) {
            // Dust is kicked up between 0.27 and 0.77, 6 pixels below the live center and 3 steps
            // behind it.
            float t = (p - 0.27f) / 0.5f;
            float fy = live.y + 6;
            for (int i = 0; i < 6; i++) {
                float o = Interpolation.rangeScale( i, 1.5f, 3, i%2==0 ? -1 : 1 );
                float r = PixelCanvas.easeOut( t ) * o;
                g.plot( live.x + r - dx*3, fy - (float)Math.sin(3.14f*t)*2*(1+i%2),
                        i%3==0 ? 12101776 : 8023132, 0.8f*(1-t) );
            }
        }
    }

    /** Current center of the target sprite, or its starting center without a sprite */
    private PointF live() { return enemy.sprite != null ? enemy.sprite.center() : startCenter; }

    /** Crossbow hit: three wavy arcs pushed out from behind the target, then the knockback trail */
    private void crossbow( PixelCanvas g, float p ) {
        if (p < 0.06f) flash( g, mask, startX, startY, 16774896, 1 );

        // three staggered arcs spreading along the shot
        for (int i = 0; i < 3; i++) {
            // Arc i starts at 0.02 + 0.05i (0.02, 0.07, 0.12) and lasts 0.3; its radius d is
            // measured from a point 6 steps behind the center.
            float t = (p - (0.02f + i*0.05f)) / 0.3f;
            if (t < 0 || t >= 1) continue;
            float d = LevelEffectCallback.easeOutScaled( t, 26, 4 );
            float ox = startCenter.x - dx*6, oy = startCenter.y - dy*6;
            // Twenty-one points span plus or minus 0.9 rad. Each is (dx, dy) rotated by a and
            // scaled by off, and the sine ripple in off dies away with 1 - t.
            for (int s = -10; s <= 10; s++) {
                float off = (float)Math.sin( p*60 + s*0.9f ) * (1-t) * 1.2f + d;
                double a = s / 10f * 0.9f;
                float rx = off*((float)Math.cos(a)*dx - (float)Math.sin(a)*dy);
                float ry = off*((float)Math.sin(a)*dx + (float)Math.cos(a)*dy);
                g.plot( ox + rx, oy + ry, i == 0 ? 16774896 : 16762976, Interpolation.divSubMul( Math.abs(s), 12, 1, 1-t ) );
            }
        }
        slideDecor( g, p, 16774896, 16762976, false );
    }

    /** Sword hit: two angled cuts, or one longer cut plus a streak for a crit */
    private void sword( PixelCanvas g, float p, boolean crit ) {
        // A crit draws one cut at -40 degrees plus the big flash; otherwise two cuts at -30 and
        // -60 degrees, the second starting 0.09 later.
        int cuts = crit ? 1 : 2;
        for (int c = 0; c < cuts; c++) {
            float cp = p - c * 0.09f;
            if (cp < 0) continue;
            // stab grows from 0 to 1 within 0.02, and the loop stops where s passes it, so the cut
            // is drawn along its length. life starts at 2.2 and the cut disappears once it falls
            // to 0.15.
            float stab = PixelCanvas.clamp( cp / 0.02f );
            float life = (1 - PixelCanvas.easeOut( (cp - 0.02f) / 0.11f )) * 2.2f;
            if (cp < 0.03f) flash( g, mask, startX, startY, 16774896, 1 );
            // cut angle, mirrored when the attack faces left
            float lean = (float)Math.toRadians( crit ? -40 : c == 0 ? -30 : -60 );
            if (dx < 0) lean = (float)Math.PI - lean;
            float cos = (float)Math.cos( lean ), sin = (float)Math.sin( lean );
            float nsin = -sin;
            // center is half the cut length, since along runs from -center to center (10, or 15
            // for a crit); N gives 24 or 36 points.
            float center = (crit ? 15f : 10f), span = crit ? 3.5f : 2.5f;
            if (life > 0.15f) {
                int N = (int)(center * 2.4f);
                for (int i = 0; i <= N; i++) {
                    float s = (float)i / N;   // arc-length 0→1
                    if (s > stab) break;
                    float along = (s - 0.5f) * 2 * center;
                    float u = s * 2 - 1;
                    // The bow is span at the middle and 0 at both ends, pushed along (nsin, cos),
                    // which is perpendicular to the cut.
                    float curve = (1 - u*u) * span;
                    float px = startCenter.x + cos*along + nsin*curve;
                    float py = startCenter.y - 1 + sin*along + cos*curve;
                    float heat = life * (float)Math.sin( s*Math.PI ); // peak at the middle of the cut
                    g.plot( px, py, 16774896 );
                    // The extra layers appear only where heat passes 0.8 and 1.6; with heat
                    // peaking at 2.2, the third layer shows only in the middle of a fresh cut.
                    if (heat > 0.8f) g.plot( px + nsin, py + cos, 9431295, Math.min(1,heat) );
                    if (heat > 1.6f) g.plot( px + nsin*2, py + cos*2, 3963104, 0.8f );
                }
            }
            // sparks off the cut
            if (cp > 0.02f && cp < 0.2f) {
                float t = (cp - 0.02f) / 0.18f;
                for (int s = 0; s < 4; s++) {
                    float side = s%2==0 ? 1 : -1;
                    float r = LevelEffectCallback.easeOutScaled( t, 9, 4 ) * (0.7f + PixelCanvas.hash(s,c)*0.3f);
                    float ax = cos*side, ay = side*sin;
                    float lx = ax*r + startCenter.x + nsin*(s-1.5f);
                    float ly = (s-1.5f)*cos + (r*ay + (startCenter.y - 1));
                    g.line( lx, ly, lx - ax*2, ly - ay*2, s==0 ? 16774896 : 9431295, 1-t );
                }
            }
        }
        // A line along (dx, dy) whose half-length reaches 18 by 0.03 and fades out by 0.2.
        if (crit && p > 0.01f && p < 0.2f) {   // big slash flash
            float r = PixelCanvas.easeOut( p / 0.03f ) * 18, fade = 1 - p/0.2f;
            g.line( startCenter.x - dx*r, startCenter.y - 1 - dy*r, startCenter.x + dx*r, startCenter.y - 1 + dy*r,
                    16774896, fade );
        }
    }

    /** Uppercut: a rising fan of streaks, a shrinking shadow while the target lifts, dust as it lands */
    private void upper( PixelCanvas g, float p ) {
        // Anchored at startCenter rather than live(), so the fan, shadow and dust stay at the
        // ground spot while spriteMotion lifts the sprite.
        PointF live = startCenter;
        float groundY = startY + (enemy.sprite != null ? enemy.sprite.height : 16) - 1;

        if (p < 0.05f) flash( g, mask, startX, startY, 16774896, 1 );

        // upward fan of streaks
        if (p < 0.25f) {
            float t = p / 0.25f;
            for (int i = 0; i < 7; i++) {
                double ang = -Math.PI/2 + (i-3) * 0.22;
                float r0 = LevelEffectCallback.easeOutScaled( t, 8, 4 ), r1 = Interpolation.diffMulAdd( 1, t, 6, r0 );
                int c = t < 0.35f ? 16774896 : (i % 2 == 0 ? 16751152 : 16769136);
                g.line( live.x + r0*(float)Math.cos(ang), live.y + r0*(float)Math.sin(ang),
                        live.x + r1*(float)Math.cos(ang), live.y + r1*(float)Math.sin(ang),
                        c, 1 - 0.5f*t );
            }
        }
        // ground shadow shrinking while the target is in the air
        if (p > 0.05f && p < 0.36f) {
            // Uses the same easing as the FIST_UPPER lift: squash 0 gives w = 5 (11 plots), and 1
            // at the top of the lift gives w = 3 (7 plots).
            float squash = p < 0.2f ? PixelCanvas.easeOut((p-0.05f)/0.15f) : 1 - PixelCanvas.easeIn((p-0.2f)/0.14f);
            int w = Math.round( 5 - squash*2 );
            for (int i = -w; i <= w; i++) back.plot( live.x + i, groundY, 1050636, 0.35f );
        }
        // dust ring as it lands
        if (p >= 0.34f && p < 0.68f) {
            // Starts at 0.34, the moment the lift in spriteMotion has returned the sprite to the
            // ground.
            float t = (p - 0.34f) / 0.34f;
            dustRing( g, live.x, groundY, LevelEffectCallback.easeOutScaled( t, 8, 3 ), 12101776, (1-t)*0.8f );
        }
    }

    /** Whip hit: a crack at the hips, two expanding loops, and a dizzy swirl over the head */
    private void whip( PixelCanvas g, float p ) {
        PointF live = live();
        float ax = startCenter.x, ay = startY + 3; // lash origin: through the hips

        // the whip-crack at the lash origin on release
        if (p < 0.04f) flash( g, mask, startX, startY, 16774896, 1 );
        if (p < 0.14f) {
            float t = p / 0.14f, r = Interpolation.ramp( t, 0.6f, 1, 5 );
            int c = p < 0.05f ? 16774896 : 16752328;
            g.line( ax - r, ay, ax + r, ay, c, 1 - 0.5f*t );   // a plus-shaped spark
            g.line( ax, ay - r, ax, ay + r, c, 1 - 0.5f*t );
            g.plot( ax - 2, ay - 2, 16752328, 1 - t ); g.plot( ax + 2, ay - 2, 16752328, 1 - t );
            g.plot( ax - 2, ay + 2, 16752328, 1 - t ); g.plot( ax + 2, ay + 2, 16752328, 1 - t );
        }

        // two expanding loops around the lash origin
        for (int i = 0; i < 2; i++) {
            // The loops start at 0.02 and 0.07, each lasting 0.22, and are flattened vertically by
            // 0.8.
            float t = (p - 0.02f - i * 0.05f) / 0.22f;
            if (t < 0 || t >= 1) continue;
            float r = LevelEffectCallback.easeOutScaled( t, 11, 3 );
            for (int s = 0; s < 24; s++) {   // full ring
                double a = s * 2 * Math.PI / 24;
                g.plot( ax + r*(float)Math.cos(a), ay + r*0.8f*(float)Math.sin(a),
                        i==0 ? 16774896 : 16752328, (1-t) * 0.9f );
            }
        }

        // dizzy swirl and stars over the head, kept up while the target has Vertigo
        if (p > 0.15f && enemy.buff( Vertigo.class ) != null
                || p > 0.15f && p < 0.6f) {
            // Reached after 0.15 while the target has Vertigo, or without it only until 0.6. The
            // alpha fades in over 0.1 and out over the last 0.3 of total, which is from 1.2 with
            // WHIP's 1.5.
            float a = PixelCanvas.clamp( (p - 0.15f) / 0.1f ) * (1 - PixelCanvas.clamp( (p - total + 0.3f) / 0.3f ));
            // Follows the sprite's current top when there is a sprite, so the swirl moves with the
            // sway.
            float hy = (enemy.sprite != null ? enemy.sprite.y : startY) - 2;
            for (int i = 0; i < 16; i++) {   // spiral over the head
                double ang = i * 0.5 + p*10;
                float r = 0.8f + i*0.35f;
                g.plot( live.x + r*(float)Math.cos(ang), hy + r*0.45f*(float)Math.sin(ang),
                        i%2==0 ? 11563248 : 6960296, a );
            }
            float spin = p*6;
            star( g, live.x + 6*(float)Math.cos(spin), hy + 2*(float)Math.sin(spin), 16774896, 11563248, a );
            star( g, live.x - 6*(float)Math.cos(spin), hy - 2*(float)Math.sin(spin), 16774896, 16769136, a );
        }
    }

    /** Flurry: a small burst at a jittered point for each hit, a bigger one for the last */
    private void flurryDraw( PixelCanvas g, float p ) {
        // Bursts are timed by hitT, not by fired, so each shows for up to 0.3 after its scheduled
        // time whether or not step has landed it.
        for (int i = 0; i < hits; i++) {
            float t = p - hitT( i );
            if (t < 0 || t > 0.3f) continue;
            boolean killing = i == hits - 1;
            if (killing && t < 0.06f) flash( g, mask, startX, startY, 16774896, 1f );
            else if (t < 0.04f) flash( g, mask, startX, startY, 16751152, 0.55f );
            // The last hit's burst runs over 0.3 and the others over 0.18; the flash above is
            // drawn before this cut-off.
            float s = t / (killing ? 0.3f : 0.18f);
            if (s >= 1) continue;
            // the burst lands on the torso, with per-hit randomized contact point
            float bx = startCenter.x - dx*3 + (PixelCanvas.hash(i,1)-0.5f)*6;
            float by = startCenter.y - 1 + (PixelCanvas.hash(i,2)-0.5f)*6;
            float r = LevelEffectCallback.easeOutScaled( s, killing ? 11 : 5, killing ? 3 : 1.5f );
            int n = killing ? 28 : 14;   // the finisher rings wider and denser
            for (int k = 0; k < n; k++) {
                double ang = k * 2 * Math.PI / n;
                g.plot( bx + r*(float)Math.cos(ang), by + r*(float)Math.sin(ang),
                        s < 0.4f ? 16774896 : 16769136, 1 - s );
            }
            if (s < 0.3f) star( g, bx, by, 16774896, 16751152, 1 );  // contact star
        }
    }

    /**
     * Hit times are 0.02, 0.11, 0.20 and so on; step, spriteMotion and flurryDraw all share this
     * schedule.
     */
    private float hitT( int i ) { return 0.02f + i * hitGap; }

    /** Wall slam: a blow arc, cracks and debris at the wall, then the debuff's visual */
    private void impact( PixelCanvas g, float p ) {
        // Eight pixels out along the unit wall vector; when impact was never called, the vector is
        // zero and this is the center itself.
        float wx = startCenter.x + wallX * 8, wy = startCenter.y + wallY * 8;   // the wall point

        if (p < 0.05f) flash( g, mask, startX, startY, 16774896, 1 );

        // blow arc just in front of the target
        if (p < 0.15f) {
            // Fifteen plots span plus or minus 1 rad; the plots at i = 0 and |i| = 4 take the
            // first color.
            float t = p / 0.15f;
            float r = LevelEffectCallback.easeOutScaled( t, 3, 7 );
            float ox = startCenter.x - dx*3, oy = startCenter.y - dy*3;
            for (int i = -7; i <= 7; i++) {
                double a = i / 7f * 1f;
                float cos = (float)Math.cos( a ), sin = (float)Math.sin( a );
                g.plot( ox - (dy*sin + -dx*cos)*r, oy - (-dy*cos - dx*sin)*r,
                        i != 0 && Math.abs(i) != 4 ? 9431295 : 16774896, 1 - t );
            }
        }

        // zigzag cracks spreading from the wall point
        float crack = (1 - PixelCanvas.clamp( (p - 0.9f)/0.4f )) * PixelCanvas.clamp( p / 0.04f );
        // Six zigzag cracks fan across plus or minus 1.125 rad around the direction opposite the
        // wall vector, turning 0.25 rad each step. Their alpha rises over 0.04 and fades from 0.9
        // to 1.3, IMPACT's total.
        for (int i = 0; i < 6; i++) {
            double ang = Math.atan2( wallY, wallX ) + Math.PI + (i - 2.5f) * 0.45f + (PixelCanvas.hash(i,3) - 0.5f) * 0.3f;
            float len = PixelCanvas.hash(i,4) * 4 + 5;
            float cx = wx, cy = wy;
            for (int k = 0; k < len; k++) {
                double zig = k % 2 == 0 ? 0.25 : -0.25;
                cx += (float)Math.cos( zig + ang );
                cy += (float)Math.sin( zig + ang );
                back.plot( cx, cy, 2761256, crack );
                if (k < 3) back.plot( cx + 1, cy, 9076344, crack * 0.5f );
            }
        }

        // debris thrown off the wall, and a dust ring
        if (p < 0.6f) {
            float t = p / 0.6f;
            float tt = 0.9f * p;
            // Each piece's velocity has a hash spread plus a push against the wall vector and
            // upward. It moves over tt = 0.9p, with alpha 1 - t squared over the 0.6 window.
            for (int i = 0; i < 6; i++) {
                float vx = (PixelCanvas.hash(i,8) - 0.5f) * 16 + (PixelCanvas.hash(i,7) * 14 + 8) * -wallX;
                float vy = -wallY * 10 - PixelCanvas.hash(i,9) * 12;
                float px = vx * tt + wx;
                float py = Interpolation.mulMulAdd( tt, 80, tt, vy * tt + wy );
                float a = 1 - t*t;
                g.plot( px, py, 9076344, a );
                g.plot( px + 1, py, 2761256, a );
            }
            for (int i = 0; i < 6; i++) {
                float r = LevelEffectCallback.easeOutScaled( t, 8, 3 );
                double ang = i * Math.PI / 3 + 0.5;
                g.plot( (float)Math.cos(ang)*r + wx, r*0.6f*(float)Math.sin(ang) + wy, 12101776, (1-t)*0.7f );
            }
        }

        // the visual of the debuff applied by the slam
        if (debuff >= 0 && p > 0.25f) {
            // Fades in over 0.25 to 0.35 and out over the last 0.25 of total, which starts at 1.05
            // for IMPACT's 1.3.
            float since = p - 0.25f;
            float a = (1 - PixelCanvas.clamp( (p - total + 0.25f)/0.25f )) * PixelCanvas.clamp( since / 0.1f );
            float fy = startCenter.y + 6, hy = startY - 2;
            if (debuff == 0) {
                // marks under the target
                for (int i = 0; i < 5; i++) {
                    back.plot( startCenter.x - 3 + i, fy + i % 2, 15479868, a );
                    back.plot( startCenter.x - 2 + i*2 - 4, fy + 1 + i % 2, 9835042, 0.8f * a );
                }
            } else if (debuff == 1) {
                // spiral and stars over the head
                for (int i = 0; i < 14; i++) {
                    double ang = i * 0.55 + 9 * p;
                    float r = i * 0.35f + 1;
                    g.plot( (float)Math.cos(ang)*r + startCenter.x, r*0.5f*(float)Math.sin(ang) + hy,
                            i % 2 == 0 ? 11563248 : 6960296, a );
                }
                double spin = 8 * p;
                star( g, startCenter.x - 5, hy - 1 + (float)Math.sin(spin), 16774896, 11563248, a );
                star( g, startCenter.x + 5, hy - 1 - (float)Math.sin(spin), 16774896, 11563248, a );
            } else {
                // falling drops and a tinted flash
                for (int i = 0; i < 3; i++) {
                    // Each drop falls 9 * ph squared pixels and restarts every 0.625, since its
                    // phase advances by 1.6 per unit; the three drops are a third of a cycle
                    // apart.
                    float ph = (i / 3f + 1.6f * since) % 1;
                    float drop = 9 * ph * ph;
                    float fa = (1 - ph) * a;
                    g.plot( startCenter.x - 3 + i*3, startCenter.y - 2 + drop, 7321840, fa );
                    g.plot( startCenter.x - 3 + i*3, startCenter.y - 3 + drop, 12577023, fa * 0.6f );
                }
                // The tinted flash shows only between 0.25 and 0.45.
                if (p < 0.45f) flash( g, mask, startX, startY, 7321840, Interpolation.divSubMul( since, 0.2f, 1, 0.3f ) );
            }
        }
    }
}
