/*
 * Runnable holding two untyped arguments and a selector. run() casts them for one of three
 * actions: a flight queue step, a one-shot advance of the hero's turn, or a MudAnaconda dash bite
 * on a character.
 */
package app.render.tasks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivFlightFx;

import java.util.ArrayList;

public final class TwoArgRunner implements Runnable
{
    public final int kind;

    public final Object first;
    public final Object second;

    public TwoArgRunner(Object first, Object second, int kind){
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run()
    {
        switch (kind){
            case 0:{
                EivFlightFx.processQueue((EivFlightFx) first, (ArrayList) second);
                return;
            }
            case 1:{
                boolean[] done = (boolean[]) first;
                Hero hero = (Hero) second;
                // The shared done flag makes this run only once. The first run sets the flag and
                // advances the hero if it is still alive. Later runs return at once, even when the
                // hero was already dead on the first run.
                if (done[0]) return;
                done[0] = true;
                if (hero.isAlive()) {
                    hero.next();
                }
                return;
            }
            default:
                ((MudAnaconda) first).dashBite((Char) second);
        }
    }
}
