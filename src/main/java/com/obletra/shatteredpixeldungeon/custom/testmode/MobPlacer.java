package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobSpawner;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Test-mode tool that places a monster: "set" picks the kind from every monster the current
 * branch spawns on its floors, "place" puts one on a chosen free cell, awake and hunting.
 */
public class MobPlacer extends KindPlacer<Mob> {

	{
		image = ItemSpriteSheet.MOB_HOLDER;
	}

	//every kind of monster the current branch spawns on its floors, without repeats
	public static ArrayList<Class<? extends Mob>> mobList() {
		LinkedHashSet<Class<? extends Mob>> kinds = new LinkedHashSet<>();
		//the rotation shuffles; a pushed generator keeps the game's random sequence as it was
		Random.pushGenerator( 0 );
		for (int depth = 1; depth <= 26; depth++) {
			kinds.addAll( MobSpawner.getMobRotation( depth ) );
		}
		Random.popGenerator();
		return new ArrayList<>( kinds );
	}

	@Override
	protected ArrayList<Class<? extends Mob>> kinds() {
		return mobList();
	}

	@Override
	protected void place( int cell, Class<? extends Mob> cls ) {
		if (cell < 0 || cell >= Dungeon.level.length()
				|| Dungeon.level.solid[cell] || !Dungeon.level.passable[cell]
				|| Actor.findChar( cell ) != null) {
			GLog.w( Messages.get( MobPlacer.class, "bad_cell" ) );
			return;
		}

		Mob mob = cls != null ? Reflection.newInstance( cls ) : null;
		if (mob == null) {
			GLog.w( Messages.get( MobPlacer.class, "no_mob" ) );
			return;
		}

		mob.pos = cell;
		mob.state = mob.HUNTING;
		GameScene.add( mob );
		Dungeon.level.occupyCell( mob );
		Dungeon.observe();

		GLog.p( Messages.get( MobPlacer.class, "placed", mob.name() ) );
	}
}
