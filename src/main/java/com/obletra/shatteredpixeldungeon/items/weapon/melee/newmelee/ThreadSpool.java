/*
 * A tier-5 spool weapon with melee reach 1 and a thrown attack. Its ranged hits deal no direct
 * damage; they stack entanglement and bloom bleed on the target. A later melee hit spends those
 * stacks as damage. Recalling ammo starts an area ultimate when thread gas covers at least three
 * reachable visible cells. Otherwise it drags each visible, strongly entangled mob one tile toward
 * the hero. Nested groups draw the ultimate, the pull, the missile trail and the gas, and the
 * defend and dodge hooks can trigger a counter against an entangled attacker.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import Easing2.Interpolation;
import app.util.random.LevelEffectCallback;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ThreadEntangle;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.FxQuadBatch;
import com.obletra.shatteredpixeldungeon.effects.Pushing;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.effects.ThreadSpoolUltRasterizer;
import com.obletra.shatteredpixeldungeon.effects.ThreadSpoolUltScene;
import com.obletra.shatteredpixeldungeon.effects.ThreadSpoolUltTimeline;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.Door;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.ColorGradient;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.Easing;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.ParticleSpec;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.TrailRenderer;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 线轴武器：远程命中施加缠丝与绽血；召回时对缠丝目标逐格拉近，
 * 或在线雾覆盖足够可见格时触发大招。
 */
public class ThreadSpool extends PanProjectileWeapon implements CustomItemTexture, CombatHook {

    {
        image = NewColdWeapons.THREAD_SPOOL;
        hitSound = "fpd/mp3/eiv/eiv_thread_tug.mp3";
        hitSoundPitch = 1f;

        tier = 5;
        RCH = 1;  //have a melee range of 1
        throwRange = 4;
        setDamageTypeId("SLASH_TYPE");

        // Ammo starts full. Its size comes from maxAmmo(), so a level-0 spool starts with 2.
        ammo = maxAmmo = maxAmmo();
    }

    /**
     * Damage ceiling grows by one tier per level. With tier 5, level 0 gives 25 and level 2 gives
     * 5*5 + 2*5 = 35.
     */
    @Override
    public int max(int lvl) {
        return 5 * tier +
                lvl * tier;
    }

    /**
     * A melee swing at a target within RCH keeps normal accuracy. A ranged attack, or any hit on a
     * target farther than RCH, returns INFINITE_ACCURACY. If owner or target is null, the normal
     * accuracy path is used.
     */
    @Override
    public float accuracyFactor(Char owner, Char target) {
        if (!isPerformingRangedAttack && (owner == null || target == null
                || Dungeon.level.distance(owner.pos, target.pos) <= RCH)) {
            return super.accuracyFactor(owner, target);
        }
        return Char.INFINITE_ACCURACY;
    }

    /**
     * Splits on how the hit was made. A ranged or out-of-reach hit adds entanglement and bleed
     * stacks and returns 0. A melee hit reads both stacks, empties them, deals the bleed stacks as
     * a separate damage instance, and then passes the entangle intensity to super.proc in place of
     * the incoming damage. Example: intensity 4 and 3 bleed stacks gives 3 bleed damage, and
     * super.proc receives 4.
     */
    @Override
    public int proc(Char attacker, Char defender, int damage) {
        // Without both characters and a level, there is no distance to measure, so the hit passes
        // through unchanged.
        if (attacker == null || defender == null || Dungeon.level == null) {
            return super.proc(attacker, defender, damage);
        }

        boolean inRange = Dungeon.level.distance(attacker.pos, defender.pos) <= RCH;
        // A hit from beyond RCH takes the ranged branch even when the flag is not set.
        if (isPerformingRangedAttack || !inRange) {
            // Intensity is the level plus two. A level-1 spool adds intensity 3 with a duration of
            // 1.
            int intensity = level() + 2;
            Buff.affect(defender, ThreadEntangle.class).add(intensity, 1f);

            // IntRange is inclusive at both ends. A level-0 spool adds 1 to 3 bleed stacks.
            int burst = Random.IntRange(1, level() + 3);
            if (burst > 0) {
                BloomBleed bleed = Buff.affect(defender, BloomBleed.class);
                bleed.stacks += burst;
                // Only raises the bleed duration to 5. A longer remaining duration is kept.
                bleed.duration = Math.max(bleed.duration, 5f);
            }
            if (defender.sprite != null) {
                defender.sprite.showStatus(0xFF0000, Messages.get(this, "status_entangle"));
                defender.sprite.bloodBurstA(attacker.sprite.center(), 4);
            }
            // The log line reports the added intensity, the bleed burst, and the current and
            // maximum ammo.
            GLog.w(Messages.get(this, "ranged_entangle", intensity, burst, ammo, maxAmmo()));
            // 远程命中只施加缠丝与绽血，不造成直接伤害。
            return 0;
        }

        // Both stack counts are read before any buff is changed, because the clearing steps below
        // would otherwise zero them.
        ThreadEntangle entangle = defender.buff(ThreadEntangle.class);
        int intensity = entangle != null ? entangle.intensity : 0;
        BloomBleed bloomBleed = defender.buff(BloomBleed.class);
        int bleed = bloomBleed != null ? bloomBleed.stacks : 0;
        if (entangle != null) {
            // Emptied rather than detached, so a target killed by this hit still leaves thread gas.
            entangle.set(0, 0f);
        }
        if (bloomBleed != null) {
            // The bleed buff is removed entirely once its stacks have been read.
            bloomBleed.detach();
        }

        if (bleed > 0) {
            // The bleed damage is credited to the bloom bleed buff instance when one exists, and
            // otherwise to the Bleeding class.
            defender.damage(bleed, bloomBleed != null ? bloomBleed : Bleeding.class);
            if (defender.sprite != null && attacker.sprite != null) {
                // The blood burst scales with the stacks spent. Three stacks give six particles.
                defender.sprite.bloodBurstA(attacker.sprite.center(), bleed * 2);
            }
        }

        // Nothing is logged when the target carried neither stack.
        if (intensity > 0 || bleed > 0) {
            if (bleed > 0) {
                GLog.i(Messages.get(this, "melee_slash_bleed", defender.name(), intensity, bleed));
            } else {
                GLog.i(Messages.get(this, "melee_slash", defender.name(), intensity));
            }
        }

        // A melee hit on a target with no entanglement hands 0 to super.proc, whatever damage the
        // swing rolled.
        return super.proc(attacker, defender, intensity);
    }

    /**
     * Moves a target one cell toward the hero and returns whether it moved. The step direction is
     * the sign of the hero-minus-target offset on each axis. The combined diagonal step is tried
     * first. Only when that cell is refused and both axes differ are the pure horizontal and
     * vertical steps tried, and a step is kept only if it is strictly closer to the hero than the
     * start. Example: target at (5,5), hero at (2,3), so sx=-1 and sy=-1. The first try is (4,4),
     * then (4,5), then (5,4).
     */
    private boolean pullTargetOneTileCloser(Hero hero, Char target) {
        // Dead targets, missing characters and IMMOVABLE targets are never pulled.
        if (hero == null || target == null || !target.isAlive() || target.properties().contains(Char.Property.IMMOVABLE)) {
            return false;
        }

        int from = target.pos;
        int to = hero.pos;
        int dist = Dungeon.level.distance(from, to);
        // A target already adjacent to the hero is left where it is.
        if (dist <= 1) {
            return false;
        }

        int width = Dungeon.level.width();
        // Cell indices are split into column and row by the level width. For example, cell 43 on a
        // width-20 level is column 3, row 2.
        int fx = from % width;
        int fy = from / width;
        int tx = to % width;
        int ty = to / width;
        int sx = Integer.signum(tx - fx);
        int sy = Integer.signum(ty - fy);

        int best = -1;
        int bestDist = dist;

        // When the two are on the same row or column, one sign is 0, so this candidate becomes a
        // plain straight step.
        int diag = (fx + sx) + (fy + sy) * width;
        if (isPullCandidateValid(diag, target)) {
            best = diag;
        }

        // The fallback needs both axes to be non-zero, because otherwise the horizontal or
        // vertical cell would be the target's own cell or the same straight step.
        if (best == -1 && sx != 0 && sy != 0) {
            int horiz = (fx + sx) + fy * width;
            int vert = fx + (fy + sy) * width;
            if (isPullCandidateValid(horiz, target)) {
                int d = Dungeon.level.distance(horiz, to);
                if (d < bestDist) {
                    best = horiz;
                    bestDist = d;
                }
            }
            // The vertical step wins only if it is strictly closer than the horizontal choice (or
            // the start), so ties keep the horizontal cell.
            if (isPullCandidateValid(vert, target) && Dungeon.level.distance(vert, to) < bestDist) {
                best = vert;
            }
        }

        // No valid cell, or a result equal to the start or the hero's cell, counts as no pull.
        if (best == -1 || best == from || best == to) {
            return false;
        }

        // The logical position changes immediately, and the sprite catches up later through the
        // Pushing animation.
        target.pos = best;
        // A character leaving an open-door cell must call Door.leave on it.
        if (Dungeon.level.map[from] == Terrain.OPEN_DOOR) {
            Door.leave(from);
        }
        // The occupancy, field of view and fog are refreshed right after the move, so they match
        // the new position before the animation plays.
        Dungeon.level.occupyCell(target);
        Dungeon.observe();
        GameScene.updateFog();

        Camera.main.shake(3.5f, 0.18f);
        Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_tug.mp3", 1f, 0.92f);
        Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_cast.mp3", 0.8f, 0.96f);

        if (target.sprite != null && hero.sprite != null) {
            target.sprite.showStatus(0xFF0000, Messages.get(this, "status_pull"));
            target.sprite.bloodBurstA(hero.sprite.center(), 8);
            Splash.at(hero.sprite.center(), 0xD50000, 8);
        }

        // The chosen cell is copied into a final local so the anonymous callback can capture it.
        int finalPos = best;
        ThreadRecallPyramidEffect.show(hero, target, from);

        // The pull damage is dealt only when the push animation's callback runs. It is 1 to
        // level()+3, credited to the hero.
        Actor.add(new Pushing(target, from, finalPos, new Callback() {
            @Override
            public void call() {
                if (target.sprite != null) {
                    target.sprite.place(finalPos);
                }
                Splash.at(DungeonTilemap.raisedTileCenterToWorld(finalPos), 0x8E0000, 6);
                int damage = Random.IntRange(1, level() + 3);
                target.damage(damage, hero);
                GLog.w(Messages.get(ThreadSpool.this, "pull_hit", target.name(), damage));
            }
        }));
        // True tells recallAmmo that at least one pull happened, so it spends a turn.
        return true;
    }

    /**
     * A destination is accepted only if it is inside the map, not solid, passable and free of any
     * character. LARGE targets also need an openSpace cell.
     */
    private boolean isPullCandidateValid(int pos, Char target) {
        if (!Dungeon.level.insideMap(pos) || Dungeon.level.solid[pos] || !Dungeon.level.passable[pos]) {
            return false;
        }
        if (Actor.findChar(pos) != null) {
            return false;
        }
        return !Char.hasProp(target, Char.Property.LARGE) || Dungeon.level.openSpace[pos];
    }

