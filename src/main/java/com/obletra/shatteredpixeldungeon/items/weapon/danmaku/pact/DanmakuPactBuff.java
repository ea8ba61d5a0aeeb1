/*
 * Keeps the hero's danmaku loadout and pact state as a buff that stays on the hero. The loadout is
 * four parallel card arrays indexed by slot. The buff also holds the focus meter, affix tiers,
 * trade tiers and per-turn counters, and feeds combat, elemental and stat hooks from them. Firing
 * is passed to a DanmakuFiringEngine that is created lazily and given this buff, and preparedIndex
 * together with findNextIndependentSlot decides which slot starts the next shot. Each mob hit that
 * qualifies costs one focus, and reaching zero kills the hero with this buff as the cause. All
 * state is saved to a Bundle under flat indexed keys and read back in restoreFromBundle.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FocusAbsorbEffect;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuText;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.ElementalHook;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

public class DanmakuPactBuff extends Buff implements Hero.Doom, CombatHook, ElementalHook, StatProvider {

        /**
         * Sets the length of all four card arrays in the constructor and in restoreFromBundle, and
         * every slot loop runs to it, so changing it only takes effect once those arrays are
         * reallocated.
         */
        public int maxSlots = 3;
        /**
         * Slot where the search for the next independent card starts; validatePreparedIndex moves
         * it onto a usable slot or back to 0.
         */
        public int preparedIndex = 0;
        /**
         * fireDirection counts eighth-turns (π/4 each) and fireDirection24 counts
         * twenty-fourth-turns (π/12 each); getFireAngle uses the finer one only when is24Direction
         * is set and AIM_FINE_COMPASS has a tier.
         */
        public int fireDirection = 0;
        public int fireDirection24 = 0;

        /**
         * Transient, so it is not saved; engine() builds it on first use after creation or
         * loading, with a back-reference to this buff.
         */
        private transient com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuFiringEngine engine;
        public com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuFiringEngine engine() {
                if (engine == null){
                        engine = new com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuFiringEngine(this);
                }
                return engine;
        }
        public boolean is24Direction = false;

        // affix system
        public EnumMap<DanmakuPactAffix, Integer> affixes = new EnumMap<>(DanmakuPactAffix.class);
        /**
         * Current affix offer, normally up to five entries, rebuilt by rerollOfferedAffixes;
         * lockedAffixes marks offers to keep across rerolls.
         */
        public java.util.ArrayList<DanmakuPactAffix> offeredAffixes = new java.util.ArrayList<>();
        public java.util.HashSet<DanmakuPactAffix> lockedAffixes = new java.util.HashSet<>();
        /**
         * Subtracted from the level-based allowance in getAvailableRefreshes.
         */
        public int pactRefreshesUsed = 0;

        /**
         * Drops by one per qualifying mob hit in modifyDamageTaken and rises on kills in
         * onHeroDealtDamage, where it is capped at maxFocus.
         */
        public int maxFocus = 15;
        public int focus = 15;

        /**
         * overloadStacks rises per danmaku hit up to twice the ROUND_OVERLOAD tier and decays in
         * act; bigShotCharge stops at 5; grazeMomentumStacks stops at 3; shieldGainedThisTurn caps
         * barrage shielding and is zeroed each act.
         */
        public int overloadStacks = 0;
        public int bigShotCharge = 0;
        public int grazeMomentumStacks = 0;
        public int rhythmShotCount = 0;
        public int shieldGainedThisTurn = 0;

        /**
         * Speed, damage and evasion tiers scale stat multipliers in contributeStats; all five
         * tiers are saved and restored.
         */
        public int tradeDamageTier = 0;
        public int tradeSlotTier = 0;
        public int tradeEvasionTier = 0;
        public int tradeStoneTier = 0;
        public int tradeSpeedTier = 0;

        /**
         * Main cards; hooks, effectors and subDanmakus are parallel arrays, so index i in each of
         * them describes the same slot, and getSlotForCard searches all four.
         */
        public SpellCard[] slots;
        public SpellCard[] hooks;

        /**
         * Per-slot mutation kind; its texts come from Messages keyed by the constant name, with
         * the effect text under name plus "_effect".
         */
        public enum MutationType {
                NONE, OVERCLOCK, IMPACT, ACCELERATION, ECHO, PIERCING, HOMING, ELEMENTAL, CHAOS;

                public String title() {
                        return Messages.get(MutationType.class, name());
                }

                public String effect() {
                        return Messages.get(MutationType.class, name() + "_effect");
                }

                public String desc() {
                        // NONE has no effect text, so it shows only its title.
                        return this == NONE ? title() : title() + ": " + effect();
                }
        }

        /**
         * Maps a slot index to its mutation; in this class only ELEMENTAL is read, in the two
         * element conversion hooks.
         */
        public HashMap<Integer, MutationType> mutatedSlots = new HashMap<>();

        public SpellCard[] effectors;
        public SpellCard[] subDanmakus;

        public DanmakuPactBuff() {
                super();
                // The four arrays get equal length from the default maxSlots, which the index
                // loops elsewhere depend on.
                slots = new SpellCard[maxSlots];
                hooks = new SpellCard[maxSlots];
                effectors = new SpellCard[maxSlots];
                subDanmakus = new SpellCard[maxSlots];
                revivePersists = true;
        }

        /**
         * check if given card (or any card nested inside it) requires an input parameter.
         */
        public static boolean effectorNeedsParameter(SpellCard card, int depth) {
                // The depth cap ends the recursion with false past eight levels of nesting, so a
                // very deep or self-referencing chain of nested effectors cannot recurse forever.
                if (card == null || depth > 8) return false;
                if (card.needsParameter()) return true;

                // A container needs a parameter if either nested effector does, and a condition
                // card if its single nested effector does; any other card type relies only on its
                // own needsParameter.
                if (card instanceof com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard) {
                        com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard c =
                                        (com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard) card;
                        return effectorNeedsParameter(c.nestedEffector1, depth + 1)
                                        || effectorNeedsParameter(c.nestedEffector2, depth + 1);
                }
                if (card instanceof com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard) {
                        com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard c =
                                        (com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard) card;
                        return effectorNeedsParameter(c.nestedEffector, depth + 1);
                }
                return false;
        }

        private int getSlotForCard(SpellCard card) {
                // Matches by identity, not equals, and returns the first slot where the card sits
                // in any of the four arrays, or -1 if it is absent or null.
                if (card == null) return -1;
                for (int i = 0; i < maxSlots; i++) {
                        if (slots[i] == card || hooks[i] == card || effectors[i] == card || subDanmakus[i] == card) {
                                return i;
                        }
                }
                return -1;
        }

        // delegates to the firing engine
        public static boolean holdActorThread() {
                // Static pass-through so callers can ask without going through a buff instance.
                return com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuFiringEngine.holdActorThread();
        }

        public int getTargetCellAlongFireAngle(int range) {
                // Returns cell 0 when there is no hero.
                if (Dungeon.hero == null) return 0;
                int w = Dungeon.level.width();
                int h = Dungeon.level.height();
                // Splits the hero's cell into column and row, steps range tiles along the fire
                // angle, then rounds and clamps to the map. Example: width 32, hero at cell 100
                // gives (4,3); fireDirection 2 gives angle π/2 and range 5 gives (4,8), so cell
                // 4+8*32 = 260. Positive angles turn toward higher rows.
                int cx = Dungeon.hero.pos % w;
                int cy = Dungeon.hero.pos / w;

                double angle = getFireAngle();
                double targetX = cx + range * Math.cos(angle);
                double targetY = cy + range * Math.sin(angle);

                int tx = (int) Math.max(0, Math.min(w - 1, Math.round(targetX)));
                int ty = (int) Math.max(0, Math.min(h - 1, Math.round(targetY)));

                return tx + ty * w;
        }

        public double getFireAngle() {
                // Example: fireDirection24 of 5 gives 5π/12, or 75 degrees; without the compass
                // affix, fireDirection of 3 gives 3π/4.
                if (getAffixTier(DanmakuPactAffix.AIM_FINE_COMPASS) > 0 && is24Direction) {
                        return fireDirection24 * (Math.PI / 12.0);
                }
                return fireDirection * (Math.PI / 4.0);
        }

        public void ensureOfferedAffixes() {
                if (offeredAffixes == null) offeredAffixes = new java.util.ArrayList<>();
                // Rolls only when the offer is empty, so reopening keeps an existing offer
                // unchanged.
                if (offeredAffixes.isEmpty()) {
                        rerollOfferedAffixes();
                }
        }

        /**
         * Replaces just the unlocked portion of the current offer. The locked portion
         * keeps its order and any locked affix that reached max tier is dropped.
         * The remaining places, up to five offers, are filled with random candidates.
         */
        public void rerollOfferedAffixes() {
                // Null guards let this method run even if the collections were never created.
                if (offeredAffixes == null) offeredAffixes = new java.util.ArrayList<>();
                if (lockedAffixes == null) lockedAffixes = new java.util.HashSet<>();

                // Offered affixes that are locked and still below max tier are kept first, in
                // their current order; locked affixes that reached max tier fall out here.
                java.util.ArrayList<DanmakuPactAffix> overflowAffixes = new java.util.ArrayList<>();
                for (DanmakuPactAffix a : offeredAffixes) {
                        if (lockedAffixes.contains(a) && getAffixTier(a) < a.maxTier) {
                                overflowAffixes.add(a);
                        }
                }
                // Candidates leave out maxed affixes and kept ones, so the new offer has no
                // duplicates.
                java.util.ArrayList<DanmakuPactAffix> candidates = new java.util.ArrayList<>();
                for (DanmakuPactAffix a : DanmakuPactAffix.values()) {
                        if (getAffixTier(a) < a.maxTier && !overflowAffixes.contains(a)) candidates.add(a);
                }
                java.util.Collections.shuffle(candidates);
                offeredAffixes.clear();
                offeredAffixes.addAll(overflowAffixes);
                // Example: two kept and ten candidates add three random ones, giving five. With
                // fewer candidates the offer is shorter, and with more than five kept none are
                // added.
                int replaceCount = Math.min(5 - overflowAffixes.size(), candidates.size());
                for (int i = 0; i < replaceCount; i++) offeredAffixes.add(candidates.get(i));
        }

        public boolean toggleAffixLock(DanmakuPactAffix affix) {
                // Returns the new lock state: true when the affix has just become locked, false
                // when it was unlocked or is null.
                if (affix == null) return false;
                if (lockedAffixes == null) lockedAffixes = new java.util.HashSet<>();
                if (lockedAffixes.contains(affix)) {
                        lockedAffixes.remove(affix);
                        return false;
                }
                lockedAffixes.add(affix);
                return true;
        }

        public int getAvailableRefreshes(Hero hero) {
                // One refresh per five hero levels, minus those used, and never below zero.
                // Example: level 12 gives 2, so with 3 used the result is 0; a null hero counts as
                // level 0.
                return Math.max(0, (hero == null ? 0 : hero.lvl / 5) - pactRefreshesUsed);
        }

        public boolean isAffixLocked(DanmakuPactAffix affix) {
                return affix != null && lockedAffixes != null && lockedAffixes.contains(affix);
        }

        public int getAffixTier(DanmakuPactAffix affix) {
                // Affixes never set count as tier 0.
                if (affix == null) return 0;
                return affixes.getOrDefault(affix, 0);
        }

        public void setAffixTier(DanmakuPactAffix affix, int tier) {
                if (affix == null) return;
                // Clamps into 0..maxTier, so a request for tier 7 on an affix with maxTier 3
                // stores 3; tier 0 is stored as an entry rather than removed.
                affixes.put(affix, Math.min(affix.maxTier, Math.max(0, tier)));
        }

        @Override
        public boolean act(){

                // Only main-slot cooldowns count down, one per turn; hooks, effectors and sub
                // danmaku are not touched.
                for (SpellCard sp : slots){
                        if (sp != null && sp.cooldown > 0){
                                sp.cooldown--;
                        }
                }

                // Starts a new barrage-field shield budget for onDanmakuHit each turn.
                shieldGainedThisTurn = 0;
                // firedDanmakuLastTurn is set outside this method; a turn that consumes the flag
                // keeps the overload stacks, and each turn without it drops one stack.
                if (firedDanmakuLastTurn) {
                        firedDanmakuLastTurn = false;
                } else if (overloadStacks > 0) {
                        overloadStacks--;
                }

                // Schedules the next act one turn later, so both the cooldowns and the decay above
                // run once per turn.
                spend(TICK);
                return true;
        }

        public boolean hasBigShot() {
                for (SpellCard c : slots) {
                        // True if any main slot holds a big-shot card.
                        if (c != null && c.isBigShot()) return true;
                }
                return false;
        }

        public void addBigShotCharge() {
                // Charge is capped at 5 and only grows while a big-shot card is equipped; the
                // status text appears only on the step that reaches 5.
                if (bigShotCharge >= 5) return;
                if (hasBigShot()) {
                        bigShotCharge++;
                        if (bigShotCharge == 5 && target != null && target.sprite != null) {
                                target.sprite.showStatus(0x00FF00, DanmakuText.get("big_shot_full"));
                        }
                }
        }

        /**
         * Set to mark a turn with danmaku fire; act clears it and skips overload decay for that
         * turn.
         */
        public boolean firedDanmakuLastTurn = false;

        public void firePilotDanmaku(double angle, float delay) {
                // Does nothing if the hero is missing or dead, or no independent card is loaded.
                if (Dungeon.hero == null || !Dungeon.hero.isAlive()) return;

                int startIdx = findNextIndependentSlot(preparedIndex);
                if (startIdx == -1) return;

                SpellCard card = slots[startIdx];
                if (card == null) return;

                // Aims at the cell along the current fire angle at the next independent card's
                // range, then fires as a sub danmaku that ignores cooldown, with no reference slot
                // (-1) and the pilot label.
                int targetCell = getTargetCellAlongFireAngle(card.range());
                fireInternal(targetCell, true, true, delay, -1, DanmakuText.get("pilot"));
        }

        public void fire(int param){
                // Normal firing is done entirely by the engine.
                engine().fire(param);
        }

        // find the next card that should be casted independently.
        public int findNextIndependentSlot(int startIdx) {
                // Slot i+1 is dependent when slot i has a main card, a hook and an effector that
                // needs a parameter; dependent slots are never chosen as a starting point. The
                // last slot cannot mark anything past the end.
                boolean[] isDependent = new boolean[maxSlots];
                for (int i = 0; i < maxSlots - 1; i++) {
                        if (slots[i] != null && hooks[i] != null) {
                                if (effectors[i] != null && effectorNeedsParameter(effectors[i], 0)) {
                                        isDependent[i+1] = true;
                                }
                        }
                }

                // Scans every slot once, wrapping from startIdx, which must lie in 0..maxSlots-1.
                // Example with three slots where slot 1 is dependent: starting at 1 checks 1, then
                // 2, then 0.
                for (int i = 0; i < maxSlots; i++) {
                        int idx = (startIdx + i) % maxSlots;
                        if (slots[idx] != null && !isDependent[idx]) {
                                return idx;
                        }
                }
                return -1;
        }

        public void validatePreparedIndex() {
                // Moves preparedIndex to the next usable slot from its current position, or to 0
                // when no independent card exists.
                int next = findNextIndependentSlot(preparedIndex);
                if (next != -1) {
                        preparedIndex = next;
                } else {
                        preparedIndex = 0;
                }
        }

        public boolean hasAnyDanmaku() {
                // False when every slot is empty or dependent.
                return findNextIndependentSlot(preparedIndex) != -1;
        }

        public boolean removeSlotCard(int index) {
                // The card's collect() must succeed before the slot is cleared; if it fails, the
                // slot stays and false is returned without revalidating. An already empty slot
                // still revalidates and returns true.
                if (slots[index] != null) {
                        if (!slots[index].collect()) return false;
                        slots[index] = null;
                }
                validatePreparedIndex();
                return true;
        }

        public boolean removeHookCard(int index) {
                // Same rule as removeSlotCard, applied to the hook; removing a hook can turn the
                // next slot independent again, hence the revalidation.
                if (hooks[index] != null) {
                        if (!hooks[index].collect()) return false;
                        hooks[index] = null;
                }
                validatePreparedIndex();
                return true;
        }

        public boolean removeEffectorCard(int index) {
                // Same rule as removeSlotCard, applied to the effector, which also decides whether
                // the next slot is dependent.
                if (effectors[index] != null) {
                        if (!effectors[index].collect()) return false;
                        effectors[index] = null;
                }
                validatePreparedIndex();
                return true;
        }

        /**
         * Empty override: calling detach on this buff does nothing, so the pact stays on the hero.
         */
        @Override
        public void detach(){
                // never removed
        }

        @Override
        public int modifyDamageTaken(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Object source, int amount) {
                // Only positive damage from a Mob counts, and only while the hero is alive, not
                // invulnerable to that source's class and under neither time-stasis buff. Each
                // such hit costs one focus whatever its amount.
                if (amount > 0 && source instanceof com.obletra.shatteredpixeldungeon.actors.mobs.Mob
                                && hero.isAlive() && !hero.isInvulnerable(source.getClass())
                                && hero.buff(com.obletra.shatteredpixeldungeon.items.artifacts.TimekeepersHourglass.timeStasis.class) == null
                                && hero.buff(com.obletra.shatteredpixeldungeon.actors.buffs.TimeStasis.class) == null) {
                        focus--;
                        // Three shield per tier goes onto the hero's Barrier on every counted hit,
                        // including the one that empties focus.
                        int emergencyTier = getAffixTier(DanmakuPactAffix.DEF_EMERGENCY_BARRIER);
                        if (emergencyTier > 0) {
                                int shield = emergencyTier * 3;
                                Barrier barrier = Buff.affect(hero, Barrier.class);
                                barrier.setShield(barrier.shielding() + shield);
                                if (hero.sprite != null) {
                                        hero.sprite.showStatus(0x00FF00, DanmakuText.get("emergency_shield", shield));
                                }
                        }
                        // When focus runs out it is reset to half of max but at least 1 (15 gives
                        // 7), then HP is set to 0 and the hero dies with this buff as cause;
                        // returning 0 adds no further damage. Focus from 1 to 4 gives a warning
                        // and a red flash instead.
                        if (focus <= 0) {
                                focus = Math.max(1, maxFocus / 2);
                                hero.HP = 0;
                                hero.die(this);
                                return 0;
                        } else if (focus <= 4) {
                                GLog.w(DanmakuText.get("focus_low", focus, maxFocus));
                                GameScene.flash(0x60FF0000);
                        }
                }
                return amount;
        }

        @Override
        public int onWeaponHit(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, com.obletra.shatteredpixeldungeon.items.weapon.Weapon weapon, com.obletra.shatteredpixeldungeon.actors.Char target, int damage, boolean pursuit) {
                // Hits flagged as pursuit cannot start another pursuit, which stops chains; damage
                // passes through unchanged.
                if (!pursuit && getAffixTier(DanmakuPactAffix.PURSUIT_MELEE) > 0) {
                        tryPursuit(target, DanmakuPactAffix.PURSUIT_MELEE, null);
                }
                return damage;
        }

        @Override
        public void onWandHit(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, com.obletra.shatteredpixeldungeon.items.wands.Wand wand, com.obletra.shatteredpixeldungeon.actors.Char target, int damage) {
                // Wand hits carry no pursuit flag here, so every hit can roll a pursuit while the
                // affix has a tier.
                if (getAffixTier(DanmakuPactAffix.PURSUIT_WAND) > 0) {
                        tryPursuit(target, DanmakuPactAffix.PURSUIT_WAND, null);
                }
        }

        @Override
        public void onMissileHit(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon missile, com.obletra.shatteredpixeldungeon.actors.Char target) {
                // Same rule as the wand hook, for missile hits.
                if (getAffixTier(DanmakuPactAffix.PURSUIT_MISSILE) > 0) {
                        tryPursuit(target, DanmakuPactAffix.PURSUIT_MISSILE, null);
                }
        }

        @Override
        public void onDanmakuHit(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, SpellCard card, com.obletra.shatteredpixeldungeon.actors.Char target, int damage, boolean pursuit) {
                // Debuff and combo pursuits roll only on hits that were not themselves pursuits.
                if (!pursuit) {
                        if (getAffixTier(DanmakuPactAffix.PURSUIT_DEBUFF) > 0) {
                                tryPursuit(target, DanmakuPactAffix.PURSUIT_DEBUFF, null);
                        }
                        if (getAffixTier(DanmakuPactAffix.PURSUIT_COMBO) > 0) {
                                // Combo aims the next independent card after the one that hit.
                                // Example with three slots: a card in slot 2 searches from slot 0.
                                // The nextIdx != cardIdx check stops a lone card from combining
                                // with itself.
                                int cardIdx = getSlotForCard(card);
                                SpellCard nextCard = null;
                                if (cardIdx >= 0) {
                                        int nextIdx = findNextIndependentSlot((cardIdx + 1) % maxSlots);
                                        if (nextIdx >= 0 && nextIdx != cardIdx) {
                                                nextCard = slots[nextIdx];
                                        }
                                }
                                if (nextCard != null) {
                                        tryPursuit(target, DanmakuPactAffix.PURSUIT_COMBO, nextCard);
                                }
                        }
                }

                // Every danmaku hit, pursuit or not, adds a stack up to twice the tier; tier 2
                // caps at 4.
                int overloadTier = getAffixTier(DanmakuPactAffix.ROUND_OVERLOAD);
                if (overloadTier > 0) {
                        overloadStacks = Math.min(overloadTier * 2, overloadStacks + 1);
                        if (hero.sprite != null) hero.sprite.showStatus(0x00FF00, DanmakuText.get("overload", overloadStacks));
                }

                // Each hit gives tier shield, limited to four times the tier per turn. Example at
                // tier 2: the first four hits give 2 each and the fifth gives 0 until act resets
                // the count.
                int barrageTier = getAffixTier(DanmakuPactAffix.DEF_BARRAGE_FIELD);
                if (barrageTier > 0) {
                        int remainingCap = barrageTier * 4 - shieldGainedThisTurn;
                        int shield = Math.min(barrageTier, remainingCap);
                        if (shield > 0) {
                                shieldGainedThisTurn += shield;
                                Barrier barrier = Buff.affect(hero, Barrier.class);
                                barrier.setShield(barrier.shielding() + shield);
                        }
                }

                int attuneTier = getAffixTier(DanmakuPactAffix.ELEM_ATTUNEMENT);
                // Cards without an element are skipped. Each hit has a 2% chance per tier to raise
                // that element's resistance by 0.01, up to 0.50.
                if (attuneTier > 0 && card.element != null) {
                        if (Random.Float() < attuneTier * 0.02f) {
                                float curRes = hero.getElementalResistance(card.element.elementStr);
                                if (curRes < 0.50f) {
                                        hero.setElementalResistance(card.element.elementStr, Math.min(0.50f, curRes + 0.01f));
                                        GLog.p(DanmakuText.get("attune", card.element.title(), Math.round((curRes + 0.01f) * 100)));
                                }
                        }
                }
        }

        @Override
        public void onDeath() {
                // Hero.Doom callback used when the hero dies with this buff as the cause, as in
                // modifyDamageTaken.
                Dungeon.fail( this );
                GLog.n(Messages.get(this, "ondeath"));
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
                super.restoreFromBundle(bundle);
                // A stored cooldown above 100000 is cleared with clearTime.
                if (cooldown() > 100000f) {
                        clearTime();
                }

                firedDanmakuLastTurn = bundle.getBoolean("fired_last_turn");
                shieldGainedThisTurn = bundle.getInt("shield_this_turn");

                // maxSlots must be read before the arrays are reallocated below, because their
                // length comes from it.
                if (bundle.contains("maxSlots")) {
                        maxSlots = bundle.getInt("maxSlots");
                }
                preparedIndex = bundle.getInt("preparedIndex");
                fireDirection = bundle.getInt("fireDirection");
                if (bundle.contains("fireDirection24")) fireDirection24 = bundle.getInt("fireDirection24");
                if (bundle.contains("is24Direction")) is24Direction = bundle.getBoolean("is24Direction");
                // A missing maxFocus falls back to 15; other missing keys keep the field's current
                // value.
                if (bundle.contains("maxFocus")) {
                        maxFocus = bundle.getInt("maxFocus");
                } else {
                        maxFocus = 15;
                }
                if (bundle.contains("focus")) {
                        focus = bundle.getInt("focus");
                }
                if (bundle.contains("pactRefreshesUsed")) pactRefreshesUsed = bundle.getInt("pactRefreshesUsed");

                if (bundle.contains("overloadStacks")) {
                        overloadStacks = bundle.getInt("overloadStacks");
                        // bigShotCharge is only read when overloadStacks is present, and defaults
                        // to 0 when its own key is missing.
                        bigShotCharge = bundle.contains("bigShotCharge") ? bundle.getInt("bigShotCharge") : 0;
                }
                if (bundle.contains("grazeMomentumStacks")) grazeMomentumStacks = bundle.getInt("grazeMomentumStacks");
                if (bundle.contains("rhythmShotCount")) rhythmShotCount = bundle.getInt("rhythmShotCount");

                // migration from old boolean trades
                if (bundle.contains("tradeSpeedHP") && bundle.getInt("tradeSpeedHP") > 0) tradeSpeedTier = 1;
                // Older boolean or int trade keys map to tier 1; the tier keys read next override
                // them whenever they are present.
                if (bundle.contains("tradeDamageDone") && bundle.getBoolean("tradeDamageDone")) tradeDamageTier = 1;
                if (bundle.contains("tradeSlotDone") && bundle.getBoolean("tradeSlotDone")) tradeSlotTier = 1;

                if (bundle.contains("tradeSpeedTier")) tradeSpeedTier = bundle.getInt("tradeSpeedTier");
                if (bundle.contains("tradeDamageTier")) tradeDamageTier = bundle.getInt("tradeDamageTier");
                if (bundle.contains("tradeSlotTier")) tradeSlotTier = bundle.getInt("tradeSlotTier");
                if (bundle.contains("tradeEvasionTier")) tradeEvasionTier = bundle.getInt("tradeEvasionTier");
                if (bundle.contains("tradeStoneTier")) tradeStoneTier = bundle.getInt("tradeStoneTier");

                // Resize slots based on new maxSlots
                slots = new SpellCard[maxSlots];
                // Arrays are rebuilt at the restored size, and slots with no saved card stay null.
                hooks = new SpellCard[maxSlots];
                effectors = new SpellCard[maxSlots];
                subDanmakus = new SpellCard[maxSlots];

                for (int i = 0; i < maxSlots; i++) {
                        if (bundle.contains("slots" + i))  slots[i] = (SpellCard) bundle.get("slots" + i);
                        if (bundle.contains("hooks" + i))  hooks[i] = (SpellCard) bundle.get("hooks" + i);
                        if (bundle.contains("effectors" + i)) effectors[i] = (SpellCard) bundle.get("effectors" + i);
                        if (bundle.contains("subDanmakus" + i))  subDanmakus[i] = (SpellCard) bundle.get("subDanmakus" + i);
                }

                // Restores flattened key/value pairs; names that no longer match a MutationType
                // are silently skipped.
                mutatedSlots.clear();
                if (bundle.contains("mutatedSlots_size")) {
                        int size = bundle.getInt("mutatedSlots_size");
                        for (int i = 0; i < size; i++) {
                                int k = bundle.getInt("mutatedSlots_k_" + i);
                                String v = bundle.getString("mutatedSlots_v_" + i);
                                try {
                                        mutatedSlots.put(k, MutationType.valueOf(v));
                                } catch (Exception ignored) {}
                        }
                }

                // Saved tiers go straight into the map, without the clamp setAffixTier applies;
                // unknown affix names are skipped.
                affixes.clear();
                if (bundle.contains("affixes_count")) {
                        int size = bundle.getInt("affixes_count");
                        for (int i = 0; i < size; i++) {
                                String k = bundle.getString("affix_k_" + i);
                                int v = bundle.getInt("affix_v_" + i);
                                try {
                                        affixes.put(DanmakuPactAffix.valueOf(k), v);
                                } catch (Exception ignored) {}
                        }
                }

                // Offer order follows the saved indices, so the list comes back in the order it
                // was stored.
                offeredAffixes.clear();
                if (bundle.contains("offered_count")) {
                        int size = bundle.getInt("offered_count");
                        for (int i = 0; i < size; i++) {
                                String k = bundle.getString("offered_k_" + i);
                                try {
                                        offeredAffixes.add(DanmakuPactAffix.valueOf(k));
                                } catch (Exception ignored) {}
                        }
                }

                // The locked set is rebuilt the same way; its order does not matter.
                lockedAffixes.clear();
                if (bundle.contains("locked_count")) {
                        int size = bundle.getInt("locked_count");
                        for (int i = 0; i < size; i++) {
                                String k = bundle.getString("locked_k_" + i);
                                try {
                                        lockedAffixes.add(DanmakuPactAffix.valueOf(k));
                                } catch (Exception ignored) {}
                        }
                }

                // These three keys are read again; focus becomes maxFocus only when the key is
                // absent and the read yields 0.
                preparedIndex = bundle.getInt("preparedIndex");
                fireDirection = bundle.getInt("fireDirection");
                focus = bundle.getInt("focus");
                if (focus == 0 && !bundle.contains("focus")) focus = maxFocus;
        }

        @Override
        public void storeInBundle(Bundle bundle) {
                // Key layout mirrors restoreFromBundle; null card entries are not written, so they
                // read back as null.
                super.storeInBundle(bundle);
                bundle.put("maxSlots", maxSlots);
                bundle.put("fired_last_turn", firedDanmakuLastTurn);
                bundle.put("shield_this_turn", shieldGainedThisTurn);
                bundle.put("preparedIndex", preparedIndex);
                bundle.put("fireDirection", fireDirection);
                bundle.put("fireDirection24", fireDirection24);
                bundle.put("is24Direction", is24Direction);
                bundle.put("focus", focus);
                bundle.put("maxFocus", maxFocus);
                bundle.put("pactRefreshesUsed", pactRefreshesUsed);

                bundle.put("overloadStacks", overloadStacks);
                bundle.put("bigShotCharge", bigShotCharge);
                bundle.put("grazeMomentumStacks", grazeMomentumStacks);
                bundle.put("rhythmShotCount", rhythmShotCount);

                bundle.put("tradeSpeedTier", tradeSpeedTier);
                bundle.put("tradeDamageTier", tradeDamageTier);
                bundle.put("tradeSlotTier", tradeSlotTier);
                bundle.put("tradeEvasionTier", tradeEvasionTier);
                bundle.put("tradeStoneTier", tradeStoneTier);

                for (int i = 0; i < maxSlots; i++) {
                        if (slots[i] != null)  bundle.put("slots" + i, slots[i]);
                        if (hooks[i] != null)  bundle.put("hooks" + i, hooks[i]);
                        if (effectors[i] != null) bundle.put("effectors" + i, effectors[i]);
                        if (subDanmakus[i] != null)  bundle.put("subDanmakus" + i, subDanmakus[i]);
                }

                // Each map is flattened into a count plus numbered key and value entries; HashMap
                // order is arbitrary, but each key stays paired with its value through the shared
                // index.
                bundle.put("mutatedSlots_size", mutatedSlots.size());
                int idx = 0;
                for (java.util.Map.Entry<Integer, MutationType> entry : mutatedSlots.entrySet()) {
                        bundle.put("mutatedSlots_k_" + idx, entry.getKey().intValue());
                        bundle.put("mutatedSlots_v_" + idx, entry.getValue().name());
                        idx++;
                }

                bundle.put("affixes_count", affixes.size());
                idx = 0;
                for (java.util.Map.Entry<DanmakuPactAffix, Integer> entry : affixes.entrySet()) {
                        bundle.put("affix_k_" + idx, entry.getKey().name());
                        bundle.put("affix_v_" + idx, entry.getValue().intValue());
                        idx++;
                }

                // Offers are written by list position, keeping their order.
                bundle.put("offered_count", offeredAffixes.size());
                for (int i = 0; i < offeredAffixes.size(); i++) {
                        bundle.put("offered_k_" + i, offeredAffixes.get(i).name());
                }

                bundle.put("locked_count", lockedAffixes.size());
                int lockedIdx = 0;
                for (DanmakuPactAffix a : lockedAffixes) {
                        bundle.put("locked_k_" + lockedIdx, a.name());
                        lockedIdx++;
                }
        }

        /**
         * Spell-card triggers are doubled, or quadrupled when the card sits in an
         * ELEMENTAL-mutated slot and has an element; ELEM_SURGE then adds 20% per tier. Example:
         * surge tier 3 in a mutated slot gives 4 × 1.6 = 6.4. Any other trigger returns base
         * unchanged.
         */
        @Override
        public float modifyElementIntensityConversion(Hero hero, String elementString, Object triggerObj, float base) {
                if (triggerObj instanceof SpellCard) {
                        SpellCard card = (SpellCard) triggerObj;
                        int slot = getSlotForCard(card);
                        float multiplier;
                        if (slot >= 0 && mutatedSlots.get(slot) == MutationType.ELEMENTAL && card.element != null) {
                                multiplier = 4.0f;
                        } else {
                                multiplier = 2.0f;
                        }
                        int surgeTier = getAffixTier(DanmakuPactAffix.ELEM_SURGE);
                        if (surgeTier > 0) {
                                multiplier *= surgeTier * 0.2f + 1.0f;
                        }
                        return base * multiplier;
                }
                return base;
        }

        /**
         * Same multiplier rule as the intensity hook, applied to layer conversion.
         */
        @Override
        public float modifyElementLayerConversion(Hero hero, String elementString, Object triggerObj, float base) {
                if (triggerObj instanceof SpellCard) {
                        SpellCard card = (SpellCard) triggerObj;
                        int slot = getSlotForCard(card);
                        float multiplier;
                        if (slot >= 0 && mutatedSlots.get(slot) == MutationType.ELEMENTAL && card.element != null) {
                                multiplier = 4.0f;
                        } else {
                                multiplier = 2.0f;
                        }
                        int surgeTier = getAffixTier(DanmakuPactAffix.ELEM_SURGE);
                        if (surgeTier > 0) {
                                multiplier *= surgeTier * 0.2f + 1.0f;
                        }
                        return base * multiplier;
                }
                return base;
        }

        @Override public void onHeroDealtDamage(Hero hero, Char enemy, int dmg) {
                // Counts as a kill when damage covers HP plus shielding. One roll picks 3, 2 or 1
                // restore points; at tier 0 the base is 0.2, so 3 needs a roll below 0.009375, 2
                // below 0.04375 and 1 below 0.146875.
                if (enemy.HP + enemy.shielding() <= dmg) {
                        int focusTier = getAffixTier(DanmakuPactAffix.FOC_RESTORE_PROB);
                        float baseProb = 0.2f + 0.12f * focusTier;
                        float roll = Random.Float();
                        int restorePoints = 0;
                        if (roll < baseProb * 0.046875f) restorePoints = 3;
                        else if (roll < baseProb * 0.21875f) restorePoints = 2;
                        else if (roll < baseProb * 0.734375f) restorePoints = 1;

                        if (restorePoints > 0) {
                                // At full focus the points are not added, but the absorb effects
                                // still play with the full flag and the overflow affixes below get
                                // their chance.
                                boolean atMaxFocus = focus >= maxFocus;
                                if (!atMaxFocus) {
                                        focus = Math.min(maxFocus, focus + restorePoints);
                                        if (hero.sprite != null) hero.sprite.showStatus(0x00FF00, DanmakuText.get("focus_gain", restorePoints));
                                }

                                // One effect per point, starting from the enemy sprite's centre
                                // or, without a sprite, its tile centre.
                                if (hero.sprite != null && hero.sprite.parent != null) {
                                        PointF target = enemy.sprite != null ? enemy.sprite.center() : DungeonTilemap.tileCenterToWorld(enemy.pos);
                                        for (int i = 0; i < restorePoints; i++) {
                                                FocusAbsorbEffect effect = new FocusAbsorbEffect(target, hero, i, restorePoints, atMaxFocus);
                                                hero.sprite.parent.add(effect);
                                        }
                                }

                                if (atMaxFocus) {
                                        // Overflow gives three shield per tier; arcane overflow
                                        // has a 5% chance per tier to apply ArtifactRecharge for
                                        // 1.
                                        int overflowTier = getAffixTier(DanmakuPactAffix.FOC_OVERFLOW_SHIELD);
                                        if (overflowTier > 0) {
                                                int shield = overflowTier * 3;
                                                Barrier barrier = Buff.affect(hero, Barrier.class);
                                                barrier.setShield(barrier.shielding() + shield);
                                                if (hero.sprite != null) hero.sprite.showStatus(0x00FF00, DanmakuText.get("overflow_shield", shield));
                                        }

                                        int arcaneTier = getAffixTier(DanmakuPactAffix.FOC_ARCANE_OVERFLOW);
                                        if (arcaneTier > 0 && Random.Float() < arcaneTier * 0.05f) {
                                                Buff.affect(hero, com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge.class, 1f);
                                                if (hero.sprite != null) hero.sprite.showStatus(0x00FF00, DanmakuText.get("arcane_overflow"));
                                        }
                                }
                        }

                        // On a kill, a 20% chance per tier gives one charge to the first wand in
                        // belongings below max, then stops.
                        int drainTier = getAffixTier(DanmakuPactAffix.ELEM_MANA_DRAIN);
                        if (drainTier > 0 && Random.Float() < drainTier * 0.2f) {
                                if (hero.belongings != null) {
                                        for (com.obletra.shatteredpixeldungeon.items.Item item : hero.belongings) {
                                                if (item instanceof com.obletra.shatteredpixeldungeon.items.wands.Wand) {
                                                        com.obletra.shatteredpixeldungeon.items.wands.Wand wand = (com.obletra.shatteredpixeldungeon.items.wands.Wand) item;
                                                        if (wand.curCharges < wand.maxCharges) {
                                                                wand.curCharges++;
                                                                com.obletra.shatteredpixeldungeon.items.Item.updateQuickslot();
                                                                if (hero.sprite != null) hero.sprite.showStatus(0x00FF00, DanmakuText.get("mana_drain"));
                                                                break;
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }

        @Override public void onHeroDodge(Hero hero, Char enemy) {
                // Each dodge has a 20% chance per tier to grant Adrenaline for 1, and with the
                // momentum affix adds one stack up to 3.
                int graze = getAffixTier(DanmakuPactAffix.DEF_GRAZE_ADRENALINE);
                if (graze > 0 && Random.Float() < graze * 0.2f) {
                        Buff.affect(hero, com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline.class, 1f);
                        if (hero.sprite != null) hero.sprite.showStatus(0x00FF00, DanmakuText.get("graze_rush"));
                }
                if (getAffixTier(DanmakuPactAffix.DEF_GRAZE_MOMENTUM) > 0) {
                        grazeMomentumStacks = Math.min(3, grazeMomentumStacks + 1);
                        if (hero.sprite != null) hero.sprite.showStatus(0x00FF00, DanmakuText.get("momentum", grazeMomentumStacks));
                }
        }

        @Override public String toString() {
                return Messages.get(this, "name");
        }

        @Override public String desc(){
                // The description shows current and maximum focus.
                return Messages.get(this, "desc", focus, maxFocus);
        }

        @Override public void contributeStats(Char character, StatType stat, StatAccumulator stats){
                // Only heroes get these multipliers, each added under its own source name.
                if (!(character instanceof Hero)) return;
                Hero hero = (Hero) character;

                if (stat == StatType.SPEED) {
                        // Trade speed adds 50% per tier, so tier 2 gives ×2.0; the levitation
                        // bonus of 10% per tier applies only while flying or levitating.
                        if (tradeSpeedTier > 0) {
                                stats.addMultiplier(this, "DanmakuSpeed", 1f + 0.5f * tradeSpeedTier);
                        }
                        boolean onAir = hero.flying || hero.buff(com.obletra.shatteredpixeldungeon.actors.buffs.Levitation.class) != null;
                        int airSpeed = getAffixTier(DanmakuPactAffix.BUFF_LEVITATION_SPEED);
                        if (onAir && airSpeed > 0) {
                                stats.addMultiplier(this, "DanmakuLevSpeed", 1f + 0.1f * airSpeed);
                        }
                } else if (stat == StatType.ATTACK_DAMAGE) {
                        // Trade damage adds 15% per tier, so tier 2 gives ×1.3.
                        if (tradeDamageTier > 0) {
                                stats.addMultiplier(this, "DanmakuDamage", 1f + 0.15f * tradeDamageTier);
                        }
                } else if (stat == StatType.EVASION) {
                        // Trade evasion adds 15% per tier and DEF_NIMBLE_STEP adds 8% per tier, as
                        // two separate multipliers.
                        if (tradeEvasionTier > 0) {
                                stats.addMultiplier(this, "DanmakuEvasion", 1f + 0.15f * tradeEvasionTier);
                        }
                        int nimble = getAffixTier(DanmakuPactAffix.DEF_NIMBLE_STEP);
                        if (nimble > 0) {
                                stats.addMultiplier(this, "DanmakuNimble", 1f + 0.08f * nimble);
                        }
                }
        }

        // pursuits
        public void tryPursuit(com.obletra.shatteredpixeldungeon.actors.Char target, DanmakuPactAffix trigger, SpellCard sourceCard) {
                // Never fires at a dead target, at the hero, or when the hero is missing or dead.
                if (target == null || !target.isAlive() || Dungeon.hero == null || !Dungeon.hero.isAlive()) return;
                if (target == Dungeon.hero) return;

                int tier = getAffixTier(trigger);
                if (tier <= 0) return;
                String sourceName = trigger.title();

                // Triggers not listed keep chance 0 and never fire. For PURSUIT_DEBUFF the chance
                // grows with the target's negative buffs: tier 2 with three debuffs gives 0.30.
                float prob = 0f;
                switch (trigger) {
                        case PURSUIT_MELEE: prob = 0.10f * tier; break;
                        case PURSUIT_MISSILE: prob = 0.06f * tier; break;
                        case PURSUIT_WAND: prob = 0.08f * tier; break;
                        case PURSUIT_COMBO: prob = 0.04f * tier; break;
                        case PURSUIT_DEBUFF:
                                int debuffCount = 0;
                                for (com.obletra.shatteredpixeldungeon.actors.buffs.Buff b : target.buffs()) {
                                        if (b.type == com.obletra.shatteredpixeldungeon.actors.buffs.Buff.buffType.NEGATIVE) {
                                                debuffCount++;
                                        }
                                }
                                prob = 0.05f * tier * debuffCount;
                                break;
                }

                if (prob > 0f && Random.Float() < prob) {
                        firePursuit(target, sourceCard, sourceName);
                }
        }

        public void firePursuit(com.obletra.shatteredpixeldungeon.actors.Char target, SpellCard sourceCard, String sourceName) {
                // Repeats the liveness checks so it can be called directly, without tryPursuit.
                if (target == null || !target.isAlive() || Dungeon.hero == null || !Dungeon.hero.isAlive() || target == Dungeon.hero) return;

                // Finds the slot of the source card; with no source card, or one not found, the
                // reference index stays -1.
                int cardIdx = -1;
                if (sourceCard != null) {
                        cardIdx = getSlotForCard(sourceCard);
                        if (cardIdx < 0) {
                                for (int i = 0; i < maxSlots; i++) {
                                        if (subDanmakus[i] == sourceCard) {
                                                cardIdx = i;
                                                break;
                                        }
                                }
                        }
                }

                // Falls back to the next independent slot when the source slot holds neither a
                // main card nor a sub danmaku.
                int startIdx = cardIdx;
                if (startIdx >= 0 && startIdx < maxSlots) {
                        if (slots[startIdx] == null && (startIdx >= subDanmakus.length || subDanmakus[startIdx] == null)) {
                                startIdx = findNextIndependentSlot(preparedIndex);
                        }
                } else {
                        startIdx = findNextIndependentSlot(preparedIndex);
                }

                SpellCard card = null;
                if (startIdx >= 0 && startIdx < maxSlots) {
                        card = slots[startIdx];
                } else if (startIdx >= 0 && startIdx < subDanmakus.length) {
                        card = subDanmakus[startIdx];
                }

                String sub = (sourceName != null) ? DanmakuText.get("pursuit_named", sourceName) : DanmakuText.get("pursuit");

                // Fires at the target's current cell, ignoring cooldown, as a sub danmaku with no
                // delay, using the source slot as reference and a label naming the source when
                // there is one.
                fireInternal(target.pos, true, true, 0f, cardIdx, sub);
        }

        public void fireInternal(int targetCell, boolean ignoreCooldown, boolean isSubDanmaku, float delay, int refIdx, String subLabel) {
                // Pass-through so hooks and pursuits share the engine's firing path.
                engine().fireInternal(targetCell, ignoreCooldown, isSubDanmaku, delay, refIdx, subLabel);
        }

        // release danmakus
        public void releaseFrozenDanmaku(List<int[]> frozenData) {
                // Pass-through to the engine, which handles the frozen danmaku data.
                engine().releaseFrozenDanmaku(frozenData);
        }

}
