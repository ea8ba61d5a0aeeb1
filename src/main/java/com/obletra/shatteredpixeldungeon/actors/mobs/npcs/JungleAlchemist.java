/*
 * Runs a guard-the-cauldron quest around an NPC that cannot be hit, damaged, buffed or moved, and
 * that opens a window when the hero interacts with it. The static Quest class holds state for the
 * whole game: spawn() places the NPC while a level is built, startBrewing() puts a cauldron beside
 * it and marks the quest given, and each tick(cauldron) call advances a timer and sends waves of
 * mobs at the cauldron until DURATION is reached. At that point complete() grades the result by
 * the cauldron's health, or fail() ends the quest early. BrewGuard shows the countdown on the hero
 * and removes itself once the quest stops applying. storeInBundle and restoreFromBundle carry the
 * Quest fields across saves.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.JungleCroc;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.StranglerFig;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteMound;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotion;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionOfStrength;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.traits.JungleRecipeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.journal.Notes;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.JungleAlchemistSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndJungleAlchemist;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * 丛林炼金术士：丛林分支 6~9 层可能出现的任务 NPC。
 *
 * 与他交谈后开始熬药：他在身旁放下一个 {@link AlchemistCauldron} 炼药锅，
 * 英雄需守护锅 30 回合，期间会有数波敌人来袭。
 * 完成时按锅的剩余血量评定（≥75% 为完美），获得丛林配方特性与强化药水奖励。
 */
public class JungleAlchemist extends NPC {

    {
        spriteClass = JungleAlchemistSprite.class;
        // IMMOVABLE works together with the getCloser and getFurther overrides below, which both
        // return false, so the NPC keeps the cell it spawned on.
        properties.add(Property.IMMOVABLE);
        state = PASSIVE;
    }

    public JungleAlchemist() {
        super();
    }

    // --- Static helpers ---

    /** Find currently-spawned alchemist on the active level. */
    public static JungleAlchemist find() {
        // Returns the first JungleAlchemist in the level's mob list. It returns null when no level
        // is loaded or no alchemist is present.
        if (Dungeon.level == null) return null;
        for (Mob m : Dungeon.level.mobs) {
            if (m instanceof JungleAlchemist) return (JungleAlchemist) m;
        }
        return null;
    }

    /** 门类地形格：普通门 / 已开门 / 上锁门 / 水晶门。 */
    private static boolean isDoorTile(int t) {
        return t == Terrain.DOOR || t == Terrain.OPEN_DOOR
                || t == Terrain.LOCKED_DOOR || t == Terrain.CRYSTAL_DOOR;
    }

    public void showWindow() {
        GameScene.show(new WndJungleAlchemist(this));
    }

    // --- NPC overrides ---

    @Override
    public int defenseSkill(Char enemy) {
        // 无法被命中
        return INFINITE_EVASION;
    }

    @Override
    public void damage(int dmg, Object src) {
        // 不受伤害
    }

    /**
     * Refusing every buff means no status effect can ever attach to the NPC.
     */
    @Override
    public boolean add(Buff buff) {
        return false;
    }

    @Override
    public boolean interact(Char c) {
        // The NPC turns toward whoever interacts before the branch, so it faces non-hero
        // characters too; those then get the default NPC handling.
        sprite.turnTo(pos, c.pos);

        if (c != Dungeon.hero) return super.interact(c);

        Sample.INSTANCE.play(Assets.Sounds.CLICK);
        // The window is queued onto the render thread rather than built in this call.
        Game.runOnRenderThread(() -> showWindow());
        return true;
    }

    @Override
    public boolean getCloser(int target) {
        return false;
    }

    @Override
    public boolean getFurther(int target) {
        return false;
    }

    /**
     * Faces the hero only when the NPC's cell is in the hero's view and a sprite exists, then
     * continues with the normal NPC turn.
     */
    @Override
    public boolean act() {
        // Face the hero while visible.
        if (Dungeon.level != null && Dungeon.level.heroFOV[pos]
                && Dungeon.hero != null && sprite != null) {
            sprite.turnTo(pos, Dungeon.hero.pos);
        }
        return super.act();
    }

