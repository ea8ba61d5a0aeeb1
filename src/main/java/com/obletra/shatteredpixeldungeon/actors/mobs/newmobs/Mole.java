/*
 * A fast, weak mob that can be dazed when struck right after moving. moveSprite raises
 * recentlyMoved, act clears it at the start of each turn, and defenseProc reads it to decide on a
 * 60% chance of two turns of paralysis. On death it drops gold half the time.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.particles.EarthParticle;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.MoleSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class Mole extends Mob {

    /**
     * Stays true from a move until the mole's next act begins; it is saved in the bundle, so a
     * reload keeps that window open.
     */
    private boolean recentlyMoved = false;

    {
        mobDamageType = "SLASH_TYPE";

        setElementalResistance("BLUNT_TYPE", 0.3f);
        setElementalResistance("CHOP_TYPE", -0.3f);
        setElementalResistance("FIRE_ELEMENT", -0.5f);
        setElementalResistance("ICE_ELEMENT", -0.3f);
        setElementalResistance("ELECTRICITY_ELEMENT", 0.5f);
        setElementalResistance("CORROSION_ELEMENT", 0.0f);
        setElementalResistance("LIGHT_ELEMENT", -0.5f);

        spriteClass = MoleSprite.class;

        HT = 8;
        HP = 8;

        defenseSkill = 2;

        // A base speed of 2 makes it likely to end a turn freshly moved, which is when the daze
        // can trigger.
        baseSpeed = 2f;

        EXP = 2;
        maxLvl = 7;
    }

    @Override
    public boolean act() {
        // Clearing the flag here ends the window, so only hits that land between a move and the
        // next act can daze the mole.
        recentlyMoved = false;

        return super.act();
    }

    @Override
    public int attackSkill(Char target) {
        return 10;
    }

    @Override
    public int drRoll() {
        return super.drRoll() + Random.NormalIntRange(0, 1);
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(2, 5);
    }

    @Override
    public int defenseProc(Char enemy, int damage) {

        // Random.Int(100) yields 0 to 99, so values 0 to 59 pass, a 60% chance.
        if (recentlyMoved && Random.Int(100) < 60) {
            Buff.prolong(this, Paralysis.class, 2f);
            if (this.sprite != null) this.sprite.showStatus(0xFF0000, Messages.get(this, "dazed"));
            if (Dungeon.level != null && Dungeon.level.heroFOV[pos]) {
                CellEmitter.bottom(pos).burst(EarthParticle.FACTORY, 10);
                CellEmitter.center(pos).burst(Speck.factory(1), 4);
                Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_mole_burrow.mp3", 0.95f, Random.Float(0.95f, 1.05f));
            }
        }

        return super.defenseProc(enemy, damage);
    }

    @Override
    public void die(Object cause) {
        super.die(cause);

        // Half of all deaths drop 10 to 35 gold, both ends included, on the death cell.
        if (Random.Float() < 0.5f) {
            Dungeon.level.drop(new Gold(Random.IntRange(10, 35)), pos).sprite.drop();
        }
    }

    @Override
    public boolean moveSprite(int from, int to) {
        // The flag is raised before the parent moves the sprite, so it holds for the rest of that
        // turn.
        recentlyMoved = true;
        return super.moveSprite(from, to);
    }

    private static final String RECENTLY_MOVED = "recently_moved";

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // The move flag is restored so a hit right after loading can still daze a mole that had
        // just moved.
        recentlyMoved = bundle.getBoolean(RECENTLY_MOVED);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(RECENTLY_MOVED, recentlyMoved);
    }
}
