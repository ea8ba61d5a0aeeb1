/*
 * Builds the text and colors for hero stat hover popups: one StatEntry row per stat and one
 * ElementEntry row per element, each listing the sources that raise or lower a total. Collectors
 * in the stats package feed contributions into a TermAccumulator keyed by SourceRef.mergeKey. The
 * accumulator merges repeated contributions from one source and turns the sums into SourceTerm
 * lines. The entries render those terms as markup, with hex color tags shaded by magnitude. When
 * images are requested, they also add inline icon tags whose image suppliers are stored in a map
 * the caller supplies.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.TalentIcon;
import com.obletra.shatteredpixeldungeon.ui.TraitUi;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.stats.CombatStatCollectors;
import com.obletra.shatteredpixeldungeon.windows.stats.ElementAndWeatherStatCollector;
import com.obletra.shatteredpixeldungeon.windows.stats.StatCollectorSupport;
import com.obletra.shatteredpixeldungeon.windows.stats.VitalAndUtilityStatCollectors;
import com.watabou.noosa.Image;

import com.badlogic.gdx.Gdx;

import Easing2.Interpolation;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/** Core / extended combat stats and per-element resistance entries for hover popups. */
public final class HeroStatSummary {

	private HeroStatSummary() {}

	/**
	 * The pattern "0.##" drops trailing zeros and keeps at most two decimals, e.g. 2.0 gives "2"
	 * and 1.5 gives "1.5". The English symbols keep the decimal point a '.' whatever the device
	 * locale.
	 */
	public static final DecimalFormat DEC_2 = new DecimalFormat(
			"0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	/**
	 * Core rows only: extended is false, so the health and strength rows are left out.
	 */
	public static List<StatEntry> collectCore(Hero hero) {
		return collectInternal(hero, false);
	}

	public static ElementEntry collectElement(Hero hero, String elementKey) {
		return ElementAndWeatherStatCollector.collectElement(hero, elementKey);
	}

	/** Builds the stat rows; {@code extended} adds health and strength. */
	private static List<StatEntry> collectInternal(Hero hero, boolean extended) {
		// A null hero yields an immutable empty list, so callers can iterate the result without a
		// null check.
		if (hero == null) {
			return Collections.emptyList();
		}
		// The capacity counts the fixed rows plus stealth; the order of the add calls below is the
		// order of the returned rows.
		List<StatEntry> entries = new ArrayList<>(extended ? 11 : 9);
		entries.add(VitalAndUtilityStatCollectors.buildRegen(hero));
		entries.add(CombatStatCollectors.buildEvasion(hero));
		entries.add(CombatStatCollectors.buildAccuracy(hero));
		entries.add(CombatStatCollectors.buildDamage(hero));
		entries.add(CombatStatCollectors.buildDefense(hero));
		entries.add(VitalAndUtilityStatCollectors.buildMoveSpeed(hero));
		entries.add(CombatStatCollectors.buildAttackSpeed(hero));
		if (extended) {
			entries.add(VitalAndUtilityStatCollectors.buildHealth(hero));
			entries.add(VitalAndUtilityStatCollectors.buildStrength(hero));
		}
		entries.add(VitalAndUtilityStatCollectors.buildViewDistance(hero));
		// Stealth is the only row that may be absent; a null result is dropped rather than stored.
		StatEntry stealth = VitalAndUtilityStatCollectors.buildStealth(hero);
		if (stealth != null) {
			entries.add(stealth);
		}
		return entries;
	}

	public static String formatAllWeatherOverview(boolean compactSources, Map<String, Supplier<Image>> imageBank, String bankKey) {
		return ElementAndWeatherStatCollector.formatAllWeatherOverview(compactSources, imageBank, bankKey);
	}

	/**
	 * One signed contribution from one source. The sign lives only in positive, while amountText
	 * and magnitude are unsigned, so each renderer decides how to show the sign.
	 */
	public static final class SourceTerm {
		public final SourceRef source;
		public final boolean positive;
		/** Display amount string, without sign. */
		public final String amountText;
		/** Full line fragment, e.g. {@code name: +amount}. */
		public final String detailLine;
		public final float magnitude;

		public SourceTerm(SourceRef source, boolean positive, String amountText, String detailLine, float magnitude) {
			this.source = source;
			this.positive = positive;
			this.amountText = amountText;
			this.detailLine = detailLine;
			// Negative magnitudes are clamped to zero, which keeps the color gradient's t =
			// m/(h+m) within [0, 1).
			this.magnitude = Math.max(0f, magnitude);
		}
	}

	/** Reference to an item, buff, trait, talent, weather layer, or plain text label (+optional fallback icon). */
	public static final class SourceRef {
		/**
		 * The object behind the source, which iconSupplier inspects to choose an icon: a Trait,
		 * Item, Buff, Talent, WeatherRefData, an Integer trait icon index, or null for text and
		 * buffIcon sources.
		 */
		public final Object raw;
		public final String label;
		/**
		 * TermAccumulator sums sources with equal mergeKey into one bucket, so this key decides
		 * what counts as the same source.
		 */
		public final String mergeKey;
		public final Icons fallbackIcon;
		/** Buff icon index, or {@link #BUFF_ICON_NONE}. */
		public final int buffIconIndex;
		/**
		 * Sentinel for no buff icon; iconSupplier compares both buffIconIndex and a Buff's icon()
		 * against it.
		 */
		private static final int BUFF_ICON_NONE = 127;

		private SourceRef(Object raw, String label, String mergeKey, Icons fallbackIcon, int buffIconIndex) {
			this.raw = raw;
			// A null label becomes "?", and a null mergeKey falls back to "text:" plus that label,
			// so neither field is ever null.
			this.label = label != null ? label : "?";
			this.mergeKey = mergeKey != null ? mergeKey : "text:" + this.label;
			this.fallbackIcon = fallbackIcon;
			this.buffIconIndex = buffIconIndex;
		}

		/**
		 * A null talent throws NullPointerException. The key is built from talent.name(), so each
		 * talent merges only with itself.
		 */
		public static SourceRef talent(Talent talent) {
			return new SourceRef(
					Objects.requireNonNull(talent),
					safeName(talent, () -> Messages.titleCase(talent.name())),
					"talent:" + talent.name(),
					Icons.TALENT,
					BUFF_ICON_NONE);
		}

		/**
		 * Keyed by the buff's class name, so two buffs of the same class merge into one term. A
		 * null buff throws NullPointerException.
		 */
		public static SourceRef buff(Buff buff) {
			return new SourceRef(
					Objects.requireNonNull(buff),
					safeName(buff, () -> buff.name()),
					"buff:" + buff.getClass().getName(),
					Icons.BUFFS,
					BUFF_ICON_NONE);
		}

		/**
		 * For sources with no Buff object: raw stays null, and iconSupplier builds a BuffIcon from
		 * the given index.
		 */
		public static SourceRef buffIcon(String label, int buffIconIndex) {
			return new SourceRef(
					null,
					label,
					"buffIcon:" + label,
					Icons.BUFFS,
					buffIconIndex);
		}

		/**
		 * Like buff(), this is keyed by class name, so instances of one trait class merge.
		 */
		public static SourceRef trait(Trait trait) {
			return new SourceRef(
					Objects.requireNonNull(trait),
					safeName(trait, () -> trait.name()),
					"trait:" + trait.getClass().getName(),
					Icons.TALENT,
					BUFF_ICON_NONE);
		}

		/**
		 * Boxes the icon index into raw as an Integer, which iconSupplier turns into
		 * TraitUi.icon(iconIndex).
		 */
		public static SourceRef traitIcon(String label, int iconIndex) {
			return new SourceRef(
					iconIndex,
					label,
					"traitIcon:" + label,
					Icons.TALENT,
					BUFF_ICON_NONE);
		}

		/** 天气图层来源；{@code intensity} 用于选择图标。 */
		public static SourceRef weather(String label, WeatherType type, float intensity) {
			// A null type falls back to CLOUDY in both the merge key and the icon data, so all
			// refs for one weather type merge.
			WeatherType t = type != null ? type : WeatherType.CLOUDY;
			return new SourceRef(
					new WeatherRefData(t, intensity),
					label,
					"weather:" + t.name(),
					Icons.INFO,
					BUFF_ICON_NONE);
		}

		/**
		 * Rings are keyed by class name, so two rings of one kind merge and later show as
		 * "label×2". Other items are keyed by identity hash, so each instance stays its own term.
		 * A null item throws NullPointerException from requireNonNull.
		 */
		public static SourceRef item(Item item) {
			String mergeKey = (item instanceof Ring ? "ring:" : "item:")
					+ (item instanceof Ring ? item.getClass().getName() : System.identityHashCode(item));
			return new SourceRef(
					Objects.requireNonNull(item),
					safeName(item, () -> Messages.titleCase(item.name())),
					mergeKey,
					Icons.BACKPACK,
					BUFF_ICON_NONE);
		}

		/**
		 * Hooks of other kinds, and null, become a text source named after the simple class name,
		 * with the warning icon.
		 */
		public static SourceRef hook(GameHook hook) {
			if (hook instanceof Trait) return trait((Trait) hook);
			if (hook instanceof Item) return item((Item) hook);
			if (hook instanceof Buff) return buff((Buff) hook);
			return text(hook != null ? hook.getClass().getSimpleName() : "?", Icons.WARNING);
		}

		public static SourceRef text(String label, Icons icon) {
			return new SourceRef(null, label, "text:" + label, icon, BUFF_ICON_NONE);
		}

		/** Picks the right overload for a resolved source object; falls back to {@link #text} when unknown. */
		public static SourceRef resolve(Object obj, String fallbackLabel, Icons fallbackIcon) {
			// Trait, Item and Buff are tested before GameHook; hook() would send those same types
			// to the same factories anyway. fallbackIcon is used only by the text branch.
			if (obj instanceof Trait) return trait((Trait) obj);
			if (obj instanceof Item) return item((Item) obj);
			if (obj instanceof Buff) return buff((Buff) obj);
			if (obj instanceof Talent) return talent((Talent) obj);
			if (obj instanceof GameHook) return hook((GameHook) obj);
			// fallbackLabel wins over the class name; a null obj with no fallback label gives "?".
			String label = fallbackLabel != null ? fallbackLabel : (obj != null ? obj.getClass().getSimpleName() : "?");
			return text(label, fallbackIcon);
		}

		/** Uses the class name while {@link Gdx#app} is unset, otherwise the supplied name. */
		private static String safeName(Object obj, Supplier<String> name) {
			// With no libGDX application running, the name supplier is never called and the simple
			// class name is used instead.
			if (Gdx.app == null) {
				return obj != null ? obj.getClass().getSimpleName() : "?";
			}
			return name.get();
		}

		/**
		 * Icon data for weather sources, stored in raw so that iconSupplier can recognise weather
		 * refs by type.
		 */
		public static final class WeatherRefData {
			final WeatherType type;
			final float intensity;

			public WeatherRefData(WeatherType type, float intensity) {
				this.type = type != null ? type : WeatherType.CLOUDY;
				this.intensity = intensity;
			}
		}

		public static final class ElementRefData {
			String elementKey;
		}

		// The images that iconSupplier() hands out for weather and element sources.
		public static Image weatherImage(WeatherRefData w) {
			return HeroStatSummary.weatherIcon(w.type, w.intensity);
		}

		public static Image elementImage(ElementRefData e) {
			return HeroStatSummary.elementIcon(e.elementKey);
		}

		public Supplier<Image> iconSupplier() {
			// Each branch captures the value it needs and defers image creation until the supplier
			// is called. The method returns null only when no branch matches and fallbackIcon is
			// null, e.g. for text(label, null).
			if (raw instanceof WeatherRefData) {
				return new SourceRefSupplier(raw, 0);
			}
			if (raw instanceof ElementRefData) {
				return new SourceRefSupplier(raw, 1);
			}
			if (raw instanceof Trait) {
				Trait t = (Trait) raw;
				return () -> TraitUi.icon(t.icon());
			}
			if (raw instanceof Item) {
				Item item = (Item) raw;
				return () -> new ItemSprite(item);
			}
			if (raw instanceof Buff) {
				Buff buff = (Buff) raw;
				// A buff whose icon equals the sentinel falls through. Because buff() stores
				// BUFF_ICON_NONE and Icons.BUFFS, such a buff ends at the generic buffs icon.
				if (buff.icon() != BUFF_ICON_NONE) {
					return () -> new BuffIcon(buff, true);
				}
			}
			if (raw instanceof Integer) {
				int iconIndex = (Integer) raw;
				return () -> TraitUi.icon(iconIndex);
			}
			if (raw instanceof Talent) {
				Talent talent = (Talent) raw;
				return () -> new TalentIcon(talent);
			}
			// Reached by buffIcon() refs, whose raw is null.
			if (buffIconIndex != BUFF_ICON_NONE) {
				int resolved = buffIconIndex;
				return () -> new BuffIcon(resolved, true);
			}
			if (fallbackIcon != null) {
				Icons icon = fallbackIcon;
				return () -> Icons.get(icon);
			}
			return null;
		}
	}

	/**
	 * One stat row: label, total and optional base text, plus the source terms that explain the
	 * total.
	 */
	public static final class StatEntry {
		public final String label;
		public final String totalText;
		public final String baseText;
		public final List<SourceTerm> terms;
		/** Optional note; null if absent. */
		public final String note;
		public final boolean noteDanger;

		public StatEntry(String label, String totalText, String baseText,
				List<SourceTerm> terms, String note, boolean noteDanger) {
			this.label = label;
			this.totalText = totalText;
			this.baseText = baseText;
			// The terms are copied into an unmodifiable list, so a null list throws
			// NullPointerException.
			this.terms = Collections.unmodifiableList(new ArrayList<>(terms));
			this.note = note;
			this.noteDanger = noteDanger;
		}

		/** Per-term color, shaded by magnitude against a stat-specific scale. */
		public int termColor(SourceTerm term) {
			// The scale depends on the stat. A regen term of magnitude 0.25 on scale 0.25 gives t
			// = 0.25/0.5 = 0.5. The same 0.25 on a stat with scale 15 gives t ≈ 0.016 and stays
			// near the gradient's start.
			return HeroStatSummary.gradientColor(term.positive, term.magnitude, statHalfScale(label));
		}

		public String termColorTag(SourceTerm term) {
			return HeroStatSummary.formatColorTag(termColor(term));
		}

		/** Per-stat half-saturation scale for the term color gradient. */
		private static float statHalfScale(String label) {
			// Matching is by localized label text, so the label must equal the exact Messages
			// string for the stat. Labels such as damage or evasion match none and use 15.
			if (label == null) return 15f;
			if (label.equals(Messages.get(HeroStatSummary.class, "stat_regen")))    return 0.250f;
			if (label.equals(Messages.get(HeroStatSummary.class, "stat_move_spd"))) return 35f;
			if (label.equals(Messages.get(HeroStatSummary.class, "stat_atk_spd")))  return 35f;
			if (label.equals(Messages.get(HeroStatSummary.class, "stat_view")))   return 2.5f;
			if (label.equals(Messages.get(HeroStatSummary.class, "stat_str")))     return 2.5f;
			if (label.equals(Messages.get(HeroStatSummary.class, "stat_stealth"))) return 2.5f;
			if (label.equals(Messages.get(HeroStatSummary.class, "stat_hp")))      return 25f;
			return 15f;
		}

		/** Sources (and optional note) only; no stat name, total, or base line. */
		public String formatSourcesOnly(boolean compactSources, Map<String, Supplier<Image>> imageBank, String bankKey) {
			StringBuilder sb = new StringBuilder();
			// wrapSourcesInParens is false here, so the sources are not wrapped in " ( … )".
			appendSourcesAndNote(sb, false, compactSources, imageBank, bankKey);
			return sb.toString();
		}

		/**
		 * Total text with the {@code per_turn_suffix} message stripped.
		 * Leaves values without that suffix unchanged.
		 */
		public String shortTotalText() {
			String suffix = Messages.get(HeroStatSummary.class, "per_turn_suffix");
			// Only a trailing copy of the suffix message is removed. An empty suffix message
			// disables stripping, so no text is cut.
			if (totalText != null && !suffix.isEmpty() && totalText.endsWith(suffix)) {
				return totalText.substring(0, totalText.length() - suffix.length());
			}
			return totalText;
		}

		/**
		 * Full popup detail: stat name, total, note, base line and per-source lines.
		 *
		 * @param compactSources if true, use small inline icons registered in {@code imageBank}
		 * @param imageBank per-title image map; {@code bankKey} is the key prefix
		 */
		public String formatPopupDetail(boolean compactSources, Map<String, Supplier<Image>> imageBank, String bankKey) {
			StringBuilder sb = new StringBuilder();
			sb.append(label).append(": ").append(totalText);
			if (note != null && !note.isEmpty()) {
				// Danger notes use the "r" tag and other notes use "o", the same choice
				// appendSourcesAndNote makes.
				String tag = noteDanger ? "r" : "o";
				sb.append(" <").append(tag).append(">(").append(note).append(")</>");
			}
			// The blank line and base line appear only when there is something below the header;
			// each term line starts with its own newline.
			if (baseText != null || !terms.isEmpty()) {
				sb.append("\n");
				if (baseText != null) sb.append("\n").append(Messages.get(HeroStatSummary.class, "base_prefix")).append(baseText);
				// Icon keys are bankKey_0, bankKey_1 and so on, so reusing bankKey for another
				// entry in the same imageBank overwrites earlier suppliers.
				appendPopupTermLines(sb, terms, statHalfScale(label), compactSources, imageBank, bankKey);
			}
			return sb.toString();
		}

		private void appendSourcesAndNote(StringBuilder sb, boolean wrapSourcesInParens, boolean compactSources,
				Map<String, Supplier<Image>> imageBank, String bankKey) {
			boolean hasTerms = !terms.isEmpty();
			if (hasTerms) {
				if (wrapSourcesInParens) {
					sb.append(" (");
				}
				if (baseText != null) {
					sb.append(baseText);
				}
				for (int i = 0; i < terms.size(); i++) {
					SourceTerm term = terms.get(i);
					sb.append(termColorTag(term));
					// The sign is left off only for a positive first term with no base text. With
					// base "10" and terms +2 and -1, the output reads 10, +, icon, 2, then -,
					// icon, 1. Without a base, the first +2 shows as just the icon and 2.
					if (baseText != null || i > 0 || !term.positive) {
						sb.append(term.positive ? '+' : '-');
					}
					String tag = registerTermIcon(term, compactSources, imageBank, bankKey + "_" + i);
					if (tag == null) {
						// No icon available: show the source label instead.
						tag = "(" + term.source.label + ")";
					}
					sb.append(tag).append(term.amountText).append("</>");
				}
				if (wrapSourcesInParens) {
					sb.append(')');
				}
			}
			if (note != null && !note.isEmpty()) {
				String noteTag = noteDanger ? "r" : "o";
				// Adds a separating space unless the text is empty or already ends with one.
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
					sb.append(' ');
				}
				sb.append('<').append(noteTag).append('>');
				// The note appears bare only when it is the whole output (no terms and no
				// wrapping); otherwise it is parenthesised to set it apart from the sources.
				if (!wrapSourcesInParens && !hasTerms) {
					sb.append(note);
				} else {
					sb.append('(').append(note).append(')');
				}
				sb.append("</>");
			}
		}
	}

