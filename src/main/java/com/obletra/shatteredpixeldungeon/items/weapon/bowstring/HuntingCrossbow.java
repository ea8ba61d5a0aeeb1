/*
 * A single-shot crossbow that also acts as a melee weapon. Equipping it adds the bowstring buff.
 * doLoad moves one bolt from the backpack into its one-round magazine and records the stack that
 * bolt came from. doFire opens a cell selector, and its listener spends the round, builds a
 * HuntingBolt tied back to this crossbow, and animates it before the hit resolves. Bolt damage
 * scales with the crossbow's buffed level, separately from its own melee range.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.bowstring;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.BowstringBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.CrossbowType;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class HuntingCrossbow extends BowstringWeapon {

    /**
     * Backpack stack that the last load came from. It stays set after the round is fired and after
     * the stack is detached, so getLoadedBolt keeps returning it.
     */
    private CrossbowBolt loadedBoltStack;

    public static class HuntingBolt extends CrossbowBolt {

        public HuntingCrossbow sourceBow;

        public HuntingBolt() {
            isFiredFromBow = true;
            hitSound = "sounds/hit_arrow.mp3";
        }

        @Override
        public int min(int lvl) {
            // Ignores lvl and uses the source bow's buffed level instead. At buffed level 3 the
            // bolt deals 3*2+7=13 to 3*4+18=30. With no source bow it deals 7 to 18.
            return (sourceBow != null ? sourceBow.buffedLvl() : 0) * 2 + 7;
        }

        @Override
        public int max(int lvl) {
            return (sourceBow != null ? sourceBow.buffedLvl() : 0) * 4 + 18;
        }

        @Override
        public void rangedHit(Char enemy, int cell) {
            super.rangedHit(enemy, cell);
            // The hook runs after the base hit handling.
            GameHooks.triggerMissileHit(this, curUser, enemy);
        }

        @Override
        public void throwSound() {
            Sample.INSTANCE.play("sounds/atk_spiritbow.mp3", 1, Random.Float(0.95f, 1.05f));
        }
    }

    {
        image = NewColdWeapons.HUNTING_CROSSBOW;
        hitSound = "sounds/hit.mp3";
        hitSoundPitch = 1f;

        tier = 3;
        maxAmmo = 1;
        ammo = 0;

        addWeaponType(new CrossbowType());

        setDamageTypeId("PIERCE_TYPE");

        loadedBoltStack = null;
    }

    @Override
    public int min(int lvl) {
        // Melee range, for example 4 to 14 at level 2.
        return lvl + 2;
    }

    @Override
    public int max(int lvl) {
        return lvl * 2 + 10;
    }

    @Override
    public int STRReq(int lvl) {
        // Integer halving, then subtraction from 14, or 12 with the mastery bonus, with a floor of
        // 1. Level 5 gives 5/2=2, so 12, or 10 with the bonus.
        lvl = lvl/2;
        lvl = Math.max(1, masteryPotionBonus ? 12-lvl : 14-lvl);
        return lvl;
    }

    @Override
    public boolean doEquip(Hero hero) {
        boolean equipped = super.doEquip(hero);
        if (equipped) {
            BowstringBuff.addTo(hero);
        }
        return equipped;
    }

    @Override
    public boolean doUnequip(Hero hero, boolean collect, boolean single) {
        // The buff is removed only when the unequip succeeds.
        boolean result = super.doUnequip(hero, collect, single);
        if (result) BowstringBuff.removeFrom(hero);
        return result;
    }

    public static CrossbowBolt getLoadedBoltStack(HuntingCrossbow crossbow) {
        return crossbow.loadedBoltStack;
    }

    @Override
    public Item getLoadedBolt() {
        // Falls back to the superclass when nothing has been loaded yet.
        return loadedBoltStack != null ? loadedBoltStack : super.getLoadedBolt();
    }

    @Override
    public String statsInfo() {
        // Repeats the HuntingBolt formulas so the shown bolt range matches real bolt damage.
        int boltMin = 7 + 2 * buffedLvl();
        int boltMax = 18 + 4 * buffedLvl();
        return Messages.get(this, "stats_desc", min(), max(), boltMin, boltMax);
    }

    @Override
    public void doLoad(Hero hero) {
        Item bolt = hero.belongings.getItem(CrossbowBolt.class);
        if (bolt != null) {
            // Capped by free room in the magazine. With maxAmmo 1, a loaded crossbow gives 0, and
            // the call then does nothing and logs nothing.
            int toLoad = Math.min(maxAmmo - ammo, bolt.quantity());
            if (toLoad > 0) {
                loadedBoltStack = (CrossbowBolt) bolt;
                bolt.quantity(bolt.quantity() - toLoad);
                // The emptied stack leaves the backpack, but loadedBoltStack still refers to it.
                if (bolt.quantity() <= 0) bolt.detach(hero.belongings.backpack);
                ammo += toLoad;
                GLog.i(Messages.get(HuntingCrossbow.class, "loaded"));
                Item.updateQuickslot();
                SpecialWeaponBuffs.updateWeaponBuffUI();
            }
        } else {
            GLog.w(Messages.get(HuntingCrossbow.class, "no_bolts"));
        }
    }

    private CellSelector.Listener emitter = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer target) {
            // A cancelled selection (null target) or an empty magazine does nothing. Ammo drops
            // before the animation starts.
            if (target != null && ammo >= 1) {
                ammo--;
                Item.updateQuickslot();
                SpecialWeaponBuffs.updateWeaponBuffUI();
                final Hero hero = Dungeon.hero;
                if (hero != null) {
                    // Holds the hero's turn until afterShot calls spendAndNext.
                    hero.busy();
                    HuntingBolt arrow = new HuntingBolt();
                    arrow.sourceBow = HuntingCrossbow.this;
                    if (getLoadedBoltStack(HuntingCrossbow.this) != null) {
                        arrow.setParentStack(getLoadedBoltStack(HuntingCrossbow.this));
                    }
                    // throwPos gives the real landing cell, which may differ from the chosen
                    // target. castDelay still uses the chosen target.
                    final int cell = arrow.throwPos(hero, target);
                    hero.sprite.zap(cell);
                    arrow.throwSound();
                    final Char ch = Actor.findChar(cell);
                    QuickSlotButton.target(ch);
                    final float delay = arrow.castDelay(hero, target);
                    Callback afterShot = new Callback() {
                        @Override
                        public void call() {
                            // Set just before onThrow so the bolt's hit handling, including the
                            // hook in rangedHit, sees this hero as the user.
                            curUser = hero;
                            arrow.onThrow(cell);
                            hero.spendAndNext(delay);
                        }
                    };
                    MissileSprite missile = (MissileSprite) hero.sprite.parent.recycle(MissileSprite.class);
                    // The missile flies to the sprite of the character at the landing cell, or to
                    // the bare cell when no one is there.
                    if (ch != null) {
                        missile.reset(hero.sprite, ch.sprite, arrow, afterShot);
                    } else {
                        missile.reset(hero.sprite, cell, arrow, afterShot);
                    }
                }
            }
        }

        @Override
        public String prompt() {
            return Messages.get(HuntingCrossbow.class, "prompt");
        }
    };

    @Override
    public void doFire(Hero hero) {
        if (ammo >= 1) {
            // Only opens the selector; the shot itself happens in emitter once a cell is picked.
            GameScene.selectCell(emitter);
        } else {
            GLog.w(Messages.get(HuntingCrossbow.class, "no_ammo"));
        }
    }
}
