/*
 * Boosts melee weapon hits according to the water between hero and target. onWeaponHit traces a
 * path from the hero to the enemy and counts water cells on it. It then plays a splash, raises the
 * damage and records the water share in the enemy's pending damage breakdown. Ranged hits, an
 * inactive trait or a dry path return the base damage unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageBreakdown;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

public class SeaOdeTrait extends Trait implements CombatHook {

    @Override
    public int icon() {
        return 1;
    }

    @Override
    public int onWeaponHit(Hero hero, Weapon weapon, Char enemy, int baseDamage, boolean melee) {
        if (!isActive() || !melee || hero == null || enemy == null || Dungeon.level == null) {
            return baseDamage;
        }

        Ballistica b = new Ballistica(hero.pos, enemy.pos, 7);
        int waterCells = 0;
        // The path starts at index 1, so the hero's own cell is not counted.
        for (int cell : b.subPath(1, b.dist)) {
            if (!Dungeon.level.insideMap(cell)) {
                continue;
            }
            // counts water cells and water terrain tiles along the path
            if (Dungeon.level.water[cell] || Dungeon.level.map[cell] == 29) {
                waterCells++;
            }
        }
        if (waterCells <= 0) {
            return baseDamage;
        }

        Sample.INSTANCE.play("sounds/water.mp3");
        if (enemy.sprite != null) {
            PointF start = DungeonTilemap.tileCenterToWorld(hero.pos);
            PointF end = enemy.sprite.center();
            float angle = (float) Math.atan2(end.y - start.y, end.x - start.x);
            Splash.at(end, angle, 2.042035f, 0x33B5E5, waterCells * 3 + 6);
        }

        // Each water cell adds 33% of the base damage, capped at 100%. For example, base 10 with
        // two cells gives round(6.6) = 7, for 17 in total, while four or more cells double the
        // hit.
        int bonus = Math.round(baseDamage * Math.min(1f, 0.33f * waterCells));
        int boostedDamage = baseDamage + bonus;
        int primaryIcon = DamageBreakdown.getWeaponIcon(weapon);
        int primaryColor = DamageBreakdown.getWeaponIconColor(weapon);
        DamageBreakdown db = enemy.nextDamageBreakdown;
        // If no breakdown is pending, a new one is started with the base weapon damage so the
        // water bonus has an entry to sit beside. An existing breakdown only gets the water entry
        // appended.
        if (db == null) {
            db = new DamageBreakdown();
            db.add(primaryIcon, primaryColor, baseDamage);
            enemy.nextDamageBreakdown = db;
        }
        db.add(FloatingText.WATER, 0x33B5E5, bonus);
        return boostedDamage;
    }
}
