/*
 * Plays a repeating impact burst over a base sprite for the IMPACT mutation. triggerImpact()
 * resets every sub-effect at once: a centre flash, a 16-point ripple ring, 16 debris particles, 8
 * crack pixels, a screen shake and a brightened base sprite. animate() then decays each of them
 * independently using Game.elapsed, and fires triggerImpact() again every 1.5 seconds. The fields
 * persist between frames, so the order within one frame matters: shake is computed first and feeds
 * the centre used by the flash, ring, debris and cracks.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.utils.Random;

import Easing2.Interpolation;
import app.util.random.LevelEffectCallback;

/**
 * IMPACT — 弹幕轰炸：中心闪光 + 击退波纹 + 星爆碎片 + 裂缝。
 */
class ImpactVFX extends MutationVFX {
    /**
     * ARGB values, but setParticleColor reads only the low 24 RGB bits, so the leading alpha byte
     * is ignored.
     */
    private static final int[] IMPACT_PALETTE = {
            0xFFFFFFFF, 0xFFFFFFAA, 0xFFFFEE00, 0xFFFFAA00, 0xFFFF5500, 0xFFFF2200
    };
    private SpriteMutationVFX baseSprite;
    /**
     * Resting brightness of the base sprite; a burst raises it to 1, and animate() eases it back
     * to this floor.
     */
    private float baseSpriteAlpha = 0.4f;

    // ── 碎片自由粒子 ──
    private ColorBlock[] debris;
    /**
     * Debris positions are stored relative to the effect's origin, so moving x and y carries the
     * particles along.
     */
    private float[] debrisX, debrisY, debrisVx, debrisVy, debrisLife, debrisMaxLife;
    private int[] debrisColors;

    // ── 击退波纹 ring — 扩散环 ──
    private ColorBlock[] waveRing;
    /**
     * −1 marks the ring as inactive; animate() only grows it while the radius is 0 or more.
     */
    private float waveRadius = -1f;
    private float waveAlpha = 0f;

    // ── 裂缝 cracks — 八向裂痕，随机取调色板颜色 ──
    private ColorBlock[] cracks;
    private float[] crackAngles, crackDist;
    private float crackAlpha = 0f;

    // ── 中心闪光 ──
    private ColorBlock centerFlash;
    private float flashAlpha = 0f;

    private float realTime = 0f;

    // ── 周期触发计时 ──
    private float cycleTimer = 0f;

    // ── 震动效果 ──
    private float shakeTimer = 0f;

    public ImpactVFX(float prevX, float prevY) {
        super(prevX, prevY);

        baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.IMPACT, prevX, prevY);
        baseSprite.setAlpha(0.4f);
        add(baseSprite);

        centerFlash = new ColorBlock(6, 6, 0xFFFFFFFF);
        centerFlash.visible = false;
        add(centerFlash);

        waveRing = new ColorBlock[16];
        for (int i = 0; i < 16; i++) {
            waveRing[i] = new ColorBlock(2, 2, 0xFFFFFFFF);
            waveRing[i].visible = false;
            add(waveRing[i]);
        }

