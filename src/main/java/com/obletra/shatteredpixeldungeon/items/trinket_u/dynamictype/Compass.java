/*
 * Releases a burst centred on the hero that damages, roots and bleeds nearby hostile characters,
 * with the strength set by the trinket's buffed level. executeActiveAbility checks equip state and
 * cooldown and derives range, damage multiplier, root time and bleed stacks from buffedLvl(). It
 * then walks a disc of cells around the hero and hits each living hostile character that
 * inLineOfSight accepts. Every in-bounds disc cell goes to CompassFX, whether or not it held a
 * target. Afterwards the cooldown is set from cooldownLimit and one turn is spent; onTrinketTurn
 * counts it down and the bundle methods persist it.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CompassFX;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

import Easing2.Interpolation;

public class Compass extends DynamicTrinket {

    {
        image = 3;
    }

    public int cooldown = 0;

    // visible to the hero, or reachable by a bolt that stops at the target and at solid terrain
    private static boolean inLineOfSight(Hero hero, int target) {
        // The length check means a target outside the view array falls through to the Ballistica
        // test instead of throwing.
        if (hero.fieldOfView != null && target < hero.fieldOfView.length && hero.fieldOfView[target]) {
            return true;
        }
        Ballistica ballistica = new Ballistica(hero.pos, target, 5);
        // collisionPos is checked for null before the comparison unboxes it.
        return ballistica.collisionPos != null && ballistica.collisionPos == target;
    }

    @Override
    public Image activeAbilityIcon() {
        Image icon = new Image("fpd/png/trinket_u_d.png");
        Interpolation.apply(3, TrinketUDSpriteSheet.film, icon);
        return icon;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    public int cooldownLimit() {
        // A buffed level of 3 or more shortens the wait from 22 to 18 onTrinketTurn calls.
        return buffedLvl() >= 3 ? 18 : 22;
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

        // By level: 0 gives range 2, x1 damage, 1 root, 2 stacks; 1 gives 3, x1.3, 1, 3; 2 gives
        // 3, x1.6, 2, 3; 3 or more gives 4, x2, 2, 4.
        int range = buffedLvl() == 0 ? 2 : (buffedLvl() <= 2 ? 3 : 4);
        float damageMultiplier = buffedLvl() == 0 ? 1f : (buffedLvl() == 1 ? 1.3f : (buffedLvl() == 2 ? 1.6f : 2f));
        float rootTime = buffedLvl() <= 1 ? 1f : 2f;
        int bleedStacks = buffedLvl() == 0 ? 2 : (buffedLvl() <= 2 ? 3 : 4);

        int width = Dungeon.level.width();
        int height = Dungeon.level.height();
        int center = hero.pos;
        int centerX = center % width;
        int centerY = center / width;

        ArrayList<Integer> cells = new ArrayList<>();
        ArrayList<Char> affected = new ArrayList<>();

        for (int dx = -range; dx <= range; dx++) {
            for (int dy = -range; dy <= range; dy++) {
                int x = centerX + dx;
                int y = centerY + dy;
                if (x < 0 || x >= width || y < 0 || y >= height) continue;
                // Keeps a round disc instead of the full square: at range 2 the corner (2,2)
                // scores 8 > 4 and is dropped, leaving 13 cells.
                if (dx * dx + dy * dy > range * range) continue;
                int cell = x + y * width;
                cells.add(cell);

                Char ch = Actor.findChar(cell);
                // Cells skipped from here on stay in cells, so the effect still draws the whole
                // area.
                if (ch == null || ch == hero || !ch.isAlive() || !EquipTrinket.isHostileTarget(ch)) continue;
                if (!inLineOfSight(hero, cell)) continue;

                affected.add(ch);
                // Damage scales with depth: at depth 7 and level 1, 7 x 1.3 = 9.1, which rounds to
                // 9.
                ch.damage(Math.round(Dungeon.depth * damageMultiplier), this);
                Buff.affect(ch, Roots.class, rootTime);

                BloomBleed bleed = ch.buff(BloomBleed.class);
                // An existing bleed gains stacks and keeps the longer of its remaining duration
                // and 5, so repeated casts build up instead of resetting.
                if (bleed != null) {
                    bleed.stacks += bleedStacks;
                    bleed.duration = Math.max(bleed.duration, 5f);
                } else {
                    bleed = Buff.affect(ch, BloomBleed.class);
                    bleed.stacks = bleedStacks;
                    bleed.duration = 5f;
                }
            }
        }

        CompassFX.show(hero.pos, range, cells, affected);
        Sample.INSTANCE.play("sounds/alert.mp3");

        cooldown = cooldownLimit();
        hero.spendAndNext(1f);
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
