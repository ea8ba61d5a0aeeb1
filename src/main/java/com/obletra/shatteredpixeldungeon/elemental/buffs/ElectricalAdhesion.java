/*
 * Electric-element negative buff that spends stacks, when its target is hit, to arc damage to that
 * target's nearby allies. onBeforeDamage takes one layer for the trigger. It then walks the cells
 * within three steps of the victim and hits each same-alignment character for the current
 * intensity until the layers run out. If anything was struck, it draws lightning and plays a
 * sound. It borrows the shared PathFinder distance map and restores it afterwards. set adds stacks
 * and keeps intensity equal to layers.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.Lightning;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

import Easing2.Interpolation;

public class ElectricalAdhesion extends DamageInterceptorBuff {

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture( "fpd/png/element_content.png" );
        Interpolation.tintFilm(2,ElementContentSpriteSheet.getFilm(), icon);
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()){
            icon.scale.set(0.4375f);
        }
    }

    @Override
    public String getElement() {
        return "ELECTRICITY_ELEMENT";
    }

    @Override
    public int icon() {
        return 54;
    }

    @Override
    public int iconTextColor() {
        return 0xFFFF00;
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc",
                (int) intensity,
                layers,
                layers);
    }

    @Override
    public int iconTextLeftColor() {
        return 0xFFFF00;
    }

    @Override
    public void onBeforeDamage(DamageParcel parcel) {
        if (parcel.source instanceof DamageInterceptorBuff) return;
        if (layers == 0) return;

        // The trigger itself costs one layer. With one layer left, the buff detaches here and the
        // loop below never runs, because its condition needs layers above zero.
        layers -= 1;
        intensity = layers;

        if (layers < 1) detach();

        final Char source = parcel.victim;
        int pos = source.pos;
        // 未命中目标
        boolean targetHit = false;
        ArrayList<Lightning.Arc> arcs = new ArrayList<>();
        // PathFinder.distance is a shared static array. Its contents are saved here and copied
        // back in the finally block, so any caller's map survives even if a hit throws.
        int[] oldDistance = PathFinder.distance.clone();
        try {

            // Only non-solid cells are walkable, and reach is capped at three steps; cells that
            // are not reached keep Integer.MAX_VALUE, which the loop skips.
            PathFinder.buildDistanceMap(pos, BArray.not(Dungeon.level.solid, null), 3);

            int[] distance = PathFinder.distance.clone();
            for (int i = 0; i < distance.length && layers > 0; i++) {
                if (distance[i] == Integer.MAX_VALUE) continue;
                if (i == pos) continue;
                Char target = Actor.findChar(i);
                if (target == null || !target.isAlive()) continue;
                if (target == parcel.source) continue;
                // Only characters on the victim's side receive arcs, and whoever caused the
                // triggering hit is skipped.
                if (target.alignment != source.alignment) continue;

                if (source.sprite != null && target.sprite != null) {
                    arcs.add(new Lightning.Arc(source.sprite.center(), target.sprite.center()));
                }

                // Damage per arc uses the intensity set before the loop. With 3 layers, the
                // trigger leaves 2, so two allies take 2 each and the buff then ends.
                int dmg = (int) intensity;
                layers-=1;
                target.damage(dmg, this);
                targetHit = true;
            }

        } finally {
            System.arraycopy(oldDistance, 0, PathFinder.distance, 0, Math.min(oldDistance.length, PathFinder.distance.length));
        }
        if (targetHit) {
            intensity = layers;
            if (layers < 1) detach();
        }
        if (targetHit) {
            if (source.sprite != null && source.sprite.parent != null) {
                source.sprite.parent.addToFront(new Lightning(arcs, null));
            }
            Sample.INSTANCE.play( "sounds/lightning.mp3" );
        }
    }

    public void set(int layers) {
        this.layers += layers;
        this.intensity = this.layers;
    }
}
