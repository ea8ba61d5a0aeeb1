/*
 * Test-mode generator that grants danmaku spell cards, hook cards, effector cards, the danmaku
 * contract and elemental infusion stones. The GIVE action opens SettingsWindow, where a category
 * row and an item grid set cateSelected and selected, a quantity bar sets item_quantity and a
 * toggle sets multiply. The create button passes those values to createItem, which builds the item
 * via getItemInstance and gives it to the hero. These four fields live on the generator rather
 * than the window, so they survive reopening the window and are saved and restored through the
 * bundle.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BladeSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BoomerangSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BoundaryHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.CCWRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ClockwiseRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.EchoBounceHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ElementalInfusionStone;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.EvenStepHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.FanEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.FlowerSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.HalfTrackHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.HeartSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.LineSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.OddStepHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.PhasingPassEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpearSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpecularRefractionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StarSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StarburstEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StartHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.TailHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.UTurnEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuContract;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Each category maps to one idTo* factory; maxIndex gives the highest valid item index for a
 * category, and the window uses it to size the grid and clamp selections.
 */
public class DanmakuTestTool extends TestGenerator {

    {
        image = ItemSpriteSheet.SCROLL_HOLDER;
    }

    /**
     * Index into the categories 0..maxCategory(): 0 spell cards plus contract, 1 hooks, 2
     * effectors, 3 infusion stones.
     */
    private int cateSelected = 0;
    /**
     * Item index within the current category, kept within 0..maxIndex(cateSelected) whenever the
     * category changes or the grid is rebuilt.
     */
    private int selected = 0;

    /**
     * Base stack size for stackable items; the window's quantity bar writes it through
     * setItemQuantity.
     */
    private int item_quantity = 1;
    /**
     * When set, createItem multiplies the stack size by 10, so a quantity of 5 yields 50.
     */
    private boolean multiply = false;

    /**
     * Highest category index, inclusive; loops use i <= maxCategory() or maxCategory() + 1, giving
     * four categories.
     */
    private int maxCategory() {
        return 3;
    }

    /**
     * Each value must equal the highest case its factory handles: 7 for idToDanmakuCard (contract
     * plus seven cards), 6 for hooks and 9 for effectors. For stones, indices wrap modulo the
     * element count. The window builds as many item buttons as the largest value plus one, which
     * is 10.
     */
    private int maxIndex(int cateIndex) {
        switch (cateIndex) {
            case 0:
                return 7;
            case 1:
                return 6;
            case 2:
                return 9;
            case 3:
                return 7;
            default:
                return 0;
        }
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        return super.actions(hero);
    }

    @Override
    public void execute(Hero hero, String action) {
        super.execute(hero, action);
        // createItem reads curUser as the drop target when collecting fails, so it is set before
        // the window opens.
        curUser = hero;
        curItem = this;

        if (action.equals("GIVE")) {
            GameScene.show(new SettingsWindow());
        }
    }

    //此处为实际效果的代码
    private void createItem() {
        // Builds a fresh instance each call, so each click of the create button gives a new item.
        Item item = getItemInstance(cateSelected, selected);
        if (item != null) {
            // Only stackable items get the quantity, e.g. item_quantity 3 with multiply on gives
            // 30. Non-stackable items are collected as a single copy and ignore both settings.
            boolean res = item.stackable ?
                    item.quantity(item_quantity * (multiply ? 10 : 1)).collect() :
                    item.collect();
            // Identified whether or not it fit in the backpack, so a dropped item is identified
            // too.
            item.identify();

            // If collect reports failure, the item is dropped at the hero's position instead of
            // being lost. Dungeon.hero stands in when curUser was never set.
            if (res)
                GLog.i(Messages.get(DanmakuTestTool.class, "collect_success", item.name()));
            else item.doDrop(curUser == null ? Dungeon.hero : curUser);
        }
    }

    /**
     * Icon for a category button. Categories 0 to 2 build a throwaway card only to read its sprite
     * index into the danmaku sheet. Category 3 uses the items sheet shard tinted with the fire
     * element colour at 0.8 strength.
     */
    private Image getCategoryImage(int cateIndex) {
        Image image;
        switch (cateIndex) {
            case 0:
                image = new Image("fpd/png/basic_danmaku_projectiles.png");
                image.frame(DanmakuSpriteSheet.film.get(new StarSpellCard().image));
                break;
            case 1:
                image = new Image("fpd/png/basic_danmaku_projectiles.png");
                image.frame(DanmakuSpriteSheet.film.get(new TailHookCard().image));
                break;
            case 2:
                image = new Image("fpd/png/basic_danmaku_projectiles.png");
                image.frame(DanmakuSpriteSheet.film.get(new FanEffectorCard().image));
                break;
            case 3:
                image = new Image("sprites/items.png");
                image.frame(ItemSpriteSheet.film.get(ItemSpriteSheet.SHARD));
                image.tint(ElementalInfusionStone.ElementType.FIRE.color, 0.8f);
                break;
            default:
                image = new Image("fpd/png/basic_danmaku_projectiles.png");
                image.frame(DanmakuSpriteSheet.film.get(new StarSpellCard().image));
        }

        return image;
    }

