/*
 * Implements a test-mode item that, on its "GIVE" action, opens a window for picking a trinket
 * class, its level and its cursed flag, then creates that trinket and gives it to the hero. A
 * static class list is filled once and filtered by category into a per-item list that the window
 * shares by reference. The window's icon clicks, tab clicks, level bar and toggle only change the
 * item's fields. The create button reads those fields when it is clicked. The four settings are
 * saved to and restored from the item's bundle, and the filtered list is rebuilt each time a
 * window opens.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.HeavyTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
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
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUHSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUSSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * Settings live on the item rather than on the window, so a new window opens with the choices last
 * made on the same item.
 */
public class TestTrinket extends TestGenerator {
    /** 0=All, 1=Static, 2=Dynamic, 3=Heavy */
    private int currentCategory;
    // Current selection target in the grid
    private int trinket_id;
    /**
     * Set only through the level bar, whose range is 0 to 10.
     */
    private int levelToGen;
    private boolean cursed;

    /**
     * Static, so every TestTrinket instance shares one list; its order defines the grid order
     * under the "All" tab.
     */
    private static ArrayList<Class<?extends EquipTrinket>> trinketList = new ArrayList<>();
    /**
     * Index space for trinket_id: it holds the classes that pass the current category filter, not
     * the full list.
     */
    private ArrayList<Class<?extends EquipTrinket>> displayedTrinkets;

    {
        image = ItemSpriteSheet.TRINKET_HOLDER;

        currentCategory = 0;
        trinket_id = 0;
        levelToGen = 0;
        cursed = false;

        displayedTrinkets = new ArrayList<>();
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        return super.actions(hero);
    }

    /**
     * The isEmpty guard makes repeated calls (from execute and from the window constructor)
     * harmless, so no class is ever added twice.
     */
    private static void initTrinketList(){
        if (!trinketList.isEmpty()) return;
        /* Group according to the three category classes. */
        // statictype category
        trinketList.add(StarHairpins.class);
        trinketList.add(MagicEraser.class);
        trinketList.add(LuckyFourLeafClover.class);
        trinketList.add(ShortTelescope.class);
        trinketList.add(FeatherHat.class);
        trinketList.add(OrigamiBoat.class);
        trinketList.add(CrystalNecklace.class);
        trinketList.add(SimpleThermalImaging.class);
        trinketList.add(LeftMonocle.class);
        trinketList.add(RightMonocle.class);
        trinketList.add(SeedlingArrow.class);
        trinketList.add(RedLeafFlower.class);
        trinketList.add(DriedSnake.class);
        trinketList.add(PlushMouseHairpin.class);

        // dynamictype category
        trinketList.add(LiquidBag.class);
        trinketList.add(Compass.class);
        trinketList.add(EiffelTowerModel.class);
        trinketList.add(LongTelescope.class);
        trinketList.add(Camera.class);
        trinketList.add(WhiteLightMagnifier.class);
        trinketList.add(LittleFishDoll.class);
        trinketList.add(ElasticMushroom.class);

        // heavytype category
        trinketList.add(YaliX5Key.class);
    }

    /**
     * curUser is set before the window opens because createTrinket later drops the item for
     * curUser when collect() fails.
     */
    @Override
    public void execute(Hero hero, String action) {
        super.execute(hero, action);
        curUser = hero;
        curItem = this;

        if (action.equals("GIVE")){
            initTrinketList();

            GameScene.show(new SettingsWindow());
        }
    }

    /**
     * Falls back to the class name when the message lookup returns null or a string starting with
     * "Ms:". Spaces are inserted only between a lowercase letter and the uppercase letter after
     * it, so "LuckyFourLeafClover" becomes "Lucky Four Leaf Clover".
     */
    private static String cleanName(EquipTrinket t) {
        if (t == null) return "";
        String msg = Messages.get(t, "name");
        if (msg == null || msg.startsWith("Ms:")) {
            String simple = t.getClass().getSimpleName();
            return simple.replaceAll("(?<=[a-z])(?=[A-Z])", " ");
        }
        return msg;
    }

