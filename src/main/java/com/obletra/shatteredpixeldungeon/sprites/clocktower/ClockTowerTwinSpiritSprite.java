/*
 * Draws one of the two floating twin spirits in the Clock Tower boss fight, using a 32-pixel sheet
 * of four 8-frame rows scaled to 0.75. On the boss level, move() and playBossCastAnim() only
 * record requests under motionLock. At the start of each frame update() takes those requests, runs
 * an eased glide between cells with a small arc, then keeps the sprite over its cell with a sine
 * hover and sets its facing and a phase-based tint. While cinematicActive is set,
 * setCinematicPose() controls position, frame and color directly, and update() skips its own
 * motion until clearCinematicPose() hands control back.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClockTowerBossEncounter;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClockTowerTwinBoss;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DraftPaperSpirit;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.MobSprite;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.PointF;

import Easing2.Interpolation;

/**
 * Base sprite for the divided Clock Tower spirit boss.
 */
public abstract class ClockTowerTwinSpiritSprite extends MobSprite {

    /**
     * Facing used when no other rule applies; it also sets the sign of the horizontal hover sway
     * and of the chain anchor offset.
     */
    private final boolean defaultFlipRight;
    /**
     * Phase offset added to the hover sines, so two twins with different values do not bob in
     * step.
     */
    private final float hoverPhase;
    /**
     * Seconds of hover accumulated in update(); it drives both hover offsets and the tint pulses.
     */
    private float hoverTime;

    protected TextureFilm spiritFilm;
    protected Animation castAnim;
    /**
     * The four base animations in sheet-row order: idle, run, attack, die.
     */
    protected Animation[] rowAnims;

    public ClockTowerTwinSpiritSprite(String texturePath, boolean defaultFlipRight, float hoverPhase) {
        super();
        this.defaultFlipRight = defaultFlipRight;
        this.hoverPhase = hoverPhase;
        texture( texturePath );

        // With 8 frames per row, row r and frame f sit at index r*8+f, the same layout
        // setCinematicPose indexes directly.
        spiritFilm = new TextureFilm( texture, 32, 32 );

        idle = new Animation(10, true);
        idle.frames(spiritFilm, 0, 1, 2, 3, 4, 5, 6, 7);

        run = new Animation(16, true);
        run.frames(spiritFilm, 8, 9, 10, 11, 12, 13, 14, 15);

        attack = new Animation(14, false);
        attack.frames(spiritFilm, 16, 17, 18, 19, 20, 21, 22, 23);

        // Both copy the attack row; castAnim is a separate object so onComplete can tell it apart
        // from attack and zap.
        zap = attack.clone();
        castAnim = attack.clone();

        die = new Animation(10, false);
        die.frames(spiritFilm, 24, 25, 26, 27, 28, 29, 30, 31);

        rowAnims = new Animation[]{ idle, run, attack, die };

        // A top-left origin and 0.75 scale give a drawn size of 24 pixels, which setCinematicPose
        // and restingCenterForCell assume.
        flipHorizontal = defaultFlipRight;
        origin.set(0, 0);
        scale.set( 0.75f, 0.75f );
        play(idle);
    }

    @Override
    public void link(Char c) {
        super.link(c);
        flipHorizontal = defaultFlipRight;
        // A boss under cinematic control starts hidden and fully transparent and stays so until a
        // pose call makes it visible.
        if (c instanceof ClockTowerTwinBoss &&
                ((ClockTowerTwinBoss) c).isCinematicControlled()) {
            cinematicActive = true;
            visible = false;
            alpha(0f);
        }
    }

    @Override
    public void move(int from, int to) {
        // Cinematic poses, unlinked sprites and other levels use the base step movement.
        if (cinematicActive || ch == null || !(Dungeon.level instanceof ClockTowerBossLevel)) {
            super.move(from, to);
            return;
        }

        // Only the request is stored here; update() reads and clears it under the same lock, so a
        // second move before the next frame replaces the first.
        synchronized (motionLock) {
            pendingGlideFrom = from;
            pendingGlideTo = to;
            hasPendingGlide = true;
        }

        // The glide itself is started from update().
        isMoving = false;
    }

