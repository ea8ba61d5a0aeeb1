/*
 * A throwing knife that poisons whatever it hits. On each hit, proc puts Poison on the defender
 * first and then runs the inherited ThrowingKnife hit logic. The poison lasts longer at higher
 * buffed levels, and it doubles when the hero strikes a mob that is surprised by it. The static
 * helpers need no instance. statsInfo reuses the same turn formula, and drawing is handed to
 * EnhancedItemVisuals and the new-items sprite sheet.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles.ranger;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingKnife;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.watabou.noosa.TextureFilm;

public class MycotoxinKnife extends ThrowingKnife implements CustomItemTexture {
    public MycotoxinKnife() {
        this.image = 52;
        this.bones = false;
    }

    /**
     * Negative levels clamp to zero, so the base is 3 turns; for example, level 2 gives 5 turns,
     * or 10 on a surprise hit.
     */
    public static int poisonTurns(int buffedLvl, boolean surprise) {
        int turns = Math.max(0, buffedLvl) + 3;
        return surprise ? turns * 2 : turns;
    }

    /**
     * Null or dead targets are skipped; otherwise Buff.affect gets or adds the Poison buff and its
     * duration is set to the computed turns.
     */
    public static void applyMycotoxin(Char target, int buffedLvl, boolean surprise) {
        if (target != null && target.isAlive()) {
            Buff.affect(target, Poison.class).set(poisonTurns(buffedLvl, surprise));
        }
    }

    /**
     * Only a Hero attacking a Mob that reports being surprised by that hero counts; every other
     * pairing gets the normal duration.
     */
    public static boolean isSurprise(Char attacker, Char defender) {
        return (attacker instanceof Hero) && (defender instanceof Mob) && ((Mob) defender).surprisedBy(attacker);
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        // Poison is applied before the inherited hit effects run, using the knife's current buffed
        // level.
        applyMycotoxin(defender, buffedLvl(), isSurprise(attacker, defender));
        return super.proc(attacker, defender, damage);
    }

    @Override
    public String statsInfo() {
        // Unidentified knives show typical stats at level 0, which is 3 and 6 turns, instead of
        // revealing the real level.
        int level = isIdentified() ? buffedLvl() : 0;
        return Messages.get(this, isIdentified() ? "stats_desc" : "typical_stats_desc", Integer.valueOf(poisonTurns(level, false)), Integer.valueOf(poisonTurns(level, true)));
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
