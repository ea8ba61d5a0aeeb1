package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.MirrorSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Calls up mirror images of the reader beside it. The images fight the reader's foes with the
 * reader's skill and vanish at the first blow they take.
 */
public class ScrollOfMirrorImage extends Scroll {

	private static final int NIMAGES = 2;

	{
		icon = ItemSpriteSheet.Icons.SCROLL_MIRRORIMG;
	}

	@Override
	public void doRead() {
		int spawned = spawnImages( curUser, NIMAGES );
		if (spawned > 0) {
			GLog.i( Messages.get( this, "appear", spawned ) );
		} else {
			GLog.i( Messages.get( this, "none" ) );
		}
		identify();

		readAnimation();
	}

	//puts up to nImages images on free cells next to the hero; returns how many appeared
	public static int spawnImages( Hero hero, int nImages ) {

		ArrayList<Integer> respawnPoints = new ArrayList<>();
		for (int offset : PathFinder.NEIGHBOURS8) {
			int p = hero.pos + offset;
			if (Actor.findChar( p ) == null && Dungeon.level.passable[p]) {
				respawnPoints.add( p );
			}
		}

		int spawned = 0;
		while (nImages > 0 && !respawnPoints.isEmpty()) {
			int index = Random.Int( respawnPoints.size() );

			MirrorImage mob = new MirrorImage();
			mob.pos = respawnPoints.get( index );
			GameScene.add( mob );
			ScrollOfTeleportation.appear( mob, respawnPoints.get( index ) );

			respawnPoints.remove( index );
			nImages--;
			spawned++;
		}

		return spawned;
	}

	@Override
	public int value() {
		return isKnown() ? 30 * quantity : super.value();
	}

	/**
	 * An image of the hero that fights beside it: it hits as often as the hero but for less,
	 * dodges half as well, and one blow destroys it.
	 */
	public static class MirrorImage extends Mob {

		{
			spriteClass = MirrorSprite.class;

			HP = HT = 1;

			alignment = Alignment.ALLY;
			state = HUNTING;

			properties.add( Property.INORGANIC );
		}

		@Override
		public int attackSkill( Char target ) {
			return Dungeon.hero != null ? Dungeon.hero.attackSkill( target ) : 10;
		}

		@Override
		public int defenseSkill( Char enemy ) {
			return Dungeon.hero != null ? Dungeon.hero.defenseSkill( enemy ) / 2 : 0;
		}

		@Override
		public int damageRoll() {
			int lvl = Dungeon.hero != null ? Dungeon.hero.lvl : 1;
			return Random.NormalIntRange( 1 + lvl / 8, 4 + lvl / 2 );
		}

		@Override
		public String description() {
			return Messages.get( this, "desc" );
		}
	}
}
