/*
 * Tracks a negative soaked state from one to three layers, each layer lasting a 20-tick timer.
 * Standing in non-flying water refills the timer, and when the timer runs out elsewhere one layer
 * is lost. Adding Wet, or a layer, first removes any Dry buff. It then spends layers to shorten or
 * end an active Burning, which releases steam on the target's cell. Each layer also lowers
 * accuracy by 5%.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class Wet extends Buff {

    /**
     * Capped at 3 by `addLayer` and clamped to 1..3 on restore; it can reach 0 only through
     * burning, which then detaches the buff.
     */
    public int layers = 1;
    /**
     * Ticks until the current outermost layer dries off.
     */
    public float left = 20f;

    {
        type = buffType.NEGATIVE;
        announced = false;
    }

    @Override
    public boolean attachTo( Char target ) {

        Dry dry = target.buff(Dry.class);
        if (dry != null) dry.detach();

        boolean attached = super.attachTo(target);

        // The burning check is skipped while buffs are being restored from a save, so loading
        // never evaporates water or spawns steam.
        if (attached && !Char.RESTORING_BUFFS) {
            Burning burning = target.buff(Burning.class);
            if (burning != null) {
                absorbBurning(burning);
            }
        }

        return attached;
    }

    @Override
    public boolean act() {

        if (target == null || !target.isAlive()) {
            detach();
            return true;
        }

        Level level = Dungeon.level;
        // Water keeps the timer at full without drying any layer, unless the target is flying.
        if (level != null && level.water[target.pos] && !target.flying) {
            left = 20f;
            spend(TICK);
            return true;
        }

        spend(TICK);

        left -= TICK;

        // A spent timer removes one layer and restarts at 20 for the next, so three layers last 60
        // ticks away from water.
        if (left <= 0f) {
            layers--;
            if (layers <= 0) {
                detach();
            } else {
                left = 20f;
            }
        }

        return true;
    }

    public float accuracyFactor() {
        // Three layers give 1 - 0.15 = 0.85.
        return 1f - layers * 0.05f;
    }

    public void addLayer() {
        if (target != null) {
            Dry dry = target.buff(Dry.class);
            if (dry != null) dry.detach();
        }

        // At the cap the timer is still refreshed even though no layer is added.
        if (layers < 3) layers++;
        left = 20f;

        if (target != null) {
            Burning burning = target.buff(Burning.class);
            if (burning != null) {
                absorbBurning(burning);
            }
        }
    }

    public boolean absorbBurning(Burning burning) {

        if (burning == null || layers <= 0) return false;

        float dryLeft = burning.getLeft();
        // Each layer cancels one unit of burn time, rounded up, and at least one layer is always
        // used.
        int neededLayers = Math.max(1, (int) Math.ceil(dryLeft));
        // For example, a burn with 2.5 left against 3 layers needs ceil(2.5)=3, uses all 3, and
        // leaves -0.5, so the burn ends.
        int removedLayers = Math.min(layers, neededLayers);
        if (removedLayers <= 0) return false;

        layers -= removedLayers;

        float remaining = dryLeft - removedLayers;
        if (remaining <= 0f) {
            burning.detach();
        } else {
            burning.setLeft(remaining);
        }

        // That example seeds 105 volume of Steam and 18 particles; with only 1 layer the burn
        // keeps 1.5.
        int steamVolume = removedLayers * 35;
        if (target != null && Dungeon.level != null) {
            GameScene.add(Blob.seed(target.pos, steamVolume, Steam.class));
            CellEmitter.bottom(target.pos).burst(Speck.factory(Speck.STEAM), removedLayers * 6);
        }

        if (target instanceof Hero) {
            GLog.w(Messages.get(Wet.class, "evaporate", removedLayers));
        }

        // Running out of layers here ends the Wet buff at once instead of waiting for the timer.
        if (layers <= 0) {
            detach();
        }

        return true;
    }

    @Override
    public int icon() {
        return 15;
    }

    @Override
    public String iconTextDisplay() {
        return String.valueOf(layers);
    }

    @Override
    public String desc() {
        // The arguments are the current layers, the cap of 3, and the accuracy penalty in percent.
        return Messages.get(Wet.class, "desc", layers, 3, layers * 5);
    }

    @Override
    public String name() {
        return Messages.get(Wet.class, "name");
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 22);
    }

    private static final String LAYERS = "wet_layers";
    private static final String LEFT = "wet_left";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(LAYERS, layers);
        bundle.put(LEFT, left);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        layers = bundle.getInt(LAYERS);
        left = bundle.getFloat(LEFT);
        // Restored layers are forced into 1..3, so a bad or zero saved value still leaves a valid
        // single layer.
        if (layers <= 0) layers = 1;
        if (layers > 3) layers = 3;
    }
}
