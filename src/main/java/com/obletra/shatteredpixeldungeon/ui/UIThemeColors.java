/*
 * Supplies a fixed colour set for each of the eight UI themes, covering bag chrome, the
 * selected-item panel, trait cards, chips and an equip glow. current() reads the stored theme id
 * from SPDSettings and passes it to forTheme(), which returns one of eight shared instances whose
 * ids match UITheme's ids 0 to 7, so CELESTIAL is 1 in both files. Nothing is cached: each call
 * re-reads the setting, so a caller that reads a colour once keeps the old colour until it is
 * rebuilt. TraitUi.Chip does this for its label tint in its constructor.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.SPDSettings;

/**
 * Instances can only be built inside this class, and every field is final, so each theme's set is
 * shared and never changes after class initialisation.
 */
public final class UIThemeColors {

    public final int buttonText;

    /**
     * Values mix alpha and non-alpha forms. In MONOCHROME, bagHeaderBg 0x33111111 is a translucent
     * dark fill, while bagTitleText 0xFFFFFF has no alpha byte, so its top byte reads as zero.
     */
    public final int bagHeaderBg;
    public final int bagDivider;
    public final int bagCoinPlate;
    public final int bagTitleText;
    public final int bagCurrencyText;
    public final int bagModernHeaderBg;
    public final int bagModernDivider;

    public final int itemHeaderBg;
    public final int itemDivider;
    public final int useBtnDivider;

    public final int resNeutralText;

    /**
     * TraitUi.Chip uses this as the label tint on grey, non-accent chips. It is 0xA8A8A8 in every
     * theme except FROST_ICE, which uses the darker 0x2A4766.
     */
    public final int chipDimText;

    public final int traitCardBg;
    public final int traitCardBorder;
    public final int traitSubActive;
    public final int traitSubInactive;
    public final int traitDivider;
    public final int traitBodyText;

    /**
     * Glow channels are plain floats rather than a packed int. MONOCHROME sets all three to 0, and
     * no channel exceeds 0.24 in any of the eight sets.
     */
    public final float equipGlowR, equipGlowG, equipGlowB;

    /**
     * Parameters are positional and most share the int type, so an argument shifted by one
     * position still compiles and silently lands in the neighbouring field.
     */
    private UIThemeColors(int buttonText,
                          int bagHeaderBg, int bagDivider, int bagCoinPlate,
                          int bagTitleText, int bagCurrencyText,
                          int bagModernHeaderBg, int bagModernDivider,
                          int itemHeaderBg, int itemDivider, int useBtnDivider,
                          int resNeutralText, int chipDimText,
                          int traitCardBg, int traitCardBorder, int traitSubActive, int traitSubInactive,
                          int traitDivider, int traitBodyText,
                          float equipGlowR, float equipGlowG, float equipGlowB) {
        this.buttonText = buttonText;
        this.bagHeaderBg = bagHeaderBg;
        this.bagDivider = bagDivider;
        this.bagCoinPlate = bagCoinPlate;
        this.bagTitleText = bagTitleText;
        this.bagCurrencyText = bagCurrencyText;
        this.bagModernHeaderBg = bagModernHeaderBg;
        this.bagModernDivider = bagModernDivider;
        this.itemHeaderBg = itemHeaderBg;
        this.itemDivider = itemDivider;
        this.useBtnDivider = useBtnDivider;
        this.resNeutralText = resNeutralText;
        this.chipDimText = chipDimText;
        this.traitCardBg = traitCardBg;
        this.traitCardBorder = traitCardBorder;
        this.traitSubActive = traitSubActive;
        this.traitSubInactive = traitSubInactive;
        this.traitDivider = traitDivider;
        this.traitBodyText = traitBodyText;
        this.equipGlowR = equipGlowR;
        this.equipGlowG = equipGlowG;
        this.equipGlowB = equipGlowB;
    }

    /**
     * Re-reads the saved id on every call. For example, after the setting changes from 0 to 5, the
     * next call returns FROST_SMOKED.
     */
    public static UIThemeColors current() {
        return forTheme(SPDSettings.uiTheme());
    }

    /**
     * Any id outside 1 to 7, such as a negative value or 8, falls through to MONOCHROME, the same
     * fallback UITheme.current() uses for an id it cannot find.
     */
    public static UIThemeColors forTheme(int themeId) {
        switch (themeId) {
            case 1: return CELESTIAL;
            case 2: return CAIFEN;
            case 3: return BAILAN;
            case 4: return FENLAN;
            case 5: return FROST_SMOKED;
            case 6: return FROST_ICE;
            case 7: return FROST_PRISM;
            default: return MONOCHROME;
        }
    }

    // ===== per-theme colours: bag chrome, selected-item panel, trait cards,
    //       equip glow =====
    // arguments follow the constructor's field order.
    // colors are 0xRRGGBB or 0xAARRGGBB.

