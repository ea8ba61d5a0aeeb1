/*
 * Picks the colours for the hero stats window from the UI theme setting. Each call to current()
 * builds a new immutable palette of packed colour ints, and the head colour always comes from
 * UITheme's title colour. Themes 1 to 7 have their own value sets; any other index, including 0,
 * uses the default set. The fields are package-private and are read directly by code in this
 * package.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ui.UITheme;

import com.badlogic.gdx.Gdx;

/**
 * A new instance is made on every call to current(), so re-querying after a theme change picks up
 * the new colours.
 */
public final class PasteThemePalette {
    /**
     * Always the current UITheme title colour, whichever case built the palette.
     */
    final int headCol;
    final int busCol;
    final int traceCol;
    final int pinCol;
    final int plateBorderCol;
    final int plateBgCol;
    final int plateDivCol;
    final int nameCol;

    final int srcCol;
    /**
     * StatRow treats a zebra or divider colour of 0 as "draw nothing", so a 0 here would remove
     * that block.
     */
    final int zebraBg;
    final int slotBorder;
    final int slotFill;
    final int socketBorder;
    final int socketBed;
    final int crossCol;
    final int glyphBay;
    final int ledOff;

    /**
     * All seventeen arguments are plain ints and are matched only by position. Every call in
     * current() must follow this exact order, because a swap would still compile.
     */
    private PasteThemePalette(int headCol, int busCol, int traceCol,
                              int pinCol, int plateBorderCol, int plateBgCol,
                              int plateDivCol, int nameCol, int srcCol,
                              int zebraBg, int slotBorder, int slotFill,
                              int socketBorder, int socketBed, int crossCol,
                              int glyphBay, int ledOff) {
        this.headCol = headCol;
        this.busCol = busCol;
        this.traceCol = traceCol;
        this.pinCol = pinCol;
        this.plateBorderCol = plateBorderCol;
        this.plateBgCol = plateBgCol;
        this.plateDivCol = plateDivCol;
        this.nameCol = nameCol;
        this.srcCol = srcCol;
        this.zebraBg = zebraBg;
        this.slotBorder = slotBorder;
        this.slotFill = slotFill;
        this.socketBorder = socketBorder;
        this.socketBed = socketBed;
        this.crossCol = crossCol;
        this.glyphBay = glyphBay;
        this.ledOff = ledOff;
    }

    // Falls back to the default theme while settings are not yet available.
    public static PasteThemePalette current() {
        // When Gdx.app is null the index is 0, which reaches the default branch.
        int t = Gdx.app == null ? 0 : SPDSettings.uiTheme();
        // The title colour is read before the switch, so even the early fallback follows UITheme.
        int titleCol = UITheme.current().titleColor;
        switch (t) {
            case 1:
                // Arguments follow constructor order: title, then bus, trace, pin, plate border,
                // plate background, plate divider, name, source, zebra, slot border, slot fill,
                // socket border, socket bed, cross, glyph bay and LED-off.
                return new PasteThemePalette(
                        titleCol,
                        -11902342, -14405054, -3565522,
                        -10582610, -14272177, -14931396,
                        12111076, 14477560,
                        -14733244, -14405054, -16117218,
                        -15326670, -16447470, -14010035, -16315371, -15063500
                );

            case 2:
                return new PasteThemePalette(
                        titleCol,
                        -9745032, -11519908, -1532216,
                        -7576164, -870049744, -11717536,
                        14205148, 16115444,
                        -2009783738, -9745032, -15134686,
                        -11914666, -15726058, -9745032, -15397602, -12703414
                );

            case 3:
                return new PasteThemePalette(
                        titleCol,
                        -11903862, -13089172, -7559454,
                        -9929035, -870899395, -13417618,
                        12109540, 15134458,
                        -2010893736, -11903862, -15722450,
                        -13878430, -16117728, -11903862, -15920090, -14141862
                );

            case 4:
                return new PasteThemePalette(
                        titleCol,
                        -10858360, -12305046, -4675344,
                        -8556363, -870573256, -12765080,
                        13419752, 15657724,
                        -2010437552, -10858360, -15461590,
                        -13225894, -16053478, -10858360, -15724764, -13686192
                );

            case 5:
                return new PasteThemePalette(
                        titleCol,
                        -2005231944, 1717073046, -861349640,
                        -1432698652, 1427250736, 1720232140,
                        12112620, 15266815,
                        1144410742, -1434937154, 1712462892,
                        -1723176820, -2012540128, -1721004364, 1712133668, -2010892208
                );

            case 6:
                return new PasteThemePalette(
                        titleCol,
                        -1718569768, 2003340466, -855638017,
                        -857936129, 1427514426, 1721286370,
                        12901620, 15792127,
                        1144938632, -1147485978, 1712727612,
                        -1722254430, -2012342232, -1434540854, 1712331564, -2010364832
                );

            case 7:
                return new PasteThemePalette(
                        titleCol,
                        -2004178720, 1718124216, -858213122,
                        -1194804998, 1427512890, 1722333420,
                        13161718, 15791359,
                        1144802432, -1197950734, 1712725558,
                        -1721863508, -2012343256, -1434677048, 1712330027, -2010631076
                );

            // Reached by 0 and by any index not listed, so an out-of-range setting still yields a
            // full palette.
            default:
                return new PasteThemePalette(
                        titleCol,
                        -11908534, -13224394, -6381922,
                        -9934744, -14935012, -13750738,
                        12632256, 15395562,
                        -14277082, -12040120, -15461356,
                        -13487566, -16053493, -11776948, -15724528, -14408668
                );
        }
    }
}
