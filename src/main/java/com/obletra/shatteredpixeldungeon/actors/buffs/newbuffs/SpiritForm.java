/*
 * A positive, stacking buff whose stacks each absorb one large hit, reducing it to 1 damage. The
 * target's sprite grows more transparent as stacks rise, and resetting the sprite's colour
 * reapplies that alpha. Stacks are saved to and restored from the bundle, and the buff detaches
 * when they reach zero.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClocktowerWraith;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import Easing2.Interpolation;

public class SpiritForm extends Buff implements CombatHook, WorldAndDropHook {

    {
        type = buffType.POSITIVE;
        announced = true;
    }

    public int stacks = 1;

    /**
     * Negative values clamp to 0, and reaching 0 detaches the buff instead of updating the sprite.
     */
    public void setStacks(int value) {
        stacks = Math.max(0, value);
        if (stacks <= 0) {
            detach();
        } else {
            updateVisualAlpha();
        }
    }

    public void addStacks(int value) {
        setStacks(stacks + value);
    }

    @Override
    public int icon() {
        return 12;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/newbuffs.png");
        Interpolation.applyFrame(12, NewBuffsSpriteSheet.getFilm(), icon);
        // Small buff icons are scaled to 0.4375; large ones are drawn at full size.
        if (icon instanceof com.obletra.shatteredpixeldungeon.ui.BuffIcon && !((com.obletra.shatteredpixeldungeon.ui.BuffIcon) icon).isLarge()) {
            icon.scale.set(0.4375f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        return stacks > 0 ? String.valueOf(stacks) : "";
    }

    @Override
    public String desc() {
        return Messages.get(this, target instanceof Hero ? "desc_hero" : "desc_mob", stacks);
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public int modifyFinalDamageTaken(Char ch, Object source, int damage) {
        // Hits on other chars, hits of 1 or less, and hits taken with no stacks pass through
        // unchanged.
        if (target != ch || damage <= 1 || stacks <= 0) {
            return damage;
        }

        // A clocktower wraith gets no protection from light damage.
        if (ch instanceof ClocktowerWraith && isLightDamage(source)) {
            return damage;
        }

        // For the hero, hits below a threshold derived from max HP pass unchanged and cost no
        // stack.
        if (ch instanceof Hero && damage < Interpolation.scale(ch.HT, 0.1f, 2)) {
            return damage;
        }

        stacks--;
        updateVisualAlpha();
        if (ch.sprite != null) {
            Sample.INSTANCE.play("fpd/mp3/eiv/eiv_spirit_absorb.mp3", 0.95f, Random.Float(0.96f, 1.04f));
            ch.sprite.emitter().burst(Speck.factory(2), 5);
            ch.sprite.showStatus(0x00ff00, Messages.get(this, "status_absorb"));
        }
        if (stacks <= 0) {
            detach();
        }
        // With 3 stacks, a 30-damage hit becomes 1 damage and leaves 2 stacks.
        return 1;
    }

    @Override
    public boolean act() {
        // Each turn this actor only calls diactivate.
        diactivate();
        return true;
    }

    @Override
    public void detach() {
        super.detach();
        if (target != null && target.sprite != null) {
            // Restores the sprite's normal colouring once the buff is gone.
            target.sprite.resetColor();
        }
    }

    @Override
    public void stack() {
        // Reapplying the buff adds one stack rather than replacing it.
        addStacks(1);
    }

    public static float calculateAlpha(int stacks) {
        // No stacks gives full opacity, and one stack gives 0.75.
        if (stacks <= 0) return 1f;
        if (stacks == 1) return 0.75f;

        // t is log base 11 of stacks: it is 1 at 11 stacks and is capped there for larger counts.
        float t = (float) (Math.log(stacks) / Math.log(11));
        if (t > 1) t = 1;
        return Interpolation.diffMulAdd(1f, t, 0.5f, 0.25f);
    }

    public void updateVisualAlpha() {
        
        if (target != null && target.sprite != null) {
            float alpha = calculateAlpha(stacks);
            // An invisible target is capped at 0.4 alpha so it stays faint.
            if (target.invisible > 0) {
                alpha = Math.min(0.4f, alpha);
            }
            target.sprite.alpha(alpha);
        }
    }

    @Override
    public void fx(boolean on) {
        if (target != null && target.sprite != null) {
            if (on) updateVisualAlpha();
            else target.sprite.resetColor();
        }
    }

    @Override
    public void onSpriteResetColor(Char ch, CharSprite sprite) {
        // Keeps the transparency after other code resets the sprite's colour, as long as stacks
        // remain.
        if (target == ch && sprite != null && stacks > 0) {
            float alpha = calculateAlpha(stacks);
            if (ch.invisible > 0) {
                alpha = Math.min(0.4f, alpha);
            }
            sprite.alpha(alpha);
        }
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("stacks", stacks);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Stacks are set directly here, so restoring neither detaches the buff nor updates the
        // sprite.
        stacks = bundle.getInt("stacks");
    }

    private static boolean isLightDamage(Object source) {
        if (!(source instanceof Elements)) {
            return false;
        }
        String element = ((Elements) source).getElement();

        // When the hero is the source, the element of the hero's attacking weapon replaces the
        // hero's own element if that weapon has one.
        if (source == Dungeon.hero && Dungeon.hero != null && Dungeon.hero.belongings != null) {
            KindOfWeapon weapon = Dungeon.hero.belongings.attackingWeapon();
            if (weapon instanceof Elements) {
                element = ((Elements) weapon).getElement();
            }
        }

        return "LIGHT_ELEMENT".equals(element);
    }

}
