/*
 * Draws a charge-up aiming display for a laser weapon and then resolves the shot. The constructor
 * builds every line, tick and dot as a hidden, stretched solid image, and initTrajectory fixes the
 * aim angle and range from the hero toward targetCell. Each update first animates the display by
 * progress over CONVERGE_DURATION, with camera shake. It then holds a locked, pulsing state until
 * outside code calls fireNow. fireNow hides the display, adds a beam, damages the characters in a
 * cone, heals or shields the hero, spends the hero's turn and removes the effect; cancelAndErase
 * or the hero's death removes it without firing.
 */
package com.obletra.shatteredpixeldungeon.effects;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.traits.DeftBowstringTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ActiveLaser;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.ConeAOE;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;

import java.util.ArrayList;

import Easing2.Interpolation;

/**
 * 主动激光射线蓄力读条特效。
 * 瞄准锁定为视觉引导，真实命中在放电时由 {@link #fireNow()} 判定。
 */
@SuppressWarnings("PointlessArithmeticExpression")
public class ActiveLaserChargeEffect extends Group {

    /**
     * Seconds the display takes to reach its locked state; update divides elapsed by it, so 0.4 s
     * elapsed gives progress 0.5 and 0.8 s or more gives 1.
     */
    private static final float CONVERGE_DURATION = 0.8f;

    /**
     * Half-angle in degrees between the center line and each main rail; updateTacticalGrid blends
     * the two values by eased progress and holds the end value once locked.
     */
    private static final float SPREAD_START_DEG     = 9.5f;
    private static final float SPREAD_END_DEG       = 22.5f;
    /**
     * RAIL_SEGMENTS + 1 = 5 azimuth angles span the two rails; each arc also places one cross tick
     * at each of those angles.
     */
    private static final int   RAIL_SEGMENTS        = 4;
    private static final float RAIL_OFFSET_PX       = 2.8f;
    /**
     * Each range arc samples RANGE_ARC_SEGMENTS + 1 = 5 angles and joins neighbours, giving 4
     * straight pieces per arc; CENTER_DOT_COUNT is the most dots the center line can show.
     */
    private static final int   RANGE_ARC_SEGMENTS   = 4;
    private static final int   CENTER_DOT_COUNT     = 14;

    /**
     * RGB values for Image.color in the normal palette; updateTacticalGrid substitutes other
     * values when the laser is in night mode.
     */
    private static final int COLOR_MAIN_GLOW   = 0x00E5FF;
    private static final int COLOR_SUB_LINE    = 0x4FC3F7;
    private static final int COLOR_CORE_YELLOW = 0xFFD600;
    private static final int COLOR_STATUS_GOLD = 0xFFFFF0;

    public ActiveLaser.ActiveLaserChargedBuff buff;

    /**
     * Fixed at construction; onComplete is invoked from fireNow after the hero's turn has been
     * spent.
     */
    private final Hero hero;
    private final ActiveLaser laser;
    private final int targetCell;
    private final com.watabou.utils.Callback onComplete;

    private final Image leftMainRail;
    private final Image rightMainRail;
    private final Image leftVernierRail;
    private final Image rightVernierRail;
    private final Image[] leftVernierTicks  = new Image[2];
    private final Image[] rightVernierTicks = new Image[2];
    /**
     * Slots 0 and RAIL_SEGMENTS coincide with the main rails and slot RAIL_SEGMENTS / 2 with the
     * center line, so only the slots in between are ever shown.
     */
    private final Image[] azimuthLines      = new Image[RAIL_SEGMENTS + 1];

    /**
     * Three arcs of RANGE_ARC_SEGMENTS pieces each. rangeCrossTicks holds one tick per arc per
     * azimuth angle, 3 × 5 = 15, which rangeTickIndex fills exactly.
     */
    private final Image[][] rangeArcSegments = new Image[3][RANGE_ARC_SEGMENTS];
    private final Image[] rangeCrossTicks    = new Image[3 * (RANGE_ARC_SEGMENTS + 1)];

    private final Image   centerLeftGuide;
    private final Image   centerRightGuide;
    private final Image   centerCoreLine;
    private final Image[] centerDots = new Image[CENTER_DOT_COUNT];

    private final Image[] crosshairCardinal = new Image[4];
    private final Image[] crosshairDiagonal = new Image[4];
    private final Image   targetCenterDot;
    private final Image   leftBracket;
    private final Image   rightBracket;

