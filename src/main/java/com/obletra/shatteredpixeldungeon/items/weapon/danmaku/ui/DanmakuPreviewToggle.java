/*
 * Shows a 12x12 button, only while the hero has a DanmakuPactBuff, that flips the danmakuPreview
 * setting and shows its state with one of two icons. The icons and the background are painted
 * pixel by pixel from character grids into textures that are created once and cached by key.
 * refreshIcon() runs on every visible frame but swaps the texture only when the setting differs
 * from the state last drawn, so changes made elsewhere are picked up too.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.badlogic.gdx.graphics.Pixmap;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

public class DanmakuPreviewToggle extends Button {

	/**
	 * Each character picks a pixel color in texture(), and dots or other unlisted characters stay
	 * transparent. Each row needs at least 12 characters.
	 */
	private static final String[] EYE_ON = {
		"............",
		"............",
		"...OOOOOO...",
		"..O..YY..O..",
		".O..YPPY..O.",
		".O..YPPY..O.",
		"..O..YY..O..",
		"...OOOOOO...",
		"............",
		"............"
	};

	private static final String[] EYE_OFF = {
		"............",
		"............",
		"............",
		"............",
		".G........G.",
		"..GGGGGGGG..",
		"...G.G.G.G..",
		"............",
		"............",
		"............"
	};

	private Image bg;
	private Image icon;
	/**
	 * State of the icon last drawn. It starts false to match the off icon created in
	 * createChildren().
	 */
	private boolean shownOn;

	public DanmakuPreviewToggle() {
		super();
		setSize(12, 12);
		visible = false;
	}

	@Override
	public void createChildren() {
		super.createChildren();

		// A null sketch makes texture() draw the framed background instead of an icon.
		bg = new Image(texture("danmaku_preview_toggle_bg", null));
		add(bg);

		icon = new Image(texture("danmaku_preview_toggle_off", EYE_OFF));
		add(icon);
	}

	@Override
	public void layout() {
		super.layout();

		if (bg != null) {
			bg.x = x;
			bg.y = y;
		}

		if (icon != null) {
			icon.x = x;
			icon.y = y + 1;
		}
	}

	@Override
	public void onClick() {
		// Saves the flipped value through SPDSettings, then redraws the icon at once instead of
		// waiting for update().
		SPDSettings.danmakuPreview(!SPDSettings.danmakuPreview());
		Sample.INSTANCE.play("sounds/click.mp3");
		refreshIcon();
	}

	@Override
	public void onPointerDown() {
		if (icon != null) {
			icon.brightness(1.5f);
		}
	}

	@Override
	public void onPointerUp() {
		if (icon != null) {
			icon.resetColor();
		}
	}

	@Override
	public void update() {
		super.update();

		boolean shouldShow = Dungeon.hero != null && Dungeon.hero.buff(DanmakuPactBuff.class) != null;
		if (shouldShow != visible) {
			visible = shouldShow;
		}

		if (visible && icon != null) {
			refreshIcon();
		}
	}

	private void refreshIcon() {
		boolean on = SPDSettings.danmakuPreview();
		// Skips the work when the drawn state already matches; the texture check covers an icon
		// that has no texture yet.
		if (on == shownOn && icon.texture != null) {
			return;
		}
		shownOn = on;
		icon.texture(texture(on ? "danmaku_preview_toggle_on" : "danmaku_preview_toggle_off", on ? EYE_ON : EYE_OFF));
	}

	private static SmartTexture texture(String key, String[] sketch) {
		// A cached texture is reused as it is, so a sketch only matters the first time its key is
		// built.
		if (TextureCache.contains(key)) {
			return TextureCache.get(key);
		}

		SmartTexture texture = TextureCache.create(key, 12, 12);
		// Nearest filtering keeps the 12x12 pixels sharp when the texture is scaled.
		texture.filter(Texture.NEAREST, Texture.NEAREST);

		Pixmap bmp = texture.bitmap;
		// With blending off, drawPixel writes transparent colors as they are instead of mixing
		// them over existing pixels.
		bmp.setBlending(Pixmap.Blending.None);

		for (int r = 0; r < 12; r++) {
			for (int c = 0; c < 12; c++) {
				int color = 0x00000000;
				if (sketch == null) {
					// For the background, the corners are transparent, the rest of the outer ring
					// gets one color and the inside gets another.
					boolean edge = (c == 0 || r == 0 || c == 11 || r == 11);
					boolean corner = ((c == 0 || c == 11) && (r == 0 || r == 11));
					if (corner) {
						color = 0x00000000;
					} else if (edge) {
						color = 0x2A2430C0;
					} else {
						color = 0x16121AB0;
					}
				} else {
					// Rows past the end of the sketch stay transparent; with 10-row sketches, rows
					// 10 and 11 are empty.
					if (r < sketch.length) {
						char ch = sketch[r].charAt(c);
						switch (ch) {
							case 'O':
								color = 0xECE6DCFF;
								break;
							case 'Y':
								color = 0xE8A03CFF;
								break;
							case 'P':
								color = 0xFFDE78FF;
								break;
							case 'G':
								color = 0x8A8690FF;
								break;
							default:
								color = 0x00000000;
								break;
						}
					}
				}
				bmp.drawPixel(c, r, color);
			}
		}

		texture.bitmap(bmp);
		return texture;
	}
}