	/** Shared rendering for the per-source term lines (popup only): colored gradient, no note parens. */
	public static void appendPopupTermLines(StringBuilder sb, List<SourceTerm> terms, float halfScale, boolean useImages, Map<String, Supplier<Image>> imageBank, String bankKey) {
		// Each term gets its own line: an optional icon tag and a space, then the colored
		// detailLine. Unlike the inline form, the sign comes from detailLine itself.
		for (int i = 0; i < terms.size(); i++) {
			SourceTerm term = terms.get(i);
			String colorTag = formatColorTag(gradientColor(term.positive, term.magnitude, halfScale));
			String tag = registerTermIcon(term, useImages, imageBank, bankKey + "_" + i);
			sb.append("\n");
			if (tag != null) sb.append(tag).append(' ');
			sb.append(colorTag).append(term.detailLine).append("</>");
		}
	}

	/** Sums contributions per source (merged by {@link SourceRef#mergeKey}) into terms. */
	public static final class TermAccumulator {
		/**
		 * Running sums for one mergeKey. count is the number of add calls merged, which is the
		 * number the "×count" ring label shows.
		 */
		public static final class Bucket {
			SourceRef ref;
			int count;
			float floatSum;
			int intSum;
			int minSum;
			int maxSum;
			boolean isRange;
			boolean rangeIsDirectValue;

