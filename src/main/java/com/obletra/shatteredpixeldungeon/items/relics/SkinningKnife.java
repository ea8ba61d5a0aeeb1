package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.utils.Random;

/**
 * Killed mobs whose loot is mystery meat have a chance to drop an extra piece.
 */
public class SkinningKnife extends Relic implements CombatHook {

	public SkinningKnife() {
		super();
		image = 4;
	}

	/**
	 * Whether a mob's loot is mystery meat, given as an item or as its class.
	 */
	public static boolean dropsMeat(Object loot) {
		if (loot instanceof MysteryMeat) return true;
		// Loot may be an instance or a class. Subclasses of MysteryMeat count too.
		return loot instanceof Class
				&& MysteryMeat.class.isAssignableFrom((Class<?>) loot);
	}

	@Override
	public void onEnemyKilled(Hero hero, Char prey, Object loot, GameHooks.KillSource src) {
		// The mob's own loot type decides, not the loot argument. A matching kill drops an extra
		// piece at the prey's cell one time in four.
		if (prey != null && prey instanceof Mob && Dungeon.level != null
				&& dropsMeat(((Mob)prey).lootType())
				&& Random.Float() < 0.25f) {
			Heap heap = Dungeon.level.drop(new MysteryMeat(), prey.pos);
			// The heap sprite may be absent, so the drop animation is played only when it exists.
			if (heap != null && heap.sprite != null) heap.sprite.drop();
		}
	}

}
