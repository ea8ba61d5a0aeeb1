/*
 * A window that lists a contract's description line by line, followed by a right-aligned
 * signature. buildBody splits the description on newlines. Each non-empty line becomes
 * warm-coloured text with a faint rule beneath it.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.NewChrome;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;

public class WndDanmakuContractInfo extends SafeWindow {

	private final String desc;
	private final String signature;

	public WndDanmakuContractInfo(String desc, String signature) {
		super(NewChrome.getDanmakuWindow());
		this.desc = desc;
		this.signature = signature;
		// Width is the smaller of 160 and three quarters of the UI camera width; a camera 180 wide
		// gives 135.
		int w = Math.min(160, (int) (PixelScene.uiCamera.width * 0.75f));
		int h = PixelScene.uiCamera.height - 4;
		initLayout(w, h);
	}

	@Override
	public void buildBody(VBox root) {
		// Subtracts the 16-pixel left and right padding, with a floor of 20 pixels for very narrow
		// windows.
		int innerWidth = Math.max(20, maxLayoutWidth - 32);
		root.pad(24, 16, 16, 16).gap(2);

		String[] lines = desc.split("\n");
		for (String line : lines) {
			if (!line.isEmpty()) {
				RenderedTextBlock text = PixelScene.renderTextBlock(line, 8);
				text.hardlight(0xFFE4B5);
				root.addItem(text, LayoutAlign.STRETCH);
				root.addItem(new ColorBlock(innerWidth, 1, 0x44000000), innerWidth, 1, LayoutAlign.STRETCH);
				root.addSpacer(2);
			} else {
				// A blank line adds a 10-pixel gap instead of text, which separates paragraphs.
				root.addSpacer(10);
			}
		}

		root.addSpacer(8);
		RenderedTextBlock sig = PixelScene.renderTextBlock(DanmakuText.get("signature", signature), 8);
		sig.hardlight(0xFFE4B5);
		root.addItem(sig, LayoutAlign.END);
	}
}
