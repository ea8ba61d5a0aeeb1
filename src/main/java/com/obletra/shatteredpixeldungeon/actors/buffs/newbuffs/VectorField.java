package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import com.badlogic.gdx.Gdx;

/**
 * Wind field on a target. add() accumulates a signed velocity vector; on each
 * turn after it was touched the target is thrown one cell along that vector
 * and the applied motion is subtracted from it.
 *
 * A component >= 1 means a step in +x / +y, <= -1 a step in -x / -y; when both
 * components are smaller, a step is only taken if the vector length is at
 * least one, along the diagonal or the dominant axis.
 */
public class VectorField extends Buff {

    /**
     * Signed velocity in cells; after each act() both components lie in [-2, 2].
     */
    public float vx;
    public float vy;
    /**
     * Set by add() and cleared by act(), so the field lasts only while add() is called again
     * before every turn.
     */
    private boolean touched;

    {
        type = buffType.NEUTRAL;
        actPriority = -30;
    }

    public void add(float dx, float dy) {
        vx += dx;
        vy += dy;
        touched = true;
    }

    @Override
    public boolean act() {
        // A field not refreshed since the previous act() ends here, even if velocity is left.
        if (target == null || !target.isAlive() || !touched) {
            detach();
            return true;
        }
        touched = false;

        int w = Dungeon.level.width();
        int stepX = 0;
        int stepY = 0;
        // Used only when both components are below one, e.g. (0.8, 0.7) gives 1.13 and moves,
        // (0.6, 0.5) gives 0.61 and does not.
        float vlen2 = vx * vx + vy * vy;
        if (Math.abs(vx) >= 1f && Math.abs(vy) >= 1f) {
            // Two large components = direct 8-way diagonal movement.
            stepX = stepOf(vx);
            stepY = stepOf(vy);
        } else if (Math.abs(vx) >= 1f) {
            // One large horizontal component = orthogonal movement in +x/-x.
            stepX = stepOf(vx);
        } else if (Math.abs(vy) >= 1f) {
            // One large vertical component = orthogonal movement in +y/-y.
            stepY = stepOf(vy);
        } else if (vlen2 >= 1f) {
            // Both signed components are below one. Choose diagonal movement
            // when both magnitudes are reasonably large, otherwise approximate
            // the weighted direction by its dominant component.
            if (Math.abs(vx) >= 0.55f && Math.abs(vy) >= 0.55f) {
                // E.g. (0.8, 0.7) moves diagonally, while (0.9, 0.45) has length² 1.0125 but takes
                // only the x step.
                stepX = vx > 0 ? 1 : -1;
                stepY = vy > 0 ? 1 : -1;
            } else if (Math.abs(vx) > Math.abs(vy)) {
                stepX = vx > 0 ? 1 : -1;
            } else {
                stepY = vy > 0 ? 1 : -1;
            }
        }

        if (stepX != 0 || stepY != 0) {
            // Cells are indexed x + y * width, so stepY * w moves one row.
            int destPos = target.pos + stepX + stepY * w;
            Ballistica traj = new Ballistica(target.pos, destPos, 7);
            // A step counts only if the path reaches the cell unobstructed and no char stands
            // there.
            boolean accept = (traj.dist >= 1 && traj.collisionPos == destPos
                              && Actor.findChar(destPos) == null);
            if (!accept && stepX != 0 && stepY != 0) {
                // First fallback when the diagonal cell is obstructed: the dominant axis.
                int fx = Math.abs(vx) >= Math.abs(vy) ? stepX : 0;
                // On a tie the x axis is tried first.
                int fy = Math.abs(vx) >= Math.abs(vy) ? 0 : stepY;
                destPos = target.pos + fx + fy * w;
                traj = new Ballistica(target.pos, destPos, 7);
                if (traj.dist >= 1 && traj.collisionPos == destPos && Actor.findChar(destPos) == null) {
                    stepX = fx;
                    stepY = fy;
                    accept = true;
                } else {
                    // Second fallback: the other axis.
                    int mx = (fx == 0) ? stepX : 0;
                    int my = (fy == 0) ? stepY : 0;
                    destPos = target.pos + mx + my * w;
                    traj = new Ballistica(target.pos, destPos, 7);
                    if (traj.dist >= 1 && traj.collisionPos == destPos && Actor.findChar(destPos) == null) {
                        stepX = mx;
                        stepY = my;
                        accept = true;
                    } else {
                        traj = new Ballistica(target.pos, target.pos + stepX + stepY * w, 6);
                    }
                }
            }

            if (accept) {
                // Subtract the applied motion from each moved component
                // without letting it change sign.
                if (stepX != 0 && stepY != 0) {
                    // Full unit steps only when both components reached one. Otherwise each loses
                    // 1/√2 so the step removes about one unit of length, e.g. (0.8, 0.8) becomes
                    // (0.093, 0.093).
                    if (Math.abs(vx) >= 1f && Math.abs(vy) >= 1f) {
                        vx -= stepX;
                        vy -= stepY;
                    } else {
                        vx -= stepX * 0.7071f;
                        vy -= stepY * 0.7071f;
                        if (stepX > 0 && vx < 0) vx = 0;
                        if (stepX < 0 && vx > 0) vx = 0;
                        if (stepY > 0 && vy < 0) vy = 0;
                        if (stepY < 0 && vy > 0) vy = 0;
                    }
                } else if (stepX != 0) {
                    // A sub-one component, e.g. 0.9 after a dominant-axis or fallback step, would
                    // go to -0.1 and is set to 0.
                    vx -= stepX;
                    if (stepX > 0 && vx < 0) vx = 0;
                    if (stepX < 0 && vx > 0) vx = 0;
                } else if (stepY != 0) {
                    vy -= stepY;
                    if (stepY > 0 && vy < 0) vy = 0;
                    if (stepY < 0 && vy > 0) vy = 0;
                }

                // Stops the hero's queued actions or resting before being moved.
                if (target instanceof Hero) ((Hero) target).interrupt();
                WandOfBlastWave.throwChar(target, traj, 1, false, false, this);
            }
        }

        // Clamp each component to [-2, 2].
        vx = Math.max(-2f, Math.min(2f, vx));
        // Clamped even when no step was taken, so a single add() cannot bank more than two turns
        // of push per axis.
        vy = Math.max(-2f, Math.min(2f, vy));
        spend(TICK);
        return true;
    }

