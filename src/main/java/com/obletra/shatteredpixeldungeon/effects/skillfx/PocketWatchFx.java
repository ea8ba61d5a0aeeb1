/*
 * Plays the pocket-watch throw as a timed animation on layered canvases (back, backGlow, front,
 * frontGlow). A static launch sizes the canvas and starts it; the watch flies from the target cell
 * towards the hero's side, and the game later reports a hit or a miss. A hit builds a list of hit
 * beats, one per target, which the watch visits in turn before flying back to be caught; a miss
 * makes it bounce back and vanish. The private watchPoseAt gives the pose for a time and is shared
 * by the per-frame step and render calls. step fires the game callbacks (arrival, bounce hits,
 * turn done) at the right times, and onEnd forces any that are still pending.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import PathUtils.BufferUtils2;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.List;

public class PocketWatchFx extends SmoothSkillFx {

    /**
     * Effect length used until onHitResult or onMissResult sets totalDur.
     */
    private static final float DUR  = 0.96f;

    private final Hero hero;
    private final int targetCell;

    /**
     * Launch-time hero position (hx, hy) and target cell centre (tx0, ty0), each raised 1 unit;
     * render and watchPoseAt prefer the hero sprite's live centre where they can.
     */
    private final float hx, hy, tx0, ty0;
    private final Callback onArrive;
    private Callback onTurnDone;

    /**
     * arrived makes onArrive fire at most once, from step or onEnd. wasHit selects the hit path
     * over the miss path in watchPoseAt and render.
     */
    private boolean arrived = false;
    private boolean wasHit = false;
    private boolean catchPlayed = false;

    /**
     * One visit of the watch to a target: where it lands, the direction it came from, when it
     * lands, a seed that varies the sparks, and a snapshot of the target sprite. The snapshot lets
     * the flash still be drawn if the target is no longer alive.
     */
    public static class HitBeat {
        final float x, y;
        final float dirX;
        final float dirY;
        final float hitTime;
        final int seed;
        final Char target;
        final SpriteMask mask;
        final float maskSx;
        final float maskSy;
        final float maskLeft;
        final float maskTop;
        /**
         * Starts true for the first beat, which is reported by onHitResult itself. Later beats are
         * set true once their bounce callback has fired.
         */
        boolean settled;

        public HitBeat(float x, float y, float dirX, float dirY, float hitTime, int seed, Char target, boolean settled) {
            this.x = x;
            this.y = y;
            this.dirX = dirX;
            this.dirY = dirY;
            this.hitTime = hitTime;
            this.seed = seed;
            this.target = target;
            this.settled = settled;
            // The mask and scale are captured now. drawClockworkHit falls back to them when the
            // target is no longer alive or has lost its sprite.
            this.mask = target != null && target.sprite != null ? SpriteMask.of(target.sprite) : null;
            if (target != null && target.sprite != null) {
                // Absolute values, so a sprite mirrored by a negative scale still gives a positive
                // mask size.
                this.maskSx = Math.abs(target.sprite.scale.x);
                this.maskSy = Math.abs(target.sprite.scale.y);
                // top-left corner of the scaled sprite on screen
                this.maskLeft = Easing2.Interpolation.lerp(1f, target.sprite.scale.x, target.sprite.origin.x, target.sprite.x);
                this.maskTop = Easing2.Interpolation.lerp(1f, target.sprite.scale.y, target.sprite.origin.y, target.sprite.y);
            } else {
                // With no sprite, the mask is null and these neutral values are never read by
                // drawClockworkHit.
                this.maskSx = 1;
                this.maskSy = 1;
                this.maskLeft = 0;
                this.maskTop = 0;
            }
        }
    }

    /**
     * Beats ordered by hitTime. Index 0 is the main target, and each later index is one extra
     * target.
     */
    private final ArrayList<HitBeat> hits = new ArrayList<>();
    private BounceHitCallback bounceCallback;
    private boolean turnDoneCalled = false;
    /**
     * -1 means no hit result yet. step and render only act on these once they are positive.
     * returnStartT is when the watch leaves the last target; catchT is when it reaches the hero.
     */
    private float returnStartT = -1f;
    private float catchT = -1f;
    private float totalDur = DUR;
    /**
     * Trail samples for the current frame, oldest first. render fills at most 11 entries (offsets
     * 10 down to 0).
     */
    private final float[] histX = new float[12];
    private final float[] histY = new float[12];

    /**
     * Centres the canvas halfway between hero and target, so launch's margins cover both ends and
     * the arc heights above them.
     */
    private PocketWatchFx(Hero hero, int targetCell, PointF from, PointF to, int pw, int ph, float scale, Callback onArrive) {
        super(pw, ph, true, scale, scale * 0.5f);
        this.hero = hero;
        this.targetCell = targetCell;
        this.onArrive = onArrive;

        hx  = from.x; hy  = from.y - 1f;
        tx0 = to.x;   ty0 = to.y   - 1f;
        originAll((hx + tx0) * 0.5f - pw * 0.5f, (hy + ty0) * 0.5f - ph * 0.5f);

        redraw();
    }

    // out: x, y, rotation, segment index of the watch at time t
    private boolean watchPoseAt(float t, float[] out) {
        // These locals shadow the fields with the hero sprite's live centre, so the return flight
        // ends where the hero now stands. The outbound flight keeps using the launch-time fields.
        float hx = hero.sprite != null ? hero.sprite.center().x : this.hx;
        float hy = hero.sprite != null ? hero.sprite.center().y - 1f : this.hy;

        // Outbound flight over 0.18 s. The height lifts by sin(πp)*5.2, peaking at 5.2 when p =
        // 0.5. The spin reaches 3.5π by p = 1, mirrored when the target lies left of the hero.
        if (t < 0.18f) {
            float p = SmoothCanvas.clamp(t / 0.18f);
            float over = this.hx + (tx0 >= this.hx ? 3.5f : -3.5f);
            out[0] = Easing2.Interpolation.lerp(tx0, over, p, over);
            float baseY = Easing2.Interpolation.lerp(ty0, this.hy, p, this.hy);
            out[1] = baseY - (float) Math.sin(Math.PI * p) * 5.2f;
            out[2] = p * 3.1415927f * 3.5f * (tx0 >= this.hx ? 1f : -1f);
            out[3] = 0;
            return true;
        }

        // Hit beats are spaced so that each hold of 0.055 s plus a 0.14 s hop ends exactly at the
        // next beat's hitTime. Example: beats at 0.18 and 0.375; the watch holds on the first
        // until 0.235, then hops until 0.375.
        if (wasHit && !hits.isEmpty()) {
            for (int i = 0; i < hits.size(); i++) {
                HitBeat hit = hits.get(i);
                if (t < hit.hitTime + 0.055f) {
                    out[0] = hit.x;
                    out[1] = hit.y;
                    // While held, rotation depends only on the beat index i, so the watch sits
                    // still on each target.
                    out[2] = Easing2.Interpolation.rampRange(i, 3.0f, 3.5f, 3.1415927f);
                    out[3] = i;
                    return true;
                }
                if (i + 1 < hits.size() && t < hits.get(i + 1).hitTime) {
                    HitBeat next = hits.get(i + 1);
                    float p = SmoothCanvas.clamp((t - (hit.hitTime + 0.055f)) / 0.14f);
                    out[0] = Easing2.Interpolation.lerp(next.x, hit.x, p, hit.x);
                    float baseY = Easing2.Interpolation.lerp(next.y, hit.y, p, hit.y);
                    // The hop arcs 4.5 units above the straight path at its midpoint.
                    out[1] = baseY - (float) Math.sin(Math.PI * p) * 4.5f;
                    out[2] = Easing2.Interpolation.rampRange(p, 3.0f, i * 3.0f + 3.5f, 3.1415927f);
                    out[3] = i + 1;
                    return true;
                }
            }
            // After the last hold, which ends at returnStartT, the watch flies 0.25 s back to a
            // point 3.2 units beside the hero, arcing up to 8 units. Its segment index
            // hits.size()+1 is past every hop index.
            if (t < catchT) {
                HitBeat first = BufferUtils2.get(hits, 1);
                float p = LevelEffectCallback.clampRatio(t, returnStartT, 0.25f);
                float hoverX = hx + (first.x >= hx ? 3.2f : -3.2f);
                out[0] = (hoverX - first.x) * p + first.x;
                float baseY = Easing2.Interpolation.lerp(hy, first.y, p, first.y);
                out[1] = baseY - (float) Math.sin(Math.PI * p) * 8f;
                out[2] = BufferUtils2.wave(p, 3.1415927f, 4.5f, 18.849556f);
                out[3] = hits.size() + 1;
                return true;
            }
            return false;
        }

        // Miss path (also used before any result arrives): from 0.18 to 0.32 s the watch bounces
        // back 3.5 units from the target with a 3-unit hop. After 0.32 it is hidden.
        if (t < 0.32f) {
            float p = LevelEffectCallback.clampRatio(t, 0.18f, 0.14f);
            float back = (tx0 >= this.hx ? 1f : -1f) * 3.5f;
            out[0] = back * p + (tx0 - back);
            float baseY = ty0 + 1.2f;
            out[1] = baseY - (float) Math.sin(Math.PI * p) * 3f;
            out[2] = Easing2.Interpolation.mix(p, 3.1415927f, 1.4f, 10.995575f);
            out[3] = 1;
            return true;
        }
        return false;
    }

    /**
     * Draws a gear with a shadow ring, rim, hub, four spokes a quarter turn apart, and `teeth`
     * evenly spaced teeth rotated by rot.
     */
    private void drawFiligreeGear(float cx, float cy, float r, float rot,
                                  int c, float alpha, int teeth) {
        // Skips gears that are nearly invisible or smaller than half a unit.
        if (alpha <= 0.004f || r < 0.5f) return;
        front.ellipseOutline(cx, cy + 0.25f, r, r, 1315371,
                alpha * 0.45f, 0.38f, 18);
        front.ellipseOutline(cx, cy, r, r, c, alpha * 0.92f, 0.28f, 18);
        front.ellipseOutline(cx, cy, r * 0.42f, r * 0.42f, c, alpha * 0.85f, 0.22f, 12);
        frontGlow.ellipseOutline(cx, cy, r, r, c, alpha * 0.45f, 0.35f, 16);

        for (int i = 0; i < 4; i++) {
            float a = rot + i * 1.5707964f;
            float ca = (float) Math.cos(a);
            float sa = (float) Math.sin(a);
            front.line(cx + ca * r * 0.42f, cy + sa * r * 0.42f,
                    cx + ca * r, cy + sa * r, c, alpha * 0.8f, 0.2f);
        }

        float toothLen = r * 0.28f;
        for (int i = 0; i < teeth; i++) {
            float a = rot + i * (float) (2 * Math.PI / teeth);
            float ca = (float) Math.cos(a);
            float sa = (float) Math.sin(a);
            front.line(cx + ca * (r - 0.08f), cy + sa * (r - 0.08f),
                    cx + ca * (r + toothLen), cy + sa * (r + toothLen),
                    c, alpha * 0.95f, 0.32f);
        }
    }

    /**
     * Draws the watch body rotated by angle. Every offset off the centre goes through cos/sin of
     * angle, so the ring, crown, hands and jewel turn with the case.
     */
    private void drawExquisiteWatch(float cx, float cy, float angle) {
        float ca = (float) Math.cos(angle);
        float sa = (float) Math.sin(angle);

        front.ellipseOutline(cx + sa * 3.35f, cy - ca * 3.35f, 0.62f, 0.62f,
                1315371, 0.95f, 0.52f, 12);
        front.ellipseOutline(cx + sa * 3.35f, cy - ca * 3.35f, 0.62f, 0.62f,
                12109546, 0.98f, 0.28f, 12);
        front.ellipseFill(cx + sa * 2.85f, cy - ca * 2.85f, 0.55f, 0.55f, 1315371, 1.0f);
        front.ellipseFill(cx + sa * 2.85f, cy - ca * 2.85f, 0.36f, 0.36f, 12109546, 1.0f);

        front.ellipseFill(cx, cy + 0.25f, 2.72f, 2.72f, 1315371, 0.55f);
        front.ellipseFill(cx, cy, 2.6599998f, 2.6599998f, 1315371, 1.0f);
        front.ellipseFill(cx, cy, 2.3f, 2.3f, 7239848, 1.0f);
        front.ellipseFill(cx - 0.2f, cy - 0.2f, 2.0f, 2.0f, 12109546, 0.95f);
        front.ellipseFill(cx, cy, 1.78f, 1.78f, 15265788, 1.0f);
        front.ellipseOutline(cx, cy, 1.78f, 1.78f, 2499658, 0.65f, 0.22f, 18);

        front.line(cx, cy, cx + sa * 1.1f, cy - ca * 1.1f,
                1315371, 0.9f, 0.28f);
        front.line(cx, cy, cx + ca * 0.85f - sa * 0.3f, cy + sa * 0.85f + ca * 0.3f,
                2499658, 0.85f, 0.25f);
        front.ellipseFill(cx, cy, 0.28f, 0.28f, 1315371, 1.0f);

        float crownX = cx - ca * 0.8f + sa * 0.8f;
        float crownY = cy - sa * 0.8f - ca * 0.8f;
        front.ellipseFill(crownX, crownY, 0.52f, 0.38f, 16777215, 0.92f);

        float jewelX = cx + ca * 1.0f - sa * 1.0f;
        float jewelY = cy + sa * 1.0f + ca * 1.0f;
        front.ellipseFill(jewelX, jewelY, 0.52f, 0.52f, 6468863, 0.95f);
        frontGlow.ellipseFill(jewelX, jewelY, 0.7f, 0.7f, 10939647, 0.75f);

        // sin(2·angle)^3 gated at 0.25, so the glint flashes only during part of each half turn
        // and is off while the sine is negative.
        float sparkle = (float) Math.pow(Math.max(0.0, Math.sin(angle * 2.0)), 3.0);
        if (sparkle > 0.25f) {
            frontGlow.starFlare(cx - 0.6f, cy - 0.6f, 1.5f * sparkle, 1.5f * sparkle,
                    16777215, sparkle * 0.85f, 0.3f, 0.28f);
        }
    }

    /**
     * Draws a fading ribbon along the trail samples, then chain beads walked backwards from the
     * head. Needs at least two samples.
     */
    private void drawChainAndRibbon(int trailCount, float t) {
        if (trailCount < 2) return;
        for (int i = 1; i < trailCount; i++) {
            // p rises from 0 at the oldest sample to 1 at the head, so the ribbon brightens and
            // widens towards the watch. The white core only shows over the newest 55%.
            float p = (float) i / (trailCount - 1);
            frontGlow.line(histX[i - 1], histY[i - 1], histX[i], histY[i],
                    10939647, (float) Math.pow(p, 1.8) * 0.45f, p * 0.32f + 0.22f);
            if (p > 0.45f) {
                float fade = (p - 0.45f) * 0.65f;
                front.line(histX[i - 1], histY[i - 1], histX[i], histY[i],
                        16777215, fade, 0.2f);
            }
        }

        float headX = histX[trailCount - 1];
        float headY = histY[trailCount - 1];
        float cumulative = 0f;
        int bead = 0;
        // Steps along each trail segment in pieces of at most 0.65 units. cumulative is the path
        // length from the head, and beads appear only between 2.1 and 6.2 units behind the watch.
        for (int i = trailCount - 2; i >= 0; i--) {
            float dx = histX[i] - headX;
            float dy = histY[i] - headY;
            float length = (float) Math.hypot(dx, dy);
            if (length < 0.01f) continue;

            int count = Math.max(1, (int) Math.ceil(length / 0.65f));
            for (int s = 1; s <= count; s++) {
                float u = (float) s / count;
                float x = headX + dx * u;
                float y = headY + dy * u;
                cumulative += length / count;
                if (cumulative < 2.1f) continue;
                // This break only leaves the inner loop; the check after the loop ends the outer
                // walk as well.
                if (cumulative > 6.2f) break;
                float p = (cumulative - 2.1f) / 4.1f;
                float fade = 1f - p * 0.35f;
                y = Easing2.Interpolation.mix((float) Math.sin(1.45f * cumulative - 28f * t), p, 0.8f, y);
                front.ellipseFill(x, y + 0.3f, 0.5f, 0.38f,
                        1315371, 0.6f * fade);
                front.ellipseOutline(x, y, 0.46f, 0.34f,
                        bead % 2 == 0 ? 15265788 : 7239848,
                        0.95f * fade, 0.26f, 8);
                bead++;
            }
            headX = histX[i];
            headY = histY[i];
            if (cumulative > 6.2f) break;
        }
    }

    /**
     * A 0.22 s flash where the watch is caught. The extra rotated spark lasts only its first 0.11
     * s.
     */
    private void drawCatchGlint(float cx, float cy, float localT) {
        if (localT < 0 || localT >= 0.22f) return;
        float p = localT / 0.22f;
        float fade = (float) Math.pow(1f - p, 1.2);
        front.starFlare(cx, cy, 3.25f * fade, 3.25f * fade,
                16777215, fade, 0f, 0.08f + fade * 0.34f);
        frontGlow.starFlare(cx, cy, 4.2f * fade, 4.2f * fade,
                10939647, fade * 0.9f, 0f, 0.14f + fade * 0.5f);
        if (localT < 0.11f) {
            float spark = 1f - localT / 0.11f;
            front.starFlare(cx, cy, 1.9f * spark, 1.9f * spark,
                    16770713, spark * 0.9f, 0.7853982f, 0.22f);
        }
        float bloom = LevelEffectCallback.easeOutOffset(p, 2.75f, 1.25f);
        front.ellipseOutline(cx, cy, bloom, bloom,
                10939647, fade * 0.8f, 0.22f, 22);
        frontGlow.ellipseOutline(cx, cy, bloom, bloom,
                6468863, fade * 0.6f, 0.36f, 20);
    }

    /**
     * Draws every layer of one hit, driven by localT (seconds since hit.hitTime) and cut off after
     * 0.62 s. Each part has its own window inside that span: sprite flash, impact flare, sparks,
     * gears, dial, rising ring and return streaks. orbitX/orbitY are the hero's live position,
     * passed in from render.
     */
    private void drawClockworkHit(HitBeat hit, float localT, float orbitX, float orbitY) {
        if (localT < 0f || localT > 0.62f) return;
        float cx = hit.x;
        float cy = hit.y;
        // Guards against a zero direction when a target sits exactly at the previous point. That
        // would otherwise divide by zero.
        float dirLen = (float) Math.max(0.0001, Math.hypot(hit.dirX, hit.dirY));
        float dirX = hit.dirX / dirLen;
        float dirY = hit.dirY / dirLen;
        float mouthX = cx - dirX * 2.2f;
        float mouthY = cy - dirY * 1.2f;
        float hitAng = (float) Math.atan2(dirY, dirX);

        // The target flashes solid for 0.055 s (matching the watch's hold), then leaves a fading
        // afterimage until 0.315 s. The back copy is offset 1.6 units against the hit direction. A
        // live sprite is traced in place; otherwise the snapshot from the HitBeat constructor is
        // used.
        if (hit.mask != null) {
            if (localT < 0.055f) {
                if (hit.target != null && hit.target.isAlive() && hit.target.sprite != null) {
                    front.fillSpriteMask(hit.mask, hit.target.sprite, 16777215, 0.85f, 0f, 0f);
                } else {
                    front.fillSpriteMaskAt(hit.mask, hit.maskLeft, hit.maskTop,
                            hit.maskSx, hit.maskSy, 16777215, 0.85f);
                }
            } else if (localT < 0.315f) {
                float p = (localT - 0.055f) / 0.26f;
                if (hit.target != null && hit.target.isAlive() && hit.target.sprite != null) {
                    back.fillSpriteMask(hit.mask, hit.target.sprite, 6468863,
                            0.36f * (1f - p), -dirX * 1.6f, -dirY * 1.6f);
                    front.fillSpriteMask(hit.mask, hit.target.sprite, 10939647, 0.34f * (1f - p), 0f, 0f);
                } else {
                    back.fillSpriteMaskAt(hit.mask, hit.maskLeft - dirX * 1.6f, hit.maskTop - dirY * 1.6f,
                            hit.maskSx, hit.maskSy, 6468863, 0.36f * (1f - p));
                    front.fillSpriteMaskAt(hit.mask, hit.maskLeft, hit.maskTop,
                            hit.maskSx, hit.maskSy, 10939647, 0.34f * (1f - p));
                }
            }
        }

        // Impact flare for 0.17 s at the mouth point just behind the target, aimed along the hit
        // angle. The ring drifts forward by dirX·p, dirY·p as it grows.
        if (localT < 0.17f) {
            float p = localT / 0.17f;
            float fade = (float) Math.pow(1f - p, 1.25);
            float flare = LevelEffectCallback.easeOutLinear(p, 0.5f, 0.6f, 3.0f);
            frontGlow.ellipseFill(mouthX, mouthY, flare, flare, 6468863, fade * 0.55f);

            float impactStretch = LevelEffectCallback.easeOutLinear(p, 3.5f, 5.5f, fade);
            float impactLift = LevelEffectCallback.easeOutLinear(p, 2.0f, 3.5f, fade);
            front.starFlare(mouthX, mouthY, impactStretch, impactLift,
                    16777215, fade, hitAng, 0.1f + fade * 0.45f);
            frontGlow.starFlare(mouthX, mouthY, impactStretch * 1.15f, impactLift * 1.15f,
                    10939647, fade * 0.9f, hitAng, 0.16f + fade * 0.65f);
            if (localT < 0.09f) {
                float spark = 1f - localT / 0.09f;
                front.starFlare(mouthX, mouthY, 3.0f * spark, 3.0f * spark,
                        16770713, spark * 0.9f, hitAng + 0.7853982f, 0.25f);
            }

            float ringW = LevelEffectCallback.easeOutOffset(p, 3.25f, 0.75f);
            float ringH = LevelEffectCallback.easeOutOffset(p, 6.0f, 1.75f);
            float ringX = mouthX + dirX * p;
            float ringY = mouthY + dirY * p;
            front.ellipseOutline(ringX, ringY, ringW, ringH,
                    p < 0.35f ? 16777215 : 10939647,
                    fade * 0.85f, Math.max(0.18f, 0.4f * fade), 24, 0f, 6.2831855f, hitAng);
            frontGlow.ellipseOutline(ringX, ringY, ringW, ringH,
                    6468863, fade * 0.7f, fade * 0.48f, 20, 0f, 6.2831855f, hitAng);
        }

        // 14 sparks. Each gets its lifetime (0.2 to 0.36 s), spread around hitAng (±0.975 rad),
        // speed (26 to 67) and drop from hashes of seed*37+i, so a beat always draws the same
        // pattern. Different seeds vary it between beats.
        for (int i = 0; i < 14; i++) {
            float life = 0.2f + SmoothCanvas.hash(hit.seed * 37 + i, 1) * 0.16f;
            if (localT > life) continue;
            float p = localT / life;
            float fade = (float) Math.pow(1f - p, 1.15);
            float ang = hitAng + (SmoothCanvas.hash(hit.seed * 37 + i, 2) - 0.5f) * 1.95f;
            float speed = 26f + SmoothCanvas.hash(hit.seed * 37 + i, 3) * 41f;
            float gravity = SmoothCanvas.hash(hit.seed * 37 + i, 4) * 10.5f;
            float headX = mouthX + dirX * 2.0f + (float) Math.cos(ang) * speed * localT * (1f - p * 0.58f);
            float headY = Easing2.Interpolation.mix(localT, 41f, localT,
                    (float) Math.sin(ang) * speed * localT * (1f - p * 0.58f) + (mouthY + dirY * 2.0f) - gravity * localT);
            // The tail is the same path evaluated 0.025 s earlier, which makes each spark a short
            // streak. It is clamped at 0 so the tail never runs before the hit.
            float tail = Math.max(0f, localT - 0.025f);
            float tailP = tail / life;
            float tailX = mouthX + dirX * 2.0f + (float) Math.cos(ang) * speed * tail * (1f - tailP * 0.58f);
            float tailY = Easing2.Interpolation.mix(tail, 41f, tail,
                    (float) Math.sin(ang) * speed * tail * (1f - tailP * 0.58f) + (mouthY + dirY * 2.0f) - gravity * tail);
            int color = i % 4 == 0 ? 16777215 : i % 4 == 1 ? 16770713 :
                    i % 4 == 2 ? 10939647 : 6468863;
            front.taperedStreak(tailX, tailY, headX, headY, color,
                    Math.min(1f, fade * 1.15f), 0.15f + fade * 0.42f);
            if (i % 2 == 0) {
                frontGlow.taperedStreak(tailX, tailY, headX, headY, color,
                        Math.min(1f, fade * 0.85f), 0.2f + fade * 0.58f);
            }
        }

        // Two meshing gears pop out beside the target, on the side the hit travelled towards, or
        // to the right when the motion is mostly vertical (|dirX| ≤ 0.2). They fade in over 0.04 s
        // and fade out over the last 38% of their window.
        if (localT >= 0.02f && localT < 0.40f) {
            float elapsed = localT - 0.02f;
            float p = elapsed / 0.38f;
            float fade = SmoothCanvas.clamp(elapsed / 0.04f) * (1f - SmoothCanvas.clamp((p - 0.62f) / 0.38f));
            float side = Math.abs(dirX) > 0.2f ? (dirX < 0f ? -1f : 1f) : 1f;
            float gearX = cx + side * (5.0f + 4.5f * SmoothCanvas.easeOut(p));
            float gearY = cy - 4.0f - (float) Math.sin(Math.PI * p) * 4.0f - 2.0f * SmoothCanvas.easeOut(p);
            // The big gear turns to 3.2 rad over 0.22 s, then eases back 0.25 rad over the next
            // 0.08 s. The small gear turns 1.5 times as fast the opposite way, so the two appear
            // to mesh.
            float gearRot = SmoothCanvas.easeOut(SmoothCanvas.clamp(elapsed / 0.22f)) * 3.2f
                    - SmoothCanvas.easeOut(SmoothCanvas.clamp((elapsed - 0.22f) / 0.08f)) * 0.25f;
            drawFiligreeGear(gearX, gearY, 1.8f, gearRot, 16770713, fade * 0.92f, 8);
            drawFiligreeGear(gearX + side * 2.65f, gearY + 1.35f, 1.0f,
                    0.4f - gearRot * 1.5f, 10939647, fade * 0.75f, 6);
        }

        // A clock dial drawn under the target (5.2 units below) from elapsed 0 to 0.56. It springs
        // open over 0.12 s, capped at 1.04 of full size. chainFade ramps in over 0.04 s and out
        // between elapsed 0.38 and 0.56.
        if (localT >= 0.02f && localT <= 0.58f) {
            float elapsed = localT - 0.02f;
            float grow = Math.min(1.04f, SmoothCanvas.easeOutBack(SmoothCanvas.clamp(elapsed / 0.12f)));
            float chainIn = SmoothCanvas.clamp(elapsed / 0.04f);
            float chainOut = 1f - SmoothCanvas.clamp((elapsed - 0.38f) / 0.18f);
            float chainFade = chainIn * chainOut;
            float base = -1.5707964f;
            float baseY = cy + 5.2f;
            float chainRx = grow * 7.75f;
            float chainRy = grow * 4.4f;
            float link = 0f;
            // link is a triangle pulse: 1 at elapsed 0.19, 0.5 at 0.16 and 0.22, and zero outside
            // 0.13 to 0.25.
            if (elapsed >= 0.13f && elapsed <= 0.26f) {
                link = SmoothCanvas.clamp(1f - Math.abs((elapsed - 0.19f) / 0.06f));
            }
            back.ellipseFill(cx, baseY, chainRx * 0.98f, chainRy * 0.98f,
                    1315371, chainFade * 0.42f);
            backGlow.ellipseFill(cx, baseY, chainRx * 0.85f, chainRy * 0.85f,
                    6468863, Easing2.Interpolation.rampRange(link, 0.28f, 0.16f, chainFade));

            back.ellipseOutline(cx, baseY, chainRx, chainRy,
                    link > 0.45f ? 16777215 : 6468863,
                    chainFade * 0.95f, 0.3f, 36);
            backGlow.ellipseOutline(cx, baseY, chainRx, chainRy,
                    link > 0.3f ? 10939647 : 6468863,
                    Easing2.Interpolation.rampRange(link, 0.35f, 0.65f, chainFade), 0.42f, 32);
            back.ellipseOutline(cx, baseY, chainRx * 0.88f, chainRy * 0.88f,
                    12109546, chainFade * 0.55f, 0.2f, 32);
            back.dashedEllipse(cx, baseY, chainRx * 0.64f, chainRy * 0.64f,
                    10939647, chainFade * 0.62f, 0.2f, 16, 0.45f,
                    SmoothCanvas.easeOut(SmoothCanvas.clamp(elapsed / 0.19f)) * -1.6f);

            // Twelve ticks at 30° steps. Every third one is longer, brighter and flares while link
            // is above 0.1.
            for (int i = 0; i < 12; i++) {
                float a = i * 0.5235988f;
                boolean major = i % 3 == 0;
                float inner = major ? 0.72f : 0.82f;
                float ca = (float) Math.cos(a);
                float sa = (float) Math.sin(a);
                back.line(cx + ca * chainRx * inner, baseY + sa * chainRy * inner,
                        cx + ca * chainRx * 0.98f, baseY + sa * chainRy * 0.98f,
                        major ? 16777215 : 12109546,
                        major ? 0.98f * chainFade : 0.7f * chainFade,
                        major ? 0.33f : 0.2f);
                if (major && link > 0.1f) {
                    backGlow.starFlare(cx + ca * chainRx * 0.98f, baseY + sa * chainRy * 0.98f,
                            1.7f * link, 1.2f * link, 16777215, chainFade * link, 0f, 0.25f);
                }
            }

            // The hand starts at base (-π/2) and sweeps 3.6 rad in 0.16 s to 2.0292034. It springs
            // back 0.42 rad to 1.6092037 by 0.23 s and then holds, so the three stages join
            // without a jump.
            float handAng = elapsed < 0.16f
                    ? base + 3.6f * SmoothCanvas.easeOut(elapsed / 0.16f)
                    : elapsed < 0.23f
                    ? 2.0292034f - 0.42f * SmoothCanvas.easeOut((elapsed - 0.16f) / 0.07f)
                    : 1.6092037f;
            float hubA = base + 0.9f * SmoothCanvas.clamp(elapsed / 0.18f);
            float hubX = Easing2.Interpolation.mix((float) Math.cos(hubA), chainRx, 0.52f, cx);
            float hubY = Easing2.Interpolation.mix((float) Math.sin(hubA), chainRy, 0.52f, baseY);
            float tipX = Easing2.Interpolation.mix((float) Math.cos(handAng), chainRx, 0.82f, cx);
            float tipY = Easing2.Interpolation.mix((float) Math.sin(handAng), chainRy, 0.82f, baseY);
            back.taperedStreak(hubX, hubY, cx, baseY, 10939647, chainFade * 0.9f, 0.4f);
            back.taperedStreak(tipX, tipY, cx, baseY, link > 0.5f ? 16777215 : 16770713,
                    chainFade * 0.98f, 0.45f);
            backGlow.line(cx, baseY, tipX, tipY, 16770713,
                    Easing2.Interpolation.rampRange(link, 0.45f, 0.45f, chainFade), 0.38f);
            back.ellipseFill(cx, baseY, 0.45f, 0.3f, 16777215, chainFade);

            // Expanding ring for 0.2 s, starting as the hand finishes its sweep at 0.16.
            if (elapsed >= 0.16f && elapsed <= 0.36f) {
                float burst = (elapsed - 0.16f) / 0.20f;
                float burstFade = (float) Math.pow(1f - burst, 1.3);
                float burstX = LevelEffectCallback.easeOutLinear(burst, 0.32f, 1.0f, chainRx);
                float burstY = LevelEffectCallback.easeOutLinear(burst, 0.32f, 1.0f, chainRy);
                back.ellipseOutline(cx, baseY, burstX, burstY,
                        10939647, burstFade * 0.75f, 0.24f, 32);
            }

            if (elapsed > 0.34f) {
                // The sparkles run for 0.22 s, so they end at elapsed 0.56, the end of the dial
                // window.
                float p = (elapsed - 0.34f) / 0.22f;
                for (int i = 0; i < 8; i++) {
                    float a = hit.seed * 0.7f + i * 0.7853982f;
                    float dist = LevelEffectCallback.scaledLinear(p, 0.12f, 0.85f,
                            (float) Math.cos(a) * chainRx, cx);
                    float sx = dist;
                    float sy = baseY + chainRy * (float) Math.sin(a) - (4.0f + SmoothCanvas.hash(i, 9) * 2.5f) * p;
                    frontGlow.starFlare(sx, sy, 0.65f * (1f - p), 0.65f * (1f - p),
                            i % 2 == 0 ? 10939647 : 16777215, (1f - p) * 0.9f, 0f, 0.2f);
                }
            }
        }

        // A ring that rises from the target while spinning. Its far half (angles π to 2π) goes on
        // the back layers and its near half (0 to π) on the front, so it reads as circling the
        // target. Each of its two flares switches layer with the sign of its sine.
        if (localT >= 0.04f && localT <= 0.36f) {
            float p = (localT - 0.04f) / 0.32f;
            float fade = SmoothCanvas.clamp(p / 0.14f) * (1f - SmoothCanvas.clamp((p - 0.70f) / 0.30f));
            float arcX = 6.25f;
            float arcY = 2.05f;
            float travel = LevelEffectCallback.easeOutOffset(p, 11.5f, cy - 6.2f);
            back.ellipseOutline(cx, travel, arcX, arcY, 6468863,
                    fade * 0.75f, 0.26f, 20, 3.1415927f, 6.2831855f, 0f);
            backGlow.ellipseOutline(cx, travel, arcX, arcY, 6468863,
                    fade * 0.55f, 0.42f, 18, 3.1415927f, 6.2831855f, 0f);
            front.ellipseOutline(cx, travel, arcX, arcY, p > 0.55f ? 16777215 : 10939647,
                    fade * 0.95f, 0.28f, 20, 0f, 3.1415927f, 0f);
            frontGlow.ellipseOutline(cx, travel, arcX, arcY, 10939647,
                    fade * 0.85f, 0.48f, 18, 0f, 3.1415927f, 0f);
            // 2.5π over the window, so each flare makes one and a quarter laps.
            float rot = p * 7.8539815f;
            for (int i = 0; i < 2; i++) {
                float a = rot + i * 3.1415927f;
                float px = cx + (float) Math.cos(a) * arcX;
                float py = travel + (float) Math.sin(a) * arcY;
                if (Math.sin(a) >= 0) {
                    frontGlow.starFlare(px, py, 1.2f * fade, 1.2f * fade, 16777215, fade, 0f, 0.24f);
                } else {
                    backGlow.starFlare(px, py, 1.0f * fade, 1.0f * fade, 10939647, fade * 0.8f, 0f, 0.22f);
                }
            }
        }

        // two streaks flying from the hit back towards the hero
        for (int i = 0; i < 2; i++) {
            // The second streak starts 0.055 s after the first and bends the other way (6 versus
            // -4.5 units of arc).
            float start = 0.08f + i * 0.055f;
            if (localT >= start && localT <= start + 0.34f) {
                float p = (localT - start) / 0.34f;
                float arc = i == 0 ? 6.0f : -4.5f;
                float prevX = 0f, prevY = 0f;
                boolean started = false;
                for (int j = 0; j <= 9; j++) {
                    float u = (float) j / 9;
                    // Each of the 10 samples lags the head by up to 0.24 of progress. Samples that
                    // have not started yet (s < 0) are skipped, so the streak grows out of its
                    // start point.
                    float s = p - (1f - u) * 0.24f;
                    if (s < 0f) continue;
                    float eased = SmoothCanvas.easeIn(SmoothCanvas.clamp(s));
                    float sx = Easing2.Interpolation.lerp(orbitX, cx, eased, cx);
                    float sy = Easing2.Interpolation.lerp(orbitY, cy, eased, cy)
                            - (float) Math.sin(Math.PI * eased) * arc;
                    if (started) {
                        // Width and opacity rise as u^1.6, so the streak is thin at the tail and
                        // full at the head.
                        float w = (float) Math.pow(u, 1.6);
                        frontGlow.line(prevX, prevY, sx, sy, i == 0 ? 10939647 : 6468863,
                                w * 0.75f, 0.35f * w + 0.16f);
                        front.line(prevX, prevY, sx, sy, 16777215, w * 0.8f, w * 0.16f + 0.14f);
                    }
                    prevX = sx;
                    prevY = sy;
                    started = true;
                }
                float headFade = 1f - SmoothCanvas.clamp((p - 0.85f) / 0.15f);
                float eased = SmoothCanvas.easeIn(SmoothCanvas.clamp(p));
                float headX = Easing2.Interpolation.lerp(orbitX, cx, eased, cx);
                float headY = Easing2.Interpolation.lerp(orbitY, cy, eased, cy)
                        - (float) Math.sin(Math.PI * eased) * arc;
                front.starFlare(headX, headY, headFade * 1.2f, headFade * 1.2f,
                        16777215, headFade, 0f, 0.22f);
                frontGlow.starFlare(headX, headY, headFade * 1.8f, headFade * 1.8f,
                        10939647, headFade * 0.9f, 0f, 0.32f);
            }
        }
    }

    /**
     * Miss-only effect: for 0.24 s after arrival, a ring and five dust motes appear where the
     * watch bounces, 3.5 units back from the target towards the hero.
     */
    private void drawTravel(float t) {
        if (arrived && t >= 0.18f) {
            float bloom = t - 0.18f;
            if (bloom < 0.24f) {
                float p = bloom / 0.24f;
                float fade = (float) Math.pow(1f - p, 1.2);
                float side = tx0 >= hx ? 1f : -1f;
                float cx = tx0 - side * 3.5f;
                float cy = ty0 + 2.2f;
                back.ellipseOutline(cx, cy, LevelEffectCallback.easeOutOffset(p, 3.4f, 1.3f),
                        LevelEffectCallback.easeOutOffset(p, 1.8f, 0.7f),
                        12109546, fade * 0.72f, 0.28f, 20);
                if (bloom < 0.10f) {
                    float flash = 1f - bloom / 0.10f;
                    front.starFlare(cx, cy - 0.5f, 2.2f * flash, 1.6f * flash,
                            16770713, flash, 0f, 0.26f);
                    frontGlow.starFlare(cx, cy - 0.5f, 3.0f * flash, 2.2f * flash,
                            16777215, flash * 0.85f, 0f, 0.35f);
                }
                for (int i = 0; i < 5; i++) {
                    float n = LevelEffectCallback.hashNoise(5.5f, 9.5f, i, 5);
                    float ang = (float) ((i / 4.0 * 0.64 + 0.18) * -Math.PI);
                    float tx = Easing2.Interpolation.mix((float) Math.cos(ang), n, bloom, cx);
                    float ty = Easing2.Interpolation.mix(bloom, 36f, bloom, Easing2.Interpolation.mix((float) Math.sin(ang), n, bloom, cy));
                    front.ellipseFill(tx, ty, 0.12f + 0.35f * fade, 0.12f + 0.35f * fade,
                            i % 2 == 0 ? 15265788 : 12109546, fade * 0.85f);
                }
            }
        }
    }

    @Override
    public void step(float dt, float t) {
        // onArrive fires on the first frame at or after 0.18 s, when the outbound flight ends.
        // onEnd repeats this if the effect stops earlier.
        if (!arrived && t >= 0.18f) {
            arrived = true;
            if (onArrive != null) onArrive.call();
        }

        if (wasHit) {
            boolean allSettled = true;
            // Starts at 1 because the first beat was settled and shaken in onHitResult. Each later
            // beat shakes the screen and reports its target once, on the first frame at or after
            // its hitTime.
            for (int i = 1; i < hits.size(); i++) {
                HitBeat hit = hits.get(i);
                if (!hit.settled && t >= hit.hitTime) {
                    hit.settled = true;
                    PixelScene.shake(1f, 0.045f);
                    if (bounceCallback != null) bounceCallback.onBounceHit(hit.target);
                }
                allSettled &= hit.settled;
            }
            // The turn ends once every bounce has been reported and the watch has left the last
            // target. With a single beat the turn was already finished in onHitResult.
            if (allSettled && hits.size() > 1 && returnStartT > 0 && t >= returnStartT) {
                finishTurn();
            }
            if (!catchPlayed && catchT > 0 && t >= catchT) {
                catchPlayed = true;
                // The catch sound plays once, when the watch reaches the hero.
                Sample.INSTANCE.play("fpd/mp3/eiv/eiv_watch_catch.mp3", 0.95f, Random.Float(0.96f, 1.04f));
            }
        }
    }

    /**
     * Called with the game's hit outcome. Builds the beat timeline and derives returnStartT,
     * catchT and totalDur from it. Example with two extra targets: beats at 0.18, 0.375 and 0.57;
     * returnStartT 0.625; catchT 0.875.
     */
    public void onHitResult(Char target, List<Char> extraTargets,
                            BounceHitCallback bounceCallback, Callback onTurnDone) {
        wasHit = true;
        this.bounceCallback = bounceCallback;
        this.onTurnDone = onTurnDone;
        hits.clear();
        // Without a target sprite, the beat falls back to the launch-time target cell.
        PointF first = target != null && target.sprite != null
                ? target.sprite.center()
                : new PointF(tx0, ty0);
        float fx = first.x, fy = first.y - 1f;
        float prevX = fx, prevY = fy;
        float hitTime = 0.23500001f;
        // direction uses the unshifted centre height
        hits.add(new HitBeat(fx, fy, fx - hx, first.y - hy, 0.18f, 1, target, true));
        PixelScene.shake(1f, 0.05f);

        if (extraTargets != null) {
            int seed = 2;
            // Null entries are skipped without using a seed, so seeds stay consecutive over the
            // targets that remain.
            for (Char ch : extraTargets) {
                if (ch == null) continue;
                PointF pt = ch.sprite != null
                        ? ch.sprite.center()
                        : DungeonTilemap.tileCenterToWorld(ch.pos);
                float x = pt.x, y = pt.y - 1f;
                hitTime += 0.14f;
                hits.add(new HitBeat(x, y, x - prevX, pt.y - prevY, hitTime, seed++, ch, false));
                prevX = x;
                prevY = y;
                hitTime += 0.055f;
            }
        }

        // With extra targets, the game queue is held until step has reported every bounce. The
        // canvas is re-centred on the box around the hero and all beats, and front.w / front.ppu
        // gives the half extent subtracted. A lone hit finishes the turn at once.
        if (hits.size() > 1) {
            holdQueue();
            float minX = hx, maxX = hx, minY = hy, maxY = hy;
            for (HitBeat hit : hits) {
                minX = Math.min(minX, hit.x);
                maxX = Math.max(maxX, hit.x);
                minY = Math.min(minY, hit.y);
                maxY = Math.max(maxY, hit.y);
            }
            originAll((minX + maxX) * 0.5f - front.w / front.ppu * 0.5f,
                    (minY + maxY) * 0.5f - front.h / front.ppu * 0.5f);
        } else {
            finishTurn();
        }
        returnStartT = hitTime;
        catchT = returnStartT + 0.25f;
        float returnBackT = BufferUtils2.get(hits, 1).hitTime + 0.62f;
        // The effect lasts until the catch glint (0.24 s after catchT) is done, or longer if the
        // other bound is later.
        totalDur = Math.max(catchT + 0.24f, returnBackT);
    }

    /**
     * On a miss the turn finishes immediately, and only the 0.58 s bounce-back visual remains.
     */
    public void onMissResult(Callback onTurnDone) {
        wasHit = false;
        this.onTurnDone = onTurnDone;
        totalDur = 0.58f;
        finishTurn();
    }

    /**
     * turnDoneCalled makes onTurnDone and releaseQueue happen at most once, whichever of step,
     * onHitResult, onMissResult or onEnd gets here first.
     */
    private void finishTurn() {
        if (turnDoneCalled) return;
        turnDoneCalled = true;
        releaseQueue();
        if (onTurnDone != null) onTurnDone.call();
    }

    /**
     * Canvas size is the distance between hero and target plus a margin on each side: 64 with the
     * CHAIN_ECHO talent (room for bounces), 42 otherwise. Each side is clamped to 96..200.
     * Example: 48 units across and 0 down, no talent, gives 132 by 96. The larger side, 132, is at
     * most 140, so the scale is 3.
     */
    public static PocketWatchFx launch(Hero hero, int cell, Callback onArrive) {
        PointF from = hero.sprite != null
                ? hero.sprite.center()
                : DungeonTilemap.tileCenterToWorld(hero.pos);
        PointF to = DungeonTilemap.tileCenterToWorld(cell);
        boolean echo = hero.hasTalent(Talent.CHAIN_ECHO);
        int margin = echo ? 64 : 42;
        int pw = Math.min(200, Math.max(96, Math.round(Math.abs(to.x - from.x)) + margin * 2));
        int ph = Math.min(200, Math.max(96, Math.round(Math.abs(to.y - from.y)) + margin * 2));
        int side = Math.max(pw, ph);
        float scale = side <= 140 ? 3.00f : 2.25f;
        PocketWatchFx fx = new PocketWatchFx(hero, cell, from, to, pw, ph, scale, onArrive);
        fx.play();
        return fx;
    }

    @Override
    public boolean finished(float t) {
        return t >= totalDur;
    }

    /**
     * Makes sure callbacks the game waits for still fire if the effect ends before their times:
     * arrival, any unreported bounce hits (without the shake), then the end of the turn.
     */
    @Override
    public void onEnd() {
        if (!arrived) {
            arrived = true;
            if (onArrive != null) onArrive.call();
        }
        for (int i = 1; i < hits.size(); i++) {
            HitBeat hit = hits.get(i);
            if (!hit.settled) {
                hit.settled = true;
                if (bounceCallback != null) bounceCallback.onBounceHit(hit.target);
            }
        }
        finishTurn();
    }

    public interface BounceHitCallback {
        void onBounceHit(Char target);
    }

    @Override
    public void render(float t) {
        // The hero's live position, falling back to the launch-time one. Return streaks and the
        // catch glint use it to follow a hero who moves.
        float lx = hero.sprite != null ? hero.sprite.center().x : hx;
        float ly = hero.sprite != null ? hero.sprite.center().y - 1f : hy;

        // Launch flash beside the hero for the first 0.09 s, fading linearly.
        if (t < 0.09f) {
            float p = 1f - t / 0.09f;
            float originX = hx + (tx0 >= hx ? 4.2f : -4.2f);
            front.starFlare(originX, hy - 0.5f, 2.0f * p, 1.5f * p,
                    16777215, p, 0f, 0.25f);
            frontGlow.starFlare(originX, hy - 0.5f, 2.8f * p, 2.2f * p,
                    10939647, p * 0.85f, 0f, 0.4f);
        }

        float[] pose = new float[4];
        if (watchPoseAt(t, pose)) {
            float wx = pose[0], wy = pose[1], wrot = pose[2];
            float wseg = pose[3];
            float[] trail = new float[4];
            int trailCount = 0;
            // Samples the pose at 11 times, 0.008 s apart, oldest first, so histX[0] is the oldest
            // point and the last entry is the current one. Samples before t = 0, or from a
            // different segment, are dropped.
            for (int i = 10; i >= 0; i--) {
                float pt = t - i * 0.008f;
                if (pt < 0f) continue;
                if (watchPoseAt(pt, trail) && Math.abs(trail[3] - wseg) < 0.1f) {
                    histX[trailCount] = trail[0];
                    histY[trailCount] = trail[1];
                    trailCount++;
                }
            }
            drawChainAndRibbon(trailCount, t);
            back.ellipseFill(wx, wy + 4.0f, 2.1f, 0.8f, 1315371, 0.34f);
            drawExquisiteWatch(wx, wy, wrot);
        }

        if (wasHit) {
            // For each hop between consecutive beats, a curve grows over 0.14 s from the end of
            // the hold at a. It fades out over the 0.18 s after b's hit and follows the same
            // 4.5-unit arc as the watch.
            for (int i = 0; i + 1 < hits.size(); i++) {
                HitBeat a = hits.get(i);
                HitBeat b = hits.get(i + 1);
                float pulseStart = a.hitTime + 0.055f;
                if (t < pulseStart || t >= b.hitTime + 0.18f) continue;
                float p = LevelEffectCallback.clampRatio(t, pulseStart, 0.14f);
                float fade = (1f - SmoothCanvas.clamp((t - b.hitTime) / 0.18f)) * 0.78f;
                float px = a.x, py = a.y;
                for (int j = 1; j <= 12; j++) {
                    float u = (float) j / 12f * p;
                    float cx = Easing2.Interpolation.lerp(b.x, a.x, u, a.x);
                    float baseY = Easing2.Interpolation.lerp(b.y, a.y, u, a.y);
                    float cy = baseY - (float) Math.sin(Math.PI * u) * 4.5f;
                    frontGlow.line(px, py, cx, cy, 10939647, fade * 0.65f, 0.45f);
                    front.line(px, py, cx, cy, 16777215, fade * 0.55f, 0.2f);
                    px = cx;
                    py = cy;
                }
            }

            // Each beat is drawn from its hitTime on. drawClockworkHit stops drawing anything
            // after 0.62 s.
            for (HitBeat hit : hits) {
                if (t >= hit.hitTime) {
                    drawClockworkHit(hit, t - hit.hitTime, lx, ly);
                }
            }

            if (catchT > 0 && t >= catchT) {
                HitBeat first = BufferUtils2.get(hits, 1);
                float catchX = lx + (first.x >= lx ? 3.5f : -3.5f);
                drawCatchGlint(catchX, ly - 0.5f, t - catchT);
            }
            // Hit frames end here, so the miss bloom in drawTravel never shows on a hit.
            return;
        }

        drawTravel(t);
    }
}
