/*
 * Turns an elemental hit into a stacking status on the target and retags the hit's visual with
 * that element's icon and color. applyAdhesionAndUpdateVisual resolves the element key and builds
 * intensity and layer factors from a wand match, hero hooks and weather. For each element it then
 * either stacks onto the buff already on the target or attaches a new one. Sources that are buffs
 * or reaction damage only change the visual, and an ElementalBladeTrait follow-up runs last for
 * hero-sourced hits.
 */
package com.obletra.shatteredpixeldungeon.mechanics.combat;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.WarmBelly;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StickyBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.ElementType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.ReactionDamage;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.HighEnergyAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.items.traits.ElementalBladeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;

public final class ElementalAdhesionService {

    /**
     * visual must be non-null whenever the key resolves to a non-physical type, since every case
     * writes to it. Null, "PHYSICAL_ELEMENT", unresolved or PHYSICAL keys return before any buff
     * or visual change and before the ElementalBladeTrait check.
     */
    public static void applyAdhesionAndUpdateVisual(
            Char ch,
            Object src,
            int dmg,
            String elementalType,
            DamageVisualResolver.VisualStyle visual
    ) {
        if (ch == null) {
            return;
        }
        if (elementalType == null || "PHYSICAL_ELEMENT".equals(elementalType)) {
            return;
        }

        ElementType elementType = ElementType.fromKey(elementalType);
        if (elementType == null || elementType == ElementType.PHYSICAL) {
            return;
        }

        // A wand dealing its own element doubles the intensity.
        float intensityMult = 1f;
        // A Wand whose getElement equals elementalType starts at 2. If the hooks return their
        // input and the weather multiplier is 1.5, intensity becomes 3 and the layer factor
        // becomes 1.5.
        if (src instanceof Wand && elementalType.equals(((Elements) src).getElement())) {
            intensityMult = 2f;
        }

        // Hero-based conversion hooks
        Hero hero = Dungeon.hero;
        float layerConversion = 1f;
        if (hero != null) {
            // The intensity hook receives the wand-adjusted value, while the layer hook always
            // starts from 1. Without a hero, both factors skip this step.
            intensityMult = GameHooks.triggerElementIntensityConversion(hero, elementalType, src, intensityMult);
            layerConversion = GameHooks.triggerElementLayerConversion(hero, elementalType, src, 1f);
        }

        // Weather: the elemental layer multiplier scales both intensity and layer count
        float weatherMult = WeatherManager.getElementalLayerMultiplier(elementalType);
        layerConversion *= weatherMult;
        intensityMult *= weatherMult;

        // With a Buff or ReactionDamage source, no status is added or stacked; only the icon and
        // color are set.
        boolean applyBuff = !(src instanceof Buff) && !(src instanceof ReactionDamage);
        // Depth is clamped to at least 1, so the dmg/(k*depth) divisors below are never zero.
        float depth = Math.max(1, Dungeon.depth);

        switch (elementType) {
            case FIRE: {
                visual.icon = elementType.floatingIcon();
                StickyBuff stickyFire = ch.buff(StickyBuff.class);
                // StickyBuff is detached on any fire hit, even when applyBuff is false.
                if (stickyFire != null) stickyFire.detach();

                if (applyBuff) {
                    // dmg 20 at depth 4 gives 20/10 = 2, so intensity is 2 times intensityMult and
                    // layers is (int)(2 * layerConversion). dmg 5 at that depth gives 0.5, which
                    // is raised to the floor of 1. A layerConversion below 1 can truncate layers
                    // to 0 while intensity stays positive.
                    float intensity = Math.max(dmg / (2.5f * depth), 1f) * intensityMult;
                    int layers = (int) (Math.max(dmg / (2.5f * depth), 1f) * layerConversion);
                    if (layers > 0 || intensity > 0f) {
                        Burning buff = ch.buff(Burning.class);
                        if (buff != null) {
                            buff.intensity += intensity;
                            buff.layers += layers;
                            // An existing burn is reignited for its remaining time plus the new
                            // layers, while a fresh burn lasts just the new layers.
                            buff.reignite(ch, buff.getLeft() + layers);
                        } else {
                            buff = new Burning();
                            buff.intensity += intensity;
                            buff.layers = layers;
                            buff.attachTo(ch);
                            buff.reignite(ch, layers);
                        }
                    }
                }
                visual.statusColor = elementType.statusColor();
                break;
            }

            case ICE: {
                visual.icon = elementType.floatingIcon();
                if (applyBuff) {
                    float intensity = Math.max(dmg / (2.5f * depth), 1f) * intensityMult;
                    int layers = (int) (Math.max(dmg / (2.5f * depth), 1f) * layerConversion);

                    int absorbedLayers = layers;
                    float truncatedIntensity = intensity;

                    WarmBelly warm = ch.buff(WarmBelly.class);
                    if (warm != null) {
                        if (absorbedLayers > 0) {
                            // WarmBelly returns the layers it did not absorb, and intensity is
                            // scaled by the same ratio: 4 layers with intensity 4 and 1 layer left
                            // gives intensity 1. The division is reached only when layers is
                            // positive.
                            int leftLayers = warm.absorbIceLayers(absorbedLayers);
                            absorbedLayers = leftLayers;
                            truncatedIntensity = intensity * absorbedLayers / (float) layers;
                        } else {
                            // With zero layers and WarmBelly present, intensity is zeroed, so no
                            // Chill is added.
                            truncatedIntensity = 0;
                        }
                    }

                    if (absorbedLayers > 0 || truncatedIntensity > 0f) {
                        Chill buff = ch.buff(Chill.class);
                        if (buff != null) {
                            buff.layers += absorbedLayers;
                            buff.intensity += truncatedIntensity;
                        } else {
                            buff = new Chill();
                            buff.layers = absorbedLayers;
                            buff.intensity = truncatedIntensity;
                            buff.attachTo(ch);
                            buff.spend(1f);
                        }
                    }
                }
                visual.statusColor = elementType.statusColor();
                break;
            }

            case ELECTRICITY: {
                visual.icon = elementType.floatingIcon();
                if (applyBuff) {
                    // Electric layers ignore dmg: the layer factor gives at least 1, and the total
                    // is capped at 2, so an adhesion already at 2 gains only intensity.
                    float intensity = Math.max(dmg / (10f * depth), 1f) * intensityMult;
                    int layers = Math.max(1, (int) layerConversion);
                    ElectricalAdhesion buff = ch.buff(ElectricalAdhesion.class);
                    if (buff != null) {
                        buff.intensity += intensity;
                        buff.layers = Math.min(2, buff.layers + layers);
                    } else {
                        buff = new ElectricalAdhesion();
                        buff.intensity = intensity;
                        buff.layers = Math.min(2, layers);
                        buff.attachTo(ch);
                        buff.spend(1f);
                    }
                }
                visual.statusColor = elementType.statusColor();
                break;
            }

            case CORROSION: {
                visual.icon = elementType.floatingIcon();
                if (applyBuff) {
                    // The divisor is 5*depth, so dmg 30 at depth 2 gives intensity 3 times
                    // intensityMult.
                    float intensity = Math.max(dmg / (5f * depth), 1f) * intensityMult;
                    int layers = Math.max(1, (int) layerConversion);
                    Corrosion buff = ch.buff(Corrosion.class);
                    if (buff != null) {
                        buff.intensity += intensity;
                        buff.layers += layers;
                        // set receives the extended duration and the accumulated intensity
                        // truncated to int, so 2.7 becomes 2.
                        buff.set(buff.getLeft() + layers, (int) buff.intensity);
                    } else {
                        buff = new Corrosion();
                        buff.intensity += intensity;
                        buff.layers = layers;
                        buff.attachTo(ch);
                        buff.set(layers, (int) buff.intensity);
                    }
                }
                visual.statusColor = elementType.statusColor();
                break;
            }

            case LIGHT: {
                visual.icon = elementType.floatingIcon();
                if (applyBuff) {
                    float intensity = Math.max(dmg / (5f * depth), 1f) * intensityMult;
                    // Light and dark use the same 5*depth intensity formula and add layers with no
                    // cap.
                    int layers = Math.max(1, (int) layerConversion);
                    LightAdhesion buff = ch.buff(LightAdhesion.class);
                    if (buff != null) {
                        buff.intensity += intensity;
                        buff.layers += layers;
                    } else {
                        buff = new LightAdhesion();
                        buff.intensity = intensity;
                        buff.layers = layers;
                        buff.attachTo(ch);
                        buff.spend(1f);
                    }
                }
                visual.statusColor = elementType.statusColor();
                break;
            }

            case DARK: {
                visual.icon = elementType.floatingIcon();
                if (applyBuff) {
                    float intensity = Math.max(dmg / (5f * depth), 1f) * intensityMult;
                    int layers = Math.max(1, (int) layerConversion);
                    DarkAdhesion buff = ch.buff(DarkAdhesion.class);
                    if (buff != null) {
                        buff.intensity += intensity;
                        buff.layers += layers;
                    } else {
                        buff = new DarkAdhesion();
                        buff.intensity = intensity;
                        buff.layers = layers;
                        buff.attachTo(ch);
                        buff.spend(1f);
                    }
                }
                visual.statusColor = elementType.statusColor();
                break;
            }

            case DISINTEGRATE: {
                visual.icon = elementType.floatingIcon();
                if (applyBuff) {
                    int layers = Math.max(1, (int) layerConversion);
                    // Disintegrate intensity ignores dmg and depth: it is intensityMult with a
                    // floor of 1.
                    float intensity = Math.max(1f, intensityMult);
                    DisintegrateAdhesion buff = ch.buff(DisintegrateAdhesion.class);
                    if (buff != null) {
                        buff.intensity += intensity;
                        buff.layers += layers;
                    } else {
                        buff = new DisintegrateAdhesion();
                        buff.intensity = intensity;
                        buff.layers = layers;
                        buff.attachTo(ch);
                        buff.spend(1f);
                    }
                }
                visual.statusColor = elementType.statusColor();
                break;
            }

            case HIGH_ENERGY: {
                visual.icon = elementType.floatingIcon();
                if (applyBuff) {
                    float intensity = Math.max(dmg / (2.5f * depth), 1f) * intensityMult;
                    // Layers use dmg/depth while intensity uses dmg/(2.5*depth). dmg 20 at depth 4
                    // with factor 1 gives intensity 2 and layers 5.
                    int layers = (int) (Math.max(dmg / depth, 1f) * layerConversion);
                    if (layers > 0 || intensity > 0f) {
                        HighEnergyAdhesion buff = ch.buff(HighEnergyAdhesion.class);
                        if (buff != null) {
                            buff.intensity += intensity;
                            buff.layers += layers;
                        } else {
                            buff = new HighEnergyAdhesion();
                            buff.intensity = intensity;
                            buff.layers = layers;
                            buff.attachTo(ch);
                            buff.spend(1f);
                        }
                    }
                }
                visual.statusColor = elementType.statusColor();
                break;
            }
        }

        // ElementalBladeTrait: trigger adhesion effect once for hero-sourced damage.
        if (Dungeon.hero != null
                && Trait.hasTrait(Dungeon.hero, ElementalBladeTrait.class)
                && ch != Dungeon.hero
                && GameHooks.isHeroSource(src)) {
            // This runs after the switch for every non-physical element, whether or not applyBuff
            // allowed a status, and never when the target is the hero.
            ElementalBladeTrait.triggerAdhesionOnce(ch, src, dmg);
        }
    }
}
