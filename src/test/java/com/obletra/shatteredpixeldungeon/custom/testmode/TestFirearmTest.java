package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import org.junit.After;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest.entries;
import static com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.click;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

public class TestFirearmTest {

	@After
	public void off() {
		TestHubTest.testItems( false );
	}

	// the firearm generator's level bar sets the level of the gun it gives
	@Test
	public void levelBarSetsTheGivenGunsLevel() {
		TestHubTest.testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		// the test bag can't be opened from the backpack yet: the hub is opened as its tool does
		hero.belongings.getItem( EquipmentOmniGenerator.class ).execute( hero, "OPEN" );
		click( entries().get( 2 ) );
		for (StyledButton b : find( StyledButton.class )) {
			if (b.text().equals( "+3" )) tap( b );
		}
		int before = hero.belongings.backpack.items.size();
		for (StyledButton b : find( StyledButton.class )) {
			if (b.text().endsWith( "create_button" )) tap( b );
		}
		assertEquals( before + 1, hero.belongings.backpack.items.size() );
		Item made = hero.belongings.backpack.items.get( before );
		assertTrue( made instanceof Firearm );
		assertEquals( 3, made.level() );
	}
}
