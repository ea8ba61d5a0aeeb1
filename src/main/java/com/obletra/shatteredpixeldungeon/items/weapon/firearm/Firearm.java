/*
 * Models an abstract gun that fires bullets from an internal magazine list and tracks a separate
 * round counter. Guns also have six module slots and a detail window for fitting modules. Firing
 * goes execute, doFire, the emitter cell selector, then shootAt, which either calls extracted once
 * or runs a timed burst through executeBurst and fireBurstShot; extracted takes bullets from the
 * front of bulletslot, makes noise, then adds recoil to Overheating, offset by Aiming stacks.
 * Reloading goes doLoad, Bullet.switchBullet, then finishReload, which spends the turn. Most stats
 * pass through GameHooks so other code can adjust them, and the static busyFiring flag is shared
 * by every gun.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Overheating;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunShotFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.traits.GunKataTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.trinkets.ParchmentScrap;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Barrels;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.Grips;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines.Magazines;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.Postfix;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.OpticalSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.TacticalModules;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.CompositeTagSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.CustomItemSlotDisplay;
import com.obletra.shatteredpixeldungeon.ui.ItemSlot;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.tweeners.Delayer;
import com.watabou.noosa.tweeners.Tweener;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses pick their behaviour by overriding getFirearmType, which picks fire and reload
 * effects, supportAuto, which gates burst mode, and pelletsPerShot, which sets how many bullets
 * one trigger pull spends.
 */
public abstract class Firearm extends Weapon implements CustomItemTexture, CustomItemSlotDisplay
{
    /**
     * Static, so every firearm instance shares it; it becomes true when a shot or burst starts and
     * false only when the final callback of that shot or burst ends the hero's turn.
     */
    public static boolean busyFiring = false;
    /**
     * When false, extracted skips the bullet path entirely and instead plays a missile effect and
     * casts the item at the collision cell.
     */
    public boolean loaded = true;
    public boolean isFirearm32 = false;
    public boolean isAuto = false;
    /**
     * Raw capacity; callers read it through getAmmunitionMax so hooks and modules can change the
     * effective limit.
     */
    public int ammunitionMax = 3;
    /**
     * Round counter kept alongside bulletslot; firing requires both to be non-empty, and clampAmmo
     * pulls this down so it never exceeds the list size or the effective maximum.
     */
    public int ammunition = 0;
    /**
     * Bullet stack picked for the next reload, either automatically when only one bullet type is
     * carried or via chooseBullet.
     */
    public Bullet setBullet = null;
    /**
     * Turns spent per single shot before hooks; burst mode derives its own interval as 60% of
     * this.
     */
    public float firetime = 1f / 2f;
    /**
     * Base spread; it also sets the recoil ceiling, since extracted caps recoil at maxSpreadAngle
     * minus this, and sets how much each Aiming stack cancels.
     */
    public float spreadAngle = 9f;
    public float minSpreadAngle = 25f;
    public float maxSpreadAngle = 90f;
    public float recoilAngle = 10f;
    public float decaySpeed = 10f;
    /**
     * Base fire damage range at level 0; fireMin and fireMax add the growth values times the
     * level, rounded down.
     */
    public int firemax = 4;
    public int firemin = 2;
    /**
     * Holds the bullet at the front of the magazine when doFire starts targeting; its min and max
     * act as percentage bonuses in getfiredamage and maxFireDamage.
     */
    public Bullet addDamage = null;
    public float fireMinGrowth = 1f;
    public float fireMaxGrowth = 1f;
    public String fireSound = null;
    public String reloadSound = null;
    /**
     * Transient per-shot effect state passed to GunShotFx.begin; shootAt and fireBurstShot set it
     * right before each call to extracted, so it must not be changed between those calls.
     */
    private transient boolean fxAuto = false;
    private transient boolean fxLast = true;
    private transient int fxIndex = 0;
    /**
     * Fixed six slots indexed 0 to 5, each tied to one module class by getExpectedModuleClass; the
     * constructor pre-fills nulls so get and set by index never go out of range.
     */
    public ArrayList<GunModule> modules = new ArrayList<>(6);
    /**
     * Set on every reload to whether the gun held zero rounds just before it.
     */
    public boolean reloadedFromEmpty = false;
    /**
     * Loaded bullets in firing order: extracted removes from index 0, while clampAmmo trims from
     * the end.
     */
    public ArrayList<Bullet> bulletslot = new ArrayList<>();

    public enum FirearmType
    {
        PISTOL, RIFLE, SNIPER, SHOTGUN
    }

    {
        // Instance initializer; the default action here is reload, but defaultAction below
        // switches to fire once rounds are loaded.
        levelKnown = true;
        bones = true;
        usesTargeting = true;
        defaultAction = AC_LOAD;
    }

    /**
     * Last bullet taken from the magazine by extracted, overwritten per pellet.
     */
    Bullet newBullet = null;

    /**
     * Passes the inherited strength requirement through a hook when a hero exists; getEncumbrance
     * and info both rely on this adjusted value.
     */
    @Override
    public int STRReq()
    {
        int target = super.STRReq();
        Hero hero = Dungeon.hero;
        return hero != null ? GameHooks.triggerFirearmSTRReq(hero, this, target) : target;
    }

    /**
     * Action keys; AC_ALLFIRE only toggles burst mode and does not fire.
     */
    public static final String
            AC_FIRE = "FIRE",
            AC_LOAD = "LOAD",
            AC_WINDOW = "WINDOW",
            AC_ALLFIRE = "allfire";

    @Override
    public ArrayList<String> actions(Hero hero)
    {
        ArrayList<String> actions = super.actions(hero);

        // Fire and burst toggle are offered only while equipped; load and the detail window are
        // always available.
        if (isEquipped(hero))
        {
            actions.add(AC_FIRE);
            if (supportAuto())
            {
                actions.add(AC_ALLFIRE);
            }
        }
        actions.add(AC_LOAD);
        actions.add(AC_WINDOW);

        return actions;
    }

    /**
     * Unequipped guns default to equipping. Otherwise it picks fire when rounds remain and reload
     * when empty.
     */
    @Override
    public String defaultAction()
    {
        Hero hero = Dungeon.hero;
        if (hero != null && !isEquipped(hero))
        {
            return "EQUIP";
        }
        // Updated as a side effect so quick-slot targeting is only offered when there is something
        // to shoot.
        usesTargeting = ammunition > 0;
        return ammunition == 0 ? AC_LOAD : AC_FIRE;
    }

    /**
     * Cell selector used by doFire; it records the chosen mob on the hero before shooting, and a
     * null target (cancelled selection) does nothing.
     */
    public CellSelector.Listener emitter = new CellSelector.Listener()
    {
        @Override
        public void onSelect(Integer target)
        {
            if (target != null)
            {
                Char ch = Actor.findChar(target);
                if (ch instanceof Mob)
                {
                    Dungeon.hero.setLastFirearmTargetEnemy((Mob) ch);
                    // Visibility is sampled at the moment of targeting and the hit flag is reset,
                    // so each shot starts with a fresh record.
                    Dungeon.hero.lastFirearmTargetEnemyInFOV = Dungeon.level.heroFOV[target];
                    Dungeon.hero.lastFirearmTargetEnemyHit = false;
                }
                else
                {
                    // Aiming at a cell without a mob clears any previously remembered target.
                    Dungeon.hero.setLastFirearmTargetEnemy(null);
                }
                shootAt(target);
            }
        }

        @Override
        public String prompt()
        {
            return Messages.get(Firearm.class, "prompt");
        }
    };

