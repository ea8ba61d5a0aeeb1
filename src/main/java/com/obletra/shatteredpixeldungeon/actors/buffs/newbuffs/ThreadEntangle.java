/*
 * Applies a negative entangle effect to a character and draws it as red thread strands orbiting
 * the character's sprite. The buff keeps an intensity and a duration, set or stacked through set
 * and add. Each act lowers intensity by one. While the buff's visual effect is on, fx adds a
 * ThreadOrbitEffect to the sprite's parent group, and that group redraws the strands every frame
 * from the buff's current intensity. If the target is dead when the buff detaches, a
 * ThreadSpool.ThreadGas cloud is seeded at its cell.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.ThreadSpool;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.PointF;

import java.util.ArrayList;

import Easing2.Interpolation;

public class ThreadEntangle extends Buff {
    
    {
        type = buffType.NEGATIVE;
        announced = true;
    }
    
    /**
     * Stack count; it drives the per-turn countdown in act and, clamped to 1..8, the number of
     * strands drawn.
     */
    public int intensity = 0;
    /**
     * Shown rounded up on the icon and in the description; act detaches once it is zero or below.
     */
    public float duration = 0;
    
    @Override
    public void fx(boolean on) {
        if (on) {
            // 开始缠绕特效
            if (effect == null && target != null && target.sprite != null && target.sprite.parent != null) {
                effect = new ThreadOrbitEffect(target, this);
                target.sprite.parent.add(effect);
            }
        } else {
            // 停止缠绕特效
            if (effect != null) {
                // Removes the group and all its blocks from the scene; clearing the reference lets
                // a later fx(true) build a fresh one.
                effect.killAndErase();
                effect = null;
            }
        }
    }
    
    public ThreadOrbitEffect effect;
    
    @Override
    public boolean act() {
        // A dead or missing target ends the buff at once, without touching intensity.
        if (target == null || !target.isAlive()) {
            detach();
            return true;
        }
        
        // 缠绕状态持续递减
        intensity--;
        // With intensity 3, three acts lower it 3→2→1→0, and the third act detaches. A
        // non-positive duration also ends it, even if intensity is left.
        if (intensity <= 0 || duration <= 0f) {
            detach();
        } else {
            spend(TICK);
        }
        
        return true;
    }
    
    public void set(int intensity, float duration) {
        this.intensity = intensity;
        this.duration = duration;
    }
    
    /**
     * Stacks onto the current values instead of replacing them, unlike set.
     */
    public void add(int intensity, float duration) {
        this.intensity += intensity;
        this.duration += duration;
    }
    
    @Override
    public void detach() {
        // The target is captured before super.detach(), so the death check below still has the
        // character to work with.
        Char ch = target;
        super.detach();
        if (ch != null && !ch.isAlive()) {
            // A target that died while entangled leaves a 30-volume ThreadSpool.ThreadGas cloud on
            // its cell.
            GameScene.add(Blob.seed(ch.pos, 30, ThreadSpool.ThreadGas.class));
        }
    }
    
    @Override
    public int icon() {
        return 54;
    }
    
    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/newbuffs.png");
        // Takes frame 2 of the new-buffs film from the texture loaded just above.
        Interpolation.setFrame(2, NewBuffsSpriteSheet.getFilm(), icon);
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            // Small buff-bar icons are drawn at 0.4375 scale. Large icons and other images keep
            // full size.
            icon.scale.set(0.4375f);
        } else {
            icon.scale.set(1.0f);
        }
    }
    
    @Override
    public String iconTextDisplay() {
        // Rounds up, so a duration of 2.3 shows "3". Zero or below shows nothing.
        return duration > 0 ? Integer.toString((int) Math.ceil(duration)) : "";
    }
    
    @Override
    public String iconTextDisplayLeft() {
        return intensity > 0 ? Integer.toString(intensity) : "";
    }
    
    @Override
    public String desc() {
        return Messages.get(this, "desc", intensity, dispTurns(duration));
    }
    
    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("intensity", intensity);
        bundle.put("duration", duration);
    }
    
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        intensity = bundle.getInt("intensity");
        duration = bundle.getFloat("duration");
    }
    
    /**
     * Draws up to eight thread strands winding around the target's sprite.
     */
    public static class ThreadOrbitEffect extends Group {
        /**
         * The effect holds its own target and buff references, so it can end itself in update
         * without help from the buff.
         */
        private final Char target;
        private final ThreadEntangle buff;
        /**
         * Three parallel layers indexed together. Index i in each list belongs to the same drawn
         * segment, and all three lists always have the same length.
         */
        private final ArrayList<ColorBlock> haloBlocks = new ArrayList<>();
        private final ArrayList<ColorBlock> auraBlocks = new ArrayList<>();
        private final ArrayList<ColorBlock> coreBlocks = new ArrayList<>();

        private static final int STRAND_COUNT = 8;
        private static final int SEGMENTS_PER_STRAND = 36;

        public ThreadOrbitEffect(Char target, ThreadEntangle buff) {
            this.target = target;
            this.buff = buff;

            // One block per layer for every possible segment
            for (int i = 0; i < STRAND_COUNT * (SEGMENTS_PER_STRAND - 1); i++) {
                ColorBlock haloBlock = new ColorBlock(1f, 1f, 0xFFFFFFFF);
                haloBlock.visible = false;
                add(haloBlock);
                haloBlocks.add(haloBlock);

                ColorBlock auraBlock = new ColorBlock(1f, 1f, 0xFFFFFFFF);
                auraBlock.visible = false;
                add(auraBlock);
                auraBlocks.add(auraBlock);

                ColorBlock coreBlock = new ColorBlock(1f, 1f, 0xFFFFFFFF);
                coreBlock.visible = false;
                add(coreBlock);
                coreBlocks.add(coreBlock);
            }
        }

        @Override
        public void update() {
            super.update();

            // Removes itself when the target dies, its sprite is gone or hidden, or there is no
            // buff. The buff's effect field is not cleared here.
            if (target == null || !target.isAlive()
                    || target.sprite == null || !target.sprite.visible
                    || buff == null) {
                killAndErase();
                return;
            }

            render();
        }

        @SuppressWarnings("DuplicateExpressions")
        private void render() {
            // All strand positions are relative to the sprite's centre. Nothing is drawn this
            // frame if the centre is unavailable.
            PointF center = target.sprite.center();
            if (center == null) {
                return;
            }

            // Calculate bounds based on sprite size
            float spriteCenterX = center.x;
            float spriteCenterY = center.y - 2f;
            // The final clamp box is a quarter of the sprite's size on each side, at least 3 × 4
            // pixels.
            float maxHalfWidth = Math.max(3f, target.sprite.width() * 0.25f);
            float maxHalfHeight = Math.max(4f, target.sprite.height() * 0.25f);
            // Starting orbit radius. For a 12-pixel-wide sprite, 12 × 1.95 = 23.4 falls below 27,
            // so 27 is used, and the front-back radius is 27 × 2/3 = 18.
            float orbitLeftRight = Math.max(27f, target.sprite.width() * 1.95f);
            float orbitFrontBack = orbitLeftRight * 0.6666667f;
            float verticalSquash = 0.82f;

            float timeSec = Game.timeTotal;
            // Intensity 0 still draws 1 strand, and intensity 12 is capped at 8.
            int strandCount = Math.min(STRAND_COUNT, Math.max(1, buff.intensity));
            // A per-character seed from the actor id, masked to stay non-negative so the % and /
            // steps below give non-negative results. Each character gets its own stable strand
            // layout.
            int seed = (target.id() * 1664525 + 1013904223) & 0x7fffffff;
            float phaseOffset = (seed % 1000) / 1000f;

            // Animation parameters
            float animationSpeed = 0.22f;
            float tailDelay = 0.005f;
            // Gives each character a speed multiplier from 0.85 up to 1.349, from the seed.
            float animationSpeedVariation = ((seed / 1000) % 500) / 1000f;
            float animationSpeedMultiplier = 0.85f + animationSpeedVariation;

            int ribbonBlockIndex = 0;

            for (int strandIndex = 0; strandIndex < strandCount; strandIndex++) {
                float strandAnimSpeed = animationSpeed * animationSpeedMultiplier;
                // Spreads strands evenly around the loop. With 4 strands they start a quarter
                // cycle apart: offset, +0.25, +0.5, +0.75.
                float strandOffset = phaseOffset + strandIndex / (float) strandCount;

                // Generate wrapping parameters
                float strandPhase = (strandIndex * 43 + 15) + (seed % 360);
                float rotYRad = (float) Math.toRadians(strandPhase);
                float rotXRad = (float) Math.toRadians(30 + (seed / 7) % 360 + (strandIndex * 67));
                float rotZRad = (float) Math.toRadians(10 + (seed / 13) % 360 - (strandIndex * 31));

                float cRotY = (float) Math.cos(rotYRad), sRotY = (float) Math.sin(rotYRad);
                float cRotX = (float) Math.cos(rotXRad), sRotX = (float) Math.sin(rotXRad);
                float cRotZ = (float) Math.cos(rotZRad), sRotZ = (float) Math.sin(rotZRad);

                // Picks one of three winding factors, 0.6, 1.0 or 1.4, from the strand index and
                // the seed.
                float windingMultiplier = 0.6f + 0.4f * ((strandIndex + (seed % 5)) % 3);

                float[] segX = new float[SEGMENTS_PER_STRAND];
                float[] segY = new float[SEGMENTS_PER_STRAND];
                float[] segZ = new float[SEGMENTS_PER_STRAND];
                float[] segAlpha = new float[SEGMENTS_PER_STRAND];

                // Head position along a loop that repeats every 1 / strandAnimSpeed seconds, kept
                // in [0, 1).
                float pathT = (strandAnimSpeed * timeSec + strandOffset) % 1f;

                for (int segIndex = 0; segIndex < SEGMENTS_PER_STRAND; segIndex++) {
                    // Each trailing point sits 0.005 of the cycle behind the previous one, so the
                    // 36 points span 0.175 of the loop. Values below zero wrap to the end of the
                    // previous cycle.
                    float currentPathT = pathT - segIndex * tailDelay;
                    if (currentPathT < 0) currentPathT += 1f;

                    float angle = Interpolation.windingAngle(currentPathT, windingMultiplier, (float) Math.PI, 2f);

                    float easeT = currentPathT;

                    float normZ = 1 - easeT;
                    // Radii shrink linearly from the orbit radii at t = 0 to 1 and 1.5 at t = 1,
                    // so each strand spirals in onto the sprite as the cycle goes on.
                    double baseRadiusX = easeT * 1f + orbitFrontBack * normZ;
                    double baseRadiusY = easeT * 1.5f + orbitLeftRight * normZ;
                    // Adds a depth wobble that is zero at both ends and fades as the strand
                    // tightens, with peak amplitude 5 × (1 − t).
                    double spiralRadius = Math.sin(easeT * Math.PI * 2.0) * (normZ * 5f);

                    float baseX = (float) (baseRadiusX * Math.cos(angle));
                    float baseY = (float) (Math.sin(angle) * baseRadiusY);
                    float baseZ = (float) BufferUtils2.depthWave(angle * 1.5f, 1.2f, spiralRadius);

                    // 3D rotation transformations
                    float rx1 = baseX * cRotX - baseZ * sRotX;
                    float rz1 = baseZ * cRotX + baseX * sRotX;
                    float ry2 = baseY * cRotY - rz1 * sRotY;

                    float worldX = rx1 * cRotZ - ry2 * sRotZ;
                    float worldY = ry2 * cRotZ + rx1 * sRotZ;
                    worldY *= verticalSquash;

                    float finalX = worldX;
                    float finalY = worldY;

                    // Clamp to the sprite bounds, blending in as the path goes on
                    float clampedX = Math.max(-maxHalfWidth, Math.min(maxHalfWidth, finalX)) + spriteCenterX;
                    float clampedY = Math.max(-maxHalfHeight, Math.min(maxHalfHeight, finalY)) + spriteCenterY;
                    // The clamp weight grows as t². At t = 0.5 the point is 25% clamped into the
                    // sprite box; near t = 1 it is almost fully clamped, so the tail ends up
                    // inside the sprite.
                    float lerpFactor = currentPathT * currentPathT;
                    segX[segIndex] = clampedX * lerpFactor + (spriteCenterX + finalX) * (1 - lerpFactor);
                    segY[segIndex] = clampedY * lerpFactor + (spriteCenterY + finalY) * (1 - lerpFactor);
                    segZ[segIndex] = rz1 * cRotY + baseY * sRotY;

                    // Alpha envelope
                    float baseAlpha;
                    float releaseExp = 1.6f;
                    float attackThreshold = 0.1f;
                    float releaseThreshold = 0.62f;

                    // The envelope rises along a quarter sine over the first 0.1 of the cycle and
                    // holds at 1 until 0.62. It then falls as a power 1.6 curve over the last
                    // 0.38. For example, t = 0.81 gives k2 = 0.5 and alpha ≈ 0.33.
                    if (easeT < attackThreshold) {
                        float k = easeT / attackThreshold;
                        baseAlpha = (float) Math.sin(k * Math.PI * 0.5f);
                    } else if (easeT > releaseThreshold) {
                        float k2 = 1f - (easeT - releaseThreshold) / 0.38f;
                        baseAlpha = (float) Math.pow(k2, releaseExp);
                    } else {
                        baseAlpha = 1f;
                    }

                    // Fade both ends of the strand
                    float segRatio = segIndex / (float) (SEGMENTS_PER_STRAND - 1);
                    float segMask;
                    if (segRatio < 0.1f) {
                        segMask = (float) Math.sin(segRatio / 0.1f * Math.PI * 0.5);
                    } else if (segRatio > 0.9f) {
                        segMask = (float) Math.sin((1f - segRatio) / 0.1f * Math.PI * 0.5);
                    } else {
                        segMask = 1f;
                    }

                    segAlpha[segIndex] = Math.max(0f, baseAlpha * segMask);
                }

                // Generate segments
                for (int j = 0; j < SEGMENTS_PER_STRAND - 1; j++) {
                    float x0 = segX[j];
                    float y0 = segY[j];
                    float z0 = segZ[j];
                    float x1 = segX[j + 1];
                    float y1 = segY[j + 1];
                    float z1 = segZ[j + 1];

                    float dx = x1 - x0;
                    float dy = y1 - y0;
                    float len = (float) Math.hypot(dx, dy);
                    // Near-zero-length or almost transparent segments are skipped without using a
                    // block, and the leftover blocks are hidden at the end.
                    if (len < 0.05f) continue;

                    float ang = (float) (Math.atan2(dy, dx) * 180f / Math.PI);
                    float midZ = (z0 + z1) / 2f;
                    float alpha01 = (segAlpha[j] + segAlpha[j + 1]) / 2f;
                    if (alpha01 <= 0.005f) continue;

                    // Determine if segment is in front or behind
                    boolean isFront = midZ >= 0;
                    // Depth is scaled by the left-right orbit radius and clamped to [-1, 1]. Front
                    // segments brighten from 0.82 up to 1.0 as depth rises.
                    float depth = Math.min(1f, Math.max(-1f, midZ / orbitLeftRight));

                    // Calculate brightness based on depth
                    float brightness;
                    if (isFront) {
                        brightness = 0.82f + 0.18f * depth;
                    } else {
                        brightness = Interpolation.backBrightness(depth, 1f, 0.2f, 0.55f);
                    }
                    float baseAlpha = brightness * alpha01;

                    // Get blocks and render
                    if (ribbonBlockIndex >= haloBlocks.size()) continue;

                    ColorBlock haloBlock = haloBlocks.get(ribbonBlockIndex);
                    ColorBlock auraBlock = auraBlocks.get(ribbonBlockIndex);
                    ColorBlock coreBlock = coreBlocks.get(ribbonBlockIndex);

                    if (isFront) {
                        // Front segments
                        float front = 0.55f;
                        float auraH = 0.35f;
                        float coreH = 0.15f;

                        // Halo
                        haloBlock.size(len + 0.12f, front);
                        haloBlock.x = x0;
                        haloBlock.y = y0;
                        haloBlock.angle = ang;
                        haloBlock.hardlight(0x8E0000);
                        haloBlock.alpha(baseAlpha * 0.30f);
                        haloBlock.visible = true;

                        // Aura
                        auraBlock.size(len + 0.12f, auraH);
                        auraBlock.x = x0;
                        auraBlock.y = y0;
                        auraBlock.angle = ang;
                        auraBlock.hardlight(0xE53935);
                        auraBlock.alpha(baseAlpha * 0.95f);
                        auraBlock.visible = true;

                        // Core
                        coreBlock.size(len + 0.12f, coreH);
                        coreBlock.x = x0;
                        coreBlock.y = y0;
                        coreBlock.angle = ang;
                        coreBlock.hardlight(0xFF8A80);
                        coreBlock.alpha(baseAlpha * 0.85f);
                        coreBlock.visible = true;
                    } else {
                        // Back segments, thinner and darker
                        float back = 0.45f;
                        float auraH = 0.30f;
                        float coreH = 0.10f;

                        // Halo
                        haloBlock.size(len + 0.12f, back);
                        haloBlock.x = x0;
                        haloBlock.y = y0;
                        haloBlock.angle = ang;
                        haloBlock.hardlight(0x660000);
                        haloBlock.alpha(baseAlpha * 0.25f);
                        haloBlock.visible = true;

                        // Aura
                        auraBlock.size(len + 0.12f, auraH);
                        auraBlock.x = x0;
                        auraBlock.y = y0;
                        auraBlock.angle = ang;
                        auraBlock.hardlight(0xB71C1C);
                        auraBlock.alpha(baseAlpha * 0.85f);
                        auraBlock.visible = true;

                        // Core
                        coreBlock.size(len + 0.12f, coreH);
                        coreBlock.x = x0;
                        coreBlock.y = y0;
                        coreBlock.angle = ang;
                        coreBlock.hardlight(0xD32F2F);
                        coreBlock.alpha(baseAlpha * 0.60f);
                        coreBlock.visible = true;
                    }

                    ribbonBlockIndex++;
                }
            }

            // Hide unused blocks
            for (int i = ribbonBlockIndex; i < haloBlocks.size(); i++) {
                haloBlocks.get(i).visible = false;
                auraBlocks.get(i).visible = false;
                coreBlocks.get(i).visible = false;
            }
        }
    }
}
