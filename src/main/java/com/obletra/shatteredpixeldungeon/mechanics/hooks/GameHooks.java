/*
 * A static facade for gameplay hooks. Most trigger and query methods forward unchanged to
 * CombatHooks, WorldAndElementalHooks, MovementAndFieldHooks, FirearmHooks, VectorInversionBlob or
 * MirrorCoatingBuff. The class also owns shared state: the Eiffel tower rectangles behind a
 * movement rule registered at class init, the last moved direction, a one-shot flag for
 * intercepted hero damage, and two cached HookSnapshot objects. Snapshots collect every GameHook
 * reachable from the hero's belongings, buffs and the current level. They are keyed by hero,
 * level, actor time and a mutation epoch, and invalidateListenerCache bumps that epoch.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.VectorInversionBlob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.MirrorCoatingBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.rules.MovementRule;
import com.obletra.shatteredpixeldungeon.mechanics.rules.MovementRules;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Central API for gameplay hooks and compatibility helpers.
 *
 * Keep gameplay call sites like {@code GameHooks.triggerXxx(...)}.
 * Implementation details live in the *Hooks domain classes.
 */
public class GameHooks {

    /**
     * Incremented only by invalidateListenerCache. snapshot and spriteFrameSnapshot read it before
     * building and store the result only if it is still unchanged afterwards, so a snapshot built
     * across an invalidation is returned once but never cached.
     */
    private static final AtomicLong mutationEpoch = new AtomicLong(0);
    /**
     * Incremented once for each snapshot that snapshot() has to rebuild successfully; cache hits
     * and failed rebuilds do not count.
     */
    private static final AtomicLong logicCacheMisses = new AtomicLong(0);
    /**
     * Volatile so that a reference published by one thread is seen whole by another;
     * invalidateListenerCache sets it to null.
     */
    private static volatile HookSnapshot logicCache = null;
    /**
     * Per-frame snapshot reused by spriteFrameSnapshot for at most 30 fast-matching calls before
     * it is rebuilt from the logic snapshot.
     */
    private static volatile HookSnapshot spriteCache = null;
    /**
     * Also serves as the lock object: every tower method here synchronizes on this list before
     * reading or changing it.
     */
    public static ArrayList<EiffelTowerRect> activeEiffelTowers = new ArrayList<>();
    /**
     * One constant instance, so class init and each addEiffelTower call pass the very same rule
     * object to MovementRules.register.
     */
    private static final MovementRule EIFFEL_MOVEMENT_RULE = GameHooks::isEiffelTowerRestricted;

    static {
        // Register the Eiffel Tower movement rule at class init.
        ensureMovementRuleRegistered();
    }

    // 最近一次移动的方向
    public static int lastMovedDx = 0;
    /**
     * Starts as (0, 1), the same pair that resetLastMovedDir restores; both fields are public and
     * are written by callers outside this class.
     */
    public static int lastMovedDy = 1;

    /**
     * One-shot flag: markHeroDamageIntercepted sets it, and clearHeroDamageIntercepted or
     * consumeInterceptedHit reset it.
     */
    private static boolean lastHeroDamageIntercepted = false;

    public static Char getCurrentAttacker() {
        // The current attacker is kept by WorldAndElementalHooks; the getter and setter here just
        // reach it.
        return WorldAndElementalHooks.getCurrentAttacker();
    }

    public static void setCurrentAttacker(Char ch) {
        WorldAndElementalHooks.setCurrentAttacker(ch);
    }

    public static int triggerWeaponHit(Weapon weapon, Char attacker, Char defender, int baseDmg) {
        // Returns the hit damage as adjusted by CombatHooks; callers should use the returned value
        // instead of baseDmg.
        return CombatHooks.triggerWeaponHit(weapon, attacker, defender, baseDmg);
    }

    public static void triggerWandHit(Wand wand, Char attacker, Char defender, int baseDmg) {
        CombatHooks.triggerWandHit(wand, attacker, defender, baseDmg);
    }

    public static void triggerMissileHit(MissileWeapon missile, Char attacker, Char defender) {
        CombatHooks.triggerMissileHit(missile, attacker, defender);
    }

    public static void triggerKnockbackCollision(Char ch, Object collisionSource) {
        CombatHooks.triggerKnockbackCollision(ch, collisionSource);
    }

    public static int triggerDamageDealt(Hero hero, Char target, int damage) {
        // Damage the hero deals and damage the hero takes go through separate CombatHooks entries,
        // and each returns the adjusted amount.
        return CombatHooks.triggerDamageDealt(hero, target, damage);
    }

    public static int triggerDamageTaken(Hero hero, Object src, int damage) {
        return CombatHooks.triggerDamageTaken(hero, src, damage);
    }

    public static void triggerItemThrowLanded(Hero hero, Item item, int cell, boolean broke) {
        WorldAndElementalHooks.triggerItemThrowLanded(hero, item, cell, broke);
    }

    public static int triggerFinalDamage(Char target, Object src, int damage) {
        // Unlike the hero-only hooks above, this one takes any Char target and the raw source
        // object.
        return CombatHooks.triggerFinalDamage(target, src, damage);
    }

    public static int triggerBleedFallDamage(Hero hero, int dmg) {
        return CombatHooks.triggerBleedFallDamage(hero, dmg);
    }

    public static boolean triggerPreserveTallGrass(Char target, int cell) {
        return MovementAndFieldHooks.triggerPreserveTallGrass(target, cell);
    }

    public static void triggerHeroKill(Hero hero, Char target) {
        CombatHooks.triggerHeroKill(hero, target);
    }

    public static void triggerEnemyKilled(Char victim, Object src) {
        CombatHooks.triggerEnemyKilled(victim, src);
    }

    public static int triggerHealing(Char target, int amount) {
        return WorldAndElementalHooks.triggerHealing(target, amount);
    }

