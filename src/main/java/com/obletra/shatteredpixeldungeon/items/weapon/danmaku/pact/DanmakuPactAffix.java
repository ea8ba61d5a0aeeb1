package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact;

import com.obletra.shatteredpixeldungeon.messages.Messages;

import java.util.Locale;

/**
 * The affixes a danmaku pact can sign. Each has a category, a top tier, and a per-tier amount
 * that its description shows (the effects themselves are applied where the pact, the firing
 * engine and the damage calculation read the tiers). Signing the next tier costs max HP, and for
 * some categories max focus; the cost grows with the tier. Saved by name().
 */
public enum DanmakuPactAffix {

	AIM_FAST_CALIBRATION( Category.AIM, 3, 15f ),
	AIM_FINE_COMPASS( Category.AIM, 1, 0f ),
	AIM_READY_FIRE( Category.AIM, 1, 0f ),
	BUFF_LEVITATION_DMG( Category.BUFF, 3, 10f ),
	BUFF_LEVITATION_FIRERATE( Category.BUFF, 3, 10f ),
	BUFF_LEVITATION_SPEED( Category.BUFF, 3, 10f ),
	DEF_BARRAGE_FIELD( Category.DEF, 3, 1f ),
	DEF_EMERGENCY_BARRIER( Category.DEF, 3, 3f ),
	DEF_GRAZE_ADRENALINE( Category.DEF, 3, 20f ),
	DEF_GRAZE_MOMENTUM( Category.DEF, 3, 15f ),
	DEF_NIMBLE_STEP( Category.DEF, 3, 8f ),
	DMG_AMBUSH( Category.DMG, 3, 10f ),
	DMG_BRUTE_FORCE( Category.DMG, 3, 0.5f ),
	DMG_EXECUTE( Category.DMG, 3, 20f ),
	DMG_POINT_BLANK( Category.DMG, 3, 10f ),
	DMG_POTENTIAL_RESONANCE( Category.DMG, 3, 2f ),
	DMG_RANGE_CORRECTION( Category.DMG, 1, 0f ),
	DMG_SNIPER( Category.DMG, 3, 5f ),
	ELEM_ATTUNEMENT( Category.ELEM, 3, 2f ),
	ELEM_MANA_DRAIN( Category.ELEM, 3, 20f ),
	ELEM_SURGE( Category.ELEM, 3, 20f ),
	FOC_ARCANE_OVERFLOW( Category.FOC, 3, 5f ),
	FOC_CALM_MIND( Category.FOC, 3, 10f ),
	FOC_LAST_STAND( Category.FOC, 3, 25f ),
	FOC_OVERFLOW_SHIELD( Category.FOC, 3, 3f ),
	FOC_RESTORE_PROB( Category.FOC, 3, 12f ),
	PURSUIT_COMBO( Category.PURSUIT, 3, 4f ),
	PURSUIT_DEBUFF( Category.PURSUIT, 3, 5f ),
	PURSUIT_MELEE( Category.PURSUIT, 3, 10f ),
	PURSUIT_MISSILE( Category.PURSUIT, 3, 6f ),
	PURSUIT_WAND( Category.PURSUIT, 3, 8f ),
	ROUND_LIGHT_FRAME( Category.ROUND, 3, 10f ),
	ROUND_OVERLOAD( Category.ROUND, 3, 2f ),
	ROUND_RHYTHM( Category.ROUND, 5, 1f );

	public enum Category {
		DMG     ( 0xD84315, 3, 0 ),
		DEF     ( 0x1565C0, 2, 0 ),
		FOC     ( 0x6A1B9A, 2, 1 ),
		ELEM    ( 0x2E7D32, 2, 0 ),
		AIM     ( 0x00838F, 2, 0 ),
		ROUND   ( 0xEF6C00, 3, 1 ),
		PURSUIT ( 0xAD1457, 2, 0 ),
		BUFF    ( 0x4E342E, 2, 0 );

		//title colour, 0xRRGGBB
		public final int color;
		//max HP and max focus that signing a first tier of this category costs
		public final int hpCost;
		public final int focusCost;

		Category( int color, int hpCost, int focusCost ) {
			this.color = color;
			this.hpCost = hpCost;
			this.focusCost = focusCost;
		}

		public String title() {
			return Messages.get( DanmakuPactAffix.class, "category_" + name().toLowerCase( Locale.ENGLISH ) );
		}
	}

	public final Category category;
	public final int maxTier;
	//what one tier adds, in the unit the description uses (percent, points...)
	public final float perTier;

	DanmakuPactAffix( Category category, int maxTier, float perTier ) {
		this.category = category;
		this.maxTier = maxTier;
		this.perTier = perTier;
	}

	public String title() {
		return Messages.get( DanmakuPactAffix.class, name().toLowerCase( Locale.ENGLISH ) );
	}

	//the effect at the given tier: the amount (perTier times tier) and the tier itself
	public String getEffectDescription( int tier ) {
		float amount = perTier * tier;
		String shown = amount == (int) amount ? Integer.toString( (int) amount ) : Float.toString( amount );
		return Messages.get( DanmakuPactAffix.class, name().toLowerCase( Locale.ENGLISH ) + "_desc", shown, tier );
	}

	//max HP that signing the tier after the given one costs
	public int getHpCost( int tier ) {
		return category.hpCost * (tier + 1);
	}

	//max focus that signing the tier after the given one costs
	public int getFocusCost( int tier ) {
		return category.focusCost * (tier + 1);
	}

	//max HP that signing every tier up to the given one has cost
	public int getTotalHpCost( int tier ) {
		int total = 0;
		for (int t = 0; t < tier; t++) {
			total += getHpCost( t );
		}
		return total;
	}

	public int getTotalFocusCost( int tier ) {
		int total = 0;
		for (int t = 0; t < tier; t++) {
			total += getFocusCost( t );
		}
		return total;
	}
}
