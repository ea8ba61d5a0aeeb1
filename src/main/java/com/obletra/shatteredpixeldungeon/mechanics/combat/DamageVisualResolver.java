/*
 * Picks the floating damage icon and status color for a hit from its source object.
 * resolveBaseVisual first picks a base icon by source type, then lets a chain of special sources
 * set icon and color. After that, a DamageVisualSource or a per-class registry entry can override
 * both, and finally an elemental type can override the icon, so later steps win.
 * finalizeIconAndResolveColor takes that style, can swap the baseline icons for one the caller
 * gives, and turns the pair into the color to display.
 */
package com.obletra.shatteredpixeldungeon.mechanics.combat;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Electricity;
import com.obletra.shatteredpixeldungeon.actors.blobs.StormCloud;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField;
import com.obletra.shatteredpixeldungeon.actors.buffs.AscensionChallenge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Corruption;
import com.obletra.shatteredpixeldungeon.actors.buffs.Frost;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Parasite;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StarShelter;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.custom.buffs.ConsistBleeding;
import com.obletra.shatteredpixeldungeon.elemental.DamageTypeKind;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Viscosity;
import com.obletra.shatteredpixeldungeon.items.quest.Pickaxe;
import com.obletra.shatteredpixeldungeon.items.traits.BloodfireBurstTrait;
import com.obletra.shatteredpixeldungeon.items.traits.BondEnergyTrait;
import com.obletra.shatteredpixeldungeon.items.traits.BonebreakCrashTrait;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.StarHairpins;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfWarding;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Blazing;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Grim;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Shocking;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.traps.GeyserTrap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DamageVisualResolver {

    /**
     * Visual style: floating icon + status color.
     * NOTE: icon may be modified later by finalizeIconAndResolveColor, so it's mutable.
     */
    public static final class VisualStyle {
        /**
         * Bucket number; it stays 0 when no source test matches.
         */
        public int icon;
        /**
         * A 24-bit RGB value. finalizeIconAndResolveColor treats 0xFF0000, the default red, as a
         * special case.
         */
        public int statusColor;

        public VisualStyle(int icon, int statusColor) {
            this.icon = icon;
            this.statusColor = statusColor;
        }
    }

    // Registry for class-based visual overrides
    private static final Map<Class<?>, VisualStyle> REGISTERED_CLASS_VISUALS = new ConcurrentHashMap<>();

    /**
     * Compute base visual (icon + color) from source.
     *
     * @param ch              target char (used for sniper range check)
     * @param src             damage source object
     * @param srcClass        source class (for registered class visual override)
     * @param elementalType   string token for DamageTypeKind (used only when src is Elements and not a Wand)
     * @param meleeClassesSet melee class set to force the melee icon
     * @return a mutable VisualStyle
     */
    public static VisualStyle resolveBaseVisual(
            Char ch,
            Object src,
            Class<?> srcClass,
            String elementalType,
            Set<Class> meleeClassesSet
    ) {

        // === 1) Base bucket by source type ===
        int icon = 0;

        // The source-type tests below do not exclude each other. Each matching test overwrites
        // icon, so the last match wins: a Pickaxe whose class is also in the melee set ends with
        // 3.
        if (meleeClassesSet != null && srcClass != null && meleeClassesSet.contains(srcClass)) {
            icon = 1;
        }

        // AntiMagic.RESISTS is checked against the exact source class, and wand and ward sources
        // join the same bucket.
        if ((srcClass != null && AntiMagic.RESISTS.contains(srcClass))
                || src instanceof Wand
                || src instanceof WandOfWarding.Ward) {
            icon = 2;
        }

        if (src instanceof Pickaxe) {
            icon = 3;
        }

        // Sniper at range with a missile weapon => same icon as melee
        if (ch != null && src == Dungeon.hero && Dungeon.hero != null && Dungeon.hero.subClass == HeroSubClass.SNIPER) {
            // Level and belongings are null-checked, so a hero hit resolved without a loaded level
            // or gear keeps the icon chosen above.
            Level lv = Dungeon.level;
            Hero hero = Dungeon.hero;
            if (lv != null && !lv.adjacent(hero.pos, ch.pos)
                    && hero.belongings != null
                    && hero.belongings.attackingWeapon() instanceof MissileWeapon) {
                icon = 1;
            }
        }

        // --- Buffs / environments / traps / weather ---
        if (src instanceof Hunger) icon = 5;
        if (src instanceof Burning) icon = 6;
        if (src instanceof Chill || src instanceof Frost) icon = 8;

        if (src instanceof GeyserTrap || src instanceof StormCloud) icon = 9;
        // Electricity is tested after GeyserTrap and StormCloud, so a source matching both ends
        // with 7.
        if (src instanceof Electricity) icon = 7;

        if (src instanceof Bleeding) icon = 10;

        if (src instanceof ToxicGas) icon = 11;
        if (src instanceof Corrosion) icon = 12;
        if (src instanceof Poison) icon = 13;
        if (src instanceof Ooze) icon = 14;

        if (src instanceof Viscosity.DeferedDamage) icon = 15;
        if (src instanceof Corruption) icon = 16;
        if (src instanceof AscensionChallenge) icon = 17;

        // === 2) Status color buckets ===
        int statusColor = 0xFF0000; // red

        // --- by buffs ---
        if (src instanceof Blazing || src instanceof BloodfireBurstTrait || src == Burning.class) {
            // Only the first matching branch of this else-if chain runs, and it overrides the icon
            // from step 1 as well as the color. Tests such as src == Burning.class match only when
            // the class object itself is passed as the source.
            statusColor = 0xFF4422;
            icon = 6;
        } else if (src instanceof Shocking || src instanceof MagneticField || src == MagneticField.class) {
            statusColor = 0xFFFF44;
            icon = 7;
        } else if (src instanceof BloomBleed
                || src instanceof ConsistBleeding
                || src instanceof Parasite
                || src == Bleeding.class) {
            statusColor = 0xFF0000;
            icon = 10;
        } else if (src instanceof BonebreakCrashTrait) {
            // This branch changes only the icon, so the color stays the default red.
            icon = 27;
        } else if (src instanceof BondEnergyTrait) {
            statusColor = 0xFF0000;
            icon = 1;
        } else if (src instanceof ShadowWalk) {
            statusColor = 0xFF0000;
            icon = 1;
        } else if (src instanceof WandOfBlastWave.Knockback) {
            statusColor = 0xFF0000;
            icon = 1;
        } else if (src instanceof Grim || src == Grim.class) {
            statusColor = 0xAA44FF;
            icon = 16;
        } else if (src instanceof StarHairpins || src == StarHairpins.class || src instanceof StarShelter) {
            statusColor = 0xFFCC66;
            icon = 2;
        }

        // === 2.5) Explicit DamageVisualSource / registered overrides ===
        if (src instanceof DamageVisualSource) {
            // An object implementing DamageVisualSource supplies both values itself, and the
            // registry is not consulted. Otherwise the registry is looked up by exact class, so a
            // subclass of a registered class gets no match.
            DamageVisualSource vs = (DamageVisualSource) src;
            icon = vs.damageFloatingIcon();
            statusColor = vs.damageStatusColor();
        } else if (srcClass != null) {
            VisualStyle style = REGISTERED_CLASS_VISUALS.get(srcClass);
            if (style != null) {
                // The values are copied into a new VisualStyle on return, so in-place edits by
                // callers never touch the registered entry.
                icon = style.icon;
                statusColor = style.statusColor;
            }
        }

        // === 3) Elemental override when Elements (not Wand) ===
        if (src instanceof Elements
                && elementalType != null
                && !elementalType.equals("NONE_TYPE")
                && !(src instanceof Wand)) {
            // This runs only when src is Elements and not a Wand. An unknown key (fromKey
            // returning null) or a negative floatingIcon leaves the icon as it is, and the status
            // color is never changed here.
            DamageTypeKind etype = DamageTypeKind.fromKey(elementalType);
            if (etype != null) {
                int ei = etype.floatingIcon();
                if (ei >= 0) icon = ei;
            }
        }

        return new VisualStyle(icon, statusColor);
    }

    /**
     * Finalize icon (+18 offset for icon 1) and resolve the display color.
     *
     * @param style   base style (icon modified in place)
     * @param iconMod replacement icon for icons 0 and 1, -1 for none
     * @return resolved color, -1 for none
     */
    public static int finalizeIconAndResolveColor(VisualStyle style, int iconMod) {
        // Replace baseline icons 0/1; icon 1 gets the +18 offset
        if ((style.icon == 0 || style.icon == 1) && iconMod != -1) {
            // Icon 1 with iconMod 4 becomes 22, and icon 0 with iconMod 4 becomes 4. Any other
            // icon, or an iconMod of -1, is kept.
            style.icon = (style.icon == 1) ? iconMod + 18 : iconMod;
        }

        // Icons that get a special color when the status color is the default red
        boolean sameColorIcon = (style.icon == 0
                || style.icon == 1
                || style.icon == 27
                || style.icon == 32
                || style.icon == 26
                || style.icon == 25
                || (style.icon >= 36 && style.icon < 72));

        // The default red is replaced. Listed icons below 36 get 0xFFD7B5, listed icons 36 to 71
        // get -1 (no color), and any other icon gets white. For example, icon 1 with iconMod 20
        // becomes 38, and under red it returns -1.
        if (style.statusColor == 0xFF0000) {
            if (sameColorIcon) {
                return style.icon < 36 ? 0xFFD7B5 : -1;
            } else {
                return 0xFFFFFF;
            }
        } else if (style.icon == 8 || style.icon == 12) {
            // With a non-red status color, icons 8 and 12 still display white; every other case
            // returns the status color unchanged.
            return 0xFFFFFF;
        }

        return style.statusColor;
    }
}
