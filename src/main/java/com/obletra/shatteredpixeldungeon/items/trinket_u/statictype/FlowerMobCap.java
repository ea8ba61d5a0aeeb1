/*
 * Slowly regenerates the wearer by 0.1 HP per trinket turn, scaled by the salt cube multiplier and
 * cut by a quarter in cold without a warm belly. Fractions carry over in regenAccum, which is
 * saved to and restored from the bundle. The cap offers no drop action, cannot be upgraded and is
 * worth 0. A static helper grants a DustShield worth six points per rank of the petal dust shield
 * talent.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Regeneration;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.buffs.WarmBelly;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustShield;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.items.trinkets.SaltCube;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

public class FlowerMobCap extends StaticTrinket {

    {
        image = 14;
        unique = true;
        bones = false;
    }

    // fractional healing carried over between turns
    private float regenAccum = 0f;

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        // Removes drop from the action list, so the hero is never offered a drop action for the
        // cap.
        actions.remove(AC_DROP);
        return actions;
    }

    @Override
    public void onTrinketTurn(Hero player) {
        // Skips the turn, leaving regenAccum untouched, when the hero is missing, dead, not
        // wearing the cap, already at full HP or starving.
        if (player == null || !player.isAlive() || !isEquipped(player) || player.HP >= player.HT || player.isStarving()) {
            return;
        }
        if (!Regeneration.regenOn()) {
            return;
        }

        float healthRegenMult = SaltCube.healthRegenMultiplier();
        if (healthRegenMult <= 0f) {
            return;
        }

        // The base gain is 0.1 HP per turn. With a multiplier of 1 in the cold, it becomes 0.075,
        // so the first point heals around the 14th turn.
        float turnExact = 0.1f * healthRegenMult;
        Temperature temperature = player.buff(Temperature.class);
        if (temperature != null && temperature.isColdOrFreezing() && player.buff(WarmBelly.class) == null) {
            turnExact *= 0.75f;
        }

        regenAccum += turnExact;
        if (regenAccum < 1f) {
            return;
        }

        // Whole points are taken out and the fraction kept, e.g. 1.05 heals 1 and leaves 0.05. The
        // healing hooks may then change or cancel the amount, and HP is clamped to HT.
        int healAmount = (int) regenAccum;
        regenAccum -= healAmount;
        healAmount = GameHooks.triggerHealing(player, healAmount);
        if (healAmount > 0) {
            player.HP = Math.min(player.HT, player.HP + healAmount);
        }
    }

    @Override
    public boolean isUpgradable() {
        return false;
    }

    @Override
    public int value() {
        return 0;
    }

    public static void grantPetalDustShield(Hero hero) {
        if (hero == null || !hero.hasTalent(Talent.PETAL_DUST_SHIELD)) {
            return;
        }

        // Gives six shielding per talent point, so two points give 12, and that same number is
        // shown over the sprite.
        int shielding = hero.pointsInTalent(Talent.PETAL_DUST_SHIELD) * 6;
        Buff.affect(hero, DustShield.class).setShield(shielding);
        if (hero.sprite != null) {
            int bright = 0x66CCFF;
            int dark = 0xDDEEFF;
            hero.sprite.showStatusWithIconColor(bright, Integer.toString(shielding), FloatingText.SHIELDING, dark);
        }
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public void activate(Char ch) {}

    /**
     * Saves the fractional progress so a reload keeps partial healing; the key must match the one
     * read in restoreFromBundle.
     */
    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("flower_cap_regen", regenAccum);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        regenAccum = bundle.getFloat("flower_cap_regen");
    }
}
