/*
 * Lays out an inventory window inside a WndBag with two columns: equipped items and a scrollable
 * relic grid on the left, and on the right a scrolling list of every bag, each with a header, a
 * four-column item grid and a free-slot note. build sizes the slots from the UI camera and returns
 * false before touching the window if even the smallest layout cannot fit. A vertical tab strip
 * and the section headers share the bag ScrollPane. A per-frame component keeps the highlighted
 * tab in step with the scroll position. RelicSlot and SectionHeader save the scroll offset on
 * press and ignore a click if the pane has since moved more than 1.5 pixels, so dragging to scroll
 * does not trigger them.
 */
package com.obletra.shatteredpixeldungeon.windows;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDAction;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.InventorySlot;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.UITheme;
import com.obletra.shatteredpixeldungeon.ui.UIThemeColors;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.input.GameAction;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

import Easing2.Interpolation;
import layout.ViewAlignment;

class BagModernLayout {

    //builds the modern layout for the given bag, returns false if it doesn't fit on screen
    public static boolean build(WndBag wnd, Bag lastBag ) {
        if (Dungeon.hero == null || PixelScene.uiCamera == null) return false;
        Belongings stuff = Dungeon.hero.belongings;

        // The total width works out to 6*slot+23, so dividing the width budget minus 25 by 6 keeps
        // the window inside the camera; e.g. width 180 and margin 20 give (180-20-25)/6 = 22.
        int slot = Math.min( 24, (PixelScene.uiCamera.width - wnd.chromeMarginHor() - 25) / 6);
        // A false result here leaves the window unchanged, so the caller can use another layout.
        if (slot < 16) return false;

        ArrayList<Item> eq = new ArrayList<>();
        // Empty equip slots get placeholders, so each of the first six items keeps a fixed grid
        // position.
        eq.add(stuff.weapon != null ? stuff.weapon : new WndBag.Placeholder(ItemSpriteSheet.WEAPON_HOLDER));
        eq.add(stuff.innerArmor != null ? stuff.innerArmor : new WndBag.Placeholder(ItemSpriteSheet.ARMOR_HOLDER));
        eq.add(stuff.armor != null ? stuff.armor : new WndBag.Placeholder(ItemSpriteSheet.ARMOR_HOLDER));
        eq.add(stuff.artifact != null ? stuff.artifact : new WndBag.Placeholder(ItemSpriteSheet.ARTIFACT_HOLDER));
        eq.add(stuff.misc != null ? stuff.misc : new WndBag.Placeholder(ItemSpriteSheet.SOMETHING));
        eq.add(stuff.ring != null ? stuff.ring : new WndBag.Placeholder(ItemSpriteSheet.RING_HOLDER));
        // The second weapon has no placeholder; it only takes a cell while one is equipped.
        if (stuff.secondWep != null) eq.add(stuff.secondWep);
        // At least as many trinket cells as the slot cap are shown, or more if more trinkets are
        // equipped than the cap allows.
        int shownTrinkets = Math.max(stuff.trinketSlotCap(), stuff.equippedTrinkets.size());
        for (int t = 0; t < shownTrinkets; t++) {
            Item tr = (t < stuff.equippedTrinkets.size())
                    ? stuff.equippedTrinkets.get(t)
                    : new WndBag.Placeholder(ItemSpriteSheet.TRINKET_HOLDER);
            eq.add(tr);
        }
        int egCols = 2;
        // Two columns, rounding up: nine items need five rows.
        int egRows = (eq.size() + 1) / 2;
        // Slots shrink (not below 16) until the equipment rows and one relic row fit in maxH below.
        slot = Math.max(16, Math.min(slot, (PixelScene.uiCamera.height - wnd.chromeMarginVer() - 40) / (egRows + 1) - 1));

        // Every slot has a 1px gap to its neighbour, hence the +1 and +3 in these widths; the bag
        // pane gets three extra pixels beyond its grid.
        int eqW = 2 * slot + 1;
        int gridW = 4 * slot + 3;
        int bagsW = 4 * slot + 6;
        int ww = eqW + 2 + bagsW + 14;

        // The size of one cell including its gap; grid coordinates advance by this amount.
        int cellAll = slot + 1;
        // The trailing gap after the last row is not counted.
        int eqGrid  = egRows * cellAll - 1;
        int maxH = PixelScene.uiCamera.height - wnd.chromeMarginVer() - 30;
        // The 11 is the 10px equipment header plus its 1px gap.
        int fixed  = egRows * cellAll + 11;

        //relic rows, dropped one at a time until the window fits
        int maxrow = 3;
        // With slot 20 and five equipment rows: cellAll 21, fixed 116, so three relic rows give
        // 178. If maxH is 160, the loop drops to two rows and 157 fits.
        int wh = maxrow * cellAll + fixed - 1;
        while (wh > maxH && maxrow > 1) {
            maxrow--;
            wh = maxrow * cellAll + fixed - 1;
        }
        // If even one relic row is too tall, the layout gives up before resize, so the window is
        // never left half-built.
        if (wh > maxH) return false;

        // The extra 14 is the title band; every other element is placed 14 pixels lower to sit
        // below it.
        wnd.resize(ww, wh + 14);
        wnd.placeTitleFor( stuff.backpack, ww );

        // Light themes build their colours from the ink colour with a partial alpha byte ORed in,
        // while dark themes take them from the palette.
        boolean light = UITheme.current().light();
        int ink = UITheme.current().inkText;
        UIThemeColors c = UIThemeColors.current();
        int headerBgColor = light ? (ink | 0x1A000000) : c.bagModernHeaderBg;
        int dividerColor = light ? (ink | 0x66000000) : c.bagModernDivider;
        int goldColor = light ? ink : Window.TITLE_COLOR;
        int whiteColor = light ? ink : 0xAAAAAA;

        ColorBlock h1 = new ColorBlock(eqW, 10, headerBgColor);
        h1.x = 0;
        h1.y = 14;
        wnd.add(h1);
        RenderedTextBlock tEq = PixelScene.renderTextBlock( Messages.get(BagModernLayout.class, "equip_title"), 6);
        tEq.hardlight( goldColor );
        ViewAlignment.margins(tEq, 10, 2, 14, 2);
        PixelScene.align(tEq);
        wnd.add(tEq);

        // 25 = 14 (title) + 11 (equipment header and gap).
        float oy = 11 + 14;
        //paint equipped slots
        for (int i = 0; i < eq.size(); i++) {
            Item it = eq.get(i);
            int col = i % egCols, row = i / egCols;
            WndBag.BagSlot s = wnd.new BagSlot(it, null);
            s.setRect(col * cellAll, oy + row * cellAll, slot, slot);
            wnd.add(s);
            // Placeholders also go through itemSelectable, so an active selector can disable empty
            // cells as well.
            if (wnd.selector() != null && !wnd.selector().itemSelectable(it)) s.enable(false);
        }

        // The divider sits in the 1px gap just below the last equipment row.
        float dividerY = oy + eqGrid + 1;
        ColorBlock div = new ColorBlock(eqW, 1, dividerColor);
        div.x = 0;
        div.y = dividerY - 1;
        wnd.add(div);

        //relics
        int rgCols = 2;
        float relicTop = dividerY;
        // The relic pane runs from the divider down to the window's bottom edge at 14 + wh.
        float relicHeight = 14 + (float) wh - relicTop;
        Component relicContent = new Component();
        ScrollPane relicsPane = new ScrollPane(relicContent);
        wnd.add(relicsPane);

        if (stuff.relics.isEmpty()) {
            // With no relics the content is exactly the size of the pane, so there is nothing to
            // scroll.
            relicContent.setSize(eqW, relicHeight);
        } else {
            for (int i = 0; i < stuff.relics.size(); i++) {
                int col = i % rgCols, row = i / rgCols;
                Relic relic = stuff.relics.get(i);
                InventorySlot relicBtn = new RelicSlot(relic, relicsPane,
                        wnd.selector() == null);
                relicBtn.setRect(col * cellAll, row * cellAll, slot, slot);
                relicContent.add(relicBtn);
            }
            // Relics use two columns with rows rounded up; the content is never shorter than the
            // pane.
            relicContent.setSize(eqW, Math.max(relicHeight, ((stuff.relics.size() + 1) / 2) * cellAll - 1));
        }
        relicsPane.setRect(0, relicTop, eqW, relicHeight);

        float rx = eqW + 2;
        Component bagContent = new Component();
        ScrollPane bagsPane = new ScrollPane(bagContent);
        wnd.add(bagsPane);

        ArrayList<Bag> bags = stuff.getBags();
        // sectionY holds each bag section's top in content coordinates; the tabs scroll to these
        // values and the tracker compares the scroll offset against them.
        final float[] sectionY = new float[bags.size()];
        float by = 0;
        //section per bag
        for (int bi = 0; bi < bags.size(); bi++) {
            Bag bag = bags.get(bi);
            sectionY[bi] = by;

            ArrayList<Item> bagItems = new ArrayList<>();
            int nested = 0;
            // Nested bags are left out of the grid. Capacity 20 holding 2 bags and 10 items gives
            // capItems 18, freeSlots 8 and the label "10/18".
            for (Item it : bag.items.toArray(new Item[0])) {
                if (it instanceof Bag) nested++;
                else bagItems.add(it);
            }
            int capItems = bag.capacity() - nested;
            int freeSlots = bag.capacity() - bag.items.size();

            // The header of the first bag in the list does not respond to clicks.
            boolean clickable = bi > 0;
            // The max keeps the denominator from ever being smaller than the number of items
            // listed.
            String subLabel = Interpolation.join("/", bagItems.size(),
                    Math.max(capItems, bagItems.size()));

            SectionHeader h = new SectionHeader(wnd, bag, bagsPane, clickable, goldColor, whiteColor, subLabel);
            h.setRect(0, by, gridW, 10);
            bagContent.add(h);
            by += 11;

            // Each grid row has four columns; by moves down one cell when a row fills.
            int col = 0;
            for (Item it : bagItems) {
                addSlot(wnd, bagContent, bagsPane, it, col, by, slot);
                col++;
                if (col >= 4) {
                    col = 0;
                    by += slot + 1;
                }
            }
            //fill the rest of the last row with empty slots
            while (col != 0 && freeSlots > 0) {
                addSlot(wnd, bagContent, bagsPane, null, col, by, slot);
                freeSlots--;
                col++;
                if (col >= 4) {
                    col = 0;
                    by += slot + 1;
                }
            }
            // Closes a row that the free slots could not fill, so the next element starts on a new
            // line.
            if (col != 0) by += slot + 1;
            // Free slots beyond those used to pad the last row are shown as a text bar instead of
            // cells. With 10 items, two empty cells complete row three and the remaining 6 appear
            // as text.
            if (freeSlots > 0) {
                int emptyColor = light ? (ink | 0x22000000) : (UITheme.current().slotNormal & 0xFFFFFF) | 0xFF000000;
                ColorBlock back = new ColorBlock(gridW, 8, emptyColor);
                back.x = 0;
                back.y = by;
                if (!light) back.alpha(0.75f);
                bagContent.add(back);
                RenderedTextBlock te = PixelScene.renderTextBlock(
                        Messages.get(BagModernLayout.class, "free_slots", freeSlots), 6);
                te.hardlight(whiteColor);
                ViewAlignment.margins(te, 8, 2, by, BufferUtils2.centerX(te, gridW, 2));
                PixelScene.align(te);
                bagContent.add(te);
                by += 9;
            }
            by += 2;
        }
        // The content is at least as tall as the pane so short lists still fill it.
        bagContent.setSize(gridW, Math.max(by, wh));
        bagsPane.setRect(rx, 14, bagsW, wh);

        //tab strip on the right of the bag list
        final ArrayList<BagTabButton> tabs = new ArrayList<>();
        int tabCount   = bags.size();
        int tabMin = slot + 2;
        // Each tab is slot+2 tall unless the tabs plus their 1px gaps would exceed wh. Max(1, ...)
        // avoids dividing by zero when there are no bags.
        float tabSlotH = Math.min(tabMin,
                (float) (wh - (tabCount - 1)) / Math.max(1, tabCount));
        float tabX   = rx + bagsW + 2;
        float tabTop = 14;
        for (int i = 0; i < bags.size(); i++) {
            final int fi = i;
            float ty = Interpolation.stepOffset(tabSlotH, 1, i, tabTop);
            BagTabButton tab = new BagTabButton(bags.get(i), fi, bagsPane, sectionY[fi]);
            tab.setRect(tabX, ty, 12, tabSlotH);
            wnd.add(tab);
            tabs.add(tab);
        }

        //update highlighted tab based on scroll position
        wnd.add(new Component() {
            @Override
            public void update() {
                super.update();
                // The active tab is the last section whose top has reached the scroll offset, with
                // 1px tolerance.
                float scrollY = bagsPane.content().camera.scroll.y;
                int active = 0;
                for (int i = 0; i < sectionY.length; i++)
                    if (scrollY + 1 >= sectionY[i]) active = i;
                float maxScroll = bagsPane.content().height() - bagsPane.height();
                // At the bottom of the scroll range, short trailing sections can never reach the
                // top. There the last section starting at least 10px above the visible bottom is
                // chosen instead.
                if (maxScroll > 0 && bagsPane.content().camera.scroll.y >= maxScroll - 1) {
                    for (int i = 0; i < sectionY.length; i++)
                        if (sectionY[i] <= bagsPane.content().camera.scroll.y + bagsPane.height() - 10)
                            active = i;
                }
                for (BagTabButton t : tabs) t.select(t.index == active);
            }
        });

        // Reopens the window scrolled to the previously viewed bag; the first bag is skipped since
        // it is already at the top.
        for (int i = 0; i < bags.size(); i++)
            if (bags.get(i) == lastBag && i > 0)
                bagsPane.scrollTo(0, sectionY[i]);
        return true;
    }

