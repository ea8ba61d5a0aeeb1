package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.effects.PixelQuads;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;

/**
 * Visual that runs a TrinketFxRaster. Each frame it calls onTime, rasterizes and uploads the
 * quads, and it removes itself once totalDuration has passed.
 */
public class RasterFX extends Visual {

    protected final TrinketFxRaster  raster;
    protected       float            time;

    private final PixelQuads   quads   = new PixelQuads();
    private       PixelQuads.Layer ground;              //low-layer shadow, or null
    private       boolean          finished;

    /** @param raster the raster that draws this effect;
     *               construct as {@code super(new MyRaster())}. */
    public RasterFX(TrinketFxRaster raster) {
        super(0, 0, 0, 0);
        this.raster = raster;
        // A ground layer exists only when the raster asks for one; every null check on ground
        // depends on this.
        if       (raster.hasGround()) ground = new PixelQuads.Layer();
    }

    //Runs onFinish once.
    private void finish() {
        // destroy, kill, update and start can all reach here, and the flag keeps onFinish to a
        // single call.
        if                  (finished) return;
        finished = true;
        onFinish();
    }

    /** One-shot tint pulse on {@code sprite}: tint while t in [lo,hi), then
     *  release. {@code state} = 0 pending, 1 on, 2 released. Returns the next state. */
    public static int flash(CharSprite sprite, int state, float t,
                            float lo, float hi, int rgb, float amount) {
        if       (state == 2 || sprite == null) return state;         //done or no sprite
        // A detached sprite is released without unflash.
        if (sprite.parent == null) return 2;    //sprite gone
        if        (t < lo) return 0;
        if        (t < hi) {
            sprite.tint(rgb, amount);
            return 1;
        }
        // Only undo a tint that was applied. A t that jumps from below lo to past hi never tints
        // at all.
        if                (state == 1) unflash(sprite);
        return 2;
    }

    /** Restore {@code sprite} colours. Live chars use resetColor(); otherwise
     *  a plain opaque reset. */
    public static void unflash(CharSprite sprite) {
        if (sprite == null) return;
        // Sprites with no live char get a plain colour reset instead.
        if (sprite.ch != null && sprite.ch.isAlive()) sprite.resetColor();
        else {
            sprite.bm = 1;
            sprite.gm = 1;
            sprite.rm = 1;
            sprite.ba = 0;
            sprite.ga = 0;
            sprite.ra = 0;
        }
    }

    //places the effect on the scene's effect layer
    public void addVisualToScene() {
        GameScene.effect(this);
    }

    @Override
    public Camera camera() {
        Camera c = Camera.main;
        return       c != null ? c : super.camera();
    }

    @Override
    public void destroy() {
        finish();
        super.destroy();
        quads.release();
        if   (ground != null) ground.killAndErase();
    }

    //draws the batched quads
    @Override
    public void draw() {
        if (visible) quads.draw(camera());
    }

    //lifetime beyond the raster's own duration
    public double extraDuration() {
        return 0;
    }

    @Override
    public boolean isVisible() {
        return     visible && (parent == null || parent.isVisible());
    }

    @Override
    public void kill() {
        super.kill();
        quads.clear();
        if (ground != null) ground.killAndErase();
        finish();
    }

    //Per frame hook, called before the quads are uploaded.
    public void onTime(float t) {}

    //called once when the effect ends
    public void onFinish() {}

    //Place on the scene and upload the first frame.
    public void start() {
        // The ground layer goes on the floor first. If the effect gets no parent, the ground layer
        // is removed again.
        if     (ground != null) GameScene.floorEffect(ground);

        addVisualToScene();
        if (parent == null) {
            finish();           //close cleanly if no scene took us
            if (ground != null) ground.killAndErase();
            return;
        }
        time = 0;
        onTime(0);
        upload();
    }

    /** Total lifetime - the raster's duration or {@link #extraDuration()},
     *  whichever is longer. */
    public float totalDuration() {
        return (float) Math.max(raster.duration(), extraDuration());
    }

    @Override
    public void update() {
        super.update();
        if (!alive) return;
        time += Game.elapsed;
        // onFinish runs before the effect leaves the scene.
        if (time >= totalDuration()) {
            finish();
            killAndErase();
            return;
        }
        onTime(time);
        upload();
    }

    //upload the main layer and, if present, the ground layer
    private void upload() {
        // The main pass uses mode 2 when a ground layer exists and 0 when it does not. The ground
        // pass uses 1 and rebuilds raster.out, so the main layer is uploaded first.
        raster.frame(time, ground != null ? 2 : 0);
        quads.upload(raster.out, raster.count, am);
        if (ground != null) {
            raster.frame(time, 1);
            ground.quads.upload(raster.out, raster.count, am);
        }
    }

}