    // 增强版拉天攻击特效
    public static class EnhancedPullSkyStrikeEffect extends Group {
        /**
         * A scene-graph effect that plays the thread-gas ultimate over about 2.8 seconds. The
         * constructor fixes a pixel surface around the hero and visible targets. Each frame then
         * advances a timer, fires one-shot sound and camera beats, deals the damage that has
         * fallen due, moves sprites, and re-renders. The end comes from a skip tap, timeout or
         * loss of the hero sprite; finish() then settles all remaining damage at once. The
         * timestamps here are the tug times, and beatTug keeps one fired flag per entry.
         */
        private static final float[] TUGS = ThreadSpoolUltTimeline.TUGS;

        /**
         * The plan and progress for one struck enemy. baseX and baseY hold the sprite's position
         * at start so it can be restored. visualIndex is the target's slot in the list passed to
         * the scene renderer, or -1 if it is not drawn. The hit counters let damage be dealt
         * incrementally and then completed without doubling.
         */
        public static class StrikeTargetInfo {
            float baseX;
            float baseY;
            boolean spriteMoved = false;
            int visualIndex = -1;
            public Char mob;
            public boolean isInsideCircle;
            public boolean isCenter;
            public int intensity;       // 粘附层数
            public int totalHits;       // 本目标计划总命中数
            public int hitsDealt;       // 已生效命中数
            public int hitDamage;       // 每次命中伤害
            public float interval;      // 每次命中间隔（秒）
            /**
             * Set when the shock step has run, whether or not the mob was still alive, so it is
             * never applied twice.
             */
            public boolean shockDealt;  // 骨枪震击是否已结算
            /**
             * Only read for the first entry in the targets list, which receives the prime hit.
             */
            public boolean primeDealt;

            public StrikeTargetInfo(Char mob, boolean isInsideCircle, boolean isCenter,
                                    int intensity, int totalHits, int hitDamage, float interval) {
                this.mob = mob;
                this.isInsideCircle = isInsideCircle;
                this.isCenter = isCenter;
                this.intensity = intensity;
                this.totalHits = totalHits;
                this.hitsDealt = 0;
                this.hitDamage = hitDamage;
                this.interval = interval;
                this.shockDealt = false;
                this.primeDealt = false;
            }
        }

        /**
         * Each effect instance keys its own textures in TextureCache. Two effects therefore never
         * share a surface, and release() removes only this instance's textures.
         */
        private final Object frontKey = new Object();
        private final Object backKey = new Object();
        private final Object vigKey = new Object();

        private final Hero hero;
        private final ArrayList<Integer> gasCells;
        private final ArrayList<StrikeTargetInfo> targets;

        /**
         * Seconds since the effect started, advanced by Game.elapsed in update().
         */
        private float timer = 0f;
        /**
         * finished makes finish(), and with it damage settlement and turn spending, run at most
         * once. released does the same for texture teardown.
         */
        private boolean finished = false;
        private boolean released = false;
        private float heroBaseX;
        private float heroBaseY;
        /**
         * The world coordinates of the surface's top-left corner. The front and back images are
         * placed here, and scene coordinates are relative to it.
         */
        private int originX;
        private int originY;
        /**
         * The side the hero strikes toward: 1 is right, -1 is left. It also sets the sign of the
         * hero's recoil.
         */
        private int dir = 1;

        private ThreadSpoolUltScene scene;
        private ThreadSpoolUltRasterizer frontPx;
        private ThreadSpoolUltRasterizer backPx;
        private SmartTexture frontTx;
        private SmartTexture backTx;
        private SmartTexture vigTx;
        private Image frontImg;
        private Image backImg;
        private Image vigImg;
        private ColorBlock flashBlock;
        private PointerArea skipArea;
        /**
         * Reused between uploads, and regrown only when a larger pixel array arrives.
         */
        private int[] uploadScratch;
        /**
         * Records whether the back surface drew anything last frame. A frame that draws nothing
         * still has to clear and upload once to erase the old image.
         */
        private boolean backHadContent = false;
        private boolean skipRequested = false;
        /**
         * Passed to the hero's operate and zap animations, so the sprite returns to idle when each
         * finishes.
         */
        private final Callback idleHero = new Callback() {
            @Override
            public void call() {
                if (hero != null && hero.sprite != null) {
                    hero.sprite.idle();
                }
            }
        };

        /**
         * Each beat flag is set the first time the timer passes its threshold, so a sound or shake
         * fires once even if a long frame skips past it.
         */
        private boolean beatStart = false;
        private boolean beatCharge = false;
        private boolean beatJitter = false;
        private boolean beatSnap = false;
        private boolean beatSpear = false;
        private boolean beatSink = false;
        private boolean beatCameraBack = false;
        private final boolean[] beatTug = new boolean[TUGS.length];
        /**
         * Set once moveSprites has shifted the hero, so restoreSprites only resets a sprite this
         * effect moved.
         */
        private boolean heroMoved = false;

        /**
         * Builds everything before the first frame. It keeps only drawable targets, picks the
         * strike direction, sizes a padded surface around the hero and targets, and creates the
         * scene, the two rasterizers and the textures. It layers the images, pans the camera to
         * the gas, installs the skip area and draws frame zero. Hero.sprite must be non-null here;
         * show() checks this first.
         */
        public EnhancedPullSkyStrikeEffect(Hero hero, ArrayList<Integer> gasCells, ArrayList<StrikeTargetInfo> targets) {
            this.hero = hero;
            this.gasCells = gasCells;
            // A null target list becomes empty, so every later loop works without null checks.
            this.targets = targets != null ? targets : new ArrayList<>();

            CharSprite heroSprite = hero.sprite;
            heroBaseX = heroSprite.x;
            heroBaseY = heroSprite.y;

            ArrayList<StrikeTargetInfo> visibleTargets = new ArrayList<>();
            for (StrikeTargetInfo info : this.targets) {
                CharSprite sprite = info.mob == null ? null : info.mob.sprite;
                // Targets with no sprite, a detached or hidden sprite, or a dead mob stay in the
                // damage list but get visualIndex -1, so they are never drawn or moved.
                if (sprite == null || sprite.parent == null || !sprite.visible || !info.mob.isAlive()) {
                    info.visualIndex = -1;
                    continue;
                }
                info.baseX = sprite.x;
                info.baseY = sprite.y;
                info.visualIndex = visibleTargets.size();
                visibleTargets.add(info);
            }

            PointF gasCenter = gasCenter();
            float heroCenterX = heroBaseX + heroSprite.width() / 2f;
            // With no targets and no gas, the reference point sits one pixel to the facing side.
            // dir then follows the sprite's flip.
            float targetX = heroCenterX + (heroSprite.flipHorizontal ? -1f : 1f);
            if (!visibleTargets.isEmpty()) {
                float total = 0f;
                for (StrikeTargetInfo info : visibleTargets) {
                    total += info.baseX + info.mob.sprite.width() / 2f;
                }
                // With visible targets, the direction follows their average center. Example: hero
                // center x 100 and targets centered at 80 and 90 average to 85, so dir becomes -1.
                targetX = total / visibleTargets.size();
            } else if (gasCenter != null) {
                targetX = gasCenter.x;
            }
            dir = targetX >= heroCenterX ? 1 : -1;

            // The hero's strike point is 9 px ahead of the sprite center and 5.5 px above its
            // vertical middle.
            float heroAttackX = heroCenterX + dir * 9f;
            float heroAttackY = heroBaseY + heroSprite.height() / 2f + 0.5f - 6f;
            // The bounding box starts as a 16 px square around the strike point, extended down to
            // the hero's feet. Each target's center x and vertical span then widen it.
            float left = heroAttackX - 8f;
            float right = heroAttackX + 8f;
            float top = heroAttackY - 8f;
            float bottom = heroBaseY + heroSprite.height();
            float[] targetX2 = new float[visibleTargets.size()];
            float[] targetBottomY = new float[visibleTargets.size()];
            float[] targetTopY = new float[visibleTargets.size()];
            for (int i = 0; i < visibleTargets.size(); i++) {
                CharSprite sprite = visibleTargets.get(i).mob.sprite;
                targetX2[i] = visibleTargets.get(i).baseX + sprite.width() / 2f;
                targetBottomY[i] = visibleTargets.get(i).baseY + sprite.height() - 1f;
                targetTopY[i] = visibleTargets.get(i).baseY;
                left = Math.min(left, targetX2[i]);
                right = Math.max(right, targetX2[i]);
                top = Math.min(top, targetTopY[i]);
                bottom = Math.max(bottom, targetBottomY[i]);
            }
            // Padding leaves room for effects drawn outside the characters: 56 px on each side, 44
            // above and 26 below.
            left -= 56f;
            right += 56f;
            top -= 44f;
            bottom += 26f;
            Camera worldCamera = Camera.main;
            // When any target is visible, the box reaches up to 4 px above the camera's top edge.
            // If the gas pan would lift the view further, it reaches that higher edge instead.
            if (worldCamera != null && visibleTargets.size() > 0) {
                float cameraTop = worldCamera.scroll.y;
                if (gasCenter != null) {
                    float gasCameraTop = gasCenter.y - worldCamera.height / 2f - 16f;
                    cameraTop = Math.min(cameraTop, gasCameraTop);
                }
                top = Math.min(top, cameraTop - 4f);
            }
            // Both sides are capped at 768. The origin is measured up from the bottom, so an
            // oversized box loses its top rather than its bottom. Example: top 0 and bottom 900
            // give height 768 and originY 132.
            int surfaceW = Math.min(768, (int) Math.ceil(right - left));
            int surfaceH = Math.min(768, (int) Math.ceil(bottom - top));
            originX = (int) Math.floor(left);
            originY = (int) Math.floor(bottom) - surfaceH;

            // The seed depends only on the hero's cell and the first target's cell, so the same
            // setup renders the same way. Hero at 50 with target at 60 gives 50*131+60 = 6610.
            long seed = hero.pos * 131L + (this.targets.isEmpty() || this.targets.get(0).mob == null ? 0 : this.targets.get(0).mob.pos);
            // Target coordinates become surface-local before they are handed to the scene.
            for (int i = 0; i < visibleTargets.size(); i++) {
                targetX2[i] -= originX;
                targetBottomY[i] -= originY;
                targetTopY[i] -= originY;
            }
            scene = new ThreadSpoolUltScene(heroAttackX - originX, heroAttackY - originY, dir, targetX2, targetBottomY, targetTopY, seed);
            frontPx = new ThreadSpoolUltRasterizer(surfaceW, surfaceH);
            backPx = new ThreadSpoolUltRasterizer(surfaceW, surfaceH);
            frontTx = makeTexture(frontKey, surfaceW, surfaceH);
            backTx = makeTexture(backKey, surfaceW, surfaceH);

            frontImg = new Image(frontTx);
            frontImg.x = originX;
            frontImg.y = originY;
            backImg = new Image(backTx);
            backImg.x = originX;
            backImg.y = originY;

            // The vignette covers the camera view plus 8 px on every side, so small shakes never
            // expose its edge. It starts fully transparent.
            Camera worldCamera2 = Camera.main;
            if (worldCamera2 != null) {
                int cw = worldCamera2.width;
                int ch = worldCamera2.height;
                vigTx = makeTexture(vigKey, cw + 16, ch + 16);
                upload(ThreadSpoolUltRasterizer.buildVignette(cw, ch, 8), vigTx);
                vigImg = new Image(vigTx);
                vigImg.alpha(0f);
            }

            // The back surface and vignette go into the parent's back layer, behind sprites. The
            // vignette is added second, so it ends up behind the back surface. The front surface
            // and flash belong to this group.
            Group parent = heroSprite.parent;
            parent.addToBack(backImg);
            if (vigImg != null) {
                parent.addToBack(vigImg);
            }
            add(frontImg);
            // A 1x1 block that redraw() stretches over the camera view while the flash alpha is
            // visible.
            flashBlock = new ColorBlock(1f, 1f, 0xFFFF001A);
            flashBlock.visible = false;
            add(flashBlock);

            if (gasCenter != null && Camera.main != null) {
                Camera.main.panTo(gasCenter, 3.5f);
            }

            // The huge rectangle catches a tap anywhere. Taps in the first 0.30 s are ignored, so
            // the tap that started the action cannot skip the effect at once.
            skipArea = new PointerArea(-100000, -100000, 200000, 200000) {
                @Override
                public void onClick(PointerEvent event) {
                    if (timer >= 0.30f) {
                        skipRequested = true;
                    }
                }
            };
            skipArea.blockLevel = 0;
            add(skipArea);
            // Rendering once here means the surfaces hold frame-zero content before the first
            // update.
            redraw();
        }

