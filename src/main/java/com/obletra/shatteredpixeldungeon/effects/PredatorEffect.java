package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.graphics.Pixmap;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.BloodParticle;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.Predator;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Predator's bite presentation: the mouth lunges along the trajectory, pierces every Char on
 * the path and drags it along, then chews the cone targets three times. Timing comes from
 * {@link PredatorTimeline}; the frames are drawn by {@link PredatorRasterizer} into a texture
 * that is re-uploaded every frame. A tap anywhere after the first beat skips to the end and
 * resolves every remaining hit at once.
 */
public class PredatorEffect extends Group {

    // The mouth-open frame of the bite sheet: 112x160.
    private static final int SRC_W = 112, SRC_H = 160;

    // Damage multipliers for the three bites. Raw damage, no accuracy/armor rolls.
    private static final float[] CHEW_MULT = {0.50f, 0.60f, 0.75f};

    // ---------------------------------------------------------------- fields
    private final Hero hero;
    private final ArrayList<Integer> trajectory;
    private final ArrayList<Char> coneTargets;
    private final HashMap<Char, Float> targetDistances;
    private final Predator weapon;
    private final Callback callback;

    // direction of the bite: start -> trajectory cell, expressed in pixel space
    private final float dir, dcos, dsin;

    // hero baseline for the kick offset
    private final float heroBaseX, heroBaseY;

    private final Object txKey = new Object();

    private PredatorRasterizer raster;
    private SmartTexture tx;
    private Image img;

    private int ox, oy;
    private float time = 0f;

    // openness of the previous frame, for the motion smear
    private float prevGape = Float.NaN;

    // per-frame remap for upload
    private int[] uploadScratch;

    // deterministic event gates
    private boolean pierced = false;
    private int     bitesDone = 0;    // bites applied so far

    // kick currently applied to the camera (px), re-applied as a delta each frame
    private float kickApplied = 0f;

    private boolean released = false;
    private boolean skipRequested = false;
    private PointerArea skipArea;

    public PredatorEffect(Hero hero,
                          ArrayList<Integer> trajectory,
                          ArrayList<Char> coneTargets,
                          HashMap<Char, Float> targetDistances,
                          Predator weapon,
                          Callback callback) {
        this.hero            = hero;
        this.trajectory      = trajectory;
        this.coneTargets     = coneTargets;
        this.targetDistances = targetDistances;
        this.weapon          = weapon;
        this.callback        = callback;

        // Bite direction in cell space; the art faces right at angle 0.
        int W = Dungeon.level.width();
        int cx = hero.pos % W, cy = hero.pos / W;
        // Uses the second trajectory entry as the aim cell, so a non-empty trajectory must hold at
        // least two cells. An empty one aims at the hero's own cell.
        int tc = trajectory.isEmpty() ? hero.pos : trajectory.get(1);
        int tx2 = tc % W, ty2 = tc / W;
        float ddx = tx2 - cx, ddy = ty2 - cy;
        // A zero offset would give atan2(0, 0); it is forced to 0 so the art faces right.
        this.dir = (ddx == 0 && ddy == 0) ? 0f : (float) Math.atan2(ddy, ddx);
        this.dcos = (float) Math.cos(dir);
        this.dsin = (float) Math.sin(dir);

        this.heroBaseX = hero.sprite != null ? hero.sprite.x : 0;
        this.heroBaseY = hero.sprite != null ? hero.sprite.y : 0;

        // Without a sprite, raster stays null and the first update resolves every hit at once
        // through finishNow.
        if (hero.sprite == null) return;

        int[] frame = loadFrame();

        // Square texture large enough for the rotated frame in any direction.
        int size = 2 * (int) Math.ceil(Math.hypot(120.0, 80.0) + 4);
        // 2 * ceil(144.22 + 4) = 298 px per side. This holds the mouth at any rotation around the
        // center.
        raster = new PredatorRasterizer(frame, size, size);

        // position: centered on the hero sprite
        float heroCx = hero.sprite.x + hero.sprite.width() / 2f;
        float heroCy = hero.sprite.y + hero.sprite.height() / 2f;
        // Centers the square texture on the hero. The rasterizer draws the mouth relative to the
        // texture center, so the bite starts at the hero.
        ox = (int) Math.floor(heroCx) - size / 2;
        oy = (int) Math.floor(heroCy) - size / 2;

        tx = TextureCache.create(txKey, size, size);
        tx.filter(Texture.NEAREST, Texture.NEAREST);
        tx.wrap(Texture.CLAMP, Texture.CLAMP);
        tx.bitmap.setBlending(Pixmap.Blending.None);
        img = new Image(tx);
        img.x = ox;
        img.y = oy;
        add(img);

        // Red screen flash, sized and shown per frame while the flash is alive.
        flashBlock = new ColorBlock(1, 1, 0xFFFF001A);
        flashBlock.visible = false;
        add(flashBlock);

        // Pan the camera toward the bite, not the hero.
        if (Camera.main != null) {
            // Pans toward the fourth trajectory cell, or the last one if the path is shorter. For
            // example, a 2-cell path pans to index 1.
            int beamTc = trajectory.isEmpty() ? hero.pos : trajectory.get(Math.min(3, trajectory.size() - 1));
            Camera.main.panTo(DungeonTilemap.tileCenterToWorld(beamTc), 4f);
        }
        // full-screen tap-to-skip, added last so it sits on top. Ignored for the first beat
        // so the triggering input can't skip instantly.
        skipArea = new PointerArea(-100000, -100000, 200000, 200000) {
            @Override
            public void onClick(PointerEvent event) {
                // 0.25 s of effect time must pass before a tap counts.
                if (time >= 0.25f) skipRequested = true;
            }
        };
        // Level 0 lets taps still reach whatever lies underneath.
        skipArea.blockLevel = 0; // don't block other overlays
        add(skipArea);

        redraw();
    }

