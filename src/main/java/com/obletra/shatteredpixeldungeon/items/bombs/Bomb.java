package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.BlastParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SmokeParticle;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A bomb is thrown with its fuse lit and goes off two turns after it lands, hurting everything
 * on the cell and around it and destroying what burns or breaks there. A lit bomb that is picked
 * up again has its fuse snuffed. The kinds of bomb change what the blast does.
 */
public class Bomb extends Item {

	public static final String AC_LIGHTTHROW = "LIGHTTHROW";

	//the turns between landing and going off
	protected static final float FUSE_TIME = 2f;

	{
		image = ItemSpriteSheet.BOMB;

		defaultAction = AC_LIGHTTHROW;
		usesTargeting = true;

		stackable = true;
	}

	public Fuse fuse;

	//the next throw is a throw with the fuse lit
	private static boolean lightingFuse = false;

	@Override
	public boolean isSimilar( Item item ) {
		return super.isSimilar( item ) && this.fuse == null && ((Bomb) item).fuse == null;
	}

	//whether the blast hurts and destroys; the special bombs that only spread an effect say no
	public boolean explodesDestructively() {
		return true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_LIGHTTHROW );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {

		if (action.equals( AC_LIGHTTHROW )) {
			lightingFuse = true;
			action = AC_THROW;
		} else {
			lightingFuse = false;
		}

		super.execute( hero, action );
	}

	@Override
	public void onThrow( int cell ) {
		if (!Dungeon.level.pit[cell] && lightingFuse) {
			Actor.addDelayed( fuse = new Fuse().ignite( this ), FUSE_TIME );
		}
		lightingFuse = false;

		//a bomb thrown at someone bounces off to a free cell beside them
		if (Actor.findChar( cell ) != null && !(Actor.findChar( cell ) instanceof Hero)) {
			ArrayList<Integer> candidates = new ArrayList<>();
			for (int offset : PathFinder.NEIGHBOURS8) {
				int c = cell + offset;
				if (Dungeon.level.passable[c] && Actor.findChar( c ) == null) {
					candidates.add( c );
				}
			}
			int newCell = candidates.isEmpty() ? cell : Random.element( candidates );
			Dungeon.level.drop( this, newCell ).sprite.drop( cell );
		} else {
			super.onThrow( cell );
		}
	}

	@Override
	public boolean doPickUp( Hero hero, int pos ) {
		if (fuse != null) {
			GLog.w( Messages.get( Bomb.class, "snuff_fuse" ) );
			Actor.remove( fuse );
			fuse = null;
		}
		return super.doPickUp( hero, pos );
	}

	//the blast at cell
	public void explode( int cell ) {
		//the fuse is used up
		this.fuse = null;

		Sample.INSTANCE.play( Assets.Sounds.BLAST );

		if (explodesDestructively()) {

			// in the mud anaconda's belly the blast hurts the swallowed hero and the boss instead
			if (MudAnaconda.bellyBomb( this, cell )) return;

			ArrayList<Char> affected = new ArrayList<>();

			if (Dungeon.level.heroFOV[cell]) {
				CellEmitter.center( cell ).burst( BlastParticle.FACTORY, 30 );
			}

			boolean terrainAffected = false;
			for (int n : PathFinder.NEIGHBOURS9) {
				int c = cell + n;
				if (c >= 0 && c < Dungeon.level.length()) {
					if (Dungeon.level.heroFOV[c]) {
						CellEmitter.get( c ).burst( SmokeParticle.FACTORY, 4 );
					}

					if (Dungeon.level.flamable[c]) {
						Dungeon.level.destroy( c );
						terrainAffected = true;
					}

					//destroys items and monsters' belongings on the cell
					Heap heap = Dungeon.level.heaps.get( c );
					if (heap != null) {
						heap.explode();
					}

					Char ch = Actor.findChar( c );
					if (ch != null) {
						affected.add( ch );
					}
				}
			}

			for (Char ch : affected) {

				//a bomb deals more damage the deeper it is used
				int dmg = Random.NormalIntRange( 4 + Dungeon.scalingDepth(), 12 + 3 * Dungeon.scalingDepth() );
				dmg -= ch.drRoll();

				if (dmg > 0) {
					ch.damage( dmg, this );
				}

				if (ch == Dungeon.hero && !ch.isAlive()) {
					Dungeon.fail( this );
					GLog.n( Messages.get( Bomb.class, "ondeath" ) );
				}
			}

			if (terrainAffected) {
				Dungeon.observe();
			}
		}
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
	public Item random() {
		//one in three bombs comes as a pair
		if (Random.Int( 3 ) == 0) {
			quantity = 2;
		}
		return this;
	}

	@Override
	public int value() {
		return 20 * quantity;
	}

	@Override
	public String desc() {
		String desc = super.desc();
		if (fuse != null) {
			desc += "\n\n" + Messages.get( Bomb.class, "desc_burning" );
		}
		return desc;
	}

	private static final String FUSE = "fuse";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( FUSE, fuse );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		if (bundle.contains( FUSE )) {
			Actor.add( fuse = ((Fuse) bundle.get( FUSE )).ignite( this ) );
		}
	}

	/**
	 * The burning fuse of a bomb on the floor: when its time comes, the bomb goes off where it
	 * lies. A bomb that is no longer on the floor (picked up) does not go off.
	 */
	public static class Fuse extends Actor {

		{
			actPriority = BLOB_PRIO + 1;
		}

		private Bomb bomb;

		public Fuse ignite( Bomb bomb ) {
			this.bomb = bomb;
			return this;
		}

		@Override
		protected boolean act() {

			//something else (e.g. a pick up) put the fuse out
			if (bomb.fuse != this) {
				Actor.remove( this );
				return true;
			}

			for (Heap heap : Dungeon.level.heaps.valueList()) {
				if (heap.items.contains( bomb )) {
					trigger( heap );
					return true;
				}
			}

			//the bomb is nowhere on the floor: the fuse goes out
			spend( TICK );
			bomb.fuse = null;
			Actor.remove( this );
			return true;
		}

		protected void trigger( Heap heap ) {
			heap.remove( bomb );
			bomb.explode( heap.pos );
			Actor.remove( this );
		}
	}

	/**
	 * A bomb made by magic rather than found: it blasts like a bomb but is worth nothing.
	 */
	public static class ConjuredBomb extends Bomb {

		{
			stackable = false;
		}

		@Override
		public int value() {
			return 0;
		}
	}
}