			private Bucket() {}
		}

		/**
		 * LinkedHashMap keeps buckets in first-seen order, so built terms follow the order in
		 * which sources were first added.
		 */
		private final Map<String, Bucket> buckets = new LinkedHashMap<>();

		public void addFloat(SourceRef ref, float value) {
			// Near-zero contributions are dropped before a bucket is created, so they neither add
			// a term nor raise count.
			if (ref == null || Math.abs(value) < 0.0001f) return;
			// The first ref for a key is kept; later refs with the same key only add to the sums.
			Bucket bucket = buckets.computeIfAbsent(ref.mergeKey, key -> {
				Bucket next = new Bucket();
				next.ref = ref;
				return next;
			});
			bucket.count++;
			bucket.floatSum += value;
		}

		public void addInt(SourceRef ref, int value) {
			if (ref == null || value == 0) return;
			Bucket bucket = buckets.computeIfAbsent(ref.mergeKey, key -> {
				Bucket next = new Bucket();
				next.ref = ref;
				return next;
			});
			bucket.count++;
			bucket.intSum += value;
		}

		public void addRange(SourceRef ref, int min, int max, boolean fixedRange) {
			// A range with min and max both zero is ignored, while a range such as 0..3 is kept.
			if (ref == null || (min == 0 && max == 0)) return;
			// isRange and rangeIsDirectValue are set only when the bucket is created, so the first
			// addRange call's fixedRange wins for that source.
			Bucket bucket = buckets.computeIfAbsent(ref.mergeKey, key -> {
				Bucket next = new Bucket();
				next.ref = ref;
				next.isRange = true;
				next.rangeIsDirectValue = fixedRange;
				return next;
			});
			bucket.count++;
			bucket.minSum += min;
			bucket.maxSum += max;
		}