    //one item slot cell in the bag grid
    private static void addSlot(WndBag wnd, Component bagContent, ScrollPane bagsPane,
                            Item it, int matCol, float oy, int slot) {
        // Bag slots get the scroll pane, while equipment slots are created with null.
        WndBag.BagSlot s = wnd.new BagSlot(it, bagsPane);
        s.setRect(matCol * (slot + 1), oy, slot, slot);
        bagContent.add(s);
        // A null item is an empty padding cell and is always disabled.
        if (it == null || (wnd.selector() != null && !wnd.selector().itemSelectable(it)))
            s.enable(false);
    }

    /**
     * Inventory cell for a relic placed inside the relic ScrollPane; it can be made inert when a
     * selector is open.
     */
    public static class RelicSlot extends InventorySlot {

        private final ScrollPane p;
        private final boolean interactive;
        private float pressScroll;

        public RelicSlot(Relic item, ScrollPane p, boolean interactive) {
            super(item);
            this.p = p;
            this.interactive = interactive;
            hotArea.blockLevel = 2;
            if (!interactive) enable(false);
        }

        @Override
        public void onClick() {
            if (interactive && item() != null) {
                //ignore the click if the pane scrolled while it was held
                if (Math.abs(p.content().camera.scroll.y - pressScroll) > 1.5f) return;
                // The relic window opens on the current scene.
                Game.scene().addToFront(new WndRelic((Relic) item(), false));
            }
        }

