/*
 * A timed buff that snapshots a character when it is first attached and later puts the character
 * back into that state. attachTo calls recordState once, which captures position, sprite facing,
 * HP, the hero's hunger data and a BuffSnapshot of each other buff. revert then moves the
 * character to the nearest free cell to the recorded position, restores HP and hunger, and
 * reconciles the current buffs against the snapshots before detaching itself. It is triggered by
 * expiry in act, by any detach that comes before a revert, and by onCharDie for the bearer; the
 * flags hasSnapshot, hasReverted and isReverting make it run at most once per instance. The
 * snapshot is saved and loaded through bundle keys so a pending rewind survives a save.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SaveAliases;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.AllyBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.LostInventory;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

public class TimeEntangle extends FlavourBuff implements CombatHook {

    /** 是否已记录初始状态 */
    private boolean hasSnapshot = false;
    /** 是否已回溯（防止重复触发） */
    private boolean hasReverted = false;
    /** 正在回溯中（保护重入安全） */
    private boolean isReverting = false;

    // ================== 记录的目标状态 ==================

    /** 记录的位置 */
    public int recordedPos = -1;
    /** 记录的朝向 */
    public boolean recordedFacing = false;
    /** 记录的HP */
    public int recordedHP = 0;
    /** 记录的shield */
    public int recordedShield = 0;

    /** 记录的饥饿值（英雄专属） */
    public boolean hasHunger = false;
    /**
     * Holds the Hunger buff's own serialized state; it is written only in recordState and only for
     * a hero that has a Hunger buff.
     */
    public Bundle hungerData = new Bundle();

    /** 记录的buff快照列表 */
    public ArrayList<BuffSnapshot> buffSnapshots = new ArrayList<>();

    /** 在初始位置记录目标状态（快照式录像） */
    public void recordState(Char target) {
        // A repeat call, including one made from attachTo after a load, keeps the first snapshot.
        if (target == null) return;
        if (hasSnapshot) return;

        hasSnapshot = true;

        // 记录位置
        recordedPos = target.pos;

        // 记录朝向
        if (target.sprite != null) {
            // Without a sprite the recorded facing stays false, and revert will apply that.
            recordedFacing = target.sprite.flipHorizontal;
        }

        // 记录HP和shield
        recordedHP = target.HP;
        recordedShield = target.shielding();

        // 记录饥饿值
        if (target instanceof com.obletra.shatteredpixeldungeon.actors.hero.Hero) {
            // Hunger is captured through its own bundle here and skipped in the buff loop below,
            // so revert restores it in place instead of removing or re-creating it.
            Hunger hunger = target.buff(Hunger.class);
            if (hunger != null) {
                hasHunger = true;
                hungerData = new Bundle();
                hunger.storeInBundle(hungerData);
            }
        }

        // 记录所有buff快照（排除自己和永久性buff）
        buffSnapshots.clear();
        for (Buff b : target.buffs()) {
            // The excluded types here must match the ones skipped in revert; otherwise an excluded
            // buff would be detached at revert for not appearing in the snapshot list.
            if (b == this) continue;
            // 排除饥饿值（单独处理）
            if (b instanceof Hunger) continue;
            // 排除永久性buff
            if (b instanceof AllyBuff) continue;
            if (b instanceof LostInventory) continue;
            buffSnapshots.add(new BuffSnapshot(b));
        }
    }

    @Override
    public boolean act() {
        // 到期，执行回溯（revert内部调用detach，所以这里返回true+return）
        revert();
        // Returning true is safe because revert ends by detaching this buff.
        return true;
    }

    /** 回溯目标到记录状态 */
    public synchronized void revert() {
        // 重入保护
        if (hasReverted || isReverting) return;
        // With no target it returns before setting hasReverted, so a later call can still revert.
        if (target == null) return;

        isReverting = true;
        // --- 位置回溯（优先级最高）---
        if (Dungeon.level != null && recordedPos >= 0) {
            // If the recorded cell is now taken, the character lands on the closest free cell
            // instead; findNearestEmptyCell falls back to its current cell.
            int targetPos = findNearestEmptyCell(target, recordedPos);
            ScrollOfTeleportation.appear(target, targetPos);
            // Registers the new cell as occupied after the teleport places the character.
            Dungeon.level.occupyCell(target);

            // 英雄移动后需要刷新视野
            if (target == Dungeon.hero) {
                com.obletra.shatteredpixeldungeon.Dungeon.observe();
                com.obletra.shatteredpixeldungeon.scenes.GameScene.updateFog();
                Dungeon.hero.interrupt();
            }
        }

        // --- HP回溯 ---
        if (recordedHP > 0) {
            // A recorded HP of 0 skips this step. The value is capped by current max HP: recorded
            // 30 with HT now 25 gives 25.
            target.HP = Math.min(target.HT, recordedHP);
        }

        // --- 饥饿值回溯（英雄专属）---
        if (hasHunger && target instanceof com.obletra.shatteredpixeldungeon.actors.hero.Hero) {
            Hunger hunger = target.buff(Hunger.class);
            if (hunger != null && hungerData != null) {
                hunger.restoreFromBundle(hungerData);
            }
        }

        // --- Buff回溯 ---
        // 1. 移除当前不在快照中的buff（排除自己和永久性buff）
        SaveAliases.register();
        // Iterates over an array copy because detaching buffs changes the live buff collection
        // during the loop.
        Buff[] currentBuffs = target.buffs().toArray(new Buff[0]);
        for (Buff b : currentBuffs) {
            if (b == this) continue;
            if (b instanceof Hunger) continue;
            if (b instanceof AllyBuff) continue;
            if (b instanceof LostInventory) continue;

            // 检查是否在快照列表中（优先class匹配，类名作后备）
            boolean foundInSnapshot = false;
            for (BuffSnapshot snapshot : buffSnapshots) {
                Class<?> snapCls = snapshot.resolveClass();
                // A buff counts as kept if its exact runtime class equals the snapshot's resolved
                // class, or if its full class name equals the stored name; subclasses do not
                // match.
                if (snapCls != null && snapCls == b.getClass()) {
                    foundInSnapshot = true;
                    break;
                }
                if (snapshot.className != null && snapshot.className.equals(b.getClass().getName())) {
                    // 后备：类名精确匹配
                    foundInSnapshot = true;
                    break;
                }
            }

            if (!foundInSnapshot) {
                b.detach();
            }
        }

        // 2. 恢复快照中的buff（新增+修改已有+冷却恢复）
        for (BuffSnapshot snapshot : buffSnapshots) {
            if (snapshot.className == null) continue;

            try {
                // 优先class对象匹配，避免字符串名不匹配导致buff查找失败
                Class snapCls = snapshot.resolveClass();
                // Skips snapshots whose class cannot be resolved or is not a Buff.
                if (snapCls == null || !Buff.class.isAssignableFrom(snapCls)) continue;
                // Only the one instance returned by buff() is updated, even if the character
                // carries several buffs of this class.
                Buff existing = target.buff(snapCls);
                if (existing != null) {
                    // 修改已有buff
                    if (snapshot.data != null) {
                        existing.restoreFromBundle(snapshot.data);
                    }
                    // 设置残留冷却（失活的buff跳过）
                    if (!snapshot.diactivated && snapshot.remainingCooldown > 0) {
                        // timeToNow followed by spend re-schedules the buff relative to now. A
                        // snapshot cooldown of 3 makes the buff act 3 turns from the rewind rather
                        // than from its old schedule.
                        existing.timeToNow();
                        existing.spend(snapshot.remainingCooldown);
                    }
                } else {
                    // 新增buff
                    Buff newBuff = (Buff) Reflection.newInstance(snapCls);
                    // A new buff is attached before its saved data is restored, so attachTo runs
                    // on a fresh instance and the bundle then overwrites its fields.
                    if (newBuff != null) {
                        newBuff.attachTo(target);
                        if (snapshot.data != null) {
                            newBuff.restoreFromBundle(snapshot.data);
                        }
                        // 设置冷却（新attach的buff也恢复冷却状态）
                        if (!snapshot.diactivated && snapshot.remainingCooldown > 0) {
                            newBuff.timeToNow();
                            newBuff.spend(snapshot.remainingCooldown);
                        }
                    }
                }
            } catch (Throwable e) {
                // 反序列化失败静默跳过（防止坏存档爆炸）
            }
        }

        // --- 视觉效果 ---
        if (target.sprite != null) {
            target.sprite.showStatus(0x00ff00, Messages.get(this, "status_revert"));
            target.sprite.centerEmitter().burst(Speck.factory(2), 10);
            // Facing is applied last among the sprite changes, after the teleport has moved the
            // sprite.
            target.sprite.flipHorizontal = recordedFacing;
        }

        // --- 音效 ---
        Sample.INSTANCE.play("fpd/mp3/eiv/eiv_time_rewind.mp3", 1.0F, Random.Float(0.97F, 1.03F));
        com.obletra.shatteredpixeldungeon.scenes.GameScene.flash(0x6000FFFF);

        // --- 日志 ---
        if (target == Dungeon.hero) {
            GLog.w(Messages.get(this, "reverted_hero"));
        } else {
            // For a non-hero the log line appears only when its cell is in bounds and inside the
            // hero's field of view.
            if (Dungeon.level != null && Dungeon.level.heroFOV != null
                    && target.pos >= 0 && target.pos < Dungeon.level.heroFOV.length
                    && Dungeon.level.heroFOV[target.pos]) {
                GLog.i(Messages.get(this, "reverted_mob", target.name()));
            }
        }

        com.obletra.shatteredpixeldungeon.ui.BuffIndicator.refreshHero();

        // --- 标记完成的 ---
        hasReverted = true;
        isReverting = false;

        // 回溯完成后解除本 buff
        detach();
    }

    // ================= 工具方法 =================

    public TimeEntangle() {
        super();
        // Counts as neither positive nor negative; announced is set true at construction.
        type = buffType.NEUTRAL;
        announced = true;
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", dispTurns());
    }

    @Override
    public int icon() {
        // Fixed index consumed by the buff icon system; tintIcon replaces the drawn frame.
        return 7;
    }

    @Override
    public void tintIcon(Image icon) {
        // Swaps in a separate texture and shows frame 9 of its film. Small icons are scaled by
        // 7/16 and large ones are shown at full size.
        icon.texture("fpd/png/newbuffs.png");
        int index = 9;
        com.watabou.noosa.TextureFilm film = NewBuffsSpriteSheet.getFilm();
        Interpolation.applyFilm(index, film, icon);
        if (icon instanceof BuffIcon && !((BuffIcon)icon).isLarge()) {
            icon.scale.set(7f / 16f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        // Casting truncates toward zero, so 4.7 remaining turns shows as "4".
        return Integer.toString((int) visualcooldown());
    }

    @Override
    public boolean attachTo(Char target) {
        if (super.attachTo(target)) {
            // 绑定时记录初始状态
            if (!hasSnapshot) {
                // The snapshot is taken only after the base attach succeeds, so a rejected attach
                // records nothing.
                recordState(target);
            }
            return true;
        }
        return false;
    }

    @Override
    public void detach() {
        // 防止非回溯路径的detach跳过回溯
        if (!hasReverted && !isReverting && target != null) {
            revert();
            return;
        }
        super.detach();
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("has_snapshot", hasSnapshot);
        bundle.put("has_reverted", hasReverted);
        bundle.put("recorded_pos", recordedPos);
        bundle.put("recorded_facing", recordedFacing);
        bundle.put("recorded_hp", recordedHP);
        bundle.put("recorded_shield", recordedShield);
        bundle.put("has_hunger", hasHunger);
        // hunger_data is written only when hasHunger is set, which matches the conditional read in
        // restoreFromBundle.
        if (hasHunger && hungerData != null) {
            bundle.put("hunger_data", hungerData);
        }
        bundle.put("buff_snapshots", buffSnapshots);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        hasSnapshot = bundle.getBoolean("has_snapshot");
        // isReverting is not stored, so a loaded buff always starts outside a revert.
        hasReverted = bundle.getBoolean("has_reverted");
        recordedPos = bundle.getInt("recorded_pos");
        recordedFacing = bundle.getBoolean("recorded_facing");
        recordedHP = bundle.getInt("recorded_hp");
        recordedShield = bundle.getInt("recorded_shield");
        hasHunger = bundle.getBoolean("has_hunger");
        if (hasHunger) {
            hungerData = bundle.getBundle("hunger_data");
        }
        buffSnapshots.clear();
        // Elements of the saved collection that are not BuffSnapshot are dropped.
        for (Bundlable b : bundle.getCollection("buff_snapshots")) {
            if (b instanceof BuffSnapshot) {
                buffSnapshots.add((BuffSnapshot) b);
            }
        }
    }

    /**
     * 找到距离原位置最近的空格
     */
    public static int findNearestEmptyCell(Char ch, int originalPos) {
        // With no level the original cell is returned unchecked. An out-of-range cell falls back
        // to the character's current position.
        if (Dungeon.level == null) return originalPos;
        if (originalPos < 0 || originalPos >= Dungeon.level.length()) return ch.pos;

        // 已经是空格
        if (Actor.findChar(originalPos) == null && (Dungeon.level.passable[originalPos] || ch.flying)
                && !Dungeon.level.secret[originalPos]) {
            return originalPos;
        }

        // Clones the level's passable array so the flying adjustment below never changes the
        // level's own data.
        boolean[] passable = Dungeon.level.passable.clone();
        // For flyers, when the level has an avoid array, cells whose map value is 0 are also
        // treated as passable for the search.
        if (ch.flying && Dungeon.level.avoid != null) {
            for (int i = 0; i < passable.length; i++) {
                if (Dungeon.level.map[i] == 0) {
                    passable[i] = true;
                }
            }
        }
        PathFinder.buildDistanceMap(originalPos, passable);

        int best = -1;
        int bestDist = Integer.MAX_VALUE;

        for (int i = 0; i < Dungeon.level.length(); i++) {
            // A cell wins only with a distance strictly below the current best, which starts at
            // Integer.MAX_VALUE. Ties therefore go to the lowest index.
            if (PathFinder.distance[i] < bestDist && Actor.findChar(i) == null &&
                    !Dungeon.level.secret[i] && (passable[i] || (ch.flying && Dungeon.level.map[i] == 0))) {
                best = i;
                bestDist = PathFinder.distance[i];
            }
        }

        // If no free cell qualifies, the character stays where it is.
        return best == -1 ? ch.pos : best;
    }

    // ================== 钩子 ==================

    /** 目标死亡时触发回溯，阻止死亡 */
    @Override
    public boolean onCharDie(Char ch, Object src) {
        // Reverts only the bearer and only before any revert has run. It returns true in that case
        // and false otherwise.
        if (ch == target && !hasReverted) {
            revert();
            return true;
        }
        return false;
    }

    // ================== Buff快照类 ==================

    /** Buff快照，用于记录和恢复单个buff的状态 */
    public static class BuffSnapshot implements Bundlable {
        /** Buff的完整类名 */
        public String className;
        /** Buff存档Bundle */
        public Bundle data = new Bundle();
        /** 标记失活的buff（cooldown > 100000），恢复时不设置冷却 */
        public boolean diactivated;
        /** 剩余冷却时间（仅diactivated为false时有效） */
        public float remainingCooldown;

        public BuffSnapshot() {}

        /**
         * Stores the buff's full runtime class name, its serialized fields and its current
         * cooldown. A cooldown above 100000 marks the snapshot as deactivated, so revert will not
         * re-schedule it.
         */
        public BuffSnapshot(Buff buff) {
            // 快照时存完整类名（不经SaveAliases别名）
            this.className = buff.getClass().getName();
            buff.storeInBundle(data);
            this.remainingCooldown = buff.cooldown();
            this.diactivated = buff.cooldown() > 100000f;
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            SaveAliases.register();
            // Aliases are resolved only for non-empty names; a null or empty name is kept and
            // later makes resolveClass return null.
            String rawClassName = bundle.getString("class");
            // 存档反序列化时解析别名，确保能找到类
            if (rawClassName != null && !rawClassName.isEmpty()) {
                this.className = SaveAliases.resolveAlias(rawClassName);
            } else {
                this.className = rawClassName;
            }
            this.data = bundle.getBundle("data");
            this.remainingCooldown = bundle.getFloat("cooldown");
            this.diactivated = bundle.getBoolean("diactivated");
        }

        /**
         * 将存的className解析为Class对象（别名用forName，否则经Bundle解析）。
         */
        public Class<?> resolveClass() {
            if (className == null || className.isEmpty()) return null;
            SaveAliases.register();
            // 再次解析别名
            String fullName = SaveAliases.resolveAlias(className);
            // A name that maps to a different full name is loaded directly by that name. An
            // unchanged name is resolved through Bundle's own class lookup on a throwaway bundle.
            if (!fullName.equals(className)) {
                // 别名→完整类名，直接forName
                return Reflection.forName(fullName);
            }
            // 如果不是别名，经Bundle的类解析取得Class
            Bundle tempBundle = new Bundle();
            tempBundle.put("class", fullName);
            return tempBundle.getClass("class");
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            // The key names here must match the ones read in restoreFromBundle above.
            bundle.put("class", className);
            bundle.put("data", data);
            bundle.put("cooldown", remainingCooldown);
            bundle.put("diactivated", diactivated);
        }
    }

}