        /**
         * The prime hit deals depth + 4. It is 14 at depth 10.
         */
        private static void applyPrimeLogic(Hero hero, StrikeTargetInfo info) {
            info.primeDealt = true;
            info.mob.damage(Dungeon.depth + 4, hero);
        }

        /**
         * The bone-spear shock deals twice the depth. A survivor is rooted for 3 turns if it stood
         * on a gas cell, or 2 otherwise. It also gets entanglement of its stored intensity for the
         * same length of time. Example: depth 6 deals 12.
         */
        private static void applyShockLogic(Hero hero, StrikeTargetInfo info) {
            int shockDmg = Dungeon.depth * 2;
            info.mob.damage(shockDmg, hero);
            if (info.mob.isAlive()) {
                float rootsDuration = info.isCenter ? 3f : 2f;
                Buff.prolong(info.mob, Roots.class, rootsDuration);
                Buff.affect(info.mob, ThreadEntangle.class).add(info.intensity, rootsDuration);
                if (info.mob.sprite != null) {
                    info.mob.sprite.showStatus(0xFF0000,
                            Messages.get(ThreadSpool.class, "status_root", (int) rootsDuration));
                }
                GLog.w(Messages.get(ThreadSpool.class, "bone_spear", info.mob.name(), shockDmg, (int) rootsDuration));
            } else {
                GLog.w(Messages.get(ThreadSpool.class, "bone_spear_kill", info.mob.name(), shockDmg));
            }
        }

        /**
         * Fires the one-time cues of the timeline at fixed times. First comes the cast and operate
         * animation, then a tug sound for each TUGS time, the first of which starts the zap. Then,
         * at 1.00 s, comes the charge sound, with the jitter shake at 1.25, the snap at 1.40, the
         * spear burst at 1.42, the sink at 2.20, and at 2.30 the camera pans back to the hero.
         */
        private void beats(float prev) {
            if (!beatStart) {
                beatStart = true;
                Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_cast.mp3", 1f, Random.Float(0.96f, 1.04f));
                // The hero faces the first sorted target, or itself when there is none.
                Char cameraTarget = targets.isEmpty() || targets.get(0).mob == null ? hero : targets.get(0).mob;
                hero.sprite.turnTo(hero.pos, cameraTarget.pos);
                hero.sprite.operate(hero.pos, idleHero);
            }

            for (int i = 0; i < TUGS.length; i++) {
                if (!beatTug[i] && timer >= TUGS[i]) {
                    beatTug[i] = true;
                    // The tug pitch rises by 0.06 per index, so the tugs climb in pitch.
                    Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_tug.mp3", 0.95f, 0.96f + i * 0.06f);
                    if (i == 0) {
                        Char target = targets.isEmpty() || targets.get(0).mob == null ? hero : targets.get(0).mob;
                        hero.sprite.zap(target.pos, idleHero);
                    }
                }
            }

            if (!beatCharge && timer >= 1.00f) {
                beatCharge = true;
                Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_cast.mp3", 0.95f, 0.88f);
            }
            if (!beatJitter && timer >= 1.25f) {
                beatJitter = true;
                PixelScene.shake(1.0f, 0.14999998f);
            }
            if (!beatSnap && timer >= 1.40f) {
                beatSnap = true;
                Sample.INSTANCE.play("fpd/mp3/eiv/eiv_dust_dash_slash.mp3", 1.00f, 1.04f);
                PixelScene.shake(4.0f, 0.45f);
            }
            if (!beatSpear && timer >= 1.42f) {
                beatSpear = true;
                Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_ult_burst.mp3", 1.05f, 1.00f);
                Sample.INSTANCE.play("fpd/mp3/eiv/eiv_needle_pierce.mp3", 0.72f, 1.04f);
            }
            if (!beatSink && timer >= 2.20f) {
                beatSink = true;
                Sample.INSTANCE.play("sounds/hit_crush.mp3", 0.55f, 0.8f);
            }
            if (!beatCameraBack && timer >= 2.30f) {
                beatCameraBack = true;
                if (Camera.main != null) {
                    // The pan goes back to the hero's original center (the stored base position),
                    // since the recoil may still be shifting the sprite.
                    Camera.main.panTo(new PointF(
                            heroBaseX + hero.sprite.width() / 2f,
                            heroBaseY + hero.sprite.height() / 2f), 4f);
                }
            }
        }

        /**
         * Recomputes sprite offsets from the base positions on every frame, so offsets never build
         * up. The hero recoils against dir by a rounded timeline amount. Each drawn target moves
         * by its scene pull offset and is raised by the shared lift. White flashes go to all drawn
         * targets during the flash window.
         */
        private void moveSprites() {
            CharSprite heroSprite = hero.sprite;
            heroSprite.x = heroBaseX - Math.round(ThreadSpoolUltTimeline.heroRecoil(timer)) * dir;
            heroSprite.y = heroBaseY;
            heroMoved = true;

            int lift = ThreadSpoolUltTimeline.targetLift(timer);
            boolean flash = ThreadSpoolUltTimeline.targetWhiteFlash(timer);
            for (StrikeTargetInfo info : targets) {
                // Skips targets that were not drawn at start, or whose sprite has since gone.
                if (info.visualIndex < 0 || info.mob == null || info.mob.sprite == null) {
                    continue;
                }
                CharSprite sprite = info.mob.sprite;
                sprite.x = info.baseX + Math.round(scene.pullX(info.visualIndex, timer));
                sprite.y = info.baseY + Math.round(scene.pullY(info.visualIndex, timer)) - lift;
                info.spriteMoved = true;
                if (flash) {
                    sprite.flash();
                }
            }
        }

        /**
         * Renders the current time into both surfaces and uploads them. The front surface is
         * cleared and uploaded every frame. The back surface is cleared and uploaded only when it
         * drew this frame or drew last frame, which saves work while it stays empty.
         */
        private void redraw() {
            if (released) {
                return;
            }
            Camera worldCamera = Camera.main;
            float rowTop = worldCamera != null ? worldCamera.scroll.y : originY;
            // Rows above the camera's top, less 2 px, are masked. Example: scroll.y 100 and
            // originY 60 give a mask at y 38.
            float surfaceMaskY = Math.max(0f, rowTop - 2f - originY);
            frontPx.clear();
            if (backHadContent) {
                backPx.clear();
            }
            boolean backDirty = scene.render(timer, frontPx, backPx, surfaceMaskY);
            upload(frontPx.pixels, frontTx);
            if (backDirty || backHadContent) {
                upload(backPx.pixels, backTx);
            }
            backHadContent = backDirty;

            Camera worldCamera2 = Camera.main;
            if (worldCamera2 != null) {
                float cx = worldCamera2.scroll.x;
                float cy = worldCamera2.scroll.y;
                // The vignette and flash are anchored 8 px above and left of the camera scroll,
                // which matches their 16 px overhang.
                float vx = cx - 8f;
                float vy = cy - 8f;
                if (vigImg != null) {
                    vigImg.x = vx;
                    vigImg.y = vy;
                    vigImg.alpha(ThreadSpoolUltTimeline.vignette(timer));
                }
                float flashAlpha = ThreadSpoolUltTimeline.flashAlpha(timer);
                // Alphas at or below 0.004 hide the flash block entirely.
                flashBlock.visible = flashAlpha > 0.004f;
                if (flashBlock.visible) {
                    flashBlock.x = vx;
                    flashBlock.y = vy;
                    flashBlock.size(worldCamera2.width + 16, worldCamera2.height + 16);
                    flashBlock.alpha(flashAlpha);
                }
            }
        }

        /**
         * Copies ARGB ints into the texture's pixmap. Each pixel is rotated so alpha moves to the
         * low byte, and written big-endian so the bytes come out R, G, B, A. Example: 0x80FF0000
         * becomes 0xFF000080.
         */
        private void upload(int[] pixels, SmartTexture texture) {
            if (texture == null || texture.bitmap == null) {
                return;
            }
            if (uploadScratch == null || uploadScratch.length < pixels.length) {
                uploadScratch = new int[pixels.length];
            }
            int[] swapped = uploadScratch;
            for (int i = 0; i < pixels.length; i++) {
                int argb = pixels[i];
                swapped[i] = (argb >>> 24) | (argb << 8);
            }
            // A duplicate view is written, so the pixmap's own buffer position and limit stay
            // untouched. clear() resets the view to the start.
            ByteBuffer bytes = texture.bitmap.getPixels().duplicate();
            bytes.clear();
            bytes.order(ByteOrder.BIG_ENDIAN).asIntBuffer().put(swapped, 0, pixels.length);
            // The pixmap is passed back to the texture after the write, so the new pixels are
            // taken up.
            texture.bitmap(texture.bitmap);
        }

        /**
         * Nearest filtering keeps the pixel-art edges sharp, and clamping stops edge bleed.
         * Blending None makes pixmap writes replace pixels instead of mixing with them.
         */
        private static SmartTexture makeTexture(Object key, int width, int height) {
            SmartTexture texture = TextureCache.create(key, width, height);
            texture.filter(com.watabou.glwrap.Texture.NEAREST, com.watabou.glwrap.Texture.NEAREST);
            texture.wrap(com.watabou.glwrap.Texture.CLAMP, com.watabou.glwrap.Texture.CLAMP);
            texture.bitmap.setBlending(Pixmap.Blending.None);
            return texture;
        }