        @Override
        public boolean onLongClick() {
            // Returning false gives relics no long-press action.
            return false;
        }

        @Override
        public void onPointerDown() {
            super.onPointerDown();
            // The scroll offset here is the reference that onClick compares against.
            pressScroll = p.content().camera.scroll.y;
        }
    }

    /**
     * Tab beside the bag list; pressing it scrolls the pane to the top of one bag section.
     */
    public static class BagTabButton extends Button {

        final int index;
        private final ScrollPane pane;
        private final float targetY;
        private ColorBlock bgOff, bgOn, mark;
        private Image icon;

        public BagTabButton(Bag bag, int i, ScrollPane pane, float targetY) {
            super();
            this.index = i;
            this.pane = pane;
            this.targetY = targetY;

            bgOff = new ColorBlock(1, 1, UITheme.current().bagTabInactive);
            add(bgOff);
            bgOn = new ColorBlock(1, 1, UITheme.current().bagTabActive);
            add(bgOn);
            int markColor = UITheme.current().light()
                    ? (UITheme.current().inkText | 0xFF000000)
                    : 0xFFFFFFFF;
            mark = new ColorBlock(1, 1, markColor);
            add(mark);

            icon = WndBag.icon(bag);
            add(icon);
            select(false);
        }

        @Override
        public String hoverText() {
            return null;
        }