    @Override
    public void turnTo( int from, int to ) {
        // While a cinematic runs, facing belongs to the pose.
        if (cinematicActive) return;

        if (ch != null && from != to) {
            Level level = Dungeon.level;
            // The column is the cell modulo the width, with 23 used when no level is loaded; true
            // means facing toward higher x, and an equal column leaves facing as it was.
            int w = level != null ? level.width() : 23;
            int fromX = from % w;
            int toX = to % w;
            if (toX > fromX) {
                flipHorizontal = true;
            } else if (toX < fromX) {
                flipHorizontal = false;
            }
        }
    }

    /**
     * Returns the sprite from cinematic to normal play: color, scale and facing are reset, and
     * hoverTime comes from the caller so the hover resumes at that phase. A negative cell leaves x
     * and y where the cinematic left them.
     */
    public void clearCinematicPose( int cell, float hoverTime ){
        cinematicActive = false;
        paused = false;
        this.hoverTime = hoverTime;
        resetColor();
        origin.set(0.0f, 0.0f);
        scale.set(0.75f, 0.75f);
        flipHorizontal = defaultFlipRight;
        visible = true;
        if (cell >= 0){
            PointF p = worldToCamera(cell);
            x = p.x + hoverOffsetX(hoverTime);
            y = p.y + hoverOffsetY(hoverTime);
        }
        idle();
    }

    /**
     * Shows one chosen frame with the animation paused. With stretch 1 the scale is 0.75, so a
     * 24-pixel sprite centered at cx 100 gets x 88.
     */
    public void setCinematicPose(float cx, float cy,
                                 float stretchX, float stretchY, float darkness,
                                 float flash, float opacity,
                                 int row, int frameInRow, boolean mirror, boolean visible ){
        cinematicActive = true;
        cineCenterX = cx;
        cineCenterY = cy;

        this.visible = visible;
        flipHorizontal = mirror;
        origin.set( 0.0f, 0.0f );
        float poseScaleX = stretchX * 0.75f;
        float poseScaleY = stretchY * 0.75f;
        scale.set( poseScaleX, poseScaleY );

        // The sprite origin is top-left, so the given center is converted here.
        x = cx - poseScaleX * 32.0f * 0.5f;
        y = cy - poseScaleY * 32.0f * 0.5f;

        if (spiritFilm != null){
            // The row is clamped to 0..3 and the frame wraps modulo 8. For example, row 5 becomes
            // 3 and frameInRow -3 becomes 5, which shows frame 29.
            int safeRow = Math.max( 0, Math.min( 3, row ) );
            int normalizedFrame = frameInRow % 8;
            if (normalizedFrame < 0) normalizedFrame += 8;
            paused = true;
            frame( spiritFilm.get( safeRow * 8 + normalizedFrame ) );
        }

        // Darkness is clamped to 0..1 and cuts brightness by up to 90 percent, so darkness 0.5
        // gives a base of 0.55. A flash above 0.01 adds white: flash 1 sets each multiplier to
        // base plus 0.65 and each additive to 0.55.
        float tintBase = 1.0f - Math.max( 0.0f, Math.min( 1.0f, darkness ) ) * 0.90f;
        if (flash > 0.01f) {
            float whiteHit = 0.65f * flash;
            rm = gm = bm = tintBase + whiteHit;
            ra = ga = ba = 0.55f * flash;
        } else {
            rm = Interpolation.tintChannel( darkness, 0.15f, 1.0f, tintBase );
            gm = Interpolation.tintChannel( darkness, 0.08f, 1.0f, tintBase );
            bm = tintBase;
            ra = ga = ba = 0;
        }

        alpha( Math.max( 0.0f, Math.min( 1.0f, opacity ) ) );
    }

