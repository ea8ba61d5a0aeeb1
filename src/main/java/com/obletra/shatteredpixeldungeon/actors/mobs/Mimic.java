package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.MimicSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A monster that hides as a treasure chest: neutral and still until it is touched or hurt, then
 * it fights. Its strength follows the depth it was made at; killed, it gives up the items it
 * hid.
 */
public class Mimic extends Mob {

	private int level;

	{
		spriteClass = MimicSprite.class;

		EXP = 0;

		alignment = Alignment.NEUTRAL;
		state = PASSIVE;

		properties.add( Property.DEMONIC );
	}

	// The items inside the mimic, dropped on its death.
	public ArrayList<Item> items = new ArrayList<>();

	public Mimic() {
		super();
		adjustStats( Dungeon.depth );
	}

	// Sets the mimic's strength for a depth.
	public void adjustStats( int level ) {
		this.level = level;

		HP = HT = (1 + level) * 6;
		defenseSkill = 2 + level / 2;

		enemySeen = true;
	}

	private static final String LEVEL	= "level";
	private static final String ITEMS	= "items";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEVEL, level );
		bundle.put( ITEMS, items );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		level = bundle.getInt( LEVEL );
		defenseSkill = 2 + level / 2;
		items = new ArrayList<>();
		for (Bundlable b : bundle.getCollection( ITEMS )) {
			items.add( (Item)b );
		}
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 1 + level, 2 + 2 * level );
	}

	@Override
	public int attackSkill( Char target ) {
		return 6 + level;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 1 + level / 2 );
	}

	@Override
	public boolean interact( Char c ) {
		if (alignment != Alignment.NEUTRAL || c != Dungeon.hero) {
			return super.interact( c );
		}
		stopHiding();
		return true;
	}

	@Override
	public void damage( int dmg, Object src ) {
		if (alignment == Alignment.NEUTRAL && isAlive()) {
			stopHiding();
		}
		super.damage( dmg, src );
	}

	// The mimic shows itself and attacks.
	public void stopHiding() {
		alignment = Alignment.ENEMY;
		state = HUNTING;
		enemy = Dungeon.hero;
		target = Dungeon.hero.pos;
		if (sprite != null) {
			sprite.idle();
			if (Dungeon.level.heroFOV[pos]) {
				GLog.w( Messages.get( this, "reveal" ) );
			}
		}
	}

	@Override
	public void beckon( int cell ) {
		// a hiding mimic does not answer noises
		if (alignment != Alignment.NEUTRAL) {
			super.beckon( cell );
		}
	}

	@Override
	public void die( Object cause ) {

		for (Item item : items) {
			Heap heap = Dungeon.level.drop( item, pos );
			if (heap != null && heap.sprite != null) heap.sprite.drop();
		}
		items.clear();

		super.die( cause );
	}

	@Override
	public String description() {
		if (alignment == Alignment.NEUTRAL) {
			return Messages.get( this, "hidden_desc" );
		} else {
			return super.description();
		}
	}
}
