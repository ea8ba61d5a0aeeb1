/*
 * Gives a test-mode item that plants multi-cell trees, removes them, and paints a sized orchard
 * room on the current level. The item's actions open a cell selector or one of two windows:
 * WndTreeSelect picks the tree type, fruit state and placement mode, and WndOrchardConfig picks
 * the room size. The three CellSelector listeners then apply the choice to Dungeon.level. All of
 * them read the item's selectedIndex, withFruit, continuousPlacement and room-size fields, which
 * the windows change directly. Those fields are saved to and restored from the bundle, so the
 * choices survive a save.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeFeature;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeType;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.OrchardRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.FoodSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.ui.CheckBox;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

import Easing2.Interpolation;

public class VegetationPlacer extends TestItem {

    /**
     * Sets the item's defaults: the third tree type, fruited trees, continuous mode and a 10×6
     * room. restoreFromBundle replaces them only with values the bundle holds.
     */
    public VegetationPlacer() {
        super();
        this.image = ItemSpriteSheet.SEED_SUNGRASS;
        this.defaultAction = AC_PLACE;
        this.selectedIndex = 2;
        this.withFruit = true;
        this.continuousPlacement = true;
        this.customRoomW = 10;
        this.customRoomH = 6;
    }

    private static final String AC_PLACE = "place";
    private static final String AC_SELECT = "select";
    private static final String AC_REMOVE = "remove";
    private static final String AC_ORCHARD = "orchard";

    /**
     * Index into TreeType.values(). Every reader takes it modulo the number of types, so an index
     * larger than the list still picks a type: with five types, 7 selects index 2.
     */
    private int selectedIndex;
    /**
     * Chooses between the fruited and harvested frame in the preview, and the hasFruit flag of
     * each newly placed tree.
     */
    private boolean withFruit;
    /**
     * Shared by both the place and remove selectors. When set, each one re-opens itself after a
     * pick instead of ending the hero's turn.
     */
    private boolean continuousPlacement;

    /**
     * Orchard room size in cells. The config window's minus and plus buttons keep the width within
     * 5 to 20 and the height within 5 to 16.
     */
    private int customRoomW = 10;
    private int customRoomH = 6;

    /**
     * Window width: in landscape it is at most 236 and leaves 16 pixels of the UI camera free, so
     * a 200-wide camera gives 184. In portrait it is at most 136 with a 10-pixel margin.
     */
    private static int getWinW() {
        return PixelScene.landscape() ? Math.min(236, PixelScene.uiCamera.width - 16) : Math.min(136,
                PixelScene.uiCamera.width - 10);
    }

    /**
     * Window height: at most 156 in landscape or 210 in portrait, always leaving 14 pixels of the
     * camera height free.
     */
    private static int getWinH() {
        return PixelScene.landscape() ? Math.min(156, PixelScene.uiCamera.height - 14) : Math.min(210,
                PixelScene.uiCamera.height - 14);
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        // Keeps the parent's actions and appends the four tool actions in a fixed menu order.
        ArrayList<String> actions = super.actions(hero);
        actions.add(AC_PLACE);
        actions.add(AC_SELECT);
        actions.add(AC_ORCHARD);
        actions.add(AC_REMOVE);
        return actions;
    }

    @Override
    public void execute(Hero hero, String action) {
        // The parent runs first for every action. The branches below only start the matching
        // selector or window. The selectors' callbacks then do the actual work.
        super.execute(hero, action);

        if (action.equals(AC_PLACE)) {
            GameScene.selectCell(placer);
        } else if (action.equals(AC_SELECT)) {
            GameScene.show(new WndTreeSelect());
        } else if (action.equals(AC_ORCHARD)) {
            GameScene.show(new WndOrchardConfig());
        } else if (action.equals(AC_REMOVE)) {
            GameScene.selectCell(remover);
        }
    }

    @Override
    public String name() {
        // Modulo keeps the lookup in range, so the title matches the type that placeTree would
        // use.
        TreeType[] treeTypes = TreeType.values();
        TreeType selectedTree = treeTypes[selectedIndex % treeTypes.length];
        return Messages.get(this, "name", selectedTree.title());
    }

    @Override
    public String desc() {
        TreeType[] treeTypes = TreeType.values();
        TreeType tree = treeTypes[selectedIndex % treeTypes.length];

        // Fills the description with the type's title and footprint plus localized words for the
        // current fruit state and placement mode.
        return Messages.get(this, "desc",
                tree.title(),
                tree.width,
                tree.height,
                Messages.get(this, withFruit ? "state_fruited" : "state_harvested"),
                Messages.get(this, continuousPlacement ? "mode_cont" : "mode_single"));
    }

    @Override
    public String actionName(String action, Hero hero) {
        if (action.equals(AC_PLACE)) {
            return Messages.get(this, "ac_place");
        }
        if (action.equals(AC_SELECT)) {
            return Messages.get(this, "ac_select");
        }
        if (action.equals(AC_ORCHARD)) {
            return Messages.get(this, "ac_orchard");
        }
        if (action.equals(AC_REMOVE)) {
            return Messages.get(this, "ac_remove");
        }
        return super.actionName(action, hero);
    }

    /**
     * List entry for one tree type. It shows the type's title, its footprint and its fruit icon,
     * and it reports its list index back to the owning window when clicked.
     */
    public static class ScrollTreeButton extends RedButton {

        private final int index;
        private final WndTreeSelect window;

        public ScrollTreeButton(TreeType type, int index, WndTreeSelect window, int fontSize) {
            super(type.title() + " (" + type.width + "×" + type.height + ")", fontSize);
            this.index = index;
            this.window = window;
            Image icon = new Image("fpd/png/food_items.png");
            icon.frame(FoodSpriteSheet.film.get(type.fruitSprite()));
            this.icon(icon);
            this.leftJustify = true;
        }

        /**
         * Hit test against the button's own bounds, which are set in the scroll content's
         * coordinates. A click counts only if the pane reports positions in that same space. The
         * button plays the click sound itself because it gets no pointer events of its own.
         */
        public boolean click(float x, float y) {
            if (active && x >= left() && x <= right() && y >= top() && y <= bottom()) {
                Sample.INSTANCE.play("sounds/click.mp3");
                this.onClick();
                return true;
            }
            return false;
        }

        @Override
        public void layout() {
            super.layout();
            // With a zero-size hot area the button takes no pointer input itself. Its only route
            // to onClick is click() called from the scroll pane's handler.
            if (hotArea != null) {
                hotArea.width = 0;
                hotArea.height = 0;
            }
        }

        @Override
        public void onClick() {
            super.onClick();
            window.selectTree(index);
        }
    }

    /**
     * Tree picker window. It has a preview pane, two option checkboxes, mode buttons and a
     * scrollable list of every TreeType. Selecting an entry writes selectedIndex on the enclosing
     * item and refreshes the highlight and the preview.
     */
    public class WndTreeSelect extends Window {

        private Image treePreview;
        private TextureFilm treeFilm;
        private RenderedTextBlock txtTitle;
        private RenderedTextBlock txtSpecs;
        private RenderedTextBlock txtDesc;
        private ScrollPane sp;
        private ArrayList<ScrollTreeButton> treeButtons = new ArrayList<>();

        public WndTreeSelect() {
            super(getWinW(), getWinH());

            boolean landscape = PixelScene.landscape();
            int winW = this.width;
            int winH = this.height;

            // Frames are cut from the same sheet the preview image shows, in 32×32 cells.
            // updatePreview picks one of them by index.
            treeFilm = new TextureFilm("fpd/png/large_trees.png", 32, 32);
            treePreview = new Image("fpd/png/large_trees.png");
            add(treePreview);

            txtTitle = PixelScene.renderTextBlock(8);
            txtTitle.hardlight(Window.TITLE_COLOR);
            add(txtTitle);
            txtSpecs = PixelScene.renderTextBlock(6);
            add(txtSpecs);
            txtDesc = PixelScene.renderTextBlock(6);
            txtDesc.hardlight(0x88FF88);
            add(txtDesc);

            RenderedTextBlock title = PixelScene.renderTextBlock(Messages.get(VegetationPlacer.class, "wnd_title"),
                    9);
            title.hardlight(Window.TITLE_COLOR);
            title.setPos(2, 2);
            add(title);

            CheckBox cbFruit = new CheckBox(Messages.get(VegetationPlacer.class, "state_fruited")) {
                @Override
                public void onClick() {
                    super.onClick();
                    // Writes straight into the item, so the next placement and the item
                    // description use the new fruit state. Only the preview needs refreshing here.
                    VegetationPlacer.this.withFruit = checked();
                    updatePreview();
                }
            };
            cbFruit.checked(VegetationPlacer.this.withFruit);
            add(cbFruit);

            CheckBox cbCont = new CheckBox(Messages.get(VegetationPlacer.class, "mode_cont")) {
                @Override
                public void onClick() {
                    super.onClick();
                    VegetationPlacer.this.continuousPlacement = checked();
                }
            };
            cbCont.checked(VegetationPlacer.this.continuousPlacement);
            add(cbCont);

            RedButton btnPlace = new RedButton(Messages.get(VegetationPlacer.class, "btn_start_place")) {
                @Override
                public void onClick() {
                    // The window closes before the selector opens, so the map is free for the cell
                    // pick.
                    hide();
                    GameScene.selectCell(placer);
                }
            };
            add(btnPlace);

            RedButton btnRemove = new RedButton(Messages.get(VegetationPlacer.class, "btn_remove_mode")) {
                @Override
                public void onClick() {
                    hide();
                    GameScene.selectCell(remover);
                }
            };
            add(btnRemove);

            RedButton btnClose = new RedButton(Messages.get(VegetationPlacer.class, "btn_close")) {
                @Override
                public void onClick() {
                    hide();
                }
            };
            add(btnClose);

            // The pane's content starts empty and is filled with list buttons below. Its click
            // handler hands the position to each button in order and stops at the first one that
            // accepts it.
            sp = new ScrollPane(new Component()) {
                @Override
                public void onClick(float x, float y) {
                    super.onClick(x, y);
                    for (ScrollTreeButton btn : treeButtons) {
                        if (btn.click(x, y)) {
                            return;
                        }
                    }
                }
            };
            add(sp);

            TreeType[] types = TreeType.values();

            // Landscape places the controls in a 100-pixel left column and the list to its right
            // from x=104. With a 236-wide window the list is 130 wide and the buttons 126.
            if (landscape) {
                treePreview.x = 2;
                treePreview.y = 15;
                txtTitle.setPos(36, 15);
                txtSpecs.setPos(36, 26);
                txtDesc.setPos(36, 36);

                cbFruit.setRect(2, 50, 100, 14);
                cbCont.setRect(2, 66, 100, 14);
                btnPlace.setRect(2, 84, 100, 17);
                btnRemove.setRect(2, 103, 100, 17);
                btnClose.setRect(2, 122, 100, 15);

                float scrollX = 104;
                float scrollW = winW - scrollX - 2;
                RenderedTextBlock listTitle = PixelScene
                        .renderTextBlock(Messages.get(VegetationPlacer.class, "list_title"), 7);
                listTitle.hardlight(0xCCCCCC);
                listTitle.setPos(scrollX, 2);
                add(listTitle);

                sp.setRect(scrollX, 13, scrollW, winH - 13 - 4);
                // Rows are 19 pixels apart for 17-pixel buttons, which leaves a 2-pixel gap. The
                // content height is the number of types times 19, so the pane can scroll to the
                // last row.
                float itemH = 19;
                float btnW = scrollW - 4;
                for (int i = 0; i < types.length; i++) {
                    ScrollTreeButton btn = new ScrollTreeButton(types[i], i, this, 8);
                    btn.setRect(0, i * itemH, btnW, 17);
                    sp.content().add(btn);
                    treeButtons.add(btn);
                }
                sp.content().setSize(btnW, types.length * itemH);
                sp.scrollTo(0, 0);
            } else {
                treePreview.x = 2;
                treePreview.y = 14;
                txtTitle.setPos(38, 14);
                txtSpecs.setPos(38, 25);
                txtDesc.setPos(38, 35);

                // Portrait uses two equal columns with 2-pixel margins: a 136-wide window gives
                // halfW 65, and 2+65+2+65+2 fills it exactly.
                float halfW = (winW - 6) / 2f;
                cbFruit.setRect(2, 49, halfW, 14);
                cbCont.setRect(2 + halfW + 2, 49, halfW, 14);
                btnPlace.setRect(2, winH - 16 - 18, halfW, 16);
                btnRemove.setRect(2 + halfW + 2, winH - 16 - 18, halfW, 16);
                btnClose.setRect(2, winH - 16, winW - 4, 14);

                float listY = 65;
                // The list fills the space between y=65 and the two bottom rows of buttons. A
                // 210-tall window gives a list 109 pixels high.
                float listH = winH - listY - 18 - 16 - 2;
                sp.setRect(2, listY, winW - 4, listH);

                float itemH = 19;
                float btnW = winW - 8;
                for (int i = 0; i < types.length; i++) {
                    ScrollTreeButton btn = new ScrollTreeButton(types[i], i, this, 8);
                    btn.setRect(0, i * itemH, btnW, 17);
                    sp.content().add(btn);
                    treeButtons.add(btn);
                }
                sp.content().setSize(btnW, types.length * itemH);
                sp.scrollTo(0, 0);
            }
            // Runs after the buttons exist, so the current selection is highlighted and previewed
            // as soon as the window opens.
            updateSelection();
        }

        private void updatePreview() {
            TreeType[] types = TreeType.values();
            TreeType selected = types[selectedIndex % types.length];

            // The frame depends on both the chosen type and the fruit checkbox. Toggling the
            // checkbox re-runs this method to swap the image and the fruit tag.
            int sheetIndex = withFruit ? selected.fruitedFrame() : selected.harvestedFrame();
            Interpolation.setFrame(sheetIndex, treeFilm, treePreview);

            txtTitle.text(selected.title() + " (" + selected.width + "×" + selected.height + ")");
            txtSpecs.text(Messages.get(VegetationPlacer.class, "specs_fmt", selected.width, selected.height,
                    selected.maxHp));

            Item fruit = selected.createFruit();
            // If the type creates no fruit item, a localized fallback name is used so the
            // description never formats a null name.
            String fruitName = fruit != null ? fruit.name() : Messages.get(VegetationPlacer.class, "fallback_fruit");
            txtDesc.text(Messages.get(VegetationPlacer.class, "fruit_desc_fmt",
                    fruitName,
                    selected.fruitCount,
                    Messages.get(VegetationPlacer.class, withFruit ? "tag_fruited" : "tag_harvested")));
        }

        /**
         * Highlights only the button whose index equals the wrapped selectedIndex and resets all
         * others to white. The preview is then refreshed to match.
         */
        private void updateSelection() {
            TreeType[] types = TreeType.values();
            for (int i = 0; i < treeButtons.size(); i++) {
                if (i == selectedIndex % types.length) {
                    treeButtons.get(i).textColor(0xFFFF44);
                } else {
                    treeButtons.get(i).textColor(0xFFFFFF);
                }
            }
            updatePreview();
        }

        @Override
        public void offset(int xOffset, int yOffset) {
            super.offset(xOffset, yOffset);
            // Setting the pane to its current position makes it lay out again, so its content
            // follows the window's new placement. The null check covers calls made before the pane
            // is created in the constructor.
            if (sp != null)
                sp.setPos(sp.left(), sp.top());
        }

        @Override
        public void resize(int w, int h) {
            super.resize(w, h);
            if (sp != null)
                sp.setPos(sp.left(), sp.top());
        }

        public void selectTree(int index) {
            selectedIndex = index;
            updateSelection();
        }
    }

    /**
     * Handles picks in place mode. A null cell, or no level, means the pick was cancelled and the
     * hero's turn ends. Otherwise a tree is attempted at the cell, and the selector re-opens in
     * continuous mode whether or not placement succeeded.
     */
    private final CellSelector.Listener placer = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer cell) {
            if (cell != null && Dungeon.level != null) {
                placeTree(cell);
                if (continuousPlacement) {
                    GameScene.selectCell(placer);
                } else if (curUser != null) {
                    curUser.next();
                }
            } else {
                if (curUser != null)
                    curUser.next();
            }
        }

        @Override
        public String prompt() {
            TreeType[] types = TreeType.values();
            TreeType selected = types[selectedIndex % types.length];
            String cont = continuousPlacement ? Messages.get(VegetationPlacer.class, "cont_suffix") : "";
            return Messages.get(VegetationPlacer.class, "prompt_place",
                    selected.title(), selected.width, selected.height, cont);
        }
    };

    /**
     * Handles picks in remove mode. A whole tree found at the cell is removed. If no tree object
     * is found, a bare occupied tile is still reset to terrain 1. Otherwise a warning is shown.
     * Continuous mode keeps the selector open, as in placement.
     */
    private final CellSelector.Listener remover = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer cell) {
            if (cell != null && Dungeon.level != null) {
                TreeFeature tree = findTreeAt(cell);
                if (tree != null) {
                    String name = tree.treeType != null ? tree.treeType.title()
                            : Messages.get(VegetationPlacer.class, "fallback_tree");
                    tree.remove();
                    GLog.i(Messages.get(VegetationPlacer.class, "msg_removed", name));
                } else {
                    // 101 is the terrain used for cells occupied by a placed tree
                    if (Dungeon.level.map[cell] == 101) {
                        Level.set(cell, 1, Dungeon.level);
                        GLog.i(Messages.get(VegetationPlacer.class, "msg_removed_tile"));
                    } else {
                        GLog.w(Messages.get(VegetationPlacer.class, "err_no_tree"));
                    }
                }
                if (continuousPlacement) {
                    GameScene.selectCell(remover);
                } else if (curUser != null) {
                    curUser.next();
                }
            } else {
                if (curUser != null)
                    curUser.next();
            }
        }

        @Override
        public String prompt() {
            String cont = continuousPlacement ? Messages.get(VegetationPlacer.class, "cont_suffix") : "";
            return Messages.get(VegetationPlacer.class, "prompt_remove", cont);
        }
    };

    /**
     * Returns the first TreeFeature whose occupied cells contain the cell. It searches customWalls
     * before customTiles and returns null when there is no level or no match.
     */
    public static TreeFeature findTreeAt(int cell) {
        if (Dungeon.level == null)
            return null;
        if (Dungeon.level.customWalls != null) {
            for (CustomTilemap tm : Dungeon.level.customWalls) {
                if (tm instanceof TreeFeature && ((TreeFeature) tm).occupiedCells.contains(cell)) {
                    return (TreeFeature) tm;
                }
            }
        }
        if (Dungeon.level.customTiles != null) {
            for (CustomTilemap tm : Dungeon.level.customTiles) {
                if (tm instanceof TreeFeature && ((TreeFeature) tm).occupiedCells.contains(cell)) {
                    return (TreeFeature) tm;
                }
            }
        }
        return null;
    }

    /**
     * Validates the footprint, clears nearby trees, then builds the new tree and marks its cells.
     * It returns false as soon as any check fails, before anything is changed.
     */
    private boolean placeTree(int position) {
        TreeType[] types = TreeType.values();
        TreeType type = types[selectedIndex % types.length];

        int cols = Dungeon.level.width();
        int mapSize = Dungeon.level.length();

        // Only the type.width cells from position along its row are checked, for map bounds, for
        // the hero or any other character, and for blocked terrain.
        for (int dx = 0; dx < type.width; dx++) {
            int checkPos = position + dx;
            if (checkPos < 0 || checkPos >= mapSize) {
                GLog.w(Messages.get(this, "err_bounds"));
                return false;
            }
            if (checkPos == Dungeon.hero.pos || Actor.findChar(checkPos) != null) {
                GLog.w(Messages.get(this, "err_char"));
                return false;
            }
            // terrain ids that block placement
            int terrain = Dungeon.level.map[checkPos];
            if (terrain == 4 || terrain == 12 || terrain == 0) {
                GLog.w(Messages.get(this, "err_terrain"));
                return false;
            }
        }

        // Removes every existing tree that touches a box around the new footprint. The box runs
        // from two columns left of position to one column past its right edge, and from one row
        // above down to `height` rows below. For a 3×2 type that is 7 columns by 4 rows, or 28
        // cells. Offsets outside the map are skipped.
        for (int dx = -2; dx <= type.width + 1; dx++) {
            for (int dy = -1; dy <= type.height; dy++) {
                int cell = position + dx + dy * cols;
                if (cell >= 0 && cell < mapSize) {
                    TreeFeature existing = findTreeAt(cell);
                    if (existing != null) {
                        existing.remove();
                    }
                }
            }
        }

        TreeFeature tree = new TreeFeature(type, position, cols);
        tree.hasFruit = withFruit;
        int rawTerrain = Dungeon.level.map[position];
        // A cell already marked 101 is recorded as terrain 2 instead, so the tree never stores the
        // tree-occupied id as the terrain underneath it.
        tree.originalTerrain = (rawTerrain == 101) ? 2 : rawTerrain;
        // The tree is registered in customWalls before its cells are set to 101. findTreeAt can
        // then find it from any of those cells.
        Dungeon.level.customWalls.add(tree);

        for (int cell : tree.occupiedCells) {
            Level.set(cell, 101, Dungeon.level);
        }

        // The tree is added to the scene and the field of view is refreshed so the changed cells
        // are seen at once.
        GameScene.add(tree, true);
        Dungeon.observe();

        GLog.p(Messages.get(this, "msg_placed", type.title(), type.width, type.height,
                Messages.get(this, withFruit ? "fruit_yes" : "fruit_no")));
        return true;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // Saves all five settings under fixed keys, and restoreFromBundle reads back the same
        // keys.
        bundle.put("selected_index", selectedIndex);
        bundle.put("with_fruit", withFruit);
        bundle.put("continuous", continuousPlacement);
        bundle.put("custom_room_w", customRoomW);
        bundle.put("custom_room_h", customRoomH);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // The index and fruit state are read without a presence check. The other three keys are
        // guarded, so a bundle lacking them keeps the constructor's defaults.
        selectedIndex = bundle.getInt("selected_index");
        withFruit = bundle.getBoolean("with_fruit");
        if (bundle.contains("continuous"))
            continuousPlacement = bundle.getBoolean("continuous");
        if (bundle.contains("custom_room_w"))
            customRoomW = bundle.getInt("custom_room_w");
        if (bundle.contains("custom_room_h"))
            customRoomH = bundle.getInt("custom_room_h");
    }

    /**
     * Fixed-size window that edits customRoomW and customRoomH on the enclosing item and then
     * starts roomPlacer. Cancelling ends the hero's turn.
     */
    public class WndOrchardConfig extends Window {
        private RenderedTextBlock txtTitle;
        private RenderedTextBlock txtSize;
        private RenderedTextBlock txtMode;

        private RedButton btnWMinus, btnWPlus;
        private RedButton btnHMinus, btnHPlus;
        private RedButton btnPreset1, btnPreset2, btnPreset3, btnPreset4;
        private RedButton btnGenerate, btnCancel;

        private static final int WIN_W = 144;
        private static final int WIN_H = 106;

        public WndOrchardConfig() {
            resize(WIN_W, WIN_H);

            txtTitle = PixelScene.renderTextBlock(Messages.get(VegetationPlacer.class, "orchard_cfg_title"), 9);
            txtTitle.hardlight(0xFFFF44);
            add(txtTitle);

            txtSize = PixelScene.renderTextBlock("", 8);
            add(txtSize);
            txtMode = PixelScene.renderTextBlock("", 7);
            add(txtMode);

            btnWMinus = new RedButton(Messages.get(VegetationPlacer.class, "btn_w_minus"), 8) {
                @Override
                public void onClick() {
                    // Each step changes the size by one cell and clamps it to its range, so
                    // repeated presses stop at the limit. The label is then redrawn.
                    customRoomW = Math.max(5, customRoomW - 1);
                    updateDisplay();
                }
            };
            add(btnWMinus);

            btnWPlus = new RedButton(Messages.get(VegetationPlacer.class, "btn_w_plus"), 8) {
                @Override
                public void onClick() {
                    customRoomW = Math.min(20, customRoomW + 1);
                    updateDisplay();
                }
            };
            add(btnWPlus);

            btnHMinus = new RedButton(Messages.get(VegetationPlacer.class, "btn_h_minus"), 8) {
                @Override
                public void onClick() {
                    customRoomH = Math.max(5, customRoomH - 1);
                    updateDisplay();
                }
            };
            add(btnHMinus);

            btnHPlus = new RedButton(Messages.get(VegetationPlacer.class, "btn_h_plus"), 8) {
                @Override
                public void onClick() {
                    customRoomH = Math.min(16, customRoomH + 1);
                    updateDisplay();
                }
            };
            add(btnHPlus);

            // Each preset writes a width and height pair that is already within the clamped
            // ranges, and all four count as wide mode.
            btnPreset1 = new RedButton("8×5", 7) {
                @Override
                public void onClick() {
                    customRoomW = 8;
                    customRoomH = 5;
                    updateDisplay();
                }
            };
            add(btnPreset1);

            btnPreset2 = new RedButton("10×6", 7) {
                @Override
                public void onClick() {
                    customRoomW = 10;
                    customRoomH = 6;
                    updateDisplay();
                }
            };
            add(btnPreset2);

            btnPreset3 = new RedButton("12×7", 7) {
                @Override
                public void onClick() {
                    customRoomW = 12;
                    customRoomH = 7;
                    updateDisplay();
                }
            };
            add(btnPreset3);

            btnPreset4 = new RedButton("14×8", 7) {
                @Override
                public void onClick() {
                    customRoomW = 14;
                    customRoomH = 8;
                    updateDisplay();
                }
            };
            add(btnPreset4);

            btnGenerate = new RedButton(Messages.get(VegetationPlacer.class, "btn_gen_center"), 8) {
                @Override
                public void onClick() {
                    hide();
                    GameScene.selectCell(roomPlacer);
                }
            };
            add(btnGenerate);

            btnCancel = new RedButton(Messages.get(VegetationPlacer.class, "btn_cancel"), 8) {
                @Override
                public void onClick() {
                    hide();
                    if (curUser != null)
                        curUser.next();
                }
            };
            add(btnCancel);

            layoutComponents(WIN_W, WIN_H);
            updateDisplay();
        }

        /**
         * Puts the width buttons at the left and the height buttons at the right of one row, then
         * four presets, then the bottom row of buttons.
         */
        private void layoutComponents(int w, int h) {
            txtTitle.setPos(2, 2);
            txtSize.setPos(2, 15);
            txtMode.setPos(2, 26);

            float btnH = 14;
            float smallBtnW = 32;

            btnWMinus.setRect(2, 38, smallBtnW, btnH);
            btnWPlus.setRect(2 + smallBtnW + 2, 38, smallBtnW, btnH);
            btnHMinus.setRect(74, 38, smallBtnW, btnH);
            btnHPlus.setRect(108, 38, smallBtnW, btnH);

            // Four equal preset buttons with 2-pixel gaps: the 144-wide window gives 33.5 each,
            // and 2+4×33.5+3×2 leaves a 2-pixel right margin.
            float presetW = (w - 10) / 4f;
            btnPreset1.setRect(2, 56, presetW, 14);
            btnPreset2.setRect(2 + presetW + 2, 56, presetW, 14);
            btnPreset3.setRect(2 + presetW * 2 + 4, 56, presetW, 14);
            btnPreset4.setRect(2 + presetW * 3 + 6, 56, presetW, 14);

            // Bottom row at y=86. The generate button spans x 2 to 100 and cancel spans 102 to
            // 142.
            float bottomY = h - 20;
            btnGenerate.setRect(2, bottomY, w - 46, 18);
            btnCancel.setRect(w - 42, bottomY, 40, 18);
        }

        private void updateDisplay() {
            // Uses the same rule as roomPlacer's useWide, so the label shows the mode the room
            // will really get. With the buttons' clamps the height never falls below 5, so the
            // width alone decides: 7×5 is narrow and 8×5 is wide.
            boolean isWide = customRoomW >= 8 && customRoomH >= 5;
            txtSize.text(Messages.get(VegetationPlacer.class, "room_size_fmt", customRoomW, customRoomH));
            if (isWide) {
                txtMode.text(Messages.get(VegetationPlacer.class, "mode_wide"));
                txtMode.hardlight(0x88FF88);
            } else {
                txtMode.text(Messages.get(VegetationPlacer.class, "mode_narrow"));
                txtMode.hardlight(0xAAAAAA);
            }
        }
    }

    /**
     * Paints an OrchardRoom centred on the picked cell, adds a door on its bottom edge, reveals it
     * on the map and drops an iron key for this depth at the hero's position. Every exit path
     * calls curUser.next().
     */
    private final CellSelector.Listener roomPlacer = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer cell) {
            if (cell != null && Dungeon.level != null) {
                int w = customRoomW;
                int h = customRoomH;

                // Integer halves place the centre column at left+w/2. A 10×6 room picked at
                // (20,15) spans x 15 to 24 and y 12 to 17. An odd width such as 11 extends five
                // cells to each side.
                int halfW = w / 2;
                int halfH = h / 2;

                int centerX = cell % Dungeon.level.width();
                int centerY = cell / Dungeon.level.width();

                int roomLeft = centerX - halfW;
                int roomTop = centerY - halfH;
                int roomRight = roomLeft + w - 1;
                int roomBottom = roomTop + h - 1;

                boolean useWide = (w >= 8 && h >= 5);
                OrchardRoom room = new OrchardRoom(useWide);
                room.set(roomLeft, roomTop, roomRight, roomBottom);

                // The room must leave at least one cell between itself and every map edge. If it
                // doesn't, the pick is rejected with a warning before anything is painted.
                if (room.left < 1 || room.top < 1 ||
                        room.right >= Dungeon.level.width() - 1 ||
                        room.bottom >= Dungeon.level.height() - 1) {
                    GLog.w(Messages.get(VegetationPlacer.class, "err_room_bounds"));
                    if (curUser != null)
                        curUser.next();
                    return;
                }

                // The door sits on the bottom wall at the picked column. It is stored in connected
                // with the room itself as the key.
                Room.Door door = new Room.Door(centerX, room.bottom);
                room.connected.put(room, door);

                // Painting writes terrain first. Walls and flag maps are then rebuilt so later
                // visibility and movement use the new layout.
                room.paint(Dungeon.level);
                Dungeon.level.cleanWalls();
                Dungeon.level.buildFlagMaps();

                // Every cell of the room, walls included, is marked visited and mapped, using the
                // position BufferUtils2.cellAt returns for each row and column, so the room shows
                // on the map at once.
                for (int y = room.top; y <= room.bottom; y++) {
                    for (int x = room.left; x <= room.right; x++) {
                        int pos = BufferUtils2.cellAt(Dungeon.level, y, x);
                        Dungeon.level.visited[pos] = true;
                        Dungeon.level.mapped[pos] = true;
                    }
                }

                GameScene.updateMap();
                // The key lands at the hero's position rather than inside the room, and its heap
                // sprite plays the drop animation.
                Dungeon.level.drop(new IronKey(Dungeon.depth), Dungeon.hero.pos).sprite.drop();
                Dungeon.observe();

                GameScene.flash(0xFFFFFF);
                GLog.p(Messages.get(VegetationPlacer.class, "msg_room_placed", w, h));
                if (curUser != null)
                    curUser.next();
            } else {
                if (curUser != null)
                    curUser.next();
            }
        }

        @Override
        public String prompt() {
            return Messages.get(VegetationPlacer.class, "prompt_room", customRoomW, customRoomH);
        }
    };
}