    /**
     * The images are created hidden, so nothing appears until the first update positions them.
     */
    public ActiveLaserChargeEffect(Hero hero, ActiveLaser laser, int targetCell,
                                   com.watabou.utils.Callback onComplete) {
        super();
        this.hero        = hero;
        this.laser       = laser;
        this.targetCell  = targetCell;
        this.onComplete  = onComplete;

        leftMainRail       = createSolidImage();
        rightMainRail      = createSolidImage();
        leftVernierRail    = createSolidImage();
        rightVernierRail   = createSolidImage();
        add(leftMainRail);
        add(rightMainRail);
        add(leftVernierRail);
        add(rightVernierRail);

        for (int i = 0; i < leftVernierTicks.length; i++) {
            leftVernierTicks[i]  = createSolidImage();
            rightVernierTicks[i] = createSolidImage();
            add(leftVernierTicks[i]);
            add(rightVernierTicks[i]);
        }

        for (int i = 0; i < azimuthLines.length; i++) {
            azimuthLines[i] = createSolidImage();
            add(azimuthLines[i]);
        }

        for (int arc = 0; arc < 3; arc++) {
            for (int seg = 0; seg < RANGE_ARC_SEGMENTS; seg++) {
                rangeArcSegments[arc][seg] = createSolidImage();
                add(rangeArcSegments[arc][seg]);
            }
        }

        for (int i = 0; i < rangeCrossTicks.length; i++) {
            rangeCrossTicks[i] = createSolidImage();
            add(rangeCrossTicks[i]);
        }

        centerLeftGuide  = createSolidImage();
        centerRightGuide = createSolidImage();
        centerCoreLine   = createSolidImage();
        add(centerLeftGuide);
        add(centerRightGuide);
        add(centerCoreLine);

        for (int i = 0; i < centerDots.length; i++) {
            centerDots[i] = createSolidImage();
            add(centerDots[i]);
        }

        for (int i = 0; i < 4; i++) {
            crosshairCardinal[i] = createSolidImage();
            add(crosshairCardinal[i]);

            crosshairDiagonal[i] = createSolidImage();
            add(crosshairDiagonal[i]);
        }

        targetCenterDot = createSolidImage();
        add(targetCenterDot);

        leftBracket  = createSolidImage();
        rightBracket = createSolidImage();
        add(leftBracket);
        add(rightBracket);

        // Runs last because it reads the hero and targetCell fields assigned above.
        initTrajectory();
    }

    /**
     * Applied every frame during convergence, with no shake up to progress 0.4. For example,
     * progress 0.5 gives intensity 0.6, and progress 0.9 gives 0.9 × 2.8 = 2.52.
     */
    private void applyCameraShakes(float progress) {
        if (progress > 0.4f && progress < 0.7f) {
            com.watabou.noosa.Camera.main.shake(progress * 1.2f, 0.05f);
        } else if (progress >= 0.7f) {
            com.watabou.noosa.Camera.main.shake(progress * 2.8f, 0.05f);
        }
    }

    /**
     * The white solid texture is tinted later through color() and stretched through scale, so one
     * factory serves lines, dots and spokes.
     */
    private Image createSolidImage() {
        Image img = new Image(com.watabou.gltextures.TextureCache.createSolid(0xFFFFFFFF));
        img.visible = false;
        return img;
    }

    /**
     * Length in pixels of a ray from start at angleRad, cut short where a Ballistica between the
     * ray's start and end cells reaches collisionPos. Returns maxDistPx unchanged when no level is
     * loaded.
     */
    private float getRayDistance(PointF start, float angleRad, float maxDistPx) {
        if (Dungeon.level == null) return maxDistPx;

        float endX = start.x + maxDistPx * (float) Math.cos(angleRad);
        float endY = start.y + maxDistPx * (float) Math.sin(angleRad);

        // worldToCell clamps to the map, so a ray end projected off the map becomes the nearest
        // edge cell.
        int startCell = worldToCell(start.x, start.y);
        int endCell   = worldToCell(endX, endY);

        Ballistica check = new Ballistica(startCell, endCell, Ballistica.STOP_SOLID);
        PointF stopPoint = DungeonTilemap.tileCenterToWorld(check.collisionPos);

        // Capping keeps the result within maxDistPx even when the collision tile's center lies
        // past the projected end point.
        return Math.min(PointF.distance(start, stopPoint), maxDistPx);
    }

