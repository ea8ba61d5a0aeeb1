package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.SaveAliases;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * A pedestal's offer of relic choices. Taking one relic resolves the whole offer.
 */
public class RelicOffer implements Bundlable {

	public String pool = "attic";
	public ArrayList<String> choices = new ArrayList<>();
	public boolean taken = false;

	/** New instances of the offered relics that the hero does not own yet. */
	private ArrayList<Relic> build(Hero hero) {
		ArrayList<Relic> relics = new ArrayList<>();
		// Once taken, the offer builds nothing, so available() never rerolls a resolved offer.
		if (taken) return relics;
		ArrayList<Class<? extends Relic>> owned = owned(hero);

		for (String choice : choices) {
			// Saved names may be aliases, resolve them to current class names.
			String name = SaveAliases.resolveAlias(choice);
			// Names that do not resolve to a class are skipped rather than failing the whole
			// offer.
			Class<?> found = name == null ? null : Reflection.forName(name);
			// Saved names of non-relic classes are dropped, and so are relics the hero already
			// owns.
			if (found != null && Relic.class.isAssignableFrom(found)
					&& !owned.contains(found)) {
				Relic relic = (Relic) Reflection.newInstance(found);
				if (relic != null) {
					relics.add(relic);
				}
			}
		}
		return relics;
	}

	private boolean containsChoice(Class<? extends Relic> cls) {
		String name = cls.getName();
		for (String choice : choices) {
			String resolved = SaveAliases.resolveAlias(choice);
			// Both sides are compared after alias resolution, matching how build() reads the
			// choices.
			if (name.equals(resolved)) return true;
		}
		return false;
	}

	private void fill(int count, Hero hero) {
		// Replaces the current choices rather than adding to them.
		choices.clear();
		for (Class<? extends Relic> cls :
				RelicPool.pick(pool, count, owned(hero))) {
			choices.add(cls.getName());
		}
	}

	public static ArrayList<Class<? extends Relic>> owned(Hero hero) {
		ArrayList<Class<? extends Relic>> owned = new ArrayList<>();
		// Classes of every relic the hero already has, per RelicHooks.relics.
		for (Relic r : RelicHooks.relics(hero)) {
			owned.add(r.getClass());
		}
		return owned;
	}

	/** Roll a new offer of up to count relics from the given pool. */
	public static RelicOffer roll(String pool, int count, Hero hero) {
		RelicOffer offer = new RelicOffer();
		offer.pool = pool;
		offer.fill(count, hero);
		return offer;
	}

	/** Current choices, rerolling two if none are left and nothing was taken. */
	public ArrayList<Relic> available(Hero hero) {
		ArrayList<Relic> relics = build(hero);
		// Rerolls only an untaken offer whose choices all became unusable. It always rolls two,
		// whatever count the offer was first rolled with. If the pool is exhausted, the result
		// stays empty.
		if (relics.isEmpty() && !taken) {
			fill(2, hero);
			relics = build(hero);
		}
		return relics;
	}

	@Override
	public void restoreFromBundle(Bundle b) {
		// Bundles without a pool fall back to the default pool.
		pool = b.contains("pool") ? b.getString("pool") : "attic";
		choices.clear();
		if (b.contains("choices")) {
			String[] saved = b.getStringArray("choices");
			if (saved != null) {
				for (String choice : saved) {
					if (choice != null) {
						choices.add(SaveAliases.resolveAlias(choice));
					}
				}
			}
		}
		// Untaken offers are trimmed to their first two choices, so five saved names load as two.
		// Taken offers keep their full list.
		while (!b.getBoolean("taken") && choices.size() > 2) {
			choices.remove(choices.size() - 1);
		}
		taken = b.getBoolean("taken");
	}

	@Override
	public void storeInBundle(Bundle b) {
		b.put("pool", pool);
		b.put("choices", choices.toArray(new String[0]));
		b.put("taken", taken);
	}

	/** Resolve the offer. Rejects every relic that is not among the choices. */
	public boolean take(Hero hero, Relic relic) {
		// Ownership is not rechecked here, only membership in the choices.
		if (taken || relic == null || !containsChoice(relic.getClass())) {
			return false;
		}
		// The offer stays open if obtaining fails, so the hero can choose again.
		if (!relic.obtain(hero)) {
			return false;
		}
		taken = true;
		return true;
	}
}
