/*
 * Items that file a named page into the alchemy guide when picked up. The pickup logs the page
 * title only when findPage on the guide returns true, then spends the pickup time and returns true
 * without calling the parent pickup. The page name is set through page(String) and is saved and
 * restored with the item.
 */
package com.obletra.shatteredpixeldungeon.items.journal;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.journal.Document;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

/**
 * A page of the alchemy guide. Picking it up files the page in the guide; it does not stay in
 * the pack.
 */
public class AlchemyPage extends Item {

	{
		image = ItemSpriteSheet.TORN_PAGE;
	}

	private String page;

	public void page( String page ){
		this.page = page;
	}

	public String page(){
		return page;
	}

	@Override
	public boolean doPickUp( Hero hero, int pos ) {
		// With no page set, or when findPage returns false, nothing is logged, but the pickup
		// still takes time and makes its sound.
		if (page != null && Document.ALCHEMY_GUIDE.findPage( page )) {
			GLog.p( Messages.get( this, "found_page", Messages.get( Document.class, "alchemy_guide." + page + ".title" ) ) );
		}
		Sample.INSTANCE.play( "sounds/item.mp3" );
		hero.spendAndNext( TIME_TO_PICK_UP );
		return true;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	private static final String PAGE = "page";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		// A null page is not written, so on restore the missing key reads back as null again.
		if (page != null) bundle.put( PAGE, page );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		page = bundle.contains( PAGE ) ? bundle.getString( PAGE ) : null;
	}
}
