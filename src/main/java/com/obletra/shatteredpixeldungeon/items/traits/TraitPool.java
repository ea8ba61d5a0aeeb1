/*
 * Sorts trait classes into tags, tracks which playstyle the hero is using, and builds three-card
 * trait offers. Combat code feeds hits, shots, casts and ally events into a Usage score kept in
 * the hero's belongings. matchedTag reads those scores, or the hero's gear when too little has
 * been recorded, and rollOffer uses the result to fill its cards. Each offer then halves the
 * scores, so recent play outweighs older play. Cards are stored as class names, plus a wildcard
 * placeholder that resolveTagSelect later turns into a real trait; classes and instantiate turn
 * saved names back into classes or objects.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SaveAliases;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.SpiritBow;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.HashMap;

public class TraitPool {

	/**
	 * Only these five tags count as playstyles: they make up Usage.total, they are the candidates
	 * in matchedTag, and their order settles ties there, because the first highest score wins.
	 */
	private static final Tag[] PLAYSTYLE_TAGS = {
			Tag.MELEE, Tag.RANGED, Tag.GUN, Tag.WAND, Tag.SUMMON };

	public enum Tag {
		MELEE("tag_melee"), RANGED("tag_ranged"), GUN("tag_gun"), WAND("tag_wand"), SUMMON("tag_summon"),
		ELEMENT("tag_element"), GENERIC("tag_generic");

		private final String key;

		Tag(String key) {
			this.key = key;
		}

		/**
		 * When no libGDX application is running, this returns the raw message key instead of
		 * looking up localized text.
		 */
		public String title() {
			return Gdx.app == null
					? key
					: Messages.get(TraitPool.class, key);
		}
	}

	/**
	 * Each trait class maps to one tag, and tagOf treats any class missing here as GENERIC.
	 */
	private static final HashMap<Class<? extends Trait>, Tag> TAGS = new HashMap<>();

	static {
		TAGS.put(ForesightCounterTrait.class, Tag.MELEE);
		TAGS.put(InterceptionThrustTrait.class, Tag.MELEE);
		TAGS.put(BlindspotAssassinTrait.class, Tag.MELEE);
		TAGS.put(BonebreakCrashTrait.class, Tag.MELEE);
		TAGS.put(VengefulPressureTrait.class, Tag.MELEE);
		TAGS.put(MissMaryTrait.class, Tag.MELEE);
		TAGS.put(ParryMasterTrait.class, Tag.MELEE);
		TAGS.put(WallBastionTrait.class, Tag.MELEE);

		TAGS.put(ThrowingMasterTrait.class, Tag.RANGED);
		TAGS.put(BondEnergyTrait.class, Tag.RANGED);
		TAGS.put(SeaOdeTrait.class, Tag.RANGED);
		TAGS.put(DeftBowstringTrait.class, Tag.RANGED);
		TAGS.put(AfterimageDuplicationTrait.class, Tag.RANGED);

		TAGS.put(GunKataTrait.class, Tag.GUN);
		TAGS.put(PointBlankShotTrait.class, Tag.GUN);
		TAGS.put(QuicksandTrait.class, Tag.GUN);
		TAGS.put(FinishingShotTrait.class, Tag.GUN);

		TAGS.put(SpellshiftTrait.class, Tag.WAND);
		TAGS.put(EchoTrait.class, Tag.WAND);
		TAGS.put(SpellCorrectionTrait.class, Tag.WAND);
		TAGS.put(ArcaneFocusTrait.class, Tag.WAND);
		TAGS.put(OverflowingOverloadTrait.class, Tag.WAND);
		TAGS.put(InstantSpellbladeTrait.class, Tag.WAND);
		TAGS.put(CovertCastingTrait.class, Tag.WAND);
		TAGS.put(MagicPenetrationTrait.class, Tag.WAND);
		TAGS.put(EnergySiphonTrait.class, Tag.WAND);

		TAGS.put(PincerResonanceTrait.class, Tag.SUMMON);
		TAGS.put(SoulcoreScapegoatTrait.class, Tag.SUMMON);
		TAGS.put(AllOutRallyTrait.class, Tag.SUMMON);
		TAGS.put(PsionicNourishmentTrait.class, Tag.SUMMON);

		TAGS.put(ElementalistTrait.class, Tag.ELEMENT);
		TAGS.put(ElementalBladeTrait.class, Tag.ELEMENT);
		TAGS.put(BloodfireBurstTrait.class, Tag.ELEMENT);

		TAGS.put(WallRunnerTrait.class, Tag.GENERIC);
		TAGS.put(CatsPawTrait.class, Tag.GENERIC);
		TAGS.put(IncorporealTrait.class, Tag.GENERIC);
		TAGS.put(AgilityTrait.class, Tag.GENERIC);
		TAGS.put(RefractionShieldTrait.class, Tag.GENERIC);
		TAGS.put(StandFirmTrait.class, Tag.GENERIC);
		TAGS.put(RobustTrait.class, Tag.GENERIC);
		TAGS.put(SilentEnduranceTrait.class, Tag.GENERIC);
	}

	public static Tag tagOf(Class<? extends Trait> cls) {
		Tag tag = TAGS.get(cls);
		return tag == null ? Tag.GENERIC : tag;
	}

	public static Tag[] getPlaystyleTags() {
		return PLAYSTYLE_TAGS;
	}

	/**
	 * Each entry is a pair: element 0 is the message key for the overlap note, and element 1 lists
	 * the talents the trait overlaps with, checked in the listed order.
	 */
	private static final HashMap<Class<? extends Trait>, Object[]> TALENT_OVERLAP = new HashMap<>();

	static {
		TALENT_OVERLAP.put(PointBlankShotTrait.class,
				new Object[]{"overlap_point_blank", new Talent[]{Talent.POINT_BLANK}});
		TALENT_OVERLAP.put(AgilityTrait.class,
				new Object[]{"overlap_agility", new Talent[]{Talent.EVASIVE_ARMOR}});
		TALENT_OVERLAP.put(InstantSpellbladeTrait.class,
				new Object[]{"overlap_spellblade", new Talent[]{Talent.EMPOWERED_STRIKE}});
		TALENT_OVERLAP.put(OverflowingOverloadTrait.class,
				new Object[]{"overlap_overload", new Talent[]{Talent.EXCESS_CHARGE}});
		TALENT_OVERLAP.put(BlindspotAssassinTrait.class,
				new Object[]{"overlap_blindspot", new Talent[]{Talent.SUCKER_PUNCH}});
		TALENT_OVERLAP.put(CovertCastingTrait.class,
				new Object[]{"overlap_covert", new Talent[]{Talent.INSCRIBED_STEALTH, Talent.PROTECTIVE_SHADOWS}});
		TALENT_OVERLAP.put(RefractionShieldTrait.class,
				new Object[]{"overlap_refraction", new Talent[]{Talent.IRON_WILL, Talent.BACKUP_BARRIER,
						Talent.AGGRESSIVE_BARRIER, Talent.PROTECTIVE_SHADOWS}});
		TALENT_OVERLAP.put(RobustTrait.class,
				new Object[]{"overlap_robust", new Talent[]{Talent.STRONGMAN}});
	}

	/**
	 * Returns null when the hero has none of the overlapping talents; otherwise it returns the
	 * localized note with the title of the first owned talent filled in.
	 */
	public static String overlapNote(Hero hero, Class<? extends Trait> cls) {
		Talent t = overlapTalent(hero, cls);
		if (t == null) return null;
		return Messages.get(TraitPool.class, (String) TALENT_OVERLAP.get(cls)[0], t.title());
	}

	/**
	 * Returns null for a trait without an overlap entry or for a null hero. For
	 * RefractionShieldTrait, a hero with both BACKUP_BARRIER and PROTECTIVE_SHADOWS gets
	 * BACKUP_BARRIER because it is listed first.
	 */
	public static Talent overlapTalent(Hero hero, Class<? extends Trait> cls) {
		Object[] e = TALENT_OVERLAP.get(cls);
		if (e == null || hero == null) return null;
		for (Talent t : (Talent[]) e[1]) {
			if (hero.hasTalent(t)) return t;
		}
		return null;
	}

	/**
	 * Lists the trait classes the hero doesn't already own, skipping any in excluded and, unless
	 * tag is null, any with a different tag. A null excluded list excludes nothing.
	 */
	public static ArrayList<Class<? extends Trait>> available(Hero hero,
	                                                          Tag tag,
	                                                          ArrayList<Class<? extends Trait>> excluded) {
		ArrayList<Class<? extends Trait>> pool = new ArrayList<>();
		for (Class<? extends Trait> cls : Trait.ALL_TRAIT_CLASSES) {
			if (Trait.getTrait(hero, cls) != null) continue;
			if (excluded != null && excluded.contains(cls)) continue;
			if (tag != null && tagOf(cls) != tag) continue;
			pool.add(cls);
		}
		return pool;
	}

	/**
	 * Turns stored card names back into trait classes, resolving save aliases first. Null entries,
	 * the wildcard placeholder, unknown names and non-trait classes are dropped, so the result can
	 * be shorter than the input.
	 */
	public static ArrayList<Class<? extends Trait>> classes(ArrayList<String> names) {
		ArrayList<Class<? extends Trait>> out = new ArrayList<>();
		if (names == null) return out;
		for (String key : names) {
			if (key == null || "@tag_select".equals(key)) continue;
			Class<?> cls = Reflection.forName(SaveAliases.resolveAlias(key));
			if (cls != null && Trait.class.isAssignableFrom(cls)) {
				out.add((Class<? extends Trait>) cls);
			}
		}
		return out;
	}

	/**
	 * Resolves one key the same way as classes and returns a fresh instance, or null.
	 */
	public static Trait instantiate(String key) {
		if (key == null || "@tag_select".equals(key)) return null;
		Class<?> cls = Reflection.forName(SaveAliases.resolveAlias(key));
		if (cls != null && Trait.class.isAssignableFrom(cls)) {
			return Reflection.newInstance((Class<? extends Trait>) cls);
		}
		return null;
	}

	/**
	 * Scores are indexed by Tag ordinal. ELEMENT and GENERIC have slots too, but none of the
	 * recorders here add to them and total ignores them.
	 */
	public static class Usage {

		public float[] score = new float[Tag.values().length];

		public void add(Tag tag, float amt) {
			score[tag.ordinal()] += amt;
		}

		/**
		 * Halves every score, so 12 falls to 6 and then to 3 over two offers unless new play tops
		 * it up.
		 */
		public void decay() {
			for (int i = 0; i < score.length; i++) score[i] *= 0.5f;
		}

		public float total() {
			float total = 0f;
			for (Tag t : getPlaystyleTags()) total += score[t.ordinal()];
			return total;
		}

		public void store(Bundle bundle) {
			bundle.put("trait_usage", score);
		}

		/**
		 * Saves without the key leave the scores untouched. Only the entries both arrays share are
		 * copied, so a saved array of a different length can't overflow, and any slots it lacks
		 * keep their current values.
		 */
		public void restore(Bundle bundle) {
			if (!bundle.contains("trait_usage")) return;
			float[] loaded = bundle.getFloatArray("trait_usage");
			for (int i = 0; i < Math.min(loaded.length, score.length); i++) {
				score[i] = loaded[i];
			}
		}
	}

	/**
	 * Returns null when there is no hero or no belongings, and every recorder below then does
	 * nothing.
	 */
	private static Usage usage(Hero hero) {
		return (hero != null && hero.belongings != null) ? hero.belongings.traitUsage : null;
	}

	/**
	 * Counts as ranged any missile weapon, the spirit bow, any class whose full name contains
	 * .bowstring., and any class whose simple name contains bow in any letter case.
	 */
	private static boolean isRangedWeapon(Item w) {
		return w instanceof MissileWeapon
				|| w instanceof SpiritBow
				|| w.getClass().getName().contains(".bowstring.")
				|| w.getClass().getSimpleName().toLowerCase().contains("bow");
	}

	public static void recordWeaponHit(Hero hero, Item weapon) {
		Usage u = usage(hero);
		// Firearms are skipped here because gun shots are recorded through recordGunShot. Every
		// other hit adds 1 to RANGED or MELEE.
		if (u == null || weapon == null || weapon instanceof Firearm) return;
		if (isRangedWeapon(weapon)) u.add(Tag.RANGED, 1f);
		else u.add(Tag.MELEE, 1f);
	}

	public static void recordGunShot(Hero hero) {
		Usage u = usage(hero);
		if (u != null) u.add(Tag.GUN, 1f);
	}

	public static void recordWandCast(Hero hero) {
		Usage u = usage(hero);
		if (u != null) u.add(Tag.WAND, 1f);
	}

	/**
	 * Uses the global hero instead of a parameter. A target aligned as an ally adds half a point
	 * to SUMMON, while the hero itself and non-allies add nothing.
	 */
	public static void recordAllyDamage(Char target) {
		Usage u = usage(Dungeon.hero);
		if (u == null || target == null || target == Dungeon.hero) return;
		if (target.alignment == Char.Alignment.ALLY) u.add(Tag.SUMMON, 0.5f);
	}

	/**
	 * Once the playstyle scores total at least 10, returns the highest one, with ties going to the
	 * earlier tag. For example, MELEE 4, WAND 6.5 and SUMMON 0.5 total 11 and give WAND. Below 10,
	 * the hero's gear decides.
	 */
	public static Tag matchedTag(Hero hero) {
		Usage u = usage(hero);
		if (u != null && u.total() >= 10f) {
			Tag best = Tag.MELEE;
			for (Tag t : getPlaystyleTags()) {
				if (u.score[t.ordinal()] > u.score[best.ordinal()]) best = t;
			}
			return best;
		}
		return tagFromGear(hero);
	}

	/**
	 * Checks in a fixed priority: two or more allies on the level, then the equipped weapon's
	 * kind, then two or more wands anywhere in belongings, defaulting to MELEE. A MagesStaff
	 * yields WAND before the ranged check is reached.
	 */
	private static Tag tagFromGear(Hero hero) {
		if (hero == null || hero.belongings == null) return Tag.MELEE;

		int allies = 0;
		if (Dungeon.level != null) {
			for (Mob m : Dungeon.level.mobs) {
				if (m.alignment == Char.Alignment.ALLY) allies++;
			}
		}
		if (allies >= 2) return Tag.SUMMON;

		KindOfWeapon weapon = hero.belongings.weapon();
		if (weapon instanceof Firearm) return Tag.GUN;
		if (weapon instanceof MagesStaff) return Tag.WAND;
		if (weapon != null && isRangedWeapon(weapon)) return Tag.RANGED;

		int wands = 0;
		for (Item i : hero.belongings) if (i instanceof Wand) wands++;
		if (wands >= 2) return Tag.WAND;

		return Tag.MELEE;
	}

	public static String offerReason(Hero hero, ArrayList<String> cards, Class<? extends Trait> cls) {
		// The card's position decides the reason. Index 1 is the generic card and index 2 the
		// matched or wildcard card, while index 0, or a class not on the offer, gets the random
		// reason.
		int slot = cards == null ? -1 : cards.indexOf(cls.getName());
		Tag tag = tagOf(cls);

		if (slot == 1 && tag == Tag.GENERIC) {
			return Messages.get(TraitPool.class, "reason_generic");
		}
		if (slot == 2) {
			// A third card whose tag matches the current playstyle reads as matched. Otherwise it
			// came from the wildcard choice or a fallback, and the reason names its tag.
			if (tag == matchedTag(hero)) {
				return Messages.get(TraitPool.class, "reason_matched");
			}
			return Messages.get(TraitPool.class, "reason_chosen", tag.title());
		}
		return Messages.get(TraitPool.class, "reason_random", tag.title());
	}

	/**
	 * Excludes every trait already on the offer so the resolved card can't duplicate one. pick
	 * falls back to any tag if the chosen tag has nothing left.
	 */
	public static String resolveTagSelect(Hero hero, ArrayList<String> cards, Tag tag) {
		ArrayList<Class<? extends Trait>> excluded = classes(cards);
		Class<? extends Trait> picked = pick(hero, tag, excluded);
		return picked == null ? null : picked.getName();
	}

	/**
	 * Iterates all tags, including ELEMENT and GENERIC, and keeps a tag only if at least one
	 * unowned, unexcluded trait carries it.
	 */
	public static ArrayList<Tag> tagsWithTraits(Hero hero, ArrayList<Class<? extends Trait>> excluded) {
		ArrayList<Tag> tags = new ArrayList<>();
		for (Tag t : Tag.values()) {
			if (!available(hero, t, excluded).isEmpty()) tags.add(t);
		}
		return tags;
	}

	/**
	 * If the tag has no candidates, this draws from all tags instead, so it returns null only when
	 * no trait is left at all. The pick is appended to excluded, which must be non-null, so later
	 * picks in the same offer can't repeat it.
	 */
	private static Class<? extends Trait> pick(Hero hero,
	                                           Tag tag,
	                                           ArrayList<Class<? extends Trait>> excluded) {
		ArrayList<Class<? extends Trait>> pool = available(hero, tag, excluded);
		if (pool.isEmpty()) pool = available(hero, null, excluded);
		if (pool.isEmpty()) return null;

		Class<? extends Trait> picked = Random.element(pool);
		excluded.add(picked);
		return picked;
	}

	public static ArrayList<String> rollOffer(Hero hero) {
		ArrayList<Class<? extends Trait>> excluded = new ArrayList<>();
		ArrayList<String> cards = new ArrayList<>();

		Tag matched = matchedTag(hero);
		// A 15% roll decides both whether the third card is a tag placeholder and whether the
		// first card may share the matched tag.
		boolean wildcard = Random.Float() < 0.15f;

		ArrayList<Tag> slot1Pool = tagsWithTraits(hero, excluded);
		slot1Pool.remove(Tag.GENERIC);
		// Normally the first card avoids the matched tag so it offers something different. When
		// only one tag remains, that tag is kept even if it is the matched one.
		if (!wildcard && slot1Pool.size() > 1) slot1Pool.remove(matched);
		Tag slot1Tag = slot1Pool.isEmpty() ? null : Random.element(slot1Pool);
		Class<? extends Trait> slot1 = pick(hero, slot1Tag, excluded);
		if (slot1 != null) cards.add(slot1.getName());

		// The second card is drawn from GENERIC, and pick falls back to any tag if no generic
		// trait remains.
		Class<? extends Trait> generic = pick(hero, Tag.GENERIC, excluded);
		if (generic != null) cards.add(generic.getName());

		// the wildcard offers a placeholder card that is resolved later through resolveTagSelect
		if (wildcard && !tagsWithTraits(hero, excluded).isEmpty()) {
			// The placeholder is added only when some tag still has a trait left, so resolving it
			// later can find one.
			cards.add("@tag_select");
		} else {
			// The third card follows the matched playstyle, or any tag if that one is exhausted.
			Class<? extends Trait> slot3 = pick(hero, matched, excluded);
			if (slot3 != null) cards.add(slot3.getName());
		}

		Usage u = usage(hero);
		// The scores are halved after each offer, so matchedTag mostly reflects play since the
		// last few offers.
		if (u != null) u.decay();

		return cards;
	}
}
