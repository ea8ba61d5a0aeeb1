/*
 * Plays a timed gravity-wave burst. On its first update the Group registers in a static active
 * set, becomes the only effect that draws, freezes particle emitters and installs a terrain pass
 * in the scene, then advances its own clock each frame. At 0.7 s, or at once when immediate, it
 * detonates: it plays a sound and damages the listed characters, which releases the emitter
 * freeze. At 2.0 s it tears itself down. draw() feeds the clock through GravityWaveModel to size
 * and fade seven glow sprites around the target point or the hero's chest, and cleanup() or the
 * static ensureCleanState() restores the shared static state.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.graphics.Pixmap;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;

import java.util.ArrayList;

public class GravityWaveEffect extends Group {

    /**
     * Mirrors whether ACTIVE is non-empty; it is written only inside refreshFreezeState and
     * ensureCleanState, and volatile lets other threads read it without the lock.
     */
    public static volatile boolean isActive = false;

    /**
     * Effects that have run their first update and are not yet cleaned up; guarded by the class
     * lock.
     */
    private static final java.util.Set<GravityWaveEffect> ACTIVE = new java.util.HashSet<>();
    /**
     * Emitter.freezeEmitters as it stood when the first of overlapping effects registered,
     * restored whenever no effect holds the freeze.
     */
    private static boolean baselineFreezeEmitters = false;
    /**
     * Most recently started effect; only it draws its core and only it can keep emitters frozen.
     */
    private static GravityWaveEffect visualOwner = null;

    private Image[] core;

    private GravityWaveTerrainPass pass;

    private final Hero hero;

    private PointF targetCenter  = null;
    private int    targetCell    = -1;
    /**
     * Half-width in pixels of the distorted region; affects() also turns it into a cell radius.
     */
    private float  halfBox       = 72f;
    private float  coreScale     = 1f;
    private boolean isRepulse    = false;
    private boolean immediate    = false;

    private boolean initialized  = false;
    private double  time         = 0.0;

    private boolean detonated    = false;
    private boolean cleanedUp    = false;

    /**
     * Scratch output for GravityWaveModel.evaluate; draw() reads only slot 0, the charge.
     */
    private final double[] coreModel = new double[8];

    private final ArrayList<Char> enemiesToDamage;
    private final int damagePerEnemy;
    private final Object source;

    public GravityWaveEffect(PointF targetCenter, int targetCell, float scale,
                             boolean isRepulse, boolean immediate,
                             ArrayList<Char> enemiesToDamage,
                             int damagePerEnemy, Object source) {
        super();
        this.hero            = Dungeon.hero != null ? Dungeon.hero : null;
        this.targetCenter    = targetCenter;
        this.targetCell      = targetCell;
        // One unit of scale is 16 pixels, floored at 16; e.g. scale 4.5 gives halfBox 72.
        this.halfBox         = Math.max(16f, scale * 16f);

        // Scale 4.5 gives coreScale 1 and scale 9 gives 2; small scales stop shrinking the core at
        // 0.4.
        this.coreScale       = Math.max(0.4f, scale / 4.5f);
        this.isRepulse       = isRepulse;
        this.immediate       = immediate;
        this.enemiesToDamage = enemiesToDamage;
        this.damagePerEnemy  = damagePerEnemy;
        this.source          = source;
    }

    private void cleanup() {
        // Repeat calls return here, since destroy(), killAndErase() and the end of update() can
        // each reach cleanup.
        if (cleanedUp) return;
        cleanedUp = true;

        releaseCore();
        // An effect that never updated never joined ACTIVE or created a pass, so no shared state
        // needs undoing.
        if (!initialized) return;

        synchronized (GravityWaveEffect.class) {
            ACTIVE.remove(this);
            if (visualOwner == this) visualOwner = null;
            // If this was the owner, the slot is now empty and the emitters return to the
            // baseline.
            refreshFreezeState();
        }

        if (pass != null) {
            GameScene.clearGravityWavePass(pass);
            pass = null;
        }
        if (GameScene.scene != null) {
            com.obletra.shatteredpixeldungeon.ui.AttackIndicator.updateState();
        }
    }

    private void createCore() {
        // The texture is generated once and shared by every effect's images through this cache
        // key.
        if (!TextureCache.contains("gravity-wave:soft-core")) {
            SmartTexture texture = TextureCache.create("gravity-wave:soft-core", 64, 64);
            Pixmap bitmap = texture.bitmap;
            // radial soft-falloff sprite, alpha stored in the low byte
            for (int y = 0; y < 64; ++y) {
                for (int x = 0; x < 64; ++x) {
                    // Distance from the texture centre in units of the 32-pixel radius, so r
                    // reaches 1 at the middle of each edge.
                    double r = Math.hypot((x - 31.5) / 32.0, (y - 31.5) / 32.0);
                    double f = Math.max(0.0, 1.0 - r * r);
                    // Falloff (1 - r^2)^2 gives full alpha at the centre and zero where r >= 1;
                    // e.g. r = 0.5 gives f = 0.75 and alpha (int)(255 * 0.5625) = 143.
                    int alpha = (int) (255.0 * f * f);
                    bitmap.drawPixel(x, y, 0xFFFFFF00 | (alpha & 0xFF));
                }
            }
            texture.filter(Texture.LINEAR, Texture.LINEAR);
        }

        // Layers 0 to 2 follow the charge-up and 3 to 6 the impact flash; draw() depends on this
        // count and order.
        core = new Image[7];
        for (int i = 0; i < core.length; ++i) {
            core[i] = new Image("gravity-wave:soft-core");
            core[i].camera = Camera.main;
            add(core[i]);
        }
    }

    private void detonate() {
        if (detonated || cleanedUp) return;
        detonated = true;
        // Detonation ends the freeze, because refreshFreezeState freezes only for an owner that
        // has not yet detonated.
        synchronized (GravityWaveEffect.class) { refreshFreezeState(); }

        Sample.INSTANCE.play("sounds/blast.mp3");
        if (enemiesToDamage != null) {
            for (Char ch : enemiesToDamage)
                if (ch != null && ch.isAlive()) ch.damage(damagePerEnemy, source);
        }
        if (GameScene.scene != null) {
            com.obletra.shatteredpixeldungeon.ui.AttackIndicator.updateState();
        }
    }

    /**
     * Force-resets shared state without each effect's full cleanup. Effects are marked cleaned up,
     * so their later update, draw and cleanup return at once, and every gravity wave pass in the
     * scene is cleared.
     */
    public static synchronized void ensureCleanState() {
        if (!ACTIVE.isEmpty()) {
            Emitter.freezeEmitters = baselineFreezeEmitters;
            for (GravityWaveEffect e : new java.util.ArrayList<>(ACTIVE)) {
                e.cleanedUp = true;
                e.releaseCore();
            }
            ACTIVE.clear();
            visualOwner = null;
        }
        isActive = false;
        if (GameScene.scene != null) {
            com.obletra.shatteredpixeldungeon.ui.AttackIndicator.updateState();
        }
        GameScene.clearGravityWavePass();
    }

    /**
     * Callers already hold the class lock; this method locks the same class object, so the nested
     * acquisition is reentrant.
     */
    private static synchronized void refreshFreezeState() {
        if (ACTIVE.isEmpty()) {
            isActive = false;
            Emitter.freezeEmitters = baselineFreezeEmitters;
            return;
        }

        isActive = true;
        GravityWaveEffect owner = visualOwner;
        // Older effects still in ACTIVE never freeze emitters; only an owner that is still live
        // and has not yet detonated does.
        if (owner != null && !owner.detonated && !owner.cleanedUp) {
            Emitter.freezeEmitters = true;
        } else {
            Emitter.freezeEmitters = baselineFreezeEmitters;
        }
    }

    private void releaseCore() {
        if (core == null) return;
        for (Image img : core) {
            remove(img);
            img.destroy();
        }
        core = null;
    }

    public static synchronized GravityWaveEffect visualOwner() { return visualOwner; }

    /**
     * A sprite counts only if it is visible, alive and on a cell in the hero's field of view. With
     * a target cell, anything within halfBox/16 + 1 cells is caught (halfBox 48 gives 4 cells);
     * otherwise only the hero or a listed enemy is.
     */
    public boolean affects(CharSprite spr) {
        if (spr == null || !spr.visible || !spr.exists) return false;
        Char ch = spr.ch;
        if (ch == null || !ch.isAlive() || Dungeon.level == null || Dungeon.level.heroFOV == null) return false;
        int pos = ch.pos;
        if (pos < 0 || pos >= Dungeon.level.heroFOV.length || !Dungeon.level.heroFOV[pos]) return false;
        if (targetCell >= 0 && Dungeon.level != null) {
            return Dungeon.level.distance(pos, targetCell) <= halfBox / 16f + 1f;
        }
        return ch == hero || (enemiesToDamage != null && enemiesToDamage.contains(ch));
    }

    @Override
    public void destroy() {
        cleanup();
        super.destroy();
    }

    @Override
    public void draw() {
        if (cleanedUp || visualOwner != this) return;
        // Without a fixed target the core sits on the hero's chest, so it is skipped while the
        // hero sprite is missing or hidden.
        if (targetCenter == null && (hero == null || hero.sprite == null || !hero.sprite.visible)) return;
        if (core == null) createCore();
        GravityWaveModel.evaluate(time, coreModel);
        // Charge climbs from 0 to 1 up to 0.7 s and is 0 afterwards, so power stays 0 until charge
        // passes 0.4; e.g. charge 0.7 gives power 0.5.
        float power = (float) Math.max(0.0, (coreModel[0] - 0.4) / 0.6);
        float flash = 0f;
        // A sine hump over 0.7 to 0.95 s that peaks at 1 at 0.825 s; outside this window layers 3
        // to 6 are invisible.
        if (time >= 0.7 && time <= 0.95) {
            flash = (float) Math.pow(Math.max(0.0, Math.sin((time - 0.7) * Math.PI / 0.25)), 1.2);
        }
        // Every layer is also faded by the hero sprite's alpha.
        float heroAlpha = hero != null && hero.sprite != null ? hero.sprite.am : 1f;
        float centerX = getCenterX(), centerY = getCenterY();
        for (int i = 0; i < core.length; ++i) {
            float size, alpha;
            int color;
            // Repulse uses warm colours and the other mode cool ones; sizes and alpha weights are
            // identical in both.
            if (isRepulse) {
                switch (i) {
                    case 0: size = coreScale * 1.75f; alpha = power * 0.27450982f; color = 0xFFB040; break;
                    case 1: size = coreScale * 1.00f; alpha = power * 0.5882353f; color = 0xFFD080; break;
                    case 2: size = coreScale * 0.50f; alpha = power * 0.9019608f; color = 0xFFFFFF; break;
                    case 3: size = coreScale * 4.50f; alpha = flash * 0.11764706f; color = 0xFF6020; break;
                    case 4: size = coreScale * 2.50f; alpha = flash * 0.23529412f; color = 0xFF9030; break;
                    case 5: size = coreScale * 1.25f; alpha = flash * 0.50980395f; color = 0xFFC060; break;
                    default: size = coreScale * 0.50f; alpha = flash * 0.8627451f; color = 0xFFFFFF; break;
                }
            } else {
                switch (i) {
                    case 0: size = coreScale * 1.75f; alpha = power * 0.27450982f; color = 0xA0D2FF; break;
                    case 1: size = coreScale * 1.00f; alpha = power * 0.5882353f; color = 0xD7EBFF; break;
                    case 2: size = coreScale * 0.50f; alpha = power * 0.9019608f; color = 0xFFFFFF; break;
                    case 3: size = coreScale * 4.50f; alpha = flash * 0.11764706f; color = 0xDCF0FF; break;
                    case 4: size = coreScale * 2.50f; alpha = flash * 0.23529412f; color = 0xDCF0FF; break;
                    case 5: size = coreScale * 1.25f; alpha = flash * 0.50980395f; color = 0xDCF0FF; break;
                    default: size = coreScale * 0.50f; alpha = flash * 0.8627451f; color = 0xDCF0FF; break;
                }
            }
            // The texture is 64 px wide, so scale size/32 draws it 2*size across and the size
            // offset centres it; e.g. coreScale 2 gives layer 3 a size of 9 and a width of 18 px.
            core[i].scale.set(size / 32f);
            core[i].x = centerX - size;
            core[i].y = centerY - size;
            core[i].color(color);
            core[i].alpha(alpha * heroAlpha);
        }
        super.draw();
    }

    public float getCenterX() { return targetCenter != null ? targetCenter.x : getHeroChestX(); }
    public float getCenterY() { return targetCenter != null ? targetCenter.y : getHeroChestY(); }
    /**
     * Falls back from the stored hero's sprite to the current Dungeon.hero's sprite, then to 0.
     */
    public float getHeroChestX() { return hero != null && hero.sprite != null ? hero.sprite.bodyX() + hero.sprite.bodyWidth() * 0.5f : Dungeon.hero != null && Dungeon.hero.sprite != null ? Dungeon.hero.sprite.bodyX() + Dungeon.hero.sprite.bodyWidth() * 0.5f : 0f; }
    /**
     * Chest height is taken at 40% of the body height from bodyY.
     */
    public float getHeroChestY() { return hero != null && hero.sprite != null ? hero.sprite.bodyY() + hero.sprite.bodyHeight() * 0.4f : Dungeon.hero != null && Dungeon.hero.sprite != null ? Dungeon.hero.sprite.bodyY() + Dungeon.hero.sprite.bodyHeight() * 0.4f : 0f; }

    public Hero hero() { return hero; }

    @Override
    public void killAndErase() {
        cleanup();
        super.killAndErase();
    }

    public double time() { return time; }

    @Override
    public void update() {
        // Children still update after teardown; the return only skips this effect's own timing.
        super.update();
        if (cleanedUp) return;

        // Registration waits for the first update, so an effect that is constructed but never
        // updated leaves no shared state.
        if (!initialized) {
            initialized = true;
            synchronized (GravityWaveEffect.class) {
                // Only the first of overlapping effects records the baseline, so an existing
                // freeze is not mistaken for it.
                if (ACTIVE.isEmpty()) baselineFreezeEmitters = Emitter.freezeEmitters;
                ACTIVE.add(this);
                visualOwner = this;
                refreshFreezeState();
            }
            pass = new GravityWaveTerrainPass();
            float cx = getCenterX(), cy = getCenterY();
            pass.activate(cx, cy);
            pass.setHalfBox(halfBox);
            if (isRepulse) {
                pass.setGlintColor(1.0f, 0.627451f, 0.3137255f);
            } else {
                pass.setGlintColor(0.6666667f, 0.84313726f, 1.0f);
            }
            if (immediate) {
                // Immediate waves skip the charge-up, start at impact time and deal damage during
                // the first update.
                time = 0.7;
                pass.setManualTime(0.7);
                detonate();
            } else {
                pass.setManualTime(0);
                Sample.INSTANCE.play("sounds/meld.mp3");
            }
            GameScene.setGravityWavePass(pass);
        }

        // The clock advances on the first frame too, right after initialization.
        time += Game.elapsed;

        // The pass is driven only while the scene still holds this one, because a newer effect may
        // have replaced it.
        if (pass != null && GameScene.getGravityWavePass() == pass) {
            pass.setHeroChest(getCenterX(), getCenterY());
            pass.setManualTime(time);
        }

        if (!detonated && time >= 0.7) detonate();
        // Matches the model's 2.0 s end; cleanup runs before killAndErase, whose own cleanup call
        // then returns at once.
        if (time >= 2.0) {
            if (!detonated) detonate();
            cleanup();
            killAndErase();
        }
    }
}
