/*
 * Two maps, kept as exact inverses, pair each regular scroll class with its exotic class.
 * Identification and appearance of an exotic go through its regular kind. isKnown and setKnown
 * query or update the shared handler for the regular class, and reset borrows the regular rune
 * label and shifts its image into the exotic sprite range. value prices a scroll as its regular
 * counterpart plus 20 per scroll. Subclasses supply only doRead and their icon.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfIdentify;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfLullaby;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMagicMapping;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMirrorImage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRecharging;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRemoveCurse;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRetribution;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTerror;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTransmutation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfUpgrade;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Reflection;

import java.util.LinkedHashMap;

/**
 * A stronger counterpart of a regular scroll. It bears the rune of its regular kind (in the
 * exotic colours), and knowing either kind means knowing both.
 */
public abstract class ExoticScroll extends Scroll {

	/**
	 * Every put into one map needs the reverse put into the other. Otherwise a lookup from that
	 * side returns null, and the exotic then counts as unknown and falls back to the default image
	 * and price.
	 */
	public static final LinkedHashMap<Class<? extends Scroll>, Class<? extends ExoticScroll>> regToExo = new LinkedHashMap<>();
	public static final LinkedHashMap<Class<? extends ExoticScroll>, Class<? extends Scroll>> exoToReg = new LinkedHashMap<>();

	static {
		regToExo.put( ScrollOfIdentify.class, ScrollOfDivination.class );
		exoToReg.put( ScrollOfDivination.class, ScrollOfIdentify.class );

		regToExo.put( ScrollOfUpgrade.class, ScrollOfEnchantment.class );
		exoToReg.put( ScrollOfEnchantment.class, ScrollOfUpgrade.class );

		regToExo.put( ScrollOfRemoveCurse.class, ScrollOfAntiMagic.class );
		exoToReg.put( ScrollOfAntiMagic.class, ScrollOfRemoveCurse.class );

		regToExo.put( ScrollOfMirrorImage.class, ScrollOfPrismaticImage.class );
		exoToReg.put( ScrollOfPrismaticImage.class, ScrollOfMirrorImage.class );

		regToExo.put( ScrollOfRecharging.class, ScrollOfMysticalEnergy.class );
		exoToReg.put( ScrollOfMysticalEnergy.class, ScrollOfRecharging.class );

		regToExo.put( ScrollOfTeleportation.class, ScrollOfPassage.class );
		exoToReg.put( ScrollOfPassage.class, ScrollOfTeleportation.class );

		regToExo.put( ScrollOfLullaby.class, ScrollOfSirensSong.class );
		exoToReg.put( ScrollOfSirensSong.class, ScrollOfLullaby.class );

		regToExo.put( ScrollOfMagicMapping.class, ScrollOfForesight.class );
		exoToReg.put( ScrollOfForesight.class, ScrollOfMagicMapping.class );

		regToExo.put( ScrollOfRage.class, ScrollOfChallenge.class );
		exoToReg.put( ScrollOfChallenge.class, ScrollOfRage.class );

		regToExo.put( ScrollOfRetribution.class, ScrollOfPsionicBlast.class );
		exoToReg.put( ScrollOfPsionicBlast.class, ScrollOfRetribution.class );

		regToExo.put( ScrollOfTerror.class, ScrollOfDread.class );
		exoToReg.put( ScrollOfDread.class, ScrollOfTerror.class );

		regToExo.put( ScrollOfTransmutation.class, ScrollOfMetamorphosis.class );
		exoToReg.put( ScrollOfMetamorphosis.class, ScrollOfTransmutation.class );
	}

	@Override
	public boolean isKnown() {
		// Anonymous scrolls always count as known. An unmapped class, or a missing handler, reads
		// as unknown.
		if (anonymous) {
			return true;
		}
		Class<? extends Scroll> reg = exoToReg.get( getClass() );
		return handler != null && reg != null && handler.isKnown( reg );
	}

	@Override
	public void setKnown() {
		Class<? extends Scroll> reg = exoToReg.get( getClass() );
		// know is called only when the regular kind is not already known, so the quickslot
		// refreshes only when the state actually changes.
		if (!anonymous && handler != null && reg != null && !handler.isKnown( reg )) {
			handler.know( reg );
			updateQuickslot();
		}
	}

	@Override
	public void reset() {
		// super.reset runs first, and the lines below then overwrite the image and rune it set.
		super.reset();
		Class<? extends Scroll> reg = exoToReg.get( getClass() );
		if (handler != null && reg != null && handler.contains( reg )) {
			// The regular image's offset from the first scroll sprite is carried over to the
			// exotic range. For example, a handler image of SCROLL_KAUNAN + 3 becomes
			// EXOTIC_KAUNAN + 3, so both kinds share the same rune position.
			image = handler.image( reg ) - ItemSpriteSheet.SCROLL_KAUNAN + ItemSpriteSheet.EXOTIC_KAUNAN;
			rune = handler.label( reg );
		} else {
			// Without a handler entry the first exotic sprite is used, and rune stays as
			// super.reset left it.
			image = ItemSpriteSheet.EXOTIC_KAUNAN;
		}
	}

	//an exotic scroll is worth its regular counterpart and some more
	@Override
	public int value() {
		Class<? extends Scroll> reg = exoToReg.get( getClass() );
		// A fresh regular instance supplies the per-scroll base price; 30 is used if the class is
		// unmapped or the instance cannot be made. For example, a base of 50 makes a stack of 2
		// worth (50 + 20) * 2 = 140.
		Item regular = reg != null ? Reflection.newInstance( reg ) : null;
		int each = regular != null ? regular.value() : 30;
		return (each + 20) * quantity;
	}

	@Override
	public int energyVal() {
		// The energy is a flat 8 per scroll, whatever the kind and whether or not it is known.
		return 8 * quantity;
	}
}
