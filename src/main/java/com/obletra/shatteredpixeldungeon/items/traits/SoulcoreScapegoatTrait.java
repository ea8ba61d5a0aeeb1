/*
 * Gives the hero one escape from death: when the hero dies, the nearest visible ally is killed
 * instead and the hero's HP is reset from that ally's HP or a share of max HP. The single charge
 * lives in the used flag, which traitDesc reports and the bundle saves and restores.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.NPC;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

public class SoulcoreScapegoatTrait extends Trait implements CombatHook {

    /**
     * Set once the swap happens and never cleared here, so each instance fires at most once.
     */
    private boolean used = false;

    @Override
    public String traitDesc() {
        return Messages.get(this, "desc", Messages.get(this, used ? "status_used" : "status_ready"));
    }

    @Override
    public int icon() {
        return 37;
    }

    @Override
    public boolean onCharDie(Char ch, Object cause) {
        // Only the hero's death with a loaded level, an active trait and an unspent charge is
        // considered; anything else returns false.
        if (isActive() && !used && ch == Dungeon.hero && Dungeon.level != null) {
            Hero hero = (Hero) ch;
            Mob closest = null;
            int bestDistance = Integer.MAX_VALUE;

            // Pick the nearest living ally in the hero's current vision.
            for (Mob mob : Dungeon.level.mobs) {
                if (mob == null || !mob.isAlive() || mob.alignment != Char.Alignment.ALLY) continue;
                // Allies out of sight and NPC allies are skipped; ties in distance keep the first
                // mob found because the comparison is strict.
                if (hero.fieldOfView == null || !hero.fieldOfView[mob.pos] || mob instanceof NPC) continue;

                int distance = Dungeon.level.distance(hero.pos, mob.pos);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    closest = mob;
                }
            }

            if (closest != null) {
                // Marked spent before the ally dies, so any hook reached during die() already sees
                // the charge as used.
                used = true;

                // The hero gets the larger of the ally's HP and 30% of max HP, capped at max: with
                // HT 50, an ally at 8 HP gives max(8, 15) = 15, while an ally at 60 HP gives
                // min(50, 60) = 50.
                int healedHP = Math.max(closest.HP, Math.round(hero.HT * 0.3f));
                closest.die(this);
                if (closest.sprite != null) {
                    CellEmitter.center(closest.pos).burst(Speck.factory(2), 10);
                    closest.sprite.killAndErase();
                }

                hero.HP = Math.min(hero.HT, healedHP);
                if (hero.sprite != null) {
                    hero.sprite.emitter().burst(Speck.factory(0), 10);
                    pop(hero);
                    hero.sprite.showStatus(CharSprite.POSITIVE, "+" + hero.HP);
                }

                Sample.INSTANCE.play("sounds/teleport.mp3");
                Sample.INSTANCE.play("sounds/beacon.mp3");
                return true;
            }
        }
        return false;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("used", used);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        used = bundle.getBoolean("used");
    }
}