    // ---------------------------------------------------------------- impact sound
    // stab sound for the first bites, the strong hit for the last; pitch rises per bite
    private void playHitSound(int strength){
        // Stages 0, 1 and 2 play at pitch 0.9, 1.0 and 1.1. Only stage 2 uses the strong hit.
        Sample.INSTANCE.play(strength==2 ? "sounds/hit_strong.mp3" : "sounds/hit_stab.mp3",
                1f, 0.9f + strength*0.1f);
    }

    // Full-screen red flash.
    private ColorBlock flashBlock;

    // Camera kick along the bite direction, applied as a delta to the last applied kick.
    private void applyKick(float kick) {
        Camera cam = Camera.main;
        if (cam == null) return;
        // Only the change since the last call is applied, so the camera offset never accumulates.
        // applyKick(0) removes whatever kick is left.
        float delta = kick - kickApplied;
        if (delta == 0f) return;
        cam.scroll.offset(-dcos * delta, -dsin * delta);
        kickApplied = kick;
    }

    // ---------------------------------------------------------------- one bite: damage all + blood

    private void bite(int stage){
        doChewHits(CHEW_MULT[stage]);
        playHitSound(stage);
        // Only the final bite shakes the screen.
        if (stage == PredatorTimeline.BITES.length - 1) {
            com.obletra.shatteredpixeldungeon.scenes.PixelScene.shake(3f, 0.35f);
        }
    }

    // per-particle blood bursting at the mauled cell, streaking out along the strike direction
    private void blood(Char ch){
        com.watabou.utils.PointF cc = ch.sprite.center();
        // bitesDone still equals the current stage here, because it is incremented after bite().
        // That gives 4, 7 and 10 particles.
        CellEmitter.center(ch.pos).burst(BloodParticle.FACTORY, 4 + bitesDone*3);

        float dx=cc.x-(hero.sprite.x+hero.sprite.width()/2f);
        float dy=cc.y-(hero.sprite.y+hero.sprite.height()/2f);
        // hit side: which side of the strike line the target is on
        float cross = -dsin*dx + dcos*dy;
        // Zero when the target lies exactly on the strike line, which means no sideways push.
        float perpSide = Math.signum(cross);
        final int stage=bitesDone; // later bites: more and faster particles
        Emitter em = GameScene.emitter();
        if (em == null) return;
        em.pos(cc.x-2, cc.y-2, 4, 4);
        em.burst(new Emitter.Factory(){
            @Override public void emit(Emitter emm,int index,float x,float y){
                // 10 + 7 * stage particles: 10, 17 and 24.
                PixelParticle.Shrinking b=(PixelParticle.Shrinking)emm.recycle(PixelParticle.Shrinking.class);
                b.reset(x,y,Random.oneOf(0xFFC41828,0xFFC41828,0xFF780814,0xFFFF5A50), index%6==0?2:1, Random.Float(0.25f,0.5f));
                // mostly along the strike, pushed sideways away from the hit side
                float speed=Random.Float(30,110+stage*40);
                float ang=Random.Float(-60,60) - perpSide*Random.Float(10,50);
                // ang is used as a sideways speed, not an angle. It is added along the
                // perpendicular (-dsin, dcos).
                b.speed.set(dcos*speed - dsin*ang, dsin*speed + dcos*ang);
                // Drag of twice the velocity plus a constant downward pull of 120.
                b.acc.set(-b.speed.x*2, -b.speed.y*2 + 120);
            }
        },10+stage*7);
    }

