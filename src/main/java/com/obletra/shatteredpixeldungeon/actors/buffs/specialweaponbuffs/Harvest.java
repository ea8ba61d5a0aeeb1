/*
 * Adds a targeted melee skill to the hero that can only be used when its cooldown is not running.
 * doAction refuses while the cooldown is positive; otherwise it opens a cell selector, and the
 * listener checks the chosen cell before calling doHarvestAttack. doAction plays the hero's attack
 * animation, and harvestTarget runs when that animation finishes. harvestTarget strikes the chosen
 * enemy and bleeds it if it survives, then sweeps enemies next to the hero, sets a 6-tick cooldown
 * and ends the hero's turn. act counts the cooldown down once per tick, and the remaining value is
 * kept in the save bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.BladeArc;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;

import java.util.ArrayList;

import Easing2.Interpolation;

public class Harvest extends SpecialWeaponBuffs {

    {
        iconNum = 6;
    }

    private float cooldown = 0f;

    /**
     * Rejects empty selections, the hero itself, empty cells and cells outside the hero's field of
     * view. It then compares distance against the equipped weapon's reach factor, or 1 with
     * nothing equipped, so a reach of 2 accepts a target two tiles away.
     */
    private final CellSelector.Listener HarvestListener = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer cell) {
            if (cell == null) return;

            Char mob = Actor.findChar(cell);
            if (mob == null || mob == Dungeon.hero || !Dungeon.level.heroFOV[cell]) {
                GLog.w(Messages.get(SpecialWeaponBuffs.class, "bad_target"));
                return;
            }

            int reach = 1;
            KindOfWeapon w = Dungeon.hero.belongings.weapon;
            if (w != null) reach = w.reachFactor(Dungeon.hero);
            if (Dungeon.level.distance(Dungeon.hero.pos, mob.pos) > reach) {
                GLog.w(Messages.get(SpecialWeaponBuffs.class, "out_of_range"));
                return;
            }

            doHarvestAttack(mob);
        }

        @Override
        public String prompt() {
            return Messages.get(Harvest.class, "prompt");
        }
    };

    /**
     * The hero is marked busy and the damage is deferred to the animation callback, so nothing
     * else acts between the swing starting and harvestTarget running. A target that is already
     * dead when the attack is requested is ignored.
     */
    private void doHarvestAttack(final Char mob) {
        if (mob == null || !mob.isAlive()) return;

        AttackIndicator.target(mob);
        Dungeon.hero.busy();

        Dungeon.hero.sprite.attack(mob.pos, () -> harvestTarget(mob));
    }

    private void harvestTarget(Char mob) {
        PointF from = DungeonTilemap.tileCenterToWorld(Dungeon.hero.pos);
        PointF to = DungeonTilemap.tileCenterToWorld(mob.pos);
        // The slash arc is drawn across the hero-to-target line, hence the quarter turn added to
        // this atan2 angle.
        float angle = (float) Math.atan2(to.y - from.y, to.x - from.x);
        Sample.INSTANCE.play("sounds/hit_slash.mp3", 1.2f, 1.0f);
        BladeArc.slashPathGradient(from, to, angle + (float)Math.PI/2f, 1.0f, 0.1f, 0.1f, 1.0f, 0.75f, 0.1f);

        CharSprite ms = mob.sprite;
        if (ms != null) ms.bloodBurstA(ms.center(), 14);

        // Determine execute or sweep
        boolean execute = mob.HP * 2 <= mob.HT || mob.buff(Bleeding.class) != null;
        // Execute applies at or below half health, or whenever the target already bleeds. With HT
        // 40, HP 20 gives 40 <= 40 and a 1.5 multiplier. HP 21 gives 42 > 40 and, without
        // Bleeding, the 1.15 sweep multiplier.
        float primaryScale = execute ? 1.5f : 1.15f;
        if (execute) GLog.p(Messages.get(this, "execute"));
        else GLog.i(Messages.get(this, "sweep"));

        // strong primary hit
        Dungeon.hero.attack(mob, primaryScale, 0f, Char.INFINITE_ACCURACY);

        // apply bleed to primary target
        if (mob.isAlive()) {
            // Bleed length comes from the equipped Weapon's max damage passed to
            // Interpolation.scaled with 0.5 and 4. A slot that is empty or holds something other
            // than a Weapon falls back to 8. Bleed is only applied if the primary hit left the
            // target alive.
            Weapon weapon = Dungeon.hero.belongings.weapon instanceof Weapon ? (Weapon) Dungeon.hero.belongings.weapon : null;
            int dur = weapon != null ? Interpolation.scaled(weapon.max(), 0.5f, 4) : 8;
            Buff.affect(mob, Bleeding.class).set(dur);
        }

        // gather 8-adjacent enemies
        ArrayList<Char> neighbors = new ArrayList<>();
        // Neighbours are taken around the hero, not around the target. The primary target,
        // non-enemies and any enemy that has charmed the hero are left out.
        int p = Dungeon.hero.pos;
        for (int n : PathFinder.NEIGHBOURS8) {
            int c = p + n;
            if (c < 0 || c >= Dungeon.level.length()) continue;
            Char m = Actor.findChar(c);
            if (m != null && m != mob && m.alignment == Char.Alignment.ENEMY && !Dungeon.hero.isCharmedBy(m)) {
                neighbors.add(m);
            }
        }

        // hit each neighbor with reduced multiplier and small visuals
        for (Char nb : neighbors) {
            // Rechecked because the list is gathered before any sweep hit lands.
            if (!nb.isAlive()) continue;
            PointF nbPos = DungeonTilemap.tileCenterToWorld(nb.pos);
            BladeArc.slashPathGradient(from, nbPos, (float)Math.atan2(nbPos.y-from.y,nbPos.x-from.x)+(float)Math.PI/2f, 1.0f, 0.2f, 0.1f, 1.0f, 0.6f, 0.2f);
            CharSprite nsignature = nb.sprite;
            if (nsignature!=null) nsignature.bloodBurstA(nsignature.center(), 8);
            // Each neighbour takes 0.65 of a normal hit, with the same infinite accuracy as the
            // primary strike.
            Dungeon.hero.attack(nb, 0.65f, 0f, Char.INFINITE_ACCURACY);
        }

        // start cooldown
        cooldown = 6f;

        // consume time for this attack
        Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());

        // Runs after the cooldown is set, so the rebuilt shared button shows the new count.
        updateWeaponBuffUI();
    }

    @Override
    public boolean act() {
        // The base act spends one TICK per call, so a cooldown of 6 blocks the skill for six
        // ticks. Each step rebuilds the button so the overlay number stays current.
        if (cooldown > 0) {
            cooldown--;
            updateWeaponBuffUI();
        }
        return super.act();
    }

    @Override
    public String actionName() {
        return Messages.get(this, "action_name");
    }

    @Override
    public void doAction() {
        if (cooldown > 0) {
            // Cooldown is a float and is rounded up for display, so 2.5 would read as 3.
            GLog.w(Messages.get(this, "cooldown", (int)Math.ceil(cooldown)));
            return;
        }
        GameScene.selectCell(HarvestListener);
    }

    @Override
    public String getOverlayText() {
        if (cooldown > 0) return String.valueOf((int)Math.ceil(cooldown));
        return super.getOverlayText();
    }

    private static final String COOLDOWN = "cooldown";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(COOLDOWN, cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Restores the remaining cooldown so reloading a save does not clear it.
        cooldown = bundle.getFloat(COOLDOWN);
    }
}
