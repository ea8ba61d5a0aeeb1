package callbacks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DialBallista;
import com.watabou.utils.Callback;

/**
 * What a ballista shot does when it lands: kind 0 (the first bolt) hits the enemy if it still
 * lives; kind 1 (the second) hits it and then lets the ballista act again.
 */
public final class BallistaShotCallback implements Callback {

    public final DialBallista mob;
    public final Char enemy;
    public final int kind;

    public BallistaShotCallback(DialBallista mob, Char enemy, int kind) {
        this.mob = mob;
        this.enemy = enemy;
        this.kind = kind;
    }

    @Override
    public void call() {
        if (kind == 0) {
            DialBallista.attackIfAlive(mob, enemy);
        } else {
            DialBallista.attackThenNext(mob, enemy);
        }
    }
}
