/*
 * Armored melee mob whose shield absorbs most of the first direct hit it takes and then stays
 * bent. The shieldIntact flag starts true, is cleared in damage, is shown in the description, and
 * is saved and restored with the bundle so a reload keeps the bent state.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ShieldGuardSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import Easing2.Interpolation;

public class ShieldGuard extends Mob {

    /**
     * True until the first qualifying hit; nothing in this class sets it back to true.
     */
    public boolean shieldIntact;

    {
        spriteClass = ShieldGuardSprite.class;
        properties.add(Property.INORGANIC);

        HT = 48;
        HP = HT;
        defenseSkill = 12;
        EXP = 8;
        maxLvl = 16;
        mobDamageType = "SLASH_TYPE";

        setElementalResistance("BLUNT_TYPE", -0.5f);
        setElementalResistance("PIERCE_TYPE", 0.4f);
        setElementalResistance("CHOP_TYPE", 0.2f);
        setElementalResistance("SLASH_TYPE", 0.5f);
        setElementalResistance("FIRE_ELEMENT", -0.3f);
        setElementalResistance("ICE_ELEMENT", 0.3f);
        setElementalResistance("ELECTRICITY_ELEMENT", -0.5f);
        setElementalResistance("CORROSION_ELEMENT", -0.5f);
        setElementalResistance("DISINTEGRATE_ELEMENT", -0.3f);
        setElementalResistance("HIGH_ENERGY_ELEMENT", -0.2f);

        shieldIntact = true;
    }

    @Override
    public int attackSkill(Char target) {
        return 20;
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(9, 16);
    }

    @Override
    public int drRoll() {
        return super.drRoll() + Random.NormalIntRange(0, 8);
    }

    // the intact shield soaks most of the first direct hit, then bends
    @Override
    public void damage(int dmg, Object src) {
        // Only positive damage to a living guard from a source that is neither a Buff nor a Blob
        // uses up the shield.
        if (shieldIntact && dmg > 0 && isAlive() && isAttack(src)) {
            shieldIntact = false;
            // Only a fifth of the hit gets through, e.g. 13 becomes round(2.6) = 3.
            dmg = Math.round(dmg * 0.2f);
            // The block animation plays whenever the sprite is a ShieldGuardSprite, while the text
            // and sound only play when the sprite is visible.
            if (sprite != null) {
                if (sprite instanceof ShieldGuardSprite) ((ShieldGuardSprite) sprite).block();
                if (sprite.visible) {
                    sprite.showStatus(0xFFFF00, Messages.get(this, "block"));
                    Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_shield_bend.mp3", 1f, Random.Float(0.96f, 1.04f));
                }
            }
        }
        super.damage(dmg, src);
    }

    private static boolean isAttack(Object src) {
        // Any source other than a Buff or Blob counts as an attack, including a null source.
        return !(src instanceof Buff) && !(src instanceof Blob);
    }

    @Override
    public String description() {
        String desc = super.description();
        // The shield note is appended after the base description and chosen by the current flag.
        desc = Interpolation.concat(desc,
                "\n\n", Messages.get(this, shieldIntact ? "shield_up" : "shield_bent"));
        return desc;
    }

    private static final String SHIELD = "shield_intact";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(SHIELD, shieldIntact);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        shieldIntact = bundle.getBoolean(SHIELD);
    }
}
