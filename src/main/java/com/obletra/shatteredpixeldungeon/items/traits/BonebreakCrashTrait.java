/*
 * Punishes enemies knocked into obstacles. When a knockback caused by the hero or by an armor
 * glyph collides, the enemy takes damage and non-bosses are paralysed, with a bone sound and a
 * speck burst marking the hit.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.noosa.audio.Sample;

public class BonebreakCrashTrait extends Trait implements CombatHook {
    @Override
    public int icon() {
        return 33;
    }

    @Override
    public void onKnockbackCollision(Char ch, Object source) {
        if (!isActive() || ch == null || !ch.isAlive() || ch == Dungeon.hero) return;
        if (ch.alignment != Char.Alignment.ENEMY) return;
        if (!GameHooks.isHeroSource(source) && !(source instanceof Armor.Glyph)) return;

        boolean bossLike = Char.hasProp(ch, Char.Property.BOSS) || Char.hasProp(ch, Char.Property.MINIBOSS);
        // Bosses and minibosses take a flat amount based on depth (scaling depth 6 gives 12),
        // while ordinary enemies take an amount derived from their HT.
        int dmg = bossLike ? (Dungeon.scalingDepth() * 2) : Interpolation.percentOf(ch.HT, 0.10f, 1);
        ch.damage(dmg, this);

        // Paralysis is skipped for bosses and for targets that this hit has just killed.
        if (ch.isAlive() && !bossLike) {
            Buff.prolong(ch, Paralysis.class, 1f);
        }

        if (ch.sprite != null) {
            popThrottled(Dungeon.hero);
        }
        Sample.INSTANCE.play("sounds/bones.mp3");
        CellEmitter.center(ch.pos).burst(Speck.factory(8), 6);
    }
}
