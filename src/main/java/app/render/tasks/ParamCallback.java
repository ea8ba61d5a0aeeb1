/*
 * Callback carrying two untyped objects, an int and a selector. call() casts them per case and
 * either forwards to a talent effect, a hairpin effect or an ice shard volley, or counts
 * completions of a multi-shot firearm action. Neither constructor checks types, so a wrong
 * combination fails with ClassCastException only when call() runs.
 */
package app.render.tasks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivTalentBurstFx;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.StarHairpinsFX;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionVfx;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.ConeAOE;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.Callback;

public final class ParamCallback implements Callback
{
    public final int kind;

    public final Object target;
    public final Object extra;

    public final int amount;

    public ParamCallback(Object target, int amount, Object extra, int kind){
        this.kind = kind;
        this.target = target;
        this.amount = amount;
        this.extra = extra;
    }

    public void call()
    {
        switch (kind)
        {
            case 0:
            {
                EivTalentBurstFx.runDustDodge((Hero) target, (Char) extra, amount);
                return;
            }
            case 1:
            {
                StarHairpinsFX.showForSprite((CharSprite) target, (Callback) extra, amount);
                return;
            }
            case 2:
            {
                EnhancedPotionVfx.playIceShardVolley(amount, (ConeAOE) extra, (Callback) target);
                return;
            }
            default:
            {
                int[] completed = (int[]) target;
                boolean[] finished = (boolean[]) extra;
                // Every call increments the shared counter, and the finished flag makes sure the
                // turn ends only once even if more calls arrive. For example, with amount 3, calls
                // 1 and 2 do nothing, call 3 ends the turn and call 4 does nothing. With an amount
                // of 1 or less, the first call ends the turn.
                if (++completed[0] >= amount && !finished[0])
                {
                    finished[0] = true;
                    Firearm.busyFiring = false;
                    Hero user = Item.curUser;
                    // The setting flag is true only for the duration of spendAndNext. Unlike the
                    // single-shot path, this turn costs a fixed 1 time unit.
                    user.settingLastActionWasFirearm = true;
                    user.lastActionWasFirearm = true;
                    user.spendAndNext(1f);
                    Item.curUser.settingLastActionWasFirearm = false;
                }
            }
        }
    }

    /**
     * This constructor has the same fields with extra and amount swapped in the signature. Both
     * constructors build identical objects from the same values.
     */
    public ParamCallback(Object target, Object extra, int amount, int kind){
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.amount = amount;
    }
}