    /**
     * Any category outside 0..3 falls back to a DanmakuContract, so callers never get null here.
     */
    private Item getItemInstance(int cateIndex, int itemIndex) {
        switch (cateIndex) {
            case 0:
                return idToDanmakuCard(itemIndex);
            case 1:
                return idToHookCard(itemIndex);
            case 2:
                return idToEffectorCard(itemIndex);
            case 3:
                return idToInfusionStone(itemIndex);
            default:
                return new DanmakuContract();
        }
    }
    
    /**
     * Index 0 is the contract, not a SpellCard, so rebuildItemGrid draws it from the items sheet.
     * Out-of-range indices fall to the star card via the shared default label.
     */
    private Item idToDanmakuCard(int index) {
        switch (index) {
            case 0: return new DanmakuContract();
            case 1: default: return new StarSpellCard();
            case 2: return new HeartSpellCard();
            case 3: return new BoomerangSpellCard();
            case 4: return new LineSpellCard();
            case 5: return new BladeSpellCard();
            case 6: return new FlowerSpellCard();
            case 7: return new SpearSpellCard();
        }
    }

    /**
     * Out-of-range indices share the default with case 1 and yield the fan effector.
     */
    private Item idToEffectorCard(int index) {
        switch (index) {
            case 0: return new ClockwiseRightAngleEffectorCard();
            case 1: default: return new FanEffectorCard();
            case 2: return new CCWRightAngleEffectorCard();
            case 3: return new UTurnEffectorCard();
            case 4: return new StarburstEffectorCard();
            case 5: return new SpecularRefractionEffectorCard();
            case 6: return new PhasingPassEffectorCard();
            case 7: return new JumpEffectorCard();
            case 8: return new ConditionEffectorCard();
            case 9: return new ContainerEffectorCard();
        }
    }

    /**
     * Out-of-range indices share the default with case 0 and yield the tail hook.
     */
    private Item idToHookCard(int index) {
        switch (index) {
            case 0: default: return new TailHookCard();
            case 1: return new HalfTrackHookCard();
            case 2: return new StartHookCard();
            case 3: return new BoundaryHookCard();
            case 4: return new OddStepHookCard();
            case 5: return new EvenStepHookCard();
            case 6: return new EchoBounceHookCard();
        }
    }

    private Item idToInfusionStone(int index) {
        ElementalInfusionStone item = new ElementalInfusionStone();
        // The index wraps modulo the element count, so any non-negative index maps to an element
        // in enum order.
        item.elementType = ElementalInfusionStone.ElementType.values()[index % ElementalInfusionStone.ElementType.values().length];
        return item;
    }

    /**
     * Built anew on each GIVE action. It reads and writes the outer generator's fields directly,
     * so choices persist after it closes.
     */
    @SuppressWarnings("All")
    public class SettingsWindow extends Window {

        /**
         * Layout width shared by every row. The grid's icons per row and all centring are derived
         * from it.
         */
        private final int winW = TestUi.subWidth();

        /**
         * Fixed pool of item buttons sized for the largest category. rebuildItemGrid hides and
         * deactivates the ones past the current category's count instead of recreating them.
         */
        private ArrayList<TestUi.SlotBtn> buttonList = new ArrayList<>();

        private RenderedTextBlock t_select;

        private TestUi.StepLevelBar qtyBar;
        private RedButton b_create;
        private RedButton b_hub;

        private ArrayList<TestUi.SlotBtn> cateButtonList = new ArrayList<>();

        private TestUi.ToggleBox c_multiply;