    // Create the selected trinket from displayedTrinkets + trinket_id
    private void createTrinket() {
        // Both guards keep an empty filter or a stale index from reading past the list; in either
        // case nothing is created.
        if (displayedTrinkets.isEmpty()) return;
        if (trinket_id < 0 || trinket_id >= displayedTrinkets.size()) return;
        Class<?extends EquipTrinket> cls = displayedTrinkets.get(trinket_id);
        EquipTrinket trinket = Reflection.newInstance(cls);
        if (trinket == null) return;

        trinket.level(levelToGen);
        trinket.cursed = cursed;
        trinket.identify();

        // If collect() returns false, the trinket is dropped through doDrop for the hero instead
        // of being lost.
        if (trinket.collect()){
            GLog.i(Messages.get(TestTrinket.class, "gained", cleanName(trinket)));
        } else {
            trinket.doDrop(curUser);
        }
    }

    public class SettingsWindow extends Window {
        /**
         * Every horizontal position in layout() is derived from this width.
         */
        private final int winW = TestUi.subWidth();


        /* ===== icons area ===== */
        private static final int ICON = 18;      // Icon button size
        private static final int ICON_GAP = 2;
        private ArrayList<TestUi.SlotBtn> iconButtons = new ArrayList<>();
        private RenderedTextBlock t_selectedTrinket;
        private TestUi.StepLevelBar levelBar;

        private TestUi.ToggleBox c_curse;
        private RedButton b_create;
        private TestUi.PillBtn b_tabAll, b_tabStatic, b_tabDynamic, b_tabHeavy;
        private RedButton b_hub;

        /**
         * Building order matters: all widgets must exist before updateSelectedTrinketText runs,
         * because it calls layout(), which positions each of them.
         */
        public SettingsWindow() {
            // Prepare all trinkets
            initTrinketList();

            createTabButtons();

            // Create icon slots based on potential maximum (actual display controlled by filter/actual count)
            int maxPossible = TestTrinket.getTrinketList().size();
            // One slot is made per class in the full list, so any category filter fits. Slots past
            // the filtered count are hidden in filterAndRebuildTrinketGrid.
            for (int i = 0; i < maxPossible; i++) {
                final int slot = i;
                TestUi.SlotBtn b = new TestUi.SlotBtn() {
                    @Override
                    protected void onClick() {
                        // Ignore click if out of range
                        if (slot >= TestTrinket.this.getDisplayedTrinkets().size()) return;
                        // The slot index is used directly as trinket_id, because slot i always
                        // shows displayedTrinkets entry i.
                        setTrinketId(slot);
                        refreshIconHighlight();
                        updateSelectedTrinketText();
                        super.onClick();
                    }
                };
                add(b);
                iconButtons.add(b);
            }

            t_selectedTrinket = PixelScene.renderTextBlock("", 6);
            // Wrap within control area, avoid expanding too wide
            t_selectedTrinket.maxWidth(winW);
            t_selectedTrinket.hardlight(Window.TITLE_COLOR);
            add(t_selectedTrinket);

            // Level step bar (shared component)
            levelBar = new TestUi.StepLevelBar(getLevelToGen(),0,10, new int[]{0, 3, 6, 10}, new WindowSettingsConsumer(this, 6));
            // The bar starts at the stored level, spans 0 to 10 with stops at 0, 3, 6 and 10, and
            // reports through WindowSettingsConsumer selector 6, whose default branch calls
            // applyLevel.
            add(levelBar);
            b_hub = TestUi.returnHubButton(SettingsWindow.this);
            add(b_hub);

            // Cursed toggle
            c_curse = new TestUi.ToggleBox(Messages.get(TestTrinket.class, "cursed"), 6) {
                @Override
                public void onClick() {
                    super.onClick();
                    // super.onClick() toggles the box first, so checked() already gives the new
                    // state.
                    setCursed(checked());
                }
            };
            // Shows the state stored on the item, which may have been restored from a bundle.
            c_curse.checked(isCursed());
            add(c_curse);

            // Generate button
            b_create = new RedButton(Messages.get(TestTrinket.class, "create"), 6) {
                @Override
                protected void onClick() {
                    // Reads the item's fields at click time, so the latest tab, slot, level and
                    // curse settings apply.
                    createTrinket();
                }
            };
            add(b_create);

            // Initial state
            updateTabStyles();
            // Rebuilding the grid clamps trinket_id before the label reads it, and the label
            // update then runs the first layout.
            filterAndRebuildTrinketGrid();
            updateSelectedTrinketText();
        }