    /**
     * Entry point for a shot at a chosen cell. Burst mode hands off to executeBurst; otherwise one
     * Ballistica is built and extracted runs once, with a callback that ends the turn using
     * getfiretime.
     */
    public void shootAt(Integer target)
    {
        if (target == null)
        {
            return;
        }

        Item.curUser = Dungeon.hero;
        // Burst size is limited by the burst count, rounds and bullets; for example firetime 0.5
        // gives an auto interval of 0.3, a burst count of floor(1/0.3) = 3, and with only 2 rounds
        // left the burst fires 2 shots.
        if (isAuto)
        {
            int readyShots = getAutoBurstCount();
            if (Math.min(readyShots, Math.min(ammunition, bulletslot.size())) <= 0)
            {
                GLog.w(Messages.get(Firearm.class, "out_of_ammo"));
                return;
            }
        }

        // The hero is marked busy before any effects start, and busyFiring stays true until the
        // end-of-shot callback clears it.
        Item.curUser.busy();
        busyFiring = true;
        Overheating overheating = Item.curUser.buff(Overheating.class);
        // A shot counts as first when there is no Overheating buff or its recoil is near zero;
        // extracted then adds only half the usual recoil.
        boolean isFirstShot = (overheating == null || overheating.currentRecoil <= 0.01f);
        if (isAuto)
        {
            int burstCount = Math.min(getAutoBurstCount(), Math.min(ammunition, bulletslot.size()));
            executeBurst(target, burstCount, 0, isFirstShot);
            return;
        }
        // Range is 7 cells when the hero has the gun-kata trait and the target cell is
        // interactable, otherwise 6.
        Ballistica ballistica = new Ballistica(Item.curUser.pos, target,
                Item.curUser != null && Trait.hasTrait(Item.curUser, GunKataTrait.class)
                        && GunKataTrait.isInteractableCell(target)
                        ? 7 : 6);
        // Single shots always use effect index 0 and count as the last shot of their sequence.
        fxAuto = false;
        fxIndex = 0;
        fxLast = true;
        extracted(ballistica, this, isFirstShot, new Callback()
        {
            @Override
            public void call()
            {
                // settingLastActionWasFirearm is true only while spendAndNext runs and is reset
                // right after, whereas lastActionWasFirearm stays set.
                Item.curUser.settingLastActionWasFirearm = true;
                Item.curUser.lastActionWasFirearm = true;
                busyFiring = false;
                Item.curUser.spendAndNext(getfiretime());
                Item.curUser.settingLastActionWasFirearm = false;
            }
        });
    }

    /**
     * Fires a burst of shots spaced in time, with the first one immediate. Every shot, including
     * ones skipped for lack of ammo, reports to one shared counter, and the turn ends exactly once
     * when the counter reaches totalCount. One-element arrays let the anonymous callback change
     * these locals. A burst always spends one turn, unlike a single shot.
     */
    private void executeBurst(int target, int totalCount, int startIndex, boolean isFirstShot)
    {
        // Gap between shots in seconds, floored at 0.02; shot i starts burstGap times (i minus
        // startIndex) after the first.
        float burstGap = Math.max(0.02f, effectiveFireStyle(Item.curUser).autoInterval);
        int[] completed = {0};
        boolean[] finished = {false};
        // 全部弹丸结算完毕后才结束本回合
        Callback burstFinished = new Callback()
        {
            @Override
            public void call()
            {
                if (++completed[0] >= totalCount && !finished[0])
                {
                    finished[0] = true;
                    busyFiring = false;
                    Hero user = Item.curUser;
                    user.settingLastActionWasFirearm = true;
                    user.lastActionWasFirearm = true;
                    user.spendAndNext(1f);
                    Item.curUser.settingLastActionWasFirearm = false;
                }
            }
        };
        // With nothing to fire, the counter starts at -1 so the single call below raises it to 0,
        // which meets any totalCount of zero or less and ends the turn at once.
        if (totalCount <= 0)
        {
            completed[0] = -1; // force complete
            burstFinished.call();
            return;
        }
        for (int i = startIndex; i < totalCount; i++)
        {
            final int currentShotIndex = i;
            if (i == startIndex)
            {
                fireBurstShot(target, currentShotIndex, totalCount, isFirstShot, burstFinished);
            }
            else
            {
                // Delays run as tweeners on the hero sprite's parent; without a parent there is
                // nothing to host them, so the shot fires immediately.
                if (Dungeon.hero.sprite != null && Dungeon.hero.sprite.parent != null)
                {
                    final Tweener delay = new Delayer(burstGap * (currentShotIndex - startIndex));
                    delay.listener = tweener ->
                            fireBurstShot(target, currentShotIndex, totalCount, isFirstShot, burstFinished);
                    Dungeon.hero.sprite.parent.add(delay);
                }
                else
                {
                    fireBurstShot(target, currentShotIndex, totalCount, isFirstShot, burstFinished);
                }
            }
        }
        // Shots before startIndex are counted as already done so the total can still be reached;
        // shootAt passes 0, so there this loop does nothing.
        for (int i = 0; i < startIndex; i++)
        {
            burstFinished.call();
        }
    }

    /**
     * Fires one shot of a burst. If ammo ran out or the shooter died during the burst, it still
     * calls onEnd so the burst counter can finish.
     */
    private void fireBurstShot(int target, int shotIndex, int burstCount, boolean isFirstShot, Callback onEnd)
    {
        if (ammunition <= 0 || bulletslot.isEmpty() || Item.curUser == null || !Item.curUser.isAlive())
        {
            onEnd.call();
            return;
        }
        int effectiveTarget = target;
        // When the aimed cell is not interactable and holds no living character, for example
        // because an earlier shot killed the target, the shot moves to a nearby visible mob.
        if (!GunKataTrait.isInteractableCell(target) &&
                !(Actor.findChar(target) != null && Actor.findChar(target).isAlive()))
        {
            int retargetCell = findRetargetCell(target);
            if (retargetCell != -1)
            {
                effectiveTarget = retargetCell;
            }
        }
        // Range is recomputed against the possibly retargeted cell, using the same 7-or-6 rule as
        // shootAt.
        int maxDist = (Trait.hasTrait(Item.curUser, GunKataTrait.class)
                && GunKataTrait.isInteractableCell(effectiveTarget)) ? 7 : 6;
        Ballistica ballistica = new Ballistica(Item.curUser.pos, effectiveTarget, maxDist);
        fxAuto = true;
        fxIndex = shotIndex;
        // A shot is marked last when it is the final index or only one round remains, so the
        // effect can close even if the burst is cut short.
        fxLast = (shotIndex + 1 >= burstCount) || ammunition <= 1;
        extracted(ballistica, this, isFirstShot, onEnd);
    }

    /**
     * Returns the position of the living, visible mob closest to the given cell within 3 cells, or
     * -1. The strict comparison keeps the first mob found at equal distance.
     */
    private int findRetargetCell(int invalidTarget)
    {
        Level level = Dungeon.level;
        if (level == null || Item.curUser == null)
        {
            return -1;
        }
        Char best = null;
        int bestDist = Integer.MAX_VALUE;
        for (Mob mob : level.mobs)
        {
            if (mob == null || !mob.isAlive() || !level.heroFOV[mob.pos])
            {
                continue;
            }
            int distance = level.distance(invalidTarget, mob.pos);
            if (distance > 3 || distance >= bestDist)
            {
                continue;
            }
            best = mob;
            bestDist = distance;
        }
        return best != null ? best.pos : -1;
    }

