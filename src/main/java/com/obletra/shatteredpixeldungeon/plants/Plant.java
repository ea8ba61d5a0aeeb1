package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * A plant growing on one cell. Stepped on or struck, it withers and works on whoever is there.
 * Its picture is frame 112 + image of the terrain features sheet, unless it draws its own.
 */
public abstract class Plant implements Bundlable {

	public int image;
	public int pos;

	public void trigger() {

		Char ch = Actor.findChar( pos );

		if (ch instanceof Hero) {
			((Hero) ch).interrupt();
		}

		wither();
		activate( ch );
	}

	public abstract void activate( Char ch );

	public void wither() {
		Dungeon.level.uproot( pos );

		if (Dungeon.level.heroFOV[pos]) {
			Sample.INSTANCE.play( "sounds/plant.mp3" );
		}
	}

	// plants that draw themselves instead of using the terrain features sheet
	public boolean hasCustomVisual() {
		return false;
	}

	public Image customVisual() {
		return null;
	}

	private static final String POS	= "pos";

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		pos = bundle.getInt( POS );
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( POS, pos );
	}

	public String name() {
		return Messages.get( this, "name" );
	}

	public String desc() {
		return Messages.get( this, "desc" );
	}

	/**
	 * The seed of a plant: thrown or planted, it takes root where it lands (unless nothing can
	 * grow there) and grows the plant.
	 */
	public static class Seed extends Item {

		public static final String AC_PLANT	= "PLANT";

		private static final float TIME_TO_PLANT = 1f;

		{
			stackable = true;
			defaultAction = AC_THROW;
		}

		protected Class<? extends Plant> plantClass;

		@Override
		public ArrayList<String> actions( Hero hero ) {
			ArrayList<String> actions = super.actions( hero );
			actions.add( AC_PLANT );
			return actions;
		}

		@Override
		public void onThrow( int cell ) {
			if (Dungeon.level.map[cell] == Terrain.ALCHEMY
					|| Dungeon.level.pit[cell]
					|| Dungeon.level.solid[cell]
					|| Dungeon.level.traps.get( cell ) != null) {
				super.onThrow( cell );
			} else {
				Dungeon.level.plant( this, cell );
			}
		}

		@Override
		public void execute( Hero hero, String action ) {

			super.execute( hero, action );

			if (action.equals( AC_PLANT )) {

				hero.busy();
				((Seed) detach( hero.belongings.backpack )).onThrow( hero.pos );
				hero.spend( TIME_TO_PLANT );

				hero.sprite.operate( hero.pos );
			}
		}

		// the plant this seed grows on a cell of a level
		public Plant couch( int pos, Level level ) {
			if (level != null && level.heroFOV != null && level.heroFOV[pos]) {
				Sample.INSTANCE.play( "sounds/plant.mp3" );
			}
			Plant plant = Reflection.newInstance( plantClass );
			plant.pos = pos;
			return plant;
		}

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
			return 10 * quantity;
		}

		@Override
		public String desc() {
			return Messages.get( plantClass, "desc" );
		}

		// the frame of a seed on the seeds row of the item sheet
		protected static int seedImage( int index ) {
			return ItemSpriteSheet.SEED_SUNGRASS + index;
		}
	}
}