        /**
         * Deals everything that has fallen due by the current time. The first target's prime hit
         * lands at the first tug. Each target's repeating hits follow hitsDue from the timeline.
         * At 1.42 s, the same moment as the spear beat, every target gets its one shock. Hits on
         * dead mobs are still counted, so resolveAll never deals them later.
         */
        private void dealDamage() {
            if (timer >= TUGS[0] && !targets.isEmpty() && !targets.get(0).primeDealt) {
                StrikeTargetInfo primeTarget = targets.get(0);
                if (primeTarget.mob != null && primeTarget.mob.isAlive()) {
                    applyPrimeLogic(hero, primeTarget);
                }
                primeTarget.primeDealt = true;
            }

            // 按时间轴逐次结算到期的命中伤害
            for (StrikeTargetInfo info : targets) {
                int dueHits = ThreadSpoolUltTimeline.hitsDue(timer, info.totalHits);
                while (info.hitsDealt < dueHits) {
                    if (info.mob != null && info.mob.isAlive()) {
                        info.mob.damage(info.hitDamage, hero);
                    }
                    info.hitsDealt++;
                }
            }

            // 骨枪：到达命中时刻后，每个目标只结算一次
            if (timer >= 1.42f) {
                for (StrikeTargetInfo info : targets) {
                    if (info.shockDealt) continue;
                    info.shockDealt = true;
                    if (info.mob != null && info.mob.isAlive()) {
                        applyShockLogic(hero, info);
                    }
                }
            }
        }

        /**
         * Sprites go back to their base positions before the remaining damage is settled, so death
         * effects and later logic see true positions. The camera resumes following the hero, then
         * textures are released and the group removes itself.
         */
        private void end() {
            restoreSprites();
            Camera worldCamera = Camera.main;
            if (worldCamera != null && hero != null && hero.sprite != null) {
                worldCamera.panFollow(hero.sprite, 8f);
            }
            finish();
            release();
            killAndErase();
        }

        /**
         * Runs once. It drops the skip area, settles whatever damage the timeline has not dealt,
         * clears the gas, and ends the hero's turn if the hero still lives.
         */
        private void finish() {
            if (finished) return;
            finished = true;

            releaseSkipArea();

            // 结算所有尚未生效的伤害，并清除线雾。
            resolveAll(hero, gasCells, targets);

            if (hero != null && hero.isAlive()) {
                hero.spendAndNext(1f);
            }
        }

        /**
         * Averages the world centers of the gas cells, or returns null for no cells. Example: with
         * 16 px tiles, cells at tile (0,0) and tile (1,0) average to (16, 8).
         */
        private PointF gasCenter() {
            if (gasCells == null || gasCells.isEmpty()) {
                return null;
            }
            float x = 0;
            float y = 0;
            for (Integer cell : gasCells) {
                PointF p = DungeonTilemap.tileToWorld(cell);
                x += p.x + DungeonTilemap.SIZE / 2f;
                y += p.y + DungeonTilemap.SIZE / 2f;
            }
            return new PointF(x / gasCells.size(), y / gasCells.size());
        }

        /**
         * Can be called more than once. Images are destroyed before their textures leave the
         * cache, and all fields are nulled, so redraw() stops on the released flag.
         */
        private void release() {
            if (released) {
                return;
            }
            released = true;
            releaseSkipArea();
            // 先销毁图像，再移除纹理缓存。
            Image[] all = new Image[]{frontImg, backImg, vigImg};
            for (Image img : all) {
                if (img != null) {
                    img.killAndErase();
                    img.destroy();
                }
            }
            frontImg = backImg = vigImg = null;

            TextureCache.remove(frontKey);
            TextureCache.remove(backKey);
            TextureCache.remove(vigKey);
            frontTx = backTx = vigTx = null;
        }

        /**
         * Called from both finish() and release(); the null check keeps the second call harmless.
         */
        private void releaseSkipArea() {
            if (skipArea != null) {
                remove(skipArea);
                skipArea.destroy();
                skipArea = null;
            }
        }

        /**
         * Static, so show() can settle a strike that never animated. It completes the prime hit,
         * every remaining repeating hit and every shock. It then clears thread gas from the cells
         * that triggered the strike. The gas is cleared even when the hero or targets are null.
         */
        private static void resolveAll(Hero hero, ArrayList<Integer> gasCells, ArrayList<StrikeTargetInfo> targets) {
            if (targets != null && hero != null) {
                if (!targets.isEmpty() && !targets.get(0).primeDealt) {
                    StrikeTargetInfo primeTarget = targets.get(0);
                    if (primeTarget.mob != null && primeTarget.mob.isAlive()) {
                        applyPrimeLogic(hero, primeTarget);
                    }
                    primeTarget.primeDealt = true;
                }

                for (StrikeTargetInfo info : targets) {
                    while (info.hitsDealt < info.totalHits) {
                        if (info.mob != null && info.mob.isAlive()) {
                            info.mob.damage(info.hitDamage, hero);
                        }
                        info.hitsDealt++;
                    }
                    if (!info.shockDealt) {
                        info.shockDealt = true;
                        if (info.mob != null && info.mob.isAlive()) {
                            applyShockLogic(hero, info);
                        }
                    }
                }
            }

            if (gasCells != null) {
                Blob threadGasBlob = Dungeon.level != null ? Dungeon.level.blobs.get(ThreadGas.class) : null;
                if (threadGasBlob != null) {
                    for (Integer cell : gasCells) {
                        threadGasBlob.clear(cell);
                    }
                }
            }
        }

        /**
         * Covers removal from the scene without end(). Sprites still get their base positions back
         * and the textures are freed.
         */
        @Override
        public synchronized void destroy() {
            restoreSprites();
            release();
            super.destroy();
        }

        /**
         * Puts back only sprites this effect moved, and clears each flag, so a second call does
         * nothing.
         */
        private void restoreSprites() {
            // 恢复玩家与目标精灵到基线位置。
            if (heroMoved && hero != null && hero.sprite != null) {
                CharSprite heroSprite = hero.sprite;
                heroSprite.x = heroBaseX;
                heroSprite.y = heroBaseY;
                heroMoved = false;
            }

            for (StrikeTargetInfo info : targets) {
                if (!info.spriteMoved) {
                    continue;
                }
                info.spriteMoved = false;
                if (info.mob == null || info.mob.sprite == null) {
                    continue;
                }
                CharSprite sprite = info.mob.sprite;
                sprite.x = info.baseX;
                sprite.y = info.baseY;
            }
        }

        /**
         * Each frame checks the end conditions first. Then the order is: beats, damage due so far,
         * sprite moves, and render. Damage is applied before the sprites move.
         */
        @Override
        public void update() {
            super.update();
            if (released) {
                return;
            }
            float prev = timer;
            timer += Game.elapsed;

            // Ends the effect on a skip tap, after 2.8 s, or when the hero or its sprite
            // disappears.
            if (skipRequested
                    || timer >= 2.8f
                    || hero == null
                    || hero.sprite == null) {
                end();
                return;
            }

            beats(prev);
            dealDamage();
            moveSprites();
            redraw();
        }

        /**
         * Starts the ultimate. Without a hero sprite in a scene, or without gas cells, everything
         * is settled at once and a turn is spent. Otherwise the hero is marked busy for the
         * animation. If the effect group did not attach the effect, the same instant settlement
         * runs after its textures and sprites are cleaned up.
         */
        public static void show(Hero hero, ArrayList<Integer> gasCells, ArrayList<StrikeTargetInfo> targets) {
            if (hero == null || hero.sprite == null || hero.sprite.parent == null || gasCells == null || gasCells.isEmpty()) {
                resolveAll(hero, gasCells, targets);
                if (hero != null) {
                    hero.spendAndNext(1f);
                }
                return;
            }

            hero.busy();
            EnhancedPullSkyStrikeEffect effect = new EnhancedPullSkyStrikeEffect(hero, gasCells, targets);
            GameScene.effectGroup(effect);

            if (effect.parent == null) {
                effect.release();
                effect.restoreSprites();
                resolveAll(hero, gasCells, targets);
                hero.spendAndNext(1f);
            }
        }

    }

    /**
     * A 0.70 s effect for one recall pull. Silk cables run from the hero to the pulled mob. A
     * cocoon of sagging filaments wraps the mob and tightens, threads stretch back to the mob's
     * starting tile, and a petal burst follows. All strokes are pooled quads in four parallel
     * lists, refilled by index from 0 each frame, with the unused tail hidden.
     */
    public static class ThreadRecallPyramidEffect extends Group {
        private Hero hero;
        private Char mob;
        private int mobOriginPos;
        private float timer = 0f;
        /**
         * A per-instance phase offset, so overlapping pulls do not wobble in step.
         */
        private final float randomSeed = (float) (Math.random() * 100f);
        private final float[] strandSeeds = new float[16];
        private final float[] cocoonAngles = new float[14];
        private final float[] cocoonSags = new float[14];
        private final float[] cocoonTensions = new float[14];
        /**
         * Holds the timer value on the first frame at or after 0.18 s. The cable's snap wobble
         * decays from that moment.
         */
        private float snapTime = -1f;
        private boolean snapped = false;

        private FxQuadBatch fxQuadBatch;
        private final ArrayList<FxQuadBatch.FxQuad> bloomBlocks = new ArrayList<>();
        private final ArrayList<FxQuadBatch.FxQuad> haloBlocks = new ArrayList<>();
        private final ArrayList<FxQuadBatch.FxQuad> auraBlocks = new ArrayList<>();
        private final ArrayList<FxQuadBatch.FxQuad> coreBlocks = new ArrayList<>();
        private final PointF tmpFrom = new PointF();
        private final PointF tmpTo = new PointF();
        private final PointF tmpPtA = new PointF();
        private final PointF tmpPtB = new PointF();
        private final PointF tmpPrev = new PointF();
        private final PointF tmpCurr = new PointF();

        public ThreadRecallPyramidEffect(Hero hero, Char mob, int mobOriginPos) {
            this.hero = hero;
            this.mob = mob;
            this.mobOriginPos = mobOriginPos;
            for (int i = 0; i < strandSeeds.length; i++) {
                strandSeeds[i] = (float) (Math.random() * Math.PI * 2);
            }
            for (int i = 0; i < cocoonAngles.length; i++) {
                cocoonAngles[i] = (float) (((Math.random() - 0.5) * Math.PI * 0.95));
                cocoonSags[i] = (float) (0.6 + Math.random() * 1.8);
                cocoonTensions[i] = (float) (0.4 + Math.random() * 0.6);
            }
            // Preallocates 180 four-layer stroke sets. drawSoftSilkSegment adds more if a frame
            // needs them.
            for (int i = 0; i < 180; i++) {
                addBlockSet();
            }
        }

        /**
         * Adds one quad to each of the four layer lists, so they always share the same length and
         * index.
         */
        private void addBlockSet() {
            bloomBlocks.add(fxBatch().obtain());
            haloBlocks.add(fxBatch().obtain());
            auraBlocks.add(fxBatch().obtain());
            coreBlocks.add(fxBatch().obtain());
        }

