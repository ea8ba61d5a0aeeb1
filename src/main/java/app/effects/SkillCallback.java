/*
 * Carries the context of a delayed weapon or trinket action and runs it from call(), or from onHit
 * for the three-stage chop. The fields are untyped and are read according to kind. Kind 0 closes a
 * LongTelescope effect for a hero on a level. Kind 1 fires a Firearm along a Ballistica and then
 * runs an optional follow-up callback. Any other kind makes a Fist do a flurry hit on two
 * characters.
 */
package app.effects;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ThreeStageChop;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ThreeStageChopFx;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.LongTelescopeFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LongTelescope;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Fist;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.watabou.utils.Callback;

public final class SkillCallback implements Callback, ThreeStageChopFx.HitCallback {
    public	final	Object	first;
    public	final	Object	second;
    public	final	Object	owner;
    public	final	int		kind;
    /**
     * The caller must supply values whose types match the casts that call() applies for the given
     * kind, because nothing here checks them.
     */
    public SkillCallback(final Object owner, final Object first, final Object second, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }
    public SkillCallback(
            final ThreeStageChop chop,
            final Char target,
            final Hero hero
    ) {
        this.kind = 3;
        this.first = chop;
        this.second = target;
        this.owner = hero;
    }
    /**
     * Only works with the values the chop constructor stores: first must be a ThreeStageChop,
     * second a Char and owner a Hero. The damage is passed straight through to playHit.
     */
    @Override public void onHit(final int damage) {
        final Hero hero = (Hero) this.owner;
        ((ThreeStageChop) this.first).playHit((Char) this.second, hero, damage);
    }
    @Override public void call() {
        final Object firstTarget = this.first;
        final Object secondTarget = this.second;
        switch(kind) {
            case 0: {
                final LongTelescope telescope = (LongTelescope) secondTarget;
                LongTelescopeFX.closeAt((Hero) this.owner, (Level) firstTarget, telescope);
            } return;
            case 1: {
                final Callback endCallback = (Callback) secondTarget;
                ((Firearm) this.owner).onFire((Ballistica) firstTarget);
                // The follow-up runs only after onFire returns, and a null follow-up is skipped.
                if (endCallback != null) endCallback.call();
            } return;
            default: {
                final Char delayedTarget = (Char) secondTarget;
                ((Fist) this.owner).flurryHit((Char) firstTarget, delayedTarget);
            } return;
        }
    }
}