		public List<SourceTerm> buildFloatTerms(String suffix) {
			List<SourceTerm> terms = new ArrayList<>();
			for (Bucket bucket : buckets.values()) {
				// Nets that cancel are dropped, e.g. +0.5 and -0.5 from one source sum to 0 and
				// give no term. Buckets filled only by addInt or addRange have floatSum 0 and are
				// skipped here as well.
				if (Math.abs(bucket.floatSum) < 0.005f) continue;
				boolean positive = bucket.floatSum > 0;
				// Two rings of one class each adding 0.1 give count 2, the label "label×2" and an
				// amount of 0.2.
				String label = (bucket.count > 1 && bucket.ref.raw instanceof Ring)
						? bucket.ref.label + "×" + bucket.count
						: bucket.ref.label;
				String amount = StatCollectorSupport.fmtFloat(Math.abs(bucket.floatSum)) + suffix;
				String sign = bucket.floatSum > 0 ? "+" : "-";
				terms.add(new SourceTerm(
						bucket.ref,
						positive,
						amount,
						label + ": " + sign + amount,
						Math.abs(bucket.floatSum)));
			}
			return terms;
		}

		public List<SourceTerm> buildIntTerms(String suffix) {
			List<SourceTerm> terms = new ArrayList<>();
			for (Bucket bucket : buckets.values()) {
				// The same zero rule applies here; buckets filled only by float or range adds have
				// intSum 0 and give no int term.
				if (bucket.intSum == 0) continue;
				String label = (bucket.count > 1 && bucket.ref.raw instanceof Ring)
						? bucket.ref.label + "×" + bucket.count
						: bucket.ref.label;
				String amount = Integer.toString(Math.abs(bucket.intSum)) + suffix;
				terms.add(new SourceTerm(
						bucket.ref,
						bucket.intSum > 0,
						amount,
						label + ": " + StatCollectorSupport.signedInt(bucket.intSum) + suffix,
						Math.abs(bucket.intSum)));
			}
			return terms;
		}

