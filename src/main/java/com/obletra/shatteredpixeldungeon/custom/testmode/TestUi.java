/*
 * Shared sizing helpers and scroll-aware widgets for the test-mode windows. Widgets that implement
 * ScrollTarget can be driven by a ClickScrollPane: after each layout its ScrollBody marks every
 * direct ScrollTarget member as scroll-managed, which switches off that widget's own hot area.
 * Clicks on the pane then go to ScrollBody.dispatchClick, which walks members from topmost down
 * and calls handleScrollClick. That method checks bounds, plays the click sound and calls onClick.
 * StepLevelBar combines these buttons into one clamped integer control that reports changes
 * through an IntConsumer.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.windows.WndTextInput;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.function.IntConsumer;

public final class TestUi {
	private TestUi() {}

	public interface ScrollTarget {
		boolean handleScrollClick(float x, float y);
		void setScrollManaged(boolean scrollManaged);
	}

	/**
	 * In landscape, the camera width minus 16 is clamped into 176..212; for example, width 300
	 * gives 284, which becomes 212. In portrait, the width minus 14 is capped at 138 and then
	 * raised to at least 126, so width 120 gives 126.
	 */
	public static int hubWidth() {
		if (PixelScene.landscape()) {
			return Math.min(212, Math.max(176, PixelScene.uiCamera.width - 16));
		}
		return Math.max(126, Math.min(138, PixelScene.uiCamera.width - 14));
	}

	/**
	 * Same scheme as hubWidth with narrower ranges; for example, a landscape camera 400 wide gives
	 * 380, which is clamped to 180.
	 */
	public static int subWidth() {
		if (PixelScene.landscape()) {
			return Math.min(180, Math.max(152, PixelScene.uiCamera.width - 20));
		}
		return Math.max(124, Math.min(136, PixelScene.uiCamera.width - 14));
	}

	/**
	 * Leaves a 24 px margin but never goes below 120; for example, camera height 200 gives 176 and
	 * height 100 gives 120.
	 */
	public static int maxWindowHeight() {
		return Math.max(120, PixelScene.uiCamera.height - 24);
	}

	/**
	 * The host may be null; when given, it is hidden before the last hub window is reopened.
	 */
	public static RedButton returnHubButton(final Window host) {
		RedButton open = new RedButton(Messages.get(TestUi.class, "btn_hub"), 6) {
			@Override
			public void onClick() {
				if (host != null) {
					host.hide();
				}
				WndTestHub.openLast();
			}
		};
		open.textColor(0xFF66D9EF);
		return open;
	}

	/**
	 * Negative sizes are clamped to zero, so callers can pass raw differences without checking
	 * them.
	 */
	public static void setBlock(ColorBlock block, float x, float y, float width, float height) {
		block.x = x;
		block.y = y;
		block.size(Math.max(0, width), Math.max(0, height));
	}

	public static class ActionBtn extends RedButton implements ScrollTarget {
		private boolean scrollManaged;

		public ActionBtn(String text, int size) {
			super(text, size);
		}

		@Override
		public void setScrollManaged(boolean scrollManaged) {
			this.scrollManaged = scrollManaged;
			if (hotArea != null) {
				hotArea.active = !scrollManaged && visible;
				// clicks are routed by the scroll pane while managed
				hotArea.blockLevel = scrollManaged ? 2 : 1;
			}
		}

		@Override
		public void update() {
			// Re-applied after super.update every frame so the hot area stays inactive for as long
			// as the pane owns the clicks.
			super.update();
			if (scrollManaged && hotArea != null) {
				hotArea.active = false;
			}
		}

		@Override
		public boolean handleScrollClick(float tx, float ty) {
			// Bounds are half-open: with x=10 and width=20, tx=10 hits and tx=30 misses. Returning
			// true stops ScrollBody from offering the click to lower members.
			if (!visible || !active || tx < x || tx >= x + width || ty < y || ty >= y + height) {
				return false;
			}
			Sample.INSTANCE.play("sounds/click.mp3");
			onClick();
			return true;
		}
	}

	public static class ClickScrollPane extends ScrollPane {
		public ClickScrollPane(ScrollBody body) {
			super(body);
		}

		@Override
		public void layout() {
			// Targets are re-marked after every layout, so members added since the previous layout
			// also become scroll-managed.
			super.layout();
			if (content instanceof ScrollBody) {
				((ScrollBody) content).markTargets();
			}
		}

		@Override
		public void onClick(float x, float y) {
			if (content instanceof ScrollBody) {
				((ScrollBody) content).dispatchClick(x, y);
			}
		}
	}

	public static class PillBtn extends StyledButton implements ScrollTarget {
		private boolean scrollManaged;
		private boolean selected;
		/**
		 * The text colours are swapped by selection state; the accent is a thin underline shown
		 * only while selected.
		 */
		private int normalTextCol = 0xFFB0BEC5;
		private int activeTextCol = 0xFFFF44;
		private ColorBlock accent = new ColorBlock(1, 1, 0xFFFFC93C);

		public PillBtn(String label, int size) {
			super(Chrome.Type.GREY_BUTTON_TR, label, size);
			// The accent is added before applyStyle so the first styling pass can hide it.
			add(accent);
			applyStyle();
		}

		public void setColors(int normalTextCol, int activeTextCol) {
			this.normalTextCol = normalTextCol;
			this.activeTextCol = activeTextCol;
			applyStyle();
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
			applyStyle();
		}

		@Override
		public void setScrollManaged(boolean scrollManaged) {
			this.scrollManaged = scrollManaged;
			if (hotArea != null) {
				hotArea.active = !scrollManaged && visible;
				hotArea.blockLevel = scrollManaged ? 2 : 1;
			}
		}

		@Override
		public void update() {
			super.update();
			if (scrollManaged && hotArea != null) {
				hotArea.active = false;
			}
		}

		@Override
		public boolean handleScrollClick(float tx, float ty) {
			if (!visible || !active || tx < x || tx >= x + width || ty < y || ty >= y + height) {
				return false;
			}
			Sample.INSTANCE.play("sounds/click.mp3");
			onClick();
			return true;
		}

		@Override
		public void onPointerUp() {
			super.onPointerUp();
			applyStyle();
		}

		@Override
		public void layout() {
			super.layout();
			if (accent != null) {
				// The underline is inset 2 px on each side and is 1.5 px tall at the bottom edge;
				// for example, x=0 and width=30 give a block at x=2 that is 26 wide.
				setBlock(accent, x + 2, y + height - 1.5f, Math.max(1, width - 4), 1.5f);
			}
		}

		public void applyStyle() {
			// Returns early until bg and text exist. Selected means full alpha, 1.15 brightness
			// and the active text colour; unselected means 0.65 alpha and the normal colour.
			if (bg == null || text == null || accent == null) return;
			if (selected) {
				bg.resetColor();
				bg.brightness(1.15f);
				bg.alpha(1f);
				text.hardlight(activeTextCol);
				accent.visible = true;
			} else {
				bg.resetColor();
				bg.alpha(0.65f);
				text.hardlight(normalTextCol);
				accent.visible = false;
			}
		}
	}

	public static class ScrollBody extends Component {
		public boolean dispatchClick(float tx, float ty) {
			// topmost members get the click first
			for (int i = members.size() - 1; i >= 0; i--) {
				Gizmo member = members.get(i);
				// Null, invisible and inactive members are skipped. The first target that accepts
				// the click wins, and false means nothing was hit.
				if (member == null || !member.visible || !member.active) {
					continue;
				}
				if (member instanceof ScrollTarget && ((ScrollTarget) member).handleScrollClick(tx, ty)) {
					return true;
				}
			}
			return false;
		}

		public void markTargets() {
			// Only direct members are marked; nested targets must be forwarded by their parent, as
			// StepLevelBar does.
			for (int i = 0; i < members.size(); i++) {
				Gizmo member = members.get(i);
				if (member instanceof ScrollTarget) {
					((ScrollTarget) member).setScrollManaged(true);
				}
			}
		}
	}

	public static class SlotBtn extends IconButton implements ScrollTarget {
		private boolean scrollManaged;
		private boolean selected;
		private ColorBlock border;
		private ColorBlock fill;

		@Override
		public void createChildren() {
			// Both blocks go to the back; fill is then raised and the icon raised above it, giving
			// the stacking order border, fill, icon.
			super.createChildren();
			border = new ColorBlock(1, 1, 0xFF3A4A5E);
			addToBack(border);
			fill = new ColorBlock(1, 1, 0xFF1E2836);
			addToBack(fill);
			bringToFront(fill);
			if (icon != null) {
				bringToFront(icon);
			}
			// Gives the new blocks the unselected colours, since selected starts false.
			applyState();
		}

		public void setSelected(boolean selected) {
			// Skips recolouring when the state is unchanged.
			if (this.selected == selected) return;
			this.selected = selected;
			applyState();
		}

		@Override
		public void setScrollManaged(boolean scrollManaged) {
			this.scrollManaged = scrollManaged;
			if (hotArea != null) {
				hotArea.active = !scrollManaged && visible;
				hotArea.blockLevel = scrollManaged ? 2 : 1;
			}
		}

		@Override
		public void update() {
			super.update();
			if (scrollManaged && hotArea != null) {
				hotArea.active = false;
			}
		}

		@Override
		public boolean handleScrollClick(float tx, float ty) {
			if (!visible || !active || tx < x || tx >= x + width || ty < y || ty >= y + height) {
				return false;
			}
			Sample.INSTANCE.play("sounds/click.mp3");
			onClick();
			return true;
		}

		@Override
		public void layout() {
			super.layout();
			setBlock(border, x, y, width, height);
			// The fill is inset 1 px inside the border, with a minimum size of 1; for example, a
			// 20x20 slot gets an 18x18 fill at (x+1, y+1).
			setBlock(fill, x + 1, y + 1, Math.max(1, width - 2), Math.max(1, height - 2));
			if (icon != null) {
				// The icon is raised again after layout so it stays above the fill.
				bringToFront(icon);
			}
		}

		private void applyState() {
			// Returns early until createChildren has built the blocks; selected gives a gold
			// border and a lighter fill.
			if (border == null || fill == null) return;
			if (selected) {
				border.color(0xFFFFC93C);
				fill.color(0xFF354860);
			} else {
				border.color(0xFF3A4A5E);
				fill.color(0xFF1E2836);
			}
		}
	}

	/**
	 * A single row made of a label button that opens numeric input, a minus button, one button per
	 * preset and a plus button. The level is always clamped to [minLevel, maxLevel].
	 */
	public static class StepLevelBar extends Component implements ScrollTarget {
		private final String prefix;
		private final String inputTitle;
		private final String inputPrompt;
		private final boolean showPlusOnPresets;
		private int level;
		private final int minLevel;
		private final int maxLevel;
		private final int[] presets;
		private final IntConsumer onChange;

		private ActionBtn lblBtn;
		private PillBtn decBtn;
		private PillBtn[] presetBtns;
		private PillBtn incBtn;

		/**
		 * Uses the "Lv+" prefix and shows a plus sign on positive presets.
		 */
		public StepLevelBar(int initialLevel, int minLevel, int maxLevel, int[] presets, IntConsumer onChange) {
			this("Lv+", Messages.get(TestUi.class, "lvl_title"), Messages.get(TestUi.class, "lvl_prompt"),
					true, initialLevel, minLevel, maxLevel, presets, onChange);
		}

		/**
		 * Uses the generic value prompt and shows no plus sign on presets.
		 */
		public StepLevelBar(String prefix, String inputTitle, int initialLevel, int minLevel, int maxLevel,
				int[] presets, IntConsumer onChange) {
			this(prefix, inputTitle, Messages.get(TestUi.class, "val_prompt"),
					false, initialLevel, minLevel, maxLevel, presets, onChange);
		}

		public StepLevelBar(String prefix, String inputTitle, String inputPrompt, boolean showPlusOnPresets,
				int initialLevel, int minLevel, int maxLevel, int[] presets, IntConsumer onChange) {
			this.prefix = prefix;
			this.inputTitle = inputTitle;
			this.inputPrompt = inputPrompt;
			this.showPlusOnPresets = showPlusOnPresets;
			// The initial level is clamped but onChange is not called during construction.
			this.level = Math.max(minLevel, Math.min(maxLevel, initialLevel));
			this.minLevel = minLevel;
			this.maxLevel = maxLevel;
			this.presets = presets;
			this.onChange = onChange;
			lblBtn = new ActionBtn(formatLbl(), 6) {
				@Override
				public void onClick() {
					GameScene.show(new WndTextInput(inputTitle,
							inputPrompt + " (" + minLevel + "-" + maxLevel + "):",
							String.valueOf(level), 3, false,
							Messages.get(TestUi.class, "btn_ok"), Messages.get(TestUi.class, "btn_cancel")) {
						@Override
						public void onSelect(boolean positive, String text) {
							// Cancelled, blank or non-numeric input leaves the level unchanged;
							// parsed numbers are clamped by setLevel, and super.onSelect runs in
							// every case.
							if (positive && text != null && !text.trim().isEmpty()) {
								try {
									setLevel(Integer.parseInt(text.trim()), true);
								} catch (NumberFormatException ignored) {
								}
							}
							super.onSelect(positive, text);
						}
					});
				}
			};
			lblBtn.textColor(0xFFFF44);
			add(lblBtn);

			decBtn = new PillBtn("-", 6) {
				@Override
				public void onClick() {
					// At the bound, the clamp keeps the level the same, so setLevel sees no change
					// and does not notify.
					setLevel(level - 1, true);
				}
			};
			decBtn.setColors(0xFFE2E8F0, 0xFFFF44);
			add(decBtn);

			presetBtns = new PillBtn[presets.length];
			for (int i = 0; i < presets.length; i++) {
				final int p = presets[i];
				// For example, with showPlusOnPresets set, preset 3 is shown as "+3", while 0 and
				// -2 are shown as "0" and "-2".
				String t = (showPlusOnPresets && p > 0) ? "+" + p : String.valueOf(p);
				PillBtn b = new PillBtn(t, 6) {
					@Override
					public void onClick() {
						setLevel(p, true);
					}
				};
				b.setColors(0xFFD0DCE8, 0xFFFF44);
				presetBtns[i] = b;
				add(b);
			}

			incBtn = new PillBtn("+", 6) {
				@Override
				public void onClick() {
					setLevel(level + 1, true);
				}
			};
			incBtn.setColors(0xFFE2E8F0, 0xFFFF44);
			add(incBtn);

			refresh();
		}

		@Override
		public boolean handleScrollClick(float tx, float ty) {
			if (!visible || !active || tx < x || tx >= x + width || ty < y || ty >= y + height) {
				return false;
			}
			if (lblBtn.handleScrollClick(tx, ty)) return true;
			if (decBtn.handleScrollClick(tx, ty)) return true;
			for (PillBtn button : presetBtns) {
				if (button.handleScrollClick(tx, ty)) return true;
			}
			return incBtn.handleScrollClick(tx, ty);
		}

		@Override
		public void setScrollManaged(boolean scrollManaged) {
			// The bar has no hot area of its own, so the managed flag is passed to every child;
			// markTargets reaches only the bar itself.
			lblBtn.setScrollManaged(scrollManaged);
			decBtn.setScrollManaged(scrollManaged);
			incBtn.setScrollManaged(scrollManaged);
			for (PillBtn button : presetBtns) {
				button.setScrollManaged(scrollManaged);
			}
		}

		@Override
		public void layout() {
			super.layout();
			// The label takes 22% of the width, clamped to 24..34; for example, width 120 gives
			// 26.4.
			float labelW = Math.min(34f, Math.max(24f, width * 0.22f));
			lblBtn.setRect(x, y, labelW, height);
			float gap = 1.5f;
			float avail = Math.max(40f, width - labelW - gap);
			int n = presets.length;
			// The n presets plus the minus and plus buttons share the space left after n+1 gaps.
			// For example, width 120 with 3 presets gives avail 92.1 and btnW (92.1-6)/5 = 17.22.
			float btnW = (avail - (n + 1) * gap) / (n + 2);
			float bx = x + labelW + gap;
			decBtn.setRect(bx, y, btnW, height);
			bx += btnW + gap;
			for (PillBtn button : presetBtns) {
				button.setRect(bx, y, btnW, height);
				bx += btnW + gap;
			}
			// The plus button takes whatever remains up to the right edge, at least 10; in the
			// example above that is 17.22.
			incBtn.setRect(bx, y, Math.max(10f, x + width - bx), height);
		}

		public void setLevel(int next, boolean notify) {
			// The label and selection are always refreshed. Pass notify=false to sync silently;
			// the callback fires only when the clamped value actually differs.
			int normalized = Math.max(minLevel, Math.min(maxLevel, next));
			boolean changed = normalized != level;
			level = normalized;
			refresh();
			if (notify && changed && onChange != null) {
				onChange.accept(level);
			}
		}

		private void refresh() {
			lblBtn.text(formatLbl());
			for (int i = 0; i < presets.length; i++) {
				// Highlights every preset equal to the level, so duplicate presets light up
				// together and an off-preset level lights none.
				presetBtns[i].setSelected(level == presets[i]);
			}
		}

		private String formatLbl() {
			return prefix + level;
		}
	}

	public static class ToggleBox extends RedButton implements ScrollTarget {
		private boolean scrollManaged;
		private boolean checked = false;

		public ToggleBox(String text, int size) {
			super(text, size);
			icon(Icons.get(Icons.UNCHECKED));
		}

		public void checked(boolean value) {
			// The icon is swapped only when the value actually changes.
			if (checked == value) return;
			checked = value;
			icon.copy(Icons.get(checked ? Icons.CHECKED : Icons.UNCHECKED));
		}

		public boolean checked() {
			return checked;
		}

		@Override
		public void setScrollManaged(boolean scrollManaged) {
			this.scrollManaged = scrollManaged;
			if (hotArea != null) {
				hotArea.active = !scrollManaged && visible;
				hotArea.blockLevel = scrollManaged ? 2 : 1;
			}
		}

		@Override
		public void update() {
			super.update();
			if (scrollManaged && hotArea != null) {
				hotArea.active = false;
			}
		}

		@Override
		public boolean handleScrollClick(float tx, float ty) {
			if (!visible || !active || tx < x || tx >= x + width || ty < y || ty >= y + height) {
				return false;
			}
			Sample.INSTANCE.play("sounds/click.mp3");
			onClick();
			return true;
		}

		@Override
		public void layout() {
			super.layout();
			if (icon == null) {
				return;
			}
			float iconW = icon.width();
			float pad = 2;
			// The gap is 3 when the text and icon fit with padding and 2 otherwise.
			float gap = Math.max(2f, (width - text.width() - iconW - pad * 2) > 0 ? 3 : 2);
			layout.ViewAlignment.placeText(text, height, 2, y, x + gap);
			PixelScene.align(text);
			float iconGap = (height - icon.height()) / 2f;
			// The icon is centred vertically and right-aligned with a margin equal to the larger
			// of pad and iconGap; for example, height 16 with a 12 px icon gives a margin of 2.
			icon.x = x + width - Math.max(pad, iconGap) - iconW;
			icon.y = y + iconGap;
			PixelScene.align(icon);
		}

		@Override
		public void onClick() {
			// super.onClick runs before the toggle, so it still sees the old checked value.
			super.onClick();
			checked(!checked);
		}
	}
}
