/*
 * Applies a three-turn negative buff to a victim that remembers the id of whoever placed it.
 * damageFactor then lets the marked character deal 1.25 times damage to enemy-aligned beasts other
 * than that marker. mark does nothing if a mark already exists, so the duration is not refreshed
 * and the marker is not replaced.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class PreyMark extends FlavourBuff {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	public int markerId = -1;

	public static float damageFactor(Char defender, Char attacker) {
		if (attacker == null || defender == null) return 1f;
		if (defender.alignment != Char.Alignment.ENEMY) return 1f;
		if (!Char.hasProp(defender, Char.Property.BEAST)) return 1f;

		PreyMark mark = attacker.buff(PreyMark.class);
		if (mark == null) return 1f;
		// A mark never boosts hits on the beast that placed it: if markerId is 12, hitting the
		// character with id 12 stays at 1f.
		if (mark.markerId == defender.id()) return 1f;
		return 1.25f;
	}

	public static void mark(Char marker, Char victim) {
		if (victim.buff(PreyMark.class) != null) return;
		PreyMark mark = Buff.affect(victim, PreyMark.class, 3f);
		if (mark != null) {
			mark.markerId = marker.id();
		}
	}

	@Override
	public int icon() {
		return 7;
	}

	@Override
	public float iconFadePercent() {
		// Fade grows as the mark runs out: 3 turns left gives 0, 1.5 left gives 0.5.
		return Math.max(0f, (3f - visualcooldown()) / 3f);
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( "marker_id", markerId );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		// Bundles without the key fall back to -1, the same as the field's default.
		markerId = bundle.contains( "marker_id" ) ? bundle.getInt( "marker_id" ) : -1;
	}

	@Override
	public void tintIcon(Image icon) {
		NewBuffsSpriteSheet.applyIcon( icon, 23);
	}
}
