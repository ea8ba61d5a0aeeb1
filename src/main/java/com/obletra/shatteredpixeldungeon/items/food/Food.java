package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.Challenges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.artifacts.HornOfPlenty;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * Something to eat. Eating takes a few turns and satisfies the eater's hunger by the food's
 * energy. This class itself is the plain ration.
 */
public class Food extends Item {

	public static final float TIME_TO_EAT = 3f;

	public static final String AC_EAT = "EAT";

	//how much hunger eating it satisfies
	public float energy = Hunger.HUNGRY;

	{
		stackable = true;
		image = ItemSpriteSheet.RATION;

		defaultAction = AC_EAT;

		bones = true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_EAT );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {

		super.execute( hero, action );

		if (action.equals( AC_EAT )) {

			detach( hero.belongings.backpack );

			satisfy( hero );
			GLog.i( Messages.get( this, "eat_msg" ) );

			hero.sprite.operate( hero.pos );
			hero.busy();
			Sample.INSTANCE.play( "sounds/eat.mp3" );

			hero.spend( eatingTime() );

			Catalog.countUse( getClass() );
		}
	}

	public float eatingTime() {
		return TIME_TO_EAT;
	}

	//fills the eater's stomach; a third as much under the no-food challenge, less with a cursed horn
	public void satisfy( Hero hero ) {
		float foodVal = energy;
		if (Dungeon.isChallenged( Challenges.NO_FOOD )) {
			foodVal /= 3f;
		}

		Artifact.ArtifactBuff horn = hero.buff( HornOfPlenty.hornRecharge.class );
		if (horn != null && horn.isCursed()) {
			foodVal *= 0.67f;
			GLog.n( Messages.get( Hunger.class, "cursedhorn" ) );
		}

		Buff.affect( hero, Hunger.class ).satisfy( foodVal );
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 10 * quantity;
	}
}
