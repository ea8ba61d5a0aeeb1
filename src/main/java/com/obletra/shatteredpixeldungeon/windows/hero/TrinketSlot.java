/*
 * A clickable trinket slot for the hero window, drawn from stacked ColorBlocks: a chassis, a 16x16
 * socket with the item icon, a glyph bay below it holding a small kind glyph, and an LED.
 * updateTrinket() is the entry point: it stores the trinket, picks the kind from its class (which
 * may rebuild the glyph blocks), recolors every block from the current PasteThemePalette or the
 * kind accent, and then calls layout() to place them. Clicking an equipped slot offers unequip or
 * info. Clicking an empty slot opens a bag selector. After either action the parent window is
 * hidden or the onRelayout callback runs.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.HeavyTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndInfoItem;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

import java.util.ArrayList;

public class TrinketSlot extends Button {

    /**
     * The equipped trinket, or null when the slot is empty; hoverText, onClick, onPointerUp and
     * the icon's update() all branch on it.
     */
    EquipTrinket trinket;

    // #region Chassis primitives (recolored from the palette in updateTrinket)
    private ColorBlock chassisBorder;
    private ColorBlock chassisFill;
    // Corner pin markers (1px corner blocks)
    private ColorBlock pinTL, pinTR, pinBL, pinBR;
    // Top teeth (1x2)
    private ColorBlock pinToothL, pinToothR;
    // Faint corner guides inside the socket
    private ColorBlock guideTL, guideTR, guideBL, guideBR;
    // 16x16 socket: border + inner bed, with a cross mark while empty
    private ColorBlock socketBorder, socketBed;
    private ColorBlock crossH, crossV;
    // Glyph bay below the socket and a small status LED
    private ColorBlock glyphBay;
    private ColorBlock ledPip;
    // #endregion

    private ItemSprite itemIcon;
    private BitmapText statusTxt;

    /**
     * Accent color of the current kind, used at full strength when equipped and halved by
     * getDimColor when empty.
     */
    int glyphColor;
    /**
     * Starts as the constructor argument but is overwritten by setKind with a kind index 0 to 3;
     * it selects both the glyph's block set in buildGlyphPixels and its placement in layout().
     */
    private int slotIndex;

    // Blocks that draw the kind glyph in the glyph bay.
    private ArrayList<ColorBlock> glyphPixels;

    // Adds one block of the kind glyph; it is positioned in layout().
    private void addGlyphPixel(int w, int h, int color) {
        // Blocks are created with a placeholder position and only get coordinates when layout()
        // runs, so a new glyph is invisible in the right place until then.
        ColorBlock px = new ColorBlock(w, h, color);
        glyphPixels.add(px);
        add(px);
    }

    /**
     * Discards the old glyph blocks, detaching them from this group, and adds a fresh set in the
     * current dimmed accent. The order of additions matters: layout() places blocks by list index
     * and checks the list size (3, 4, 3 or 4 for kinds 0 to 3), so changing a case here requires
     * the matching case in layout().
     */
    private void buildGlyphPixels() {
        // Without removing the old blocks, each rebuild would leave stale glyph pixels drawn in
        // the bay.
        for (ColorBlock px : glyphPixels) remove(px);
        glyphPixels.clear();
        int c = getDimColor(glyphColor);
        // Any slotIndex other than 0, 1 or 2, including negative values, falls to the default
        // four-block glyph.
        switch (slotIndex) {
            case 0:
                addGlyphPixel(1, 1, c);
                addGlyphPixel(3, 1, c);
                addGlyphPixel(1, 1, c);
                break;
            case 1:
                addGlyphPixel(1, 1, c);
                addGlyphPixel(1, 1, c);
                addGlyphPixel(1, 1, c);
                addGlyphPixel(3, 1, c);
                break;
            case 2:
                addGlyphPixel(3, 1, c);
                addGlyphPixel(3, 1, c);
                addGlyphPixel(1, 1, c);
                break;
            default:
                addGlyphPixel(3, 1, c);
                addGlyphPixel(1, 1, c);
                addGlyphPixel(1, 1, c);
                addGlyphPixel(3, 1, c);
                break;
        }
    }
    private Window parentWindow;
    /**
     * Final, unlike parentWindow, which setParentWindow can replace later.
     */
    private final Runnable onRelayout;

    /**
     * All child blocks are created and added here with fixed sizes and starting colors. Their
     * positions come from layout() and their palette colors from updateTrinket(), so a slot shown
     * before updateTrinket() keeps these starting colors.
     */
    public TrinketSlot(int slotIndex, int accentColor, Window parentWindow, Runnable onRelayout) {
        super();
        this.slotIndex = slotIndex;
        this.glyphColor = accentColor;
        this.parentWindow = parentWindow;
        this.onRelayout = onRelayout;

        // Chassis ColorBlocks are built once and recolored from the active
        // palette in updateTrinket().
        glyphPixels = new ArrayList<>();

        chassisBorder = new ColorBlock(1, 1, 0xFF243242); add(chassisBorder);
        chassisFill   = new ColorBlock(1, 1, 0xFF0A121E); add(chassisFill);
        // Corner pins + top teeth.
        pinTL = new ColorBlock(1, 1, 0xFFC9982E); add(pinTL);
        pinTR = new ColorBlock(1, 1, 0xFFC9982E); add(pinTR);
        pinBL = new ColorBlock(1, 1, 0xFFC9982E); add(pinBL);
        pinBR = new ColorBlock(1, 1, 0xFFC9982E); add(pinBR);
        pinToothL = new ColorBlock(1, 2, 0xFF334155); add(pinToothL);               // 1x2 teeth
        pinToothR = new ColorBlock(1, 2, 0xFF334155); add(pinToothR);
        // Socket: 16x16 border with a 14x14 bed inside.
        socketBorder = new ColorBlock(16, 16, 0xFF162232); add(socketBorder);
        socketBed    = new ColorBlock(14, 14, 0xFF050812); add(socketBed);
        // Faint cross in the middle of an empty socket.
        crossH = new ColorBlock(5, 1, 0xFF2A394D);
        // An alpha multiplier of 0.6 keeps the empty-socket cross fainter than the other marks.
        crossH.am = 0.6f;
        add(crossH);
        crossV = new ColorBlock(1, 5, 0xFF2A394D);
        crossV.am = 0.6f;
        add(crossV);
        guideTL = new ColorBlock(1, 1, 0xFF1D2836); add(guideTL);
        guideTR = new ColorBlock(1, 1, 0xFF1D2836); add(guideTR);
        guideBL = new ColorBlock(1, 1, 0xFF1D2836); add(guideBL);
        guideBR = new ColorBlock(1, 1, 0xFF1D2836); add(guideBR);
        // The equipped trinket's icon, hidden while the slot is empty.
        itemIcon = new ItemSprite() {
            @Override
            public void update() {
                super.update();
                // Re-hides the icon every frame while no trinket is set, so any code that sets it
                // visible cannot show a stale sprite in an empty slot.
                if (trinket == null) {
                    visible = false;
                }
            }
        };
        itemIcon.visible = false;
        // Parked off-screen until layout() centers it in the socket.
        itemIcon.x = -9999;
        itemIcon.y = -9999;
        add(itemIcon);

        // Status text over the equipped icon
        statusTxt = new BitmapText(PixelScene.pixelFont);
        statusTxt.hardlight(0x55FF55);
        statusTxt.visible = false;
        add(statusTxt);

        glyphBay = new ColorBlock(1, 1, 0xFF070C15); add(glyphBay);
        // Needs glyphPixels, created above, and glyphColor, already set.
        buildGlyphPixels();                               // builds glyphPixels

        ledPip = new ColorBlock(2, 1, 0xFF1A2634); add(ledPip);
    }

    @Override
    public String hoverText() {
        if (trinket != null) {
            // Appends the status in parentheses only when it is non-null and non-empty; for
            // example, a name "Ring" with status "3" gives "Ring (3)", while an empty status gives
            // just "Ring".
            return trinket.name() + (!(trinket.status() == null || trinket.status().isEmpty()) ? " (" + trinket.status() + ")" : "");
        } else {
            return Messages.get(TrinketSlot.class, "hover_empty");
        }
    }

    @Override
    public void layout() {
        super.layout();

        // Faceplate
        PasteStatWidgets.setBlock(chassisBorder, x, y, width, height);
        PasteStatWidgets.setBlock(chassisFill, x + 1, y + 1, width - 2, height - 2);

        // Corner pins and top teeth.
        PasteStatWidgets.setBlock(pinTL, x, y, 1, 1);
        PasteStatWidgets.setBlock(pinTR, x + width - 1, y, 1, 1);
        PasteStatWidgets.setBlock(pinBL, x, y + height - 1, 1, 1);
        PasteStatWidgets.setBlock(pinBR, x + width - 1, y + height - 1, 1, 1);
        // The teeth start 1px above the slot's top edge and are 2px tall, so each pokes out over
        // the frame, 4px in from either side.
        PasteStatWidgets.setBlock(pinToothL, x + 4, y - 1, 1, 2);
        PasteStatWidgets.setBlock(pinToothR, x + width - 5, y - 1, 1, 2);

        // Socket: 16x16, horizontally centered; 1px from the top on short
        // slots, 2px on taller ones.
        float socketX = x + (width - 16f) / 2f;
        // The slot height picks the spacing. For example, with height 22 the socket starts at y+1;
        // with height 30 it starts at y+2.
        float socketY = y + (height <= 22f ? 1 : 2);
        PasteStatWidgets.setBlock(socketBorder, socketX, socketY, 16, 16);
        PasteStatWidgets.setBlock(socketBed, socketX + 1, socketY + 1, 14, 14);

        // Cross centered in the socket.
        float centerX = socketX + 8;
        float centerY = socketY + 8;
        PasteStatWidgets.setBlock(crossH, centerX - 2, centerY, 5, 1);
        PasteStatWidgets.setBlock(crossV, centerX, centerY - 2, 1, 5);

        PasteStatWidgets.setBlock(guideTL, socketX + 2, socketY + 2, 1, 1);
        // 16 - 3 places the right and bottom guides 2px inside the socket's far edge, mirroring
        // the +2 offset on the near side.
        PasteStatWidgets.setBlock(guideTR, socketX + 16 - 3, socketY + 2, 1, 1);
        PasteStatWidgets.setBlock(guideBL, socketX + 2, socketY + 16 - 3, 1, 1);
        PasteStatWidgets.setBlock(guideBR, socketX + 16 - 3, socketY + 16 - 3, 1, 1);

        // The equipped-trinket icon sits centered in the socket.
        itemIcon.x = socketX + (16 - itemIcon.width()) / 2f;
        itemIcon.y = socketY + (16 - itemIcon.height()) / 2f;
        // Alignment is skipped while hidden; the position is still updated so the icon is in place
        // once it becomes visible.
        if (itemIcon.visible) PixelScene.align(itemIcon);

        // Status text
        if (statusTxt.visible) {
            // The scale is reset to 1 before measuring, so the width test sees the unscaled width
            // rather than a width shrunk by an earlier layout.
            statusTxt.scale.set(1f);
            statusTxt.measure();
            // Text wider than 10px at scale 1 is drawn at an aligned 0.75 scale so it fits over
            // the icon.
            if (statusTxt.width() > 10) {
                statusTxt.scale.set(PixelScene.align(0.75f));
            } else {
                statusTxt.scale.set(1f);
            }
            statusTxt.x = socketX + 2;
            statusTxt.y = socketY + 2;
            PixelScene.align(statusTxt);
        }

        // Glyph bay below the socket, filling the rest of the slot.
        float bayTop = socketY + 16 + (height <= 22 ? 0 : 1);
        float bayH = height - (bayTop - y) - 1;
        // Math.max keeps the bay at least 1px tall. For example, height 18 gives bayH = 0, which
        // becomes 1.
        PasteStatWidgets.setBlock(glyphBay, socketX, bayTop, 16, Math.max(1, bayH));
        float gx = socketX + 3;
        // Centers a 3px-tall glyph in the bay: with bayH 4, gy = bayTop + 0.5; with bayH 10, gy =
        // bayTop + 3.5.
        float gy = bayTop + (bayH - 3) / 2f;
        switch (slotIndex) {
            case 0:
                // The size checks skip placement if the list does not match the kind's expected
                // block count, leaving the blocks where they were.
                if (glyphPixels.size() == 3) {
                    PasteStatWidgets.setBlock(glyphPixels.get(0), gx + 1, gy, 1, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(1), gx, gy + 1, 3, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(2), gx + 1, gy + 2, 1, 1);
                }
                break;
            case 1:
                if (glyphPixels.size() == 4) {
                    PasteStatWidgets.setBlock(glyphPixels.get(0), gx + 1, gy, 1, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(1), gx, gy + 1, 1, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(2), gx + 2, gy + 1, 1, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(3), gx, gy + 2, 3, 1);
                }
                break;
            case 2:
                if (glyphPixels.size() == 3) {
                    PasteStatWidgets.setBlock(glyphPixels.get(0), gx, gy, 3, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(1), gx, gy + 1, 3, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(2), gx + 1, gy + 2, 1, 1);
                }
                break;
            default:
                if (glyphPixels.size() == 4) {
                    PasteStatWidgets.setBlock(glyphPixels.get(0), gx, gy, 3, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(1), gx, gy + 1, 1, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(2), gx + 2, gy + 1, 1, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(3), gx, gy + 2, 3, 1);
                }
                break;
        }
        // Status LED: 2x1 near the right of the bay, vertically centered.
        PasteStatWidgets.setBlock(ledPip, socketX + 12, bayTop + (bayH - 1) / 2f, 2, 1);
    }

    /**
     * Static accessors expose the relayout callback and parent window to code that holds a
     * TrinketSlot.
     */
    public static Runnable getOnRelayout(TrinketSlot object) {
        return object.onRelayout;
    }

    public static Window getParentWindow(TrinketSlot object) {
        return object.parentWindow;
    }

    private int getDimColor(int color) {
        // Halves each of the red, green and blue channels and forces full alpha. For example,
        // 0xFF38BDF8 becomes channels 0x1C, 0x5E, 0x7C, giving 0xFF1C5E7C.
        return 0xFF000000 | (((color >> 16) & 0xFF) / 2) << 16 | (((color >> 8) & 0xFF) / 2) << 8 | ((color & 0xFF) / 2) ;
    }

    @Override
    public void onClick() {
        if (trinket != null){
            GameScene.show(
                    new WndOptions(Messages.get(TrinketSlot.class, "wnd_title"),
                            trinket.info(),
                            Messages.get(TrinketSlot.class, "btn_unequip"),
                            Messages.get(TrinketSlot.class, "btn_info")){
                        @Override
                        public void onSelect(int index) {
                            // Index 0 is the unequip button and index 1 the info button, matching
                            // the order of the labels passed above.
                            if (index == 0) {
                                // When unequipping returns true the whole parent window closes;
                                // otherwise onRelayout lets the owner refresh the slots in place.
                                if (trinket.doUnequip(Dungeon.hero, true)) {
                                    if (parentWindow != null) parentWindow.hide();
                                } else {
                                    onRelayout.run();
                                }
                            } else if (index == 1){
                                GameScene.show(new WndInfoItem(trinket));
                            }
                        }
                    }
            );
        } else {
            GameScene.selectItem(new WndBag.ItemSelector() {
                @Override
                public String textPrompt() {
                    return Messages.get(TrinketSlot.class, "select_prompt");
                }
                @Override
                public boolean itemSelectable(Item item) {
                    // An item is offered only if it is an EquipTrinket that is not already
                    // equipped and the hero has no equipped trinket of the same kind; everything
                    // else, including non-trinkets, returns false.
                    if (item instanceof EquipTrinket){
                        EquipTrinket trinket = (EquipTrinket) item;
                        if (trinket.isEquipped(Dungeon.hero)) return false;
                        EquipTrinket sameKind = trinket.equippedSameKind(Dungeon.hero);
                        if (sameKind == null){
                            return true;
                        }
                    }
                    return false;
                }
                @Override
                public void onSelect(Item item) {
                    if (item instanceof EquipTrinket) {
                        // The callback closes the parent window once doEquip calls it, and a true
                        // return closes it right away. A false return runs onRelayout instead,
                        // leaving the window open.
                        if (((EquipTrinket) item).doEquip(Dungeon.hero, new Callback() {
                            @Override
                            public void call() {
                                if (parentWindow != null) parentWindow.hide();
                            }
                        })){
                            if (parentWindow != null) parentWindow.hide();
                        } else {
                            onRelayout.run();
                        }
                    }

                }
            });
        }
    }

    @Override
    public void onPointerDown() {
        // A press brightens the border and, when shown, the icon; onPointerUp undoes both.
        chassisBorder.brightness(1.5f);
        if (itemIcon.visible) itemIcon.brightness(1.3f);
        Sample.INSTANCE.play("sounds/click.mp3");
    }

    @Override
    public void onPointerUp() {
        // resetColor clears the press brightness together with the border tint, so the tint must
        // be applied again based on whether a trinket is equipped.
        chassisBorder.resetColor();
        // Equipped slots keep their kind color; empty slots use the palette border.
        if (trinket != null) {
            chassisBorder.color(glyphColor);
        } else {
            chassisBorder.color(PasteThemePalette.current().slotBorder);
        }
        
        if (itemIcon.visible) itemIcon.resetColor();
    }

    public void setParentWindow(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    /**
     * Maps a kind number to a fixed accent and kind index, with any value outside 0 to 2 treated
     * as kind 3. The glyph is rebuilt only when the index or accent actually changes, so repeated
     * updates with the same kind keep the existing blocks.
     */
    private void setKind(int heroClass) {
        int newAccent;
        int newClass;
        switch (heroClass){
            case 0: newAccent = 0xFF38BDF8; newClass = 0; break;
            case 1: newAccent = 0xFFF59E0B; newClass = 1; break;
            case 2: newAccent = 0xFFEC4899; newClass = 2; break;
            default: newAccent = 0xFF94A3B8; newClass = 3; break;
        }
        // Rebuilding removes and re-adds blocks without placing them; updateTrinket calls layout()
        // afterwards to position them.
        if (newClass != slotIndex || newAccent != glyphColor) {
            slotIndex = newClass;
            glyphColor = newAccent;
            buildGlyphPixels(); // rebuilds glyphPixels for the new kind + accent
        }
    }

    /**
     * Passing null empties the slot. Kinds are tested in the order HeavyTrinket, DynamicTrinket,
     * StaticTrinket, so a trinket matching several classes takes the first kind, and null or any
     * other trinket gets kind 3.
     */
    public void updateTrinket(EquipTrinket trinket) {
        this.trinket = trinket;

        PasteThemePalette pal = PasteThemePalette.current();
        boolean hasTrinket = this.trinket != null;
        if (this.trinket instanceof HeavyTrinket) {
            setKind(2);
        } else if (this.trinket instanceof DynamicTrinket) {
            setKind(1);
        } else if (this.trinket instanceof StaticTrinket) {
            setKind(0);
        } else {
            setKind(3);
        }

        // Restamp the palette-mapped chassis elements so the slots track a
        // palette change. Visibility is set by the branch below.
        chassisFill.color(pal.slotFill);
        socketBed.color(pal.socketBed);
        glyphBay.color(pal.glyphBay);
        pinTL.color(pal.pinCol);
        pinTR.color(pal.pinCol);
        pinBL.color(pal.pinCol);
        pinBR.color(pal.pinCol);
        crossH.color(pal.crossCol);
        crossV.color(pal.crossCol);
        guideTL.color(pal.traceCol);
        guideTR.color(pal.traceCol);
        guideBL.color(pal.traceCol);
        guideBR.color(pal.traceCol);

        if (hasTrinket) {
            itemIcon.view(this.trinket);
            itemIcon.visible = true;
            crossH.visible = false;              // socket marks hide around the trinket
            crossV.visible = false;
            guideTL.visible = guideTR.visible = guideBL.visible = guideBR.visible = false;
            // Equipped: border, socket and teeth take the kind color.
            chassisBorder.color(glyphColor);
            socketBorder.color(glyphColor);
            pinToothL.color(glyphColor);
            pinToothR.color(glyphColor);
            ledPip.color(0xFF22C55E);           // equipped LED: green
            // Equipped glyphs use the full accent at full alpha, while empty ones below use the
            // halved accent at 0.5 alpha.
            for (ColorBlock px : glyphPixels) { px.color(glyphColor); px.am = 1.0f; }
            String status = this.trinket.status();
            if (status == null || status.isEmpty()) {
                statusTxt.visible = false;
            } else {
                statusTxt.text(status);
                statusTxt.visible = true;
                // The text is measured now so that layout(), called at the end, works from its
                // current size.
                statusTxt.measure();
            }
        } else {
            itemIcon.visible = false;
            crossH.visible = true;               // socket marks return when empty
            crossV.visible = true;
            guideTL.visible = guideTR.visible = guideBL.visible = guideBR.visible = true;
            chassisBorder.color(pal.slotBorder);
            socketBorder.color(pal.socketBorder);
            pinToothL.color(pal.busCol);
            pinToothR.color(pal.busCol);
            ledPip.color(pal.ledOff);           // off LED
            int c = getDimColor(glyphColor);
            for (ColorBlock px : glyphPixels) { px.color(c); px.am = 0.5f; }
            // Hiding the text also makes layout() skip positioning it.
            statusTxt.visible = false;
        }
        // Re-run layout() so the rebuilt glyph and icon are positioned.
        layout();
    }
}
