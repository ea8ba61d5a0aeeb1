/*
 * Holds one immutable set of color values for the library overlay and its list cells for each UI
 * theme, and returns the set that matches a theme index. Eight private static instances are built
 * once when the class loads. Each passes its 40 values by position to the single private
 * constructor, and takes its title color from the UITheme constant of the same name. current()
 * reads the theme index from settings, or uses 0 before the libGDX application exists, and
 * forTheme maps that index to an instance. Callers asking for the same theme share one object, and
 * every field is final, so it never changes after construction.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ui.UITheme;

import com.badlogic.gdx.Gdx;

/**
 * 图鉴：浮层与列表格的配色，按 UITheme 选取。
 */
public final class LibraryThemePalette {

	/**
	 * Not a literal in this class: each instance copies it from the UITheme constant of the same
	 * name, so the overlay title follows that theme's own title color.
	 */
	public final int titleColor;

	/**
	 * Header pair: the header background and its divider color.
	 */
	public final int headerBg;
	public final int headerDivider;

	/**
	 * Card trio of fill, outline and divider, kept together and passed together in the
	 * constructor.
	 */
	public final int cardBg;
	public final int cardBorder;
	public final int cardDivider;

	/**
	 * Two text tones, regular and muted.
	 */
	public final int bodyText;
	public final int mutedText;

	/**
	 * Accent set of four: border, fill, shine and text. The exotic set below repeats this pattern
	 * and adds exoticPreviewBorder alongside the preview slot colors.
	 */
	public final int accentBorder;
	public final int accentFill;
	public final int accentShine;
	public final int accentText;

	/**
	 * The preview slot has only a border and a background; the exotic variant of its border is
	 * stored separately as exoticPreviewBorder.
	 */
	public final int previewSlotBorder;
	public final int previewSlotBg;
	public final int exoticBorder;
	public final int exoticFill;
	public final int exoticShine;
	public final int exoticText;
	public final int exoticPreviewBorder;

	/**
	 * Keycap colors come in enabled and disabled pairs, each a border and a fill.
	 */
	public final int keycapBorder;
	public final int keycapFill;
	public final int keycapDisabledBorder;
	public final int keycapDisabledFill;

	/**
	 * btnSec carries border, fill, shine and text, while btnDis carries border, fill and text but
	 * no shine value.
	 */
	public final int btnSecBorder;
	public final int btnSecFill;
	public final int btnSecShine;
	public final int btnSecText;
	public final int btnDisBorder;
	public final int btnDisFill;
	public final int btnDisText;

	/**
	 * Eight board colors, the last large block before the two pill values in the constructor's
	 * argument order.
	 */
	public final int boardOuterShadow;
	public final int boardTrimBezel;
	public final int boardFrameBody;
	public final int boardWellBg;
	public final int boardRivet;
	public final int boardSlotRim;
	public final int boardSlotBed;
	public final int boardSlotPin;

	/**
	 * Only an idle pill state is held in this palette.
	 */
	public final int pillIdleBorder;
	public final int pillIdleBg;

