package com.obletra.shatteredpixeldungeon.items;

import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * For kinds of items that look alike until known (potions, scrolls...): each kind gets one of the
 * labels at random for the run, the label gives its image, and the handler remembers which kinds
 * the hero knows. Labels and knowledge are saved with the run.
 */
public class ItemStatusHandler<T extends Item> {

	private Class<? extends T>[] items;
	private HashMap<Class<? extends T>, String> itemLabels;
	private HashMap<String, Integer> labelImages;
	private HashSet<Class<? extends T>> known;

	//a fresh run: labels are dealt out at random
	public ItemStatusHandler( Class<? extends T>[] items, HashMap<String, Integer> labelImages ) {

		this.items = items;

		this.itemLabels = new HashMap<>();
		this.labelImages = new HashMap<>( labelImages );
		known = new HashSet<>();

		ArrayList<String> labelsLeft = new ArrayList<>( labelImages.keySet() );
		Collections.sort( labelsLeft );
		Random.shuffle( labelsLeft );

		for (int i = 0; i < items.length; i++) {
			Class<? extends T> item = items[i];
			itemLabels.put( item, labelsLeft.get( i % labelsLeft.size() ) );
		}
	}

	//a saved run
	public ItemStatusHandler( Class<? extends T>[] items, HashMap<String, Integer> labelImages, Bundle bundle ) {

		this.items = items;

		this.itemLabels = new HashMap<>();
		this.labelImages = new HashMap<>( labelImages );
		known = new HashSet<>();

		ArrayList<String> allLabels = new ArrayList<>( labelImages.keySet() );
		restore( bundle, allLabels );
	}

	private static final String PFX_LABEL = "_label";
	private static final String PFX_KNOWN = "_known";

	public void save( Bundle bundle ) {
		for (Class<? extends T> item : items) {
			String itemName = item.toString();
			bundle.put( itemName + PFX_LABEL, itemLabels.get( item ) );
			bundle.put( itemName + PFX_KNOWN, known.contains( item ) );
		}
	}

	//saves only the kinds of the given items
	public void saveSelectively( Bundle bundle, ArrayList<? extends Item> itemsToSave ) {
		ArrayList<Class<?>> classes = new ArrayList<>();
		for (Item item : itemsToSave) {
			classes.add( item.getClass() );
		}
		for (Class<? extends T> item : items) {
			if (classes.contains( item )) {
				String itemName = item.toString();
				bundle.put( itemName + PFX_LABEL, itemLabels.get( item ) );
				bundle.put( itemName + PFX_KNOWN, known.contains( item ) );
			}
		}
	}

	private void restore( Bundle bundle, ArrayList<String> labelsLeft ) {

		ArrayList<Class<? extends T>> unlabelled = new ArrayList<>();

		for (Class<? extends T> item : items) {

			String itemName = item.toString();

			if (bundle.contains( itemName + PFX_LABEL )) {

				String label = bundle.getString( itemName + PFX_LABEL );
				itemLabels.put( item, label );
				labelsLeft.remove( label );

				if (bundle.getBoolean( itemName + PFX_KNOWN )) {
					known.add( item );
				}

			} else {

				unlabelled.add( item );

			}
		}

		//kinds the save did not know get the labels left over
		Random.shuffle( labelsLeft );
		for (Class<? extends T> item : unlabelled) {
			if (labelsLeft.isEmpty()) {
				labelsLeft.addAll( labelImages.keySet() );
			}
			itemLabels.put( item, labelsLeft.remove( 0 ) );
		}
	}

	public boolean contains( T item ) {
		return contains( (Class<? extends T>)item.getClass() );
	}

	public boolean contains( Class<? extends T> itemCls ) {
		for (Class<? extends T> i : items) {
			if (itemCls.equals( i )) {
				return true;
			}
		}
		return false;
	}

	public int image( T item ) {
		return image( (Class<? extends T>)item.getClass() );
	}

	public int image( Class<? extends T> itemCls ) {
		return labelImages.get( label( itemCls ) );
	}

	public String label( T item ) {
		return label( (Class<? extends T>)item.getClass() );
	}

	public String label( Class<? extends T> itemCls ) {
		return itemLabels.get( itemCls );
	}

	public boolean isKnown( T item ) {
		return known.contains( item.getClass() );
	}

	public boolean isKnown( Class<? extends T> itemCls ) {
		return known.contains( itemCls );
	}

	public void know( T item ) {
		know( (Class<? extends T>)item.getClass() );
	}

	public void know( Class<? extends T> itemCls ) {
		known.add( itemCls );
	}

	public HashSet<Class<? extends T>> known() {
		return known;
	}

	public HashSet<Class<? extends T>> unknown() {
		HashSet<Class<? extends T>> result = new HashSet<>();
		for (Class<? extends T> i : items) {
			if (!known.contains( i )) {
				result.add( i );
			}
		}
		return result;
	}

	//whether the item's kind is known: never without a handler, always for a kind outside the set
	@SuppressWarnings("unchecked")
	public static boolean kindKnown( ItemStatusHandler<?> handler, Item item ) {
		ItemStatusHandler<Item> h = (ItemStatusHandler<Item>) handler;
		return h != null && (!h.contains( item ) || h.isKnown( item ));
	}

	//makes the item's kind known; true where it was one of the set and unknown before
	@SuppressWarnings("unchecked")
	public static boolean learn( ItemStatusHandler<?> handler, Item item ) {
		ItemStatusHandler<Item> h = (ItemStatusHandler<Item>) handler;
		if (h != null && h.contains( item ) && !h.isKnown( item )) {
			h.know( item );
			return true;
		}
		return false;
	}
}