    /**
     * Resolves one trigger pull. When loaded it spends bullets, plays sound, alerts mobs and
     * applies recoil; otherwise it plays a missile and casts. The callback runs once after all
     * pellets report back, or immediately on empty magazine or exception, so the caller can always
     * end the turn. A true third argument halves the added recoil; shootAt and fireBurstShot pass
     * their first-shot flag there.
     */
    public void extracted(Ballistica ballistica, Firearm firearm, boolean isFirearm, Callback callback)
    {
        if (loaded)
        {
            // Running dry still calls the callback so the burst counter or turn-ending step is not
            // left waiting.
            if (bulletslot.isEmpty() || ammunition <= 0)
            {
                GLog.w(Messages.get(Firearm.class, "out_of_ammo"));
                if (callback != null)
                {
                    callback.call();
                }
                return;
            }
            try
            {
                String soundRes = firearm.fireSound;
                if (soundRes == null)
                {
                    // Fallback sound when the gun sets none; the hook may replace it or return
                    // null or empty to silence the shot.
                    soundRes = "sounds/atk_spiritbow.mp3";
                }
                String finalSound = GameHooks.triggerFirearmSound(Item.curUser, firearm, soundRes);
                if (finalSound != null && !finalSound.isEmpty())
                {
                    // Volume is 0.25 scaled by a random 0.85 to 1.0, and pitch varies by plus or
                    // minus 10%.
                    float fireVolume = 0.25f * Random.Float(0.85f, 1.0f);
                    float firePitch = Random.Float(0.9f, 1.1f);
                    Sample.INSTANCE.play(finalSound, fireVolume, firePitch);
                }
                GameHooks.triggerFirearmMuzzleFlash(Item.curUser, firearm);
                // Noise range defaults to 8 before hooks. Each living, non-paralysed mob within
                // that distance is beckoned to the hero's cell.
                int noiseRange = GameHooks.triggerFirearmNoiseRange(Item.curUser, firearm, 8);
                if (noiseRange > 0 && Item.curUser != null)
                {
                    for (Mob mob : Dungeon.level.mobs)
                    {
                        if (!mob.isAlive()) continue;
                        if (mob.paralysed > 0) continue;
                        if (Dungeon.level.distance(Item.curUser.pos, mob.pos) > noiseRange) continue;
                        mob.beckon(Item.curUser.pos);
                    }
                }
                // Pellets are capped by both the bullet list and the round count, e.g. 4 pellets
                // per shot with 3 bullets and 5 rounds gives 3. The earlier guard ensures both are
                // positive, so the at-least-one fallback only applies when pelletsPerShot returns
                // zero or less.
                final int pelletCount = Math.min(firearm.pelletsPerShot(), Math.min(bulletslot.size(), ammunition));
                final int totalPellets = pelletCount > 0 ? pelletCount : 1;
                final AtomicInteger completed = new AtomicInteger(0);
                // Counts pellet completions and runs the outer callback only when the last one
                // reports, whatever order the pellets land in.
                final Callback pelletCallback = new Callback()
                {
                    @Override
                    public void call()
                    {
                        if (completed.incrementAndGet() == totalPellets && callback != null)
                        {
                            callback.call();
                        }
                    }
                };
                // begin reports whether an effect sequence was opened; finish sits in the finally
                // block so it is closed even if a bullet's shoot throws.
                boolean fxStarted = GunShotFx.begin(Item.curUser, firearm.effectiveFireStyle(Item.curUser), fxAuto, fxIndex, fxLast);
                try
                {
                    for (int i = 0; i < totalPellets; i++)
                    {
                        // Bullets leave from the front of the list, so the order shown in the
                        // detail window is the firing order.
                        Bullet bullet = bulletslot.remove(0);
                        Catalog.countUse(bullet.getClass());
                        newBullet = bullet;
                        bullet.shoot(Item.curUser, ballistica, pelletCallback);
                    }
                }
                finally
                {
                    if (fxStarted)
                    {
                        GunShotFx.finish();
                    }
                }
                // Recoil runs once per trigger pull, after all pellets have been launched, not
                // once per pellet.
                if (Item.curUser != null)
                {
                    Aiming aiming = Item.curUser.buff(Aiming.class);
                    Overheating overheating = Buff.affect(Item.curUser, Overheating.class);
                    // The recoil ceiling is the hooked max spread minus base spread, never
                    // negative; with defaults that is 90 - 9 = 81.
                    float maxSpreadAngle = Math.max(0f, GameHooks.triggerFirearmMaxSpreadAngle(Item.curUser, firearm,
                            firearm.maxSpreadAngle) - firearm.spreadAngle);
                    // Recoil added is half the hooked effective recoil, halved again on a first
                    // shot: recoil 10 with no encumbrance adds 5, or 2.5 on a first shot.
                    float baseRecoil = GameHooks.triggerFirearmRecoilAngle(Item.curUser, firearm,
                            firearm.getEffectiveRecoilAngle()) / 2f;
                    overheating.increaseRecoil(isFirearm ? baseRecoil * 0.5f : baseRecoil, maxSpreadAngle);
                    // Each Aiming stack cancels 10% of spreadAngle from current recoil. With
                    // spread 9 (0.9 per stack) and 5 stacks the reduction is 4.5: against recoil
                    // 2.5 the heat is cleared and floor(2.0 / 0.9) = 2 stacks remain; against
                    // recoil 6 the recoil drops to 1.5 and Aiming is removed.
                    if (aiming != null)
                    {
                        float reducePerStack = firearm.spreadAngle * 0.10f;
                        if (reducePerStack > 0.01f)
                        {
                            float totalReduction = aiming.stacks * reducePerStack;
                            float currentRecoil = overheating.currentRecoil;
                            if (totalReduction >= currentRecoil)
                            {
                                overheating.currentRecoil = 0f;
                                overheating.detach();
                                int usedStacks = (int) Math.floor((totalReduction - currentRecoil) / reducePerStack);
                                if (usedStacks > 0)
                                {
                                    aiming.stacks = usedStacks;
                                }
                                else
                                {
                                    aiming.detach();
                                }
                            }
                            else
                            {
                                overheating.currentRecoil = currentRecoil - totalReduction;
                                aiming.detach();
                            }
                        }
                        else
                        {
                            // A per-stack value of 0.01 or less means spreadAngle is at most 0.1;
                            // the stacks are simply consumed.
                            aiming.detach();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure is reported and the callback still runs, so the hero does not stay
                // busy and busyFiring gets reset.
                Game.reportException(e);
                if (callback != null)
                {
                    callback.call();
                }
            }
        }
        else
        {
            // Unloaded path: onFire and the outer callback run only after the missile reaches its
            // collision cell.
            firearm.fx(ballistica, new Callback()
            {
                @Override
                public void call()
                {
                    firearm.onFire(ballistica);
                    if (callback != null)
                    {
                        callback.call();
                    }
                }
            });
        }
    }

    /**
     * Draws a missile from the hero's sprite to the bolt's collision cell and runs the callback
     * when it arrives; it uses Item.curUser, which shootAt sets first.
     */
    public void fx(Ballistica bolt, Callback callback)
    {
        MagicMissile.boltFromChar(Item.curUser.sprite.parent,
                102,
                Item.curUser.sprite,
                bolt.collisionPos,
                callback);
    }

    /**
     * Treats the gun as a cast item at the collision cell, using the inherited cast behaviour.
     */
    public void onFire(Ballistica ballistica)
    {
        cast(Item.curUser, ballistica.collisionPos);
    }

    /**
     * Burst interval is 60% of base firetime before hooks, e.g. 0.5 becomes 0.3.
     */
    public float getAutoFireTime()
    {
        float autoFireTime = firetime * 0.6f;
        return Dungeon.hero != null
                ? GameHooks.triggerFirearmFiringSpeed(Dungeon.hero, this, autoFireTime) : autoFireTime;
    }

    /**
     * Effective magazine size after hooks; reload limits, clampAmmo and the detail window all use
     * this value.
     */
    public int getAmmunitionMax()
    {
        return GameHooks.triggerFirearmMaxAmmo(Dungeon.hero, this, ammunitionMax);
    }

    /**
     * Shots per burst are floor(1 / interval), never fewer than 2, with the interval floored at
     * 0.01 to avoid dividing by zero: firetime 1 gives 0.6, 1.67, then 2 shots.
     */
    public int getAutoBurstCount()
    {
        return Math.max(2, (int) Math.floor(1f / Math.max(0.01f, getAutoFireTime())));
    }

    /**
     * Adds 3.5 degrees of recoil per point of missing strength, e.g. 2 points short turns 10 into
     * 17. No hook is applied here; extracted hooks the result.
     */
    public float getEffectiveRecoilAngle()
    {
        float recoil = recoilAngle;
        int enc = getEncumbrance();
        if (enc > 0)
        {
            recoil += enc * 3.5f;
        }
        return recoil;
    }

    /**
     * Adds 6 degrees per point of missing strength, then hooks using the current user or, failing
     * that, the hero.
     */
    public float getEffectiveSpreadAngle()
    {
        float spread = spreadAngle;
        int enc = getEncumbrance();
        if (enc > 0)
        {
            spread += enc * 6f;
        }
        return GameHooks.triggerFirearmSpreadAngle(Item.curUser != null ? Item.curUser : Dungeon.hero, this, spread);
    }

    /**
     * Points of strength the hero lacks for the hooked requirement, or 0 when there is no hero or
     * the hero is strong enough.
     */
    public int getEncumbrance()
    {
        return (Dungeon.hero != null && STRReq() > Dungeon.hero.STR())
                ? STRReq() - Dungeon.hero.STR()
                : 0;
    }

    /**
     * Despite the name, only stores the chosen bullet for the next reload.
     */
    public void getBullet(Bullet bullet)
    {
        setBullet = bullet;
    }

    /**
     * Must be equipped; an empty magazine turns the fire action into a reload. The front bullet is
     * stored as the damage modifier before the target prompt opens.
     */
    public void doFire()
    {
        if (!isEquipped(Dungeon.hero))
        {
            GLog.w(Messages.get(Firearm.class, "equip_first"));
            return;
        }
        if (bulletslot.isEmpty() || ammunition == 0)
        {
            doLoad();
            return;
        }
        addDamage = bulletslot.get(0);
        GameScene.selectCell(emitter);
    }

    /**
     * A hook returning true takes over the reload completely. Otherwise bullets in the backpack
     * are grouped by class: none warns, one class reloads at once from the first found stack, and
     * several open a picker.
     */
    public void doLoad()
    {
        if (GameHooks.triggerFirearmReload(Dungeon.hero, this))
        {
            return;
        }
        ArrayList<Bullet> bullets = new ArrayList<>();
        for (Item e : Dungeon.hero.belongings.backpack)
        {
            if (e instanceof Bullet)
            {
                bullets.add((Bullet) e);
            }
        }

        HashSet<Class> types = new HashSet<>();
        for (Bullet e : bullets)
        {
            types.add(e.getClass());
        }

        if (types.isEmpty())
        {
            GLog.w(Messages.get(Firearm.class, "no_ammo_in_pack"));
            return;
        }
        else if (types.size() == 1)
        {
            getBullet(bullets.get(0));
            if (setBullet != null)
            {
                // switchBullet returns how many rounds it added given the current count and
                // effective maximum; nothing added means full and no time is spent.
                int oldAmmo = ammunition;
                reloadedFromEmpty = (ammunition == 0);
                ammunition += setBullet.switchBullet(this, ammunition, getAmmunitionMax());
                if (ammunition > oldAmmo)
                {
                    finishReload(oldAmmo);
                }
                else
                {
                    GLog.w(Messages.get(Firearm.class, "ammo_full"));
                }
            }
        }
        else
        {
            chooseBullet(new Callback()
            {
                @Override
                public void call()
                {
                    reloadFromSetBullet();
                }
            });
        }
    }

    /**
     * Reload path after the picker; it has the same steps as the single-type branch of doLoad,
     * applied to whatever chooseBullet stored.
     */
    private void reloadFromSetBullet()
    {
        if (setBullet != null)
        {
            int oldAmmo = ammunition;
            reloadedFromEmpty = (oldAmmo == 0);
            int addedAmmo = setBullet.switchBullet(this, oldAmmo, getAmmunitionMax());
            ammunition += addedAmmo;
            if (ammunition > oldAmmo)
            {
                finishReload(oldAmmo);
            }
            else
            {
                GLog.w(Messages.get(Firearm.class, "ammo_full"));
            }
        }
    }

    /**
     * Shared reload ending: optional sound, a reload effect from the old to the new count, then a
     * hooked time cost (1 turn by default). The post-reload hook fires last, after the quick slot
     * refreshes.
     */
    private void finishReload(int oldAmmo)
    {
        if (reloadSound != null && !reloadSound.isEmpty())
        {
            Sample.INSTANCE.play(reloadSound);
        }
        ReloadFx.show(Dungeon.hero, effectiveReloadStyle(Dungeon.hero), oldAmmo, ammunition, getAmmunitionMax());
        float reloadTime = GameHooks.triggerFirearmReloadSpeed(Dungeon.hero, this, 1f);
        Dungeon.hero.spendAndNext(reloadTime);
        updateQuickslot();
        GameHooks.triggerFirearmReloaded(Dungeon.hero, this);
    }

    /**
     * Opens the backpack with only bullets selectable; cancelling passes null, so neither the
     * selection nor the callback happens.
     */
    public void chooseBullet(Callback choose)
    {
        GameScene.selectItem(new WndBag.ItemSelector()
        {
            @Override
            public boolean itemSelectable(Item item)
            {
                return item instanceof Bullet;
            }

            @Override
            public void onSelect(Item item)
            {
                if (item != null)
                {
                    getBullet((Bullet) item);
                    if (choose != null)
                    {
                        choose.call();
                    }
                }
            }

            @Override
            public String textPrompt()
            {
                return Messages.get(Firearm.class, "bullet_prompt");
            }
        });
    }

    /**
     * Six null placeholders must exist before restoreFromBundle or the window call set and get by
     * index.
     */
    public Firearm()
    {
        super();

        levelKnown = true;
        cursedKnown = true;
        for (int i = 0; i < 6; i++)
        {
            modules.add(null);
        }
    }

    /**
     * Default of one bullet per trigger pull; extracted caps overrides by available bullets and
     * rounds.
     */
    public int pelletsPerShot()
    {
        return 1;
    }

    /**
     * Scales fireMax by 1 plus the stored bullet's max as a percentage and truncates, e.g. fireMax
     * 6 with max 50 gives 9.
     */
    public int maxFireDamage()
    {
        int damage = fireMax();
        if (addDamage != null)
        {
            damage = (int) ((addDamage.max() * 0.01f + 1f) * damage);
        }
        return damage;
    }

    /**
     * After a successful unequip, any open cell selection is cancelled so a pending fire prompt
     * cannot shoot with an unequipped gun.
     */
    @Override
    public boolean doUnequip(Hero hero, boolean collect, boolean single)
    {
        boolean value = super.doUnequip(hero, collect, single);
        if (value && Dungeon.hero == hero && !isEquipped(hero))
        {
            GameScene.cancel();
        }
        return value;
    }

    /**
     * The inherited handling runs first; then each gun action is matched independently.
     */
    @Override
    public void execute(Hero hero, String action)
    {
        super.execute(hero, action);
        if (AC_FIRE.equals(action))
        {
            doFire();
        }
        if (AC_LOAD.equals(action))
        {
            doLoad();
        }
        if (AC_WINDOW.equals(action))
        {
            doWindow();
        }
        if (AC_ALLFIRE.equals(action))
        {
            doallfire();
        }
    }

    public void doWindow()
    {
        GameScene.show(new WndFirearmDetail());
    }

    /**
     * Only flips the flag; restoreFromBundle turns it back off for guns that do not support
     * bursts.
     */
    public void doallfire()
    {
        isAuto = !isAuto;
    }

    /**
     * Detail window for the outer gun. It shows status, a 3-by-2 grid of module slots and the
     * loaded bullets, and rebuilds itself through updateContent after every module change.
     */
    public class WndFirearmDetail extends Window
    {

        // 窗口背景 ColorBlock 引用
        private ColorBlock bgBorder;
        private ColorBlock bgMain;
        private ColorBlock bgBevelTop;
        private Group contentGroup;

        /**
         * Created with zero size; updateContent sets the real size through resize.
         */
        public WndFirearmDetail()
        {
            super(0, 0, Chrome.get(Chrome.Type.BLANK));

            // 构建窗口内容
            updateContent();
        }

        /**
         * Rebuilds the whole window. The old content group is destroyed, elements are laid out top
         * to bottom by adding heights to yOffset, and the background blocks are recreated behind
         * everything at the final height.
         */
        public void updateContent()
        {
            // 清理之前的组件
            if (contentGroup != null)
            {
                remove(contentGroup);
                contentGroup.destroy();
            }

            contentGroup = new Group();
            add(contentGroup);

            int winWidth = PixelScene.uiCamera.width;
            // Landscape width is 80% of the UI camera, clamped to 160 to 186; portrait is camera
            // width minus 12, clamped to 130 to 148, so a 135-wide portrait camera still gets 130.
            if (PixelScene.landscape())
            {
                winWidth = Math.min(186, Math.max(160, (int) (winWidth * 0.8f)));
            }
            else
            {
                winWidth = Math.min(148, Math.max(130, winWidth - 12));
            }
            int contentWidth = winWidth;
            float yOffset = 0;
            int windowTitleHeight = 18;
            int cardHeight = 22;
            float cardSpacing = 2.5f;
            int innerPadding = 4;

            // === 标题栏 ===
            ColorBlock titleBg = new ColorBlock(contentWidth, windowTitleHeight, 0xFF222933);
            titleBg.x = 0;
            titleBg.y = yOffset;
            contentGroup.add(titleBg);

            // 标题左侧强调条
            ColorBlock titleAccent = new ColorBlock(3, windowTitleHeight, 0xFF38BDF8);
            titleAccent.x = 0;
            titleAccent.y = yOffset;
            contentGroup.add(titleAccent);

            // 标题底部分隔线
            ColorBlock titleLine = new ColorBlock(contentWidth, 0.8f, 0x33475569);
            titleLine.x = 0;
            titleLine.y = yOffset + windowTitleHeight;
            contentGroup.add(titleLine);

            // 标题文字
            RenderedTextBlock titleText = PixelScene.renderTextBlock(Messages.get(Firearm.class, "wnd_title", Firearm.this.name()), 8);
            titleText.hardlight(0xFFF1F5F9);
            // Title text is vertically centred in the 18-pixel bar and inset 6 pixels to clear the
            // accent strip.
            titleText.setPos(6, yOffset + (windowTitleHeight - titleText.height()) / 2f);
            contentGroup.add(titleText);

            // 关闭按钮
            final ColorBlock closeBtnBg = new ColorBlock(14, 14, 0xFF28303B);
            final ColorBlock closeBtnBorder = new ColorBlock(14, 0.8f, 0x33475569);
            final RenderedTextBlock closeBtnText = PixelScene.renderTextBlock("×", 8);
            closeBtnText.hardlight(0xFFCBD5E1);

            // The close button's children are positioned in layout, so they follow setRect; the
            // pointer handlers only recolour them.
            Button closeBtn = new Button()
            {
                @Override
                public void layout()
                {
                    super.layout();
                    closeBtnBg.x = this.x;
                    closeBtnBg.y = this.y;
                    closeBtnBorder.x = this.x;
                    closeBtnBorder.y = this.y;
                    closeBtnText.setPos(
                            this.x + (14 - closeBtnText.width()) / 2f,
                            this.y + (14 - closeBtnText.height()) / 2f
                    );
                }

                @Override
                public void onClick()
                {
                    super.onClick();
                    WndFirearmDetail.this.hide();
                }

                @Override
                public void onPointerDown()
                {
                    super.onPointerDown();
                    closeBtnBg.color(0xFF991B1B);
                    closeBtnText.hardlight(0xFFFFFFFF);
                    Sample.INSTANCE.play("sounds/click.mp3");
                }

                @Override
                public void onPointerUp()
                {
                    super.onPointerUp();
                    closeBtnBg.color(0xFF28303B);
                    closeBtnText.hardlight(0xFFCBD5E1);
                }
            };
            closeBtn.add(closeBtnBg);
            closeBtn.add(closeBtnBorder);
            closeBtn.add(closeBtnText);
            // Placed 2 pixels from the top-right corner, inside the title bar.
            closeBtn.setRect(contentWidth - 14 - 2, 2, 14, 14);
            contentGroup.add(closeBtn);

            // Next section starts 3 pixels below the title bar.
            yOffset += windowTitleHeight + 3;

            // === 枪械状态大卡片 ===
            int statusCardHeight = 34;
            // Status card is inset by innerPadding on both sides, so its width is contentWidth
            // minus 8.
            ColorBlock statusCard = new ColorBlock(contentWidth - innerPadding * 2, statusCardHeight, 0xFF14181E);
            statusCard.x = innerPadding;
            statusCard.y = yOffset;
            contentGroup.add(statusCard);
            ColorBlock statusCardLine = new ColorBlock(contentWidth - innerPadding * 2, 0.8f, 0x2A475569);
            statusCardLine.x = innerPadding;
            statusCardLine.y = yOffset;
            contentGroup.add(statusCardLine);

            // 枪械精灵
            ItemSprite gunSprite = new ItemSprite(Firearm.this);
            gunSprite.scale.set(1.6f);
            gunSprite.x = innerPadding + 3;
            // Centres the gun icon vertically, assuming a 16-pixel sprite scaled by 1.6.
            gunSprite.y = yOffset + (statusCardHeight - gunSprite.scale.y * 16) / 2f;
            PixelScene.align(gunSprite);
            contentGroup.add(gunSprite);

            // 弹量 + 散布/射速
            float statsX = innerPadding + 34;
            // Stats column sits 34 pixels in, to the right of the enlarged gun icon.
            float statsY = yOffset + 2;

            // 已装弹量
            String ammoCount = Messages.get(Firearm.class, "wnd_ammo", ammunition, getAmmunitionMax());
            RenderedTextBlock ammoText = PixelScene.renderTextBlock(ammoCount, 6);
            // Colour depends only on whether the round counter is above zero, not on the bullet
            // list.
            ammoText.hardlight(ammunition > 0 ? 0xFF38BDF8 : 0xFFEF4444);
            ammoText.setPos(statsX, statsY);
            contentGroup.add(ammoText);

            // 散布角 + 射速
            String spreadSpeed = Messages.get(Firearm.class, "wnd_spread_time",
                    getEffectiveSpreadAngle(), getfiretime());
            RenderedTextBlock spreadText = PixelScene.renderTextBlock(spreadSpeed, 5);
            spreadText.hardlight(0xFF94A3B8);
            spreadText.setPos(statsX, statsY + 10);
            contentGroup.add(spreadText);

            // 开火模式
            String mode;
            // Guns without burst support always show the single-shot label; others show the burst
            // size or semi-auto according to isAuto.
            if (supportAuto())
            {
                mode = isAuto
                        ? Messages.get(Firearm.class, "wnd_mode_auto", getAutoBurstCount())
                        : Messages.get(Firearm.class, "wnd_mode_semi");
            }
            else
            {
                mode = Messages.get(Firearm.class, "wnd_mode_single");
            }
            String modeFull = Messages.get(Firearm.class, "wnd_mode_recoil", mode, recoilAngle);
            RenderedTextBlock modeText = PixelScene.renderTextBlock(modeFull, 5);
            modeText.hardlight(isAuto ? 0xFFFBBF24 : 0xFFCBD5E1);
            modeText.setPos(statsX, statsY + 19);
            contentGroup.add(modeText);

            yOffset += statusCardHeight + 4;

            // === 模组区域 ===
            // 3行×2列网格，每格为对应的模组槽位索引
            int[][] slotLayout = {{1, 3}, {2, 0}, {4, 5}};
            // The grid maps to slot indices 1 and 3 (sight, magazine), 2 and 0 (barrel, postfix),
            // 4 and 5 (grip, tactical), per getExpectedModuleClass.
            float cardGap = 3f;
            // Two cards share the inner width minus one gap, e.g. (148 - 8 - 3) / 2 = 68.5 pixels.
            float cardWidth = (contentWidth - innerPadding * 2 - cardGap) / 2f;
            float startX = innerPadding;
            float startY = yOffset;
            float rowHeight = cardHeight + cardSpacing;

            for (int row = 0; row < 3; row++)
            {
                for (int col = 0; col < 2; col++)
                {
                    int idx = slotLayout[row][col];
                    float cardX = startX + col * (cardWidth + cardGap);
                    float cardY = startY + row * rowHeight;
                    contentGroup.add(createModuleCard(idx, cardX, cardY, cardWidth, cardHeight));
                }
            }

            // Three rows of card height plus spacing, then 2 pixels before the magazine section.
            yOffset += rowHeight * 3 + 2f;

            // === 弹匣区域 ===
            ColorBlock sepBg = new ColorBlock(contentWidth - innerPadding * 2, 24, 0xFF14181E);
            sepBg.x = innerPadding;
            sepBg.y = yOffset;
            contentGroup.add(sepBg);
            // 分隔线
            ColorBlock sepLine = new ColorBlock(contentWidth - innerPadding * 2, 0.8f, 0x2A475569);
            sepLine.x = innerPadding;
            sepLine.y = yOffset;
            contentGroup.add(sepLine);

            // 弹匣标题
            RenderedTextBlock magazineTitle = PixelScene.renderTextBlock(
                    Messages.get(Firearm.class, "wnd_mag_seq", bulletslot.size(), getAmmunitionMax()), 6);
            magazineTitle.hardlight(0xFFCBD5E1);
            magazineTitle.setPos(innerPadding + 3, yOffset + 2);
            contentGroup.add(magazineTitle);

            // 子弹精灵
            float bulletStartY = yOffset + 10;
            float totalHeight = 0;
            if (bulletslot.isEmpty())
            {
                RenderedTextBlock emptyText = PixelScene.renderTextBlock(Messages.get(Firearm.class, "wnd_mag_empty"), 5);
                emptyText.hardlight(0xFF94A3B8);
                emptyText.setPos(innerPadding + 3, bulletStartY + 1.5f);
                contentGroup.add(emptyText);
                totalHeight = 24f;
            }
            else
            {
                // Bullets per row are the inner width divided by 12, clamped to 5 to 12; each icon
                // then steps 11 pixels. A 148-wide window gives 140 / 12, so 11 per row.
                int bulletsPerRow = Math.min(12, Math.max(5, (int) ((contentWidth - innerPadding * 2) / 12f)));
                for (int i = 0; i < bulletslot.size(); i++)
                {
                    Bullet bullet = bulletslot.get(i);
                    ItemSprite bulletSprite = new ItemSprite(bullet);
                    bulletSprite.scale.set(0.55f);
                    float bx = innerPadding + 3 + (i % bulletsPerRow) * 11f;
                    float by = bulletStartY + (i / bulletsPerRow) * 11f;
                    bulletSprite.x = bx;
                    bulletSprite.y = by;
                    PixelScene.align(bulletSprite);
                    contentGroup.add(bulletSprite);
                }
                // Rows are the ceiling of count over per-row, each 11 pixels plus 12 for the
                // heading, at least 24: 14 bullets at 11 per row give 2 rows and 34 pixels, and
                // the section background is stretched to match.
                totalHeight = Math.max(24, ((bulletslot.size() - 1) / bulletsPerRow + 1) * 11 + 12);
                sepBg.size(contentWidth - innerPadding * 2, totalHeight);
            }

            yOffset += totalHeight + 2;

            // === 动态调整窗口高度 ===
            int finalHeight = (int) Math.ceil(yOffset + 2);

            // 重新创建边框和背景（大小适配实际内容）
            // 先移除旧引用
            if (bgBorder != null) remove(bgBorder);
            if (bgMain != null) remove(bgMain);
            if (bgBevelTop != null) remove(bgBevelTop);

            // The old blocks were removed just above so repeated rebuilds do not stack
            // backgrounds; addToBack keeps the new ones behind the content group.
            bgBorder = new ColorBlock(contentWidth, finalHeight, 0xFF0E1217);
            bgBorder.x = 0;
            bgBorder.y = 0;
            addToBack(bgBorder);

            bgMain = new ColorBlock(contentWidth - 2, finalHeight - 2, 0xFF181D24);
            bgMain.x = 1;
            bgMain.y = 1;
            addToBack(bgMain);

            bgBevelTop = new ColorBlock(contentWidth - 2, 1, 0x2AFFFFFF);
            bgBevelTop.x = 1;
            bgBevelTop.y = 1;
            addToBack(bgBevelTop);

            // The window is sized to the content plus a 2-pixel margin, rounded up.
            resize(contentWidth, finalHeight);
        }

        /**
         * Builds one clickable module card for a slot index. Every child is added to the button
         * and positioned in its layout, so setRect at the end places the whole card, and clicking
         * goes to handleSlotClick.
         */
        private Component createModuleCard(int slotIndex, float x, float y, float width, float height)
        {
            // 卡片背景
            ColorBlock cardBg = new ColorBlock(width, height, 0xFF1D222A);
            ColorBlock cardBorder = new ColorBlock(width, 0.7f, 0x22475569);

            // 模组槽
            ItemSlot slot = new ItemSlot();
            // Empty slots show a per-category placeholder icon so the card still indicates what
            // fits there.
            GunModule module = modules.get(slotIndex);
            if (module != null)
            {
                slot.item(module);
            }
            else
            {
                int placeholderImg = getPlaceholderImage(slotIndex);
                slot.item(new WndBag.Placeholder(placeholderImg, true));
            }

            // 槽位名称
            String slotName = getSlotCategoryName(slotIndex);
            RenderedTextBlock nameText = PixelScene.renderTextBlock(slotName, 5);
            nameText.hardlight(0xFF94A3B8);

            // 模组名称（空槽时为安装提示）
            RenderedTextBlock moduleNameText = PixelScene.renderTextBlock(module != null
                    ? module.name() : Messages.get(Firearm.class, "wnd_tap_install"), 5);
            moduleNameText.hardlight(module != null ? 0xFFF1F5F9 : 0xFF64748B);
            // Text is limited to the card width minus the 22-pixel icon column and a small margin.
            moduleNameText.maxWidth((int) (width - 24));

            // 可点击按钮
            Button btn = new Button()
            {
                @Override
                public void layout()
                {
                    super.layout();
                    // 布局背景
                    cardBg.x = this.x;
                    cardBg.y = this.y;
                    cardBorder.x = this.x;
                    cardBorder.y = this.y;
                    // 槽位显示
                    slot.setRect(this.x + 1.5f, this.y + 1.5f, 19, 19);
                    // 槽位文字
                    nameText.setPos(this.x + 22, this.y + 2);
                    // 模组名称
                    moduleNameText.setPos(this.x + 22, this.y + 10.5f);
                }

                @Override
                public void onClick()
                {
                    super.onClick();
                    handleSlotClick(slotIndex);
                }

                @Override
                public void onPointerDown()
                {
                    super.onPointerDown();
                    cardBg.color(0xFF2B3440);
                    Sample.INSTANCE.play("sounds/click.mp3");
                }

                @Override
                public void onPointerUp()
                {
                    super.onPointerUp();
                    cardBg.color(0xFF1D222A);
                }
            };
            btn.add(cardBg);
            btn.add(cardBorder);
            btn.add(slot);
            btn.add(nameText);
            btn.add(moduleNameText);
            btn.setRect(x, y, width, height);

            return btn;
        }

        /**
         * Indices 0 to 5 map to message keys slot_0 to slot_5; anything else uses the default key.
         */
        private String getSlotCategoryName(int slotIndex)
        {
            if (slotIndex >= 0 && slotIndex <= 5)
            {
                return Messages.get(Firearm.class, "slot_" + slotIndex);
            }
            return Messages.get(Firearm.class, "slot_default");
        }

        /**
         * Placeholder icons follow the same index-to-category mapping as getExpectedModuleClass.
         */
        private int getPlaceholderImage(int slotIndex)
        {
            switch (slotIndex)
            {
                case 0:
                    return CompositeTagSpriteSheet.DEFAULT_POSTFIX;
                case 1:
                    return CompositeTagSpriteSheet.DEFAULT_SCOPE;
                case 2:
                    return CompositeTagSpriteSheet.DEFAULT_BARREL;
                case 3:
                    return CompositeTagSpriteSheet.DEFAULT_MAGAZINE;
                case 4:
                    return CompositeTagSpriteSheet.DEFAULT_GRIP;
                case 5:
                    return CompositeTagSpriteSheet.DEFAULT_TACTICAL;
                default:
                    return ItemSpriteSheet.SOMETHING;
            }
        }

        private void handleSlotClick(int slotIndex)
        {
            // 已有模组→操作对话框(移除/替换); 空槽→直接背包选择
            final GunModule existing = modules.get(slotIndex);
            // WndOptions reports the chosen button by position: 0 removes, 1 replaces, and 2
            // cancels.
            if (existing != null)
            {
                GameScene.show(new WndOptions(
                        new ItemSprite(existing), existing.name(), existing.info(),
                        Messages.get(Firearm.class, "wnd_remove_mod"),
                        Messages.get(Firearm.class, "wnd_replace_mod"),
                        Messages.get(Firearm.class, "wnd_cancel")
                )
                {
                    @Override
                    public void onSelect(int index)
                    {
                        if (index == 0) unequipModule(slotIndex);
                        else if (index == 1) openBackpackSelector(slotIndex);
                        // index == 2: 取消, 无操作
                    }
                });
            }
            else
            {
                openBackpackSelector(slotIndex);
            }
        }

        /** 卸下槽位模组并返还背包 */
        private void unequipModule(int slotIndex)
        {
            // The module's back-link is cleared and the slot emptied before it goes to the
            // backpack; if the pack cannot take it, it drops at the hero's feet.
            GunModule removed = modules.get(slotIndex);
            if (removed != null)
            {
                removed.parentFirearm = null;
                modules.set(slotIndex, null);
                if (!removed.collect())
                {
                    Dungeon.level.drop(removed, Dungeon.hero.pos).sprite.drop();
                }
                // Hook listeners are refreshed after the module set changes, and ammo is clamped
                // in case the effective capacity shrank.
                GameHooks.invalidateListenerCache();
                Firearm.this.clampAmmo();
                GLog.i(Messages.get(Firearm.class, "module_removed", removed.name()));
                // Changing modules costs a turn and removes any Aiming stacks, then the window is
                // rebuilt to show the empty slot.
                if (Dungeon.hero != null)
                {
                    Dungeon.hero.spendAndNext(1f);
                    Dungeon.hero.remove(Aiming.class);
                }
                updateContent();
            }
        }

        /**
         * Opens the backpack filtered to the slot's module class. Compatibility is checked before
         * anything changes; the old module then goes back to the pack or floor, and the new one is
         * detached from the backpack and linked to this gun.
         */
        private void openBackpackSelector(int slotIndex)
        {
            GameScene.selectItem(new WndBag.ItemSelector()
            {
                @Override
                public boolean itemSelectable(Item item)
                {
                    Class<?> expected = getExpectedModuleClass(slotIndex);
                    // An unknown slot index has no expected class, so nothing is selectable.
                    return expected != null && expected.isInstance(item);
                }

                @Override
                public void onSelect(Item item)
                {
                    if (item instanceof GunModule)
                    {
                        GunModule module = (GunModule) item;
                        if (!module.isCompatibleWith(Firearm.this))
                        {
                            GLog.w(Messages.get(Firearm.class, "module_incompatible"));
                            return;
                        }
                        GunModule old = modules.get(slotIndex);
                        if (old != null)
                        {
                            old.parentFirearm = null;
                            if (!old.collect())
                            {
                                Dungeon.level.drop(old, Dungeon.hero.pos).sprite.drop();
                            }
                        }
                        module.detach(Dungeon.hero.belongings.backpack);
                        module.parentFirearm = Firearm.this;
                        modules.set(slotIndex, module);
                        GameHooks.invalidateListenerCache();
                        Firearm.this.clampAmmo();
                        GLog.p(Messages.get(Firearm.class, "module_installed", module.name()));
                        // 安装模组消耗一回合
                        if (Dungeon.hero != null)
                        {
                            Dungeon.hero.spendAndNext(1f);
                            Dungeon.hero.remove(Aiming.class);
                        }
                        updateContent();
                    }
                }

                @Override
                public String textPrompt()
                {
                    return Messages.get(Firearm.class, "wnd_select_mod", getSlotCategoryName(slotIndex));
                }
            });
        }

        /**
         * Fixed slot-to-category map that the card labels, placeholders and selector filter all
         * depend on; changing an index here changes which module goes in which slot.
         */
        private Class<?> getExpectedModuleClass(int slotIndex)
        {
            switch (slotIndex)
            {
                case 4:
                    return Grips.class;
                case 1:
                    return OpticalSight.class;
                case 2:
                    return Barrels.class;
                case 5:
                    return TacticalModules.class;
                case 3:
                    return Magazines.class;
                case 0:
                    return Postfix.class;
                default:
                    return null;
            }
        }
    }

    /**
     * Trims bullets from the end of the list, the last in firing order, until it fits the
     * effective maximum, returning each to the pack or dropping it. Then it caps the counter by
     * both the maximum and the list size; for example, a maximum falling from 8 to 5 with 7
     * bullets returns 2.
     */
    public void clampAmmo()
    {
        int max = getAmmunitionMax();
        while (bulletslot.size() > max)
        {
            Item b = bulletslot.remove(bulletslot.size() - 1);
            if (!b.collect())
            {
                Dungeon.level.drop(b, Dungeon.hero.pos).sprite.drop();
            }
        }
        if (ammunition > max)
        {
            ammunition = max;
        }
        if (ammunition > bulletslot.size())
        {
            ammunition = bulletslot.size();
        }
        updateQuickslot();
    }

    /**
     * Base firetime after hooks; single shots spend this, and the window and info text show it.
     */
    public float getfiretime()
    {
        return GameHooks.triggerFirearmFiringSpeed(Dungeon.hero, this, firetime);
    }

    /**
     * Scales min and max separately by the stored bullet's percentages, truncating each, then
     * rolls between them and hooks the result. fireMin 2 and fireMax 4 with bullet min 50 and max
     * 25 give 3 to 5; max(dmin, dmax) keeps the range valid if scaling reverses the order.
     */
    public int getfiredamage()
    {
        float dmax = fireMax();
        if (addDamage != null)
        {
            dmax = (int) ((addDamage.max() * 0.01f + 1f) * dmax);
        }
        float dmin = fireMin();
        if (addDamage != null)
        {
            dmin = (int) ((addDamage.min() * 0.01f + 1f) * dmin);
        }
        int result = Random.IntRange((int) dmin, (int) Math.max(dmin, dmax));
        return GameHooks.triggerFirearmBulletDamage(Dungeon.hero, this, result);
    }

    /**
     * Never below fireMin; at level 2 with both growths 1, defaults give 4 to 6.
     */
    public int fireMax()
    {
        return Math.max(fireMin(), firemax + (int) Math.floor(fireMaxGrowth * level()));
    }

    public int fireMin()
    {
        return firemin + (int) Math.floor(fireMinGrowth * level());
    }

    /**
     * Melee damage keeps the inherited roll and passes through a hook only when a hero is holding
     * the gun.
     */
    @Override
    public int damageRoll(Char owner)
    {
        int dmg = super.damageRoll(owner);
        if (owner instanceof Hero)
        {
            return GameHooks.triggerFirearmMeleeDamage((Hero) owner, this, dmg);
        }
        return dmg;
    }

    // 返回剩余弹量文本
    @Override
    public String status()
    {
        // Shows the round counter, not the bullet list size.
        return Integer.toString(ammunition);
    }

    /**
     * Warning colour appears while equipped and the smaller of rounds and bullets is 3 or fewer;
     * otherwise null leaves the default colour.
     */
    @Override
    public Integer slotStatusColor()
    {
        if (Dungeon.hero != null && isEquipped(Dungeon.hero) && Math.min(ammunition, bulletslot.size()) <= 3)
        {
            return 0xE83C30;
        }
        return null;
    }

    /**
     * These final overrides fix the slot display to the interface defaults so subclasses cannot
     * change them.
     */
    @Override
    public final boolean slotNeedsSpriteRefresh()
    {
        return CustomItemSlotDisplay.super.slotNeedsSpriteRefresh();
    }

    @Override
    public final boolean slotCompactTopLabels()
    {
        return CustomItemSlotDisplay.super.slotCompactTopLabels();
    }

    @Override
    public final Integer slotStrengthReq()
    {
        return CustomItemSlotDisplay.super.slotStrengthReq();
    }

    @Override
    public final int slotAmmoPipCurrent()
    {
        return CustomItemSlotDisplay.super.slotAmmoPipCurrent();
    }

    @Override
    public final int slotAmmoPipMax()
    {
        return CustomItemSlotDisplay.super.slotAmmoPipMax();
    }

    @Override
    public Integer slotDynamicStatusColor(long time)
    {
        return CustomItemSlotDisplay.super.slotDynamicStatusColor(time);
    }

    /**
     * Tier comes from the base requirement as (STRReq(0) - 8) / 2, at least 1; a requirement of 14
     * gives tier 3. Known guns list melee and fire ranges plus any strength penalty or surplus;
     * unknown ones only warn when probably too heavy.
     */
    @Override
    public String info()
    {
        String info = super.info();
        int strReq = STRReq(0);
        int targetTier = Math.max(1, (strReq - 8) / 2);

        // 基础属性
        String tierName = Item.tierName(targetTier);
        if (levelKnown)
        {
            info += "\n\n" + Messages.get(Firearm.class, "stats_known",
                    tierName,
                    augment.damageFactor(min()),
                    augment.damageFactor(max()),
                    fireMin(), fireMax(),
                    STRReq());
            if (Dungeon.hero != null)
            {
                if (STRReq() > Dungeon.hero.STR())
                {
                    // Penalties are shown as percentages: 1 point short gives a decay factor of
                    // 0.75 (25%) and a speed factor of 1/1.2 (17%).
                    info += " " + Messages.get(Firearm.class,
                            "too_heavy_gun",
                            Math.round((1f - encumbranceDecayFactor()) * 100f),
                            Math.round((1f - encumbranceSpeedFactor()) * 100f));
                }
                else if (Dungeon.hero.STR() > STRReq())
                {
                    info += " " + Messages.get(Weapon.class, "excess_str", Dungeon.hero.STR() - STRReq());
                }
            }
        }
        else
        {
            info += "\n\n" + Messages.get(Firearm.class, "stats_unknown", tierName);
            if (Dungeon.hero != null && STRReq(0) > Dungeon.hero.STR())
            {
                info += " " + Messages.get(Firearm.class, "probably_too_heavy");
            }
        }

        // 枪械专属: 射速/弹量/散布/后坐
        info += "\n\n" + Messages.get(Firearm.class, "gun_stats",
                String.format("%.1f", getfiretime()),
                getAmmunitionMax(),
                String.format("%.1f", spreadAngle),
                String.format("%.1f", recoilAngle));

        // 增强状态
        switch (augment)
        {
            // Only speed and damage augments add a line; any other augment adds nothing.
            case SPEED:
                info += " " + Messages.get(Weapon.class, "faster");
                break;
            case DAMAGE:
                info += " " + Messages.get(Weapon.class, "stronger");
                break;
            default:
                break;
        }

        // 附魔
        if (enchantment != null && (cursedKnown || !enchantment.curse()))
        {
            // Curses stay hidden until cursedKnown, while good enchantments are always listed.
            info += "\n\n" + Messages.capitalize(Messages.get(
                    Weapon.class, "enchanted", enchantment.name()));
            info += " " + enchantment.desc();
        }

        // 诅咒/未鉴定
        if (cursed && isEquipped(Dungeon.hero))
        {
            // A curse on an equipped gun is shown even if cursedKnown is false.
            info += "\n\n" + Messages.get(Weapon.class, "cursed_worn");
        }
        else if (cursedKnown && cursed)
        {
            info += "\n\n" + Messages.get(Weapon.class, "cursed");
        }
        else if (!isIdentified() && cursedKnown)
        {
            if (enchantment != null && enchantment.curse())
            {
                info += "\n\n" + Messages.get(Weapon.class, "weak_cursed");
            }
            else
            {
                info += "\n\n" + Messages.get(Weapon.class, "not_cursed");
            }
        }

        return info;
    }

    // ── CustomItemTexture ──
    @Override public Object itemTexture() { return isFirearm32 ? "fpd/png/Firearm_32.png" : "fpd/png/itemsfire.png"; }
    /**
     * The 32-pixel sheet is drawn at half scale so both sheets appear the same size.
     */
    @Override public TextureFilm itemFilm() { return isFirearm32 ? Firearms32.film : Firearms.film; }
    @Override public float itemSpriteScale() { return isFirearm32 ? 0.5f : 1f; }
    @Override public final boolean suppressSlotEmitter() { return CustomItemTexture.super.suppressSlotEmitter(); }
    @Override public final float itemDrawOffsetX() { return CustomItemTexture.super.itemDrawOffsetX(); }
    @Override public final float itemDrawOffsetY() { return CustomItemTexture.super.itemDrawOffsetY(); }
    @Override public final float itemMissileScale() { return CustomItemTexture.super.itemMissileScale(); }

    /**
     * Each point of missing strength removes 25%, down to a floor of 0.25, so 3 or more points all
     * give 0.25.
     */
    public float encumbranceDecayFactor()
    {
        int enc = getEncumbrance();
        if (enc <= 0)
        {
            return 1f;
        }
        return Math.max(0.25f, 1f - enc * 0.25f);
    }

    /**
     * Returns 1.2 to the power of minus the deficit, floored at 0.5: 3 points give about 0.58, and
     * 4 points (about 0.48) are raised to 0.5.
     */
    public float encumbranceSpeedFactor()
    {
        int enc = getEncumbrance();
        if (enc <= 0) return 1f;
        return Math.max(0.5f, (float)Math.pow(1.2, -enc));
    }

    /**
     * Chooses the base effect by gun type, and the hook may swap it; executeBurst reads its
     * autoInterval for burst spacing.
     */
    public GunFireStyle effectiveFireStyle(Hero hero)
    {
        GunFireStyle base = fireStyle();
        return GameHooks.triggerFirearmFireStyle(hero, this, base);
    }

    public ReloadStyle effectiveReloadStyle(Hero hero)
    {
        ReloadStyle base = reloadStyle();
        return GameHooks.triggerFirearmReloadStyle(hero, this, base);
    }

    // 枪械特效，按枪械类型选择
    public GunFireStyle fireStyle()
    {
        // Any type not listed, including RIFLE, uses the rifle effect.
        switch (getFirearmType())
        {
            case PISTOL:
                return GunFireStyle.pistol();
            case SNIPER:
                return GunFireStyle.sniper();
            case SHOTGUN:
                return GunFireStyle.shotgun();
            default:
                return GunFireStyle.rifle();
        }
    }

    /**
     * Pistols use the cylinder reload effect and shotguns the shells effect; rifles and snipers
     * use clip.
     */
    public ReloadStyle reloadStyle()
    {
        switch (getFirearmType())
        {
            case PISTOL:
                return ReloadStyle.cylinder();
            case SHOTGUN:
                return ReloadStyle.shells();
            default:
                return ReloadStyle.clip();
        }
    }

    /**
     * Default type, which subclasses override; it selects both effect styles.
     */
    public FirearmType getFirearmType()
    {
        return FirearmType.RIFLE;
    }

    /**
     * False by default, which hides the burst toggle action and forces isAuto off on restore.
     */
    public boolean supportAuto()
    {
        return false;
    }

    /**
     * Rolls 0 to 8: 0 to 5 give level 0 (6 in 9), 6 to 7 give level 1 (2 in 9), and 8 gives level
     * 2 (1 in 9).
     */
    @Override
    public Item random()
    {
        int levelRoll = Random.Int(9);
        level(levelRoll < 6 ? 0 : (levelRoll < 8 ? 1 : 2));

        // Enchantment rolls use a separate generator seeded from one draw of the main one, and
        // popGenerator restores the main one afterwards.
        Random.pushGenerator(Random.Long());
        float effectRoll = Random.Float();
        // Curses take the low end of the roll and enchantments the high end; with both multipliers
        // at 1 that is a 30% curse, a 10% enchantment and 60% plain.
        if (effectRoll < ParchmentScrap.curseChanceMultiplier() * 0.3f)
        {
            enchant(Weapon.Enchantment.randomCurse());
            cursed = true;
        }
        else if (effectRoll >= 1f - ParchmentScrap.enchantChanceMultiplier() * 0.1f)
        {
            enchant();
        }
        Random.popGenerator();
        return this;
    }

    /**
     * After normal identification, the catalog also records every installed module and loaded
     * bullet that is itself identified.
     */
    @Override
    public Item identify(boolean byHero)
    {
        Item result = super.identify(byHero);
        // 已鉴定的模组与子弹记入图鉴
        if (modules != null)
        {
            for (GunModule m : modules)
            {
                if (m != null && m.isIdentified())
                {
                    Catalog.setSeen(m.getClass());
                }
            }
        }
        if (bulletslot != null)
        {
            for (Bullet b : bulletslot)
            {
                if (b != null && b.isIdentified())
                {
                    Catalog.setSeen(b.getClass());
                }
            }
        }
        return result;
    }

    /**
     * Each slot is saved under its own key, empty ones included, together with the round counter,
     * burst flag and bullet list.
     */
    @Override
    public void storeInBundle(Bundle bundle)
    {
        super.storeInBundle(bundle);
        for (int i = 0; i < 6; i++)
        {
            bundle.put("module_" + i, modules.get(i));
        }
        bundle.put("ammunition", ammunition);
        bundle.put("isAuto", isAuto);
        bundle.put("bulletslot", bulletslot);
    }

    @Override
    public void restoreFromBundle(Bundle bundle)
    {
        super.restoreFromBundle(bundle);
        // Per-slot keys are read when any exists; otherwise a single modules collection fills the
        // slots in order, ignoring entries beyond six. Either way, each restored module is linked
        // back to this gun.
        if (bundle.contains("module_0")
                || bundle.contains("module_1")
                || bundle.contains("module_2")
                || bundle.contains("module_3")
                || bundle.contains("module_4")
                || bundle.contains("module_5"))
        {
            for (int i = 0; i < 6; i++)
            {
                GunModule m = (GunModule) bundle.get("module_" + i);
                if (m != null)
                {
                    m.parentFirearm = this;
                }
                modules.set(i, m);
            }
        }
        else
        {
            Collection<Bundlable> collection = bundle.getCollection("modules");
            if (collection != null)
            {
                int i = 0;
                for (Bundlable b : collection)
                {
                    if (i < modules.size())
                    {
                        GunModule m = (GunModule) b;
                        if (m != null)
                        {
                            m.parentFirearm = this;
                        }
                        modules.set(i, m);
                    }
                    i++;
                }
            }
        }
        ammunition = bundle.getInt("ammunition");
        // The burst flag survives only if this gun supports bursts.
        isAuto = bundle.getBoolean("isAuto") && supportAuto();
        Collection<Bundlable> collection = bundle.getCollection("bulletslot");
        if (collection != null)
        {
            // The bullet list is replaced only when the bundle holds one; otherwise the current
            // list is kept.
            bulletslot.clear();
            for (Bundlable b : collection)
            {
                bulletslot.add((Bullet) b);
            }
        }
    }

    @Override
    public int value()
    {
        // Base price tier comes from the base requirement: 17 or more gives 5, 15 gives 4, 13
        // gives 3, else 2, times 30. A requirement of 15 gives 120, a good enchantment raises that
        // to 180, a known curse halves it, and a known level 2 multiplies by 3; the result is at
        // least 1.
        int value = STRReq(0) >= 17 ? 5 : (STRReq(0) >= 15 ? 4 : (STRReq(0) >= 13 ? 3 : 2));
        value *= 30;
        if (hasGoodEnchant())
        {
            value = (int) (value * 1.5f);
        }
        if (cursedKnown && (cursed || hasCurseEnchant()))
        {
            value /= 2;
        }
        return Math.max(1, levelKnown && level() > 0 ? value * (level() + 1) : value);
    }

}
