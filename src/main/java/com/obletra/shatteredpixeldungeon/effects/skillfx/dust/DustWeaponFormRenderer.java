/*
 * Draws the dust-style weapon attacks, one static method per form (chain, forged blade, great
 * cone, scythe, and an umbrella split into open and shut phases). Each method is a pure function
 * of a DustFxContext and a progress value p. Stages start at fixed p thresholds, are weighted by
 * SmoothCanvas envelope helpers, and draw onto the context's back, front and frontGlow canvases.
 * Stages that depend on a hit run only when cx.attackHit is set. The ribbon code fills the shared
 * cx.bufX, cx.bufY, cx.bufW and cx.bufW2 scratch arrays and draws from them before the next fill,
 * so those arrays must hold at least 25 entries.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx.dust;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas;

import Easing2.Interpolation;

import app.util.random.LevelEffectCallback;

import static com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas.clamp;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas.easeOut;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas.silkyEnv;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas.silkyLife;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas.smootherstep;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxPrimitives.drawDriftingPetalScatter;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxPrimitives.drawEnemyMask;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxPrimitives.drawHeavyChainSegment;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxPrimitives.drawHeavyFeibaiArc;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxPrimitives.drawHeavyFeibaiBlade;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxPrimitives.drawHeavyImpactGrounding;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxPrimitives.drawPureInkScytheCharge;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxPrimitives.drawSculptedStarburstCut;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxPrimitives.drawSmoothHitFlash;
import static app.util.random.LevelEffectCallback.easeOutRatio;
import static app.util.random.LevelEffectCallback.hashNoise;

/**
 * Holds no fields, so every frame's drawing follows only from the context and p passed in, and the
 * methods can be called with any p without setup.
 */
public final class DustWeaponFormRenderer {

    // ══════════════════════════════════════════════════════════════
    //  六种武器形态
    // ══════════════════════════════════════════════════════════════

    public static void renderChain(DustFxContext cx, float p) {
        // The weight gate of 0.003 is used throughout the file: below it a stage is skipped
        // instead of drawn at near-zero alpha.
        float appear = silkyEnv(p, 0.02f, 0.56f, 0.03f, 0.24f);
        if (appear > 0.003f) {
            // Deployment runs from p = 0.02 and clamps to 1 from p = 0.14 onward, the moment the
            // bounce below starts.
            float deploy = easeOut(clamp((p - 0.02f) / 0.120000005f));
            float bounce = 0f;
            if (p >= 0.14f) {
                float age = p - 0.14f;
                // A damped wobble of amplitude 1.2: sin(70·age) gives a period of about 0.09 in p,
                // and exp(−18·age) shrinks it to about 17% by age 0.1.
                bounce = (float) (Math.sin(age * 70.0) * Math.exp(-age * 18.0) * 1.2);
            }
            // The chain's fixed end sits 4.5 units from the hero along the attack direction.
            float endX = cx.hx + cx.dx * 4.5f;
            float endY = cx.hy + cx.dy * 4.5f;
            // deploy drives the tip's travel toward the enemy point, and the bounce then pushes it
            // sideways along cx.nx/cx.ny.
            float tipX = Interpolation.subMulAdd(cx.ex, endX, deploy, endX) + cx.nx * bounce;
            float tipY = Interpolation.subMulAdd(cx.ey, endY, deploy, endY) + cx.ny * bounce;
            drawHeavyChainSegment(cx, cx.front, cx.frontGlow, endX, endY, tipX, tipY, appear, 3.8f, 0);
        }

        if (cx.attackHit && p > 0.14f) {
            float rel = p - 0.14f;
            drawSmoothHitFlash(cx, p, 0.14f, 0.25f);
            drawHeavyImpactGrounding(cx, cx.ex, cx.ey, rel, 0.76f, 1.22f);
            float strike = silkyEnv(p, 0.14f, 1.26f, 0.04f, 0.36f);
            float reset = easeOutRatio(rel, 0.09f);

            if (strike > 0.003f) {
                // Four claw offsets from the enemy point. A negative y offset marks an upper claw,
                // which is drawn on the back canvas so it sits behind the strike.
                float[][] claws = new float[][] {
                        { -15.5f, 8.4f },
                        { 15.5f, 8.4f },
                        { -14.2f, -6.2f },
                        { 14.2f, -6.2f }
                };
                for (int i = 0; i < claws.length; i++) {
                    // The claws are staggered by 0.012 each: claw 0 starts at rel 0 and claw 3 at
                    // rel 0.036, and each reaches full length 0.075 later.
                    float drawT = easeOut(clamp((rel - i * 0.012f) / 0.075f));
                    if (drawT <= 0.02f) {
                        continue;
                    }
                    float toX = cx.ex + claws[i][0] * drawT;
                    float toY = cx.ey + claws[i][1] * drawT;
                    SmoothCanvas layer = claws[i][1] < 0f ? cx.back : cx.front;
                    // Each claw starts at 26% of its offset rather than at the centre, leaving the
                    // middle free for the cross and diamonds. The loop index is passed as a
                    // per-claw seed.
                    drawHeavyChainSegment(cx, layer, cx.frontGlow,
                            cx.ex + claws[i][0] * 0.26f, cx.ey + claws[i][1] * 0.26f,
                            toX, toY, strike * 0.96f, 3.7f, i);
                    // The end caps appear only once a claw has grown past 80% of its length, so
                    // they sit on a nearly finished tip.
                    if (drawT > 0.8f) {
                        cx.back.softPuff(toX, toY + 1.0f, 4.8f, 3.0f, 658192, strike * 0.72f);
                        cx.front.diamond(toX, toY, 1.75f, 1.75f, (float) Math.PI / 4f, 15527668, strike * 0.94f);
                        cx.frontGlow.diamond(toX, toY, 2.2f, 2.2f, (float) Math.PI / 4f, 15651992, strike * 0.5f);
                    }
                }

                // The two crossing segments contract as reset grows. With reset at 1, the
                // half-span drops from 10.2 to 7.6 and the lift from 6.6 to 5.1.
                float slash = 10.2f - reset * 2.6f;
                float lift = 6.6f - reset * 1.5f;
                drawHeavyChainSegment(cx, cx.front, cx.frontGlow, cx.ex - slash, cx.ey - lift, cx.ex + slash, cx.ey + lift, strike, 3.6f, 0);
                drawHeavyChainSegment(cx, cx.front, cx.frontGlow, cx.ex - slash, cx.ey + lift, cx.ex + slash, cx.ey - lift, strike, 3.6f, 1);
                // Three stacked diamonds, from largest to smallest, each in its own colour, form
                // the strike's centre.
                cx.front.diamond(cx.ex, cx.ey + 0.3f, 3.2f, 3.2f, 0f, 658192, strike * 0.94f);
                cx.front.diamond(cx.ex, cx.ey, 2.4f, 2.4f, 0f, 15527668, strike * 0.98f);
                cx.front.diamond(cx.ex, cx.ey, 1.25f, 1.25f, 0f, 15651992, strike);

                if (p > 0.17f) {
                    float flash = p - 0.17f;
                    // The star flare lives for flash 0 to 0.28, which is p 0.17 to 0.45.
                    if (flash < 0.28f) {
                        float fe = silkyLife(flash, 0.28f, 0.12f);
                        float ft = easeOut(flash / 0.28f);
                        cx.front.starFlare(cx.ex, cx.ey,
                                Interpolation.lerpScaled(ft, 4.8f, 11.5f, fe),
                                Interpolation.lerpScaled(ft, 2.2f, 5.2f, fe),
                                16777215, fe, 0f, 0.08f + fe * 0.44f);
                        cx.frontGlow.starFlare(cx.ex, cx.ey,
                                Interpolation.lerpScaled(ft, 6.0f, 14.2f, fe),
                                Interpolation.lerpScaled(ft, 2.6f, 6.4f, fe),
                                15651992, fe * 0.92f, 0f, 0.12f + fe * 0.62f);
                    }
                }
            }
            // Petals scatter for every hit frame after p 0.14, even when strike has faded below
            // the gate.
            drawDriftingPetalScatter(cx, cx.ex, cx.ey, cx.attackAng, 3.2f, rel, 1.05f, 24, 1.12f, 16f, -3.5f, 2400);
        }
    }

