/*
 * A test-mode item whose "GIVE" action opens a window for browsing every relic class, both pooled
 * and special, and for changing the current hero's relics. The window lays the relics out as a
 * grid of buttons. It then shows the highlighted relic's description, along with controls to give,
 * remove, drop, recharge or reset it, plus bulk give-all and clear-all buttons. The highlighted
 * index lives in the outer item's selected field, so it survives each rebuild and is saved in the
 * bundle. Every control that changes state hides the window and builds a new one through
 * reopenWindow, so the layout is always recomputed from the hero's current relics.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.ValueSlider;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.relics.RelicOffer;
import com.obletra.shatteredpixeldungeon.items.relics.RelicPool;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.RelicSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.InventoryPane;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndChooseRelic;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.List;

public class TestRelic  extends TestGenerator implements CustomItemTexture {

	/**
	 * Index into RelicPool.allIncludingSpecial(). It is clamped each time the window is built, so
	 * a saved value that no longer fits the list is harmless.
	 */
	private int selected = 0;

	/**
	 * Matches on the exact class, so a subclass instance does not count as owning its parent.
	 * Returns the first match, or null when the hero has none.
	 */
	private static Relic owned( Hero hero, Class<? extends Relic> cls ) {
		for (Relic r : hero.belongings.relics)
			if (r.getClass() == cls)
				return r;
		return null;
	}

	/**
	 * Message keys are resolved against TestRelic, so the inner window's strings share this item's
	 * key space.
	 */
	private static String relMsg( String key, Object... args ) {
		return Messages.get( TestRelic.class, key, args );
	}

	{
		image = 0;
	}

	@Override
	public String actionName(String action, Hero hero ) {
		if ( action.equals( "GIVE" ))
			return relMsg("ac_open");
		else
			return super.actionName( action, hero );
	}

	@Override
	public String desc() {
		return relMsg( "desc" );
	}

	@Override
	public void execute(Hero hero, String action ) {

		// The superclass runs first, and the relic window is shown only for the "GIVE" action.
		super.execute( hero, action );

		if ( action.equals("GIVE") ) {
			GameScene.show( new WndRelicTest() );
		}
	}

	@Override
	public final float itemDrawOffsetX() { return visuals.EnhancedItemVisuals.drawOffsetX( this ); }

	@Override
	public final float itemDrawOffsetY() { return visuals.EnhancedItemVisuals.drawOffsetY( this ); }

	@Override
	public TextureFilm itemFilm() {
		return RelicSpriteSheet.film;
	}

	@Override
	public final float itemMissileScale() { return visuals.EnhancedItemVisuals.missileScale( this ); }

	@Override
	public final float itemSpriteScale() { return visuals.EnhancedItemVisuals.spriteScale( this ); }

	@Override
	public Object itemTexture() {
		return "fpd/png/relics.png";
	}

	@Override
	public String name() {
		return relMsg("name");
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Read back by the window's constructor, which clamps it to the current relic list.
		selected = bundle.getInt("relic_selected");
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("relic_selected", selected);
	}

	@Override
	public final boolean suppressSlotEmitter() { return visuals.EnhancedItemVisuals.suppressSlotEmitter( this ); }

	public class WndRelicTest extends Window {

		private static final int WIDTH = 136;

		public WndRelicTest() {

			Hero hero = Dungeon.hero;
			//real relic pool plus special relics
			List<Class<?extends Relic>> all = RelicPool.allIncludingSpecial();

			// With no relics the window stays an empty 10-pixel strip. This also keeps
			// all.get(selected) below from running on an empty list.
			if (all.isEmpty()) {
				resize(WIDTH, 10);
				return;
			}

			// Example: with 5 relics and a saved selected of 7, the index becomes min(4, 7) = 4.
			selected = Math.max(0, Math.min(all.size() - 1, selected));

			RenderedTextBlock title = PixelScene.renderTextBlock(relMsg("name" ), 9);
			title.hardlight(TITLE_COLOR);
			title.setPos((WIDTH - title.width()) / 2f, 0);
			add(title);

			float pos = title.bottom() + 3;

			int cols = 8;
			float slot = 17;
			// Ceiling division. For example, 19 relics in 8 columns give (19 + 7) / 8 = 3 rows.
			int rows = (all.size() + cols - 1) / cols;

			for (int i = 0; i < all.size(); i++) {

				final Class<?extends Relic> cls = all.get(i);
				final Relic inst = Reflection.newInstance(cls);

				final int row = i / cols;
				// Only the last row may be short, and it is centred on its own. With 19 relics,
				// row 2 holds 19 - 16 = 3 slots, so the first left edge is (136 - 3*17) / 2 =
				// 42.5.
				final int inRow = row < rows - 1 ? cols : all.size() - (rows - 1) * cols;
				final float left = (WIDTH - inRow * slot) / 2f + (i % cols) * slot;
				final float top = pos + row * slot;

				if (i == selected) {
					// Keeps the RGB of TITLE_COLOR and sets alpha to 0x66, giving a translucent
					// highlight drawn under the button.
					int color = TITLE_COLOR & 0xFFFFFF | 0x66000000;
					ColorBlock block = new ColorBlock(16, 16, color);
					block.x = left;
					block.y = top;
					add(block);
				}

				// If no instance can be made, an empty Image still leaves a clickable slot in the
				// grid.
				Image sprite = inst == null ? new Image() : new ItemSprite(inst);
				// Copied into a final local so the anonymous button can capture this slot's index.
				final int idx = i;
				IconButton btn = new IconButton(sprite) {
					@Override
					public void onClick() {
						selected = idx;
						reopenWindow(WndRelicTest.this);
					}
				};
				btn.setRect(left, top, 16, 16);
				add(btn);

				//checkmark for already-owned relics.
				if (owned(hero, cls) != null) {
					Image mark = Icons.get(Icons.CHECKED);
					mark.scale.set(0.5f);
					// The half-scale check is anchored 1 pixel inside the bottom-right corner of
					// the 17-pixel slot.
					mark.x = left + slot - 1 - mark.width();
					mark.y = top + slot - 1 - mark.height();
					add(mark);
				}
			}

			pos += rows * slot + 2;

			final Class<? extends Relic> selectedClass = all.get(selected);
			final Relic owned = owned(hero, selectedClass);
			//description of the highlighted relic, whether owned or not.
			final Relic def = owned != null ? owned : Reflection.newInstance(selectedClass);

			StringBuilder desc = new StringBuilder();
			// The name goes between underscores, or the simple class name when no instance exists.
			// Tags for ownership, out-of-pool and one-shot status follow it.
			desc.append("_").append(def == null ? selectedClass.getSimpleName() : def.name()).append("_");
			desc.append(owned != null ? relMsg("tag_owned") : relMsg("tag_unowned"));
			if (!RelicPool.pooled(selectedClass)) desc.append(relMsg("tag_unpooled"));
			if (def != null && !def.keepAfterObtain()) desc.append(relMsg("tag_oneshot"));
			if (def != null) desc.append("\n").append(def.desc());

			RenderedTextBlock info = PixelScene.renderTextBlock(desc.toString(), 6);
			info.maxWidth(WIDTH);
			info.setPos(0, pos);
			add(info);

			pos = info.bottom() + 4;

			//charge adjuster for the owned relic.
			if (owned != null && owned.maxCharges() > 0) {
				// The slider runs from 0 to maxCharges. Each change writes straight into the owned
				// relic and refreshes the inventory pane so the new charge count shows.
				ValueSlider chargeSlider = new ValueSlider(relMsg("slider_charges"), "0", String.valueOf(owned.maxCharges()), 0, owned.maxCharges()) {
					@Override
					public void onChange() {
						owned.charges = getSelectedValue();
						InventoryPane.refresh();
					}
				};
				// Only the starting slider position is clamped. For example, 5 charges with a
				// maximum of 3 starts at 3, and the relic itself is untouched until the slider
				// moves.
				chargeSlider.setSelectedValue(Math.max(0, Math.min(owned.maxCharges(), owned.charges)));
				chargeSlider.setRect(0, pos, WIDTH, 24);
				add(chargeSlider);
				pos = chargeSlider.bottom() + 2;
			}

			//per-level state reset for relics with per-level flags.
			if (owned != null && owned.hasLevelState()) {
				Relic r = owned;
				// The label shows the level-state flag as it was when the window was built. The
				// reopen after clicking refreshes it.
				RedButton resetLvl = new RedButton(relMsg("btn_reset_lvl", r.levelStateUsed() ? relMsg("lvl_used") : relMsg("lvl_unused")), 7) {
					@Override
					public void onClick() {
						GLog.i(r.resetLevelState() ? relMsg("msg_lvl_cleared") : relMsg("msg_lvl_empty"));
						reopenWindow(WndRelicTest.this);
					}
				};
				resetLvl.setRect(0, pos, WIDTH, 16);
				add(resetLvl);
				pos += 18;
			}

			RedButton gainBtn = new RedButton(relMsg("btn_gain"), 8) {
				@Override
				public void onClick() {
					Relic relic = Reflection.newInstance(selectedClass);
					// A failed instantiation and a refused obtain both log the already-owned
					// warning.
					if (relic == null || !relic.obtain(hero)) GLog.w(relMsg("msg_already_owned"));
					reopenWindow(WndRelicTest.this);
				}
			};
			// Gain is enabled only when the relic is not owned, and remove only when it is. So
			// each button acts on the state shown.
			gainBtn.enable(owned == null);
			gainBtn.setRect(0, pos, WIDTH / 2f - 1, 16);
			add(gainBtn);

			RedButton removeBtn = new RedButton(relMsg("btn_remove"), 8) {
				@Override
				public void onClick() {
					if (owned != null) owned.remove(hero);
					reopenWindow(WndRelicTest.this);
				}
			};
			removeBtn.enable(owned != null);
			removeBtn.setRect(WIDTH / 2f + 1, pos, WIDTH / 2f - 1, 16);
			add(removeBtn);

			pos += 18;

			//drops a fresh copy of the selected relic on the hero's tile.
			RedButton dropBtn = new RedButton(relMsg("btn_drop"), 8) {
				@Override
				public void onClick() {
					Relic relic = Reflection.newInstance(selectedClass);
					if (relic == null) return;
					// Drops a new instance even when one is owned. The heap sprite animates only
					// if the level returned a heap with a sprite.
					Heap h = Dungeon.level.drop(relic, hero.pos);
					if (h != null && h.sprite != null) h.sprite.drop();
					// Unlike the other buttons, this closes the window instead of reopening it.
					GLog.i(owned != null ? relMsg("msg_dropped_owned") : relMsg("msg_dropped"));
					WndRelicTest.this.hide();
				}
			};
			dropBtn.setRect(0, pos, WIDTH / 2f - 1, 16);
			add(dropBtn);

			RedButton testOffer = new RedButton(relMsg("btn_offer"), 8) {
				@Override
				public void onClick() {
					// Hidden before rolling, so an empty offer leaves only the warning and no
					// window.
					WndRelicTest.this.hide();
					RelicOffer offer = RelicOffer.roll("attic", 2, hero);
					if (offer.choices.isEmpty()) {
						GLog.w(relMsg("msg_pool_exhausted"));
						return;
					}
					GameScene.show(new WndChooseRelic(offer, null));
				}
			};
			testOffer.setRect(WIDTH / 2f + 1, pos, WIDTH / 2f - 1, 16);
			add(testOffer);

			pos += 18;

			RedButton gainAllBtn = new RedButton(relMsg("btn_gain_all"), 8) {
				@Override
				public void onClick() {
					int count = 0;
					for (Class<? extends Relic> cls : all) {
						// Already-owned classes are skipped. count includes only relics whose
						// obtain call reported success.
						if (Relic.has(hero, cls)) continue;
						Relic relic = Reflection.newInstance(cls);
						//one-shot relics (keepAfterObtain false) are skipped.
						if (relic != null && relic.keepAfterObtain() && relic.obtain(hero, false)) count++;
					}
					GLog.p(relMsg("msg_gained_all", count));
					reopenWindow(WndRelicTest.this);
				}
			};
			gainAllBtn.setRect(0, pos, WIDTH / 2f - 1, 16);
			add(gainAllBtn);

			RedButton clearBtn = new RedButton(relMsg("btn_clear"), 8) {
				@Override
				public void onClick() {
					int blocked = 0;
					// Iterates over a copy because removing relics changes hero.belongings.relics
					// during the loop. Each refused removal is counted as blocked.
					for (Relic r : new ArrayList<>(hero.belongings.relics))
						if (!r.remove(hero)) blocked++;
					InventoryPane.refresh();
					if (blocked > 0) GLog.w(relMsg("msg_clear_blocked", blocked));
					else GLog.i(relMsg("msg_cleared"));
					reopenWindow(WndRelicTest.this);
				}
			};
			// Disabled when the hero holds no relics.
			clearBtn.enable(!hero.belongings.relics.isEmpty());
			clearBtn.setRect(WIDTH / 2f + 1, pos, WIDTH / 2f - 1, 16);
			add(clearBtn);

			// pos is the top of the last button row, so adding its 16-pixel height gives the
			// window's full height.
			resize(WIDTH, (int) (pos + 16));
		}

		/**
		 * Hides the given window and shows a freshly built one, which picks up the current
		 * selected index and hero state.
		 */
		private void reopenWindow(Window window) {
			window.hide();
			GameScene.show(new WndRelicTest());
		}
	}
}