    public static boolean triggerCharDie(Char ch, Object cause) {
        // The boolean comes straight from CombatHooks.triggerCharDie; this class adds no logic of
        // its own.
        return CombatHooks.triggerCharDie(ch, cause);
    }

    public static int triggerViewDistance(Hero hero, int baseViewDistance) {
        // This method and triggerBaseViewDistance call the same evaluator and differ only in the
        // trailing flag, true here and false there.
        return MovementAndFieldHooks.evalViewDistance(hero, baseViewDistance, true);
    }

    public static int triggerBaseViewDistance(Hero hero, int baseViewDistance) {
        return MovementAndFieldHooks.evalViewDistance(hero, baseViewDistance, false);
    }


    public static float triggerGrassLootChance(Char ch, GrassLoot lootType, float baseChance) {
        // lootType selects between the GrassLoot kinds defined further down; the base chance is
        // returned as modified.
        return MovementAndFieldHooks.triggerGrassLootChance(ch, lootType, baseChance);
    }

    public static void triggerDewCollected(Hero hero) {
        WorldAndElementalHooks.triggerDewCollected(hero);
    }

    public static void triggerHeroCrit(Hero hero, Char target) {
        CombatHooks.triggerHeroCrit(hero, target);
    }

    public static void triggerHeroDodge(Hero hero, Char attacker) {
        CombatHooks.triggerHeroDodge(hero, attacker);
    }

    public static void triggerHeroDealtDamage(Hero hero, Char target, int damage) {
        CombatHooks.triggerHeroDealtDamage(hero, target, damage);
    }

    // ==================== 友方召唤物钩子 ====================

    public static int triggerAllyAttack(Char ally, Char target, int dmg) {
        // Ally attack damage is adjusted and returned here, while triggerAllyDealtDamage only
        // reports the amount afterwards.
        return CombatHooks.triggerAllyAttack(ally, target, dmg);
    }

    public static void triggerAllyDealtDamage(Char ally, Char target, int dmg) {
        CombatHooks.triggerAllyDealtDamage(ally, target, dmg);
    }

    public static int triggerHeroDefend(Hero hero, Char attacker, int damage) {
        return CombatHooks.triggerHeroDefend(hero, attacker, damage);
    }

    public static void triggerHeroHPLost(Hero hero, Object dmg, int duration) {
        CombatHooks.triggerHeroHPLost(hero, dmg, duration);
    }

    public static void triggerHeroRemovedHP(Hero hero, Char source, int removedHP) {
        CombatHooks.triggerHeroRemovedHP(hero, source, removedHP);
    }

    public static void triggerExtraHPLost(Char target, int amount) {
        CombatHooks.triggerExtraHPLost(target, amount);
    }

    public static void triggerExtraHPAdded(Char target, int amount) {
        CombatHooks.triggerExtraHPAdded(target, amount);
    }

    public static int triggerShieldingValue(Char ch, int added) {
        return CombatHooks.triggerShieldingValue(ch, added);
    }

    public static int triggerShieldAbsorption(Char ch,  Object source, int damage) {
        return CombatHooks.triggerShieldAbsorption(ch,source, damage);
    }

    public static int triggerMinHP(Char target) {
        return CombatHooks.triggerMinHP(target);
    }

    public static int getExtraHP(Char target) {
        // getExtraHP is a plain query forwarded to CombatHooks, alongside the hooks that add or
        // remove extra HP.
        return CombatHooks.getExtraHP(target);
    }

    public static int triggerModifyHPDamage(Char target, Object cause, int damage) {
        return CombatHooks.triggerModifyHPDamage(target, cause, damage);
    }

    public static boolean isDisplacementImmune(Char ch, Object source) {
        return CombatHooks.isDisplacementImmune(ch, source);
    }

    public static void onDisplacementInField(Char ch, Object source) {
        MovementAndFieldHooks.onDisplacementInField(ch, source);
    }

    public static boolean triggerPreventKnockback(Char ch, Object source) {
        return CombatHooks.triggerPreventKnockback(ch, source);
    }

    public static boolean isInterceptHitGuaranteed(Char protectedTarget, Char attacker) {
        return CombatHooks.isInterceptHitGuaranteed(protectedTarget, attacker);
    }

    public static boolean tryInterceptEnemyRangedPhysical(Char attacker, Hero hero, float targetX, float targetY) {
        return CombatHooks.tryInterceptEnemyRangedPhysical(attacker, hero, targetX, targetY);
    }

    public static boolean isHeroDamageIntercepted() {
        // Only reads the flag; the flag stays set until it is cleared or consumed.
        return lastHeroDamageIntercepted;
    }

    public static void markHeroDamageIntercepted() {
        lastHeroDamageIntercepted = true;
    }

    public static void clearHeroDamageIntercepted() {
        lastHeroDamageIntercepted = false;
    }

    public static PointF tryBeginBeamIntercept(Char target, int fromCell, PointF start, PointF freeEnd) {
        // Beam and projectile interception live in VectorInversionBlob; these wrappers only keep
        // callers on the GameHooks API.
        return VectorInversionBlob.tryBeginBeamIntercept(target, fromCell, start, freeEnd);
    }

    public static boolean tryBeginProjectileVisualIntercept(Char shooter, int targetCell, boolean miss) {
        return VectorInversionBlob.tryBeginVisualIntercept(shooter, targetCell, miss);
    }

    public static void onProjectileGateReached(Char target, float x, float y) {
        VectorInversionBlob.onVisualGateReached(target, x, y);
    }

    public static boolean shouldPreventInvisDispelOnWandCast(Char target, Wand wand) {
        return WorldAndElementalHooks.shouldPreventInvisDispelOnWandCast(target, wand);
    }

    public static boolean consumeRecentBeamVisualIntercept(Char target) {
        return VectorInversionBlob.consumeRecentBeamVisualIntercept(target);
    }

