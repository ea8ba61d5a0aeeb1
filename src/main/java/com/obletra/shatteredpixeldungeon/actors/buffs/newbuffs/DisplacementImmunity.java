/*
 * A timed positive buff whose combat hooks cancel knockback and displacement, but only for the
 * character it is attached to. Both checks reject null, so an unknown character is never treated
 * as immune.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

/**
 * 位移免疫 buff。
 * - 位移与击退效果对带此 buff 的角色无效
 */
public class DisplacementImmunity extends FlavourBuff implements CombatHook {

    {
        type = buffType.POSITIVE;
        announced = true;
    }

    @Override
    public boolean preventKnockback(Char ch, Object attacker) {
        // 防止被击退
        return ch != null && ch == target;
    }

    @Override
    public boolean isDisplacementImmune(Char source, Object cause) {
        // 免疫位移
        return source != null && source == target;
    }

    @Override
    public int icon() {
        return 20;
    }

    @Override
    public void tintIcon(Image icon) {
        // Replaces the base icon with frame 29 of the new buff sheet.
        NewBuffsSpriteSheet.applyIcon(icon, 29);
    }

    @Override
    public float iconFadePercent() {
        // Fade is measured against a 10-turn span: 4 turns left gives 0.6, and anything over 10
        // turns clamps to 0.
        return Math.max(0, (10 - visualcooldown()) / 10);
    }

    @Override
    public String iconTextDisplay() {
        // Rounds the remaining turns up and never shows less than 1: 2.3 shows 3, and 0.2 shows 1.
        return Integer.toString(Math.max(1, (int)Math.ceil(visualcooldown())));
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", dispTurns());
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }
}
