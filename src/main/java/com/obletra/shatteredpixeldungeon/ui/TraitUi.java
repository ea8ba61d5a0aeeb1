package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.ui.Component;

import Easing2.Interpolation;

import layout.ViewAlignment;

public final class TraitUi {

	//the theme's accent colour, read live from Window.TITLE_COLOR so it always
	//follows whichever UI theme is active.
	public static int accent() {
		return Window.TITLE_COLOR;
	}

	//////////////////////////////////////////////////////
	///           SPRITE SHEET  (traits.png)           ///
	//////////////////////////////////////////////////////

	private static final String TRAITS_SHEET = "fpd/png/traits.png";

	/**
	 * Builds a new Image on every call, so each caller gets its own instance to position. idx
	 * selects the frame from the traits sheet's film.
	 */
	public static Image icon(int idx) {
		Image img = new Image(TRAITS_SHEET);
		Interpolation.frame(idx, TraitsSpriteSheet.getFilm(), img);
		return img;
	}
	
	//////////////////////////////////////////////////////
	///             GEOMETRY / PLACEMENT               ///
	//////////////////////////////////////////////////////

	//positions a block and sizes it, clamping negative sizes to zero.
	public static void place(ColorBlock cb, float x, float y, float w, float h) {
		cb.x = x;
		cb.y = y;
		cb.size(Math.max(0, w), Math.max(0, h));
	}

	//////////////////////////////////////////////////////
	///                SHARED CHIP                     ///
	//////////////////////////////////////////////////////

	//Tag chip: `accentFill` paints an accent block; otherwise a grey button
	//background.
	public static class Chip extends Component {
		private NinePatch bg;
		private ColorBlock fill;
		private RenderedTextBlock txt;

		public Chip( String text, boolean accentFill ) {
			if (accentFill) {
				// Window.TITLE_COLOR holds 0xRRGGBB, so the alpha byte is forced to opaque here.
				// The accent is read only once, at construction, so a chip built before a theme
				// switch keeps the old colour.
				fill = new ColorBlock(1, 1, 0xFF000000 | accent());
				add(fill);
			} else {
				bg = Chrome.get( Chrome.Type.GREY_BUTTON );
				add( bg );
			}
			txt = PixelScene.renderTextBlock( text, 5 );
			//dark label on the accent fill for contrast, tinted UI text on the
			//default chip.
			txt.hardlight(accentFill ? 0x202020 : UIThemeColors.current().chipDimText);
			add ( txt );

			// Same padding as reqWidth() and reqHeight(). Change all three together, or the chip's
			// initial size and its reported size will differ.
			width = txt.width() + 5;
			height = txt.height() + 2;
		}

		@Override
		public void layout() {
			super.layout();
			// The constructor sets exactly one of bg and fill, so each one is null-checked.
			if (bg != null) {
				bg.x = x;
				bg.y = y;
				bg.size( width, height );
			}
			if (fill != null) place(fill, x, y, width, height);

			txt.setPos( ViewAlignment.centerX( txt, width, 2f, x ),
					ViewAlignment.centerY( txt, height, 2f, y ) );
			// Centring can leave fractional coordinates, and align snaps the label back to whole
			// pixels.
			PixelScene.align( txt );
		}

		//text's own height plus 1px of padding above and below.
		public float reqHeight() {
			return txt.height() + 2;
		}

		//text's own width plus 2.5px of padding on each side.
		public float reqWidth() {
			return txt.width() + 5;
		}
	}

	//////////////////////////////////////////////////////
	///           DASHED PLACEHOLDER BOX               ///
	//////////////////////////////////////////////////////
	//a dashed 1px ring in the given colour: 2px segments every 3px along each
	//edge. a single ColorBlock can't dash, so the segments are rebuilt in layout().
	public static class DashedBox extends Component {
		private final int color;
		private Group dashes;

		public DashedBox(int color) {
			this.color = color;
		}

		private void dash(float px, float py, float pw, float ph) {
			ColorBlock b = new ColorBlock(1, 1, color);
			place(b, px, py, pw, ph);
			dashes.add(b);
		}

		@Override
		public void createChildren() {
			super.createChildren();
			dashes = new Group();
			add(dashes);
		}

		@Override
		public void layout() {
			super.layout();
			// layout() rebuilds every segment, so the old ones are destroyed first or they would
			// pile up on each relayout. The snapshot lets destroy() alter the group during the
			// loop, and null slots are skipped.
			for (Gizmo g : dashes.membersSnapshot()) if (g != null) g.destroy();
			dashes.clear();

			// Sizes are truncated to whole pixels. Width 8 gives top and bottom dashes at 0, 3 and
			// 6, each 2px wide, while width 7 makes the last one 1px. Zero width draws no top or
			// bottom dashes.
			int step = 3;
			int ww = (int) width, hh = (int) height;
			//top + bottom
			for (int dx = 0; dx < ww; dx += step) {
				int seg = Math.min(step - 1, ww - dx);
				dash(x + dx, y,            seg, 1);
				dash(x + dx, y + hh - 1,   seg, 1);
			}
			//left + right
			for (int dy = step; dy < hh - 1; dy += step) {
				int seg = Math.min(step - 1, hh - 1 - dy);
				dash(x,            y + dy, 1, seg);
				dash(x + ww - 1,   y + dy, 1, seg);
			}
		}
	}

	//////////////////////////////////////////////////////
	///                  1px OUTLINE                   ///
	//////////////////////////////////////////////////////
	//a hollow 1px border in the given colour (four ColorBlock edges with an open
	//middle).
	public static class Outline extends Component {
		private final int color;
		private ColorBlock t, b, l, r;

		public Outline(int color) {
			this.color = color;
			t = new ColorBlock(1, 1, color); add(t);
			b = new ColorBlock(1, 1, color); add(b);
			l = new ColorBlock(1, 1, color); add(l);
			r = new ColorBlock(1, 1, color); add(r);
		}

		@Override
		public void layout() {
			super.layout();
			// With width 10 and height 6, the bottom row is at y + 5 and the right column at x +
			// 9. Corners are covered twice, which is harmless with one colour.
			place(t, x,                y,                 width, 1);
			place(b, x,                y + height - 1,    width, 1);
			place(l, x,                y,                 1,     height);
			place(r, x + width - 1,    y,                 1,     height);
		}
	}

}