        debris = new ColorBlock[16];
        debrisX = new float[16];
        debrisY = new float[16];
        debrisVx = new float[16];
        debrisVy = new float[16];
        debrisLife = new float[16];
        debrisMaxLife = new float[16];
        debrisColors = new int[16];
        for (int i = 0; i < 16; i++) {
            debris[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            debris[i].visible = false;
            add(debris[i]);
        }

        cracks = new ColorBlock[8];
        crackAngles = new float[8];
        crackDist = new float[8];
        for (int i = 0; i < 8; i++) {
            cracks[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            cracks[i].visible = false;
            add(cracks[i]);
        }

        // Fires the first burst at once, so the effect is visible from its first frame.
        triggerImpact();
        update();

        // Zeroing the timers after that initial update means the next burst comes a full 1.5
        // seconds later.
        realTime = 0f;
        cycleTimer = 0f;
    }

    /**
     * Converts the RGB part of the colour to 0–1 channels for hardlight; for example 0xFFFFFFCC
     * gives r 1, g 1, b 0.8.
     */
    private static void setParticleColor(ColorBlock p, int color) {
        float r = ((color >> 16) & 0xff) / 255f;
        float g = ((color >> 8) & 0xff) / 255f;
        float b = (color & 0xff) / 255f;
        p.hardlight(r, g, b);
    }

    /**
     * Restarts every sub-effect together; the state it leaves is consumed and decayed by
     * animate().
     */
    private void triggerImpact() {
        float fw = baseWidth / 2f;
        float fh = baseHeight / 2f;

        shakeTimer = 0.18f;
        flashAlpha = 1.0f;
        centerFlash.visible = true;
        setParticleColor(centerFlash, 0xFFFFFFFF);

        waveRadius = 2f;
        waveAlpha = 1.0f;
        for (int i = 0; i < 16; i++) {
            waveRing[i].visible = true;
            setParticleColor(waveRing[i], 0xFFFFFFCC);
        }

        for (int i = 0; i < 16; i++) {
            // Every particle starts at the box centre in local coordinates.
            debrisX[i] = fw;
            debrisY[i] = fh;
            float angle = Random.Float() * (float) Math.PI * 2;
            float speed = LevelEffectCallback.randomRange(40f, 25f);
            debrisVx[i] = (float) Math.cos(angle) * speed;
            // The −6 gives the scatter a slight upward bias before gravity in animate() pulls the
            // particles down.
            debrisVy[i] = (float) Math.sin(angle) * speed - 6f;
            debrisLife[i] = 0f;
            debrisMaxLife[i] = LevelEffectCallback.randomRange(0.35f, 0.25f);
            debrisColors[i] = IMPACT_PALETTE[Random.Int(IMPACT_PALETTE.length)];
            debris[i].visible = true;
            debris[i].am = 1f;
        }

        crackAlpha = 1.0f;
        for (int i = 0; i < 8; i++) {
            // Eight directions 45° apart, each jittered by up to ±0.3 rad.
            crackAngles[i] = i * (float) Math.PI / 4f + (Random.Float() - 0.5f) * 0.6f;
            crackDist[i] = LevelEffectCallback.randomRange(8f, 4f);
            cracks[i].visible = true;
            cracks[i].am = 1f;
            setParticleColor(cracks[i], IMPACT_PALETTE[Random.Int(IMPACT_PALETTE.length)]);
        }

        baseSpriteAlpha = 1.0f;
        if (baseSprite != null) {
            baseSprite.setAlpha(1.0f);
        }
    }

    /**
     * Advances every sub-effect by the frame's elapsed time, so the fade rates below are per
     * second.
     */
    @Override
    public void animate() {
        float delta = Game.elapsed;
        realTime += delta;

        cycleTimer += delta;
        final float CYCLE_INTERVAL = 1.5f;
        // The timer is zeroed rather than reduced, so any overshoot past 1.5 is dropped.
        if (cycleTimer >= CYCLE_INTERVAL) {
            cycleTimer = 0f;
            triggerImpact();
        }

        // Falls from 1 to the 0.4 floor at 1.5 per second, which takes 0.4 seconds.
        if (baseSpriteAlpha > 0.4f) {
            baseSpriteAlpha -= delta * 1.5f;
            if (baseSpriteAlpha < 0.4f) baseSpriteAlpha = 0.4f;
            if (baseSprite != null) baseSprite.setAlpha(baseSpriteAlpha);
        }

        float offsetX = 0, offsetY = 0;
        if (shakeTimer > 0) {
            shakeTimer -= delta;
            // The strength fades linearly over 0.18 seconds, giving an offset of up to ±2 pixels
            // on each axis; it is clamped at 0 once the timer goes negative.
            float shakeStrength = Math.max(0f, shakeTimer / 0.18f);
            offsetX = (Random.Float() - 0.5f) * 4f * shakeStrength;
            offsetY = (Random.Float() - 0.5f) * 4f * shakeStrength;
        }

        float cx = x + baseWidth / 2f + offsetX;
        float cy = y + baseHeight / 2f + offsetY;

        // The flash fades at 6 per second, gone after about 0.17 seconds; the −3 centres the 6×6
        // block.
        if (flashAlpha > 0) {
            flashAlpha -= delta * 6f;
            if (flashAlpha <= 0.0f) {
                flashAlpha = 0f;
                centerFlash.visible = false;
            } else {
                centerFlash.x = cx - 3f;
                centerFlash.y = cy - 3f;
                centerFlash.am = flashAlpha;
            }
        }

        // The ring grows at 35 pixels per second and fades at 2.8 per second, so the alpha runs
        // out at about 0.36 seconds, at a radius of about 14.5, just before the 15-pixel cap.
        if (waveRadius >= 0f) {
            waveRadius += delta * 35f;
            waveAlpha -= delta * 2.8f;
            if (waveAlpha <= 0f || waveRadius >= 15f) {
                waveRadius = -1f;
                waveAlpha = 0f;
                for (int i = 0; i < 16; i++) {
                    waveRing[i].visible = false;
                }
            } else {
                int tailColor;
                // White until radius 6 (about 0.11 s), yellow until 10 (about 0.23 s), then
                // orange.
                if (waveRadius < 6f) {
                    tailColor = 0xFFFFFFFF;
                } else if (waveRadius < 10f) {
                    tailColor = 0xFFFFEE00;
                } else {
                    tailColor = 0xFFFF5500;
                }
                for (int i = 0; i < 16; i++) {
                    float a = i * ((float) Math.PI / 8f);
                    waveRing[i].x = cx + (float) Math.cos(a) * waveRadius - 1;
                    // The 16 points are pi/8 apart, the vertical spread is squashed to 90%, and
                    // the −1 centres each 2×2 block.
                    waveRing[i].y = cy + waveRadius * 0.9f * (float) Math.sin(a) - 1;
                    setParticleColor(waveRing[i], tailColor);
                    waveRing[i].am = waveAlpha;
                }
            }
        }

        for (int i = 0; i < 16; i++) {
            if (!debris[i].visible) continue;
            debrisLife[i] += delta;
            if (debrisLife[i] >= debrisMaxLife[i]) {
                debris[i].visible = false;
                continue;
            }
            // Using pow(0.15, delta) keeps the damping independent of frame rate: speed falls to
            // 15% per second, and gravity adds 15 pixels per second².
            debrisVx[i] *= (float) Math.pow(0.15f, delta);
            debrisVy[i] *= (float) Math.pow(0.15f, delta);
            debrisVy[i] += 15f * delta;
            debrisX[i] += debrisVx[i] * delta;
            debrisY[i] += debrisVy[i] * delta;
            debris[i].x = x + debrisX[i] + offsetX;
            debris[i].y = y + debrisY[i] + offsetY;
            setParticleColor(debris[i], debrisColors[i]);
            // Fades linearly from 1 to 0 over each particle's own lifetime.
            debris[i].am = 1f - debrisLife[i] / debrisMaxLife[i];
        }

        if (crackAlpha > 0) {
            // Cracks fade at 2.2 per second, so they last about 0.45 seconds; the −0.5 offsets
            // centre each 1-pixel block on its point.
            crackAlpha -= delta * 2.2f;
            if (crackAlpha <= 0.0f) {
                crackAlpha = 0f;
                for (int i = 0; i < 8; i++) {
                    cracks[i].visible = false;
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    float d = Interpolation.mulAddMul(crackAlpha, 0.2f, 1f, crackDist[i]);
                    float px = cx + (float) Math.cos(crackAngles[i]) * d;
                    float py = cy + (float) Math.sin(crackAngles[i]) * d;
                    cracks[i].x = px - 0.5f;
                    cracks[i].y = py - 0.5f;
                    cracks[i].am = crackAlpha;
                }
            }
        }
    }

    /**
     * Keeps the base sprite aligned with this effect's position; everything else is placed in
     * animate().
     */
    @Override
    public void layout() {
        if (baseSprite != null) {
            baseSprite.setPos(x, y);
        }
    }

}
