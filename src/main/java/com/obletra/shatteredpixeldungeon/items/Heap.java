package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.ShadowParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SmokeParticle;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The items lying on one cell. The first item is the top one, which a plain heap shows and which
 * is picked up first. A heap can also be a container (a chest, a tomb, remains...) that shows its
 * own sprite until it is opened.
 */
public class Heap implements Bundlable {

	public enum Type {
		HEAP,
		FOR_SALE,
		CHEST,
		LOCKED_CHEST,
		CRYSTAL_CHEST,
		TOMB,
		SKELETON,
		REMAINS
	}
	public Type type = Type.HEAP;

	public int pos = 0;

	public ItemSprite sprite;
	public boolean seen = false;

	public LinkedList<Item> items = new LinkedList<>();

	//a heap with a cursed item in it is haunted: opening it as remains stirs the curse
	public boolean haunted = false;

	public int size() {
		return items.size();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	//marks the heap haunted when one of its items is cursed; returns the heap for chaining
	public Heap setHauntedIfCursed() {
		for (Item item : items) {
			if (item.cursed) {
				haunted = true;
				break;
			}
		}
		return this;
	}

	//opens a container: what it holds becomes a plain heap
	public void open( Hero hero ) {
		if (haunted && (type == Type.TOMB || type == Type.SKELETON || type == Type.REMAINS)) {
			CellEmitter.get( pos ).burst( ShadowParticle.UP, 5 );
			GLog.w( Messages.get( this, "haunted" ) );
			Sample.INSTANCE.play( "sounds/cursed.mp3" );
		}
		switch (type) {
			case CHEST:
			case LOCKED_CHEST:
			case CRYSTAL_CHEST:
				Sample.INSTANCE.play( "sounds/unlock.mp3" );
				break;
			case TOMB:
			case SKELETON:
			case REMAINS:
				CellEmitter.center( pos ).burst( SmokeParticle.FACTORY, 4 );
				break;
			default:
		}

		type = Type.HEAP;
		if (sprite != null) {
			sprite.link();
			sprite.drop();
		}
	}

	//the top item
	public Item peek() {
		return items.peek();
	}

	//takes the top item off; the heap goes away with its last item
	public Item pickUp() {

		if (items.isEmpty()) {
			destroy();
			return null;
		}
		Item item = items.removeFirst();
		if (items.isEmpty()) {
			destroy();
		} else if (sprite != null) {
			sprite.view( this ).place( pos );
		}

		return item;
	}

	//puts an item on top; a stackable item joins a similar stack already there (not for sale)
	public void drop( Item item ) {

		if (item.stackable && type != Type.FOR_SALE) {

			for (Item i : items) {
				if (i.isSimilar( item )) {
					item = i.merge( item );
					break;
				}
			}
			items.remove( item );

		}

		items.addFirst( item );

		if (sprite != null) {
			sprite.view( this ).place( pos );
		}
	}

	public void replace( Item a, Item b ) {
		int index = items.indexOf( a );
		if (index != -1) {
			items.remove( index );
			items.add( index, b );
		}
	}

	public void remove( Item a ) {
		items.remove( a );
		if (items.isEmpty()) {
			destroy();
		} else if (sprite != null) {
			sprite.view( this ).place( pos );
		}
	}

	//a blast on the cell: a plain heap loses every item that is not unique; containers hold
	public void explode() {

		if (type != Type.HEAP) {
			return;
		}

		boolean destroyed = false;
		Iterator<Item> it = items.iterator();
		while (it.hasNext()) {
			Item item = it.next();
			if (!item.unique) {
				it.remove();
				destroyed = true;
			}
		}

		if (destroyed) {
			CellEmitter.center( pos ).burst( SmokeParticle.FACTORY, 4 );
		}

		if (items.isEmpty()) {
			destroy();
		} else if (sprite != null) {
			sprite.view( this ).place( pos );
		}
	}

	public void destroy() {
		Dungeon.level.heaps.remove( this.pos );
		if (sprite != null) {
			sprite.kill();
		}
		items.clear();
	}

	//fire on the cell: scrolls burn and dewdrops boil away; a container keeps its contents safe
	public void burn() {

		if (type != Type.HEAP) {
			return;
		}

		boolean burnt = false;
		Iterator<Item> it = items.iterator();
		while (it.hasNext()) {
			Item item = it.next();
			if ((item instanceof Scroll && !item.unique) || item instanceof Dewdrop) {
				it.remove();
				burnt = true;
			}
		}

		if (burnt) {
			burnFX( pos );
			if (items.isEmpty()) {
				destroy();
			} else if (sprite != null) {
				sprite.view( this ).place( pos );
			}
		}
	}

	//flames and sound of something burning on the cell
	public static void burnFX( int pos ) {
		CellEmitter.get( pos ).burst( FlameParticle.FACTORY, 6 );
		Sample.INSTANCE.play( "sounds/burning.mp3" );
	}

	public String title() {
		switch (type) {
			case FOR_SALE:
				Item i = peek();
				return Messages.get( this, "for_sale", i.value(), i.title() );
			case CHEST:
				return Messages.get( this, "chest" );
			case LOCKED_CHEST:
				return Messages.get( this, "locked_chest" );
			case CRYSTAL_CHEST:
				return Messages.get( this, "crystal_chest" );
			case TOMB:
				return Messages.get( this, "tomb" );
			case SKELETON:
				return Messages.get( this, "skeleton" );
			case REMAINS:
				return Messages.get( this, "remains" );
			default:
				return peek().title();
		}
	}

	public String info() {
		switch (type) {
			case CHEST:
				return Messages.get( this, "chest_desc" );
			case LOCKED_CHEST:
				return Messages.get( this, "locked_chest_desc" );
			case CRYSTAL_CHEST:
				return Messages.get( this, "crystal_chest_desc" );
			case TOMB:
				return Messages.get( this, "tomb_desc" );
			case SKELETON:
				return Messages.get( this, "skeleton_desc" );
			case REMAINS:
				return Messages.get( this, "remains_desc" );
			default:
				return peek().info();
		}
	}

	private static final String POS   = "pos";
	private static final String SEEN  = "seen";
	private static final String TYPE  = "type";
	private static final String ITEMS = "items";
	private static final String HAUNTED = "haunted";

	@SuppressWarnings("unchecked")
	@Override
	public void restoreFromBundle( Bundle bundle ) {
		pos = bundle.getInt( POS );
		seen = bundle.getBoolean( SEEN );
		type = Type.valueOf( bundle.getString( TYPE ) );
		haunted = bundle.getBoolean( HAUNTED );

		items = new LinkedList<>();
		Collection<Bundlable> stored = bundle.getCollection( ITEMS );
		if (stored != null) {
			for (Bundlable b : stored) {
				if (b instanceof Item) {
					items.add( (Item)b );
				}
			}
		}
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( POS, pos );
		bundle.put( SEEN, seen );
		bundle.put( TYPE, type.toString() );
		bundle.put( ITEMS, items );
		bundle.put( HAUNTED, haunted );
	}
}
