/*
 * A positive shield buff that breaks on the first hit it absorbs. absorbDamage soaks up to its
 * full shielding, removes all of it and detaches, playing a brace-and-shatter visual when graphics
 * exist. fx and ensureFx keep a single dust-shield visual on the target, and the icon text shows
 * the current shielding.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.ShieldBuff;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivDustShieldFx;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

import com.badlogic.gdx.Gdx;

public class DustShield extends ShieldBuff {
    private transient EivDustShieldFx activeFx;

    {
        type = buffType.POSITIVE;
    }

    @Override
    public int icon() {
        return 20;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 61);
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", shielding());
    }

    @Override
    public void fx(boolean on) {
        if (Gdx.gl == null) return;
        if (on) {
            ensureFx();
        } else if (activeFx != null) {
            activeFx.dismissQuietly();
            activeFx = null;
        }
    }

    /**
     * The visual is recreated only when it is missing or no longer alive, so it is never attached
     * twice.
     */
    private void ensureFx() {
        if (Gdx.gl == null || target == null) return;
        if (activeFx == null || !activeFx.isVisualAlive()) {
            activeFx = EivDustShieldFx.attachTo(target);
        }
    }

    @Override
    public String iconTextDisplay() {
        return Integer.toString(shielding());
    }

    /**
     * With shielding 10, dmg 4 returns 0 and dmg 15 returns 5. In both cases decShield(shieldNow)
     * removes the whole 10 and the buff detaches, so leftover shield never carries over to a later
     * hit.
     */
    @Override
    public int absorbDamage(int dmg) {
        if (dmg <= 0) return dmg;

        int shieldNow = shielding();
        // An empty shield removes itself and lets the full damage through.
        if (shieldNow <= 0) {
            detach();
            return dmg;
        }

        int absorbed = Math.min(shieldNow, dmg);
        dmg -= absorbed;

        if (Gdx.gl != null) {
            // Make sure the visuals exist before shattering them.
            ensureFx();
            if (activeFx != null) {
                activeFx.triggerBrace(1f);
                activeFx.triggerShatter();
                // The reference is cleared after shattering, so a later fx(false) finds no visual
                // to dismiss.
                activeFx = null;
            }
        }

        decShield(shieldNow);
        detach();
        return dmg;
    }
}
