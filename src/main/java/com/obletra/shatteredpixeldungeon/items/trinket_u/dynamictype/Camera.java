/*
 * Gives an equipped trinket an active ability that blinds enemies around a visible cell the hero
 * picks. executeActiveAbility first refuses if the trinket is unequipped or the cooldown field is
 * still above zero. It then opens a cell prompt whose listener does the work: it blinds and calms
 * each living enemy in the 3x3 square, shows the effect, starts the cooldown and spends one hero
 * turn. onTrinketTurn counts that shared field down, status displays it, and the bundle methods
 * save and restore it.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CameraFX;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

import Easing2.Interpolation;

public class Camera extends DynamicTrinket {

    {
        image = 6;
    }

    /**
     * Remaining onTrinketTurn calls before the ability can fire again; 0 means ready.
     */
    public int cooldown = 0;

    @Override
    public Image activeAbilityIcon() {
        Image icon = new Image("fpd/png/trinket_u_d.png");
        // Uses the same index, 6, as the image field set in the initializer.
        Interpolation.apply(6, TrinketUDSpriteSheet.film, icon);
        return icon;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    @Override
    public void executeActiveAbility(Hero hero) {
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(this, "need_to_equip"));
            return;
        }

        if (cooldown > 0) {
            GLog.w(Messages.get(this, "cooldown", cooldown));
            return;
        }

        // The selection finishes later through this listener, so the cooldown and turn cost are
        // applied only in onSelect; cancelling leaves both unchanged.
        GameScene.selectCell(new CellSelector.Listener() {
            @Override
            public void onSelect(Integer cell) {
                // Rejects a cancelled prompt (null), an index off the level, or a cell the hero
                // cannot currently see.
                if (cell == null || cell < 0 || cell >= Dungeon.level.length() || !Dungeon.level.heroFOV[cell]) return;

                int width = Dungeon.level.width();
                int height = Dungeon.level.height();
                int center = cell;
                int centerX = center % width;
                int centerY = center / width;
                ArrayList<Char> affected = new ArrayList<>();

                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        int x = centerX + dx;
                        int y = centerY + dy;
                        // Prevents wrapping across rows: with width 32 and cell 64 (x 0, y 2), dx
                        // -1 gives x -1, which would otherwise land on index 63 in the row above.
                        if (x < 0 || x >= width || y < 0 || y >= height) continue;

                        Char ch = Actor.findChar(x + y * width);
                        // Only living ENEMY-aligned characters are hit; the hero and allies are
                        // skipped even inside the square.
                        if (ch == null || ch == hero || !ch.isAlive() || ch.alignment != Char.Alignment.ENEMY) continue;

                        Buff.affect(ch, Blindness.class, 5f);
                        // removeAggro exists only on Mob, so other Char types get the blindness
                        // alone.
                        if (ch instanceof Mob) {
                            ((Mob) ch).removeAggro();
                        }
                        affected.add(ch);
                    }
                }

                CameraFX.show(cell, affected);
                Sample.INSTANCE.play("sounds/click.mp3");

                cooldown = 10;
                hero.spendAndNext(1f);
            }

            @Override
            public String prompt() {
                return Messages.get(Camera.class, "prompt");
            }
        });
    }

    @Override
    public void onTrinketTurn(Hero hero) {
        if (cooldown > 0) {
            cooldown--;
            Item.updateQuickslot();
        }
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cooldown = bundle.getInt("cooldown");
    }

    @Override
    public String status() {
        return cooldown > 0 ? Integer.toString(cooldown) : null;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("cooldown", cooldown);
    }
}
