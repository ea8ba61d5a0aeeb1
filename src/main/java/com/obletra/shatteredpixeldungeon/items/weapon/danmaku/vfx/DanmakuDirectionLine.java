/*
 * Draws an aiming line from the hero to the cell where a shot from the next ready spell card would
 * stop, plus a four-spoke crosshair on that cell. update hides everything unless the hero is
 * alive, has stood on one cell for over 1s and holds a DanmakuPactBuff with a usable slot, and
 * then fades everything in over 0.25s. The target cell comes from the pact's fire angle, and the
 * Ballistica collision is cached until the origin or target changes or 0.25s pass. The line is
 * split into up to 16 halo and core segments whose alpha and thickness follow
 * getDamageMultiplierAtDistance at each segment's midpoint. The crosshair uses the multiplier at
 * the full distance and becomes tighter and brighter when a living character other than the hero
 * is on that cell.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.utils.PointF;

import Easing2.Interpolation;

/**
 * 弹幕线型弹道预览 - 用串联色块表示射击方向与拦截点
 */
public class DanmakuDirectionLine extends Group {

    /**
     * Pool size; update shows only the first activeSegs segments and hides the rest.
     */
    private static final int DASH_SEGMENTS = 16;         // 最多16段，按需显示
    private float totalTime = 0f;
    
    // Raycast Caching Vars
    private int cachedFrom = -1;
    private int cachedDest = -1;
    private int cachedCollision = -1;
    private float rayAge = 0f;

    // 当前材质颜色（只在变化时更新 texture，避免闪烁/内存抖动）
    private int curOuterColor = 0xFF607D8B;
    private int curInnerColor = 0xFFB0BEC5;

    /**
     * Reused for every segment start point; updateSegment copies its x and y at once, so nothing
     * keeps the object.
     */
    private final PointF tmpPoint = new PointF();

    /**
     * The last cell seen; a change, or sprite movement, restarts the standstill delay.
     */
    private int lastHeroPos = -1;

    private float standstillTimer = 0f;
    
    // 弹道线段（外层光晕 + 内芯）
    private final com.watabou.noosa.Image[] haloSegments = new com.watabou.noosa.Image[DASH_SEGMENTS];
    private final com.watabou.noosa.Image[] coreSegments = new com.watabou.noosa.Image[DASH_SEGMENTS];

    // 拦截十字瞄准线（上下左右四根）
    private final com.watabou.noosa.Image[] crossSpokesHalo = new com.watabou.noosa.Image[4];
    private final com.watabou.noosa.Image[] crossSpokesCore = new com.watabou.noosa.Image[4];

    public DanmakuDirectionLine() {
        // 预创建直线段
        for (int i = 0; i < DASH_SEGMENTS; i++) {
            // Solid-color images whose scale gives their length and thickness in pixels.
            haloSegments[i] = new com.watabou.noosa.Image(com.watabou.gltextures.TextureCache.createSolid(0xFF607D8B));
            haloSegments[i].visible = false;
            add(haloSegments[i]);

            coreSegments[i] = new com.watabou.noosa.Image(com.watabou.gltextures.TextureCache.createSolid(0xFFB0BEC5));
            coreSegments[i].visible = false;
            add(coreSegments[i]);
        }

        // 十字瞄准线（4根）
        for (int i = 0; i < 4; i++) {
            crossSpokesHalo[i] = new com.watabou.noosa.Image(com.watabou.gltextures.TextureCache.createSolid(0xFF607D8B));
            // updateSpoke is passed each spoke's midpoint, while line segments get origin (0, 0.5)
            // in updateSegment and extend from their start point.
            crossSpokesHalo[i].origin.set(0.5f, 0.5f);
            crossSpokesHalo[i].visible = false;
            add(crossSpokesHalo[i]);

            crossSpokesCore[i] = new com.watabou.noosa.Image(com.watabou.gltextures.TextureCache.createSolid(0xFFB0BEC5));
            crossSpokesCore[i].origin.set(0.5f, 0.5f);
            crossSpokesCore[i].visible = false;
            add(crossSpokesCore[i]);
        }
    }