    public static void renderForgedBlade(DustFxContext cx, float p) {
        // —— 远程形态：飞白收纳 ——
        float fromX = cx.remoteWave && cx.hasDash ? cx.dashX : cx.hx;
        float fromY = cx.remoteWave && cx.hasDash ? cx.dashY : cx.hy;
        float waveDx = cx.ex - fromX;
        float waveDy = cx.ey - fromY;
        // The length is floored at 1 so the normalisation below cannot divide by zero when the
        // origin and the enemy point coincide.
        float waveLen = (float) Math.max(1.0, Math.hypot(waveDx, waveDy));
        // Unlike cx.nx/cx.ny elsewhere, these locals are the unit direction from the launch point
        // to the enemy.
        float nx = waveDx / waveLen;
        float ny = waveDy / waveLen;
        float baseAng = (float) Math.atan2(ny, nx);

        // 扇形剑光起点、命中闪光终点、命中起点
        float sweep;
        float flashEnd;
        float settle;
        // The ranged form delays the fan sweep to p 0.34 and the hit to p 0.4 to make room for the
        // seal, charge and recall. The melee form starts them at 0.06 and 0.14.
        if (cx.remoteWave) {
            sweep = 0.34f;
            flashEnd = 0.56f;
            settle = 0.4f;

            float seal = silkyEnv(p, 0.04f, 0.24f, 0.04f, 0.12f);
            if (seal > 0.003f) {
                // The seal ellipse is centred 5 units ahead of the hero and rotated to the attack
                // angle. The same outline is drawn on the back and glow layers with different
                // alpha and width.
                cx.back.ellipseOutline(cx.hx + cx.dx * 5.0f, cx.hy + cx.dy * 5.0f, 4.5f, 6.2f,
                        15651992, seal * 0.78f, 0.40f, 28, 0f, (float) (Math.PI * 2.0), cx.attackAng);
                cx.frontGlow.ellipseOutline(cx.hx + cx.dx * 5.0f, cx.hy + cx.dy * 5.0f, 4.5f, 6.2f,
                        15651992, seal * 0.58f, 0.75f, 24, 0f, (float) (Math.PI * 2.0), cx.attackAng);
            }

            if (p > 0.04f) {
                // chargeT runs from p 0.04 to about 0.24.
                float chargeT = easeOut(clamp((p - 0.04f) / 0.19999999f));
                float chargeFade = silkyEnv(p, 0.04f, 0.38f, 0.04f, 0.14f);
                // This moves the rune from hx + 6·dx at chargeT 0 to ex − 2·dx at chargeT 1,
                // stopping just short of the enemy point.
                float runeX = (cx.ex - cx.hx - cx.dx * 8.0f) * chargeT + (cx.dx * 6.0f + cx.hx);
                float runeY = (cx.ey - cx.hy - cx.dy * 8.0f) * chargeT + (cx.dy * 6.0f + cx.hy);
                if (chargeFade > 0.003f) {
                    // The blade spans from 14 units behind the rune to 8.5 units ahead of it, so
                    // it travels with the rune.
                    drawHeavyFeibaiBlade(cx, runeX - cx.dx * 14.0f, runeY - cx.dy * 14.0f,
                            runeX + cx.dx * 8.5f, runeY + cx.dy * 8.5f,
                            chargeFade * 2.20f, chargeFade, p, 5100, true);

                    // Two side streaks, one on each side along cx.nx/cx.ny, run from about 5.6
                    // units out behind the rune to 0.8 units out ahead of it. The back streak is
                    // drawn first with a wider width, and the narrower streak goes on top.
                    float[] sides = new float[] { -1f, 1f };
                    for (int i = 0; i < sides.length; i++) {
                        float side = sides[i];
                        cx.front.taperedStreak(
                                Interpolation.mulMulAdd(cx.nx, side, 5.6f, runeX - cx.dx * 9.0f),
                                Interpolation.mulMulAdd(cx.ny, side, 5.6f, runeY - cx.dy * 9.0f),
                                Interpolation.mulMulAdd(cx.nx, side, 0.8f, runeX + cx.dx * 4.5f),
                                Interpolation.mulMulAdd(cx.ny, side, 0.8f, runeY + cx.dy * 4.5f),
                                658192, chargeFade * 0.82f, chargeFade * 2.0f);
                        cx.front.taperedStreak(
                                Interpolation.mulMulAdd(cx.nx, side, 4.8f, runeX - cx.dx * 7.8f),
                                Interpolation.mulMulAdd(cx.ny, side, 4.8f, runeY - cx.dy * 7.8f),
                                Interpolation.mulMulAdd(cx.nx, side, 0.8f, runeX + cx.dx * 4.5f),
                                Interpolation.mulMulAdd(cx.ny, side, 0.8f, runeY + cx.dy * 4.5f),
                                15527668, chargeFade * 0.94f, chargeFade * 1.0f);
                    }
                }
            }

            if (p > 0.24f) {
                // The recall blade links the hero back to the launch point, which differs from the
                // hero only when there is a dash.
                float recall = silkyLife(p - 0.24f, 0.26f, 0.14f);
                if (recall > 0.003f) {
                    drawHeavyFeibaiBlade(cx, cx.hx, cx.hy, fromX, fromY, recall * 1.65f, recall * 0.88f, p, 5120, false);
                }
                drawDriftingPetalScatter(cx, cx.ex, cx.ey, cx.attackAng, 1.5f, p - 0.24f, 0.85f, 12, 0.88f, 14f, -3.5f, 2100);
            }
        } else {
            sweep = 0.06f;
            flashEnd = 0.3f;
            settle = 0.14f;
        }

        if (p > sweep) {
            float st = p - sweep;
            // The fan's envelope window starts at sweep, so the ranged and melee variants share
            // this code but start at different times.
            float fe = silkyEnv(p, sweep, sweep + 0.5f, 0.04f, 0.28f);
            float breakup = easeOutRatio(st, 0.085f);
            if (fe > 0.003f) {
                float baseAngle = baseAng;
                // Five blades fan out symmetrically at −0.66, −0.33, 0, 0.33 and 0.66 rad from the
                // direction to the enemy.
                float spreadA = -0.66f;
                float spreadB = -0.33f;
                float spreadC =  0f;
                float spreadD =  0.33f;
                float spreadE =  0.66f;

                float[] angles = new float[] {baseAngle + spreadA, baseAngle + spreadB, baseAngle + spreadC, baseAngle + spreadD, baseAngle + spreadE};
                // The lengths mirror the angles. The centre blade is longest at 34, and the outer
                // pair are 22.5, all scaled by breakup as it grows.
                float[] lengths = new float[] { 22.5f, 29.0f, 34.0f, 29.0f, 22.5f };

                for (int i = 0; i < angles.length; i++) {
                    float a = angles[i];
                    float endLen = lengths[i] * breakup;
                    // Every blade starts 2 units past the launch point along the wave direction.
                    float tx = fromX + nx * 2.0f;
                    float ty = fromY + ny * 2.0f;
                    float ex = tx + (float) Math.cos(a) * endLen;
                    float ey = ty + (float) Math.sin(a) * endLen;
                    // The centre blade is the heaviest and is the only one given true for the last
                    // flag. The seed steps by 19 per blade so no two blades share a pattern.
                    float weight = i == 2 ? 2.15f : (i == 1 || i == 3 ? 1.50f : 1.15f);
                    drawHeavyFeibaiBlade(cx, tx, ty, ex, ey,
                            fe * weight, fe, p, 5150 + i * 19, i == 2);
                }
            }
        }

        if (cx.attackHit && p > settle) {
            float rel = p - settle;
            drawSmoothHitFlash(cx, p, settle, flashEnd);
            drawHeavyImpactGrounding(cx, cx.ex, cx.ey, rel, 0.65f, 1.05f);
            float appear = silkyEnv(p, settle, settle + 0.40f, 0.03f, 0.26f);
            if (appear > 0.003f) {
                // The two diamonds at ±0.34 rad from the wave angle form an X. Their length grows
                // to 13 units over the first 0.07 of rel.
                float len = easeOut(clamp(rel / 0.07f)) * 13f;
                cx.front.diamond(cx.ex, cx.ey, len, appear * 1.25f, baseAng - 0.34f, 16777215, appear);
                cx.frontGlow.diamond(cx.ex, cx.ey, len + 1f, appear * 2.1f, baseAng - 0.34f, 15651992, appear * 0.72f);
                cx.front.diamond(cx.ex, cx.ey, len, appear * 1.25f, baseAng + 0.34f, 16777215, appear);
                cx.frontGlow.diamond(cx.ex, cx.ey, len + 1f, appear * 2.1f, baseAng + 0.34f, 15651992, appear * 0.72f);
            }

            if (rel > 0.02f && rel < 0.28f) {
                float fe = silkyLife(rel - 0.02f, 0.26f, 0.14f);
                // Assumes splashX and splashY hold at least as many entries as splashTargets.
                for (int i = 0; i < cx.splashTargets.size(); i++) {
                    // The splash flares show between rel 0.02 and 0.28 and are aligned with the
                    // wave angle, not the attack angle.
                    cx.front.starFlare(cx.splashX[i], cx.splashY[i], fe * 6.4f, fe * 3.0f, 16777215, fe, baseAng, 0.08f + fe * 0.30f);
                    cx.frontGlow.starFlare(cx.splashX[i], cx.splashY[i], fe * 8.0f, fe * 4.0f, 15651992, fe * 0.76f, baseAng, 0.1f + fe * 0.44f);
                }
            }
            drawDriftingPetalScatter(cx, cx.ex, cx.ey, baseAng, 1.8f, rel, 0.88f, 20, 1.05f, 20f, -4.5f, 2200);
        }
    }

