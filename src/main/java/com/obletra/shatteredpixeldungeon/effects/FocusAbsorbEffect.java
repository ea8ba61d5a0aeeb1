/*
 * Animates one collectible crystal as a self-contained scene group. It pops from a spawn point in
 * an arc to a randomly offset ground spot, bounces once there, then speeds toward the target
 * hero's sprite and vanishes with a burst and a sound. The constructor fixes the landing spot and
 * arc heights, and builds a shadow, a particle trail, an aura speck and three stacked diamond
 * blocks. update() moves one shared elapsed clock through the pop, bounce and flight phases and
 * writes curPos; updatePositions() then recentres every layer on curPos. After absorption it
 * lingers for fadeTime before removing itself, and it removes itself at once if the hero or its
 * sprite is gone.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.EnergyParticle;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import Easing2.Interpolation;

/**
 * 专注掉落效果：
 * 1. 从生成点抛出
 * 2. 在地面上弹跳停留
 * 3. 被英雄吸收
 */
public class FocusAbsorbEffect extends Group {

    private final Hero target;
    private final boolean isPaleWhite;

    private final PointF spawnPos;
    private final PointF curPos;
    private final PointF groundPos;

    private float elapsed = 0f;
    private boolean absorbed = false;
    private float fadeTime = 0.12f;

    private final float popHeight;
    private final float bounceHeight;
    private float spinAngle = 0f;

    private final ColorBlock shadow;
    private final Emitter trail;
    private final Speck aura;

    // 水晶三层结构
    private final ColorBlock crystalBase;
    private final ColorBlock crystalFacet;
    private final ColorBlock crystalCore;

    /**
     * index and total spread crystals spawned together in a fan; isPaleWhite picks the white
     * palette and particle instead of the cyan one.
     */
    public FocusAbsorbEffect(PointF pos, Hero target, int index, int total, boolean isPaleWhite) {
        super();

        this.target = target;
        this.isPaleWhite = isPaleWhite;

        this.spawnPos = new PointF(pos);
        this.curPos = new PointF(pos);

        // 计算落点
        float angleOffset;
        // With several crystals, the angle steps evenly from -0.9 to 0.9 radians: for total 3,
        // indexes 0, 1 and 2 get -0.9, 0 and 0.9. A lone crystal gets a random angle instead,
        // which also avoids dividing by zero when total is 1.
        if (total > 1) {
            angleOffset = -0.9f + (index * 1.8f / (total - 1));
        } else {
            angleOffset = Random.Float(-0.7f, 0.7f);
        }

        float distance = Random.Float(12f, 20f);
        // The landing spot moves sideways by sin(angle) times distance, so angle 0.9 and distance
        // 16 shift it about 12.5 px. A further random 4 to 8 px push puts crystals below where
        // they spawned.
        float gx = pos.x + (float) Math.sin(angleOffset) * distance;
        float gy = Interpolation.mulAdd(distance, 0.45f, (float) Math.cos(angleOffset), pos.y) + Random.Float(4f, 8f);
        groundPos = new PointF(gx, gy);

        popHeight = Random.Float(16f, 22f);
        bounceHeight = Random.Float(3f, 5f);

        // 阴影
        shadow = new ColorBlock(5f, 2f, 0xFF000000);
        shadow.origin.set(0.5f, 0.5f);
        shadow.alpha(0.35f);
        shadow.x = groundPos.x - 2.5f;
        shadow.y = groundPos.y - 1f;
        add(shadow);

        // 拖尾
        trail = new Emitter();
        trail.pos(curPos);
        if (isPaleWhite) {
            trail.pour(MagicMissile.WhiteParticle.FACTORY, 0.015f);
        } else {
            trail.pour(EnergyParticle.FACTORY, 0.018f);
        }
        // The trail is built switched off and only starts pouring once the flight phase begins.
        trail.on = false;
        add(trail);

        // 能量光环
        aura = new Speck().image(2);
        if (isPaleWhite) {
            aura.color(0xEDF2F7);
            aura.alpha(0.65f);
        } else {
            aura.color(0x00E5FF);
            aura.alpha(0.75f);
        }
        aura.originToCenter();
        aura.scale.set(0.65f, 0.65f);
        add(aura);

        // ===== 水晶三层结构 =====
        // 颜色设置
        int baseColor = isPaleWhite ? 0xFFCFD8DC : 0xFF0091EA;
        int facetColor = isPaleWhite ? 0xFFECEFF1 : 0xFF80D8FF;
        int coreColor = 0xFFFFFFFF;

        // 底层
        crystalBase = new ColorBlock(5f, 5f, baseColor);
        crystalBase.origin.set(0.5f, 0.5f);
        crystalBase.angle = 45;
        add(crystalBase);

        // 中层
        crystalFacet = new ColorBlock(3f, 3f, facetColor);
        crystalFacet.origin.set(0.5f, 0.5f);
        crystalFacet.angle = 45;
        add(crystalFacet);

        // 顶层 - 白色高光
        crystalCore = new ColorBlock(1.5f, 1.5f, coreColor);
        crystalCore.origin.set(0.5f, 0.5f);
        crystalCore.angle = 45;
        add(crystalCore);

        updatePositions();
    }