        // 沿下垂弧线绘制一根受拉扯、断弦后抖动的丝缆
        private int drawPhysicalSilkCable(PointF a, PointF b, float weight, float seed, int segIndex, float alpha, float tightness, int strandIndex, float snapElapsed) {
            // Draws one cable as 11 segments along a bowed path from a to b, and returns the next
            // free quad index. The snap wobble starts at 2.4 px and decays as exp(-4.5t): after
            // 0.2 s it is about 0.98 px. It applies only when the tightness is above 0.25.
            // Endpoints under 0.5 px apart draw nothing.
            float dx = b.x - a.x;
            float dy = b.y - a.y;
            float dist = (float) Math.hypot(dx, dy);
            if (dist < 0.5f) return segIndex;

            // The unit normal to the cable direction, along which the bow and the wobble move the
            // points.
            float nx = -dy / dist;
            float ny = dx / dist;
            int seg = 11;

            tmpPrev.set(a.x, a.y);

            float snapAmp = (float) Math.exp(-4.5f * snapElapsed) * 2.4f;
            float strand = strandIndex;
            float phase = 0.1f * seed + strand * 0.9f;
            float snapOffset = tightness > 0.25f ? snapAmp * (float) Math.sin(42f * snapElapsed + phase) : 0f;
            float waveAmp = Interpolation.mixRange(tightness, 0.9f, 1.0f, (float) Math.sin(1.37f * seed) * 1.8f);

            for (int i = 1; i <= seg; i++) {
                float t = i / (float) seg;
                // 4t(1-t) is 0 at both ends and 1 at the midpoint, so the cable bows most in its
                // middle.
                float centerBow = (1f - t) * (4f * t);
                float waveShiver = (float) Math.sin(6.5f * t - Game.timeTotal * 5f + seed) * 1.0f;
                float snapTension = Interpolation.mixRange(tightness, 0.82f, 1.0f,
                        (float) Math.sin(2.1f * seed + (t * 18f - Game.timeTotal * 14f)) * 0.35f + waveShiver);

                float x = Interpolation.offsetAlong(snapOffset, centerBow, snapTension + waveAmp, nx, dx * t + a.x);
                float y = Interpolation.combine(ny, snapTension, dy * t + a.y, centerBow * weight);
                tmpCurr.set(x, y);

                float centerGain = (float) Math.sin(t * Math.PI) * 0.28f + 0.62f;
                float flowGain = (float) Math.sin(Interpolation.combine(t, 5.0f, (18f * tightness + 14f) * Game.timeTotal, strand)) * 0.08f + 0.92f;
                // Even-numbered strands get the lighter core color and odd ones the deeper one.
                int coreColor = (strandIndex % 2 == 0) ? 0xFFCDD2 : 0xFF8A80;
                float adaptiveWidth = Interpolation.clampBlend(tightness, 0.22f, 0.68f, centerGain);
                segIndex = drawSoftSilkSegment(tmpPrev, tmpCurr, segIndex, alpha * flowGain, adaptiveWidth, coreColor, 0xD50000);
                tmpPrev.set(x, y);
            }
            return segIndex;
        }

        // 绘制一根两端固定、随时间摆动的下垂细丝
        private int drawSaggingFilament(PointF a, PointF b, float sag, int index, int segIndex, float alpha, float width) {
            // Draws a short hanging thread as 6 segments. It drops parabolically by sag, while its
            // points sway along the normal. The sway speed runs from 8.0 to 16.8 by index mod 5.
            // The sway depth shrinks as sag grows: sag 1 gives 0.385 px, and sag 3.33 or more
            // gives none.
            float dx = b.x - a.x;
            float dy = b.y - a.y;
            float dist = (float) Math.hypot(dx, dy);
            if (dist < 0.4f) return segIndex;

            float nx = -dy / dist;
            int seg = 6;
            tmpPrev.set(a.x, a.y);

            float swayFreq = (index % 5) * 2.2f + 8.0f;
            float sagDepth = (1f - Math.min(1f, 0.3f * sag)) * 0.55f;
            for (int i = 1; i <= seg; i++) {
                float t = i / (float) seg;
                float sway = (float) Math.sin(index * 1.7f + (5f * t + Game.timeTotal * swayFreq));

                float x = sway * sagDepth * nx + (dx * t + a.x);
                // The drop is 4t(1-t)*sag on top of the straight line, so it is deepest at the
                // middle. Sag 2 gives 2 px there.
                float y = (1f - t) * (4f * t) * sag + (t * dy + a.y);
                tmpCurr.set(x, y);

                segIndex = drawSoftSilkSegment(tmpPrev, tmpCurr, segIndex, alpha, width, 0xFFCDD2, 0xD50000);
                tmpPrev.set(x, y);
            }
            return segIndex;
        }

        // 绘制一段四层丝线：外晕、光晕、内层与高亮核心
        private int drawSoftSilkSegment(PointF a, PointF b, int index, float alpha, float width, int colorLight, int colorDark) {
            // Lays four stacked quads along a to b and returns index+1. From widest to thinnest
            // they are the outer bloom, halo, aura and core, at 1.10, 0.68, 0.30 and 0.11 times
            // the half width, which has a floor of 0.12. Segments under 0.05 px are skipped and
            // keep their index.
            float dx = b.x - a.x;
            float dy = b.y - a.y;
            float dist = (float) Math.hypot(dx, dy);
            if (dist < 0.05f) return index;

            // Quad angles are in degrees, so the atan2 result is converted from radians.
            float angle = (float) (Math.atan2(dy, dx) * 180f / Math.PI);

            // Each quad starts 0.6 px before a and runs 1.2 px longer than the segment. Joined
            // segments overlap and leave no gaps at the bends.
            float len = dist + 1.2f;
            float ox = dx / dist * 0.6f;
            float oy = dy / dist * 0.6f;

            while (index >= bloomBlocks.size()) addBlockSet();

            FxQuadBatch.FxQuad bloom = bloomBlocks.get(index);
            FxQuadBatch.FxQuad halo = haloBlocks.get(index);
            FxQuadBatch.FxQuad aura = auraBlocks.get(index);
            FxQuadBatch.FxQuad core = coreBlocks.get(index);

            float laneHalf = Math.max(0.12f, width);
            bloom.size(len, laneHalf * 1.10f);
            bloom.x = a.x - ox;
            bloom.y = a.y - oy;
            bloom.angle = angle;
            bloom.tint(colorDark, 0.55f);
            bloom.alpha(alpha * 0.22f);
            bloom.visible = true;

            halo.size(len, laneHalf * 0.68f);
            halo.x = a.x - ox;
            halo.y = a.y - oy;
            halo.angle = angle;
            halo.tint(colorDark, 0.96f);
            halo.alpha(alpha * 0.96f);
            halo.visible = true;

            aura.size(len, laneHalf * 0.3f);
            aura.x = a.x - ox;
            aura.y = a.y - oy;
            aura.angle = angle;
            aura.tint(0xFF8A80, 0.98f);
            aura.alpha(alpha * 0.95f);
            aura.visible = true;

            core.size(len, laneHalf * 0.11f);
            core.x = a.x - ox;
            core.y = a.y - oy;
            core.angle = angle;
            core.hardlight(colorLight);
            core.alpha(alpha * 1.0f);
            core.visible = true;

            return index + 1;
        }

        /**
         * The batch is created lazily and added to this group, so the first addBlockSet call also
         * installs it.
         */
        private FxQuadBatch fxBatch() {
            if (fxQuadBatch == null) {
                fxQuadBatch = new FxQuadBatch();
                add(fxQuadBatch);
            }
            return fxQuadBatch;
        }

        /**
         * Hides every stroke set from the index given to the end, so strokes from a busier earlier
         * frame do not linger.
         */
        private void hideBlocksFrom(int from) {
            for (int i = from; i < bloomBlocks.size(); i++) {
                FxQuadBatch.FxQuad bloom = bloomBlocks.get(i);
                FxQuadBatch.FxQuad halo = haloBlocks.get(i);
                FxQuadBatch.FxQuad aura = auraBlocks.get(i);
                FxQuadBatch.FxQuad core = coreBlocks.get(i);
                bloom.visible = false;
                halo.visible = false;
                aura.visible = false;
                core.visible = false;
            }
        }