    /**
     * Sway of 1.1 pixels, mirrored by default facing, at half the vertical rate, so the hover
     * traces a figure-eight.
     */
    public float hoverOffsetX( float t ){
        return (float)Math.cos( t * 1.9f + hoverPhase * 0.65f ) * 1.1f * (defaultFlipRight ? 1f : -1f);
    }

    /**
     * Vertical bob of 2.2 pixels.
     */
    public float hoverOffsetY( float t ){
        return (float)Math.sin( t * 3.8f + hoverPhase ) * 2.2f;
    }

    /**
     * During a cinematic this returns the stored pose center; otherwise it returns the center of
     * the drawn bounds.
     */
    public float visualCenterX(){
        return cinematicActive ? cineCenterX : x + width() * 0.5f;
    }

    public float visualCenterY(){
        return cinematicActive ? cineCenterY : y + height() * 0.5f;
    }

    /**
     * Core chain origin.
     */
    public float chainAnchorX(){
        // 0.75 pixels toward the default facing side and 9.75 pixels below the visual center.
        return visualCenterX() + ((defaultFlipRight ? 1f : -1f) * 0.75f);
    }

    public float chainAnchorY(){
        return visualCenterY() + 9.75f;
    }

    /**
     * Gives the center of a hovering sprite over a cell, without hover. With width 23 and cell 50,
     * column 4 gives restX 4.5*16-12 = 60 and a center x of 72. Row 2 gives restY 3*16-24 minus
     * perspectiveRaise*16, for a center y of 36 minus that raise. Negative cells skip camera
     * alignment.
     */
    public PointF restingCenterForCell( int cell ){
        Level level = Dungeon.level;
        int width = level != null ? level.width() : 23;

        float restX = (cell % width + 0.5f) * 16f - 3 * 4f;
        float restY = (cell / width + 1f) * 16f - 2 * 12f - perspectiveRaise * 16f;
        if (cell >= 0 && Camera.main != null) {
            restX = PixelScene.align(Camera.main, restX);
            restY = PixelScene.align(Camera.main, restY);
        }
        return new PointF( restX + 12f, restY + 12f );
    }

    @Override
    public void update() {
        // Queued glides and casts are applied before the base update, so they take effect in the
        // same frame.
        consumePendingRenderCommands();
        super.update();
        if (health != null && Dungeon.level instanceof ClockTowerBossLevel) health.visible = false;
        // Cinematic, hidden or dead sprites keep their position, so a death animation is not moved
        // by the hover.
        if (cinematicActive) return;
        if (!visible) return;
        if (ch != null && !ch.isAlive()) return;

        float dt = Game.elapsed;
        hoverTime += dt;

        if (glideActive && ch != null) {
            glideElapsed += dt;
            // t runs from 0 to 1 over glideDuration, which is floored at 0.01 before dividing;
            // smootherstep eases both ends.
            float t = Math.min( 1f, glideElapsed / Math.max( 0.01f, glideDuration ) );
            float eased = ClockTowerBossRaster.smootherstep(t);
            // Without a recorded target cell, the glide follows the character's current cell.
            int targetCell = glideTargetCell >= 0 ? glideTargetCell : ch.pos;
            PointF target = worldToCamera( targetCell );
            float baseX = ClockTowerBossRaster.lerp( glideStartX, target.x, eased );
            float baseY = ClockTowerBossRaster.lerp( glideStartY, target.y, eased );
            // The sine is zero at both ends and reaches glideArcY halfway through the glide.
            baseY += (float)Math.sin( t * Math.PI ) * glideArcY;
            // The position before hover is kept as the clean base, so the next glide can start
            // from it without hover jitter.
            cleanBaseX = baseX;
            cleanBaseY = baseY;
            hasCleanBase = true;
            x = baseX + hoverOffsetX( hoverTime );
            y = baseY + hoverOffsetY( hoverTime );

            // On arrival the run loop gives way to idle, but only if run is still the current
            // animation.
            if (t >= 1f){
                glideActive = false;
                if (curAnim == run) idle();
            }
        } else if (!isMoving && ch != null) {
            PointF target = worldToCamera( ch.pos );
            cleanBaseX = target.x;
            cleanBaseY = target.y;
            hasCleanBase = true;
            x = cleanBaseX + hoverOffsetX( hoverTime );
            y = cleanBaseY + hoverOffsetY( hoverTime );
        }

        // Facing and tint are redone every frame outside cinematics, overriding turnTo and any
        // earlier color.
        updateSmartCombatFacing();
        applyCombatPhaseTint();
    }

