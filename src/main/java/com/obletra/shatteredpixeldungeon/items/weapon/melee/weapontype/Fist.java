package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * The processing flag lives on the instance, so it is shared by every call made through the same
 * Fist object.
 */
public class Fist implements WeaponType{

    // Prevent recursion when triggering effects cause extra hits.
    private boolean processing = false;

    /**
     * Perform a single flurry hit.
     * The defender and attacker must be alive and adjacent.
     */
    public void flurryHit(Char attacker, Char defender) {
        // Validate attacker and defender have not been consumed by previous hits
        if (!attacker.isAlive() || !defender.isAlive()) return;

        // Make sure they are adjacent (may have changed)
        if (Dungeon.level == null || !Dungeon.level.adjacent(attacker.pos, defender.pos)) return;

        // Guard against recursive triggers while we inject this hit
        boolean old = processing;
        // Extra hits call attack(), which can reach triggerEffect again. The flag makes that
        // nested call return early. The old value is restored so a flurry started from
        // triggerEffect leaves it set.
        processing = true;
        try {
            // Play simple hit sound for the flurry
            Sample.INSTANCE.play("sounds/hit_crush.mp3", 1f, Random.Float(0.9f, 1.2f));
            // Perform a guaranteed hit at 60% damage
            attacker.attack(defender, 0.6f, 0, Char.INFINITE_ACCURACY);
        } finally {
            processing = old;
        }
    }

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        // Recursion safety: if we're already processing an effect for this action, bail out.
        if (processing) return;
        if (attacker == null || defender == null) return;

        // Start a new processing frame for handling this attack chain
        processing = true;
        try {
            // run fx?
            boolean WTFx = WeaponTypeFx.visible(attacker, defender);

            // 33% 把目标攻击到虚弱 持续2回合
            if (Random.Float() <= 0.33f) {
                // A target made Vulnerable here can already qualify for the flurry check below on
                // this same hit. From a fresh target the chance is about 0.33 × 0.33, roughly 11%.
                Buff.affect(defender, Vulnerable.class, 2f);
                Buff.affect(defender, Weakness.class, 2f);
                // Play a distinct sound to indicate stagger
                Sample.INSTANCE.play("sounds/hit_strong.mp3", 1.2f, 0.9f);
                // run fx?
                if(WTFx) new PassiveFx(attacker, defender,
                        PassiveFx.Mode.FIST_UPPER).start();
            }

            // 如果被攻击的Char有易伤 再33%打一套辟邪劈挂
            if (defender.buff(Vulnerable.class) != null) {
                if (Random.Float() <= 0.33f) {
                    // Each of the 3–5 hits lands for 60% damage and cannot miss.
                    int hitCount = Random.NormalIntRange(3, 5);
                    // If the effect runs the callback later, flurryHit sets the flag itself, so
                    // those hits still cannot start another chain.
                    if(WTFx) new PassiveFx(attacker, defender,
                            PassiveFx.Mode.FIST_FLURRY).flurry(hitCount,
                            () -> flurryHit(attacker, defender)).start();
                    else{
                        // If FX is not visible, just perform the flurry hits quickly
                        for (int i = 0; i < hitCount; i++) {
                            flurryHit(attacker, defender);
                        }
                    }
                }
            }
        } finally {
            // The flag is cleared even when an effect throws, so later attacks are not blocked.
            processing = false;
        }
    }
}