        public SettingsWindow() {

            createCategoryImage();

            // With the current maxIndex values this gives max(8, 7, 10, 8) = 10 buttons.
            int maxItemAmount = 0;
            for (int i = 0; i <= maxCategory(); i++)
                maxItemAmount = Math.max(maxItemAmount, maxIndex(i) + 1);

            for (int i = 0; i < maxItemAmount; i++) {
                int finalI = i;
                TestUi.SlotBtn button = new TestUi.SlotBtn() {
                    @Override
                    public void onClick() {
                        // Hidden buttons are inactive, but this keeps a stray click from selecting
                        // an index the current category cannot build.
                        if (finalI > maxIndex(cateSelected)) return;

                        selected = finalI;
                        refreshItemHighlight();
                        updateText();
                        // Re-lays out the window through updateText, since the selected name may
                        // change the text block's height.
                        super.onClick();
                    }
                };
                add(button);
                buttonList.add(button);
            }

            t_select = PixelScene.renderTextBlock("", 6);
            t_select.maxWidth(winW);
            t_select.hardlight(TITLE_COLOR);
            add(t_select);

            // Starts at the current item_quantity, is given bounds 1 and 10 and steps 1, 3, 5, 10,
            // and reports changes through setItemQuantity.
            qtyBar = new TestUi.StepLevelBar(
                    Messages.get(DanmakuTestTool.class, "qty_label"),
                    Messages.get(DanmakuTestTool.class, "qty_title"),
                    item_quantity, 1, 10,
                    new int[]{1, 3, 5, 10},
                    this::setItemQuantity
            );
            add(qtyBar);

            b_hub = TestUi.returnHubButton(this);
            add(b_hub);

            c_multiply = new TestUi.ToggleBox(Messages.get(this, "multiply"), 6) {
                @Override
                public void onClick() {
                    super.onClick();
                    multiply = checked();
                }
            };
            // Starts from the saved multiply flag so the checkbox matches the state createItem
            // will use.
            c_multiply.checked(multiply);
            add(c_multiply);

            b_create = new RedButton(Messages.get(this, "create_button"), 6) {
                @Override
                public void onClick() {
                    // updateText afterwards re-lays out the window.
                    createItem();
                    updateText();
                }
            };
            add(b_create);

            // Order matters: rebuildItemGrid clamps selected before updateText builds the item
            // whose name is shown, and updateText runs layout last.
            refreshCategoryHighlight();
            rebuildItemGrid();
            updateText();
        }

        private void createCategoryImage() {
            int categories = maxCategory() + 1;
            for (int i = 0; i < categories; i++) {
                int finalI = i;
                IconButton cate = new TestUi.SlotBtn() {
                    @Override
                    public void onClick() {
                        // Clicking the current category does nothing but the base click handling.
                        // A switch clamps selected to the new category's range, so moving from
                        // effector 9 to hooks selects hook 6.
                        int safe = Math.min(finalI, maxCategory());
                        if (cateSelected != safe) {
                            cateSelected = safe;
                            if (selected > maxIndex(cateSelected))
                                selected = maxIndex(cateSelected);

                            refreshCategoryHighlight();
                            rebuildItemGrid();
                            updateText();
                        }

                        super.onClick();
                    }
                };

                Image image = getCategoryImage(i);
                image.scale.set(1f);
                cate.icon(image);

                add(cate);
                ((ArrayList) cateButtonList).add(cate);
            }
        }

        private void setItemQuantity(int quantity) {
            item_quantity = quantity;
        }

        void applyValue(int quantity) {
            setItemQuantity(quantity);
        }

        /**
         * Buttons are 18 px with a 2 px gap, a 20 px pitch. With 4 categories the row is 4*18+3*2
         * = 78 px wide and centred in winW.
         */
        private void layout() {
            float cs = 18;
            int catCount = cateButtonList.size();
            float catW = catCount * cs + (catCount - 1) * 2;
            float cx0 = (winW - catW) / 2f;
            for (int i = 0; i < catCount; i++) {
                TestUi.SlotBtn btn = cateButtonList.get(i);
                btn.setRect(cx0 + i * 20, 2, cs, cs);
            }

            // 每行 max(4, winW/20) 个图标
            int activeCount = maxIndex(cateSelected) + 1;
            // Integer division: a 120 px window gives 6 icons per row, and narrower windows still
            // get at least 4.
            int iconsPerRow = Math.max(4, winW / 20);
            int rows = (activeCount + iconsPerRow - 1) / iconsPerRow;

            for (int i = 0; i < activeCount && i < buttonList.size(); i++) {
                TestUi.SlotBtn btn = buttonList.get(i);
                int row = i / iconsPerRow;
                int col = i % iconsPerRow;

                // Full rows hold iconsPerRow icons and the last row holds the remainder, each
                // centred separately. For 10 effectors at 6 per row, row 1 holds 4 icons, 78 px
                // wide.
                int unitsInRow = (row + 1 < rows)
                        ? iconsPerRow
                        : activeCount - row * iconsPerRow;
                float rowW = unitsInRow * cs + (unitsInRow - 1) * 2;
                float rowX = (winW - rowW) / 2f;
                btn.setRect(rowX + col * 20, 24 + row * 20, cs, cs);
            }

            // Height of the grid: 24 px top offset plus 18 px per row and 2 px between rows, e.g.
            // 2 rows end at 62.
            float gridBottom = 24 + rows * 18 + Math.max(0, rows - 1) * 2;
            float y = gridBottom + 2;
            t_select.setPos(0, y);

            y = t_select.bottom() + 2;
            qtyBar.setRect(0, y, winW, 14);

            y = qtyBar.bottom() + 2;
            // The bottom row is split into three equal columns with 2 px gaps. The create button
            // takes whatever width remains so rounding never leaves a gap at the right edge.
            float bw = (winW - 4) / 3f;
            y = y + 1;
            b_hub.setRect(0, y, bw, 16);
            c_multiply.setRect(bw + 2, y, bw, 16);
            b_create.setRect((bw + 2) * 2, y, winW - (bw + 2) * 2, 16);

            // The window height follows the content, so a category with more grid rows makes the
            // window taller.
            resize(winW, (int)(b_create.bottom() + 2));
        }

