/*
 * Piercing catalyst round whose hit strengthens the elemental statuses already on the target. Proc
 * builds one DamageParcel and lets each adhesion buff present run its before-damage hook up to
 * three times on it. It then makes Burning, Corrosion and Chill act three extra times and releases
 * high-energy intensity as one radial wave. The parcel's damage, which the hooks may have changed,
 * then goes to the base Bullet proc.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.CircleArc;
import com.obletra.shatteredpixeldungeon.effects.particles.RainbowParticle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.HighEnergyAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

public class CatalystBullet extends Bullet{

    {
        image = Firearms.CATALYST_BULLET;
        //穿刺伤害
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFF33FF99;
    }

    @Override
    public BulletLook look() {
        return BulletLook.catalyst();
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        // With no defender there are no buffs to read, so the base handling runs with the damage
        // unchanged.
        if(defender == null){
            return super.proc(attacker, defender, damage);
        }
        GLog.w(Messages.get(this, "procced"));
        // Every hook below writes into this parcel, and its damage field, not the damage argument,
        // is what reaches the base proc.
        DamageParcel parcel = new DamageParcel(defender, this, damage);
        {
            //电磁吸附
            ElectricalAdhesion adhesion = defender.buff(ElectricalAdhesion.class);
            if (adhesion != null) {
                // The layer count is checked before each of the three calls, so the hook fires
                // only on passes where the buff still reports layers.
                for (int k = 0; k < 3; k++){
                    if (adhesion.layers > 0) {
                        adhesion.onBeforeDamage(parcel);
                    }
                }
            }
        }

        {
            //放射性吸附
            DisintegrateAdhesion adhesion = defender.buff(DisintegrateAdhesion.class);
            if (adhesion != null) {
                for (int k = 0; k < 3; k++){
                    // Intensity is read again on every pass, so a hook that lowers it below 1
                    // stops the remaining passes.
                    float r = adhesion.intensity;
                    if (r >= 1.0f){
                        adhesion.onBeforeDamage(parcel);
                    }
                }
            }
        }

        {
            //光子吸附
            LightAdhesion adhesion = defender.buff(LightAdhesion.class);
            if (adhesion != null) {
                for (int k = 0; k < 3; k++){
                    adhesion.onBeforeDamage(parcel);
                }
            }
        }

        {
            //暗元素吸附
            DarkAdhesion adhesion = defender.buff(DarkAdhesion.class);
            if (adhesion != null) {
                for (int k = 0; k < 3; k++){
                    adhesion.onBeforeDamage(parcel);
                }
            }
        }

        {
            //燃烧
            Burning adhesion = defender.buff(Burning.class);
            if (adhesion != null) {
                for (int k = 0; k < 3; k++){
                    // act() is called directly, outside the turn schedule, so the status ticks
                    // three extra times at once; corrosion and chill below work the same way.
                    adhesion.act();
                }
            }
        }

        {
            //腐蚀
            Corrosion adhesion = defender.buff(Corrosion.class);
            if (adhesion != null) {
                for (int k = 0; k < 3; k++){
                    adhesion.act();
                }
            }
        }

        {
            //冰寒
            Chill adhesion = defender.buff(Chill.class);
            if (adhesion != null) {
                for (int k = 0; k < 3; k++){
                    adhesion.act();
                }
            }
        }

        {
            //高能粒子
            HighEnergyAdhesion adhesion = defender.buff(HighEnergyAdhesion.class);
            // The outer check skips all the bookkeeping and the wave when intensity is under 4,
            // and the inner check repeats it because each pass drains two thirds.
            if (adhesion != null && adhesion.intensity >= 4) {
                int damageAmount = 0;
                int maxRadius = 0;
                for (int k = 0; k < 3; k++){
                    if(adhesion.intensity >= 4){
                        float intensity = adhesion.intensity;
                        // For example, intensity 9 releases 6, leaves 3, gives radius 3 and adds
                        // (int)(6^1.5)=14, and the next pass sees 3 and stops. Starting from 36,
                        // the passes add 117, 22 and 4 for a total of 143 at radius 6.
                        float energyToRelease = intensity * (2f/3f);
                        adhesion.intensity = intensity - energyToRelease;
                        adhesion.layers = (int) adhesion.intensity;
                        //半径取释放前的强度
                        int radius = (int)Math.sqrt(intensity);
                        damageAmount += (int)Math.pow(energyToRelease,1.5);
                        maxRadius = Math.max(maxRadius, radius);
                    }
                }
                // The passes merge into one wave with the summed damage and the largest radius.
                if(damageAmount > 0){
                    triggerSingleHighEnergyWave(defender, damageAmount, maxRadius, adhesion);
                }
            }
        }

        return super.proc(attacker, defender, parcel.damage);
    }
    
    /**
     * Plays the ring effect only if the source sprite sits in a scene, then damages each living
     * character within radius tiles, crediting the buff. The damage is applied even when the
     * visual is skipped.
     */
    private void triggerSingleHighEnergyWave(Char source, int damage, int radius, HighEnergyAdhesion buff) {
        int center = source.pos;
        if (source.sprite != null && source.sprite.parent != null) {
            // Turns the cell index into the pixel centre of its tile: column and row times 16,
            // plus 8.
            PointF centerPos = new PointF(
                center % Dungeon.level.width() * 16 + 8,
                center / Dungeon.level.width() * 16 + 8
            );
            source.sprite.parent.add(new Gizmo() {
                CircleArc wave;
                float time = 0;
                
                @Override
                public void update() {
                    super.update();
                    // The ring is built on the first update, when this gizmo has a parent, and
                    // grows from scale 0 to half a tile past the damage radius.
                    if (wave == null) {
                        float effectRadius = (radius + 0.5f) * 16;
                        wave = new CircleArc(64, effectRadius);
                        wave.color(0xFFFFFF, true);
                        wave.point(centerPos);
                        wave.scale.set(0f);
                        parent.add(wave);
                    }
                    time += Game.elapsed;
                    float maxTime = 0.4f;
                    float curve = time / maxTime;
                    if (curve >= 1) {
                        wave.kill();
                        kill();
                    } else {
                        // Over 0.4 seconds the ring grows fast, then slows and fades out; at 0.1 s
                        // the curve is 0.25, the scale about 0.57 and the opacity about 0.65.
                        float scale = (float) Math.pow(curve, 0.4);
                        wave.scale.set(scale);
                        float opacity = (float) Math.pow(1f - curve, 1.5f);
                        wave.alpha(opacity);
                    }
                }
            });
            source.sprite.emitter().burst(RainbowParticle.BURST, 15);
            Sample.INSTANCE.play("sounds/blast.mp3");
            Camera.main.shake(1f, 0.2f);
        }
        for (Char ch : Actor.chars().toArray(new Char[0])) {
            int d = Dungeon.level.distance(center, ch.pos);
            if (ch.isAlive() && d <= radius) {
                // Falloff is linear with distance and never below 1. With damage 30 and radius 3,
                // a character 2 tiles away takes 30*(1-2/4)=15, while the source at distance 0
                // takes the full 30.
                ch.damage(Math.max(1, (int) (damage * (1f - (d / (float) (radius + 1))))), buff);
            }
        }
    }
}
