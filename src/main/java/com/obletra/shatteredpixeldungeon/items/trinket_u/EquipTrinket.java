/*
 * Base for trinkets held in the hero's trinket slot list, belongings.equippedTrinkets, rather than
 * the normal item slots. Static helpers hold a class pool for random creation, detect same-class
 * duplicates, find a HeavyTrinket that must be swapped out and decide whether the slots are full.
 * doEquip rejects duplicates and opens a replacement dialog when full; otherwise it calls
 * equipReplacing, which frees slots, adds the trinket, spends turn time and adds the ticker buff.
 * Each equip or unequip rebuilds one shared static button for all active trinkets, and that button
 * remembers the last manual choice.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u;

import ui.TriggerMethodHelper;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.NPC;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.Camera;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.Compass;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.EiffelTowerModel;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.ElasticMushroom;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LiquidBag;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LittleFishDoll;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LongTelescope;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.WhiteLightMagnifier;
import com.obletra.shatteredpixeldungeon.items.trinket_u.heavytype.YaliX5Key;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.DriedSnake;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FeatherHat;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.LeftMonocle;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.LuckyFourLeafClover;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.MagicEraser;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.OrigamiBoat;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.PlushMouseHairpin;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.RedLeafFlower;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.RightMonocle;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SeedlingArrow;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.ShortTelescope;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SimpleThermalImaging;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.StarHairpins;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.CompositeTagSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.MultiMethodButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.Random;
import com.watabou.utils.RectF;

import java.util.ArrayList;

/** 可装备饰品：装备于 {@link com.obletra.shatteredpixeldungeon.actors.hero.Belongings} 的饰品槽，主动型经全局按钮触发。 */
public abstract class EquipTrinket extends EquipableItem implements MultiMethodButton.TriggerMethod {

    /**
     * 最近一次用户手动选择的饰品 ID，用于恢复主动按钮的默认选中项
     */
    public static String lastSelectedTrinketId;

    /**
     * Global shared button instance for all trinkets - only one can exist at a time
     */
    public static MultiMethodButton globalTrinketButton;

    /**
     * Pool used by randomPool and randomTrinketU. randomTrinketU returns null for any entry that
     * cannot be built through a no-arg constructor or cast to EquipTrinket.
     */
    private static final Class<?>[] TRINKET_U_CLASSES = {
            StarHairpins.class, MagicEraser.class, LuckyFourLeafClover.class,
            ShortTelescope.class, FeatherHat.class, OrigamiBoat.class,
            CrystalNecklace.class, SimpleThermalImaging.class,
            LeftMonocle.class, RightMonocle.class, RedLeafFlower.class,
            DriedSnake.class, PlushMouseHairpin.class, SeedlingArrow.class,
            LiquidBag.class, Compass.class, EiffelTowerModel.class,
            LongTelescope.class, Camera.class, WhiteLightMagnifier.class,
            LittleFishDoll.class, ElasticMushroom.class,
            YaliX5Key.class
    };

    public EquipTrinket() {
        super();
        // Level and curse state are known from creation, so neither needs identifying.
        levelKnown = true;
        cursedKnown = true;
        unique = true;
    }