    /** Every living cone target takes bite damage scaled by closeness and {@code mult}, and is
     *  paralysed for a turn. */
    private void doChewHits(float mult) {
        for (Char ch : coneTargets) {
            if (!ch.isAlive()) continue;
            Float d = targetDistances.get(ch);
            // Distance 0 or no entry gives full closeness, and 5 or more gives 0. With min 4, max
            // 10 and d = 2.5, base is 7; at mult 0.75 the hit deals (int) 5.25 = 5.
            float closeness = Math.max(0f, 1f - (d != null ? d : 0f) / 5f);
            float base = weapon.min() + (weapon.max() - weapon.min()) * closeness;
            ch.damage((int) (base * mult), hero);   // raw bite damage
            // Applied to every living target on each bite, even off screen.
            Buff.affect(ch, Paralysis.class, 1.0f);
            // visual flash + blood, only while the effect is still on screen
            if (!released) {
                CharSprite s = ch.sprite;
                if (s != null && s.visible && s.parent != null) {
                    s.flash();
                    blood(ch);
                }
            }
        }
    }

    /** The lunge: pierce every Char on the path with one raw hit, then move each onto the
     *  furthest free passable cell of the path, walking back from its end. */
    private void doPierceHitsAndPush() {
        // pierce damage tracks weapon level
        int pierceDamage = Math.max(1, weapon.level());
        // Filled in trajectory order, then walked backwards, so the farthest victim gets the
        // farthest free cell.
        ArrayList<Char> hit = new ArrayList<>();
        for (int c : trajectory) {
            Char ch = Actor.findChar(c);
            if (ch != null && ch != hero) {
                hit.add(ch);
                ch.damage(pierceDamage, hero);
                Buff.affect(ch, Vulnerable.class, 2.0f);
                Buff.affect(ch, Paralysis.class, 1.0f);
                CharSprite s = ch.sprite;
                if (s != null && s.visible) s.flash();
            }
        }
        // move each, walking the free-cell frontier (never onto another char)
        int frontier = trajectory.size() - 1;
        for (int i = hit.size() - 1; i >= 0; i--) {
            Char ch = hit.get(i);
            int dest = -1;
            while (frontier >= 0) {
                int c = trajectory.get(frontier--);
                // A victim may keep its own cell, but never land on another Char.
                if (Actor.findChar(c) != null && Actor.findChar(c) != ch) continue;
                if (!Dungeon.level.passable[c] || Dungeon.level.avoid[c]) continue;
                dest = c; break;
            }
            // No free cell is left behind the frontier, so this victim stays where it is.
            if (dest == -1) continue;
            // Dead victims are not moved, but the cell they were given is still used up.
            if (ch.pos != dest && ch.isAlive()) {
                int from = ch.pos;
                ch.pos = dest;
                if (ch.sprite != null) ch.sprite.move(from, dest);
            }
        }
    }

    /** End-now: resolve any unfired events then release. Used by skip (lossless). */
    private void finishNow() {
        if (released) return;
        // Pierce always comes before the bites, in the same order as the timed path.
        if (!pierced) { pierced = true; doPierceHitsAndPush(); }
        // Skipped bites deal full damage and blood but play no sound or shake.
        while (bitesDone < PredatorTimeline.BITES.length) {   // fire every remaining bite
            doChewHits(CHEW_MULT[bitesDone]);
            bitesDone++;
        }
        release();
        // The callback runs after release, so the hero sprite and camera are already restored.
        if (callback != null) callback.call();
        killAndErase();
    }

    // ---------------------------------------------------------------- texture source

