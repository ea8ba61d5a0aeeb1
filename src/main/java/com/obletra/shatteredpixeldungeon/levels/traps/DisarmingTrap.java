package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * Snatches the weapon out of the hero's hands (unless it is cursed to them) and what lies on the
 * trap, and throws it all to a random place of the floor.
 */
public class DisarmingTrap extends Trap {

	{
		color = RED;
		shape = LARGE_DOT;
	}

	@Override
	public void activate() {

		scatterHeap();

		Hero hero = Dungeon.hero;
		if (hero != null && hero.pos == pos && !hero.flying) {
			KindOfWeapon weapon = hero.belongings.weapon;
			if (weapon != null && !weapon.cursed) {
				int cell = Dungeon.level.randomRespawnCell( null );
				if (cell != -1) {
					((EquipableItem) weapon).doUnequip( hero, false, false );
					Dungeon.level.drop( weapon, cell );
					GLog.w( Messages.get( this, "disarm" ) );
					Sample.INSTANCE.play( "sounds/teleport.mp3" );
				}
			}
		}
	}
}