        /**
         * Each tab passes its own category number: 0 All, 1 Static, 2 Dynamic, 3 Heavy, the same
         * numbers filterAndRebuildTrinketGrid and updateTabStyles test.
         */
        private void createTabButtons() {
            b_tabAll = new TestUi.PillBtn(Messages.get(TestTrinket.class, "tab_all"), 6) {
                @Override
                protected void onClick() {
                    setCategory(0);
                }
            };
            add(b_tabAll);
            b_tabStatic = new TestUi.PillBtn(Messages.get(TestTrinket.class, "tab_static"), 6) {
                @Override
                protected void onClick() {
                    setCategory(1);
                }
            };
            add(b_tabStatic);
            b_tabDynamic = new TestUi.PillBtn(Messages.get(TestTrinket.class, "tab_dynamic"), 6) {
                @Override
                protected void onClick() {
                    setCategory(2);
                }
            };
            add(b_tabDynamic);
            b_tabHeavy = new TestUi.PillBtn(Messages.get(TestTrinket.class, "tab_heavy"), 6) {
                @Override
                protected void onClick() {
                    setCategory(3);
                }
            };
            add(b_tabHeavy);
        }

        // Filter and rebuild grid
        private ArrayList<Class<?extends EquipTrinket>> displayedTrinkets = TestTrinket.this.getDisplayedTrinkets();
        /**
         * The displayedTrinkets field above is the item's own list object, not a copy, so clearing
         * and filling it here changes what createTrinket and the slot clicks read.
         */
        private void filterAndRebuildTrinketGrid(){
            displayedTrinkets.clear();
            for (Class<?extends EquipTrinket> clazz : TestTrinket.getTrinketList()) {
                // A throwaway instance is built per class only to test its type with instanceof;
                // category 0 accepts every class without checking.
                EquipTrinket probe = Reflection.newInstance(clazz);

                if (getCurrentCategory() == 0) {
                    displayedTrinkets.add(clazz);
                } else if (getCurrentCategory() == 1 && probe instanceof StaticTrinket) {
                    displayedTrinkets.add(clazz);
                } else if (getCurrentCategory() == 2 && probe instanceof DynamicTrinket) {
                    displayedTrinkets.add(clazz);
                } else if (getCurrentCategory() == 3 && probe instanceof HeavyTrinket) {
                    displayedTrinkets.add(clazz);
                }
            }

            // Ensure current selection index is valid
            int n = displayedTrinkets.size();
            if (n > 0) {
                // Clamps the index into range, e.g. index 20 with the Heavy tab (one class) gives
                // min(20, 0) = 0; with no classes it is set to 0, and createTrinket then does
                // nothing.
                setTrinketId(Math.max(0, Math.min(getTrinketId(), n - 1)));
            } else {
                setTrinketId(0);
            }

            // Assign icons only to actually visible buttons
            for (int i = 0; i < iconButtons.size(); i++) {
                TestUi.SlotBtn b = iconButtons.get(i);
                if (i < n) {
                    b.active = b.visible = true;
                    Image old = b.icon();

                    // The sprite sheet is chosen by trinket subtype and the frame by the sample's
                    // image index. Anything else uses the item sheet, with index 0 when the
                    // instance is null.
                    Item sample = Reflection.newInstance(displayedTrinkets.get(i));
                    Image img;
                    if (sample instanceof StaticTrinket) {
                        img = new Image("fpd/png/trinket_u_s.png");
                        TextureFilm film = TrinketUSSpriteSheet.film;
                        img.frame(film.get(sample.image));
                    } else if (sample instanceof DynamicTrinket) {
                        img = new Image("fpd/png/trinket_u_d.png");
                        TextureFilm film = TrinketUDSpriteSheet.film;
                        img.frame(film.get(sample.image));
                    } else if (sample instanceof HeavyTrinket) {
                        img = new Image("fpd/png/trinket_u_h.png");
                        TextureFilm film = TrinketUHSpriteSheet.film;
                        img.frame(film.get(sample.image));
                    } else {
                        img = new Image("sprites/items.png");
                        TextureFilm film = ItemSpriteSheet.film;
                        int id = sample != null ? sample.image : 0;
                        img.frame(film.get(id));
                    }
                    img.scale.set(1f);
                    b.icon(img);
                    // The old icon is destroyed only after the new one is set, so the button never
                    // holds a destroyed image.
                    if (old != null) old.destroy();

                    b.setSelected(i == getTrinketId());
                } else {
                    // Hidden and inactive slots cannot be clicked; the onClick range check also
                    // covers clicks on them.
                    b.active = b.visible = false;
                }
            }
        }

