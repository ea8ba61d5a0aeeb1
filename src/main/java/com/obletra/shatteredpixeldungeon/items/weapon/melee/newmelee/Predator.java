/*
 * Defines a tier-3 rapier-type piercing weapon with two mechanics. Each proc below the cap adds a
 * stack. At five stacks the next attack has infinite accuracy, and its proc is replaced by a
 * direct bonus hit that resets the stacks. The default PREDATE action asks for a cell, then
 * predate collects the other characters in a cone along the aimed line. It hands them and the beam
 * cells to a PredatorEffect, whose callback ends the hero's turn after 2 time units.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import PathUtils.BufferUtils2;

import visuals.EnhancedItemVisuals;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.PredatorEffect;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.RapierType;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

import java.util.ArrayList;
import java.util.HashMap;

public class Predator extends MeleeWeapon implements CustomItemTexture {

    /**
     * Counts procs toward the bonus hit. It stays between 0 and 5 because proc only increments
     * below 5.
     */
    private int stacks = 0;
    private CellSelector.Listener predatorTargeter;

    {
        image = NewColdWeapons.PREDATOR;

        hitSound = "sounds/hit_stab.mp3";
        hitSoundPitch = 1.2f;

        tier = 3;
        setDamageTypeId("PIERCE_TYPE");

        addWeaponType(new RapierType());

        defaultAction = "PREDATE";

        // Created in the initializer so it can refer to Predator.this. A null selection means
        // nothing is done.
        predatorTargeter = new CellSelector.Listener() {
            @Override
            public void onSelect(Integer target) {
                if (target == null) return;
                startPredate(Predator.this, curUser, target);
            }

            @Override
            public String prompt() {
                return Messages.get(Predator.class, "prompt");
            }
        };
    }

    public boolean hasMaxStacks() {
        return stacks >= 5;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        // PREDATE is offered only while the weapon is equipped, even though it is also the default
        // action.
        if (isEquipped(hero)) {
            actions.add("PREDATE");
        }
        return actions;
    }

    @Override
    public void execute(Hero hero, String action) {
        if (action.equals("PREDATE")) {
            // curUser must be set before the selector opens, because the listener passes it to
            // startPredate when a cell is chosen.
            curUser = hero;
            curItem = this;
            GameScene.selectCell(predatorTargeter);
        } else {
            super.execute(hero, action);
        }
    }

    public static void startPredate(Predator weapon, Hero hero, int target) {
        weapon.predate(hero, target);
    }

    private void predate(Hero hero, int target) {
        // Aiming at the hero's own cell does nothing and leaves the hero free to act.
        if (target == hero.pos) return;

        // The hero stays busy until the PredatorEffect callback spends the turn.
        hero.busy();

        Ballistica ball = new Ballistica(hero.pos, target, 4);
        // At most six beam cells are used, skipping path index 0.
        int maxDist = Math.min(ball.dist, 6);

        ArrayList<Integer> targetCells = new ArrayList<Integer>();
        for (int i = 1; i <= maxDist; i++) {
            targetCells.add(ball.path.get(i));
        }

        // A cell taken from the beam, or the hero's cell if the beam is empty
        int beamCellX = (targetCells.isEmpty() ? hero.pos : BufferUtils2.elementAt(targetCells, 1)) % Dungeon.level.width();
        int beamCellY = (targetCells.isEmpty() ? hero.pos : BufferUtils2.elementAt(targetCells, 1)) / Dungeon.level.width();
        int heroCellX = hero.pos % Dungeon.level.width();
        // Cells are split into column (pos % width) and row (pos / width) so the aim can be
        // expressed as an angle.
        float beamAngle = (float)Math.atan2(beamCellY - (hero.pos / Dungeon.level.width()), beamCellX - heroCellX);

        // The second cell in the beam, if it exists, or the first cell, or the hero's cell if the beam is empty
        int beamExCell = ball.path.size() > 2 ? ball.path.get(2) : (ball.path.size() > 1 ? ball.path.get(1) : hero.pos);
        int beamExCellX = beamExCell % Dungeon.level.width();
        int beamExCellY = beamExCell / Dungeon.level.width();

        ArrayList<Char> affectedChars = new ArrayList<Char>();
        HashMap<Char, Float> dists = new HashMap<Char, Float>();
        for (int i = 0; i < Dungeon.level.length(); i++) {
            if (i == hero.pos) continue;
            // Only cells within distance 5 of beamExCell are considered.
            if (Dungeon.level.distance(beamExCell, i) > 5) continue;
            int iX = i % Dungeon.level.width();
            float angleToI = Math.abs((float)Math.atan2((i / Dungeon.level.width()) - beamExCellY, iX - beamExCellX) - beamAngle);
            // Folds the absolute difference into 0 to π. For example, 5.5 radians becomes about
            // 0.78, so deviating to either side counts the same.
            while (angleToI > Math.PI) {angleToI = (float)(2 * Math.PI - angleToI);}
            // Keeps cells within 60 degrees of the aim, plus 0.01 rad of slack. beamExCell itself
            // is kept whatever its angle.
            if (angleToI > Math.PI / 3 + 0.01f && i != beamExCell) continue;
            Char c = Actor.findChar(i);
            if (c != null && c != hero) {
                affectedChars.add(c);
                // The stored value is the sideways offset from the aim line: a character 3 cells
                // away at 30 degrees gets 3 × 0.5 = 1.5.
                dists.put(c, Dungeon.level.distance(beamExCell, i) * (float)Math.sin(angleToI));
            }
        }

        PredatorEffect pe = new PredatorEffect(hero, targetCells, affectedChars, dists, this, new Callback(){
            public void call() {hero.spendAndNext(2f);}
        });
        // The effect runs inside the hero sprite's parent group, and the turn ends only when it
        // calls back.
        hero.sprite.parent.add(pe);
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {

        // The bonus hit replaces the normal proc. It deals twice the attacker's damage roll, or 20
        // with no attacker. That damage is applied here, so the proc returns 0.
        if (stacks >= 5) {

            // Stacks reset before damage is dealt, so this proc does not count toward the next
            // bonus hit.
            stacks = 0;
            // A damage roll of 9 gives 18 bonus damage; the incoming damage value is ignored.
            int bonusDamage = Math.round(1f * (attacker != null ? attacker.damageRoll() : 10) * 2);
            Sample.INSTANCE.play("sounds/hit_strong.mp3");

            if (defender != null) {
                defender.damage(bonusDamage, attacker);
            }

            return 0;

        } else {

            stacks++;

            return super.proc(attacker, defender, damage);
        }
    }

    @Override
    public float accuracyFactor(Char owner, Char target) {
        // The charged hit cannot miss. Accuracy returns to normal once proc has reset the stacks.
        if (stacks >= 5) return Char.INFINITE_ACCURACY;
        return super.accuracyFactor(owner, target);
    }

    @Override
    public int max(int lvl) {
        return LevelEffectCallback.gridIndex(tier, 1, lvl, 18);
    }

    @Override
    public int min(int lvl) {
        // Minimum is 4 at level 0, plus one per level.
        return lvl + 4;
    }

    @Override public TextureFilm itemFilm() {return NewColdWeapons.film; }
    @Override public Object itemTexture() {return "fpd/png/new_melee_weapons.png";}
    @Override public final float itemDrawOffsetX() { return EnhancedItemVisuals.drawOffsetX(this); }
    @Override public final float itemDrawOffsetY() { return EnhancedItemVisuals.drawOffsetY(this); }
    @Override public final boolean suppressSlotEmitter() { return EnhancedItemVisuals.suppressEmitter(this); }
    @Override public final float itemSpriteScale() { return EnhancedItemVisuals.spriteScale(this); }
    @Override public final float itemMissileScale() { return EnhancedItemVisuals.missileScale(this); }
}
