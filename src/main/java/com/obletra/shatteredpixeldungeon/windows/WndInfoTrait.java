/*
 * Builds the information window for a trait, choosing one of two layouts from the uiTheme setting.
 * Setting 0 gives a plain icon title followed by the description and an active/inactive note. Any
 * other value gives a header holding a TraitBadge, the name and a coloured active/inactive
 * subtitle, then a divider and the description in theme colours. TraitBadge draws the trait icon
 * over either celestial decorations (theme 1) or a bordered card, and fades parts when the trait
 * is inactive.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.UITheme;
import com.obletra.shatteredpixeldungeon.ui.UIThemeColors;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

public class WndInfoTrait extends SafeWindow {

	private static final float WIDTH = 120f;

	private final Trait trait;

	public WndInfoTrait(Trait trait) {
		this.trait = trait;
		initLayout(120, maxScreenHeight(16));
	}

	@Override
	public void buildBody(VBox content) {
		content.pad(0, 0, 2, 0).gap(3f);
		int uiTheme = SPDSettings.uiTheme();
		if (uiTheme != 0) {
			UIThemeColors c = UIThemeColors.current();
			// Theme 1 picks the celestial badge; every other non-zero theme picks the card badge.
			boolean celestial = uiTheme == 1;
			final float badgeW = 30f;
			final float badgeH = 24f;
			// The text column gets what remains beside the badge and the 4-pixel header gap: 120 -
			// 30 - 4 = 86.
			final float textW = WIDTH - badgeW - 4f;
			TraitBadge badge = new TraitBadge(trait, c, celestial);
			badge.setSize(badgeW, badgeH);
			VBox text = new VBox();
			text.gap(2f);
			RenderedTextBlock title = PixelScene.renderTextBlock(trait.name(), 9);
			title.hardlight(UITheme.current().titleColor);
			text.addItem(title, LayoutAlign.STRETCH);
			RenderedTextBlock sub = PixelScene.renderTextBlock(
					Messages.get(this, trait.isActive() ? "sub_active" : "sub_inactive"), 6);
			sub.hardlight(trait.isActive() ? c.traitSubActive : c.traitSubInactive);
			text.addItem(sub, LayoutAlign.STRETCH);
			HBox header = new HBox();
			header.gap(4f);
			header.addItem(badge, badgeW, badgeH, LayoutAlign.CENTER);
			header.addFlex(text, 1f, LayoutAlign.CENTER);
			// The text column is packed at its own 86-pixel width first, then the header at the
			// full 120.
			text.packToWidth(textW);
			header.packToWidth(WIDTH);
			content.addItem(header, WIDTH, -1f, LayoutAlign.STRETCH);
			// A 1-pixel rule in the theme's divider colour separates the header from the
			// description.
			content.addItem(new ColorBlock(WIDTH, 1f, c.traitDivider), WIDTH, 1f, LayoutAlign.STRETCH);
			RenderedTextBlock desc = PixelScene.renderTextBlock(trait.traitDesc(), 6);
			desc.hardlight(c.traitBodyText);
			content.addItem(desc, LayoutAlign.STRETCH);
		} else {
			IconTitle title = new IconTitle();
			Image image = new Image("fpd/png/traits.png");
			image.frame(TraitsSpriteSheet.getFilm().get(trait.icon()));
			title.icon(image);
			title.label(trait.name(), Window.TITLE_COLOR);
			title.setRect(0, 0, WIDTH, 0);
			content.addItem(title, WIDTH, title.height(), LayoutAlign.STRETCH);
			content.addSpacer(3f);
			// This layout shows no colour for the active state, so a mono_active or mono_inactive
			// note is appended after a blank line.
			String text = trait.traitDesc() + "\n\n" + Messages.get(this, trait.isActive() ? "mono_active" : "mono_inactive");
			content.addItem(PixelScene.renderTextBlock(text, 6), LayoutAlign.STRETCH);
		}
	}

	/**
	 * The caller sets the badge to 30x24. layout places each part relative to x and y, and only
	 * the parts built for the chosen mode exist, so every reference is null-checked.
	 */
	public static final class TraitBadge extends Component {
		private Image icon;
		private ColorBlock cardBorder;
		private ColorBlock cardFill;
		private Image cloudBg;
		private Image leftWing;
		private Image rightWing;
		private Image starFx;
		private final boolean celestial;

		public TraitBadge(Trait trait, UIThemeColors c, boolean celestial) {
			this.celestial = celestial;
			if (celestial) {
				// The decorations texture is ensured before any Image is built from its cache key.
				Chrome.ensureCelestialDecorationsTexture();
				Object cache = Chrome.CACHE_KEY_CELESTIAL_DECO;
				cloudBg = new Image(cache);
				cloudBg.frame(0, 0, 26, 14);
				// Inactive traits keep only the faded cloud at 0.35 alpha; the wings and star are
				// added only for active ones.
				if (!trait.isActive()) {
					cloudBg.alpha(0.35f);
				}
				add(cloudBg);
				if (trait.isActive()) {
					leftWing = new Image(cache);
					leftWing.frame(38, 0, 6, 9);
					add(leftWing);
					rightWing = new Image(cache);
					rightWing.frame(45, 0, 6, 9);
					add(rightWing);
					starFx = new Image(cache);
					starFx.frame(28, 0, 9, 9);
					add(starFx);
				}
			} else {
				cardBorder = new ColorBlock(22f, 22f, c.traitCardBorder);
				if (!trait.isActive()) cardBorder.alpha(0.45f);
				add(cardBorder);
				// The 20x20 fill sits 1 pixel inside the 22x22 border (layout offsets 5,2 against
				// 4,1), leaving a 1-pixel frame; only the border fades when the trait is inactive.
				cardFill = new ColorBlock(20f, 20f, c.traitCardBg);
				add(cardFill);
			}
			icon = new Image("fpd/png/traits.png");
			icon.frame(TraitsSpriteSheet.getFilm().get(trait.icon()));
			// The icon fades to half opacity for inactive traits in both modes.
			if (!trait.isActive()) icon.alpha(0.5f);
			add(icon);
		}

		@Override
		public void layout() {
			if (celestial) {
				if (cloudBg != null) {
					cloudBg.x = x + 4f;
					cloudBg.y = y + 8f;
				}
				if (leftWing != null) {
					leftWing.x = x + 3f;
					leftWing.y = y + 7f;
				}
				if (rightWing != null) {
					rightWing.x = x + 25f;
					rightWing.y = y + 7f;
				}
				if (starFx != null) {
					starFx.x = x + 20f;
					starFx.y = y;
				}
			} else {
				if (cardBorder != null) {
					cardBorder.x = x + 4;
					cardBorder.y = y + 1;
				}
				if (cardFill != null) {
					cardFill.x = x + 5;
					cardFill.y = y + 2;
				}
			}
			if (icon != null) {
				// The icon is offset 9 pixels in celestial mode and 7 on the card, with the same
				// vertical offset of 4.
				icon.x = x + (celestial ? 9 : 7);
				icon.y = y + 4;
			}
		}
	}
}
