/*
 * Implements an innate hero trait that turns melee hits into dust-form strikes fed by a queue of
 * ready forms kept in DustChargeBuff. On a hit, applyMeleeDustProc spends one ready form, scales
 * the damage for that form and records the effects still to come (knockback, scythe dash, extra
 * turn, multi-hit follow-ups, splash) in transient fields of the hero's trait instance.
 * onHeroMeleeFinished later reads those fields, applies the effects and resets them, so each proc
 * must be followed by one finish call. For animated play, tryStartAttackFx and
 * tryStartPocketWatchForgedBlade schedule playComboStep on the render thread. playComboStep runs
 * one animation step per queued form and resolves each attack inside the animation's hit callback
 * with syncFxActive set, so splash, cleave and follow-up damage are settled by later animation
 * callbacks. Without graphics, the same attacks resolve at once and onHeroMeleeFinished settles
 * any follow-up hits itself.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.DustGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FlightBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.effects.skillfx.DustManipulationFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FlowerMobCap;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.List;

import Easing2.Interpolation;

/**
 * 「风尘操物」：给英雄附加 {@link DustChargeBuff}；近战命中时按当前就绪形态生效并消耗 1 层就绪。
 */
public class DustManipulationTrait extends Trait implements CombatHook, WorldAndDropHook {

    @Override public int icon() { return 50; }
    @Override public String name() { return Messages.get(this, "name"); }
    @Override public String traitDesc() { return Messages.get(this, "desc"); }
    @Override public boolean innate() { return true; }

    /**
     * Set by applyMeleeDustProc and cleared by onHeroMeleeFinished, or by onHeroAct when no combo
     * is running; while it is false, the post-attack settlement is skipped and onHeroKill grants
     * nothing.
     */
    private transient boolean triggeredThisAttack = false;
    /**
     * One-shot flag set on every proc; consumeDustSoundSuppression reads and clears it, and
     * onHeroMeleeFinished always clears it so it cannot carry over to the next swing.
     */
    private transient boolean suppressNextWeaponHitSound = false;
    /**
     * Guards the kill-flight grant shared by onHeroKill and the kill check in onHeroMeleeFinished
     * so it happens at most once per attack; kills from splash, cleave and follow-up damage call
     * grantDustStepFlight directly and do not use this flag.
     */
    private transient boolean killFlightGrantedThisAttack = false;
    /** 同步动画结算中：形态效果不再单独播放 FX，溅射伤害留给动画回调结算。 */
    private transient boolean syncFxActive = false;
    /** 锤击溅射的基础伤害，同步动画时由溅射回调结算；-1 表示无。 */
    private transient int pendingHammerBaseDamage = -1;
    /** 锻刃侧斩的基础伤害，与 {@link #pendingHammerBaseDamage} 同机制。 */
    private transient int pendingCleaveBaseDamage = -1;
    /** 侧斩目标快照。 */
    private transient java.util.List<Char> pendingCleaveFlanks = null;
    /** 击退来源格，由 onHeroMeleeFinished 结算；-1 表示不击退。 */
    private transient int pendingKnockbackFromPos = -1;
    /** 击退后是否附加缓慢（伞合拢形态使用）。 */
    private transient boolean pendingKnockbackSlow = false;
    /** 镰刀命中后应瞬移到的敌背格（-1 表示不瞬移）；由 onHeroMeleeFinished 结算。 */
    private transient int pendingScytheBehindCell = -1;
    /** 本次攻击结算后英雄额外消耗 1 回合（连击中不生效）。 */
    private transient boolean pendingExtraTurn = false;
    /** 是否正在执行多步连击。 */
    private transient boolean activeComboRunning = false;

    /**
     * Used by the combo drivers. While the flag is true, onHeroAct keeps the per-attack flags,
     * knockback moves the target by one cell without the throw effect, and the extra turn from a
     * form is not spent.
     */
    public static void setActiveComboRunning(DustManipulationTrait trait, boolean running) {
        trait.activeComboRunning = running;
    }

    /** 当前连击步序号；大于 0 时连击天赋提供额外伤害。 */
    private transient int activeComboStepIndex = 0;

    /**
     * Combo drivers set this before each attack (0 for the first step, then 1, 2, …) and reset it
     * to 0 when the chain ends, so the combo damage bonus only applies to later steps.
     */
    public static void setActiveComboStepIndex(DustManipulationTrait trait, int step) {
        trait.activeComboStepIndex = step;
    }

    /** 本次攻击消耗的形态，供 onHeroMeleeFinished 判定。 */
    private transient DustChargeBuff.Form lastConsumedForm = DustChargeBuff.Form.NONE;

    /** 进化形态多段追打的基础伤害；-1 表示无待结算追打。 */
    private transient int pendingMultiBaseDamage = -1;
    /**
     * Hero cell at the moment an evolved multi-hit started. The final rapier follow-up uses it as
     * the knockback source and falls back to the hero's current cell when it is -1.
     */
    private transient int pendingMultiOriginPos = -1;
    /**
     * Chooses the branch in applySyncedFollowupHit. It is reset to NONE once the form's last
     * follow-up has been settled.
     */
    private transient DustChargeBuff.Form pendingMultiForm = DustChargeBuff.Form.NONE;
    /**
     * Extra targets for evolved hammer follow-ups. Each follow-up step also hits every living
     * entry here other than the main target; it is cleared after step 2.
     */
    private transient java.util.List<Char> pendingBarrageSplash = null;
    /**
     * True only when an evolved proc ran outside a synced animation, so no FX callback will drive
     * the follow-ups and onHeroMeleeFinished must play them in a row itself.
     */
    private transient boolean pendingHeadlessMultiSettle = false;

    /**
     * Accessors for the deferred animation callback in playComboStep. A value of -1 means the proc
     * did not store any splash or cleave damage.
     */
    public static int getPendingHammerBaseDamage(DustManipulationTrait trait) { return trait.pendingHammerBaseDamage; }
    public static void clearPendingHammerBaseDamage(DustManipulationTrait trait) { trait.pendingHammerBaseDamage = -1; }
    public static int getPendingCleaveBaseDamage(DustManipulationTrait trait) { return trait.pendingCleaveBaseDamage; }
    public static void clearPendingCleaveBaseDamage(DustManipulationTrait trait) { trait.pendingCleaveBaseDamage = -1; }
    public static void setPendingCleaveFlanks(DustManipulationTrait trait, java.util.ArrayList<Char> chars) { trait.pendingCleaveFlanks = chars; }

    /**
     * Returns NONE for a null hero or a hero without this trait. Otherwise it asks
     * DustChargeBuff.getOrAttach for the buff and reports its active form without spending it.
     */
    public static DustChargeBuff.Form readyForm(Hero hero) {
        if (hero == null || !Trait.hasTrait(hero, DustManipulationTrait.class)) return DustChargeBuff.Form.NONE;
        DustChargeBuff buff = DustChargeBuff.getOrAttach(hero);
        return buff != null ? buff.activeForm() : DustChargeBuff.Form.NONE;
    }

    /**
     * Any ready form doubles accuracy for the swing that will consume it, e.g. an accuracy of 15
     * becomes 30.
     */
    public static float accuracyMultiplier(Hero hero) {
        return readyForm(hero) != DustChargeBuff.Form.NONE ? 2.0f : 1.0f;
    }

    /**
     * A ready bridge adds one cell of melee reach. With spiral snipe the bridge instead reaches up
     * to spiralSnipeRange through canDustReach, so the extra cell is withheld.
     */
    public static int bonusReach(Hero hero) {
        return readyForm(hero) == DustChargeBuff.Form.BRIDGE && !hasSpiralSnipe(hero) ? 1 : 0;
    }

    /** 细剑形态必中。 */
    public static boolean guaranteedHit(Hero hero) {
        // Only reports the rule; the forced hit itself is applied by whoever calls this.
        return readyForm(hero) == DustChargeBuff.Form.RAPIER;
    }

    /**
     * False when the hero has no trait instance, otherwise it mirrors the combo flag that the
     * drivers set.
     */
    public static boolean isComboRunning(Hero hero) {
        DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
        return trait != null && trait.activeComboRunning;
    }

    /**
     * Returns true at most once per proc, then clears the flag, so the weapon's own hit sound is
     * skipped exactly once while the dust sound plays.
     */
    public static boolean consumeDustSoundSuppression(Hero hero) {
        if (hero == null) return false;
        DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
        if (trait != null && trait.suppressNextWeaponHitSound) {
            trait.suppressNextWeaponHitSound = false;
            return true;
        }
        return false;
    }

