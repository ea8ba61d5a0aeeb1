/*
 * Draws and animates the hero. Frames are cut from a row per armor tier: 12×15 frames for most
 * classes, and 24×30 frames for EI_V, whose sheet changes when a movement setting or its override
 * is on. In that mode a move uses SpringTargetTweener, which only slides a target inside
 * EivMovementMotion. update() then copies that motion's visual position, lift and shadow width
 * onto the sprite each frame, and idle() waits until the motion settles. play() saves the run
 * frame when running stops so a quick restart continues the cycle, and updateAnimation() scales
 * run time by the motion's speed factor.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.HeroDisguise;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.tweeners.PosTweener;
import com.watabou.noosa.tweeners.Tweener;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.RectF;

import com.badlogic.gdx.Gdx;

public class HeroSprite extends CharSprite {

    /**
     * Built once from the full width of rogue.png in 15-pixel rows, so each index selects one
     * armor tier's whole row.
     */
    private static TextureFilm tiers;
    /**
     * The two EI_V sheets are cached apart with 30-pixel rows, so turning the setting on or off
     * switches films without rebuilding either.
     */
    private static TextureFilm eivTiers;
    private static TextureFilm eivOptTiers;
    /**
     * When non-null this decides isEivMoveOptEnabled instead of the settings; volatile so a write
     * from another thread is seen.
     */
    private static volatile Boolean testEivMoveOptOverride;

    private MovieClip.Animation fly;
    private MovieClip.Animation read;

    /**
     * Each sprite has its own motion state; destroy() clears it.
     */
    private final EivMovementMotion eivMotion = new EivMovementMotion();

    /**
     * Set by place() so the next update snaps the motion to the new cell instead of springing from
     * the old position.
     */
    private volatile boolean resetSpringPending = false;
    /**
     * True from jump() until a motion tweener completes; while it is set, update() skips the
     * spring and the deferred idle.
     */
    private boolean jumping = false;
    /**
     * An idle request held back while the run is still visibly moving; settleWaitTimer caps the
     * wait at 0.22 seconds.
     */
    private boolean pendingIdleAfterSettle = false;
    private float settleWaitTimer = 0f;
    /**
     * Frame and timer of the run cycle when it was left, usable for 0.45 seconds counted by
     * runIdleCooldown; -1 means nothing is saved.
     */
    private int savedRunFrame = -1;
    private float savedRunTimer = 0f;
    private float runIdleCooldown = 0f;
    /**
     * The class whose sheet is drawn; disguise() changes it, so tiers, scale and shadow follow the
     * disguise.
     */
    private HeroClass currentClass;

    public HeroSprite(){
        super();

        // Dungeon.hero must already exist, because updateArmor() below reads its tier and whether
        // it is alive.
        currentClass = Dungeon.hero.heroClass;

        texture(activeSpritesheet(currentClass));

        updateArmor();

        link(Dungeon.hero);

        if (ch.isAlive())
            idle();
        else
            die();
    }

    public static TextureFilm tiers(){
        if (tiers == null){
            SmartTexture tx = TextureCache.get( "sprites/rogue.png" );
            tiers = new TextureFilm( tx, tx.width, 15 );
        }
        return tiers;
    }

    /**
     * For EI_V the setting is checked on every call, so the returned film follows the current
     * setting.
     */
    public static TextureFilm tiers(HeroClass heroClass){
        if (heroClass == HeroClass.EI_V) {
            if (isEivMoveOptEnabled()) {
                if (eivOptTiers == null) {
                    SmartTexture tx = TextureCache.get("sprites/ei_v_opt.png");
                    eivOptTiers = new TextureFilm(tx, tx.width, 30);
                }
                return eivOptTiers;
            }

            if (eivTiers == null) {
                SmartTexture tx = TextureCache.get("sprites/ei_v.png");
                eivTiers = new TextureFilm(tx, tx.width, 30);
            }
            return eivTiers;
        }
        return tiers();
    }

    public static Image avatar( HeroClass cl, int armorTier ) {
        // Clamps the tier to 0 to 6, so for example 9 becomes 6 and -1 becomes 0.
        armorTier = Math.max(0, Math.min(6, armorTier));
        if (cl == HeroClass.EI_V) {
            RectF r = tiers(cl).get(armorTier);

            Image img = new Image(activeSpritesheet(cl));
            // EI_V shows a 21×29 region offset by (3, 2) inside the tier row, shrunk to 0.58
            // scale; the other classes take a frame from x = 1 at their full frame size.
            RectF uv = img.texture.uvRect(3, 2, 21, 29);
            uv.shift(r.left, r.top);
            img.frame(uv);
            img.scale.set(0.58f);
            return img;
        }

        RectF r = tiers(cl).get(armorTier);

        Image img = new Image( activeSpritesheet(cl) );
        int fw = frameWidth(cl);
        int fh = frameHeight(cl);
        RectF uv = img.texture.uvRect( 1, 0, fw, fh );
        uv.shift( r.left, r.top );
        img.frame(uv);
        return img;
    }

    public static Image avatar( Hero hero ){

        if (hero.buff(HeroDisguise.class) != null){
            // A disguised hero shows the disguise class's portrait at the hero's real armor tier.
            return HeroSprite.avatar(hero.buff(HeroDisguise.class).getDisguise(), hero.tier());
        } else {
            return HeroSprite.avatar(hero.heroClass, hero.tier());
        }
    }

    public static Image heroSelectIcon(HeroClass cls){
        if (cls == HeroClass.EI_V) {
            // EI_V uses a fixed 18×27 region of its active sheet scaled to 0.58; the other classes
            // use the 12×15 region at (0, 90) of their own sheet.
            Image img = new Image(activeSpritesheet(cls), 3, 182, 18, 27);
            img.scale.set(0.58f);
            return img;
        }

        return new Image(cls.spritesheet(), 0, 90, 12, 15);
    }

    public static int frameWidth(HeroClass cls){
        return cls == HeroClass.EI_V ? 24 : 12;
    }

    public static int frameHeight(HeroClass cls){
        return cls == HeroClass.EI_V ? 30 : 15;
    }

    public static String activeSpritesheet(HeroClass cls){
        return useEivMoveOpt(cls) ? "sprites/ei_v_opt.png" : cls.spritesheet();
    }

    /**
     * With no override, Gdx.app must exist before the settings are read, so the result is false
     * when no application is running.
     */
    public static boolean isEivMoveOptEnabled(){
        Boolean override = testEivMoveOptOverride;
        if (override != null) {
            return override;
        }
        return Gdx.app != null && SPDSettings.eivMoveOpt();
    }

    public static boolean useEivMoveOpt(HeroClass cls){
        return cls == HeroClass.EI_V && isEivMoveOptEnabled();
    }

    /**
     * EI_V's 24×30 frames at 0.65 appear about 15.6×19.5, close to the 12×15 size of the other
     * classes.
     */
    public static float worldScale(HeroClass cls){
        return cls == HeroClass.EI_V ? 0.65f : 1f;
    }

    private HeroClass currentHeroClass(){
        if (currentClass != null) return currentClass;
        // With no class set and no hero, this falls back to EI_V.
        return Dungeon.hero != null ? Dungeon.hero.heroClass : HeroClass.EI_V;
    }

    private boolean isEivMoveOpt(){
        return useEivMoveOpt(currentHeroClass());
    }

    /**
     * Tells eivMotion.update whether another step is expected. That holds while a tween is active,
     * while a move, pick-up or level-transition action still targets a cell other than the hero's
     * own, while a chest, buy, unlock or alchemy target is more than one cell away, or while a
     * direction is held on the cell selector.
     */
    private boolean willContinueMoving(){
        if (isMoving) return true;

        if (ch instanceof Hero){
            Hero hero = (Hero) ch;
            HeroAction act = hero.curAction;
            if (act instanceof HeroAction.Move
                    || act instanceof HeroAction.PickUp
                    || act instanceof HeroAction.LvlTransition){
                if (act.dst >= 0 && act.dst != hero.pos) return true;
            } else if ((act instanceof HeroAction.OpenChest
                        || act instanceof HeroAction.Buy
                        || act instanceof HeroAction.Unlock
                        || act instanceof HeroAction.Alchemy)
                    && Dungeon.level != null
                    && act.dst >= 0
                    && Dungeon.level.distance(hero.pos, act.dst) > 1){
                return true;
            }
        }

        return GameScene.cellSelector != null
                && GameScene.cellSelector.hasActiveDirectionHold();
    }

    /**
     * Snaps the motion to the current position and clears lift, deferred idle and the saved run
     * frame. It then reloads the sheet and rebuilds every animation for the current setting.
     */
    private void resetEivMoveOptState(){
        eivMotion.snap(x, y);
        subLift = 0;
        pendingIdleAfterSettle = false;
        settleWaitTimer = 0f;
        savedRunFrame = -1;
        savedRunTimer = 0f;
        runIdleCooldown = 0f;
        texture(activeSpritesheet(currentHeroClass()));
        updateArmor();
    }

    /**
     * Predicts where the spring tween will be once this frame's dt has passed. If the time left is
     * under half a frame, the tween counts as finished: with interval 0.15, elapsed 0.13 and dt
     * 0.016, elapsed becomes 0.146, and since 0.004 < 0.008 the factor is 1, so the target reaches
     * the end exactly. It returns early unless a spring tween has started and has a positive
     * interval, which also avoids dividing by zero.
     */
    private void syncActiveSpringTarget(float dt){
        eivMotion.hasTarget(x, y);
        if (!(motion instanceof SpringTargetTweener)
                || motion.elapsed < 0f
                || motion.interval <= 0f){
            return;
        }

        float elapsed = motion.elapsed + dt;
        if (motion.interval - elapsed < dt * 0.5f){
            elapsed = motion.interval;
        }
        float factor = Math.min(1f, Math.max(0f, elapsed / motion.interval));
        eivMotion.setTarget(
                (motion.end.x - motion.start.x) * factor + motion.start.x,
                (motion.end.y - motion.start.y) * factor + motion.start.y);
    }

    public static void applyEivMoveOptChange(HeroSprite sprite){
        sprite.resetEivMoveOptState();
    }

    public static EivMovementMotion getEivMotion(HeroSprite sprite){
        return sprite.eivMotion;
    }

    /**
     * Moves the spring target rather than the sprite. After commitCoastLead, start is replaced by
     * the motion's current target, so a step that begins mid-glide continues from the target and
     * not from where the sprite is drawn.
     */
    public static final class SpringTargetTweener extends PosTweener {

        private final HeroSprite sprite;

        public SpringTargetTweener(HeroSprite sprite, PointF end, float interval) {
            super(sprite, end, interval);
            this.sprite = sprite;
            getEivMotion(sprite).hasTarget(sprite.x, sprite.y);
            getEivMotion(sprite).commitCoastLead();
            start = new PointF(
                    getEivMotion(sprite).getTargetX(),
                    getEivMotion(sprite).getTargetY());
        }

        @Override
        public void updateValues(float progress) {
            getEivMotion(sprite).setTarget(
                    (end.x - start.x) * progress + start.x,
                    (end.y - start.y) * progress + start.y);
        }
    }

    @Override
    public void destroy(){
        eivMotion.clear();
        super.destroy();
    }

    public void disguise(HeroClass disguise){
        currentClass = disguise;
        texture(activeSpritesheet(disguise));
        updateArmor();
    }

    /**
     * The texture is only reassigned when the cached sheet differs. The film cuts the hero's tier
     * row into class-sized frames laid out as idle 0 to 1, run 2 to 7, die 8 to 12, attack 13 to
     * 15, operate 16 to 17, fly 18 and read 19 to 20.
     */
    public void updateArmor(){
        HeroClass cls = currentHeroClass();
        SmartTexture texture = TextureCache.get(activeSpritesheet(cls));
        if (this.texture != texture){
            texture(texture);
        }
        TextureFilm film = new TextureFilm(tiers(cls), Dungeon.hero.tier(), frameWidth(cls), frameHeight(cls));
        scale.set(worldScale(cls));
        shadowWidth = cls == HeroClass.EI_V ? 0.78f : 1.2f;

        // Saved run frames belonged to the previous run animation, so they are discarded together
        // with it.
        savedRunFrame = -1;
        savedRunTimer = 0f;
        runIdleCooldown = 0f;

        idle = new MovieClip.Animation( 1, true );
        idle.frames( film, 0, 0, 0, 1, 0, 0, 1, 1 );

        run = new MovieClip.Animation( 20, true );
        run.frames( film, 2, 3, 4, 5, 6, 7 );

        die = new MovieClip.Animation( 20, false );
        die.frames( film, 8, 9, 10, 11, 12, 11 );

        attack = new MovieClip.Animation( 15, false );
        attack.frames( film, 13, 14, 15, 0 );

        zap = attack.clone();

        operate = new MovieClip.Animation( 8, false );
        operate.frames( film, 16, 17, 16, 17 );

        fly = new MovieClip.Animation( 1, true );
        fly.frames( film, 18 );

        read = new MovieClip.Animation( 20, false );
        read.frames( film, 19, 20, 20, 20, 20, 20, 20, 20, 20, 19 );

        // Replays idle or die so that curAnim refers to the newly built animations.
        if (Dungeon.hero.isAlive())
            idle();
        else
            die();
    }

    public synchronized void read(){
        // When the read animation ends the sprite returns to idle and tells the character that the
        // operation is complete.
        animCallback = new Callback() {
            @Override
            public void call() {
                idle();
                ch.onOperateComplete();
            }
        };
        play( read );
    }

    /**
     * Sets the frame delay to 1 / (speed × 20): speed 1 gives 0.05 s per frame and speed 2 gives
     * 0.025 s. createMoveTweener reads this back as a speed.
     */
    public void sprint( float speed ){
        run.delay = 1f / speed;
        run.delay /= 20f;
    }

    @Override
    public void place( int cell ) {
        super.place( cell );
        // Teleport-like placement: the next update snaps instead of springing, and any jump,
        // deferred idle or lift is cleared.
        resetSpringPending = true;
        jumping = false;
        pendingIdleAfterSettle = false;
        settleWaitTimer = 0f;
        subLift = 0f;
        eivMotion.snap(x, y);

        if (Game.scene() instanceof GameScene){
            Camera.main.panFollow(this, 5);
        }
    }

    @Override
    public void update() {
        // Casts ch to Hero, so this sprite must be linked to a Hero.
        sleeping = ch.isAlive() && ((Hero)ch).resting;

        float dt = Game.elapsed;
        // The run-restore window only counts down while the sprite is not running.
        if (curAnim != run && runIdleCooldown > 0f){
            runIdleCooldown = Math.max(0f, runIdleCooldown - dt);
        }

        boolean eivOptActive = isEivMoveOpt();
        if (eivOptActive) {
            if (!resetSpringPending && !jumping) {
                syncActiveSpringTarget(dt);
                // The spring tween writes only the target, so the drawn position, lift and shadow
                // are copied from the motion here, before super.update().
                float eivShadowWidth = eivMotion.update(dt, isMoving, willContinueMoving(), curAnim == run);

                x = eivMotion.getVisX();
                y = eivMotion.getVisY();
                subLift = eivMotion.getSubLift();
                shadowWidth = eivShadowWidth;
            } else {
                // After a placement or during a jump, x and y are set directly, so the motion is
                // snapped to them instead of integrated.
                resetSpringPending = false;
                eivMotion.snap(x, y);
                subLift = 0;
                shadowWidth = 0.78f;
            }
        } else {
            subLift = 0;
            shadowWidth = currentHeroClass() == HeroClass.EI_V ? 0.78f : 1.2f;
            pendingIdleAfterSettle = false;
            eivMotion.clear();
        }

        super.update();

        // Finishes a deferred idle once the motion stops or 0.22 s have passed. It calls
        // super.idle() so the deferral check in idle() is not repeated.
        if (eivOptActive && !jumping && pendingIdleAfterSettle){
            settleWaitTimer += dt;
            if (!eivMotion.isVisuallyMoving() || settleWaitTimer >= 0.22f){
                pendingIdleAfterSettle = false;
                settleWaitTimer = 0f;
                super.idle();
                if (ch != null && ch.flying){
                    play( fly );
                }
            }
        }

        GameHooks.triggerSpriteUpdate(this);
    }

    @Override
    public synchronized void updateAnimation() {
        // Speeds up or slows down the run cycle by the motion's factor by temporarily scaling the
        // global Game.elapsed. The finally block restores it so other sprites still see the real
        // frame time.
        if (isEivMoveOpt() && curAnim == run && run != null && run.delay > 0f) {
            float originalElapsed = Game.elapsed;
            Game.elapsed = originalElapsed * eivMotion.getAnimSpeedScale();
            try {
                super.updateAnimation();
            } finally {
                Game.elapsed = originalElapsed;
            }
            return;
        }

        super.updateAnimation();
    }

    @Override
    public void move(int from, int to) {
        // A new step cancels any jump state and deferred idle; the camera follows at 6 in spring
        // mode and at 20 otherwise.
        boolean eivMode = isEivMoveOpt();
        jumping = false;
        pendingIdleAfterSettle = false;
        settleWaitTimer = 0f;

        if (eivMode) {
            eivMotion.hasTarget(x, y);
        }

        super.move(from, to);
        if (ch != null && ch.flying) {
            play( fly );
        }
        Camera.main.panFollow( this, eivMode ? 6 : 20 );
    }

    @Override
    public void jump(int from, int to, float height, float duration, Callback callback) {
        // Set before super.jump so that update() snaps instead of springing during the arc.
        jumping = true;
        pendingIdleAfterSettle = false;
        super.jump(from, to, height, duration, callback);
        play( fly );
        Camera.main.panFollow( this, 20 );
    }

    @Override
    public PosTweener createMoveTweener(int fromCell, int toCell, PointF newPos, float interval) {
        // In spring mode the given interval is ignored. The speed scale is 1 / (delay × 20),
        // clamped to 1 to 2.2, and the interval is 0.15 / scale with a floor of 0.09. Delay 0.05
        // gives 0.15 s, while delay 0.025 gives scale 2 and 0.075, raised to 0.09.
        if (isEivMoveOpt()) {
            float speedScale = 1f;
            if (run != null && run.delay > 0f) {
                speedScale = Math.max(1f, Math.min(2.2f, 1f / (run.delay * 20f)));
            }
            float springInterval = Math.max(0.09f, 0.15f / speedScale);
            return new SpringTargetTweener(this, newPos, springInterval);
        }
        return super.createMoveTweener(fromCell, toCell, newPos, interval);
    }

    @Override
    public void onComplete(Tweener tweener) {
        // Taken before super.onComplete: only a completed non-null tweener that is not the current
        // motion clears jumping and snaps the motion.
        boolean finishedMotion = tweener != null && tweener != motion;
        super.onComplete(tweener);
        if (finishedMotion) {
            jumping = false;
            eivMotion.snap(x, y);
        }
    }

    @Override
    public synchronized void play( MovieClip.Animation anim, boolean force ) {
        boolean eivOptActive = isEivMoveOpt();
        MovieClip.Animation prevAnim = curAnim;
        // A run is restored only in spring mode, without force, when coming from another
        // animation, and while a saved frame is still within its 0.45 s window.
        boolean shouldRestoreRunFrame = eivOptActive && anim == run && !force && prevAnim != run
                && runIdleCooldown > 0f
                && savedRunFrame >= 0;

        // Any animation other than run or idle, such as an attack, cancels a deferred idle so that
        // the idle cannot replace it later.
        if (anim != run && anim != idle) {
            pendingIdleAfterSettle = false;
            settleWaitTimer = 0f;
        }

        if (eivOptActive && prevAnim == run && anim != run) {
            savedRunFrame = curFrame;
            savedRunTimer = frameTimer;
            runIdleCooldown = 0.45f;
        }

        super.play(anim, force);

        // resume the run cycle where it left off if running again shortly after stopping
        if (shouldRestoreRunFrame && run != null && run.frames != null && run.frames.length > 0) {
            // Continues from the frame after the saved one, wrapping around: leaving on frame 3
            // resumes on frame 4, and leaving on the last of 6 frames (index 5) resumes on frame
            // 0.
            curFrame = (savedRunFrame + 1) % run.frames.length;
            frameTimer = savedRunTimer;
            frame(run.frames[curFrame]);
        }
    }

    @Override
    public void idle() {
        // While a spring run is still visibly moving, idle is only marked pending and update()
        // finishes it later.
        if (isEivMoveOpt() && !jumping && curAnim == run && eivMotion.isVisuallyMoving()) {
            pendingIdleAfterSettle = true;
            settleWaitTimer = 0f;
            return;
        }

        pendingIdleAfterSettle = false;
        super.idle();
        if (ch != null && ch.flying){
            play( fly );
        }
    }

    /**
     * Empty, so the hero sprite never shows this blood burst.
     */
    @Override
    public void bloodBurstA(PointF from, int damage) {
    }

    /**
     * Applies the changed setting right away on the render thread, or when no application exists;
     * otherwise it is queued to run on the render thread.
     */
    public void onEivMoveOptChanged(){
        Callback callback = () -> applyEivMoveOptChange(this);
        if (Game.isRenderThread() || Gdx.app == null) {
            callback.call();
        } else {
            Game.runOnRenderThread(callback);
        }
    }
}
