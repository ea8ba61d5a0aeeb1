package com.obletra.shatteredpixeldungeon.mechanics.damagedis;

import com.obletra.shatteredpixeldungeon.actors.Char;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DamageDispatcher {
    private static final List<DamageInterceptor> globalRegistry = new CopyOnWriteArrayList<>();

    /**
     * With a null target, only global interceptors run and no breakdown is carried.
     */
    public static int dispatch(Char target, Object attacker, int damage) {
        DamageParcel parcel = new DamageParcel(target, attacker, damage);
        
        // If Char already has a breakdown, preserve it
        if (target != null) {
            parcel.breakdown = target.nextDamageBreakdown;
        }

        // Global Interceptors
        for (DamageInterceptor interceptor : globalRegistry) {
            interceptor.onBeforeDamage(parcel);
        }

        // Local Interceptors
        if (target != null) {
            // Snapshot, so an interceptor can add or remove itself from the target's list during
            // this loop.
            DamageInterceptor[] local = target.getInterceptors().toArray(new DamageInterceptor[0]);
            for (DamageInterceptor interceptor : local) {
                interceptor.onBeforeDamage(parcel);
            }
            // Sync breakdown back to Char in case it was created by some interceptor
            target.nextDamageBreakdown = parcel.breakdown;
        }

        return parcel.damage;
    }
}
