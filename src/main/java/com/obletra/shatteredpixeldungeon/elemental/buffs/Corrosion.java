/*
 * A damage-over-time debuff. set() merges each new application into the one already held, and
 * act() deals damage once per tick and counts left down. The buff detaches when left runs out or
 * the target is dead. Each of these changes flags target.needsIncomingDOTUpdate, so the target
 * recomputes the incoming damage that totalIncomingDMG reports. damage, left and source are kept
 * in a Bundle.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

/***
 * 腐蚀元素: corrosion-element damage over time. Each turn the target takes damage (the truncated
 * intensity set by set()) until left runs out.
 */
public class Corrosion extends DamageInterceptorBuff implements Hero.Doom, Buff.DOTbuff {

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    /**
     * Starts at 1 and only rises, since set() keeps the larger value: a set with damage 0 still
     * leaves 1 per tick.
     */
    private float damage = 1;
    protected float left;

    // The class that caused the corrosion, if known.
    private Class<?> source;

    public Corrosion set( float duration, int damage ) {
        return set( duration, damage, null );
    }

    // Sets the duration and the damage per turn; a longer duration or higher damage already held
    // is kept.
    public Corrosion set( float duration, int damage, Class<?> source ) {
        this.left = Math.max( duration, left );
        if (this.damage < damage) this.damage = damage;
        // A null source keeps whatever source was recorded before.
        if (source != null) this.source = source;
        if (target != null) target.needsIncomingDOTUpdate = true;
        return this;
    }

    public float getLeft() {
        return left;
    }

    public Class<?> getSource() {
        return source;
    }

    @Override
    public boolean act() {
        if (target.isAlive()) {
            target.damage( (int)damage, this );
            spend( Actor.TICK );
            // Damage lands before the countdown. So left 1.5 gives two ticks of damage: 1.5 goes
            // to 0.5, then to -0.5, and the buff detaches.
            if ((left -= Actor.TICK) <= 0) {
                detach();
            }
        } else {
            detach();
        }
        // Flagged after every tick, whether or not the buff detached.
        if (target != null) target.needsIncomingDOTUpdate = true;
        return true;
    }

    @Override
    public int totalIncomingDMG() {
        // Matches act(): with damage 3 and left 1.5, ceil gives 2 ticks, so 6 damage.
        return (int)damage * (int)Math.ceil( left );
    }

    @Override
    public String getElement() {
        return "CORROSION_ELEMENT";
    }

    @Override
    public void tintIcon( Image icon ) {
        icon.texture( "fpd/png/element_content.png" );
        Interpolation.tintFilm( 3, ElementContentSpriteSheet.getFilm(), icon );
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()){
            icon.scale.set( 0.4375f );
        }
    }

    @Override
    public int icon() {
        return 12;
    }

    @Override
    public float iconFadePercent() {
        // 0 while 10 or more turns are left, then rising as left falls: left 4 gives 0.6.
        return Math.max( 0, (10 - left) / 10f );
    }

    @Override
    public String iconTextDisplay() {
        // Rounds up, so 1.5 turns left shows 2, the number of ticks still to deal damage.
        return Integer.toString( (int)Math.ceil( left ) );
    }

    @Override
    public int iconTextColor() {
        return 0x88CC44;
    }

    @Override
    public int iconTextLeftColor() {
        return 0x88CC44;
    }

    @Override
    public String desc() {
        return Messages.get( this, "desc", dispTurns( left ), (int)damage, layers );
    }

    @Override
    public void onDeath() {
        // Reached through Hero.Doom when this buff kills the hero; the buff itself is passed to
        // Dungeon.fail as the cause.
        Dungeon.fail( this );
        GLog.n( Messages.get( this, "ondeath" ) );
    }

    @Override
    public void detach() {
        // Flagged before super.detach, so the target recomputes its incoming damage without this
        // buff.
        if (target != null) target.needsIncomingDOTUpdate = true;
        super.detach();
    }

    private static final String DAMAGE = "damage";
    private static final String LEFT = "left";
    private static final String SOURCE = "source";

    @Override
    public void storeInBundle( Bundle bundle ) {
        super.storeInBundle( bundle );
        bundle.put( DAMAGE, damage );
        bundle.put( LEFT, left );
        if (source != null) bundle.put( SOURCE, source );
    }

    @Override
    public void restoreFromBundle( Bundle bundle ) {
        super.restoreFromBundle( bundle );
        damage = bundle.getFloat( DAMAGE );
        left = bundle.getFloat( LEFT );
        // Source is saved only when set, so a missing key leaves it null.
        if (bundle.contains( SOURCE )) source = bundle.getClass( SOURCE );
    }
}
