package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.ui.ToolbarTest;
import org.junit.Test;

import static org.junit.Assert.*;

public class WhipAbilityTest {

	// The duelist equips the whip and uses its ability from the backpack with no foe in sight: the
	// turn is spent and the game goes on, so the hero is ready for the next command
	static void abilityHandsTheTurnBack( MeleeWeapon whip ) {
		TestGame.newGame( HeroClass.DUELIST );
		whip.identify().collect();
		ToolbarTest.useFromBackpack( whip, EquipableItem.AC_EQUIP );
		ToolbarTest.useFromBackpack( whip, MeleeWeapon.AC_ABILITY );
		TestGame.step( 100 );

		assertNull( Dungeon.hero.belongings.abilityWeapon );
		assertTrue( Dungeon.hero.ready );
	}

	@Test
	public void bladeWhipAbilityHandsTheTurnBack() {
		abilityHandsTheTurnBack( new BladeWhip() );
	}

	@Test
	public void regrowthWhipAbilityHandsTheTurnBack() {
		abilityHandsTheTurnBack( new RegrowthWhip() );
	}
}
