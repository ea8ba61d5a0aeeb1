/*
 * Shows a stocked shelf's items as clickable slots over three drawn boards, and lets the hero pick
 * one up with a click. The shelf keeps three parallel lists (items, itemsBoard, itemsX) that must
 * stay the same length and in step, since slot i reads index i of each. A successful pickup
 * removes that index from all three lists. The window then either empties the shelf and closes, or
 * reopens itself so every slot gets a fresh index.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.Shelf;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.NewChrome;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.ItemSlot;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;

public class WndStockedShelf extends SafeWindow {

	private final Shelf shelf;

	public WndStockedShelf(Shelf shelf){
		super(NewChrome.getShelfWindow());

		this.shelf = shelf;
		// Landscape gets a fixed width of 240. Portrait uses 140, capped at the camera width minus
		// 16; for example, a 130-wide camera gives 114.
		initLayout(PixelScene.landscape() ? 240 : Math.min(140, PixelScene.uiCamera.width - 16), maxScreenHeight(12));
	}

	@Override
	public void buildBody(VBox body) {
		int w = maxLayoutWidth;

		Component shelfBody = new Component() {
			{
				setSize(w, 160);

				float[] pos = new float[]{
						25.833334f,
						76.66667f,
						127.5f,
				};

				// Each board stacks three blocks starting at its pos entry: 5 high, then 15, then
				// 5, so 25 units in all.
				for (int i = 0; i < pos.length; i++) {
					ColorBlock s1 = new ColorBlock(w, 5, 0xFF44281C);
					s1.x = 0;
					s1.y = pos[i];

					add(s1);

					ColorBlock s2 = new ColorBlock(w, 5 + 10, 0xEC42271C);
					s2.x = 0;
					s2.y = s1.y + 5;

					add(s2);

					ColorBlock s3 = new ColorBlock(w, 5, 0xFF5F3421);
					s3.x = 0;
					s3.y = s2.y + 15;

					add(s3);
				}

				for (int i = 0; i < shelf.items.size(); i++) {
					Item item = shelf.items.get(i);

					// itemBoard indexes pos, so it must be 0, 1 or 2 or the lookup below throws.
					int itemBoard = shelf.itemsBoard.get(i);
					int itemX = shelf.itemsX.get(i);

					// Clamps itemX to the range 20–200 and maps it linearly onto 20..w-44. For
					// example, with w=240 and itemX=110: (110-20)/180 = 0.5, then 176*0.5+20 =
					// 108.
					float x = (w - 40f - 24f) * Math.max(0, Math.min(1, (itemX-20)/180f)) + 20f;
					float y = pos[itemBoard] - 9f;
					// The captured index stays valid only while the lists are unchanged, which is
					// why every pickup closes this window.
					final int idx = i;

					Button btn = new ItemSlot(item){
						{
							hotArea.blockLevel = 2;
						}

						@Override
						public void layout() {
							super.layout();

							// The sprite is drawn at double scale and shifted 4 units up and left
							// of the slot's origin, rather than where ItemSlot would place it.
							sprite.scale.set(2f, 2f);

							sprite.x = x-4f;
							sprite.y = y-4f;
						}

						@Override
						public void onClick() {
							if (item.doPickUp( Dungeon.hero )) {
								GLog.i( Messages.capitalize(Messages.get(Dungeon.hero, "you_now_have", item.name())) );

								// The same index is removed from all three lists so they stay
								// aligned.
								shelf.items.remove(idx);
								shelf.itemsBoard.remove(idx);
								shelf.itemsX.remove(idx);

								if (shelf.items.isEmpty()) {
									shelf.stocked = false;
									// terrain left behind by an emptied shelf
									Dungeon.level.map[shelf.cell] = 99;
									GameScene.updateMap( shelf.cell );

									shelf.updateVisual();

									WndStockedShelf.this.hide();
								} else {
									// Reopening rebuilds the slots, so the indices captured by the
									// remaining slots are not reused after the removal.
									WndStockedShelf.this.hide();
									GameScene.show(new WndStockedShelf(shelf));
								}
							} else {
								GLog.n( Messages.capitalize(Messages.get(Dungeon.hero, "you_cant_have", item.name())));
							}
						}
					};
					btn.setRect(x, y, 24f, 24f);
					add(btn);
				}
			}
		};

		body.addItem(shelfBody, w, 160, LayoutAlign.STRETCH);
	}
}
