package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Electricity;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Calls up a burst of elemental force where the caster aims: fire, frost or lightning, chosen at
 * random, over the cell and its neighbours.
 */
public class SummonElemental extends Item {

	public static final String AC_CAST = "CAST";

	private static final Class<?>[] elements = { Fire.class, Freezing.class, Electricity.class };

	{
		image = ItemSpriteSheet.SUMMON_ELE;

		stackable = true;
		defaultAction = AC_CAST;
		usesTargeting = true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_CAST );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_CAST )) {
			curUser = hero;
			curItem = this;
			GameScene.selectCell( targeter );
		}
	}

	private final CellSelector.Listener targeter = new CellSelector.Listener() {

		@Override
		@SuppressWarnings("unchecked")
		public void onSelect( Integer target ) {
			if (target == null) {
				return;
			}

			int cell = new Ballistica( curUser.pos, target, Ballistica.PROJECTILE ).collisionPos;

			curItem.detach( curUser.belongings.backpack );
			Catalog.countUse( SummonElemental.class );
			curUser.sprite.zap( cell );

			Class<? extends Blob> element = (Class<? extends Blob>) Random.element( elements );
			for (int offset : PathFinder.NEIGHBOURS9) {
				int c = cell + offset;
				if (c >= 0 && c < Dungeon.level.length() && !Dungeon.level.solid[c] && c != curUser.pos) {
					GameScene.add( Blob.seed( c, 10, element ) );
				}
			}
			Sample.INSTANCE.play( "sounds/zap.mp3" );
			GLog.i( Messages.get( SummonElemental.class, "summoned" ) );

			curUser.spendAndNext( 1f );
			updateQuickslot();
		}

		@Override
		public String prompt() {
			return Messages.get( SummonElemental.class, "prompt" );
		}
	};

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 50 * quantity;
	}
}
