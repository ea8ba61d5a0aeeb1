/*
 * Builds the Forest Ranger's quest dialog entirely from the static state in ForestRanger.Quest.
 * Quest.type picks the title sprite and the message family: 2 is moles, 3 is dandelion, and any
 * other value is mushroom. Quest.given and Quest.processed pick intro, progress or completed text
 * and which buttons appear. Accept sets given and closes the window. OK and Farewell only close
 * it. Reward closes this window and opens WndForestRangerReward for the same ranger.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.GiantDandelionSprite;
import com.obletra.shatteredpixeldungeon.sprites.GiantMushroomSprite;
import com.obletra.shatteredpixeldungeon.sprites.MoleMinerSprite;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;

// The Forest Ranger's quest briefing/turn-in window.  Once the quest is
// complete and a reward is still pending, a Reward button opens
// WndForestRangerReward for the player to choose.
public class WndForestRanger extends SafeWindow {

	/**
	 * The ranger handed on to the reward window; buildBody reads quest state from
	 * ForestRanger.Quest, not from this object.
	 */
	private final ForestRanger ranger;

	public WndForestRanger(ForestRanger ranger) {
		this.ranger = ranger;
		initLayout(120, maxScreenHeight(16));
	}

	/**
	 * Lets the Reward button's anonymous click handler fetch the ranger from the enclosing window.
	 */
	public static ForestRanger getRanger(WndForestRanger window) {
		return window.ranger;
	}

	@Override
	public void buildBody(VBox body) {
		body.gap(4);

		IconTitle titlebar = new IconTitle();

		// Any type other than 2 or 3 gets the mushroom title. The message switches below use the
		// same mapping, so a new quest type needs a case in all four switches.
		switch (ForestRanger.Quest.type) {
			case 2:
				titlebar.icon(new MoleMinerSprite());
				titlebar.label(Messages.get(WndForestRanger.class, "moles_title"));
				break;
			case 3:
				titlebar.icon(new GiantDandelionSprite());
				titlebar.label(Messages.get(WndForestRanger.class, "dandelion_title"));
				break;
			default:
				titlebar.icon(new GiantMushroomSprite());
				titlebar.label(Messages.get(WndForestRanger.class, "mushroom_title"));
				break;
		}
		// The width is fixed at 120 before height() is read for the layout slot.
		titlebar.setRect( 0,  0, 120, 0);
		body.addItem(titlebar, 120, titlebar.height(), LayoutAlign.STRETCH);

		String message;
		// There are three states: not given shows the intro, given but not processed shows
		// progress, and processed shows the completed text.
		if (!ForestRanger.Quest.given) {
			switch (ForestRanger.Quest.type) {
				case 2:
					message = Messages.get(WndForestRanger.class, "intro_moles");
					break;
				case 3:
					message = Messages.get(WndForestRanger.class, "intro_dandelion");
					break;
				default:
					message = Messages.get(WndForestRanger.class, "intro_mushroom");
					break;
			}
		} else {
			if (!ForestRanger.Quest.processed) {
				switch (ForestRanger.Quest.type) {
					case 2:
						// Fills the progress text with the current kill count and the fixed target
						// 3.
						message = Messages.get(WndForestRanger.class, "progress_moles",
								ForestRanger.Quest.molesKilled, 3);
						break;
					case 3:
						message = Messages.get(WndForestRanger.class, "progress_dandelion");
						break;
					default:
						message = Messages.get(WndForestRanger.class, "progress_mushroom");
						break;
				}
			} else {
				switch (ForestRanger.Quest.type) {
					case 2:
						message = Messages.get(WndForestRanger.class, "completed_moles");
						break;
					case 3:
						message = Messages.get(WndForestRanger.class, "completed_dandelion");
						break;
					default:
						message = Messages.get(WndForestRanger.class, "completed_mushroom");
						break;
				}
			}
		}

		body.addItem(PixelScene.renderTextBlock(message, 6), LayoutAlign.STRETCH);
		body.addSpacer(4);

		if (!ForestRanger.Quest.given) {

			RedButton btnAccept = new RedButton(Messages.get(WndForestRanger.class, "accept")) {
				@Override
				public void onClick() {
					// Setting given means the next opening of this window shows the progress text
					// and OK instead of Accept.
					ForestRanger.Quest.given = true;
					WndForestRanger.this.hide();
				}
			};
			body.addItem(btnAccept, 120, 18, LayoutAlign.STRETCH);

		} else {

			if (!ForestRanger.Quest.processed) {
				RedButton btnOK = new RedButton(Messages.get(WndForestRanger.class, "ok")) {
					@Override
					public void onClick() {
						WndForestRanger.this.hide();
					}
				};
				body.addItem(btnOK, 120, 18, LayoutAlign.STRETCH);
			} else {
				// The Reward button appears only when processed is set and a reward is still
				// pending. Farewell is added in either case, so the window can still be closed
				// after the reward is taken.
				if (ForestRanger.Quest.rewardPending()) {
					// Once the quest is complete, let the player choose
					// their reward.
					RedButton btnReward = new RedButton(Messages.get(WndForestRanger.class, "reward")) {
						@Override
						public void onClick() {
							// Closes this window first, then shows the reward window for the same
							// ranger.
							WndForestRanger.this.hide();
							GameScene.show(new WndForestRangerReward(WndForestRanger.getRanger(WndForestRanger.this)));
						}
					};
					btnReward.textColor(Window.TITLE_COLOR);
					body.addItem(btnReward, 120, 18, LayoutAlign.STRETCH);
				}

				RedButton btnFarewell = new RedButton(Messages.get(WndForestRanger.class, "farewell")) {
					@Override
					public void onClick() {
						WndForestRanger.this.hide();
					}
				};
				body.addItem(btnFarewell, 120, 18, LayoutAlign.STRETCH);
			}
		}
	}
}