    /** 近战命中时消耗一层就绪形态，按形态修改伤害并触发附加效果；返回修改后的伤害。 */
    public static int applyMeleeDustProc(Hero hero, Char target, int damage) {
        // With no trait or no ready form the damage passes through unchanged and no per-attack
        // state is touched, so onHeroMeleeFinished later takes its no-proc branch.
        if (hero == null || target == null || !Trait.hasTrait(hero, DustManipulationTrait.class)) return damage;
        DustChargeBuff buff = DustChargeBuff.getOrAttach(hero);
        if (buff == null || !buff.isReady()) return damage;
        // The charge is spent here, before the switch, so it is used up even for a form that falls
        // to the default case.
        DustChargeBuff.Form form = buff.consumeForm();
        DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
        // Clears every pending effect from an earlier attack before the chosen form records its
        // own, so a leftover knockback or dash cannot fire twice.
        if (trait != null) {
            trait.triggeredThisAttack = true;
            trait.suppressNextWeaponHitSound = true;
            trait.killFlightGrantedThisAttack = false;
            trait.lastConsumedForm = form;
            trait.pendingKnockbackFromPos = -1;
            trait.pendingKnockbackSlow = false;
            trait.pendingScytheBehindCell = -1;
            trait.pendingExtraTurn = false;
            trait.pop(hero);
        }
        // 连击后续步的伤害加成
        if (hero.subClass == HeroSubClass.DUST_WANDERER) {
            // Only Wanderer combo steps after the first (step index above 0) get the bonus: the
            // scale from Interpolation.stepScale, which depends on talent points and the step
            // index, is added to 1 and multiplies the damage, then the result is rounded.
            Talent comboTalent = Talent.WANDERER_T3_3;
            if (hero.hasTalent(comboTalent) && trait != null && trait.activeComboStepIndex > 0) {
                damage = Math.round((Interpolation.stepScale(hero.pointsInTalent(comboTalent), 0.03f, 0.01f,
                        trait.activeComboStepIndex) + 1.0f) * damage);
            }
        }
        // synced is only true when trait is non-null and a synced animation is already running. In
        // that case branches skip their own FX, and plain hammer and blade leave their splash to
        // the animation's deferred callback.
        boolean synced = trait != null && trait.syncFxActive;
        switch (form) {
            case SHORT_SWORD:
                // Evolved short sword (cross slash): the first hit deals 1.3x, and one follow-up
                // of 1.3x the base is stored. With a base of 10, both hits deal 13 before the
                // follow-up's defence roll.
                if (hasCrossSlash(hero)) {
                    int firstHit = Math.round(damage * 1.3f);
                    if (trait != null) {
                        trait.pendingMultiBaseDamage = damage;
                        trait.pendingMultiOriginPos = hero.pos;
                        trait.pendingMultiForm = form;
                        // A headless settle is requested only outside a synced animation; inside
                        // one, the FX's onFollowupHit drives applyFollowupHit instead.
                        trait.pendingHeadlessMultiSettle = !synced;
                    }
                    if (!synced) {
                        DustManipulationFx.Options opts = new DustManipulationFx.Options();
                        opts.evolved = true;
                        DustManipulationFx.playSynced(hero, target, form, opts, null, null, null);
                    }
                    playSoundSafe("sounds/hit_slash.mp3", 1.05f, 1.15f);
                    showFormPopup(hero, form, true, true);
                    damage = firstHit;
                    break;
                }
                // Plain short sword multiplies the damage by 2.2, e.g. 10 becomes 22.
                damage = Math.round(damage * 2.2f);
                if (!synced) {
                    DustManipulationFx.play(hero, target, DustChargeBuff.Form.SHORT_SWORD, null);
                }
                playSoundSafe("sounds/hit_slash.mp3", 1.0f, 1.15f);
                showFormPopup(hero, form, true, false);
                break;
            case RAPIER:
                // Evolved rapier (sword dance): the first hit deals 0.8x, and follow-ups deal 0.8x
                // and then 1.3x with knockback. A base of 10 gives 8, 8 and 13.
                if (hasSwordDance(hero)) {
                    int firstHit = Math.round(damage * 0.8f);
                    if (trait != null) {
                        trait.pendingMultiBaseDamage = damage;
                        trait.pendingMultiOriginPos = hero.pos;
                        trait.pendingMultiForm = form;
                        trait.pendingHeadlessMultiSettle = !synced;
                    }
                    if (!synced) {
                        DustManipulationFx.Options opts = new DustManipulationFx.Options();
                        opts.evolved = true;
                        DustManipulationFx.playSynced(hero, target, form, opts, null, null, null);
                    }
                    playSoundSafe("sounds/hit_stab.mp3", 1.0f, 1.18f);
                    showFormPopup(hero, form, true, true);
                    damage = firstHit;
                    break;
                }
                // Plain rapier multiplies the damage by 1.6, e.g. 10 becomes 16.
                damage = Math.round(damage * 1.6f);
                if (!synced) {
                    DustManipulationFx.play(hero, target, DustChargeBuff.Form.RAPIER, null);
                }
                playSoundSafe("sounds/hit_stab.mp3", 1.0f, 1.1f);
                showFormPopup(hero, form, true, false);
                break;
            case BRIDGE: {
                // Evolved bridge (spiral snipe) multiplies the damage by 2.75, rounded, so 10
                // becomes 28, and costs the hero one extra turn in onHeroMeleeFinished unless a
                // combo is running.
                if (hasSpiralSnipe(hero)) {
                    int snipeDamage = Math.round(damage * 2.75f);
                    if (trait != null) {
                        trait.pendingExtraTurn = true;
                    }
                    if (!synced) {
                        DustManipulationFx.Options opts = new DustManipulationFx.Options();
                        opts.evolved = true;
                        DustManipulationFx.playSynced(hero, target, form, opts, null, null, null);
                    }
                    playSoundSafe("fpd/mp3/eiv/eiv_needle_pierce.mp3", 1.05f, 1.05f);
                    showFormPopup(hero, form, true, true);
                    damage = snipeDamage;
                    break;
                }
                Level level = Dungeon.level;
                // Plain bridge rescales the damage by the hero-to-target distance through
                // Interpolation.distanceScale. The distance is clamped to at least 1, and 1 is
                // used when there is no level.
                damage = Interpolation.distanceScale(level != null ? Math.max(1, level.distance(hero.pos, target.pos)) : 1,
                        0.3f, 1.0f, damage);
                if (!synced) {
                    DustManipulationFx.play(hero, target, DustChargeBuff.Form.BRIDGE, null);
                }
                playSoundSafe("sounds/hit_stab.mp3", 0.95f, 1.2f);
                showFormPopup(hero, form, true, false);
                break;
            }
            case WAR_HAMMER:
                // Evolved hammer (dust barrage) deals its first 0.35x wave at once to the main
                // target (through the returned damage) and to living enemies around the target,
                // minus each one's defence roll. This happens even inside a synced animation. The
                // stored base then feeds follow-ups of 0.55x and 0.85x.
                if (hasDustBarrage(hero)) {
                    int splashDamage = Math.round(damage * 0.35f);
                    playSoundSafe("sounds/hit_slash.mp3", 0.95f, 1.35f);
                    showFormPopup(hero, form, true, true);
                    ArrayList<Char> splashTargets = collectNeighbours9Enemies(hero, target);
                    for (Char other : splashTargets) {
                        if (other != null && other.isAlive()) {
                            other.damage(Math.max(0, splashDamage - other.drRoll()), hero);
                            if (!other.isAlive()) FlightBuff.grantDustStepFlight(hero);
                        }
                    }
                    if (trait != null) {
                        trait.pendingMultiBaseDamage = damage;
                        trait.pendingMultiOriginPos = hero.pos;
                        trait.pendingMultiForm = form;
                        // The same splash list is reused by both follow-up steps, so enemies that
                        // arrive later are not added.
                        trait.pendingBarrageSplash = splashTargets;
                        trait.pendingHeadlessMultiSettle = !synced;
                    }
                    if (!synced) {
                        DustManipulationFx.Options opts = new DustManipulationFx.Options();
                        opts.evolved = true;
                        opts.splashTargets = splashTargets;
                        DustManipulationFx.playSynced(hero, target, form, opts, null, null, null);
                    }
                    damage = splashDamage;
                    break;
                }
                {
                    // Plain hammer deals 1.5x to the main target, while the splash uses the
                    // unscaled base damage minus each neighbour's defence roll. A base of 10 gives
                    // 15 to the target and 10 before DR to each neighbour.
                    int hammerDamage = Math.round(damage * 1.5f);
                    playSoundSafe("sounds/hit_crush.mp3", 1.0f, 0.9f);
                    showFormPopup(hero, form, true, false);
                    if (synced) {
                        // 溅射交给同步动画的回调结算
                        trait.pendingHammerBaseDamage = damage;
                        damage = hammerDamage;
                        break;
                    }
                    // Without a level, the splash and the FX are both skipped and only the main
                    // target's 1.5x remains.
                    if (Dungeon.level != null) {
                        ArrayList<Char> splashTargets = collectNeighbours9Enemies(hero, target);
                        DustManipulationFx.play(hero, target, DustChargeBuff.Form.WAR_HAMMER, splashTargets);
                        for (Char other : splashTargets) {
                            other.damage(Math.max(0, damage - other.drRoll()), hero);
                            if (!other.isAlive()) FlightBuff.grantDustStepFlight(hero);
                        }
                    }
                    damage = hammerDamage;
                }
                break;
            case SCYTHE: {
                // When the cell beyond the target is free, the scythe doubles the damage and
                // records that cell for the dash in onHeroMeleeFinished. Otherwise it deals 1.25x
                // and shows the front-strike popup instead.
                int behindCell = findBehindCell(hero, target);
                if (behindCell >= 0) {
                    damage = Math.round(damage * 2.0f);
                    if (trait != null) {
                        trait.pendingScytheBehindCell = behindCell;
                    }
                    showFormPopup(hero, form, true);
                } else {
                    damage = Math.round(damage * 1.25f);
                    CharSprite sprite = hero.sprite;
                    if (sprite != null) {
                        sprite.showStatus(0x00FF00, Messages.get(DustChargeBuff.class, "scythe_front_popup"));
                    }
                }
                if (!synced) {
                    DustManipulationFx.play(hero, target, DustChargeBuff.Form.SCYTHE, null);
                }
                playSoundSafe("sounds/hit_slash.mp3", 1.15f, 0.85f);
                break;
            }
            case FORGED_BLADE: {
                // Forged blade deals 1.4x to the main target and cleaves flanking enemies with the
                // unscaled base minus their defence roll. A base of 10 gives 14 to the target and
                // 10 before DR to each flank.
                int bladeDamage = Math.round(damage * 1.4f);
                playSoundSafe("sounds/hit_slash.mp3", 1.05f, 1.05f);
                showFormPopup(hero, form, true);
                if (synced) {
                    // 侧斩交给同步动画的回调结算
                    trait.pendingCleaveBaseDamage = damage;
                    damage = bladeDamage;
                    break;
                }
                if (Dungeon.level != null) {
                    // Outside animations the flanks are measured from the hero's current cell.
                    List<Char> flanks = findCleaveFlanks(hero, hero.pos, target);
                    DustManipulationFx.play(hero, target, DustChargeBuff.Form.FORGED_BLADE, flanks);
                    for (Char other : flanks) {
                        if (other != null && other.isAlive()) {
                            other.damage(Math.max(0, damage - other.drRoll()), hero);
                            if (!other.isAlive()) FlightBuff.grantDustStepFlight(hero);
                        }
                    }
                }
                damage = bladeDamage;
                break;
            }
            case GREAT_CONE:
                // Great cone deals 1.75x, knocks the target back from the hero's cell without
                // slowing it, and costs an extra turn outside combos.
                damage = Math.round(damage * 1.75f);
                if (trait != null) {
                    trait.pendingKnockbackFromPos = hero.pos;
                    trait.pendingKnockbackSlow = false;
                    trait.pendingExtraTurn = true;
                }
                if (!synced) {
                    DustManipulationFx.play(hero, target, DustChargeBuff.Form.GREAT_CONE, null);
                }
                playSoundSafe("sounds/hit_crush.mp3", 1.1f, 0.85f);
                showFormPopup(hero, form, true);
                break;
            case CHAIN:
                // Chain halves the damage, e.g. 10 becomes 5, and extends Roots on the target by 2
                // time units if it is still alive.
                damage = Math.round(damage * 0.5f);
                if (target.isAlive()) {
                    Buff.prolong(target, Roots.class, 2.0f);
                }
                if (!synced) {
                    DustManipulationFx.play(hero, target, DustChargeBuff.Form.CHAIN, null);
                }
                playSoundSafe("fpd/mp3/eiv/eiv_dust_chain.mp3", 1.0f, 1.0f);
                showFormPopup(hero, form, true);
                break;
            case DUST_UMBRELLA: {
                // consumeUmbrellaClosed both reads and spends the umbrella state. Closed gives
                // 1.25x plus a knockback that also slows; open leaves the damage unchanged and
                // seeds a 5x5 dust cloud around the hero.
                boolean umbClosed = buff.consumeUmbrellaClosed();
                if (umbClosed) {
                    damage = Math.round(damage * 1.25f);
                    if (trait != null) {
                        trait.pendingKnockbackFromPos = hero.pos;
                        trait.pendingKnockbackSlow = true;
                    }
                    playSoundSafe("sounds/hit_slash.mp3", 1.0f, 1.2f);
                    showFormPopup(hero, form, true);
                } else {
                    seedDustGas(hero.pos);
                    playSoundSafe("fpd/mp3/eiv/eiv_dust_puff.mp3", 1.0f, 1.0f);
                    showFormPopup(hero, form, false);
                }
                if (!synced) {
                    DustManipulationFx.Options opts = new DustManipulationFx.Options();
                    opts.umbrellaClosed = umbClosed;
                    DustManipulationFx.playSynced(hero, target, DustChargeBuff.Form.DUST_UMBRELLA, opts, null, null, null);
                }
                break;
            }
            default:
                break;
        }
        // Reached by every form after a consumed charge, including the default case, so the petal
        // shield check runs once per proc.
        FlowerMobCap.grantPetalDustShield(hero);
        return damage;
    }