	/**
	 * Parameter order matches field order, and every static instance passes its values by
	 * position. Because all 40 are plain ints, inserting or reordering a parameter compiles
	 * without error but shifts colors into the wrong slots unless every instance's argument list
	 * is edited in the same place.
	 */
	private LibraryThemePalette(
			int titleColor,
			int headerBg, int headerDivider,
			int cardBg, int cardBorder, int cardDivider,
			int bodyText, int mutedText,
			int accentBorder, int accentFill, int accentShine, int accentText,
			int previewSlotBorder, int previewSlotBg,
			int exoticBorder, int exoticFill, int exoticShine, int exoticText, int exoticPreviewBorder,
			int keycapBorder, int keycapFill, int keycapDisabledBorder, int keycapDisabledFill,
			int btnSecBorder, int btnSecFill, int btnSecShine, int btnSecText,
			int btnDisBorder, int btnDisFill, int btnDisText,
			int boardOuterShadow, int boardTrimBezel, int boardFrameBody, int boardWellBg,
			int boardRivet, int boardSlotRim, int boardSlotBed, int boardSlotPin,
			int pillIdleBorder, int pillIdleBg) {
		// Straight field-by-field copy with no checks; any int is stored exactly as given.
		this.titleColor = titleColor;
		this.headerBg = headerBg;
		this.headerDivider = headerDivider;
		this.cardBg = cardBg;
		this.cardBorder = cardBorder;
		this.cardDivider = cardDivider;
		this.bodyText = bodyText;
		this.mutedText = mutedText;
		this.accentBorder = accentBorder;
		this.accentFill = accentFill;
		this.accentShine = accentShine;
		this.accentText = accentText;
		this.previewSlotBorder = previewSlotBorder;
		this.previewSlotBg = previewSlotBg;
		this.exoticBorder = exoticBorder;
		this.exoticFill = exoticFill;
		this.exoticShine = exoticShine;
		this.exoticText = exoticText;
		this.exoticPreviewBorder = exoticPreviewBorder;
		this.keycapBorder = keycapBorder;
		this.keycapFill = keycapFill;
		this.keycapDisabledBorder = keycapDisabledBorder;
		this.keycapDisabledFill = keycapDisabledFill;
		this.btnSecBorder = btnSecBorder;
		this.btnSecFill = btnSecFill;
		this.btnSecShine = btnSecShine;
		this.btnSecText = btnSecText;
		this.btnDisBorder = btnDisBorder;
		this.btnDisFill = btnDisFill;
		this.btnDisText = btnDisText;
		this.boardOuterShadow = boardOuterShadow;
		this.boardTrimBezel = boardTrimBezel;
		this.boardFrameBody = boardFrameBody;
		this.boardWellBg = boardWellBg;
		this.boardRivet = boardRivet;
		this.boardSlotRim = boardSlotRim;
		this.boardSlotBed = boardSlotBed;
		this.boardSlotPin = boardSlotPin;
		this.pillIdleBorder = pillIdleBorder;
		this.pillIdleBg = pillIdleBg;
	}

	/**
	 * Fallback palette: forTheme returns it for index 0 and for any index it does not recognise.
	 * current() also ends up here before the application is running.
	 */
	private static final LibraryThemePalette MONOCHROME = new LibraryThemePalette(
			UITheme.MONOCHROME.titleColor,
			-300410856, -10725298,
			-267119596, -10987432, 951630008,
			15395562, 9342606,
			-1647424, -13422808, 1224734430, 16775142,
			-10856884, -15987700,
			-3885571, -13950152, 1172166398, 15591934, -10794118,
			-11579569, -266593252, -13750738, -871296751,
			-10461088, -266001115, 687865855, 15395562,
			-13421773, -938076650, 7237230,
			-13356498, -7042186, -14540254, -15592942,
			-1647424, -13882324, -15461356, -14277082,
			-11250604, -14935012);

	/**
	 * Returned for theme index 1.
	 */
	private static final LibraryThemePalette CELESTIAL = new LibraryThemePalette(
			UITheme.CELESTIAL.titleColor,
			-300803024, -5864904,
			-267380436, -11637098, 1081910484,
			15134972, 8954048,
			-278748, -13817832, 1442702986, 16708551,
			-10584410, -16117731,
			-2575106, -13821106, 1357501951, 16109822, -10206060,
			-12691075, -267050440, -14338739, -871557852,
			-11241823, -266654649, 898876925, 15266300,
			-14075308, -938403026, 6848158,
			-11913187, -2841014, -14997699, -15854300,
			-137590, -14338734, -15722455, -14602166,
			-11836281, -15326666);

	/**
	 * Returned for theme index 2.
	 */
	private static final LibraryThemePalette CAIFEN = new LibraryThemePalette(
			UITheme.CAIFEN.titleColor,
			-333179346, -6396788,
			-266464728, -8563848, 1088986824,
			16445687, 11309738,
			-742956, -12115905, 1442830060, 16771317,
			-8563848, -15594984,
			-2575106, -13099954, 1357949948, 16443647, -9550705,
			-9878168, -266004688, -12769218, -870970082,
			-8103550, -265216449, 905554132, 16575477,
			-12308922, -937750236, 8744325,
			-11917246, -2582852, -13952200, -15332065,
			-11798, -12966838, -15134686, -13623746,
			-9548946, -14412242);

	/**
	 * Returned for theme index 3.
	 */
	private static final LibraryThemePalette BAILAN = new LibraryThemePalette(
			UITheme.BAILAN.titleColor,
			-334160070, -9929035,
			-267249101, -11376484, 1084146431,
			15463167, 9215684,
			-7092739, -14732194, 1354750974, 15134975,
			-11639658, -16052192,
			-2575106, -13558446, 1357501951, 16109822, -10336618,
			-12298105, -266919361, -14142121, -871492312,
			-10718035, -266458032, 901304575, 15660287,
			-13812898, -938337744, 7241896,
			-14273447, -7559454, -14998206, -15854554,
			-2299649, -14273447, -15656914, -14602673,
			-11771759, -15261381);

