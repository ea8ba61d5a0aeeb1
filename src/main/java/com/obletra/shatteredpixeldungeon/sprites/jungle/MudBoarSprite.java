/*
 * Sprite for boar mobs that picks its idle loop by mud level, plays a charge windup, a one-shot
 * charge and a dash hop, and shows a stunned loop while the boar is paralysed and alive. When a
 * boar is linked mid-windup, link sets restoreWindup. Later, update replays the windup pose and
 * the boar's charge warning, but only once the sprite has a parent and the level has a hero field
 * of view. The TuskKing variant is drawn larger.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudBoar;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TuskKing;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.Callback;

public class MudBoarSprite extends JungleSprite {

    private Animation baseIdle;
    private final Animation[] mudIdle = new Animation[3];
    private Animation windup;
    private Animation charge;
    private Animation chargeRun;
    private Animation stunned;
    private boolean restoreWindup = false;

    public MudBoarSprite() {
        super();

        sheet("boar.png", 52, 30);
        displayScale(0.75f);

        // row0 idle · row1 walk · row2 charge windup · row3 charge and charge run
        // row4 attack · row5 stunned · row6 mud idle stages · row7 death.
        baseIdle = frames(4, true, 0, 0, 1, 2, 1);
        idle = baseIdle;
        run = row(13, true, 1, 4);
        windup = row(4, true, 2, 2);
        // One-shot, so the sprite returns to idle when the charge finishes.
        charge = oneShot(row(10, false, 3, 2));
        chargeRun = row(14, true, 3, 2);
        attack = row(8, false, 4, 3);
        stunned = row(3, true, 5, 2);
        die = row(4, false, 7, 3);

        // row6: idle per mud stage, three frames each.
        for (int stage = 0; stage < 3; stage++) {
            // Stage s uses frames 3s, 3s+1, 3s+2, 3s+1 of row 6; stage 1, for example, plays 3, 4,
            // 5, 4.
            mudIdle[stage] = frames(4, true, 6, stage * 3, stage * 3 + 1, stage * 3 + 2, stage * 3 + 1);
        }

        play(idle);
    }

    /** Mud level: 0 = clean skin, 1/2 = mud coat. */
    public void setMud(int mud) {
        // Mud is capped at 2 (mud 5 shows mudIdle[2]), and 0 or less shows the clean idle.
        int layer = Math.min(2, mud);
        Animation next = layer <= 0 ? baseIdle : mudIdle[layer];
        // The new loop is replayed only if the boar is idling now, so an attack or charge in
        // progress is not cut off; otherwise it applies at the next idle().
        boolean wasIdle = curAnim == idle;
        idle = next;
        if (wasIdle) play(idle);
    }

    public void windup(int heroPos) {
        if (ch != null) turnTo(ch.pos, heroPos);
        play(windup, true);
    }

    public void charge() {
        play(charge, true);
    }

    public void dash(int from, int to, Callback onDone) {
        // The dash lasts 0.07 s per unit of distance, with distance floored at 1. On landing, the
        // one-shot charge plays before onDone runs.
        float dist = Math.max(1, Dungeon.level.trueDistance(from, to));
        play(chargeRun, true);
        jump(from, to, 0, dist * 0.07f, new Callback() {
            @Override
            public void call() {
                play(charge, true);
                if (onDone != null) onDone.call();
            }
        });
    }

    @Override
    public void idle() {
        // A paralysed but living boar shows the stunned loop instead of idling.
        if (ch != null && ch.paralysed > 0 && ch.isAlive()) {
            play(stunned);
            return;
        }
        super.idle();
    }

    @Override
    public void add(CharSprite.State state) {
        super.add(state);
        if (state == CharSprite.State.PARALYSED && ch != null && ch.isAlive()) {
            // Clearing paused lets the stunned loop animate even if the paralysed state paused the
            // clip.
            paused = false;
            play(stunned, true);
        }
    }

    @Override
    public void remove(CharSprite.State state) {
        super.remove(state);
        // Idle is restored only if nothing else has replaced the stunned loop.
        if (state == CharSprite.State.PARALYSED && curAnim == stunned) {
            play(idle, true);
        }
    }

    @Override
    public void link(Char ch) {
        super.link(ch);
        if (ch instanceof MudBoar) {
            // The windup cannot be shown yet, so it is only recorded here for update.
            restoreWindup = ((MudBoar) ch).windingUp();
        }
    }

    @Override
    public void update() {
        super.update();
        if (restoreWindup && ch instanceof MudBoar && parent != null
                && Dungeon.level != null && Dungeon.level.heroFOV != null) {
            // The flag is cleared before replaying, so the restore runs at most once.
            restoreWindup = false;
            MudBoar boar = (MudBoar) ch;
            if (boar.windingUp() && boar.isAlive()) {
                int heroPos = boar.chargeFacingCell();
                // chargeFacingCell returns -1 when there is no cell to face; in that case the
                // windup plays without turning.
                if (heroPos != -1) windup(heroPos);
                else play(windup, true);
                boar.showChargeWarning();
            }
        }
    }

    @Override
    public void linkVisuals(Char ch) {
        super.linkVisuals(ch);
        if (ch instanceof TuskKing) {
            // This is 1.15 times the 0.75 scale set in the constructor.
            scale.set(0.86249995f);
        }
        if (ch instanceof MudBoar) setMud(((MudBoar) ch).mud);
    }
}
