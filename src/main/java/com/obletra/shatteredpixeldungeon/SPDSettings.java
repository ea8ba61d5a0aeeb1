package com.obletra.shatteredpixeldungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.HashMap;

/**
 * The player's settings, kept in libGDX preferences. Without a running application (e.g. in
 * tests) they live in memory for the session.
 */
public class SPDSettings {

	public static final String PREFS_FILE = "settings.xml";

	private static Preferences prefs;

	// Used when no application is running, so there are no preferences to store into.
	private static final HashMap<String, Object> memory = new HashMap<>();

	private static Preferences get() {
		if (prefs == null && Gdx.app != null) {
			prefs = Gdx.app.getPreferences( PREFS_FILE );
		}
		return prefs;
	}

	private static boolean getBoolean( String key, boolean defValue ) {
		Preferences p = get();
		if (p != null) return p.getBoolean( key, defValue );
		Object v = memory.get( key );
		return v instanceof Boolean ? (Boolean) v : defValue;
	}

	private static void put( String key, boolean value ) {
		Preferences p = get();
		if (p != null) {
			p.putBoolean( key, value );
			p.flush();
		} else {
			memory.put( key, value );
		}
	}

	private static int getInt( String key, int defValue ) {
		Preferences p = get();
		if (p != null) return p.getInteger( key, defValue );
		Object v = memory.get( key );
		return v instanceof Integer ? (Integer) v : defValue;
	}

	private static void put( String key, int value ) {
		Preferences p = get();
		if (p != null) {
			p.putInteger( key, value );
			p.flush();
		} else {
			memory.put( key, value );
		}
	}

	// *** Game ***

	public static final String KEY_INTRO		= "intro";

	// Whether the intro is still to be shown (true until the first game).
	public static void intro( boolean value ) {
		put( KEY_INTRO, value );
	}

	public static boolean intro() {
		return getBoolean( KEY_INTRO, true );
	}

	public static final String KEY_SUPPORT_NAGGED = "support_nagged";

	// Whether the support prompt has already been shown.
	public static void supportNagged( boolean value ) {
		put( KEY_SUPPORT_NAGGED, value );
	}

	public static boolean supportNagged() {
		return getBoolean( KEY_SUPPORT_NAGGED, false );
	}

	public static final String KEY_TEST_ITEMS = "test_items";

	// Whether new heroes get the test-mode bag.
	public static boolean testItemsEnabled() {
		return getBoolean( KEY_TEST_ITEMS, false );
	}

	// *** Interface ***

	public static final String KEY_UI_THEME = "ui_theme";

	public static void uiTheme( int id ) {
		put( KEY_UI_THEME, id );
	}

	public static int uiTheme() {
		return getInt( KEY_UI_THEME, 0 );
	}

	public static final String KEY_DANMAKU_PREVIEW = "danmaku_preview";

	public static void danmakuPreview( boolean value ) {
		put( KEY_DANMAKU_PREVIEW, value );
	}

	public static boolean danmakuPreview() {
		return getBoolean( KEY_DANMAKU_PREVIEW, true );
	}

	public static final String KEY_FONT_DANMAKU_CIRCUIT = "font_danmaku_circuit";

	// Whether the danmaku circuit windows use the custom font.
	public static void customFontDanmakuCircuit( boolean value ) {
		put( KEY_FONT_DANMAKU_CIRCUIT, value );
	}

	public static boolean customFontDanmakuCircuit() {
		return getBoolean( KEY_FONT_DANMAKU_CIRCUIT, false );
	}

	public static final String KEY_FONT_DANMAKU_PACT = "font_danmaku_pact";

	// Whether the danmaku pact windows use the custom font.
	public static void customFontDanmakuPact( boolean value ) {
		put( KEY_FONT_DANMAKU_PACT, value );
	}

	public static boolean customFontDanmakuPact() {
		return getBoolean( KEY_FONT_DANMAKU_PACT, false );
	}

	public static final String KEY_HERO_STAT_ICONS = "hero_stat_icons";

	// Whether the hero stat window shows icons next to the numbers.
	public static boolean heroStatIcons() {
		return getBoolean( KEY_HERO_STAT_ICONS, true );
	}

	public static final String KEY_HERO_SKY_MODE = "hero_sky_mode";

	// The sky shown behind the hero panel.
	public static int heroSkyMode() {
		return getInt( KEY_HERO_SKY_MODE, 0 );
	}

	public static final String KEY_OPTIMIZED_CLOUD_SKY = "optimized_cloud_sky";

	public static boolean useOptimizedCloudSky() {
		return getBoolean( KEY_OPTIMIZED_CLOUD_SKY, true );
	}

	public static final String KEY_EIV_MOVE_OPT = "eiv_move_opt";

	public static void eivMoveOpt( boolean value ) {
		put( KEY_EIV_MOVE_OPT, value );
	}

	// The smoother movement animation of the Ei-V hero.
	public static boolean eivMoveOpt() {
		return getBoolean( KEY_EIV_MOVE_OPT, false );
	}

	public static final String KEY_CRAFT_ITEM_ICONS = "craft_item_icons";

	// Whether crafting windows show item icons in their texts.
	public static boolean craftItemIcons() {
		return getBoolean( KEY_CRAFT_ITEM_ICONS, true );
	}
}
