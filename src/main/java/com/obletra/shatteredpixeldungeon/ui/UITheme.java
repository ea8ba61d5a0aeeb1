package com.obletra.shatteredpixeldungeon.ui;


import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.messages.Messages;

import com.badlogic.gdx.Gdx;

import Easing2.Interpolation;

public final class UITheme {

	/**
	 * ids must be unique and must match the cases in UIThemeColors.forTheme. current() finds a
	 * theme by id, not by its position in ALL.
	 */
	public static final UITheme MONOCHROME   = new UITheme(0,  "monochrome", "interfaces/status_pane_mono.png",        "interfaces/toolbar_mono.png",        "interfaces/menu_button_mono.png",        0xE6DCC0, 0xF0F0F0, 0xFF242424, 0xFF4A4A4A, 0xCC5C5C5C, 0x99262626, null, 0.50f, 0x181C26, 0x222222, 0xE6DCC0);
	public static final UITheme CELESTIAL    = new UITheme(1,  "celestial",  "interfaces/status_pane.png",             "interfaces/toolbar.png",             "interfaces/menu_button_celestial.png",  0xFDE68A, 0xFDE68A, 0xFF151B2C, 0xFF283654, 0xCC34507A, 0x991A2238, null, 0.50f, 0x131F46, 0x273A4E, 0xFDE68A);
	/**
	 * Skinned constructor: the third argument is the skin, which names the status, toolbar and
	 * menu-button assets. For example, "pearl" gives interfaces/status_pane_pearl.png.
	 */
	public static final UITheme CAIFEN       = new UITheme(2,  "caifen",    "pearl",                                   0xFFC4E2, 0x000000, 0xFFFFFFFF, 0x5C406C, 0x7C5A92, 0.50f, 0x301E44, 0xFCEBF5, 0xFFC4E2);
	public static final UITheme BAILAN       = new UITheme(3,  "bailan",   "orchid",                                 0xC8D0EC, 0x000000, 0xFFEEF0F6, 0x262E52, 0x3B4878, 0.50f, 0x1C2748, 0xE8EEF9, 0xC8D0EC);
	public static final UITheme FENLAN       = new UITheme(4,  "fenlan",   "fenlan",                                 0xDCD2FA, 0x000000, 0xFFFFFFFF, 0x4A3F78, 0x4E4880, 0.50f, 0x252754, 0xF3EBFC, 0xDCD2FA);
	public static final UITheme FROST_SMOKED = new UITheme(5,  "frost_smoked", "interfaces/status_pane_frost_smoked.png",   "interfaces/toolbar_frost_smoked.png",   "interfaces/menu_button_frost_smoked.png",   0xA5E0FF, 0xE8F2FF, 0x991C2A3E, 0xBB2E4464, 0xCC3B567D, 0x88141E2E, "interfaces/chrome_frost_smoked.png", 0.20f, 0x162033, 0x283C58, 0xA5E0FF);
	/**
	 * FROST_ICE is both skinned and frosted: its skin makes light() true, and its 0.16 shadow
	 * alpha makes frosted() true.
	 */
	public static final UITheme FROST_ICE   = new UITheme(6,  "frost_ice",   "frost_ice",                                0xBAE6FD, 0x000000, 0xFFE8F3FF, 0x1A2C46, 0x16243D, 0.16f, 0x2E4870, 0xDCEBFB, 0x7DD3FC);
	public static final UITheme FROST_PRISM = new UITheme(7,  "frost_prism", "interfaces/status_pane_frost_prism.png",  "interfaces/toolbar_frost_prism.png",  "interfaces/menu_button_frost_prism.png",  0xBAE6FD, 0xF0F6FF, 0x99202B48, 0xBB344672, 0xCC4A5D94, 0x88161E36, "interfaces/chrome_frost_prism.png", 0.20f, 0x1C2444, 0x2C3A64, 0xE0C3FC);

	public static final UITheme[] ALL = { MONOCHROME, CELESTIAL, CAIFEN, BAILAN, FENLAN, FROST_SMOKED, FROST_ICE, FROST_PRISM };

	public final int id;
	public final String key;
	public final String statusAsset;
	public final String toolbarAsset;
	public final String menuBtnAsset;
	/**
	 * titleColor is 0xRRGGBB with no alpha byte, so TraitUi.Chip adds full alpha itself.
	 */
	public final int titleColor;      //applied to Window.TITLE_COLOR
	public final int hudTextColor;    //HUD text colour
	public final int slotNormal;      //item slot tint
	public final int slotEquipped;    //item slot tint when equipped
	public final int bagTabActive;    //bag tab fill when active
	public final int bagTabInactive;  //bag tab fill when inactive

