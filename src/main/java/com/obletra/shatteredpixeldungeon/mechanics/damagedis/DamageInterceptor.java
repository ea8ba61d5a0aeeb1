/*
 * Hook that the dispatcher calls with each hit's parcel before returning its damage.
 */
package com.obletra.shatteredpixeldungeon.mechanics.damagedis;

public interface DamageInterceptor {
    void onBeforeDamage(DamageParcel parcel);
}
