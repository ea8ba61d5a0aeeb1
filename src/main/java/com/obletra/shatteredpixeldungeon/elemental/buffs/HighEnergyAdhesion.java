/*
 * High-energy negative buff that detonates once its intensity reaches 4, spending two thirds of it
 * to damage the victim and the victim's allies within a radius, with distance falloff.
 * onBeforeDamage computes the cost, radius and damage. When the victim has a sprite on stage, it
 * draws an expanding ring and a particle burst. It then damages every qualifying character. desc
 * uses the same formulas, so its numbers match the next blast.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.CircleArc;
import com.obletra.shatteredpixeldungeon.effects.particles.RainbowParticle;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

import Easing2.Interpolation;

public class HighEnergyAdhesion extends DamageInterceptorBuff
{
    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture( "fpd/png/element_content.png" );
        Interpolation.tintFilm(7,ElementContentSpriteSheet.getFilm(), icon);
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()){
            icon.scale.set(0.4375f);
        }
    }

    @Override
    public String getElement() {
        return "HIGH_ENERGY_ELEMENT";
    }

    @Override
    public int icon() {
        return 34;
    }

    @Override
    public int iconTextColor() {
        return 0xFF66CC;
    }

    @Override
    public String desc() {
        int radius = (int) Math.sqrt(intensity);
        int damage = (int) Math.pow(intensity * 0.6666667f, 1.5f);

        return Messages.get(this, "desc",
                layers,
                damage,
                radius,
                layers);
    }

    @Override
    public int iconTextLeftColor() {
        return 0xFF66CC;
    }

    @Override
    public void onBeforeDamage(DamageParcel parcel) {
        // Hits from interceptor buffs are ignored, and that includes this blast's own damage,
        // whose source is this buff.
        if (parcel.source instanceof DamageInterceptorBuff) return;
        if (intensity < 4) return;
        int pos = parcel.victim.pos;    // 总中心
        float cost = intensity * 0.6666667f;
        // Radius is taken from intensity before the cost is removed. For example, intensity 9
        // gives cost 6 and radius 3, leaves intensity 3 and layers 3, and gives base damage 6^1.5
        // truncated to 14.
        int radius = (int) Math.sqrt(intensity);
        intensity -= cost;

        layers = (int) intensity;

        int damage = (int) Math.pow(cost, 1.5f);

        if (parcel.victim.sprite != null && parcel.victim.sprite.parent != null) {

            // Pixel centre of the victim's cell, with each cell treated as 16 pixels wide.
            PointF p = new PointF(
                    (pos % Dungeon.level.width()) * 16 + 8,
                    (pos / Dungeon.level.width()) * 16 + 8);

            parcel.victim.sprite.parent.add(new Gizmo(){

                CircleArc wave;
                float time = 0;

                @Override
                public void update() {
                    super.update();
                    // The ring is created on the first update and added beside this gizmo, sized
                    // to reach half a cell past the blast radius.
                    if (wave == null) {
                        wave = new CircleArc(64, (radius + 0.5f) * 16);
                        wave.color(0xFFFFFF, true);
                        wave.point(p);
                        wave.scale.set(0);
                        parent.add(wave);
                    }

                    // 爆炸持续0.4秒
                    float duration = 0.4f;

                    time += Game.elapsed;

                    float percentage = time / duration;

                    // After 0.4 seconds, both the ring and the gizmo remove themselves; until then
                    // the ring grows fast at first and fades out.
                    if (percentage >= 1) {
                        wave.kill();
                        kill();
                    } else {
                        // 从pos开始扩张，逐渐淡出
                        wave.scale.set((float) Math.pow(percentage, 0.4));
                        wave.alpha((float) Math.pow(1 - percentage, 1.5f));
                    }
                }
            });

            parcel.victim.sprite.emitter().burst(RainbowParticle.BURST, 15);
            Sample.INSTANCE.play( "sounds/blast.mp3" );
            Camera.main.shake( 1, 0.2f );

        }

        // The character set is copied first, so damage dealt inside the loop cannot change the
        // collection being walked.
        for (Char target : Actor.chars().toArray(new Char[0])) {

            int distance = Dungeon.level.distance(pos, target.pos);

            if (!target.isAlive() || distance > radius) continue;

            // The victim itself qualifies whatever its alignment, while every other character must
            // share the victim's alignment.
            if (target != parcel.victim && target.alignment != parcel.victim.alignment) continue;

            // Falloff runs over radius plus one and never drops below 1. With base 14 and radius
            // 3, distance 0 takes 14, distance 2 takes 7 and distance 3 takes 3.
            int dmg = Math.max(1, (int)(damage * (1 - distance / (radius + 1f))));

            target.damage(dmg, this);
        }
    }
}
