package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.sprites.PiranhaSprite;
import com.watabou.utils.Random;

/**
 * A fast, hungry fish that lives only in water: it swims after its prey through the water and
 * dies when it is out of it. Its strength follows the depth.
 */
public class Piranha extends Mob {

	{
		spriteClass = PiranhaSprite.class;

		baseSpeed = 2f;

		EXP = 0;

		loot = MysteryMeat.class;
		lootChance = 1f;

		properties.add( Property.AQUATIC );
	}

	public Piranha() {
		super();

		HP = HT = 10 + Dungeon.depth * 5;
		defenseSkill = 10 + Dungeon.depth * 2;
	}

	@Override
	protected boolean act() {

		if (!Dungeon.level.water[pos]) {
			die( null );
			return true;
		} else {
			return super.act();
		}
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( Dungeon.depth, 4 + Dungeon.depth * 2 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 20 + Dungeon.depth * 2;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, Dungeon.depth );
	}

	// A piranha swims: it moves over water cells only.
	@Override
	protected boolean[] walkableCells() {
		boolean[] cells = super.walkableCells();
		for (int i = 0; i < cells.length; i++) {
			cells[i] = cells[i] && Dungeon.level.water[i];
		}
		return cells;
	}

	@Override
	public float spawningWeight() {
		return 0;
	}
}
