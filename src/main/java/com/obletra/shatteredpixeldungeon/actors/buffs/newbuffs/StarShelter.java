/*
 * A positive hero buff that steps in when a hit would be lethal, working through the CombatHook
 * callbacks. modifyHPDamage first lets shields, frost barrier and extra HP soak a non-lethal hit.
 * If the hit would still kill and a charge remains, it cancels the damage and calls
 * triggerInterception. That method grants a Barrier scaled by nearby enemies, spends one charge of
 * intensity, and passes the burst to a StarShelterEffect or applies it directly. onCharDie repeats
 * the same checks as a second chance, and the triggering flag blocks nested interceptions.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ShieldBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.StarShelterEffect;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

import Easing2.Interpolation;

public class StarShelter extends Buff implements CombatHook {
    /**
     * Counts the stored interceptions: stack() adds one, each trigger removes one, and the buff
     * detaches when it reaches zero.
     */
    public int intensity = 1;
    public float duration = 0f;
    /**
     * True only while triggerInterception runs, so any damage hook reached during the burst cannot
     * start a second interception through canIntercept.
     */
    private boolean triggering = false;

    {
        type = buffType.POSITIVE;
        announced = true;
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", intensity);
    }

    @Override
    public int icon() {
        return 22;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/newbuffs.png");
        Interpolation.applyFrame(10, NewBuffsSpriteSheet.getFilm(), icon);
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(0.4375f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        // The count appears on the icon only when more than one charge is stacked.
        return intensity > 1 ? String.valueOf(intensity) : "";
    }

    public boolean canIntercept() {
        return intensity > 0 && !triggering;
    }

    @Override
    public boolean onCharDie(Char ch, Object source) {
        if (ch != target || !(ch instanceof Hero)) return false;
        Hero h = (Hero) ch;
        // If any shield, frost barrier or extra HP remains, one point is taken from that
        // protection and HP is raised to at least 1, so a charge is spent only once the protection
        // is gone.
        int current = h.shielding() + h.frostBarrier() + h.extraHP();
        if (current > 0) {
            absorbDirectDamageWithShields(h, source, 1);
            h.HP = Math.max(1, h.HP);
            return true;
        }
        if (canIntercept()) {
            // HP is set to 1 before triggering, which makes the burst in triggerInterception equal
            // to HT (for example HT 60 over HP 1 gives 60).
            if (h.HP <= 0) h.HP = 1;
            triggerInterception(h, source);
            return true;
        }
        return false;
    }

    /**
     * Protection is spent in a fixed order: each ShieldBuff until nothing is left, then the
     * FrostBarrier, then extra HP. The barrier reflects chill for everything absorbed so far,
     * including the ShieldBuff share. Example: for 10 damage, shields take 4 and the barrier takes
     * 3, so 7 is reflected; extra HP then takes 2 and 1 is returned to reach HP.
     */
    private int absorbDirectDamageWithShields(Hero h, Object source, int dmg) {
        if (dmg <= 0) {
            return 0;
        }
        int remaining = dmg;
        for (ShieldBuff shield : h.buffs(ShieldBuff.class)) {
            remaining = shield.absorbDamage(remaining);
            if (remaining == 0) {
                break;
            }
        }
        FrostBarrier barrier = h.buff(FrostBarrier.class);
        if (remaining > 0 && barrier != null) {
            remaining = barrier.absorbDamage(remaining, source);
        }
        int absorbed = dmg - remaining;
        if (barrier != null && absorbed > 0) {
            barrier.reflectChill(absorbed, source);
        }
        if (remaining > 0 && h.extraHP() > 0) {
            int extraDamage = Math.min(remaining, h.extraHP());
            h.reduceExtraHP(extraDamage);
            remaining -= extraDamage;
        }
        return remaining;
    }

    @Override
    public int modifyHPDamage(Char ch, Object source, int damage) {
        if (ch != target || !(ch instanceof Hero) || damage <= 0) {
            return damage;
        }
        Hero h = (Hero) ch;
        int shield = h.shielding() + h.frostBarrier() + h.extraHP();
        // A hit counts as lethal only when it is at least HP plus all protection. Example: with HP
        // 5 and 3 protection, a hit of 7 is soaked by the 3 and 4 reaches HP, leaving 1. A hit of
        // 8 is intercepted whole, and the protection stays untouched.
        if (damage < h.HP + shield) {
            if (shield > 0) {
                return absorbDirectDamageWithShields(h, source, damage);
            }
            return damage;
        }
        if (canIntercept() && h.HP > 0) {
            triggerInterception(h, source);
            return 0;
        }
        return damage;
    }

    @Override
    public void stack() {
        intensity++;
    }

    public void triggerInterception(Hero h, Object source) {
        if (triggering) {
            return;
        }
        try {
            triggering = true;
            // The burst grows as HP drops, using integer division: HT 80 with HP 10 gives 8, and
            // with HP 1 gives 80.
            int burstDamage = Math.max(1, h.HT / Math.max(1, h.HP));

            ArrayList<Char> targets = new ArrayList<>();
            if (Dungeon.level != null) {
                // The actor list is copied to an array first, so the loop does not depend on that
                // list staying unchanged.
                for (Char ch : Actor.chars().toArray(new Char[0])) {
                    if (ch == null || ch == h || !ch.isAlive() || ch.alignment != Char.Alignment.ENEMY) {
                        continue;
                    }
                    if (Dungeon.level.distance(h.pos, ch.pos) <= 3) {
                        targets.add(ch);
                    }
                }
            }

            // Barrier equals burst times the number of enemies, for example 8 times 3 targets
            // gives 24; with no enemies in range, no Barrier is added.
            int barrierAmt = burstDamage * targets.size();
            if (barrierAmt > 0) {
                Barrier barr = Buff.affect(h, Barrier.class);
                barr.incShield(barrierAmt);
            }

            if (h.sprite != null) {
                h.sprite.emitter().burst(Speck.factory(1), 16);
                h.sprite.emitter().burst(Speck.factory(2), 10);
                h.sprite.showStatus(CharSprite.POSITIVE, Messages.get(this, "status_proc"));
            }
            GLog.p(Messages.get(this, "procced"));

            // The charge is spent before the effect is queued, so the buff may already be detached
            // when the burst lands.
            intensity--;
            if (intensity <= 0) {
                detach();
            }

            if (GameScene.scene != null) {
                GameScene.scene.add(new StarShelterEffect(h, targets, burstDamage, this));
            } else {
                for (Char t : targets) {
                    t.damage(burstDamage, this);
                }
            }
        } finally {
            // Runs even if an exception is thrown, so the flag cannot stay set and block every
            // later interception.
            triggering = false;
        }
    }

    @Override
    public void storeInBundle(Bundle b) {
        super.storeInBundle(b);
        b.put("intensity", intensity);
        b.put("duration", duration);
    }

    @Override
    public void restoreFromBundle(Bundle b) {
        super.restoreFromBundle(b);
        intensity = b.getInt("intensity");
        duration = b.getFloat("duration");
    }
}