    /**
     * 计算基于距离和契约Buff的相对伤害衰减乘数。
     * 线性衰减，点穴机制提升近距离，受信任机制提升远距离。
     * @param dist 当前检查位置的距离
     * @return 倍率，表示相对于0距离(1.0)的倍数
     */
    private float getDamageMultiplierAtDistance(DanmakuPactBuff pact, SpellCard card, float dist) {
        // With range 5, dist 3 gives progress 0.5 and a multiplier of 1 - 0.335 = 0.665, and decay
        // never goes below 0.33; a range of 1 or less, or any DMG_RANGE_CORRECTION tier, leaves
        // 1.0.
        int range = card.range();
        float baseMult = 1.0f;
        
        // 1. 线性衰减 (从 1.0 跌向 0.33)
        if (range > 1) {
            float progress = Math.max(0f, Math.min(1f, (dist - 1f) / (range - 1f)));
            if (pact.getAffixTier(DanmakuPactAffix.DMG_RANGE_CORRECTION) <= 0) {
                baseMult = Math.max(0.33f, 1.0f - (progress * 0.67f));
            }
        }
        
        // 2. 点穴机制 check (在2格及以内提供增益)
        int pblankLevel = pact.getAffixTier(DanmakuPactAffix.DMG_POINT_BLANK);
        // Point-blank applies only within 2 cells and only with a positive tier.
        if (dist <= 2.0f && pblankLevel > 0) {
            baseMult = Interpolation.scaleAffine(pblankLevel, 0.1f, 1.0f, baseMult);
        }
        
        // 3. 受信任机制 check (距离达到4格及以上时提供增益，越远越高)
        int trustLevel = pact.getAffixTier(DanmakuPactAffix.DMG_SNIPER);
        if (dist >= 4f && trustLevel > 0) {
            // The sniper factor grows 0.05 per cell beyond 3: 0.05 at 4 cells and 0.2 at 7 cells.
            float trustProgress = (dist - 3.0f) * 0.05f; // 每超1格多5%（乘以等级）
            baseMult = Interpolation.scaleAffine(trustProgress, trustLevel, 1.0f, baseMult);
        }
        
        return baseMult;
    }
    
    /**
     * Called on every early exit in update, so the previous frame's line never lingers.
     */
    private void hideAll() {
        for (int i = 0; i < DASH_SEGMENTS; i++) {
            haloSegments[i].visible = false;
            coreSegments[i].visible = false;
        }
        for (int i = 0; i < 4; i++) {
            crossSpokesHalo[i].visible = false;
            crossSpokesCore[i].visible = false;
        }
    }

    /**
     * The point passed as center is where the segment starts, centered across its thickness;
     * scale.x stretches it along angle.
     */
    private void updateSegment(com.watabou.noosa.Image img, PointF center, float angle, float length, float thick) {
        img.origin.set(0f, 0.5f);
        img.x = center.x;
        img.y = center.y;
        img.angle = angle;
        img.scale.x = length;
        img.scale.y = thick;
    }

    // 更新单根准心线（中心点 + halo/core）
    private void updateSpoke(int idx, float cx, float cy,
                             float angle,
                             float length, float haloThick, float coreThick,
                             int haloColor, int coreColor,
                             float alphaHalo, float alphaCore) {
        // halo
        com.watabou.noosa.Image halo = crossSpokesHalo[idx];
        // The texture is swapped only when it differs from the solid texture for the requested
        // color.
        if (halo.texture != com.watabou.gltextures.TextureCache.createSolid(haloColor)) {
            halo.texture(com.watabou.gltextures.TextureCache.createSolid(haloColor));
        }
        halo.x = cx;
        halo.y = cy;
        halo.angle = angle;
        // The halo is 1.2px longer than the core, so it shows past the core's ends.
        halo.scale.set(length + 1.2f, haloThick);
        halo.alpha(alphaHalo);
        halo.visible = true;

        // core
        com.watabou.noosa.Image core = crossSpokesCore[idx];
        if (core.texture != com.watabou.gltextures.TextureCache.createSolid(coreColor)) {
            core.texture(com.watabou.gltextures.TextureCache.createSolid(coreColor));
        }
        core.x = cx;
        core.y = cy;
        core.angle = angle;
        core.scale.set(length, coreThick);
        core.alpha(alphaCore);
        core.visible = true;
    }

