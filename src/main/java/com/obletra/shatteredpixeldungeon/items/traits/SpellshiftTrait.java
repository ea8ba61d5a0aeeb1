/*
 * Halves a wand zap's time when the hero switches to a different kind of wand within a short
 * window after the previous zap. modifyWandZapTime compares the wand's class name with the one
 * remembered from the last zap, then attaches or refreshes SpellshiftBuff to keep the window open
 * for 3 turns plus the zap time. When the buff expires, its act() clears the trait's memory
 * through resetShift, so the next zap only primes again. The trait keeps the remembered wand and
 * shifted state for its description and save data, while the buff mirrors the shifted state and
 * wand name for its icon and text.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class SpellshiftTrait extends Trait implements WandHook {
    
    /**
     * Wands are matched by class name, so two different wands of the same type never trigger a
     * shift.
     */
    private String lastWandClassName = null;
    private String lastWandName = null;
    private boolean isTransformed = false;
    
    @Override
    public String traitDesc() {
        String status;
        if (lastWandClassName == null) {
            status = Messages.get(this, "status_inactive");
        } else if (lastWandName != null) {
            status = Messages.get(this,
                    isTransformed ? "status_shifted_wand" : "status_primed_wand",
                    lastWandName);
        } else {
            status = Messages.get(this, isTransformed ? "status_shifted" : "status_primed");
        }
        return Messages.get(this, "desc", status);
    }
    
    @Override
    public float modifyWandZapTime(Hero hero, Wand wand, float time) {
        if (!isActive() || wand == null || hero == null) {
            return time;
        }

        String wandClassName = wand.getClass().getName();
        SpellshiftBuff buff = hero.buff(SpellshiftBuff.class);
        // A shift needs both a live window and a remembered wand, so the first zap, or a zap after
        // expiry, only primes. Zapping the same wand type again keeps the normal time and clears
        // the shifted state.
        if (buff != null && lastWandClassName != null && !lastWandClassName.equals(wandClassName)) {
            time *= 0.5f;  // 施法时间减半
            isTransformed = true;
            pop(hero);
        } else {
            isTransformed = false;
        }

        lastWandClassName = wandClassName;
        lastWandName = wand.name();

        if (buff == null) {
            buff = Buff.affect(hero, SpellshiftBuff.class);
        }
        if (buff != null) {
            // Restarts the window after the halving: a 1-turn zap halved to 0.5 gives a buff
            // lasting 3.5 turns.
            buff.refresh(3f + time, isTransformed, lastWandName);
            BuffIndicator.refreshHero();
        }

        return time;
    }

    @Override
    public int icon() {
        return 0;
    }

    public void resetShift() {
        lastWandClassName = null;
        lastWandName = null;
        isTransformed = false;
    }

    @Override
    public void onTraitRemoved(Hero hero) {
        // Clears the memory and drops the buff so no window outlives the trait.
        resetShift();
        if (hero != null) {
            SpellshiftBuff buff = hero.buff(SpellshiftBuff.class);
            if (buff != null) {
                buff.detach();
            }
        }
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);

        // Null fields are left out of the bundle, and restoreFromBundle turns a missing key back
        // into null.
        if (lastWandClassName != null) {
            bundle.put("last_wand_class", lastWandClassName);
        }
        if (lastWandName != null) {
            bundle.put("last_wand_name", lastWandName);
        }
        bundle.put("is_transformed", isTransformed);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);

        if (bundle.contains("last_wand_class")) {
            lastWandClassName = bundle.getString("last_wand_class");
        } else {
            lastWandClassName = null;
        }

        if (bundle.contains("last_wand_name")) {
            lastWandName = bundle.getString("last_wand_name");
        } else {
            lastWandName = null;
        }

        isTransformed = bundle.getBoolean("is_transformed");
    }
    
    public static class SpellshiftBuff extends Buff {
        public boolean isTransformed = false;
        public String lastWandName = null;

        public SpellshiftBuff() {
            type = Buff.buffType.POSITIVE;
            announced = false;
            revivePersists = true;
        }

        public void refresh(float duration, boolean isTransformed, String lastWandName) {
            this.isTransformed = isTransformed;
            this.lastWandName = lastWandName;
            // timeToNow before spend makes the buff next act duration turns from now, replacing
            // any leftover time instead of adding to it.
            timeToNow();
            spend(duration);
        }

        @Override
        public boolean act() {
            // Runs once the window ends: resets the owning hero's trait, then removes itself.
            if (target instanceof Hero) {
                SpellshiftTrait trait = Trait.getTrait((Hero) target, SpellshiftTrait.class);
                if (trait != null) {
                    trait.resetShift();
                }
            }
            detach();
            return true;
        }

        @Override
        public int icon() {
            return 1;
        }

        @Override
        public void tintIcon(Image icon) {
            icon.texture("fpd/png/traits.png");
            icon.frame(TraitsSpriteSheet.getFilm().get(0));
            // Small buff bar icons are scaled down to fit the indicator.
            if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
                icon.scale.set(0.4375f);
            }
            icon.hardlight(getHardlightColor());
        }

        @Override
        public float iconFadePercent() {
            // Fade grows as the window runs out: 3 turns left gives 0, 1.5 gives 0.5, and windows
            // longer than 3 turns clamp to 0.
            return Math.max(0, Math.min(1, (3f - Math.max(0, cooldown())) / 3f));
        }

        @Override
        public String iconTextDisplay() {
            // Rounds remaining turns up with a floor of 1, so 0.2 turns shows as 1.
            return Integer.toString(Math.max(1, (int) Math.ceil(cooldown())));
        }

        @Override
        public int iconTextColor() {
            return getHardlightColor();
        }

        @Override
        public String name() {
            return Messages.get(this, isTransformed ? "name_shifted" : "name_primed");
        }

        @Override
        public String desc() {
            int remainingTurns = Math.max(1, (int) Math.ceil(cooldown()));
            String currentWandName = lastWandName == null ? Messages.get(this, "wand_unknown") : lastWandName;
            return Messages.get(this,
                    isTransformed ? "desc_shifted" : "desc_primed",
                    currentWandName,
                    remainingTurns);
        }

        public int getHardlightColor() {
            // One tint for shifted and another for primed, shared by the icon and its text.
            return isTransformed ? 0xFFD700 : 0x00E5FF;
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put("buff_transformed", isTransformed);
            if (lastWandName != null) {
                bundle.put("buff_wand_name", lastWandName);
            }
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            isTransformed = bundle.getBoolean("buff_transformed");
            // A missing name leaves the current value in place.
            if (bundle.contains("buff_wand_name")) {
                lastWandName = bundle.getString("buff_wand_name");
            }
        }
    }
}