    /**
     * Smart turning lets the twins look across the arena: near the edges they face inwards,
     * otherwise they face the hero.
     */
    private void updateSmartCombatFacing(){
        // Skipped while gliding, so the facing set by turnTo holds for the whole glide.
        if (ch == null || glideActive) return;
        if (!(Dungeon.level instanceof ClockTowerBossLevel)) return;
        Level level = Dungeon.level;

        int width = level.width();
        int ownX = ch.pos % width;
        // Columns below 8 face higher x and columns above 14 face lower x. In between, the twin
        // faces the hero's column, falling back to its default when they share a column. For
        // example, at column 10 with the hero at 5, it faces lower x.
        if (ownX < 8) {
            flipHorizontal = true;
            return;
        }
        if (ownX > 14) {
            flipHorizontal = false;
            return;
        }

        Char hero = Dungeon.hero;
        if (hero == null) return;

        int heroX = hero.pos % width;
        if (heroX > ownX) flipHorizontal = true;
        else if (heroX < ownX) flipHorizontal = false;
        else flipHorizontal = defaultFlipRight;
    }

    private void applyCombatPhaseTint(){
        if (ch == null || !(Dungeon.level instanceof ClockTowerBossLevel)) return;
        ClockTowerBossEncounter.Phase phase = ((ClockTowerBossLevel)Dungeon.level)
                .getEncounter().getPhase();
        // An inactive encounter leaves the color untouched.
        if (phase == ClockTowerBossEncounter.Phase.INACTIVE) return;

        boolean paper = ch instanceof DraftPaperSpirit;
        if (phase == ClockTowerBossEncounter.Phase.P2_PAPER_INKED
                || phase == ClockTowerBossEncounter.Phase.P2_PEN_TORN){
            // In these two phases the tint swings back and forth, with recover going from 0 to 1
            // at 7.2 radians per second.
            float recover = 0.5f + 0.5f * (float)Math.sin( hoverTime * 7.2f );
            rm = 1.04f + recover * 0.16f;
            gm = 1.02f + recover * 0.08f;
            bm = 1.12f - recover * 0.14f;
            ra = 0.06f + recover * 0.08f;
            ga = 0.05f + recover * 0.04f;
            ba = 0.08f * (1f - recover);
        } else if (paper && phase == ClockTowerBossEncounter.Phase.PAPER_ASCENDANT
                || !paper && phase == ClockTowerBossEncounter.Phase.INK_ASCENDANT
                || phase == ClockTowerBossEncounter.Phase.PENDULUM_ZERO){
            // Reached when this twin's own side is ascendant, or in PENDULUM_ZERO, because &&
            // binds before ||. It brightens the sprite, adding a bluish wash for paper and a
            // reddish one for the other twin.
            float pulse = 0.5f + 0.5f * (float)Math.sin( hoverTime * 4.2f );
            rm = 1.06f + pulse * 0.05f;
            gm = rm;
            bm = rm;
            ra = paper ? 0.03f : 0.09f * pulse;
            ga = paper ? 0.05f : 0.05f * pulse;
            ba = paper ? 0.09f * pulse : 0.01f;
        } else {
            // Every other active phase, including the opposite twin's ascendant phase, dims the
            // sprite with a cool cast.
            rm = 0.76f;
            gm = 0.78f;
            bm = 0.84f;
            ra = ga = ba = 0f;
        }
    }

