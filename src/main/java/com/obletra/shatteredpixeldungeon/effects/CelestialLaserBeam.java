/*
 * Shows a short fan-shaped beam from a start point: a shader-drawn quad fills the fan, and two
 * edge lines and a source flash are drawn over it additively. Construction builds both layers,
 * plays sounds and shakes the camera; each update moves a timer through three phases that scale
 * the arc and fade, feeding one arc multiplier, progress and alpha to the quad and the lines. The
 * lines stop where a ballistic trace hits the level, and after DURATION seconds the callback runs
 * and the group erases itself.
 */
package com.obletra.shatteredpixeldungeon.effects;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

public class CelestialLaserBeam extends Group {

    /**
     * Lifetime in seconds, measured against summed Game.elapsed; progress p is elapsed / DURATION.
     */
    private static final float DURATION = 0.6f;

    // 由 CelestialLaserScript 着色器绘制的矩形激光源。
    // 激光源位于局部坐标原点，并朝局部 +X 方向延伸。
    public static class CelestialLaserQuad extends Image {
        /**
         * Fan radius in local units; the vertices are written in these units, so the shader's
         * distance r and uRange share one scale.
         */
        private float range;
        private float arcRad;
        private float currentArcRad;
        private float progress;
        private float alpha;
        private final boolean isNight;

        public CelestialLaserQuad(boolean isNight) {
            super(TextureCache.createSolid(0xFFFFFFFF));
            this.isNight = isNight;
        }

        @Override
        public void draw() {
            if (!visible || texture == null) return;
            // Vertices are re-uploaded only after setGeometry marks them dirty; the GPU buffer is
            // created on first draw and updated in place afterwards.
            if (dirty) {
                verticesBuffer.position(0);
                verticesBuffer.put(vertices);
                if (buffer == null) {
                    buffer = new Vertexbuffer(verticesBuffer);
                } else {
                    buffer.updateVertices(verticesBuffer);
                }
                dirty = false;
            }

            // This script replaces the standard one, so camera, model matrix, lighting and every
            // custom uniform must be set on it each draw.
            CelestialLaserScript shader = CelestialLaserScript.get();
            texture.bind();
            shader.camera(camera());

            updateMatrix();
            shader.uModel.valueM4(matrix);

            shader.lighting(
                    rm, gm, bm, am,
                    ra, ga, ba, aa);

            shader.uTime.value1f(Game.timeTotal);
            shader.uRange.value1f(range);
            shader.uArcRad.value1f(currentArcRad);
            shader.uIsNight.value1f(isNight ? 1f : 0f);
            shader.uProgress.value1f(progress);
            shader.uAlpha.value1f(alpha);

            shader.drawQuad(buffer);
        }

        // 设置扇形范围，并生成覆盖该扇形的矩形顶点。
        public void setGeometry(float range, float arcDeg) {
            this.range = range;
            this.arcRad = (float) Math.toRadians(arcDeg);
            this.currentArcRad = arcRad;
            // Example: arcDeg 60 gives halfAngle ≈ 0.704 rad, so range 100 yields halfHeight ≈
            // 84.9 and a quad about 100 by 170. arcDeg must stay below about 159.4° to keep
            // halfAngle under π/2.
            float halfAngle = arcRad * 0.5f + 0.18f;   // 比视觉扇形略宽，确保边缘羽化不会被裁掉。
            float halfHeight = (float) Math.tan(halfAngle) * range;

            width = range;
            height = halfHeight * 2f;
            origin.set(0f, 0f);

            // 每个顶点：x, y, u, v。
            vertices[0] = 0f;      vertices[1] = -halfHeight;   vertices[2] = 0f;  vertices[3] = 0f;
            vertices[4] = range;  vertices[5] = -halfHeight;  vertices[6] = 1f;  vertices[7] = 0f;
            vertices[8] = range;  vertices[9] = halfHeight;  vertices[10]= 1f;  vertices[11]= 1f;
            vertices[12]= 0f;      vertices[13]= halfHeight;  vertices[14]= 0f;  vertices[15]= 1f;
            dirty = true;
        }

