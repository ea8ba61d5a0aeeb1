/*
 * An equippable inner armor layer that adds a rolled damage reduction on top of the hero's other
 * defense and wears down as the hero is hit. Subclasses set the tier, DR range and durability, and
 * override getDefenseMultiplier for each DamageType. That one multiplier scales the DR range and
 * also sets how fast durability drops. Combat reaches the item through the InnerArmorHook methods:
 * modifyInnerArmorDR adds a roll, and onInnerArmorTakeDamage turns damage taken into durability
 * loss. Both do nothing unless the item is in belongings.innerArmor, and durability, tier and DR
 * bounds are saved to and restored from a Bundle.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.InnerArmorHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.CustomItemSlotDisplay;
import com.obletra.shatteredpixeldungeon.ui.ItemSlot;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class InnerArmor extends EquipableItem
        implements CustomItemTexture, CustomItemSlotDisplay, InnerArmorHook {

    /**
     * OTHER is the type the no-argument effectiveDR overloads pass, so info() shows the unmodified
     * range.
     */
    public enum DamageType {
        BLUNT, SLASH, SLICE, PIERCE, OTHER
    }

    public int tier = 1;
    public int minDR = 0;
    public int maxDR = 0;
    /**
     * The constructor replaces this with 6 + 2 * tier, e.g. tier 3 gives 12; it is not written to
     * the bundle.
     */
    public int strReq = 8;

    /**
     * Once this reaches 0, drRoll yields 0 and onTakeDamage stops; takeDurabilityDamage keeps it
     * from going below 0.
     */
    public float durability = 100;
    public float maxDurability = 100;

    public InnerArmor() {
        this(1);
    }

    public InnerArmor(int tier) {
        // A default sprite; each subclass sets its own image after calling super(tier).
        this.image = ItemSpriteSheet.ARMOR_HOLDER;
        this.tier = tier;
        this.strReq = 6 + tier * 2;
    }

    public int STRReq() {
        return strReq;
    }

    @Override
    public boolean doUnequip(Hero dst, boolean collect, boolean single) {
        // The slot is cleared only when the base unequip succeeded; otherwise it still points to
        // this item.
        if (super.doUnequip(dst, collect, single)) {
            dst.belongings.innerArmor = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean doEquip(Hero hero) {
        // The item leaves the backpack before the swap, and the failure branch collects it again
        // so it is not lost.
        this.detach(hero.belongings.backpack);
        // An empty slot equips at once; otherwise the worn inner armor must first unequip back
        // into the backpack.
        if (hero.belongings.innerArmor == null || hero.belongings.innerArmor.doUnequip(hero, true, false)) {
            hero.belongings.innerArmor = this;
            cursedKnown = true;
            if (cursed) {
                equipCursed(hero);
                GLog.n(Messages.get(Armor.class, "equip_cursed"));
            }
            activate(hero);
            // Spends the equip time and ends the hero's turn only after the item is active.
            hero.spendAndNext(timeToEquip(hero));
            return true;
        } else {
            this.collect(hero.belongings.backpack);
            return false;
        }
    }

    @Override
    public boolean isEquipped(Hero hero) {
        return hero.belongings.innerArmor() == this;
    }

    public int drRoll(DamageType type) {
        if (durability <= 0) return 0;
        int min = effectiveDRMin(type);
        int max = effectiveDRMax(type);
        // a negative multiplier can invert the range
        if (min > max) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        // NormalIntRange picks a value in the inclusive range, weighted toward the middle.
        int dr = Random.NormalIntRange(min, max);
        return dr;
    }

    public float durRatio() {
        // Returns 0 instead of dividing when maxDurability is not positive, e.g. 125 / 250 gives
        // 0.5.
        return (maxDurability > 0) ? Math.max(0, durability / maxDurability) : 0;
    }

    public float getDefenseMultiplier(DamageType type) {
        return 1.0f;
    }

    /**
     * The result is the k used in onTakeDamage; e.g. tier 1 at 1.3 gives 6.5, and tier 4 at 1.4
     * gives 2.5 / 1.4 ≈ 1.79.
     */
    public float getLossEfficiency(DamageType type) {
        float mult = getDefenseMultiplier(type);
        // tier 1: loss grows with the defense multiplier
        if (tier == 1) {
            return 5.0f * mult;
        }
        // higher tiers: loss shrinks as the defense multiplier grows
        float baseMat = (tier == 2) ? 5.0f : 2.5f;
        // A zero multiplier falls back to the base rate instead of dividing by zero.
        return (mult != 0) ? baseMat / mult : baseMat;
    }

    public int effectiveDRMin(DamageType type) {
        float mult = getDefenseMultiplier(type);
        float base = minDR * mult;
        // Only tier 5 scales with durability, and it never drops below 6 * mult; e.g. minDR 10,
        // mult 1 and ratio 0.3 give max(6, 3) = 6.
        if (tier == 5) {
            float floor = 6 * mult;
            return Math.round(Math.max(floor, base * durRatio()));
        }
        // Other tiers ignore wear; e.g. 1 * 0.6 = 0.6 rounds to 1.
        return Math.round(base);
    }

    public int effectiveDRMax(DamageType type) {
        float mult = getDefenseMultiplier(type);
        float base = maxDR * mult;
        if (tier == 5) {
            float floor = 12 * mult;
            return Math.round(Math.max(floor, base * durRatio()));
        }
        return Math.round(base);
    }

    public int effectiveDRMin() {
        return effectiveDRMin(DamageType.OTHER);
    }

    public int effectiveDRMax() {
        return effectiveDRMax(DamageType.OTHER);
    }

    public void takeDurabilityDamage(float amount) {
        durability = Math.max(0, durability - amount);
    }

    public void onTakeDamage(DamageType type, int dmg) {
        if (durability <= 0 || dmg <= 0) return;
        float k = getLossEfficiency(type);
        // Loss is 10 * (1 - e^(-k*dmg/10)), which approaches 10 per hit; e.g. k 5 and dmg 4 give
        // about 8.65.
        double damageRatio = 1.0 - Math.exp(-(k * dmg) / 10.0);
        float durabilityLoss = Math.min(10, (float) (damageRatio * 10.0));
        takeDurabilityDamage(durabilityLoss);
    }


    @Override
    public String info() {
        String info = super.info();

        info += "\n\n" + Messages.get(InnerArmor.class, "stats",
                tier, effectiveDRMin(), effectiveDRMax(), STRReq(),
                (int) durability, (int) maxDurability);

        // Adds the remaining percentage for tier 5, since only that tier loses DR with wear.
        if (tier == 5 && durRatio() < 1.0f) {
            info += " " + Messages.get(InnerArmor.class, "tier5_degraded", (int)(durRatio() * 100));
        }

        if (Dungeon.hero != null && STRReq() > Dungeon.hero.STR()) {
            info += " " + Messages.get(Armor.class, "too_heavy");
        }

        if (Dungeon.hero != null && cursed && isEquipped(Dungeon.hero)) {
            info += "\n\n" + Messages.get(Armor.class, "cursed_worn");
        }

        return info;
    }

    @Override
    public Integer slotStatusColor() {
        return ItemSlot.getDurabilityColor(durRatio());
    }

    @Override
    public Integer slotStrengthReq() {
        return STRReq();
    }

    @Override
    public boolean slotCompactTopLabels() {
        return true;
    }

    public boolean isRecyclable() {
        return true;
    }

    public boolean isRepairable() {
        return true;
    }

    @Override
    public String status() {
        // Both values are truncated toward zero, e.g. 149.6 shows as 149.
        return (int) durability + "/" + (int) maxDurability;
    }

    @Override
    public int modifyInnerArmorDR(Hero hero, Char attacker, DamageType damageType, int dr) {
        if (!isEquipped(hero)) return dr;
        int drRoll = drRoll(damageType);
        // Each missing strength point costs 2 DR; e.g. a requirement of 14 with STR 12 lowers the
        // roll by 4.
        if (hero.STR() < STRReq()) {
            drRoll -= (STRReq() - hero.STR()) * 2;
        }
        // A roll cut to zero or below adds nothing, so this never lowers the incoming dr.
        if (drRoll > 0) {
            dr += drRoll;
        }
        return dr;
    }

    @Override
    public void onInnerArmorTakeDamage(Hero hero, Char source, DamageType damageType, int actualDmg) {
        if (!isEquipped(hero) || actualDmg <= 0) return;
        onTakeDamage(damageType, actualDmg);
    }

    private static final String DURABILITY = "durability";
    private static final String MAX_DURABILITY = "max_durability";
    private static final String TIER = "tier";
    private static final String MIN_DR = "min_dr";
    private static final String MAX_DR = "max_dr";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(DURABILITY, durability);
        bundle.put(MAX_DURABILITY, maxDurability);
        bundle.put(TIER, tier);
        bundle.put(MIN_DR, minDR);
        bundle.put(MAX_DR, maxDR);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Restores the values saved above; strReq keeps the value the constructor derived.
        durability = bundle.getFloat(DURABILITY);
        maxDurability = bundle.getFloat(MAX_DURABILITY);
        tier = bundle.getInt(TIER);
        minDR = bundle.getInt(MIN_DR);
        maxDR = bundle.getInt(MAX_DR);
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/inner_armor.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return InnerArmorSpriteSheet.film;
    }
}