    public static void renderGreatCone(DustFxContext cx, float p) {
        if (p > 0.09f) {
            float coneTime = p - 0.09f;
            float fe = silkyEnv(p, 0.09f, 0.70f, 0.06f, 0.28f);
            // The cone stays at its minimum size until p 0.14 and reaches full size by p 0.27.
            float e = p > 0.14f ? easeOut(clamp((p - 0.14f) / 0.13f)) : 0f;
            // The inner end moves from 4.5 to 16.5 units and the outer end from 20 to 52 units
            // along the attack direction.
            float innerLen = 4.5f + e * 12.0f;
            float outerLen = 20.0f + e * 32.0f;
            float half = Interpolation.lerpScaled(e, 0.32f, 0.76f, 10.2f);
            float ix = cx.hx + cx.dx * innerLen;
            float iy = cx.hy + cx.dy * innerLen;
            float ox = cx.hx + cx.dx * outerLen;
            float oy = cx.hy + cx.dy * outerLen;

            if (fe > 0.003f) {
                drawHeavyFeibaiBlade(cx, ix, iy, ox, oy, fe * 3.15f, fe, p, 5400, true);

                // Five wave ribbons share the cone axis, with their phases spaced 2π/5 apart.
                for (int w = 0; w < 5; w++) {
                    float phase = w * 1.2566371f;
                    // 25 samples per ribbon are written into the context's shared buffers and
                    // consumed by the draws below, before the next wave overwrites them.
                    int n = 25;
                    for (int i = 0; i < n; i++) {
                        float u = i / (float) (n - 1);
                        // The lateral swing falls to zero at u = 1, so the ribbons meet at the
                        // outer end. The −coneTime·20 term in osc makes the wave travel over time.
                        float taper = (float) Math.pow(1f - u, 0.84) * half;
                        float osc = (float) Math.sin(u * 8.5f - coneTime * 20f + phase);
                        float bend = osc * taper;
                        cx.bufX[i] = Interpolation.subMulAdd(ox, ix, u, ix) + cx.nx * bend;
                        cx.bufY[i] = Interpolation.subMulAdd(oy, iy, u, iy) + cx.ny * bend;
                        // sin(πu) raised to 0.62 is zero at both ends, so each ribbon pinches at
                        // the inner and outer points and is widest in between. The first two waves
                        // are 1.9× wide and the rest 1.22×.
                        float body = (float) Math.pow(Math.sin(u * Math.PI), 0.62);
                        float width = (1.06f - u * 0.52f) * (w < 2 ? 1.90f : 1.22f) * body * fe;
                        cx.bufW[i] = width;
                        cx.bufW2[i] = width + body * 0.95f;
                    }

                    // Only the first three waves get the wider bufW2 underlay and glow. Waves 3
                    // and 4 draw their core alone.
                    if (w < 3) {
                        cx.back.taperedRibbon(cx.bufX, cx.bufY, cx.bufW2, n, 658192, fe * (w < 2 ? 0.88f : 0.62f));
                        cx.frontGlow.taperedRibbon(cx.bufX, cx.bufY, cx.bufW2, n, w == 0 ? 15651992 : 13422810, fe * 0.62f);
                    }

                    int color = w == 0 ? 16777215 :
                            w == 1 ? 15527668 :
                            w == 2 ? 4474450 :
                            w == 3 ? 15651992 : 13422810;
                    cx.front.taperedRibbon(cx.bufX, cx.bufY, cx.bufW, n, color, fe * (w < 2 ? 0.98f : 0.86f));
                }
            }
        }

        if (cx.attackHit && p > 0.20f) {
            float rel = p - 0.20f;
            drawSmoothHitFlash(cx, p, 0.20f, 0.40f);
            drawHeavyImpactGrounding(cx, cx.ex, cx.ey, rel, 0.80f, 1.38f);
            // Two streak layers fire 0.055 apart, and each lives 0.36 of rel.
            float[] delays = new float[] { 0f, 0.055f };
            float[] forward = new float[] { 2f, 11.5f };
            float[] lat = new float[] { 10.5f, 8.2f };

            for (int l = 0; l < delays.length; l++) {
                float tt = rel - delays[l];
                if (tt <= 0f || tt >= 0.36f) {
                    continue;
                }
                float e = easeOut(tt / 0.36f);
                float fe = silkyLife(tt, 0.36f, 0.14f);
                // Each layer's anchor sits ahead of the enemy point, at 2 units for layer 0 and
                // 11.5 for layer 1, and drifts 6.5 units further as e reaches 1.
                float lineBaseX = Interpolation.addMulAdd(forward[l], e * 6.5f, cx.dx, cx.ex);
                float lineBaseY = Interpolation.addMulAdd(forward[l], e * 6.5f, cx.dy, cx.ey);
                for (int side = -1; side <= 1; side += 2) {
                    float pull = 5.5f * e + 14f;
                    float spread = 0.45f * e + 0.65f;
                    // Streaks fan backward and out to both sides. For layer 0 at e = 1, the pull
                    // is 19.5 units back and the lateral offset is 10.5 × 1.1 = 11.55.
                    float ax = lat[l] * spread * side * cx.nx + (lineBaseX - cx.dx * pull);
                    float ay = lat[l] * spread * side * cx.ny + (lineBaseY - cx.dy * pull);
                    cx.back.taperedStreak(lineBaseX, lineBaseY, ax, ay, 658192, fe * 0.82f, fe * 2.0f);
                    cx.front.taperedStreak(lineBaseX, lineBaseY, ax, ay, l == 0 ? 15527668 : 15651992, fe * 0.92f, fe * 0.85f);
                }
            }

            if (rel < 0.28f) {
                float fe = silkyLife(rel, 0.28f, 0.12f);
                cx.front.starFlare(cx.ex + cx.dx * 2.0f, cx.ey + cx.dy * 2.0f, fe * 11.2f, fe * 5.8f, 16777215, fe, cx.attackAng, 0.10f + fe * 0.50f);
                cx.frontGlow.starFlare(cx.ex + cx.dx * 2.0f, cx.ey + cx.dy * 2.0f, fe * 14.0f, fe * 7.2f, 15651992, fe * 0.90f, cx.attackAng, 0.14f + fe * 0.68f);
            }
            drawDriftingPetalScatter(cx, cx.ex + cx.dx * 4f, cx.ey + cx.dy * 4f, cx.attackAng, 2.2f, rel, 0.96f, 28, 1.28f, 25f, -4.5f, 2500);
        }
    }