    /**
     * Zero for any magnitude below one.
     */
    public static int stepOf(float v) {
        return v >= 1f ? 1 : (v <= -1f ? -1 : 0);
    }

    @Override
    public String desc() {
        float len = (float) Math.sqrt(vx * vx + vy * vy);
        // The strength shown tops out at 100% once the length reaches one.
        if (len > 1f) len = 1f;
        int pct = Math.round(len * 100);
        String dir = directionName(vx, vy);
        // Without a GL context the English text is built directly instead of through Messages.
        if (Gdx.app == null) {
            return "Vector Field (" + dir + ", " + pct + "%)";
        }
        return Messages.get(this, "desc", dir, pct);
    }

    @Override
    public int icon() {
        return 46;
    }

    @Override
    public float iconFadePercent() {
        // 1 at zero length, 0 once the length reaches one.
        return 1f - Math.min(1f, (float) Math.sqrt(vx * vx + vy * vy));
    }

    @Override
    public String iconTextDisplay() {
        return "";
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 25);
        // Rotate the icon to point along the velocity; 0 deg = east.
        if (vx * vx + vy * vy > 1e-4f) {
            icon.origin.set(icon.width() / 2f, icon.height() / 2f);
            icon.angle = (float) Math.toDegrees(Math.atan2(vy, vx));
        } else {
            icon.origin.set(0, 0);
            icon.angle = 0;
        }
    }

    @Override
    public String name() {
        if (Gdx.app == null) return "Vector Field";
        return Messages.get(this, "name");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("vx", vx);
        bundle.put("vy", vy);
        // Kept so a restored field still acts on the next turn instead of detaching.
        bundle.put("touched", touched);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        vx = bundle.getFloat("vx");
        vy = bundle.getFloat("vy");
        touched = bundle.getBoolean("touched");
    }

    public static String directionName(float vx, float vy) {
        int c = directionSector(vx, vy);
        if (Gdx.app == null) {
            switch (c) {
                case 0: return "East (→)";
                case 1: return "Southeast (↘)";
                case 2: return "South (↓)";
                case 3: return "Southwest (↙)";
                case 4: return "West (←)";
                case 5: return "Northwest (↖)";
                case 6: return "North (↑)";
                case 7: return "Northeast (↗)";
                default: return "None";
            }
        }
        // Sector -1 (near-zero vector) maps to dir_none.
        return c >= 0 && c <= 7
                ? Messages.get(VectorField.class, "dir_" + c)
                : Messages.get(VectorField.class, "dir_none");
    }

    /** Directional sector 0..7 = east, southeast, south, southwest, west,
     *  northwest, north, northeast. -1 for near-zero vector length. */
    public static int directionSector(float vx, float vy) {
        float len2 = vx * vx + vy * vy;
        // Length below 0.01 has no direction.
        if (len2 < 0.0001f) return -1;
        float angle = (float) Math.toDegrees(Math.atan2(vy, vx));
        if (angle < 0) angle += 360;
        // 8 sectors of 45 deg each, offset by 22.5 so East is [-22.5, 22.5).
        int sector = Math.round(angle / 45f) % 8;
        return sector;
    }
}