        @Override
        public GameAction keyAction() {
            // Index 0 and any index above 4 both map to BAG_1.
            switch (index) {
                case 0:
                default:
                    return SPDAction.BAG_1;
                case 1:
                    return SPDAction.BAG_2;
                case 2:
                    return SPDAction.BAG_3;
                case 3:
                    return SPDAction.BAG_4;
                case 4:
                    return SPDAction.BAG_5;
            }
        }

        @Override
        public void layout() {
            super.layout();
            bgOff.x = bgOn.x = x;
            bgOff.y = bgOn.y = y;
            bgOff.size(width, height);
            bgOn.size(width, height);

            //thin vertical mark on the right edge
            mark.x = x + width - 1;
            mark.y = y;
            mark.size(1, height);

            // Fits the icon inside the tab with 1px padding on each side, shrinking but never
            // enlarging it. The max(1, ...) guards an icon of zero size.
            float s = Math.min(1f, Math.min((width - 2) / Math.max(1, icon.width),
                    (height - 2) / Math.max(1, icon.height)));
            icon.scale.set(s);
            icon.x = x + (width - icon.width * s) / 2f;
            icon.y = y + (height - icon.height * s) / 2f;
            PixelScene.align(icon);
        }

        @Override
        public void onClick() {
            // targetY was recorded when the section was laid out, so it matches the header's
            // position.
            pane.scrollTo(0, targetY);
        }

