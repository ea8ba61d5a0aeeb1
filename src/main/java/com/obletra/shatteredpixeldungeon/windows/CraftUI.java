/*
 * Shared helpers for crafting windows: inline item icons in text, color tags, text placement, a
 * slot that shows a cross when empty, ratio bars and a window header. icons() scans text with a
 * regex built from localized item names and wraps each match in an <i:...> tag. The provider
 * installed on RenderedTextBlock then turns that key back into an ItemSprite or the energy icon.
 * The name map, energy key, pattern and provider are static state rebuilt together whenever
 * Messages.lang() changes. The other helpers build widgets and add them straight to the given
 * Group.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.items.Dewdrop;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Waterskin;
import com.obletra.shatteredpixeldungeon.items.armor.MailArmor;
import com.obletra.shatteredpixeldungeon.items.armor.ScaleArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.LamellarArmor;
import com.obletra.shatteredpixeldungeon.items.food.Berry;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.items.food.newfood.LongxuVeg;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Mushroom;
import com.obletra.shatteredpixeldungeon.items.food.newfood.SlimeBall;
import com.obletra.shatteredpixeldungeon.items.materials.BoneChips;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.Cobweb;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.LargeBone;
import com.obletra.shatteredpixeldungeon.items.materials.LeatherMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.WoodMaterial;
import com.obletra.shatteredpixeldungeon.messages.Languages;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.InventorySlot;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CraftUI {

	/**
	 * Private so the class is used only through its static members.
	 */
	private CraftUI() {}

	/*---- 图标 ----*/

	private static Languages initializedLang;

	/**
	 * Localized energy word; matches of it render as the small energy icon instead of an item
	 * sprite.
	 */
	private static String energyKey;

	/**
	 * Several names can map to one class: cloth and cobweb each also get an alternate name.
	 */
	private static final LinkedHashMap<String, Class<? extends Item>> ICON_ITEMS = new LinkedHashMap<>();

	/**
	 * Stays null until a build runs with Gdx.audio set; icons() returns text unchanged while it is
	 * null.
	 */
	private static Pattern ICON_PATTERN;

	/**
	 * Rebuilds the name-to-class map and the match pattern only on the first call or after the
	 * language changes. Returns early with nothing built while Gdx.audio is null.
	 */
	private static void ensureIconsInitialized() {
		if (Gdx.audio == null) return;
		Languages curLang = Messages.lang();
		// Compares language identity, so a call in the same language reuses the built pattern,
		// while a switch rebuilds the map, energy key, pattern and provider together.
		if (ICON_PATTERN != null && curLang == initializedLang) return;
		initializedLang = curLang;

		// Cleared first so names from the previous language cannot survive a switch.
		ICON_ITEMS.clear();
		// A later put with the same text replaces the earlier class, so if two entries translate
		// to one string, the lower entry wins.
		putIconItem(Messages.get(SlimeBall.class, "name"), SlimeBall.class);
		putIconItem(Messages.get(CraftUI.class, "ice_seed"), Icecap.Seed.class);
		putIconItem(Messages.get(CraftUI.class, "fire_seed"), Firebloom.Seed.class);
		putIconItem(Messages.get(LongxuVeg.class, "name"), LongxuVeg.class);
		putIconItem(Messages.get(IronChunk.class, "name"), IronChunk.class);
		putIconItem(Messages.get(WoodMaterial.class, "name"), WoodMaterial.class);
		putIconItem(Messages.get(LeatherMaterial.class, "name"), LeatherMaterial.class);
		putIconItem(Messages.get(ClothMaterial.class, "name"), ClothMaterial.class);
		putIconItem(Messages.get(CraftUI.class, "cloth_alt"), ClothMaterial.class);
		putIconItem(Messages.get(VineMaterial.class, "name"), VineMaterial.class);
		putIconItem(Messages.get(Cobweb.class, "name"), Cobweb.class);
		putIconItem(Messages.get(CraftUI.class, "cobweb_alt"), Cobweb.class);
		putIconItem(Messages.get(MailArmor.class, "name"), MailArmor.class);
		putIconItem(Messages.get(ScaleArmor.class, "name"), ScaleArmor.class);
		putIconItem(Messages.get(LamellarArmor.class, "name"), LamellarArmor.class);
		putIconItem(Messages.get(LargeBone.class, "name"), LargeBone.class);
		putIconItem(Messages.get(BoneChips.class, "name"), BoneChips.class);
		putIconItem(Messages.get(CraftUI.class, "raw_meat"), MysteryMeat.class);
		putIconItem(Messages.get(CraftUI.class, "ration_alt"), Food.class);
		putIconItem(Messages.get(CraftUI.class, "berry_alt"), Berry.class);
		putIconItem(Messages.get(Dewdrop.class, "name"), Dewdrop.class);
		putIconItem(Messages.get(Waterskin.class, "name"), Waterskin.class);
		putIconItem(Messages.get(Mushroom.class, "name"), Mushroom.class);

		// 能量值图标：映射到 Icons.ENERGY_SML，而非物品精灵
		energyKey = Messages.get(CraftUI.class, "energy");

		// 按长度降序排序，确保正则优先匹配更长的名称
		ArrayList<String> keys = new ArrayList<>(ICON_ITEMS.keySet());
		// Same filter as putIconItem: null, empty or "Ms:"-prefixed text stays out of the pattern.
		if (energyKey != null && !energyKey.isEmpty() && !energyKey.startsWith("Ms:")) {
			keys.add(energyKey);
		}
		// Regex alternation takes the first branch that matches, so with both "Iron" and "Iron
		// chunk" present, the longer one is tried first and tagged whole.
		keys.sort((a, b) -> b.length() - a.length());

		StringBuilder alternation = new StringBuilder();
		for (String key : keys) {
			// Quoting makes regex metacharacters in a translation match literally; the leading '|'
			// joins each name onto the tag branch compiled below.
			alternation.append('|').append(Pattern.quote(key));
		}
		// 先匹配文本中已有的 <...> 标签，使其原样保留
		ICON_PATTERN = Pattern.compile("<[^<>]*>" + alternation);
		// A global hook on RenderedTextBlock, replaced on every rebuild; it reads the current map
		// and energy key each time it is called.
		RenderedTextBlock.iconProvider = key -> {
			if (key == null) return null;
			if (key.equals(energyKey)) {
				return Icons.get(Icons.ENERGY_SML);
			}
			Class<? extends Item> cls = ICON_ITEMS.get(key);
			if (cls == null) return null;
			try {
				// Builds a fresh item per icon through its no-arg constructor; any exception
				// yields null instead of a sprite.
				Item item = cls.getDeclaredConstructor().newInstance();
				return new ItemSprite(item);
			} catch (Exception e) {
				return null;
			}
		};
	}

	/**
	 * Null, empty and "Ms:"-prefixed text never becomes a pattern key.
	 */
	private static void putIconItem(String key, Class<? extends Item> cls) {
		if (key == null || key.isEmpty() || key.startsWith("Ms:")) return;
		ICON_ITEMS.put(key, cls);
	}

	/**
	 * 将文本中匹配到的物品名包裹进 <i:...> 标签，由 RenderedTextBlock 就地渲染为图标。
	 * 未开启物品图标设置时原样返回。
	 */
	public static String icons(String text) {
		if (text == null) return null;
		if (Gdx.audio == null) return text;
		// With the setting off, no <i:...> tags are added and the pattern is not built.
		if (!SPDSettings.craftItemIcons()) return text;
		ensureIconsInitialized();
		if (ICON_PATTERN == null) return text;
		Matcher m = ICON_PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String g = m.group();
			// 已有标签按原样保留，只把物品名包成 <i:...>
			boolean isTag = g.charAt(0) == '<';
			String repl = isTag ? g : ("<i:" + g + ">");
			// quoteReplacement keeps a '$' or '\' in a name from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(repl));
		}
		// Copies the text after the last match; with no match, the whole text comes back
		// unchanged.
		m.appendTail(sb);
		return sb.toString();
	}

	/*---- 标签 ----*/

	public static String tag(String color, Object content) {
		// Example: tag("g", 5) gives "<g>5</>". Content goes through string concatenation, so null
		// prints as "null".
		return "<" + color + ">" + content + "</>";
	}

	/** 带分段颜色标签的百分比文本。 */
	public static String pct(int pct) {
		// Bands are 75 and up green, 50 to 74 yellow, and below 50 orange; for example, 60 gives
		// "<y>60%</>". Values are not clamped.
		String c = pct >= 75 ? "g" : (pct >= 50 ? "y" : "o");
		return "<" + c + ">" + pct + "%</>";
	}

	/** 百分率对应的 hardlight 颜色（与 pct() 的分段一致），用于比例条等。 */
	public static int pctColor(int pct) {
		// Example: 80 gives 0x44FF44, 50 gives 0xFFFF44 and 49 gives 0xFF8800.
		return pct >= 75 ? 0x44FF44 : (pct >= 50 ? 0xFFFF44 : 0xFF8800);
	}

	/*---- 渲染 ----*/

	public static RenderedTextBlock text(Group g, String s, int size, float x, float y, int maxW, int hardlight) {
		RenderedTextBlock tb = PixelScene.renderTextBlock(size);
		// A maxW of 0 or less leaves the width unbounded, and a hardlight of -1 keeps the default
		// color.
		if (maxW > 0) tb.maxWidth(maxW);
		tb.text(s);
		if (hardlight != -1) tb.hardlight(hardlight);
		tb.setPos(x, y);
		PixelScene.align(tb);
		g.add(tb);
		return tb;
	}

	/* 右对齐文本：rightX 为右边缘 */
	public static RenderedTextBlock textRight(Group g, String s, int size, float rightX, float y) {
		RenderedTextBlock tb = PixelScene.renderTextBlock(s, size);
		// Width is read after the text is rendered, so the right edge lands on rightX; a block 30
		// wide at rightX 100 starts at x 70.
		tb.setPos(rightX - tb.width(), y);
		PixelScene.align(tb);
		g.add(tb);
		return tb;
	}

	/** 能量开关图标：on 为 true 时取第二帧。 */
	public static Image energyToggleIcon(boolean on) {
		Image image = new Image("fpd/png/energy_toggle.png");
		// Two 16x14 frames sit side by side, off at x 0 and on at x 16; scaled by half, the icon
		// shows as 8x7.
		image.frame(on ? 16 : 0, 0, 16, 14);
		image.scale.set(0.5f);
		return image;
	}

	/*---- 物品槽：空槽中央显示“十”字 ----*/

	public static class Slot extends InventorySlot {

		/**
		 * When false, empty slots stay blank.
		 */
		private boolean showPlus;
		private ColorBlock plusH;
		private ColorBlock plusV;

		public Slot() {
			// Default is an empty slot with the cross shown.
			this(null, true);
		}

		/** showPlus 为 false 时空槽不显示占位“十”字。 */
		public Slot(Item item, boolean showPlus) {
			super(item);
			this.showPlus = showPlus;
			// refreshEmpty checks plusH for null, so it works whether or not the cross exists yet.
			refreshEmpty();
		}

		@Override
		public void createChildren() {
			super.createChildren();

			/* 空槽占位用的“十”字，颜色取标题色 */
			final int PLUS = 0xFF000000 | (Window.TITLE_COLOR & 0x00FFFFFF);
			plusH = new ColorBlock(7, 1, PLUS);
			plusV = new ColorBlock(1, 7, PLUS);
			/* 淡化为半透明 */
			plusH.alpha(0.45f);
			plusV.alpha(0.45f);
			add(plusH);
			add(plusV);
		}

		@Override
		public void item(Item item) {
			super.item(item);
			refreshEmpty();
		}

		private void refreshEmpty() {
			// Re-enabled on every item change, so an empty slot stays enabled.
			enable(true);
			boolean plusVisible = item == null;
			/* 空槽时隐藏残留的物品精灵 */
			if (plusVisible && sprite != null) sprite.visible(false);
			if (plusH != null) {
				plusH.visible = plusV.visible = showPlus && plusVisible;
			}
		}

		@Override
		public void layout() {
			super.layout();
			if (plusH != null) {
				// Example: a slot at x 10 with width 20 gives cx 20. The 7-wide horizontal bar
				// then starts at 17 and the vertical bar sits at 20, so both cross at cx.
				float cx = (float) Math.floor(x + width / 2);
				float cy = (float) Math.floor(y + height / 2);
				plusH.x = cx - 3; plusH.y = cy;
				plusV.x = cx;     plusV.y = cy - 3;
			}
		}

		@Override
		public synchronized void update() {
			super.update();
			// Hides the sprite on every frame while the slot is empty, not only when item() is
			// called.
			if (item == null && sprite != null) sprite.visible = false;
		}
	}

	/*---- 比例条：由轨道 + 按比例着色的填充条构成 ----*/

	public static void bar(Group g, float x, float y, float w, float ratio, int hardlight) {
		final int TRACK = 0x99000000;   /* 半透明黑色轨道 */
		ColorBlock track = new ColorBlock(w, 3, TRACK);
		track.x = x; track.y = y;
		g.add(track);

		// Ratio is clamped to 0..1; at 0, only the track is drawn.
		float r = Math.max(0f, Math.min(1f, ratio));
		if (r > 0) {
			// Example: w 50 and ratio 0.33 give a fill 16 wide. Any positive ratio gets at least 1
			// pixel, and hardlight is drawn as RGB at full alpha.
			ColorBlock fill = new ColorBlock(Math.max((int) (w * r), 1), 3, 0xFF000000 | hardlight);
			fill.x = x; fill.y = y;
			g.add(fill);
		}
	}

	/*---- 窗口与分区页眉 ----*/

	/** 窗口宽度限制在 112 与视口宽度减去 16 之间。 */
	public static int winWidth(int w) {
		// Example: with a ui camera 200 wide, 300 becomes 184 and 80 becomes 112. Below a 128-wide
		// camera, the 112 floor wins over the viewport bound.
		return Math.max(112, Math.min(w, PixelScene.uiCamera.width - 16));
	}

	/** art 为 artisan_stations.png 的帧索引；返回页眉高度。 */
	public static float header(Group g, int art, String title) {
		// Frames are 16x16 cells in one row; art 2 starts at x 32.
		Image icon = new Image("fpd/png/artisan_stations.png", art * 16, 0, 16, 16);
		icon.x = 4;
		icon.y = 2;
		PixelScene.align(icon);
		g.add(icon);

		RenderedTextBlock tb = PixelScene.renderTextBlock(title, 9);
		tb.hardlight(Window.TITLE_COLOR);
		/* 位于图标右侧，并与图标垂直居中 */
		tb.setPos(icon.x + 16 + 4, icon.y + (16 - tb.height()) / 2);
		PixelScene.align(tb);
		g.add(tb);

		// Fixed value that does not depend on the title height; the icon itself ends at y 18.
		return 21;
	}

}
