/*
 * Builds the elemental-resistance and weather rows of a hero stat summary, reading everything live
 * from the hero, Dungeon and WeatherManager and keeping no state of its own. collectElement takes
 * the hero's base resistance and splits it into terms for the Danmaku pact buff, a crystal
 * necklace and the ice resist buff. It then adds per-source personal terms and at most one weather
 * term. Weather terms are named and iconed through weatherTypeForElement, weatherNameForType and
 * the frame helpers. formatAllWeatherOverview walks TRACKED_ELEMENTS into a tagged text block and
 * registers lazily built icons in a map supplied by the caller.
 */
package com.obletra.shatteredpixeldungeon.windows.stats;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.BlobImmunity;
import com.obletra.shatteredpixeldungeon.actors.buffs.FireImbue;
import com.obletra.shatteredpixeldungeon.actors.buffs.FrostImbue;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.WarmBelly;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.IceResistBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Brimstone;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.RattanArmor;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfElements;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;
import com.watabou.noosa.Image;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class ElementAndWeatherStatCollector {

    /**
     * The order of this array sets the order of lines in formatAllWeatherOverview, and each
     * entry's index becomes part of its icon key there.
     */
    private static final String[] TRACKED_ELEMENTS = {
            "FIRE_ELEMENT",
            "ICE_ELEMENT",
            "ELECTRICITY_ELEMENT",
            "CORROSION_ELEMENT",
            "LIGHT_ELEMENT",
            "DARK_ELEMENT",
            "DISINTEGRATE_ELEMENT",
            "HIGH_ENERGY_ELEMENT"
    };

    private ElementAndWeatherStatCollector() {
    }

    /**
     * Tests five layers in the fixed order hail, rain, snow, fog, clear, keeping each whose
     * intensity exceeds 0.05, so several layers can be returned together. When none qualify, or no
     * level is loaded, the result is just CLOUDY. The no-level result is an immutable singleton
     * list, so callers must not add to it.
     */
    public static List<WeatherType> activeWeatherLayers() {
        if (Dungeon.level == null) {
            return Collections.singletonList(WeatherType.CLOUDY);
        }
        // The capacity of 3 is only an initial size; up to five layers can be added.
        ArrayList<WeatherType> out = new ArrayList<>(3);
        for (WeatherType weather : new WeatherType[]{
                WeatherType.HAIL, WeatherType.RAIN, WeatherType.SNOW, WeatherType.FOG, WeatherType.CLEAR}) {
            if (WeatherManager.intensityOf(weather) > 0.05f) {
                out.add(weather);
            }
        }
        if (out.isEmpty()) {
            out.add(WeatherType.CLOUDY);
        }
        return out;
    }

    /**
     * Draws a 16x16 cell from a weather sheet into the given image. A null image is ignored and a
     * null weather is drawn as cloudy.
     */
    public static void applyWeatherIcon(Image image, WeatherType weather, float intensity) {
        if (image == null) {
            return;
        }
        if (weather == null) {
            weather = WeatherType.CLOUDY;
        }
        // Prefer the intensity-tiered sheet when it is bundled, else fall back to the single-tier sheet.
        final String tiered = "fpd/png/weather_icons_tiers.png";
        // The bundled file is checked on every call; if Gdx.files is not yet set up, the
        // single-tier sheet is used.
        boolean tieredOk = Gdx.files != null && Gdx.files.internal(tiered).exists();
        String tex = tieredOk ? tiered : "fpd/png/weather_icons.png";
        int frame = tieredOk ? tieredWeatherFrame(weather, intensity) : baseWeatherFrame(weather);
        image.texture(tex);
        // Frames lie side by side in one row, so frame n starts at x = n * 16. For example, tiered
        // RAIN at intensity 0.5 gives frame 3 and x = 48.
        image.frame(frame * 16, 0, 16, 16);
    }

    /**
     * A null weather gets the generic "current" name. CLEAR is labelled scorching when the live
     * CLEAR intensity is above 0.1, whatever intensity the caller had in mind.
     */
    private static String weatherNameForType(WeatherType weather) {
        if (weather == null) {
            return eMsg("wtype_current");
        }
        switch (weather) {
            case RAIN:
                return eMsg("wtype_rain");
            case SNOW:
                return eMsg("wtype_snow");
            case FOG:
                return eMsg("wtype_fog");
            case HAIL:
                return eMsg("wtype_hail");
            case CLEAR:
                return WeatherManager.intensityOf(WeatherType.CLEAR) > 0.1f
                        ? eMsg("wtype_scorching")
                        : eMsg("wtype_clear");
            default:
                return eMsg("wtype_cloudy");
        }
    }

    /**
     * Chooses which weather layer a weather term is credited to, by priority. Rain applies only to
     * electricity and fire. A CLEAR intensity above 0.1 applies only to fire and ice. Otherwise
     * hail (above 0.1), snow (above 0.1) and fog (above 0.15) are tried in that order. The current
     * type is the last fallback.
     */
    private static WeatherType weatherTypeForElement(String elementId) {
        if (WeatherManager.isRaining()
                && ("ELECTRICITY_ELEMENT".equals(elementId) || "FIRE_ELEMENT".equals(elementId))) {
            return WeatherType.RAIN;
        }
        if (WeatherManager.intensityOf(WeatherType.CLEAR) > 0.1f
                && ("FIRE_ELEMENT".equals(elementId) || "ICE_ELEMENT".equals(elementId))) {
            return WeatherType.CLEAR;
        }
        if (WeatherManager.intensityOf(WeatherType.HAIL) > 0.1f) {
            return WeatherType.HAIL;
        }
        if (WeatherManager.intensityOf(WeatherType.SNOW) > 0.1f) {
            return WeatherType.SNOW;
        }
        if (WeatherManager.intensityOf(WeatherType.FOG) > 0.15f) {
            return WeatherType.FOG;
        }
        return WeatherManager.getCurrentType();
    }

    /**
     * Frame index in the single-tier sheet, which has one cell per weather; cloudy and any
     * unlisted type use frame 1.
     */
    private static int baseWeatherFrame(WeatherType weather) {
        switch (weather) {
            case CLEAR:
                return 0;
            case RAIN:
                return 2;
            case SNOW:
                return 3;
            case HAIL:
                return 4;
            case FOG:
                return 5;
            default:
                return 1;
        }
    }

    /**
     * Intensity maps to three tiers: below 0.38 gives 0, below 0.72 gives 1, anything higher gives
     * 2. Rain, snow, hail and fog each take three consecutive frames starting at 2, 5, 8 and 11.
     * For example, snow at 0.8 gives 5 + 2 = 7. CLEAR stays at frame 0 and other types at 1 at
     * every intensity.
     */
    private static int tieredWeatherFrame(WeatherType weather, float intensity) {
        int tier = intensity < 0.38f ? 0 : (intensity < 0.72f ? 1 : 2);
        switch (weather) {
            case CLEAR:
                return 0;
            case RAIN:
                return 2 + tier;
            case SNOW:
                return 5 + tier;
            case HAIL:
                return 8 + tier;
            case FOG:
                return 11 + tier;
            default:
                return 1;
        }
    }

    /**
     * Looks up localized strings under this class's own message keys.
     */
    private static String eMsg(String key, Object... args) {
        return Messages.get(ElementAndWeatherStatCollector.class, key, args);
    }

    /**
     * Returns a fresh image cut from the floating-text icon sheet. A null or unrecognised element
     * id falls back to the physical-damage icon.
     */
    public static Image elementIcon(String elementId) {
        int elementalEnum = FloatingText.PHYS_DMG;
        if (elementId != null) {
            switch (elementId) {
                case "FIRE_ELEMENT":
                    elementalEnum = FloatingText.BURNING;
                    break;
                case "ICE_ELEMENT":
                    elementalEnum = FloatingText.FROST;
                    break;
                case "ELECTRICITY_ELEMENT":
                    elementalEnum = FloatingText.SHOCKING;
                    break;
                case "CORROSION_ELEMENT":
                    elementalEnum = FloatingText.CORROSION;
                    break;
                case "LIGHT_ELEMENT":
                    elementalEnum = FloatingText.LIGHT_ELEMENT;
                    break;
                case "DARK_ELEMENT":
                    elementalEnum = FloatingText.DARK_ELEMENT;
                    break;
                case "DISINTEGRATE_ELEMENT":
                    elementalEnum = FloatingText.DISINTEGRATE_ELEMENT;
                    break;
                case "HIGH_ENERGY_ELEMENT":
                    elementalEnum = FloatingText.HIGH_ENERGY_ELEMENT;
                    break;
                default:
                    break;
            }
        }
        Image image = new Image("effects/text_icons.png");
        image.frame(FloatingText.iconFilm.get(elementalEnum));
        return image;
    }

    /**
     * Unrecognised ids are returned unchanged as their own label, so a new element shows its raw
     * id until it gets a case here.
     */
    public static String elementLabel(String elementId) {
        if (elementId == null) {
            return eMsg("elem_unknown");
        }
        switch (elementId) {
            case "FIRE_ELEMENT":
                return eMsg("elem_fire");
            case "ICE_ELEMENT":
                return eMsg("elem_ice");
            case "ELECTRICITY_ELEMENT":
                return eMsg("elem_electricity");
            case "CORROSION_ELEMENT":
                return eMsg("elem_corrosion");
            case "LIGHT_ELEMENT":
                return eMsg("elem_light");
            case "DARK_ELEMENT":
                return eMsg("elem_dark");
            case "DISINTEGRATE_ELEMENT":
                return eMsg("elem_disintegrate");
            case "HIGH_ENERGY_ELEMENT":
                return eMsg("elem_high_energy");
            default:
                return elementId;
        }
    }

    /**
     * Returns the full row for one element. The total percent comes straight from
     * hero.getElementalResistance. The base percent and its breakdown terms are computed
     * separately here, so the two are not derived from each other. A null hero or element gives a
     * zeroed row with empty term lists, still labelled.
     */
    public static HeroStatSummary.ElementEntry collectElement(Hero hero, String elementId) {
        String label = elementLabel(elementId);
        if (hero == null || elementId == null) {
            return new HeroStatSummary.ElementEntry(elementId, label, 0, 0,
                    Collections.<HeroStatSummary.SourceTerm>emptyList(),
                    Collections.<HeroStatSummary.SourceTerm>emptyList(),
                    Collections.<HeroStatSummary.SourceTerm>emptyList());
        }

        float baseResist = hero.baseElementalResistance(elementId);
        // Resistance is a fraction, and rows show whole percents: for example 0.237 becomes 24.
        int basePct = Math.round(baseResist * 100f);
        HeroStatSummary.TermAccumulator baseTerms = new HeroStatSummary.TermAccumulator();
        float workResist = baseResist;

        // Below 0.005 the base would round to 0%, so no pact term is made. Otherwise, with the
        // pact buff active, the whole base percent is credited to that buff and the unattributed
        // base shown becomes 0.
        if (Math.abs(workResist) >= 0.005f) {
            DanmakuPactBuff danmaku = hero.buff(DanmakuPactBuff.class);
            if (danmaku != null) {
                baseTerms.addInt(HeroStatSummary.SourceRef.buff(danmaku), basePct);
                basePct = 0;
            }
        }

        CrystalNecklace necklace = findActiveCrystalNecklace(hero);
        if (necklace != null) {
            // The necklace term is the rounded change the necklace makes to the running value.
            // workResist is advanced afterwards so the ice step below builds on the value after
            // the necklace; reordering these blocks would change both terms.
            float resistAfterNecklace = CrystalNecklace.applyResist(elementId, workResist);
            int necklacePct = Math.round((resistAfterNecklace - workResist) * 100f);
            if (necklacePct != 0) {
                baseTerms.addInt(HeroStatSummary.SourceRef.item(necklace), necklacePct);
            }
            workResist = resistAfterNecklace;
        }

        if ("ICE_ELEMENT".equals(elementId)) {
            IceResistBuff iceResist = hero.buff(IceResistBuff.class);
            if (iceResist != null) {
                // Halves the remaining vulnerability. For example, workResist 0.2 gives 1 - 0.8 *
                // 0.5 = 0.6, so the term is +40%. The running value is not advanced after this
                // step.
                float after = 1f - (1f - workResist) * 0.5f;
                int pct = Math.round((after - workResist) * 100f);
                if (pct != 0) {
                    baseTerms.addInt(HeroStatSummary.SourceRef.buff(iceResist), pct);
                }
            }
        }

        int totalResistPct = Math.round(hero.getElementalResistance(elementId) * 100f);
        List<HeroStatSummary.SourceTerm> personal = collectElementPersonal(hero, elementId, necklace);
        List<HeroStatSummary.SourceTerm> weather = collectElementWeather(elementId);
        return new HeroStatSummary.ElementEntry(elementId, label, totalResistPct, basePct,
                baseTerms.buildIntTerms("%"),
                personal,
                weather);
    }

    /**
     * Lists the hero's own sources that affect this element: items, glyphs and buffs. Each term
     * carries a display tag, a detail line and a fixed magnitude, and terms follow the order of
     * the checks below. An empty list means no matching source.
     */
    private static List<HeroStatSummary.SourceTerm> collectElementPersonal(Hero hero, String elementId,
                                                                        CrystalNecklace necklace) {
        ArrayList<HeroStatSummary.SourceTerm> out = new ArrayList<>();
        if (hero == null) {
            return out;
        }

        // The necklace also passes through here so it can show as a fixed 50% personal term for
        // the high-energy element, on top of its base-resistance term.
        if (necklace != null && "HIGH_ENERGY_ELEMENT".equals(elementId)) {
            HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.item(necklace);
            out.add(new HeroStatSummary.SourceTerm(ref, true, "50%",
                    eMsg("detail_necklace", ref.label),
                    50f));
        }

        // Ring of Elements counts only while the hero lacks MagicImmune.
        if (hero.buff(MagicImmune.class) == null) {
            List<RingOfElements> rings = StatCollectorSupport.equippedRingsOf(hero, RingOfElements.class);
            int buffedBonus = Ring.getBuffedBonus(hero, RingOfElements.Resistance.class);
            if (buffedBonus != 0) {
                // Each ring bonus level keeps 82.5% of incoming damage. For example, bonus 2 gives
                // 1 - 0.825^2 = 0.319, so 32%. Bonus -1 gives 1 - 1.212 = -0.21, so the term is
                // marked negative and its detail reads +21.
                int percent = Math.round((1f - (float) Math.pow(0.825f, buffedBonus)) * 100f);
                boolean positive = percent >= 0;
                // The first equipped ring stands for all of them, and the label gets ×count when
                // several are worn. If a bonus exists with no ring found, a text reference with
                // the backpack icon is used instead.
                HeroStatSummary.SourceRef ringRef = rings.isEmpty() ? null : HeroStatSummary.SourceRef.item(rings.get(0));
                String label = ringRef == null ? Messages.get(RingOfElements.class, "name") : ringRef.label;
                if (rings.size() > 1) {
                    label += "×" + rings.size();
                }
                HeroStatSummary.SourceRef ref = ringRef == null
                        ? HeroStatSummary.SourceRef.text(label, Icons.BACKPACK)
                        : ringRef;
                out.add(new HeroStatSummary.SourceTerm(ref, positive, Math.abs(percent) + "%",
                        eMsg("detail_ring_elem", label, (positive ? "-" : "+") + Math.abs(percent)),
                        Math.abs(percent)));
            }
        }

        Armor armor = hero.belongings != null ? hero.belongings.armor() : null;
        if (armor != null) {
            // Brimstone is listed only for fire, and only on the worn outer armor.
            if ("FIRE_ELEMENT".equals(elementId) && armor.hasGlyph(Brimstone.class, hero)) {
                HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.item(armor);
                out.add(new HeroStatSummary.SourceTerm(ref, true, eMsg("tag_immune_burn"),
                        eMsg("detail_brimstone"),
                        55f));
            }
            if (("ELECTRICITY_ELEMENT".equals(elementId)
                    || "LIGHT_ELEMENT".equals(elementId)
                    || "DARK_ELEMENT".equals(elementId)
                    || "DISINTEGRATE_ELEMENT".equals(elementId)
                    || "HIGH_ENERGY_ELEMENT".equals(elementId))
                    && armor.hasGlyph(AntiMagic.class, hero)) {
                // The armor's buffed level is clamped at 0. The term's magnitude is twice the sum
                // of level and derived defense, never below 4. The detail line shows both level
                // and defense.
                int visibleLevel = Math.max(0, armor.buffedLvl());
                int defense = BufferUtils2.scaleAndOffset(visibleLevel, 1.5F, 3.0F);
                int bonus = Math.max(4, (visibleLevel + defense) * 2);
                HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.item(armor);
                out.add(new HeroStatSummary.SourceTerm(ref, true, eMsg("tag_antimagic"),
                        eMsg("detail_antimagic", visibleLevel, defense),
                        bonus));
            }
        }

        if ("FIRE_ELEMENT".equals(elementId) && hero.belongings != null) {
            InnerArmor innerArmor = hero.belongings.innerArmor();
            // Rattan inner armor counts for fire only while its durability is above zero. It is
            // the one term here created with positive set to false.
            if (innerArmor instanceof RattanArmor && innerArmor.durability > 0f) {
                HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.item(innerArmor);
                out.add(new HeroStatSummary.SourceTerm(ref, false, "50%",
                        eMsg("detail_rattan", ref.label),
                        50f));
            }
        }

        // MagicImmune shows as immunity for the five magical elements. The same buff also removed
        // the ring term above.
        MagicImmune magicImmune = hero.buff(MagicImmune.class);
        if (magicImmune != null) {
            if ("ELECTRICITY_ELEMENT".equals(elementId)
                    || "LIGHT_ELEMENT".equals(elementId)
                    || "DARK_ELEMENT".equals(elementId)
                    || "DISINTEGRATE_ELEMENT".equals(elementId)
                    || "HIGH_ENERGY_ELEMENT".equals(elementId)) {
                HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.buff(magicImmune);
                out.add(new HeroStatSummary.SourceTerm(ref, true, eMsg("tag_immune"),
                        eMsg("detail_magic_immune", ref.label),
                        75f));
            }
        }

        // For ice, Warm Belly and Frost Imbue each add their own term, so both can appear
        // together.
        if ("ICE_ELEMENT".equals(elementId)) {
            WarmBelly warmBelly = hero.buff(WarmBelly.class);
            if (warmBelly != null) {
                HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.buff(warmBelly);
                out.add(new HeroStatSummary.SourceTerm(ref, true, eMsg("tag_immune_chill"),
                        eMsg("detail_warm_belly", ref.label),
                        45f));
            }
            FrostImbue frostImbue = hero.buff(FrostImbue.class);
            if (frostImbue != null) {
                HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.buff(frostImbue);
                out.add(new HeroStatSummary.SourceTerm(ref, true, eMsg("tag_immune_frost"),
                        eMsg("detail_frost_imbue", ref.label),
                        40f));
            }
        }

        if ("FIRE_ELEMENT".equals(elementId)) {
            FireImbue fireImbue = hero.buff(FireImbue.class);
            if (fireImbue != null) {
                HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.buff(fireImbue);
                out.add(new HeroStatSummary.SourceTerm(ref, true, eMsg("tag_immune_burn"),
                        eMsg("detail_fire_imbue", ref.label),
                        40f));
            }
        }

        // Blob immunity is listed under fire, ice, corrosion and electricity.
        BlobImmunity blobImmunity = hero.buff(BlobImmunity.class);
        if (blobImmunity != null
                && ("FIRE_ELEMENT".equals(elementId)
                || "ICE_ELEMENT".equals(elementId)
                || "CORROSION_ELEMENT".equals(elementId)
                || "ELECTRICITY_ELEMENT".equals(elementId))) {
            HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.buff(blobImmunity);
            out.add(new HeroStatSummary.SourceTerm(ref, true, eMsg("tag_immune_gas"),
                    eMsg("detail_blob_immunity", ref.label),
                    35f));
        }

        return out;
    }

    /**
     * Returns at most one term, summarising how the current weather changes this element. The
     * damage multiplier is shown as a signed percent. The layer multiplier counts only when it
     * differs from 1 by at least 0.05. With no level, or with neither change, the list is empty.
     */
    private static List<HeroStatSummary.SourceTerm> collectElementWeather(String elementId) {
        if (Dungeon.level == null || elementId == null) {
            return Collections.emptyList();
        }
        float dmgMult = WeatherManager.getElementalDamageMultiplier(elementId);
        float adhMult = WeatherManager.getElementalLayerMultiplier(elementId);
        int dmgPct = Math.round((dmgMult - 1f) * 100f);
        boolean adhChanged = Math.abs(adhMult - 1f) >= 0.05f;
        if (dmgPct == 0 && !adhChanged) {
            return Collections.emptyList();
        }
        // The damage change takes priority for sign and magnitude. For example, dmgMult 1.25 gives
        // +25, positive, magnitude 25. With no damage change, adhMult 1.3 gives positive and
        // magnitude 0.3 * 50 = 15.
        boolean positive = dmgPct != 0 ? dmgPct > 0 : adhMult > 1f;
        float mag = dmgPct != 0 ? Math.abs(dmgPct)
                : Math.abs(adhMult - 1f) * 50f;
        // The weather credited in the name and icon is chosen by priority in
        // weatherTypeForElement. It may not be the layer that actually produced the multipliers.
        WeatherType weather = weatherTypeForElement(elementId);
        String name = weatherNameForType(weather);
        StringBuilder detail = new StringBuilder();
        detail.append(name).append(eMsg("weather_dmg_prefix"));
        if (dmgPct != 0) {
            detail.append(' ').append(dmgPct > 0 ? "+" : "-").append(Math.abs(dmgPct)).append('%');
        } else {
            detail.append(eMsg("weather_dmg_unchanged"));
        }
        if (adhChanged) {
            detail.append(eMsg("weather_adh_mult", StatCollectorSupport.fmtFloat(adhMult)));
        }
        return Collections.singletonList(new HeroStatSummary.SourceTerm(
                HeroStatSummary.SourceRef.weather(name, weather,
                        weatherLayerIntensity(weather)),
                positive,
                dmgPct != 0 ? Math.abs(dmgPct) + "%" : "×" + StatCollectorSupport.fmtFloat(adhMult),
                detail.toString(),
                mag));
    }

    /**
     * Reports 0 when no level is loaded, so callers can safely ask for icon intensity before a
     * level exists.
     */
    public static float weatherLayerIntensity(WeatherType weather) {
        if (Dungeon.level == null || weather == null) {
            return 0f;
        }
        return WeatherManager.intensityOf(weather);
    }

    /**
     * Produces a multi-line text block: one line naming the active layers, a shared note, then one
     * line per tracked element whose weather term is non-empty. When icons are requested and a map
     * is given, an image supplier is put into the map under a key built from iconKeyPrefix, and an
     * <i:key> tag is written into the text. Keys reuse the layer or element index, so a second
     * call with the same prefix overwrites earlier entries.
     */
    public static String formatAllWeatherOverview(boolean includeElementIcons,
                                                  Map<String, Supplier<Image>> extraIcons,
                                                  String iconKeyPrefix) {
        if (Dungeon.level == null) {
            return eMsg("overview_no_level");
        }
        List<WeatherType> active = activeWeatherLayers();
        StringBuilder out = new StringBuilder();
        out.append(eMsg("overview_cur_weather"));
        for (int i = 0; i < active.size(); i++) {
            if (i > 0) {
                out.append(" + ");
            }
            WeatherType weather = active.get(i);
            if (includeElementIcons && extraIcons != null) {
                String weatherKey = iconKeyPrefix + "_w_" + i;
                final WeatherType wt = weather;
                // Type and intensity are captured now, so the icon reflects the weather at the
                // moment the text was built, even though the image is created later.
                final float inten = weatherLayerIntensity(weather);
                extraIcons.put(weatherKey, () -> weatherIcon(wt, inten));
                out.append("<i:").append(weatherKey).append("> ");
            }
            out.append(weather.title());
        }
        out.append("\n").append(eMsg("overview_shared_note"));

        boolean any = false;
        for (int i = 0; i < TRACKED_ELEMENTS.length; i++) {
            String elementId = TRACKED_ELEMENTS[i];
            List<HeroStatSummary.SourceTerm> terms = collectElementWeather(elementId);
            if (terms.isEmpty()) {
                continue;
            }
            HeroStatSummary.SourceTerm term = terms.get(0);
            String iconRef = "";
            // Element icons use the _el_ key family, separate from the _w_ keys for layers, so
            // indexes from the two loops cannot collide.
            if (includeElementIcons && extraIcons != null) {
                String iconKey = iconKeyPrefix + "_el_" + i;
                final String elId = elementId;
                extraIcons.put(iconKey, () -> elementIcon(elId));
                iconRef = "<i:" + iconKey + "> ";
            }
            // Arrow and colour follow the term's sign and magnitude, and the colour tag is closed
            // by </> at the end of the line.
            String arrow = term.positive ? "▲ " : "▼ ";
            String color = HeroStatSummary.formatColorTag(
                    HeroStatSummary.weatherColor(term.positive, term.magnitude));
            out.append("\n")
                    .append(iconRef)
                    .append(color)
                    .append(arrow)
                    .append(elementLabel(elementId))
                    .append(" — ")
                    .append(term.detailLine.substring(term.detailLine.indexOf(':') + 2))
                    .append("</>");
            any = true;
        }
        // When no element has a weather change, a calm message is added after a blank line.
        if (!any) {
            out.append("\n\n").append(eMsg("overview_calm"));
        }
        return out.toString();
    }

    /**
     * Convenience wrapper that creates a blank image and fills it through applyWeatherIcon, with
     * the same null and fallback handling.
     */
    public static Image weatherIcon(WeatherType weather, float intensity) {
        Image i = new Image();
        applyWeatherIcon(i, weather, intensity);
        return i;
    }

    /**
     * Joins the titles of the active layers with " + " and adds a localized suffix. Without a
     * level, a fixed cloudy hover text is used.
     */
    public static String weatherHoverText() {
        if (Dungeon.level == null) {
            return eMsg("hover_cloudy");
        }
        List<WeatherType> active = activeWeatherLayers();
        StringBuilder title = new StringBuilder();
        for (int i = 0; i < active.size(); i++) {
            if (i > 0) {
                title.append(" + ");
            }
            title.append(active.get(i).title());
        }
        return title.append(eMsg("hover_suffix")).toString();
    }

    /**
     * Returns the first CrystalNecklace among the active trinkets, or null. The null guard checks
     * equippedTrinkets, while the loop iterates activeTrinkets().
     */
    private static CrystalNecklace findActiveCrystalNecklace(Hero hero) {
        if (hero.belongings != null && hero.belongings.equippedTrinkets != null) {
            for (EquipTrinket t : hero.belongings.activeTrinkets()) {
                if (t instanceof CrystalNecklace) {
                    return (CrystalNecklace) t;
                }
            }
        }
        return null;
    }
}
