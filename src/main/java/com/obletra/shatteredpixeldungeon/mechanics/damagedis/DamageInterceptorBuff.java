/*
 * Base class for stacking elemental status buffs on a Char, each of which also registers itself
 * with the target as a damage interceptor. Attaching one raises the target's adhesion count for
 * its element and, unless buffs are being restored, runs every entry in a static table of
 * two-element reactions whose elements all have a positive count; detaching lowers the count
 * again. A reaction reads the layers and intensity of the two buffs involved, spends layers
 * through consumeLayers, which can detach a buff and so lower its count while the scan is still
 * running, and then deals damage, adds buffs, seeds blobs or changes terrain. Layers also drop by
 * one on each act, so they serve as both stack size and remaining life.
 */
package com.obletra.shatteredpixeldungeon.mechanics.damagedis;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.IcebreakingStorm;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed;
import com.obletra.shatteredpixeldungeon.effects.CircleArc;
import com.obletra.shatteredpixeldungeon.effects.Flare;
import com.obletra.shatteredpixeldungeon.effects.Lightning;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.ReactionDamage;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ex.ExcessiveCorrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ex.RunawayCombustion;
import com.obletra.shatteredpixeldungeon.elemental.reactions.Fragile;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PointF;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class DamageInterceptorBuff extends Buff implements DamageInterceptor, Elements, DamageType {

    /**
     * Stack count, shown on the buff icon. act() also removes one per tick, and the buff detaches
     * once it reaches 0.
     */
    public int layers = 1;
    /**
     * Strength used by some reactions. stack() resets it to the new layer count, and consumeLayers
     * lowers it only for Corrosion and DisintegrateAdhesion.
     */
    public float intensity = 1f;

    /**
     * Set once attachTo has added 1 to the target's adhesion count, so that detach removes that 1
     * no more than once.
     */
    private boolean elementCounted = false;

    /**
     * Each key holds the element strings that must all have a positive target.getElementAhesion
     * value, and those strings are the same keys attachTo writes from getElement(). HashMap
     * iteration order is unspecified, so when several reactions are ready, the order in which they
     * fire is not fixed.
     */
    private static final Map<Set<String>, Reaction> REACTIONS = new HashMap<>();

    static {

        // Annihilation. With both adhesions present it trades equal layers from each; if either
        // buff is missing, it strips every elemental buff instead and scales the damage by how
        // many were removed.
        REACTIONS.put(new HashSet<>(Arrays.asList(
                "DARK_ELEMENT",
                "LIGHT_ELEMENT"
                )),
                victim -> {
                    logReaction("react_annihilation", victim);
                    LightAdhesion light = victim.buff(LightAdhesion.class);
                    DarkAdhesion dark = victim.buff(DarkAdhesion.class);
                    if (light != null && dark != null) {
                        int l = light.layers;
                        int d = dark.layers;
                        int consume = Math.min(l, d);
                        consumeLayers(light, consume);
                        consumeLayers(dark, consume);
                        // Uses the layer counts read before consumption. For example, light 4 and
                        // dark 2 consume 2 from each, leaving light at 2 and detaching dark, and
                        // deal (4+2)*3 = 18.
                        victim.damage((l + d) * 3, ReactionDamage.PHYSICAL);
                    } else {
                        int count = 0;
                        // Iterates over a copy because detach removes buffs from the list during
                        // the loop. A buff is counted if it implements Elements or its class name
                        // contains ".elemental.".
                        for (Buff buff : new ArrayList<>(victim.buffs())) {
                            if (buff instanceof Elements || buff.getClass().getName().contains(".elemental.")) {
                                buff.detach();
                                count++;
                            }
                        }
                        // With HT 100 and 3 buffs stripped, the damage is 100/10 + 100*3/20 = 10 +
                        // 15 = 25.
                        int hpBase = victim.HT / 10;
                        int bonus = (victim.HT * count) / 20;
                        victim.damage(hpBase + bonus, ReactionDamage.DARK);
                    }
                });

        REACTIONS.put(new HashSet<>(Arrays.asList(
                "LIGHT_ELEMENT",
                "DISINTEGRATE_ELEMENT"
                )),
                victim -> {
                    logReaction("react_radiant_shock", victim);

                    LightAdhesion light = victim.buff(LightAdhesion.class);
                    DisintegrateAdhesion dis = victim.buff(DisintegrateAdhesion.class);

                    float lightIntensity;
                    float disIntensity;
                    if (light != null && dis != null) {
                        lightIntensity = light.intensity;
                        disIntensity = dis.intensity;
                        int consume = Math.min(light.layers, dis.layers);
                        consumeLayers(light, consume);
                        consumeLayers(dis, consume);
                    } else {
                        lightIntensity = 0;
                        disIntensity = 0;
                    }

                    // For example, light 3 and disintegrate 1 give (int) sqrt(16) = 4 tiles.
                    final int radius = (int) Math.sqrt((lightIntensity + disIntensity) * 4f);
                    final int baseDamage = (int) BufferUtils2.combine(disIntensity, 1.5f, Dungeon.depth, lightIntensity);

                    // With a sprite in a scene graph, the damage waits for an animation. Without
                    // one, the identical damage loop in the else branch runs at once.
                    if (victim.sprite != null && victim.sprite.parent != null) {
                        int center = victim.pos;
                        // pixel center of the victim's tile
                        final PointF cpt = new PointF(
                                (center % Dungeon.level.width()) * 16 + 8f,
                                (center / Dungeon.level.width()) * 16 + 8f);

                        Group parent = victim.sprite.parent;
                        // A three-step state machine driven by update(). Step 0 spawns the wave,
                        // ripple, sound and shake. Step 1 grows and fades the wave over 0.4 s,
                        // then flares and flashes. Step 2 waits 0.1 s, applies the damage and
                        // removes itself.
                        parent.add(new Gizmo() {
                            CircleArc wave;
                            float time = 0;
                            int step = 0;

                            @Override
                            public void update() {
                                super.update();
                                time += Game.elapsed;

                                if (step == 0) {
                                    wave = new CircleArc(64, radius * 16 * 1.5f);
                                    wave.color(0xFFFFCC, true);
                                    wave.point(cpt);
                                    parent.add(wave);
                                    GameScene.ripple(center);
                                    Sample.INSTANCE.play("sounds/blast.mp3");
                                    Camera.main.shake(2, 0.4f);
                                    step = 1;
                                    time = 0;
                                } else if (step == 1) {
                                    float duration = 0.4f;
                                    float progress = time / duration;
                                    if (progress >= 1f) {
                                        wave.kill();
                                        GameScene.effect(new Flare(16, 0.5f).color(0xFFFFCC, true).show(victim.sprite, 128f));
                                        GameScene.flash(0xFFFFFFFF);
                                        Camera.main.shake(4, 0.6f);
                                        Sample.INSTANCE.play("sounds/ray.mp3");

                                        step = 2;
                                        time = 0;
                                    } else {
                                        wave.scale.set(progress);
                                        wave.alpha(1f - progress);
                                    }
                                } else if (step == 2) {
                                    if (time >= 0.1f) {
                                        // Snapshots the chars so that deaths or new actors caused
                                        // by the damage do not disturb the loop.
                                        Char[] targets = Actor.chars().toArray(new Char[0]);
                                        for (Char c : targets) {
                                            int dist = Dungeon.level.distance(center, c.pos);
                                            if (c.isAlive() && dist <= radius) {
                                                // Hits the victim and any char sharing its
                                                // alignment, not the other side.
                                                if (c == victim || c.alignment == victim.alignment) {
                                                    // Damage falls off with distance but never reaches
                                                    // zero. For example, radius 4 and distance 2 give 1
                                                    // - 2/5 = 0.6, so a baseDamage of 20 deals 12, and
                                                    // every hit deals at least 1.
                                                    float falloff = 1.0f - ((float) dist / (radius + 1.0f));
                                                    c.damage(Math.max(1, (int) (baseDamage * falloff)), ReactionDamage.LIGHT);

                                                    if (c.isAlive() && !c.isImmune(BloomBleed.class)) {
                                                        // With light intensity 3, radius 4 and distance 2:
                                                        // 1.414 * 2.4 * 2 ≈ 6.79, so 6 stacks are added. A
                                                        // char standing at exactly the radius gets 0 stacks
                                                        // and no BloomBleed.
                                                        double rawStacks = Math.sqrt(2) * (lightIntensity * 0.8f) * (radius - dist);
                                                        int stacksToAdd = Math.max(0, (int) rawStacks);
                                                        if (stacksToAdd > 0) {
                                                            Buff.affect(c, BloomBleed.class).stacks += stacksToAdd;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Removes the gizmo from its parent so that update stops
                                        // running after the single damage pass.
                                        kill();
                                    }
                                }
                            }
                        });
                    } else {
                        Char[] targets = Actor.chars().toArray(new Char[0]);
                        for (Char c : targets) {
                            int dist = Dungeon.level.distance(victim.pos, c.pos);
                            if (c.isAlive() && dist <= radius) {
                                if (c == victim || c.alignment == victim.alignment) {
                                    float falloff = 1.0f - ((float) dist / (radius + 1.0f));
                                    c.damage(Math.max(1, (int) (baseDamage * falloff)), ReactionDamage.LIGHT);

                                    if (c.isAlive() && !c.isImmune(BloomBleed.class)) {
                                        double rawStacks = Math.sqrt(2) * (lightIntensity * 0.8f) * (radius - dist);
                                        int stacksToAdd = Math.max(0, (int) rawStacks);
                                        if (stacksToAdd > 0) {
                                            Buff.affect(c, BloomBleed.class).stacks += stacksToAdd;
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

        REACTIONS.put(new HashSet<>(Arrays.asList(
                "FIRE_ELEMENT",
                "CORROSION_ELEMENT"
                )),
                victim -> {
                    // Runaway combustion. If either buff is missing, only the message is logged.
                    logReaction("react_runaway_combustion", victim);
                    Burning burn = victim.buff(Burning.class);
                    Corrosion corr = victim.buff(Corrosion.class);
                    if (burn != null && corr != null) {
                        // For example, burn 5 and corrosion 3 give overlap 3 and total 8. Burn
                        // loses max(1, 1) = 1 and keeps 4, corrosion loses 3 and detaches, and
                        // RunawayCombustion receives 8.
                        int overlap = Math.min(burn.layers, corr.layers);
                        int totalLayers = burn.layers + corr.layers;
                        int consume = Math.max(1, overlap / 2);
                        consumeLayers(burn, consume);
                        consumeLayers(corr, overlap);

                        RunawayCombustion reactionBuff = Buff.affect(victim, RunawayCombustion.class);
                        reactionBuff.set(10f, totalLayers);
                    }
                });

        REACTIONS.put(new HashSet<>(Arrays.asList(
                "ICE_ELEMENT",
                "ELECTRICITY_ELEMENT"
                )),
                victim -> {
                    logReaction("react_superconduct", victim);
                    Chill chill = victim.buff(Chill.class);
                    ElectricalAdhesion elec = victim.buff(ElectricalAdhesion.class);

                    if (chill != null && elec != null) {
                        // Superconduct. Each layer consumed from both buffs becomes 2 damage to
                        // the victim and to same-alignment chars within 1 tile.
                        int consume = Math.min(chill.layers, elec.layers);

                        consumeLayers(chill, consume);
                        consumeLayers(elec, consume);

                        int dmg = consume * 2;
                        ArrayList<Lightning.Arc> arcs = new ArrayList<>();

                        for (Char c : Actor.chars()) {
                            if (c.isAlive() && Dungeon.level.distance(victim.pos, c.pos) <= 1) {
                                if (c == victim || c.alignment == victim.alignment) {
                                    c.damage(dmg, ReactionDamage.ELECTRICITY);
                                    if (victim.sprite != null && c.sprite != null) {
                                        // An arc is drawn from the victim to each char it hits,
                                        // the victim included. Chars without a sprite take damage
                                        // but get no arc.
                                        arcs.add(new Lightning.Arc(victim.sprite.center(), c.sprite.center()));
                                    }
                                }
                            }
                        }

                        if (!arcs.isEmpty() && victim.sprite != null && victim.sprite.parent != null) {
                            victim.sprite.parent.addToFront(new Lightning(arcs, null));
                            Sample.INSTANCE.play("sounds/lightning.mp3");
                        }

                        // The length passed to Fragile scales with the layers consumed. The
                        // fallback path calls Buff.affect without that argument.
                        Buff.affect(victim, Fragile.class, consume * 2f);
                    } else {
                        Buff.affect(victim, Fragile.class);
                    }

                    // Runs on both paths. Only the listed terrain ids on the victim's cell are
                    // replaced with id 29, and the map tile is then redrawn.
                    Level level = Dungeon.level;
                    if (level != null) {
                        int cell = victim.pos;
                        int t = level.map[cell];
                        // only these terrain ids under the victim are replaced
                        if (t == 1 ||
                                t == 20 ||
                                t == 14 ||
                                t == 2 ||
                                t == 15 ||
                                t == 30 ||
                                t == 9) {
                            Level.set(cell, 29);
                            GameScene.updateMap(victim.pos);
                        }
                    }
                });

        REACTIONS.put(new HashSet<>(Arrays.asList(
                "ELECTRICITY_ELEMENT",
                "CORROSION_ELEMENT"
                )),
                victim -> {
                    logReaction("react_excessive_corrosion", victim);
                    ElectricalAdhesion elec = victim.buff(ElectricalAdhesion.class);
                    Corrosion corr = victim.buff(Corrosion.class);
                    if (elec != null && corr != null) {
                        // Excessive corrosion. The consumed layer count is passed to set(). If
                        // either buff is missing, the buff is applied with no set call.
                        int consume = Math.min(elec.layers, corr.layers);
                        consumeLayers(elec, consume);
                        consumeLayers(corr, consume);
                        ExcessiveCorrosion exCorr = Buff.affect(victim, ExcessiveCorrosion.class);
                        exCorr.set(consume);
                    } else {
                        Buff.affect(victim, ExcessiveCorrosion.class);
                    }
                });

        REACTIONS.put(new HashSet<>(Arrays.asList(
                "ELECTRICITY_ELEMENT",
                "DISINTEGRATE_ELEMENT"
                )),
                victim -> {
                    logReaction("react_meltdown_arc", victim);
                    ElectricalAdhesion elec = victim.buff(ElectricalAdhesion.class);
                    DisintegrateAdhesion dis = victim.buff(DisintegrateAdhesion.class);
                    if (elec != null && dis != null) {
                        // Intensities and layer counts are captured before consumption.
                        // Electricity loses the full overlap, while disintegrate loses only half
                        // of it, with a minimum of 1.
                        float elecIntensity = elec.intensity;
                        float disIntensity = dis.intensity;
                        int elecLayers = elec.layers;
                        int disLayers = dis.layers;
                        int consume = Math.min(elec.layers, dis.layers);
                        consumeLayers(elec, consume);
                        consumeLayers(dis, Math.max(1, consume / 2));
                        float combinedInt = elecIntensity + disIntensity;
                        int totalLayers = elecLayers + disLayers;
                        double effectiveIntensity = Math.sqrt(totalLayers) * combinedInt;
                        // The doubled value is truncated before the integer halving. Elec 3 layers
                        // at intensity 3 and dis 1 layer at intensity 1 give sqrt(4)*4 = 8, so 8
                        // fire plus 8 electricity damage. An effective 5.7 would give (int)11.4/2
                        // = 5.
                        int baseDmg = (int) (effectiveIntensity * 2.0) / 2;
                        victim.damage(baseDmg, ReactionDamage.FIRE);
                        victim.damage(baseDmg, ReactionDamage.ELECTRICITY);
                    } else {
                        // If either buff is missing, the damage comes from victim.LastAttacker
                        // times 2, and it is applied only when positive.
                        int fallbackDmg = victim.LastAttacker * 2;
                        if (fallbackDmg > 0) {
                            victim.damage(fallbackDmg, ReactionDamage.FIRE);
                        }
                    }
                });

        REACTIONS.put(new HashSet<>(Arrays.asList(
                "ICE_ELEMENT",
                "DISINTEGRATE_ELEMENT"
                )),
                victim -> {
                    logReaction("react_ice_storm", victim);
                    Chill chill = victim.buff(Chill.class);
                    DisintegrateAdhesion dis = victim.buff(DisintegrateAdhesion.class);
                    if (chill != null && dis != null) {
                        int chillLayers = chill.layers;
                        // Ice storm. Disintegrate loses only a quarter of the overlap, with a
                        // minimum of 1.
                        int consume = Math.min(chillLayers, dis.layers);
                        consumeLayers(chill, consume);
                        consumeLayers(dis, Math.max(1, consume / 4));
                        // Uses chill's layer count from before consumption, capped at 3. Chill 2
                        // gives a range of 2, and chill 6 gives 1+3 = 4, capped to 3.
                        int range = Math.min(3, 1 + chillLayers / 2);
                        int baseDmg = Easing2.Interpolation.scale(chillLayers * 0.6f, Dungeon.depth, 1);
                        for (Char c : Actor.chars()) {
                            if (c.isAlive()) {
                                if (c == victim || c.alignment == victim.alignment) {
                                    if (Dungeon.level.distance(victim.pos, c.pos) <= range) {
                                        c.damage(baseDmg, ReactionDamage.PHYSICAL);
                                    }
                                }
                            }
                        }
                        // Storm strength is ten times the hit damage, capped at 1500. The fallback
                        // path seeds a fixed 3000 instead.
                        int blobStrength = Math.min(1500, baseDmg * 10);
                        GameScene.add(Blob.seed(victim.pos, blobStrength, IcebreakingStorm.class));
                    } else {
                        GameScene.add(Blob.seed(victim.pos, 3000, IcebreakingStorm.class));
                    }
                });

        REACTIONS.put(new HashSet<>(Arrays.asList(
                "ICE_ELEMENT",
                "FIRE_ELEMENT"
                )),
                victim -> {
                    logReaction("react_steam", victim);
                    Burning burn = victim.buff(Burning.class);
                    Chill chill = victim.buff(Chill.class);
                    int totalSteamAmount = 0;
                    // Steam. If either buff is missing, totalSteamAmount stays 0 and no blob is
                    // seeded.
                    if (burn != null && chill != null) {
                        int lFire = burn.layers;
                        int lIce = chill.layers;
                        int diff = Math.abs(lFire - lIce);
                        // The stronger side keeps half the difference, rounded up, and the weaker
                        // side detaches. With fire 5 and ice 2: diff 3, remaining 2, lFire becomes
                        // 3, burn.layers becomes 2, chill detaches, and steam is (3+2)*50 = 250.
                        int remaining = (int) Math.ceil(diff / 2.0);
                        if (lFire > lIce) {
                            lFire -= remaining;
                            if (remaining == 0) burn.detach();
                            else burn.layers = remaining;
                            chill.detach();
                        } else if (lIce > lFire) {
                            lIce -= remaining;
                            if (remaining == 0) chill.detach();
                            else chill.layers = remaining;
                            burn.detach();
                        } else {
                            // On equal layers both buffs detach. For example, 3 and 3 still yield
                            // (3+3)*50 = 300 steam.
                            burn.detach();
                            chill.detach();
                        }

                        totalSteamAmount = (lFire + lIce) * 50;
                    }
                    if (totalSteamAmount > 0) {
                        GameScene.add(Blob.seed(victim.pos, totalSteamAmount, Steam.class));
                    }
                });
    }

    /**
     * Logs only when Gdx.app is non-null and a victim is given. The message key is looked up under
     * this class with the victim's name as its argument.
     */
    private static void logReaction(String key, Char victim) {
        if (Gdx.app != null && victim != null) {
            String text = Messages.get(DamageInterceptorBuff.class, key, victim.name());
            GLog.w(text);
        }
    }

    /**
     * Each stack adds a layer and resets intensity to match. For example, 2 layers become 3 with
     * intensity 3.0, which discards any lower intensity left by consumeLayers.
     */
    @Override
    public void stack() {
        super.stack();
        layers++;
        intensity = layers;
    }

    /**
     * Spends one layer per tick. The buff detaches on reaching 0, and otherwise it reschedules
     * itself one TICK later.
     */
    @Override
    public boolean act() {
        layers--;
        if (layers <= 0) {
            detach();
        } else {
            spend(TICK);
        }
        return true;
    }

    /**
     * Does nothing here, so the hit passes through unchanged.
     */
    @Override
    public void onBeforeDamage(DamageParcel parcel) {

    }

    /**
     * Registers the interceptor and adhesion only if the base attach succeeds. On failure, nothing
     * is counted and false is returned.
     */
    @Override
    public boolean attachTo(Char target) {
        if (super.attachTo(target)) {
            target.registerInterceptor(this);

            final String elementConstant = this.getElement();
            float previous = target.getElementAhesion(elementConstant);
            target.ElementAhesion.put(elementConstant, previous + 1f);
            elementCounted = true;

            // While Char.RESTORING_BUFFS is true, attaching changes the counts but fires no
            // reactions.
            if (!Char.RESTORING_BUFFS) {
                checkReactions(target);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs every ready reaction, not only the first. Adhesion is read live, so a reaction that
     * detaches buffs can stop later entries in the same scan.
     */
    private void checkReactions(Char target) {
        for (Map.Entry<Set<String>, Reaction> entry : REACTIONS.entrySet()) {
            boolean ready = true;
            for (String req : entry.getKey()) {
                if (target.getElementAhesion(req) <= 0f) {
                    ready = false;
                    break;
                }
            }
            if (ready) {
                entry.getValue().proc(target);
            }
        }
    }

    /**
     * Unregisters and lowers the count while target is still read, before super.detach(). The
     * count is clamped at 0 and lowered only if this instance had raised it.
     */
    @Override
    public void detach() {
        if (target != null) {
            target.unregisterInterceptor(this);

            if (elementCounted) {
                final String elementConstant = this.getElement();
                float current = target.getElementAhesion(elementConstant);
                target.ElementAhesion.put(elementConstant, Math.max(0f, current - 1f));
                elementCounted = false;
            }
        }
        super.detach();
    }

    @Override
    public String iconTextDisplay() {
        return Integer.toString(layers);
    }

    /**
     * Intensity is truncated for display, so 2.9 shows as 2.
     */
    @Override
    public String iconTextDisplayLeft() {
        return Integer.toString((int) intensity);
    }

    /**
     * Default damage type for subclasses that do not override it.
     */
    @Override
    public String getDamageType() {
        return "NONE_TYPE";
    }

    /**
     * The "layers" and "intensity" keys must match those read in restoreFromBundle. elementCounted
     * is not saved, because attachTo sets it again.
     */
    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("layers", layers);
        bundle.put("intensity", intensity);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        layers = bundle.getInt("layers");
        intensity = bundle.getFloat("intensity");
    }

    /**
     * Null is ignored. For example, a Corrosion with 3 layers and intensity 3 that loses 2 keeps 1
     * layer and intensity 1, while other buff types keep their intensity. The buff detaches at 0
     * or fewer layers.
     */
    public static void consumeLayers(DamageInterceptorBuff buff, int amount) {
        if (buff != null) {
            buff.layers -= amount;
            if (buff instanceof Corrosion || buff instanceof DisintegrateAdhesion) {
                buff.intensity = Math.max(0f, buff.intensity - amount);
            }
            if (buff.layers <= 0) {
                buff.detach();
            }
        }
    }

    /**
     * Effect run with the char whose new buff completed the element set.
     */
    public interface Reaction {
        void proc(Char victim);
    }
}