    public static void runProtectedInterceptCallback(Char protectedTarget, Callback callback) {
        VectorInversionBlob.runInterceptedMagicCallback(protectedTarget, callback);
    }

    public static PointF clipEnemyBeamEndpoint(int fromCell, int toCell, PointF start, PointF end) {
        // Endpoint clipping for enemy beams is delegated to MirrorCoatingBuff, while the per-cell
        // stop test below goes to MovementAndFieldHooks.
        return MirrorCoatingBuff.clipBeamEndpoint(fromCell, toCell, start, end);
    }

    public static boolean stopsEnemyBeamAt(int cell) {
        return MovementAndFieldHooks.stopsEnemyBeamAt(cell);
    }

    public static boolean consumeInterceptedHit(Char ch) {
        // True only when ch is the hero and the flag is set. The flag is cleared on every call, so
        // mark, then consume(mob) gives false and also wipes the flag, and a following
        // consume(hero) also gives false.
        boolean intercepted = ch == Dungeon.hero && lastHeroDamageIntercepted;
        lastHeroDamageIntercepted = false;
        return intercepted;
    }

    public static boolean triggerStep(Hero hero) {
        return MovementAndFieldHooks.triggerStep(hero);
    }

    public static boolean triggerCloverCheck() {
        return WorldAndElementalHooks.triggerCloverCheck();
    }

    public static void triggerHeroAct(Hero hero) {
        WorldAndElementalHooks.triggerHeroAct(hero);
    }

    public static boolean triggerTileInteract(Hero hero, int cell) {
        return WorldAndElementalHooks.triggerTileInteract(hero, cell);
    }

    public static void triggerWandCast(Hero hero, Wand wand) {
        WorldAndElementalHooks.triggerWandCast(hero, wand);
    }

    public static int  triggerWandChargesPerCast(Hero hero, Wand wand, int baseCharges) {
        // Returns the charge count a cast actually uses, as adjusted from baseCharges.
        return WorldAndElementalHooks.triggerWandChargesPerCast(hero, wand, baseCharges);
    }

    public static boolean triggerWandEcho(Hero hero, Wand wand, Ballistica ballistica) {
        // Echo has a pre-step that returns a boolean and a separate after-step, and both go to
        // WorldAndElementalHooks.
        return WorldAndElementalHooks.triggerWandEcho(hero, wand, ballistica);
    }

    public static void triggerAfterWandEcho(Hero hero, Wand wand, Ballistica ballistica) {
        WorldAndElementalHooks.triggerAfterWandEcho(hero, wand, ballistica);
    }

    public static boolean triggerTrapTrigger(Hero hero, Trap trap, int pos) {
        return MovementAndFieldHooks.triggerTrapTrigger(hero, trap, pos);
    }

    public static float triggerResistModifier(Hero hero, Class<?> resistClass, float baseMultiplier) {
        return WorldAndElementalHooks.triggerResistModifier(hero, resistClass, baseMultiplier);
    }

    public static void triggerDanmakuHit(SpellCard spellCard, Hero hero, Char target, int damage, boolean didKill) {
        CombatHooks.triggerDanmakuHit(spellCard, hero, target, damage, didKill);
    }

    public static void triggerCharMove(Char target, int oldPos, int newPos) {
        MovementAndFieldHooks.triggerCharMove(target, oldPos, newPos);
    }

    public static boolean triggerBuffAffect(Char target, Buff buff) {
        return WorldAndElementalHooks.triggerBuffAffect(target, buff);
    }

    public static boolean triggerBuffAdd(Char target, Buff buff) {
        return WorldAndElementalHooks.triggerBuffAdd(target, buff);
    }

    public static float triggerBuffDuration(Char target, Class<? extends Buff> buffClass, float duration) {
        return WorldAndElementalHooks.triggerBuffDuration(target, buffClass, duration);
    }

    public static float triggerElementIntensityConversion(Hero hero, String type, Object source, float baseIntensity) {
        return WorldAndElementalHooks.triggerElementIntensityConversion(hero, type, source, baseIntensity);
    }

    public static float triggerElementLayerConversion(Hero hero, String type, Object source, float baseLayer) {
        return WorldAndElementalHooks.triggerElementLayerConversion(hero, type, source, baseLayer);
    }

    public static int triggerSpellDamage(Hero hero, Wand wand, Char target, int damage) {
        return WorldAndElementalHooks.triggerSpellDamage(hero, wand, target, damage);
    }

    public static float triggerWandZapTime(Hero hero, Wand wand, float baseTime) {
        return WorldAndElementalHooks.triggerWandZapTime(hero, wand, baseTime);
    }

    // ==================== 武器冷却时间钩子 ====================

    public static float triggerWeaponChargeTime(Hero hero, Weapon weapon, float baseChargeTime) {
        // Weapon cooldown scaling is handled by CombatHooks, not by FirearmHooks like the firearm
        // timing hooks below.
        return CombatHooks.triggerWeaponChargeTime(hero, weapon, baseChargeTime);
    }

    public static int triggerInnerArmorDR(Hero hero, Char attacker) {
        return WorldAndElementalHooks.triggerInnerArmorDR(hero, attacker);
    }

    public static void triggerInnerArmorTakeDamage(Hero hero, Char attacker, int damage) {
        WorldAndElementalHooks.triggerInnerArmorTakeDamage(hero, attacker, damage);
    }

    public static int triggerFirearmSTRReq(Hero hero, Firearm firearm, int baseSTR) {
        // Every triggerFirearm* method passes a base value to FirearmHooks and returns its
        // adjusted value or style unchanged.
        return FirearmHooks.triggerFirearmSTRReq(hero, firearm, baseSTR);
    }

    public static float triggerFirearmFiringSpeed(Hero hero, Firearm firearm, float baseTime) {
        return FirearmHooks.triggerFirearmFiringSpeed(hero, firearm, baseTime);
    }

