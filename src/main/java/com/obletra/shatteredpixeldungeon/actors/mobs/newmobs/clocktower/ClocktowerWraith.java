/*
 * Defines a fast, four-HP undead flyer that gains four SpiritForm stacks on its first turn. A
 * saved flag ensures it gets them only once, even across reloads. Its sprite's opacity follows the
 * buff. Between startEmerging() and its next turn or finishEmerging(), it cannot be damaged. It
 * attacks twice as often as the base delay allows.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClocktowerWraithSprite;
import com.watabou.noosa.Visual;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class ClocktowerWraith extends Mob {
	private boolean spiritGiven = false;
	private boolean emerging = false;

	public ClocktowerWraith() {
		spriteClass = ClocktowerWraithSprite.class;
		this.properties.add(Char.Property.UNDEAD);

		flying = true;
		HT = 4;
		HP = 4;
		defenseSkill = 16;
		baseSpeed = 2f;
		EXP = 6;
		maxLvl = 17;
		this.mobDamageType = "SLASH_TYPE";

		setElementalResistance("BLUNT_TYPE", 0.5f);
		setElementalResistance("PIERCE_TYPE", 0.5f);
		setElementalResistance("CHOP_TYPE", 0.5f);
		setElementalResistance("SLASH_TYPE", 0.5f);
		setElementalResistance("FIRE_ELEMENT", 0.3f);
		setElementalResistance("ICE_ELEMENT", 0.3f);
		setElementalResistance("ELECTRICITY_ELEMENT", 0.3f);
		setElementalResistance("CORROSION_ELEMENT", 0.3f);
		setElementalResistance("LIGHT_ELEMENT", -1.5f);
		setElementalResistance("DARK_ELEMENT", 0.5f);
		setElementalResistance("DISINTEGRATE_ELEMENT", -0.5f);
		setElementalResistance("HIGH_ENERGY_ELEMENT", -0.5f);

		state = HUNTING;
	}

	/**
	 * grantSpirit runs first, so the buff exists before the alpha update reads it. Clearing
	 * emerging here limits the invulnerable window to the time before the wraith's first action.
	 */
	@Override
	public boolean act() {
		grantSpirit();
		emerging = false;

		SpiritForm spirit = buff(SpiritForm.class);
		if (spirit != null) {
			spirit.updateVisualAlpha();
		} else if (sprite != null) {
			// Without the buff, full opacity is restored so the sprite does not stay faded.
			sprite.alpha(1f);
		}

		return super.act();
	}

	@Override
	public int attackSkill(Char target) {
		return 22;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(9, 16);
	}

	@Override
	public float attackDelay() {
		return super.attackDelay() * 0.5f;
	}

	public void startEmerging() {
		emerging = true;
	}

	public void finishEmerging() {
		emerging = false;
	}

	public void grantSpirit() {
		if (spiritGiven) {
			return;
		}

		spiritGiven = true;
		SpiritForm spirit = Buff.affect(this, SpiritForm.class);
		// Four stacks are set directly after affect(), so any stacks from affect() itself are
		// replaced.
		spirit.setStacks(4);
	}

	@Override
	public boolean isInvulnerable(Class effect) {
		return emerging || super.isInvulnerable(effect);
	}

	/**
	 * Only spiritGiven is saved, and emerging is not, so a restored wraith never regains the buff
	 * and is not left invulnerable.
	 */
	private static final String SPIRIT_GIVEN = "spirit_given";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(SPIRIT_GIVEN, spiritGiven);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		spiritGiven = bundle.getBoolean(SPIRIT_GIVEN);
	}
}
