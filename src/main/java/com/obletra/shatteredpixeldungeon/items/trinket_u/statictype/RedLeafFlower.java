/*
 * Turns the hero's damage into a charge that, once full, primes one lifesteal on the next hit and
 * then resets to zero. While unprimed, charge drains by 0.01 per trinket turn, and reaching -1
 * inflicts Bleeding and resets it to -0.5. If the hero dies with it equipped, it revives the hero
 * once, strips most negative buffs and removes itself on the render thread. The primed and
 * consumed flags together drive an idle sprite effect through showPrimed and onSpriteUpdate.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.AllyBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.LostInventory;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.RedLeafFX;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.SpriteRenderHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

import text.IndexedKeys;
import Easing2.Interpolation;

import java.util.ArrayList;

public class RedLeafFlower extends StaticTrinket implements RedLeafFX.PrimedState, CombatHook, SpriteRenderHook {

    private static final String CHARGE = "flower_charge";
    private static final String PRIMED = "flower_primed";

    public float charge;
    public boolean primed;
    private transient RedLeafFX.Idle idleFx;
    /**
     * Not saved. It is set when the revive fires, so later death calls on this instance do
     * nothing, and it is volatile so the write is seen across threads.
     */
    private transient volatile boolean consumed;

    {
        image = 11;
        charge = 0f;
        primed = false;
    }

    @Override
    public void activate(Char ch) {
    }

    @Override
    public void onTrinketTurn(Hero hero) {
        if (!isEquipped(hero)) {
            return;
        }

        if (primed) {
            return;
        }

        // Example with HT 60: at -1, Bleeding is set to 60 * 0.30 / 3 = 6 and charge restarts at
        // -0.5, so the next backlash comes about 50 turns later.
        charge = Math.max(-1f, charge - 0.01f);
        if (charge <= -1f) {
            float bleedDamage = hero.HT * 0.30f / 3f;
            Buff.affect(hero, Bleeding.class).set(bleedDamage);
            GLog.w(Messages.get(this, "backlash"));
            charge = -0.5f;
        }
    }

    @Override
    public void onHeroDealtDamage(Hero hero, Char target, int damage) {
        if (!isEquipped(hero) || target == null || damage <= 0) {
            return;
        }

        // Heals a third of the damage, halved above 75% HP and doubled at or below 50%. Example: 9
        // damage at 40% HP heals 6, while at 90% HP it heals round(1.5) = 2. Healing is at least 1
        // and capped at HT.
        if (primed) {
            float hpBonus = (float) damage / 3f;
            float hpRatio = (float) hero.HP / hero.HT;
            if (hpRatio > 0.75f) {
                hpBonus *= 0.5f;
            } else if (hpRatio <= 0.5f) {
                hpBonus *= 2f;
            }

            int heal = Math.max(1, Math.round(hpBonus));
            hero.HP = Math.min(hero.HT, hero.HP + heal);
            if (hero.sprite != null && hero.sprite.visible) {
                boolean fatal = damage >= target.shielding() + target.HP;
                RedLeafFX.Lifesteal.show(hero, target, fatal);
            }

            GLog.i(Messages.get(this, "lifesteal", heal));
            charge = 0f;
            primed = false;
            Item.updateQuickslot();
            return;
        }

        // The divisor is the depth but never below 10. Example: 20 damage at depth 4 adds 20 / 10
        // * 0.10 = 0.2, and at depth 20 it adds 0.1. A negative charge must be climbed back first.
        float fill = (float) damage / Math.max(10, Dungeon.depth) * 0.10f;
        charge = Math.min(1f, charge + fill);
        if (charge >= 1f) {
            charge = 1f;
            primed = true;
            GLog.p(Messages.get(this, "primed"));
            Item.updateQuickslot();
        }
    }

    @Override
    public boolean onCharDie(Char ch, Object cause) {
        if (!(ch instanceof Hero)) {
            return false;
        }

        final Hero hero = (Hero) ch;
        if (consumed || !isEquipped(hero)) {
            return false;
        }

        consumed = true;
        hero.interrupt();
        hero.HP = Interpolation.scale(hero.HT, 0.40f, 1);

        ArrayList<Buff> toRemove = new ArrayList<>();
        // Buffs are collected first and detached afterwards, so the buff collection isn't changed
        // while it is iterated. AllyBuff, LostInventory and Temperature survive.
        for (Buff buff : hero.buffs()) {
            if (buff.type == Buff.buffType.NEGATIVE
                    && !(buff instanceof AllyBuff)
                    && !(buff instanceof LostInventory)
                    && !(buff instanceof Temperature)) {
                toRemove.add(buff);
            }
        }
        for (Buff buff : toRemove) {
            buff.detach();
        }

        GLog.p(Messages.get(this, "revive"));

        // Needed because inside the anonymous Callback, this means the callback, not the trinket.
        final RedLeafFlower self = this;
        // Removal from equipment and quickslot, onDetach and the UI refresh run later on the
        // render thread. Until then, consumed already blocks a second revive and hides the primed
        // effect.
        Game.runOnRenderThread(new Callback() {
            @Override
            public void call() {
                RedLeafFX.Revive.play(hero, cause);
                if (hero.belongings.equippedTrinkets != null) {
                    hero.belongings.equippedTrinkets.remove(self);
                }
                Dungeon.quickslot.clearItem(self);
                self.onDetach();
                GameHooks.invalidateListenerCache();
                EquipTrinket.updateTrinketUI();
            }
        });

        return true;
    }

    @Override
    public boolean showPrimed() {
        return primed && !consumed;
    }

    @Override
    public String desc() {
        // Charge shows as a rounded percent and can be negative, so -0.5 shows -50. The primed
        // line appears only while primed.
        return Messages.get(this, "desc",
                Math.round(charge * 100f),
                Math.max(10, Dungeon.depth),
                primed ? IndexedKeys.concat("\n", Messages.get(this, "desc_primed")) : "");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(CHARGE, charge);
        bundle.put(PRIMED, primed);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        charge = bundle.getFloat(CHARGE);
        primed = bundle.getBoolean(PRIMED);
    }

    @Override
    public void onSpriteUpdate(HeroSprite sprite) {
        if (!showPrimed() || sprite == null || sprite.parent == null || sprite.ch != Dungeon.hero) {
            return;
        }
        if (GameScene.scene == null) {
            return;
        }
        // The effect is rebuilt when absent, dead or bound to another sprite. A still-alive old
        // effect is erased first so two never overlap.
        if (idleFx == null || !idleFx.alive || idleFx.sprite() != sprite) {
            if (idleFx != null && idleFx.alive) {
                idleFx.killAndErase();
            }
            idleFx = RedLeafFX.Idle.attach(sprite, this);
        }
        idleFx.ping();
    }
}