        // StepLevelBar Callback
        void applyLevel(int v) {
            // Called by the level bar through WindowSettingsConsumer; it only stores the value,
            // and the trinket is built later by the create button.
            setLevelToGen(v);
        }

        /**
         * Stacks the rows from top to bottom, moving yCursor past each one, then sizes the window
         * to fit the content.
         */
        private void layout() {
            float yCursor = 2f;

            // 1) Top tab buttons (4 equal divisions)
            float tabGap = 2f, tabH = 13f;
            // Three 2-pixel gaps leave four equal tabs, e.g. winW 120 gives tabW = (120 - 6) / 4 =
            // 28.5.
            float tabW = (winW - tabGap * 3) / 4f;
            b_tabAll.setRect(0, yCursor, tabW, tabH);
            b_tabStatic.setRect(tabW + tabGap, yCursor, tabW, tabH);
            b_tabDynamic.setRect(2 * (tabW + tabGap), yCursor, tabW, tabH);
            // The last tab takes the remaining width, so fractional widths never leave a gap at
            // the right edge.
            b_tabHeavy.setRect(3 * (tabW + tabGap), yCursor, winW - 3 * (tabW + tabGap), tabH);
            yCursor = b_tabAll.bottom() + 2f;

            // 2) Icon list (centered with wrapping)
            int totalSlots = TestTrinket.this.getDisplayedTrinkets().size(); // Displayed buttons are those visible
            // Integer division with a minimum of 4, e.g. winW 120 gives 6 per row, so 23 classes
            // need (22 / 6) + 1 = 4 rows.
            int iconsPerRow = Math.max(4, winW / 20);
            int rows = (totalSlots > 0) ? ((totalSlots - 1) / iconsPerRow + 1) : 0;

            for (int i = 0; i < totalSlots && i < iconButtons.size(); i++) {
                int r = i / iconsPerRow, c = i % iconsPerRow;
                // Only the last row can be short: with 23 classes and 6 per row it holds 23 - 3 *
                // 6 = 5, so it is 5 * 18 + 4 * 2 = 98 wide and starts at (120 - 98) / 2 = 11.
                int inRow = (r + 1 < rows) ? iconsPerRow : (totalSlots - (rows - 1) * iconsPerRow);
                float width = inRow * ICON + (inRow - 1) * ICON_GAP;
                float startX = (winW - width) / 2f;   // Center
                float x = startX + c * (ICON + ICON_GAP);
                float y = yCursor + r * (ICON + ICON_GAP);
                TestUi.SlotBtn b = iconButtons.get(i);
                b.setRect(x, y, ICON, ICON);
            }
            // Adds the grid height with gaps only between rows, e.g. 4 rows give 4 * 18 + 3 * 2 +
            // 2 = 80; an empty grid adds just 2.
            yCursor += rows * ICON + Math.max(0, rows - 1) * ICON_GAP + 2;

            // 3) Currently selected
            t_selectedTrinket.setPos(0, yCursor);
            yCursor = t_selectedTrinket.bottom() + 2;

            // 4) Level bar
            levelBar.setRect(0, yCursor, winW, 14f);
            yCursor = levelBar.bottom() + 2;

            // 5) Control row (3 equal divisions)
            yCursor += 1;
            float ctlGap = 2f;
            // Same split as the tabs, with two gaps and three columns; the create button takes the
            // remaining width.
            float ctlW = (winW - ctlGap * 2) / 3f;
            float ctlH = 16f;
            b_hub.setRect(0,                      yCursor, ctlW, ctlH);
            c_curse.setRect(   (ctlW + ctlGap),   yCursor, ctlW, ctlH);
            b_create.setRect(  (ctlW * 2 + ctlGap * 2), yCursor, winW - (2 * (ctlW + ctlGap)), ctlH);

            // The window height follows the content, so switching tabs can grow or shrink the
            // window.
            int H = (int)(b_create.bottom() + 2f);
            resize(winW, H);
        }