    /**
     * Collects living enemies on the eight cells around the target. Offset 0 is skipped because it
     * is the target's own cell, and out-of-range cells are dropped; the hero and the target are
     * never included.
     */
    private static ArrayList<Char> collectNeighbours9Enemies(Hero hero, Char target) {
        ArrayList<Char> out = new ArrayList<>();
        if (hero == null || target == null || Dungeon.level == null) return out;
        for (int delta : PathFinder.NEIGHBOURS9) {
            if (delta == 0) continue;
            int pos = target.pos + delta;
            if (pos < 0 || pos >= Dungeon.level.length()) continue;
            Char around = Actor.findChar(pos);
            if (around != null && around != hero && around != target
                    && around.alignment == Char.Alignment.ENEMY && around.isAlive()) {
                out.add(around);
            }
        }
        return out;
    }

    /**
     * Starts a forged-blade strike only while forged blade is the ready form. The hero is first
     * moved to a free cell next to the target; Wanderers then continue through the remaining
     * queued forms as a combo. Returns false when nothing starts; onComplete is called on each
     * path that returns true.
     */
    public static boolean tryStartPocketWatchForgedBlade(Hero hero, Char target, Callback onComplete) {
        if (hero == null || target == null || !target.isAlive()) return false;
        if (readyForm(hero) != DustChargeBuff.Form.FORGED_BLADE) return false;
        DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
        if (trait == null) return false;
        DustChargeBuff buff = DustChargeBuff.getOrAttach(hero);
        if (buff == null) return false;
        final int dashCell = findFrontDashCell(hero, target.pos);
        final boolean comboEnabled = hero.subClass == HeroSubClass.DUST_WANDERER;
        // A Wanderer with 3 queued forms runs 3 steps; an empty queue still gives 1 step because
        // of the max. Other subclasses always get 1 step.
        final int total = comboEnabled ? Math.max(1, buff.queuedCount()) : 1;
        // No graphics, no scene or target not visible: everything resolves in this call, and
        // onComplete runs before returning.
        if (Gdx.app == null || GameScene.scene == null || !WeaponTypeFx.visible(hero, target)) {
            if (dashCell >= 0 && dashCell != hero.pos) teleportHeroCleanly(hero, dashCell);
            // The previous flag is restored in finally so an outer combo keeps its state even if
            // the attack throws.
            boolean prevCombo = trait.activeComboRunning;
            // 无动画：直接攻击，并在同一次调用中结算后续连击步。
            trait.activeComboRunning = total > 1;
            try {
                hero.attack(target);
                if (comboEnabled) executeHeadlessFollowupCombo(hero, target, buff, total - 1);
            } finally {
                trait.activeComboRunning = prevCombo;
            }
            if (onComplete != null) onComplete.call();
            return true;
        }
        Game.runOnRenderThread(new Callback() {
            @Override
            public void call() {
                // State may change before the render thread runs, so the conditions are checked
                // again; if they fail, onComplete still fires so the caller is not left waiting.
                if (GameScene.scene == null || !hero.isAlive() || !target.isAlive() || readyForm(hero) != DustChargeBuff.Form.FORGED_BLADE) {
                    if (onComplete != null) onComplete.call();
                    return;
                }
                setActiveComboRunning(trait, total > 1);
                setActiveComboStepIndex(trait, 0);
                // Passing isRemoteForgedWave with the dash cell makes the first step teleport the
                // hero inside the hit callback and attack with hero.attack instead of the synced
                // melee resolution.
                startComboStep(hero, target, trait, buff, 0, total, -1, true, dashCell, new Callback() {
                    @Override
                    public void call() {
                        setActiveComboRunning(trait, false);
                        setActiveComboStepIndex(trait, 0);
                        if (onComplete != null) onComplete.call();
                    }
                });
            }
        });
        return true;
    }

