/*
 * Plays a three-hit slashing effect between a hero and an enemy on two 112-pixel canvases centred
 * on the midpoint between them. The constructor records the hero's start position and the unit
 * direction toward the enemy, and seeds the blood drops and stains. step fires the three hits at
 * the BEATS times, nudges the hero sprite toward the enemy around each hit, and calls onDone once
 * at 0.9. render draws every layer from t and the enemy snapshot taken at the latest hit. onEnd
 * fires any hits and finish step still pending, so ending early still delivers all three hits and
 * onDone.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import app.effects.SkillCallback;

import Easing2.Interpolation;

import PathUtils.BufferUtils2;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

/**
 * 横斩·三闪：三段斩击, 每段命中时回调 onHit 并震屏, 第三段最重。
 */
public class ThreeStageChopFx extends SkillFx {

    /** 三段斩击的命中时刻 */
    private static final float[] BEATS = {0.22f, 0.38f, 0.64f};

    /** Called at each of the three hits with the hit index 0, 1 or 2 (2 is the finisher). */
    public interface HitCallback {
        void onHit(int index);

        /**
         * beat calls hit rather than onHit, so an implementation can override hit to intercept
         * every hit index.
         */
        default void hit(int index) {
            onHit(index);
        }
    }

    private final Char hero;
    private final Char enemy;
    private final HitCallback onHit;
    private final Callback onDone;
    private final float heroBaseX, heroBaseY;

    /**
     * Number of hits already fired; step and onEnd share it, so each index 0 to 2 fires exactly
     * once and in order.
     */
    private int hitsDone = 0;
    /**
     * Guards finishLogic so onDone runs only once, whether it is reached from step or from onEnd.
     */
    private boolean done = false;

    /**
     * Enemy centre, refreshed at every hit so later strokes land where the enemy stood at the
     * latest hit.
     */
    private PointF ec;
    /**
     * Stays null until the first hit captures it, which keeps the white flash off before then.
     */
    private SpriteMask enemyMask;
    private float enemyX, enemyY;

    private final float mx, my, dx, dy;
    private final float[][] drops;
    private final float[][] stains;

    public ThreeStageChopFx(Char hero, Char enemy, HitCallback onHit, Callback onDone) {
        super(112, 112, true);
        this.hero = hero;
        this.enemy = enemy;
        this.onHit = onHit;
        this.onDone = onDone;

        heroBaseX = hero.sprite.x;
        heroBaseY = hero.sprite.y;

        PointF hc = hero.sprite.center();
        ec = enemy.sprite.center();
        float ddx = ec.x - hc.x, ddy = ec.y - hc.y;
        // Clamping the length to at least 1 avoids dividing by zero when both centres coincide; dx
        // and dy then form the unit direction from hero to enemy.
        float len = (float) Math.max(1, Math.hypot(ddx, ddy));
        dx = ddx / len;
        dy = ddy / len;
        mx = (hc.x + ec.x) / 2f;
        my = (hc.y + ec.y) / 2f;

        // Offsetting by half of the 112-pixel size centres the canvas on the midpoint.
        front.origin(mx - 56, my - 56);
        back.origin(front.ox, front.oy);

        drops = new float[36][];
        for (int i = 0; i < drops.length; i++) {
            // Drops 0–5 belong to the first hit, 6–11 to the second and the remaining 24 to the
            // finisher, which also get higher speed, wider spread and longer life; each entry
            // holds start time, horizontal factor, speed and lifetime.
            int b = i < 6 ? 0 : (i < 12 ? 1 : 2);
            float sd = b == 2 ? 70f : 40f;
            float ln = b == 2 ? 1.5f : 1.2f;
            float dur = b == 2 ? 0.6f : 0.35f;
            drops[i] = new float[]{ BEATS[b] + PixelCanvas.hash(i, 1) * 0.04f,
                    (PixelCanvas.hash(i, 2) * 2f - 1f) * ln, (PixelCanvas.hash(i, 3) * 0.5f + 0.5f) * sd,
                    dur * (0.6f + PixelCanvas.hash(i, 4) * 0.4f) };
        }
        stains = new float[9][];
        for (int i = 0; i < stains.length; i++) {
            // Each stain holds an x offset, a y offset below the centre and a half-width of 1 or 2
            // pixels.
            stains[i] = new float[]{ (PixelCanvas.hash(i, 11) * 22f - 11f),
                    4f + PixelCanvas.hash(i, 12) * 5f, PixelCanvas.hash(i, 13) < 0.5f ? 1f : 2f };
        }

        redraw();
    }

    /**
     * Snapshots the enemy's centre, mask and position only while its sprite exists, so if the
     * sprite is gone the last snapshot stays in use.
     */
    private void beat(int i) {
        if (enemy.sprite != null) {
            ec = enemy.sprite.center();
            enemyMask = SpriteMask.of(enemy.sprite);
            enemyX = enemy.sprite.x;
            enemyY = enemy.sprite.y;
        }
        PixelScene.shake(i == 2 ? 2f : 1f, i == 2 ? 0.16f : 0.04f);   // 三次敲击各震一下, 第三下最重
        if (onHit != null) onHit.hit(i);
    }

