/*
 * Raises short-lived crystal formations around the hero, each a group of cells forced impassable,
 * solid and avoided, and shatters them when their turns run out, damaging and crippling adjacent
 * enemies. The formations list is the source of truth: cur, off, volume and the level's flag maps
 * are rebuilt from it after each change, and the hook listener cache is invalidated when the set
 * of formations changes. As a field hook it lets a hero with EIV_T4_A3 points walk through crystal
 * cells faster while gaining barrier. As a combat hook it cuts damage from non-adjacent attackers
 * and some other sources, and fires rate-limited refraction rays at nearby enemies when EIV_T4_A1
 * has points.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PrismaticCrystalFx;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Viscosity;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrismaticCrystalBlob extends Blob implements FieldHook, CombatHook {

    /**
     * One crystal group: the cells it fills, the turns it has left and the damage it deals when it
     * shatters.
     */
    public static class Formation implements Bundlable {
        public int id;
        public int[] cells;
        /**
         * Set from rotsByShape, or from side % 6 for fallback single cells, so it is in 0..5 when
         * created.
         */
        public int rampIdx;
        /**
         * Counted down once per evolve call; the formation shatters when it reaches zero.
         */
        public int turnsLeft;
        /**
         * Starting turn count; restoreFromBundle raises it to at least 1.
         */
        public int maxTurns;
        public int shatterDamage;
        /** 破裂前的延迟 */
        public float eruptDelay;

        /**
         * An empty cells array lets contains and anchorCell work on an instance built before
         * restoreFromBundle fills it.
         */
        public Formation() {
            cells = new int[0];
        }

        public Formation(int id, int[] cells, int rampIdx, int turnsLeft, int shatterDamage,
                         float eruptDelay) {
            this.id = id;
            this.cells = cells;
            this.rampIdx = rampIdx;
            this.turnsLeft = turnsLeft;
            this.maxTurns = turnsLeft;
            this.shatterDamage = shatterDamage;
            this.eruptDelay = eruptDelay;
        }

        /**
         * First cell, or -1 for a null or empty array; attachVisual uses it as the focus cell when
         * there is no hero.
         */
        public int anchorCell() {
            return cells != null && cells.length > 0 ? cells[0] : -1;
        }

        public boolean contains(int cell) {
            if (cells == null) return false;
            for (int c : cells) {
                if (c == cell) return true;
            }
            return false;
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            bundle.put("id", id);
            bundle.put("cells", cells);
            bundle.put("ramp", rampIdx);
            bundle.put("turns", turnsLeft);
            bundle.put("max_turns", maxTurns);
            bundle.put("dmg", shatterDamage);
            bundle.put("delay", eruptDelay);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            id = bundle.getInt("id");
            cells = bundle.getIntArray("cells");
            // A missing key leaves cells null; the empty array keeps every loop over cells
            // working.
            if (cells == null) cells = new int[0];
            rampIdx = bundle.getInt("ramp");
            turnsLeft = bundle.getInt("turns");
            maxTurns = Math.max(1, bundle.getInt("max_turns"));
            shatterDamage = bundle.getInt("dmg");
            eruptDelay = bundle.getFloat("delay");
        }
    }

    /**
     * Live formations; cell flags, off, volume and the hook listener cache are all derived from
     * this list.
     */
    private final ArrayList<Formation> formations = new ArrayList<>();

    /**
     * Next id to hand out; bundled so ids stay unique after a reload.
     */
    private int nextFormationId = 0;

    /**
     * Current visual, neither bundled nor restored; attachVisual recreates it, and it is ended or
     * shattered when the formations go away.
     */
    private transient PrismaticCrystalFx activeFx;

    {
        actPriority = 1;
    }

    /**
     * Returns the blob registered under this class on the level, or null when the level, its blob
     * map or a matching entry is missing.
     */
    public static PrismaticCrystalBlob activeOn(Level level) {
        if (level == null || level.blobs == null) return null;
        Blob b = level.blobs.get(PrismaticCrystalBlob.class);
        return b instanceof PrismaticCrystalBlob ? (PrismaticCrystalBlob) b : null;
    }

    /**
     * Reads cur rather than formations, so a cell counts as crystal while its cur value is above
     * zero; out-of-range cells give false.
     */
    public static boolean isCrystalCell(Level level, int cell) {
        PrismaticCrystalBlob b = activeOn(level);
        return b != null && b.cur != null && cell >= 0 && cell < b.cur.length && b.cur[cell] > 0;
    }

    /**
     * Example: 3 points give 12 + 6 = 18 turns; negative points count as 0.
     */
    public static int wallDuration(int terrainTalentPoints) {
        return 12 + 2 * Math.max(0, terrainTalentPoints);
    }

    /**
     * Hero level below 1 counts as 1. Example: level 10 with 2 points gives base 10 + 15 = 25 and
     * factor 1.4, so 35 damage; level 1 with 0 points gives round(11.5) = 12.
     */
    public static int shatterDamageFor(int heroLevel, int terrainTalentPoints) {
        float base = 10f + Math.max(1, heroLevel) * 1.5f;
        float factor = 1f + 0.2f * Math.max(0, terrainTalentPoints);
        return Math.max(6, Math.round(base * factor));
    }

    /**
     * No shield at 0 points, otherwise 6 per point plus 6, so 2 points cap the barrier at 18;
     * points are not clamped to 4 here, unlike the switch tables below.
     */
    public static int passageShieldCap(int terrainTalentPoints) {
        return terrainTalentPoints <= 0 ? 0 : 6 + 6 * terrainTalentPoints;
    }

    public static int passageShieldGain(int terrainTalentPoints) {
        return 2 * Math.max(0, terrainTalentPoints);
    }

    /**
     * Multiplies the hero's step delay on crystal cells; points are clamped to 0..4, so 5 points
     * act as 4 (0.30).
     */
    public static float passageMoveDelayFactor(int terrainTalentPoints) {
        switch (Math.max(0, Math.min(4, terrainTalentPoints))) {
            case 1: return 0.75f;
            case 2: return 0.60f;
            case 3: return 0.45f;
            case 4: return 0.30f;
            default: return 1f;
        }
    }

    /**
     * Scales damage taken in applyRefractionDefense; 20 damage at 2 points becomes round(15.6) =
     * 16.
     */
    public static float rangedDamageMultiplier(int terrainTalentPoints) {
        switch (Math.max(0, Math.min(4, terrainTalentPoints))) {
            case 1: return 0.88f;
            case 2: return 0.78f;
            case 3: return 0.68f;
            case 4: return 0.60f;
            default: return 1f;
        }
    }

    /**
     * Share of the source damage carried by each refraction ray, after clamping points to 0..4.
     */
    public static float refractionDamageRatio(int terrainTalentPoints) {
        switch (Math.max(0, Math.min(4, terrainTalentPoints))) {
            case 1: return 0.20f;
            case 2: return 0.35f;
            case 3: return 0.50f;
            case 4: return 0.65f;
            default: return 0f;
        }
    }

    /**
     * Maximum number of enemies one refraction volley hits; 2 and 3 points both give two.
     */
    public static int refractionRayCount(int terrainTalentPoints) {
        switch (Math.max(0, Math.min(4, terrainTalentPoints))) {
            case 1: return 1;
            case 2: return 2;
            case 3: return 2;
            case 4: return 3;
            default: return 0;
        }
    }

    /**
     * A cell may hold crystal only if it is in bounds, passable, not solid, not a pit, not one of
     * the listed terrain types and not a level transition. Because seed clears passable, a cell
     * already holding crystal fails here.
     */
    private static boolean isValidCrystalSpot(Level level, Hero hero, int cell) {
        if (cell < 0 || cell >= level.length()) return false;
        if (!level.passable[cell] || level.solid[cell] || level.pit[cell]) return false;
        int t = level.map[cell];
        // terrain types that never hold a crystal
        if (t == 7 || t == 8 || t == 21 || t == 22 || t == 5 || t == 6) return false;
        if (t == 10 || t == 31 || t == 11 || t == 28 || t == 24) return false;
        if (level.transitions != null && level.getTransition(cell) != null) return false;

        // A cell outside the hero's view is rejected only when it is also more than 3 cells away.
        if (hero.fieldOfView != null && cell < hero.fieldOfView.length
                && !hero.fieldOfView[cell] && level.distance(hero.pos, cell) > 3) {
            return false;
        }
        return true;
    }

    /**
     * Creates or reuses the level's crystal blob, shatters any formations still standing, places
     * new ones lasting duration turns around the hero, and returns the blob; null only when level
     * or hero is null.
     */
    public static PrismaticCrystalBlob spawnAround(Level level, Hero hero,
                                                   int duration,
                                                   int terrainTalentPoints) {
        if (level == null || hero == null) return null;

        PrismaticCrystalBlob blob = activeOn(level);
        // A new blob is registered on the level, added to the actor list once, and added to the
        // scene only when Gdx.files is set.
        if (blob == null) {
            blob = new PrismaticCrystalBlob();
            blob.spend(Actor.TICK);
            level.blobs.put(PrismaticCrystalBlob.class, blob);
            if (Actor.all() != null) {
                if (!Actor.all().contains(blob)) Actor.add(blob);
            }
            if (Gdx.files != null) {
                GameScene.add(blob);
            }
        } else if (!blob.formations.isEmpty()) {
            // Old formations are detonated with effects first, so old and new crystals never
            // coexist.
            blob.detonateAll(level, true);
        }

        // Resizes cur and off when the blob has none or was built for a different map size.
        if (blob.cur == null || blob.cur.length != level.length()) {
            blob.cur = new int[level.length()];
            blob.off = new int[level.length()];
            blob.setupArea();
        }

        int damage = shatterDamageFor(hero.lvl, terrainTalentPoints);

        // Points map to extra formations: 0 to 0, 1 to 1, 2 or 3 to 2, 4 or more to 3, negative to
        // 0. So 7 to 10 formations are tried; 3 points give 9, using shapes 0 to 8.
        int tpts = terrainTalentPoints;
        if (tpts >= 4) tpts = 3;
        else if (tpts >= 2) tpts = 2;
        int formationCount = Math.max(0, tpts) + 7;
        // Cell offsets (dx, dy) from the hero, one shape per formation index.
        int[][][] shapes = new int[][][] {
            {{-3,-2}, {-2,-2}, {-3,-1}, {-2,-1}},
            {{ 0,-2}, { 1,-2}},
            {{ 3,-2}, { 3,-1}},
            {{ 2, 1}, { 3, 1}},
            {{-3, 1}, {-3, 2}},
            {{-1, 2}},
            {{ 1, 2}},
            {{ 2,-3}, { 3,-3}},
            {{-4,-2}, {-4,-1}},
            {{-1, 3}, { 0, 3}}
        };
        // Per-shape rampIdx and eruptDelay values, indexed like shapes; later shapes get longer
        // delays.
        int[] rotsByShape  = new int[] {5, 0, 1, 4, 3, 2, 0, 3, 2, 5};
        float[] eruptDelays = new float[] {0.06f, 0.09f, 0.13f, 0.18f, 0.21f, 0.25f, 0.27f, 0.30f, 0.32f, 0.34f};

        formationCount = Math.min(10, formationCount);

        int w = level.width();
        int h = level.height();
        int hx = hero.pos % w;
        int hy = hero.pos / w;

        // Cells already taken, starting with the hero's, so formations never share a cell or cover
        // the hero.
        HashSet<Integer> occupied = new HashSet<>();
        occupied.add(hero.pos);

        for (int i = 0; i < formationCount; i++) {
            int baseShape = i;
            int[][] shape = shapes[baseShape];
            ArrayList<Integer> placed = tryFitShape(level, hero, hx, hy, shape, occupied);

            // If no cell of the shape fits around the hero, the shape is tried around six shifted
            // centers and the first non-empty fit wins; a shape that fits nowhere is skipped.
            if (placed.isEmpty()) {
                int[][] offsets = new int[][] {{0,1},{0,-1},{1,0},{-1,0},{1,1},{-1,-1}};
                for (int[] off : offsets) {
                    placed = tryFitShape(level, hero, hx + off[0], hy + off[1], shape, occupied);
                    if (!placed.isEmpty()) break;
                }
            }
            if (placed.isEmpty()) continue;

            int[] cellArr = new int[placed.size()];
            for (int ci = 0; ci < placed.size(); ci++) {
                cellArr[ci] = placed.get(ci);
                occupied.add(cellArr[ci]);
                // Seeding marks the cell impassable and solid at once, so later shapes in this
                // loop reject it through isValidCrystalSpot as well as the occupied set.
                blob.seed(level, cellArr[ci], duration);
            }
            int formId = blob.nextFormationId++;
            int shapeIdx = baseShape % 10;
            int rot = rotsByShape[shapeIdx];
            float delay = eruptDelays[shapeIdx];
            blob.formations.add(new Formation(formId, cellArr, rot, duration, damage, delay));
        }

        // Fallback when no shape fit: scan the 5x5 square around the hero, skipping the hero and
        // its four orthogonal neighbours (Manhattan distance below 2), and place up to three
        // single-cell formations with delays 0.06, 0.11 and 0.16.
        if (blob.formations.isEmpty()) {
            int side = 0;
            for (int dy = -2; dy <= 2 && side < 3; dy++) {
                for (int dx = -2; dx <= 2 && side < 3; dx++) {
                    if (Math.abs(dx) + Math.abs(dy) < 2) continue;
                    int nx = hx + dx;
                    int ny = hy + dy;
                    if (nx <= 0 || ny <= 0 || nx >= w - 1 || ny >= h - 1) continue;
                    int cell = nx + ny * w;
                    if (occupied.contains(cell)) continue;
                    if (isValidCrystalSpot(level, hero, cell)) {
                        occupied.add(cell);
                        blob.seed(level, cell, duration);
                        int fid = blob.nextFormationId++;
                        blob.formations.add(new Formation(fid, new int[] {cell}, side % 6, duration, damage,
                                0.06f + 0.05f * side));
                        side++;
                    }
                }
            }
        }

        blob.applyAllFlags(level);
        GameHooks.invalidateListenerCache();

        if (Gdx.files != null) {
            Dungeon.observe();
            blob.attachVisual(true);
        }
        return blob;
    }

    /**
     * Returns the cells of shape rel centered at (cx, cy) that can hold crystal. Map-edge,
     * excluded, hero and invalid cells are dropped, and a shape of two or more offsets needs two
     * surviving cells or nothing is returned. Enemies on kept cells are pushed away from the hero;
     * cells whose occupant cannot or must not move are dropped, and since this follows the
     * two-cell check the result can end up below two.
     */
    private static ArrayList<Integer> tryFitShape(Level level, Hero hero, int cx, int cy,
                                                  int[][] rel, Set<Integer> excluded) {
        int w = level.width();
        int h = level.height();
        ArrayList<Integer> out = new ArrayList<>();
        for (int[] d : rel) {
            int nx = cx + d[0];
            int ny = cy + d[1];
            if (nx <= 0 || ny <= 0 || nx >= w - 1 || ny >= h - 1) continue;
            int cell = nx + ny * w;
            if (excluded.contains(cell)) continue;
            if (cell == hero.pos) continue;
            if (!isValidCrystalSpot(level, hero, cell)) continue;
            out.add(cell);
        }
        if (rel.length >= 2 && out.size() < 2) return new ArrayList<>();
        ArrayList<Integer> finalOut = new ArrayList<>();
        for (Integer cell : out) {
            Char occupant = Actor.findChar(cell);
            if (occupant == null) {
                finalOut.add(cell);
                continue;
            }
            // Allies, neutral characters, bosses, minibosses and immovable characters are never
            // displaced; their cell just gets no crystal.
            if (occupant == hero
                    || occupant.alignment != Char.Alignment.ENEMY
                    || Char.hasProp(occupant, Char.Property.BOSS)
                    || Char.hasProp(occupant, Char.Property.MINIBOSS)
                    || Char.hasProp(occupant, Char.Property.IMMOVABLE)) {
                continue;
            }
            int pushCell = findOutwardPushCell(level, hero.pos, cell, excluded, out);
            if (pushCell == -1) continue;
            // The enemy is moved before the formation is recorded, updating its position, sprite
            // and the level's occupancy.
            occupant.pos = pushCell;
            if (occupant.sprite != null) occupant.sprite.place(pushCell);
            level.occupyCell(occupant);
            finalOut.add(cell);
        }
        return finalOut;
    }

    /**
     * Picks a free cell one step from the crystal, away from the hero: diagonal first, then
     * horizontal, then vertical. Example: hero at (5,5), crystal at (7,4) gives steps (+1,-1) and
     * candidates (8,3), (8,4), (7,3). When the crystal shares the hero's row or column a step is
     * 0, so candidates repeat or equal the crystal cell, which is skipped. Returns -1 when every
     * candidate is taken, blocked or inside the shape.
     */
    private static int findOutwardPushCell(Level level, int heroPos, int crystalCell,
                                           Set<Integer> excluded, List<Integer> formationCells) {
        int w = level.width();
        int hx = heroPos % w;
        int hy = heroPos / w;
        int cx = crystalCell % w;
        int cy = crystalCell / w;
        int sx = cx == hx ? 0 : (cx < hx ? -1 : 1);
        int sy = cy == hy ? 0 : (cy < hy ? -1 : 1);
        int[] candidates = new int[] {
                (cx + sx) + (cy + sy) * w, // 斜向外推
                (cx + sx) + cy * w,        // 横向外推
                cx + (cy + sy) * w         // 纵向外推
        };
        for (int cell : candidates) {
            if (cell < 0 || cell >= level.length() || cell == crystalCell) continue;
            if (excluded.contains(cell) || formationCells.contains(cell)) continue;
            if (!level.passable[cell] || level.solid[cell] || level.pit[cell]) continue;
            if (Actor.findChar(cell) != null) continue;
            return cell;
        }
        return -1;
    }

    /**
     * Rebuilds the level's flag maps; when this blob is not the one stored in level.blobs, the
     * crystal flags are then stamped directly through onBuildFlagMaps.
     */
    private void applyAllFlags(Level level) {
        if (level == null) return;
        level.buildFlagMaps();
        if (!(level.blobs != null && level.blobs.get(PrismaticCrystalBlob.class) == this)) {
            onBuildFlagMaps(level);
        }
    }

    /**
     * A positive amount also makes the cell impassable, solid and avoided right away, without
     * waiting for a flag rebuild.
     */
    @Override
    public void seed(Level level, int cell, int am) {
        super.seed(level, cell, am);
        if (level != null && cell >= 0 && cell < level.length() && am > 0) {
            level.passable[cell] = false;
            level.solid[cell] = true;
            level.avoid[cell] = true;
        }
    }

    /**
     * Removes the cell from every formation holding it, dropping formations left empty, then
     * rebuilds flags on Dungeon.level; the listener cache is invalidated only when some formation
     * changed.
     */
    @Override
    public void clear(int cell) {
        super.clear(cell);
        if (off != null && cell >= 0 && cell < off.length) off[cell] = 0;

        boolean removed = false;
        for (int i = formations.size() - 1; i >= 0; i--) {
            Formation f = formations.get(i);
            if (!f.contains(cell)) continue;
            removed = true;
            if (f.cells.length <= 1) {
                formations.remove(i);
            } else {
                int[] newCells = new int[f.cells.length - 1];
                int idx = 0;
                for (int c : f.cells) {
                    if (c == cell) continue;
                    if (idx < newCells.length) newCells[idx++] = c;
                }
                if (idx != newCells.length) newCells = Arrays.copyOf(newCells, idx);
                f.cells = newCells;
                if (f.cells.length == 0) formations.remove(i);
            }
        }

        if (Dungeon.level != null) {
            Dungeon.level.buildFlagMaps();
            if (Gdx.files != null) Dungeon.observe();
        }
        if (removed) GameHooks.invalidateListenerCache();
    }

    /**
     * Drops every formation and ends the visual without the shatter animation; no damage is dealt.
     */
    @Override
    public void fullyClear() {
        super.fullyClear();
        formations.clear();
        if (activeFx != null) {
            activeFx.end();
            activeFx = null;
        }
        Level level = Dungeon.level;
        if (level != null) {
            level.buildFlagMaps();
            if (Gdx.files != null) Dungeon.observe();
        }
        GameHooks.invalidateListenerCache();
    }

    /**
     * Shatters every formation at once. The list, cur, off and volume are emptied and flags
     * rebuilt before any damage, so during the damage calls the cells are open and
     * hasActiveFormations is false, which makes the refraction paths return early. An enemy next
     * to two formations is hit once by each.
     */
    public void detonateAll(Level level, boolean withFx) {
        if (level == null || formations.isEmpty()) return;
        ArrayList<Formation> toDetonate = new ArrayList<>(formations);
        formations.clear();
        if (cur != null) Arrays.fill(cur, 0);
        if (off != null) Arrays.fill(off, 0);
        this.volume = 0;
        applyAllFlags(level);
        GameHooks.invalidateListenerCache();

        for (Formation f : toDetonate) {
            detonateFormation(level, f, withFx);
        }

        applyAllFlags(level);

        // With effects the visual plays its shatter; otherwise it just ends.
        if (withFx && activeFx != null) {
            activeFx.triggerShatter();
            activeFx = null;
        } else if (activeFx != null) {
            activeFx.end();
            activeFx = null;
        }

        if (Gdx.files != null && level == Dungeon.level) {
            Dungeon.observe();
        }
    }

    /**
     * Zeroes the formation's cells, then gathers each living enemy within one cell of any of them
     * (NEIGHBOURS9 includes the cell itself) into a set, so an enemy touching several cells of one
     * formation is hit once. Survivors also get Cripple for 2 turns through Buff.prolong.
     */
    private void detonateFormation(Level level, Formation f, boolean playSfx) {
        HashSet<Char> victims = new HashSet<>();
        for (int cell : f.cells) {
            if (cur != null && cell >= 0 && cell < cur.length) cur[cell] = 0;
            if (off != null && cell >= 0 && cell < off.length) off[cell] = 0;
            for (int n : PathFinder.NEIGHBOURS9) {
                int nb = cell + n;
                if (nb < 0 || nb >= level.length()) continue;
                Char v = Actor.findChar(nb);
                if (v != null && v.isAlive() && v.alignment == Char.Alignment.ENEMY) {
                    victims.add(v);
                }
            }
        }

        for (Char v : victims) {
            // The floor of 1 keeps a zero or negative stored damage from dealing nothing.
            int dmg = Math.max(1, f.shatterDamage);
            v.damage(dmg, this);
            if (v.isAlive()) {
                Buff.prolong(v, Cripple.class, 2f);
            }
        }

        if (playSfx && Gdx.files != null) {
            Sample.INSTANCE.play("fpd/mp3/eiv/eiv_crystal_shatter.mp3", 0.95f, Random.Float(0.95f, 1.05f));
        }
    }

    @Override
    public boolean canHeroPhaseThroughCell(Hero hero, int pos) {
        return canHeroPhaseThrough(hero, pos);
    }

    /**
     * Example: a 1.0 step delay at 2 points becomes 0.6.
     */
    @Override
    public float onHeroPhaseStepCell(Hero hero, int pos, float delay) {
        return onHeroPhaseThrough(hero, pos) * delay;
    }

    /**
     * True only for a hero with EIV_T4_A3 points on a cell whose cur value on Dungeon.level is
     * above zero.
     */
    public static boolean canHeroPhaseThrough(Hero hero, int pos) {
        if (hero == null || Dungeon.level == null) return false;
        return hero.pointsInTalent(Talent.EIV_T4_A3) > 0
                && isCrystalCell(Dungeon.level, pos);
    }

    /**
     * Returns the step-delay multiplier, or 1 when the hero cannot pass. Barrier is granted at
     * most once per 0.99 time units, tracked on the blob: at 2 points a grant adds up to 4 without
     * exceeding 18, so with 16 shield only 2 is added. Inside the window the factor is still
     * returned, with no shield.
     */
    public static float onHeroPhaseThrough(Hero hero, int pos) {
        if (!canHeroPhaseThrough(hero, pos)) return 1f;
        int pts = hero.pointsInTalent(Talent.EIV_T4_A3);
        PrismaticCrystalBlob b = activeOn(Dungeon.level);
        if (b != null) {
            float now = Actor.now();
            if (now - b.lastPassageShieldTime < 0.99f) {
                return passageMoveDelayFactor(pts);
            }
            b.lastPassageShieldTime = now;
            int gain = passageShieldGain(pts);
            int cap = passageShieldCap(pts);
            Barrier barrier = Buff.affect(hero, Barrier.class);
            int current = barrier.shielding();
            int added = 0;
            if (current < cap) {
                added = Math.min(gain, cap - current);
                barrier.incShield(added);
            }
            if (Gdx.files != null && hero.sprite != null) {
                Sample.INSTANCE.play("fpd/mp3/eiv/eiv_crystal_refract.mp3", 0.78f,
                        Random.Float(1.02f, 1.10f));
                // Shows the amount actually added, which is +0 once the barrier is at the cap.
                hero.sprite.showStatus(0x00ff00, "+" + added);
            }
        }
        return passageMoveDelayFactor(pts);
    }

    /**
     * Both timers start far in the past so the first pass or volley is allowed; neither is
     * bundled, so both reset after a reload.
     */
    private float lastPassageShieldTime = -999f;

    private float lastRefractTime = -999f;

    /**
     * Static and shared by all instances; while set, onHeroDealtDamage returns at once, so ray
     * damage cannot start a nested refraction.
     */
    private static boolean refractionGuard = false;

    /**
     * Refracts a hero hit when a crystal cell lies within 2 cells of originPos and returns the
     * number of rays fired; 0 when the talent, blob, formations or a nearby crystal are missing,
     * or rays are on cooldown.
     */
    public static int tryRefractHeroAttack(Hero hero, int originPos, int baseDamage) {
        if (hero == null || Dungeon.level == null || baseDamage <= 0) return 0;
        int pts = hero.pointsInTalent(Talent.EIV_T4_A1);
        if (pts <= 0) return 0;
        PrismaticCrystalBlob b = activeOn(Dungeon.level);
        if (b == null || !b.hasActiveFormations()) return 0;

        int crystalPos = b.findNearestCrystalCell(Dungeon.level, originPos, 2);
        if (crystalPos == -1) return 0;

        return b.fireRefractionRays(hero, crystalPos, pts, baseDamage);
    }

    /**
     * Returns the damage the hero actually takes. Damage from the hero, from an attacker within 1
     * cell, from null, buffs, buff classes, chasms, hunger, deferred viscosity damage or this blob
     * passes unchanged; other damage with a crystal within 3 cells of the hero is scaled down and
     * fires rays.
     */
    public static int applyRefractionDefense(Hero hero, Object cause, int dmg) {
        if (hero == null || dmg <= 0 || Dungeon.level == null) return dmg;
        int pts = hero.pointsInTalent(Talent.EIV_T4_A1);
        if (pts <= 0) return dmg;
        PrismaticCrystalBlob b = activeOn(Dungeon.level);
        if (b == null || !b.hasActiveFormations()) return dmg;

        if (cause instanceof Char) {
            Char attacker = (Char) cause;
            if (attacker == hero) return dmg;
            if (Dungeon.level.distance(attacker.pos, hero.pos) <= 1) return dmg;
        } else {
            if (cause == null) return dmg;
            if (cause instanceof Buff) return dmg;
            if (cause instanceof Class && Buff.class.isAssignableFrom((Class<?>) cause)) return dmg;
            if (cause instanceof Chasm) return dmg;
            if (cause == Chasm.class) return dmg;
            if (cause instanceof Hunger) return dmg;
            if (cause instanceof Viscosity.DeferedDamage) return dmg;
            if (cause instanceof PrismaticCrystalBlob) return dmg;
        }

        int crystalPos = b.findNearestCrystalCell(Dungeon.level, hero.pos, 3);
        if (crystalPos == -1) return dmg;

        // The reduction applies even when the rays are on cooldown and fire nothing.
        int reduced = Math.max(1, Math.round(dmg * rangedDamageMultiplier(pts)));
        // Rays use the larger of the incoming damage and 2 × hero level + 8: level 10 taking 12
        // gives 28, so at 2 points each ray deals round(9.8) = 10.
        int rayDamage = Math.max(dmg, hero.lvl * 2 + 8);
        b.fireRefractionRays(hero, crystalPos, pts, rayDamage);
        return reduced;
    }

    @Override
    public void onHeroDealtDamage(Hero hero, Char target, int damage) {
        if (refractionGuard) return;
        if (target == null || target == hero || damage <= 0) return;
        tryRefractHeroAttack(hero, target.pos, damage);
    }

    /**
     * Closest formation cell within range of fromPos, or -1. Only a strictly smaller distance
     * replaces the best, so ties keep the first cell found in formation order.
     */
    public int findNearestCrystalCell(Level level, int fromPos, int range) {
        int best = -1;
        int bestDist = range + 1;
        for (Formation f : formations) {
            for (int cell : f.cells) {
                int d = level.distance(fromPos, cell);
                if (d <= range && d < bestDist) {
                    bestDist = d;
                    best = cell;
                }
            }
        }
        return best;
    }

    /**
     * Damages the nearest enemies around fromCell and returns how many were hit. The 0.99 cooldown
     * is shared by the attack and defense paths and only restarts when a living enemy is within 4
     * cells of the crystal. Each ray deals at least 3; 20 damage at 3 points gives 10.
     */
    private int fireRefractionRays(Hero hero, int fromCell, int pts, int originalDamage) {
        float now = Actor.now();
        if (now - lastRefractTime < 0.99f) return 0;

        Level level = Dungeon.level;
        if (level == null) return 0;

        final int maxTargets = refractionRayCount(pts);
        final int rayDamage = Math.max(3, Math.round(originalDamage * refractionDamageRatio(pts)));

        ArrayList<Char> candidates = new ArrayList<>();
        for (Char c : Actor.chars()) {
            if (c == null || !c.isAlive()) continue;
            if (c.alignment != Char.Alignment.ENEMY) continue;
            if (level.distance(fromCell, c.pos) > 4) continue;
            candidates.add(c);
        }
        if (candidates.isEmpty()) return 0;

        lastRefractTime = now;

        // nearest enemies to the crystal first
        candidates.sort((a, b) -> {
            int da = level.distance(fromCell, a.pos);
            int db = level.distance(fromCell, b.pos);
            return da == db ? 0 : (da < db ? -1 : 1);
        });

        ArrayList<Integer> hitCells = new ArrayList<>();
        // Equal distances keep Actor.chars() order because List.sort is stable.
        int shots = Math.min(maxTargets, candidates.size());
        // The guard is reset in finally, so an exception during damage cannot leave refraction
        // switched off.
        refractionGuard = true;
        try {
            for (int i = 0; i < shots; i++) {
                Char target = candidates.get(i);
                // Positions are recorded before damage so the flash points where each target
                // stood.
                hitCells.add(target.pos);
                target.damage(rayDamage, this);
            }
        } finally {
            refractionGuard = false;
        }

        if (Gdx.files != null) {
            Sample.INSTANCE.play("fpd/mp3/eiv/eiv_crystal_refract.mp3", 0.92f,
                    Random.Float(0.96f, 1.04f));
            if (activeFx != null) activeFx.triggerRefractionFlash(fromCell, hitCells);
        }
        return shots;
    }

    /**
     * Stamps every in-range formation cell impassable, solid and avoided.
     */
    @Override
    public void onBuildFlagMaps(Level level) {
        if (level == null) return;
        for (Formation f : formations) {
            for (int cell : f.cells) {
                if (cell < 0 || cell >= level.length()) continue;
                level.passable[cell] = false;
                level.solid[cell] = true;
                level.avoid[cell] = true;
            }
        }
    }

    /**
     * Damage taken by the hero is routed through applyRefractionDefense.
     */
    @Override
    public int modifyDamageTaken(Hero hero, Object source, int damage) {
        return applyRefractionDefense(hero, source, damage);
    }

    /**
     * Each call takes one turn off every formation, so one seeded with 12 shatters on the 12th
     * call. Expired formations are removed, their cells zeroed and flags rebuilt before they
     * detonate, as in detonateAll.
     */
    @Override
    public void evolve() {
        Level level = Dungeon.level;
        if (level == null) return;

        ArrayList<Formation> expired = new ArrayList<>();
        for (Formation f : formations) {
            f.turnsLeft--;
            if (f.turnsLeft <= 0) expired.add(f);
        }
        if (!expired.isEmpty()) {
            formations.removeAll(expired);
            for (Formation f : expired) {
                for (int cell : f.cells) {
                    if (cur != null && cell >= 0 && cell < cur.length) cur[cell] = 0;
                    if (off != null && cell >= 0 && cell < off.length) off[cell] = 0;
                }
            }
            applyAllFlags(level);
            GameHooks.invalidateListenerCache();
            for (Formation f : expired) {
                detonateFormation(level, f, true);
            }
        }

        // off and volume are rebuilt from the survivors: two 2-cell formations with 5 and 3 turns
        // left give 2×5 + 2×3 = 16.
        volume = 0;
        Arrays.fill(off, 0);
        for (Formation f : formations) {
            for (int cell : f.cells) {
                if (cell < 0 || cell >= off.length) continue;
                off[cell] = f.turnsLeft;
                volume += f.turnsLeft;
            }
        }
        applyAllFlags(level);

        // With no formation left, the visual plays its shatter and visibility is refreshed.
        if (formations.isEmpty()) {
            GameHooks.invalidateListenerCache();
            if (activeFx != null) {
                activeFx.triggerShatter();
                activeFx = null;
            }
            if (Gdx.files != null) {
                Dungeon.observe();
            }
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it rebuild no flags and leave the
     * listener cache as is.
     */
    public List<Formation> getFormations() {
        return formations;
    }

    public boolean hasActiveFormations() {
        return !formations.isEmpty();
    }

    /**
     * After the base emitter setup, recreates the visual without markPending when formations
     * exist.
     */
    @Override
    public void use(BlobEmitter emitter) {
        super.use(emitter);
        if (hasActiveFormations() && Gdx.files != null) attachVisual(false);
    }

    /**
     * Replaces any current visual, focused on the hero's cell or, without a hero, the first
     * formation's anchor cell; does nothing when there are no formations.
     */
    public void attachVisual(boolean markPending) {
        if (!hasActiveFormations()) return;
        if (activeFx != null) {
            activeFx.end();
            activeFx = null;
        }
        Level level = Dungeon.level;
        Char hero = Dungeon.hero;
        int focusCell = hero != null ? hero.pos : formations.get(0).anchorCell();
        activeFx = PrismaticCrystalFx.show(this, level, focusCell, markPending);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("formations", formations);
        bundle.put("next_id", nextFormationId);
    }

    /**
     * Only Formation entries are restored; the visual is not, and comes back through use or
     * attachVisual.
     */
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        formations.clear();
        Collection<Bundlable> coll = bundle.getCollection("formations");
        if (coll != null) {
            for (Bundlable b : coll) {
                if (b instanceof Formation) formations.add((Formation) b);
            }
        }
        nextFormationId = bundle.getInt("next_id");
    }

    /**
     * Description text comes from this class's desc message key.
     */
    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