        //重建物品格子，根据当前分类显示对应物品
        private void rebuildItemGrid() {
            int maxIdx = maxIndex(cateSelected);
            int activeCount = maxIdx + 1;
            // Also guards values restored from the bundle, clamping selected into 0..maxIdx before
            // it is used as a highlight or factory index.
            selected = Math.max(0, Math.min(selected, maxIdx));

            for (int i = 0; i < buttonList.size(); i++) {
                TestUi.SlotBtn btn = buttonList.get(i);
                if (i < activeCount) {
                    btn.active = true;
                    btn.visible = true;
                    Image old = btn.icon();
                    // A new instance per slot is used only for its sprite. SpellCards use the
                    // danmaku sheet, anything else the items sheet, with stones tinted by their
                    // element colour.
                    Item item = getItemInstance(cateSelected, i);
                    Image img;
                    if (item instanceof SpellCard) {
                        img = new Image("fpd/png/basic_danmaku_projectiles.png");
                        img.frame(DanmakuSpriteSheet.film.get(item.image));
                    } else {
                        img = new Image("sprites/items.png");
                        img.frame(ItemSpriteSheet.film.get(item.image));
                        if (item instanceof ElementalInfusionStone) {
                            img.tint(((ElementalInfusionStone) item).elementType.color, .8f);
                        }
                    }
                    img.scale.set(1f);
                    btn.icon(img);
                    // The previous icon is destroyed only after the new one is installed, so icons
                    // do not pile up over repeated category switches.
                    if (old != null) old.destroy();
                    btn.setSelected(i == selected);
                } else {
                    btn.active = false;
                    btn.visible = false;
                }
            }
        }

        //刷新分类按钮高亮
        private void refreshCategoryHighlight() {
            for (int i = 0; i < cateButtonList.size(); i++) {
                cateButtonList.get(i).setSelected(i == cateSelected);
            }
        }

        //刷新物品按钮高亮
        private void refreshItemHighlight() {
            // Only visible buttons are touched; hidden ones keep whatever highlight they had until
            // the grid is rebuilt.
            int activeCount = maxIndex(cateSelected) + 1;
            for (int i = 0; i < activeCount && i < buttonList.size(); i++) {
                buttonList.get(i).setSelected(i == selected);
            }
        }

        private void updateText() {
            // Instantiates the selected item just to read its name, then re-runs layout so later
            // rows follow the text block's new height.
            Item item = getItemInstance(cateSelected, selected);
            t_select.text(Messages.get(DanmakuTestTool.class, "select", item.name()));
            layout();
        }
    }

    /**
     * Bundle keys for the four generator settings; storeInBundle and restoreFromBundle must use
     * the same keys.
     */
    private static final String CATE_SELECTED = "cateSelected";
    private static final String SELECTED = "selected";
    private static final String ITEM_QUANTITY = "item_quantity";
    private static final String MULTIPLY = "multiply";
    @SuppressWarnings("All")
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        item_quantity = bundle.getInt(ITEM_QUANTITY);
        selected = bundle.getInt(SELECTED);
        multiply = bundle.getBoolean(MULTIPLY);
        cateSelected = bundle.getInt(CATE_SELECTED);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(ITEM_QUANTITY, item_quantity);
        bundle.put(SELECTED, selected);
        bundle.put(MULTIPLY, multiply);
        bundle.put(CATE_SELECTED, cateSelected);
    }

}
