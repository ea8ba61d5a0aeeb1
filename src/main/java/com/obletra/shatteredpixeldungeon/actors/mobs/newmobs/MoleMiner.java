/*
 * A small, fast miniboss mob that plants a timed bomb on its own cell instead of striking. It does
 * this when its bomb cooldown is zero and an enemy is adjacent, and then it tries to step away.
 * Each bomb is a MoleBombItem dropped on the floor, linked to a MinerBomb actor that counts down
 * two ticks and then blasts the 3x3 area around it, damaging characters, destroying cells and
 * setting off bombs in neighbouring cells. The static ACTIVE_BOMBS list is shared by every miner,
 * so any miner's act() flees from a live bomb within 2 cells before doing anything else. While the
 * cooldown runs, the miner keeps its distance from close enemies or makes plain melee attacks.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.TargetedCell;
import com.obletra.shatteredpixeldungeon.effects.particles.BlastParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SmokeParticle;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.MoleMinerSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class MoleMiner extends Mob {

    /** Клетки активных бомб на уровне. */
    public static final ArrayList<Integer> ACTIVE_BOMBS = new ArrayList<>();

    /** Перемещался ли моб в текущем ходу. */
    private boolean recentlyMoved = false;

    /** Кулдаун между бомбами. */
    private int bombCooldown = 0;

    public MoleMiner() {
        super();

        spriteClass = MoleMinerSprite.class;

        HP = HT = 8;
        defenseSkill = 2;
        baseSpeed = 2f; // Скорость 2.0
        EXP = 2;
        maxLvl = 7; 

        mobDamageType = "BLUNT_TYPE";

        setElementalResistance("BLUNT_TYPE", 0.3f); // Стандартная защита от дробящего
        setElementalResistance("CHOP_TYPE", -0.3f); // Уязвим к рубящему
        setElementalResistance("FIRE_ELEMENT", -0.5f); // Уязвим к огню
        setElementalResistance("ICE_ELEMENT", -0.3f); // Уязвим к льду
        setElementalResistance("ELECTRICITY_ELEMENT", 0.5f); // Защищен от электричества
        setElementalResistance("CORROSION_ELEMENT", 0f); // Стандартная защита от яда
        setElementalResistance("LIGHT_ELEMENT", -0.5f); // Уязвим к свету

        properties.add(Property.MINIBOSS);
    }

    /**
     * MinerBomb.explode() uses this and clearActiveBombCell to read and reset a miner's bomb cell
     * when that bomb goes off.
     */
    public static int getActiveBombCell(MoleMiner miner) {
        return miner.activeBombCell;
    }

    public static void clearActiveBombCell(MoleMiner miner) {
        miner.activeBombCell = -1;
    }

    /**
     * Cell of the bomb this miner planted most recently, or -1 when there is none. It is saved in
     * the bundle and cleared by any explosion at that cell.
     */
    private int activeBombCell = -1;

    /**
     * Returns true only after move() has been called, so callers then spend a move's time and
     * animate from the old cell. There are three stages: on the bomb cell itself, it runs from the
     * enemy; otherwise it tries getFurther(), then a strictly farther free neighbour, then any
     * free neighbour no closer.
     */
    private boolean fleeFrom(int fromPos) {
        if (rooted || Dungeon.level == null) return false;
        if (this.pos == fromPos) {
            // уже на клетке бомбы: перебираем все 8 соседей, выбираем самую дальнюю от врага
            Char target = (this.enemy != null ? this.enemy : Dungeon.hero);
            int bestCell = -1;
            int bestDist = -1;
            for (int d : PathFinder.NEIGHBOURS8) {
                int to = this.pos + d;
                if (to < 0 || to >= Dungeon.level.length()) continue;
                if (!Dungeon.level.passable[to] || Actor.findChar(to) != null) continue;
                // With no enemy and no hero, every free neighbour scores 1, so the first free cell
                // in NEIGHBOURS8 order wins because the comparison is strict.
                int dist = (target != null) ? Dungeon.level.distance(to, target.pos) : 1;
                if (dist > bestDist) {
                    bestDist = dist;
                    bestCell = to;
                }
            }
            if (bestCell != -1) {
                move(bestCell);
                return true;
            }
            return false;
        }
        // Сначала пробуем стандартный отход
        if (getFurther(fromPos)) return true;
        int myDist = Dungeon.level.distance(this.pos, fromPos);
        // ищем соседнюю клетку, наиболее удалённую от fromPos и дальше текущей
        int bestCell = -1;
        // The search starts at the current distance, so only strictly farther cells qualify. For
        // example, standing 1 cell from the bomb, only neighbours at distance 2 or more are taken,
        // and the first of the farthest wins.
        int bestDist = myDist;
        for (int d : PathFinder.NEIGHBOURS8) {
            int to = this.pos + d;
            if (to < 0 || to >= Dungeon.level.length()) continue;
            if (!Dungeon.level.passable[to] || Actor.findChar(to) != null) continue;
            int dist = Dungeon.level.distance(to, fromPos);
            if (dist > bestDist) {
                bestDist = dist;
                bestCell = to;
            }
        }
        if (bestCell != -1) {
            move(bestCell);
            return true;
        }
        // если улучшить нельзя — хотя бы не ближе
        for (int d : PathFinder.NEIGHBOURS8) {
            int to = this.pos + d;
            if (to < 0 || to >= Dungeon.level.length()) continue;
            if (!Dungeon.level.passable[to] || Actor.findChar(to) != null) continue;
            if (Dungeon.level.distance(to, fromPos) >= myDist) {
                move(to);
                return true;
            }
        }
        return false;
    }

    // Эмуляция атаки: установка бомбы под себя. Бомба взрывается через 2 хода.
    private void plantBomb() {
        bombCooldown = 3; // пауза между бомбами

        // 2) Ставим на себя и отдаем анимацию сразу
        int bombCell = this.pos;
        // Recorded so that act() checks this miner's own bomb first when deciding whether to flee.
        activeBombCell = bombCell;
        if (sprite != null) {
            Char target = this.enemy != null ? this.enemy : null;
            // With no enemy, both arguments are the bomb cell, so the sprite just faces its own
            // cell.
            sprite.turnTo(bombCell, target != null ? target.pos : bombCell);
        }
        // 3) Создаём предмет-бомбу и мгновенно показываем над миром
        MoleBombItem dropped = new MoleBombItem();
        MinerBomb minerBomb = new MinerBomb(bombCell, dropped);
        // The item carries the actor: chain detonation finds neighbouring fuses through this
        // field, and the item's bundle saves and re-adds the actor.
        dropped.fuse = minerBomb;
        Heap heap = Dungeon.level.drop(dropped, bombCell);
        if (heap != null && heap.sprite != null) {
            heap.sprite.drop(bombCell);
        }
        // First act comes one tick after planting, when the timer goes from 2 to 1 and shows
        // "1...". The next tick takes it to 0 and explodes, which matches the "2..." shown here.
        Actor.addDelayed(minerBomb, 1f);

        // Визуал установки
        if (Dungeon.level.heroFOV[bombCell]) {
            Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_miner_fuse.mp3", 0.95f, Random.Float(0.96f, 1.04f));
            CellEmitter.center(bombCell).burst(SmokeParticle.FACTORY, 2);
            CellEmitter.center(bombCell).burst(FlameParticle.FACTORY, 2);
            PointF textPos = DungeonTilemap.raisedTileCenterToWorld(bombCell);
            FloatingText.show(textPos.x, textPos.y, bombCell, "2...", 0xFF8800);
            // Подсветка зоны взрыва по 9 клеткам
            for (int i : PathFinder.NEIGHBOURS9) {
                int c = i + bombCell;
                if (c >= 0 && c < Dungeon.level.length() && Dungeon.level.heroFOV[c]) {
                    GameScene.effect(new TargetedCell(c, 0xFF7700));
                }
            }
        }

        // После установки пытаемся сразу уйти на 1 шаг дальше от бомбы
        this.state = FLEEING;
        int preMove = this.pos;
        if (fleeFrom(bombCell)) {
            // A successful step costs a move's time, 1/speed, rather than the attack delay spent
            // when the miner cannot get away.
            spend(1f / this.speed());
            moveSprite(preMove, this.pos);
            return;
        }

        // Если не получилось убежать, тратим ход
        spend(this.attackDelay());
    }

    /**
     * Priority order on each turn: refresh the view, handle paralysis, handle the alert flag, tick
     * the cooldown, pick an enemy, flee from any nearby bomb, kite while on cooldown, and only
     * then hunt through the base Mob logic.
     */
    @Override
    public boolean act() {
        // Страховка: гарантируем корректный размер FOV буфера.
        if (Dungeon.level != null && (fieldOfView == null || fieldOfView.length != Dungeon.level.length())) {
            // Reallocated whenever the level size differs from the buffer, for example after the
            // miner is loaded onto a different level.
            fieldOfView = new boolean[Dungeon.level.length()];
        }

        // Перед вызовом updateFieldOfView ещё раз убеждаемся, что буфер не null.
        if (Dungeon.level != null && fieldOfView != null) {
            Dungeon.level.updateFieldOfView(this, fieldOfView);
        }

        // Returns before the cooldown decrement, so paralysis also freezes the bomb cooldown.
        if (paralysed > 0) {
            enemySeen = false;
            spend(TICK);
            return true;
        }

        // The alert flag is cleared here and restored only just before super.act(). The
        // early-return branches below leave it false.
        boolean wasAlerted = alerted;
        alerted = false;
        if (sprite != null) {
            if (wasAlerted) sprite.showAlert(); else { sprite.hideAlert(); sprite.hideLost(); }
        }

        // Reset each turn and set again by moveSprite().
        recentlyMoved = false;

        // КДшка между бомбами: уменьшаем каждый ход
        if (bombCooldown > 0) {
            bombCooldown--;
        }

        if (enemy == null || !enemy.isAlive()) {
            enemy = chooseEnemy();
        }

        // Если рядом активная бомба (≤2), принудительно убегаем, игнорируя калдаун.
        int bombCellNear = activeBombCell;
        if (bombCellNear == -1 || (Dungeon.level != null && Dungeon.level.distance(pos, bombCellNear) > 2)) {
            for (int bc : ACTIVE_BOMBS) {
                if (Dungeon.level != null && Dungeon.level.distance(pos, bc) <= 2 && bombAt(bc)) {
                    bombCellNear = bc;
                    break;
                }
            }
        }
        // Example: bomb 2 cells away and no free cell to flee to. If an enemy is adjacent, the
        // miner strikes; at distance 1 or 0 it only waits.
        if (Dungeon.level != null && bombCellNear != -1 && Dungeon.level.distance(pos, bombCellNear) <= 2) {
            this.state = FLEEING;
            int myPos = this.pos;
            if (fleeFrom(bombCellNear)) {
                spend(1f / this.speed());
                return moveSprite(myPos, this.pos);
            }
            // если убежать нельзя: не вплотную к бомбе и враг рядом — бьем, иначе стоим (чтобы дать время бомбе взорваться)
            if (Dungeon.level != null && Dungeon.level.distance(pos, bombCellNear) > 1
                    && enemy != null && Dungeon.level.adjacent(pos, enemy.pos)) {
                // Calling super.doAttack bypasses this class's doAttack, so a plain melee hit
                // happens and no new bomb is planted even at zero cooldown.
                return super.doAttack(enemy);
            }
            spend(TICK);
            return true;
        }

        // This branch never attacks. An enemy within 2 cells makes the miner retreat from it;
        // otherwise it waits a tick.
        if (bombCooldown > 0) {
            // Пока на КД, держим дистанцию от близкого врага, иначе стоим.
            if (enemy != null && Dungeon.level != null && Dungeon.level.distance(pos, enemy.pos) <= 2) {
                this.state = FLEEING;
                int myPos = this.pos;
                if (fleeFrom(enemy.pos)) {
                    spend(1f / this.speed());
                    return moveSprite(myPos, this.pos);
                }
            }
            spend(TICK);
            return true;
        }

        // Обычная агрессия (только когда КД бомбы окончен)
        if (buff(Terror.class) == null && buff(Dread.class) == null) {
            state = HUNTING;
            if (enemy != null) target = enemy.pos;
        }

        alerted = wasAlerted;
        return super.act();
    }

    /**
     * Expects Dungeon.level to be non-null; the caller in act() checks that before calling.
     * Returns true if any item in the heap at the cell is a bomb item.
     */
    private static boolean bombAt(int cell) {
        Heap h = Dungeon.level.heaps.get(cell);
        if (h == null) return false;
        for (Item it : h.items) {
            if (it instanceof MoleBombItem) return true;
        }
        return false;
    }

    @Override
    public int attackSkill(Char target) {
        // Fixed accuracy, whatever the target.
        return 10;
    }

    @Override
    public int drRoll() {
        int dr = super.drRoll();
        return dr + Random.NormalIntRange(0, 1);
    }

    @Override
    public int damageRoll() {
        // Melee damage only; bomb damage is rolled separately in MinerBomb.explode().
        return Random.NormalIntRange(2, 5);
    }

    // на кулдауне бомбы бьет в ближнем бою, только если не убегает
    @Override
    public boolean canAttack(Char enemy) {
        // With the cooldown at zero, adjacency alone is enough, and doAttack() then plants a bomb.
        // On cooldown, melee is allowed only while not fleeing.
        if (enemy == null || Dungeon.level == null) return false;
        if (bombCooldown <= 0) {
            return Dungeon.level.adjacent(pos, enemy.pos); // ставить бомбу можно
        }
        if (state != FLEEING && Dungeon.level.adjacent(pos, enemy.pos)) return true; // ближняя атака если не убегает
        return false;
    }

    @Override
    public boolean doAttack(Char enemy) {
        // A "successful attack" at zero cooldown is planting the bomb. plantBomb() spends the time
        // itself, and the return value reports that the turn is handled.
        if (bombCooldown <= 0) {
            plantBomb();
            return true;
        }
        return super.doAttack(enemy); // ближняя атака на кулдауне бомбы
    }

    @Override
    public Char chooseEnemy() {
        // Если мы вне текущего уровня или нет героя — выбирать нечего
        if (Dungeon.level == null || Dungeon.hero == null) {
            return null;
        }

        // Гарантируем, что fieldOfView инициализирован под текущий размер уровня и обновлён
        if (fieldOfView == null || fieldOfView.length != Dungeon.level.length()) {
            fieldOfView = new boolean[Dungeon.level.length()];
            Dungeon.level.updateFieldOfView(this, fieldOfView);
        }

        // Если по какой-то причине FOV всё ещё null — целимся в героя
        if (fieldOfView == null) {
            return Dungeon.hero.isAlive() ? Dungeon.hero : null;
        }

        // Стандартный выбор цели, иначе — живой герой
        Char enemy = super.chooseEnemy();
        if (enemy != null && enemy.isAlive()) {
            return enemy;
        }

        return Dungeon.hero.isAlive() ? Dungeon.hero : null;
    }

    @Override
    public boolean moveSprite(int from, int to) {
        recentlyMoved = true; // отмечаем перемещение в этом ходу
        boolean result = super.moveSprite(from, to);
        return result;
    }

    @Override
    public void die(Object cause) {
        super.die(cause);
        // 50% chance to drop 10 to 35 gold. The quest notice below happens with or without gold.
        if (Dungeon.level != null && Random.Float() < 0.5f) {
            Gold gold = new Gold(Random.IntRange(10, 35));
            Heap heap = Dungeon.level.drop(gold, pos);
            if (heap != null && heap.sprite != null) {
                heap.sprite.drop();
            }
        }
        ForestRanger.Quest.moleKilled(this);
    }

    // ======= Хранение/восстановление =======

    @Override
    public void restoreFromBundle(Bundle bundle) {
        // Keys must match storeInBundle. ACTIVE_BOMBS is not saved here; it is rebuilt as each
        // MinerBomb is restored.
        super.restoreFromBundle(bundle);
        recentlyMoved = bundle.getBoolean("recently_moved");
        bombCooldown = bundle.getInt("bomb_cooldown");
        activeBombCell = bundle.getInt("active_bomb_cell");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("recently_moved", recentlyMoved);
        bundle.put("bomb_cooldown", bombCooldown);
        bundle.put("active_bomb_cell", activeBombCell);
    }

    // Предмет-бомба на полу; поднять его нельзя
    public static class MoleBombItem extends Item {
        {
            // Not stackable, so two bombs on one cell stay separate items, each with its own fuse.
            image = ItemSpriteSheet.BOMB;
            unique = true;
            stackable = false;
        }

        /**
         * Actor that will detonate this item's bomb. plantBomb() sets it right after creating the
         * item.
         */
        public MinerBomb fuse;

        @Override
        public boolean doPickUp(Hero hero, int pos) {
            // Returning false leaves the bomb on the floor after the warning.
            GLog.w(Messages.get(this, "cant_pickup"));
            return false;
        }

        @Override
        public Emitter emitter() {
            Emitter bombemitter = new Emitter(){
                @Override
                public void pos(Visual visual) {
                    super.pos(visual);
                    // These fixed offsets replace the position set by super.pos, so flames pour
                    // from one point every 0.45 seconds.
                    x = 7.5f;
                    y = 2.5f;
                }
            };
            bombemitter.fillTarget = false;
            bombemitter.pour(FlameParticle.FACTORY, 0.45f);
            return bombemitter;
        }

        @Override
        public ItemSprite.Glowing glowing() {
            return new ItemSprite.Glowing(0xFF2200, 0.6f);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);

            // MinerBomb does not save its item link, so the link is restored here and the fuse is
            // put back into the actor queue.
            if (bundle.contains("fuse")) {
                fuse = (MinerBomb) bundle.get("fuse");
                if (fuse != null) {
                    MinerBomb.setItem(fuse, this);
                    Actor.add(fuse);
                }
            }
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);

            bundle.put("fuse", fuse);
        }

    }

    // ======= Сама бомба =======
    public static class MinerBomb extends Actor implements Bundlable, DamageType {
        {
            // Runs with priority 0 among actors scheduled at the same time.
            actPriority = 0;
        }

        // 2 хода жизни. При установке показывается "2...", затем — "1..."
        private int timer = 2;
        /**
         * Set before the chain scan in explode(). When two bombs set each other off, the second
         * call returns at once, which ends the recursion.
         */
        private boolean exploded = false;

        private int bombPos;
        private MoleBombItem item;

        /**
         * Used when the actor is recreated from a bundle. bombPos, timer and the item are filled
         * in afterwards.
         */
        public MinerBomb() {
            super();
        }
        public MinerBomb(int bombPos, MoleBombItem item) {
            this();
            this.bombPos = bombPos;
            this.item = item;
            this.timer = 2;
            // Registers the cell so that miners standing within 2 cells will flee from it.
            if (!ACTIVE_BOMBS.contains(bombPos)) ACTIVE_BOMBS.add(bombPos);
        }

        public static void setItem(MinerBomb bomb, MoleBombItem item) {
            bomb.item = item;
        }

        @Override
        public boolean act() {
            // A bomb already set off by a chain reaction may still be scheduled. It just removes
            // itself on its next act.
            if (exploded) {
                Actor.remove(this);
                return true;
            }

            // Pre-decrement: timer 2 becomes 1 and shows "1..." with red markers, then on the next
            // tick 1 becomes 0 and falls through to the blast.
            if (--timer > 0) {
                if (Dungeon.level != null && Dungeon.level.heroFOV[bombPos]) {
                    Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_miner_fuse.mp3", 0.85f, Random.Float(1.02f, 1.1f));
                    CellEmitter.center(bombPos).burst(SmokeParticle.FACTORY, 2);
                    CellEmitter.center(bombPos).burst(FlameParticle.FACTORY, 2);
                    PointF textPos = DungeonTilemap.raisedTileCenterToWorld(bombPos);
                    FloatingText.show(textPos.x, textPos.y, bombPos, timer + "...", 0xFF8800);
                    // Подсветка зоны взрыва по 9 клеткам
                    for (int i : PathFinder.NEIGHBOURS9) {
                        int c = i + bombPos;
                        if (c >= 0 && c < Dungeon.level.length() && Dungeon.level.heroFOV[c]) {
                            GameScene.effect(new TargetedCell(c, 0xFF0000));
                        }
                    }
                }
                spend(TICK);
                return true;
            }

            // время вышло — взрыв
            explode();
            return true;
        }

        public void explode() {
            if (exploded) return;
            exploded = true;

            // 1) Установку/урон проверяем только если level уже доступен
            if (Dungeon.level != null) {
                // Per-character damage is a roll of 14 to 24 minus that character's drRoll(), for
                // example 18 - 1 = 17. A result of 0 or less deals nothing.
                final int minDmg = 14;
                final int maxDmg = 24;

                Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_miner_blast.mp3", 1f, Random.Float(0.96f, 1.04f));

                if (Dungeon.level.heroFOV[bombPos]) {
                    Camera.main.shake(3, 0.3f);
                    CellEmitter.center(bombPos).burst(BlastParticle.FACTORY, 24);
                    CellEmitter.center(bombPos).burst(SmokeParticle.FACTORY, 15);
                    CellEmitter.center(bombPos).burst(Speck.factory(8), 8);
                }

                boolean destroyedAny = false;
                // NEIGHBOURS9 includes the centre, so the miner and any other character standing
                // in the 3x3 area are hit. Every in-bounds cell is passed to destroy(), whatever
                // it holds.
                for (int i : PathFinder.NEIGHBOURS9) {
                    int c = bombPos + i;
                    if (c < 0 || c >= Dungeon.level.length()) continue;
                    if (Dungeon.level.heroFOV[c]) {
                        CellEmitter.center(c).burst(BlastParticle.FACTORY, 3);
                        CellEmitter.center(c).burst(SmokeParticle.FACTORY, 2);
                    }
                    Char ch = Actor.findChar(c);
                    if (ch != null) {
                        int dmg = Random.NormalIntRange(minDmg, maxDmg) - ch.drRoll();
                        if (dmg > 0) {
                            ch.damage(dmg, this);
                            if (ch == Dungeon.hero && !ch.isAlive()) {
                                // A hero killed by the blast records MoleMiner as the cause of
                                // death.
                                Dungeon.fail(MoleMiner.class);
                            }
                        }
                    }
                    Dungeon.level.destroy(c);
                    destroyedAny = true;
                }

                // The view is recomputed because destroyed cells may change what the hero can see.
                if (destroyedAny) Dungeon.observe();

                boolean removedAny = false;

                // Only bomb items are removed from the centre heap. The heap is destroyed when it
                // becomes empty, and otherwise its sprite is redrawn for the remaining items.
                Heap heap = Dungeon.level.heaps.get(bombPos);
                if (heap != null) {
                    for (Item it : heap.items.toArray(new Item[0])) {
                        if (it instanceof MoleBombItem) {
                            heap.items.remove(it);
                            removedAny = true;
                        }
                    }
                    if (removedAny) {
                        if (heap.isEmpty()) heap.destroy();
                        else if (heap.sprite != null) heap.sprite.view(heap).place(heap.pos);
                    }
                }
                // Цепная детонация соседних бомб
                for (int i : PathFinder.NEIGHBOURS9) {
                    int c = bombPos + i;
                    if (c == bombPos || c < 0 || c >= Dungeon.level.length()) continue;
                    Heap h2 = Dungeon.level.heaps.get(c);
                    if (h2 == null) continue;
                    for (Item it : h2.items.toArray(new Item[0])) {
                        if (it instanceof MoleBombItem) {
                            MinerBomb nb = ((MoleBombItem) it).fuse;
                            if (nb != null && !nb.exploded) nb.explode();
                        }
                    }
                }

                // 4) Снять активную бомбу с учёта Мoleminer'a
                ACTIVE_BOMBS.remove((Integer)bombPos);
                // Any miner whose recorded bomb is this one goes back to -1, so act() stops
                // fleeing from it.
                if (Dungeon.level.mobs != null) {
                    for (Mob m : Dungeon.level.mobs) {
                        if (m instanceof MoleMiner) {
                            MoleMiner mm = (MoleMiner)m;
                            if (getActiveBombCell(mm) == bombPos) {
                                clearActiveBombCell(mm);
                            }
                        }
                    }
                }
            }

            // 5) Удалить актёра
            Actor.remove(this);
        }

        @Override
        public String getDamageType() {
            // Damage from the blast is reported as blunt.
            return "BLUNT_TYPE";
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            bombPos = bundle.getInt("bomb_pos");
            timer = bundle.getInt("timer");
            exploded = bundle.getBoolean("exploded");
            // The static list is not saved, so each unexploded bomb adds its cell back here. The
            // item link is restored by MoleBombItem through setItem().
            if (!exploded && !ACTIVE_BOMBS.contains(bombPos)) ACTIVE_BOMBS.add(bombPos);
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put("bomb_pos", bombPos);
            bundle.put("timer", timer);
            bundle.put("exploded", exploded);
        }

    }

}