        /**
         * Draws one frame of the pull effect. The tightness frameT ramps over the first 0.18 s,
         * then follows an eased pulse. Guide arrows run from 0.12 to 0.54 s, and cables fade out
         * from 0.54 to 0.70 s. The cocoon tightens from 0.44 to 0.60 s and fades from 0.5 s.
         * Anchor threads start at 0.16 s and the burst at 0.48 s.
         */
        private void renderEffect() {
            PointF leftCenter = hero.sprite.center();
            PointF rightCenter = mob.sprite == null ? null : mob.sprite.center();
            if (leftCenter == null || rightCenter == null) return;

            // The mob's starting tile, offset by 8 on each axis, is where the anchor threads
            // converge.
            PointF targetCenterPoint = DungeonTilemap.tileToWorld(mobOriginPos);
            float targetCenterX = targetCenterPoint.x + 8f;
            float targetCenterY = targetCenterPoint.y + 8f;

            float frameT;
            if (timer < 0.18f) {
                // In the first 0.18 s, frameT rises linearly to 0.25. At 0.09 s it is 0.125.
                frameT = (timer / 0.18f) * 0.25f;
            } else {
                // After 0.18 s, progress across the next 0.24 s is raised to the power 2.2 and
                // mapped through clampedLinear.
                float pulseProgress = (timer - 0.18f) / 0.24f;
                float easeOutQuart = (float) Math.pow(pulseProgress, 2.2f);
                frameT = LevelEffectCallback.clampedLinear(easeOutQuart, 0.75f, 0.25f, 1.0f);
            }

            if (!snapped && timer >= 0.18f) {
                snapped = true;
                snapTime = timer;
            }
            float snapElapsed = snapped ? Math.max(0f, timer - snapTime) : 0f;

            int segIndex = 0;
            int segmentCount = 5;
            for (int i = 0; i < segmentCount; i++) {
                float seed = strandSeeds[i];
                float strand = i;
                float tight = Interpolation.mixRange(frameT, 0.6f, 1.0f, Interpolation.mixRange(4, 0.5f, strand, 1.5f));

                float fromX = leftCenter.x;
                float fromY = 0.4f * tight + leftCenter.y;
                float hookX = rightCenter.x;
                float hookY = rightCenter.y + tight;

                float pullDuration = 0.15f;
                float pullProgress = Math.min(1f, timer / pullDuration);
                float toX = Interpolation.lerpTo(hookX, fromX, pullProgress, fromX);
                float toY = Interpolation.lerpTo(hookY, fromY, pullProgress, fromY);

                tmpFrom.set(fromX, fromY);
                tmpTo.set(toX, toY);

                float alpha;
                if (timer < 0.54f) {
                    alpha = 1f;
                } else {
                    // Cable alpha falls linearly to 0 over the 0.16 s after 0.54. At 0.62 s it is
                    // 0.5.
                    alpha = Math.max(0f, 1f - (timer - 0.54f) / 0.16f);
                }

                float silkWidth = Interpolation.mixRange(frameT, 0.92f, 1.0f, (i % 3) * 2.2f + 5.5f);

                segIndex = drawPhysicalSilkCable(tmpFrom, tmpTo, silkWidth, seed, segIndex, alpha, frameT, i, snapElapsed);

                if (timer >= 0.12f && timer <= 0.54f) {
                    // Each strand's arrow goes round a cycle about every 0.385 s, offset by 0.2
                    // per strand. Its progress falls from 1 at the hero end toward 0 at the hook,
                    // so arrows travel from hero to mob.
                    float progress = 1.0f - ((strand * 0.2f + timer * 2.6f) % 1.0f);
                    float spanX = fromX - hookX;
                    float arrowX = spanX * progress + hookX;
                    float spanY = fromY - hookY;
                    float arrowY = Interpolation.blendTo((float) Math.sin(progress * Math.PI), silkWidth, 0.8f, spanY * progress + hookY);

                    tmpPtA.set(arrowX, arrowY);
                    tmpPtB.set(spanX * 0.05f + arrowX, spanY * 0.05f + arrowY);
                    segIndex = drawSoftSilkSegment(tmpPtA, tmpPtB, segIndex, alpha * 0.95f, 1.2f, 0xFFFFFF, 0xFF8A80);
                }
            }

            // The cocoon ellipse is at least 7.5 px wide on each side of center, and 1.35 times
            // that tall.
            float halfWidth = Math.max(7.5f, mob.sprite.width() * 0.48f);
            float halfHeight = halfWidth * 1.35f;

            float cocoonFadeAlpha;
            if (timer < 0.5f) {
                cocoonFadeAlpha = 1f;
            } else {
                cocoonFadeAlpha = Math.max(0f, 1f - (timer - 0.5f) / 0.2f);
            }

            float cocoonTightT;
            if (timer < 0.44f) {
                cocoonTightT = 0f;
            } else {
                cocoonTightT = Math.min(1f, (timer - 0.44f) / 0.16f);
            }

            // Over 0.44 to 0.60 s the cocoon shrinks to 40 percent. At 0.52 s it is at 0.7 of its
            // size.
            float tighten = 1f - cocoonTightT * 0.6f;
            float rx = halfWidth * tighten;
            float ry = halfHeight * tighten;

            for (int i = 0; i < cocoonAngles.length; i++) {
                float angle = cocoonAngles[i];
                float sag = Interpolation.mixRange(cocoonTightT, 0.7f, 1.0f, cocoonSags[i]);
                float tension = cocoonTensions[i];
                // Vertical offsets spread the 14 filaments from -7.7 to +6.6 px about the center.
                float yBias = (i - 7) * 1.1f;

                float fromX = rightCenter.x - (float) Math.cos(angle) * rx;
                float fromY = Interpolation.mulMulAdd((float) Math.sin(angle), ry, 0.45f, rightCenter.y + yBias);
                float toX = (float) Math.cos(angle) * rx + rightCenter.x;
                float toY = Interpolation.blendTo((float) Math.sin(angle), ry, 0.45f, rightCenter.y + yBias);
                float drawSag = Interpolation.clampBlend((float) Math.sin(Game.timeTotal * 10f + i + randomSeed), 0.15f, 1.0f, sag);
                tmpPtA.set(fromX, fromY);
                tmpPtB.set(toX, toY);
                segIndex = drawSaggingFilament(tmpPtA, tmpPtB, drawSag, i, segIndex, Interpolation.clampBlend(tension, 0.35f, 0.65f, cocoonFadeAlpha), tension * 0.25f + 0.55f);
            }

            // Six short strands hang from points spaced around the cocoon ellipse, trembling
            // sideways and bobbing.
            for (int i = 0; i < 6; i++) {
                float a = (float) (i * Math.PI * 2.0 / 6.0 + randomSeed * 0.1f);
                float px = Interpolation.blendTo((float) Math.cos(a), rx, 0.85f, rightCenter.x);
                float py = Interpolation.blendTo((float) Math.sin(a), ry, 0.45f, rightCenter.y);
                float miniSag = 7.0f + (i % 3) * 3.5f;
                float tremor = (float) Math.sin(1.6f * i + Game.timeTotal * 14f + randomSeed) * 3.2f;
                float fallDown = (float) Math.cos(i * 1.4f + Game.timeTotal * 11f) * 1.5f + miniSag;
                tmpPtA.set(px, py);
                tmpPtB.set(px + tremor, py + fallDown);
                segIndex = drawSaggingFilament(tmpPtA, tmpPtB, 1.8f, i + 10, segIndex, cocoonFadeAlpha * 0.65f, 0.42f);
            }

            // Five parallel threads, 1.3 px apart across the line, run from the starting tile
            // toward a point that moves from the mob to that tile over 0.36 s. Their alpha rises
            // to 0.75 by 0.52 s, then fades out after 0.54 s.
            if (timer >= 0.16f) {
                float pullProgress = Math.min(1f, (timer - 0.16f) / 0.36f);
                float anvilX = Interpolation.lerpTo(rightCenter.x, targetCenterX, pullProgress, targetCenterX);
                float anvilY = Interpolation.lerpTo(rightCenter.y, targetCenterY, pullProgress, targetCenterY);
                float threadAlpha = timer < 0.54f ? (pullProgress * 0.75f) : Math.max(0f, 1f - (timer - 0.54f) / 0.16f);
                float dx = rightCenter.x - targetCenterX;
                float dy = rightCenter.y - targetCenterY;
                float anvilDist = (float) Math.hypot(dx, dy);
                // When the mob is within 1 px of its starting tile center, there is no direction
                // to offset along, so no anchor threads are drawn.
                if (anvilDist > 1f) {
                    float nx = -dy / anvilDist;
                    float ny = dx / anvilDist;
                    for (int i = -2; i <= 2; i++) {
                        float offset = 1.3f * i;
                        float wave = (float) Math.sin(i * 1.5f + timer * 18f + randomSeed) * 0.8f;
                        float offX = nx * offset;
                        float offY = offset * ny;
                        tmpPtA.set(targetCenterX + offX, targetCenterY + offY);
                        tmpPtB.set(offX + anvilX + wave, offY + anvilY);
                        segIndex = drawSoftSilkSegment(tmpPtA, tmpPtB, segIndex, Interpolation.mixRange(Math.abs(i), 0.1f, 0.6f, threadAlpha), 0.45f, 0xFF8A80, 0xB71C1C);
                    }
                }
            }

            if (timer >= 0.48f) {
                // Ten petals swell from a radius of 3 to 18 px and fade as (1-p)^2 over 0.22 s. At
                // p 0.5, burstAlpha is 0.25.
                float burstProgress = (timer - 0.48f) / 0.22f;
                float burstSwell = (float) Math.sin(burstProgress * Math.PI * 0.5);
                float burstFade = 1f - burstProgress;
                float burstAlpha = burstFade * burstFade;
                int petalCount = 10;
                for (int i = 0; i < petalCount; i++) {
                    float angle = (float) (i * Math.PI * 2.0 / petalCount + randomSeed * 0.05f);
                    float burstRadius = 15.0f * burstSwell + 3.0f;
                    float petalWaveAmp = (float) Math.sin(burstProgress * 8f + i) * 2.5f;
                    float innerDist = burstRadius * 0.4f;
                    float pA_x = (float) Math.cos(angle) * innerDist + rightCenter.x;
                    float pA_y = Interpolation.blendTo(innerDist, 0.7f, (float) Math.sin(angle), rightCenter.y);
                    float pB_x = Interpolation.combine((float) Math.cos(angle), burstRadius, rightCenter.x, petalWaveAmp);
                    float pB_y = burstRadius * 0.7f * (float) Math.sin(angle) + rightCenter.y + -burstSwell * 6f;
                    tmpPtA.set(pA_x, pA_y);
                    tmpPtB.set(pB_x, pB_y);
                    segIndex = drawSoftSilkSegment(tmpPtA, tmpPtB, segIndex, burstAlpha * 0.9f, 0.5f, 0xFFCDD2, 0xFF1744);
                }
            }

            // Hides every stroke set this frame did not use.
            hideBlocksFrom(segIndex);
        }

        /**
         * Does nothing without both sprites and a parent group. The effect joins the hero sprite's
         * parent, so it draws in the same layer.
         */
        public static void show(Hero hero, Char mob, int originPos) {
            if (hero == null || hero.sprite == null || mob == null || mob.sprite == null || hero.sprite.parent == null) {
                return;
            }
            ThreadRecallPyramidEffect effect = new ThreadRecallPyramidEffect(hero, mob, originPos);
            hero.sprite.parent.add(effect);
        }

        /**
         * Removes itself after 0.70 s, or as soon as the hero, mob or either sprite is gone.
         * renderEffect can rely on non-null sprites.
         */
        @Override
        public void update() {
            super.update();
            timer += Game.elapsed;
            if (timer >= 0.70f || hero == null || mob == null || hero.sprite == null || mob.sprite == null) {
                killAndErase();
                return;
            }
            renderEffect();
        }
    }

    /**
     * A crimson fading trail that follows a missile sprite. It emits while the missile is alive
     * and attached. After that it stops emitting, and it removes itself only once the remaining
     * trail points have faded.
     */
    public static class RedThreadTrail extends Group {
        private final TrailRenderer trail;
        private MissileSprite ms;

        public RedThreadTrail(MissileSprite sprite) {
            this.ms = sprite;
            this.trail = new TrailRenderer()
                    .gradient(ColorGradient.BLEED_CRIMSON)
                    .width(4.2f, 0f)
                    .widthCurve(Easing.EASE_OUT_QUAD)
                    .lifetime(0.20f)
                    .blend(ParticleSpec.BlendMode.LIGHT)
                    .minDistance(1f)
                    .attachTo(sprite);
            trail.emitting = true;
            // autoKill is off because this group's update decides when the trail is removed.
            trail.autoKill = false;
            add(trail);
        }

        public static void attach(MissileSprite sprite) {
            if (sprite == null || sprite.parent == null) {
                return;
            }
            RedThreadTrail effect = new RedThreadTrail(sprite);
            sprite.parent.add(effect);
        }

        @Override
        public void update() {
            super.update();
            // The missile counts as gone when it is null, no longer alive, or removed from its
            // parent.
            boolean alive = ms != null && ms.alive && ms.parent != null;
            trail.emitting = alive;
            if (!alive && trail.nodesEmpty()) {
                killAndErase();
            }
        }
    }

    /**
     * Draws thread-gas cells as looping 3D spirals. Each gas cell the hero can see gets four
     * threads of 32 samples. The samples are rotated about three axes, projected, clamped near the
     * cell, and coloured by whether they face front or back. Quads are pooled in three parallel
     * lists and refilled from index 0 each frame.
     */
    public static class ThreadGasVisual extends Group {
        private ThreadGas gasBlob;
        private FxQuadBatch fxQuadBatch;
        private final ArrayList<FxQuadBatch.FxQuad> haloBlocks = new ArrayList<>();
        private final ArrayList<FxQuadBatch.FxQuad> auraBlocks = new ArrayList<>();
        private final ArrayList<FxQuadBatch.FxQuad> coreBlocks = new ArrayList<>();