    /** 按类去重，保留首个同类饰品；集合为 null 或 toArray 失败时返回空列表。 */
    public static java.util.ArrayList<EquipTrinket> dedupe(java.util.Collection<? extends EquipTrinket> trinkets) {
        // Keeps the first of each runtime class in iteration order. With [a1, a1, a2, b], where a1
        // and a2 share a class, the result is [a1, b]. Null and non-EquipTrinket entries are
        // skipped.
        java.util.ArrayList<EquipTrinket> out = new java.util.ArrayList<>();
        if (trinkets == null) return out;
        java.util.Set<Class> seen = new java.util.HashSet<>();
        Object[] arr;
        try {
            // Iterates a toArray snapshot rather than the live collection, so a concurrent change
            // cannot break the loop; any RuntimeException from toArray yields an empty list.
            arr = trinkets.toArray();
        } catch (RuntimeException e) {
            return out;
        }
        for (Object o : arr) {
            if (o instanceof EquipTrinket) {
                EquipTrinket t = (EquipTrinket) o;
                boolean dup = false;
                for (EquipTrinket existing : out) {
                    if (existing == t) { dup = true; break; }
                }
                if (dup) continue;
                if (!seen.add(t.getClass())) continue;
                out.add(t);
            }
        }
        return out;
    }
    /**
     * 确保全局主动按钮存在于当前场景中。
     */
    public static void ensureButtonInScene() {
        // Re-adds the button only if it exists but has no parent, and only into a scene that
        // exists.
        if (globalTrinketButton != null && globalTrinketButton.parent == null) {
            if (Game.scene() != null && Game.scene().exists) {
                Game.scene().add(globalTrinketButton);
            }
        }
    }
    /** 同槽顶替候选：已装备列表里的另一个 HeavyTrinket（H 槽独占）。
     *  返回 null = 普通进入槽逻辑。 */
    public static EquipTrinket forcedReplacement(java.util.List<? extends EquipTrinket> equipped, EquipTrinket newcomer) {
        // Only a HeavyTrinket newcomer triggers a forced swap. The first other HeavyTrinket in
        // list order is returned, and the newcomer itself is skipped.
        if (!(newcomer instanceof HeavyTrinket) || equipped == null) return null;
        for (EquipTrinket t : equipped) {
            if (t != newcomer && t instanceof HeavyTrinket) return t;
        }
        return null;
    }
    /**
     * Null-safe; allied and neutral chars, and NPCs of any alignment, are not hostile.
     */
    public static boolean isHostileTarget(Char target) {
        // 仅敌对阵营且非 NPC 视为敌对目标
        return target != null && target.alignment == Char.Alignment.ENEMY && !(target instanceof NPC);
    }
    public static boolean needsReplaceChoice(java.util.List<? extends EquipTrinket> equipped, int cap, EquipTrinket newcomer) {
        int count = equipped == null ? 0 : equipped.size();
        // 存在同槽顶替候选时，该候选的槽位不计入已占用数
        if (forcedReplacement(equipped, newcomer) != null) {
            // Example: cap 3 with three equipped, one of them heavy, and a heavy newcomer: count
            // drops to 2, 2 >= 3 is false, so there is no dialog and the heavy one is swapped
            // instead. A null list counts as 0.
            count = count - 1;
        }
        return count >= cap;
    }

    /** 返回饰品池的副本。 */
    public static Class<?>[] randomPool() {
        // Returns a clone so callers cannot overwrite entries of the shared pool.
        return TRINKET_U_CLASSES.clone();
    }