    @Override
    public void update() {
        super.update();
        totalTime += Game.elapsed;

        Hero hero = Dungeon.hero;
        if (hero == null || !hero.isAlive() || hero.pos == -1) {
            // Clearing both values means the 1s delay restarts from scratch once the hero is valid
            // again.
            standstillTimer = 0f;
            lastHeroPos = -1;
            hideAll();
            return;
        }

        // lastHeroPos changes only here, so the first frame on a new cell always resets the timer
        // and returns.
        if (hero.sprite != null && (hero.sprite.isMoving || hero.pos != lastHeroPos)) {
            standstillTimer = 0f;
            lastHeroPos = hero.pos;
            hideAll();
            return;
        }

        // 必须站立超过 1 秒才开始渐显
        standstillTimer += Game.elapsed;
        // The line stays hidden until the hero has stood still for 1s.
        if (standstillTimer < 1.0f) {
            hideAll();
            return;
        }

        // 随后 0.25 秒渐入
        float fadeIn = Math.min(1.0f, (standstillTimer - 1.0f) / 0.25f);

        DanmakuPactBuff pact = hero.buff(DanmakuPactBuff.class);
        if (pact == null) {
            hideAll();
            return;
        }

        // -1 means no slot can fire, so nothing is drawn.
        int fireIdx = pact.findNextIndependentSlot(pact.preparedIndex);
        if (fireIdx == -1) {
            hideAll();
            return;
        }

        SpellCard card = pact.slots[fireIdx];
        if (card == null) {
            hideAll();
            return;
        }

        int range = card.range();

        // 沿当前开火角度取目标格
        int dest = pact.getTargetCellAlongFireAngle(range);
        
        // rayAge keeps growing between recomputes, and the cache is refreshed at least every 0.25s
        // even when the hero and target have not moved.
        rayAge += Game.elapsed;
        // 位置或目标变化、或缓存超过 0.25 秒时重算弹道
        if (cachedFrom != hero.pos || cachedDest != dest || rayAge > 0.25f) {
            cachedFrom = hero.pos;
            cachedDest = dest;
            rayAge = 0f;
            cachedCollision = new com.obletra.shatteredpixeldungeon.mechanics.Ballistica(
                cachedFrom, cachedDest, com.obletra.shatteredpixeldungeon.mechanics.Ballistica.PROJECTILE).collisionPos;
        }
        
        int collision = cachedCollision;
        // Clamped to at least 1 cell so the damage samples below never measure from zero distance.
        float centerDist = Math.max(1, Dungeon.level.distance(hero.pos, collision));

        PointF heroCenter = DungeonTilemap.tileCenterToWorld(hero.pos);
        PointF interceptCenter = DungeonTilemap.tileCenterToWorld(collision);

        float dx = interceptCenter.x - heroCenter.x;
        float dy = interceptCenter.y - heroCenter.y;
        float totalLen = (float)Math.sqrt(dy * dy + dx * dx);
        // Angle in degrees, as Image.angle expects, measured from +x toward +y.
        float baseAngle = (float)(Math.atan2(dy, dx) * 180.0 / Math.PI);

        // 目标检测
        Char targetAtCenter = Actor.findChar(collision);
        // Tightens and brightens the crosshair and speeds up the pulse.
        boolean critState = targetAtCenter != null && targetAtCenter != Dungeon.hero && targetAtCenter.isAlive();

        // 材质：仅在属性变化时更新，避免每帧 GPU 资源开销
        int outline = 0xFF607D8B, core = 0xFFB0BEC5;
        // An element sets both outline and core to its single color; otherwise the grey defaults
        // stay.
        if (card.element != null) {
            outline = card.element.color;
            core = card.element.color;
        }
        boolean colorsChanged = (outline != curOuterColor) || (core != curInnerColor);
        curOuterColor = outline;
        curInnerColor = core;
        // Replaces every segment texture in one pass, only on frames where the colors changed.
        if (colorsChanged) {
            for (int i = 0; i < DASH_SEGMENTS; i++) {
                haloSegments[i].texture(com.watabou.gltextures.TextureCache.createSolid(outline));
                coreSegments[i].texture(com.watabou.gltextures.TextureCache.createSolid(core));
            }
        }

        // 瞄准提示脉冲，指向目标时更快
        float globalPulse = (float) Math.sin(totalTime * (critState ? 4.5f : 2.5f));

        float visibilityMult = fadeIn;
        float baseAlpha = Interpolation.scaleAffine(globalPulse, 0.10f, 0.15f, visibilityMult);
        // The core alpha moves between 0.16 and 0.40, times fadeIn.
        float baseCoreAlpha = (0.28f + globalPulse * 0.12f) * visibilityMult;

        // One segment per 10px, clamped to 1..16: 55px gives 5 segments of 11px, and 300px gives
        // 16 segments of 18.75px.
        int activeSegs = Math.max(1, Math.min(DASH_SEGMENTS, (int)(totalLen / 10f))); // 每10像素一个色块
        float drawLen = totalLen / activeSegs;

        for (int i = 0; i < DASH_SEGMENTS; i++) {
            if (i < activeSegs) {
                float progress = (float)i / (float)activeSegs;
                // Sample damage at the segment midpoint instead of its endpoint
                float midProgress = ((i + 1) / (float)activeSegs + progress) * 0.5f;
                float midDist = midProgress * centerDist;
                float multAtProgress = getDamageMultiplierAtDistance(pact, card, midDist);

                PointF pCenter = tmpPoint.set(heroCenter.x + dx * progress, heroCenter.y + dy * progress);

                // Taper the opacity
                float pAlphaHalo = Math.min(0.65f, baseAlpha * multAtProgress);
                float pAlphaCore = Math.min(0.85f, baseCoreAlpha * multAtProgress);
                
                // Thickness also responds slightly to damage mult for readability
                updateSegment(haloSegments[i], pCenter, baseAngle, drawLen, (critState ? 1.6f : 1.2f) * Math.min(1.4f, multAtProgress));
                haloSegments[i].alpha(pAlphaHalo);
                haloSegments[i].visible = true;

                updateSegment(coreSegments[i], pCenter, baseAngle, drawLen, 0.6f * Math.min(1.3f, multAtProgress));
                coreSegments[i].alpha(pAlphaCore);
                coreSegments[i].visible = true;
            } else {
                haloSegments[i].visible = false;
                coreSegments[i].visible = false;
            }
        }

        // —— 十字瞄准线 ——
        float cx = interceptCenter.x;
        float cy = interceptCenter.y;
        
        // The crosshair reflects the damage multiplier at the collision cell itself.
        float mult = getDamageMultiplierAtDistance(pact, card, centerDist);
        
        // 准心随脉冲缩放
        float pulse = 1f + globalPulse * 0.12f;
        
        // A target on the cell gives a smaller gap, longer spokes and a thicker halo.
        float spokeGap = (critState ? 2.0f : 2.6f) * pulse;
        float spokeLen = (critState ? 4.2f : 3.4f) * pulse * Math.min(1.2f, mult);
        float spokeHalo = (critState ? 1.8f : 1.4f);
        
        // Opacity relies on fadeIn to disappear when character is moving
        float spokeAlphaHalo = Math.min(0.65f, baseAlpha * mult);
        // The core alpha is boosted 1.3× on a target but never exceeds 0.90.
        float spokeAlphaCore = Math.min(0.90f, baseCoreAlpha * mult * (critState ? 1.3f : 1f));
        
        float len = spokeLen;
        // 上
        updateSpoke(0, cx, cy - spokeGap - len/2, 90f, len, spokeHalo, 0.8f, outline, core, spokeAlphaHalo, spokeAlphaCore);
        // 下
        updateSpoke(1, cx, cy + spokeGap + len/2, 90f, len, spokeHalo, 0.8f, outline, core, spokeAlphaHalo, spokeAlphaCore);
        // 左
        updateSpoke(2, cx - spokeGap - len/2, cy, 0f, len, spokeHalo, 0.8f, outline, core, spokeAlphaHalo, spokeAlphaCore);
        // 右
        updateSpoke(3, cx + spokeGap + len/2, cy, 0f, len, spokeHalo, 0.8f, outline, core, spokeAlphaHalo, spokeAlphaCore);
    }
}
