/*
 * Shows a short-lived red wound mark over a map cell or a character sprite. The static hit methods
 * take a Wound from a sprite's parent group, bring it to the front, reset it and set its angle.
 * Reset revives the mark and restarts a one-second timer, and update fades and narrows it until
 * the timer runs out.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.Visual;

import Easing2.Interpolation;

public class Wound extends Image {

	private float time;

	public Wound() {
		super( Effects.get( Effects.Type.WOUND ) );
		hardlight( 1, 0, 0 );
		origin.set( width / 2, height / 2 );
	}

	public void reset( int cell ) {
		revive();

		x = Interpolation.diffDivPlus( 16f, width, 2f, (cell % Dungeon.level.width()) * 16 );
		y = Interpolation.diffDivPlus( 16f, height, 2f, (cell / Dungeon.level.width()) * 16 );

		time = 1;
	}

	@Override
	public void update() {
		super.update();

		// Time counts down from 1, so p runs from 1 to 0. At time 0.25, alpha is 0.5 and scale.x
		// is 1.25. At 0 or below, the mark is killed.
		if ((time -= Game.elapsed) <= 0) {
			kill();
		} else {
			float p = time / 1f;
			alpha((float) Math.sqrt( p ));
			scale.x = 1 + p;
		}
	}

	public static void hit( Char ch ) {
		hit( ch, 0 );
	}

	public static void hit( Char ch, float angle ) {
		Group parent = ((Gizmo)ch.sprite).parent;
		// A sprite that is not in any group gets no wound.
		if (parent != null) {
			Wound w = (Wound) parent.recycle( Wound.class );
			((Gizmo)ch.sprite).parent.bringToFront( w );
			w.reset( ch.sprite );
			w.angle = angle;
		}
	}

	public void reset( Visual v ) {
		revive();

		point( v.center( this ) );
		time = 1;
	}

	public static void hit( int pos ) {
		hit( pos, 0 );
	}

	public static void hit( int pos, float angle ) {
		// Cell-based hits are drawn in the hero sprite's group.
		Group parent = ((Gizmo)Dungeon.hero.sprite).parent;
		Wound w = (Wound)parent.recycle( Wound.class );
		parent.bringToFront( w );

		w.reset( pos );
		w.angle = angle;
	}
}
