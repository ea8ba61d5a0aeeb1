/*
 * Runs a jungle boss made of a head mob plus nine segment mobs, whose cells form one chain that
 * moves as a unit. The head owns the body: it works out new chain cell arrays through
 * AnacondaRules and writes them back with applyChain and applyCells, and syncParts copies its
 * health onto every segment. Each act repairs and syncs the chain, then the Hunting state ticks
 * cooldowns and does one of these: digest a swallowed hero, squeeze a coiled one, resolve a
 * telegraphed pending move, or let trySpecial pick and telegraph a new one. Damage runs through
 * capHPLoss: belly hits, then water concealment, then scale absorption, then a phase-1 cap that
 * starts a two-act molt, after which phase 2 adds the roll, the flooding storm and double speed in
 * water. Public static helpers take any Char, decide how knockback, bolts, buffs, bombs and blobs
 * treat the body, and hand the result back to the caller.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Alchemy;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blizzard;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ConfusionGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.actors.blobs.Inferno;
import com.obletra.shatteredpixeldungeon.actors.blobs.ParalyticGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.SacrificialFire;
import com.obletra.shatteredpixeldungeon.actors.blobs.StenchGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.WellWater;
import com.obletra.shatteredpixeldungeon.actors.buffs.Amok;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Charm;
import com.obletra.shatteredpixeldungeon.actors.buffs.Corruption;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Frost;
import com.obletra.shatteredpixeldungeon.actors.buffs.LockedFloor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.PersistentTargetedCell;
import com.obletra.shatteredpixeldungeon.effects.Pushing;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.TengusMask;
import com.obletra.shatteredpixeldungeon.items.artifacts.LloydsBeacon;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBossLevel;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaPartSprite;
import com.obletra.shatteredpixeldungeon.ui.BossHealthBar;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.event.ForcedWeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;

import java.util.Arrays;

/**
 * Jungle boss: a head plus nine {@link AnacondaSegment} parts that are moved as one chain.
 * The pure rules live in {@link AnacondaRules}; this class applies them to the level.
 */
public class MudAnaconda extends Mob {

    //scale armour on the head; absorbs damage until broken
    public int scale;

    /**
     * Set as the first step of die, so any nested or later call to die returns at once instead of
     * killing segments and expelling a second time.
     */
    boolean dying = false;
    //set while a control buff is applied through receiveControl, so it is neither blocked nor diluted
    private boolean transferring = false;

    //index 0 is this head, 1..9 are the segments
    private final AnacondaSegment[] parts = new AnacondaSegment[10];

    /**
     * Turns until trySpecial may run. Hunting.act counts it down once per whole turn, a pick
     * resets it to nextCd (3 or 4), and endCoil raises it to at least 3.
     */
    int specialCd = 4;
    /**
     * Set to 10 when a coil ends or the hero is swallowed; trySpecial only weights the coil while
     * this is 0 or below.
     */
    int coilCd = 0;
    /**
     * Set to 12 by thrashWater; the thrash is only offered again once it has counted down to 0.
     */
    int thrashCd = 0;
    //0 none, 1 sweep, 2 dash, 3 coil, 5 roll
    int pending = 0;
    //generation of the pending move, so stale warnings can tell they are outdated
    private int pendingSerial = 0;
    /**
     * Direction index for a sweep or dash, or the roll side (1 or -1) chosen by pickRollSide;
     * cancelPending resets it to -1.
     */
    int pendingDir = -1;
    /**
     * Hero cell when the coil was telegraphed; doCoil only closes the ring if the hero still
     * stands there.
     */
    int pendingCell = -1;

    /**
     * True from the dash telegraph until cancelPending. While set, hiddenCell counts every water
     * cell as hidden, not just murky ones, and hiddenFrom passes it to the concealment rule.
     */
    public boolean diving = false;

    /**
     * Hunting.act clears it at the start of every act, so the flag set by trySpecial's drag pick
     * is used, if at all, by an attack in that same act.
     */
    boolean dragNext = false; //next hit tries to drag the victim toward the water

    /**
     * Set when the hero breaks free (endCoil with voluntary true); the next Hunting.act spends its
     * whole turn just clearing it.
     */
    boolean loosen = false;

    /**
     * True while the hero is held; coilCenter and coilRingLen describe the ring, and checkCoil or
     * endCoil clear it.
     */
    public boolean coiled = false;

    /**
     * Starts at 1; finishMolt sets 2, which enables the roll, blockOutside rings, swallowing,
     * flood steps and the water speed bonus.
     */
    public int phase = 1;
    /**
     * 0 when not molting, 1 right after startMolt, 2 after the split; while above 0 act only
     * advances the molt, capHPLoss returns 0, isInvulnerable is true and knockback is absorbed.
     */
    public int moltStage = 0;

    /**
     * Copy of the chain cells where finishMolt laid the shed skin; saved with the boss and nulled
     * by clearHusk.
     */
    public int[] huskChain = null;

    /**
     * Ordered cells planned by startStorm; floodStep converts the next share of them on each whole
     * turn in phase 2.
     */
    int[] floodCells = null;
    /**
     * -1 before the storm; 0 to 3 name the next share to flood, and floodStep does nothing once it
     * reaches 4.
     */
    int floodTurn = -1;
    /**
     * Last whole turn whose cooldowns were counted down; starting at Integer.MIN_VALUE makes the
     * first Hunting.act always tick.
     */
    private int cdTurn = Integer.MIN_VALUE;

    /**
     * Cells marked by the current telegraph, kept so they can be saved and redrawn after a load;
     * warn drops any beyond the 48th.
     */
    private final int[] warnCells = new int[48];

    /**
     * Colour of each entry in warnCells, at the same index.
     */
    private final int[] warnColors = new int[48];

    /**
     * Number of valid entries in warnCells; reset to 0 whenever a move is telegraphed or
     * cancelled.
     */
    private int warnCount = 0;

    /**
     * Set by restoreFromBundle when saved warnings exist, and cleared by redrawWarnings once it
     * has re-added the markers.
     */
    public volatile boolean rewarn = false;

    /**
     * Incremented once per bellyGas call, after bellyGasA and bellyGasB hold that call's colours,
     * so a change of value marks a new gas event.
     */
    public volatile int bellyGasSerial = 0;

    /**
     * Incremented once per handled belly bomb, before any damage is dealt.
     */
    public volatile int bellyBoomSerial = 0;

    /**
     * Colour pair of the last belly gas; the initial values equal the pair bellyGas writes for the
     * poison case.
     */
    public volatile int bellyGasA = 0x6EBE46;
    public volatile int bellyGasB = 0x468C32;

    /**
     * Hero cell when the ring closed; tryPushOut pushes ring parts away from it, and openGap does
     * nothing while it is negative.
     */
    int coilCenter = -1;
    /**
     * How many chain entries, counted from the head, form the ring; inRing accepts indices below
     * it only while coiled.
     */
    int coilRingLen = 0;

    /**
     * Squeezes in the current coil, starting at 0; it feeds squeezeDamage, and the hero is
     * released after 4 unless swallowed first.
     */
    int squeezes = 0;

    /**
     * Actor time of the last counted struggle, so several hits landing at the same time count
     * once.
     */
    private float lastStruggleTime = -1f;

    /**
     * Reused one-element out buffer for absorbByScale, avoiding an allocation on every hit.
     */
    private final int[] scaleTmp = new int[1];

    public MudAnaconda() {
        spriteClass = AnacondaPartSprite.class;

        HT = HP = 300;
        EXP = 20;

        defenseSkill = 12;
        viewDistance = 12;

        properties.add(Property.BOSS);
        properties.add(Property.BEAST);
        properties.add(Property.AQUATIC);
        properties.add(Property.IMMOVABLE);

        mobDamageType = "PIERCE_TYPE";
        // The segments get the same table through this helper, so a hit costs the same wherever it
        // lands.
        applySharedResistances(this);

        // The boss waits asleep until notice or wake switches it to HUNTING.
        state = SLEEPING;

        immunities.add(Charm.class);
        immunities.add(Terror.class);
        immunities.add(Dread.class);
        immunities.add(Corruption.class);
        immunities.add(Amok.class);

        scale = 30;

        // Replaces the inherited hunting state with the subclass below; restoreFromBundle compares
        // state against this instance.
        HUNTING = new Hunting();
    }

