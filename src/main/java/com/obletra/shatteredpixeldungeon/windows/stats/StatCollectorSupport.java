/*
 * Static helpers shared by the hero stat collectors. They format numbers and ranges, and turn
 * pipeline StatSteps into SourceRef entries with localized labels. The two ring methods split a
 * combined ring multiplier into per-ring terms recorded in a TermAccumulator, then add any
 * leftover bonus as one generic term. The lookup helpers find equipped rings, artifacts, relics
 * and active traits, and the ring methods use equippedRingsOf to decide which rings get credited.
 */
package com.obletra.shatteredpixeldungeon.windows.stats;

import static com.obletra.shatteredpixeldungeon.ui.Icons.BACKPACK;

import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary.SourceRef;

import java.util.ArrayList;
import java.util.List;

/** Shared math and formatting helpers for the hero stat collectors. */
public final class StatCollectorSupport {

	private StatCollectorSupport() {}

	public static String fmtFloat(float v) {
		// Values within 0.005 of zero, including tiny negatives, print as a plain "0" instead of
		// going through DEC_2.
		if (Math.abs(v) < 0.005f) return "0";
		return HeroStatSummary.DEC_2.format(v);
	}

	public static String rangeText(int min, int max) {
		// Equal bounds collapse to one number, so (3,3) gives "3" while (2,5) gives "2~5".
		return min == max ? Integer.toString(min) : min + "~" + max;
	}

	/** Looks up a localized "src_" label; falls back to the raw label when no message exists. */
	private static String resolveStepLabel(String label) {
		if (label == null || label.isEmpty()) return label;
		String r = Messages.get(StatCollectorSupport.class, "src_" + label);
		// A result starting with "Ms:" is taken as a missing message, so the raw label is shown
		// instead.
		if (r.startsWith("Ms:")) return label;
		return r;
	}

	public static String signedInt(int val) {
		// Only positive values get a sign: 4 gives "+4", 0 gives "0", -2 gives "-2".
		return val > 0 ? "+" + val : Integer.toString(val);
	}

	public static SourceRef stepToSourceRef(HeroStatPipeline.StatStep step) {
		String label = resolveStepLabel(step.label);
		return switch (step.kind) {
			case ITEM, BUFF, TALENT, HOOK -> SourceRef.resolve(step.sourceRaw, label, BACKPACK);
			case BUFF_ICON -> SourceRef.buffIcon(label, step.iconIndex);
			case WEATHER -> {
				// A weather step without a WeatherType source falls back to CLOUDY for both the
				// title and the layer intensity.
				WeatherType wt = step.sourceRaw instanceof WeatherType ? (WeatherType) step.sourceRaw : WeatherType.CLOUDY;
				yield SourceRef.weather(label != null ? label : wt.title(), wt,
						ElementAndWeatherStatCollector.weatherLayerIntensity(wt));
			}
			// A Trait source gives a full trait reference; otherwise only the label and icon index
			// are available.
			case TRAIT -> step.sourceRaw instanceof Trait t ? SourceRef.trait(t) : SourceRef.traitIcon(label, step.iconIndex);
			default -> SourceRef.text(label, BACKPACK);
		};
	}

	public static <R extends Ring, B extends Ring.RingBuff> float applyRingMultiplierFloat(
			Hero hero, Class<R> ringClass, Class<B> buffClass, double perLevel, float val,
			HeroStatSummary.TermAccumulator acc) {
		// Magic immunity or missing belongings return the value untouched and record no terms.
		if (hero.buff(MagicImmune.class) != null) return val;
		if (hero.belongings == null) return val;

		int merged = Ring.getBuffedBonus(hero, buffClass);
		if (merged == 0) return val;

		int applied = 0;
		for (R r : equippedRingsOf(hero, ringClass)) {
			int solo = r.soloBuffedBonus();
			if (solo == 0) continue;
			applied += solo;
			float before = val;
			// Each ring scales val by perLevel raised to its own bonus and is credited with the
			// change; with perLevel 1.1, solo 2 and val 1.0, val becomes 1.21 and the term is
			// 0.21.
			val *= (float) Math.pow(perLevel, solo);
			acc.addFloat(SourceRef.item(r), val - before);
		}
		// bonus not attributable to a single equipped ring
		int more = merged - applied;
		// Whatever the merged bonus holds beyond the equipped rings' solo bonuses is applied once
		// more and recorded under a generic ring-effect label.
		if (more != 0) {
			float before = val;
			val *= (float) Math.pow(perLevel, more);
			acc.addFloat(SourceRef.text(Messages.get(StatCollectorSupport.class, "src_ring_effect"), BACKPACK), val - before);
		}
		return val;
	}