		public List<SourceTerm> buildRangeTerms() {
			List<SourceTerm> terms = new ArrayList<>();
			for (Bucket bucket : buckets.values()) {
				if (bucket.minSum == 0 && bucket.maxSum == 0) continue;
				String label = (bucket.count > 1 && bucket.ref.raw instanceof Ring)
						? bucket.ref.label + "×" + bucket.count
						: bucket.ref.label;
				// A term counts as positive only if both ends are non-negative, so sums of -1..3
				// are shown as negative.
				boolean positive = bucket.maxSum >= 0 && bucket.minSum >= 0;
				// Equal ends print one number. Otherwise both ends print as absolute values in the
				// form "~min~max", e.g. sums 2 and 5 give "~2~5".
				String amount = bucket.minSum == bucket.maxSum
						? Integer.toString(Math.abs(bucket.minSum))
						: "~" + Math.abs(bucket.minSum) + "~" + Math.abs(bucket.maxSum);
				// Direct-value ranges print without a sign, as a value rather than a bonus.
				String detail = bucket.rangeIsDirectValue
						? label + ": " + amount
						: label + ": " + (positive ? "+" : "-") + amount;
										// The magnitude is the mean of the absolute ends, e.g.
										// 2..5 gives 3.5.
										float magnitude = (Math.abs(bucket.minSum) + Math.abs(bucket.maxSum)) / 2f;
				terms.add(new SourceTerm(
						bucket.ref,
						positive,
						amount,
						detail,
						magnitude));
			}
			return terms;
		}
	}

