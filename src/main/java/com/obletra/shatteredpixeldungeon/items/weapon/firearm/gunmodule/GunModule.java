package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.messages.Messages;

import java.util.ArrayList;
import java.util.List;

/** Base for Firearm accessories. */
public class GunModule extends Item implements GunModuleAble {

	/**
	 * Null until the module is mounted; nothing in this class sets it.
	 */
	public Firearm parentFirearm = null;
	{
		// Modules start with level and curse state known, consistent with isIdentified() always
		// returning true.
		levelKnown = true;
		cursedKnown = true;
	}
	
	public float addAcc(){
		float acc = 1f;
		return acc;
	}

	/**
	 * Whether this accessory fits {@code type}. Defaults to {@code true}; modules that are
	 * type-restricted override this.
	 */
	public boolean isCompatibleWith(Firearm.FirearmType type) {
		return true;
	}

	/** Convenience overload for callers that already hold the target firearm instance. */
	public boolean isCompatibleWith(Firearm fr) {
		// fr must be non-null; a null firearm throws a NullPointerException here.
		return isCompatibleWith(fr.getFirearmType());
	}

	/**
	 * Description includes the universal usage rule line: which firearm types this module
	 * accepts. The line is generated from {@link #isCompatibleWith(Firearm.FirearmType)}
	 * so the text stays in sync with the subclass override automatically — no need to
	 * duplicate the type list into every description string.
	 *
	 * <p>Special case: if the subclass name is {@code "AmmoPouch"}, the revolver and henry
	 * labels stand in for pistol and rifle when those types are not supported.
	 */
	@Override
	public String desc() {
		String desc = super.desc();
		boolean pistol  = isCompatibleWith(Firearm.FirearmType.PISTOL);
		boolean rifle   = isCompatibleWith(Firearm.FirearmType.RIFLE);
		boolean sniper  = isCompatibleWith(Firearm.FirearmType.SNIPER);
		boolean shotgun = isCompatibleWith(Firearm.FirearmType.SHOTGUN);
		// Matched by simple class name, so renaming AmmoPouch silently drops the revolver and
		// henry fallback labels.
		boolean isAmmoPouch = getClass().getSimpleName().equals("AmmoPouch");
		Messages.lang();
		List<String> types = new ArrayList<>();
		// The order of these adds fixes the listed order: pistol or revolver, rifle or henry,
		// sniper, shotgun.
		if (pistol)  types.add(Messages.get(GunModule.class, "type_pistol"));
		else if (isAmmoPouch) types.add(Messages.get(GunModule.class, "type_revolver"));
		if (rifle)   types.add(Messages.get(GunModule.class, "type_rifle"));
		else if (isAmmoPouch) types.add(Messages.get(GunModule.class, "type_henry"));
		if (sniper)  types.add(Messages.get(GunModule.class, "type_sniper"));
		if (shotgun) types.add(Messages.get(GunModule.class, "type_shotgun"));
		String types_s;
		// A module compatible with no type shows the "type_none" text instead of an empty list.
		if (types.isEmpty()) {
			types_s = Messages.get(GunModule.class, "type_none");
		} else {
			StringBuilder sb = new StringBuilder();
			String sep = Messages.get(GunModule.class, "sep");
			for (int i = 0; i < types.size(); i++) {
				// The separator goes only between entries; two types give "A" + sep + "B" with no
				// trailing separator.
				if (i > 0) sb.append(sep);
				sb.append(types.get(i));
			}
			types_s = sb.toString();
		}
		// The supported-types line always follows the base description after one blank line.
		return desc + "\n\n" + Messages.get(GunModule.class, "supported_fmt", types_s);
	}

	@Override
	public int value() {
		return 15;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}
}