    @Override
    public Notes.Landmark landmark() {
        return Notes.Landmark.JUNGLE_ALCHEMIST;
    }

    /** Leave the level cleanly. */
    public void leave(String farewellKey) {
        // The journal landmark is removed first, so it goes away even when no level is loaded.
        Notes.remove(landmark());
        if (Dungeon.level == null) return;
        if (Dungeon.level.mobs.contains(this)) {
            // A sprite with a parent counts as on-screen; only then does the NPC yell and play the
            // sprite death. The leaf burst also requires the cell to be in the hero's view.
            boolean wasVisible = sprite != null && sprite.parent != null;
            if (wasVisible) {
                yell(Messages.get(this, farewellKey));
                if (Dungeon.level.heroFOV[pos]) {
                    CellEmitter.get(pos).burst(LeafParticle.LEVEL_SPECIFIC, 10);
                }
            }
            destroy();
            if (wasVisible) sprite.die();
        }
    }

    /** 任务开始：在身旁放下炼药锅，给英雄挂上护锅状态，并赠送炸弹。 */
    public void startBrewing() {
        // Once the quest is given, further calls do nothing, so at most one cauldron is placed per
        // quest.
        if (Quest.given) return;

        Level level = Dungeon.level;
        ArrayList<Integer> candidatesEmpty = new ArrayList<>();
        ArrayList<Integer> candidatesPassable = new ArrayList<>();
        // Scans the 8 neighbours, skipping cells that are off the map, impassable, solid, pits,
        // occupied, stairs, doors or traps. Water cells and cells holding an item heap go to a
        // second-choice list, so a plain floor cell is always preferred when one exists.
        for (int offset : PathFinder.NEIGHBOURS8) {
            int c = pos + offset;
            if (!level.insideMap(c)) continue;
            if (!level.passable[c] || level.solid[c] || level.pit[c]) continue;
            if (Actor.findChar(c) != null) continue;
            boolean isStairTile = (c == level.entrance() || c == level.exit());
            boolean isDoorTile = isDoorTile(level.map[c]);
            if (isStairTile || isDoorTile) continue;
            // Avoid traps too.
            if (level.traps.get(c) != null) continue;
            if (level.water[c] || level.heaps.get(c) != null) {
                candidatesPassable.add(c);
            } else {
                candidatesEmpty.add(c);
            }
        }
        int cauldronPos;
        if (!candidatesEmpty.isEmpty()) cauldronPos = Random.element(candidatesEmpty);
        else if (!candidatesPassable.isEmpty()) cauldronPos = Random.element(candidatesPassable);
        else cauldronPos = -1;
        // With no usable neighbour, the quest does not start and given stays false, so a later
        // call can try again.
        if (cauldronPos == -1) {
            GLog.w(Messages.get(this, "no_space"));
            return;
        }

        AlchemistCauldron cauldron = new AlchemistCauldron();
        cauldron.pos = cauldronPos;
        GameScene.add(cauldron);
        // The cauldron is registered as occupying its cell right after it joins the scene, so
        // later cell checks see it.
        level.occupyCell(cauldron);

        // given is set only after the cauldron exists. elapsed restarts at 0 so the first tick
        // counts as turn 1.
        Quest.given = true;
        Quest.elapsed = 0;

        if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
            Buff.affect(Dungeon.hero, BrewGuard.class);
        }

        // 赠送两枚炸弹。
        Bomb bombs = new Bomb();
        bombs.quantity(2);
        // If the hero cannot carry the two bombs, they are dropped on the hero's cell instead of
        // being lost.
        if (bombs.collect()) {
            GameScene.pickUp(bombs, pos);
            Sample.INSTANCE.play(Assets.Sounds.ITEM);
        } else {
            level.drop(bombs, Dungeon.hero.pos).sprite.drop();
        }

