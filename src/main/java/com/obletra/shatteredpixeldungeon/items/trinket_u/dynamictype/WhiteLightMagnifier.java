/*
 * Gives the hero a ranged ignite ability: a chosen visible cell that is empty or holds an enemy is
 * set alight after a line check, then an 18-turn cooldown starts. executeActiveAbility rejects an
 * unequipped or cooling trinket, then opens cell selection, whose listener re-checks bounds,
 * vision, equipment, cooldown and readiness before testing the target and the Ballistica path. The
 * ignite step runs either as the MagnifierFX animation's callback or directly, and it applies
 * Burning or seeds Fire, sets the cooldown and spends 2 turns. onTrinketTurn counts the cooldown
 * down one per call, and the value is saved with the item.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.MagnifierFX;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import Easing2.Interpolation;

public class WhiteLightMagnifier extends DynamicTrinket {

    {
        image = 0;
    }

    /**
     * Turns left before the next use; 0 means ready.
     */
    public int cooldown = 0;

    @Override
    public void onTrinketTurn(Hero hero) {
        if (cooldown > 0) {
            // Stops at 0, and the quickslot refresh keeps the status number current.
            cooldown--;
            Item.updateQuickslot();
        }
    }

    @Override
    public void executeActiveAbility(Hero hero) {
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(Artifact.class, "need_to_equip"));
            return;
        }

        // Checked here before selection and again in onSelect, because the listener runs only
        // after the player picks a cell.
        if (cooldown > 0) {
            GLog.w(Messages.get(WhiteLightMagnifier.class, "cooldown", cooldown));
            return;
        }

        GameScene.selectCell(new CellSelector.Listener() {
            @Override
            public void onSelect(Integer target) {
                if (target == null) return;
                if (target == hero.pos) return;

                // The bounds check must come before heroFOV is indexed.
                if (target < 0 || target >= Dungeon.level.length()) return;
                if (!Dungeon.level.heroFOV[target]) return;

                if (!isEquipped(hero)) return;
                if (cooldown > 0) return;
                if (!hero.ready) return;

                Char targetCh = Actor.findChar(target);
                // A null character means an empty cell, which isValidTarget accepts.
                if (!isValidTarget(targetCh))  {
                    GLog.w(Messages.get(WhiteLightMagnifier.class, "invalid_target"));
                    return;
                }

                // the light path must reach the target cell (or the cell just before a solid one)
                Ballistica b = new Ballistica(hero.pos, target, 7);
                // indexOf gives -1 when the path skips the target; that case is only accepted if
                // the bolt still collides exactly on the target.
                int idx = b.path.indexOf(target);

                if (idx < 0) {
                    if (b.collisionPos != target) {
                        GLog.w(Messages.get(WhiteLightMagnifier.class, "obstructed"));
                        return;
                    }
                } else {
                    // A solid target lets the path end one cell short: target at index 4 and
                    // impassable gives allowedLast 3, so dist 3 passes and dist 2 is obstructed.
                    int allowedLast = idx - (Dungeon.level.passable[target] ? 0 : 1);
                    if (b.dist.intValue() < allowedLast) {
                        GLog.w(Messages.get(WhiteLightMagnifier.class, "obstructed"));
                        return;
                    }
                }

                // The hero stays busy until the callback calls spendAndNext.
                hero.busy();

                Callback afterAnim = new Callback() {
                    @Override
                    public void call() {
                        Sample.INSTANCE.play("sounds/burning.mp3");

                        // The character is looked up again after the animation; if none is found,
                        // the ground is lit instead.
                        Char ch = Actor.findChar(target);
                        if (ch != null) {
                            // IntRange is inclusive, so the burn lasts 1, 2 or 3.
                            int duration = Random.IntRange(1, 3);
                            Buff.affect(ch, Burning.class).reignite(ch, duration);
                            GLog.i(Messages.get(WhiteLightMagnifier.class, "ignite_char", ch.name()));
                        } else {
                            GameScene.add(Blob.seed(target, 1, Fire.class));
                            GLog.i(Messages.get(WhiteLightMagnifier.class, "ignite_ground"));
                        }

                        // Cooldown and time cost apply only once the ignite actually happens,
                        // never on rejected selections.
                        cooldown = 18;
                        Item.updateQuickslot();

                        hero.spendAndNext(2f);
                    }
                };

                // When the effect cannot be shown, the callback runs at once with the same
                // outcome.
                if (MagnifierFX.canShow(hero, target)) {
                    Char showTarget = Actor.findChar(target);
                    MagnifierFX.show(hero, target, showTarget, afterAnim);
                } else {
                    afterAnim.call();
                }
            }

            @Override
            public String prompt() {
                return Messages.get(WhiteLightMagnifier.class, "prompt");
            }
        });
    }

    public static boolean isValidTarget(Char ch) {
        // Allies and neutral characters are rejected; empty cells and enemies pass.
        return ch == null || ch.alignment == Char.Alignment.ENEMY;
    }

    @Override
    public Image activeAbilityIcon() {
        Image icon = new Image("fpd/png/trinket_u_d.png");
        Interpolation.setFrame(0, TrinketUDSpriteSheet.film, icon);
        return icon;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    @Override
    public String status() {
        // Returning null shows no status once the trinket is ready.
        return cooldown > 0 ? Integer.toString(cooldown) : null;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("cooldown", cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cooldown = bundle.getInt("cooldown");
    }
}
