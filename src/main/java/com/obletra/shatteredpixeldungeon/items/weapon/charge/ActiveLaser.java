/*
 * Implements a tier-5 charge weapon that fires a laser at a chosen cell. It has a deployed stance
 * that changes its strength requirement, and a day/night flag that changes labels, prompts,
 * sounds, glow and overlay text. Using the special action deploys first if the hero is undeployed
 * and too weak. Otherwise a cell selector locks a target and attaches ActiveLaserChargedBuff with
 * a charge effect, and the next use fires that effect and removes the buff. Deployment lives on
 * the hero as DeployedBuff. Undeploying or unequipping removes both that buff and any pending
 * charge.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.charge;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ChargedBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.DeployedBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.ActiveLaserChargeEffect;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.ChargeType;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.DeployableType;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class ActiveLaser extends ChargeWeapon {

    {
        image = NewColdWeapons.ACTIVE_LASER;

        hitSound = Assets.Sounds.HIT_SLASH;
        hitSoundPitch = 1.25f;

        tier = 5;

        // This is not spent directly: aimTargeter passes it through
        // GameHooks.triggerWeaponChargeTime before spending that many turns.
        chargeTime = 1.0f;
        requiresTarget = true;

        addWeaponType(new ChargeType());
        addWeaponType(new DeployableType());
        setDamageTypeId("SLASH_TYPE");
        setElement("HIGH_ENERGY_ELEMENT");
    }

    /**
     * In the shown code this flag only changes presentation (action names, prompts, sounds, glow,
     * overlay), and it is saved under "is_night_mode".
     */
    public boolean isNightMode = false;

    @Override
    public int max(int lvl) {
        // Melee maximum: 50 at level 0, 68 at level 3.
        return  lvl*6 + 50;
    }

    @Override
    public int min(int lvl) {
        // Melee minimum: 6 at level 0, 9 at level 3.
        return  lvl + 6;
    }

    /**
     * Uses the weapon's own tier; the mastery potion bonus subtracts 2, and the result never drops
     * below 1.
     */
    public int deployedSTRReq(int lvl){
        int req = STRReq(tier, lvl);
        req = Math.max(1, req - (masteryPotionBonus ? 2 : 0));
        return req;
    }

    /**
     * Computed as for a weapon two tiers higher, with the same mastery reduction and floor of 1.
     */
    public int undeployedSTRReq(int lvl){
        int req = STRReq(tier + 2, lvl);
        req = Math.max(1, req - (masteryPotionBonus ? 2 : 0));
        return req;
    }

    /**
     * The requirement follows the hero's current DeployedBuff, so it changes immediately when the
     * hero deploys or undeploys.
     */
    @Override
    public int STRReq(int lvl){
        if (isDeployed()){
            return deployedSTRReq(lvl);
        } else {
            return undeployedSTRReq(lvl);
        }
    }

    /**
     * Laser range at level 0 is 18-65; at level 2 it is 26-81.
     */
    public int laserMin(int lvl){
        return  lvl*4 + 18;
    }

    public int laserMax(int lvl){
        return   lvl*8 + 65;
    }

    /**
     * Rolls a normal-distributed value between laserMin and laserMax at buffedLvl, adds 0 to the
     * surplus strength, then applies the augment. For example, STR 18 against a requirement of 15
     * adds a random 0-3.
     */
    public int rollLaserDamage(Hero hero){
        int level = buffedLvl();
        int damage = Random.NormalIntRange(laserMin(level), laserMax(level));
        if (hero != null) {
            int effStr = hero.STR() - STRReq();
            if (effStr > 0) damage += Random.IntRange(0, effStr);
        }
        return augment.damageFactor(damage);
    }

    @Override
    public String upgradeAbilityStat(int level) {
        // Reports the laser range, not the melee range, for the given level.
        return augment.damageFactor(laserMin(level)) + "-" + augment.damageFactor(laserMax(level));
    }

    @Override
    public String abilityInfo() {
        int level = buffedLvl();
        int min = augment.damageFactor(laserMin(level));
        int max = augment.damageFactor(laserMax(level));
        return Messages.get(this, "ability_info", min, max);
    }

    @Override
    public String statsInfo() {
        int level = buffedLvl();
        int min = augment.damageFactor(laserMin(level));
        int max = augment.damageFactor(laserMax(level));
        // The first pair is the laser range scaled by 1.25 and rounded: 18-65 becomes 23-81 (22.5
        // rounds up, 81.25 rounds down).
        return Messages.get(this, "stats_desc",
                Math.round(min * 1.25f), Math.round(max * 1.25f),
                min, max);
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        // Drops the parent's CHARGE/RELEASE entries so exactly one of them is re-added below, and
        // only while equipped.
        ArrayList<String> actions = super.actions(hero);
        actions.remove("CHARGE");
        actions.remove("RELEASE");

        if (isEquipped(hero)){
            actions.add("SWITCH_MODE");

            if (isDeployed(hero)){
                actions.add("UNDEPLOY");
            } else {
                actions.add("DEPLOY");
            }

            if (isCharged(hero)){
                actions.add("RELEASE");
            } else {
                actions.add("CHARGE");
            }
        }
        return actions;
    }

    @Override
    public String defaultAction() {
        // Priority: release a held charge, then deploy if undeployed and too weak, else charge.
        // actionName(Hero) mirrors this so the label matches the action that will run.
        if (isEquipped(Dungeon.hero)){
            if (isCharged(Dungeon.hero)){
                return "RELEASE";
            }
            if (!isDeployed(Dungeon.hero)
                    && Dungeon.hero.STR() < undeployedSTRReq(buffedLvl())){
                return "DEPLOY";
            }
            return "CHARGE";
        }
        return super.defaultAction();
    }

    @Override
    public String actionName(String action, Hero hero) {
        if ("DEPLOY".equals(action)) {
            return Messages.get(this, "ac_deploy");
        }
        if ("UNDEPLOY".equals(action)) {
            return Messages.get(this, "ac_undeploy");
        }
        if ("SWITCH_MODE".equals(action)) {
            return Messages.get(this, "ac_switch_mode");
        }
        if ("CHARGE".equals(action)) {
            return Messages.get(this, isNightMode ? "ac_charge_night" : "ac_charge_day");
        }
        if ("RELEASE".equals(action)) {
            return Messages.get(this, isNightMode ? "ac_release_night" : "ac_release_day");
        }
        return super.actionName(action, hero);
    }

    @Override
    public String actionName(Hero hero) {
        // With no hero there is no buff to inspect, so the charge label is used.
        if (hero == null){
            return isNightMode ? Messages.get(this, "ac_charge_night") : Messages.get(this, "ac_charge_day");
        }
        if (isCharged(hero)){
            return isNightMode ? Messages.get(this, "ac_release_night") : Messages.get(this, "ac_release_day");
        }
        // Same condition as defaultAction. If execute receives this label, it reaches
        // onSpecialAction through the actionName comparison, and that method deploys.
        if (!isDeployed(hero)
                && hero.STR() < undeployedSTRReq(buffedLvl())){
            return Messages.get(this, "ac_deploy");
        }
        return isNightMode ? Messages.get(this, "ac_charge_night") : Messages.get(this, "ac_charge_day");
    }

    public boolean isDeployed(Hero hero){
        // A null hero counts as not deployed.
        return hero != null && hero.buff(DeployedBuff.class) != null;
    }

    public boolean isDeployed(){
        return isDeployed(Dungeon.hero);
    }

    public void doDeploy(Hero hero){
        if (hero == null) return;
        // busy() followed by spendAndNext(1f) makes deploying cost a full turn.
        hero.busy();
        hero.sprite.operate(hero.pos);
        Sample.INSTANCE.play("sounds/click.mp3");
        CellEmitter.center(hero.pos).burst(Speck.factory(13), 6);

        DeployedBuff deployed = Buff.affect(hero, DeployedBuff.class);
        // Records the hero's cell and this weapon on the buff.
        deployed.deployPos = hero.pos;
        deployed.weapon = this;
        hero.spendAndNext(1f);
        // Reports the lowered requirement that now applies.
        GLog.p(Messages.get(this, "deployed", deployedSTRReq(buffedLvl())));
        SpecialWeaponBuffs.updateWeaponBuffUI();
        updateQuickslot();
    }

    public void doUndeploy(Hero hero){
        if (hero == null) return;
        DeployedBuff deployed = hero.buff(DeployedBuff.class);
        if (deployed != null){
            deployed.detach();
        }
        // Undeploying also discards a locked shot; the buff's detach cancels its charge effect.
        if (hero.buff(ActiveLaserChargedBuff.class) != null){
            hero.buff(ActiveLaserChargedBuff.class).detach();
        }

        hero.busy();
        hero.sprite.operate(hero.pos);
        Sample.INSTANCE.play("sounds/click.mp3");
        // Undeploying costs half a turn, half the cost of deploying.
        hero.spendAndNext(0.5f);
        GLog.i(Messages.get(this, "undeployed"));
        SpecialWeaponBuffs.updateWeaponBuffUI();
        updateQuickslot();
    }

    @Override
    public boolean doUnequip(Hero hero, boolean collect, boolean single) {
        // Calls the parent first, then strips both buffs whenever a hero is given, whatever the
        // parent returned.
        boolean result = super.doUnequip(hero, collect, single);
        if (hero != null) {
            DeployedBuff deployed = hero.buff(DeployedBuff.class);
            if (deployed != null){
                deployed.detach();
            }
            if (hero.buff(ActiveLaserChargedBuff.class) != null){
                hero.buff(ActiveLaserChargedBuff.class).detach();
            }
        }
        return result;
    }

    public void toggleForm(Hero hero){
        // The flag flips even with a null hero; sound and log only play when there is one.
        isNightMode = !isNightMode;
        if (hero != null){
            hero.busy();
            hero.sprite.operate(hero.pos);
            Sample.INSTANCE.play(isNightMode ? "sounds/evoke.mp3" : Assets.Sounds.BLAST, 1f, 1.25f);
            if (isNightMode){
                GLog.p(Messages.get(this, "mode_night"));
            } else {
                GLog.p(Messages.get(this, "mode_day"));
            }
        }
        SpecialWeaponBuffs.updateWeaponBuffUI();
        updateQuickslot();
    }

    @Override
    public void execute(Hero hero, String action) {
        if (action.equals("DEPLOY")) {
            doDeploy(hero);
        } else if (action.equals("UNDEPLOY")) {
            doUndeploy(hero);
        } else if (action.equals("SWITCH_MODE")) {
            toggleForm(hero);
        } else if (action.equals("CHARGE") || action.equals("RELEASE") || action.equals(actionName(hero))) {
            curUser = hero;
            curItem = this;
            onSpecialAction(hero);
        } else {
            super.execute(hero, action);
        }
    }

    @Override
    public void onSpecialAction(Hero hero) {
        if (hero == null) return;

        curUser = hero;
        curItem = this;
        ActiveLaserChargedBuff charged = hero.buff(ActiveLaserChargedBuff.class);
        // A held charge is fired and consumed instead of aiming again.
        if (charged != null) {
            charged.executeChargedAction(hero, null);
            SpecialWeaponBuffs.updateWeaponBuffUI();
            updateQuickslot();
            return;
        }

        // 未展开且力量不足时，先自动展开再选目标。
        if (!isDeployed(hero)
                && hero.STR() < undeployedSTRReq(buffedLvl())) {
            // Warns with the hero's STR and the deployed requirement, then spends this use on
            // deploying; the next use aims.
            GLog.w(Messages.get(this, "need_deploy", hero.STR(), deployedSTRReq(buffedLvl())));
            doDeploy(hero);
            return;
        }

        GameScene.selectCell(aimTargeter);
    }

    /**
     * Built in an instance initializer so the listener's ActiveLaser.this refers to this weapon.
     */
    protected CellSelector.Listener aimTargeter;
    {
        aimTargeter = new CellSelector.Listener() {
            @Override
            public void onSelect(Integer cell) {
                // Cancelling, having no hero, or picking the hero's own cell all return before
                // busy(), so no time passes.
                if (cell == null) return;
                Hero hero = Dungeon.hero;
                if (hero == null) return;
                if (cell == hero.pos) return;

                hero.busy();

                // The effect and buff are linked both ways, so detaching the buff can cancel this
                // effect.
                ActiveLaserChargeEffect effect = new ActiveLaserChargeEffect(hero, ActiveLaser.this, cell, null);
                hero.sprite.parent.add(effect);

                ActiveLaserChargedBuff charged = Buff.affect(hero, ActiveLaserChargedBuff.class);
                charged.targetCell = cell;
                // Stored so the buff's act() can cancel the shot if the hero steps off this cell.
                charged.heroPos = hero.pos;
                charged.weapon = ActiveLaser.this;
                charged.effect = effect;
                effect.buff = charged;

                hero.spendAndNext(GameHooks.triggerWeaponChargeTime(hero, ActiveLaser.this, chargeTime));
                GLog.p(Messages.get(ActiveLaser.this, "locked"));
                SpecialWeaponBuffs.updateWeaponBuffUI();
                updateQuickslot();
            }

            @Override
            public String prompt() {
                return isNightMode ? Messages.get(ActiveLaser.this, "prompt_night") : Messages.get(ActiveLaser.this, "prompt_day");
            }
        };
    }

    @Override
    public String targetingPrompt() {
        return isNightMode
                ? Messages.get(this, "duelist_prompt_night")
                : Messages.get(this, "duelist_prompt_day");
    }

    @Override
    public void duelistAbility(Hero hero, Integer cell) {
        // The duelist ability skips the charged buff and fires at once. The callback clears
        // abilityWeapon and finishes the ability after the effect ends.
        if (cell == null || cell == hero.pos) return;

        hero.belongings.abilityWeapon = this;
        beforeAbilityUsed(hero, null);
        hero.busy();

        ActiveLaserChargeEffect effect = new ActiveLaserChargeEffect(hero, this, cell, new Callback() {
            @Override
            public void call() {
                hero.sprite.idle();
                hero.belongings.abilityWeapon = null;
                afterAbilityUsed(hero);
            }
        });
        hero.sprite.parent.add(effect);
        effect.fireNow();
    }

    @Override
    public String getOverlayText(Hero hero) {
        // A ready charge takes precedence over deployment. Otherwise the text shows the deployed
        // requirement, a slash and the undeployed requirement.
        String mode = Messages.get(this, isNightMode ? "overlay_night" : "overlay_day");

        if (isCharged(hero)){
            return mode + Messages.get(this, "overlay_ready_suffix");
        }
        if (isDeployed(hero)){
            return mode + Messages.get(this, "overlay_deployed_suffix");
        }
        return mode + " " + deployedSTRReq(buffedLvl()) + "/" + undeployedSTRReq(buffedLvl());
    }

    @Override
    public ItemSprite.Glowing glowing() {
        // Purple glow in night mode, gold in day mode, both at 0.65.
        return isNightMode ?
                new ItemSprite.Glowing(0x7E57C2, 0.65f) :
                new ItemSprite.Glowing(0xFFD700, 0.65f);
    }

    @Override
    public Class<? extends ChargedBuff> getChargedBuffClass() {
        return ActiveLaserChargedBuff.class;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("is_night_mode", isNightMode);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        isNightMode = bundle.getBoolean("is_night_mode");
    }

    /**
     * Holds a locked shot between aiming and firing; it is re-checked every turn.
     */
    public static class ActiveLaserChargedBuff extends ChargedBuff {
        /**
         * -1 means no target has been recorded.
         */
        public int targetCell = -1;
        public int heroPos = -1;
        public ActiveLaserChargeEffect effect;

        @Override
        public boolean act() {
            // Removes itself if its target is not a hero or the laser is missing or unequipped.
            if (!(target instanceof Hero)){
                detach();
                return true;
            }
            Hero hero = (Hero) target;
            ActiveLaser laser = (ActiveLaser) getWeapon();
            if (laser == null || !laser.isEquipped(hero)){
                detach();
                return true;
            }

            // Any move away from the aiming cell cancels the shot; -1 skips this check.
            if (heroPos != -1 && hero.pos != heroPos) {
                detach();
                GLog.w(Messages.get(ActiveLaser.class, "moved_cancel"));
                return true;
            }

            // Waits one turn so the checks run again next turn.
            spend(1f);
            return true;
        }

        @Override
        public void detach() {
            // Nulling effect after cancelling means a repeated detach does not cancel it twice.
            super.detach();
            if (effect != null){
                effect.cancelAndErase();
                effect = null;
            }
        }

        @Override
        public void executeChargedAction(Hero hero, Integer cell) {
            // The effect is not saved in the bundle, so after loading it is null. The else branch
            // then rebuilds one from targetCell and fires it.
            if (effect != null && !effect.isFired()){
                effect.fireNow();
            } else if (targetCell != -1 && hero != null) {
                ChargeWeapon w = getWeapon();
                if (w instanceof ActiveLaser){
                    ActiveLaserChargeEffect e = new ActiveLaserChargeEffect(hero, (ActiveLaser) w, targetCell, null);
                    hero.sprite.parent.add(e);
                    e.fireNow();
                }
            }
            // The buff is always removed, even when nothing could be fired.
            detach();
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put("target_cell", targetCell);
            bundle.put("hero_pos", heroPos);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            // Restores the fields written by storeInBundle; the effect stays null until firing
            // rebuilds it.
            targetCell = bundle.getInt("target_cell");
            heroPos = bundle.getInt("hero_pos");
        }
    }

}
