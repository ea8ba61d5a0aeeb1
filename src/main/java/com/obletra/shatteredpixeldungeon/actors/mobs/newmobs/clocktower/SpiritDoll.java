/*
 * Slow, weak doll mob that releases a ClocktowerWraith on death. die spawns the wraith in the
 * doll's former cell and, when the doll was visible, hides it, starts its emergence and keeps it
 * in hidden; emerged then finishes the emergence and restores the wraith's visibility. A random
 * look from LOOKS is rolled at creation and saved, with a fallback on restore.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.SpiritDollSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class SpiritDoll extends Mob {

    /**
     * The allowed cosmetic look values; restoreFromBundle replaces any other value with the first
     * entry.
     */
    public static final String[] LOOKS = {
            "heroine", "danmaku", "fruit", "grocer", "tailor"
    };

    public String look;

    /**
     * Set only while a wraith is emerging; emerged clears it.
     */
    private ClocktowerWraith hidden;

    {
        spriteClass = SpiritDollSprite.class;

        HT = 18;
        HP = HT;
        defenseSkill = 8;
        baseSpeed = 0.5f;
        EXP = 3;
        maxLvl = 17;
        mobDamageType = "BLUNT_TYPE";

        setElementalResistance("BLUNT_TYPE", 0.5f);
        setElementalResistance("PIERCE_TYPE", 0.2f);
        setElementalResistance("CHOP_TYPE", -0.3f);
        setElementalResistance("SLASH_TYPE", -0.6f);
        setElementalResistance("FIRE_ELEMENT", -1.0f);
        setElementalResistance("ICE_ELEMENT", 0.2f);
        setElementalResistance("ELECTRICITY_ELEMENT", 0.4f);
        setElementalResistance("CORROSION_ELEMENT", -0.3f);
        setElementalResistance("LIGHT_ELEMENT", -0.4f);
        setElementalResistance("DARK_ELEMENT", 0.3f);

        look = LOOKS[Random.Int(LOOKS.length)];
    }

    @Override
    public int attackSkill(Char target) {
        return 18;
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(1, 3);
    }

    @Override
    public int drRoll() {
        return super.drRoll() + Random.NormalIntRange(0, 4);
    }

    // a wraith is released from the doll when its cell is free
    @Override
    public void die(Object cause) {
        // The cell is captured before super.die so the wraith spawns where the doll stood.
        int pos = this.pos;
        super.die(cause);

        // If another character already occupies the cell, no wraith is made.
        if (Actor.findChar(pos) != null) {
            return;
        }

        ClocktowerWraith wraith = new ClocktowerWraith();
        wraith.pos = pos;
        GameScene.add(wraith, 1f);
        wraith.grantSpirit();

        // The emergence only runs when both sprites exist and the doll is visible; otherwise the
        // wraith is left as spawned and hidden stays null.
        if (wraith.sprite != null && sprite != null && sprite.visible) {
            Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_doll_rip.mp3", 1f, Random.Float(0.96f, 1.04f));
            wraith.sprite.alpha(0f);
            wraith.startEmerging();
            hidden = wraith;
        }
    }

    public void emerged() {
        // With nothing hidden this does nothing, and hidden is cleared at the end so a repeat call
        // has no effect.
        if (hidden != null) {
            hidden.finishEmerging();
        }
        if (hidden != null && hidden.sprite != null) {
            // A wraith with SpiritForm gets its alpha from that buff instead of full opacity.
            SpiritForm form = hidden.buff(SpiritForm.class);
            if (form != null) {
                form.updateVisualAlpha();
            } else {
                hidden.sprite.alpha(1f);
            }
        }
        hidden = null;
    }

    private static final String LOOK = "look";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(LOOK, look);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        look = bundle.getString(LOOK);
        // A missing or unknown look, including null, fails every equals check and falls back to
        // "heroine".
        boolean found = false;
        for (String allowed : LOOKS) {
            found |= allowed.equals(look);
        }
        if (!found) {
            look = LOOKS[0];
        }
    }
}
