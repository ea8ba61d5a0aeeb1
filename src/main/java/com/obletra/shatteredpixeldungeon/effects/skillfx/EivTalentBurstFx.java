/*
 * Plays two short talent effects over the hero. One is a spinning gold ward ring with eight spokes
 * and a star flash. The other dissolves the hero's current sprite frame into dust that drifts away
 * from an enemy and then reforms. The public entry points check for a running app. On the render
 * thread they build the effect, call play() and return it; on any other thread they post a
 * callback through Game.runOnRenderThread and return null. Each effect re-reads the hero position
 * in render() and shifts its canvases with originAll, so the drawing follows the hero until
 * finished() reports 1.25 for the ward or 0.95 for the dodge.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import app.render.tasks.DispatchCallback;
import app.render.tasks.ParamCallback;
import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import com.badlogic.gdx.Gdx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;
import com.watabou.utils.RectF;

import java.util.ArrayList;

public final class EivTalentBurstFx {

    /**
     * Gold ring drawn as a flattened ellipse under the hero, which overshoots its spin and then
     * settles at a fixed angle. Its anchor comes from the hero sprite or, failing that, from the
     * hero's grid cell.
     */
    public static final class ClockworkWardFx extends SmoothSkillFx {

        private final Hero hero;
        private float ex;
        private float ey;

        /**
         * Scratch point buffers shared by every crescentArc call. crescentArc caps its step count
         * at 23, so the 24 slots always hold the n + 1 points.
         */
        private final float[] tmpX = new float[24];
        private final float[] tmpY = new float[24];
        private final float[] tmpW = new float[24];

        public ClockworkWardFx( final Hero hero ) {
            this( hero, false, 0f, 0f );
        }

        private ClockworkWardFx( final Hero hero,
                                 final boolean anchored,
                                 final float ex, final float ey ) {
            // The 48 offsets used with originAll throughout are half of the 96 passed here, so the
            // anchor lands in the middle of that area.
            super( 96, 96, true, 3f, 1.5f, anchored );
            this.hero = hero;
            // An anchored instance uses the given point. An unanchored one positions and redraws
            // only on the render thread; otherwise its position waits for onGlReady.
            if( anchored ) {
                this.ex = ex;
                this.ey = ey;
                originAll( ex - 48f, ey - 48f );
            } else if( Game.isRenderThread() ) {
                syncAnchor();
                originAll( this.ex - 48f, this.ey - 48f );
                redraw();
            }
        }

        private void crescentArc( final SmoothCanvas canvas,
                                  final float cx, final float cy,
                                  final float rx, final float ry,
                                  final float start, final float end,
                                  final float w,
                                  final int rgb,
                                  final float alpha,
                                  final int steps ) {
            // Arcs too faint or too thin to see are skipped before any trigonometry is done.
            if( alpha <= .004f || w <= .04f )
                return;
            // Example: steps 22 gives n = 22, which writes 23 points into slots 0 to 22.
            final int n = Math.min( steps, tmpX.length - 1 );
            for( int i = 0; i <= n; i++ ) {
                final float t = (float)i / n;
                final float angle = Easing2.Interpolation.lerpFloat( end, start, t, start );
                tmpX[i] = cx + (float)Math.cos( angle ) * rx;
                tmpY[i] = cy + (float)Math.sin( angle ) * ry;
                // Width follows sin(t·π) raised to 0.72. It is zero at both ends and full w at the
                // midpoint, which gives the crescent its tapered tips.
                tmpW[i] = w * (float)Math.pow( Math.sin( t * Math.PI ), .72d );
            }
            canvas.taperedRibbon( tmpX, tmpY, tmpW, n + 1, rgb, alpha );
        }

        /**
         * Anchors the effect at the sprite's horizontal centre, 82% of the way down its height.
         * With no sprite it falls back to the grid cell: for pos 37 on a level 32 wide, the column
         * is 5 and x = 5.5 × 16 = 88. Width is floored at 1 to avoid a zero divisor. When headless
         * or the hero is null, the last anchor is kept.
         */
        private void syncAnchor() {
            if( headless || hero == null )
                return;
            if( hero.sprite != null ) {
                this.ex = hero.sprite.x + hero.sprite.width() * .5f;
                this.ey = hero.sprite.y + hero.sprite.height() * .82f;
            } else if( Dungeon.level != null && hero.pos >= 0 ) {
                final int w = Math.max( 1, Dungeon.level.width() );
                this.ex = ((hero.pos % w) + .5f) * 16f;
                this.ey = Easing2.Interpolation.gridToPixel( hero.pos / w, .5f, 16f, 2f );
            }
        }

        @Override
        public void onGlReady() {
            // Gives instances created off the render thread their first position once GL is
            // available.
            syncAnchor();
            originAll( ex - 48f, ey - 48f );
        }

        @Override
        public boolean finished( final float time ) {
            return time >= 1.25f;
        }

        @Override
        public void render( final float time ) {
            // The anchor is refreshed on every render call so the ring moves with the hero.
            if( !headless ) syncAnchor();
            originAll( ex - 48f, ey - 48f );
            if( time <= 0 || time >= 1.25f )
                return;

            // Opacity fades in over the first 12% of the run and fades out over the last 45%.
            // Their product a scales every layer. grow eases from 0.72 to 1 over the first 0.22,
            // so the radius widens from about 6.8 to 9.4.
            final float t = time / 1.25f;
            final float breath = SmoothCanvas.smoothstep( t / .12f );
            final float tail = 1f - SmoothCanvas.smoothstep( (t - .55f) / .45f );
            final float a = breath * tail;
            final float grow = .72f + .28f * SmoothCanvas.easeOut( SmoothCanvas.clamp( time / .22f ) );
            final float radius = 9.4f * grow;
            final float flatY = 4f * grow;
            final float originY = ey + 1f;

            // Spin eases out to 0.87964594 rad by time 0.28. Over the next 0.08 it eases back by
            // 0.0942478 to 0.7853982 (π/4), then holds. Because the endpoints match, the angle
            // never jumps.
            final float startShut = .28f, endShut = .36f;
            float spin;
            if( time < startShut ) {
                final float show = time / startShut;
                spin = SmoothCanvas.easeOut( show ) * .87964594f;
            } else if( time < endShut ) {
                final float close = SmoothCanvas.smoothstep( (time - startShut) / .08f );
                spin = (float)(close * -0.09424777960769393 + 0.8796459430051422);
            } else {
                spin = .7853982f;
            }
            final float layerSpread = .5f;
            // The main arcs span 5.8119464 rad, about 92.5% of a turn, so a gap stays visible and
            // shows the rotation.
            final float start = spin, end = start + 5.8119464f;
            final float rimTick = .25f;

            // Three layers are drawn. A dark shadow band sits 0.25 lower and wider, the gold band
            // goes on top, and an inner ring at 0.68 scale starts 0.5 rad later and ends at start
            // + 1.75π.
            crescentArc( back, ex, originY + rimTick, radius, flatY,
                    start, end, 0.95f, 0x14141c, a * .48f, 22 );
            crescentArc( back, ex, originY, radius, flatY,
                    start, end, 0.68f, 0xd4ae68, a * .88f, 22 );
            crescentArc( back, ex, originY, radius * .68f, flatY * .68f,
                    start + layerSpread, start + 5.497787f, .48f, 0xc0b8a8, a * .68f, 18 );

            // Eight spokes sit π/4 apart and rotate with spin. Each one is drawn twice: first a
            // wider dark underlay, then a coloured line that alternates between two golds by even
            // or odd index.
            for( int i = 0; i < 8; i++ ) {
                final float ang = spin + .25f * (float)Math.PI * i;
                final float cos = (float)Math.cos( ang ), sin = (float)Math.sin( ang );
                final float ax = Easing2.Interpolation.mulMulAdd( radius, 0.40f, cos, ex );
                final float ay = Easing2.Interpolation.mulMulAdd( flatY, 0.20f, sin, originY );
                final float bx = Easing2.Interpolation.mulMulAdd( radius, 1.55f, cos, ex );
                final float by = Easing2.Interpolation.mulMulAdd( flatY, .72f, sin, originY );
                back.line( ax, ay, bx, by, 0x14141c, a * .56f, .92f );
                back.line( ax, ay, bx, by, i % 2 == 0 ? 0xf8dc92 : 0xd4ae68, a * .92f, .56f );
            }

            final float coreT = .26f, coreDur = .36f;
            // The core flash runs from 0.26 to 0.62, so u goes from 0 to 1 over coreDur. It sits
            // on the ring at angle spin, the start of the arc. Its strength falls as (1 − u)
            // raised to 1.35.
            if( time >= coreT && time < .62f ) {
                final float u = (time - coreT) / coreDur;
                final float flash = (float)Math.pow( 1f - u, 1.35d );
                final float pulse = LevelEffectCallback.easeOutOffset( u, .65f, .4f );
                final float sx = ex + (float)Math.cos( spin ) * radius;
                final float sy = originY + (float)Math.sin( spin ) * flatY;
                drawStar4( backGlow, sx, sy, 3.8f * pulse, .56f * flash, 0xf8dc92, .86f * flash );
                drawStar4( back, sx, sy, 2.7f * pulse, .34f * flash, 0xffffff, .94f * flash );
            }
        }
    }

    /**
     * Dodge effect. The hero sprite fades to 18% opacity while its pixels, drawn as dots, are
     * pushed away from the enemy and then return, with dust billows, two spiral ribbons and a star
     * flash on top.
     */
    public static final class DustDodgeFx extends SmoothSkillFx {

        private final CharSprite heroSprite;
        private float ex, ey;
        /**
         * Holds the opacity last applied to the hero sprite. render resets it to 1 outside the
         * active window.
         */
        private float lastHeroAlpha = 1f;

        /**
         * Unit escape direction and its 90° rotation. The particles lift along the first and drift
         * sideways along the second.
         */
        private final float dirX, dirY, perpX, perpY;

        private final int nP;
        private final float[] pOx, pOy;
        private final int[] pCol;
        /**
         * Per-particle seeds stay fixed, so the hashed offsets stay stable from frame to frame
         * instead of jittering.
         */
        private final int[] pSeed;

        /**
         * Scratch buffers for one spiral ribbon, which uses 11 of the 12 slots.
         */
        private final float[] tmpX = new float[12];
        private final float[] tmpY = new float[12];
        private final float[] tmpW = new float[12];

        public DustDodgeFx( final CharSprite heroSprite,
                            final float cx, final float cy,
                            final float dirX, final float dirY,
                            final int[] pixels, final int tw, final int th,
                            final float sx, final float sy ) {
            this( heroSprite, cx, cy, dirX, dirY, pixels, tw, th, sx, sy, false );
        }

        private DustDodgeFx( final CharSprite heroSprite,
                             final float cx, final float cy,
                             final float dirX, final float dirY,
                             final int[] pixels, final int tw, final int th,
                             final float sx, final float sy,
                             final boolean anchored ) {
            super( 128, 112, true, 3f, 1.5f, anchored );
            this.heroSprite = heroSprite;
            this.ex = cx;
            this.ey = cy;
            final float dl = (float)Math.hypot( dirX, dirY );
            // A near-zero direction, under 1e-4 in length, falls back to (-1, 0).
            this.dirX = dl < 1e-4f ? -1f : dirX / dl;
            this.dirY = dl < 1e-4f ? 0f : dirY / dl;
            this.perpX = -this.dirY;
            this.perpY = this.dirX;

            final ArrayList<float[]> px = new ArrayList<>();
            final ArrayList<Integer> pc = new ArrayList<>();
            final ArrayList<Integer> ps = new ArrayList<>();

            // Pixels are used only when the array covers the whole tw × th frame. Alpha above 120
            // counts as opaque, and only even-numbered opaque pixels are kept, which halves the
            // particle count.
            if( pixels != null && tw > 0 && th > 0 && pixels.length >= tw * th ) {
                // every other opaque pixel of the frame becomes a particle
                int idx = 0;
                for( int py = 0; py < th; py++ )
                    for( int px2 = 0; px2 < tw; px2++ ) {
                        final int argb = pixels[py * tw + px2];
                        if( ((argb >>> 24) & 0xff) <= 120 )
                            continue;
                        if( (idx++ & 1) != 0 )
                            continue;

                        final float x = Easing2.Interpolation.easeOutRange( tw, .5f, px2 + .5f, sx );
                        final float y = Easing2.Interpolation.easeOutRange( th, .82f, py + .5f, sy );
                        px.add( new float[] { x, y } );
                        // The alpha byte is dropped, leaving 0xRRGGBB for lerpRgb.
                        pc.add( argb & 0x00ffffff );
                        ps.add( py * 17 + px2 * 31 );
                    }
            } else {
                // Without a usable frame, a fixed grid stands in for the body. It has 11 rows (4
                // to 24) by 6 columns (6 to 16), 66 particles in all, centred on 12 and 24.6 and
                // scaled by 0.65.
                for( int py = 4; py < 26; py += 2 )
                    for( int px2 = 6; px2 < 18; px2 += 2 ) {
                        px.add( new float[] { ((float)px2 + .5f - 12f) * .65f, ((float)py + .5f - 24.6f) * .65f } );
                        pc.add( (px2 + py) % 4 == 0 ? 0xeef0f6 : 0xc0b8a8 );
                        ps.add( py * 17 + px2 * 31 );
                    }
            }

            // The lists are copied into primitive arrays so render reads them without unboxing.
            nP = px.size();
            pOx = new float[nP];
            pOy = new float[nP];
            pCol = new int[nP];
            pSeed = new int[nP];
            for( int i = 0; i < nP; i++ ) {
                pOx[i] = px.get( i )[0];
                pOy[i] = px.get( i )[1];
                pCol[i] = pc.get( i );
                pSeed[i] = ps.get( i );
            }
            // The offsets 64 and 56 are half of the 128 × 112 passed to super.
            originAll( cx - 64f, cy - 56f );
            if( !anchored ) redraw();
        }

        @Override
        public boolean finished( final float time ) {
            return time >= .95f;
        }

        @Override
        public void onEnd() {
            // Restores full opacity, because render may have left the hero at 0.18 when the effect
            // ends.
            if( !headless && heroSprite != null )
                heroSprite.alpha( 1f );
        }

        /**
         * Splits both colours into 8-bit channels, blends each channel by t, and repacks the
         * result as 0xRRGGBB with no alpha.
         */
        private static int lerpRgb( final int a, final int b, final float t ) {
            final int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
            final int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
            final int r = BufferUtils2.lerpChannel( br - ar, t, ar );
            final int g = BufferUtils2.lerpChannel( bg - ag, t, ag );
            final int bl = BufferUtils2.lerpChannel( bb - ab, t, ab );
            return (r << 16) | (g << 8) | bl;
        }

        @Override
        public void render( final float t ) {
            if( !headless && heroSprite != null ) {
                this.ex = heroSprite.x + heroSprite.width() * .5f;
                this.ey = heroSprite.y + heroSprite.height() * .82f;
            }
            originAll( ex - 64f, ey - 56f );

            // Outside the 0 to 0.95 window nothing is drawn, and the hero is made fully opaque
            // again.
            if( t <= 0f || t >= .95f ) {
                lastHeroAlpha = 1f;
                if( !headless && heroSprite != null )
                    heroSprite.alpha( 1f );
                return;
            }

            // Dissolve schedule. From 0 to 0.14 it rises to 1 as the hero fades toward 0.18. It
            // holds from 0.14 to 0.30, reverses from 0.30 to 0.48, and is 0 after that. At 0.14
            // both phases give dissolve 1 and opacity 0.18, so there is no jump.
            final float dissolve;
            if( t < .14f ) {
                dissolve = SmoothCanvas.easeOut( t / .14f );
                lastHeroAlpha = 1f - dissolve * .82f;
            } else if( t < .30f ) {
                dissolve = 1f;
                lastHeroAlpha = .18f;
            } else if( t < .48f ) {
                final float back = SmoothCanvas.smoothstep( (t - .30f) / .18f );
                dissolve = 1f - back;
                lastHeroAlpha = Easing2.Interpolation.lerpFloat( 1f, dissolve, .82f, .18f );
            } else {
                dissolve = 0f;
                lastHeroAlpha = 1f;
            }
            if( !headless && heroSprite != null )
                heroSprite.alpha( lastHeroAlpha );

            if( dissolve > .02f ) {
                for( int i = 0; i < nP; i++ ) {
                    final int seed = pSeed[i];
                    // Three different salts on one seed give three separate pseudo-random values
                    // for each particle.
                    final float rnd1 = SmoothCanvas.hash( seed, 11 );
                    final float rnd2 = SmoothCanvas.hash( seed, 13 );
                    final float rnd3 = SmoothCanvas.hash( seed, 17 );

                    final float lift = Easing2.Interpolation.remapScaled( rnd1, 10.5f, 3.2f, dissolve );
                    // The sideways drift is centred on 0.55 rather than 0.5. The extra −1.5 ×
                    // dissolve on y lifts every dot slightly upward.
                    final float drift = (rnd2 - .55f) * 7.2f * dissolve;

                    float mx = ex + pOx[i] + dirX * lift + perpX * drift;
                    float my = ey + pOy[i] + dirY * lift + perpY * drift - 1.5f * dissolve;

                    // Dust colour by rnd3: above 0.65 light, above 0.3 mid grey, otherwise dark.
                    // The original pixel colour shifts toward it as dissolve grows.
                    final int dustCol = rnd3 > .65f ? 0xeef0f6 : (rnd3 > .3f ? 0xc0b8a8 : 0x888a96);
                    final int pc = lerpRgb( pCol[i], dustCol, SmoothCanvas.clamp( dissolve * .82f ) );
                    final float r = Easing2.Interpolation.easeOutRange( dissolve, .25f, 1f, .34f + rnd3 * .16f );
                    final float a = Easing2.Interpolation.remapScaled( dissolve, .65f, .35f, .9f );

                    // Even particles go on the front canvas and odd ones on the back, so the cloud
                    // surrounds the hero.
                    final SmoothCanvas layer = (i & 1) == 0 ? front : back;
                    layer.ellipseFill( mx, my, r, r, pc, a );
                }
            }

            // Five dust billows spread around the escape direction by hashed angles. They fade in
            // over the first 10% of phase and out from 26% to the end. The first two go in front
            // and the rest behind.
            if( t < .56f ) {
                final float phase = t / .56f;
                final float icoIn = .10f;
                final float icoOut = .26f;
                final float icoIn2 = SmoothCanvas.smoothstep( phase / icoIn );
                final float icoOut2 = 1f - SmoothCanvas.smoothstep( (phase - icoOut) / .74f );
                final float icoA = icoIn2 * icoOut2;
                final float baseAng = (float)Math.atan2( dirY, dirX );
                for( int i = 0; i < 5; i++ ) {
                    final float ang = baseAng + (SmoothCanvas.hash( i, 31 ) - .5f) * 1.4f;
                    final float life = LevelEffectCallback.hashNoise( 8.5f, 2.5f, i, 37 );
                    final float out = SmoothCanvas.easeOut( phase ) * life;
                    final float cx = ex + (float)Math.cos( ang ) * out;
                    final float cy = Easing2.Interpolation.scaleOffset( (float)Math.sin( ang ), out, .75f, ey - 6.2f );
                    final float r = LevelEffectCallback.easeOutLinear( phase, .6f, .65f, LevelEffectCallback.hashNoise( 1.2f, 2f, i, 41 ) );
                    final SmoothCanvas layer = i > 1 ? back : front;
                    layer.dustBillow( cx, cy, r, 0x424652, 0xc0b8a8, 0xd0d4de, 0xeef0f6,
                            icoA * .54f, 910 + i * 19 );
                }
            }

            // Two spiral ribbons start π apart. Each of their 11 points runs up to 0.30 behind the
            // head, which makes a trailing tail. As e goes to 1 the ellipse shrinks from 12.5 ×
            // 5.6 to 2.2 × 1.5, so the ribbons wind inward onto the hero.
            if( t >= .26f && t < .88f ) {
                final float st = (t - .26f) / .62f;
                final float inS = SmoothCanvas.smoothstep( st / .16f );
                final float outS = 1f - SmoothCanvas.smoothstep( (st - .45f) / .55f );
                final float sa = inS * outS;
                final float baseAng = st * 2.5f;
                for( int s = 0; s < 2; s++ ) {
                    final float ang0 = baseAng + (s * (float)Math.PI + .6f);
                    for( int i = 0; i <= 10; i++ ) {
                        final float f = i / 10f;
                        final float bst = SmoothCanvas.clamp( st - (1f - f) * .30f );
                        final float e = SmoothCanvas.easeOut( bst );
                        final float ang = ang0 + bst * 2.2f;
                        tmpX[i] = ex + (float)Math.cos( ang ) * (12.5f - 10.3f * e);
                        tmpY[i] = ey - 5.5f + (float)Math.sin( ang ) * (5.6f - 4.1f * e);
                        tmpW[i] = .92f * (float)Math.pow( Math.sin( f * Math.PI ), .75d ) * sa;
                    }
                    (s == 0 ? front : back).taperedRibbon( tmpX, tmpY, tmpW, 11,
                            s == 0 ? 0xeef0f6 : 0xc0b8a8, sa * .80f );
                }

                final float wsT = .44f, wsD = .28f;
                // The closing star flash runs from 0.44 to 0.72, 6.2 above the anchor, as a bright
                // star with a larger glow behind it.
                if( t >= wsT && t < .72f ) {
                    final float u = (t - wsT) / wsD;
                    final float fs = (float)Math.pow( 1f - u, 1.3d );
                    final float wsEase = LevelEffectCallback.easeOutOffset( u, .65f, .4f );
                    drawStar4( front, ex, ey - 6.2f, 4.8f * wsEase, .52f * fs, 0xeef0f6, .9f * fs );
                    drawStar4( frontGlow, ex, ey - 6.2f, 6.2f * wsEase, .85f * fs, 0xc0b8a8, .55f * fs );
                }
            }
        }
    }

    public static void runClockworkWard( final Hero hero ) {
        // Requires a live hero with a sprite. Unlike playClockworkWard, it does no thread check
        // here, so positioning depends on the constructor's render-thread test.
        clockworkWardOnRender( hero );
    }

    public static void runDustDodge( final Hero hero,
                                     final Char enemy,
                                     final int heroTargetPos ) {
        dustDodgeOnRender( hero, enemy, heroTargetPos );
    }

    private static void clockworkWardOnRender( final Hero hero ) {
        if( !hero.isAlive() || hero.sprite == null )
            return;
        new ClockworkWardFx( hero ).play();
    }

    /**
     * Returns null when there is no hero or app, and also whenever the work is posted to the
     * render thread, so callers cannot count on getting a handle.
     */
    public static ClockworkWardFx playClockworkWard( final Hero hero ) {
        if( hero == null || Gdx.app == null )
            return null;
        if( Game.isRenderThread() ) {
            final ClockworkWardFx fx = new ClockworkWardFx( hero );
            fx.play();
            return fx;
        }
        Game.runOnRenderThread( new DispatchCallback( hero, 0 ) );
        return null;
    }

    private static void dustDodgeOnRender( final Hero hero,
                                           final Char enemy,
                                           final int heroTargetPos ) {
        spawnDustDodge( hero, enemy, heroTargetPos );
    }

    public static DustDodgeFx playDustDodge( final Hero hero,
                                             final Char enemy ) {
        if( hero == null || Gdx.app == null )
            return null;
        // With no enemy the target position is −1, which spawnDustDodge treats as having no grid
        // target.
        final int targetPos = enemy != null ? enemy.pos : -1;
        if( Game.isRenderThread() )
            return spawnDustDodge( hero, enemy, targetPos );
        Game.runOnRenderThread( new ParamCallback( hero, enemy, targetPos, 0 ) );
        return null;
    }

    private static void star4( final SmoothCanvas canvas,
                               final float cx, final float cy,
                               final float sx, final float sy,
                               final float rot,
                               final int rgb,
                               final float alpha ) {
        // Stars that are too faint or too narrow are skipped.
        if( alpha <= .004f || sx <= .15f )
            return;
        canvas.diamond( cx, cy, sx, sy, rot, rgb, alpha );
        // The second diamond is turned 90°, at 70% by 80% of the size and 85% of the alpha, which
        // forms the four points.
        canvas.diamond( cx, cy, sx * .7f, sy * .8f, rot + (float)(Math.PI * .5d), rgb, alpha * .85f );
    }

    public static void drawStar4( final SmoothCanvas canvas,
                                  final float cx, final float cy,
                                  final float sx, final float sy,
                                  final int rgb,
                                  final float alpha ) {
        star4( canvas, cx, cy, sx, sy, 0f, rgb, alpha );
    }

    private static int[] readFrame( final CharSprite sprite ) {
        try {
            if( sprite == null || sprite.texture == null || sprite.texture.bitmap == null )
                return null;
            // The frame's UV fractions times the bitmap size give the pixel rectangle. For
            // example, a left of 0.25 on a 128-wide bitmap gives ox 32. Frames over 64 in either
            // dimension are rejected.
            final RectF uv = sprite.frame();
            final com.badlogic.gdx.graphics.Pixmap bmp = sprite.texture.bitmap;
            final int aw = bmp.getWidth(), ah = bmp.getHeight();
            final int ox = Math.round( uv.left * aw );
            final int oy = Math.round( uv.top * ah );
            final int tw = Math.round( uv.width() * aw );
            final int th = Math.round( uv.height() * ah );
            if( tw <= 0 || th <= 0 || tw > 64 || th > 64 )
                return null;

            final int[] out = new int[tw * th];
            for( int py = 0; py < th; py++ )
                for( int px = 0; px < tw; px++ ) {
                    // A flipped sprite is read right to left, so the particles match what is on
                    // screen.
                    final int sx = sprite.flipHorizontal ? ox + tw - 1 - px : ox + px;
                    final int sy = oy + py;
                    final int argb = bmp.getPixel( sx, sy );
                    // RGBA8888 to ARGB
                    out[py * tw + px] = (argb >>> 8) | ((argb & 255) << 24);
                }
            return out;
        } catch( final Exception ex ) {
            // Any failure returns null, which makes DustDodgeFx fall back to its fixed grid.
            return null;
        }
    }

    private static DustDodgeFx spawnDustDodge( final Hero hero,
                                               final Char enemy,
                                               final int targetPos ) {
        if( hero == null || hero.sprite == null || !hero.isAlive() )
            return null;

        final CharSprite hs = hero.sprite;
        final float cx = hs.x + hs.width() * .5f;
        final float cy = hs.y + hs.height() * .82f;

        // The default escape direction is leftward. It is replaced by the unit vector from the
        // enemy to the hero when the two are more than 0.5 apart.
        float nx = -1, ny = 0;
        if( enemy != null && enemy.sprite != null ) {
            final float ecx = enemy.sprite.x + enemy.sprite.width() * .5f;
            final float ecy = enemy.sprite.y + enemy.sprite.height() * .82f;
            final float dx = cx - ecx, dy = cy - ecy;
            final float dl = (float)Math.hypot( dx, dy );
            if( dl > .5f ) { nx = dx / dl; ny = dy / dl; }
        } else if( Dungeon.level != null
                && (targetPos >= 0 || (enemy != null && enemy.pos >= 0)) ) {
            // Without an enemy sprite, the enemy's own cell is preferred over targetPos. Its
            // column is converted to pixels as (column + 0.5) × 16.
            final int pos = enemy != null && enemy.pos >= 0 ? enemy.pos : targetPos;
            final int w = Math.max( 1, Dungeon.level.width() );
            final float ecx = ((pos % w) + .5f) * 16f;
            final float ecy = Easing2.Interpolation.gridToPixel( pos / w, .5f, 16f, 2f );
            final float dx = cx - ecx, dy = cy - ecy;
            final float dl = (float)Math.hypot( dx, dy );
            if( dl > .5f ) { nx = dx / dl; ny = dy / dl; }
        }

        final int[] frame = readFrame( hs );
        final int tw, th;
        if( frame != null && hs.texture != null && hs.texture.bitmap != null ) {
            final RectF uv = hs.frame();
            tw = Easing2.Interpolation.clampSize( uv.width(), hs.texture.bitmap.getWidth(), 1 );
            th = Easing2.Interpolation.clampSize( uv.height(), hs.texture.bitmap.getHeight(), 1 );
        } else {
            // 24 × 30 is used only when no frame was read, and then the pixels are null, so the
            // constructor ignores these sizes.
            tw = 24;
            th = 30;
        }
        // Absolute scales are taken because mirroring is already handled in readFrame.
        final float sxAbs = Math.abs( hs.scale.x );
        final float syAbs = Math.abs( hs.scale.y );
        final DustDodgeFx fx = new DustDodgeFx(
                hs, cx, cy, nx, ny,
                frame, tw, th, sxAbs, syAbs );
        fx.play();
        return fx;
    }
}
