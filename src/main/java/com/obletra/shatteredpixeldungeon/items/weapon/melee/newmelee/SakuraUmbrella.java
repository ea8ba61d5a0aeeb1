/*
 * An umbrella weapon that stores charge from hits while closed and, when opened, spends it on
 * petals fired at the nearest visible non-allied mob. While closed it slashes with a physical
 * element and each proc adds the incoming damage to charge, capped at 100. While open it reports
 * no damage type and a high-energy element. Opening pushes the hero one cell away, throws the
 * target back and fires one petal per 20 charge once that throw ends; closing only costs an attack
 * delay.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.SakuraMissile;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Callback;

public class SakuraUmbrella extends UmbrellaWeapon {

    {
        image = com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons.SAKURA_UMBRELLA_CLOSED;
        tier = 3;
    }

    public SakuraUmbrella() {
        super();
    }

    @Override
    public int getOpenImage() {
        return com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons.SAKURA_UMBRELLA_OPEN;
    }

    @Override
    public int getClosedImage() {
        return com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons.SAKURA_UMBRELLA_CLOSED;
    }

    @Override
    public String getDamageType() {
        return isOpen ? "NONE_TYPE" : "SLASH_TYPE";
    }

    @Override
    public String getElement() {
        return isOpen ? "HIGH_ENERGY_ELEMENT" : "PHYSICAL_ELEMENT";
    }

    @Override
    public int damageRoll(Char owner) {
        // Rolls 10-20, weighted toward the middle, ignoring the owner and the upgrade level.
        return com.watabou.utils.Random.NormalIntRange(10, 20);
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        int result = super.proc(attacker, defender, damage);

        if (!isOpen) {
            // Charge grows by the damage passed in, not by the result; two hits of 60 leave it at
            // 100.
            charge += damage;
            if (charge > 100) charge = 100;
        }

        return result;
    }

    @Override
    public void onUmbrellaAction(Hero hero) {
        if (!isOpen) {
            Char nearest = null;
            int minDist = Integer.MAX_VALUE;

            // Picks the closest non-allied mob the hero can see. Ties keep the mob found first.
            for (Char ch : Dungeon.level.mobs) {
                if (Dungeon.level.heroFOV[ch.pos] && ch.alignment != Char.Alignment.ALLY) {
                    int dist = Dungeon.level.distance(hero.pos, ch.pos);
                    if (dist < minDist) {
                        minDist = dist;
                        nearest = ch;
                    }
                }
            }

            if (nearest == null) {
                GLog.i(Messages.get(this, "no_target"));
                return;
            }

            // one petal per 20 points of charge
            int petalsToFire = charge / 20;

            // Below 20 charge nothing fires and the umbrella stays closed, without spending a
            // turn.
            if (petalsToFire <= 0) {
                GLog.i(Messages.get(this, "low_charge"));
                return;
            }

            isOpen = true;
            com.obletra.shatteredpixeldungeon.effects.Splash.at(hero.sprite.center(), 0xFF66B2, 8);
            Item.updateQuickslot();
            if (hero.belongings.weapon == this) ((com.obletra.shatteredpixeldungeon.sprites.HeroSprite) hero.sprite).updateArmor();

            hero.spend(hero.attackDelay());
            hero.sprite.operate(hero.pos);
            hero.busy();

            // push the hero one step away from the target
            Ballistica toss = new Ballistica(nearest.pos, hero.pos, 7);
            // The line runs from the target through the hero, so the cell right after the hero on
            // it is where the hero is thrown; this happens only if the path extends past the hero.
            if (toss.path.size() > toss.dist+1){
                com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave.throwChar(hero, new Ballistica(hero.pos, toss.path.get(toss.dist+1), 7), 1, false, false, this);
            }

            // Leftover charge under 20 is kept: 75 charge fires 3 petals and leaves 15.
            charge = charge % 20;

            // Petal damage comes from depth, not weapon level: depth 12 gives 2 per petal, and
            // depths below 10 give 1.
            int dmg = Dungeon.depth / 5;
            if (dmg < 1) dmg = 1;

            final int count = petalsToFire;
            final int dmgPerPetal = dmg;
            final Char targetEnemy = nearest;

            Callback pullCallback = new Callback() {
                @Override
                public void call() {
                    // No petals fire if the throw killed the target.
                    if (targetEnemy.isAlive()) {
                        for (int i = 0; i < count; i++) {
                            firePetal(hero, targetEnemy, dmgPerPetal);
                        }
                    }
                }
            };

            // knock the target back, then fire the petals
            Ballistica pull = new Ballistica(hero.pos, nearest.pos, 7);
            if (pull.path.size() > pull.dist+1){
                com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave.throwChar(nearest, new Ballistica(nearest.pos, pull.path.get(pull.dist+1), 7), 3, false, true, this, pullCallback);
            } else {
                // When the line ends at the target, the petals fire at once without a throw.
                pullCallback.call();
            }
        } else {
            isOpen = false;
            Item.updateQuickslot();
            if (hero.belongings.weapon == this) ((com.obletra.shatteredpixeldungeon.sprites.HeroSprite) hero.sprite).updateArmor();

            hero.spendAndNext(hero.attackDelay());
            hero.sprite.operate(hero.pos);
        }
    }

    private void firePetal(final Hero hero, final Char enemy, final int damage) {
        // Without a sprite parent the petal can't be animated, so the damage is applied at once.
        if (hero.sprite.parent != null) {
            SakuraMissile.fire(hero.sprite.parent, hero.sprite.center(), enemy.sprite.center(), new Callback() {
                @Override
                public void call() {
                    enemy.damage(damage, hero);
                    com.obletra.shatteredpixeldungeon.effects.Splash.at(enemy.sprite.center(), 0xFF66B2, 2);
                }
            });
        } else {
            enemy.damage(damage, hero);
        }
    }
}
