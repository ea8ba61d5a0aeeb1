/*
 * Sprite for croc mobs that swaps its idle loop between surfaced, submerged and warning poses and
 * plays bite, double-roll and multi-cell hop sequences, each reporting back through callbacks. The
 * waitingNext flag is true only while one of these sequences is pending. If the sprite is killed
 * mid-sequence, kill drops the pending callback and calls ch.next() in its place; destroy only
 * drops it. linkVisuals swaps in the albino texture when needed and restores the idle pose from
 * the mob's warned or submerged state.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.AlbinoCroc;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.JungleCroc;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.Callback;

public class JungleCrocSprite extends JungleSprite {

    private Animation surfaceIdle;
    private Animation submergedIdle;
    private Animation warnIdle;
    private Animation snap;
    private Animation roll;
    private boolean waitingNext = false;

    public JungleCrocSprite() {
        super();

        sheet("croc.png", 58, 26);
        displayScale(0.75f);

        surfaceIdle = row(5, true, 0, 4);
        // Both loops come from row 3: submerged alternates frames 0 and 1 at 2 fps, and the
        // warning pose holds frame 2.
        submergedIdle = frames(2, true, 3, 0, 1);
        warnIdle = frames(1, true, 3, 2);
        idle = surfaceIdle;
        run = row(12, true, 1, 8);
        attack = row(12, false, 2, 4);
        // Same frames as attack, but as a separate Animation registered with oneShot, so
        // JungleSprite.onComplete idles after it.
        snap = oneShot(row(12, false, 2, 4));
        // Not one-shot: after each roll, deathRoll's animCallback decides what plays next.
        roll = row(14, false, 2, 4);
        die = row(4, false, 4, 3);

        play(idle);
    }

    public void setSubmerged(boolean submerged){
        // Forcing the replay restarts the loop even when it is already the current animation.
        idle = submerged ? submergedIdle : surfaceIdle;
        play(idle, true);
    }

    public void warn(){
        idle = warnIdle;
        play(idle, true);
    }

    public synchronized void snap(int targetCell, Callback onBite) {
        // Any bite leaves the croc surfaced, so its next idle is the surface loop.
        idle = surfaceIdle;
        if (ch != null) turnTo(ch.pos, targetCell);
        waitingNext = true;
        animCallback = new Callback() {
            @Override
            public void call() {
                // The flag is cleared before onBite runs, so a kill triggered inside onBite does
                // not call ch.next() a second time.
                waitingNext = false;
                idle();
                if (onBite != null) onBite.call();
            }
        };
        play(snap, true);
    }

    /** Plays the roll twice: onFirstHit after the first, onSecondHit after the second. */
    public synchronized void deathRoll(Char target, Callback onFirstHit, Callback onSecondHit) {
        // The same roll animation is replayed by swapping animCallback between the two passes.
        idle = surfaceIdle;
        if (ch != null && target != null) turnTo(ch.pos, target.pos);
        waitingNext = true;
        animCallback = new Callback() {
            @Override
            public void call() {
                // The first hit runs before the liveness check, so it may kill either side. In
                // that case the second roll is skipped, but onSecondHit still fires, and the croc
                // returns to idle only if it is alive.
                if (onFirstHit != null) onFirstHit.call();
                if (ch == null || !ch.isAlive() || target == null || !target.isAlive()) {
                    waitingNext = false;
                    if (ch != null && ch.isAlive()) idle();
                    if (onSecondHit != null) onSecondHit.call();
                    return;
                }
                // This locks the outer sprite, because this inside the anonymous Callback is a
                // different object.
                synchronized (JungleCrocSprite.this) {
                    turnTo(ch.pos, target.pos);
                    if (visible) PixelScene.shake(1, 0.22f);
                    animCallback = new Callback() {
                        @Override
                        public void call() {
                            waitingNext = false;
                            idle();
                            if (onSecondHit != null) onSecondHit.call();
                        }
                    };
                    play(roll, true);
                }
            }
        };
        play(roll, true);
    }

    /** Hop along the first count cells of path. */
    public void slide(int[] path, int count, Callback onArrive) {
        idle = surfaceIdle;
        waitingNext = true;
        slideFrom(path, 0, count, onArrive);
    }

    /**
     * Hops one step per call, recursing from each jump's callback. Example with count 3:
     * path[0]→path[1], then path[1]→path[2], then next is 3, which is ≥ 3, so onArrive runs. A
     * count of 1 or less arrives at once without moving.
     */
    private void slideFrom(int[] path, int idx, int count, Callback onArrive) {
        int next = idx + 1;
        if (next >= count) {
            waitingNext = false;
            if (onArrive != null) onArrive.call();
            return;
        }
        play(run);
        // Each hop lasts 0.08 s per unit of distance, with distance floored at 1; a distance of 2
        // takes 0.16 s.
        float dist = Math.max(1, Dungeon.level.trueDistance(path[idx], path[next]));
        jump(path[idx], path[next], 0, dist * 0.08f, new Callback() {
            @Override
            public void call() {
                slideFrom(path, idx + 1, count, onArrive);
            }
        });
    }

    @Override
    public void kill() {
        // Dropping animCallback means the pending sequence's callbacks never run. If one was
        // pending, ch.next() is called in their place.
        boolean wasWaiting = waitingNext;
        waitingNext = false;
        animCallback = null;
        super.kill();
        if (wasWaiting && ch != null) ch.next();
    }

    @Override
    public void destroy() {
        waitingNext = false;
        animCallback = null;
        super.destroy();
    }

    @Override
    public void linkVisuals(Char ch) {
        super.linkVisuals(ch);
        if (ch instanceof AlbinoCroc) {
            // Replaying idle after the texture swap lets the new texture show at once.
            texture("fpd/png/jungle_mobs/croc_albino.png");
            play(idle, true);
        }
        if (ch instanceof JungleCroc) {
            // The warned pose takes priority over the submerged state.
            if (((JungleCroc) ch).isWarned()) warn();
            else setSubmerged(((JungleCroc) ch).submerged);
        }
    }
}
