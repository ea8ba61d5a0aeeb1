/*
 * A debug item that lets the player pick a status effect from four fixed lists, choose a strength
 * and a duration, and apply it to the hero or to a character on a chosen cell; it can also strip
 * all of the hero's buffs and add or clear extra HP. execute dispatches the action strings listed
 * by actions, and "set" opens WndSetBuff, an inner window that edits the item's four settings
 * directly. Both paths hand the selected class to the static applyBuff, which attaches the effect
 * and then writes strength and duration through type-specific setters and, by reflection, matching
 * public fields. The settings are saved in the item's bundle and range-checked again when read.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.BlobImmunity;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Charm;
import com.obletra.shatteredpixeldungeon.actors.buffs.Combo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Corruption;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Daze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Degrade;
import com.obletra.shatteredpixeldungeon.actors.buffs.Doom;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Drowsy;
import com.obletra.shatteredpixeldungeon.actors.buffs.EnhancedRings;
import com.obletra.shatteredpixeldungeon.actors.buffs.FireImbue;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Foresight;
import com.obletra.shatteredpixeldungeon.actors.buffs.FrostImbue;
import com.obletra.shatteredpixeldungeon.actors.buffs.Fury;
import com.obletra.shatteredpixeldungeon.actors.buffs.GreaterHaste;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.buffs.Healing;
import com.obletra.shatteredpixeldungeon.actors.buffs.HeroDisguise;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hex;
import com.obletra.shatteredpixeldungeon.actors.buffs.HoldFast;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invulnerability;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.buffs.LifeLink;
import com.obletra.shatteredpixeldungeon.actors.buffs.Light;
import com.obletra.shatteredpixeldungeon.actors.buffs.LockedFloor;
import com.obletra.shatteredpixeldungeon.actors.buffs.LostInventory;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSight;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSleep;
import com.obletra.shatteredpixeldungeon.actors.buffs.MindVision;
import com.obletra.shatteredpixeldungeon.actors.buffs.Momentum;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.PhysicalEmpower;
import com.obletra.shatteredpixeldungeon.actors.buffs.PinCushion;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.Preparation;
import com.obletra.shatteredpixeldungeon.actors.buffs.PrismaticGuard;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.buffs.RevealedArea;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.buffs.ScrollEmpower;
import com.obletra.shatteredpixeldungeon.actors.buffs.Shadows;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.SnipersMark;
import com.obletra.shatteredpixeldungeon.actors.buffs.SoulMark;
import com.obletra.shatteredpixeldungeon.actors.buffs.Stamina;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.buffs.ToxicImbue;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.actors.buffs.WandEmpower;
import com.obletra.shatteredpixeldungeon.actors.buffs.WarmBelly;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.actors.buffs.WellFed;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BindBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DisplacementImmunity;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FlightBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FrostBarrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.IceResistBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.LunarVision;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Madness;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.MovementPenalty;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Parasite;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.RebirthBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ResistBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StarShelter;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StrengthBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StrengthDown;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ThreadEntangle;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.TimeEntangle;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.HighEnergyAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndInfoBuff;
import com.obletra.shatteredpixeldungeon.windows.WndTextInput;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import text.IndexedKeys;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Extends TestItem. The four fields below are the only state; execute, the settings window and the
 * bundle methods all share them.
 */
public class TestBuff extends TestItem {

    // --- 持久化字段 ---
    private int category; // 0:增益, 1:减益, 2:其他, 3:元素
    /**
     * Position inside BUFFS[category]. The window resets it to 0 on a tab change, and
     * getSelectedBuffClass resets it to 0 when a restored value falls outside the list.
     */
    private int buffIndex;
    /**
     * Generic strength handed to applyBuff, where it becomes stacks, layers, intensity or a shield
     * amount depending on the effect type. It is also the extra HP amount used by add_extrahp, and
     * window edits keep it within 1..999.
     */
    private int testBuffStrength;
    /**
     * Duration handed to applyBuff. The window keeps it within 1..999, while restoreFromBundle
     * clamps a loaded value to 1..50.
     */
    private int testBuffDuration;

    {
        // 使用药水专用贴图
        image = ItemSpriteSheet.ELIXIR_HOLDER;
        // Tapping the item runs "set", so the default action opens the settings window instead of
        // applying anything.
        defaultAction = "set";
        category = 0;
        buffIndex = 0;
        testBuffStrength = 1;
        testBuffDuration = 10;
    }

    /**
     * The outer index is the category shown by the four tabs, in the same order, and the inner
     * arrays have 32, 30, 16 and 8 entries. It is built as a raw Class array because Java cannot
     * create a generic array directly, so the element type is only checked by the assignments
     * below.
     */
    private static final Class<? extends Buff>[][] BUFFS = new Class[4][];

