package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.remains.RemainsItem;
import com.obletra.shatteredpixeldungeon.items.remains.SealShard;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.watabou.noosa.Game;

import org.junit.Test;

import static org.junit.Assert.*;

public class BonesTest {

	// a dead warrior leaves the seal shard with his bones; the next hero finds it in the remains
	// on that floor, and using it shields her
	@Test
	public void fallenWarriorLeavesSealShardForNextHero() {
		TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.fail( BonesTest.class );

		// a new run in the same saves, started as the hero selection starts it
		Dungeon.hero = null;
		GamesInProgress.selectedClass = HeroClass.ROGUE;
		InterlevelScene.mode = InterlevelScene.Mode.DESCEND;
		Game.switchScene( InterlevelScene.class );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 20 );
		SealShard shard = null;
		for (Heap heap : Dungeon.level.heaps.valueList()) {
			if (heap.type != Heap.Type.REMAINS) continue;
			for (Item i : heap.items) if (i instanceof SealShard) shard = (SealShard) i;
		}
		assertNotNull( shard );

		assertTrue( shard.collect() );
		int before = Dungeon.hero.shielding();
		shard.execute( Dungeon.hero, RemainsItem.AC_USE );
		assertEquals( before + Dungeon.hero.HT / 10, Dungeon.hero.shielding() );
	}
}