    public static void renderScythe(DustFxContext cx, float p) {
        // ── 冲刺落点 ──
        float stepX = cx.hasDash ? cx.dashX : (cx.hx + cx.dx * Math.max(0f, cx.spanDist - 12f));
        float stepY = cx.hasDash ? cx.dashY : (cx.hy + cx.dy * Math.max(0f, cx.spanDist - 12f));
        // flip mirrors every arc sweep below for leftward attacks. A dx of exactly 0 counts as
        // rightward.
        float flip = cx.dx >= 0f ? 1f : -1f;

        // 只留一圈轻墨雾压住战场
        float domain = silkyEnv(p, 0.04f, 1.44f, 0.20f, 0.46f) * 0.42f;
        // The screenDim object's dim field is set again every frame, so the darkening follows the
        // envelope and tops out at 0.42.
        cx.screenDim(658192).circle(cx.ex, cx.ey, 20f, 54f).dim = domain;

        // ── 蓄力 ──
        drawPureInkScytheCharge(cx, cx.hx, cx.hy, p, 0.04f, 0.34f);

        if (p > 0.34f) {
            float dt = p - 0.34f;
            float dashDx = stepX - cx.hx;
            float dashDy = stepY - cx.hy;

            float trail = silkyEnv(p, 0.34f, 0.97999996f, 0.035f, 0.26f);
            if (trail > 0.004f) {
                // The trail head travels from 5 units ahead of the hero toward the dash offset as
                // travel grows.
                float travel = easeOutRatio(dt, 0.075f);
                float headX = LevelEffectCallback.offsetLerp(cx.dx, 5.0f, dashDx, travel, cx.hx);
                float headY = LevelEffectCallback.offsetLerp(cx.dy, 5.0f, dashDy, travel, cx.hy);
                // The blade keeps its full edge weight until p 0.47 and then thins toward 0.55 as
                // p nears 0.78.
                float edge = p < 0.47f ? 1f
                        : 0.55f + 0.45f * smootherstep((0.78f - p) / 0.25f);
                drawHeavyFeibaiBlade(cx, cx.hx - cx.dx * 3f,
                        cx.hy - cx.dy * 3f - 0.5f,
                        headX, headY - 0.5f,
                        2.30f * edge * trail, trail, p, 5800, true);

                // Two thin streaks flank the trail, offset asymmetrically at −3.2 and +3.0 along
                // the normal. Each stops 6 units short of the head.
                for (float w : new float[] { -3.2f, 3.0f }) {
                    cx.front.taperedStreak(cx.hx + cx.nx * w, cx.hy + cx.ny * w,
                            cx.nx * w + (headX - cx.dx * 6.0f),
                            cx.ny * w + (headY - cx.dy * 6.0f),
                            15527668, trail * 0.76f, 0.70f * edge * trail);
                }
            }

            // Afterimages need both a dash and a hero mask, because the mask is what gets filled.
            if (cx.hasDash && cx.heroMask != null) {
                float[] reach = new float[] { 0.16f, 0.56f };
                // Two ghosts sit at 16% and 56% of the dash vector, and the second fades in 0.03
                // later.
                for (int i = 0; i < reach.length; i++) {
                    float ghostIn = silkyLife(dt - i * 0.03f, 0.36f, 0.16f);
                    if (ghostIn <= 0.008f) {
                        continue;
                    }
                    // 冲刺残影
                    float ghostX = cx.hx + dashDx * reach[i] - cx.heroHalfW;
                    float ghostY = cx.hy + dashDy * reach[i] - cx.heroHalfH;
                    cx.back.fillSpriteMaskAt(cx.heroMask, ghostX, ghostY,
                            cx.heroSx, cx.heroSy,
                            i == 0 ? 4474450 : 15527668, ghostIn * 0.48f);
                }
            }
        }

        // ── 终式：白线斩弧 ──
        if (p > 0.42f) {
            float blade = p - 0.42f;
            float strike = easeOutRatio(blade, 0.11f);
            // The first term contributes at most 0.2 from blade 0.05 onward, and the second adds
            // up to 0.8 from p 0.74. Their sum is clamped to 1.
            float sweepT = clamp(smootherstep((blade - 0.05f) / 0.22f) * 0.2f
                    + (p > 0.73999995f ? smootherstep((p - 0.73999995f) / 0.38f) * 0.8f : 0f));

            // The main arc can cover 4.65 rad. startA is driven by strike and endA by sweepT, so
            // the lit span opens and then closes from the trailing end.
            float sweep = 4.65f * flip;
            float startA = cx.attackAng + 0.32f - strike * sweep;
            float endA = cx.attackAng + 0.32f - sweep * sweepT;
            float returnSlash = silkyEnv(p, 0.42f, 1.22f, 0.045f, 0.40f);
            float arcCenterX = cx.ex + cx.dx * 4.5f;
            float arcCenterY = cx.ey - 1.5f;  // 上移
            // With a dash the arc is wider, at 28.5 × 19.2 against 23 × 15.8.
            float arcRx = cx.hasDash ? 28.5f : 23f;
            float arcRy = cx.hasDash ? 19.2f : 15.8f;
            float fade = p < 0.47f ? p : (p < 0.78f ? Interpolation.subMulAdd(p, 0.47f, 0.26f, 0.47f) : Interpolation.subMulAdd(p, 0.78f, 1.10f, 0.56f));
            // The arc is skipped while its two ends lie within 0.04 rad of each other, since that
            // would draw a degenerate sliver.
            if (Math.abs(startA - endA) > 0.04f && returnSlash > 0.004f) {
                // Past p 0.78 the stroke thins, losing up to 35% of its 6.9 width.
                float lineLen = (1f - smootherstep((p - 0.78f) / 0.38f) * 0.35f) * 6.9f;
                drawHeavyFeibaiArc(cx, arcCenterX, arcCenterY,
                        arcRx, arcRy,
                        endA, startA, lineLen * returnSlash, returnSlash, fade, 4900, 0f, true);
            }

            if (p > 0.44f) {
                drawDriftingPetalScatter(cx, cx.ex, cx.ey, cx.attackAng,
                        (float) (Math.PI * 2.0), p - 0.44f, 1.30f, 36, 1.40f, 22f, -5.5f, 2800);
            }

            float retreat = silkyEnv(p, 0.445f, 1.04f, 0.045f, 0.26f);
            if (retreat > 0.004f) {
                float retreatT = p - 0.445f;
                float retreatStrike = easeOutRatio(retreatT, 0.095f);
                // The return arc is smaller, offset 1.65 rad from the attack angle, and can cover
                // 3.45 rad. It uses the same grow-then-catch-up timing as the main arc.
                float midR = 17.5f;
                float midRy = 11.2f;
                float returnSweep = smootherstep((retreatT - 0.05f) / 0.22f) * 0.2f
                        + (p > 0.78f ? smootherstep((p - 0.78f) / 0.24f) * 0.8f : 0f);
                float returnReach = flip * 3.45f;
                float returnStart = cx.attackAng + 1.65f - retreatStrike * returnReach;
                float returnEnd = cx.attackAng + 1.65f - clamp(returnSweep) * returnReach;
                if (Math.abs(returnStart - returnEnd) > 0.04f) {
                    drawHeavyFeibaiArc(cx, cx.ex + cx.dx * 1f,
                            cx.ey + 0.5f, midR, midRy,
                            returnEnd, returnStart, retreat * 3.35f, retreat * 0.90f, fade, 4950, 0.35f, false);
                }
            }
        }

        // ── 命中 ──
        if (cx.attackHit && p > 0.47f) {
            float rel = p - 0.47f;
            // Both the starburst cut and the silver streaks below are aligned to this angle, 2.18
            // rad past the attack angle.
            float finisher = cx.attackAng + 2.18f;
            drawHeavyImpactGrounding(cx, cx.ex, cx.ey, rel, 0.92f, 1.55f);

            // 敌人剪影显影，画在 front 层（跨越黑幕）
            float pgIn = silkyEnv(p, 0.47f, 0.85999995f, 0.025f, 0.10f);
            if (pgIn > 0.005f) {
                // The enemy silhouette holds at 0.94 alpha until p 0.56. It then sits at 0.60,
                // boosted by up to 0.34 during a pulse between p 0.76 and 0.86.
                float mAlpha = p < 0.56f
                        ? 0.94f
                        : (0.60f + silkyEnv(p, 0.76f, 0.85999995f, 0.020f, 0.06f) * 0.34f);
                drawEnemyMask(cx, cx.front, 16777215,
                        mAlpha * pgIn,
                        0f, 0f);
            }

            // 天元白线斩击
            float cut = silkyEnv(p, 0.47f, 1.1999999f, 0.032f, 0.38f);
            if (cut > 0.004f) {
                float grow = easeOutRatio(rel, 0.08f);
                float hold = p > 0.78f ? smootherstep((p - 0.78f) / 0.16f) : 0f;
                float breaking = hold * 0.24f;
                // The base scale grows from 0.82 to 1.14 with grow. After p 0.78, hold adds up to
                // 24% on top, which the second smootherstep term then takes away again.
                float len = ((1f - smootherstep((p - 0.78f) / 0.38f)) * breaking + 1f) * (0.82f + grow * 0.32f);
                // 星爆斩痕
                drawSculptedStarburstCut(cx, cx.ex, cx.ey, finisher, len, cut);
            }

            if (p > 0.78f) {
                float pop = p - 0.78f;
                drawHeavyImpactGrounding(cx, cx.ex, cx.ey, pop, 0.78f, 1.60f);
                // 银白残波
                if (pop < 0.36f) {
                    float packet = silkyLife(pop, 0.36f, 0.14f);
                    float pushT = easeOut(pop / 0.36f);
                    // Six streaks are spaced π/3 apart around the finisher angle, and their
                    // colours alternate by index.
                    for (int i = 0; i < 6; i++) {
                        double a = BufferUtils2.mulAddShift(i, 1.0471976f, finisher, 0.18f);
                        float c = (float) Math.cos(a);
                        float s = (float) Math.sin(a);
                        // The streaks push outward: the inner end moves from 3 to 10 units and the
                        // outer end from 15 to 31 units as pushT reaches 1.
                        float in = 3f + 7f * pushT;
                        float out = 15f + 16f * pushT;
                        cx.back.taperedStreak(cx.ex + c * in, cx.ey + s * in,
                                cx.ex + c * out, cx.ey + s * out,
                                658192, packet * 0.65f, packet * 1.90f);
                        cx.front.taperedStreak(cx.ex + c * in, cx.ey + s * in,
                                cx.ex + c * out, cx.ey + s * out,
                                i % 2 == 0 ? 15651992 : 15527668,
                                packet * 0.92f, packet * 0.82f);
                    }
                }
                drawDriftingPetalScatter(cx, cx.ex, cx.ey, cx.attackAng, (float) (Math.PI * 2.0),
                        pop, 0.90f, 34, 1.45f, 24f, -5.5f, 2900);
            }
        }


    }