    public static float triggerFirearmReloadSpeed(Hero hero, Firearm firearm, float baseTime) {
        return FirearmHooks.triggerFirearmReloadSpeed(hero, firearm, baseTime);
    }

    public static ReloadStyle triggerFirearmReloadStyle(Hero hero, Firearm firearm, ReloadStyle currentStyle) {
        return FirearmHooks.triggerFirearmReloadStyle(hero, firearm, currentStyle);
    }

    public static float triggerFirearmRecoilAngle(Hero hero, Firearm firearm, float baseAngle) {
        return FirearmHooks.triggerFirearmRecoilAngle(hero, firearm, baseAngle);
    }

    public static float triggerFirearmMaxSpreadAngle(Hero hero, Firearm firearm, float baseAngle) {
        return FirearmHooks.triggerFirearmMaxSpreadAngle(hero, firearm, baseAngle);
    }

    public static float triggerFirearmSpreadAngle(Hero hero, Firearm firearm, float baseAngle) {
        return FirearmHooks.triggerFirearmSpreadAngle(hero, firearm, baseAngle);
    }

    public static int triggerFirearmMaxAmmo(Hero hero, Firearm firearm, int baseMaxAmmo) {
        return FirearmHooks.triggerFirearmMaxAmmo(hero, firearm, baseMaxAmmo);
    }

    public static float triggerFirearmDecaySpeed(Hero hero, Firearm firearm, float baseDecaySpeed) {
        return FirearmHooks.triggerFirearmDecaySpeed(hero, firearm, baseDecaySpeed);
    }

    public static int triggerFirearmNoiseRange(Hero hero, Firearm firearm, int baseRange) {
        return FirearmHooks.triggerFirearmNoiseRange(hero, firearm, baseRange);
    }

    public static FirearmIndicatorState triggerFirearmIndicator(Hero hero, Firearm firearm) {
        // Returns a FirearmIndicatorState; its defaults are shown in that class further down.
        return FirearmHooks.triggerFirearmIndicator(hero, firearm);
    }

    public static GunFireStyle triggerFirearmFireStyle(Hero hero, Firearm firearm, GunFireStyle currentStyle) {
        return FirearmHooks.triggerFirearmFireStyle(hero, firearm, currentStyle);
    }

    public static int triggerFirearmMeleeDamage(Hero hero, Firearm firearm, int baseDamage) {
        return FirearmHooks.triggerFirearmMeleeDamage(hero, firearm, baseDamage);
    }

    public static float triggerFirearmMovePenalty(Hero hero, Firearm firearm, float basePenalty) {
        return FirearmHooks.triggerFirearmMovePenalty(hero, firearm, basePenalty);
    }

    public static String triggerFirearmSound(Hero hero, Firearm firearm, String baseSound) {
        return FirearmHooks.triggerFirearmSound(hero, firearm, baseSound);
    }

    public static void triggerFirearmReloaded(Hero hero, Firearm firearm) {
        FirearmHooks.triggerFirearmReloaded(hero, firearm);
    }

    public static boolean triggerFirearmReload(Hero hero, Firearm firearm) {
        return FirearmHooks.triggerFirearmReload(hero, firearm);
    }

    public static void triggerFirearmMuzzleFlash(Hero hero, Firearm firearm) {
        FirearmHooks.triggerFirearmMuzzleFlash(hero, firearm);
    }

    public static AimingColors triggerAimingColors(Hero hero, Firearm firearm, AimingColors base) {
        return FirearmHooks.triggerAimingColors(hero, firearm, base);
    }

    public static int triggerFirearmDR(Hero hero, int baseDR) {
        return FirearmHooks.triggerFirearmDR(hero, baseDR);
    }

    public static int triggerFirearmBulletImage(Hero hero, Firearm firearm, int baseImage) {
        return FirearmHooks.triggerFirearmBulletImage(hero, firearm, baseImage);
    }

    public static int triggerFirearmBulletTrail(Hero hero, Firearm firearm, int baseTrail) {
        return FirearmHooks.triggerFirearmBulletTrail(hero, firearm, baseTrail);
    }

    public static int triggerFirearmBulletDamage(Hero hero, Firearm firearm, int baseDamage) {
        return FirearmHooks.triggerFirearmBulletDamage(hero, firearm, baseDamage);
    }

    public static boolean triggerBulletHitCell(Hero hero, Bullet bullet, int cell, Char target, Callback callback) {
        // The callback is handed to FirearmHooks along with the hit cell and target; the boolean
        // comes back from there.
        return FirearmHooks.triggerBulletHitCell(hero, bullet, cell, target, callback);
    }


    // ==================== Eiffel Tower Helpers ====================
    public static class EiffelTowerRect {
        /**
         * Inclusive bounds in grid columns and rows, fixed at construction; they are not clamped
         * to the map and may be negative.
         */
        public int minX, maxX, minY, maxY;
        public int centerCell;
        public int duration;

        /**
         * Converts the centre cell to x = cell % width and y = cell / width, then uses half of
         * radius, but at least 1. Example: width 32, centerCell 100 gives (4, 3), and radius 5
         * gives half-size 2, so x spans 2..6 and y spans 1..5. Radius 0 or 1 still gives a 3x3
         * box. With no level loaded, all bounds stay 0.
         */
        public EiffelTowerRect(int centerCell, int duration, int radius) {
            this.centerCell = centerCell;
            this.duration = duration;

            Level level = Dungeon.level;
            if (level != null) {
                int width = level.width();
                int cx = centerCell % width;
                int cy = centerCell / width;

                int rectRadius = Math.max(1, radius / 2);

                this.minX = cx - rectRadius;
                this.maxX = cx + rectRadius;
                this.minY = cy - rectRadius;
                this.maxY = cy + rectRadius;
            }
        }