    /**
     * Only short sword, rapier, bridge and hammer have evolved variants; every other form reports
     * false.
     */
    public static boolean isFormEvolved(Hero hero, DustChargeBuff.Form form) {
        if (hero == null || form == null) return false;
        switch (form) {
            case SHORT_SWORD:
                return hasCrossSlash(hero);
            case RAPIER:
                return hasSwordDance(hero);
            case BRIDGE:
                return hasSpiralSnipe(hero);
            case WAR_HAMMER:
                return hasDustBarrage(hero);
            default:
                return false;
        }
    }

    /**
     * Cross slash needs a Dust Wanderer with at least 3 points in WANDERER_T3_1.
     */
    public static boolean hasCrossSlash(Hero hero) {
        return hero != null
                && hero.subClass == HeroSubClass.DUST_WANDERER
                && hero.pointsInTalent(Talent.WANDERER_T3_1) >= 3;
    }

    /**
     * Sword dance uses the same threshold as cross slash, so both unlock together at 3 points.
     */
    public static boolean hasSwordDance(Hero hero) {
        return hero != null
                && hero.subClass == HeroSubClass.DUST_WANDERER
                && hero.pointsInTalent(Talent.WANDERER_T3_1) >= 3;
    }

    /**
     * Spiral snipe unlocks at 2 points in WANDERER_T3_1.
     */
    public static boolean hasSpiralSnipe(Hero hero) {
        return hero != null
                && hero.subClass == HeroSubClass.DUST_WANDERER
                && hero.pointsInTalent(Talent.WANDERER_T3_1) >= 2;
    }

    /**
     * Dust barrage unlocks at the first point in WANDERER_T3_1, before the other evolutions.
     */
    public static boolean hasDustBarrage(Hero hero) {
        return hero != null
                && hero.subClass == HeroSubClass.DUST_WANDERER
                && hero.pointsInTalent(Talent.WANDERER_T3_1) >= 1;
    }

    /**
     * Maximum distance in cells for an evolved hammer strike; 0 when barrage is not unlocked.
     */
    public static int dustBarrageRange(Hero hero) {
        return hasDustBarrage(hero) ? 4 : 0;
    }

    /**
     * Maximum distance in cells for an evolved bridge strike; 0 when spiral snipe is not unlocked.
     */
    public static int spiralSnipeRange(Hero hero) {
        return hasSpiralSnipe(hero) ? 7 : 0;
    }

    /**
     * Allows a strike beyond melee reach only for evolved bridge (up to 7) or evolved hammer (up
     * to 4). The distance must not exceed the range, and a Ballistica from the hero must stop
     * exactly on the target's cell, so a blocker in between fails the check.
     */
    public static boolean canDustReach(Hero hero, Char target) {
        if (hero == null || target == null || Dungeon.level == null) return false;
        DustChargeBuff.Form form = readyForm(hero);
        int range = 0;
        if (form == DustChargeBuff.Form.BRIDGE && hasSpiralSnipe(hero)) range = spiralSnipeRange(hero);
        else if (form == DustChargeBuff.Form.WAR_HAMMER && hasDustBarrage(hero)) range = dustBarrageRange(hero);
        // Any other form leaves range at 0, so this returns false.
        if (range <= 1) return false;
        if (Dungeon.level.distance(hero.pos, target.pos) > range) return false;
        Ballistica line = new Ballistica(hero.pos, target.pos, 7);
        return line.collisionPos == target.pos;
    }

    /**
     * Setters used by the hit callback in playComboStep to reset or seed pending state before each
     * synced attack.
     */
    public static void setPendingBarrageSplash(DustManipulationTrait trait, java.util.ArrayList<Char> targets) {
        trait.pendingBarrageSplash = targets;
    }

    public static void setPendingMultiForm(DustManipulationTrait trait, DustChargeBuff.Form form) {
        trait.pendingMultiForm = form;
    }

    public static void clearPendingMultiBaseDamage(DustManipulationTrait trait) {
        trait.pendingMultiBaseDamage = -1;
    }

    public static void clearPendingHeadlessMultiSettle(DustManipulationTrait trait) {
        trait.pendingHeadlessMultiSettle = false;
    }

    /**
     * 近战攻击结束后结算形态的后续效果：镰刀瞬移、击退、额外回合、无动画时的多段追打、击杀奖励。
     */
    public static void onHeroMeleeFinished(Hero hero, Char target, boolean hit, boolean attacked) {
        // Heroes without the trait have nothing to settle.
        DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
        if (trait == null) return;
        trait.suppressNextWeaponHitSound = false;
        // No form fired this attack. If a real swing at another character missed while a form was
        // ready, one charge is still spent, so a miss uses up the queue just like a hit.
        if (!trait.triggeredThisAttack) {
            // 本次攻击未触发形态：攻击落空时仍消耗一层就绪。
            if (attacked && !hit && target != null && target != hero) {
                DustChargeBuff misfireBuff = DustChargeBuff.getOrAttach(hero);
                if (misfireBuff != null && misfireBuff.isReady()) {
                    misfireBuff.consumeForm();
                }
            }
            return;
        }
        // Cleared before settling so a re-entrant attack during the effects below does not settle
        // this proc again.
        trait.triggeredThisAttack = false;

        // ===== 镰刀：瞬移到敌背格 =====
        int behindCell = trait.pendingScytheBehindCell;
        trait.pendingScytheBehindCell = -1;
        // The target cell is checked again because the fight may have moved someone onto it since
        // the proc recorded it.
        if (behindCell >= 0 && hero.isAlive() && isHeroDashCell(hero, behindCell)) {
            teleportHeroCleanly(hero, behindCell);
        }

        // ===== 击退一格 =====
        int knockbackFrom = trait.pendingKnockbackFromPos;
        boolean knockbackSlow = trait.pendingKnockbackSlow;
        trait.pendingKnockbackFromPos = -1;
        trait.pendingKnockbackSlow = false;
        // Knockback is skipped if the target died; the slow from a closed umbrella lasts 1 time
        // unit and is only applied when the target survives the push.
        if (knockbackFrom >= 0 && target != null && target.isAlive()) {
            knockbackOneTile(hero, target, knockbackFrom);
            if (knockbackSlow && target.isAlive()) {
                Buff.prolong(target, Slow.class, 1f);
            }
        }

        // ===== 额外消耗一回合 =====
        if (trait.pendingExtraTurn) {
            trait.pendingExtraTurn = false;
            // 连击中不额外扣时间。
            if (!trait.activeComboRunning) hero.spend(1);
        }

        // Headless follow-ups: short sword plays step 1, rapier and hammer play steps 1 and 2,
        // matching what the animation would drive through onFollowupHit.
        if (trait.pendingHeadlessMultiSettle && trait.pendingMultiBaseDamage >= 0) {
            trait.pendingHeadlessMultiSettle = false;
            if (trait.pendingMultiForm == DustChargeBuff.Form.SHORT_SWORD) {
                applySyncedFollowupHit(hero, target, trait, 1);
            } else if (trait.pendingMultiForm == DustChargeBuff.Form.RAPIER) {
                applySyncedFollowupHit(hero, target, trait, 1);
                applySyncedFollowupHit(hero, target, trait, 2);
            } else if (trait.pendingMultiForm == DustChargeBuff.Form.WAR_HAMMER) {
                applySyncedFollowupHit(hero, target, trait, 1);
                applySyncedFollowupHit(hero, target, trait, 2);
            }
        }

        // ===== 击杀：给予尘步飞行（每次攻击至多一次） =====
        if (target != null && !target.isAlive()) {
            if (!trait.killFlightGrantedThisAttack) {
                trait.killFlightGrantedThisAttack = true;
                FlightBuff.grantDustStepFlight(hero);
            }
            // 镰刀击杀：按天赋点数补充就绪层。
            if (trait.lastConsumedForm == DustChargeBuff.Form.SCYTHE && hero.subClass == HeroSubClass.DUST_WANDERER) {
                Talent deathStep = Talent.WANDERER_T3_3;
                if (hero.hasTalent(deathStep)) {
                    int points = hero.pointsInTalent(deathStep);
                    DustChargeBuff buff = DustChargeBuff.getOrAttach(hero);
                    if (buff != null) {
                        for (int i = 0; i < points; i++) {
                            if (buff.queuedCount() < buff.maxStack()) buff.rollReadyForm(false);
                        }
                    }
                }
            }
        }
        // Reset so the next finish call cannot see this attack's form.
        trait.lastConsumedForm = DustChargeBuff.Form.NONE;
    }

