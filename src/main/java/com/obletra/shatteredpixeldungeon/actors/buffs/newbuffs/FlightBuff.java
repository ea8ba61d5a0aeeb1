/*
 * Gives a character timed flight that ends in a short, optional glide. While the buff is active,
 * attachTo(), onCharMove() and onHeroAct() run checkTileInteractions(), which clears Burning and
 * Ooze over water-like tiles, triggers well cells and lets the hero pick up floor items. When the
 * timer runs out, act() collects reachable landing cells within three tiles. A hero then gets one
 * extra turn in the gliding phase, with the cells marked by feather indicators or, for the EI_V
 * class, by EivFlightFx; tapping a marked cell calls glideTo(). The glidingPhase and
 * landingResolved flags decide which ending runs, and the static indicator list is rebuilt and
 * cleared only inside render-thread callbacks.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.WellWater;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.particles.FlightParticle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivFlightFx;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Dewdrop;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.artifacts.DriedRose;
import com.obletra.shatteredpixeldungeon.items.artifacts.TimekeepersHourglass;
import com.obletra.shatteredpixeldungeon.items.journal.Guidebook;
import com.obletra.shatteredpixeldungeon.items.keys.Key;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfFeatherFall;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import Easing2.Interpolation;

public class FlightBuff extends FlavourBuff implements MovementHook, WorldAndDropHook {

    {
        type = buffType.POSITIVE;
        announced = true;
    }

    /**
     * True only during the single extra turn after the timer expires, while the hero may choose a
     * landing cell.
     */
    public boolean glidingPhase    = false;
    /**
     * Set once the flight has ended by any route (glide, safe fall or plain expiry), so that act()
     * and detach() only remove the buff and the ending logic never runs twice.
     */
    public boolean landingResolved = false;
    /**
     * Cell where the gliding phase began. A move away from it cancels the glide, and -1 means no
     * glide is pending.
     */
    public int     glideStartPos   = -1;
    /**
     * Landing cells ordered nearest first. They are not written to the bundle, so fx(true)
     * rebuilds them whenever the gliding phase is on.
     */
    public ArrayList<Integer> validLandings = new ArrayList<>();

    /**
     * Scene-bound emitter that pours flight particles. It is transient so it is never saved, and
     * fx(true) takes a fresh one from the sprite.
     */
    private transient Emitter flightEmitter = null;
    /**
     * Replaces the particles for EI_V heroes. ensureEivFx() rebuilds it when it is missing or its
     * visual is no longer alive.
     */
    private transient EivFlightFx eivFlightFx = null;

    /**
     * Indicators now on screen, shared by every instance. A call to showLandingFeathers() replaces
     * the whole set rather than adding to it.
     */
    public static final ArrayList<LandingFeatherIndicator> activeIndicators =
            new ArrayList<>();

    /**
     * A small feather that fades and grows in, drifts upward while swaying and tilting, then fades
     * and shrinks out over a random lifespan of 0.8 to 1.3 seconds.
     */
    public static class LandingFeatherParticle extends Image {

        private float left;
        private float lifespan;

        private float baseScale;

        private float phase;
        private float swayFreq;
        private float swayAmp;
        private float driftSpeedY;

        /**
         * Built once by the first particle constructed; it cuts the texture into 16x16 frames, and
         * reset() picks one of the first four.
         */
        private static TextureFilm film;

        /**
         * Recycles dead feathers from the emitter instead of allocating a new one for every
         * emission.
         */
        public static final Emitter.Factory FACTORY = new Emitter.Factory() {
            @Override
            public void emit(Emitter emitter, int index, float x, float y) {
                ((LandingFeatherParticle) emitter.recycle(LandingFeatherParticle.class)).reset(x, y);
            }

            @Override
            public boolean lightMode() {
                return false;
            }
        };

        public LandingFeatherParticle() {
            super("fpd/png/flight_particle.png");
            if (film == null) film = new TextureFilm(texture, 16, 16);
            // Putting the origin at the centre of the 16x16 frame makes scaling and rotation pivot
            // around the feather's middle.
            origin.set(8f, 8f);
        }

        public void reset(float x, float y) {
            revive();

            frame(film.get(Random.Int(4)));

            // Subtracting the origin places the feather's centre, not its corner, on the emitted
            // point.
            this.x = x - origin.x;
            this.y = y - origin.y;

            // left counts down each frame, while lifespan keeps the starting value so update() can
            // compute the fraction of life used.
            lifespan = left = Random.Float(0.8f, 1.3f);

            baseScale = Random.Float(0.4f, 0.6f);
            // Starts at 40% of its final size so the fade-in can grow it to full size.
            scale.set(baseScale * 0.4f);

            phase     = Random.Float(6.283185f);
            swayFreq  = Random.Float(3f, 4.8f);
            swayAmp   = Random.Float(1.5f, 3.5f);
            // A negative y speed moves the feather up the screen by 7 to 13 pixels per second.
            driftSpeedY = Random.Float(-7f, -13f);

            hardlight(0x88EEFF);
            // Invisible until the first update() raises alpha during the fade-in.
            am = 0f;

            angle = Random.Float(-25f, 25f);
        }

        @Override
        public void update() {
            super.update();

            left -= Game.elapsed;
            if (left <= 0) {
                kill();
                return;
            }

            // Runs from 0 at spawn to 1 at death. For example, with lifespan 1.0 and left 0.9,
            // progress is 0.1, so t is 0.4, alpha is 0.36 and scale is 0.64 of baseScale.
            float progress = 1f - (left / lifespan);

            // fade and grow in, hold, then fade and shrink out
            if (progress < 0.25f) {
                float t = progress / 0.25f;
                am = 0.9f * t;
                scale.set((0.4f + 0.6f * t) * baseScale);
            } else if (progress > 0.65f) {
                // At progress 0.8, t = 0.2/0.35 ≈ 0.57, so alpha is about 0.51 and scale is 0.3 +
                // 0.4 = 0.7 of baseScale.
                float t = (1f - progress) / 0.35f;
                am = 0.9f * t;
                scale.set((0.3f + 0.7f * t) * baseScale);
            } else {
                am = 0.9f;
                scale.set(baseScale);
            }

            y += Game.elapsed * driftSpeedY;

            // Across the whole life the sine argument advances by swayFreq·π, so a feather
            // completes 1.5 to 2.4 full swings.
            float sway = (float)Math.sin(phase + progress * swayFreq * Math.PI) * swayAmp;
            // Adds the sway as a speed each frame, so the feather swings to and fro near its start.
            x = Interpolation.advance(sway, Game.elapsed, 4f, x);

            // Uses the same sine as the sway, so the feather leans up to 15 degrees toward its
            // swing. This also overwrites the random angle set in reset().
            angle = (float)Math.sin(phase + progress * swayFreq * Math.PI) * 15f;
        }
    }

    /**
     * Marks one landing cell with a looping feather emitter. After dismiss() it lingers briefly
     * and then erases itself.
     */
    public static class LandingFeatherIndicator extends Group {

        private final Emitter emitter;
        private final int cell;

        private boolean fadingOut  = false;
        /**
         * Seconds the group keeps updating after dismiss() before it erases itself.
         */
        private float   fadeTime   = 0.25f;

        public LandingFeatherIndicator(int cell) {
            super();
            this.cell = cell;

            PointF cellPos = DungeonTilemap.tileToWorld(cell);
            float x = cellPos.x;
            float y = cellPos.y;

            emitter = new Emitter();
            // Keeps the emitter object alive after it stops, so the group alone decides when both
            // are erased.
            emitter.autoKill = false;

            // Emits inside a 12x12 box inset 2 pixels into the 16-pixel tile, pouring one feather
            // every 0.16 seconds.
            emitter.pos(x + 2, y + 2, 12, 12);
            emitter.pour(LandingFeatherParticle.FACTORY, 0.16f);

            // Two feathers are emitted at once at fixed offsets, so the cell is marked before the
            // first pour interval elapses.
            LandingFeatherParticle.FACTORY.emit(emitter, 0,
                    x + 5.6f,
                    y + 10.4f);
            LandingFeatherParticle.FACTORY.emit(emitter, 1,
                    x + 10.4f,
                    y + 7.2f);
            add(emitter);
        }

        /**
         * Only stops emission and starts the countdown in update(); the removal itself happens
         * there.
         */
        public void dismiss() {
            fadingOut = true;
            if (emitter != null) emitter.on = false;
        }

        @Override
        public void killAndErase() {
            // The emitter is erased first, then the group leaves its parent and is destroyed.
            if (emitter != null) {
                emitter.on = false;
                emitter.killAndErase();
            }
            super.killAndErase();
            destroy();
        }

        @Override
        public void update() {
            super.update();

            // Once the level or scene is gone, for example when leaving the game, the indicator
            // removes itself at once.
            if (Dungeon.level == null || Game.instance == null || Game.scene() == null) {
                killAndErase();
                return;
            }

            if (fadingOut) {
                if (emitter != null) emitter.on = false;
                fadeTime -= Game.elapsed;
                if (fadeTime <= 0) killAndErase();
            }
        }
    }

    /**
     * Replaces every current indicator with one per given cell. Old indicators are erased
     * instantly, not faded. The work runs on the render thread because it builds scene objects,
     * and the list is read when the callback runs rather than at call time. Without a graphics
     * context nothing happens.
     */
    public static void showLandingFeathers(ArrayList<Integer> cells) {
        if (Gdx.graphics == null) return;
        Game.runOnRenderThread(new Callback() {
            @Override
            public void call() {
                for (LandingFeatherIndicator ind : activeIndicators) {
                    ind.killAndErase();
                }
                activeIndicators.clear();

                for (int cell : cells) {
                    LandingFeatherIndicator ind = new LandingFeatherIndicator(cell);
                    activeIndicators.add(ind);
                    GameScene.effectGroup(ind);
                }
            }
        });
    }

    /**
     * Unlike showLandingFeathers(), this lets the current indicators fade through dismiss().
     * Without graphics it only empties the list, because no scene objects exist to fade.
     */
    public static void clearLandingIndicators() {
        if (Gdx.graphics == null) {
            activeIndicators.clear();
            return;
        }
        Game.runOnRenderThread(new Callback() {
            @Override
            public void call() {
                for (LandingFeatherIndicator ind : activeIndicators) {
                    ind.dismiss();
                }
                activeIndicators.clear();
            }
        });
    }

    public static boolean isEivChar(Char c) {
        return isEiv(c);
    }

    /**
     * Scans the (2·range+1)² square around center; range 3 gives 49 candidates. A cell is kept if
     * it is inside the level, within level distance range, passable, not a pit, not solid,
     * unoccupied and reachable by canGlideBetween(). Collections.sort is stable, so cells at equal
     * distance keep their row-by-row scan order, which makes get(0) the nearest cell, topmost and
     * then leftmost on ties.
     */
    public static ArrayList<Integer> getValidLandingCells(int center, int range) {
        ArrayList<Integer> valid = new ArrayList<>();
        if (Dungeon.level == null) return valid;

        int level_width = Dungeon.level.width();
        // Splits the flat cell index into column and row; for example, with width 32, cell 70 is
        // column 6, row 2.
        int cx = center % level_width;
        int cy = center / level_width;

        for (int y = cy - range; y <= cy + range; y++) {
            for (int x = cx - range; x <= cx + range; x++) {
                if (x < 0 || x >= level_width ||
                        y < 0 || y >= Dungeon.level.height()) continue;
                int pos = x + y * level_width;
                if (Dungeon.level.distance(center, pos) > range) continue;
                if (!Dungeon.level.passable[pos]) continue;
                if (Dungeon.level.pit[pos]) continue;
                if (Dungeon.level.solid[pos]) continue;

                Char ch = Actor.findChar(pos);
                // The center is allowed even though the gliding character stands on it; callers
                // remove it from the list afterwards.
                if (ch != null && pos != center) continue;

                if (!canGlideBetween(center, pos)) continue;

                valid.add(pos);
            }
        }

        Collections.sort(valid, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                int da = Dungeon.level.distance(center, a);
                int db = Dungeon.level.distance(center, b);
                return da == db ? 0 : (da < db ? -1 : 1);
            }
        });

        return valid;
    }

    /**
     * Accepts a target only if three checks pass: the Ballistica trace stops exactly on it, the
     * straight line between cell centres crosses no solid cell, and no diagonal step of the trace
     * slips between two solid corner cells.
     */
    public static boolean canGlideBetween(int source, int target) {
        // Returns true before the level null check, so a cell always counts as reachable from
        // itself.
        if (source == target) return true;
        if (Dungeon.level == null) return false;

        int width = Dungeon.level.width();
        int height = Dungeon.level.height();
        if (target < 0 || target >= Dungeon.level.length() || !Dungeon.level.insideMap(target)) {
            return false;
        }
        if (Dungeon.level.solid[target]) {
            return false;
        }

        Ballistica path = new Ballistica(source, target, 5);
        // The trace ending anywhere other than the target means something stopped it early.
        if (path.collisionPos != target) {
            return false;
        }

        // sample the straight line between cell centers and reject any solid cell it crosses
        float fromX = (source % width) + 0.5f;
        float fromY = (source / width) + 0.5f;
        float toX = (target % width) + 0.5f;
        float toY = (target / width) + 0.5f;
        float deltaX = toX - fromX;
        float deltaY = toY - fromY;
        // Takes twelve samples per tile of distance, with a minimum of twelve. Three tiles
        // straight across gives 36 samples; a 2,2 diagonal, about 2.83 tiles long, gives 33.
        int samples = Math.max(12, (int) ((float) Math.sqrt(deltaX * deltaX + deltaY * deltaY) * 12f));

        // Starting at 1 and stopping before samples skips both endpoints, which the checks below
        // also exempt.
        for (int i = 1; i < samples; i++) {
            float t = i / (float) samples;
            int x = (int) Math.floor(fromX + deltaX * t);
            int y = (int) Math.floor(fromY + deltaY * t);

            if (x < 0 || x >= width || y < 0 || y >= height) {
                return false;
            }

            int pos = x + y * width;
            if (pos != source && pos != target && (Dungeon.level.solid[pos] || !Dungeon.level.insideMap(pos))) {
                return false;
            }
        }

        // diagonal steps may not squeeze between two solid corner cells
        int prev = source;
        for (int pos : path.path) {
            if (pos == source) continue;

            int prevX = prev % width;
            int prevY = prev / width;
            int curX = pos % width;
            int curY = pos / width;

            // Both coordinates changing means a diagonal step. The two orthogonal neighbours are
            // checked; for example, a step from (2,2) to (3,3) is rejected when both (2,3) and
            // (3,2) are solid.
            if (prevX != curX && prevY != curY) {
                int horizontalPos = prevX + curY * width;
                int verticalPos = curX + prevY * width;
                if (horizontalPos >= 0 && horizontalPos < Dungeon.level.length()
                        && verticalPos >= 0 && verticalPos < Dungeon.level.length()
                        && Dungeon.level.solid[horizontalPos]
                        && Dungeon.level.solid[verticalPos]) {
                    return false;
                }
            }

            prev = pos;
            // The trace can extend beyond the target, and cells past it must not affect the
            // result.
            if (pos == target) break;
        }

        return true;
    }

    /**
     * Returns null when there is no hero or it lacks the talent. The duration is 2 turns, or 5
     * with at least two talent points; the buff from Buff.prolong is returned.
     */
    public static FlightBuff grantDustStepFlight(Hero hero) {
        if (hero == null || !hero.hasTalent(Talent.DUST_STEP)) {
            return null;
        }
        float duration = hero.pointsInTalent(Talent.DUST_STEP) >= 2 ? 5f : 2f;
        return Buff.prolong(hero, FlightBuff.class, duration);
    }

    @Override
    public boolean act() {
        // Anything that already ended the flight has done its work, so the buff is only removed
        // here.
        if (landingResolved) {
            finishDetach();
            return true;
        }


        if (!glidingPhase) {
            // A dead target or a missing game scene ends the flight without any glide or effects.
            if (target == null || !target.isAlive() ||
                    Dungeon.level == null ||
                    Game.instance == null || !(Game.scene() instanceof GameScene)) {
                finishDetach();
                return true;
            }

            validLandings = getValidLandingCells(target.pos, 3);
            // Removing the current cell keeps staying in place from counting as a landing.
            validLandings.remove(Integer.valueOf(target.pos));

            // Stuck over a pit with nowhere to land. The mob path calls finishDetach() before
            // Chasm.mobFall(), so flying is cleared before the fall.
            if (Dungeon.level.pit[target.pos] && validLandings.isEmpty()) {
                if (target instanceof Hero) {
                    safeFall((Hero) target);
                } else {
                    finishDetach();
                    Chasm.mobFall((Mob) target);
                }
                return true;
            }

            // Mobs get no gliding phase. Over a pit they glide to the nearest cell, since the list
            // is sorted; elsewhere they simply land.
            if (target instanceof Mob) {
                Mob m = (Mob) target;
                if (Dungeon.level.pit[m.pos]) {
                    if (!validLandings.isEmpty()) {
                        glideTo(m, validLandings.get(0));
                    } else {
                        finishDetach();
                        Chasm.mobFall(m);
                    }
                } else {
                    finishDetach();
                }
                return true;
            }

            glidingPhase  = true;

            glideStartPos = target.pos;

            // Stops any queued hero action so the player can choose a landing cell during this
            // turn.
            if (target instanceof Hero) {
                ((Hero) target).interrupt();
            }

            if (isEiv(target)) {
                EivFlightFx fx = ensureEivFx();
                if (fx != null) {
                    fx.setLandingCells(validLandings);
                }
            } else {
                showLandingFeathers(validLandings);
                CharSprite sprite = target.sprite;
                if (sprite != null) {
                    sprite.emitter().burst(
                            FlightParticle.BURST_FACTORY, 16);
                }
            }
            Sample.INSTANCE.play("sounds/step.mp3");

            GLog.w(Messages.get(this, "ending_warn"));

            // One turn later act() runs again with glidingPhase set, which ends the glide if no
            // cell was chosen.
            spend(1f);
            return true;
        }

        // Reaching this line means the gliding turn passed without a landing being picked.
        endGlidingPhaseWithoutGlide();
        return true;
    }

    /**
     * Guarded by landingResolved, so it runs at most once. A hero still over a pit falls safely.
     * Otherwise flight is removed, the hero is told it landed, and the character is handed to
     * occupyCell for the cell it now stands on.
     */
    private void endGlidingPhaseWithoutGlide() {
        if (landingResolved) return;

        landingResolved = true;
        glidingPhase    = false;

        clearLandingIndicators();

        if (target instanceof Hero && Dungeon.level != null && Dungeon.level.pit[target.pos]) {
            safeFall((Hero) target);
            return;
        }

        finishDetach();

        if (target instanceof Hero) {
            GLog.i(Messages.get(this, "landed_expire"));
        }
        if (target != null && Dungeon.level != null) {
            Dungeon.level.occupyCell(target);
        }
    }

    /**
     * Marks the landing resolved, spends one turn, and applies ElixirOfFeatherFall's FeatherBuff
     * for 5 turns before Chasm.heroFall(). finishDetach() runs before the fall so the hero is no
     * longer flying.
     */
    private void safeFall(Hero hero) {
        clearLandingIndicators();
        landingResolved = true;
        glidingPhase    = false;

        hero.busy();
        if (hero.sprite != null) {
            hero.sprite.emitter().burst(FlightParticle.DIVE_FACTORY, 24);
        }
        Sample.INSTANCE.play("sounds/falling.mp3");
        hero.spend(1f);

        Buff.affect(hero, ElixirOfFeatherFall.FeatherBuff.class, 5f);

        finishDetach();
        GLog.w(Messages.get(this, "safe_fall"));
        Chasm.heroFall(hero.pos);
    }

    /**
     * Marks the landing resolved first, so any later act() or detach() only removes the buff. With
     * a sprite, the move happens in the jump callback after the animation; without one, it happens
     * at once. Either way, flight is removed, the cell is occupied and one turn is spent.
     */
    private void glideTo(Char c, int destCell) {
        clearLandingIndicators();
        if (eivFlightFx != null) eivFlightFx.clearLandingCells();
        landingResolved = true;
        glidingPhase    = false;

        // Captured before the jump because the callback changes c.pos.
        final int startPos = c.pos;

        if (c.sprite != null) {
            if (c instanceof Hero) {
                ((Hero) c).busy();
            }

            if (isEiv(c)) {
                EivFlightFx fx = ensureEivFx();
                if (fx != null) {
                    PointF start = DungeonTilemap.tileCenterToWorld(startPos);
                    PointF end   = DungeonTilemap.tileCenterToWorld(destCell);
                    fx.triggerGlideWake(start.x, start.y, end.x, end.y);
                }
            } else {
                c.sprite.emitter().burst(
                        FlightParticle.BURST_FACTORY, 16);
            }

            final Char    ch   = c;
            final int     dest = destCell;

            c.sprite.jump(startPos, destCell, 6f, 0.35f, new Callback() {
                @Override
                public void call() {
                    // The character's cell only changes once the animation lands, so during the
                    // jump it still counts as standing on startPos.
                    ch.pos = dest;

                    // The touchdown is placed on the landing cell, then the field is cleared so
                    // that finishDetach() does not trigger a second touchdown.
                    if (getEivFlightFx(FlightBuff.this) != null) {
                        PointF landingPos = DungeonTilemap.tileCenterToWorld(dest);
                        getEivFlightFx(FlightBuff.this).triggerTouchdownAt(landingPos.x, landingPos.y + 2f);
                        clearEivFlightFx(FlightBuff.this);
                    }
                    // Flight is removed before occupyCell, so the landing cell is entered as a
                    // grounded character.
                    finishDetachFrom(FlightBuff.this);

                    if (Dungeon.level != null) Dungeon.level.occupyCell(ch);
                    com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/step.mp3");
                        if (!isEivChar(ch) && ch.sprite != null) {
                            ch.sprite.emitter().burst(
                                    com.obletra.shatteredpixeldungeon.effects.particles.FlightParticle.BURST_FACTORY, 12);
                        }

                        if (ch instanceof Hero) {
                        Hero hero = (Hero) ch;
                        Dungeon.observe();
                        GameScene.updateFog();
                        GLog.p(Messages.get(FlightBuff.this, "landed_glide"));
                        // The hero uses spendAndNext so the turn passes to the next actor; a mob
                        // only spends.
                        hero.spendAndNext(1f);
                    } else {
                        ch.spend(1f);
                    }
                }
            });

        } else {
            // Without a sprite there is nothing to animate, so the same landing steps run
            // immediately.
            c.pos = destCell;
            finishDetach();
            if (Dungeon.level != null) Dungeon.level.occupyCell(c);
            if (c instanceof Hero) {
                Hero hero = (Hero) c;
                Dungeon.observe();
                GameScene.updateFog();
                GLog.p(Messages.get(this, "landed_glide"));
                hero.spendAndNext(1f);
            } else {
                c.spend(1f);
            }
        }
    }

    /**
     * These three static helpers give the anonymous jump callback direct access to this buff's
     * effect field and teardown.
     */
    private static EivFlightFx getEivFlightFx(FlightBuff buff) {
        return buff.eivFlightFx;
    }

    private static void clearEivFlightFx(FlightBuff buff) {
        buff.eivFlightFx = null;
    }

    private static void finishDetachFrom(FlightBuff buff) {
        buff.finishDetach();
    }

    /**
     * Returns null without a graphics context or for anyone other than an EI_V hero, which also
     * makes the Hero cast safe. A dead visual is replaced by a fresh one.
     */
    private EivFlightFx ensureEivFx() {
        if (Gdx.graphics == null || !isEiv(target)) {
            return null;
        }
        if (eivFlightFx == null || !eivFlightFx.isVisualAlive()) {
            eivFlightFx = EivFlightFx.attachToHero((Hero) target);
        }
        return eivFlightFx;
    }

    /**
     * Shared teardown for every ending. flying stays true if another Levitation or FlightBuff
     * remains. The EI_V touchdown, or fx(false) for others, runs only when no other flight is
     * left; otherwise fx(true) keeps the particles going. super.detach() is called rather than
     * detach(), so the override's ending logic is not entered again.
     */
    private void finishDetach() {
        clearLandingIndicators();
        landingResolved = true;
        glidingPhase    = false;
        glideStartPos   = -1;
        if (target != null) {
            boolean hasOtherFlight = false;
            for (Buff buff : target.buffs()) {
                if (buff != this && (buff instanceof Levitation || buff instanceof FlightBuff)) {
                    hasOtherFlight = true;
                    break;
                }
            }
            target.flying = hasOtherFlight;
            if (isEiv(target)) {
                if (!hasOtherFlight && eivFlightFx != null) {
                    eivFlightFx.triggerTouchdown();
                    eivFlightFx = null;
                }
            } else {
                fx(hasOtherFlight);
            }
        }
        super.detach();
        diactivate();
    }

    @Override
    public boolean attachTo(Char c) {
        // On a successful attach, flying is set, Roots is removed, effects start, and the current
        // cell is checked at once, so taking off on water puts out Burning.
        if (super.attachTo(c)) {
            c.flying = true;
            Buff.detach(c, Roots.class);
            fx(true);
            checkTileInteractions(target.pos);
            return true;
        }
        return false;
    }

    @Override
    public void onCharMove(Char c, int oldPos) {
        // The hook receives every character's moves, and only the buff's own target is handled.
        if (c != target) return;
        checkTileInteractions(oldPos);

        // EI_V heroes leave a short wake on each move, except a move from the glide start cell.
        if (isEiv(c) && eivFlightFx != null && oldPos != glideStartPos) {
            PointF endPos = DungeonTilemap.tileCenterToWorld(oldPos);
            eivFlightFx.triggerGlideWake(endPos.x - 6f, endPos.y, endPos.x, endPos.y);
        }

        // Walking off the glide start cell during the gliding phase gives up the glide.
        if (glidingPhase && oldPos != glideStartPos) {
            endGlidingPhaseWithoutGlide();
        }
    }

    @Override
    public void onHeroAct(Hero hero) {
        // Rechecks the hero's current cell on every action, so items are picked up and water still
        // clears fire even when the hero does not move.
        if (hero == target) {
            checkTileInteractions(hero.pos);
        }
    }

    @Override
    public boolean onTileInteract(Hero hero, int cell) {
        // Returns true only when it starts a glide: the target hero must be in the gliding phase,
        // the tapped cell must be a marked landing cell, and that cell must be empty.
        if (hero == target && glidingPhase && validLandings.contains(cell)
                && Actor.findChar(cell) == null) {
            glidingPhase    = false;
            landingResolved = true;
            clearLandingIndicators();
            glideTo(hero, cell);
            return true;
        }
        return false;
    }

    @Override
    public boolean onBuffAdd(Char c, Buff buff) {
        // Returns true for Roots at any time, and for Burning or Ooze while the target is over
        // water or tile code 29. Other characters and buffs get false.
        if (c != target) return false;
        if (buff instanceof Roots) return true;
        if ((buff instanceof Burning || buff instanceof Ooze) && Dungeon.level != null
                && (Dungeon.level.water[c.pos] || Dungeon.level.map[c.pos] == 29)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onBuffAffect(Char c, Buff buff) {
        // Same water and tile-29 condition as onBuffAdd(), applied to Burning and Ooze only.
        if (c == target && Dungeon.level != null && (buff instanceof Burning || buff instanceof Ooze)
                && (Dungeon.level.water[c.pos] || Dungeon.level.map[c.pos] == 29)) {
            return true;
        }
        return false;
    }

    @Override
    public void detach() {
        if (landingResolved) {
            super.detach();
            return;
        }
        if (glidingPhase) {
            endGlidingPhaseWithoutGlide();
            return;
        }
        finishDetach();

        if (Game.instance != null && Game.scene() instanceof GameScene) {
            if (target != null) {
                if (Dungeon.level != null) Dungeon.level.occupyCell(target);
            }
        }
    }

    @Override
    public void fx(boolean on) {
        if (isEiv(target)) {
            if (on) {
                EivFlightFx fx = ensureEivFx();
                if (fx != null && glidingPhase) {
                    validLandings = getValidLandingCells(target.pos, 3);
                    validLandings.remove(Integer.valueOf(target.pos));
                    fx.setLandingCells(validLandings);
                }
            } else {
                if (eivFlightFx != null) {
                    eivFlightFx.triggerTouchdown();
                    eivFlightFx = null;
                }
                clearLandingIndicators();
            }
            return;
        }

        if (target == null || target.sprite == null) return;
        CharSprite sprite = target.sprite;

        if (on) {
            if (flightEmitter == null) {
                // The emitter is reused if one already exists, so repeated fx(true) calls do not
                // take a new emitter from the sprite each time.
                flightEmitter = sprite.emitter();
            }
            flightEmitter.pour(FlightParticle.FACTORY, 0.1f);
            if (glidingPhase) {
                validLandings = getValidLandingCells(target.pos, 3);
                validLandings.remove(Integer.valueOf(target.pos));
                showLandingFeathers(validLandings);
            }
        } else {
            if (flightEmitter != null) {
                flightEmitter.on = false;
                flightEmitter    = null;
            }
            clearLandingIndicators();
        }
    }
    private static boolean isEiv(Char c) {
        return c instanceof Hero && ((Hero) c).heroClass == HeroClass.EI_V;
    }

    @Override
    public int icon() {
        return 1;
    }

    @Override
    public void tintIcon(Image icon) {
        // Frame 11 of the new-buffs sheet. A small BuffIcon shrinks the 16-pixel frame to 7
        // pixels; any other icon is drawn at full size.
        icon.texture( "fpd/png/newbuffs.png" );
        Interpolation.setFrame(11, NewBuffsSpriteSheet.getFilm(), icon);

        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(7f/16f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        // Shows "!" during the gliding phase, otherwise the whole turns left, truncated.
        return glidingPhase ? "!" : Integer.toString((int)visualcooldown());
    }

    @Override
    public float iconFadePercent() {
        // Uses a 20-turn scale: 5 turns left gives (20 - 5) / 20 = 0.75, and anything above 20 is
        // clamped to 0. The gliding phase always returns 1.
        if (glidingPhase) {
            return 1f;
        }
        return Math.max(0, (20 - visualcooldown()) / 20);
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        if (glidingPhase) return Messages.get(this, "desc_gliding");
        return Messages.get(this, "desc", dispTurns());
    }

    /**
     * Bundle keys for the phase flags and start cell. Landing cells are not saved and are
     * recomputed instead.
     */
    public static final String GLIDING_PHASE    = "gliding_phase";
    public static final String LANDING_RESOLVED = "landing_resolved";
    public static final String GLIDE_START_POS  = "glide_start_pos";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(GLIDING_PHASE,    glidingPhase);
        bundle.put(LANDING_RESOLVED, landingResolved);
        bundle.put(GLIDE_START_POS,  glideStartPos);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        glidingPhase    = bundle.getBoolean(GLIDING_PHASE);
        landingResolved = bundle.getBoolean(LANDING_RESOLVED);
        glideStartPos   = bundle.getInt(GLIDE_START_POS);
    }

    /**
     * Over water or tile code 29, Burning (with a splash sound) and Ooze are removed. Tile code 24
     * is passed to WellWater.affectCell. A hero also picks up the top item of a plain heap, with
     * the pickup message skipped for dewdrops, sand bags, petals, keys and the guidebook.
     */
    public void checkTileInteractions(int oldPos) {
        if (target == null || Dungeon.level == null) return;

        if (Dungeon.level.water[oldPos] || Dungeon.level.map[oldPos] == 29) {
            Burning b = target.buff(Burning.class);
            if (b != null) {
                b.detach();
                Sample.INSTANCE.play("sounds/water.mp3");
            }
            Ooze o = target.buff(Ooze.class);
            if (o != null) o.detach();
        }
        if (Dungeon.level.map[oldPos] == 24) {
            WellWater.affectCell(oldPos);
        }
        if (target instanceof Hero) {
            Hero hero = (Hero) target;
            Heap heap = Dungeon.level.heaps.get(oldPos);
            // Only the plain heap type is picked up; other heap types on the cell are left alone.
            if (heap != null && heap.type == Heap.Type.HEAP) {
                Item item = heap.peek();
                if (item != null && item.doPickUp(hero)) {
                    heap.pickUp();
                    if (!(item instanceof Dewdrop)        &&
                            !(item instanceof TimekeepersHourglass.sandBag) &&
                            !(item instanceof DriedRose.Petal)   &&
                            !(item instanceof Key)               &&
                            !(item instanceof Guidebook)) {
                        GLog.i(Messages.capitalize(
                                Messages.get(hero, "you_now_have", item.name())));
                    }
                }
            }
        }
    }

    @Override
    public void postpone(float time) {
        // Pushing the timer back while a glide is pending cancels the gliding phase and returns
        // the buff to normal flight. landingResolved stays false, so the next expiry starts a
        // fresh landing check.
        if (glidingPhase && !landingResolved) {
            glidingPhase  = false;
            glideStartPos = -1;
            clearLandingIndicators();
            if (eivFlightFx != null) eivFlightFx.clearLandingCells();
        }
        super.postpone(time);
    }

}
