package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Reflection;

import java.util.HashSet;

/**
 * An effect held by a char. A buff is an actor of its own: once attached it takes turns in the
 * actor queue (after the hero and blobs at equal time) until it detaches itself.
 */
public class Buff extends Actor {

	public Char target;

	{
		actPriority = BUFF_PRIO;
	}

	// Whether the char shows the buff's name as a status when it is added.
	public boolean announced = false;

	// Whether the buff stays on the hero through a revive.
	public boolean revivePersists = false;

	public enum buffType {POSITIVE, NEGATIVE, NEUTRAL}
	public buffType type = buffType.NEUTRAL;

	// Damage-over-time buffs; the health indicator counts their damage as incoming.
	public interface DOTbuff {}

	// Effect classes this buff makes its target resist.
	protected HashSet<Class> resistances = new HashSet<>();

	public HashSet<Class> resistances() {
		return new HashSet<>(resistances);
	}

	// Attaches the buff; false when the target is immune or refuses it.
	public boolean attachTo( Char target ) {

		if (target.isImmune( getClass() )) {
			return false;
		}

		this.target = target;

		if (target.add( this )) {
			if (target.sprite != null) fx( true );
			return true;
		} else {
			this.target = null;
			return false;
		}
	}

	public void detach() {
		if (target != null) {
			if (target.sprite != null) fx( false );
			target.remove( this );
		}
	}

	@Override
	public boolean act() {
		diactivate();
		return true;
	}

	public String name() {
		return Messages.get( this, "name" );
	}

	public String desc() {
		return Messages.get( this, "desc" );
	}

	// The icon in the buff bar, BuffIndicator.NONE for none.
	public int icon() {
		return BuffIndicator.NONE;
	}

	// Tints or re-textures the icon image.
	public void tintIcon( Image icon ) {
		//no tint by default
	}

	// How far the icon has faded: 0 fresh, 1 about to end.
	public float iconFadePercent() {
		return 0;
	}

	// Small texts drawn over the icon's right and left corners; empty for none.
	public String iconTextDisplay() {
		return "";
	}

	public String iconTextDisplayLeft() {
		return "";
	}

	// Colours of those texts; -1 for the default white.
	public int iconTextColor() {
		return -1;
	}

	public int iconTextLeftColor() {
		return -1;
	}

	// Turns the sprite effect of the buff on or off.
	public void fx( boolean on ) {
		//no visual by default
	}

	// Called when the buff is applied again to a target that already holds it.
	public void stack() {
		//nothing by default
	}

	// Damage this buff is about to deal over its remaining turns.
	public int totalIncomingDMG() {
		return 0;
	}

	// Turns as shown to the player: at most two decimals.
	protected String dispTurns( float input ) {
		return Messages.decimalFormat( "#.##", input );
	}

	// Turns left before the buff next acts, as shown.
	public float visualcooldown() {
		return cooldown();
	}

	// Creates and attaches a new buff even when the target already has one of that class.
	public static <T extends Buff> T append( Char target, Class<T> buffClass ) {
		T buff = Reflection.newInstance( buffClass );
		buff.attachTo( target );
		return buff;
	}

	public static <T extends Buff> T append( Char target, Class<T> buffClass, float duration ) {
		T buff = append( target, buffClass );
		if (buff.target != null) {
			buff.spend( GameHooks.triggerBuffDuration( target, buffClass, duration ) );
		}
		return buff;
	}

	// Returns the target's buff of that class, attaching a new one if it has none. An existing
	// buff is stacked unless a hook stops it from taking effect again.
	public static <T extends Buff> T affect( Char target, Class<T> buffClass ) {
		T buff = target.buff( buffClass );
		if (buff != null) {
			if (!GameHooks.triggerBuffAffect( target, buff )) {
				buff.stack();
			}
			return buff;
		} else {
			return append( target, buffClass );
		}
	}

	// As affect, and the buff's next turn moves duration turns further away.
	public static <T extends Buff> T affect( Char target, Class<T> buffClass, float duration ) {
		return timed( target, buffClass, duration, false );
	}

	// As affect, but the buff lasts at least duration turns from now (never shortened).
	public static <T extends Buff> T prolong( Char target, Class<T> buffClass, float duration ) {
		return timed( target, buffClass, duration, true );
	}

	// The target's buff of that class, attached if it has none (an existing one is left as it is
	// where a hook says so), whose next turn moves duration turns further away or, when
	// prolonging, comes no sooner than duration turns from now.
	private static <T extends Buff> T timed( Char target, Class<T> buffClass, float duration, boolean prolong ) {
		T buff = target.buff( buffClass );
		if (buff != null) {
			if (GameHooks.triggerBuffAffect( target, buff )) {
				return buff;
			}
		} else {
			buff = append( target, buffClass );
			if (buff.target == null) {
				return buff;
			}
		}
		float time = GameHooks.triggerBuffDuration( target, buffClass, duration );
		if (prolong) {
			buff.postpone( time );
		} else {
			buff.spend( time );
		}
		return buff;
	}

	// Adds count to the target's counter of that class, attaching one if needed.
	public static <T extends CounterBuff> T count( Char target, Class<T> buffclass, float count ) {
		T buff = affect( target, buffclass );
		buff.countUp( count );
		return buff;
	}

	public static void detach( Char target, Class<? extends Buff> cl ) {
		Buff b = target.buff( cl );
		if (b != null) {
			b.detach();
		}
	}
}
