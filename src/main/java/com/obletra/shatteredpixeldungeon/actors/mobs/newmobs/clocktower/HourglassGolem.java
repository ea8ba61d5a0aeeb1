/*
 * Ranged construct that wears its target down in two stages: while the target's TimeErosion is
 * below its 75 cap, a landed hit adds 25 more erosion, and once capped the golem fires a burst of
 * six small needle strikes instead. doAttack starts the zap animation and leaves the turn open,
 * and onShoot, the ClockSprite.Shooter callback, plays sand grains or needles through ClockShot
 * and resolves damage in their landing callbacks, calling next() from the last one. When neither
 * side is visible, doAttack resolves the same outcome at once. killedHero runs after each needle's
 * damage.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.clocktower.ClockShot;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.HourglassGolemSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class HourglassGolem extends Mob implements ClockSprite.Shooter {

    {
        spriteClass = HourglassGolemSprite.class;
        properties.add(Property.INORGANIC);

        HT = 44;
        HP = HT;
        defenseSkill = 10;
        EXP = 9;
        maxLvl = 17;
        mobDamageType = "PIERCE_TYPE";

        setElementalResistance("BLUNT_TYPE", -0.8f);
        setElementalResistance("PIERCE_TYPE", 0.5f);
        setElementalResistance("CHOP_TYPE", 0.2f);
        setElementalResistance("SLASH_TYPE", 0.6f);
        setElementalResistance("FIRE_ELEMENT", 0.4f);
        setElementalResistance("ICE_ELEMENT", 0.2f);
        setElementalResistance("ELECTRICITY_ELEMENT", 0.3f);
        setElementalResistance("CORROSION_ELEMENT", 0.3f);
        setElementalResistance("LIGHT_ELEMENT", 0.2f);
        setElementalResistance("DISINTEGRATE_ELEMENT", -0.6f);
        setElementalResistance("HIGH_ENERGY_ELEMENT", -0.5f);
    }

    @Override
    public int attackSkill(Char target) {
        return 21;
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(4, 7);
    }

    /**
     * Attacks only from at most 4 cells away, and only when a Ballistica traced from the golem
     * stops exactly on the enemy's cell, so anything in between rules out the shot even in range.
     */
    @Override
    public boolean canAttack(Char enemy) {
        return enemy != null
                && Dungeon.level.distance(pos, enemy.pos) <= 4
                && new Ballistica(pos, enemy.pos, 7).collisionPos == enemy.pos;
    }

    @Override
    public boolean doAttack(Char enemy) {
        // Time is spent before either branch, so the animated path that returns false has already
        // paid for its turn.
        spend(attackDelay());
        Invisibility.dispel(this);

        // Animated when either side can be seen; returning false leaves the turn waiting until
        // onShoot calls next().
        if (sprite != null
                && ((sprite.visible)
                || (enemy.sprite != null && enemy.sprite.visible))) {
            sprite.zap(enemy.pos);
            return false;
        } else {
            // With nothing visible, the erosion state is read now and the hit is applied at once,
            // and returning true ends the turn.
            resolve(enemy, TimeErosion.maxed(enemy));
            return true;
        }
    }

    @Override
    public int drRoll() {
        return super.drRoll() + Random.NormalIntRange(0, 6);
    }

    /**
     * A dead hero fails the run with this golem as the cause and logs the kill message; other
     * targets are ignored here.
     */
    private void killedHero(Char enemy) {
        if (enemy == Dungeon.hero && !enemy.isAlive()) {
            Dungeon.fail(this);
            GLog.n(Messages.capitalize(Messages.get(Char.class, "kill", name())));
        }
    }

    private void needle(Char enemy) {
        // Each needle makes its own accuracy roll, so a volley can land anywhere from zero to six
        // times, each for 1 to 3 damage.
        if (Char.hit(this, enemy, false)) {
            enemy.damage(Random.NormalIntRange(1, 3), this);
            killedHero(enemy);
        } else if (enemy.sprite != null) {
            enemy.sprite.showStatus(0xFFFF00, enemy.defenseVerb());
        }
    }

    // a normal hit erodes the target; a fully eroded target takes a volley of needles instead
    private void resolve(Char enemy, boolean maxed) {
        // Below the cap a normal attack is made, and only a landed attack adds erosion, e.g. 60
        // becomes 75, never 85.
        if (!maxed) {
            if (attack(enemy)) {
                TimeErosion.erode(enemy);
            }
            return;
        }

        // Stops early once the enemy dies, so a kill on the third needle skips the last three.
        for (int i = 0; i < 6 && enemy.isAlive(); i++) {
            needle(enemy);
        }
    }

    @Override
    public void onShoot(ClockSprite sprite, int cell) {
        Char enemy = this.enemy;
        // Without a sprite attached to a parent, or without an enemy sprite, no projectiles can be
        // drawn, so the hit resolves at once and the turn still ends through next().
        if (enemy == null || sprite.parent == null || enemy.sprite == null) {
            if (enemy != null) {
                resolve(enemy, TimeErosion.maxed(enemy));
            }
            next();
            return;
        }

        PointF from = sprite.center();
        PointF target = enemy.sprite.center();
        // dist scales the ClockShot timing values, e.g. at 4 cells the sand uses 0.42 and 11 and
        // the needles use 0.25.
        float dist = Dungeon.level.distance(pos, enemy.pos);

        // Erosion is checked again here rather than carried over from doAttack.
        if (!TimeErosion.maxed(enemy)) {
            Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_hourglass_sand.mp3", 0.95f, Random.Float(0.96f, 1.04f));
            // only the first grain resolves the attack, the last one ends the turn
            for (int i = 0; i < 12; i++) {
                final boolean applyFirst = i == 0;
                final boolean finish = i == 11;
                PointF dest = new PointF(target.x + Random.Float(-3f, 3f), target.y + Random.Float(-3f, 3f));
                ClockShot.fly(sprite.parent, from, dest, 1f, 1f,
                        i % 3 == 0 ? -4940 : -1522568,
                        0.10f + dist * 0.08f,
                        3f + dist * 2f,
                        i * 0.02f,
                        () -> {
                            if (applyFirst && enemy.isAlive()) {
                                // Passes false rather than re-reading the buff, so the grain
                                // always resolves as a normal eroding attack even if erosion
                                // changed while it flew.
                                resolve(enemy, false);
                            }
                            if (finish) {
                                next();
                            }
                        });
            }
            return;
        }

        Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_hourglass_needles.mp3", 0.95f, Random.Float(0.96f, 1.04f));
        // Unlike the sand, every needle resolves its own strike when it lands, and only the sixth
        // ends the turn.
        for (int i = 0; i < 6; i++) {
            final boolean finish = i == 5;
            PointF dest = new PointF(target.x + Random.Float(-2f, 2f), target.y + Random.Float(-3f, 3f));
            ClockShot.fly(sprite.parent, from, dest, 4f, 1f,
                    -4940,
                    0.05f + dist * 0.05f,
                    0f,
                    i * 0.05f,
                    () -> {
                        if (enemy.isAlive()) {
                            needle(enemy);
                        }
                        if (finish) {
                            next();
                        }
                    });
        }
    }
}