    private void consumePendingRenderCommands(){
        boolean glideRequested;
        int requestedFrom;
        int requestedTo;
        boolean castRequested;
        int requestedCastCell;
        // Both requests are copied and cleared inside the lock; the copies are acted on outside
        // it.
        synchronized (motionLock){
            glideRequested = hasPendingGlide;
            requestedFrom = pendingGlideFrom;
            requestedTo = pendingGlideTo;
            hasPendingGlide = false;

            castRequested = hasPendingCast;
            requestedCastCell = pendingCastTarget;
            hasPendingCast = false;
        }

        // A glide that fails these checks is dropped, because its request was already cleared.
        if (glideRequested && !cinematicActive && ch != null && ch.isAlive() && Dungeon.level != null) {
            // The glide starts from the last clean base, or from x and y minus hover. A sprite
            // never placed, still at 0,0, starts from the from cell.
            PointF start = hasCleanBase
                    ? new PointF( cleanBaseX, cleanBaseY )
                    : new PointF( x - hoverOffsetX( hoverTime ), y - hoverOffsetY( hoverTime ) );
            if (!hasCleanBase && x == 0 && y == 0) {
                start = worldToCamera( requestedFrom );
            }

            glideStartX = start.x;
            glideStartY = start.y;
            glideTargetCell = requestedTo;
            glideElapsed = 0f;
            // Duration grows with true distance and is clamped to 0.22..0.46 seconds: distance 3
            // gives 0.315, and distance 7 gives 0.495, clamped to 0.46.
            glideDuration = Math.max( 0.22f, Math.min( 0.46f,
                    Dungeon.level.trueDistance( requestedFrom, requestedTo ) * 0.045f + 0.18f ) );

            int width = Dungeon.level.width();
            int deltaX = Math.abs( (requestedTo % width) - (requestedFrom % width) );
            // An arc of 4.2 when crossing two or more columns, and -2.5 for shorter or purely
            // vertical hops.
            glideArcY = deltaX >= 2 ? 4.2f : -2.5f;
            glideActive = true;
            isMoving = false;
            turnTo( requestedFrom, requestedTo );
            play( run );
        }

        // A cast turns the sprite toward a non-negative target but does not replace the run loop
        // during a glide.
        if (castRequested && !cinematicActive && ch != null && ch.isAlive()) {
            if (requestedCastCell >= 0) turnTo( ch.pos, requestedCastCell );
            if (!glideActive) {
                play( castAnim );
            }
        }
    }

    @Override
    public synchronized void onComplete( Animation anim ) {
        // A finished cast returns to idle instead of going to the base handler.
        if (anim == castAnim) {
            idle();
            return;
        }
        super.onComplete( anim );
    }

    /**
     * Queues a cast animation; it is played on the next update().
     */
    public void playBossCastAnim( int targetCell ) {
        // A later call before the next update overwrites the target, so only one cast plays.
        synchronized (motionLock){
            pendingCastTarget = targetCell;
            hasPendingCast = true;
        }
    }

    /**
     * Guards the pending fields below, which are written by move and playBossCastAnim and read by
     * consumePendingRenderCommands and isGliding.
     */
    private final Object motionLock = new Object();
    private boolean hasPendingGlide;
    private int pendingGlideFrom = -1;
    private int pendingGlideTo = -1;
    private boolean hasPendingCast;
    private int pendingCastTarget = -1;

    private float cineCenterX;
    private float cineCenterY;
    /**
     * Volatile because move and turnTo read it without the lock.
     */
    private volatile boolean cinematicActive = false;

    private boolean glideActive;
    private int glideTargetCell = -1;
    private float glideElapsed;
    private float glideDuration = 0.36f;
    private float glideStartX;
    private float glideStartY;
    private float glideArcY;
    /**
     * False until update() has placed the sprite once.
     */
    private boolean hasCleanBase;
    private float cleanBaseX;
    private float cleanBaseY;

    /**
     * A queued glide counts too, so callers see motion before update() consumes it.
     */
    public boolean isGliding(){
        synchronized (motionLock){
            return glideActive || hasPendingGlide;
        }
    }
}
