/*
 * Builds a modal window for one badge, with its doubled icon, title and description stacked and
 * centered in one column, and locked badges dimmed. Layout runs top to bottom using a running pos,
 * and the window width comes from the widest element. A full-screen pointer area closes the window
 * on any click.
 */
package com.obletra.shatteredpixeldungeon.windows;


import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.effects.BadgeBanner;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.PointerArea;

public class WndBadge extends Window {

	public WndBadge( Badges.Badge badge, boolean unlocked ) {

		super();

		Image icon = BadgeBanner.image(badge.image);
		icon.scale.set(2f);
		if (!unlocked) icon.brightness(0.4f);

		add(icon);

		RenderedTextBlock title = PixelScene.renderTextBlock(badge.title(), 9);
		title.maxWidth(117);
		title.align(2);
		title.hardlight(TITLE_COLOR);
		if (!unlocked) title.hardlight(0x888822);
		add(title);

		String desc = badge.desc();
		String progress = Badges.showCompletionProgress(badge);
		// Completion progress is appended directly after the description only when the badge
		// reports some.
		if (progress != null) desc = desc + progress;

		RenderedTextBlock text = PixelScene.renderTextBlock(desc, 6);
		text.maxWidth(117);
		text.align(2);
		if (!unlocked) {
			text.hardlight(0x888888);
			text.setHightlighting(true, 0x888822);
		}
		add(text);

		final float GAP = 4;

		// The widest element plus 4 on each side sets the width. For example, element widths of
		// 32, 100 and 117 give 125.
		float w = Math.max(icon.width(), Math.max(title.width(), text.width())) + 4*2;
		float pos = 0;

		icon.x = (w - icon.width()) / 2;
		icon.y = pos + GAP;
		PixelScene.align(icon);
		pos = icon.y + icon.height();

		title.setPos((w - title.width()) / 2, pos + GAP);
		PixelScene.align(title);
		pos = title.bottom();

		text.setPos((w - text.width()) / 2, pos + GAP);
		PixelScene.align(text);
		pos = text.bottom();

		// Height ends with one more GAP below the text, matching the gap above each element.
		resize((int)w, (int)(pos + GAP));
		
		if (unlocked) {
			BadgeBanner.highlight(icon, badge.image);
		}
		
		// Spans the whole UI camera, so a click anywhere on screen calls onBackPressed.
		Gizmo blocker = new PointerArea(0, 0, PixelScene.uiCamera.width, PixelScene.uiCamera.height) {
			@Override
			public void onClick(PointerEvent event) {
				onBackPressed();
			}
		};
		blocker.camera = PixelScene.uiCamera;
		add(blocker);
	}
}
