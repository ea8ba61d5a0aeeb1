package com.obletra.shatteredpixeldungeon.items.weapon.missiles.darts;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Crossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A small dart. By hand it is the weakest thrown weapon, but a hero who holds a crossbow
 * shoots it with the crossbow: it flies faster (see MissileSprite) and its damage grows with the
 * crossbow's level.
 */
public class Dart extends MissileWeapon {

	{
		image = ItemSpriteSheet.DART;
		setDamageTypeId("PIERCE_TYPE");

		hitSound = Assets.Sounds.HIT_ARROW;
		hitSoundPitch = 1.3f;

		tier = 1;

		//darts are light enough to last long
		baseUses = 1000f;
	}

	@Override
	public int min( int lvl ) {
		Crossbow bow = crossbow();
		if (bow != null) {
			return  4 +
					lvl +
					bow.buffedLvl();
		}
		return  1 + lvl;
	}

	@Override
	public int max( int lvl ) {
		Crossbow bow = crossbow();
		if (bow != null) {
			return  12 +
					2*lvl +
					3*bow.buffedLvl();
		}
		return  2 + 2*lvl;
	}

	//the crossbow the hero holds in either hand, if any
	private static Crossbow crossbow() {
		if (Dungeon.hero == null) return null;
		Hero hero = Dungeon.hero;
		KindOfWeapon main = hero.belongings.weapon();
		if (main instanceof Crossbow) return (Crossbow) main;
		KindOfWeapon second = hero.belongings.secondWep();
		if (second instanceof Crossbow) return (Crossbow) second;
		return null;
	}

	@Override
	public int value() {
		return super.value() / 2;
	}
}