        public ThreadGasVisual(ThreadGas gasBlob) {
            this.gasBlob = gasBlob;
            // 120 stroke sets are preallocated, and more are added when a frame draws beyond them.
            for (int i = 0; i < 120; i++) {
                addBlockSet();
            }
        }

        private void addBlockSet() {
            haloBlocks.add(fxBatch().obtain());
            auraBlocks.add(fxBatch().obtain());
            coreBlocks.add(fxBatch().obtain());
        }

        private FxQuadBatch fxBatch() {
            if (fxQuadBatch == null) {
                fxQuadBatch = new FxQuadBatch();
                add(fxQuadBatch);
            }
            return fxQuadBatch;
        }

        private void hideFrom(int from) {
            for (int i = from; i < haloBlocks.size(); i++) {
                FxQuadBatch.FxQuad halo = haloBlocks.get(i);
                FxQuadBatch.FxQuad aura = auraBlocks.get(i);
                FxQuadBatch.FxQuad core = coreBlocks.get(i);
                halo.visible = false;
                aura.visible = false;
                core.visible = false;
            }
        }

        @Override
        public void update() {
            super.update();
            // With no gas volume, no gas array or no level, every stroke is hidden.
            if (gasBlob == null || gasBlob.volume <= 0 || gasBlob.cur == null || Dungeon.level == null) {
                hideFrom(0);
                return;
            }

            float time = Game.timeTotal;
            int blockIndex = 0;
            for (int cell = 0; cell < gasBlob.cur.length; cell++) {
                if (gasBlob.cur[cell] <= 0) {
                    continue;
                }
                // Cells outside the hero's field of view are skipped.
                if (Dungeon.level.heroFOV == null || cell >= Dungeon.level.heroFOV.length || !Dungeon.level.heroFOV[cell]) {
                    continue;
                }
                PointF p = DungeonTilemap.raisedTileCenterToWorld(cell);
                if (p == null) continue;
                float centerX = p.x;
                float centerY = p.y - 2f;

                // A fixed integer hash of the cell index, masked to non-negative. Each cell gets a
                // stable phase, speed and angle set, so spirals look different per cell but steady
                // over time.
                int hash = (cell * 1664525 + 1013904223) & 0x7fffffff;
                float phaseOffset = (hash % 1000) / 1000f;
                // speedVar lies between 0.85 and 1.349, since (hash/1000) % 500 gives 0 to 499
                // thousandths.
                float speedVar = 0.85f + ((hash / 1000) % 500) / 1000f;
                int threadCount = 4;
                int steps = 32;

                for (int t = 0; t < threadCount; t++) {
                    // The four threads start a quarter lap apart, plus the cell's shared phase.
                    float startTOffset = (float) t / threadCount;
                    float tOffset = startTOffset + phaseOffset;
                    float angleA = (float) Math.toRadians(15 + (hash % 360) + t * 43);
                    float angleB = (float) Math.toRadians(30 + (hash / 7 % 360) + t * 67);
                    float angleC = (float) Math.toRadians(10 - t * 31 + (hash / 13 % 360));
                    float cA = (float) Math.cos(angleA), sA = (float) Math.sin(angleA);
                    float cB = (float) Math.cos(angleB), sB = (float) Math.sin(angleB);
                    float cC = (float) Math.cos(angleC), sC = (float) Math.sin(angleC);
                    // radiusScale is 0.6, 1.0 or 1.4.
                    float radiusScale = 0.6f + ((hash % 5 + t) % 3) * 0.4f;
                    float speed = 0.22f * speedVar;
                    // Each thread's head loops over [0,1) at 0.22*speedVar laps per second, about
                    // 4.5 s per lap when speedVar is 1.
                    float lap = (speed * time + tOffset) % 1f;
                    
                    float[] vx = new float[steps];
                    float[] vy = new float[steps];
                    float[] vz = new float[steps];
                    float[] vAlpha = new float[steps];

                    for (int s = 0; s < steps; s++) {
                        // Samples trail behind the head at 0.006-lap steps, wrapping below 0 back
                        // to the end of the lap.
                        float curT = lap - (s * 0.006f);
                        if (curT < 0) curT += 1f;
                        
                        float localScale = Interpolation.waveBlend(curT, radiusScale, (float) Math.PI, 2f);
                        float rest = 1f - curT;

                        // The spiral radius shrinks from 16 (24 vertically) at the start of a lap
                        // to 1 (1.5) at its end, so threads wind inward.
                        float px0 = (float) ((curT * 1.0f + 16f * rest) * Math.cos(localScale));
                        float py0 = (float) (Math.sin(localScale) * (curT * 1.5f + 24f * rest));
                        float pz0 = (float) Interpolation.weightedSum(localScale * 1.5f, 1.2f, Math.sin(curT * Math.PI * 2) * (5.0f * rest));

                        // The point is rotated by angle B in the x-z plane, then by A in the y-z
                        // plane, then by C in the screen plane. The result is squashed to 0.82
                        // vertically.
                        float rpx = px0 * cB - pz0 * sB;
                        float rpz = pz0 * cB + px0 * sB;
                        float rpy = py0 * cA - rpz * sA;
                        float final_pz = rpz * cA + py0 * sA;

                        float final_px = rpx * cC - rpy * sC;
                        float final_py = (rpy * cC + rpx * sC) * 0.82f;

                        // The offset is clamped to 4 px either side of the cell center, then
                        // blended in with weight curT squared. Early in a lap the thread ranges
                        // freely, and late in a lap it stays inside the cell. At curT 0.5 the
                        // point is 25 percent clamped.
                        float clampedX = Math.max(-4f, Math.min(4f, final_px)) + centerX;
                        float clampedY = Math.max(-4f, Math.min(4f, final_py)) + centerY;

                        float t2 = curT * curT;
                        float invT = 1f - t2;
                        vx[s] = clampedX * t2 + (centerX + final_px) * invT;
                        vy[s] = t2 * clampedY + invT * (centerY + final_py);
                        vz[s] = final_pz;

                        // Alpha eases in over the first tenth of a lap and falls off after 0.62.
                        // Both ends of the 32-sample tail taper over their outer tenth.
                        float alpha = 1.0f;
                        if (curT < 0.1f) alpha *= (float) Math.sin((curT / 0.1f) * Math.PI * 0.5);
                        else if (curT > 0.62f) alpha *= (float) Math.pow(1f - (curT - 0.62f) / 0.38f, 1.6f);
                        
                        float sUV = (float) s / (steps - 1);
                        if (sUV < 0.1f) alpha *= (float) Math.sin((sUV / 0.1f) * Math.PI * 0.5);
                        else if (sUV > 0.9f) alpha *= (float) Math.sin(((1f - sUV) / 0.1f) * Math.PI * 0.5);
                        vAlpha[s] = Math.max(0f, alpha);
                    }

                    for (int s = 0; s < steps - 1; s++) {
                        float ax = vx[s], ay = vy[s], az = vz[s];
                        float bx = vx[s + 1], by = vy[s + 1], bz = vz[s + 1];
                        float dist = (float) Math.hypot(bx - ax, by - ay);
                        if (dist < 0.05f) continue;
                        float angle = (float) (Math.atan2(by - ay, bx - ax) * 180f / Math.PI);
                        float avgZ = (az + bz) / 2f;
                        float alpha = (vAlpha[s] + vAlpha[s + 1]) / 2f;
                        if (alpha <= 0.005f) continue;
                        
                        // Segments with non-negative mean depth are front strokes and use the
                        // brighter palette. Depth is normalised by 24 and clamped to -1..1 to
                        // scale their alpha.
                        boolean front = avgZ >= 0;
                        float zRatio = Math.max(-1f, Math.min(1f, avgZ / 24f));
                        
                        float depthSaturationBase = front ? (0.82f + zRatio * 0.18f) : Interpolation.fadeBlend(zRatio, 1.0f, 0.2f, 0.55f);
                        float directionalAlphaMod = alpha * depthSaturationBase;

                        while (blockIndex >= haloBlocks.size()) addBlockSet();
                        FxQuadBatch.FxQuad halo = haloBlocks.get(blockIndex);
                        FxQuadBatch.FxQuad aura = auraBlocks.get(blockIndex);
                        FxQuadBatch.FxQuad core = coreBlocks.get(blockIndex);

                        // Front strokes are wider and brighter. Back strokes are narrower, darker
                        // and dimmer, which gives the spiral depth.
                        if (front) {
                            halo.size(dist + 0.12f, 0.55f); halo.x = ax; halo.y = ay; halo.angle = angle;
                            halo.hardlight(0x8E0000); halo.alpha(directionalAlphaMod * 0.3f); halo.visible = true;

                            aura.size(dist + 0.12f, 0.35f); aura.x = ax; aura.y = ay; aura.angle = angle;
                            aura.hardlight(0xE53935); aura.alpha(directionalAlphaMod * 0.95f); aura.visible = true;

                            core.size(dist + 0.12f, 0.15f); core.x = ax; core.y = ay; core.angle = angle;
                            core.hardlight(0xFF8A80); core.alpha(directionalAlphaMod * 0.85f); core.visible = true;
                        } else {
                            halo.size(dist + 0.12f, 0.45f); halo.x = ax; halo.y = ay; halo.angle = angle;
                            halo.hardlight(0x660000); halo.alpha(directionalAlphaMod * 0.25f); halo.visible = true;

                            aura.size(dist + 0.12f, 0.3f); aura.x = ax; aura.y = ay; aura.angle = angle;
                            aura.hardlight(0xB71C1C); aura.alpha(directionalAlphaMod * 0.85f); aura.visible = true;

                            core.size(dist + 0.1f, 0.1f); core.x = ax; core.y = ay; core.angle = angle;
                            core.hardlight(0xD32F2F); core.alpha(directionalAlphaMod * 0.6f); core.visible = true;
                        }
                        blockIndex++;
                    }
                }
            }
            // Hides every stroke set beyond those drawn this frame.
            hideFrom(blockIndex);
        }
    }

    @Override
    public TextureFilm itemFilm() {
        return NewColdWeapons.film;
    }

    /**
     * Only while the spool is equipped: a successful counter cancels the incoming damage entirely.
     */
    @Override
    public int onHeroDefend(Hero hero, Char attacker, int baseDamage) {
        if (hero != null && isEquipped(hero) && tryThreadIntercept(hero, attacker)) {
            return 0;
        }
        return baseDamage;
    }

    /**
     * A dodged attack can still trigger the counter, but there is no damage to cancel.
     */
    @Override
    public void onHeroDodge(Hero hero, Char attacker) {
        if (hero != null && isEquipped(hero)) {
            tryThreadIntercept(hero, attacker);
        }
    }

    /**
     * The missile sprite itself is hidden, so only the red trail shows the throw.
     */
    @Override
    public void onRangedMissileSpawned(MissileSprite sprite) {
        if (sprite != null) {
            sprite.visible = false;
            sprite.alpha(0f);
        }
        RedThreadTrail.attach(sprite);
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/new_melee_weapons.png";
    }

