/*
 * Lets the hero, standing in water with no cooldown, push every adjacent hostile character 2 or 3
 * cells away, then starts a cooldown of 10, 8 or 6 turns by level. The doll never counts down its
 * own cooldown. The CooldownTracker buff on the hero decrements every equipped doll once per turn
 * and detaches when none is still cooling. activate() reattaches the tracker when the hero is
 * activated with cooldown left. The cooldown is saved in the bundle and shown as overlay text.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FishDollFX;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

import Easing2.Interpolation;

public class LittleFishDoll extends DynamicTrinket {

    /**
     * Zero means ready; it is set from cooldownLimit() after each use.
     */
    public int cooldown = 0; // 主动水波冷却（回合）

    public LittleFishDoll() {
        image = 1;
    }

    @Override
    public Image activeAbilityIcon() {
        Image icon = new Image("fpd/png/trinket_u_d.png");
        Interpolation.setFrame(1, TrinketUDSpriteSheet.film, icon);
        return icon;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    @Override
    public void executeActiveAbility(Hero hero) {
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(Artifact.class, "need_to_equip"));
            return;
        }
        if (cooldown > 0) {
            GLog.w(Messages.get(LittleFishDoll.class, "on_cooldown", cooldown));
            return;
        }
        // The hero's own cell must be water.
        if (!Dungeon.level.water[hero.pos]) {
            GLog.w(Messages.get(LittleFishDoll.class, "need_water"));
            return;
        }
        // 基础距离2，+2时扩到3格
        int pushDistance = (buffedLvl() >= 2) ? 3 : 2;

        // Gathers hostile characters on the eight cells around the hero; the hero and non-hostile
        // characters are left out.
        ArrayList<Char> enemies = new ArrayList<>();
        for (int neighbor : PathFinder.NEIGHBOURS8) {
            int cell = hero.pos + neighbor;
            if (cell >= 0 && cell < Dungeon.level.length()) {
                Char ch = Actor.findChar(cell);
                if (ch != null && ch != hero && EquipTrinket.isHostileTarget(ch)) {
                    enemies.add(ch);
                }
            }
        }
        FishDollFX.show(hero, enemies);
        Sample.INSTANCE.play("sounds/water.mp3", 1f, 1f);
        Sample.INSTANCE.play("sounds/blast.mp3", 0.8f, 1.2f);

        boolean splashed = false;
        for (Char ch : enemies) {
            // For an adjacent enemy, index 1 of the hero-to-enemy path is the first cell past the
            // hero. The push path starts from this path's collision cell.
            Ballistica path = new Ballistica(hero.pos, ch.pos, 1);
            int pushDir = BufferUtils2.elementAt(path.path, 1).intValue();
            Ballistica push = new Ballistica(path.collisionPos, pushDir, 7);
            // Throws the enemy up to pushDistance cells along the push path.
            WandOfBlastWave.throwChar(ch, push, pushDistance, true, false, hero);
            splashed = true;
        }
        // The message depends on whether anyone was pushed.
        if (splashed) {
            GLog.i(Messages.get(LittleFishDoll.class, "wave_push"));
        } else {
            GLog.i(Messages.get(LittleFishDoll.class, "wave_splash"));
        }
        // The cooldown and the turn cost apply whether or not an enemy was pushed.
        cooldown = cooldownLimit();
        // Attaching the tracker here is what starts the countdown.
        Buff.affect(hero, CooldownTracker.class);
        hero.spendAndNext(1f);
    }

    /**
     * Example: level 0 gives 10 turns, levels 1 and 2 give 8, and level 3 or above gives 6.
     */
    public int cooldownLimit() {
        int lvl = buffedLvl();
        if (lvl >= 3) return 6;
        else if (lvl >= 1) return 8;
        else return 10;
    }

    // ========== 被动：冷却计时 ==========

    @Override
    public void activate(Char ch) {
        super.activate(ch);
        // Restarts the countdown for a cooldown still pending, for example one restored from the
        // bundle.
        if (ch instanceof Hero && cooldown > 0) {
            Buff.affect(ch, CooldownTracker.class);
        }
    }

    @Override
    public String getOverlayText() {  // shows the remaining cooldown in parentheses while cooling down
        return cooldown > 0 ? BufferUtils2.wrap(cooldown, "(", ")") : null;
    }

    // ========== 序列化 ==========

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

    // ========== CooldownTracker ==========

    /** 不依赖 duration，自主 spend(1f) 保持每回合唤醒 */
    public static class CooldownTracker extends Buff {

        @Override
        public boolean act() {
            // A non-hero target is never checked and just keeps waking each turn.
            if (target instanceof Hero) {
                Hero hero = (Hero) target;
                boolean hasCooldown = false;
                for (Item item : hero.belongings) {
                    if (item instanceof LittleFishDoll) {
                        LittleFishDoll fd = (LittleFishDoll) item;
                        // An unequipped doll keeps its cooldown frozen. If it is the only one
                        // still cooling, the tracker detaches.
                        if (fd.cooldown > 0 && fd.isEquipped(hero)) {
                            fd.cooldown--;
                            // hasCooldown looks at the value after the decrement. Example: a
                            // cooldown of 1 drops to 0, so the tracker detaches on this same act.
                            if (fd.cooldown > 0) hasCooldown = true;
                        }
                    }
                }
                if (!hasCooldown) {
                    detach();
                    return true;
                }
            }
            spend(1f);
            return true;
        }

        @Override
        public boolean attachTo(Char target) {
            if (super.attachTo(target)) {
                // A freshly attached tracker waits one turn before its first decrement; this wait
                // is skipped while buffs are being restored.
                if (!Char.RESTORING_BUFFS) spend(1f);
                return true;
            }
            return false;
        }
    }
}
