/*
 * Keeps reward entries grouped by category and draws them by weight. Every category gets an empty
 * list up front, so lookups never miss a key. A draw first filters a category to entries that are
 * available and have positive weight, then picks one with a roll scaled over the summed weights;
 * drawOffer repeats this for each category in declaration order.
 */
package com.obletra.shatteredpixeldungeon.mechanics.rewards;

import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;

public class RewardPool {
    private final EnumMap<RewardCategory, ArrayList<RewardEntry>> entries = new EnumMap(RewardCategory.class);

    public RewardPool() {
        for (RewardCategory cat : RewardCategory.values()) {
            entries.put(cat, new ArrayList());
        }
    }

    public RewardPool register(RewardEntry entry) {
        // Removing by id first means registering an id again replaces the older entry, even one
        // filed under another category.
        unregister(entry.id);
        entries.get(entry.category).add(entry);
        return this;
    }

    public boolean unregister(String id) {
        for (ArrayList<RewardEntry> style : entries.values()) {
            for (int i = 0 ; i < style.size(); i++) {
                if (style.get(i).id.equals(id)) {
                    // Only the first match is removed; since register clears an id before adding,
                    // each id appears at most once.
                    style.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<RewardEntry> available(RewardCategory cat, RewardContext ctx) {
        ArrayList<RewardEntry> result = new ArrayList();
        for (RewardEntry entry : entries.get(cat)) {
            if (entry.available(ctx) && entry.weight(ctx) > 0) {
                result.add(entry);
            }
        }
        return result;
    }

    public RewardEntry drawOne(RewardCategory cat, RewardContext ctx) {
        return drawOne(cat, ctx, Random.Float());
    }

    public RewardEntry drawOne(RewardCategory cat, RewardContext ctx, float roll) {
        ArrayList<RewardEntry> list = available(cat, ctx);
        if (list.isEmpty()) return null;
        float[] weights = new float[list.size()];
        for (int i = 0 ; i < weights.length; i++){
            // Weights are computed again for the entries that passed the filter; pickIndex skips
            // any that are not positive.
            weights[i] = list.get(i).weight(ctx);
        }
        int index = pickIndex(weights, roll);
        return index >= 0 ? list.get(index) : null;
    }

    public static int pickIndex(float[] weights, float roll) {
        float total = 0f;
        for (float weight : weights) {
            if (weight > 0) total += weight;
        }
        if (total <= 0) return -1;

        float target = roll * total;
        float cumulative = 0f;
        int last = -1;
        for (int i = 0 ; i < weights.length; i++){
            if (weights[i] <= 0) continue;
            last = i;
            cumulative += weights[i];
            // Example: weights {1, 0, 3} and roll 0.5 give total 4 and target 2; index 0 reaches
            // 1, index 1 is skipped, index 2 reaches 4 above 2, so 2 is returned.
            if (target < cumulative) return i;
        }
        // Reached only when target is not below the total, as with a roll of 1 or float rounding;
        // the last positive weight is chosen.
        return last;
    }

    public LinkedHashMap<RewardCategory, RewardEntry> drawOffer(RewardContext ctx) {
        LinkedHashMap<RewardCategory, RewardEntry> offer = new LinkedHashMap();
        for (RewardCategory cat : RewardCategory.values()) {
            RewardEntry picked = drawOne(cat, ctx);
            // Categories with nothing drawable are left out, so the offer can be empty.
            if (picked != null) offer.put(cat, picked);
        }
        return offer;
    }
}