    static {
        // Category 0 list. An entry's position is the buffIndex saved with the item, so reordering
        // or inserting entries changes which effect an already saved item has selected.
        BUFFS[0] = new Class[]{
                Haste.class,
                Healing.class,
                HeroDisguise.class,
                HoldFast.class,
                Invisibility.class,
                Invulnerability.class,
                Levitation.class,
                Light.class,
                MindVision.class,
                Momentum.class,
                PhysicalEmpower.class,
                Preparation.class,
                PrismaticGuard.class,
                Recharging.class,
                ScrollEmpower.class,
                Shadows.class,
                Stamina.class,
                WandEmpower.class,
                WellFed.class,
                Aiming.class,
                ResistBuff.class,
                StarShelter.class,
                FlightBuff.class,
                SpiritForm.class,
                RebirthBuff.class,
                FrostBarrier.class,
                StrengthBuff.class,
                Madness.class,
                WarmBelly.class,
                DisplacementImmunity.class,
                LunarVision.class,
                IceResistBuff.class
        };

        // Category 1 list. BindBuff, BloomBleed and ThreadEntangle here get their strength through
        // dedicated setters in applyBuff.
        BUFFS[1] = new Class[]{
                Blindness.class,
                Charm.class,
                Combo.class,
                Corruption.class,
                Cripple.class,
                Daze.class,
                Degrade.class,
                Doom.class,
                Dread.class,
                Drowsy.class,
                Hex.class,
                Hunger.class,
                Ooze.class,
                Paralysis.class,
                PinCushion.class,
                Poison.class,
                Roots.class,
                Slow.class,
                SnipersMark.class,
                SoulMark.class,
                Terror.class,
                Vertigo.class,
                Vulnerable.class,
                Weakness.class,
                Parasite.class,
                BindBuff.class,
                BloomBleed.class,
                ThreadEntangle.class,
                MovementPenalty.class,
                StrengthDown.class
        };

        // Category 2 list, the tab for types placed in neither the beneficial nor the harmful
        // list.
        BUFFS[2] = new Class[]{
                BlobImmunity.class,
                EnhancedRings.class,
                FireImbue.class,
                Foresight.class,
                FrostImbue.class,
                Fury.class,
                GreaterHaste.class,
                LifeLink.class,
                LockedFloor.class,
                LostInventory.class,
                MagicalSight.class,
                MagicalSleep.class,
                MagicImmune.class,
                RevealedArea.class,
                ToxicImbue.class,
                TimeEntangle.class
        };

        // Category 3 list, holding the types from the elemental package. Burning among them is
        // also reignited with the chosen duration in applyBuff.
        BUFFS[3] = new Class[]{
                Burning.class,
                Chill.class,
                Corrosion.class,
                DarkAdhesion.class,
                DisintegrateAdhesion.class,
                ElectricalAdhesion.class,
                HighEnergyAdhesion.class,
                LightAdhesion.class
        };
    }

    /**
     * super.execute runs first for every action. Branches that finish at once call hero.next().
     * The "apply" branch instead calls curUser.next() inside the cell callback, so the hero waits
     * until a cell is picked or the prompt ends. Unknown actions get only the superclass handling.
     */
    @Override
    public void execute(Hero hero, String action) {
        super.execute(hero, action);
        if ("set".equals(action)) {
            GameScene.show(new WndSetBuff());
        } else if ("apply_hero".equals(action)) {
            // The success message needs a non-null buff that still has a target. If either is
            // missing, nothing is logged, but hero.next() still runs.
            Buff b = applyBuff(hero, getSelectedBuffClass(), testBuffDuration, testBuffStrength);
            if (b != null && b.target != null) {
                GLog.i(Messages.get(this, "msg_applied_self", b.name()));
            }
            hero.next();
        } else if ("apply".equals(action)) {
            // Cell choice is asynchronous and the result arrives in onSelect. A null cell is
            // treated as no choice: nothing is applied, but the turn still continues.
            GameScene.selectCell(new CellSelector.Listener() {
                @Override
                public String prompt() {
                    return Messages.get(TestBuff.class, "prompt_target");
                }

                @Override
                public void onSelect(Integer cell) {
                    if (cell != null) {
                        // Only a character standing on the chosen cell can be a target. An empty
                        // cell produces a warning instead.
                        Char ch = Actor.findChar(cell);
                        if (ch != null) {
                            Buff b = applyBuff(ch, getSelectedBuffClass(), testBuffDuration, testBuffStrength);
                            if (b != null && b.target != null) {
                                GLog.i(Messages.get(TestBuff.class, "msg_applied_target", b.name()));
                            }
                        } else {
                            GLog.w(Messages.get(TestBuff.class, "err_invalid_target"));
                        }
                    }
                    // Reached on every path through onSelect, whether a valid pick, an empty cell
                    // or a null cell, so the hero is not left waiting on this selector.
                    curUser.next();
                }
            });
        } else if ("clear_hero".equals(action)) {
            int count = 0;
            // Iterates over a copy because detach removes each buff from the hero's collection,
            // and looping over hero.buffs() directly would modify the collection being iterated.
            // The count covers every attached buff, not only types from BUFFS.
            for (Buff b : new ArrayList<>(hero.buffs())) {
                b.detach();
                count++;
            }
            GLog.w(Messages.get(this, "msg_cleared_all_buff", count));
            hero.next();
        } else if ("add_extrahp".equals(action)) {
            // Falls back to 20 only when strength is not positive. With the default strength of 1,
            // one use adds 1 extra HP. The log shows both the added amount and the new total from
            // extraHP().
            int hp = testBuffStrength > 0 ? testBuffStrength : 20;
            hero.addExtraHP(hp);
            GLog.p(Messages.get(this, "msg_added_extrahp", hp, hero.extraHP()));
            hero.next();
        } else if ("clear_extrahp".equals(action)) {
            // Requests removal of the whole current extra HP and logs the amount reduceExtraHP
            // reports as removed.
            int removed = hero.reduceExtraHP(hero.extraHP());
            GLog.w(Messages.get(this, "msg_cleared_extrahp", removed));
            hero.next();
        }
    }

