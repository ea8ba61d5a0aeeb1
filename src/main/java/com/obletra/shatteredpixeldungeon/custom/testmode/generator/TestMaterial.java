/*
 * Gives the player any of a fixed set of crafting materials in a chosen amount, through a window
 * opened by the "GIVE" action. The three pieces of state (page, selected index, quantity) live on
 * the item, so the inner window and the saved game read and write the same values. The window's
 * tabs, icon slots and stepper change that state. The create button turns the current page and
 * index into a class through getItemClass. It then builds one stack of that material and adds it
 * to the hero's inventory, or drops it if it can't be collected.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.materials.BoneChips;
import com.obletra.shatteredpixeldungeon.items.materials.ChinchillaEar;
import com.obletra.shatteredpixeldungeon.items.materials.ChinchillaTail;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.Cobweb;
import com.obletra.shatteredpixeldungeon.items.materials.DarkBoneAsh;
import com.obletra.shatteredpixeldungeon.items.materials.Egg;
import com.obletra.shatteredpixeldungeon.items.materials.ElementalCandy;
import com.obletra.shatteredpixeldungeon.items.materials.ElementalEssence;
import com.obletra.shatteredpixeldungeon.items.materials.Flour;
import com.obletra.shatteredpixeldungeon.items.materials.Honey;
import com.obletra.shatteredpixeldungeon.items.materials.IceBlock;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.LargeBone;
import com.obletra.shatteredpixeldungeon.items.materials.LeatherMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.LifeRedMushroom;
import com.obletra.shatteredpixeldungeon.items.materials.MaterialItem;
import com.obletra.shatteredpixeldungeon.items.materials.Oil;
import com.obletra.shatteredpixeldungeon.items.materials.PureWater;
import com.obletra.shatteredpixeldungeon.items.materials.Salt;
import com.obletra.shatteredpixeldungeon.items.materials.Sugar;
import com.obletra.shatteredpixeldungeon.items.materials.SuspiciousFood;
import com.obletra.shatteredpixeldungeon.items.materials.SweetBlood;
import com.obletra.shatteredpixeldungeon.items.materials.TatteredCloth;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.WoodMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Agate;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Amethyst;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Diamond;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Emerald;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Garnet;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Onyx;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Opal;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Quartz;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Ruby;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Sapphire;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Topaz;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Tourmaline;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

public class TestMaterial extends TestGenerator {

    /**
     * Page 2 also exists and holds the third list in getItemClass; its count comes from
     * getPageItemCount.
     */
    private int page     = 0;   // 0=普通, 1=宝石
    /**
     * Index within the current page. It is reset to 0 on tab change and clamped by rebuildIcons so
     * it stays below getPageItemCount(page).
     */
    private int selected = 0;
    /**
     * Stack size for the next creation, kept between 1 and 20 by the window's stepper.
     */
    private int quantity = 1;

    public TestMaterial(){
        image = ItemSpriteSheet.CHEST;
    }

    @Override public String name() { return Messages.get(this, "name"); }
    @Override public String info() { return Messages.get(this, "desc"); }

    @Override
    public ArrayList<String> actions(Hero hero) {
        return super.actions(hero);
    }

    @Override
    public void execute(Hero hero, String action) {
        super.execute(hero, action);
        // Records the hero before the window opens, so a later createMaterial can drop items at
        // this hero's position when the inventory is full.
        Item.curUser = hero;
        Item.curItem = this;
        if (action.equals("GIVE")) GameScene.show(new SettingsWindow());
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Restoring these keeps the last tab, selection and amount across save and load. The
        // window reads them again in its constructor.
        page = bundle.getInt("page");
        selected = bundle.getInt("selected");
        quantity = bundle.getInt("quantity");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("page", page);
        bundle.put("selected", selected);
        bundle.put("quantity", quantity);
    }

    // =========================
    //        物品创建
    // =========================

    private void createMaterial() {
        // A raw Class is enough here because the result is cast to MaterialItem on the next line.
        Class cls = getItemClass(page, selected);
        MaterialItem item = (MaterialItem) Reflection.newInstance(cls);
        // If reflection can't build the item, nothing is given and no message is logged.
        if (item == null) return;
        // The whole amount is set on one stack, so a quantity of 20 gives one stack of 20 rather
        // than 20 separate items.
        item.quantity(quantity);
        item.identify();
        // collect() returning false, for example with a full backpack, falls through to dropping
        // the stack on the floor instead of losing it.
        if (item.collect()) {
            GLog.i(Messages.get(this, "obtained_fmt", item.name(), quantity));
        } else {
            // Falls back to the global hero when no user was recorded, such as after a load when
            // execute has not run yet.
            Hero user = Item.curUser != null ? Item.curUser : Dungeon.hero;
            item.doDrop(user);
        }
    }

    // =========================
    //   物品列表
    // =========================

    private Class<? extends MaterialItem> getItemClass(int page, int index) {
        // Any page other than 0 or 1 selects the third list. In each list the default branch
        // catches the last index and any out-of-range one, so a bad index yields WoodMaterial,
        // Diamond or Flour rather than null.
        if (page == 0) {
            switch (index) {
                case 0: return BoneChips.class;
                case 1: return ChinchillaEar.class;
                case 2: return ChinchillaTail.class;
                case 3: return ClothMaterial.class;
                case 4: return Cobweb.class;
                case 5: return DarkBoneAsh.class;
                case 6: return IronChunk.class;
                case 7: return LargeBone.class;
                case 8: return LeatherMaterial.class;
                case 9: return TatteredCloth.class;
                case 10: return VineMaterial.class;
                default: return WoodMaterial.class;
            }
        } else if (page == 1) {
            switch (index) {
                case 0: return Garnet.class;
                case 1: return Ruby.class;
                case 2: return Topaz.class;
                case 3: return Emerald.class;
                case 4: return Onyx.class;
                case 5: return Opal.class;
                case 6: return Tourmaline.class;
                case 7: return Sapphire.class;
                case 8: return Amethyst.class;
                case 9: return Quartz.class;
                case 10: return Agate.class;
                default: return Diamond.class;
            }
        } else {
            switch (index) {
                case 0: return Egg.class;
                case 1: return IceBlock.class;
                case 2: return Honey.class;
                case 3: return SuspiciousFood.class;
                case 4: return PureWater.class;
                case 5: return LifeRedMushroom.class;
                case 6: return SweetBlood.class;
                case 7: return ElementalCandy.class;
                case 8: return ElementalEssence.class;
                case 9: return Sugar.class;
                case 10: return Salt.class;
                case 11: return Oil.class;
                default: return Flour.class;
            }
        }
    }

    private int getPageItemCount(int page) {
        // These counts must match the case arms above: 12 classes on pages 0 and 1 (indices 0 to
        // 11), 13 on page 2 (0 to 12). A larger count would repeat the default class, and a
        // smaller one would hide entries.
        return page == 2 ? 13 : 12;
    }

    // =========================
    //       设置窗口（内嵌）
    // =========================

    public class SettingsWindow extends Window {

        void applyQuantity(int v) {
            quantity = v;
        }

        /**
         * Every horizontal position in layout is measured against this fixed width.
         */
        private final int winW = TestUi.subWidth();

        // 页签
        private TestUi.PillBtn[] pageTabs = new TestUi.PillBtn[3];

        // 物品图标网格
        private ArrayList<TestUi.SlotBtn> itemButtons = new ArrayList<>();

        // 当前选中
        private RenderedTextBlock t_selected;

        // 数量
        private TestUi.StepLevelBar qtyBar;

        // 底端按钮
        private RedButton b_hub;
        private RedButton b_create;

        public SettingsWindow() {
            super();

            // ---- 页签（3）----
            for (int i = 0; i < 3; i++) {
                final int tabIndex = i;
                TestUi.PillBtn tab = new TestUi.PillBtn(Messages.get(TestMaterial.class, "tab_" + i), 6) {
                    @Override public void onClick() {
                        // Clicking the tab that is already active does nothing, so the current
                        // selection survives. Otherwise rebuildIcons must run before updateText:
                        // it swaps icons and clamps the index that updateText then names.
                        if (page != tabIndex) {
                            page = tabIndex;
                            selected = 0;
                            refreshTabs();
                            rebuildIcons();
                            updateText();
                        }
                    }
                };
                pageTabs[i] = tab;
                add(tab);
            }

            // ---- 物品图标槽（13 上限）----
            for (int i = 0; i < 13; i++) {
                final int idx = i;
                TestUi.SlotBtn slot = new TestUi.SlotBtn() {
                    @Override public void onClick() {
                        // 超出当前页物品数量的槽位不响应
                        if (idx < getPageItemCount(page)) {
                            selected = idx;
                            refreshIconHighlight();
                            updateText();
                            super.onClick();
                        }
                    }
                };
                add(slot);
                itemButtons.add(slot);
            }

            // ---- 当前选择预览 ----
            t_selected = PixelScene.renderTextBlock("", 6);
            t_selected.maxWidth(winW);
            t_selected.hardlight(Window.TITLE_COLOR);
            add(t_selected);

            // ---- 数量步进条 ----
            qtyBar = new TestUi.StepLevelBar(
                    Messages.get(TestMaterial.class, "qty_label"),
                    Messages.get(TestMaterial.class, "qty_title"),
                    quantity, 1, 20, new int[]{1, 5, 10, 20},
                    v -> quantity = v
            );
            add(qtyBar);

            // ---- 底部按钮 ----
            b_hub = TestUi.returnHubButton(this);
            add(b_hub);

            b_create = new RedButton(Messages.get(TestMaterial.class, "btn_create"), 6) {
                @Override public void onClick() {
                    createMaterial();
                }
            };
            add(b_create);

            // 初始化
            refreshTabs();
            rebuildIcons();
            updateText();
        }

        // ================== 布局 ==================
        private void layout() {
            // Skips layout until every widget it positions has been built.
            if (t_selected == null || qtyBar == null || b_create == null) return;

            float y = 2;

            // 页签：3 等分
            float padding = 2f;
            // Two gaps of 2 are taken from the width before splitting into three. The last tab
            // takes whatever is left, so rounding never leaves a sliver at the right edge.
            float tabW = (winW - padding * 2) / 3f;
            float tabH = 13f;
            for (int i = 0; i < 3; i++) {
                float x = (tabW + 2) * i;
                pageTabs[i].setRect(x, y, (i == 2) ? (winW - x) : (tabW), tabH);
            }
            y = pageTabs[0].bottom() + 2;

            // 物品图标网格
            float size = 18f, gap = 2f;
            int totalCount = getPageItemCount(page);
            // One column per 20 px (an 18 px slot plus a 2 px gap), with at least 4. For example,
            // a width of 120 gives 6 columns.
            int cols = Math.max(4, winW / (int)(size + gap));
            int col = 0, row = 0;
            // Ceiling division. With 6 columns, 12 items make 2 rows and 13 items make 3.
            int totalRows = (totalCount + cols - 1) / cols;
            for (int i = 0; i < totalCount && i < itemButtons.size(); i++) {
                col = i % cols;
                row = i / cols;
                // Only the last row can be short. For 13 items in 6 columns, row 2 holds 13 - 12 =
                // 1 slot, so rowW is 18 and that slot is centred at x = (120 - 18) / 2 = 51. A
                // full row is 118 wide and starts at 1.
                int widthCount = (row + 1 < totalRows) ? cols : (totalCount - row * cols);
                float rowW = widthCount * size + (widthCount - 1) * gap;
                float startX = (winW - rowW) * .5f;
                float bx = startX + col * (size + gap);
                float by = y + row * (size + gap);
                itemButtons.get(i).setRect(bx, by, size, size);
            }
            // Advances past the grid by the slot heights plus the gaps between rows only. With 2
            // rows that is 18 * 2 + 2 = 38.
            y += (size) * totalRows + gap * Math.max(0, (totalRows - 1));
            y += 2;

            // 当前选择
            t_selected.setPos(0, y);
            y = t_selected.bottom() + 2;

            // 数量步进条
            qtyBar.setRect(0, y, winW, 14);
            y = qtyBar.bottom() + 2 + 1;

            // 底部按钮
            float halfW = (winW - 2) / 2f;
            b_hub.setRect(0, y, halfW, 16);
            b_create.setRect(halfW + 2, y, winW - halfW - 2, 16);

            // The window height always follows the grid, so switching between the 12-item and
            // 13-item pages can grow or shrink it.
            resize(winW, (int)(b_create.bottom() + 2));
        }

        // ================== 页切换/刷新 ==================
        private void rebuildIcons() {
            int pageCount = getPageItemCount(page);
            // Clamps the index into 0..pageCount-1, which also repairs a stored index that is too
            // large for the page.
            selected = Math.max(0, Math.min(selected, pageCount - 1));
            for (int i = 0; i < itemButtons.size(); i++) {
                TestUi.SlotBtn b = itemButtons.get(i);
                if (i < pageCount) {
                    b.visible = b.active = true;
                    Image old = b.icon();

                    Class cls = getItemClass(page, i);
                    // A throwaway instance is built only to read its sprite index. It is never
                    // collected or dropped.
                    MaterialItem mi = (MaterialItem) Reflection.newInstance(cls);

                    Image ic = new Image("fpd/png/crafting_materials.png");
                    if (mi != null) {
                        // Without an instance, the icon keeps the whole material sheet rather than
                        // one frame.
                        ic.frame(MaterialSpriteSheet.film.get(mi.image()));
                    }
                    ic.scale.set(1);
                    b.icon(ic);

                    // The previous icon is destroyed only after the new one is in place, so icons
                    // are not leaked across page switches.
                    if (old != null) old.destroy();
                    b.setSelected(i == selected);
                } else {
                    // Slots past the page's count are hidden and made inactive, so they can't be
                    // seen or clicked.
                    b.visible = b.active = false;
                }
            }
        }

        private void refreshIconHighlight() {
            int pageCount = getPageItemCount(page);
            // Only visible slots are touched. Hidden ones keep whatever highlight they last had,
            // but rebuildIcons resets it when they reappear.
            for (int i = 0; i < pageCount && i < itemButtons.size(); i++) {
                itemButtons.get(i).setSelected(i == selected);
            }
        }

        private void refreshTabs() {
            for (int i = 0; i < 3; i++) pageTabs[i].setSelected(page == i);
        }

        private void updateText() {
            Class cls = getItemClass(page, selected);
            MaterialItem item = (MaterialItem) Reflection.newInstance(cls);
            // Uses a fresh instance just to get the localized name. If reflection fails, the
            // "unknown" label is shown instead.
            String nm = (item != null) ? item.name() : Messages.get(TestMaterial.class, "unknown");
            t_selected.text(Messages.get(TestMaterial.class, "selected_fmt", nm));
            // The name can wrap to a different number of lines, so everything below the text is
            // laid out again.
            layout();
        }
    }
}