    private void finishLogic() {
        done = true;
        // Restores the pre-lunge position, since step stops moving the sprite once done is set.
        if (hero.sprite != null) {
            hero.sprite.x = heroBaseX;
            hero.sprite.y = heroBaseY;
        }
        if (onDone != null) onDone.call();
    }

    /** 横斩: 沿直线逐点绘制一道斩痕, q 为绘制进度 */
    private static void slash(PixelCanvas c, float tx, float ty, float ox, float oy, float q) {
        final int COLOR = 0xDC1424, SPINE = 0xFFF6F0, ROOT = 0x820818;
        float e = PixelCanvas.easeOut(q);
        int segs = 40;
        // Only the first segs*e of the 40 segments are drawn, so the stroke grows as q rises.
        for (int i = 0; i <= (int) (segs * e); i++) {
            float s = i / (float) segs;
            float x = Interpolation.lerp(ox, tx, s, tx);
            float y = Interpolation.lerp(oy, ty, s, ty);
            // Points within a quarter of the stroke behind its tip get the bright spine while
            // drawing; once q reaches 1 the whole stroke settles to red with a darker pixel
            // beneath.
            if (e - s < 0.25f && q < 1f) {
                c.plot(x, y, SPINE);
                c.plot(x + 1, y, COLOR, 0.8f);
                c.plot(x - 1, y, COLOR, 0.8f);
            } else {
                c.plot(x, y, COLOR);
                c.plot(x, y + 1, ROOT, 0.7f);
            }
        }
    }

    @Override
    public boolean finished(float t) {
        return t >= 1.4f;
    }

    @Override
    public void onEnd() {
        // Fires, in order, any hits that a short or skipped run never reached, then finishes if
        // step had not.
        while (hitsDone < 3) {
            beat(hitsDone++);
        }
        if (!done) finishLogic();
    }