        private void refreshIconHighlight() {
            // Only visible slots are touched; hidden ones keep whatever selection state they had
            // until a rebuild shows them again.
            for (int i = 0; i < TestTrinket.this.getDisplayedTrinkets().size() && i < iconButtons.size(); i++) {
                iconButtons.get(i).setSelected(i == getTrinketId());
            }
        }

        private void setCategory(int cat) {
            // Clicking the tab that is already active keeps the current selection and skips the
            // rebuild.
            if (getCurrentCategory() == cat) return;
            setCurrentCategory(cat);
            // Reset before filtering so a new category always opens with its first class selected.
            setTrinketId(0);           // After switching categories, default select the first one
            updateTabStyles();
            filterAndRebuildTrinketGrid();
            updateSelectedTrinketText();
        }

        private void updateSelectedTrinketText() {
            if (t_selectedTrinket == null) return;
            // With nothing to select, the label is blanked but layout still runs, so the window
            // shrinks to the empty grid.
            if (TestTrinket.this.getDisplayedTrinkets().isEmpty() || getTrinketId() < 0 || getTrinketId() >= TestTrinket.this.getDisplayedTrinkets().size()) {
                t_selectedTrinket.text("");   // Nothing selected
                // 布局
                layout();
                return;
            }
            Class<?extends EquipTrinket> cls = TestTrinket.this.getDisplayedTrinkets().get(getTrinketId());
            EquipTrinket instance = Reflection.newInstance(cls);
            String name = cleanName(instance);
            // A fresh instance is built just to resolve its display name.
            t_selectedTrinket.text(Messages.get(TestTrinket.class, "selected_fmt", name));
            // Update layout
            layout();
        }

        private void updateTabStyles() {
            // Exactly one tab is highlighted for any category from 0 to 3.
            b_tabAll.setSelected(getCurrentCategory() == 0);
            b_tabStatic.setSelected(getCurrentCategory() == 1);
            b_tabDynamic.setSelected(getCurrentCategory() == 2);
            b_tabHeavy.setSelected(getCurrentCategory() == 3);
        }
    }

    //region Getter / Setter
    private void setCursed(boolean cursed){
        this.cursed = cursed;
    }
    private boolean isCursed(){
        return this.cursed;
    }

    private void setCurrentCategory(int currentCategory){
        this.currentCategory = currentCategory;
    }
    private int getCurrentCategory(){
        return this.currentCategory;
    }

    private void setTrinketId(int trinket_id){
        this.trinket_id = trinket_id;
    }
    private int getTrinketId(){
        return this.trinket_id;
    }

    private void setLevelToGen(int levelToGen){
        this.levelToGen = levelToGen;
    }
    private int getLevelToGen(){
        return this.levelToGen;
    }

    /**
     * Returns the shared static list itself, so a change made through it affects every instance.
     */
    private static ArrayList<Class<?extends EquipTrinket>> getTrinketList(){
        return trinketList;
    }
    /**
     * Returns the live list that SettingsWindow aliases and refills.
     */
    private ArrayList<Class<?extends EquipTrinket>> getDisplayedTrinkets(){
        return this.displayedTrinkets;
    }
    //endregion

    @Override
    public void restoreFromBundle(Bundle bundle) {
        // The filtered list is not stored; a new window rebuilds it from the restored category and
        // clamps the restored trinket_id.
        super.restoreFromBundle(bundle);
        cursed = bundle.getBoolean("is_cursed");
        levelToGen = bundle.getInt("level_to_gen");
        trinket_id = bundle.getInt("trinket_id");
        currentCategory = bundle.getInt("current_category");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        // Uses the same four keys that restoreFromBundle reads.
        super.storeInBundle(bundle);
        bundle.put("is_cursed", cursed);
        bundle.put("level_to_gen", levelToGen);
        bundle.put("trinket_id", trinket_id);
        bundle.put("current_category", currentCategory);
    }
}