    /** 从饰品池中随机创建一个饰品；创建失败返回 null。 */
    public static EquipTrinket randomTrinketU() {
        try {
            // Any reflective failure, or a class that is not an EquipTrinket, is caught and gives
            // null.
            return (EquipTrinket) Random.element(TRINKET_U_CLASSES).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /** 集合中与 candidate 同 class 的其他实例；无则 null。 */
    public static EquipTrinket sameKindIn(java.util.Collection<? extends EquipTrinket> equipped, EquipTrinket candidate) {
        if (equipped == null || candidate == null) return null;
        // Unlike dedupe, an exception from toArray is not caught here. Matching uses the exact
        // runtime class, so a subclass does not count as the same kind as its parent.
        Object[] arr = equipped.toArray();
        for (Object o : arr) {
            if (o == candidate) continue;
            if (o != null && o.getClass() == candidate.getClass()) return (EquipTrinket) o;
        }
        return null;
    }
    /**
     * 更新饰品主动按钮，反映当前装备状态。
     */
    @SuppressWarnings("unchecked")
    public static void updateTrinketUI() {
        // Remove old global button if exists
        if (globalTrinketButton != null) {
            // The old button is always removed and cleared first, so each call ends with either no
            // button or a freshly built one. The early returns below leave the field null.
            if (globalTrinketButton.parent != null) {
                globalTrinketButton.parent.remove(globalTrinketButton);
            }
            globalTrinketButton = null;
        }

        if (Dungeon.hero == null) {
            return;
        }

        // 只收集带主动能力的饰品
        java.util.ArrayList<MultiMethodButton.TriggerMethod> activeTrinkets = new java.util.ArrayList<>();
        // Only trinkets reporting hasActiveAbility get an entry; if there are none, no button is
        // created.
        for (EquipTrinket t : Dungeon.hero.belongings.activeTrinkets()) {
            if (t.hasActiveAbility()) activeTrinkets.add(t);
        }

        if (activeTrinkets.isEmpty()) {
            return;
        }

        // Create the global button
        com.watabou.noosa.TextureFilm film = CompositeTagSpriteSheet.film;
        RectF normalBg = film.get(CompositeTagSpriteSheet.TRINKET_OCCUPIED_BG);

        globalTrinketButton = MultiMethodButton.create(
                activeTrinkets,
                // 恢复最近一次手动选择
                lastSelectedTrinketId,
                normalBg,
                new MultiMethodButton.OnSelectListener() {
                    @Override
                    public void onSelect(MultiMethodButton.TriggerMethod selectedMethod) {
                        // The choice is saved before the checks below, so the next rebuild
                        // preselects it even if this trigger is refused.
                        lastSelectedTrinketId = selectedMethod.methodId();
                        // 仅在英雄存活且就绪时触发
                        Hero h = Dungeon.hero;
                        // Presses are ignored while the hero is dead or not ready for input.
                        if (h == null || !h.isAlive() || !h.ready) return;
                        EquipTrinket trinket = (EquipTrinket)selectedMethod;
                        // 已被卸下的饰品不再触发
                        if (!trinket.isEquipped(h)) return;
                        // Use is counted by class in the Catalog only after all checks pass, just
                        // before the ability runs.
                        com.obletra.shatteredpixeldungeon.journal.Catalog.countUse(selectedMethod.getClass());
                        trinket.executeActiveAbility(Dungeon.hero);
                    }
                }
        );

        if (globalTrinketButton != null) {
            float btnY = 65;
            globalTrinketButton.setSize(20, 20);
            globalTrinketButton.camera = com.obletra.shatteredpixeldungeon.scenes.PixelScene.uiCamera;
            // Sets a 20x20 button on the UI camera, flush with its right edge and 65 units from
            // the top.
            globalTrinketButton.setPos(globalTrinketButton.camera.width - globalTrinketButton.width(), btnY);

            // With no live scene, the button stays unparented until ensureButtonInScene adds it.
            if (com.watabou.noosa.Game.scene() != null && com.watabou.noosa.Game.scene().exists) {
                com.watabou.noosa.Game.scene().add(globalTrinketButton);
            }
        }
    }

    public boolean hasActiveAbility() {
        return false;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        return super.actions(hero);
    }

    /**
     * 执行饰品的主动技能。由全局主动按钮选中时调用。
     * 默认空实现；具体饰品覆盖后实现其效果。
     */
    public void executeActiveAbility(Hero hero) {
        // 默认空实现；具体饰品覆盖
    }

    /** 每回合回调，由 TrinketTurnTicker 调用。默认空实现。 */
    public void onTrinketTurn(Hero hero) {
    }

    @Override
    public boolean isEquipped(Hero hero) {
        // Equipped means being in belongings.equippedTrinkets; a null hero counts as not equipped.
        return hero != null && hero.belongings.equippedTrinkets.contains(this);
    }

    /** 已装备的饰品中与本饰品同 class 的其他实例；无则 null。 */
    public EquipTrinket equippedSameKind(Hero hero) {
        if (hero != null) {
            Belongings belongings = hero.belongings;
            if (belongings != null) {
                return sameKindIn(belongings.equippedTrinkets, this);
            }
        }
        return null;
    }

    /** MultiMethodButton.TriggerMethod 契约：选中态稳定 key = 子类名。 */
    @Override
    public String methodId() { return this.getClass().getName(); }

    @Override
    public String triggerName() { return activeAbilityName(); }

    @Override
    public Image getIcon() {
        return activeAbilityIcon();
    }

    @Override
    public String getOverlayText() {
        return status();
    }

    @Override
    public final String getLeftOverlayText() {
        return TriggerMethodHelper.leftOverlayText(this);
    }

    @Override
    public final String getRightOverlayText() {
        return TriggerMethodHelper.rightOverlayText(this);
    }

    /** 饰品主动技名（默认 ""；主动型覆写）。 */
    public String activeAbilityName() {
        return "";
    }


    /** 饰品主动图标（默认 null；主动型覆写）。 */
    public Image activeAbilityIcon() {
        return null;
    }

    @Override
    public boolean doEquip(Hero hero) { return doEquip(hero, null); }

    /** 卸下饰品：成功时移出饰品槽并刷新主动按钮。 */
    @Override
    public boolean doUnequip(Hero hero, boolean collect, boolean single) {
        // Captured before super.doUnequip, so the slot removal below depends on the state at
        // entry.
        boolean was = isEquipped(hero);
        if (super.doUnequip(hero, collect, single)) {
            // onDetach runs only if the trinket was equipped at entry, was actually removed from
            // the slot list and is now in the backpack.
            if (was && hero.belongings.equippedTrinkets.remove(this)
                    && hero.belongings.backpack.contains(this)) {
                onDetach();
            }
            // The listener cache and the button are refreshed whenever super succeeds, even if the
            // slot list did not contain this trinket.
            com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.invalidateListenerCache();
            updateTrinketUI();
            return true;
        }
        return false;
    }

    /** 装备本饰品，必要时先卸下同槽顶替候选和 firstReplace；失败时放回背包。 */
    public boolean equipReplacing(Hero hero, EquipTrinket firstReplace) {
        // Already equipped counts as success, with no time spent.
        if (isEquipped(hero)) return true;
        // 本体先出背包
        detach(hero.belongings.backpack);
        // 先卸下同槽顶替候选（H 槽独占 HeavyTrinket）
        EquipTrinket forced = forcedReplacement(hero.belongings.equippedTrinkets, this);
        // Skipped when forced is the chosen firstReplace, so one trinket is not unequipped twice.
        // On failure the newcomer goes back to the backpack.
        if (forced != null && forced != firstReplace) {
            if (!forced.doUnequip(hero, true, false)) {
                collect(hero.belongings.backpack);
                return false;
            }
        }
        // 再卸下选中的替换对象
        if (firstReplace != null && firstReplace.isEquipped(hero)) {
            if (!firstReplace.doUnequip(hero, true, false)) {
                collect(hero.belongings.backpack);
                return false;
            }
        }
        // 槽位仍满则放弃
        if (hero.belongings.equippedTrinkets.size() >= hero.belongings.trinketSlotCap()) {
            collect(hero.belongings.backpack);
            return false;
        }
        hero.belongings.equippedTrinkets.add(this);
        // Spends timeToEquip and passes the turn before activation, the ticker and the UI refresh.
        hero.spendAndNext(this.timeToEquip(hero));
        activate(hero);
        // the ticker calls onTrinketTurn of every equipped trinket each turn; it is saved with the hero's buffs
        Buff.affect(hero, TrinketTurnTicker.class);
        com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.invalidateListenerCache();
        updateTrinketUI();
        return true;
    }

    public boolean doEquip(Hero hero, com.watabou.utils.Callback afterEquip) {
        if (isEquipped(hero)) {
            return true;
        }

        // 同 class 饰品已装备时拒绝
        if (equippedSameKind(hero) != null) {
            // Equipping a second trinket of the same class is refused with a warning.
            GLog.w(Messages.get(EquipTrinket.class, "duplicate"));
            return false;
        }

        // 槽位已满时弹窗让玩家选择替换对象
        ArrayList<EquipTrinket> slotsBefore = new ArrayList<>(hero.belongings.equippedTrinkets);
        EquipTrinket forced = forcedReplacement(slotsBefore, this);
        // When the slots are full this returns false at once; equipping happens only later,
        // through onSelect.
        if (needsReplaceChoice(slotsBefore, hero.belongings.trinketSlotCap(), this)) {
            final EquipTrinket self = this;
            final ArrayList<EquipTrinket> options = new ArrayList<>(slotsBefore);
            String[] names = new String[options.size()];
            for (int i = 0; i < options.size(); i++) names[i] = options.get(i).name();
            GameScene.show(new WndOptions(
                    Messages.get(EquipTrinket.class, "replace_title"),
                    Messages.get(EquipTrinket.class, "replace_prompt", name()),
                    names) {
                @Override
                public void onSelect(int index) {
                    // 弹窗异步返回，需重新校验状态
                    if (index < 0 || index >= options.size()) return;
                    Hero h = Dungeon.hero;
                    if (h == null || !h.isAlive() || !h.ready) return;
                    EquipTrinket candidate = options.get(index);
                    // Stops if the chosen trinket was unequipped in the meantime or this one got
                    // equipped some other way.
                    if (!candidate.isEquipped(h) || self.isEquipped(h)) return;
                    // afterEquip runs only after a successful equip chosen from the dialog; the
                    // direct path below does not call it.
                    if (self.equipReplacing(h, candidate) && afterEquip != null) {
                        afterEquip.call();
                    }
                }
            });
            return false;
        }
        // Even with free room, forced may be set (a heavy newcomer over an equipped heavy one),
        // and equipReplacing swaps it out. A null value only checks the cap.
        return equipReplacing(hero, forced);
    }

}