    /**
     * Centres every layer on curPos using each block's current width and height, so scale changes
     * made in update() keep the blocks centred; the trail moves too, so its particles leave from
     * the crystal.
     */
    private void updatePositions() {
        // 更新底层
        crystalBase.x = curPos.x - crystalBase.width() / 2f;
        crystalBase.y = curPos.y - crystalBase.height() / 2f;
        crystalBase.angle = spinAngle;

        // 更新中层
        crystalFacet.x = curPos.x - crystalFacet.width() / 2f;
        crystalFacet.y = curPos.y - crystalFacet.height() / 2f;
        crystalFacet.angle = spinAngle;

        // 更新顶层
        crystalCore.x = curPos.x - crystalCore.width() / 2f;
        crystalCore.y = curPos.y - crystalCore.height() / 2f;
        crystalCore.angle = spinAngle;

        if (aura != null) {
            aura.x = curPos.x - aura.width() / 2f;
            aura.y = curPos.y - aura.height() / 2f;
        }
        if (trail != null) {
            trail.x = curPos.x;
            trail.y = curPos.y;
        }
    }

    @Override
    public void update() {
        super.update();

        // Once absorbed, all visuals are hidden and only the fadeTime countdown runs, so the group
        // is erased 0.12 s after the absorption frame.
        if (absorbed) {
            fadeTime -= Game.elapsed;
            if (fadeTime <= 0) {
                killAndErase();
            }
            return;
        }

        if (target == null || target.sprite == null) {
            killAndErase();
            return;
        }

        float dt = Game.elapsed;
        elapsed += dt;

        // Phase lengths in seconds: the pop ends at 0.15 and the bounce at 0.26 (0.15 + 0.11), and
        // the flight runs 0.30 more, so absorption happens by 0.56 at the latest.
        final float POP = 0.15f;
        final float BOUNCE = 0.11f;
        final float FLIGHT = 0.30f;

        if (elapsed < POP) {
            float t = elapsed / POP;

            curPos.x = Interpolation.lerp(groundPos.x, spawnPos.x, t, spawnPos.x);
            // 4·h·t·(1−t) is a parabola that is 0 at both ends and h at t = 0.5, lifting the
            // crystal popHeight pixels above the straight path at mid-arc.
            float arc = 4f * popHeight * t * (1f - t);
            curPos.y = spawnPos.y + (groundPos.y - spawnPos.y) * t - arc;

            spinAngle += dt * 420f;

            // The shadow shrinks and fades as the crystal rises. At the peak arc/popHeight is 1,
            // so the 0.2 floor leaves a 1 x 0.4 shadow at alpha 0.07.
            float heightRatio = Math.max(0.2f, 1f - arc / popHeight);
            shadow.scale.set(5f * heightRatio, 2f * heightRatio);
            shadow.alpha(heightRatio * 0.35f);

            // The scale values mirror the blocks' constructor sizes, and pulse swells them by up
            // to 20% at mid-arc; the core is never rescaled.
            float pulse = 1f + (float) Math.sin(t * Math.PI) * 0.2f;
            crystalBase.scale.set(5f * pulse, 5f * pulse);
            crystalFacet.scale.set(3f * pulse, 3f * pulse);

        } else if (elapsed < 0.26f) {
            // The same parabola with bounceHeight makes the crystal hop 3 to 5 px off the landing
            // spot and land back on it as t reaches 1.
            float t = (elapsed - POP) / BOUNCE;

            curPos.x = groundPos.x;
            float arc = bounceHeight * 4f * t * (1f - t);
            curPos.y = groundPos.y - arc;

            spinAngle += dt * 240f;

            shadow.scale.set(5f, 2f);
            shadow.alpha(0.35f);

            crystalBase.scale.set(5f, 5f);
            crystalFacet.scale.set(3f, 3f);

        } else {
            // The flag check starts the trail and hides the shadow once, on the first flight
            // frame.
            if (!trail.on) {
                trail.on = true;
                shadow.visible = false;
            }

            float t = Math.min(1f, (elapsed - 0.26f) / FLIGHT);
            // Cubic easing starts slowly and speeds up: halfway through the flight, eased is only
            // 0.125.
            float eased = t * t * t;

            // The target centre is read every frame, so the crystal follows a moving hero sprite.
            PointF targetPos = target.sprite.center();
            curPos.x = Interpolation.lerp(targetPos.x, groundPos.x, eased, groundPos.x);
            curPos.y = Interpolation.lerp(targetPos.y, groundPos.y, eased, groundPos.y);

            float dx = targetPos.x - groundPos.x;
            float dy = targetPos.y - groundPos.y;
            // Spinning stops during flight; the angle points the diamond along the
            // ground-to-target line, with 45 degrees added for the blocks' diamond orientation.
            spinAngle = (float) (Math.atan2(dy, dx) * 180 / Math.PI) + 45f;

            float squashX = Interpolation.easeInRange(eased, 0.35f, 1f, 5f);
            float squashY = Interpolation.easeOutRange(eased, 0.25f, 1f, 5f);

            crystalBase.scale.set(squashX, squashY);
            crystalFacet.scale.set(squashX * 0.6f, squashY * 0.6f);

            // Absorption triggers at the end of the flight or as soon as the crystal is within 8
            // px of the target centre, whichever comes first.
            if (t >= 1f || PointF.distance(curPos, targetPos) < 8f) {
                absorbed = true;

                crystalBase.visible = false;
                crystalFacet.visible = false;
                crystalCore.visible = false;

                if (aura != null) aura.visible = false;
                if (trail != null) trail.on = false;

                // The burst appears at the target's cell, not at the crystal, and the sound's
                // pitch is randomised between 1.15 and 1.35.
                if (Dungeon.hero != null) {
                    CellEmitter.center(target.pos).burst(Speck.factory(1), 3);
                    Sample.INSTANCE.play("sounds/dewdrop.mp3", 1f, Random.Float(1.15f, 1.35f));
                }
            }
        }

        updatePositions();
    }
}
