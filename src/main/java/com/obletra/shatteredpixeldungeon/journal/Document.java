package com.obletra.shatteredpixeldungeon.journal;

import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Documents the hero collects page by page during a run.
 */
public enum Document {

	ALCHEMY_GUIDE( "potions", "stones", "energy_food", "exotic_potions", "exotic_scrolls",
			"bombs", "brews", "spells" );

	// Page name -> whether it has been found.
	private final LinkedHashMap<String, Boolean> pages = new LinkedHashMap<>();

	Document( String... pageNames ){
		for (String page : pageNames){
			pages.put( page, false );
		}
	}

	// All page names, in order.
	public Collection<String> pageNames(){
		return new ArrayList<>( pages.keySet() );
	}

	public boolean isPageFound( String page ){
		return pages.containsKey( page ) && pages.get( page );
	}

	// Marks the page found; false if it already was (or is not a page of this document).
	public boolean findPage( String page ){
		if (pages.containsKey( page ) && !pages.get( page )){
			pages.put( page, true );
			return true;
		}
		return false;
	}

	public static void reset(){
		for (Document doc : values()){
			for (String page : doc.pages.keySet()){
				doc.pages.put( page, false );
			}
		}
	}

	private static final String DOCUMENTS = "documents";

	public static void store( Bundle bundle ){
		Bundle docs = new Bundle();
		for (Document doc : values()){
			ArrayList<String> found = new ArrayList<>();
			for (String page : doc.pages.keySet()){
				if (doc.pages.get( page )) found.add( page );
			}
			docs.put( doc.name(), found.toArray(new String[0]) );
		}
		bundle.put( DOCUMENTS, docs );
	}

	public static void restore( Bundle bundle ){
		reset();
		if (!bundle.contains( DOCUMENTS )) return;
		Bundle docs = bundle.getBundle( DOCUMENTS );
		for (Document doc : values()){
			if (docs.contains( doc.name() )){
				for (String page : docs.getStringArray( doc.name() )){
					doc.findPage( page );
				}
			}
		}
	}
}