    /**
     * Appends six entries after the superclass actions, in the order they are offered. Each string
     * must match a branch in execute and in actionName.
     */
    @Override
    public java.util.ArrayList<String> actions(Hero hero) {
        java.util.ArrayList<String> a = super.actions(hero);
        a.add("set");
        a.add("apply_hero");
        a.add("apply");
        a.add("clear_hero");
        a.add("add_extrahp");
        a.add("clear_extrahp");
        return a;
    }

    /**
     * Maps each action string to its localized label. Anything else goes to the superclass so
     * inherited actions keep their names.
     */
    @Override
    public String actionName(String action, Hero hero) {
        if ("set".equals(action)) return Messages.get(this, "ac_set");
        if ("apply_hero".equals(action)) return Messages.get(this, "ac_apply_hero");
        if ("apply".equals(action)) return Messages.get(this, "ac_apply");
        if ("clear_hero".equals(action)) return Messages.get(this, "ac_clear_hero");
        if ("add_extrahp".equals(action)) return Messages.get(this, "ac_add_extrahp");
        if ("clear_extrahp".equals(action)) return Messages.get(this, "ac_clear_extrahp");
        return super.actionName(action, hero);
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    /**
     * A non-static inner class: its handlers read and write category, buffIndex, testBuffStrength
     * and testBuffDuration of the enclosing item directly. Choices made here therefore persist
     * with the item and are what execute later applies.
     */
    public class WndSetBuff extends Window {

        /**
         * One button per BUFFS category, in the same index order.
         */
        private RedButton[] tabs = new RedButton[4];
        private RenderedTextBlock t_name, t_desc;
        private RedButton b_detail;
        private RenderedTextBlock l_duration;
        private RedButton b_durDec, b_durVal, b_durInc, b_durP1, b_durP2, b_durP3, b_durP4;
        private RenderedTextBlock l_strength;
        private RedButton b_strDec, b_strVal, b_strInc, b_strP1, b_strP2, b_strP3, b_strP4;
        private RedButton b_applyHero, b_applyTarget, b_clearCurrent, b_clearAll, b_hub;
        /**
         * Number of rows in the current icon grid. rebuildIconGrid writes it and doLayout reads
         * it, so the grid must be rebuilt before layout runs.
         */
        private int t_row;
        /**
         * The button at position i stands for BUFFS[category][i], which lets buffIndex index this
         * list directly.
         */
        private final ArrayList<IconButton> iconButtonsList = new ArrayList<>();
        private ColorBlock selectionHighlight;

        /**
         * Builds every widget first, then syncs them with the item state in the last three calls.
         * Everything below the grid is positioned only in doLayout.
         */
        public WndSetBuff() {
            for (int i = 0; i < 4; i++) {
                final int cat = i;
                // Each tab is 28.5 wide at x = i * 30.5, so tabs sit 2px apart and the fourth ends
                // at 3 * 30.5 + 28.5 = 120, the window width.
                tabs[i] = new RedButton(Messages.get(TestBuff.class, IndexedKeys.key(i, "tab_")), 6) {
                    @Override
                    public void onClick() {
                        // Only a real change resets the selection. buffIndex goes back to 0
                        // because the old index may not exist in the new list; for example, index
                        // 20 from the 32-entry list would be out of range in the 8-entry list.
                        if (category != cat) {
                            category = cat;
                            buffIndex = 0;
                            Sample.INSTANCE.play("sounds/click.mp3");
                            refreshTabStyles();
                            rebuildIconGrid();
                            updateText();
                        }
                    }
                };
                tabs[i].setRect(i * 30.5f, 2, 28.5f, 13);
                add(tabs[i]);
            }

            // A gold block 2px larger than a 16px icon. It is added before the icons so they draw
            // on top, leaving a 1px frame around the selected one.
            selectionHighlight = new ColorBlock(18, 18, 0xFFFFCC00);
            add(selectionHighlight);
            // Must run here, before updateText at the end, because it sets the t_row value that
            // doLayout reads.
            rebuildIconGrid();

            t_name = PixelScene.renderTextBlock("", 7);
            // A width of 92 leaves room for the detail button that doLayout places at x 96.
            t_name.maxWidth(92);
            t_name.hardlight(TITLE_COLOR);
            add(t_name);

            b_detail = new RedButton(Messages.get(TestBuff.class, "btn_detail"), 6) {
                @Override
                public void onClick() {
                    // Shows info for a fresh, unattached instance of the selected type, not for a
                    // buff the hero currently has.
                    Buff inst = getSelectedBuffInstance();
                    if (inst != null) {
                        GameScene.show(new WndInfoBuff(inst));
                    }
                }
            };
            add(b_detail);

            t_desc = PixelScene.renderTextBlock("", 5);
            t_desc.maxWidth(116);
            add(t_desc);

            l_duration = PixelScene.renderTextBlock(Messages.get(TestBuff.class, "lbl_dur"), 6);
            add(l_duration);

            b_durDec = new RedButton("-", 6) {
                @Override
                public void onClick() {
                    // Minus never goes below 1 and plus never above 999. Both refresh the value
                    // label and the preset colours.
                    testBuffDuration = Math.max(1, testBuffDuration - 1);
                    updateSteppers();
                }
            };
            add(b_durDec);
            b_durVal = new RedButton(String.valueOf(testBuffDuration), 6) {
                @Override
                public void onClick() {
                    // The text input is limited to 4 characters, and the parsed value is clamped
                    // to 1..999: "1500" becomes 999 and "0" becomes 1. Text that is not a number
                    // leaves the duration unchanged because the exception is swallowed.
                    GameScene.show(new WndTextInput(Messages.get(TestBuff.class, "dlg_dur_title"), Messages.get(TestBuff.class, "dlg_dur_body"), String.valueOf(testBuffDuration), 4, false, Messages.get(TestBuff.class, "btn_ok"), Messages.get(TestBuff.class, "btn_cancel")) {
                        @Override
                        public void onSelect(boolean positive, String text) {
                            if (positive && text != null && !text.trim().isEmpty()) {
                                try {
                                    testBuffDuration = Math.max(1, Math.min(999, Integer.parseInt(text.trim())));
                                    updateSteppers();
                                } catch (Exception ignored) {
                                }
                            }
                            // Called on every outcome, including cancel and bad input, so the
                            // dialog's own handling still runs.
                            super.onSelect(positive, text);
                        }
                    });
                }
            };
            add(b_durVal);
            b_durInc = new RedButton("+", 6) {
                @Override
                public void onClick() {
                    testBuffDuration = Math.min(999, testBuffDuration + 1);
                    updateSteppers();
                }
            };
            add(b_durInc);
            // Presets set an exact duration. updateSteppers colours the matching preset yellow,
            // and no preset is coloured when the value is anything else.
            b_durP1 = new RedButton("5", 6) {
                @Override
                public void onClick() {
                    testBuffDuration = 5;
                    updateSteppers();
                }
            };
            b_durP2 = new RedButton("10", 6) {
                @Override
                public void onClick() {
                    testBuffDuration = 10;
                    updateSteppers();
                }
            };
            b_durP3 = new RedButton("20", 6) {
                @Override
                public void onClick() {
                    testBuffDuration = 20;
                    updateSteppers();
                }
            };
            b_durP4 = new RedButton("50", 6) {
                @Override
                public void onClick() {
                    testBuffDuration = 50;
                    updateSteppers();
                }
            };
            add(b_durP1);
            add(b_durP2);
            add(b_durP3);
            add(b_durP4);

            l_strength = PixelScene.renderTextBlock(Messages.get(TestBuff.class, "lbl_str"), 6);
            add(l_strength);
            b_strDec = new RedButton("-", 6) {
                @Override
                public void onClick() {
                    // Same clamping as duration, so every edit made in this window keeps strength
                    // within 1..999.
                    testBuffStrength = Math.max(1, testBuffStrength - 1);
                    updateSteppers();
                }
            };
            add(b_strDec);
            b_strVal = new RedButton(String.valueOf(testBuffStrength), 6) {
                @Override
                public void onClick() {
                    // Same input rules as the duration dialog: up to 4 characters, clamped to
                    // 1..999, and unparsable text ignored.
                    GameScene.show(new WndTextInput(Messages.get(TestBuff.class, "dlg_str_title"), Messages.get(TestBuff.class, "dlg_str_body"), String.valueOf(testBuffStrength), 4, false, Messages.get(TestBuff.class, "btn_ok"), Messages.get(TestBuff.class, "btn_cancel")) {
                        @Override
                        public void onSelect(boolean positive, String text) {
                            if (positive && text != null && !text.trim().isEmpty()) {
                                try {
                                    testBuffStrength = Math.max(1, Math.min(999, Integer.parseInt(text.trim())));
                                    updateSteppers();
                                } catch (Exception ignored) {
                                }
                            }
                            super.onSelect(positive, text);
                        }
                    });
                }
            };
            add(b_strVal);
            b_strInc = new RedButton("+", 6) {
                @Override
                public void onClick() {
                    testBuffStrength = Math.min(999, testBuffStrength + 1);
                    updateSteppers();
                }
            };
            add(b_strInc);
            // Strength presets are 1, 3, 5 and 10, highlighted the same way as the duration
            // presets.
            b_strP1 = new RedButton("1", 6) {
                @Override
                public void onClick() {
                    testBuffStrength = 1;
                    updateSteppers();
                }
            };
            b_strP2 = new RedButton("3", 6) {
                @Override
                public void onClick() {
                    testBuffStrength = 3;
                    updateSteppers();
                }
            };
            b_strP3 = new RedButton("5", 6) {
                @Override
                public void onClick() {
                    testBuffStrength = 5;
                    updateSteppers();
                }
            };
            b_strP4 = new RedButton("10", 6) {
                @Override
                public void onClick() {
                    testBuffStrength = 10;
                    updateSteppers();
                }
            };
            add(b_strP1);
            add(b_strP2);
            add(b_strP3);
            add(b_strP4);

            // Applies straight from the window without closing it and without calling hero.next(),
            // unlike the apply_hero action. The click sound and message happen only on success.
            b_applyHero = new RedButton(Messages.get(TestBuff.class, "ac_apply_hero"), 6) {
                @Override
                public void onClick() {
                    Hero hero = Dungeon.hero;
                    if (hero != null) {
                        Buff b = applyBuff(hero, getSelectedBuffClass(), testBuffDuration, testBuffStrength);
                        if (b != null && b.target != null) {
                            GLog.i(Messages.get(TestBuff.class, "msg_applied_self_short", b.name()));
                            Sample.INSTANCE.play("sounds/click.mp3");
                        }
                    }
                }
            };
            add(b_applyHero);

            b_applyTarget = new RedButton(Messages.get(TestBuff.class, "btn_apply_target"), 6) {
                @Override
                public void onClick() {
                    // The window closes first so the cell prompt can be used, then the shared
                    // "apply" branch of execute does the targeting.
                    WndSetBuff.this.hide();
                    TestBuff.this.execute(Dungeon.hero, "apply");
                }
            };
            add(b_applyTarget);

            b_clearCurrent = new RedButton(Messages.get(TestBuff.class, "btn_clear_cur"), 6) {
                @Override
                public void onClick() {
                    Char hero = Dungeon.hero;
                    if (hero != null) {
                        // Removes at most one buff, the one hero.buff returns for the selected
                        // class. The name for the message is read after detaching.
                        Buff b = hero.buff(getSelectedBuffClass());
                        if (b != null) {
                            b.detach();
                            GLog.w(Messages.get(TestBuff.class, "msg_cleared_one", b.name()));
                        } else {
                            GLog.w(Messages.get(TestBuff.class, "err_no_buff"));
                        }
                    }
                }
            };
            add(b_clearCurrent);

            b_clearAll = new RedButton(Messages.get(TestBuff.class, "btn_clear_all"), 6) {
                @Override
                public void onClick() {
                    Char hero = Dungeon.hero;
                    if (hero != null) {
                        int cnt = 0;
                        // Same copy-then-detach loop as clear_hero, but hero.next() is not called
                        // and a different message key is used.
                        for (Buff b : new ArrayList<>(hero.buffs())) {
                            b.detach();
                            cnt++;
                        }
                        GLog.w(Messages.get(TestBuff.class, "msg_cleared_all_state", cnt));
                    }
                }
            };
            add(b_clearAll);

            b_hub = TestUi.returnHubButton(this);
            add(b_hub);

            // Order matters: updateSteppers needs every value and preset button created, and
            // updateText ends in doLayout, which places all widgets and sizes the window.
            refreshTabStyles();
            updateSteppers();
            updateText();
        }

        /**
         * Returns a display-only instance, or null when the index is out of range or construction
         * throws. The instance is never attached; only its target field is pointed at the hero
         * when it was null.
         */
        private Buff getSelectedBuffInstance() {
            if (BUFFS[category].length == 0 || buffIndex < 0 || buffIndex >= BUFFS[category].length)
                return null;
            try {
                Buff b = Reflection.newInstance(BUFFS[category][buffIndex]);
                if (b != null && b.target == null) b.target = Dungeon.hero;
                return b;
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Replaces the icon buttons for the current category. Old buttons are destroyed and the
         * list cleared first, so icons of the previous tab do not stay in the window or in the
         * list.
         */
        private void rebuildIconGrid() {
            for (IconButton ib : iconButtonsList) {
                ib.destroy();
            }
            iconButtonsList.clear();
            int btnCount = BUFFS[category].length;
            // Ceiling of count / 6: 32 icons give 31 / 6 + 1 = 6 rows, and 8 give 2. Integer
            // division truncates toward zero, so an empty list would still yield 1 row.
            t_row = (btnCount - 1) / 6 + 1;

            // Tabs end at y 15 (2 + 13), so the icons start at y 18.
            float startY = tabs[0].bottom() + 2 + 1;
            for (int i = 0; i < btnCount; i++) {
                final int idx = i;
                IconButton btn = new IconButton() {
                    @Override
                    public void onClick() {
                        buffIndex = idx;
                        updateSelectionHighlight();
                        updateText();
                        // Runs IconButton's own click handling after the selection and text are
                        // updated.
                        super.onClick();
                    }
                };
                Buff b = null;
                // Failures are tolerated. A type that cannot be instantiated or drawn still gets a
                // button, with no icon, and stays selectable.
                try {
                    b = Reflection.newInstance(BUFFS[category][i]);
                    if (b != null && b.target == null) b.target = Dungeon.hero;
                } catch (Throwable ignored) {
                }
                if (b != null) {
                    try {
                        btn.icon(new BuffIcon(b, true));
                    } catch (Throwable ignored) {
                    }
                }
                int row = i / 6;
                int col = i % 6;
                // Only the last row may be short, and each row is centred in the 120px width. A
                // full row starts at (120 - (96 + 10)) / 2 = 7. With 32 entries, the last row has
                // 2 icons and starts at (120 - (32 + 2)) / 2 = 43.
                int rowLen = (row == t_row - 1 && (btnCount % 6) != 0) ? (btnCount % 6) : 6;
                float sX = (120 - (16 * rowLen + 2 * (rowLen - 1))) / 2f;
                // Icons are 16px on an 18px pitch, leaving 2px gaps in both directions.
                btn.setRect(sX + col * 18, row * 18 + startY, 16, 16);
                add(btn);
                iconButtonsList.add(btn);
            }
            // Moves the frame onto the new grid. After a tab change buffIndex is 0, so that is the
            // first icon.
            updateSelectionHighlight();
        }

        /**
         * The selected tab text is yellow 0xFFFF44 and the others are white, the same scheme the
         * preset buttons use.
         */
        private void refreshTabStyles() {
            for (int i = 0; i < 4; i++) {
                tabs[i].textColor(category == i ? 0xFFFF44 : 0xFFFFFF);
            }
        }

        private void updateSelectionHighlight() {
            // Hidden when buffIndex is outside the icon list, for example a restored index larger
            // than the current category.
            if (buffIndex >= 0 && buffIndex < iconButtonsList.size()) {
                IconButton target = iconButtonsList.get(buffIndex);
                selectionHighlight.visible = true;
                selectionHighlight.x = target.left() - 1;
                selectionHighlight.y = target.top() - 1;
                selectionHighlight.size(target.width() + 2, target.height() + 2);
            } else {
                selectionHighlight.visible = false;
            }
        }

        /**
         * Writes the current values into the two value buttons and recolours the eight presets. It
         * is called after every change to either value.
         */
        private void updateSteppers() {
            b_durVal.text(String.valueOf(testBuffDuration));
            b_strVal.text(String.valueOf(testBuffStrength));
            b_durP1.textColor(testBuffDuration == 5 ? 0xFFFF44 : 0xFFFFFF);
            b_durP2.textColor(testBuffDuration == 10 ? 0xFFFF44 : 0xFFFFFF);
            b_durP3.textColor(testBuffDuration == 20 ? 0xFFFF44 : 0xFFFFFF);
            b_durP4.textColor(testBuffDuration == 50 ? 0xFFFF44 : 0xFFFFFF);
            b_strP1.textColor(testBuffStrength == 1 ? 0xFFFF44 : 0xFFFFFF);
            b_strP2.textColor(testBuffStrength == 3 ? 0xFFFF44 : 0xFFFFFF);
            b_strP3.textColor(testBuffStrength == 5 ? 0xFFFF44 : 0xFFFFFF);
            b_strP4.textColor(testBuffStrength == 10 ? 0xFFFF44 : 0xFFFFFF);
        }

        /**
         * Fills name and description from a fresh instance, then re-runs layout because the text
         * height moves everything below it.
         */
        private void updateText() {
            String nm = "";
            String ds = "";
            if (BUFFS[category].length != 0 && buffIndex >= 0 && buffIndex < BUFFS[category].length) {
                Buff b = getSelectedBuffInstance();
                String nmTmp = null;
                if (b != null) {
                    try {
                        nmTmp = b.name();
                    } catch (Throwable ignored) {
                        nmTmp = null;
                    }
                }
                // Falls back to the class's simple name when name() throws, returns null or
                // returns an empty string.
                nm = (nmTmp == null || nmTmp.isEmpty()) ? BUFFS[category][buffIndex].getSimpleName() : nmTmp;
                if (b != null) {
                    try {
                        ds = b.desc();
                    } catch (Throwable ignored) {
                        ds = "";
                    }
                }
                // The name is prefixed with the localized category label that IndexedKeys picks
                // for the current category.
                t_name.text("[" + Messages.get(TestBuff.class, IndexedKeys.key(category, "cat_")) + "] " + nm);
                t_desc.text(ds != null ? ds : "");
                b_detail.visible = true;
            } else {
                t_name.text("");
                t_desc.text("");
                // With no valid selection the texts are cleared and the detail button is hidden.
                b_detail.visible = false;
            }
            doLayout();
        }

        /**
         * Places everything below the grid from top to bottom, carrying the running y in curY,
         * then sizes the window to fit. The width is fixed at 120.
         */
        private void doLayout() {
            float curY = tabs[0].bottom() + 2; // 向下空 2px
            // Skips the grid height: rows of 16 plus 2px gaps between them. With 6 rows this gives
            // 17 + 1 + 96 + 10 + 2 = 126, which is 2px below the last icon, ending at 18 + 5 * 18
            // + 16 = 124.
            curY += 1 + t_row * 16 + 2 * (Math.max(0, t_row - 1)) + 2; // 向下空 2px

            t_name.setPos(2, curY + 1); // 再向下微调
            b_detail.setRect(96, curY, 22, 12);
            // Empty text has zero height, so the next element is placed from curY instead of from
            // the text's bottom.
            curY = t_name.height() > 0 ? t_name.bottom() + 1 : curY + 1;
            t_desc.setPos(2, curY);
            curY = t_desc.height() > 0 ? t_desc.bottom() : curY;
            curY += 2 + 1; // 向下微调

            l_duration.setPos(2, curY + 2);
            // Columns are the label at x 2, minus 20..32, value 33..51, plus 52..64, then four
            // presets ending at 118. The strength row below uses the same columns.
            b_durDec.setRect(20, curY, 12, 12);
            b_durVal.setRect(33, curY, 18, 12);
            b_durInc.setRect(52, curY, 12, 12);
            b_durP1.setRect(68, curY, 11, 12);
            b_durP2.setRect(80, curY, 12, 12);
            b_durP3.setRect(93, curY, 12, 12);
            b_durP4.setRect(106, curY, 12, 12);

            curY += 12 + 2; // 行结束微调
            l_strength.setPos(2, curY + 2);
            b_strDec.setRect(20, curY, 12, 12);
            b_strVal.setRect(33, curY, 18, 12);
            b_strInc.setRect(52, curY, 12, 12);
            b_strP1.setRect(68, curY, 11, 12);
            b_strP2.setRect(80, curY, 12, 12);
            b_strP3.setRect(93, curY, 12, 12);
            b_strP4.setRect(106, curY, 12, 12);

            curY += 12 + 2; // 行结束微调
            curY += 1; // 向下微调

            // Two 59px buttons with a 2px gap fill the 120px width.
            b_applyHero.setRect(0, curY, 59, 14);
            b_applyTarget.setRect(61, curY, 59, 14);
            curY = b_applyHero.bottom() + 2; // 行结束微调

            // The bottom row widths of 34, 41 and 41 with 2px gaps also end exactly at x 120.
            b_hub.setRect(0, curY, 34, 15);
            b_clearCurrent.setRect(36, curY, 41, 15);
            b_clearAll.setRect(79, curY, 41, 15);

            // Height follows the content, so it changes with the grid rows of the chosen tab and
            // the length of the description.
            resize(120, (int) (b_clearAll.bottom() + 2)); // 窗口整体多留 2px
        }
    }

    // ======= 工具方法 =======
    public static Buff applyBuff(Char target, Class<? extends Buff> bClass, int duration, int strength) {
        // Static helper used by execute and the window. It attaches the class to the target, then
        // pushes strength and duration into the result. It returns null for a null target or
        // class, and otherwise returns whatever the Buff calls produced.
        if (target == null || bClass == null) return null;
        // Captured before applying, so the interceptor code below can tell a fresh buff from one
        // the target already had.
        Buff oldBuff = target.buff(bClass);
        Buff b;

        // FlavourBuff types go through Buff.prolong. RebirthBuff is attached without a duration
        // and gets one later from set(duration). Other types use the duration-taking affect, with
        // plain affect as a fallback when that returns null.
        if (FlavourBuff.class.isAssignableFrom(bClass)) {
            b = Buff.prolong(target, bClass, duration);
        } else if (bClass == RebirthBuff.class) {
            b = Buff.affect(target, bClass);
        } else {
            b = Buff.affect(target, bClass, duration);
            if (b == null) b = Buff.affect(target, bClass);
        }

        if (b != null) {
            if (b instanceof Burning) {
                ((Burning) b).reignite(target, (float) duration);
            }
            // Stacks onto an existing interceptor: with layers 2 and intensity 3 already present,
            // strength 4 gives layers 5 and intensity 7. A new interceptor starts with both equal
            // to strength.
            if (b instanceof DamageInterceptorBuff) {
                DamageInterceptorBuff intBuff = (DamageInterceptorBuff) b;
                if (oldBuff != null) {
                    intBuff.layers += (strength - 1);
                    intBuff.intensity += strength;
                } else {
                    intBuff.layers = strength;
                    intBuff.intensity = strength;
                }
            }
            // Each setter is matched by instanceof independently, so a type matching several of
            // these checks receives every matching call, in this order.
            if (b instanceof BindBuff) {
                ((BindBuff) b).setIntensity(strength);

            }
            if (b instanceof ThreadEntangle) {
                ((ThreadEntangle) b).set(strength, duration);
            }
            if (b instanceof BloomBleed) {
                ((BloomBleed) b).stacks = strength;
                ((BloomBleed) b).duration = duration;
            }
            if (b instanceof ResistBuff) {
                ((ResistBuff) b).setStacks(strength);
            }
            if (b instanceof SpiritForm) {
                ((SpiritForm) b).setStacks(strength);
            }
            if (b instanceof RebirthBuff) {
                ((RebirthBuff) b).set(duration);
            }
            // A non-positive strength gives the shield the fallback amount of 20.
            if (b instanceof FrostBarrier) {
                ((FrostBarrier) b).setShield(strength > 0 ? strength : 20);
            }
            if (b instanceof WarmBelly) {
                ((WarmBelly) b).set(duration);
            }

            // 反射“软”写入，无此字段即跳过
            try {
                // getField finds only public fields, inherited ones included. A missing field
                // throws and is skipped, and the type check skips fields that are not int. These
                // writes run after the setters above, so a public int field with one of these
                // names ends up holding strength regardless of which setter ran.
                Field f = bClass.getField("intensity");
                if (f.getType() == int.class) f.setInt(b, strength);
            } catch (Exception ignored) {
            }
            try {
                Field f = bClass.getField("stacks");
                if (f.getType() == int.class) f.setInt(b, strength);
            } catch (Exception ignored) {
            }
            try {
                Field f = bClass.getField("layers");
                // layers is left alone on interceptors, so the value accumulated above is kept.
                if (f.getType() == int.class && !(b instanceof DamageInterceptorBuff)) f.setInt(b, strength);
            } catch (Exception ignored) {
            }
            try {
                // Accepts either a float or an int duration field; a field of any other type is
                // left unchanged.
                Field f = bClass.getField("duration");
                if (f.getType() == float.class) f.setFloat(b, (float) duration);
                else if (f.getType() == int.class) f.setInt(b, duration);
            } catch (Exception ignored) {
            }
        }
        // May be null when every affect call returned null.
        return b;
    }

    /**
     * Repairs out-of-range saved values in place, so a bad category or index falls back to entry 0
     * instead of throwing; for example, buffIndex 40 in the 32-entry list becomes 0. execute and
     * the window's apply and clear buttons all read the class through here.
     */
    private Class<? extends Buff> getSelectedBuffClass() {
        if (category < 0 || category >= BUFFS.length) category = 0;
        if (buffIndex < 0 || buffIndex >= BUFFS[category].length) buffIndex = 0;
        return BUFFS[category][buffIndex];
    }

    // ======= 持久化 =======
    private static final String CATEGORY = "category";
    /**
     * Bundle keys shared by storeInBundle and restoreFromBundle; both must use the same strings.
     */
    private static final String BUFF_INDEX = "buffIndex";
    private static final String STR = "testBuffStrength";
    private static final String DUR = "testBuffDuration";

    /**
     * Superclass state is stored first, then the four settings under their own keys.
     */
    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(CATEGORY, category);
        bundle.put(BUFF_INDEX, buffIndex);
        bundle.put(STR, testBuffStrength);
        bundle.put(DUR, testBuffDuration);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // category and buffIndex are restored without checks; getSelectedBuffClass clamps them
        // when they are used.
        category = bundle.getInt(CATEGORY);
        buffIndex = bundle.getInt(BUFF_INDEX);
        testBuffStrength = bundle.getInt(STR);
        // Non-positive values fall back to the initializer defaults, 1 for strength and 10 for
        // duration. Duration is also capped at 50 on load, so a saved 200 comes back as 50.
        if (testBuffStrength <= 0) testBuffStrength = 1;
        testBuffDuration = bundle.getInt(DUR);
        if (testBuffDuration <= 0) testBuffDuration = 10;
        if (testBuffDuration > 50) testBuffDuration = 50;
    }
}
