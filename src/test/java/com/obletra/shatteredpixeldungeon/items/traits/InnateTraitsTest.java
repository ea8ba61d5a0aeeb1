package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.TengusMask;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfPrismaticLight;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndChooseSubclass;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.*;
import static com.obletra.shatteredpixeldungeon.ui.ToolbarTest.useFromBackpack;
import static org.junit.Assert.*;

/** The innate traits of the hero classes at work in play. */
public class InnateTraitsTest {

	// fixture: a rat at the cell that neither moves nor dies soon
	public static Rat ratAt( int cell ) {
		Rat rat = new Rat();
		rat.pos = cell;
		GameScene.add( rat );
		rat.HP = rat.HT = 1000;
		rat.paralysed = 1000;
		return rat;
	}

	// fixture: the dust forms ready, in this order (a wanderer gathers one in ~150 turns)
	static void ready( DustChargeBuff dust, DustChargeBuff.Form... forms ) {
		while (dust.isReady()) dust.consumeForm();
		for (DustChargeBuff.Form f : forms) dust.enqueueForm( f, false );
	}

	// an Ei-V who wore the mask as a dust wanderer: a ready bridge strikes a rat two cells away
	// from where he stands; a great cone and a chain ready are played as one combo on one tap,
	// and the cone knocks the rat a cell back
	@Test
	public void readyDustFormsShapeTheMeleeAttack() {
		TestGame.newGame( HeroClass.EI_V );
		Hero hero = Dungeon.hero;
		TengusMask mask = new TengusMask();
		mask.collect();
		useFromBackpack( mask, "WEAR" );
		tap( HeroSubClass.DUST_WANDERER.title() );
		tap( Messages.get( WndChooseSubclass.class, "yes" ) );
		assertEquals( HeroSubClass.DUST_WANDERER, hero.subClass );
		// putting the mask on takes his turn
		for (int i = 0; i < 100 && !hero.ready; i++) TestGame.step( 1 );
		DustChargeBuff dust = hero.buff( DustChargeBuff.class );

		int d = walkToFreeLine( 3 ), p = hero.pos;
		Rat rat = ratAt( p + 2 * d );
		ready( dust, DustChargeBuff.Form.BRIDGE );
		tapCell( rat.pos );
		assertEquals( p, hero.pos );
		assertTrue( rat.HP < rat.HT );
		assertFalse( dust.isReady() );

		rat.die( null );
		rat = ratAt( p + d );
		ready( dust, DustChargeBuff.Form.GREAT_CONE, DustChargeBuff.Form.CHAIN );
		tapCell( rat.pos );
		assertFalse( "a form is left: " + dust.activeForm(), dust.isReady() );
		assertEquals( p + 2 * d, rat.pos );
	}

	// a mage's wand charges half again as fast: a charge zapped from a two-charge wand is back
	// within 18 turns, where 25 are its plain time
	@Test
	public void aMagesWandRechargesFaster() {
		TestGame.newGame( HeroClass.MAGE );
		Hero hero = Dungeon.hero;
		WandOfPrismaticLight wand = new WandOfPrismaticLight();
		wand.identify().collect();
		int d = walkToFreeLine( 3 );
		useFromBackpack( wand, Wand.AC_ZAP );
		tapCell( hero.pos + 3 * d );
		assertEquals( 1, wand.curCharges );
		float zapped = Actor.now();
		while (Actor.now() < zapped + 18) tapCell( hero.pos );
		assertEquals( 2, wand.curCharges );
	}
}