        public void select(boolean value) {
            bgOn.visible = value;
            bgOff.visible = !value;
            mark.visible = value;
            // Inactive tabs show a dimmed icon and no edge mark.
            icon.alpha(value ? 1.0f : 0.6f);
        }
    }

    /**
     * Header row of a bag section showing icon, title-cased name and an item count. When clickable
     * it either sends the bag to the active selector or opens its item actions.
     */
    public static class SectionHeader extends Button {

        private final WndBag wnd;
        private final Bag bag;
        private final ScrollPane pane;
        private final boolean clickable;
        private ColorBlock bg;
        private Image icon;
        private RenderedTextBlock name;
        private RenderedTextBlock count;
        private float pressScroll;

        public SectionHeader(WndBag wnd, Bag bag, ScrollPane pane, boolean clickable,
                             int nameColor, int subColor, String info) {
            super();
            this.wnd = wnd;
            this.bag = bag;
            this.pane = pane;
            this.clickable = clickable;
            hotArea.blockLevel = 2;

            int headerColor = UITheme.current().light()
                    ? (UITheme.current().inkText | 0x1A000000)
                    : UIThemeColors.current().bagModernHeaderBg;
            bg = new ColorBlock(1, 1, headerColor);
            add(bg);

            icon = WndBag.icon(bag);
            add(icon);

            name = PixelScene.renderTextBlock(Messages.titleCase(bag.name()), 6);
            name.hardlight(nameColor);
            add(name);

            count = PixelScene.renderTextBlock(info, 6);
            count.hardlight(subColor);
            add(count);
        }

        @Override
        public void layout() {
            super.layout();
            bg.x = x;
            bg.y = y;
            bg.size(width, height);
            // The icon is scaled to the header height minus 2 and never enlarged.
            float s = Math.min(1f, (height - 2f) / Math.max(1f, icon.height));
            icon.scale.set(s);
            icon.x = x + 1f;
            icon.y = y + (height - icon.height * s) / 2f;
            PixelScene.align(icon);
            ViewAlignment.margins(name, height, 2f, y, BufferUtils2.scaledOffset(icon.width, s, x + 2f, 2f));
            PixelScene.align(name);
            // The count is right-aligned with a 2px margin and centred vertically.
            count.setPos(x + width - count.width() - 2f,
                    ViewAlignment.centerY(count, height, 2f, y));
            PixelScene.align(count);
        }

        @Override
        public void onClick() {
            // Clicks are ignored on non-clickable headers and when the pane scrolled since the
            // press.
            if (!clickable) return;
            if (Math.abs(pane.content().camera.scroll.y - pressScroll) > 1.5f) return;
            WndBag.ItemSelector sel = wnd.selector();
            if (sel != null) {
                if (sel.itemSelectable(bag)) {
                    // When the selector asks, the window is hidden before onSelect runs.
                    if (sel.hideAfterSelecting()) wnd.hide();
                    sel.onSelect(bag);
                }
            } else {
                // Without a selector, the bag opens its own item-actions window on top of this
                // one.
                Game.scene().addToFront(new WndUseItem(wnd, bag));
            }
        }

        @Override
        public void onPointerDown() {
            // Records the scroll offset that onClick uses to tell a tap from a drag.
            pressScroll = pane.content().camera.scroll.y;
        }
    }
}