        yell(Messages.get(this, "start"));
        // The hint message receives DURATION (30) as its turn count.
        GLog.w(Messages.get(this, "start_hint", Quest.DURATION));
        Sample.INSTANCE.play(Assets.Sounds.CHALLENGE);
    }

    // --- Quest namespace ---

    /** 任务生成与进度状态。 */
    public static class Quest {

        // Lifecycle state
        public static boolean spawned;
        /**
         * The depth where the NPC spawned. BrewGuard compares it with the current depth.
         */
        public static int depth;
        public static boolean given;
        /**
         * Counts tick calls since the quest was given; DURATION is measured against it.
         */
        public static int elapsed;
        public static boolean completed;
        public static boolean failed;
        public static boolean perfect;    // 完成时锅的血量 ≥ 75%
        public static boolean rewarded;
        public static int picksLeft;      // remaining potion picks; 0 = no selection active
        public static boolean tasted;
        /**
         * The reward potions rolled at completion. They are emptied once picking ends and saved
         * with the quest.
         */
        public static ArrayList<Item> offer = new ArrayList<>();

        // 刷怪波次：{回合, 数量}，数量为 -1 时刷一只精英怪。
        private static final int[][] WAVES = {
            { 2,  1 },
            { 6,  1 },
            { 10, 1 },
            { 13, 2 },
            { 17, 2 },
            { 21, -1 },   // champion
            { 25, 2 },
            { 28, 1 },
        };

        // Duration = 30 turns.
        private static final int DURATION = 30;

        // 精英词缀池，随机选取。
        private static final Class<? extends ChampionEnemy>[] CHAMPIONS = new Class[]{
                ChampionEnemy.Blazing.class,
                ChampionEnemy.Projecting.class,
                ChampionEnemy.AntiMagic.class,
                ChampionEnemy.Giant.class,
                ChampionEnemy.Blessed.class,
                ChampionEnemy.Growing.class,
        };

        /** Reset all state for a fresh game. */
        public static void reset() {
            // Returns every field to its fresh-game value, including a new empty offer list.
            // restoreFromBundle calls this first.
            spawned = false;
            depth = 0;
            given = false;
            elapsed = 0;
            completed = false;
            perfect = false;
            failed = false;
            rewarded = false;
            picksLeft = 0;
            tasted = false;
            offer = new ArrayList<>();
        }

        /** 配方是否已解锁（英雄持有丛林配方特性）。 */
        public static boolean recipeUnlocked() {
            return JungleRecipeTrait.has(Dungeon.hero);
        }

        /** 尝一口：随机获得 +5 最大生命 / +2 攻击 / +2 防御。 */
        public static void taste(Hero hero) {
            // tasted is set before the roll. Random.Int(3) yields 0, 1 or 2, so each bonus has a
            // one-in-three chance. Health goes through HTBoost and updateHT(true); the other two
            // bonuses boost skills directly.
            tasted = true;
            switch (Random.Int(3)) {
                case 0:
                    hero.HTBoost += 5;
                    hero.updateHT(true);
                    hero.sprite.showStatusWithIcon(0xFF00, Integer.toString(5),
                            FloatingText.HEALING);
                    GLog.p(Messages.get(JungleAlchemist.class, "taste_hp", 5));
                    break;
                case 1:
                    hero.boostAttackSkill(2);
                    hero.sprite.showStatus(0xFF00, "+2");
                    GLog.p(Messages.get(JungleAlchemist.class, "taste_atk", 2));
                    break;
                default:
                    hero.boostDefenseSkill(2);
                    hero.sprite.showStatus(0xFF00, "+2");
                    GLog.p(Messages.get(JungleAlchemist.class, "taste_def", 2));
                    break;
            }
            Sample.INSTANCE.play(Assets.Sounds.DRINK);
        }

        /** 从奖励中取走一件；次数用完或奖励已空时领奖结束。 */
        public static void takeOffer(Item selected) {
            // Each pick lowers picksLeft even if the item was not in the list. Example: a perfect
            // run gives 2 picks from 3 potions; after the second take picksLeft is 0, so rewarded
            // becomes true and the third potion is dropped with the old list.
            offer.remove(selected);
            picksLeft--;
            if (picksLeft <= 0 || offer.isEmpty()) {
                rewarded = true;
                offer = new ArrayList<>();
            }
        }

        // --- Augmentation ---

        public static void rollOffer() {
            // Builds the pool from every enhanced potion class in regToEnh except Strength,
            // shuffles it, and instantiates the first three. Any class that yields a null instance
            // is skipped, so the offer can hold fewer than three potions.
            offer = new ArrayList<>();
            ArrayList<Class<? extends EnhancedPotion>> pool = new ArrayList<>(EnhancedPotion.regToEnh.values());
            pool.remove(EnhancedPotionOfStrength.class);
            Random.shuffle(pool);
            for (int i = 0; i < 3 && i < pool.size(); i++) {
                Potion p = Reflection.newInstance(pool.get(i));
                if (p != null) offer.add(p);
            }
        }

        // --- Lifecycle ---

        /** 丛林分支 6~9 层生成关卡时调用，出现概率为 1/(10-层数)。 */
        public static void spawn(Level level, ArrayList<Room> rooms, Room bossRoom) {
            // Spawns at most once per game, only in branch 2 at depths 6 to 9. Random.Int(10 -
            // depth) == 0 gives a chance of 1/4 at depth 6, 1/3 at 7, 1/2 at 8 and 1/1 at 9, so
            // depth 9 always gets the NPC if no earlier floor did.
            if (spawned) return;
            if (Dungeon.branch != 2) return;
            if (Dungeon.depth < 6 || Dungeon.depth > 9) return;
            if (Random.Int(10 - Dungeon.depth) != 0) return;

            JungleAlchemist npc = new JungleAlchemist();
            ArrayList<Room> pool = new ArrayList<>();
            for (Room r : rooms) {
                // Only standard rooms at least 7 by 7 that are not the boss room are considered.
                if (r instanceof StandardRoom && r != bossRoom
                        && r.width() >= 7 && r.height() >= 7) {
                    pool.add(r);
                }
            }
            Random.shuffle(pool);
            int spawnPos = -1;
            for (Room r : pool) {
                // Tries up to 30 cells per room, starting with the room centre and then using
                // r.random(2). The loop condition and the break both stop it once a cell is found.
                for (int attempt = 0; attempt < 30 && spawnPos == -1; attempt++) {
                    int p = level.pointToCell(attempt == 0 ? r.center() : r.random(2));
                    if (spawnCellOk(level, p)) {
                        spawnPos = p;
                        break;
                    }
                }
                if (spawnPos != -1) break;
            }
            // When no room yields a cell, the neighbours of the level entrance are tried as a
            // fallback.
            if (spawnPos == -1) {
                for (int o : PathFinder.NEIGHBOURS8) {
                    int cell = level.entrance() + o;
                    if (spawnCellOk(level, cell)) {
                        spawnPos = cell;
                        break;
                    }
                }
            }
            // On failure, spawned stays false, so a later generated level in range can still roll
            // again.
            if (spawnPos == -1) return;

            npc.pos = spawnPos;
            // The NPC goes straight into level.mobs, with no GameScene call.
            level.mobs.add(npc);
            spawned = true;
            depth = Dungeon.depth;
        }

        private static boolean spawnCellOk(Level level, int p) {
            // Unlike cauldron placement, water cells are rejected here, and any existing mob
            // blocks the cell.
            return level.insideMap(p)
                    && level.passable[p]
                    && !level.solid[p]
                    && !level.water[p]
                    && !level.pit[p]
                    && p != level.entrance()
                    && p != level.exit()
                    && level.traps.get(p) == null
                    && level.findMob(p) == null;
        }

        /** 每回合调用：推进计时，按波次刷怪，时间到则完成任务。 */
        public static void tick(AlchemistCauldron cauldron) {
            // Does nothing unless the quest is given and neither completed nor failed.
            if (!active()) return;

            // Incrementing before the checks makes the first call turn 1. Phase messages fire
            // exactly at turns 11 and 21.
            elapsed++;

            // Phase transition messages
            if (elapsed == 11) {
                GLog.w(Messages.get(JungleAlchemist.class, "phase2"));
            }
            if (elapsed == 21) {
                GLog.n(Messages.get(JungleAlchemist.class, "phase3"));
            }

            // Wave scheduling (data-driven from WAVES)
            for (int[] w : WAVES) {
                // Each WAVES row fires only on its exact turn, and a negative count means a single
                // champion. Example: turn 13 sends two regular mobs and turn 21 one champion, for
                // 11 mobs over the whole schedule if every spawn succeeds.
                if (w[0] != elapsed) continue;
                if (w[1] < 0) {
                    spawnWaveMob(cauldron, true);
                } else {
                    for (int i = 0; i < w[1]; i++) spawnWaveMob(cauldron, false);
                }
            }

            // Completion at turn 30 sets completed, so active() turns false and later calls return
            // at once.
            if (elapsed >= Quest.DURATION) complete(cauldron);
        }

        private static void spawnWaveMob(AlchemistCauldron cauldron, boolean asChampion) {
            Level level = Dungeon.level;
            Mob m = null;
            // createMob may return jungle-only mobs (JungleCroc/StranglerFig/TermiteMound).
            // Retry up to 10 times; skip if we can't find a suitable one.
            for (int attempt = 0; attempt < 10; attempt++) {
                // Each attempt asks the level for a fresh mob and rejects the three jungle types.
                // If all 10 attempts fail, this wave slot spawns nothing.
                Mob candidate = level.createMob();
                if (candidate == null) continue;
                if (candidate instanceof JungleCroc
                        || candidate instanceof StranglerFig
                        || candidate instanceof TermiteMound) continue;
                m = candidate;
                break;
            }
            if (m == null) return;

            // BFS from the cauldron over passable cells and doors, up to maxPath steps.
            int maxPath = 12;
            // Walkable means passable, or a door or open door, and the distance map from the
            // cauldron stops at 12 steps.
            boolean[] walk = new boolean[level.length()];
            for (int i = 0; i < level.length(); i++) {
                walk[i] = level.passable[i]
                        || Dungeon.level.map[i] == Terrain.DOOR
                        || Dungeon.level.map[i] == Terrain.OPEN_DOOR;
            }
            PathFinder.buildDistanceMap(cauldron.pos, walk, maxPath);

            // 候选格分三组：英雄视野外且距锅 4~9 格、距锅 3~10 格、距锅 2 格。
            ArrayList<Integer> offscreen = new ArrayList<>();
            ArrayList<Integer> anyInRange = new ArrayList<>();
            ArrayList<Integer> inRange = new ArrayList<>();

            for (int i = 0; i < Dungeon.level.length(); i++) {
                int d = PathFinder.distance[i];
                // Cells the search never reached keep Integer.MAX_VALUE and are skipped, along
                // with any cell more than 12 steps away.
                if (d == Integer.MAX_VALUE || d > maxPath) continue;
                if (!Dungeon.level.passable[i]
                        || Dungeon.level.solid[i]
                        || Dungeon.level.pit[i]) continue;
                if (Actor.findChar(i) != null) continue;

                // Large mobs may only be placed on open-space cells.
                if (Char.hasProp(m, Char.Property.LARGE) && !Dungeon.level.openSpace[i]) continue;

                // Grid distance from the cauldron is checked separately from path distance.
                // Example: a cell 5 away that the hero cannot see goes to offscreen; the same cell
                // in view, or a hidden cell 10 away, goes to anyInRange; a cell 2 away goes to
                // inRange.
                int chebyshev = Dungeon.level.distance(i, cauldron.pos);
                if (chebyshev < 2 || chebyshev > 10) continue;

                if (chebyshev >= 4 && chebyshev <= 9 && !Dungeon.level.heroFOV[i]) {
                    offscreen.add(i);
                } else if (chebyshev >= 3) {
                    anyInRange.add(i);
                } else {
                    inRange.add(i); // distance 2, fallback
                }
            }

            // Prefer off-screen cells, then any cell 3~10 away, then cells 2 away.
            int pos;
            // If every bucket is empty, the created mob is discarded and nothing spawns.
            if (!offscreen.isEmpty()) pos = Random.element(offscreen);
            else if (!anyInRange.isEmpty()) pos = Random.element(anyInRange);
            else if (!inRange.isEmpty()) pos = Random.element(inRange);
            else return;

            // The champion buff is chosen at random from CHAMPIONS and applied before the mob
            // enters the scene.
            if (asChampion) Buff.affect(m, Random.element(CHAMPIONS));
            m.pos = pos;
            GameScene.add(m, 1f);
            // 以传送特效现身。
            ScrollOfTeleportation.appear(m, pos);
            Dungeon.level.occupyCell(m);
            // Aggroing on the cauldron points the new mob at it rather than at the hero.
            m.aggro(cauldron);
        }

        public static void fail() {
            // fail() acts only on an active quest. It marks the quest failed, removes the hero's
            // BrewGuard, and sends the NPC away with the failure farewell.
            if (!active()) return;
            failed = true;
            if (Dungeon.hero != null) Buff.detach(Dungeon.hero, BrewGuard.class);
            GLog.n(Messages.get(JungleAlchemist.class, "failed"));
            JungleAlchemist npc = find();
            if (npc != null) npc.leave("farewell_fail");
        }

        private static void complete(AlchemistCauldron cauldron) {
            completed = true;
            // This is the integer form of HP/HT ≥ 75%. With HT 50, HP 38 gives 152 ≥ 150 and
            // counts as perfect, while HP 37 gives 148 and does not. A perfect run gets 2 picks;
            // any other gets 1.
            perfect = cauldron.HP * 4 >= cauldron.HT * 3;
            picksLeft = perfect ? 2 : 1;
            rollOffer();
            if (Dungeon.hero != null) Buff.detach(Dungeon.hero, BrewGuard.class);
            // 任务完成后授予丛林配方特性。
            JungleRecipeTrait tr = new JungleRecipeTrait();
            // The trait is announced only when addTrait reports that it was added.
            if (Trait.addTrait(Dungeon.hero, tr)) {
                tr.pop(Dungeon.hero);
                GLog.p(Messages.get(JungleAlchemist.class, "trait_gained", tr.name()));
            }

            cauldron.finish();

            JungleAlchemist npc = find();
            if (npc != null) {
                npc.yell(Messages.get(JungleAlchemist.class, "done"));
            }
            // The closing log message differs for perfect and normal runs.
            String digest = perfect ? "complete_perfect" : "complete";
            GLog.p(Messages.get(JungleAlchemist.class, digest));
            Sample.INSTANCE.play(Assets.Sounds.LEVELUP);
        }

        public static boolean active() {
            return given && !completed && !failed;
        }

        public static int turnsLeft() {
            // Clamped so the count never goes below 0 once elapsed passes DURATION.
            return Math.max(0, Quest.DURATION - elapsed);
        }

        // --- Bundle persistence ---

        private static final String SPAWNED    = "spawned";
        private static final String DEPTH      = "depth";
        private static final String GIVEN      = "given";
        private static final String ELAPSED    = "elapsed";
        private static final String COMPLETED  = "completed";
        private static final String PERFECT    = "perfect";
        private static final String FAILED     = "failed";
        private static final String REWARDED   = "rewarded";
        private static final String PICKS_LEFT = "picks_left";
        private static final String TASTED     = "tasted";
        private static final String OFFER      = "offer";

        public static void storeInBundle(Bundle bundle) {
            Bundle questData = new Bundle();
            questData.put(SPAWNED, spawned);
            // Quest fields are written only when the NPC has spawned, and the offer only when it
            // is non-empty. restoreFromBundle falls back to the reset defaults for anything
            // missing.
            if (spawned) {
                questData.put(DEPTH, depth);
                questData.put(GIVEN, given);
                questData.put(ELAPSED, elapsed);
                questData.put(COMPLETED, completed);
                questData.put(PERFECT, perfect);
                questData.put(FAILED, failed);
                questData.put(REWARDED, rewarded);
                questData.put(PICKS_LEFT, picksLeft);
                questData.put(TASTED, tasted);
                if (!offer.isEmpty()) {
                    questData.put(OFFER, offer);
                }
            }
            bundle.put("jungle_alchemist", questData);
        }

        public static void restoreFromBundle(Bundle bundle) {
            // Resetting first means a save without this bundle, or with spawned false, leaves a
            // fresh quest state.
            reset();
            Bundle questData = bundle.getBundle("jungle_alchemist");
            if (questData.isNull()) return;
            spawned = questData.getBoolean(SPAWNED);
            if (spawned) {
                depth       = questData.getInt(DEPTH);
                given       = questData.getBoolean(GIVEN);
                elapsed     = questData.getInt(ELAPSED);
                completed   = questData.getBoolean(COMPLETED);
                perfect     = questData.getBoolean(PERFECT);
                failed      = questData.getBoolean(FAILED);
                rewarded    = questData.getBoolean(REWARDED);
                picksLeft   = questData.getInt(PICKS_LEFT);
                tasted      = questData.getBoolean(TASTED);
                if (questData.contains(OFFER)) {
                    for (Bundlable b : questData.getCollection(OFFER)) {
                        offer.add((Item) b);
                    }
                }
            }
        }
    }

    // --- Buff: hero status panel entry during quest ---

    public static class BrewGuard extends Buff {

        {
            // A neutral buff added without an announcement.
            type = buffType.NEUTRAL;
            announced = false;
        }

        @Override
        public boolean act() {
            // Removes itself when the quest is no longer active, when the hero is on another
            // depth, or when no cauldron remains; otherwise it waits one tick and checks again.
            if (!Quest.active() || Dungeon.depth != Quest.depth
                    || AlchemistCauldron.find() == null) {
                detach();
                return true;
            }
            spend(TICK);
            return true;
        }

        @Override
        public int icon() {
            return 19;
        }

        @Override
        public void tintIcon(Image icon) {
            icon.hardlight(0.45f, 1f, 0.55f);
        }

        @Override
        public float iconFadePercent() {
            // The fade fraction is elapsed over DURATION, clamped to 0..1; at elapsed 15 it is
            // 0.5.
            return Math.max(0, Math.min(1, Quest.elapsed / (float) Quest.DURATION));
        }

        @Override
        public String iconTextDisplay() {
            return Integer.toString(Quest.turnsLeft());
        }

        @Override
        public String name() {
            return Messages.get(JungleAlchemist.class, "brewguard_name");
        }

        @Override
        public String desc() {
            Char c = AlchemistCauldron.find();
            // With no cauldron, the text shows 0 out of 50. The 75% float test matches complete():
            // HP 38 of 50 is at least 37.5 and shows as perfect.
            int hp = c != null ? c.HP : 0;
            int ht = c != null ? c.HT : 50;
            String tierKey = hp >= ht * 0.75f ? "brewguard_perfect" : "brewguard_normal";
            return Messages.get(JungleAlchemist.class, "brewguard_desc",
                    Quest.turnsLeft(), hp, ht, Messages.get(JungleAlchemist.class, tierKey));
        }
    }
}