        /**
         * Decodes the cell with the width of the level loaded now, not the width used at
         * construction, and reports false when no level is loaded.
         */
        public boolean contains(int cell) {
            Level level = Dungeon.level;
            if (level == null) return false;
            int width = level.width();
            int cx = cell % width;
            int cy = cell / width;
            return cx >= minX && cx <= maxX && cy >= minY && cy <= maxY;
        }
    }

    public static void ensureMovementRuleRegistered() {
        // Called from the static initializer and again from addEiffelTower, each time with the
        // same rule instance.
        MovementRules.register(EIFFEL_MOVEMENT_RULE);
    }

    public static boolean isEiffelTowerRestricted(int fromCell, int toCell) {
        // Returns true, meaning the move is blocked, only for a move that changes both row and
        // column while either end lies inside some tower. Example with width 32: 100 to 133 is
        // (4,3) to (5,4), so it is blocked if a tower covers either cell, while 100 to 101 shares
        // a row and is never blocked.
        synchronized (activeEiffelTowers) {
            if (activeEiffelTowers.isEmpty()) return false;

            Level level = Dungeon.level;
            if (level == null) return false;

            int width = level.width();
            // 如果在同一行或同一列，视为直线移动/攻击，无视限制
            boolean isOrthogonal = (fromCell % width == toCell % width) || (fromCell / width == toCell / width);
            // Same row or same column counts as straight, whatever the distance, so long straight
            // jumps are never restricted either.
            if (isOrthogonal) return false;

            // 检查起点或终点是否位于任何巴黎铁塔内
            for (EiffelTowerRect tower : activeEiffelTowers) {
                if (tower.contains(fromCell) || tower.contains(toCell)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查一个格子是否在任意一个活跃的巴黎铁塔范围内
     */
    public static boolean isInEiffelTower(int cell) {
        // Same rectangle test as the movement rule, applied to one cell with no direction check.
        synchronized (activeEiffelTowers) {
            if (activeEiffelTowers.isEmpty()) return false;

            for (EiffelTowerRect tower : activeEiffelTowers) {
                if (tower.contains(cell)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 增加一个巴黎铁塔
     */
    public static void addEiffelTower(int centerCell, int duration, int radius) {
        // Registers the rule again before adding, so towers take effect even if the rule was
        // removed elsewhere. The nested synchronized call into removeEiffelTower is allowed
        // because Java monitors are re-entrant.
        ensureMovementRuleRegistered();
        synchronized (activeEiffelTowers) {
            // 同位置覆盖
            removeEiffelTower(centerCell);
            // Removing the old tower first means towers added through this method never share a
            // centre; a new tower at the same centre replaces the old one.
            activeEiffelTowers.add(new EiffelTowerRect(centerCell, duration, radius));
        }
    }

    /**
     * 移除指定中心的巴黎铁塔
     */
    public static void removeEiffelTower(int centerCell) {
        synchronized (activeEiffelTowers) {
            // Removes only the first tower with this centre, and the break stops the loop before
            // the index shift from remove can skip an element. An unknown centre is a no-op.
            for (int i = 0; i < activeEiffelTowers.size(); i++) {
                if (activeEiffelTowers.get(i).centerCell == centerCell) {
                    activeEiffelTowers.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * 更新指定中心巴黎铁塔的持续时间
     */
    public static void updateEiffelTowerDuration(int centerCell, int newDuration) {
        synchronized (activeEiffelTowers) {
            // Only the stored duration changes; this class never counts it down or removes a tower
            // when it expires.
            for (EiffelTowerRect tower : activeEiffelTowers) {
                if (tower.centerCell == centerCell) {
                    tower.duration = newDuration;
                    break;
                }
            }
        }
    }

    /**
     * 触发英雄即时移动钩子
     */
    public static void triggerHeroMoved(Hero hero) {
        // Hero movement and phasing queries are answered by MovementAndFieldHooks.
        MovementAndFieldHooks.triggerHeroMoved(hero);
    }

    public static boolean canHeroPhaseThrough(Hero hero, int cell) {
        return MovementAndFieldHooks.canHeroPhaseThrough(hero, cell);
    }

    public static boolean isPhasableCrystalCell(Hero hero, int cell) {
        // Calls the same method as canHeroPhaseThrough, so the two always return the same answer.
        return MovementAndFieldHooks.canHeroPhaseThrough(hero, cell);
    }

    public static float onHeroPhaseStep(Hero hero, int cell, float baseTime) {
        return MovementAndFieldHooks.onHeroPhaseStep(hero, cell, baseTime);
    }

    /**
     * 巴黎铁塔单步移动钩子
     * 当单位在巴黎铁塔内部进行横纵移动时触发
     */
    public static void onEiffelStep(Char ch, int from, int to) {
        // Null character, no level and an invisible character (invisible > 0) all exit before any
        // grid math.
        if (ch == null || Dungeon.level == null) return;
        if (ch.invisible > 0) return;

        int width = Dungeon.level.width();
        // Example with width 32: 100 to 101 gives dx 1 and dy 0 and passes, while 100 to 133 gives
        // dx 1 and dy 1, sums to 2, and is ignored.
        int dx = Math.abs((from % width) - (to % width));
        int dy = Math.abs((from / width) - (to / width));

        // 仅处理横纵移动 (曼哈顿距离为 1)
        if (dx + dy != 1) return;

        // 视野检查：如果起点和终点都对英雄不可见，不触发效果
        if (from < 0 || to < 0 || from >= Dungeon.level.length() || to >= Dungeon.level.length()) return;
        // The bounds check just above keeps these heroFOV reads in range. The effect fires if
        // either end is visible, and is skipped only when both ends are hidden.
        if (!Dungeon.level.heroFOV[from] && !Dungeon.level.heroFOV[to]) return;

        boolean inTower = false;
        synchronized (activeEiffelTowers) {
            // Both ends must lie in the same tower; a step from one tower into another adjacent
            // tower does not fire GameScene.eiffelStep.
            for (EiffelTowerRect tower : activeEiffelTowers) {
                if (tower.contains(from) && tower.contains(to)) {
                    inTower = true;
                    break;
                }
            }
        }

        if (inTower) {
            GameScene.eiffelStep(from, to);
        }
    }

    /**
     * 英雄视野计算完成后的后处理
     */
    public static void postProcessHeroFOV(boolean[] fov, boolean[] mapped, int width, int height) {
        // FOV post-processing runs after the hero's field of view is computed and works on the
        // passed arrays and map size.
        MovementAndFieldHooks.postProcessHeroFOV(fov, mapped, width, height);
    }

    public static float triggerActionTimeScale(Char target, float baseTime) {
        return MovementAndFieldHooks.triggerActionTimeScale(target, baseTime);
    }

    public static void processBlobReactions(Blob blob) {
        WorldAndElementalHooks.processBlobReactions(blob);
    }

    public static void triggerSpriteResetColor(Char ch, CharSprite sprite) {
        WorldAndElementalHooks.triggerSpriteResetColor(ch, sprite);
    }

    public static void triggerSpriteUpdate(HeroSprite sprite) {
        WorldAndElementalHooks.triggerSpriteUpdate(sprite);
    }

    public static MoveOverride tryOverrideMobMove(Mob mob, int step, boolean convertAttack) {
        // Returns a MoveOverride, defined below, chosen by MovementAndFieldHooks for this mob
        // step.
        return MovementAndFieldHooks.tryOverrideMobMove(mob, step, convertAttack);
    }

    public static void resetLastMovedDir() {
        // (0, 1) matches the initial field values.
        lastMovedDx = 0;
        lastMovedDy = 1;
    }

    public static boolean canNaturalRegen(Hero hero) {
        return WorldAndElementalHooks.canNaturalRegen(hero);
    }

    /**
     * 判断来源是否属于英雄：英雄本身、英雄的物品或法杖内的魔杖、投掷武器、符卡、
     * 作用于英雄的 Buff，或 trinket_u 包中的类。
     */

    public static boolean isHeroSource(Object src) {
        // The checks run in this order: the hero itself; any MissileWeapon or SpellCard, whoever
        // owns it; an item in the hero's belongings; a wand set in a MagesStaff the hero carries;
        // a Buff whose target is the hero; a Class whose name contains "trinket_u". Anything else
        // is false.
        if (src == Dungeon.hero) return true;
        if (src instanceof Item) {
            Item item = (Item) src;
            if (item instanceof MissileWeapon || item instanceof SpellCard) return true;
            if (Dungeon.hero != null && Dungeon.hero.belongings != null) {
                if (Dungeon.hero.belongings.contains(item)) return true;
                if (item instanceof Wand) {
                    for (Item i : Dungeon.hero.belongings) {
                        if (i instanceof MagesStaff && ((MagesStaff) i).wand() == item) return true;
                    }
                }
            }
        }
        if (src instanceof Buff) return ((Buff) src).target == Dungeon.hero;
        if (src instanceof Class) return ((Class<?>) src).getName().contains("trinket_u");
        return false;
    }
    
    /**
     * 判断点 (cellX, cellY) 是否在以 (centerX, centerY) 为中心、方向为 (dirX, dirY)、
     * 与方向夹角不超过约 10 度的扇形内
     */
    public static boolean isInSector(int centerX, int centerY, int cellX, int cellY, int dirX, int dirY) {
        // The centre cell and a zero direction both count as inside. Otherwise the cell must lie
        // in front, with positive dot, and within about 10 degrees. Example with dir (1,0): (5,0)
        // has cos 1 and is inside; (5,1) has 5/5.099 ≈ 0.9806, about 11.3 degrees, and is outside;
        // (10,1) has ≈ 0.995 and is inside.
        if (cellX == centerX && cellY == centerY) return true; // 中心点
        if (dirX == 0 && dirY == 0) return true; // 无方向默认全包含
        
        int dx = cellX - centerX;
        int dy = cellY - centerY;
        
        double dot = dx * dirX + dy * dirY;
        // Cells behind the centre or square to the direction are rejected here, which also keeps
        // cosAngle from being computed for them.
        if (dot <= 0) return false; // 不在前方或垂直方向
        
        double distance = Math.sqrt(dx * dx + dy * dy);
        double dirLength = Math.sqrt(dirX * dirX + dirY * dirY);
        double cosAngle = dot / (distance * dirLength);
        
        // cos(10°) ≈ 0.9848
        return cosAngle >= 0.9848; 
    }
    
    // ==================== 击杀来源识别 ====================

    public enum KillSource {
        /**
         * Returned by killSourceOf; OTHER covers a missing hero, a null source and anything no
         * rule matches.
         */
        HERO_MELEE,
        HERO_MISSILE,
        HERO_GUN,
        HERO_WAND,
        ALLY,
        OTHER
    }
    
    /**
     * 根据攻击来源 (src) 判断击杀来源
     */
    public static KillSource killSourceOf(Object src) {
        // Order matters. Bullet and MissileWeapon map to hero kinds without checking who owns
        // them, a Wand counts only if isHeroSource accepts it, and Firearm is tested before the
        // melee branch so it always yields HERO_GUN.
        Hero hero = Dungeon.hero;
        if (hero == null || src == null) return KillSource.OTHER;

        // 1. 远程武器 / 法术 / 枪械明确映射
        if (src instanceof Bullet) return KillSource.HERO_GUN;
        if (src instanceof MissileWeapon) return KillSource.HERO_MISSILE;
        if (src instanceof Wand && isHeroSource(src)) return KillSource.HERO_WAND; // Hero 发射的魔杖
        if (src instanceof Firearm) return KillSource.HERO_GUN; // 枪械发射
        
        // 2. 英雄近战攻击 (包含武器本体、附魔以及英雄直接对象)
        if (src == hero || src instanceof Weapon || src instanceof Weapon.Enchantment || (hero.belongings != null && src == hero.belongings.weapon())) {
            // Inside the melee branch the weapon the hero is attacking with decides. For example,
            // src == hero while the attacking weapon is a MissileWeapon gives HERO_MISSILE, not
            // HERO_MELEE.
            if (hero.belongings != null) {
                KindOfWeapon current = hero.belongings.attackingWeapon();
                if (current instanceof Bullet) return KillSource.HERO_GUN;
                if (current instanceof MissileWeapon) return KillSource.HERO_MISSILE;
            }
            return KillSource.HERO_MELEE;
        }

        // 3. 友方召唤物 (简单判定)
        if (src instanceof Char && ((Char) src).alignment == Char.Alignment.ALLY && src != hero) {
            // Any Char with ALLY alignment other than the hero counts, whoever summoned it.
            return KillSource.ALLY;
        }

        return KillSource.OTHER;
    }

    /**
     * 瞄准线、瞄准点与准星的颜色和透明度。
     */
    public static class AimingColors {
        /**
         * Plain holder filled by position in the constructor: line, dot and reticle colours first,
         * then their three alphas in the same order.
         */
        public int lineColor;
        public int dotColor;
        public int reticleColor;
        public float lineAlpha;
        public float dotAlpha;
        public float reticleAlpha;
        public AimingColors(int line, int dot, int reticle, float la, float da, float ra) {
            this.lineColor = line; this.dotColor = dot; this.reticleColor = reticle;
            this.lineAlpha = la; this.dotAlpha = da; this.reticleAlpha = ra;
        }
    }

    /**
     * Selects which kind of grass loot triggerGrassLootChance adjusts.
     */
    public enum GrassLoot {
        SEED,
        DEW
    }

    /**
     * Result kinds returned through tryOverrideMobMove.
     */
    public enum MoveOverride {
        PASS,
        MOVED,
        BLOCKED
    }

    /**
     * Defaults are null texts, -1 badge colours and a null reticleColor. The boxed Integer lets
     * null stand apart from every possible colour value.
     */
    public static class FirearmIndicatorState {
        public Integer  reticleColor    = null;
        public String   leftBadgeText   = null;
        public int      leftBadgeColor  = -1;
        public String   rightBadgeText  = null;
        public int      rightBadgeColor = -1;
    }

    /**
     * Makes up to three attempts at collecting and wrapping listeners. Exceptions raised when
     * lists change mid-scan are swallowed, and so is a snapshot that flags concurrentAnomaly.
     * After three failures it returns null, which snapshot turns into HookSnapshot.EMPTY.
     */
    private static HookSnapshot collectListenersWithRetry(Hero hero, Object level, float time, long epoch) {
        for (int i = 0; i < 3; i++) {
            try {
                List<GameHook> hooks = collectListeners(hero);
                HookSnapshot snapshot = new HookSnapshot(hooks, hero, level, time, epoch);
                if (!snapshot.concurrentAnomaly) return snapshot;
            } catch (ConcurrentModificationException | IndexOutOfBoundsException | NullPointerException e) {
            }
        }
        return null;
    }

    /**
     * Same three-attempt pattern as above, but it wraps an existing hook list instead of
     * collecting one again; null makes spriteFrameSnapshot fall back to the logic snapshot.
     */
    private static HookSnapshot buildFrameSnapshotWithRetry(List<GameHook> hooks, Hero hero, Object level, float time, long epoch) {
        for (int i = 0; i < 3; i++) {
            try {
                HookSnapshot snapshot = new HookSnapshot(hooks, hero, level, time, epoch);
                if (!snapshot.concurrentAnomaly) return snapshot;
            } catch (ConcurrentModificationException | IndexOutOfBoundsException | NullPointerException e) {
            }
        }
        return null;
    }

    /**
     * Collects hooks in a fixed order: belongings items (with a staff's wand and a firearm's
     * modules), relics, active traits, hero buffs, the level itself, level blobs, custom tiles,
     * then custom walls. Lists are copied with toArray before looping, so changes to them during
     * the scan do not break these loops.
     */
    private static ArrayList<GameHook> collectListeners(Hero hero) {
        ArrayList<GameHook> hooks = new ArrayList<>();
        if (hero.belongings != null) {
            // While inventory is lost, only items kept through that state are scanned. Relics and
            // traits further down are still collected either way.
            boolean withoutEquipment = hero.belongings.lostInventory();
            List<Item> equipmentItems = new ArrayList<>();
            for (Item item : hero.belongings) {
                if (item == null) continue;
                if (withoutEquipment && !item.keptThroughLostInventory()) continue;
                equipmentItems.add(item);
            }
            // An EquipTrinket counts only if it can be removed from this active list, so a trinket
            // that is not active is skipped, and one listed once is counted at most once.
            ArrayList<EquipTrinket> active = hero.belongings.activeTrinkets();
            for (Item item : equipmentItems) {
                if (item instanceof GameHook) {
                    GameHook hook = (GameHook) item;
                    if (item instanceof EquipTrinket && !active.remove(item)) continue;
                    hooks.add(hook);
                }
                
                if (item instanceof MagesStaff) {
                    Wand w = ((MagesStaff) item).wand();
                    if (w instanceof GameHook) hooks.add((GameHook) w);
                }

                if (item instanceof Firearm) {
                    ArrayList<GunModule> modules = ((Firearm) item).modules;
                    if (modules != null) {
                        Object[] copy = modules.toArray();
                        for (Object raw : copy) {
                            if (raw instanceof GameHook) {
                                hooks.add((GameHook) raw);
                            }
                        }
                    }
                }
            }
            ArrayList<Relic> relics = hero.belongings.relics;
            if (relics != null) {
                Object[] copy = relics.toArray();
                for (Object raw : copy) {
                    if (raw instanceof GameHook) {
                        hooks.add((GameHook) raw);
                    }
                }
            }
            ArrayList<Trait> traits = hero.belongings.traits;
            if (traits != null) {
                Object[] copy = traits.toArray();
                for (Object raw : copy) {
                    // Inactive traits and null entries are skipped; only an active Trait that also
                    // implements GameHook becomes a listener.
                    Trait trait = (Trait) raw;
                    if (trait != null && trait.isActive() && trait instanceof GameHook) {
                        hooks.add((GameHook) trait);
                    }
                }
            }
        }
        for (Buff buff : hero.buffs()) {
            if (buff instanceof GameHook) {
                hooks.add((GameHook) buff);
            }
        }
        if (Dungeon.level != null) {
            if (Dungeon.level instanceof GameHook) hooks.add((GameHook) Dungeon.level);
            if (Dungeon.level.blobs != null) {
                Object[] copy = Dungeon.level.blobs.values().toArray();
                for (Object raw : copy) {
                    if (raw instanceof GameHook) hooks.add((GameHook) raw);
                }
            }
            if (Dungeon.level.customTiles != null) {
                Object[] copy = Dungeon.level.customTiles.toArray();
                for (Object raw : copy) {
                    if (raw instanceof GameHook) hooks.add((GameHook) raw);
                }
            }
            if (Dungeon.level.customWalls != null) {
                Object[] copy = Dungeon.level.customWalls.toArray();
                for (Object raw : copy) {
                    if (raw instanceof GameHook) hooks.add((GameHook) raw);
                }
            }
        }
        return hooks;
    }

    /**
     * Reads time, epoch and level first, reuses logicCache if it matches all of them, and
     * otherwise rebuilds. The rebuild is returned even when it is not cached because the epoch
     * moved during the build. A null hero or a failed rebuild gives HookSnapshot.EMPTY.
     */
    public static HookSnapshot snapshot(Hero hero) {
        if (hero == null) return HookSnapshot.EMPTY;

        float time = Actor.now();
        long epoch = mutationEpoch.get();
        Object level = Dungeon.level;

        HookSnapshot current = logicCache;
        if (current != null && current.matches(hero, level, time, epoch)) {
            return current;
        }

        HookSnapshot rebuilt = collectListenersWithRetry(hero, level, time, epoch);
        if (rebuilt == null) return HookSnapshot.EMPTY;

        logicCacheMisses.incrementAndGet();
        if (mutationEpoch.get() == epoch) {
            logicCache = rebuilt;
        }
        return rebuilt;
    }

    /**
     * Each fast match bumps the cached snapshot's frame counter; the 31st match sees used = 31 and
     * rebuilds. A rebuild wraps the logic snapshot's hooks, stamped with the logic epoch, and is
     * cached only if that epoch is still current.
     */
    public static HookSnapshot spriteFrameSnapshot(Hero hero) {
        if (hero == null) return HookSnapshot.EMPTY;

        float time = Actor.now();
        long epoch = mutationEpoch.get();
        Object level = Dungeon.level;
        HookSnapshot cached = spriteCache;
        if (cached != null && cached.matchesFrameFast(hero, level, time, epoch)) {
            int used = cached.frames.incrementAndGet();
            // 同一缓存最多复用 30 帧
            if (used <= 30) {
                return cached;
            }
        }

        HookSnapshot logic = snapshot(hero);
        if (logic == HookSnapshot.EMPTY) return logic;

        HookSnapshot frameSnapshot = buildFrameSnapshotWithRetry(logic.allHooks, hero, level, time, logic.epoch);
        if (frameSnapshot == null) return logic;
        if (mutationEpoch.get() == logic.epoch) {
            spriteCache = frameSnapshot;
        }
        return frameSnapshot;
    }

    /**
     * Bumps the epoch before dropping both caches, so a rebuild that runs its epoch check after
     * the bump refuses to store what it built.
     */
    public static void invalidateListenerCache() {
        mutationEpoch.incrementAndGet();
        spriteCache = null;
        logicCache = null;
    }

    /** 收集 character 上所有 GameHook 的 <H>（不含 Blob） */
    @SuppressWarnings("unchecked")
    public static <H extends GameHook> List<H> collectCharHooks(Char ch, Class<H> hookClass) {
        // Same as the three-argument form with includeBlob false.
        return collectCharHooks(ch, hookClass, false);
    }

    /** 收集 character 上所有 GameHook 的 <H>；非英雄时可选包含 Blob。 */
    @SuppressWarnings("unchecked")
    public static <H extends GameHook> List<H> collectCharHooks(Char ch, Class<H> hookClass, boolean includeBlob) {
        // Collects the character's buffs first. For a hero it then adds the non-buff hooks from
        // the cached snapshot, which skips buffs already counted. For other characters with
        // includeBlob it adds every level blob of the type, wherever it lies. A null character
        // gets the immutable Collections.emptyList.
        if (ch == null) return Collections.emptyList();
        ArrayList<H> hooks = new ArrayList<>();
        for (Buff buff : ch.buffs()) {
            if (hookClass.isInstance(buff)) {
                hooks.add(hookClass.cast(buff));
            }
        }
        if (ch instanceof Hero) {
            for (GameHook hook : snapshot((Hero) ch).allHooks) {
                if (hook instanceof Buff) continue;
                if (hookClass.isInstance(hook)) {
                    hooks.add(hookClass.cast(hook));
                }
            }
        } else if (includeBlob) {
            Level level = Dungeon.level;
            if (level == null || level.blobs == null) return hooks;
            Object[] blobs = level.blobs.values().toArray();
            for (Object blob : blobs) {
                if (hookClass.isInstance(blob)) {
                    hooks.add(hookClass.cast(blob));
                }
            }
        }
        return hooks;
    }
}