    /**
     * Used only by fireNow, so that once the beam is added none of the aiming images remain; it
     * covers every image the constructor created.
     */
    private void hideAimingElements() {
        leftMainRail.visible    = false;
        rightMainRail.visible   = false;
        leftVernierRail.visible = false;
        rightVernierRail.visible = false;
        for (Image i : leftVernierTicks)  i.visible = false;
        for (Image i : rightVernierTicks) i.visible = false;
        for (Image i : azimuthLines)      i.visible = false;
        for (Image[] arc : rangeArcSegments) for (Image seg : arc) seg.visible = false;
        for (Image tick : rangeCrossTicks)   tick.visible = false;
        centerLeftGuide.visible  = false;
        centerRightGuide.visible = false;
        centerCoreLine.visible   = false;
        for (Image dot : centerDots) dot.visible = false;
        for (Image line : crosshairCardinal) line.visible = false;
        for (Image line : crosshairDiagonal) line.visible = false;
        targetCenterDot.visible  = false;
        leftBracket.visible      = false;
        rightBracket.visible     = false;
    }

    /**
     * Computes the fixed aim from the hero's cell toward targetCell, then plays the charge
     * animation and sounds and picks a quick-slot target.
     */
    private void initTrajectory() {
        startPoint = hero.sprite.center();
        Ballistica centerBallistica = new Ballistica(hero.pos, targetCell, Ballistica.STOP_SOLID);
        int centerCollision = centerBallistica.collisionPos;
        // The center line ends at the collision cell, not at targetCell, so aiming past a wall
        // stops the display at the wall.
        centerPoint = DungeonTilemap.raisedTileCenterToWorld(centerCollision);

        centerAngle = (float) Math.atan2(centerPoint.y - startPoint.y,
                centerPoint.x - startPoint.x);

        float dist = PointF.distance(startPoint, centerPoint);
        // Range is capped at 120 px, which is 7.5 cells at the 16 px cell size worldToCell uses; a
        // 200 px aim gives range 120.
        range = Math.min(dist, 120f);

        hero.sprite.zap(centerCollision);
        com.watabou.noosa.audio.Sample.INSTANCE.play("fpd/mp3/guns/laser_weapon_charge.mp3");
        com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/chargeup.mp3", 1f, 1.25f);

        // The search runs from path index 1 up to index min(dist, 8). The first character found
        // that is not the hero becomes the quick-slot target, and the loop stops there.
        int searchRange = Math.min(centerBallistica.dist, 8);
        for (int cell : centerBallistica.subPath(1, searchRange)) {
            Char ch = Actor.findChar(cell);
            if (ch != null && ch != hero) {
                QuickSlotButton.target(ch);
                break;
            }
        }
    }

    /**
     * Assigned only by initTrajectory, so the aim direction and length stay fixed while startPoint
     * follows the sprite.
     */
    private PointF centerPoint;
    private float range;
    private float centerAngle;

    /**
     * elapsed counts time since creation. lockedElapsed counts only time after convergence and
     * drives the locked pulse, and the two are summed for the dot wave.
     */
    private float elapsed = 0f;
    private float lockedElapsed = 0f;
    private boolean isConverged = false;
    /**
     * startPoint has no initializer, so the value initTrajectory writes during construction is not
     * overwritten; the initialized fields here are set before the constructor body runs.
     */
    private PointF startPoint;
    /**
     * fired and cancelled make fireNow resolve at most once and never after cancelAndErase.
     */
    private boolean fired = false;
    private boolean cancelled = false;

    /**
     * Called exactly once, on the frame progress first reaches 1.
     */
    private void onConvergenceComplete() {
        com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/click.mp3", 1f, 1.45f);
        com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/beacon.mp3", 0.7f, 1.4f);
        com.watabou.noosa.Camera.main.shake(1.5f, 0.15f);
    }

