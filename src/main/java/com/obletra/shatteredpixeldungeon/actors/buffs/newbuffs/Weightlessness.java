/*
 * Makes a character weightless for a limited time. The character flies, roots are removed, and it
 * gets an altitude that the static helpers fold into reach checks as a third dimension.
 * applyAreaWave spreads the buff through open cells around a point. detach restores flying only if
 * something else still holds the character up, so innate fliers and other flight buffs survive the
 * buff ending.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionVfx;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.BArray;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;

import com.badlogic.gdx.Gdx;

public class Weightlessness extends FlavourBuff {

    private float intensity = 1f;
    private boolean wasInnateFlying = false;

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    /**
     * Applies a flat 0.45 multiplier whenever the buff is present, whatever its intensity.
     * evasionFactor does the same for evasion.
     */
    public static float accuracyFactor(Char target) {
        return target != null && target.buff(Weightlessness.class) != null ? 0.45f : 1f;
    }

    public static float evasionFactor(Char target) {
        return target != null && target.buff(Weightlessness.class) != null ? 0.45f : 1f;
    }

    /**
     * Immovable characters stay grounded. Any weightless character is at least at altitude 1, even
     * when its intensity is below that.
     */
    public static float altitude(Char c) {
        if (c == null || c.properties().contains(Char.Property.IMMOVABLE)) return 0;
        Weightlessness w = c.buff(Weightlessness.class);
        return w == null ? 0 : Math.max(1f, w.intensity);
    }

    /**
     * Straight-line distance, with the level distance as one leg and the altitude gap as the
     * other. Adjacent targets, one of them floating at altitude 1, are about 1.414 apart.
     */
    public static double distance3D(Char attacker, Char defender) {
        if (attacker == null || defender == null || Dungeon.level == null) return Double.MAX_VALUE;
        int horizontal = Dungeon.level.distance(attacker.pos, defender.pos);
        double altitudeDiff = Math.abs(altitude(attacker) - altitude(defender));
        return altitudeDiff == 0 ? horizontal : Math.hypot(horizontal, altitudeDiff);
    }

    public static double altitudeDiff(Char a, Char b) {
        return Math.abs(altitude(a) - altitude(b));
    }

    /** Whether the defender is within range, counting the altitude difference. */
    public static boolean canReach(Char attacker, Char defender, int range) {
        if (attacker == null || defender == null || Dungeon.level == null) {
            return false;
        }
        if (altitudeDiff(attacker, defender) == 0) {
            return Dungeon.level.distance(attacker.pos, defender.pos) <= range;
        }
        // Without the altitude gap, reach is a plain tile-distance check. With a gap, a range-1
        // melee attack misses a floating neighbour. The small tolerance keeps exact results such
        // as hypot(3, 4) = 5 within range 5.
        return distance3D(attacker, defender) <= range + 0.0001d;
    }

    public static void applyAreaWave(int center, int range, float duration, float intensity) {
        Level level = Dungeon.level;
        if (level == null || center < 0 || center >= level.length()) return;
        // The distance map walks only non-solid cells up to range, so walls block the wave. The
        // loop below then buffs every living, non-immune character on a reached cell.
        PathFinder.buildDistanceMap(center, BArray.not(Dungeon.level.solid, null), range);
        for (int i = 0; i < PathFinder.distance.length; i++) {
            if (PathFinder.distance[i] < Integer.MAX_VALUE) {
                Char ch = Actor.findChar(i);
                if (ch != null && ch.isAlive() && !ch.isImmune(Weightlessness.class)) {
                    Weightlessness w = Buff.prolong(ch, Weightlessness.class, duration);
                    if (w != null) w.set(intensity);
                }
            }
        }
    }

    public void set(float intensity) {
        // Intensity only ever rises, and any requested value below 0.5 is raised to 0.5.
        this.intensity = Math.max(this.intensity, Math.max(0.5f, intensity));
    }

    @Override
    public boolean attachTo(Char target) {
        if (super.attachTo(target)) {
            // Flight that needs no Levitation or FlightBuff to explain it counts as innate, and is
            // kept when this buff ends.
            wasInnateFlying = target.flying
                    && target.buff(Levitation.class) == null
                    && target.buff(FlightBuff.class) == null;
            if (!target.properties().contains(Char.Property.IMMOVABLE)) {
                target.flying = true;
            }
            // Weightless characters cannot stay rooted.
            Buff.detach(target, Roots.class);
            return true;
        }
        return false;
    }

    @Override
    public void detach() {
        // The target is kept in a local so the flight restore below still has the character after
        // the base detach runs.
        Char target = this.target;
        super.detach();
        if (target == null) return;

        boolean flying = wasInnateFlying;
        if (!flying) {
            // Any other Levitation, FlightBuff or Weightlessness still on the character keeps it
            // in the air.
            for (Buff buff : target.buffs()) {
                if (buff != this && (buff instanceof Levitation
                        || buff instanceof FlightBuff
                        || buff instanceof Weightlessness)) {
                    flying = true;
                    break;
                }
            }
        }
        target.flying = flying;
        // Only in a live game scene, and only for a living character that actually lands, is the
        // level's occupyCell run for its cell.
        if (!flying && Game.instance != null && Game.scene() instanceof GameScene
                && Dungeon.level != null && target.isAlive()) {
            Dungeon.level.occupyCell(target);
        }
    }

    @Override
    public int icon() {
        return 1;
    }

    @Override
    public float iconFadePercent() {
        // Fades over the last 10 turns of the remaining duration.
        return Math.max(0, (10 - visualcooldown()) / 10f);
    }

    @Override
    public void fx(boolean on) {
        // Skipped without a running app or a sprite, so no visuals are touched.
        if (Gdx.app == null || target == null || target.sprite == null) return;
        if (on) {
            EnhancedPotionVfx.attachWeightlessness(target);
        } else {
            EnhancedPotionVfx.detachWeightlessness(target);
        }
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 28);
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", Messages.decimalFormat("#.##", intensity), dispTurns());
    }

    private static final String INTENSITY = "intensity";
    private static final String WAS_INNATE_FLYING = "was_innate_flying";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(INTENSITY, intensity);
        bundle.put(WAS_INNATE_FLYING, wasInnateFlying);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Older saves without an intensity keep the default, and restored values get the same 0.5
        // floor as set().
        if (bundle.contains(INTENSITY)) intensity = Math.max(0.5f, bundle.getFloat(INTENSITY));
        wasInnateFlying = bundle.getBoolean(WAS_INNATE_FLYING);
    }
}