    // ══════════════════════════════════════════════════════════════
    //  旋伞两种相位独立绘制
    //  开伞：白昼穹顶 → 夜幕穹顶
    //  闭伞：飞白之刃 → 伞面收拢
    // ══════════════════════════════════════════════════════════════

    public static void renderUmbrellaOpen(DustFxContext cx, float p) {
        // openT is assigned before use in each branch. The night branch reassigns it with its own
        // later start.
        float openT;

        // ── 白昼穹顶 ──
        if (p > 0.03f) {
            openT = p - 0.03f;
            float open = silkyLife(openT, 0.78f, 0.18f);
            if (open > 0.003f) {
                // The dome radius grows from 4.5 to 20.3 by openT 0.22. It is drawn 5.5 units
                // above the hero and squashed to half height.
                float rise = easeOut(clamp(openT / 0.22f));
                float radius = 4.5f + rise * 15.8f;
                float spin = openT * 3.8f;
                float centerY = cx.hy - 5.5f;
                cx.front.softPuff(cx.hx, centerY, radius * 0.95f, radius * 0.50f, 658192, open * 0.42f);
                cx.frontGlow.ellipseOutline(cx.hx, centerY, radius * 0.94f, radius * 0.50f,
                        15651992, open * 0.52f, 0.54f, 32);

                // Eight canopy arcs are spaced π/4 apart and turn with spin. Each arc covers 0.66
                // rad, and a rib runs from 7.5 units above the hero to the rim, 0.30 rad past the
                // arc's start.
                for (int i = 0; i < 8; i++) {
                    float a = spin + i * 0.7853982f;
                    cx.front.taperedArc(cx.hx, centerY, radius, radius * 0.50f,
                            a, a + 0.66f, open * 1.02f,
                            i % 2 == 0 ? 16777215 : 15527668,
                            open * 0.94f, 14);
                    cx.front.line(cx.hx, cx.hy - 7.5f,
                            cx.hx + (float) Math.cos(a + 0.30f) * radius,
                            Interpolation.mulMulAdd((float) Math.sin(a + 0.30f), radius, 0.50f, cx.hy - 5.5f),
                            15527668, open * 0.54f, 0.22f);
                }
            }
        }

        // ── 夜幕穹顶 ──
        if (p > 0.11f) {
            openT = p - 0.11f;
            float night = silkyLife(openT, 1.18f, 0.18f);
            if (night > 0.004f) {
                float fall = easeOut(clamp(openT / 0.56f));
                // The night haze starts at 58% size and ends at 123%, with full size reached by
                // openT 0.56.
                float spread = 0.58f + 0.65f * fall;
                float nightY = BufferUtils2.mulAddShift(cx.dy, 6.0f, cx.hy, 1.0f);
                float nightY2 = BufferUtils2.mulAddShift(cx.dy, 5.0f, cx.hy, 0.5f);
                cx.back.softPuff(cx.hx + cx.dx * 6.0f, nightY, 34f * spread, 21f * spread, 658192, night * 0.40f);
                cx.back.softPuff(cx.hx + cx.dx * 5.0f, nightY2, 26f * spread, 16.5f * spread, 4474450, night * 0.38f);
                for (int i = 0; i < 12; i++) {
                    // Twelve motes are spaced π/6 apart and drift outward from 7.5 to 26.5 units
                    // while slowly rotating. Their y spread is squashed to 60%.
                    float dist = easeOut(clamp(openT / 0.54f)) * 19f + 7.5f;
                    float ang = openT * 0.65f + i * 0.5235988f;
                    float fx = cx.hx + cx.dx * 4f + (float) Math.cos(ang) * dist;
                    float fy = Interpolation.mulMulAdd((float) Math.sin(ang), dist, 0.60f,
                            BufferUtils2.mulAddShift(cx.dy, 4.0f, cx.hy, 1.5f))
                            - easeOut(clamp(openT / 0.62f)) * 1.5f;
                    // Seeding with 990 and the index gives each mote a fixed size factor, so motes
                    // keep their sizes from frame to frame.
                    float twinkle = hashNoise(2.8f, 4.2f, 990, i);
                    float star = (easeOut(clamp(openT / 0.62f)) * 0.55f + 0.62f) * twinkle;
                    cx.back.softPuff(fx, fy, star * 1.25f, star * 0.9f,
                            i % 2 == 0 ? 4474450 : 8816788, night * 0.46f);
                }
            }

            // Petals start at p 0.11 and are not gated by the night weight, so they keep drifting
            // after the haze fades.
            drawDriftingPetalScatter(cx, cx.hx + cx.dx * 8f, cx.hy + cx.dy * 8f, cx.attackAng,
                    (float) (Math.PI * 2.0), openT, 1.16f, 30, 1.30f, 14f, -6.0f, 2700);
        }
    }
    public static void renderUmbrellaShut(DustFxContext cx, float p) {
        float closeT;
        float blade;

        // ── 收式·飞白刀光 ──
        if (p > 0.12f) {
            closeT = p - 0.12f;
            blade = silkyEnv(p, 0.12f, 0.52f, 0.03f, 0.24f);
            float strike = easeOutRatio(closeT, 0.08f);
            if (blade > 0.003f) {
                // The blade's reach is at least 36 units. For example, a spanDist of 30 gives 48,
                // so the tip reaches 6 + 48 = 54 units once strike hits 1.
                float reach = Math.max(36.0f, cx.spanDist + 18.0f);
                float origin = 4.0f;
                float tipReach = 6.0f + reach * strike;
                float sx = cx.hx + cx.dx * origin;
                float sy = cx.hy + cx.dy * origin;
                float ex = cx.hx + cx.dx * tipReach;
                float ey = cx.hy + cx.dy * tipReach;
                drawHeavyFeibaiBlade(cx, sx, sy, ex, ey, blade * 2.35f, blade, p, 5600, true);

                // Two ribbons run in antiphase, offset by π, around the blade axis. Both reuse the
                // shared buffers, which are refilled before each band is drawn.
                for (int band = 0; band < 2; band++) {
                    int n = 25;
                    for (int i = 0; i < n; i++) {
                        float u = i / (float) (n - 1);
                        double arc = u * Math.PI;
                        // The sin(arc) factor pins the swing to zero at both ends of the blade, so
                        // the ribbons wrap it and rejoin at its root and tip.
                        float width = (1.5f * u + Interpolation.taperWeight(u, 0.65f, 1.0f, 4.4f)) * (float) Math.sin(arc);
                        double phase = band * Math.PI + (u * 7.2f - closeT * 19f);
                        float bend = (float) Math.sin(phase) * width;
                        cx.bufX[i] = Interpolation.subMulAdd(ex, sx, u, sx) + cx.nx * bend;
                        cx.bufY[i] = Interpolation.subMulAdd(ey, sy, u, sy) + cx.ny * bend;
                        float core = (float) Math.sin(arc) * 1.18f * blade;
                        cx.bufW[i] = core;
                        cx.bufW2[i] = Interpolation.mulMulAdd((float) Math.sin(arc), 0.75f, blade, core);
                    }
                    cx.back.taperedRibbon(cx.bufX, cx.bufY, cx.bufW2, n,
                            658192, blade * 0.72f);
                    cx.front.taperedRibbon(cx.bufX, cx.bufY, cx.bufW, n,
                            band == 0 ? 16777215 : 15527668,
                            blade * 0.94f);
                }
            }
        }

        if (cx.attackHit && p > 0.18f) {
            float rel = p - 0.18f;
            drawSmoothHitFlash(cx, p, 0.18f, 0.28f);
            drawHeavyImpactGrounding(cx, cx.ex, cx.ey, rel, 0.70f, 1.18f);
            if (rel < 0.32f) {
                float fe = easeOut(rel / 0.32f);
                float packet = silkyLife(rel, 0.32f, 0.14f);
                // The streak anchor slides from 3 to 11.5 units past the enemy point while the
                // packet fades over rel 0.32.
                float fx = cx.ex + cx.dx * (3.0f + 8.5f * fe);
                float fy = cx.ey + cx.dy * (3.0f + 8.5f * fe);
                for (int side = -1; side <= 1; side += 2) {
                    float pull = 5.5f * fe + 12f;
                    // side is ±1, so the lateral offset mirrors the streak pair about the attack
                    // line.
                    float spread = Interpolation.lerpScaled(fe, 5.0f, 7.8f, side);
                    float tx = fx - cx.dx * pull + cx.nx * spread;
                    float ty = fy - cx.dy * pull + cx.ny * spread;
                    cx.back.taperedStreak(fx, fy, tx, ty,
                            658192, packet * 0.80f, packet * 1.85f);
                    cx.front.taperedStreak(fx, fy, tx, ty,
                            side > 0 ? 15527668 : 15651992,
                            packet * 0.90f, packet * 0.82f);
                }
            }

            if (rel < 0.25f) {
                float fe = silkyLife(rel, 0.25f, 0.12f);
                cx.front.starFlare(cx.ex, cx.ey, fe * 10.2f, fe * 5.0f,
                        16777215, fe, cx.attackAng, 0.08f + fe * 0.42f);
                cx.frontGlow.starFlare(cx.ex, cx.ey, fe * 12.6f, fe * 6.2f,
                        15651992, fe * 0.86f, cx.attackAng, 0.10f + fe * 0.56f);
            }
            drawDriftingPetalScatter(cx, cx.ex + cx.dx * 4f, cx.ey + cx.dy * 4f, cx.attackAng, 2.0f, rel, 0.94f, 24, 1.18f, 24f, -4.5f, 2600);
        }

        if (p > 0.32f) {
            float foldT = p - 0.32f;
            // The folding canopy starts at p 0.32, after the blade and hit stages have begun.
            float fold = silkyLife(foldT, 0.64f, 0.22f);
            if (fold > 0.003f) {
                float close = easeOut(clamp(foldT / 0.24f));
                // It shrinks back into a 3.5 to 15.5 unit dome 4.5 units above the hero. Its six
                // arcs are spaced π/3 apart, each covering 0.84 rad.
                float radius = 3.5f + close * 12.0f;
                float spin = foldT * 2.8f;
                cx.front.softPuff(cx.hx, cx.hy - 4.5f, radius * 0.85f, radius * 0.45f, 658192, fold * 0.36f);
                for (int i = 0; i < 6; i++) {
                    float a = spin + i * 1.0471976f;
                    cx.front.taperedArc(cx.hx, cx.hy - 4.5f, radius, radius * 0.54f,
                            a, a + 0.84f, fold * 0.96f,
                            i % 2 == 0 ? 16777215 : 15527668,
                            fold * 0.90f, 14);
                }
            }
        }
    }

}