	/** One element row in the resistance popup. */
	public static final class ElementEntry {
		public final String elementKey;
		public final String label;
		/** Final total after all modifiers (for header and color). */
		public final int totalPercent;
		/** Base attribute percentage for the element. */
		public final int basePercent;
		/**
		 * Three separate source layers, each rendered under its own heading; all three are copied
		 * into unmodifiable lists.
		 */
		public final List<SourceTerm> directTerms;
		public final List<SourceTerm> personalTerms;
		public final List<SourceTerm> weatherTerms;

		public ElementEntry(String elementKey, String label, int totalPercent,
				int basePercent,
				List<SourceTerm> directTerms,
				List<SourceTerm> personalTerms,
				List<SourceTerm> weatherTerms) {
			this.elementKey = elementKey;
			this.label = label;
			this.totalPercent = totalPercent;
			this.basePercent = basePercent;
			this.directTerms = Collections.unmodifiableList(new ArrayList<>(directTerms));
			this.personalTerms = Collections.unmodifiableList(new ArrayList<>(personalTerms));
			this.weatherTerms = Collections.unmodifiableList(new ArrayList<>(weatherTerms));
		}

		public String title() {
			return Messages.get(HeroStatSummary.class, "resist_title_fmt", label);
		}

		/** Sign of the layer's net contribution: +1 only up-sum, -1 only down-sum, else 0. */
		private static int netSign(List<SourceTerm> terms) {
			// An empty list or mixed signs both give 0. For example, one positive and one negative
			// term return 0 even if one clearly outweighs the other.
			boolean up = false, down = false;
			for (SourceTerm t : terms) {
				if (t.positive) up = true; else down = true;
			}
			return (up && !down) ? 1 : (down && !up) ? -1 : 0;
		}