    @Override
    public void render(float t) {
        final int COLOR = 0xFFF6F0, SPINE = 0xFFF6F0, LEAF = 0xDC1424, ROOT = 0x820818;

        PixelCanvas L = front, S = back;
        float cx = ec.x, cy = ec.y;

        {
            // The dim rises over the first 0.15 s, falls from 1.1 to 1.4 and peaks at 0.5.
            float ke = PixelCanvas.clamp(t / 0.15f) * (1 - PixelCanvas.clamp((t - 1.1f) / 0.3f)) * 0.5f;
            screenDim(0x08040A).ellipse(mx + dx * 3f, my, 1f, 0f, 1.4f, 10f, 26f).dim = ke;
        }

        if (t >= 0.7f) {
            float sk = PixelCanvas.easeOut((t - 0.64f - 0.06f) / 0.2f);
            // Fading starts at 1.2 and would end at 1.5, so al is still about 0.33 when finished
            // returns true at 1.4.
            float al = 1 - PixelCanvas.clamp((t - 1.1f - 0.1f) / 0.3f);
            for (float[] p : stains) for (int r = (int) -p[2]; (float) r <= p[2]; r++)
                S.plot(BufferUtils2.mulAdd(p[0], sk, cx, r), cy + p[1], 0x960A16, al * 0.8f);
        }

        if (enemyMask != null) {
            // Each window opens at a hit time and lasts 0.05–0.06 s, flashing the silhouette
            // captured at that hit.
            if ((t >= 0.22f && t < 0.27f) || (t >= 0.38f && t < 0.43f) || (t >= 0.64f && t < 0.7f)) {
                enemyMask.fill(L, enemyX, enemyY, SPINE, 1f);
            } else if (t >= 0.7f && t < 1.1f && enemy.sprite != null && enemy.isAlive()) {
                SpriteMask m = SpriteMask.of(enemy.sprite);
                if (m != null) {
                    // The red tint starts at 0.25 and fades to zero by 1.1.
                    float a = 0.25f * (1 - PixelCanvas.clamp((t - 0.64f - 0.06f) / 0.4f));
                    m.fill(L, enemy.sprite.x, enemy.sprite.y, LEAF, a);
                }
            }
        }

        // Each diagonal is drawn in over 0.07 s after its hit, and both vanish at 0.64 when the
        // finisher replaces them.
        if (t >= 0.22f && t < 0.64f)
            slash(L, cx - 7, cy - 7, cx + 7, cy + 7, PixelCanvas.clamp((t - 0.22f) / 0.07f));
        if (t >= 0.38f && t < 0.64f)
            slash(L, cx + 7, cy - 7, cx - 7, cy + 7, PixelCanvas.clamp((t - 0.38f) / 0.07f));

        if (t >= 0.58f && t < 0.64f) {
            // cq rises from 0 to 1 across 0.58–0.64, so the cross arms grow from 0 to 3 pixels;
            // for example, cq 0.5 gives arm 1.
            float cq = (t - 0.64f + 0.06f) / 0.06f;
            int arm = (int) (3 * cq);
            for (int a = -arm; a <= arm; a++) {
                L.plot(cx + a, cy, COLOR, cq);
                L.plot(cx, cy + a, COLOR, cq);
            }
        }

        if (t >= 0.64f && t < 1f) {
            float bq = PixelCanvas.clamp((t - 0.64f) / 0.36f);
            // R grows from 6 to 18 over the first third of the burst (bq*3 is capped at 1) and
            // then holds; alpha falls with both time and distance from the centre.
            float R = 6 + PixelCanvas.easeOut(Math.min(1f, bq * 3f)) * 12f;
            for (int i = (int) -R; (float) i <= R; i++) {
                float a = (1 - bq) * (1 - Math.abs(i) / (R + 1));
                L.plot(cx + i, cy, COLOR, a);
                L.plot(cx + i, cy - 1, LEAF, a * 0.9f);
                L.plot(cx + i, cy + 1, LEAF, a * 0.9f);
            }
            for (int j = 0; j < 10; j++) {
                double ang = j / 10.0 * Math.PI * 2 + 0.3;
                float dr = LevelEffectCallback.easeOutScaled(bq, 10f, 5f);
                L.plot(cx + (float) Math.cos(ang) * dr,
                        Interpolation.offset((float) Math.sin(ang), dr, 0.8f, cy),
                        LEAF, 1 - bq);
            }
        }

        if (t >= 0.64f && t < 0.88f) {
            float q = PixelCanvas.clamp((t - 0.64f) / 0.24f);
            float off = PixelCanvas.easeOut(q) * 3.5f;
            // During the first 0.04 s of the finisher a single white X is drawn; afterwards each
            // diagonal splits into two copies pushed apart along its normal.
            boolean cent = t < 0.68f;
            for (int ln = -1; ln <= 1; ln += 2)
                for (int side : (cent ? new int[]{0} : new int[]{1, -1})) {
                    // (nr, ndy) is the unit normal of direction (1, ln), since -ln*1 + 1*ln = 0.
                    float nr = -ln / 1.414f, ndy = 1f / 1.414f;
                    for (int k = -8; k <= 8; k++) {
                        // Once q passes 0.15 every third point is dropped, and groups of three
                        // alternate an extra offset, which gives a broken, jagged edge.
                        if (!cent && (k + 8) % 3 == 2 && q > 0.15f) continue;
                        float o = off * side + ((k + 8) / 3) % 2 * q * 1.5f * side;
                        float x = cx + k + nr * o, y = cy + k * ln + ndy * o;
                        if (cent) {
                            L.plot(x, y, SPINE);
                            L.plot(x + 1, y, SPINE, 0.8f);
                        } else {
                            int c = (q < 0.4f) ? 0xFF786E : LEAF;
                            L.plot(x, y, c, 1 - q);
                            if (q < 0.5f) {
                                L.plot(x + nr * side, y + ndy * side, SPINE, (1 - q) * 0.8f);
                            }
                        }
                    }
                }
        }

        for (float[] p : drops) {
            float age = t - p[0];
            // Each drop is drawn only from its start time for its own lifetime, fading linearly.
            if (age < 0 || age >= p[3]) continue;
            float a = 1 - age / p[3];
            float x = cx + p[1] * p[2] * age * 1.4f, y = Interpolation.offset(age, 160f, age,
                    BufferUtils2.drift(p[2], age, 1.2f, cy));
            L.plot(x, y, LEAF, a);
            L.plot(x, y + 1, ROOT, a * 0.7f);
        }

    }

    @Override
    public void step(float prevT, float t) {
        // Starts the hero's attack animation once, in the frame that crosses 0.18, just before the
        // first hit.
        if (SkillFx.crossed(prevT, t, 0.18f)) SkillFx.attackAnim(hero, enemy.pos);
        // The while loop fires every hit passed in one frame, so a large step still delivers them
        // all in order.
        while (hitsDone < 3 && t >= BEATS[hitsDone]) {
            beat(hitsDone++);
        }
        // onDone fires at 0.9, well before render stops at 1.4.
        if (!done && t >= 0.9f) finishLogic();

        if (hero.sprite != null && !done) {
            float off = 0;
            for (float b : BEATS) {
                // The lunge window is [b-0.04, b+0.08): 3 px for the first 0.07 s, then 1 px; for
                // example, t = 0.20 near beat 0.22 gives 3, and with dx 0.6 the sprite moves
                // round(1.8) = 2 pixels.
                if (t >= b - 0.04f && t < b + 0.08f) off = t < b + 0.03f ? 3f : 1f;
            }
            hero.sprite.x = heroBaseX + Math.round(dx * off);
            hero.sprite.y = heroBaseY + Math.round(dy * off);
        }
    }
}
