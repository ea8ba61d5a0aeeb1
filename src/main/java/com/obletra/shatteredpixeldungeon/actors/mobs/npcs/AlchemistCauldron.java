/*
 * An allied, immobile cauldron that stands on the level while the jungle alchemist quest runs.
 * Each turn it refreshes its sight, gives the hero the BrewGuard buff if it is missing while the
 * quest is active, and advances the quest through JungleAlchemist.Quest.tick. Only enemy
 * characters can damage it. Its death releases toxic gas and fails the quest, while finish removes
 * it without either. Other code locates it through find, which scans the current level's mobs.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.AlchemistCauldronSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class AlchemistCauldron extends Mob {

    {
        spriteClass = AlchemistCauldronSprite.class;

        HT = 50;
        HP = 50;

        defenseSkill = 0;
        EXP = 0;
        maxLvl = -2;
        lootChance = 0;

        alignment = Alignment.ALLY;

        state = PASSIVE;

        properties.add(Property.IMMOVABLE);
        properties.add(Property.INORGANIC);
        properties.add(Property.STATIC);
    }

    /**
     * Returns the first cauldron in the level's mob list, or null when no level is loaded or none
     * is present.
     */
    public static AlchemistCauldron find() {
        if (Dungeon.level == null) return null;
        for (Mob m : Dungeon.level.mobs) {
            if (m instanceof AlchemistCauldron) return (AlchemistCauldron) m;
        }
        return null;
    }

    @Override
    public boolean act() {
        // The sight array is reallocated when it is missing or the level size has changed, so
        // updateFieldOfView never writes into an array of the wrong length.
        if (fieldOfView == null || fieldOfView.length != Dungeon.level.length()) {
            fieldOfView = new boolean[Dungeon.level.length()];
        }
        Dungeon.level.updateFieldOfView(this, fieldOfView);

        // BrewGuard is re-applied on any turn it is absent, so it returns if it expired or was
        // removed while the quest is still active.
        if (JungleAlchemist.Quest.active()
                && Dungeon.hero != null
                && Dungeon.hero.isAlive()
                && Dungeon.hero.buff(JungleAlchemist.BrewGuard.class) == null) {
            Buff.affect(Dungeon.hero, JungleAlchemist.BrewGuard.class);
        }

        JungleAlchemist.Quest.tick(this);
        BuffIndicator.refreshHero();
        spend(TICK);
        return true;
    }

    @Override
    public boolean add(Buff buff) {
        // Rejecting every buff keeps both harmful and helpful effects off the cauldron.
        return false;
    }

    @Override
    public void damage(int dmg, Object src) {
        // only enemy characters can hurt the cauldron
        if (!(src instanceof Char) || ((Char) src).alignment != Alignment.ENEMY) {
            return;
        }
        super.damage(dmg, src);
        BuffIndicator.refreshHero();

        if (isAlive()) {
            if (sprite instanceof AlchemistCauldronSprite) {
                ((AlchemistCauldronSprite) sprite).updateState();
            }
            // The HP warning is logged only when the hero cannot see the cauldron, so unseen
            // attacks are still reported.
            if (Dungeon.level != null && !Dungeon.level.heroFOV[pos]) {
                GLog.w(Messages.get(this, "under_attack", HP, HT));
            }
        }
    }

    @Override
    public int defenseSkill(Char enemy) {
        return 0;
    }

    @Override
    public String description() {
        return Messages.get(this, "desc", JungleAlchemist.Quest.turnsLeft(), HP, HT);
    }

    @Override
    public void die(Object cause) {
        // The position is captured before super.die runs, so the gas is seeded at the cell where
        // the cauldron stood.
        int deathPos = pos;
        super.die(cause);

        GameScene.add(Blob.seed(deathPos, 300, ToxicGas.class));
        JungleAlchemist.Quest.fail();
    }

    public void finish() {
        if (Dungeon.level.heroFOV[pos]) {
            CellEmitter.get(pos).burst(Speck.factory(13), 8);
        }

        // Calling destroy instead of die skips the toxic gas and Quest.fail that die triggers.
        destroy();
        if (sprite != null) sprite.killAndErase();
    }

    @Override
    public boolean getCloser(int target) {
        // Both movement methods always refuse, so the cauldron never moves toward or away from a
        // target.
        return false;
    }

    @Override
    public boolean getFurther(int target) {
        return false;
    }

    @Override
    public boolean interact(Char c) {
        // Only the hero gets the status message; any other character falls through to the default
        // interaction.
        if (c == Dungeon.hero) {
            GLog.i(Messages.get(this, "status", JungleAlchemist.Quest.turnsLeft(), HP, HT));
            return true;
        }
        return super.interact(c);
    }
}
