package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;

import org.junit.Test;

import java.util.ArrayList;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.tapCell;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.walkTo;
import static org.junit.Assert.*;

public class ForestBossVinesTest {

	// A level 7 hero walks north by taps to the arena's top row and waits there: a vine that
	// starts on his cell has a path of that one cell, and its strike hits him and the game goes on.
	@Test
	public void aOneCellVineStrikes() {
		BossesTest.descendTo( 5 );
		Dungeon.hero.earnExp( 135, null );
		Yuhuaqi boss = BossesTest.find( Yuhuaqi.class );
		walkTo( Dungeon.level.width() + 5 );
		boolean oneCell = false;
		for (int t = 0; t < 12 && !oneCell; t++) {
			tapCell( Dungeon.hero.pos );
			Yuhuaqi.VineWarningBuff warning = boss.buff( Yuhuaqi.VineWarningBuff.class );
			if (warning != null) for (ArrayList<Integer> path : warning.paths) oneCell |= path.size() == 1;
		}
		assertTrue( oneCell );
		int hp = Dungeon.hero.HP;
		tapCell( Dungeon.hero.pos );
		assertNull( boss.buff( Yuhuaqi.VineWarningBuff.class ) );
		assertTrue( Dungeon.hero.HP < hp );
		assertTrue( Dungeon.hero.ready );
	}
}