		public int personalNetSign() { return netSign(personalTerms); }

		public int weatherNetSign()  { return netSign(weatherTerms); }

		/** Full popup detail (title shown separately in the header). */
		public String formatPopupDetail(boolean compactSources, Map<String, Supplier<Image>> imageBank, String bankKey) {
			StringBuilder sb = new StringBuilder();
			// A zero total uses its own message instead of a colored "0%".
			if (totalPercent != 0) {
				sb.append(Messages.get(HeroStatSummary.class, "cur_resist_prefix"))
						.append(formatColorTag(percentGradientColor(totalPercent)))
						.append(totalPercent).append("%</>");
			} else {
				sb.append(Messages.get(HeroStatSummary.class, "cur_resist_zero"));
			}
			// The base percentage and the direct terms share the direct heading; the base line is
			// colored by its own percentage.
			if (basePercent != 0 || !directTerms.isEmpty()) {
				sb.append("\n\n").append(Messages.get(HeroStatSummary.class, "direct_sources"));
				if (basePercent != 0) {
					int color = percentGradientColor(basePercent);
					sb.append("\n").append(formatColorTag(color))
							.append(Messages.get(HeroStatSummary.class, "base_attr_prefix"))
							.append(StatCollectorSupport.signedInt(basePercent)).append("%</>");
				}
				// Element sections use a fixed half-scale of 35 rather than statHalfScale. The key
				// suffixes _d, _p and _w_ keep icon keys from the three sections apart in one
				// imageBank.
				appendPopupTermLines(sb, directTerms, 35f, compactSources, imageBank, bankKey + "_d");
			}
			if (!personalTerms.isEmpty()) {
				sb.append("\n\n").append(Messages.get(HeroStatSummary.class, "personal_sources"));
				appendPopupTermLines(sb, personalTerms, 35f, compactSources, imageBank, bankKey + "_p");
			}
			if (!weatherTerms.isEmpty()) {
				sb.append("\n\n").append(Messages.get(HeroStatSummary.class, "weather_sources"));
				for (int i = 0; i < weatherTerms.size(); i++) {
					SourceTerm term = weatherTerms.get(i);
					String tag = registerTermIcon(term, compactSources, imageBank, bankKey + "_w_" + i);
					// Weather lines add an up or down arrow by sign and use weatherColor's
					// separate palette instead of gradientColor.
					String dir = term.positive ? "▲ " : "▼ ";
					String colorTag = formatColorTag(weatherColor(term.positive, term.magnitude));
					sb.append("\n");
					if (tag != null) sb.append(tag).append(' ');
					sb.append(colorTag).append(dir).append(term.detailLine).append("</>");
				}
			}
			// The no-extra-modifiers line appears only when all three source sections were
			// skipped.
			if (basePercent == 0 && directTerms.isEmpty() && personalTerms.isEmpty() && weatherTerms.isEmpty()) {
				sb.append("\n\n").append(Messages.get(HeroStatSummary.class, "no_extra_mods"));
			}
			return sb.toString();
		}
	}

	private static final String FMT_COLOR_PREFIX = "<#";

	/** Hex color tag accepted by {@code RenderedText} markup (e.g. {@code <#RRGGBB>}). */
	public static String formatColorTag(int rgb) {
		// Only the low 24 bits are kept, e.g. 0x12AB34 gives "<#12AB34>" and 0xFFFFFFFF gives
		// "<#FFFFFF>". Locale.ROOT keeps the hex digits ASCII.
		return String.format(Locale.ROOT, FMT_COLOR_PREFIX + "%06X>", rgb & 0xFFFFFF);
	}