    /** 按段号结算进化形态的追打伤害。 */
    private static void applySyncedFollowupHit(Hero hero, Char target, DustManipulationTrait trait, int step) {
        // A base damage of -1 means nothing is pending. Because the final step resets it, repeated
        // or late calls do nothing.
        if (hero == null || trait == null) return;
        if (trait.pendingMultiBaseDamage < 0) return;
        DustChargeBuff.Form form = trait.pendingMultiForm;
        // Cross slash has a single follow-up; step 1 deals 1.3x the base minus defence and ends
        // the sequence. Other step numbers for this form fall through all branches and do nothing.
        if (form == DustChargeBuff.Form.SHORT_SWORD && step == 1) {
            if (target != null && target.isAlive()) {
                target.damage(Math.max(0, Math.round(trait.pendingMultiBaseDamage * 1.3f) - target.drRoll()), hero);
                playSoundSafe("sounds/hit_slash.mp3", 1.15f, 1.0f);
                if (!target.isAlive()) FlightBuff.grantDustStepFlight(hero);
            }
            trait.pendingMultiBaseDamage = -1;
            trait.pendingMultiForm = DustChargeBuff.Form.NONE;
        } else if (form == DustChargeBuff.Form.RAPIER) {
            // Step 1 deals 0.8x and keeps the base for step 2; step 2 deals 1.3x and then ends the
            // sequence.
            if (step == 1) {
                if (target != null && target.isAlive()) {
                    target.damage(Math.max(0, Math.round(trait.pendingMultiBaseDamage * 0.8f) - target.drRoll()), hero);
                    playSoundSafe("sounds/hit_stab.mp3", 1.05f, 1.25f);
                    if (!target.isAlive()) FlightBuff.grantDustStepFlight(hero);
                }
            } else if (step == 2) {
                if (target != null && target.isAlive()) {
                    target.damage(Math.max(0, Math.round(trait.pendingMultiBaseDamage * 1.3f) - target.drRoll()), hero);
                    playSoundSafe("fpd/mp3/eiv/eiv_needle_pierce.mp3", 1.05f, 0.96f);
                    if (target.isAlive()) {
                        // The push starts from where the sequence began, so the target is driven
                        // away from the hero's original side even if the hero has moved since.
                        int kb = trait.pendingMultiOriginPos >= 0 ? trait.pendingMultiOriginPos : hero.pos;
                        knockbackOneTile(hero, target, kb);
                    } else {
                        FlightBuff.grantDustStepFlight(hero);
                    }
                }
                trait.pendingMultiBaseDamage = -1;
                trait.pendingMultiForm = DustChargeBuff.Form.NONE;
            }
        } else if (form == DustChargeBuff.Form.WAR_HAMMER) {
            // Each barrage step hits the target and the stored splash list. Step 1 deals 0.55x and
            // step 2 deals 0.85x; a base of 20 gives 11 and 17 before defence.
            int dmg = Math.round(trait.pendingMultiBaseDamage * (step == 1 ? 0.55f : 0.85f));
            playSoundSafe("sounds/hit_slash.mp3", step == 1 ? 1.05f : 1.2f, step == 1 ? 1.15f : 0.95f);
            if (target != null && target.isAlive()) {
                target.damage(Math.max(0, dmg - target.drRoll()), hero);
                if (!target.isAlive()) FlightBuff.grantDustStepFlight(hero);
            }
            if (trait.pendingBarrageSplash != null) {
                for (Char c : trait.pendingBarrageSplash) {
                    if (c == null || c == target || !c.isAlive()) continue;
                    c.damage(Math.max(0, dmg - c.drRoll()), hero);
                    if (!c.isAlive()) FlightBuff.grantDustStepFlight(hero);
                }
            }
            // After step 2 a light dust cloud is seeded on the target's cell and all barrage state
            // is cleared.
            if (step >= 2) {
                if (target != null) seedLightDustGas(target.pos);
                trait.pendingMultiBaseDamage = -1;
                trait.pendingMultiForm = DustChargeBuff.Form.NONE;
                trait.pendingBarrageSplash = null;
            }
        }
    }

    /**
     * Public entry point used by the drivers and by the chain itself to move to the next step.
     */
    public static void startComboStep(Hero hero, Char target, DustManipulationTrait trait, DustChargeBuff buff,
                                      int stepIndex, int totalSteps, int weaveFromPos, boolean isRemoteForgedWave,
                                      int remoteDashCell, com.watabou.utils.Callback onAllDone) {
        playComboStep(hero, target, trait, buff, stepIndex, totalSteps, weaveFromPos, isRemoteForgedWave, remoteDashCell, onAllDone);
    }