    /**
     * Upgrading recomputes the ammo cap and refunds one ammo without going past it. Example: going
     * to level 2 raises the cap to 4, and 2 ammo becomes 3.
     */
    @Override
    public Item upgrade(boolean enhance) {
        Item item = super.upgrade(enhance);
        maxAmmo = maxAmmo();
        ammo = Math.min(ammo + 1, maxAmmo);
        return item;
    }

    /**
     * The cap is the level plus two, held at 5. Level 0 gives 2, level 3 and above give 5.
     */
    @Override
    public int maxAmmo() {
        return Math.min(5, level() + 2);
    }

    /**
     * Returns early if the hero is not ready. The gas branch takes priority: if it fires, it ends
     * the recall and spends the turn through the strike effect. Otherwise every visible, living,
     * strongly entangled mob is pulled, and one turn is spent if any moved.
     */
    @Override
    public void recallAmmo() {
        if (Dungeon.hero != null && !Dungeon.hero.ready) {
            return;
        }

        super.recallAmmo();

        // 线雾大招：线雾覆盖至少 3 个可达的可见格时，对雾区内及英雄周围的敌人触发。
        if (Dungeon.hero == null || Dungeon.level == null) {
            return;
        }

        Blob threadGasBlob = Dungeon.level.blobs.get(ThreadGas.class);
        // The gas branch runs only when thread gas exists with positive volume and an allocated
        // cell array.
        boolean gasAoe = threadGasBlob != null && threadGasBlob.volume > 0 && threadGasBlob.cur != null;

        if (gasAoe) {
            int heroPos = Dungeon.hero.pos;
            ArrayList<Integer> coveredCells = new ArrayList<>();

            for (int i = 0; i < threadGasBlob.cur.length; i++) {
                if (threadGasBlob.cur[i] <= 0) continue;
                if (i >= Dungeon.level.heroFOV.length || !Dungeon.level.heroFOV[i]) continue;

                Ballistica b = new Ballistica(heroPos, i, Ballistica.PROJECTILE);
                // A gas cell counts when it is visible and either a projectile path from the hero
                // stops exactly on it, or it is adjacent to the hero.
                if (b.collisionPos == i || Dungeon.level.distance(heroPos, i) <= 1) {
                    coveredCells.add(i);
                }
            }

            // Fewer than three counted cells falls through to the pull branch.
            if (coveredCells.size() >= 3) {
                if (Dungeon.hero.sprite != null) {
                    Dungeon.hero.sprite.centerEmitter().burst(Speck.factory(Speck.LIGHT), 12);
                    Splash.at(Dungeon.hero.sprite.center(), 0xFF1744, 16);
                }
                GLog.w(Messages.get(ThreadSpool.class, "gas_tighten", coveredCells.size()));

                ArrayList<EnhancedPullSkyStrikeEffect.StrikeTargetInfo> targets = new ArrayList<>();
                int heroX = heroPos % Dungeon.level.width();
                int heroY = heroPos / Dungeon.level.width();

                for (Char mob : new ArrayList<>(Dungeon.level.mobs)) {
                    if (mob == null || !mob.isAlive() || mob.alignment != Char.Alignment.ENEMY) continue;

                    int mobPos = mob.pos;
                    int mobX = mobPos % Dungeon.level.width();
                    int mobY = mobPos / Dungeon.level.width();
                    boolean inArea = false;
                    boolean isCenter = false;

                    // A mob is in the area when it lies within 2 columns and 2 rows of some
                    // counted cell, with at most 3 steps in total. That gives a 5x5 square with
                    // its corners cut. Offset (2,1) is included; (2,2) is not. A mob standing on a
                    // counted cell is a center target.
                    for (Integer cell : coveredCells) {
                        int cellX = cell % Dungeon.level.width();
                        int cellY = cell / Dungeon.level.width();
                        int dist = Math.max(Math.abs(mobX - cellX), Math.abs(mobY - cellY));
                        int steps = Math.abs(mobX - cellX) + Math.abs(mobY - cellY);
                        if (dist <= 2 && steps <= 3) {
                            inArea = true;
                            if (mobX == cellX && mobY == cellY) {
                                isCenter = true;
                            }
                        }
                    }

                    if (inArea) {
                        ThreadEntangle entangle = mob.buff(ThreadEntangle.class);
                        // Without positive entanglement, the level plus two is used. A level-1
                        // spool therefore plans 3 hits of 3 damage.
                        int intensity = entangle != null && entangle.intensity > 0 ? entangle.intensity : level() + 2;
                        int totalHits = intensity; // 本目标粘附多少层，就拉多少次
                        int hitDamage = intensity;
                        float interval = 1.8f / totalHits;

                        targets.add(new EnhancedPullSkyStrikeEffect.StrikeTargetInfo(
                                mob, true, isCenter, intensity, totalHits, hitDamage, interval));
                        continue;
                    }

                    // Enemies outside the area but within 4 cells of the hero, in both directions,
                    // become weaker outer targets. They keep the same hit count, but each hit does
                    // max(1, max(1, i*i/5) / i). Intensity 5 gives 1 per hit, and intensity 10
                    // gives 20/10 = 2.
                    int sqDist = Math.max(Math.abs(mobX - heroX), Math.abs(mobY - heroY));
                    if (sqDist <= 4) {
                        ThreadEntangle entangle = mob.buff(ThreadEntangle.class);
                        int intensity = entangle != null && entangle.intensity > 0 ? entangle.intensity : level() + 2;
                        int scaledHits = Math.max(1, (intensity * intensity) / 5);
                        int totalHits = intensity;
                        int hitDamage = Math.max(1, scaledHits / intensity);
                        float interval = 1.8f / totalHits;

                        targets.add(new EnhancedPullSkyStrikeEffect.StrikeTargetInfo(
                                mob, false, false, intensity, totalHits, hitDamage, interval));
                    }
                }

                // Sorting puts the best target first. That target gets the prime hit and is the
                // one the hero turns and zaps toward.
                Collections.sort(targets, new Comparator<EnhancedPullSkyStrikeEffect.StrikeTargetInfo>() {
                    @Override
                    public int compare(EnhancedPullSkyStrikeEffect.StrikeTargetInfo a, EnhancedPullSkyStrikeEffect.StrikeTargetInfo b) {
                        return compareTargets(a, b);
                    }
                });

                // The strike effect spends the hero's turn itself, so the pull branch below is
                // skipped.
                EnhancedPullSkyStrikeEffect.show(Dungeon.hero, coveredCells, targets);
                return;
            }
        }

        boolean hasReachable = false;

        if (Dungeon.hero != null && Dungeon.level != null) {
            for (Char mob : new ArrayList<>(Dungeon.level.mobs)) {
                // This branch accepts any visible living mob; alignment is not checked.
                if (mob == null || !mob.isAlive() || !Dungeon.level.heroFOV[mob.pos]) {
                    continue;
                }

                ThreadEntangle entangle = mob.buff(ThreadEntangle.class);
                // A mob qualifies with intensity of at least 2, or at least 2 turns of
                // entanglement left.
                if (entangle != null && (entangle.intensity >= 2 || entangle.duration >= 2f)) {
                    if (pullTargetOneTileCloser(Dungeon.hero, mob)) {
                        hasReachable = true;
                    }
                }
            }

            // One turn is spent no matter how many mobs were pulled.
            if (hasReachable && Dungeon.hero != null) {
                Dungeon.hero.spendAndNext(1f);
            }
        }
    }

    /**
     * A gas that never spreads. Each evolve step lowers every positive cell by 1 into off, sums
     * the new values into volume, and then swaps the buffers. A cell holding 3 lasts three more
     * steps: 2, 1, 0.
     */
    public static class ThreadGas extends Blob {

        @Override
        public void evolve() {
            if (cur == null) {
                return;
            }
            volume = 0;
            for (int i = 0; i < cur.length; i++) {
                if (cur[i] > 0) {
                    off[i] = cur[i] - 1;
                    volume += off[i];
                } else {
                    off[i] = 0;
                }
            }
            int[] tmp = off;
            off = cur;
            cur = tmp;
        }

        /**
         * Besides the base emitter setup, each emitter gets a ThreadGasVisual bound to this blob.
         */
        @Override
        public void use(BlobEmitter emitter) {
            super.use(emitter);
            if (emitter != null) {
                emitter.add(new ThreadGasVisual(this));
            }
        }
    }

    // 排序：中心目标优先，其次雾区内目标，再按粘附层数从高到低
    private static int compareTargets(EnhancedPullSkyStrikeEffect.StrikeTargetInfo a, EnhancedPullSkyStrikeEffect.StrikeTargetInfo b) {
        // Negative puts a first. Center targets come first, then area targets, then higher
        // intensity, by plain subtraction. Intensities 5 and 3 give 3 - 5 = -2, so the 5 sorts
        // first.
        if (a.isCenter != b.isCenter) return a.isCenter ? -1 : 1;
        if (a.isInsideCircle != b.isInsideCircle) return a.isInsideCircle ? -1 : 1;
        return b.intensity - a.intensity;
    }

    /**
     * Returns whether an entangled attacker is countered. It is certain when 3 or more turns of
     * entanglement remain, and 1 in 3 otherwise. On a counter, intensity/3 bleed stacks are added,
     * then the attacker takes damage equal to all its bleed stacks. The stacks are not removed.
     * One turn comes off the entanglement, which is detached when none is left. Example: intensity
     * 7 adds 2 stacks.
     */
    private boolean tryThreadIntercept(Hero hero, Char attacker) {
        if (attacker == null || hero == null) {
            return false;
        }

        ThreadEntangle entangle = attacker.buff(ThreadEntangle.class);
        if (entangle == null || entangle.duration <= 0f || entangle.intensity <= 0) {
            return false;
        }

        // Random.Int(3) returns 0, 1 or 2, so the chance below 3 turns is one in three.
        float triggerChance = entangle.duration >= 3f ? 1f : (Random.Int(3) == 0 ? 1f : 0f);
        if (triggerChance <= 0f) {
            return false;
        }

        int burst = entangle.intensity / 3;
        if (burst > 0) {
            BloomBleed bleed = Buff.affect(attacker, BloomBleed.class);
            bleed.stacks += burst;
            bleed.duration = Math.max(bleed.duration, 5f);
        }

        BloomBleed bloomBleed = attacker.buff(BloomBleed.class);
        int bleedStacks = bloomBleed != null ? bloomBleed.stacks : 0;
        if (bleedStacks > 0) {
            attacker.damage(bleedStacks, hero);
            if (attacker.sprite != null && hero.sprite != null) {
                attacker.sprite.bloodBurstA(hero.sprite.center(), bleedStacks * 2);
            }
        }

        entangle.duration -= 1f;
        if (entangle.duration <= 0f) {
            entangle.detach();
        }

        if (attacker.sprite != null) {
            attacker.sprite.showStatus(0x00FF00, Messages.get(this, "status_counter"));
        }
        GLog.w(Messages.get(this, "counter_hit", bleedStacks));

        return true;
    }

    /**
     * A saved spool may predate its current level, so the cap is recomputed from the level and
     * ammo is cut to fit.
     */
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        maxAmmo = maxAmmo();
        if (ammo > maxAmmo) {
            ammo = maxAmmo;
        }
    }

}