    /**
     * Stretches img from start to end. Origin (0, 0.5) pivots it at its left-middle, scale.x
     * becomes the length and scale.y the thickness. Lines shorter than 0.1 px are hidden instead,
     * since their angle would be meaningless.
     */
    private void setLine(Image img, PointF start, PointF end,
                         float thickness, int color, float alpha) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.1f) {
            img.visible = false;
            return;
        }
        img.origin.set(0f, 0.5f);
        img.x = start.x;
        img.y = start.y;
        img.angle = (float) (Math.atan2(dy, dx) * 180.0 / Math.PI);
        img.scale.x = len;
        img.scale.y = thickness;
        img.color(color);
        img.alpha(alpha);
        img.visible = true;
    }

    /**
     * Centers a size × size square on (x, y) with no rotation.
     */
    private void setPoint(Image img, float x, float y, float size, int color, float alpha) {
        img.origin.set(0.5f, 0.5f);
        img.x = x;
        img.y = y;
        img.angle = 0f;
        img.scale.set(size, size);
        img.color(color);
        img.alpha(alpha);
        img.visible = true;
    }

    /**
     * Centers a widthPx × heightPx rectangle on the point and rotates it by angleDeg about its
     * middle.
     */
    private void setSpoke(Image img, float centerX, float centerY, float angleDeg,
                          float widthPx, float heightPx, int color, float alpha) {
        img.origin.set(0.5f, 0.5f);
        img.x = centerX;
        img.y = centerY;
        img.angle = angleDeg;
        img.scale.set(widthPx, heightPx);
        img.color(color);
        img.alpha(alpha);
        img.visible = true;
    }

    /**
     * Lays out every aiming image for one frame. Unlocked, shapes and alphas follow progress.
     * Locked, they use their end values plus a sine pulse. All rays are clipped against walls
     * through getRayDistance.
     */
    private void updateTacticalGrid(float progress, boolean locked) {
        // Ease-out curve: progress 0.5 gives 1 − 0.25 = 0.75, so most of the motion happens early.
        float eased = 1f - (1f - progress) * (1f - progress);
        float spreadDeg = locked
                ? SPREAD_END_DEG
                : Interpolation.diffMulAdd(1f, eased, SPREAD_START_DEG, SPREAD_END_DEG);
        float spreadRad = (float) Math.toRadians(spreadDeg);
        // Pulses between −1 and 1 while locked and is 0 during convergence.
        float fire = locked ? (float) Math.sin(lockedElapsed * 7.5f) : 0f;
        boolean nightMode = laser != null && laser.isNightMode;

        int mainGlow = nightMode ? 0x80D8FF : COLOR_MAIN_GLOW;
        int subLine = nightMode ? 0x7C4DFF : COLOR_SUB_LINE;
        int coreYellow = nightMode ? 0xFFFFFF : COLOR_CORE_YELLOW;
        int statusGold = nightMode ? 0xE0F7FA : COLOR_STATUS_GOLD;

        // Unlocked, alpha runs from 0.35 at progress 0 to 0.80 at 1. Locked, it oscillates between
        // 0.73 and 0.97.
        float solidAlpha = locked ? 0.85f + 0.12f * fire : 0.35f + 0.45f * progress;
        float subLineAlpha = solidAlpha * 0.55f;

        float leftAngle = centerAngle - spreadRad;
        float rightAngle = centerAngle + spreadRad;
        // Each main rail is clipped separately, so a wall on one side shortens only that rail.
        float leftDist = getRayDistance(startPoint, leftAngle, range);
        float rightDist = getRayDistance(startPoint, rightAngle, range);

        PointF leftEnd = new PointF(
                startPoint.x + leftDist * (float) Math.cos(leftAngle),
                startPoint.y + leftDist * (float) Math.sin(leftAngle));
        PointF rightEnd = new PointF(
                startPoint.x + rightDist * (float) Math.cos(rightAngle),
                startPoint.y + rightDist * (float) Math.sin(rightAngle));

        setLine(leftMainRail, startPoint, leftEnd, 0.85f, mainGlow, solidAlpha);
        setLine(rightMainRail, startPoint, rightEnd, 0.85f, mainGlow, solidAlpha);

        // The left offset is the rail direction turned +90° and the right offset is turned −90°,
        // so the two thin rails sit 2.8 px to opposite sides of their main rails.
        float leftPerpX = -RAIL_OFFSET_PX * (float) Math.sin(leftAngle);
        float leftPerpY = RAIL_OFFSET_PX * (float) Math.cos(leftAngle);
        PointF leftVernierStart = new PointF(startPoint.x + leftPerpX, startPoint.y + leftPerpY);
        PointF leftVernierEnd = new PointF(leftEnd.x + leftPerpX, leftEnd.y + leftPerpY);
        setLine(leftVernierRail, leftVernierStart, leftVernierEnd, 0.5f, subLine, subLineAlpha);

        float rightPerpX = RAIL_OFFSET_PX * (float) Math.sin(rightAngle);
        float rightPerpY = -RAIL_OFFSET_PX * (float) Math.cos(rightAngle);
        PointF rightVernierStart = new PointF(startPoint.x + rightPerpX, startPoint.y + rightPerpY);
        PointF rightVernierEnd = new PointF(rightEnd.x + rightPerpX, rightEnd.y + rightPerpY);
        setLine(rightVernierRail, rightVernierStart, rightVernierEnd, 0.5f, subLine, subLineAlpha);

        // Tick positions along each rail come from diffMulAdd with the ratios 0.4 and 0.75. Each
        // tick reaches 1.5 × 2.8 = 4.2 px along the rail's offset direction.
        float[] tickRatios = {0.4f, 0.75f};
        for (int i = 0; i < tickRatios.length; i++) {
            float ratio = tickRatios[i];
            PointF leftTickStart = new PointF(
                    Interpolation.diffMulAdd(leftEnd.x, startPoint.x, ratio, startPoint.x),
                    Interpolation.diffMulAdd(leftEnd.y, startPoint.y, ratio, startPoint.y));
            PointF leftTickEnd = new PointF(
                    leftTickStart.x + leftPerpX * 1.5f,
                    leftTickStart.y + leftPerpY * 1.5f);
            setLine(leftVernierTicks[i], leftTickStart, leftTickEnd, 0.65f, mainGlow, solidAlpha);

            PointF rightTickStart = new PointF(
                    Interpolation.diffMulAdd(rightEnd.x, startPoint.x, ratio, startPoint.x),
                    Interpolation.diffMulAdd(rightEnd.y, startPoint.y, ratio, startPoint.y));
            PointF rightTickEnd = new PointF(
                    rightTickStart.x + rightPerpX * 1.5f,
                    rightTickStart.y + rightPerpY * 1.5f);
            setLine(rightVernierTicks[i], rightTickStart, rightTickEnd, 0.65f, mainGlow, solidAlpha);
        }

        // Angles are stored so the arc loop below can put its cross ticks on the same rays.
        float[] azimuthAngles = new float[RAIL_SEGMENTS + 1];
        for (int i = 0; i <= RAIL_SEGMENTS; i++) {
            float alpha = i / (float) RAIL_SEGMENTS;
            float angle = Interpolation.diffMulAdd(rightAngle, leftAngle, alpha, leftAngle);
            azimuthAngles[i] = angle;

            float dist = getRayDistance(startPoint, angle, range);
            PointF end = new PointF(
                    startPoint.x + dist * (float) Math.cos(angle),
                    startPoint.y + dist * (float) Math.sin(angle));

            // Only the slots strictly between the rails and off the center are drawn; with
            // RAIL_SEGMENTS 4 that is slots 1 and 3.
            if (i != 0 && i != RAIL_SEGMENTS) {
                if (i == RAIL_SEGMENTS / 2) {
                    azimuthLines[i].visible = false;
                } else {
                    setLine(azimuthLines[i], startPoint, end, 0.45f, subLine, subLineAlpha * 0.75f);
                }
            } else {
                azimuthLines[i].visible = false;
            }
        }

        float[] arcRatios = {0.35f, 0.68f, 1.0f};
        int rangeTickIndex = 0;
        for (int arc = 0; arc < arcRatios.length; arc++) {
            // Radius grows with eased progress until locked. With range 120, ratio 0.68 and eased
            // 0.75, the radius is 120 × 0.68 × 0.875 = 71.4 px.
            float arcRadius = range * arcRatios[arc] * (locked ? 1.0f : 0.5f + eased * 0.5f);
            float arcAlpha = Interpolation.falloff(arc, 0.15f, 0.80f, subLineAlpha);

            PointF prevPoint = null;
            for (int i = 0; i <= RANGE_ARC_SEGMENTS; i++) {
                float alpha = i / (float) RANGE_ARC_SEGMENTS;
                float angle = Interpolation.diffMulAdd(rightAngle, leftAngle, alpha, leftAngle);
                // The radius is capped by the wall distance on each ray, so arcs bend inward where
                // walls are close.
                float clippedDist = Math.min(getRayDistance(startPoint, angle, range), arcRadius);
                PointF point = new PointF(
                        startPoint.x + clippedDist * (float) Math.cos(angle),
                        startPoint.y + clippedDist * (float) Math.sin(angle));

                // Piece i − 1 joins sample i − 1 to sample i, so samples 0 to 4 fill pieces 0 to
                // 3.
                if (prevPoint != null && i - 1 < RANGE_ARC_SEGMENTS) {
                    setLine(rangeArcSegments[arc][i - 1], prevPoint, point, 0.55f, mainGlow, arcAlpha);
                }
                prevPoint = point;
            }

            for (int i = 0; i <= RAIL_SEGMENTS; i++) {
                float angle = azimuthAngles[i];
                float clippedDist = Math.min(getRayDistance(startPoint, angle, range), arcRadius);
                PointF point = new PointF(
                        startPoint.x + clippedDist * (float) Math.cos(angle),
                        startPoint.y + clippedDist * (float) Math.sin(angle));
                // Rotating by angle + 90° lays each 2.4 × 0.6 tick across its ray rather than
                // along it.
                setSpoke(rangeCrossTicks[rangeTickIndex],
                        point.x, point.y,
                        (float) Math.toDegrees(angle + Math.PI / 2f),
                        2.4f, 0.6f,
                        mainGlow, arcAlpha * 1.2f);
                rangeTickIndex++;
            }
        }

        // centerCross is where the crosshair, brackets and dots end: along the fixed aim, clipped
        // at walls and capped at range.
        float centerDist = getRayDistance(startPoint, centerAngle, range);
        PointF centerCross = new PointF(
                startPoint.x + centerDist * (float) Math.cos(centerAngle),
                startPoint.y + centerDist * (float) Math.sin(centerAngle));

        // guides run 1px to either side of the center line
        PointF guideLeftStart = new PointF(
                startPoint.x - 1.0f * (float) Math.sin(centerAngle),
                startPoint.y + 1.0f * (float) Math.cos(centerAngle));
        PointF guideLeftEnd = new PointF(
                centerCross.x - 1.0f * (float) Math.sin(centerAngle),
                centerCross.y + 1.0f * (float) Math.cos(centerAngle));
        setLine(centerLeftGuide, guideLeftStart, guideLeftEnd,
                0.45f, subLine, subLineAlpha * 0.8f);

        PointF guideRightStart = new PointF(
                startPoint.x + 1.0f * (float) Math.sin(centerAngle),
                startPoint.y - 1.0f * (float) Math.cos(centerAngle));
        PointF guideRightEnd = new PointF(
                centerCross.x + 1.0f * (float) Math.sin(centerAngle),
                centerCross.y - 1.0f * (float) Math.cos(centerAngle));
        setLine(centerRightGuide, guideRightStart, guideRightEnd,
                0.45f, subLine, subLineAlpha * 0.8f);

        setLine(centerCoreLine, startPoint, centerCross, 0.75f, mainGlow, solidAlpha * 0.85f);

        // About one dot per 10 px, clamped to 3..CENTER_DOT_COUNT. At 64 px, 6 dots sit at
        // fractions 1/7 to 6/7 of the line, and the rest are hidden.
        int visibleDots = Math.max(3, Math.min(CENTER_DOT_COUNT,
                (int) (centerDist / 10f)));
        for (int i = 0; i < CENTER_DOT_COUNT; i++) {
            if (i >= visibleDots) {
                centerDots[i].visible = false;
                continue;
            }
            float dotProgress = (i + 1f) / (visibleDots + 1f);
            PointF dotPoint = new PointF(
                    Interpolation.diffMulAdd(centerCross.x, startPoint.x, dotProgress, startPoint.x),
                    Interpolation.diffMulAdd(centerCross.y, startPoint.y, dotProgress, startPoint.y));
            // Each dot's phase lags by 0.65 rad, so the brightness travels along the line.
            // Negative values are clipped, keeping dot alpha between 0.65 and 1.0 of solidAlpha.
            float pulse = (float) Math.sin((elapsed + lockedElapsed) * 13f - i * 0.65f);
            float dotAlpha = solidAlpha * (0.65f + 0.35f * Math.max(0f, pulse));
            setPoint(centerDots[i], dotPoint.x, dotPoint.y, 1.25f, statusGold, dotAlpha);
        }

        float crossX = centerCross.x;
        float crossY = centerCross.y;

        // Unlocked, alpha runs from 0.50 up to 0.95. Locked, it pulses between 0.80 and 1.00.
        float crosshairAlpha = locked ? 0.90f + 0.10f * fire : 0.50f + 0.45f * progress;
        float crosshairGap = 2.4f;
        float crosshairArm = 1.6f;

        // Four arms centered gap + arm = 4.0 px above, below, left and right of the cross point.
        // The vertical pair is rotated 90° so its 3.2 px length runs vertically.
        setSpoke(crosshairCardinal[0], crossX, crossY - crosshairGap - crosshairArm, 90f, 3.2f, 0.70f, coreYellow, crosshairAlpha);
        setSpoke(crosshairCardinal[1], crossX, crossY + crosshairGap + crosshairArm, 90f, 3.2f, 0.70f, coreYellow, crosshairAlpha);
        setSpoke(crosshairCardinal[2], crossX - crosshairGap - crosshairArm, crossY, 0f, 3.2f, 0.70f, coreYellow, crosshairAlpha);
        setSpoke(crosshairCardinal[3], crossX + crosshairGap + crosshairArm, crossY, 0f, 3.2f, 0.70f, coreYellow, crosshairAlpha);

        // The diagonal spokes sit 3.6 px out at 45°, 135°, 225° and 315°, each turned to point
        // along its own angle.
        for (int i = 0; i < 4; i++) {
            float angle = 45f + i * 90f;
            float rad = (float) Math.toRadians(angle);
            float dist = 3.6f;
            float cx = crossX + dist * (float) Math.cos(rad);
            float cy = crossY + dist * (float) Math.sin(rad);
            setSpoke(crosshairDiagonal[i], cx, cy, angle, 1.6f, 0.50f, subLine, crosshairAlpha * 0.75f);
        }

        setPoint(targetCenterDot, crossX, crossY, 1.35f, coreYellow, crosshairAlpha);

        // Locked, the offset breathes between 5.0 and 6.0 px. Before that, diffMulAdd blends 14.0
        // and 5.5 by eased progress.
        float bracketOffset = locked
                ? 5.5f + 0.5f * fire
                : Interpolation.diffMulAdd(1f, eased, 14.0f, 5.5f);
        // The brackets lie perpendicular to the aim on both sides of the cross point, mirroring
        // the guide-line offsets.
        PointF leftBracketPoint = new PointF(
                centerCross.x - bracketOffset * (float) Math.sin(centerAngle),
                centerCross.y + bracketOffset * (float) Math.cos(centerAngle));
        PointF rightBracketPoint = new PointF(
                centerCross.x + bracketOffset * (float) Math.sin(centerAngle),
                centerCross.y - bracketOffset * (float) Math.cos(centerAngle));

        setSpoke(leftBracket, leftBracketPoint.x, leftBracketPoint.y,
                (float) Math.toDegrees(centerAngle + Math.PI / 2f), 4.2f, 0.95f, mainGlow, crosshairAlpha);
        setSpoke(rightBracket, rightBracketPoint.x, rightBracketPoint.y,
                (float) Math.toDegrees(centerAngle - Math.PI / 2f), 4.2f, 0.95f, mainGlow, crosshairAlpha);
    }

    /**
     * Divides by the 16 px cell size and clamps both axes to the level bounds. A negative
     * coordinate truncates toward zero and then clamps to 0.
     */
    private int worldToCell(float worldX, float worldY) {
        int x = Math.max(0, Math.min((int) (worldX / 16f), Dungeon.level.width() - 1));
        int y = Math.max(0, Math.min((int) (worldY / 16f), Dungeon.level.height() - 1));
        // BufferUtils2.toCell takes the row y before the column x.
        return BufferUtils2.toCell(Dungeon.level, y, x);
    }

    /**
     * Setting cancelled first means a later fireNow returns at once and any further update kills
     * the effect.
     */
    public void cancelAndErase() {
        cancelled = true;
        killAndErase();
    }

    /**
     * Additive light blending is active only while this group's images draw, and normal mode is
     * restored so later drawing is unaffected.
     */
    @Override
    public void draw() {
        Blending.setLightMode();
        super.draw();
        Blending.setNormalMode();
    }

    /**
     * Resolves the shot. It adds the beam, damages the targets, applies the after-effects and ends
     * the hero's turn, then removes the effect.
     */
    public void fireNow() {
        if (fired || cancelled) return;
        fired = true;
        hideAimingElements();

        boolean nightFire = laser != null && laser.isNightMode;

        // The beam is added beside this effect in the same parent; if the effect is not attached,
        // no beam is drawn but damage still applies.
        if (parent != null) {
            parent.add(new CelestialLaserBeam(startPoint, centerAngle, range,
                    45f,
                    nightFire));
        }

        // The cone is rebuilt from the hero's current cell toward targetCell. The hits come from
        // this cone, not from the wall-clipped rays the display used.
        Ballistica cone = new Ballistica(this.hero.pos, this.targetCell, Ballistica.STOP_SOLID);
        ConeAOE cAOE = new ConeAOE(cone,
                7.5f,
                45f,
                Ballistica.STOP_SOLID);

        // A character reached through more than one cone cell is listed once, and the hero's own
        // cell and the hero are skipped.
        ArrayList<Char> hitsList = new ArrayList<>();
        for (int cell : cAOE.cells) {
            if (cell == this.hero.pos) continue;
            Char ch = Actor.findChar(cell);
            if (ch != null && ch != this.hero && !hitsList.contains(ch)) {
                hitsList.add(ch);
            }
        }

        int totalActualDamage = 0;
        for (Char ch : hitsList) {
            // Damage is rolled separately for each target, falling back to 30 when there is no
            // laser, before the enchantment proc and crit roll.
            int laserDmg = laser != null ? laser.rollLaserDamage(hero) : 30;

            if (laser != null && laser.enchantment != null) {
                laserDmg = laser.enchantment.proc(laser, hero, ch, laserDmg);
            }

            laserDmg = DeftBowstringTrait.rollChargedCrit(hero, ch, laserDmg);

            int actualDamage;
            // Night fire subtracts half a drRoll after defenseProc. For example, 20 damage with an
            // unchanged defenseProc and a drRoll of 6 deals 17, and the result is never below 1.
            if (nightFire) {
                int drAbsorbed = ch.drRoll() / 2;
                actualDamage = Math.max(1, ch.defenseProc(hero, laserDmg) - drAbsorbed);
                ch.damage(actualDamage, laser);
                totalActualDamage += actualDamage;
                com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/hit_slash.mp3", 1f, 1.40f);
            } else {
                // Normal fire scales damage by 1.25 and subtracts a full drRoll. Damage 20 becomes
                // 25, and with a drRoll of 6 deals 19, at least 1; the target is also blinded for
                // 4.
                int baseLaserDmg = Math.round(laserDmg * 1.25f);
                actualDamage = Math.max(1, ch.defenseProc(hero, baseLaserDmg) - ch.drRoll());
                ch.damage(actualDamage, laser);
                totalActualDamage += actualDamage;
                Buff.affect(ch, Blindness.class, 4f);
                com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/hit_slash.mp3", 1f, 1.10f);
            }

            // Visual feedback is skipped for characters without a sprite, but their damage has
            // already been applied.
            if (ch.sprite != null) {
                ch.sprite.flash();
                ch.sprite.bloodBurstA(ch.sprite.center(), actualDamage);
            }
        }

        // Dispelling comes before the night-mode Invisibility below, so the shot reveals the hero
        // while the newly granted invisibility stays.
        Invisibility.dispel();
        if (totalActualDamage > 0 && hero.isAlive() && laser != null) {
            if (nightFire) {
                // The shield is a third of the total damage, within 2 and 15 + 4 × level. For
                // example, 60 damage at level 2 gives min(20, 23) = 20.
                int shieldAmount = Math.max(2,
                        Math.min(totalActualDamage / 3, 15 + laser.buffedLvl() * 4));
                Barrier barrier = Buff.affect(hero, Barrier.class);
                barrier.setShield(shieldAmount);
                Buff.affect(hero, Invisibility.class, 2f);
            } else {
                // Healing is a fifth of the total damage, within 1 and 10 + 3 × level. For
                // example, 60 damage at level 2 gives 12; with 5 HP missing the hero heals 5, and
                // the remaining 7 goes to setShield.
                int healAmount = Math.max(1,
                        Math.min(totalActualDamage / 5, 10 + laser.buffedLvl() * 3));
                int healNeeded = hero.HT - hero.HP;
                if (healNeeded > 0) {
                    int toHeal = Math.min(healAmount, healNeeded);
                    hero.HP += toHeal;
                    healAmount -= toHeal;
                    hero.sprite.emitter().burst(Speck.factory(Speck.HEALING), 4);
                }
                // healing beyond full HP turns into shielding
                if (healAmount > 0) {
                    Barrier barrier = Buff.affect(hero, Barrier.class);
                    barrier.setShield(healAmount);
                }
            }
        }

        // The turn is spent before onComplete runs, and the effect is removed last.
        hero.sprite.idle();
        hero.spendAndNext(hero.attackDelay());
        if (onComplete != null) onComplete.call();
        killAndErase();
    }

    public boolean isFired() {
        return fired;
    }

    /**
     * Each frame refreshes startPoint from the sprite and either advances convergence or redraws
     * the locked display. After firing, nothing is laid out.
     */
    @Override
    public void update() {
        super.update();
        // Cancellation or the hero's death removes the effect without firing, so no damage or
        // after-effects apply.
        if (cancelled || hero == null || !hero.isAlive()) {
            killAndErase();
            return;
        }

        elapsed += Game.elapsed;
        // The display follows the sprite's current center, while centerAngle and range stay as
        // initTrajectory set them.
        startPoint = hero.sprite.center();

        if (!isConverged) {
            float progress = Math.min(1.0f, elapsed / CONVERGE_DURATION);
            updateTacticalGrid(progress, false);
            applyCameraShakes(progress);
            if (progress >= 1.0f) {
                isConverged = true;
                onConvergenceComplete();
            }
        } else if (!fired) {
            lockedElapsed += Game.elapsed;
            updateTacticalGrid(1.0f, true);
        }
    }
}
