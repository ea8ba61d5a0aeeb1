/*
 * Implements a robe that gives no defense and lasts a fixed number of turns. Its durability is
 * used as the turns it has left, starting at 500. While the hero carries or wears it, the
 * EnvoyRobeDecay buff takes one turn off each tick. When the hero picks it up, equips it or it is
 * activated, the world time that has passed since lastTickTime is taken off at once, so the robe
 * also wears down while it lies on the floor. When it reaches zero it removes itself from the hero
 * and refreshes any DustChargeBuff.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

import com.badlogic.gdx.Gdx;

public class EnvoyRobe extends InnerArmor {

    /**
     * A negative value means the clock has not been anchored yet, so the next sync sets it instead
     * of taking off elapsed time.
     */
    private float lastTickTime = -1f;

    /**
     * Attached to the hero while this robe is carried or equipped. Each turn it
     * advances the robe's decay by one turn, then reschedules itself.
     */
    public static class EnvoyRobeDecay extends Buff {
        {
            actPriority = -30; //run after most buffs
        }

        /**
         * The equipped slot is checked first, then the backpack; returns null when neither holds a
         * robe.
         */
        private static EnvoyRobe findOnHero( Hero hero ){
            if (hero == null || hero.belongings == null) return null;
            if (hero.belongings.innerArmor instanceof EnvoyRobe){
                return (EnvoyRobe) hero.belongings.innerArmor;
            }
            if (hero.belongings.backpack != null){
                //also check the backpack
                return hero.belongings.getItem( EnvoyRobe.class );
            }
            return null;
        }

        @Override
        public boolean act() {
            if (!(target instanceof Hero)){
                detach();
                return true;
            }
            Hero hero = (Hero) target;
            EnvoyRobe robe = findOnHero( hero );
            if (robe == null){
                //the robe is no longer on this hero
                detach();
                return true;
            }
            // A true return means the robe hit zero and has already vanished, so the buff must not
            // reschedule.
            if (robe.advanceTurns( hero, 1f )){
                //the robe expired this tick
                detach();
                return true;
            }
            spend( 1f );
            return true;
        }
    }

    public EnvoyRobe(){
        super( 1 );

        image = InnerArmorSpriteSheet.ENVOY_ROBE;

        unique = true;
        bones = false;

        minDR = maxDR = 0;
        strReq = 0;

        durability = 500f;
        maxDurability = 500f;
    }

    public static boolean isActiveOn( Hero hero ){
        if (hero == null || hero.belongings == null) return false;
        InnerArmor armor = hero.belongings.innerArmor();
        // A worn robe at zero durability does not count as active.
        return armor instanceof EnvoyRobe && armor.durability > 0f;
    }

    @Override
    public void onTakeDamage( DamageType type, int damage ) { }

    @Override
    public int value() {
        return 0;
    }

    @Override
    public boolean isRepairable() {
        return false;
    }

    @Override
    public boolean isUpgradable() {
        return false;
    }

    @Override
    public boolean isRecyclable() {
        return false;
    }

    public int remainingTurns(){
        // Partial turns round up, so 12.3 durability shows as 13.
        return Math.max( 0, (int) Math.ceil(durability) );
    }

    private void syncElapsedWorldTime( Hero hero ){
        if (lastTickTime < 0f){
            lastTickTime = Statistics.duration;
            return;
        }

        // Example: a robe dropped at duration 100 with 300 left and picked up at 160 loses 60,
        // leaving 240.
        float elapse = Statistics.duration - lastTickTime;
        if (elapse > 0f) advanceTurns( hero, elapse );
    }

    private void ensureDecayBuff( Hero hero ){
        if (hero == null) return;
        //anchor the sync clock the first time the robe is attached to a hero
        if (lastTickTime < 0f){
            lastTickTime = Statistics.duration;
        }
        // The buff is only added once, so one robe never decays twice per turn.
        if (hero.buff( EnvoyRobeDecay.class ) == null){
            Buff.affect( hero, EnvoyRobeDecay.class );
        }
    }

    private static void syncDustCooldown( Hero hero ){
        if (hero == null) return;
        DustChargeBuff dustCharge = hero.buff( DustChargeBuff.class );
        if (dustCharge != null){
            dustCharge.onTalentChanged();
        }
    }

    public boolean advanceTurns( Hero hero, float turns ){
        // Zero or negative turns change nothing and only report whether the robe has already
        // expired.
        if (turns <= 0f) return durability <= 0f;

        durability = Math.max( 0f, durability - turns );
        // Moving the anchor to the current time keeps the next sync from counting the same turns
        // again.
        lastTickTime = Statistics.duration;

        if (durability <= 0f){
            vanish( hero );
            return true;
        }

        return false;
    }

    private void vanish( Hero hero ){
        // Clamped so that status and isActiveOn see an expired robe even when vanish is reached
        // directly.
        durability = 0f;
        if (hero != null && hero.belongings != null){
            if (hero.belongings.innerArmor == this){
                hero.belongings.innerArmor = null;
            }
            if (hero.belongings.backpack != null){
                // The robe is also taken out of the backpack, since the decay buff can run while
                // it is carried but not worn.
                detachAll( hero.belongings.backpack );
            }
        }

        syncDustCooldown( hero );
        Item.updateQuickslot();

        // The warning is only logged when a Gdx application exists.
        if (Gdx.app != null) {
            GLog.w(Messages.get(EnvoyRobe.class, "vanish"));
        }
    }

    @Override
    public void activate( Char ch ) {
        super.activate( ch );
        if (ch instanceof Hero){
            Hero h = (Hero) ch;
            //catch up on world time that passed since the last tick
            syncElapsedWorldTime( h );
            // An expired robe gets no decay buff, because advanceTurns has already made it vanish.
            if (durability > 0f){
                ensureDecayBuff( h );
                syncDustCooldown( h );
            }
        }
    }

    @Override
    public boolean isIdentified() {
        return true;
    }

    @Override
    public int effectiveDRMin(DamageType type) {
        return 0;
    }

    @Override
    public int effectiveDRMax(DamageType type) {
        return 0;
    }

    @Override
    public int drRoll(DamageType type) {
        return 0;
    }

    @Override
    public String status() {
        return "" + remainingTurns();
    }

    @Override
    public String info() {
        return Messages.get(this, "desc")
                + "\n\n"
                + Messages.get(this, "stats", Math.round(25f), remainingTurns(), (int)maxDurability );
    }

    @Override
    public void doDrop( Hero hero ) {
        // The anchor is set before the drop so that time spent on the floor is counted when the
        // robe is picked up again.
        lastTickTime = Statistics.duration;
        super.doDrop( hero );
        syncDustCooldown( hero );
    }

    @Override
    public boolean doEquip( Hero hero ) {
        syncElapsedWorldTime( hero );
        // Catching up first means a robe that expired on the floor cannot be equipped.
        if (durability <= 0f) {
            return false;
        }
        boolean equipped = super.doEquip( hero );
        if (equipped) syncDustCooldown( hero );
        return equipped;
    }

    @Override
    public boolean doPickUp( Hero hero, int pos ) {
        syncElapsedWorldTime( hero );
        if (durability <= 0f) {
            // An expired robe is reported as picked up without the parent pickup running, so it is
            // not added to the backpack.
            return true;
        }
        boolean pickedUp = super.doPickUp( hero, pos );
        if (pickedUp) ensureDecayBuff( hero );
        return pickedUp;
    }

    @Override
    public boolean doUnequip( Hero hero, boolean collect, boolean single ) {
        boolean unequipped = super.doUnequip( hero, collect, single );
        if (unequipped){
            lastTickTime = Statistics.duration;
            // Only a robe moved back into the backpack needs the decay buff; one dropped on the
            // floor decays through the anchored clock instead.
            if (collect && durability > 0f) ensureDecayBuff( hero );
            syncDustCooldown( hero );
        }
        return unequipped;
    }

    @Override
    public Integer slotStrengthReq() {
        return null;
    }

    private static final String TICK_TIME = "last_tick_time";

    @Override
    public void restoreFromBundle( Bundle bundle ) {
        super.restoreFromBundle( bundle );

        // The fixed stats are forced again after restore, so stored values cannot change them.
        minDR = maxDR = 0;
        strReq = 0;

        maxDurability = 500f;

        if (bundle.contains( TICK_TIME )){
            lastTickTime = bundle.getFloat( TICK_TIME );
        } else {
            //no stored tick time, start tracking fresh
            lastTickTime = -1f;
        }
    }

    @Override
    public void storeInBundle( Bundle bundle ) {
        super.storeInBundle( bundle );
        bundle.put( TICK_TIME, lastTickTime );
    }
}