    /** 播放一步同步连击动画，在动画的命中时刻结算攻击，结束后按需进入下一步。 */
    private static void playComboStep(Hero hero, Char target, DustManipulationTrait trait, DustChargeBuff buff,
                                      int stepIndex, int totalSteps,
                                      int weaveFromPos,
                                      boolean isRemoteForgedWave,
                                      int remoteDashCell,
                                      com.watabou.utils.Callback onAllDone) {
        // The chain stops and reports completion when the scene is gone, either side is dead or no
        // charge is left.
        if (GameScene.scene == null || !hero.isAlive() || !target.isAlive() || !buff.isReady()) {
            if (onAllDone != null) onAllDone.call();
            return;
        }

        // The form is only peeked here; the charge is spent by applyMeleeDustProc when the hit
        // callback runs the attack.
        DustChargeBuff.Form form = buff.activeForm();
        // When the step cannot be animated, only the first step still lands an ordinary synced
        // attack, and only if the hero can reach the target; later steps simply end the combo.
        if (form == DustChargeBuff.Form.NONE || !WeaponTypeFx.visible(hero, target)) {
            // 无法播放动画：首步仍结算一次普通攻击。
            if (stepIndex == 0 && hero.canAttack(target)) {
                hero.resolveSyncedMeleeAttack();
            }
            if (onAllDone != null) onAllDone.call();
            return;
        }

        // Peeks the umbrella state so the animation matches the branch that applyMeleeDustProc
        // will later choose by spending it.
        boolean umbClosed = buff.isNextUmbrellaClosed();
        // 远程突进只对锻刃形态生效。
        boolean remoteForged = isRemoteForgedWave && form == DustChargeBuff.Form.FORGED_BLADE;
        if (!remoteForged) {
            if (form == DustChargeBuff.Form.SCYTHE) {
                remoteDashCell = findBehindCell(hero, target);
            } else {
                remoteDashCell = -1;
            }
        }
        final int dashCell = remoteDashCell;
        java.util.ArrayList<Char> splashTargets = new java.util.ArrayList<>();
        // Hammer splash candidates are gathered now so the animation and the later damage use the
        // same list of enemies.
        if (form == DustChargeBuff.Form.WAR_HAMMER) {
            for (int delta : PathFinder.NEIGHBOURS9) {
                if (delta == 0) continue;
                int pos = target.pos + delta;
                if (pos < 0 || pos >= Dungeon.level.length()) continue;
                Char around = Actor.findChar(pos);
                if (around != null && around != hero && around.alignment == Char.Alignment.ENEMY && around.isAlive()) {
                    splashTargets.add(around);
                }
            }
        } else if (form == DustChargeBuff.Form.FORGED_BLADE) {
            // Flanks are measured from the dash cell when there is one, because that is where the
            // hero will strike from.
            splashTargets.addAll(findCleaveFlanks(hero, dashCell >= 0 ? dashCell : hero.pos, target));
        }
        boolean evolved = isFormEvolved(hero, form);
        // A next step exists only for Wanderers with steps left. The queue must hold more than one
        // form, since the current one has not been spent yet.
        boolean hasNextCombo = hero.subClass == HeroSubClass.DUST_WANDERER
                && stepIndex + 1 < totalSteps
                && buff.queuedCount() > 1;
        // 让命中回调拿到 FX 实例以回报命中结果。
        final DustManipulationFx[] fxHolder = new DustManipulationFx[1];
        DustManipulationFx.Options opts = new DustManipulationFx.Options();
        opts.splashTargets = splashTargets;
        opts.umbrellaClosed = umbClosed;
        opts.evolved = evolved;
        opts.remoteWave = remoteForged;
        opts.dashCell = dashCell;
        opts.weaveFromCell = weaveFromPos;
        opts.hasNextCombo = hasNextCombo;
        opts.comboStepIndex = stepIndex;
        opts.comboTotal = totalSteps;

        com.watabou.utils.Callback hitCb = new com.watabou.utils.Callback() {
            @Override
            public void call() {
                // For a remote forged wave the hero is moved next to the target at the moment of
                // impact, provided the cell is still free.
                if (remoteForged && dashCell >= 0 && dashCell != hero.pos && isHeroDashCell(hero, dashCell)) {
                    teleportHeroCleanly(hero, dashCell);
                }
                // syncFxActive is on only for the duration of this attack, so the proc skips its
                // own FX and defers splash; the finally block turns it off even when the attack
                // throws.
                setSyncFxActive(trait, true);
                setActiveComboStepIndex(trait, stepIndex);
                // Pending state from any earlier step is wiped so each step's proc starts from a
                // clean slate.
                clearPendingHammerBaseDamage(trait);
                clearPendingCleaveBaseDamage(trait);
                setPendingCleaveFlanks(trait, form == DustChargeBuff.Form.FORGED_BLADE ? splashTargets : null);
                clearPendingMultiBaseDamage(trait);
                setPendingMultiForm(trait, DustChargeBuff.Form.NONE);
                setPendingBarrageSplash(trait, form == DustChargeBuff.Form.WAR_HAMMER && evolved ? splashTargets : null);
                clearPendingHeadlessMultiSettle(trait);
                boolean bareHit;
                try {
                    // The first non-remote step resolves the hero's already started melee action;
                    // later steps and remote waves start a fresh attack on the target.
                    bareHit = (stepIndex == 0 && !remoteForged)
                            ? hero.resolveSyncedMeleeAttack()
                            : hero.attack(target);
                } finally {
                    setSyncFxActive(trait, false);
                }
                DustManipulationFx fxRef = fxHolder[0];
                if (fxRef != null) fxRef.setAttackHit(bareHit);
            }
        };
        // 锤击溅射与锻刃侧斩在动画的延后时刻结算。
        com.watabou.utils.Callback deferredHitCb = (form == DustChargeBuff.Form.WAR_HAMMER
                || form == DustChargeBuff.Form.FORGED_BLADE)
                ? new com.watabou.utils.Callback() {
                    @Override
                    public void call() {
                        if (form == DustChargeBuff.Form.WAR_HAMMER && !evolved) {
                            int hammerDmg = getPendingHammerBaseDamage(trait);
                            clearPendingHammerBaseDamage(trait);
                            // -1 means no plain-hammer proc stored damage during this step, for
                            // example on a miss, so no splash is dealt.
                            if (hammerDmg < 0) return;
                            for (Char other : splashTargets) {
                                if (other == null || !other.isAlive()) continue;
                                other.damage(Math.max(0, hammerDmg - other.drRoll()), hero);
                                if (!other.isAlive()) FlightBuff.grantDustStepFlight(hero);
                            }
                        } else if (form == DustChargeBuff.Form.FORGED_BLADE) {
                            int cleaveDmg = getPendingCleaveBaseDamage(trait);
                            clearPendingCleaveBaseDamage(trait);
                            // Same guard for the cleave: without a stored base no flank is hit.
                            if (cleaveDmg < 0) return;
                            for (Char other : splashTargets) {
                                if (other == null || !other.isAlive()) continue;
                                other.damage(Math.max(0, cleaveDmg - other.drRoll()), hero);
                                if (!other.isAlive()) FlightBuff.grantDustStepFlight(hero);
                            }
                        }
                    }
                }
                : null;

        // 进化的短剑/细剑/锤击：追打段由 FX 按动画节奏回调结算。
        if (evolved && (form == DustChargeBuff.Form.SHORT_SWORD
                || form == DustChargeBuff.Form.RAPIER
                || form == DustChargeBuff.Form.WAR_HAMMER)) {
            opts.onFollowupHit = new DustManipulationFx.FollowupCallback() {
                @Override
                public void onHit(int stepNum) {
                    applyFollowupHit(hero, target, trait, stepNum);
                }
            };
        }
        // The last callback runs when the step's animation ends; it either moves the hero into
        // position and starts the next step or finishes the chain.
        DustManipulationFx fx = fxHolder[0] = DustManipulationFx.playSynced(hero, target, form, opts, hitCb, deferredHitCb,
                new com.watabou.utils.Callback() {
                    @Override
                    public void call() {
                        if (hasNextCombo && hero.isAlive() && target.isAlive() && buff.isReady()) {
                            // 下一步的起始格为本步结束时英雄所在格；未移动则为 -1。
                            int nextWeaveCell = hero.pos;
                            DustChargeBuff.Form nextForm = buff.activeForm();
                            // For an evolved bridge next: the hero stays if the target is 3 or
                            // more cells away and reachable; otherwise he backs off to a cell near
                            // range 4, within the snipe range, that has a clear line to the
                            // target.
                            if (nextForm == DustChargeBuff.Form.BRIDGE && hasSpiralSnipe(hero)) {
                                if (Dungeon.level.distance(hero.pos, target.pos) >= 3
                                        && canDustReach(hero, target)) {
                                    nextWeaveCell = -1;
                                } else {
                                    int polearmCell = findBackstepRangeCell(hero, target, 4, spiralSnipeRange(hero));
                                    if (polearmCell >= 0 && polearmCell != hero.pos) {
                                        teleportHeroCleanly(hero, polearmCell);
                                    } else {
                                        nextWeaveCell = -1;
                                    }
                                }
                            } else if (nextForm != DustChargeBuff.Form.WAR_HAMMER || !hasDustBarrage(hero)) {
                                // The forward preference depends on the form just played. After
                                // rapier, great cone, umbrella or short sword the hero weaves
                                // forward around the target; otherwise he takes the nearest free
                                // adjacent cell.
                                boolean weaveStep = form == DustChargeBuff.Form.RAPIER
                                        || form == DustChargeBuff.Form.GREAT_CONE
                                        || form == DustChargeBuff.Form.DUST_UMBRELLA
                                        || form == DustChargeBuff.Form.SHORT_SWORD;
                                int weaveCell = findWeaveStepCell(hero, target, weaveStep);
                                if (weaveCell >= 0 && weaveCell != hero.pos) teleportHeroCleanly(hero, weaveCell);
                                else nextWeaveCell = -1;
                            } else if (Dungeon.level.distance(hero.pos, target.pos) >= 2
                                    && canDustReach(hero, target)) {
                                nextWeaveCell = -1;
                            } else {
                                int reachCell = findBackstepRangeCell(hero, target, 3, dustBarrageRange(hero));
                                if (reachCell >= 0 && reachCell != hero.pos) {
                                    teleportHeroCleanly(hero, reachCell);
                                } else {
                                    nextWeaveCell = -1;
                                }
                            }
                            // The chain continues only if the next form can still connect: normal
                            // reach, adjacency, a dust reach, or a bridge within 2 cells.
                            if (hero.canAttack(target)
                                    || Dungeon.level.adjacent(hero.pos, target.pos)
                                    || canDustReach(hero, target)
                                    || (nextForm == DustChargeBuff.Form.BRIDGE
                                        && Dungeon.level.distance(hero.pos, target.pos) <= 2)) {
                                startComboStep(hero, target, trait, buff, stepIndex + 1, totalSteps, nextWeaveCell,
                                        false, -1, onAllDone);
                                return;
                            }
                        }
                        if (onAllDone != null) onAllDone.call();
                    }
                });
        // If the FX could not be created, the attack resolves directly with no animation
        // callbacks, and the combo ends after this single step.
        if (fx == null) {
            // FX 未能播放：直接结算攻击。
            if (stepIndex == 0 && !remoteForged) {
                hero.resolveSyncedMeleeAttack();
            } else {
                hero.attack(target);
            }
            if (onAllDone != null) onAllDone.call();
        }
    }

    /** 无动画时逐步执行剩余的连击步。 */
    public static void executeHeadlessFollowupCombo(Hero hero, Char target, DustChargeBuff buff, int remainingSteps) {
        // Runs the remaining steps immediately, starting from step index 1. With 2 remaining steps
        // the attacks use indices 1 and 2, so the combo bonus applies to both.
        if (hero == null || target == null || buff == null) return;
        DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
        boolean prevCombo = trait != null && trait.activeComboRunning;
        if (trait != null && remainingSteps > 0) {
            trait.activeComboRunning = true;
        }
        try {
            // The loop ends early once the hero or the target dies or the queue runs dry.
            for (int s = 0; s < remainingSteps && hero.isAlive() && target.isAlive() && buff.isReady(); s++) {
                // Before each step the hero moves forward to a free cell around the target; an
                // unmoved result leaves him where he is.
                int forward = findWeaveStepCell(hero, target, true);
                if (forward >= 0 && forward != hero.pos) {
                    teleportHeroCleanly(hero, forward);
                }
                boolean canContinue = hero.canAttack(target)
                        || Dungeon.level.adjacent(hero.pos, target.pos)
                        || canDustReach(hero, target);
                // If the target is out of every kind of reach after moving, the remaining steps
                // are dropped.
                if (!canContinue) break;
                if (trait != null) setActiveComboStepIndex(trait, s + 1);
                hero.attack(target);
            }
        } finally {
            // The step index goes back to 0 and the previous combo flag is restored, even if an
            // attack throws.
            if (trait != null) {
                setActiveComboStepIndex(trait, 0);
                trait.activeComboRunning = prevCombo;
            }
        }
    }