    //applies the incoming hit to the scale layer; returns the overflow damage and writes the remaining scale to out[0]
    public static int absorbByScale(Char target, int scale0, int raw, int[] out) {
        // The raw hit is split into the part that passes through (over) and the part the scales
        // soak; e.g. if scaleOverflow gives 4 for a raw hit of 10, soaked is 6 and 4 reaches HP.
        int over = AnacondaRules.scaleOverflow(scale0, raw);
        int sc = AnacondaRules.scaleAfter(scale0, raw);
        out[0] = sc;
        int soaked = raw - over;

        CharSprite sp = target.sprite;
        if (sp != null && Dungeon.level != null && Dungeon.level.heroFOV[target.pos]) {
            // Feedback appears only for hits fully soaked by the scales; the absorb text is
            // skipped if the same hit leaves no scale, leaving room for the break text below.
            if (soaked > 0 && over == 0) {
                if (sp instanceof AnacondaPartSprite) ((AnacondaPartSprite) sp).suppressNextZero = true;
                if (sc > 0) sp.showStatus(0xFFFF00, Messages.get(MudAnaconda.class,
                        "scales_absorb") + " -" + soaked);
            }
            // Fires only on the hit that takes the scale from a positive value to 0, so the break
            // text and sound play once per break.
            if (raw > 0 && scale0 > 0 && sc == 0) {
                target.sprite.showStatus(0xFF8800, Messages.get(MudAnaconda.class, "scales_break"));
                // Sounds play only when Gdx.audio is non-null, as in playAnaSfx.
                if (Gdx.audio != null) Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_ANA_SCALE_BREAKS),
                        0.96f, Random.Float(0.94f, 1.06f));
            }
        }
        // Callers treat the overflow as the damage left for HP.
        return over;
    }

    //without scales, blunt and pierce damage are no longer resisted
    public static float adjustForScale(int scale, String damageType, float dr) {
        // With scale 0, a PIERCE_TYPE hit gets -0.2 in place of the 0.20 set in
        // applySharedResistances; any other element, or any positive scale, keeps dr unchanged.
        if (scale <= 0 && ("BLUNT_TYPE".equals(damageType)
                || "PIERCE_TYPE".equals(damageType))) return -0.2f;
        return dr;
    }

    private boolean anyPartSeen() {
        // The head is checked first; the loop then starts at index 1 to test only the segments.
        if (seen(pos)) return true;
        Char[] alive = parts();
        // parts returns null while any segment is missing, and then only the head counts.
        if (alive == null) return false;
        for (int i = 1; i < alive.length; i++) if (seen(alive[i].pos)) return true;
        return false;
    }

    //resistances shared by the head and every segment
    public static void applySharedResistances(Char c) {
        // Positive values are resistances, negative ones weaknesses; adjustForScale later drops
        // the blunt and pierce entries once the scales break.
        c.setElementalResistance("BLUNT_TYPE",          0.20f);
        c.setElementalResistance("PIERCE_TYPE",         0.20f);
        c.setElementalResistance("CHOP_TYPE",          -0.25f);
        c.setElementalResistance("FIRE_ELEMENT",        0.25f);
        c.setElementalResistance("ICE_ELEMENT",        -0.35f);
        c.setElementalResistance("ELECTRICITY_ELEMENT",-0.35f);
        c.setElementalResistance("CORROSION_ELEMENT",  -0.20f);
        c.setElementalResistance("DARK_ELEMENT",        0.20f);
        c.setElementalResistance("DISINTEGRATE_ELEMENT",-0.20f);
    }

    //a bomb going off inside the belly hurts both the swallowed hero and the boss; returns true if handled here
    public static boolean bellyBomb(Object src, int cell) {
        // Returns false, leaving normal bomb handling to the caller, unless the hero is engulfed
        // and swallowed by a living boss and the blast cell is the hero's cell or a body cell.
        Hero hero = Dungeon.hero;
        if (hero == null || !hero.engulfed) return false;
        MudAnaconda a = find();
        if (a == null || !a.isAlive() || a.bellyBuff() == null) return false;
        if (cell != hero.pos && !a.isPartCell(cell)) return false;
        // Damage grows with depth d, from d+4 to 3d+12; at d = 10 the roll is between 14 and 42.
        int dmg = Random.NormalIntRange(Dungeon.scalingDepth() + 4, 3 * Dungeon.scalingDepth() + 12);
        ++a.bellyBoomSerial;
        if (a.sprite != null) a.sprite.flash();
        PixelScene.shake(3, 0.5f);
        GLog.p(Messages.get(a, "belly_bomb"));
        // The hero takes a share worked out by bellyBombHeroDamage, while the boss takes the full
        // roll through bellyPool, which skips the scales and the phase-1 cap.
        hero.damage(AnacondaRules.bellyBombHeroDamage(dmg), src);
        // A hero killed by the blast ends the game here, and the boss is not damaged.
        if (!hero.isAlive()) {
            Dungeon.fail(src);
            return true;
        }
        a.bellyPool(dmg);
        return true;
    }

    //blobs released inside the belly are turned into an effect on the boss instead of being placed; returns true if intercepted
    public static boolean bellyIntercept(int cell, int amt, Class<? extends Blob> type) {
        // Water, husk, well, alchemy and sacrificial fire blobs are never caught, so they are
        // placed as usual even inside the belly.
        Char hero = Dungeon.hero;
        if (hero == null || !hero.engulfed || type == null) return false;
        if (type == MurkyWater.class || type == AnacondaHusk.class
                || WellWater.class.isAssignableFrom(type)) return false;
        if (type == Alchemy.class || type == SacrificialFire.class) return false;
        MudAnaconda a = find();
        if (a == null || !a.isAlive() || a.bellyBuff() == null) return false;
        if (cell != hero.pos && !a.isPartCell(cell)) return false;
        // The blob becomes a buff on the boss: classify picks its family and the amount feeds the
        // duration in bellyGas.
        a.bellyGas(classify(type), amt);
        return true;
    }

    //an engulfed caster throws from its own cell
    public static int bellyThrowPos(Char caster, int cell) {
        // Uses the caster's own cell when engulfed, whatever cell was aimed at; e.g. a hero at 120
        // aiming at 150 throws at 120.
        return (caster != null && caster.engulfed) ? caster.pos : cell;
    }

    /**
     * Blocks a buff only when it is not a receiveControl transfer, the hero exists, the char is on
     * the actor list, and the part is concealed from the hero in the sense hiddenFromEffects uses
     * with no source.
     */
    public static boolean blockBuff(Char c, Buff inst, boolean transferring) {
        if (transferring || inst == null) return false;
        if (Dungeon.hero == null || !Actor.chars().contains(c)) return false;
        return hiddenFromEffects(c, null);
    }

    //whether a bolt passes through a hidden part
    public static boolean boltPasses(Char ch, int to) {
        // A bolt may pass a part only when its end cell does not hold a part; concealment is then
        // judged from the char at the end cell, or from the hero if that cell is empty.
        if (!isPart(ch)) return false;
        Char trueHit = (to >= 0) ? Actor.findChar(to) : null;
        if (trueHit != null && isPart(trueHit)) return false;
        return hiddenFrom(ch, (trueHit != null) ? trueHit : Dungeon.hero);
    }

    /**
     * Every chain rule call shares this test, so slither, coil, knock and follow agree on which
     * cells the body may use.
     */
    public static AnacondaRules.CellTest cellTest() { return MudAnaconda::cellTestOk; }

    /**
     * Checks run in order and the first matching family wins; Fire and Inferno both give FIRE,
     * Freezing and Blizzard both give FROST, and unlisted types give OTHER.
     */
    public static AnacondaRules.BellyGas classify(Class<?> blob) {
        if (ToxicGas.class.isAssignableFrom(blob))       return AnacondaRules.BellyGas.TOXIC;
        if (ParalyticGas.class.isAssignableFrom(blob))   return AnacondaRules.BellyGas.PARALYTIC;
        if (ConfusionGas.class.isAssignableFrom(blob))   return AnacondaRules.BellyGas.CONFUSION;
        if (CorrosiveGas.class.isAssignableFrom(blob))   return AnacondaRules.BellyGas.CORROSIVE;
        if (Fire.class.isAssignableFrom(blob) || Inferno.class.isAssignableFrom(blob))
                                                      return AnacondaRules.BellyGas.FIRE;
        if (Freezing.class.isAssignableFrom(blob) || Blizzard.class.isAssignableFrom(blob))
                                                      return AnacondaRules.BellyGas.FROST;
        if (StenchGas.class.isAssignableFrom(blob))      return AnacondaRules.BellyGas.STENCH;
        return AnacondaRules.BellyGas.OTHER;
    }

    /**
     * Scans every cell of the husk blob, destroys each one that holds husk and refreshes the map
     * there, then forgets the saved husk chain.
     */
    private void clearHusk() {
        Level level = Dungeon.level;
        if (level == null) return;
        Blob husk = level.blobs.get(AnacondaHusk.class);
        if (husk != null && husk.cur != null) {
            for (int i = 0; i < husk.cur.length; i++) {
                if (husk.cur[i] > 0) {
                    AnacondaHusk.destroyAt(level, i);
                    GameScene.updateMap(i);
                }
            }
        }
        huskChain = null;
    }

    /**
     * Returns without biting if the boss or target has died or the target is a body part, since
     * the bite can run after the dash animation ends; the sprite's callback only returns it to
     * idle and does not gate the attack.
     */
    public void dashBite(Char target) {
        if (!isAlive() || !target.isAlive() || isPart(target)) return;
        if (sprite != null && sprite.visible) sprite.attack(target.pos, new Callback() {
            @Override
            public void call() {
                sprite.idle();
            }
        });
        attack(target, 1.5f, 0, Char.INFINITE_ACCURACY);
    }

    //runs the task from a one-shot actor instead of inside the current call
    private void defer(final Runnable r) {
        // The one-shot actor removes itself before running the task, so it runs once; onAttacked,
        // onScaleBroken and bellyHit use it to break the ring or spit out outside the damage or
        // attack call in progress.
        Actor.add(new Actor() {
            {
                actPriority = 110;
            }

            @Override
            public boolean act() {
                Actor.remove(this);
                r.run();
                return true;
            }
        });
    }

    //one turn of digestion for the swallowed hero
    private void digest() {
        // If the hero's cell differs from the belly cell recorded by syncBelly, the hero counts as
        // gone and the belly buff is detached with no damage.
        Hero hero = Dungeon.hero;
        AnacondaSwallowed as = bellyBuff();
        if (as == null) return;
        if (as.cell >= 0 && hero.pos != as.cell) {
            bellyLeft(false);
            return;
        }
        // Deals 2 to 4 acid damage per digest turn; a kill ends the game before the turn counter
        // moves.
        hero.damage(Random.IntRange(2, 4), this);
        playAnaSfx("fpd/mp3/boss/jungle/ana_belly_acid.mp3", 0.82f, Random.Float(0.94f, 1.06f));
        if (!hero.isAlive()) {
            Dungeon.fail(this);
            GLog.n(Messages.get(this, "kill_belly"));
            return;
        }
        // Each turn moves the bulge along the body; once the count reaches expelTurns, the hero is
        // spat out at part 9 and the boss heals 15, otherwise syncBelly moves the hero to the new
        // bulge.
        if (++as.turns >= AnacondaRules.expelTurns()) expel(9, true);
        else {
            syncBelly();
            BuffIndicator.refreshHero();
        }
    }

    private boolean doCoil() {
        // pendingCell is read before cancelPending resets it to -1.
        int ringCell = pendingCell;
        cancelPending();
        Hero hero = Dungeon.hero;
        // Returning false makes Hunting.act fall through to the normal hunt in the same turn, so a
        // dodged coil costs no turn.
        if (enemy != hero || hero == null || !hero.isAlive()
                || hero.pos != ringCell || hero.flying) return false;

        Level level = Dungeon.level;
        int[] chain = chainCells();
        if (chain == null) return false;
        AnacondaRules.CoilPlan plan = AnacondaRules.coilPlan(chain, ringCell,
                level.width(), level.height(), cellTest());
        if (plan == null) return false;

        // In phase 2 blockOutside reshapes the plan's cells; in phase 1 the plan's cells are used
        // as they are.
        int[] ring = phase >= 2 ? AnacondaRules.blockOutside(plan, ringCell, chain,
                level.width(), level.height(), cellTest()) : plan.cells;
        applyChain(ring, false);

        AnacondaCoil coil = Buff.affect(hero, AnacondaCoil.class, 30f);
        if (coil == null) return false;
        coil.struggles = 0;
        // The struggles needed to break free come from the hero's strength, and the coil buff
        // lasts up to 30 turns.
        coil.needed = AnacondaRules.struggleNeeded(hero.STR());
        coiled = true;
        squeezes = 0;
        coilCenter = ringCell;
        coilRingLen = plan.ringLen;
        lastStruggleTime = -1f;

        GLog.n(Messages.get(this, "coiled"));
        if (seen(ringCell)) playAnaVariant(Assets.Sounds.FPD_ANA_COIL_TIGHTENS, 2, 0.88f, 0.94f, 0.04f);

        hero.interrupt();
        BuffIndicator.refreshHero();
        spend(1f);
        return true;
    }

    private void doDash() {
        // The direction is read before cancelPending resets it; a negative one means nothing was
        // queued.
        Level level = Dungeon.level;
        int width = level.width();
        int height = level.height();
        int dir = pendingDir;
        cancelPending();
        if (dir < 0) return;

        // Travels at most 5 cells from the head; d.hit is the cell of a char met on the way, or
        // negative if none.
        AnacondaRules.Dash d = AnacondaRules.dash(pos, dir, 5, width, height,
                MudAnaconda::dashCellOk, MudAnaconda::hasChar);
        Char found = (d.hit >= 0) ? Actor.findChar(d.hit) : null;
        final Char hit = (found != null && found.isAlive() && !isPart(found)) ? found : null;
        //the bite happens after the body has moved
        Runnable bite = (hit != null) ? () -> dashBite(hit) : null;

        if (d.steps.length > 0) {
            int[] chain = chainCells();
            if (chain == null) {
                return;
            }
            if (anyPartSeen()) playAnaSfx("fpd/mp3/boss/jungle/ana_dash_lunge.mp3", 1.0f, Random.Float(0.96f, 1.04f));
            int[] start = chain.clone();
            // Each step slithers the whole chain one cell, so the segments trail the head along
            // the dash path.
            for (int s : d.steps) chain = AnacondaRules.slither(chain, s, width, height, cellTest());
            // Mode 2 moves positions without moving sprites; AnacondaDash then animates from the
            // start cells to the new ones and runs the bite.
            applyChain(chain, 2);
            Actor.add(new AnacondaDash(this, start, chainCells(), d.steps, 0, bite));
        } else if (bite != null) {
            if (anyPartSeen()) playAnaSfx("fpd/mp3/boss/jungle/ana_dash_lunge.mp3", 0.92f, Random.Float(0.96f, 1.04f));
            bite.run();
        }
    }

    //rolls the body sideways, crushing and shoving whatever lies in its way
    private void doRoll() {
        // A side of 0 means pickRollSide found nothing; the side is read before cancelPending
        // resets it.
        Level level = Dungeon.level;
        int width = level.width();
        int height = level.height();
        int dir = pendingDir;
        cancelPending();
        int[] chain = chainCells();
        if (chain == null || dir == 0) return;

        // mid is the body's path across the roll; a null result means the roll is blocked and
        // nothing happens.
        int[] mid = AnacondaRules.rollPlan(chain, dir, width, height, MudAnaconda::rollOk);
        if (mid == null) return;

        // Each hit entry holds a victim cell and the direction it is shoved, negative when there
        // is none.
        int[][] hits = AnacondaRules.rollHits(chain, mid, width);
        Char[] hurt = new Char[hits.length];
        int[] hFrom = new int[hits.length], hTo = new int[hits.length], hSeg = new int[hits.length];
        boolean[] hBlock = new boolean[hits.length], hWatch = new boolean[hits.length];
        int nHurt = 0;
        boolean landed = false;
        for (int[] h : hits) {
            int hc = h[0], cd = h[1];
            Char v = Actor.findChar(hc);
            if (v == null || isPart(v) || !v.isAlive()) continue;
            int dest = (cd < 0) ? -1 : AnacondaRules.step(hc, cd, 1, width, height);
            // A victim is blocked when it cannot be shoved: no direction, rooted, immovable,
            // engulfed, or a destination that is closed, husked, occupied or on the body's path.
            boolean blocked = dest < 0 || v.rooted || Char.hasProp(v, Property.IMMOVABLE)
                    || v.engulfed
                    || !open(dest) || AnacondaHusk.at(dest) || Actor.findChar(dest) != null
                    || AnacondaRules.contains(mid, dest);
            // rollDamage receives whether the victim was pinned, then the victim's armour roll is
            // taken off, never below 0.
            int dmg = AnacondaRules.rollDamage(Random.NormalIntRange(8, 14), blocked);
            v.damage(Math.max(0, dmg - v.drRoll()), this);

            boolean slides = !blocked && v.isAlive();
            if (v.sprite != null) {
                // Only victims with sprites are recorded for the animation; hTo stays on the
                // victim's own cell when it did not slide.
                hurt[nHurt] = v; hFrom[nHurt] = hc; hTo[nHurt] = slides ? dest : hc; hSeg[nHurt] = rollSegAt(mid, hc);
                hBlock[nHurt] = blocked; hWatch[nHurt] = seen(hc);
                ++nHurt;
            }
            if (v == Dungeon.hero && !v.isAlive()) {
                Dungeon.fail(this);
                GLog.n(Messages.get(this, "kill"));
            } else if (slides) {
                // Sliding sets the position directly; the AnacondaRoll actor added below animates
                // the move.
                v.pos = dest;
                level.occupyCell(v);
                if (v == Dungeon.hero) { Dungeon.observe(); GameScene.updateFog(); }
            }
            landed = true;
        }
        // The landing is planned again from the current cells with rollCellOk, which also needs
        // cells free of other chars, so the body stays put if shoved victims still block its way.
        int[] land = AnacondaRules.rollPlan(chainCells(), dir, width, height, MudAnaconda::rollCellOk);
        if (land != null) applyChain(land, 2);

        int[] after = chainCells();
        // An animation is queued if the body landed or anyone was hurt; when both are absent
        // nothing changed on screen.
        if (sprite != null && after != null && (land != null || nHurt > 0)) {
            Actor.add(new AnacondaRoll(this, chain, after, hurt, hFrom, hTo, hSeg, hBlock, hWatch, nHurt));
        }

        if (anyPartSeen()) {
            playAnaVariant(Assets.Sounds.FPD_ANA_ROLL_CRUSHES, 3, landed ? 1f : 0.82f, landed ? 0.96f : 1.04f, 0.04f);
            PixelScene.shake(landed ? 2f : 1f, 0.3f);
        }
    }

    //tail sweep: hits the arc next to the tail and throws victims away from it
    private void doSweep() {
        // Direction is read before cancelPending resets it; the sweep needs the tail (part 9).
        Level level = Dungeon.level;
        int width = level.width();
        int height = level.height();
        int dir = pendingDir;
        cancelPending();
        Char tail = part(9);
        if (tail == null || dir < 0) return;

        // The arc is built from the tail to the cell one step further in the queued direction.
        int far = AnacondaRules.step(tail.pos, dir, 1, width, height);
        if (far < 0) return;
        int[] arc = AnacondaRules.sweepArc(tail.pos, far, width, height);

        boolean any = false;
        for (int c : arc) {
            if (c < 0) continue;
            if (seen(c)) CellEmitter.get(c).burst(Speck.factory(110), 3);
            Char v = Actor.findChar(c);
            if (v == null || isPart(v) || !v.isAlive()) continue;
            // Each victim on the arc takes 4 to 8 minus its armour roll, never below 0.
            v.damage(Math.max(0, Random.NormalIntRange(4, 8) - v.drRoll()), this);
            if (v.sprite != null) v.sprite.flash();

            if (v == Dungeon.hero && !v.isAlive()) {
                Dungeon.fail(this);
                GLog.n(Messages.get(this, "kill"));
            } else if (v.isAlive() && !Char.hasProp(v, Property.IMMOVABLE)) {
                int place = v.pos;
                // end mirrors the tail through the victim, so the throw carries straight away from
                // the tail; e.g. tail 45 and victim 46 give end 47.
                int end = place - tail.pos + place;
                WandOfBlastWave.throwChar(v, new Ballistica(place, end, 6),
                        1, false, true, this);
            }
            any = true;
        }
        if (seen(tail.pos)) {
            playAnaVariant(Assets.Sounds.FPD_ANA_TAIL_SWEEPS, 1, any ? 1f : 0.78f, any ? 0.96f : 1.08f, 0.05f);
            if (any) PixelScene.shake(1f, 0.2f);
        }
    }

    //pulls the victim toward the water and soaks it if it lands there
    private void drag(Char victim) {
        // Rooted and immovable victims are not dragged.
        if (victim == null || !victim.isAlive()
                || victim.rooted || Char.hasProp(victim, Property.IMMOVABLE)) return;
        Level level = Dungeon.level;
        int[] chain = chainCells();
        if (chain == null) return;
        // dragCell picks a cell toward water that is open and empty; a negative result means no
        // drag.
        int dest = AnacondaRules.dragCell(victim.pos, chain, level.water,
                level.width(), level.height(), MudAnaconda::emptyOpenCell);
        if (dest < 0) return;
        if (victim.sprite != null && seen(victim.pos)) victim.sprite.showStatus(0xFF8800,
                Messages.get(this, "dragged"));
        WandOfBlastWave.throwChar(victim, new Ballistica(victim.pos, dest, 6),
                1, false, false, this, new Callback() {
            @Override
            public void call() {
                // The victim gets soaked only if it lands alive on water and is not flying; an
                // existing Wet buff gains a layer instead of a second buff.
                if (!victim.isAlive() || !Dungeon.level.water[victim.pos] || victim.flying)
                    return;
                Wet wet = victim.buff(Wet.class);
                if (wet == null) Buff.affect(victim, Wet.class);
                else wet.addLayer();
                if (seen(victim.pos)) GameScene.ripple(victim.pos);
            }
        });
    }

    public static MudAnaconda find() {
        Level lv = Dungeon.level;
        if (lv == null) return null;
        // Returns the first anaconda among the level's mobs, or null if there is none or no level.
        for (Mob m : lv.mobs) if (m instanceof MudAnaconda) return (MudAnaconda) m;
        return null;
    }

    //turns the next share of the planned flood cells into water
    private void floodStep() {
        // Runs only between the storm's start and its fourth share, and only on the jungle boss
        // level.
        if (floodCells == null || floodTurn < 0 || floodTurn >= 4) return;
        Level level = Dungeon.level;
        if (!(level instanceof JungleBossLevel)) return;
        JungleBossLevel jl = (JungleBossLevel) level;

        // Share n covers floodCells from floodUpTo of n-1 up to floodUpTo of n, with share 0
        // starting at index 0.
        int from = (floodTurn == 0) ? 0 : AnacondaRules.floodUpTo(floodCells.length, floodTurn - 1);
        int to = AnacondaRules.floodUpTo(floodCells.length, floodTurn);

        boolean any = false;
        // The counter advances before the loop, so a share whose cells are all skipped still uses
        // up its turn.
        floodTurn++;
        for (int i = from; i < to && i < floodCells.length; i++) {
            int c = floodCells[i];
            // Cells that stopped being floodable or now hold husk are skipped; tile 29 is the same
            // value startStorm counts as already flooded.
            if (!jl.floodable(c) || AnacondaHusk.at(c)) continue;
            Level.set(c, 29);
            GameScene.updateMap(c);
            if (seen(c) && Random.Int(3) == 0) GameScene.ripple(c);
            any = true;
        }
        if (any) Dungeon.observe();
    }

    //knockback against any part moves the whole chain; returns false if the char is not part of the boss
    public static boolean handleKnockback(Char victim, Ballistica traj, int strength,
                                          boolean closeDoors, Object cause) {
        // Returns true for any part, so the caller's own knockback is skipped; a dead or molting
        // boss, or a concealed part, just absorbs the knock.
        MudAnaconda snake = headOf(victim);
        if (snake == null) return false;
        if (!snake.isAlive() || snake.moltStage > 0) return true;
        if (hiddenFromEffects(victim, cause)) return true;
        int displacement = AnacondaRules.knockDisplacement(strength);
        int[] chain = snake.chainCells();
        if (chain == null) return true;

        int idx = -1;
        // The victim's index in the chain; it stays -1 if the victim's cell is not on the chain,
        // and then nothing moves.
        for (int i = 0; i < chain.length; i++) if (chain[i] == victim.pos) idx = i;
        boolean checkBlock = snake.inRing(idx) && strength > 0;
        // A ring part hit with any positive strength moves at least one cell even if
        // knockDisplacement gives 0, so a hit can always try to break the coil.
        int blockEffect = checkBlock ? Math.max(1, displacement) : displacement;

        // The push only applies when the trajectory starts on the victim's cell.
        if (blockEffect > 0 && !snake.rooted && idx >= 0
                && !traj.path.isEmpty() && traj.path.get(0) == victim.pos) {
            int[] path = new int[traj.path.size()];
            for (int i = 0; i < path.length; i++) path[i] = traj.path.get(i);

            AnacondaRules.KnockResult kr = AnacondaRules.knock(chain, idx, path, traj.dist,
                    blockEffect, Dungeon.level.width(), Dungeon.level.height(), cellTest());
            // If nothing moved, a ring hit still ends the coil, and the knock counts as handled.
            if (kr.dist <= 0) {
                if (checkBlock) snake.endCoil(true);
                return true;
            }

            snake.applyChain(kr.cells, true);
            // Moving the body cancels any telegraphed move and re-checks the coil.
            snake.onKnocked();

            if (checkBlock) snake.endCoil(true);
            if (kr.collided && victim.isActive()) GameHooks.triggerKnockbackCollision(victim, cause);
            if (kr.collided && closeDoors && victim.isActive()) {
                // Collision damage is dist to 2·dist, followed by dist/2+1 turns of paralysis;
                // e.g. dist 2 gives 2 to 4 damage and 2 turns.
                victim.damage(Random.NormalIntRange(kr.dist, kr.dist * 2),
                        new WandOfBlastWave.Knockback());
                if (victim.isActive()) Buff.prolong(victim, Paralysis.class, kr.dist / 2f + 1f);
            }
        }
        return true;
    }

    public static MudAnaconda headOf(Char c) {
        if (c instanceof MudAnaconda) return (MudAnaconda) c;
        if (c instanceof AnacondaSegment) return ((AnacondaSegment) c).head();
        return null;
    }

    public static boolean heroInside() {
        return AnacondaSwallowed.inside(Dungeon.hero);
    }

    //whether a part in the water is hidden from the viewer
    public static boolean hiddenFrom(Char c, Char viewer) {
        // Only parts standing on water can be hidden; anything else returns false at once.
        MudAnaconda a = headOf(c);
        Level lv = Dungeon.level;
        if (a == null || lv == null || c.pos < 0 || c.pos >= lv.length()
                || !lv.water[c.pos]) return false;
        // d is -1 when there is no viewer or its cell is off the map.
        int d = (viewer == null || viewer.pos < 0 || viewer.pos >= lv.length())
                ? -1 : lv.distance(viewer.pos, c.pos);
        boolean diving = a.diving;
        // Murky water only counts while not diving, since diving hides every water cell.
        return AnacondaRules.hiddenPart(true, diving, !diving && MurkyWater.at(c.pos), d,
                heroInside());
    }

    public static boolean hiddenFromEffects(Char c, Object src) {
        if (!isPart(c)) return false;
        // The source char, if any, is the viewer; otherwise the hero is.
        final Char viewer = (src instanceof Char) ? (Char) src : Dungeon.hero;
        //effects coming from the boss itself are never blocked
        if (viewer != null && isPart(viewer)) return false;
        return AnacondaRules.effectBlocked(hiddenFrom(c, viewer), sourceKind(src));
    }

    public static boolean hiddenFromHero(Char c) {
        return isPart(c) && hiddenFrom(c, Dungeon.hero);
    }

    //control effects whose duration is reduced on the boss
    public static boolean isDiluted(Class<?> effect) {
        // Paralysis, roots, slow and frost, including their subclasses, have their duration cut in
        // resist unless applied through receiveControl.
        return Paralysis.class.isAssignableFrom(effect)
                || Roots.class.isAssignableFrom(effect)
                || Slow.class.isAssignableFrom(effect)
                || Frost.class.isAssignableFrom(effect);
    }

    public static boolean isPart(Char c) {
        return c instanceof MudAnaconda || c instanceof AnacondaSegment;
    }

    /**
     * Accepts in-map, passable, non-pit cells that are empty or hold a body part, so the chain can
     * move through its own cells.
     */
    private static boolean cellTestOk(int c) {
        Level level = Dungeon.level;
        if (c < 0 || c >= level.length() || !level.passable[c] || level.pit[c]) return false;
        Char ch = Actor.findChar(c);
        return ch == null || isPart(ch);
    }

    /**
     * An empty cell passes, because isPart of null is false.
     */
    private static boolean dashCellOk(int c) {
        return open(c) && !isPart(Actor.findChar(c));
    }

    private static boolean hasChar(int c) {
        return Actor.findChar(c) != null;
    }

    /**
     * Adds cellTest to rollOk, so the roll's landing also needs cells free of other chars.
     */
    private static boolean rollCellOk(int c) {
        return rollOk(c) && cellTest().ok(c);
    }

    private static boolean emptyOpenCell(int c) {
        return open(c) && Actor.findChar(c) == null;
    }

    /**
     * Same test as moltCellOk: open, no husk, no char.
     */
    private static boolean expelCellOk(int c) {
        return open(c) && !AnacondaHusk.at(c) && Actor.findChar(c) == null;
    }

    private static boolean moltCellOk(int c) {
        return open(c) && Actor.findChar(c) == null && !AnacondaHusk.at(c);
    }

    /**
     * Opens the ring at the struggled or broken part, then ends the coil as an escape.
     */
    private void breakRingAt(int idx) {
        if (!coiled) return;
        openGap(idx);
        endCoil(true);
    }

    /**
     * Spits the hero out without healing, using code 0 for the message.
     */
    public void expelIfBelly() {
        if (bellyBuff() != null && isAlive()) expel(0, false);
    }

    /**
     * The molt takes two acts: stage 1 becomes 2 with the split message, and the next act calls
     * finishMolt.
     */
    private void moltStep() {
        if (moltStage == 1) {
            moltStage = 2;
            if (anyPartSeen()) {
                GLog.w(Messages.get(this, "molt_split"));
                playAnaSfx("fpd/mp3/boss/jungle/ana_molt_split.mp3", 1.0f, 1.0f);
            }
            return;
        }
        finishMolt();
    }

    /**
     * Returns 3 or 4.
     */
    private static int nextCd() {
        return Random.IntRange(3, 4);
    }

    /**
     * A cell must be on the map, passable, not solid and not a pit.
     */
    private static boolean open(int c) {
        Level level = Dungeon.level;
        return c >= 0 && c < level.length() && level.passable[c]
                && !level.solid[c] && !level.pit[c];
    }

    //picks the roll side that hits the enemy and the most targets; 0 if none
    private int pickRollSide(int[] chain) {
        // Tries both sides; a side qualifies only if it hits the current enemy, and among those
        // the one with more hits wins, with side 1 kept on a tie because it is tried first.
        Level level = Dungeon.level;
        int width = level.width();
        int height = level.height();
        int best = 0;
        int bestHit = 0;
        for (int d : new int[]{1, -1}) {
            int[] mid = AnacondaRules.rollPlan(chain, d, width, height, MudAnaconda::rollOk);
            if (mid == null) continue;
            int hit = 0;
            boolean hitHero = false;
            for (int[] h : AnacondaRules.rollHits(chain, mid, width)) {
                Char c = Actor.findChar(h[0]);
                // Parts, dead chars and chars of the boss's own alignment are not counted as hits.
                if (c == null || isPart(c) || !c.isAlive() || c.alignment == alignment) continue;
                ++hit;
                if (c == enemy) hitHero = true;
            }
            if (hitHero && hit > bestHit) { bestHit = hit; best = d; }
        }
        return best;
    }

    private static void playAnaSfx(String sound, float volume, float pitch) {
        if (Gdx.audio != null) Sample.INSTANCE.play(sound, volume, pitch);
    }

    //last variant played per sound group, so the same one is not repeated twice in a row
    private final transient int[] lastAnaVariantIdx = new int[]{-1, -1, -1, -1};

    /**
     * Remembers the last pick per group slot (path 0 to 3) and never repeats it; e.g. with 3
     * sounds and last 1, Random.Int(2) gives 0 or 1 and a 1 is shifted to 2, so only 0 or 2 can
     * play.
     */
    private void playAnaVariant(String[] group, int path, float volume, float pitch, float variance) {
        if (Gdx.audio == null || group == null || group.length == 0) return;
        int idx;
        if (group.length == 1) {
            idx = 0;
        } else {
            int last = (path >= 0 && path < lastAnaVariantIdx.length) ? lastAnaVariantIdx[path] : -1;
            idx = Random.Int(group.length - (last < 0 ? 0 : 1));
            if (last >= 0 && idx >= last) ++idx;
            if (path >= 0 && path < lastAnaVariantIdx.length) lastAnaVariantIdx[path] = idx;
        }
        // Pitch varies by up to ±variance around the given pitch.
        Sample.INSTANCE.play(group[idx], volume, pitch * Random.Float(1f - variance, 1f + variance));
    }

    //reconnects the segments to the head if the chain has been broken apart
    private void repairChain() {
        // Does nothing when the segments are missing or the chain is still connected.
        int[] ch = chainCells();
        if (ch == null || AnacondaRules.connected(ch, Dungeon.level.width())) return;
        int[] fixed = ch.clone();
        // followFrom rebuilds the cells from the head at index 0 onward; the result is applied
        // only if it succeeds, and applyCells is enough because the head stays put.
        if (AnacondaRules.followFrom(fixed, ch, 0, Dungeon.level.width(), Dungeon.level.height(), cellTest()))
            applyCells(fixed, false);
    }

    public static boolean rollOk(int c) { return open(c) && !AnacondaHusk.at(c); }

    /**
     * Returns the index of the body step holding the cell, or 0 if none does.
     */
    private static int rollSegAt(int[] mid, int cell) {
        for (int s = 0; s < mid.length; s++) if (mid[s] == cell) return s;
        return 0;
    }

    /**
     * False for any cell off the map or without a level, so callers can pass -1 safely.
     */
    private boolean seen(int cell) {
        return cell >= 0 && Dungeon.level != null && cell < Dungeon.level.length()
                && Dungeon.level.heroFOV[cell];
    }

    /**
     * Buff is tested before Char, Item and Blob, so the first matching kind wins.
     */
    public static AnacondaRules.EffectSource sourceKind(Object src) {
        if (src instanceof Buff) return AnacondaRules.EffectSource.DOT;
        if (src instanceof Char) return AnacondaRules.EffectSource.CHAR;
        if (src instanceof Item) return AnacondaRules.EffectSource.ITEM;
        if (src instanceof Blob) return AnacondaRules.EffectSource.BLOB;
        return AnacondaRules.EffectSource.OTHER;
    }

    private void squeeze() {
        Hero hero = Dungeon.hero;
        // Having Wet counts as being in water for the squeeze damage.
        boolean inWater = hero.buff(Wet.class) != null;
        // The damage uses the count before this squeeze, so the first squeeze is computed with 0.
        int dmg = AnacondaRules.squeezeDamage(squeezes, inWater);
        ++squeezes;
        hero.damage(dmg, this);

        if (seen(hero.pos)) {
            // Pitch rises by 0.04 per squeeze as the coil tightens.
            playAnaVariant(Assets.Sounds.FPD_ANA_COIL_TIGHTENS, 2, 0.98f, 0.96f + 0.04f * squeezes, 0.04f);
            PixelScene.shake(1, 0.2f);
            if (hero.sprite != null)
                hero.sprite.bloodBurstA(sprite != null ? sprite.center() : hero.sprite.center(), dmg);
        }
        if (!hero.isAlive()) {
            Dungeon.fail(this);
            GLog.n(Messages.get(this, "kill"));
            return;
        }
        // In phase 2 a squeeze may end in a swallow, which replaces the release below.
        if (phase >= 2 && AnacondaRules.shouldSwallow(squeezes, hero.HP, hero.HT) && swallow()) return;
        // After the fourth squeeze the hero is let go without escaping.
        if (squeezes >= 4) endCoil(false);
    }

    //starts the rain and plans which cells the flood will cover
    private void startStorm() {
        // A failing weather trigger is ignored so the flood is still planned.
        try {
            WeatherManager.triggerEvent(new ForcedWeatherEvent(WeatherType.RAIN, 1f, -1f, true, true));
        } catch (RuntimeException ignore) {}

        Level level = Dungeon.level;
        if (!(level instanceof JungleBossLevel)) return;
        JungleBossLevel jl = (JungleBossLevel) level;
        int n = jl.length();
        boolean[] eligible = new boolean[n];
        int already = 0;
        for (int i = 0; i < n; i++) {
            // Eligible cells are floodable and free of husk; cells already holding tile 29 are
            // counted as flooded.
            eligible[i] = jl.floodable(i) && !AnacondaHusk.at(i);
            if (jl.map[i] == 29) already++;
        }
        floodCells = AnacondaRules.floodOrder(jl.water, eligible, jl.width(), jl.height(),
                AnacondaRules.floodBudget(jl.arenaCells(), already));
        floodTurn = 0;
        if (anyPartSeen()) GLog.w(Messages.get(this, "storm"));
    }

    private boolean swallow() {
        Hero hero = Dungeon.hero;
        Char neck = part(1);
        if (hero == null || !hero.isAlive() || neck == null) return false;
        // Coil state is cleared here rather than through endCoil, so there is no release or escape
        // message and no loosen turn.
        coiled = false;
        squeezes = 0;
        coilCd = 10;
        Roots ac = hero.buff(AnacondaCoil.class);
        if (ac != null) ac.detach();
        AnacondaSwallowed as = Buff.affect(hero, AnacondaSwallowed.class);
        if (as == null) return false;
        as.turns = 0;
        as.dealt = 0;
        // cell -1 stops syncBelly from treating the first move as the hero leaving; syncBelly then
        // places the hero on the bulge and records its cell.
        as.cell = -1;
        hero.interrupt();
        syncBelly();
        GLog.n(Messages.get(this, "swallowed"));
        playAnaSfx("fpd/mp3/boss/jungle/ana_swallow.mp3", 1.0f, 1.0f);
        PixelScene.shake(2, 0.4f);
        BuffIndicator.refreshHero();
        return true;
    }

    private void thrashWater() {
        Level level = Dungeon.level;
        // The thrash goes on a 12-turn cooldown.
        thrashCd = 12;
        for (int c : AnacondaRules.murkyCells(pos, 3, level.water, level.width(), level.height())) {
            // Every water cell within 3 of the head gets MurkyWater with amount 5, hiding parts
            // there from view.
            MurkyWater.set(c, 5);
            if (seen(c) && Random.Int(3) == 0) Splash.at(c, 0x5A4320, 4);
        }
        if (anyPartSeen()) {
            GLog.w(Messages.get(this, "thrash"));
            playAnaVariant(Assets.Sounds.FPD_ANA_THRASH_MUDS, 0, 0.96f, 1.0f, 0.05f);
        }
    }

    //tries to push the given ring part outward, away from the coil centre
    private boolean tryPushOut(int[] chain, int idx, int width, int height) {
        // Direction runs from the coil centre to the part; dirIndex gives a negative result when
        // the part sits on the centre, and then there is no push.
        int cell = chain[idx];
        int dir = AnacondaRules.dirIndex((cell % width) - (coilCenter % width),
                (cell / width) - (coilCenter / width));
        if (dir < 0) return false;
        int[] path = {cell, AnacondaRules.step(cell, dir, 1, width, height),
                AnacondaRules.step(cell, dir, 2, width, height)};
        int strength = 2;
        // Strength shrinks at the map edge: 1 if only the second step falls off, 0 if the first
        // does too.
        if (path[2] < 0) strength = path[1] < 0 ? 0 : 1;
        AnacondaRules.KnockResult r = AnacondaRules.knock(chain, idx, path,
                strength, 1, width, height, cellTest());
        if (r.dist > 0) {
            applyChain(r.cells, true);
            return true;
        }
        return false;
    }

    //picks a special move by weight and telegraphs it; returns true if the turn was spent
    private boolean trySpecial() {
        // Returns false when no move applies, so the normal hunt runs this turn.
        if (enemy == null || !enemy.isAlive()) return false;
        Level level = Dungeon.level;
        int width = level.width();
        int height = level.height();
        int[] chain = chainCells();
        if (chain == null) return false;
        boolean adj = level.adjacent(pos, enemy.pos);
        Char tail = part(9);

        //weights: 0 thrash, 1 sweep, 2 dash, 3 coil, 4 drag, 5 roll
        float[] weights = new float[6];

        AnacondaRules.CoilPlan plan = null;
        // The coil is only offered against the hero, adjacent, not flying, with the coil cooldown
        // done and the boss not rooted.
        if (enemy == Dungeon.hero && adj && coilCd <= 0 && !enemy.flying && !rooted) {
            plan = AnacondaRules.coilPlan(chain, enemy.pos, width, height, cellTest());
            if (plan != null) weights[3] = 4f;
        }

        int dashDir = -1;
        if (level.water[pos] && !rooted) {
            dashDir = AnacondaRules.straightDir(pos, enemy.pos, width);
            int dist = level.distance(pos, enemy.pos);
            if (dashDir >= 0 && dist >= 2 && dist <= 5) {
                boolean ok = true;
                for (int i = 1; ok && i < dist; i++) {
                    int c = AnacondaRules.step(pos, dashDir, i, width, height);
                    if (!open(c) || Actor.findChar(c) != null) ok = false;
                }
                if (ok) weights[2] = 3f;
            }
        }
        if (tail != null && level.adjacent(tail.pos, enemy.pos)) weights[1] = 3f;
        if (adj && canAttack(enemy)) weights[4] = 2f;
        boolean canThrash = false;
        // Thrash needs the head in water, the enemy not adjacent, the cooldown done, and at least
        // 4 water cells within 3 that are not yet murky.
        if (level.water[pos] && thrashCd <= 0 && !adj) {
            int[] watery = AnacondaRules.murkyCells(pos, 3, level.water, width, height);
            int clean = 0;
            for (int c : watery) if (!MurkyWater.at(c)) ++clean;
            if (clean >= 4) {
                weights[0] = 2f;
                canThrash = true;
            }
        }
        int rollDir = 0;
        if (phase >= 2 && !rooted) {
            rollDir = pickRollSide(chain);
            if (rollDir != 0) weights[5] = 3f;
        }

        // A negative pick means every weight was zero.
        int pick = Random.chances(weights);
        if (pick < 0) return false;
        // The cooldown is reset for every pick, including drag, which then returns false.
        specialCd = nextCd();

        switch (pick) {
            // Each telegraph bumps pendingSerial and clears warnCount before warn is called, so
            // older markers expire.
            case 5 -> {
                ++pendingSerial;
                warnCount = 0;
                pending = 5;
                pendingDir = rollDir;
                int[] roll = AnacondaRules.rollPlan(chain, rollDir, width, height, MudAnaconda::rollOk);
                if (roll != null) for (int[] h : AnacondaRules.rollHits(chain, roll, width)) warn(h[0], 0xFF4020);
                if (anyPartSeen()) GLog.w(Messages.get(this, "roll_warn"));
            }
            case 3 -> {
                ++pendingSerial;
                warnCount = 0;
                pending = 3;
                pendingCell = enemy.pos;
                // The ring's gap cell gets its own warning colour; other ring cells are marked
                // only when no body part is already there.
                for (int i = 0; i < plan.ringLen; i++) {
                    int c = plan.cells[i];
                    if (c == plan.gap) warn(c, 0x44FF66);
                    else if (Actor.findChar(c) == null || !isPart(Actor.findChar(c))) warn(c, 0xFFE57F);
                }
                if (anyPartSeen()) GLog.w(Messages.get(this, "coil_warn"));
                if (sprite != null) sprite.showAlert();
            }
            case 2 -> {
                ++pendingSerial;
                warnCount = 0;
                pending = 2;
                pendingDir = dashDir;
                // Diving starts with the telegraph, so the body is hidden in water until the dash
                // resolves.
                diving = true;
                int[] line = AnacondaRules.dashLine(pos, dashDir, 5, width, height, MudAnaconda::open);
                for (int c : line) warn(c, 0xFF4020);
                if (anyPartSeen()) {
                    GLog.w(Messages.get(this, "dive"));
                    playAnaSfx("fpd/mp3/boss/jungle/ana_dive_submerge.mp3", 0.96f, Random.Float(0.95f, 1.05f));
                    if (seen(pos)) GameScene.ripple(pos);
                }
            }
            case 1 -> {
                ++pendingSerial;
                warnCount = 0;
                pending = 1;
                // Sweep direction points from the tail toward the enemy.
                pendingDir = AnacondaRules.dirIndex(enemy.pos % width - tail.pos % width, enemy.pos / width - tail.pos / width);
                int[] arc = AnacondaRules.sweepArc(tail.pos, enemy.pos, width, height);
                for (int c : arc) warn(c, 0xFFE57F);
                if (anyPartSeen()) GLog.w(Messages.get(this, "sweep_warn"));
            }
            case 4 -> {
                //no telegraph: the next regular hit drags the victim
                dragNext = true;
                return false;
            }
            // Index 0 is the thrash, guarded again by canThrash.
            default -> {
                if (!canThrash) return false;
                thrashWater();
                spend(1f);
                return true;
            }
        }
        spend(1f);
        return true;
    }

    //records a warning cell and shows it until the pending move changes
    private void warn(int cell, int colour) {
        // Cells past the 48th are not saved for redrawing, but are still shown.
        if (cell >= 0 && warnCount < warnCells.length) {
            warnCells[warnCount] = cell;
            warnColors[warnCount] = colour;
            ++warnCount;
        }
        if (cell >= 0 && sprite != null && sprite.parent != null) {
            // Each marker keeps the pending type and serial from when it was made and stays only
            // while both are unchanged; cancelPending bumps the serial, so markers vanish even if
            // the next move is the same type.
            final int pendingAtWarn = pending;
            final int serialAtWarn = pendingSerial;
            sprite.parent.add(new PersistentTargetedCell(cell, colour,
                    () -> isAlive() && pending == pendingAtWarn && pendingSerial == serialAtWarn));
        }
    }

    @Override
    public boolean act() {
        // While molting, the body is kept connected and synced but super.act is skipped, so there
        // is no movement or attack.
        if (moltStage > 0 && isAlive()) {
            repairChain();
            syncParts();

            moltStep();
            spend(1f);
            return true;
        }
        repairChain();
        syncParts();
        // Paralysis drops any telegraphed move.
        if (paralysed > 0 && pending != 0) cancelPending();
        // Ends the coil at the start of the act if the ring broke or the hero moved.
        if (coiled) checkCoil();
        return super.act();
    }

    @Override
    public synchronized boolean add(Buff buff) {
        // Concealed parts refuse buffs unless they come through receiveControl.
        if (blockBuff(this, buff, transferring)) return false;
        return super.add(buff);
    }

    /**
     * true gives mode 1 (push), false mode 0 (slide).
     */
    public void applyCells(int[] to, boolean snake) { applyCells(to, snake ? 1 : 0); }

    public void applyChain(int[] chain, boolean snake) {
        applyChain(chain, snake ? 1 : 0);
    }

    @Override
    public int attackProc(Char enemy, int damage) {
        // The drag happens after the normal attack effects, and only once per flag.
        int dmg = super.attackProc(enemy, damage);
        if (dragNext) {
            dragNext = false;
            drag(enemy);
        }
        return dmg;
    }

    @Override
    public int attackSkill(Char target) {
        // Accuracy is fixed at 20 whatever the target.
        return 20;
    }

    public AnacondaSwallowed bellyBuff() {
        Char hero = Dungeon.hero;
        return hero == null ? null : hero.buff(AnacondaSwallowed.class);
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(6, 12);
    }

    @Override
    public int defenseSkill(Char enemy) {
        // A swallowed attacker always hits, and a concealed head cannot be hit by that attacker.
        if (enemy != null && AnacondaSwallowed.inside(enemy)) return 0;
        if (enemy != null && hiddenFrom(this, enemy)) return Char.INFINITE_EVASION;
        // Any other attack on the head counts as a struggle when the head is part of the ring.
        onAttacked(0, enemy);
        return super.defenseSkill(enemy);
    }

    @Override
    public String description() {
        // scaleMax of index 0 is the head's full scale.
        int total = AnacondaRules.scaleMax(0);
        String status = (scale > 0)
                ? Messages.get(MudAnaconda.class, "scale_status", scale, total)
                : Messages.get(MudAnaconda.class, "scale_broken");
        return super.description() + "\n\n" + status;
    }

    @Override
    public void die(Object src) {
        if (dying) return;
        dying = true;

        // The coil buff is removed directly, with no release message.
        if (coiled) {
            Char hero = Dungeon.hero;
            Roots ac = (hero != null) ? hero.buff(AnacondaCoil.class) : null;
            if (ac != null) ac.detach();
            coiled = false;
        }
        cancelPending();
        moltStage = 0;
        int dropAt = -1;
        int litFrom = -1;
        AnacondaSwallowed as = bellyBuff();
        if (as != null) {
            // The bulge part and the part before it are found before the segments die and become
            // expel's anchor and direction cells.
            int bulge = AnacondaRules.bulgeIndex(as.turns);
            Char hrt = part(bulge), pek = part(bulge == 0 ? 1 : bulge - 1);
            Char h = Dungeon.hero;
            dropAt  = (hrt != null) ? hrt.pos
                    : (h != null) ? h.pos : pos;
            litFrom = (pek != null) ? pek.pos : dropAt;
        }
        clearHusk();
        Char[] all = parts();
        // Every segment dies with the head.
        if (all != null) for (int i = 1; i < all.length; i++) ((AnacondaSegment) all[i]).dieWithHead();

        // Code -1 means no message and no heal, using the cells found above.
        if (bellyBuff() != null) expel(-1, false, dropAt, litFrom);

        // A hero with no subclass yet gets a Tengu's mask dropped on the boss's cell.
        if (Dungeon.hero.subClass == HeroSubClass.NONE)
            Dungeon.level.drop(new TengusMask(), pos).sprite.drop();

        GameScene.bossSlain();
        playAnaSfx("fpd/mp3/boss/jungle/ana_defeat.mp3", 1.0f, 1.0f);
        super.die(src);

        Badges.validateBossSlain();
        if (Statistics.qualifiedForBossChallengeBadge) Badges.validateBossChallengeCompleted();

        // Adds 2000 to boss score slot 1.
        Statistics.bossScores[1] += 2000;

        LloydsBeacon lb = Dungeon.hero.belongings.getItem(LloydsBeacon.class);
        if (lb != null) lb.upgrade();

        // The jungle boss level is told of the defeat after the usual rewards.
        if (Dungeon.level instanceof JungleBossLevel) ((JungleBossLevel) Dungeon.level).onBossDefeated();

        GLog.p(Messages.get(this, "defeated"));
    }

    @Override
    public int drRoll() {
        // Adds 0 to 2 to the inherited armour roll.
        return super.drRoll() + Random.NormalIntRange(0, 2);
    }

    public void endCoil(boolean voluntary) {
        if (!coiled) return;
        coiled = false;
        squeezes = 0;
        // The coil cooldown is set to 10 whatever ended the coil.
        coilCd = 10;

        specialCd = Math.max(specialCd, 3);
        Hero hero = Dungeon.hero;
        if (hero != null) {
            Roots ac = hero.buff(AnacondaCoil.class);
            if (ac != null) ac.detach();
            BuffIndicator.refreshHero();
        }

        // An escape costs the boss its next turn through loosen; a release does not.
        if (voluntary) {
            loosen = true;
            if (hero != null && hero.isAlive())
                GLog.p(Messages.get(this, "escaped"));
        } else
            GLog.i(Messages.get(this, "released"));
    }

    //rebuilds the segment list from the level's mobs if any entry is missing or stale
    public boolean ensureParts() {
        // The list is stale if any slot is empty or its segment has left the level's mobs.
        boolean stale = false;
        for (int i = 1; i < parts.length && !stale; i++)
            stale = parts[i] == null || !Dungeon.level.mobs.contains(parts[i]);
        if (!stale) return true;

        Arrays.fill(parts, null);
        // Rebuilds each slot from the segment whose index is 1 to 9; false means a segment is
        // still missing, which makes parts and chainCells return null and most moves do nothing.
        for (Mob m : Dungeon.level.mobs)
            if (m instanceof AnacondaSegment
                    && ((AnacondaSegment) m).index >= 1 && ((AnacondaSegment) m).index < parts.length)
                parts[((AnacondaSegment) m).index] = (AnacondaSegment) m;
        for (int i = 1; i < parts.length; i++) if (parts[i] == null) return false;
        return true;
    }

    public void expel(int nuke, boolean heal) {
        expel(nuke, heal, -1, -1);
    }

    //ends the molt: leaves the old skin as a husk and crawls the body out of it
    public void finishMolt() {
        // phase becomes 2 even if the chain cannot be read.
        Level level = Dungeon.level;
        int width = level.width(), height = level.height();
        int[] chain = chainCells();
        moltStage = 0;
        phase = 2;
        if (chain == null) return;

        // The escape path runs up to 4 cells over open, empty, husk-free cells.
        int[] path = AnacondaRules.moltPath(chain, 4, width, height, MudAnaconda::moltCellOk);

        huskChain = chain.clone();
        // The husk is laid on the old cells before the body crawls off them.
        AnacondaHusk.lay(chain);

        if (path.length > 0) {
            // Mode 2 moves positions only; AnacondaDash animates the crawl along the same path.
            applyChain(AnacondaRules.crawl(chain, path, width, height), 2);

            int[] chainAfter = chainCells();
            if (sprite != null && chainAfter != null)
                Actor.add(new AnacondaDash(this, chain, chainAfter, path, 1, null));
        }
        // Scales come back on every part, then the storm begins.
        regrowScales();
        if (anyPartSeen() || seen(chain[0])) {
            GLog.n(Messages.get(this, "molt_done"));
            playAnaSfx("fpd/mp3/boss/jungle/ana_molt_crawl.mp3", 1.0f, 1.0f);
        }

        startStorm();
        BuffIndicator.refreshHero();
    }

    @Override
    public float getElementalResistance(String element, boolean isCharge) {
        // Breaking the scales removes the blunt and pierce resistance.
        return adjustForScale(scale, element, super.getElementalResistance(element, isCharge));
    }

    /**
     * A water cell is hidden while diving, or when murky.
     */
    public boolean hiddenCell(int c) {
        Level lv = Dungeon.level;
        return lv != null && c >= 0 && c < lv.length() && lv.water[c]
                && (diving || MurkyWater.at(c));
    }

    public boolean inRing(int idx) {
        return coiled && idx >= 0 && idx < coilRingLen;
    }

    @Override
    public boolean isInvulnerable(Class effect) {
        // Molting makes the boss invulnerable to every effect.
        return moltStage > 0 || super.isInvulnerable(effect);
    }

    /**
     * Includes the head; false when a segment is missing.
     */
    public boolean isPartCell(int c) {
        Char[] all = parts();
        if (all == null) return false;
        for (Char ch : all) if (ch.pos == c) return true;
        return false;
    }

    @Override
    public void move(int step, boolean travelling) {
        // The chain is read before super.move changes pos, so the slither starts from the old
        // cells; if the head did not move, nothing else moves.
        int[] chain = chainCells();
        super.move(step, travelling);
        if (chain == null || pos == chain[0]) return;
        applyCells(AnacondaRules.slither(chain, pos, Dungeon.level.width(),
                Dungeon.level.height(), cellTest()), false);
    }

    @Override
    public void notice() {
        // The level seals the first time the boss notices; the boss bar is assigned once and
        // starts bleeding if HP is at half or below.
        super.notice();
        if (Dungeon.level instanceof JungleBossLevel) {
            JungleBossLevel bossLevel = (JungleBossLevel) Dungeon.level;
            if (!bossLevel.locked) bossLevel.seal();
        }
        if (!BossHealthBar.isAssigned())
        {
            BossHealthBar.assignBoss(this);
            if (HP <= HT / 2) BossHealthBar.bleed(true);
            GLog.n(Messages.get(this, "notice"));
            playAnaSfx("fpd/mp3/boss/jungle/ana_roar_wake.mp3", 0.95f, 1.0f);
        }
    }

    //a hero hitting an adjacent ring part counts as one struggle per turn
    public void onAttacked(int idx, Char src) {
        // idx is the part that was hit; only hero hits on a ring part adjacent to the hero count.
        if (!inRing(idx) || src != Dungeon.hero) return;
        Char hero = Dungeon.hero;
        Char foot = part(idx);
        if (foot == null || !Dungeon.level.adjacent(hero.pos, foot.pos)) return;

        float now = Actor.now();
        // One struggle per Actor time, so several hits at the same moment count once.
        if (now == lastStruggleTime) return;
        lastStruggleTime = now;

        AnacondaCoil ac = hero.buff(AnacondaCoil.class);
        if (ac == null) return;
        ac.struggles++;

        BuffIndicator.refreshHero();
        if (hero.sprite != null)
            hero.sprite.showStatus(0xFFFF00, Messages.get(this, "struggle",
                    Math.min(ac.struggles, ac.needed), ac.needed));
        // Reaching the needed count breaks the ring through defer, outside this attack.
        if (ac.struggles >= ac.needed)
            defer(() -> breakRingAt(idx));
    }

    /**
     * Any knock moves the body, so telegraphs are dropped and the coil re-checked.
     */
    public void onKnocked() {
        if (pending != 0) cancelPending();
        if (coiled) checkCoil();
    }

    /**
     * A ring part losing its scales breaks the ring, deferred to its own actor.
     */
    public void onScaleBroken(int idx) {
        if (!inRing(idx)) return;
        defer(() -> breakRingAt(idx));
    }

    public void openGap(int idx) {
        Level level = Dungeon.level;
        int width = level.width(), height = level.height();
        int[] chain = chainCells();
        // Does nothing without a chain, with a bad index, or with no coil centre.
        if (chain == null || idx < 0 || idx >= chain.length || coilCenter < 0) return;
        if (tryPushOut(chain, idx, width, height)) return;

        // Tries the hit part first, then every other ring part up to the ring's length until one
        // can be pushed.
        int reach = Math.min(coilRingLen > 0 ? coilRingLen : chain.length, chain.length);
        for (int k = 0; k < reach; k++)
            if (k != idx && tryPushOut(chain, k, width, height)) return;
    }

    /**
     * Index 0 is always the head; segments need ensureParts to succeed.
     */
    public Char part(int i) {
        if (i == 0) return this;
        return ensureParts() ? parts[i] : null;
    }

    /**
     * Returns a new array with the head at 0 and segments 1 to 9, or null if any segment is
     * missing.
     */
    public Char[] parts() {
        if (!ensureParts()) return null;
        Char[] all = new Char[parts.length];
        all[0] = this;
        for (int i = 1; i < parts.length; i++) all[i] = parts[i];
        return all;
    }

    //in phase 1 damage is capped, and dropping to 150 HP or below starts the molt
    public int phaseCap(int dmg) {
        // Phase 2 and non-positive damage pass unchanged.
        if (phase >= 2 || dmg <= 0) return dmg;
        int capped = AnacondaRules.phase1Damage(HP, dmg);
        // The molt starts when the capped hit would leave 150 HP or less, and that hit still
        // lands; e.g. HP 160 and capped damage 12 leave 148 and start the molt.
        if (HP - capped <= 150) startMolt();
        return capped;
    }

    public int poolDamage(int dmg) {
        // Capping may start the molt, which is why it runs before the HP change.
        dmg = phaseCap(dmg);
        if (dmg <= 0) return 0;
        // HP is floored at 0; this method does not call die.
        if ((HP -= dmg) < 0) HP = 0;
        if (HP <= HT / 2 && HP > 0) BossHealthBar.bleed(true);
        syncParts();
        return dmg;
    }

    public int bellyPool(int dmg) {
        // Belly damage skips scales and the phase-1 cap, and kills the boss with the hero as
        // source.
        if (dmg <= 0) return 0;
        HP = Math.max(0, HP - dmg);
        syncParts();
        bellyHit(dmg);
        if (HP <= 0) die(Dungeon.hero);
        return dmg;
    }

    //applies a control buff without the block and dilution checks
    public void receiveControl(Class<? extends Buff> effect, float duration) {
        // The flag makes blockBuff and resist let the buff through at full length; finally clears
        // it even if affect throws.
        if (duration <= 0 || !isAlive()) return;
        transferring = true;
        try {
            Buff.affect(this, effect, duration);
        } finally {
            transferring = false;
        }
    }

    public void bellyHit(int dmg) {
        AnacondaSwallowed as = bellyBuff();
        if (as == null || dmg <= 0) return;
        // Damage from inside adds up; once the total reaches 40, the hero is spat out through
        // defer.
        as.dealt += dmg;
        BuffIndicator.refreshHero();
        if (as.dealt >= 40)
            defer(this::expelIfBelly);
    }

    public void bellyLeft(boolean closure) {
        AnacondaSwallowed as = bellyBuff();
        if (as != null) as.detach();
        BuffIndicator.refreshHero();
    }

    public void bellyGas(AnacondaRules.BellyGas gas, int amount) {
        // The effect and its duration come from AnacondaRules for the gas family and amount;
        // paralysis and frost use receiveControl so they are neither blocked nor shortened.
        AnacondaRules.BellyEffect eff = AnacondaRules.bellyEffect(gas);
        float dur = AnacondaRules.bellyDuration(gas, amount);
        int bubbleA, bubbleB;
        switch (eff) {
            case POISON:     Buff.affect(this, Poison.class).set(dur);
                bubbleA = 0x6EBE46; bubbleB = 0x468C32; break;
            case PARALYSIS:  receiveControl(Paralysis.class, dur);
                bubbleA = 0xE6D25A; bubbleB = 0xB4A03C; break;
            case VERTIGO:    Buff.affect(this, Vertigo.class, dur);
                bubbleA = 0xD282C8; bubbleB = 0x9A5A96; break;
            case CORROSION:  Buff.affect(this, Corrosion.class).set(dur,
                    Dungeon.scalingDepth() / 4 + 1);
                bubbleA = 0x8CAA3C; bubbleB = 0x5A6E28; break;
            case BURNING:    Buff.affect(this, Burning.class).reignite(this);
                bubbleA = 0xFF9A3C; bubbleB = 0xD25A1E; break;
            case FROST:      receiveControl(Frost.class, dur);
                bubbleA = 0xB4E6FF; bubbleB = 0x78B4DC; break;
            // Families with no effect get a neutral colour pair.
            default:         bubbleA = 0x9A9A8A; bubbleB = 0x6E6E64; break;
        }
        bellyGasA = bubbleA;
        bellyGasB = bubbleB;
        ++bellyGasSerial;
        GLog.p(Messages.get(this, eff == AnacondaRules.BellyEffect.NONE ? "belly_gas_none" : "belly_gas"));
    }

    //damage dealt by the swallowed hero or an item while the hero is inside
    public boolean bellySource(Object src) {
        if (bellyBuff() == null) return false;
        // Only the hero or an item counts while the hero is inside.
        return src == Dungeon.hero || src instanceof Item;
    }

    //the part next to the bulge, which the swallowed hero attacks
    public Char bellyWall() {
        // The wall is the part before the bulge, or part 1 when the bulge is the head; e.g. bulge
        // 3 gives part 2.
        int bulge = bulgeIndex();
        if (bulge < 0) return null;
        int before = bulge - 1;
        return part(before < 0 ? bulge + 1 : before);
    }

    public int bulgeIndex() {
        AnacondaSwallowed as = bellyBuff();
        return (as == null) ? -1 : AnacondaRules.bulgeIndex(as.turns);
    }

    //drops the pending special; the serial bump makes older warnings expire
    public void cancelPending() {
        // Resets every pending field; bumping the serial also expires the markers drawn for the
        // old move.
        ++pendingSerial;
        warnCount = 0;
        pending = 0;
        pendingDir = -1;
        pendingCell = -1;
        diving = false;
    }

    @Override
    public int capHPLoss(int dmg, Object src) {
        // Molting takes no HP loss.
        if (moltStage > 0) return 0;
        // Hits from inside skip concealment, scales and the phase cap, but still count toward the
        // expel total.
        if (bellySource(src)) {
            if (dmg > 0 && sprite != null) sprite.flash();
            bellyHit(dmg);
            creditLockedFloor(dmg, src);
            return super.capHPLoss(dmg, src);
        }
        if (hiddenFromEffects(this, src)) return 0;
        // A hero hit on the head counts as a struggle when the head is in the ring.
        if (dmg > 0 && GameHooks.isHeroSource(src)) onAttacked(0, Dungeon.hero);
        int totalBefore = scale;
        int own = absorbByScale(this, totalBefore, dmg, scaleTmp);
        scale = scaleTmp[0];
        // Breaking the head's scales while it is in the ring breaks the coil.
        if (totalBefore > 0 && scale == 0) onScaleBroken(0);
        if (dmg > 0 && sprite != null) sprite.flash();
        creditLockedFloor(dmg, src);
        // Only the overflow past the scales reaches HP, after the phase-1 cap.
        return phaseCap(super.capHPLoss(own, src));
    }

    public int[] chainCells() {
        Char[] all = parts();
        if (all == null) return null;
        int[] cells = new int[all.length];
        for (int i = 0; i < all.length; i++) cells[i] = all[i].pos;
        return cells;
    }

    //ends the coil unless the hero is still held inside an intact ring
    public void checkCoil() {
        if (!coiled) return;
        Hero hero = Dungeon.hero;
        int[] chain = chainCells();
        // The coil holds only if the hero lives, still has the coil buff, stands on the centre,
        // and the ring is intact.
        if (hero != null && hero.isAlive() && hero.buff(AnacondaCoil.class) != null
                && hero.pos == coilCenter && chain != null
                && AnacondaRules.ringIntact(chain, coilRingLen, coilCenter, Dungeon.level.width())) return;
        endCoil(true);
    }

    /**
     * Damage adds time to the locked floor, two-thirds of it under challenge 256; e.g. 9 damage
     * adds 6. Sources the boss is immune or invulnerable to add none.
     */
    public void creditLockedFloor(int dmg, Object src) {
        if (dmg <= 0 || Dungeon.hero == null) return;
        LockedFloor lock = Dungeon.hero.buff(LockedFloor.class);
        if (lock == null) return;
        if (src != null && (isImmune(src.getClass()) || isInvulnerable(src.getClass()))) return;
        if (Dungeon.isChallenged(256)) lock.addTime(dmg * 2/3f);
        else lock.addTime(dmg);
    }

    @Override
    public void damage(int dmg, Object src) {
        // A concealed boss takes no damage from that source.
        if (hiddenFromEffects(this, src)) return;
        super.damage(dmg, src);
        if (isAlive()) {
            // Every hit keeps the segments' HP in step with the head.
            if (HP <= HT / 2) BossHealthBar.bleed(true);
            syncParts();
        }
    }

    /**
     * Used after a load; markers are re-added with the current serial, so they disappear when the
     * restored move ends.
     */
    public void redrawWarnings() {
        rewarn = false;
        if (sprite == null || sprite.parent == null || Dungeon.level == null) return;
        final int pendingAtWarn = pending;
        final int serialAtWarn = pendingSerial;
        for (int i = 0; i < warnCount; i++) {
            int cell = warnCells[i];
            if (cell >= 0 && cell < Dungeon.level.length())
                sprite.parent.add(new PersistentTargetedCell(cell, warnColors[i],
                        () -> isAlive() && pending == pendingAtWarn && pendingSerial == serialAtWarn));
        }
    }

    public void regrowScales() {
        // Every part gets back its own maximum, by index.
        scale = AnacondaRules.scaleMax(0);
        Char[] all = parts();
        if (all == null) return;
        for (int i = 1; i < all.length; i++) ((AnacondaSegment) all[i]).scale = AnacondaRules.scaleMax(i);
    }

    @Override
    public float resist(Class effect) {
        float r = super.resist(effect);
        // Outside a receiveControl transfer, control effects are scaled by dilutedDuration.
        return !transferring && isDiluted(effect) ? r * AnacondaRules.dilutedDuration(1f) : r;
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // A missing scale key gives the starting 30.
        scale = bundle.contains("scale") ? bundle.getInt("scale") : 30;
        // Each group is read only when its first key exists; otherwise the fields keep their
        // initial values.
        if (bundle.contains("special_cd")) {
            specialCd = bundle.getInt("special_cd");
            coilCd = bundle.getInt("coil_cd");
            thrashCd = bundle.getInt("thrash_cd");
            pending = bundle.getInt("pending");
            pendingDir = bundle.getInt("pending_dir");
            pendingCell = bundle.getInt("pending_cell");
            diving = bundle.getBoolean("diving");
            loosen = bundle.getBoolean("loosen");
            coiled = bundle.getBoolean("coiled");
            coilCenter = bundle.getInt("coil_center");
            coilRingLen = bundle.getInt("coil_ring");
            squeezes = bundle.getInt("squeezes");
        }
        if (bundle.contains("phase")) {
            phase = bundle.getInt("phase");
            moltStage = bundle.getInt("molt");
            huskChain = bundle.contains("husk_chain") ? bundle.getIntArray("husk_chain") : null;
            floodCells = bundle.contains("flood_cells") ? bundle.getIntArray("flood_cells") : null;
            floodTurn = bundle.getInt("flood_turn");
        }
        if (bundle.contains("warn_cells")) {
            int[] cells = bundle.getIntArray("warn_cells");
            int[] colors = bundle.getIntArray("warn_colors");
            // The count is capped by both saved arrays and the 48-slot buffer.
            warnCount = Math.min(Math.min(cells.length, colors.length), warnCells.length);
            System.arraycopy(cells, 0, warnCells, 0, warnCount);
            System.arraycopy(colors, 0, warnColors, 0, warnCount);
            rewarn = warnCount > 0;
        }
        // A boss loaded mid-fight gets its health bar back.
        if (state == HUNTING) {
            BossHealthBar.assignBoss(this);
            if (HP <= HT / 2) BossHealthBar.bleed(true);
        }
    }

    /**
     * A missing segment reads as 0, so scaleBroken reports it as broken.
     */
    public int scaleAt(int i) {
        if (i == 0) return scale;
        AnacondaSegment seg = segment(i);
        return seg != null ? seg.scale : 0;
    }

    public boolean scaleBroken(int i) {
        return scaleAt(i) <= 0;
    }

    public AnacondaSegment segment(int i) {
        if (i > 0 && ensureParts()) return parts[i];
        return null;
    }

    //twice as fast in water once the molt is done
    @Override
    public float speed() {
        // In phase 2 the boss moves twice as fast while standing on water.
        float speed = super.speed();
        if (phase >= 2 && Dungeon.level != null && pos >= 0 && pos < Dungeon.level.length()
                && Dungeon.level.water[pos]) {
            speed *= 2f;
        }
        return speed;
    }

    public void startMolt() {
        // Runs once: not in phase 2 and not already molting.
        if (phase >= 2 || moltStage > 0) return;
        moltStage = 1;
        cancelPending();
        // The coil ends as a release, and the queued drag is dropped.
        if (coiled) endCoil(false);
        dragNext = false;
        if (anyPartSeen()) {
            GLog.w(Messages.get(this, "molt_start"));
            playAnaSfx("fpd/mp3/boss/jungle/ana_roar_wake.mp3", 0.96f, 0.88f);
            PixelScene.shake(1f, 0.5f);
        }
        BossHealthBar.bleed(true);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("scale", scale);
        bundle.put("special_cd", specialCd);
        bundle.put("coil_cd", coilCd);
        bundle.put("thrash_cd", thrashCd);
        bundle.put("pending", pending);
        bundle.put("pending_dir", pendingDir);
        bundle.put("pending_cell", pendingCell);
        bundle.put("diving", diving);
        bundle.put("loosen", loosen);
        bundle.put("coiled", coiled);
        bundle.put("coil_center", coilCenter);
        bundle.put("coil_ring", coilRingLen);
        bundle.put("squeezes", squeezes);
        bundle.put("phase", phase);
        bundle.put("molt", moltStage);
        if (huskChain != null) bundle.put("husk_chain", huskChain);
        if (floodCells != null) bundle.put("flood_cells", floodCells);
        bundle.put("flood_turn", floodTurn);
        // Only the filled part of the warning arrays is saved.
        bundle.put("warn_cells", Arrays.copyOf(warnCells, warnCount));
        bundle.put("warn_colors", Arrays.copyOf(warnColors, warnCount));
    }

    //keeps the swallowed hero on the bulging part
    public void syncBelly() {
        AnacondaSwallowed as = bellyBuff();
        if (as == null) return;
        Char bulge = part(AnacondaRules.bulgeIndex(as.turns));
        if (bulge == null) return;
        Char hero = Dungeon.hero;
        // If the hero left the recorded cell, the belly ends instead of pulling the hero back.
        if (as.cell >= 0 && hero.pos != as.cell) {
            bellyLeft(false);
            return;
        }
        int to = bulge.pos;
        // The hero is moved onto the bulge part's cell and the view updated.
        if (hero.pos != to) {
            hero.pos = to;
            if (hero.sprite != null) hero.sprite.place(to);
            Dungeon.observe();
            GameScene.updateFog();
        }
        as.cell = bulge.pos;
    }

    //segments share the head's health
    public void syncParts() {
        Char[] all = parts();
        if (all == null) return;
        for (int i = 1; i < all.length; i++) {
            Char c = all[i];
            // Segments copy the head's max and current HP, floored at 0.
            c.HT = HT;
            c.HP = Math.max(0, HP);
        }
    }

    public void wake() {
        // Sets HUNTING directly, then notice seals the level and assigns the bar.
        state = HUNTING;
        notice();
    }

    //mode 0 slides the sprites, 1 pushes them, 2 leaves them for a separate animation
    public void applyCells(int[] cells, int mode) {
        Char[] all = parts();
        if (all == null) return;
        // Index 0 is skipped because the head's cell is handled by applyChain.
        for (int i = 1; i < all.length; i++) {
            AnacondaSegment seg = (AnacondaSegment) all[i];
            int from = seg.pos;
            int to = cells[i];
            if (from != to) {
                seg.pos = to;
                if (seg.sprite != null && mode != 2) {
                    if (mode == 1) Actor.add(new Pushing(seg, from, to));
                    else seg.slideSprite(from, to);
                }
                // Each moved segment re-occupies its cell and has the husk reapplied there.
                Dungeon.level.occupyCell(seg);
                AnacondaHusk.reapply(seg.pos);
            }
        }
    }

    public void applyChain(int[] chain, int mode) {
        int head = chain[0];
        int from = pos;
        if (head != from) {
            pos = head;
            if (sprite != null && mode != 2) {
                if (mode == 1) {
                    Actor.add(new Pushing(this, from, head));
                } else {
                    // In slide mode the head is visible if either end of the move is in view.
                    sprite.visible = seen(from) || seen(pos);
                    moveSprite(from, pos);
                }
            }
            Dungeon.level.occupyCell(this);
        }
        applyCells(chain, mode);
        // Keeps a swallowed hero on the bulge after every chain move.
        syncBelly();
    }

    //spits the swallowed hero out next to the given cells (or the bulge if none are given)
    public void expel(int nuke, boolean heal, int from0, int from1) {
        Hero hero = Dungeon.hero;
        AnacondaSwallowed as = bellyBuff();
        if (as == null || hero == null) return;
        Level level = Dungeon.level;
        int width = level.width(), height = level.height();

        // With explicit cells, from1 falls back to from0; otherwise the anchor is part nuke, or
        // the bulge when nuke is negative, and from1 is the part before it.
        int anchor = from0;
        if (from0 >= 0) {
            if (from1 < 0) from1 = from0;
        } else {
            int t = (nuke >= 0) ? nuke : AnacondaRules.bulgeIndex(as.turns);
            Char frt = part(t), prv = part(t == 0 ? 1 : t - 1);
            anchor = (frt != null) ? frt.pos : hero.pos;
            from1 = (prv != null) ? prv.pos : anchor;
        }
        int q = AnacondaRules.expelCell(anchor, from1, width, height, MudAnaconda::expelCellOk);
        // If no cell is free, a regular spit (nuke 0 or more) rolls the belly back one turn and
        // keeps the hero inside; a death expel falls back to the anchor if open and empty, else
        // the hero's own cell.
        if (q < 0) {
            if (nuke >= 0) {
                as.turns = Math.max(0, as.turns - 1);
                return;
            }
            q = (open(anchor) && Actor.findChar(anchor) == null) ? anchor : hero.pos;
        }

        as.detach();
        int from = hero.pos;
        hero.pos = q;
        CharSprite heroSprite = hero.sprite;
        if (heroSprite != null) {
            heroSprite.visible = true;
            if (from != q) {
                // The hero is pushed visibly to the new cell, or just placed if it did not move.
                Actor.add(new Pushing(hero, from, q));
            } else
                heroSprite.place(q);
        }
        level.occupyCell(hero);

        Dungeon.observe();
        GameScene.updateFog();
        // A surviving hero comes out soaked, gaining a Wet layer if already wet.
        if (hero.isAlive()) {
            Wet wet = hero.buff(Wet.class);
            if (wet == null) Buff.affect(hero, Wet.class);
            else wet.addLayer();
        }

        // nuke 0 logs the spit-out message, a positive nuke the expelled one, and a negative one
        // nothing.
        if (nuke == 0) GLog.p(Messages.get(this, "spat_out"));
        else if (nuke > 0) GLog.w(Messages.get(this, "expelled"));

        if (heal && isAlive()) {
            // Healing adds 15 HP, up to HT, and is shown above the boss.
            HP = Math.min(HT, HP + 15);
            syncParts();
            if (sprite != null && seen(pos)) sprite.showStatusWithIcon(0x00FF00, Integer.toString(15),
                    FloatingText.HEALING);
        }
        if (seen(q)) playAnaSfx("fpd/mp3/boss/jungle/ana_belly_spit.mp3", 0.96f, Random.Float(0.95f, 1.05f));
        BuffIndicator.refreshHero();
        hero.interrupt();
    }

    /**
     * Hunting act order: cooldowns, belly, loosen, coil, pending move, new special, then the
     * normal hunt.
     */
    public class Hunting extends Mob.Hunting {

        private Hunting() {
            super();
        }

        @Override
        public boolean act(boolean enemyInFOV, boolean justAlerted) {
            //cooldowns tick once per whole turn
            int turn = (int) Math.floor(Actor.now() + 0.001f);
            if (turn != cdTurn) {
                cdTurn = turn;
                if (specialCd > 0) specialCd--;
                if (coilCd > 0) coilCd--;
                if (thrashCd > 0) thrashCd--;
                if (phase >= 2) floodStep();
            }
            dragNext = false;
            // A swallowed hero takes up the whole turn with digestion.
            if (bellyBuff() != null) {
                enemySeen = true;
                digest();
                spend(1f);
                return true;
            }
            if (loosen) {
                loosen = false;
                enemySeen = enemyInFOV;
                spend(1f);
                return true;
            }
            if (coiled) {
                enemySeen = true;
                squeeze();
                spend(1f);
                return true;
            }
            switch (pending) {
                case 1:
                    enemySeen = enemyInFOV;
                    doSweep();
                    spend(attackDelay());
                    return true;
                case 2:
                    enemySeen = enemyInFOV;
                    doDash();
                    spend(attackDelay());
                    return true;
                case 3:
                    // A failed coil spends nothing and falls through to the normal choices below.
                    if (doCoil()) {
                        enemySeen = true;
                        return true;
                    }
                    break;
                case 5:
                    enemySeen = enemyInFOV;
                    doRoll();
                    spend(attackDelay());
                    return true;
                default:
                    break;
            }
            // Only tried when the enemy is in view and the special cooldown is done; target is
            // aimed at the enemy's cell.
            if (enemyInFOV && specialCd <= 0 && trySpecial()) {
                enemySeen = true;
                target = enemy.pos;
                return true;
            }
            return super.act(enemyInFOV, justAlerted);
        }
    }
}