        /**
         * Only the shader's arc changes; the quad's 0.18 rad margin per side covers arcMult 1.1 on
         * a 60° arc (half 0.576 rad, under 0.704). alpha enters twice, as uAlpha and via alpha()
         * as uColorM.a, so 0.5 gives mask × 0.25.
         */
        public void updateUniforms(float arcMult, float progress, float alpha) {
            this.currentArcRad = this.arcRad * arcMult;
            this.progress = progress;
            this.alpha = alpha;
            this.alpha(alpha);
        }
    }

    private final PointF startPoint;
    private final float centerAngleRad;
    private final float range;
    private final float arcDeg;
    private final boolean isNight;
    private final Callback onComplete;

    private float elapsed = 0f;

    // 背景光晕由着色器驱动。
    private final Group bgGroup = new Group();
    private final CelestialLaserQuad laserQuad;

    // 前景轮廓线和炮口闪光使用普通 Image，以加色混合绘制。
    private final Group fgGroup = new Group();
    private final Image leftRail;
    private final Image rightRail;
    private final Image muzzleFlare;

    public CelestialLaserBeam(PointF start, float centerAngleRad, float range, float arcDeg, boolean isNight) {
        this(start, centerAngleRad, range, arcDeg, isNight, null);
    }

    public CelestialLaserBeam(PointF start, float centerAngleRad, float range, float arcDeg, boolean isNight,
                              Callback onComplete) {
        this.startPoint = new PointF(start);
        this.centerAngleRad = centerAngleRad;
        this.range = range;
        this.arcDeg = arcDeg;
        this.isNight = isNight;
        this.onComplete = onComplete;

        laserQuad = new CelestialLaserQuad(isNight);
        laserQuad.setGeometry(range, arcDeg);
        laserQuad.x = startPoint.x;
        laserQuad.y = startPoint.y;
        laserQuad.angle = (float) Math.toDegrees(centerAngleRad);
        bgGroup.add(laserQuad);
        add(bgGroup);

        leftRail = createSolidImage();
        rightRail = createSolidImage();
        muzzleFlare = createSolidImage();
        fgGroup.add(leftRail);
        fgGroup.add(rightRail);
        fgGroup.add(muzzleFlare);
        add(fgGroup);
        updateForegroundElements(0.35f, 0f, 0.50f);

        // Sound and shake run during construction, so creating the object starts them; Camera.main
        // must exist.
        if (isNight) {
            Sample.INSTANCE.play("sounds/ray.mp3", 1.0f, 0.90f);
            Sample.INSTANCE.play("sounds/blast.mp3", 0.70f, 1.35f);
            Camera.main.shake(3.8f, 0.35f);
        } else {
            Sample.INSTANCE.play("sounds/ray.mp3", 1.0f, 1.05f);
            Sample.INSTANCE.play("sounds/blast.mp3", 0.85f, 1.45f);
            Camera.main.shake(4.6f, 0.40f);
        }
    }

    private Image createSolidImage() {
        Image image = new Image(TextureCache.createSolid(0xFFFFFFFF));
        image.visible = true;
        return image;
    }

    /**
     * Traces a ray at angleRad through the level and returns the distance to the centre of the
     * collision cell, capped at maxRange, so a line can end mid-tile; with no level loaded the
     * full range is returned.
     */
    private float getRayDistance(PointF from, float angleRad, float maxRange) {
        if (Dungeon.level == null) return maxRange;

        float targetX = from.x + (float) Math.cos(angleRad) * maxRange;
        float targetY = from.y + (float) Math.sin(angleRad) * maxRange;
        int fromCell = worldToCell(from.x, from.y);
        int targetCell = worldToCell(targetX, targetY);

        Ballistica b = new Ballistica(fromCell, targetCell, 4);
        PointF hitPos = DungeonTilemap.tileCenterToWorld(b.collisionPos);
        return Math.min(PointF.distance(from, hitPos), maxRange);
    }

    private void setRayLine(Image img, PointF from, float angleRad, float length, float thickness, int color, float alpha) {
        if (length < 0.20f) {
            img.visible = false;
            return;
        }

        // The solid image is scaled to length by thickness; the left-middle origin and half-unit
        // upward shift make it rotate about, and centre on, the start point.
        img.origin.set(0f, 0.5f);
        img.x = from.x;
        img.y = from.y - 0.5f;
        img.angle = (float) Math.toDegrees(angleRad);
        img.scale.x = length;
        img.scale.y = thickness;
        img.color(color);
        img.alpha(alpha);
        img.visible = true;
    }