	/**
	 * Color for a positive or negative term, shaded by magnitude.
	 *
	 * @param halfScale the magnitude at which the gradient reaches ~halfway to its ceiling
	 *        (smaller ⇒ saturates sooner; larger ⇒ smaller values stay subtler)
	 */
	public static int gradientColor(boolean positive, float magnitude, float halfScale) {
		// t = m/(h+m) rises from 0 toward 1 and reaches 0.5 when m equals h: m=15 with h=15 gives
		// 0.5, and m=45 gives 0.75. The 0.01 floor on h avoids dividing zero by zero when both are
		// 0.
		float m = Math.max(0f, magnitude);
		float h = Math.max(0.01f, halfScale);
		float t = m / (h + m);
		int r, g, b;
		if (positive) {
			r = Interpolation.offset(t, -172f, 188f);
			g = Interpolation.offset(t, 19f, 236f);
			b = Interpolation.offset(t, -152f, 192f);
		} else {
			r = Interpolation.offset(t, 13f, 242f);
			g = Interpolation.offset(t, -160f, 188f);
			b = Interpolation.offset(t, -166f, 182f);
		}
		// Each channel is masked to 8 bits before being packed as 0xRRGGBB.
		return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}

	/** Color for a signed percentage (half-scale 35); -1 when it rounds to zero. */
	public static int percentGradientColor(float value) {
		// Rounding decides the zero case. A value of 0.4 returns 0xFFFFFFFF (white once
		// formatColorTag masks it), while -0.6 rounds to -1 and takes the negative gradient with
		// magnitude 0.6.
		int v = Math.round(value);
		if (v == 0) return 0xFFFFFFFF;
		return gradientColor(v > 0, Math.abs(value), 35f);
	}

	/** Magnitude-shaded color for a weather layer line, using 35 as the half-saturation scale. */
	public static int weatherColor(boolean positive, float layerValue) {
		float m = Math.max(0f, layerValue);
		// The same t formula with a fixed half-scale of 35, so a layer value of 35 gives t = 0.5.
		float t = m / (35f + m);
		int r, g, b;
		if (positive) {
			r = Interpolation.offset(t, -8f, 253f);
			g = Interpolation.offset(t, -72f, 230f);
			b = Interpolation.offset(t, -127f, 138f);
		} else {
			r = Interpolation.offset(t, -130f, 186f);
			g = Interpolation.offset(t, -41f, 230f);
			b = Interpolation.offset(t, -5f, 253f);
		}
		return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}

	/** Hover text for the active weather layers. */
	public static String weatherHoverText() {
		return ElementAndWeatherStatCollector.weatherHoverText();
	}

	/** Currently active weather layers. */
	public static List<WeatherType> activeWeatherLayers() {
		return ElementAndWeatherStatCollector.activeWeatherLayers();
	}

	/** Intensity of the given weather layer. */
	public static float weatherLayerIntensity(WeatherType type) {
		return ElementAndWeatherStatCollector.weatherLayerIntensity(type);
	}

	public static Image weatherIcon(WeatherType type, float intensity) {
		return ElementAndWeatherStatCollector.weatherIcon(type, intensity);
	}

	public static void applyWeatherIcon(Image icon, WeatherType type, float intensity) {
		ElementAndWeatherStatCollector.applyWeatherIcon(icon, type, intensity);
	}

	/** Element icon for popups. */
	public static Image elementIcon(String elementKey) {
		return ElementAndWeatherStatCollector.elementIcon(elementKey);
	}

	/**
	 * Registers the term's icon in {@code imageBank} under {@code key}.
	 *
	 * @return inline image tag {@code <i:key>}, or null if images are off, imageBank/term is unusable, or there is no icon
	 */
	public static String registerTermIcon(SourceTerm term, boolean useImages, Map<String, Supplier<Image>> imageBank, String key) {
		// Whenever this returns null, callers render without an icon; appendSourcesAndNote shows
		// the source label in parentheses instead.
		if (!useImages || imageBank == null || term == null) return null;
		Supplier<Image> icon = term.source.iconSupplier();
		if (icon == null) return null;
		// put replaces any supplier already stored under key, so keys must be unique within one
		// popup's imageBank.
		imageBank.put(key, icon);
		return "<i:" + key + ">";
	}

}