    //--- MONOCHROME ---
    private static final UIThemeColors MONOCHROME = new UIThemeColors(
        0xFFFFFF,
        0x33111111, 0x44FFFFFF, 0x44111111, 0xFFFFFF, 0xEEEEEE,
        0x33FFFFFF,  0x44FFFFFF,
        0x22202020, 0x44B8B8B8, 0x44CCCCCC,
        0xDCE4EC, 0xA8A8A8,
        0xFF1A1A1A, 0xFF686868, 0xE6DCC0, 0x8C8C8C, 0x44FFFFFF, 0xF0F0F0,
        0.0f, 0.0f, 0.0f
    );

    //--- CELESTIAL ---
    private static final UIThemeColors CELESTIAL = new UIThemeColors(
        0xFFFBEB,
        0x4414192B, 0x88FFDF88, 0x55151B2C, 0xFDE68A, 0xFFDF88,
        0x33283A5E,  0x66FFDF88,
        0x22203248, 0x447DD3FC, 0x4493C5FD,
        0xCFE0F8, 0xA8A8A8,
        0xFF151E34, 0xFFFDE68A, 0x7DD3FC, 0x8294B8, 0x88FFDF88, 0xFFFDF0,
        0.1f, 0.08f, 0.22f
    );

    //--- CAIFEN ---
    private static final UIThemeColors CAIFEN = new UIThemeColors(
        0xFFF4FA,
        0x1A521E48, 0x66521E48, 0x22521E48, 0x521E48, 0x521E48,
        0x1A521E48,  0x66521E48,
        0x26281A38, 0x44F4A9D4, 0x44F4A9D4,
        0xF5E6F4, 0xA8A8A8,
        0xCC241830, 0xFFE89EC8, 0xF9A8D4, 0x9D84A8, 0x66F4A9D4, 0xFAF0F8,
        0.12f, 0.05f, 0.14f
    );

    //--- BAILAN ---
    private static final UIThemeColors BAILAN = new UIThemeColors(
        0xEEF4FF,
        0x1A22294A, 0x6622294A, 0x2222294A, 0x22294A, 0x22294A,
        0x1A22294A,  0x6622294A,
        0x261B2542, 0x449EC2FF, 0x449EC2FF,
        0xE6EEFA, 0xA8A8A8,
        0xCC17213D, 0xFF8CA6E2, 0x93C5FD, 0x7D90B8, 0x669EC2FF, 0xF0F5FF,
        0.06f, 0.1f, 0.2f
    );

    //--- FENLAN ---
    private static final UIThemeColors FENLAN = new UIThemeColors(
        0xF2EEFF,
        0x1A2E2558, 0x662E2558, 0x222E2558, 0x2E2558, 0x2E2558,
        0x1A2E2558,  0x662E2558,
        0x26222042, 0x44C8B4FF, 0x44C8B4FF,
        0xEEEAFC, 0xA8A8A8,
        0xCC1C1B38, 0xFFB8A8F0, 0xC4B5FD, 0x8A80B2, 0x66C8B4FF, 0xF4F1FF,
        0.1f, 0.07f, 0.2f
    );

    //--- FROST_SMOKED ---
    private static final UIThemeColors FROST_SMOKED = new UIThemeColors(
        0xEFF7FF,
        0x44162436, 0x669AC0E4, 0x5518283C, 0xC7E4FF, 0xDCEEFF,
        0x337094BA,  0x559AC0E4,
        0x26162436, 0x557CC4F8, 0x5588BCE4,
        0xE8F3FF, 0xA8A8A8,
        0x77142234, 0xBB9AC0E4, 0x7DD3FC, 0x7892B0, 0x6688B8E0, 0xEFF7FF,
        0.06f, 0.12f, 0.2f
    );

    //--- FROST_ICE ---
    private static final UIThemeColors FROST_ICE = new UIThemeColors(
        0xF0F7FF,
        0x1A16304A, 0x6616304A, 0x2216304A, 0x16304A, 0x16304A,
        0x1A16304A,  0x6616304A,
        0x281A2C44, 0x55B8DCFA, 0x55A8D4F8,
        0xF0F7FF, 0x2A4766,
        0x7716263C, 0xCCDCEEFF, 0x93E2FF, 0x7E9CB8, 0x66A8D4F8, 0xF2F8FF,
        0.08f, 0.16f, 0.24f
    );

    //--- FROST_PRISM ---
    private static final UIThemeColors FROST_PRISM = new UIThemeColors(
        0xF2EEFF,
        0x441A2242, 0x66C8B8FA, 0x551D264A, 0xE0D4FF, 0xD8E4FF,
        0x338678C4,  0x55C8B8FA,
        0x281C2244, 0x55B8A8FF, 0x55B4A8F8,
        0xF0F4FF, 0xA8A8A8,
        0x7718203E, 0xCCD8B4FE, 0xA5F3FC, 0x8A84B8, 0x66C8B8FA, 0xF4F2FF,
        0.12f, 0.08f, 0.24f
    );
}
