/*
 * Draws an elemental aura around a translucent base sprite. It has a rotating ring of eight nodes
 * with connector blocks, eight orbiting orbs each with a two-block trail, and sixteen embers
 * rising through the centre. When the card has an element, every part pulses between that
 * element's colour and a lighter tint of it. Otherwise each part uses its own pair from the two
 * fixed palettes. animate moves and recolours all parts from the accumulated realTime, while
 * layout only moves the base sprite.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import app.util.random.LevelEffectCallback;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.utils.Random;

class ElementalVFX extends MutationVFX {

    // colors used when the card has no element
    private static final int[] ELEMENT_COLORS = {
            0xFFFF3300, 0xFF33CCFF, 0xFF66CC00, 0xFFFFEE00,
            0xFFFFFFFF, 0xFF442255, 0xFF4400CC, 0xFFCC00FF
    };
    /**
     * Paired by index with ELEMENT_COLORS. Each no-element part blends from the entry there toward
     * the entry here.
     */
    private static final int[] TARGET_COLORS = {
            0xFFFFAA00, 0xFF88EEFF, 0xFF99EE00, 0xFFFFFFAA,
            0xFFFFFFDD, 0xFF662288, 0xFF7700FF, 0xFFFF44EE
    };

    /**
     * Sum of Game.elapsed over animate calls. It drives every rotation, pulse and wobble.
     */
    private float realTime = 0;
    private SpellCard card;
    private SpriteMutationVFX baseSprite;

    private static final int EMBER_COUNT = 16;
    private ColorBlock[] embers = new ColorBlock[EMBER_COUNT];
    private float[] emberSpawnX = new float[EMBER_COUNT];
    private float[] emberWobble = new float[EMBER_COUNT];
    private float[] emberLife = new float[EMBER_COUNT];
    private float[] emberMaxLife = new float[EMBER_COUNT];
    private int[] emberColorIdx = new int[EMBER_COUNT];

    /**
     * Blends RGB linearly after clamping t to 0..1. The inputs' alpha is ignored and the result is
     * always opaque. For example, blending black toward white at 0.35 gives each channel (int)(255
     * * 0.35) = 89.
     */
    private static int interpolateColor(int c1, int c2, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        int r = (int)(r1 + (r2 - r1) * t);
        int g = (int)(g1 + (g2 - g1) * t);
        int b = (int)(b1 + (b2 - b1) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public ElementalVFX(float x, float y, SpellCard card) {
        super(x, y);
        this.card = card;
        baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.ELEMENTAL, x, y);
        baseSprite.setAlpha(0.35f);
        add(baseSprite);

        // init magic circle
        for (int i = 0; i < magicNodes.length; i++) {
            // The arrays are already allocated here, because field initializers run before the
            // constructor body even though they are declared further down.
            magicNodes[i] = new ColorBlock(2, 2, 0xffffffff);
            add(magicNodes[i]);
            magicLines[i] = new ColorBlock(1, 1, 0xffffffff);
            add(magicLines[i]);
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 3; j++) {
                // Index 0 is each orb's 2x2 head. Indices 1 and 2 are 1x1 trail blocks.
                trailOrbs[i][j] = new ColorBlock(j == 0 ? 2 : 1, j == 0 ? 2 : 1, 0xffffffff);
                add(trailOrbs[i][j]);
            }
        }

        // Ember particles
        for (int i = 0; i < EMBER_COUNT; i++) {
            embers[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            add(embers[i]);
            respawnEmber(i);
            // respawnEmber sets life to 0, so this overwrite spreads the starting ages across each
            // ember's lifetime and keeps them from rising in lockstep.
            emberLife[i] = Random.Float() * emberMaxLife[i]; // Stagger lifetimes
        }

        update();
        // Resets the clock so any time counted during the constructor's update() does not offset
        // the first visible frame.
        realTime = 0;
    }

    /**
     * Picks a horizontal spawn offset within ±10 px and a random wobble phase. It restarts life at
     * 0 with a maximum from randomRange(0.8f, 1.0f).
     */
    private void respawnEmber(int i) {
        emberSpawnX[i] = (Random.Float() - 0.5f) * 20f;
        emberWobble[i] = Random.Float() * (float) Math.PI * 2f;
        emberLife[i] = 0f;
        emberMaxLife[i] = LevelEffectCallback.randomRange(0.8f, 1.0f);
        // The colour pair is fixed per slot rather than random: slots i and i + 8 share pair i %
        // 8.
        emberColorIdx[i] = i % ELEMENT_COLORS.length;
    }

    // magic circle
    private ColorBlock[] magicNodes = new ColorBlock[8];
    private ColorBlock[] magicLines = new ColorBlock[8];
    private ColorBlock[][] trailOrbs = new ColorBlock[8][3];

    private static void setParticleColor(ColorBlock fire, int color) {
        // Splits the packed colour into 0..1 channels for hardlight. The alpha byte is dropped;
        // opacity is set separately through am.
        fire.hardlight(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f);
    }

    @Override
    public void animate() {
        float speedAdj = Game.elapsed;
        realTime += speedAdj;

        float cx = x + baseWidth / 2f;
        float cy = y + baseHeight / 2f;

        int elementBaseColor = 0;
        int elementTargetColor = 0;
        if (card != null && card.element != null) {
            // OR-ing in the alpha byte makes any element colour non-zero, so 0 can serve as the
            // no-element marker tested below.
            elementBaseColor = card.element.color | 0xFF000000;
            elementTargetColor = interpolateColor(elementBaseColor, 0xFFFFFFFF, 0.35f);
        }

        for (int i = 0; i < 8; i++) {
            // Nodes sit 45° apart on a 13.5 px radius, and the whole ring turns at 0.5 rad per
            // second.
            double nodeAngle = (i * ((float) Math.PI / 4)) + realTime * 0.5f;
            float nx = cx + 13.5f * (float) Math.cos(nodeAngle);
            float ny = cy + 13.5f * (float) Math.sin(nodeAngle);
            magicNodes[i].x = nx - 1f;
            magicNodes[i].y = ny - 1f;

            int c = ELEMENT_COLORS[i % ELEMENT_COLORS.length];
            int tc = TARGET_COLORS[i % TARGET_COLORS.length];
            float pulse = 0.5f + 0.5f * (float) Math.sin(realTime * 1.5f + i);
            int color;
            if (elementBaseColor != 0) {
                color = interpolateColor(elementBaseColor, elementTargetColor, pulse);
            } else {
                color = interpolateColor(c, tc, pulse);
            }
            setParticleColor(magicNodes[i], color);
            magicNodes[i].am = 0.55f + 0.45f * (float) Math.sin(realTime * 2f + i);

            // Each connector sits at the midpoint between node i and the next. For i = 7 the next
            // angle is 2π past node 0, which closes the ring.
            double nextNodeAngle = ((i + 1) * ((float) Math.PI / 4)) + realTime * 0.5f;
            float nx2 = cx + 13.5f * (float) Math.cos(nextNodeAngle);
            float ny2 = cy + 13.5f * (float) Math.sin(nextNodeAngle);
            magicLines[i].x = (nx + nx2) / 2f - 0.5f;
            magicLines[i].y = (ny + ny2) / 2f - 0.5f;
            setParticleColor(magicLines[i], color);
            magicLines[i].am = 0.25f + 0.25f * (float) Math.sin(realTime * 2.5f + i);
        }

        for (int o = 0; o < 8; o++) {
            // Even orbits use a 9.5 px radius and turn at +1.5 rad/s. Odd orbits use 11.5 px and
            // turn the opposite way at 1.2 rad/s.
            boolean reverse = (o % 2 == 0);
            float orbitRadius = reverse ? 9.5f : 11.5f;
            float speed = reverse ? 1.5f : -1.2f;
            int oc = ELEMENT_COLORS[o % ELEMENT_COLORS.length];
            int otc = TARGET_COLORS[o % TARGET_COLORS.length];

            for (int j = 0; j < 3; j++) {
                // Each trail block is placed where its head was 0.09 s earlier per step, so the
                // blocks trail behind the head.
                float offset = j * 0.09f;
                double angle = (o * ((float) Math.PI / 4)) + (realTime - offset) * speed;
                float tx = orbitRadius * (float) Math.cos(angle);
                float ty = orbitRadius * (float) Math.sin(angle);

                trailOrbs[o][j].x = cx + tx - (j == 0 ? 1f : 0.5f);
                trailOrbs[o][j].y = cy + ty - (j == 0 ? 1f : 0.5f);

                // Colour blend is 0, 0.5 and 1 along the trail without an element, but only 0,
                // 0.25 and 0.5 with one.
                float intensity = j / 2f;
                int color;
                if (elementBaseColor != 0) {
                    color = interpolateColor(elementBaseColor, elementTargetColor, intensity * 0.5f);
                } else {
                    color = interpolateColor(oc, otc, intensity);
                }
                setParticleColor(trailOrbs[o][j], color);
                // The last argument decreases along the trail: 1, about 0.67, then about 0.33.
                trailOrbs[o][j].am = Interpolation.clampedLerp((float) Math.sin(realTime * 3f + o), 0.5f, 0.5f, 1.0f - (j / 3f));
            }
        }

        for (int i = 0; i < EMBER_COUNT; i++) {
            emberLife[i] += speedAdj;
            // The respawn resets life to 0, so t below starts over within the same frame.
            if (emberLife[i] >= emberMaxLife[i]) {
                respawnEmber(i);
            }

            // t runs from 0 to 1 over the ember's life. Its y goes from cy + 11 at t = 0 to cy -
            // 11 at t = 1.
            float t = emberLife[i] / emberMaxLife[i];
            float wobbleX = (float) Math.sin(realTime * 3.5f + emberWobble[i] + i) * 1.5f;

            embers[i].x = cx + emberSpawnX[i] + wobbleX - 0.5f; // Anchored to center X
            embers[i].y = cy + (11f - t * 22f) - 0.5f;      // Rises from below the center over its lifetime

            int ci = emberColorIdx[i];
            int color;
            if (elementBaseColor != 0) {
                color = interpolateColor(elementBaseColor, elementTargetColor, t);
            } else {
                color = interpolateColor(ELEMENT_COLORS[ci], TARGET_COLORS[ci], t);
            }
            setParticleColor(embers[i], color);

            // Fades in over the first quarter of life and out over the last 30%, holding at 1 in
            // between. For example, t = 0.1 gives 0.4 and t = 0.85 gives 0.5.
            float ratio = t < 0.25f ? t / 0.25f : (t > 0.7f ? (1f - t) / 0.3f : 1f);
            float alpha = Interpolation.interpolateEase(ratio, 2, 3, ratio * ratio);
            embers[i].am = Math.max(0, Math.min(1.0f, alpha * 0.85f));
        }
    }

    @Override
    public void setBaseSpriteAlpha(float alpha) {
        if (baseSprite != null) {
            baseSprite.setAlpha(alpha);
        }
    }

    @Override
    public void layout() {
        // Only the base sprite needs moving here, because animate places every other part from x
        // and y on each frame.
        if (baseSprite != null) baseSprite.setPos(x, y);
    }
}
