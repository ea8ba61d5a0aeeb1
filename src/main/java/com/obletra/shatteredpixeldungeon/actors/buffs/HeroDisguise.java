package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * The hero looks like another class.
 */
public class HeroDisguise extends FlavourBuff {

	// The usual duration; the icon fades over it.
	public static final float DURATION	= 50f;

	{
		type = buffType.NEUTRAL;
		announced = true;
	}

	@Override
	public int icon() {
		return 96;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns() );
	}

	private HeroClass cls;

	// The class the hero looks like: a random other class, picked once.
	public HeroClass getDisguise() {
		if (cls == null) {
			ArrayList<HeroClass> others = new ArrayList<>();
			for (HeroClass c : HeroClass.values()) {
				if (Dungeon.hero == null || c != Dungeon.hero.heroClass) others.add( c );
			}
			cls = others.isEmpty() ? HeroClass.values()[0] : Random.element( others );
		}
		return cls;
	}

	// The status pane's portrait takes the look on and off with the buff.
	@Override
	public boolean attachTo( Char target ) {
		if (!super.attachTo( target )) return false;
		GameScene.updateAvatar();
		return true;
	}

	@Override
	public void detach() {
		super.detach();
		GameScene.updateAvatar();
	}

	// The hero's sprite wears the look while the buff lasts.
	@Override
	public void fx( boolean on ) {
		if (target.sprite instanceof HeroSprite) {
			((HeroSprite) target.sprite).disguise( on ? getDisguise() : ((Hero) target).heroClass );
		}
	}

	private static final String CLASS = "class";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		if (cls != null) bundle.put( CLASS, cls );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		if (bundle.contains( CLASS )) cls = bundle.getEnum( CLASS, HeroClass.class );
	}
}