	public static <R extends Ring, B extends Ring.RingBuff> float applyRingMultiplierPct(
			Hero hero, Class<R> ringClass, Class<B> buffClass, double perLevel, float val, int cPct,
			HeroStatSummary.TermAccumulator acc) {
		if (hero.buff(MagicImmune.class) != null) return val;
		if (hero.belongings == null) return val;

		int merged = Ring.getBuffedBonus(hero, buffClass);
		if (merged == 0) return val;

		int applied = 0;
		// Terms are differences of rounded percentages starting from cPct, so they sum to the
		// final rounded percentage minus cPct; with cPct 100, perLevel 1.05 and solo 1, nPct is
		// 105 and the term is +5.
		int runningPct = cPct;
		for (R r : equippedRingsOf(hero, ringClass)) {
			int solo = r.soloBuffedBonus();
			if (solo == 0) continue;
			applied += solo;
			val *= (float) Math.pow(perLevel, solo);
			int nPct = Math.round(val * 100f);
			acc.addInt(SourceRef.item(r), nPct - runningPct);
			runningPct = nPct;
		}
		// bonus not attributable to a single equipped ring
		int more = merged - applied;
		if (more != 0) {
			val *= (float) Math.pow(perLevel, more);
			int nPct = Math.round(val * 100f);
			acc.addInt(SourceRef.text(Messages.get(StatCollectorSupport.class, "src_ring_effect"), BACKPACK), nPct - runningPct);
		}
		return val;
	}

	public static <R extends Ring> List<R> equippedRingsOf(Hero hero, Class<R> ringClass) {
		List<R> rings = new ArrayList<>(2);
		if (hero.belongings == null) return rings;
		Ring main = hero.belongings.ring();
		// Only the ring slot and then the misc slot are checked, so the list holds at most two
		// rings in that order.
		if (ringClass.isInstance(main)) rings.add(ringClass.cast(main));
		if (ringClass.isInstance(hero.belongings.misc())) rings.add(ringClass.cast(hero.belongings.misc()));
		return rings;
	}

	public static <A extends Artifact> A findEquippedArtifact(Hero hero, Class<A> aClass) {
		if (hero.belongings == null) return null;
		// The artifact slot wins over the misc slot when both hold a match.
		if (aClass.isInstance(hero.belongings.artifact())) return aClass.cast(hero.belongings.artifact());
		if (aClass.isInstance(hero.belongings.misc())) return aClass.cast(hero.belongings.misc());
		return null;
	}

	/** First equipped ring slot that is instance of {@code ringClass}. */
	public static <R extends Ring> R findEquippedRing(Hero hero, Class<R> ringClass) {
		List<R> rings = equippedRingsOf(hero, ringClass);
		// Returns null when neither slot holds the requested ring class.
		return rings.isEmpty() ? null : rings.get(0);
	}

	public static <T extends Relic> T findRelic(Hero hero, Class<T> rClass) {
		if (hero.belongings == null || hero.belongings.relics == null) return null;
		for (Relic r : hero.belongings.relics) {
			// The first matching relic in list order is returned, even if later relics also match.
			if (rClass.isInstance(r)) return rClass.cast(r);
		}
		return null;
	}

	public static <T extends Trait> T findTrait(Hero hero, Class<T> tClass) {
		if (hero.belongings == null || hero.belongings.traits == null) return null;
		for (Trait t : hero.belongings.traits) {
			// Inactive traits are skipped, so an active trait later in the list can still be
			// found.
			if (tClass.isInstance(t) && t.isActive()) return tClass.cast(t);
		}
		return null;
	}
}
