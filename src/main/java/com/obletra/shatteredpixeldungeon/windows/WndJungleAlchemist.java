/*
 * Runs the dialogue window for the JungleAlchemist quest and reads the static
 * JungleAlchemist.Quest state each time the body is built. Before the quest is given it offers
 * accept or later. Once the quest is completed it lists the reward offers, each opening a
 * RewardWindow whose confirm calls selectReward; that takes the offer, hands the item over and
 * reopens a fresh window on the changed state. After the reward, a drink or refuse choice ends
 * with the NPC leaving, and any other state shows only an OK button.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.JungleAlchemist;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.JungleAlchemistSprite;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Reflection;

public class WndJungleAlchemist extends SafeWindow {

	private final JungleAlchemist npc;

	public WndJungleAlchemist( JungleAlchemist npc ) {
		this.npc = npc;
		initLayout( 120, maxScreenHeight( 16 ) );
	}

	/**
	 * Puts the item into the hero's inventory with a pickup animation, a sound and a log line; if
	 * collect() fails, the item is dropped at the NPC's cell instead.
	 */
	private void give( Item item ) {
		if (item.collect()) {
			GameScene.pickUp( item, npc.pos );
			Sample.INSTANCE.play( "sounds/item.mp3" );
			GLog.i( Messages.capitalize(Messages.get(Dungeon.hero, "you_now_have", item.name() )) );
		} else {
			Dungeon.level.drop( item, npc.pos ).sprite.drop();
		}
	}

	private void selectReward( Item reward ) {
		// The window is hidden first and a new one is shown last, so the body is rebuilt against
		// whatever quest state takeOffer leaves.
		hide();

		JungleAlchemist.Quest.takeOffer( reward );
		// For potions the list showed an anonymized copy; the item actually handed over is
		// identified here.
		reward.identify();
		give( reward );

		GameScene.show( new WndJungleAlchemist( npc ) );
	}

	public class RewardWindow extends WndInfoItem {

		/**
		 * shown is the display copy from the offer list and item is the real offer; only item
		 * reaches selectReward.
		 */
		public RewardWindow( Item shown, Item item ) {
			super( shown );

			RedButton select = new RedButton( Messages.get( WndSadGhost.class, "confirm" ) ) {
				@Override
				public void onClick() {
					hide();
					selectReward( item );
				}
			};
			// Both buttons share a row under the item info: with width 120, select spans 0 to 59
			// and cancel spans 61 to 120.
			select.setRect( 0, height + 2, width / 2 - 1, 16 );
			add( select );

			RedButton cancel = new RedButton( Messages.get( WndSadGhost.class, "cancel" ) ) {
				@Override
				public void onClick() {
					hide();
				}
			};
			cancel.setRect( select.right() + 2, height + 2, select.width(), 16 );
			add( cancel );

			resize( width, (int)cancel.bottom() );
		}
	}

	@Override
	public void buildBody( VBox content ) {
		content.gap( 4f );

		IconTitle titlebar = new IconTitle();
		titlebar.icon( new JungleAlchemistSprite() );
		titlebar.label( Messages.titleCase(Messages.get( JungleAlchemist.class, "name" )) );
		titlebar.setRect( 0, 0, 120, 0 );
		content.addItem( titlebar, 120, titlebar.height(), LayoutAlign.STRETCH );

		// Message order: a quest not yet given shows the intro, and an active quest shows progress
		// with turnsLeft(). An unrewarded quest shows reward_perfect when picksLeft is 2 or more,
		// else reward_second if perfect, else reward. A rewarded quest falls through to the taste
		// text.
		String msg = !JungleAlchemist.Quest.given ? Messages.get( WndJungleAlchemist.class, "intro",
				30 )
				: JungleAlchemist.Quest.active() ? Messages.get( WndJungleAlchemist.class, "progress",
				JungleAlchemist.Quest.turnsLeft() )
				: !JungleAlchemist.Quest.rewarded ? JungleAlchemist.Quest.picksLeft >= 2 ? Messages.get( WndJungleAlchemist.class, "reward_perfect" )
				: JungleAlchemist.Quest.perfect ? Messages.get( WndJungleAlchemist.class, "reward_second" )
				: Messages.get( WndJungleAlchemist.class, "reward" )
				: Messages.get( WndJungleAlchemist.class, "taste",
				5, 2 );
		content.addItem( PixelScene.renderTextBlock( msg, 6 ), LayoutAlign.STRETCH );

		if (!JungleAlchemist.Quest.given) {
			content.addItem( new RedButton( Messages.get( WndJungleAlchemist.class, "accept" ) ) {
				@Override
				public void onClick() {
					hide();
					npc.startBrewing();
				}
			}, 120, 18, LayoutAlign.STRETCH );
			content.addItem( new RedButton( Messages.get( WndJungleAlchemist.class, "later" ) ) {
				@Override
				public void onClick() {
					hide();
				}
			}, 120, 18, LayoutAlign.STRETCH );
		} else if (JungleAlchemist.Quest.completed && JungleAlchemist.Quest.rewarded && !JungleAlchemist.Quest.tasted) {
			content.addItem( new RedButton( Messages.get( WndJungleAlchemist.class, "drink" ) ) {
				@Override
				public void onClick() {
					hide();
					JungleAlchemist.Quest.taste( Dungeon.hero );
					npc.leave( "farewell" );
				}
			}, 120, 18, LayoutAlign.STRETCH );
			content.addItem( new RedButton( Messages.get( WndJungleAlchemist.class, "refuse" ) ) {
				@Override
				public void onClick() {
					hide();
					// Refusing sets tasted directly; both choices make the NPC leave with the
					// farewell line.
					JungleAlchemist.Quest.tasted = true;
					npc.leave( "farewell" );
				}
			}, 120, 18, LayoutAlign.STRETCH );
		} else if (JungleAlchemist.Quest.completed && !JungleAlchemist.Quest.rewarded) {
			for (Item offer : JungleAlchemist.Quest.offer) {
				// Each button previews a fresh instance of the offer's class rather than the offer
				// itself, and potion copies are anonymized.
				Item prize = Reflection.newInstance( offer.getClass() );
				if (prize instanceof Potion) {
					((Potion)prize).anonymize();
				}

				StyledButton btPrize = new RedButton( Messages.titleCase( prize.name() ), 7 ) {
					@Override
					public void onClick() {
						GameScene.show( new RewardWindow( prize, offer ) );
					}
				};
				btPrize.leftJustify = true;
				btPrize.multiline = true;
				btPrize.icon( new ItemSprite( prize ) );
				content.addItem( btPrize, 120, 22, LayoutAlign.STRETCH );
			}
		} else {
			content.addItem( new RedButton( Messages.get( WndJungleAlchemist.class, "ok" ) ) {
				@Override
				public void onClick() {
					hide();
				}
			}, 120, 18, LayoutAlign.STRETCH );
		}
	}
}
