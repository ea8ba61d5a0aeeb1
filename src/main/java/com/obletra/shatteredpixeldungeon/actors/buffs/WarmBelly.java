/*
 * Keeps a positive buff whose single float `left` is both its remaining duration and a pool of
 * cold protection. The pool drops by one each turn in `act`. It also shrinks when `absorbChill` or
 * `absorbIceLayers` soaks up incoming cold, and the buff detaches once the pool reaches zero. As a
 * world hook it answers Chill buffs landing on its own target by spending one point, and hands
 * every other hook callback to the shared `WorldAndDropHooks` defaults.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import hooks.GameHookDefaults;
import hooks.WorldAndDropHooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class WarmBelly extends Buff implements WorldAndDropHook {
    /**
     * Acts as the turn count and the chill budget together, so soaking cold shortens how long the
     * buff lasts.
     */
    private float left = 30f;

    {
        type = buffType.POSITIVE;
        announced = false;
    }

    public void set(float turns) {
        // Negative input is clamped to zero, so `set` with zero or less removes the buff at once.
        left = Math.max(0f, turns);
        if (left <= 0f) {
            detach();
        }
    }

    public void prolong(float turns) {
        left += turns;
    }

    /**
     * Returns the part of `chill` left after the pool pays what it can: with 3 points left and 5
     * chill, 2 comes back and the buff detaches.
     */
    public float absorbChill(float chill) {
        if (chill <= 0f || left <= 0f) return Math.max(0f, chill);

        float used = Math.min(left, chill);
        left -= used;
        float remaining = chill - used;

        if (left <= 0f) {
            left = 0f;
            detach();
        }
        return remaining;
    }

    public int absorbIceLayers(int layers) {
        // An empty pool or a non-positive layer count passes the layers through unchanged, with
        // negatives raised to 0.
        if (layers <= 0 || left <= 0f) return Math.max(0, layers);

        // Each absorbed layer needs two points of pool: with left 5 and 4 layers, ceil(2.5)=3
        // layers are absorbed, the pool falls to max(0, 5-8)=0, and 1 layer is returned.
        int absorbed = Math.min(layers, (int) Math.ceil(left / 2f));
        left = Math.max(0f, left - layers * 2f);
        if (left <= 0f) {
            detach();
        }
        return layers - absorbed;
    }

    @Override
    public boolean act() {
        // The one-turn cost is paid before the zero check, so a pool of 1 detaches on this tick
        // without spending more time.
        left -= 1f;
        if (left <= 0f) {
            detach();
        } else {
            spend(1f);
        }
        return true;
    }

    @Override
    public int icon() {
        return 2;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 32);
    }

    @Override
    public String iconTextDisplay() {
        return Integer.toString(layers());
    }

    public int layers() {
        // Rounds up, so a fractional pool such as 2.3 shows as 3 on the icon.
        return Math.max(0, (int) Math.ceil(left));
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", dispTurns(left));
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public boolean onBuffAffect( Char ch, Buff debuff ) {
        // Reacts only to Chill on the buff's own target, spending one pool point; it reports true
        // only when that whole point was covered, so with 0.5 left it returns false yet still
        // detaches.
        if (ch != target || !(debuff instanceof Chill)) return false;
        return absorbChill(1f) <= 0f;
    }

    @Override
    public boolean onBuffAdd( Char ch, Buff debuff ) {
        if (ch != target || !(debuff instanceof Chill)) return false;
        return absorbChill(1f) <= 0f;
    }

    /**
     * The remaining hook methods are final and pass this buff and their arguments straight to the
     * shared defaults, so the buff adds no behaviour of its own to them.
     */
    @Override
    public final int hookPriority() {
        return GameHookDefaults.hookPriority(this);
    }

    @Override
    public final boolean canNaturalRegen(Hero hero) {
        return WorldAndDropHooks.canNaturalRegen(this, hero);
    }

    @Override
    public final float modifyBuffDuration(Hero hero, Class buffCls, float duration) {
        return WorldAndDropHooks.modifyBuffDuration(this, hero, buffCls, duration);
    }

    @Override
    public final int modifyHealing(Char ch, int amount) {
        return WorldAndDropHooks.modifyHealing(this, ch, amount);
    }

    @Override
    public final boolean onCloverCheck(Hero hero) {
        return WorldAndDropHooks.onCloverCheck(this, hero);
    }

    @Override
    public final void onDewCollected(Hero hero) {
        WorldAndDropHooks.onDewCollected(this, hero);
    }

    @Override
    public final void onHeroAct(Hero hero) {
        WorldAndDropHooks.onHeroAct(this, hero);
    }

    @Override
    public final void onItemThrowLanded(Hero hero, Item item, int cell, boolean refund) {
        WorldAndDropHooks.onItemThrowLanded(this, hero, item, cell, refund);
    }

    @Override
    public final void onSpriteResetColor(Char ch, CharSprite sprite) {
        WorldAndDropHooks.onSpriteResetColor(this, ch, sprite);
    }

    @Override
    public final boolean onTileInteract(Hero hero, int cell) {
        return WorldAndDropHooks.onTileInteract(this, hero, cell);
    }

    private static final String LEFT = "left";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(LEFT, left);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Only the pool is saved, so a restored buff resumes with the exact fractional amount it
        // had.
        left = bundle.getFloat(LEFT);
    }
}
