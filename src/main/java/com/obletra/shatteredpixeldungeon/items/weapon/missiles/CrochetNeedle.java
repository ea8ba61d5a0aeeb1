/*
 * Hero-bound throwing needle that cannot be dropped, upgraded or worn out. When thrown by a Dust
 * Strider, `cast` hands the target tile to a `CrochetStriderBuff` to lay a thread instead of
 * throwing. A RETRACT action appears in `actions` only while that buff reports an active wire, and
 * `execute` routes it back to the buff. The level, and so the damage, comes from the current
 * hero's experience level, and `status` shows the buff's dust count.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.CrochetStriderBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewMissilesSpriteSheet;
import com.watabou.noosa.TextureFilm;

import java.util.ArrayList;

/**
 * A thrown needle for the Dust Strider subclass.
 *
 * When a Dust Strider throws it, it lays a dust thread on the targeted tile
 * instead of being thrown normally.
 */
public class CrochetNeedle extends MissileWeapon implements CustomItemTexture {

	{
		image = NewMissilesSpriteSheet.CROCHET_NEEDLE;
		setDamageTypeId("PIERCE_TYPE");

		hitSound      = Assets.Sounds.HIT_STAB;
		hitSoundPitch = 1.25f;

		tier = 2;

		// These flags keep the needle as a single, known item that does not stick in targets or
		// appear in bones and is thrown by default.
		sticky   = false;
		unique   = true;
		bones    = false;
		stackable = false;
	levelKnown = true;
	cursedKnown = true;
	defaultAction = AC_THROW;
}

@Override
public int STRReq(int lvl) {
		// Strength requirement is fixed at 10 whatever the level.
		return 10;
	}

	@Override
	public boolean isUpgradable() { return false; }
	@Override
	public boolean isIdentified() { return true; }
	@Override
	public int buffedLvl() {
		// Returns the hero-derived `level()` directly, with no further adjustment here.
		return level();
	}

	@Override
	public void decrementDurability() {
		// the needle never wears out
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		// Dropping is removed so the needle stays with the hero.
		actions.remove(AC_DROP);
		if (hero != null) {
			CrochetStriderBuff wire = hero.buff(CrochetStriderBuff.class);
			// RETRACT is offered only while a buff exists and reports an active wire.
			if (wire != null && wire.hasActiveWire()) {
				actions.add("RETRACT");
			}
		}
		return actions;
	}

	@Override
	public void cast(Hero user, int dst) {
		// Any other user, or a null user, falls through to the normal throw.
		if (user != null && user.subClass == HeroSubClass.DUST_STRIDER) {
			CrochetStriderBuff wire = CrochetStriderBuff.getOrAttach(user);
			// `getOrAttach` may still yield null, in which case nothing happens and no throw
			// occurs.
			if (wire != null) wire.layThread(user, dst, true);
		} else {
			super.cast(user, dst);
		}
	}

	@Override
	public void execute(Hero hero, String action) {
		// RETRACT is handled here and returns early, so `super.execute` never sees this custom
		// action.
		if ("RETRACT".equals(action)) {
			CrochetStriderBuff wire = hero.buff(CrochetStriderBuff.class);
			if (wire != null) wire.retractWire();
			return;
		}
		super.execute(hero, action);
	}

	@Override
	public int min(int lvl) {
		// Example: hero level 12 gives `level()` 2, so min is 7 and max is 14.
		return  2*lvl + 3;
	}

	@Override
	public int max(int lvl) {
		return  3*lvl + 8;
	}

	@Override
	public int level() {
		// Integer division means hero levels 0 to 4 give 0, 5 to 9 give 1, and so on; with no hero
		// the level is 0.
		return Dungeon.hero == null ? 0 : Dungeon.hero.lvl / 5;
	}

	@Override
	public String status() {
		// Only a Dust Strider that has the buff gets a status number; everyone else gets null.
		if (Dungeon.hero != null && Dungeon.hero.subClass == HeroSubClass.DUST_STRIDER) {
			CrochetStriderBuff wire = Dungeon.hero.buff(CrochetStriderBuff.class);
			if (wire != null) return Integer.toString(wire.dustSand());
		}
		return null;
	}

	@Override
	public int value() {
		// A value of 0 means it sells for nothing.
		return 0;
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc");
	}

	// --- CustomItemTexture ---
	@Override public Object itemTexture()       { return "fpd/png/new_projectiles.png"; }
	@Override public TextureFilm itemFilm()     { return NewMissilesSpriteSheet.film; }
	@Override public final float itemDrawOffsetX()    { return EnhancedItemVisuals.drawOffsetX(this); }
	@Override public final float itemDrawOffsetY()    { return EnhancedItemVisuals.drawOffsetY(this); }
	@Override public final float itemMissileScale()   { return EnhancedItemVisuals.missileScale(this); }
	@Override public final float itemSpriteScale()    { return EnhancedItemVisuals.spriteScale(this); }
	@Override public final boolean suppressSlotEmitter() { return EnhancedItemVisuals.suppressEmitter(this); }
}