    private void updateForegroundElements(float arcMult, float progress, float alphaMult) {
        int textColor = isNight ? 0x80D8FF : 0xBEE0F8;
        float halfArcRad = (float) Math.toRadians(arcDeg * arcMult / 2f);
        float leftAngle = centerAngleRad - halfArcRad;
        float rightAngle = centerAngleRad + halfArcRad;
        // Uses the same 2.2 and 0.12 constants as the shader's wave-front radius; each line is
        // capped by both that reach and its traced distance.
        float maxReach = LevelEffectCallback.clampedLinear(progress, 2.2f, 0.12f, 1f) * range;
        float leftLen = Math.min(getRayDistance(startPoint, leftAngle, range), maxReach);
        float rightLen = Math.min(getRayDistance(startPoint, rightAngle, range), maxReach);
        float rail = Interpolation.interpolate(arcMult, 0.25f, 0.80f, 1.20f);

        setRayLine(leftRail, startPoint, leftAngle, leftLen, rail, textColor, alphaMult * 0.90f);
        setRayLine(rightRail, startPoint, rightAngle, rightLen, rail, textColor, alphaMult * 0.90f);

        muzzleFlare.origin.set(0.5f, 0.5f);
        muzzleFlare.x = startPoint.x - 0.5f;
        muzzleFlare.y = startPoint.y - 0.5f;
        float flash = (float) Math.sin(progress * Math.PI);
        float flareScale = Interpolation.interpolate(flash, 1.80f, 3.80f, arcMult);
        muzzleFlare.scale.set(flareScale, flareScale);
        muzzleFlare.color(textColor);
        muzzleFlare.alpha(alphaMult * 0.90f);
        muzzleFlare.visible = true;
    }

    private int worldToCell(float x, float y) {
        // Clamps to the level grid: negative positions map to column or row 0, positions past the
        // edge to the last one.
        int cellX = Math.max(0, Math.min((int) (x / 16f), Dungeon.level.width() - 1));
        int cellY = Math.max(0, Math.min((int) (y / 16f), Dungeon.level.height() - 1));
        return BufferUtils2.cell(Dungeon.level, cellY, cellX);
    }

    @Override
    public void draw() {
        // Background with normal blending, then rails and flash additively on top; restoring
        // normal mode keeps later visuals from drawing additively.
        bgGroup.draw();
        Blending.setLightMode();
        fgGroup.draw();
        Blending.setNormalMode();
    }

    @Override
    public void update() {
        super.update();
        elapsed += Game.elapsed;
        // Once DURATION is reached the callback runs before the group is erased, and that frame
        // sets no uniforms.
        if (elapsed >= DURATION) {
            if (onComplete != null) onComplete.call();
            killAndErase();
            return;
        }

        float p = elapsed / DURATION;
        float arcMult;
        float alpha;

        // 阶段 1：0ms-54ms，激光源从 0.35 快速扩张到 1.1。
        if (p < 0.09f) {
            // t runs 0 to 1; alpha reaches 1 at t = 2/3, i.e. p = 0.06.
            float t = p / 0.09f;
            arcMult = 0.35f + 0.75f * t;
            alpha = Math.min(1f, 1.50f * t);
        }
        // 阶段 2：54ms-288ms，激光停留并轻微收缩。
        else if (p < 0.48f) {
            // t spans only 0 to 0.39 here; at p = 0.3, arcMult = 1.1 − 0.2 × 0.21 = 1.058.
            float t = p - 0.09f;
            arcMult = 1.1f - 0.2f * t;
            alpha = 1f;
        }
        // 阶段 3：288ms-600ms，激光源快速收缩并消散。
        else {
            // t runs 0 to 1; at p = 0.74, t = 0.5, giving arcMult 0.65 and alpha 0.75, and the
            // fade quickens toward the end.
            float t = (p - 0.48f) / 0.52f;
            arcMult = 1f - 0.7f * t;
            alpha = 1f - t * t;
        }

        laserQuad.updateUniforms(arcMult, p, alpha);
        updateForegroundElements(arcMult, p, alpha);
    }
}