	/**
	 * Returned for theme index 4.
	 */
	private static final LibraryThemePalette FENLAN = new LibraryThemePalette(
			UITheme.FENLAN.titleColor,
			-333768394, -8556363,
			-266988498, -10332263, 1086895359,
			15920895, 9998526,
			-3885571, -13687460, 1356715774, 15984895,
			-10661231, -15922147,
			-1004548, -12444588, 1442173182, 16443647, -8764778,
			-11450494, -266527942, -13489068, -871296988,
			-9542997, -265936310, 903400703, 16052479,
			-13225895, -938142933, 8024737,
			-13291935, -4675344, -14541251, -15593436,
			-1449217, -13686444, -15396053, -14080950,
			-10858356, -14935498);

	/**
	 * Returned for theme index 5. Unlike the instances above it, many of its values are negative
	 * well beyond the title slot, including the keycap, button and pill entries.
	 */
	private static final LibraryThemePalette FROST_SMOKED = new LibraryThemePalette(
			UITheme.FROST_SMOKED.titleColor,
			-669901266, -1149592384,
			-502261208, -866617188, 1082702048,
			15266815, 9217730,
			-13058568, -401262254, 1434309628, 14742270,
			-12163705, -16117477,
			-4160260, -399369392, 1441388031, 16443647, -10075505,
			-867473787, -434822605, -1440007345, -1005775840,
			-865959258, -434361278, 899334372, 15726591,
			-1439677865, -1173284314, 7177633,
			-14075054, -7555876, -400938949, -301066718,
			-2691841, -14272433, -15656410, -14667707,
			-867275892, -602528972);

	/**
	 * Returned for theme index 6.
	 */
	private static final LibraryThemePalette FROST_ICE = new LibraryThemePalette(
			UITheme.FROST_ICE.titleColor,
			-602593733, -861614864,
			-435019468, -579295532, 1168692472,
			15792383, 10008792,
			-8530948, -350732194, 1622861565, 15531775,
			-11107667, -16050910,
			-2575106, -348840361, 1441836028, 16443647, -9548898,
			-581139283, -401135296, -1154331800, -938534101,
			-579164977, -400607918, 1086645503, 15923455,
			-1153936525, -1106042314, 8035000,
			-13743765, -4924161, -350408630, -267379666,
			-1509633, -13941661, -15523789, -14402729,
			-580744267, -535286974);

	/**
	 * Returned for theme index 7.
	 */
	private static final LibraryThemePalette FROST_PRISM = new LibraryThemePalette(
			UITheme.FROST_PRISM.titleColor,
			-602596042, -862411546,
			-435021778, -865831240, 1085845754,
			15659775, 9871048,
			-13058568, -401196460, 1434309628, 14742270,
			-11836778, -16052192,
			-2537745, -399106988, 1441836028, 16443647, -9420135,
			-867016039, -434692040, -1439877545, -1005710556,
			-865173822, -434099638, 952678650, 15920895,
			-1439416733, -1173219282, 7700392,
			-13353365, -4930822, -400677307, -267381463,
			-1646849, -13945508, -15525842, -14406320,
			-866621789, -602398661);

	/** 当前 UITheme 对应的浮层配色 */
	public static LibraryThemePalette current() {
		// 尚未初始化时退回 MONOCHROME
		return forTheme(Gdx.app == null ? 0 : SPDSettings.uiTheme());
	}

	/**
	 * Maps a theme index to one of the shared static instances without allocating or throwing. For
	 * example, forTheme(3) returns BAILAN, while forTheme(8) or forTheme(-1) both fall through to
	 * MONOCHROME.
	 */
	public static LibraryThemePalette forTheme(int theme) {
		switch (theme) {
			case 1:  return CELESTIAL;
			case 2:  return CAIFEN;
			case 3:  return BAILAN;
			case 4:  return FENLAN;
			case 5:  return FROST_SMOKED;
			case 6:  return FROST_ICE;
			case 7:  return FROST_PRISM;
			// Covers 0 and every out-of-range value, so a stale or corrupt settings value still
			// yields a usable palette.
			default: return MONOCHROME;
		}
	}
}
