/*
 * Runs a ranged beast that shoots targets from 2 to 6 tiles away when a projectile path reaches
 * them, leaps away from foes within 2 tiles, and whistles to mark a target. Hunting.act checks in
 * this order: a pending flip shot, then a whistle (cooldown done, target unmarked, within 6
 * tiles), then a leap away at distance 2 or less, and otherwise the inherited Mob.Hunting. A
 * whistle sets flipPending, so the next hunting turn is a leap-and-shoot. The whistle cooldown
 * ticks down in act().
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.AlchemistCauldron;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.darts.Dart;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.jungle.WhistleBaboonSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

// 哨兵狒狒：远射为主，敌人贴近（≤2 格）时跳跃拉距；吹哨标记目标，下一回合跳射。
public class WhistleBaboon extends Mob {
    /**
     * Set by whistle and cleared at the start of the next Hunting.act, even when the enemy is out
     * of view, so a missed flip is lost.
     */
    private boolean flipPending = false;
    /**
     * Set to 4 by a whistle and reduced once per act() before the state runs. Whistling can happen
     * again at 0, which is the fourth act after the whistle.
     */
    private int whistleCooldown = 0;

    public WhistleBaboon() {
        properties.add(Property.BEAST);
        spriteClass = WhistleBaboonSprite.class;
        HT = 22; HP = 22;
        defenseSkill = 14; EXP = 5; maxLvl = 12;
        // 穿刺/切割/火/冰/腐蚀易伤
        mobDamageType = "PIERCE_TYPE";
        setElementalResistance("PIERCE_TYPE", -0.2f);
        setElementalResistance("CHOP_TYPE",   -0.2f);
        setElementalResistance("SLASH_TYPE",  -0.3f);
        setElementalResistance("FIRE_ELEMENT",      -0.4f);
        setElementalResistance("ICE_ELEMENT",       -0.3f);
        setElementalResistance("CORROSION_ELEMENT", -0.3f);
        loot = Dart.class;
        // When loot drops, createLoot below gives two darts.
        lootChance = 1 / 3f;
        HUNTING = new Hunting();
    }

    @Override
    public int damageRoll() {
        // 贴身近战伤害较低
        if (enemy != null && Dungeon.level.adjacent(pos, enemy.pos)) {
            return Random.NormalIntRange(1, 3);
        }
        return Random.NormalIntRange(8, 15);
    }

    @Override
    public int attackSkill(Char target) { return 15; }

    @Override
    public int drRoll() { return super.drRoll() + Random.NormalIntRange(0, 2); }

    /**
     * Allows a shot only at distance 2 to 6 and when the projectile path stops exactly on the
     * target, so a wall or a character in between blocks it.
     */
    private boolean canShoot(Char target) {
        if (target == null) return false;
        if (Dungeon.level.adjacent(pos, target.pos)) return false;
        if (Dungeon.level.distance(pos, target.pos) > 6) return false;
        Ballistica b = new Ballistica(pos, target.pos,
                Ballistica.PROJECTILE);
        return b.collisionPos == target.pos;
    }

    /**
     * Leaps first, then checks again whether it can fire from the new cell. Returns false only in
     * the animated hop-and-shoot branch, where no time is spent here.
     */
    private boolean flipShot() {
        int from = pos;
        boolean moved = leapAway(enemy.pos);
        enemySeen = true;
        target = enemy.pos;
        boolean canFire = canShoot(enemy);

        // With no baboon sprite, or when the hero would see neither the leap nor the enemy,
        // everything resolves at once: the sprite is placed, the baboon attacks if it can, and
        // time is spent.
        if (!(sprite instanceof WhistleBaboonSprite) || (!visibleTo(from, pos) && (enemy.sprite == null || !enemy.sprite.visible))) {
            if (moved && sprite != null) {
                sprite.place(pos);
            }
            if (canFire || Dungeon.level.adjacent(pos, enemy.pos)) {
                attack(enemy);
                Invisibility.dispel(this);
                spend(attackDelay());
            } else {
                spend(1f);
            }
            return true;
        }

        final WhistleBaboonSprite baboon = (WhistleBaboonSprite) sprite;
        // If no leap happened (rooted, or no cell farther away), it attacks in place when it can,
        // or else waits a turn.
        if (!moved) {
            if (canFire || Dungeon.level.adjacent(pos, enemy.pos)) {
                return doAttack(enemy);
            }

            spend(1f);
            return true;
        }

        // If it leapt but has no line of fire, it only plays the hop and spends a move's time.
        if (!canFire) {
            spend(1 / speed());
            baboon.hop(from, pos);
            return true;
        }

        baboon.hopShot(from, pos, enemy.pos);
        return false;
    }

    /**
     * Steps once away from the pursuer, and once more if still within 2 tiles. For example, from
     * distance 1 the first step reaches 2 and the second reaches 3. Returns true if the first step
     * worked; the second step's result is ignored.
     */
    private boolean leapAway(int pursuerPos) {
        if (rooted) return false;
        // 先把距离拉开 1 格（方向反向：离开 enemy）
        if (!getFurther(pursuerPos)) return false;
        if (Dungeon.level.distance(pos, pursuerPos) <= 2) getFurther(pursuerPos);
        return true;
    }

    /**
     * Requires the sprite to be attached and visible, and the start or end cell to be in the
     * hero's view.
     */
    private boolean visibleTo(int from, int to) {
        if (sprite == null || sprite.parent == null || !sprite.isVisible()) return false;
        return Dungeon.level.heroFOV[from] || Dungeon.level.heroFOV[to];
    }

    // 哨声：标记目标并唤起附近的丛林怪，冷却 4 回合。
    private boolean whistle() {
        enemySeen = true;
        target = enemy.pos;
        // 哨声后下一回合跟一次跳射
        flipPending = true;
        whistleCooldown = 4;
        PreyMark.mark(this, enemy);
        JungleMobs.rouse(this, 4, enemy.pos);

        if (sprite instanceof WhistleBaboonSprite) {
            ((WhistleBaboonSprite) sprite).whistle(enemy.pos);
        }
        // The status text appears only if the hero sees the baboon; the sound also plays when the
        // hero is the target.
        if (Dungeon.level.heroFOV[pos]) {
            if (sprite != null) sprite.showStatus(0xFF8800, Messages.get(WhistleBaboon.class, "whistle"));
        }
        if (Dungeon.level.heroFOV[pos] || enemy == Dungeon.hero) {
            Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_baboon_whistle.mp3", 0.95f, Random.Float(0.96f, 1.04f));
        }
        if (enemy == Dungeon.hero) {
            GLog.w(Messages.get(WhistleBaboon.class, "marked"));
        }

        spend(1f);
        return true;
    }

    public class Hunting extends Mob.Hunting {
        @Override
        public boolean act(boolean enemyInFOV, boolean justAlerted) {
            // 取出并清除跳射标记
            boolean hadFlip = flipPending;
            flipPending = false;

            if (enemyInFOV && enemy != null && enemy.isAlive() && !isCharmedBy(enemy)) {
                // 吹哨后的下一回合：跳开并射击
                if (hadFlip) {
                    return flipShot();
                }
                // 冷却好且对方未被标记时吹哨
                if (whistleCooldown <= 0
                        && enemy.buff(PreyMark.class) == null
                        && !(enemy instanceof AlchemistCauldron)
                        && Dungeon.level.distance(pos, enemy.pos) <= 6) {
                    return whistle();
                }
                // 贴身兜底：距离 ≤2 时把拉距放在常规攻击前。
                if (Dungeon.level.distance(pos, enemy.pos) <= 2) {
                    int from = pos;
                    if (leapAway(enemy.pos)) {
                        enemySeen = true;
                        spend(1 / speed());
                        // The hop or move is animated only when the hero could see it; otherwise
                        // the sprite is just placed at the new cell.
                        if (visibleTo(from, pos)) {
                            if (sprite instanceof WhistleBaboonSprite) {
                                ((WhistleBaboonSprite) sprite).hop(from, pos);
                            } else {
                                sprite.move(from, pos);
                            }
                        } else if (sprite != null) {
                            sprite.place(pos);
                        }
                        return true;
                    }
                }
            }
            return super.act(enemyInFOV, justAlerted);
        }
    }

    public Item createLoot() {
        return new Dart().quantity(2);
    }

    /**
     * Counts both melee reach and a clear shot as an attack chance, so the inherited hunting logic
     * attacks from range.
     */
    public boolean canAttack(Char target) {
        if (Dungeon.level.adjacent(pos, target.pos)) return true;
        return canShoot(target);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("flip_pending", flipPending);
        bundle.put("whistle_cd", whistleCooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        flipPending = bundle.getBoolean("flip_pending");
        whistleCooldown = bundle.getInt("whistle_cd");
    }

    @Override
    public boolean act() {
        // The cooldown ticks once per turn, whatever state the baboon is in.
        if (whistleCooldown > 0) whistleCooldown--;
        return super.act();
    }
}
