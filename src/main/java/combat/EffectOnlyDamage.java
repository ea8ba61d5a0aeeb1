package combat;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.WeaponType;

/**
 * The damage magnitude of a weapon type that adds none to the hit itself (its effect comes from
 * triggerEffect), like the plain types that return 0 from damageMag.
 */
public final class EffectOnlyDamage {

    private EffectOnlyDamage() {}

    public static float calcDamageMag(WeaponType self, float effectValue) {
        return 0f;
    }
}
