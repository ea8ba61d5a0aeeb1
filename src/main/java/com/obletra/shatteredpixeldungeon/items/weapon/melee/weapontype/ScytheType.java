/*
 * Scythe weapon behaviour that runs a six-hit combo counted in attStep; on the second, fourth and
 * sixth hits it deals splash damage beyond the struck enemy. chop hits enemies standing next to
 * both attacker and target for 75% of effectValue. verticalChop hits characters along a line from
 * the attacker through the target for 85% and burns flammable terrain there. The sixth hit runs
 * both. Each strike collects the characters it damaged into a list that ScytheFx uses for the
 * animation, which plays with a sound only when WeaponTypeFx.visible allows.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import combat.EffectOnlyDamage;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ScytheFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

public class ScytheType implements WeaponType {

    // 复用集合，减少频繁 new
    private ArrayList<Char> targets = new ArrayList<>();

    /**
     * Position in the combo, from 0 to 5; it advances after every triggerEffect call that passes
     * the null and re-entry guards, whichever case ran.
     */
    private int attStep = 0;

    // 防递归标志：防止 triggerEffect 重入
    private boolean processing = false;

    /**
     * 横扫：攻击目标两侧攻击
     */
    private void chop(Char attacker, Char enemy, int effectValue, ArrayList<Char> targets){
        // Returns without damage when the attacker, the enemy or the level is missing.
        if (attacker == null || enemy == null || Dungeon.level == null) return;

        // this.targets is the field, not the parameter of the same name; the parameter is the
        // caller's result list, filled at the end.
        this.targets.clear();

        // middleArea gets the eight cells around the enemy and sideArea the eight around the
        // attacker.
        ArrayList<Integer> middleArea= new ArrayList<>();
        ArrayList<Integer> sideArea = new ArrayList<>();
        for (int i : PathFinder.NEIGHBOURS8){
            middleArea.add(enemy.pos + i);
            sideArea.add (attacker.pos + i);
        }

        // Keeping only cells next to both leaves the flanking cells: with the attacker directly
        // west of the enemy, these are the four cells above and below the pair.
        sideArea.retainAll(middleArea);

        // 遍历时对 pos 做合法性判断：确保在地图范围内再调用 findChar
        for (Integer p : sideArea){
            if (p == null) continue;
            int pos = p;
            // Offsets added near the map edge can fall outside the level array, so such cells are
            // skipped before findChar.
            if (pos < 0 || pos >= Dungeon.level.length()) continue;
            Char ch = Actor.findChar(pos);

            if (ch == null) continue; // 空格视为合法但无角色，跳过
            if (ch == enemy) continue; // 跳过主目标

            // 距离/可视判断：对 Hero 使用 canAttack，对 NPC/Monster 使用 adjacent
            boolean checkRange = false;
            // Heroes use their own attack-range check; any other attacker must be adjacent to the
            // side target.
            if (attacker instanceof Hero) checkRange = ((Hero) attacker).canAttack(ch);
            else checkRange = Dungeon.level.adjacent(attacker.pos, ch.pos);

            // A side target is hit only if it is enemy-aligned, has not charmed the attacker, is
            // in the hero's field of view and is in range.
            if (ch.alignment == Char.Alignment.ENEMY && !(attacker.isCharmedBy(ch))
                    && Dungeon.level.heroFOV[ch.pos] && checkRange) {
                this.targets.add(ch);
            }
        }

        // With nothing to hit, the caller's list stays unchanged and no damage source is built.
        if (this.targets.isEmpty()) return;

        CustomDamageSource customSource = new CustomDamageSource("SLASH_TYPE");

        for (Char ch : this.targets){
            // A character enters the caller's list at most once, so the sixth hit, which runs chop
            // and verticalChop into one list, never lists anyone twice; damage is 75% rounded, so
            // effectValue 10 deals 8.
            if (targets != null && !targets.contains(ch)) targets.add(ch);
            ch.damage(Math.round(effectValue*0.75f), customSource);
        }
    }

    /**
     * 竖劈：攻击前方三个目标
     */
    private void verticalChop(Char attacker, Char enemy, int effectValue, ArrayList<Char> targets){
        if (attacker == null || enemy == null || Dungeon.level == null) return;
        // The line starts at the attacker and passes through the enemy, stopping at solid terrain;
        // a path of one cell or fewer has nothing past the attacker, so the method returns.
        Ballistica shot = new Ballistica(attacker.pos, enemy.pos, Ballistica.STOP_SOLID);
        if (shot.path.isEmpty() || shot.path.size() <= 1) return;

        int range = Math.min(3, shot.path.size());

        ArrayList<Char> targets2 = new ArrayList<>();

        // Cells from index 1, the first past the attacker, up to range are scanned. The main enemy
        // is skipped, same-alignment characters are spared, and passive mobs are hit only on cells
        // the hero has mapped or visited.
        for (int cell : shot.subPath(1, range)){
            Char ch = Actor.findChar(cell);

            if (ch == null) {
                // 当没有角色时也检查烧毁逻辑
            } else if (ch == enemy) {
                // skip main target
                continue;
            } else if (ch.alignment == attacker.alignment) {
                // 同阵营角色不受伤害
            } else if (ch instanceof Mob && ((Mob) ch).state == ((Mob) ch).PASSIVE){
                if (Dungeon.level.mapped[cell] || Dungeon.level.visited[cell]){
                    targets2.add(ch);
                }
            } else {
                targets2.add(ch);
            }

            // Flammable terrain is destroyed and redrawn on every scanned cell whether or not a
            // character stands there, except the main enemy's cell, which the continue above
            // skips.
            if (Dungeon.level.flamable[cell]){
                Dungeon.level.destroy(cell);
                GameScene.updateMap(cell);
            }
        }
        CustomDamageSource customSource = new CustomDamageSource("CHOP_TYPE");
        // 85% of effectValue, rounded: effectValue 10 gives 8.5, which rounds to 9.
        int damage = Math.round(effectValue*0.85f);
        for (Char ch : targets2){
            if (targets != null && !targets.contains(ch)) targets.add(ch);
            ch.damage(damage, customSource);
        }
    }
    /**
     * Damage source for the splash hits, tagged with the damage-type string given by the caller
     * and a fixed physical element string.
     */
    public static class CustomDamageSource implements Elements, DamageType{
        private final String damageType;

        public CustomDamageSource(String damageType) {
            this.damageType = damageType;
        }

        @Override
        public String getDamageType() {
            return damageType;
        }

        @Override
        public String getElement() {
            return "PHYSICAL_ELEMENT";
        }
    }

    @Override
    public final float damageMag(int effectValue) {
        // The multiplier comes from EffectOnlyDamage.calcDamageMag with this type and the effect
        // value.
        return EffectOnlyDamage.calcDamageMag(this, effectValue);
    }

    @Override
    public void triggerEffect(Char attacker, Char enemy, int effectValue) {
        // 基本空值保护
        if (attacker == null || enemy == null) return;

        // 防递归：若已经在处理中，直接返回，避免重入
        if (processing) return;
        // The flag is set before any damage, so a nested triggerEffect call during the strike
        // returns at once; the finally block clears it even if a step throws.
        processing = true;
        try {
            ArrayList<Char> targets;
            // attStep values 0, 2 and 4 match no case, so those hits add nothing except advancing
            // the counter.
            switch (attStep){
                case 1:
                    targets = new ArrayList<>();
                    // Only the sound and the animation depend on visibility; the damage runs
                    // either way.
                    boolean allowedSlash = WeaponTypeFx.visible(attacker, enemy); // 仅在可视时播放动画/音效
                    if (allowedSlash) Sample.INSTANCE.play("sounds/hit_slash.mp3", 1.1f, 1f);
                    chop(attacker, enemy, effectValue, targets);
                    if (allowedSlash){
                        // The fx is built after chop so it receives the filled target list.
                        ScytheFx fx = new ScytheFx(attacker, enemy, ScytheFx.Mode.SWEEP, targets);
                        fx.start();
                    }
                    break;

                case 3:
                    targets = new ArrayList<>();
                    boolean allowedChop = WeaponTypeFx.visible(attacker, enemy);
                    if (allowedChop) Sample.INSTANCE.play("sounds/hit_strong.mp3", 1.15f, 0.95f);
                    verticalChop(attacker, enemy, effectValue, targets);
                    if (allowedChop){
                        ScytheFx fx = new ScytheFx(attacker, enemy, ScytheFx.Mode.CHOP, targets);
                        fx.start();
                    }
                    break;
                case 5:
                    targets = new ArrayList<>();
                    boolean allowed = WeaponTypeFx.visible(attacker, enemy);
                    if (allowed) Sample.INSTANCE.play("sounds/hit_strong.mp3", 1.2f, 0.9f);
                    chop(attacker, enemy, effectValue, targets);
                    // 如果主目标存活，执行竖劈
                    if (enemy.isAlive()){
                        // The vertical chop follows only if the main enemy survived the sweep; its
                        // hits join the same list, which then drives the CROSS animation.
                        verticalChop(attacker, enemy, effectValue, targets);
                    }
                    if (allowed){
                        ScytheFx fx = new ScytheFx(attacker, enemy, ScytheFx.Mode.CROSS, targets);
                        fx.start();
                    }
                    break;
            }
            // Wraps 5 back to 0, so the combo repeats every six hits.
            attStep = (attStep + 1) % 6;
        } finally {
            processing = false;
        }
    }
}
