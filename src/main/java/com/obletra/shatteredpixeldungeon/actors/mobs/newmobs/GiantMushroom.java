/*
 * A miniboss that pours out toxic and corrosive gas on a timer, when hit at low health and on
 * death, while being immune to both gases itself. act counts gasCooldown down and calls emitGases
 * every third act. The half-health threshold in emitGases and damage switches the release from
 * toxic gas alone to toxic plus corrosive gas. Death leaves the largest clouds and then processes
 * the ranger quest.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.GiantMushroomSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class GiantMushroom extends Mob implements Elements {

    /**
     * Counts the acts until the next timed release; it starts at 0, so the first act already
     * emits.
     */
    private int gasCooldown = 0;

    {
        spriteClass = GiantMushroomSprite.class;

        HT = 25;
        HP = 25;
        defenseSkill = 6;
        EXP = 6;
        maxLvl = 10;

        mobDamageType = "BLUNT_TYPE";

        setElementalResistance("FIRE_ELEMENT", -0.8f);
        setElementalResistance("ICE_ELEMENT", 0.4f);
        setElementalResistance("ELECTRICITY_ELEMENT", -0.3f);
        setElementalResistance("LIGHT_ELEMENT", 0.3f);
        setElementalResistance("BLUNT_TYPE", 0.4f);
        setElementalResistance("CHOP_TYPE", -0.5f);
        setElementalResistance("CORROSION_ELEMENT", 1.0f);

        properties.add(Char.Property.MINIBOSS);

        // Immunity to both gases it emits keeps its own clouds from hurting it.
        immunities.add(ToxicGas.class);
        immunities.add(CorrosiveGas.class);
    }

    @Override
    public boolean act() {
        // The value is decremented first and then reset to 3, so acts 1, 4, 7 and so on emit as it
        // runs 3, 2, 1, 0.
        if (--gasCooldown <= 0) {
            gasCooldown = 3;
            emitGases();
        }
        return super.act();
    }

    private void emitGases() {
        if (Dungeon.level == null) return;
        // HT / 2 is integer division, so with HT 25 the stronger mix starts at HP 12 or below.
        if (HP <= HT / 2) {
            GameScene.add(Blob.seed(pos, 30, ToxicGas.class));
            GameScene.add(Blob.seed(pos, 25, CorrosiveGas.class).setStrength(2));
            if (Dungeon.level.heroFOV[pos]) {
                CellEmitter.center(pos).burst(Speck.factory(107), 8);
                CellEmitter.center(pos).burst(Speck.factory(108), 6);
                Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_SPORE_CLOUDS), 1f, Random.Float(0.92f, 1.0f));
            }
        } else {
            GameScene.add(Blob.seed(pos, 20, ToxicGas.class));
            if (Dungeon.level.heroFOV[pos]) {
                CellEmitter.center(pos).burst(Speck.factory(107), 6);
                Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_SPORE_CLOUDS), 0.92f, Random.Float(0.95f, 1.04f));
            }
        }
    }

    @Override
    public int attackSkill(Char target) {
        return 12;
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(2, 6);
    }

    @Override
    public int drRoll() {
        return super.drRoll() + Random.NormalIntRange(1, 4);
    }

    @Override
    public void damage(int dmg, Object src) {
        super.damage(dmg, src);
        // Every damaging hit at or below half health adds a smaller toxic and corrosive cloud on
        // top of the timed releases. A zero-damage hit adds nothing, and neither does a killing
        // blow, because isAlive is false by then.
        if (isAlive() && HP <= HT / 2 && dmg > 0 && Dungeon.level != null) {
            GameScene.add(Blob.seed(pos, 15, ToxicGas.class));
            GameScene.add(Blob.seed(pos, 12, CorrosiveGas.class).setStrength(1));
        }
    }

    @Override
    public void die(Object cause) {
        super.die(cause);
        if (Dungeon.level != null) {
            // The death cell becomes the centre of the largest clouds of the fight.
            GameScene.add(Blob.seed(pos, 60, ToxicGas.class));
            GameScene.add(Blob.seed(pos, 40, CorrosiveGas.class).setStrength(2));
        }
        ForestRanger.Quest.process();
    }

    @Override
    public String getElement() {
        return "CORROSION_ELEMENT";
    }

    private static final String GAS_COOLDOWN = "gas_cooldown";

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // gasCooldown is restored so the release timing survives a reload.
        gasCooldown = bundle.getInt(GAS_COOLDOWN);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(GAS_COOLDOWN, gasCooldown);
    }
}
