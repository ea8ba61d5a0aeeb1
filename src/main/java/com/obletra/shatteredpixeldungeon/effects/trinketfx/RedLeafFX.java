/*
 * Groups three RasterFX effects and the helpers they share: a locked seed generator and anchor
 * points on a sprite's body. Each effect builds its matching RedLeafRaster, passes it positions
 * through reset, hero or view, and then calls start, which places it on the scene and uploads the
 * first frame. On each later frame onTime moves the raster to the sprite's current position before
 * RasterFX uploads quads. Idle lives only while it is pinged and its PrimedState holds. Lifesteal
 * and Revive end at their duration; they tint the hero sprite through flash and release the tint
 * in onFinish.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.PixelQuads;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;

public final class RedLeafFX {

    /**
     * Shared by every effect and advanced on each seedFor call, so a seed depends on call order as
     * well as on the key.
     */
    private static long seeds = 0x5EED0F1EAFL;

    public static long seedFor(int key) {
        return nextSeed(key);
    }

    //effect anchor point on a sprite
    public static float cx(CharSprite s) {
        // Horizontal centre of the body box.
        return s.bodyX() + s.bodyWidth()  / 2f;
    }

    public static float cy(CharSprite s) {
        // Midpoint between the body top and the sprite's bottom edge; with bodyY 10, y 0 and
        // height 16 this gives 13.
        return (s.bodyY() + s.y + s.height()) / 2f;
    }

    //linear congruential step, mixed with the key
    private static synchronized long nextSeed(int key) {
        // The assignment stores the new state and returns it; 64-bit overflow wraps silently, and
        // the lock keeps concurrent callers from reading the same state.
        return seeds = seeds * 6364136223846793005L + 1442695040888963407L + key;
    }

    //Looping effect shown while the gate holds.
    public static final class Idle extends RasterFX {

        private CharSprite sprite;
        private PrimedState state;

        //updates since the last ping
        private int missed;

        private Idle() {
            // shown counts real elapsed time; it is zeroed here because time itself is wound back
            // below.
            super(new RedLeafRaster.Idle());
            ((RedLeafRaster.Idle) raster).shown = 0;
        }

        /** @param state decides whether the effect stays shown. */
        public static Idle attach(CharSprite sprite, PrimedState state) {
            Idle fx = new Idle();
            fx.sprite = sprite;
            fx.state = state;
            // Positioning before start makes the first uploaded frame sit on the sprite.
            fx.follow();
            fx.start();
            return      fx;
        }

        private void follow() {
            ((RedLeafRaster.Idle) raster).reset(Math.round(cx(sprite)), Math.round(cy(sprite)));
        }

        @Override
        public void onTime(float t) {
            RedLeafRaster.Idle r = (RedLeafRaster.Idle) raster;
            r.shown += Game.elapsed;                    //time shown so far
            // Winds the clock back by one period once it passes about 134 s; shown still holds the
            // unwrapped total.
            if (this.time > 134.0412865531645) this.time -= 134.04129f;
            follow();
            visible = sprite.visible;
        }

        /** Keeps the effect alive; call every frame while it should show. */
        public void ping() {
            // Must be called more often than every fifth update, or update kills the effect.
            missed = 0;
        }

        /** The sprite this effect follows. */
        public CharSprite sprite() {
            return sprite;
        }

        //Dies after more than 4 updates without a ping, or once the sprite
        //or the gate lapses
        @Override
        public void update() {
            if (!alive) return;
            // missed rises before the test, so after a ping updates one to four still run and the
            // fifth kills the effect. A removed sprite, a null state or showPrimed returning false
            // also kills it, and then super.update is skipped.
            if                 (++missed <= 4 && sprite != null && sprite.parent != null && state != null && state.showPrimed())
                super.update();
            else       killAndErase();
        }

    }

    //Life drain from a target to the hero.
    public static final class Lifesteal extends RasterFX {

        private CharSprite   hero;
        /**
         * Follows flash's states: 0 pending, 1 tinted, 2 released.
         */
        private int          tintState;

        private Lifesteal() {
            super(new RedLeafRaster.Lifesteal());
        }

        /** Defers to the render thread and re-checks liveness there. */
        public static void show(Hero hero, Char target, boolean bodyLinked) {
            if                          (hero == null || target == null) return;
            CharSprite hs = hero.sprite;
            if       (hs == null || !hs.visible) return;
            CharSprite ts = target.sprite;
            // Read on the game thread, because the target may move or die before the lambda runs.
            int tpos = target.pos;      //primitive so the lambda may capture it
            Game.runOnRenderThread(() -> {
                // Checked again on the render thread, since the hero sprite may have left the
                // scene by then.
                if         (hs.parent == null || Dungeon.level == null) return;
                float x0    = cx(hs), y0 = cy(hs);
                float x1, y1;
                if                   (ts != null && ts.parent != null) {  //recheck liveness
                    x1 = cx(ts);
                    y1 = cy(ts);
                } else {
                    int w  = Dungeon.level.width();
                    // Falls back to the centre of the target's 16-pixel tile; with width 32 and
                    // tpos 70 this is column 6 and row 2, giving (104, 40).
                    x1 =             (tpos % w + 0.5f) * 16;
                    y1 = (tpos / w + 0.5f) * 16;
                }
                long seed = RedLeafFX.seedFor(tpos);
                //side the target is on; the seed breaks ties
                int dir = (Math.abs(x1 - x0) >= 1f) ? (x1 > x0 ? 1 : -1) : ((seed & 0x100) != 0 ? 1 : -1);
                Lifesteal fx = new Lifesteal();
                fx.hero = hs;
                ((RedLeafRaster.Lifesteal) fx.raster).reset(seed, Math.round(x1), Math.round(y1), Math.round(x0), Math.round(y0),
                        dir, bodyLinked);
                fx.start();
            });
        }

        @Override
        public void onTime(float t) {
            RedLeafRaster.Lifesteal r = (RedLeafRaster.Lifesteal) raster;
            // Tracks the hero each frame, so the drain ends on the sprite even while it moves.
            if (this.hero != null && this.hero.parent != null) r.hero(Math.round(cx(this.hero)), Math.round(cy(this.hero)));
            // Tints from 0.1 s to one third of a second, with the strength taken from the raster.
            this.tintState = flash(this.hero, this.tintState, t, 0.1f, 0.33333334f,
                    0xFF4A3A, RedLeafRaster.Lifesteal.tint(t));
        }

        @Override
        public void onFinish() {
            // Releases a tint still held if the effect ends inside its window.
            if                 (tintState == 1) unflash(hero);
            tintState = 2;
        }

    }

    //Revive effect, with letterbox bars on the UI camera.
    public static final class Revive extends RasterFX {

        private CharSprite       hero;

        /**
         * Drawn with the UI camera, so the bars stay fixed on screen while the main camera
         * scrolls.
         */
        private PixelQuads.Layer bars;       //uiCamera HUD, not the effect layer
        private boolean          burstSound; //burst sound already played

        private int              tintState;

        private Revive() {
            super(new RedLeafRaster.Revive());
        }

        public static void play(Hero hero, Object reviver) {
            if               (hero == null) return;
            CharSprite hs = hero.sprite;
            if       (hs == null || hs.parent == null) return;
            float x0 = cx(hs), y0 = cy(hs);
            long seed = RedLeafFX.seedFor(hero.pos);
            //side the reviver is on, 0 if there is none
            int face = 0;
            if                      (reviver instanceof Char && reviver != hero) {
                Char    rc = (Char) reviver;
                CharSprite rs   = rc.sprite;
                // Uses the reviver's sprite, then its tile centre, then x0; x0 gives a zero gap,
                // so the seed bit decides the side.
                float x1 = (rs           !=  null && rs.parent != null) ? cx(rs) :
                        Dungeon.level != null ? (rc.pos % Dungeon.level.width() + 0.5f) * 16f : x0;
                face = Math.abs(x1 - x0) >= 1f ? (x1 > x0 ? 1 : -1) : ((seed & 0x100) != 0 ? 1 : -1);
            }
            Revive fx = new Revive();
            fx.hero = hs;
            ((RedLeafRaster.Revive) fx.raster).reset(seed, Math.round(x0), Math.round(y0), face);
            // Gives the raster the viewport before start uploads the first frame.
            fx.view();
            Sample.INSTANCE.play("sounds/teleport.mp3", 1f, 0.8f);
            fx.start();

            //bars only if the effect was placed on a scene
            if (fx.parent != null && GameScene.scene != null && PixelScene.uiCamera != null) {
                fx.bars = new PixelQuads.Layer();
                fx.bars.cam = PixelScene.uiCamera;

                GameScene.scene.add(fx.bars);
                fx.updateBars(0);
            }

        }

        //two letterbox quads, 8 values each
        private final double[] barQuads = new double[8 * 2];

        private void updateBars(float t) {
            if                   (bars == null) return;
            Camera ui = PixelScene.uiCamera;
            double g = RedLeafRaster.Revive.letterbox(RedLeafRaster.Revive.frameOf(t)) / 10.0;
            // With a 480 by 270 UI camera, min(480, 270) * 0.104166664 is 28.125, which rounds to
            // 28; a letterbox value of 10 makes g 1, so h is 28.
            int h = (int) Math.round(g * Math.round(Math.min(ui.width, ui.height) * 0.104166664f));
            // A zero height clears the layer, so no bar is drawn at all.
            if    (h <= 0) {
                bars.quads.clear();
                return;
            }
            // rh holds the full width, and rb puts the lower bar flush with the bottom.
            int rh = ui.width, rb = ui.height - h;//bars span full width
            barQuads[0] = 0;
            barQuads[1] = 0;
            barQuads[2] = rh;
            barQuads[3] = h; //upper
            barQuads[4] = 12;
            barQuads[5] = 6;
            barQuads[6] = 8;
            barQuads[7] = 1;
            barQuads[8] = 0;
            barQuads[9] = rb; //lower
            barQuads[10] = rh;
            barQuads[11] = h;
            barQuads[12] = 12;
            barQuads[13] = 6;
            barQuads[14] = 8;
            barQuads[15] = 1;
            // Uploads both bars as two quads at full alpha.
            bars.quads.upload(barQuads, 2, 1);
        }

        /** Pass the main camera's viewport to the raster. */
        private void view() {
            Camera cam = Camera.main;
            // With no main camera the raster keeps the last viewport it was given.
            if       (cam == null) return;
            ((RedLeafRaster.Revive) raster).view(cam.scroll.x, cam.scroll.y, cam.width, cam.height);
        }

        @Override
        public void onTime(float t) {
            RedLeafRaster.Revive r = (RedLeafRaster.Revive) raster;
            if (hero != null && hero.parent != null) r.hero(Math.round(cx(hero)), Math.round(cy(hero)));
            view();
            updateBars(t);
            // Gold tint from 0.7 s to about 0.967 s.
            this.tintState = flash(this.hero, this.tintState, t, 0.7f,
                    0.96666664f, 0xFFD27A, RedLeafRaster.Revive.tint((double) t));
            // The flag keeps the burst sound to a single play, even though frames of 42 and above
            // last many updates.
            if (!burstSound && RedLeafRaster.Revive.frameOf((double) t) >= 42) {
                burstSound = true;
                Sample.INSTANCE.play("sounds/evoke.mp3", 0.9f, 1.1f);
            }
        }

        @Override
        public void onFinish() {
            if             (tintState == 1) unflash(hero);
            tintState = 2;
            // Nulling bars after destroying them keeps the layer from being freed twice.
            if     (bars != null) {
                bars.killAndErase();
                bars.destroy();
                bars = null;
            }
        }

    }

    //Decides whether the idle effect stays shown.
    public interface PrimedState {
        /**
         * Read on every Idle update; false ends the effect.
         */
        boolean showPrimed();
    }

}
