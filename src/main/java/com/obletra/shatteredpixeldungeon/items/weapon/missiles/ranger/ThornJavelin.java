/*
 * A javelin that roots whatever it hits. On each hit, proc first tries to extend a Roots buff on
 * the defender and then runs the inherited Javelin hit logic, whether or not rooting worked.
 * canRoot rules out null, dead, flying and immovable targets. Bosses and minibosses are held for 1
 * turn and everything else for 2, independent of item level. statsInfo reports both durations, and
 * drawing is handed to EnhancedItemVisuals and the new-items sprite sheet.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles.ranger;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Javelin;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.watabou.noosa.TextureFilm;

public class ThornJavelin extends Javelin implements CustomItemTexture {
    public ThornJavelin() {
        this.image = 53;
        this.bones = false;
    }

    /**
     * Returns false without touching the target when canRoot rejects it; otherwise it reports
     * whether a Roots buff ended up on the target.
     */
    public static boolean applyThorns(Char target) {
        if (!canRoot(target)) {
            return false;
        }
        Roots roots = Buff.prolong(target, Roots.class, rootTurns(isBossLike(target)));
        // Success needs both a non-null result from prolong and a Roots buff that the target still
        // holds.
        return roots != null && target.buff(Roots.class) != null;
    }

    public static boolean canRoot(Char target) {
        return target != null && target.isAlive() && !target.flying && !Char.hasProp(target, Char.Property.IMMOVABLE);
    }

    public static boolean isBossLike(Char target) {
        return Char.hasProp(target, Char.Property.BOSS) || Char.hasProp(target, Char.Property.MINIBOSS);
    }

    /**
     * Returned as a float because it is passed as a buff duration; statsInfo casts it back to int
     * for display.
     */
    public static float rootTurns(boolean bossLike) {
        return bossLike ? 1.0f : 2.0f;
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        applyThorns(defender);
        return super.proc(attacker, defender, damage);
    }

    @Override
    public String statsInfo() {
        // The text always shows 2 turns for normal targets and 1 for boss-like ones, with no
        // dependence on level or identification.
        return Messages.get(this, "stats_desc", Integer.valueOf((int) rootTurns(false)), Integer.valueOf((int) rootTurns(true)));
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/new_items.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return NewItemsSpriteSheet.film;
    }

    @Override
    public final float itemDrawOffsetX() {
        return EnhancedItemVisuals.drawOffsetX(this);
    }

    @Override
    public final float itemDrawOffsetY() {
        return EnhancedItemVisuals.drawOffsetY(this);
    }

    @Override
    public final float itemMissileScale() {
        return EnhancedItemVisuals.missileScale(this);
    }

    @Override
    public final float itemSpriteScale() {
        return EnhancedItemVisuals.spriteScale(this);
    }

    @Override
    public final boolean suppressSlotEmitter() {
        return EnhancedItemVisuals.suppressSlotEmitter(this);
    }
}