    /**
     * Public wrapper so the FX follow-up callback can drive the private settlement.
     */
    public static void applyFollowupHit(Hero hero, Char target, DustManipulationTrait trait, int stepNum) {
        applySyncedFollowupHit(hero, target, trait, stepNum);
    }

    public static void setSyncFxActive(DustManipulationTrait trait, boolean active) {
        trait.syncFxActive = active;
    }

    /** 仅在图形环境可用时播放音效。 */
    private static void playSoundSafe(String path, float volume, float pitch) {
        // Without a running application or sound instance the call does nothing, which keeps
        // headless combat working.
        if (Gdx.app != null && Sample.INSTANCE != null) {
            Sample.INSTANCE.play(path, volume, pitch);
        }
    }

    /**
     * Seeds a 5x5 dust cloud on open cells. The amount falls with the ring distance: 140 at the
     * center, 100 on ring 1 and 60 on ring 2. Off-map and solid cells are skipped.
     */
    public static void seedDustGas(int center) {
        if (Dungeon.level == null || center < 0 || center >= Dungeon.level.length()) return;
        int w = Dungeon.level.width();
        int h = Dungeon.level.height();
        // Cells are row-major: x = cell % width and y = cell / width. With a width of 32, cell 170
        // is at (10, 5).
        int cx = center % w;
        int cy = center / w;
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                int x = cx + dx;
                int y = cy + dy;
                if (x < 0 || x >= w || y < 0 || y >= h) continue;
                int cell = x + y * w;
                if (Dungeon.level.solid[cell]) continue;
                int ring = Math.max(Math.abs(dx), Math.abs(dy));
                int amount = ring == 0 ? 140 : (ring == 1 ? 100 : 60);
                Blob gas = Blob.seed(cell, amount, DustGas.class);
                if (GameScene.scene != null) GameScene.add(gas);
            }
        }
    }

    /**
     * Lighter 3x3 cloud: 90 on the center cell and 50 on each open neighbour, with the same bounds
     * and solid checks.
     */
    public static void seedLightDustGas(int center) {
        if (Dungeon.level == null || center < 0 || center >= Dungeon.level.length()) return;
        int w = Dungeon.level.width();
        int h = Dungeon.level.height();
        int cx = center % w;
        int cy = center / w;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int x = cx + dx;
                int y = cy + dy;
                if (x < 0 || x >= w || y < 0 || y >= h) continue;
                int cell = x + y * w;
                if (Dungeon.level.solid[cell]) continue;
                int amount = dx == 0 && dy == 0 ? 90 : 50;
                Blob gas = Blob.seed(cell, amount, DustGas.class);
                if (GameScene.scene != null) GameScene.add(gas);
            }
        }
    }

    /**
     * Shortcut for a popup that is not a follow-up.
     */
    private static void showFormPopup(Hero hero, DustChargeBuff.Form form, boolean evolved) {
        showFormPopup(hero, form, evolved, false);
    }

    private static void showFormPopup(Hero hero, DustChargeBuff.Form form, boolean evolved, boolean followup) {
        // Nothing is shown without a sprite, for NONE, or when the form has no title for this
        // variant.
        if (hero == null || hero.sprite == null || form == null || form == DustChargeBuff.Form.NONE) return;
        String text = form.title(evolved, followup);
        if (text == null || text.isEmpty()) return;
        hero.sprite.showStatus(0x00FF00, text);
    }

    /**
     * 敌人身后一格（沿英雄→敌人方向延伸）若可落脚则返回该格，否则返回 -1。
     */
    public static int findBehindCell(Hero hero, Char target) {
        if (hero == null || target == null || Dungeon.level == null) return -1;
        int w = Dungeon.level.width();
        int h = Dungeon.level.height();
        int hx = hero.pos % w, hy = hero.pos / w;
        int tx = target.pos % w, ty = target.pos / w;
        int dx = Integer.signum(tx - hx);
        int dy = Integer.signum(ty - hy);
        if (dx == 0 && dy == 0) return -1;
        int key = tx + dx, ky = ty + dy;
        if (key < 0 || key >= w || ky < 0 || ky >= h) return -1;
        int dashCell = ky * w + key;
        return isHeroDashCell(hero, dashCell) ? dashCell : -1;
    }

    /** 在敌人周围选一个能直线命中敌人的后撤格，偏好接近 preferredRange 的距离和英雄当前一侧。 */
    public static int findBackstepRangeCell(Hero hero, Char target, int preferredRange, int maxRange) {
        if (hero == null || target == null || Dungeon.level == null) return -1;
        int w = Dungeon.level.width();
        int h = Dungeon.level.height();
        int hx = hero.pos % w, hy = hero.pos / w;
        int tx = target.pos % w, ty = target.pos / w;
        int faceX = hx - tx;
        int faceY = hy - ty;
        int radius = Math.max(2, maxRange);
        float bestScore = Float.NEGATIVE_INFINITY;
        int bestCell = -1;
        for (int oy = -radius; oy <= radius; oy++) {
            for (int ox = -radius; ox <= radius; ox++) {
                int pox = tx + ox;
                int poy = ty + oy;
                if (pox <= 0 || pox >= w - 1 || poy <= 0 || poy >= h - 1) continue;
                int range = Math.max(Math.abs(ox), Math.abs(oy));
                if (range < 2 || range > radius) continue;
                int cell = pox + poy * w;
                if (cell != hero.pos && !isHeroDashCell(hero, cell)) continue;
                Ballistica pathCheck = new Ballistica(cell, target.pos, 7);
                if (pathCheck.collisionPos != target.pos) continue;

                // Score: 4.5 lost per cell away from the preferred range; up to 6 gained for lying
                // on the hero's current side (cosine of the angle between the offset and the
                // hero's offset); 2 for the target's row or 1.2 for its column; and 0.45 lost per
                // cell of travel.
                float rangePenalty = -Math.abs(range - preferredRange) * 4.5f;
                float rightness = (ox * faceX + oy * faceY) /
                        ((float) Math.max(1.0, Math.hypot(ox, oy)) * (float) Math.max(1.0, Math.hypot(faceX, faceY)));
                float axisBonus = 0f;
                if (poy == ty) axisBonus += 2.0f;
                else if (pox == tx) axisBonus += 1.2f;
                // Example: preferred range 4, a candidate 4 cells away on the hero's side, in the
                // target's row and 2 cells from the hero scores 0 + 6 + 2 - 0.9 = 7.1.
                float score = rangePenalty + rightness * 6.0f + axisBonus
                        - Dungeon.level.distance(hero.pos, cell) * 0.45f;
                if (score > bestScore) {
                    bestScore = score;
                    bestCell = cell;
                }
            }
        }
        return bestCell;
    }

    /**
     * 在敌人相邻格中挑选连击的下一步落脚格。
     * forward 为真时偏好英雄前进方向的格子，否则偏好离英雄最近的格子；横向同行格加分。
     */
    public static int findWeaveStepCell(Hero hero, Char target, boolean forward) {
        if (hero == null || target == null || Dungeon.level == null) return -1;
        int w = Dungeon.level.width();
        int hx = hero.pos % w, hy = hero.pos / w;
        int tx = target.pos % w, ty = target.pos / w;
        int vax = tx - hx, vay = ty - hy;
        float bestScore = Float.NEGATIVE_INFINITY;
        int best = -1;
        for (int d : PathFinder.NEIGHBOURS8) {
            int cell = target.pos + d;
            if (!isHeroDashCell(hero, cell)) continue;
            int cx = cell % w, cy = cell / w;
            int cross = Interpolation.dot(cy, ty, vay, (cx - tx) * vax);
            float score = forward ? cross * 3f : -Dungeon.level.distance(hero.pos, cell);
            if (cy == ty && cx != tx) score += 1.2f;
            if (score > bestScore) {
                bestScore = score;
                best = cell;
            }
        }
        // Falls back to the hero's own cell when nothing is free, or in non-forward mode when the
        // hero is already adjacent, so callers treat an unchanged cell as "no move".
        if (best >= 0 && (forward || !Dungeon.level.adjacent(hero.pos, target.pos))) return best;
        return hero.pos;
    }

    /** 以 atkPos 为攻击位置时，与目标相邻的其他敌人（侧斩目标）。 */
    public static List<Char> findCleaveFlanks(Hero hero, int atkPos, Char target) {
        ArrayList<Char> out = new ArrayList<>();
        if (hero == null || target == null || Dungeon.level == null) return out;
        for (int d : PathFinder.NEIGHBOURS8) {
            int p = atkPos + d;
            if (p < 0 || p >= Dungeon.level.length()) continue;
            if (p == target.pos) continue;
            if (!Dungeon.level.adjacent(p, target.pos)) continue;
            Char c = Actor.findChar(p);
            if (c != null && c != hero && c != target
                    && c.alignment == Char.Alignment.ENEMY && c.isAlive()) {
                out.add(c);
            }
        }
        return out;
    }

    /** 找一个与目标格相邻、可以突进到的格子：优先弹道上目标前一格，否则取离英雄最近的相邻格。 */
    public static int findFrontDashCell(Hero hero, int targetPos) {
        if (hero == null || Dungeon.level == null) return -1;
        // An adjacent hero needs no dash, so his own cell is returned.
        if (Dungeon.level.adjacent(hero.pos, targetPos)) return hero.pos;
        int pathBefore = -1;
        Ballistica line = new Ballistica(hero.pos, targetPos, 7);
        // Walks the projectile path and keeps the last cell before the target, i.e. the natural
        // cell to land on when charging in a straight line.
        for (int pos : line.path) {
            if (pos == targetPos) break;
            pathBefore = pos;
        }
        // That cell is accepted only if the hero may stand there and it actually touches the
        // target; otherwise the nearest free neighbour of the target is used. Returns -1 when
        // every neighbour is blocked.
        if (pathBefore >= 0 && (pathBefore == hero.pos || isHeroDashCell(hero, pathBefore)) && Dungeon.level.adjacent(pathBefore, targetPos)) {
            return pathBefore;
        }
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int d : PathFinder.NEIGHBOURS8) {
            int pos = targetPos + d;
            if (!isHeroDashCell(hero, pos)) continue;
            int dist = Dungeon.level.distance(hero.pos, pos);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos;
            }
        }
        return best;
    }

    /**
     * A cell is usable when it is in range and inside the map, empty, and passable; a flying hero
     * may also use avoided cells and pits.
     */
    public static boolean isHeroDashCell(Hero hero, int pos) {
        if (hero == null || Dungeon.level == null || pos < 0 || pos >= Dungeon.level.length()) return false;
        if (!Dungeon.level.insideMap(pos)) return false;
        if (Actor.findChar(pos) != null) return false;
        if (!(Dungeon.level.passable[pos] || (hero.flying && Dungeon.level.avoid[pos]))) return false;
        return !Dungeon.level.pit[pos] || hero.flying;
    }

    /**
     * Moves the hero without any path or validity check, so callers choose the cell with
     * isHeroDashCell or the find helpers first. The level's occupation handling, the sprite
     * placement and (with a scene) field of view are updated in that order.
     */
    public static void teleportHeroCleanly(Hero hero, int pos) {
        if (hero == null || Dungeon.level == null || pos < 0 || pos >= Dungeon.level.length()) return;
        hero.pos = pos;
        Dungeon.level.occupyCell(hero);
        if (hero.sprite != null) hero.sprite.place(pos);
        if (GameScene.scene != null) Dungeon.observe();
    }

    public static void knockbackOneTile(Hero hero, Char target, int fromPos) {
        if (hero == null || target == null || !target.isAlive() || Dungeon.level == null) return;
        // Rooted or immovable targets are never pushed.
        if (target.rooted || target.properties().contains(Char.Property.IMMOVABLE)) return;
        int w = Dungeon.level.width();
        int h = Dungeon.level.height();
        int hx = fromPos % w, hy = fromPos / w;
        int tx = target.pos % w, ty = target.pos / w;
        // The push direction is the sign of each axis difference from fromPos, so a target
        // diagonal to the source is pushed diagonally. The destination is clamped to the map, and
        // a clamped result equal to the target's cell means no push.
        int dx = Integer.signum(tx - hx);
        int dy = Integer.signum(ty - hy);
        if (dx == 0 && dy == 0) return;
        int nx = Math.max(0, Math.min(w - 1, tx + dx));
        int ny = Math.max(0, Math.min(h - 1, ty + dy));
        int dest = nx + ny * w;
        if (dest == target.pos) return;

        // 有画面且不在连击/同步动画中时用 throwChar 击飞，否则直接移动一格。
        Ballistica throwPath = new Ballistica(target.pos, dest, 6);
        DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
        // During combos, synced animations, headless runs or for targets without a sprite, the
        // target just steps one cell; otherwise the blast-wave throw moves it 1 cell with its
        // visual.
        boolean suppressThrowFx = Gdx.app == null || target.sprite == null
                || (trait != null && (trait.activeComboRunning || trait.syncFxActive));
        if (suppressThrowFx) {
            if (throwPath.dist < 1) return;
            // path.get(1) is the first cell after the target's own cell. The move is abandoned if
            // that cell is blocked or occupied, and there is no collision damage.
            int next = throwPath.path.get(1);
            if (!(Dungeon.level.passable[next] || (target.flying && Dungeon.level.avoid[next])) || Actor.findChar(next) != null) return;
            int oldPos = target.pos;
            target.pos = next;
            Dungeon.level.occupyCell(target);
            if (target.sprite != null) target.sprite.move(oldPos, next);
            if (GameScene.scene != null) Dungeon.observe();
            return;
        }
        WandOfBlastWave.throwChar(target, throwPath, 1, false, true, hero);
    }

    /**
     * Starts the synced dust-form attack animation on the render thread.
     * Returns false when it can't be played, so the caller attacks normally.
     */
    public static boolean tryStartAttackFx(Hero hero, Char target) {
        if (hero == null || target == null || Gdx.app == null || GameScene.scene == null) return false;
        DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
        if (trait == null) return false;

        DustChargeBuff buff = DustChargeBuff.getOrAttach(hero);
        // Returns false, so the caller attacks normally, when no charge is ready or the target is
        // not visible for the animation.
        if (buff == null || !buff.isReady() || !WeaponTypeFx.visible(hero, target)) return false;

        // Wanderer plays every queued form as one combo; others swing once.
        final int totalSteps = hero.subClass == HeroSubClass.DUST_WANDERER ? Math.max(1, buff.queuedCount()) : 1;

        // Scheduled for the render thread; conditions are checked again there because the game
        // state may have changed in between.
        Game.runOnRenderThread(new com.watabou.utils.Callback() {
            @Override
            public void call() {
                if (GameScene.scene != null
                        && hero.isAlive()
                        && target.isAlive()
                        && WeaponTypeFx.visible(hero, target)
                        && buff.isReady()) {
                    setActiveComboRunning(trait, totalSteps > 1);
                    setActiveComboStepIndex(trait, 0);
                    // When the combo ends, the flags are reset and hero.next() is called.
                    startComboStep(hero, target, trait, buff, 0, totalSteps, -1, false, -1, new Callback() {
                        @Override
                        public void call() {
                            setActiveComboRunning(trait, false);
                            setActiveComboStepIndex(trait, 0);
                            hero.next();
                        }
                    });
                    return;
                }
                // Fallback when the animation can no longer start: resolve a plain synced attack
                // if possible, otherwise drop the pending action; either way the hero's turn
                // advances.
                if (GameScene.scene != null && hero.isAlive() && target.isAlive() && hero.canAttack(target)) {
                    hero.resolveSyncedMeleeAttack();
                } else {
                    hero.curAction = null;
                }
                hero.next();
            }
        });
        // true means the attack is now owned by the render-thread task, even if that task later
        // falls back to a plain attack.
        return true;
    }

    @Override
    public void onHeroAct(Hero hero) {
        // A new hero action starts a fresh attack context, but inside a combo the flags are kept
        // so the steps share one kill-flight grant.
        if (!activeComboRunning) {
            triggeredThisAttack = false;
            killFlightGrantedThisAttack = false;
        }
    }

    @Override
    public void onHeroKill(Hero hero, Char target) {
        // Kills grant flight only when a dust form fired this attack, at most once per attack.
        if (triggeredThisAttack && !killFlightGrantedThisAttack) {
            killFlightGrantedThisAttack = true;
            FlightBuff.grantDustStepFlight(hero);
        }
    }

    @Override
    public void onTraitAdded(Hero hero) {
        super.onTraitAdded(hero);
        // Creates or fetches the charge buff as soon as the trait is gained, so the form queue
        // exists before the first attack.
        DustChargeBuff.getOrAttach(hero);
    }

}