	//asset-name suffix for the status, toolbar, menu button, chrome and pane assets;
	//null for themes with fixed asset paths.
	public final String skin;
	//explicit window-chrome atlas path; takes precedence over the skin-derived one.
	public final String chromeAssetOverride;
	//ink colours of skinned themes; 0 for the others.
	public final int itemInk;
	public final int inkText;
	//low values mark the frosted themes (see frosted()).
	public final float windowShadowAlpha;
	//theme preview colours
	public final int previewSky;
	public final int previewSurface;
	public final int previewAccent;

	//themes with fixed asset paths: no skin and no inks.
	private UITheme(int id, String key, String statusAsset, String toolbarAsset, String menuBtnAsset, int titleColor, int hudTextColor, int slotNormal, int slotEquipped, int bagTabActive, int bagTabInactive, String chromeAssetOverride, float windowShadowAlpha, int previewSky, int previewSurface, int previewAccent) {
		// Fixed-path themes pass a null skin and zero inks, so light() is false and paneAsset()
		// gets a null skin.
		this(id, key, statusAsset, toolbarAsset, menuBtnAsset, titleColor, hudTextColor, slotNormal, slotEquipped, bagTabActive, bagTabInactive, null, chromeAssetOverride, 0, 0, windowShadowAlpha, previewSky, previewSurface, previewAccent);
	}

	/**
	 * Skinned themes reuse slotNormal for the equipped tint, and they all get white HUD text, an
	 * inactive bag-tab colour of 0 and no chrome override.
	 */
	private UITheme(int id, String key, String skin, int titleColor, int slotNormal, int bagTabActive, int itemInk, int inkText, float windowShadowAlpha, int previewSky, int previewSurface, int previewAccent) {
		this(id, key, "interfaces/status_pane_" + skin + ".png",
		             "interfaces/toolbar_" + skin + ".png",
		             "interfaces/menu_button_" + skin + ".png",
		             titleColor, 0xFFFFFF, slotNormal, slotNormal, bagTabActive, 0, skin, null, itemInk, inkText, windowShadowAlpha, previewSky, previewSurface, previewAccent);
	}

	private UITheme(int id, String key, String statusAsset, String toolbarAsset, String menuBtnAsset, int titleColor, int hudTextColor, int slotNormal, int slotEquipped, int bagTabActive, int bagTabInactive, String skin, String chromeAssetOverride, int itemInk, int inkText, float windowShadowAlpha, int previewSky, int previewSurface, int previewAccent) {
		this.id = id;
		this.key = key;
		this.statusAsset = statusAsset;
		this.toolbarAsset = toolbarAsset;
		this.menuBtnAsset = menuBtnAsset;
		this.titleColor = titleColor;
		this.hudTextColor = hudTextColor;
		this.slotNormal = slotNormal;
		this.slotEquipped = slotEquipped;
		this.bagTabActive = bagTabActive;
		this.bagTabInactive = bagTabInactive;
		this.skin = skin;
		this.chromeAssetOverride = chromeAssetOverride;
		this.itemInk = itemInk;
		this.inkText = inkText;
		this.windowShadowAlpha = windowShadowAlpha;
		this.previewSky = previewSky;
		this.previewSurface = previewSurface;
		this.previewAccent = previewAccent;
	}

	public static void apply() {
		// Only the title colour is copied into a static, and it changes only when apply() runs.
		// Call it again after the theme setting changes, or TraitUi.accent() keeps the old colour.
		Window.TITLE_COLOR = current().titleColor;
	}

	public static UITheme current() {
		// Without a GL context the stored setting is not read and MONOCHROME is used. An unknown
		// stored id also falls back to MONOCHROME.
		if (Gdx.app == null) return MONOCHROME;
		int id = SPDSettings.uiTheme();
		for (UITheme t : ALL) if (t.id == id) return t;
		return MONOCHROME;
	}

	//per-theme window-chrome atlas path. an explicit override wins; otherwise
	//derived from the skin.
	public String chromeAsset() {
		// MONOCHROME and CELESTIAL have neither an override nor a skin, so they reach path() with
		// a null skin.
		return chromeAssetOverride != null
				? chromeAssetOverride
				: Interpolation.path("interfaces/chrome_", skin, ".png");
	}

	//true for the frost themes, which have a low windowShadowAlpha.
	public boolean frosted() {
		// The 0.40 cut separates the frost themes (0.16 to 0.20) from the rest (0.50). Moving a
		// theme's shadow alpha across it changes frosted().
		return windowShadowAlpha < 0.40f;
	}

	//user-facing name/tagline, looked up by the theme key.
	public String label() {
		return Messages.get(UITheme.class, key + "_label");
	}
	public String tagline() {
		return Messages.get(UITheme.class, key + "_tagline");
	}

	//true for themes that carry a skin.
	public boolean light() {
		// True for CAIFEN, BAILAN, FENLAN and FROST_ICE, the themes built with the skinned
		// constructor.
		return skin != null;
	}

	//pane asset path derived from the skin.
	public String paneAsset() {
		// Fixed-path themes pass a null skin here.
		return Interpolation.path("interfaces/pane_", skin, ".png");
	}

}