    /** Reads the mouth-open frame (RGBA) from the bite sheet as ARGB pixels. */
    private static int[] loadFrame() {
        int[] out = new int[SRC_W * SRC_H];
        SmartTexture tex = TextureCache.get("fpd/png/predator_bite.png");
        Pixmap bm = tex.bitmap;
        // The mouth-open frame starts at row 320 of the sheet.
        final int FRAME_Y = 320; // top row of the frame in the sheet
        for (int y = 0; y < SRC_H; y++) {
            for (int x = 0; x < SRC_W; x++) {
                int t = bm.getPixel(x, y + FRAME_Y);
                // The sheet pixel is packed as RGBA; it is repacked so alpha is the top byte.
                int r = t >>> 24, gg = (t >>> 16) & 0xFF, bb = (t >>> 8) & 0xFF, a = t & 0xFF;
                out[y * SRC_W + x] = (a << 24) | (r << 16) | (gg << 8) | bb;   // RGBA -> ARGB
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- render
    private void redraw() {
        float pt  = PredatorTimeline.animTime(time);
        float gape  = PredatorTimeline.openness(pt);
        float length = PredatorTimeline.reveal(pt);
        boolean impact = PredatorTimeline.impact(time);

        raster.clear();
        // The same offset moves both the hero and the mouth center, so the mouth stays attached to
        // the lunge.
        float kx = PredatorTimeline.heroOffset(time);
        raster.render(raster.w / 2f + kx * dcos, raster.h / 2f + kx * dsin, dir,
                gape, prevGape, length, time, impact);
        // Saved after rendering, so the next frame can compare against it for the smear.
        prevGape = gape;
        upload(raster.pixels, tx);

        // red flash covering the whole visible screen
        Camera cam = Camera.main;
        if (cam != null) {
            // Together with the -4 offsets, this leaves a 4 px margin on every side so camera kick
            // and shake never expose an edge.
            float screenW = cam.width + 8, screenH = cam.height + 8;
            float red = PredatorTimeline.redFlash(time);
            boolean show = red > 0.01f;
            flashBlock.visible = show;
            if (show) {
                flashBlock.x = cam.scroll.x - 4;
                flashBlock.y = cam.scroll.y - 4;
                flashBlock.size(screenW, screenH);
                flashBlock.alpha(red);
            }
        }
    }

    // ---------------------------------------------------------------- release

    /** Restore the hero pose/cam and drop the art + texture. Idempotent. */
    private void release() {
        // Both finishNow and destroy reach this method; the flag keeps the teardown to a single
        // run.
        if (released) return;
        released = true;

        // Takes back any camera kick still applied.
        applyKick(0f);
        if (hero != null && hero.sprite != null) {
            hero.sprite.x = heroBaseX;
            hero.sprite.y = heroBaseY;
            if (Camera.main != null) Camera.main.panFollow(hero.sprite, 4f);
        }
        if (skipArea != null) { remove(skipArea); skipArea.destroy(); skipArea = null; }
        if (img != null) { img.killAndErase(); img.destroy(); }
        // Drops the per-instance texture keyed by txKey.
        TextureCache.remove(txKey);
        tx = null;
    }

    // ---------------------------------------------------------------- texture upload

    // ARGB -> RGBA swizzle into the bitmap's buffer, then re-upload.
    private void upload(int[] argb, SmartTexture texture) {
        if (texture == null || texture.bitmap == null) return;
        int n = argb.length;
        // The buffer is grown only when needed and reused every frame.
        if (uploadScratch == null || uploadScratch.length < n) uploadScratch = new int[n];
        int[] s = uploadScratch;
        for (int i = 0; i < n; i++) {
            int p = argb[i];
            // A left rotate by 8 bits moves alpha from the top byte to the bottom one.
            s[i] = (p >>> 24) | (p << 8); // ARGB -> RGBA
        }
        // duplicate() leaves the bitmap's own position and limit untouched. clear() writes from
        // index 0.
        java.nio.ByteBuffer buf = texture.bitmap.getPixels().duplicate();
        buf.clear();
        // Big-endian order puts R in the first byte in memory.
        buf.order(java.nio.ByteOrder.BIG_ENDIAN).asIntBuffer().put(s, 0, n);
        texture.bitmap(texture.bitmap); // re-upload the modified bitmap
    }

    // ---------------------------------------------------------------- overrides

    @Override
    public synchronized void destroy() {
        // Removing the group mid-animation still restores the hero and camera.
        release();
        super.destroy();
    }

    @Override
    public void update() {
        super.update();
        if (released) return;

        float prev = time;
        time += Game.elapsed;
        // A skip or a missing sprite resolves everything now rather than animating.
        if (raster == null || skipRequested || hero.sprite == null) { finishNow(); return; }

        // pierce + push once the animation passes 0.14, then a chew for each bite key crossed
        if (!pierced && PredatorTimeline.animTime(time) >= 0.14f) {
            pierced = true;
            doPierceHitsAndPush();
        }
        // Returns a negative value when no bite is due. The loop fires every crossed bite in
        // order, even when a long frame crosses several.
        int due = PredatorTimeline.biteCrossed(prev, time);
        while (due >= 0 && bitesDone <= due) {
            bite(bitesDone);
            bitesDone++;
        }
        // Checked after this frame's events, so bites reached on the final frame keep their sound
        // and shake.
        if (PredatorTimeline.finished(time)) { finishNow(); return; }

        applyKick(PredatorTimeline.kick(time));

        // hero follows the lunge along the bite direction
        {
            float kx = PredatorTimeline.heroOffset(time);
            // Rounded so the hero sprite stays on whole pixels.
            hero.sprite.x = heroBaseX + Math.round(dcos * kx);
            hero.sprite.y = heroBaseY + Math.round(kx * dsin);
        }

        redraw();
    }
}
