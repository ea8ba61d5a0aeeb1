/*
 * A stacking negative buff that each turn damages its host by stacks raised to the number of tiles
 * moved since the previous turn, then counts down its duration. attachTo seeds lastPos with the
 * attach position, and act compares against it and then overwrites it every turn. Stacks, duration
 * and lastPos are saved in and restored from the bundle, so a reload keeps the movement reference.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class BloomBleed extends Buff {
    public int stacks = 1;
    public float duration = 5f;
    public int lastPos = -1;

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public boolean act() {
        if (target.isAlive()) {
            if (lastPos != -1 && Dungeon.level != null) {
                int width = Dungeon.level.width();
                int px = lastPos % width, py = lastPos / width;
                int cx = target.pos % width, cy = target.pos / width;
                
                // Chebyshev distance, so a diagonal step counts as one tile; dividing and taking
                // the remainder by the level width turns each cell index into a row and column.
                int dist = Math.max(Math.abs(px - cx), Math.abs(py - cy));
                // Standing still still costs stacks^0 = 1 damage; with 2 stacks and a 3-tile move
                // the host takes 2^3 = 8.
                int dmg = (int)Math.pow(stacks, dist);
                
                if (dmg > 0) {
                    target.damage(dmg, this);
                    CharSprite target_sprite = target.sprite;
                    if (target_sprite != null && target_sprite.visible) {
                        // Drop count grows with damage relative to max HP and is capped at 10;
                        // with integer division, 8 damage on 20 HT gives 80/20 = 4 drops.
                        Splash.at(target_sprite.center(), -1.5707963f, 0.52359873f, 
                                  target_sprite.blood(), Math.min(10 * dmg / target.HT, 10));
                    }
                }
                
            }
            // Recorded after the damage step so that next turn's distance is measured from where
            // the host stands now.
            lastPos = target.pos;

            // Starting from 5, the buff acts five times and so deals five ticks of damage before
            // it detaches.
            duration -= 1;
            if (duration <= 0) {
                detach();
            } else {
                spend(1f);
            }
        } else {
            detach();
        }
        return true;
    }

    @Override
    public boolean attachTo(Char target) {
        boolean result = super.attachTo(target);
        if (result) {
            // Without this seed lastPos would stay -1 and the first tick would skip the damage
            // check entirely.
            lastPos = target.pos;
        }
        return result;
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", stacks, dispTurns(duration));
    }

    @Override
    public int icon() {
        return 26;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/newbuffs.png");
        Interpolation.setFrame(3, NewBuffsSpriteSheet.getFilm(), icon);
        // Small buff icons show the sheet frame scaled down
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(7/16f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        // The icon shows the stack count rather than the remaining turns.
        return Integer.toString(stacks);
    }

    private static final String STACKS = "stacks";
    private static final String DURATION = "duration";
    private static final String LAST_POS = "lastPos";

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        stacks = bundle.getInt(STACKS);
        duration = bundle.getFloat(DURATION);
        lastPos = bundle.getInt(LAST_POS);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(STACKS, stacks);
        bundle.put(DURATION, duration);
        bundle.put(LAST_POS, lastPos);
    }
}
