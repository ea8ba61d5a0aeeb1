/*
 * Extends the item info window with the hero's current gold and a buy button for a given price.
 * Buying deducts the gold, gives or drops the item and runs the buy callback. Closing any other
 * way runs the close callback instead, from hide(). canAfford is read once, so the button's
 * enabled state reflects the gold when the window opened.
 */
package com.obletra.shatteredpixeldungeon.windows;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

public class WndMerchantItemTrade extends WndInfoItem {

	private Callback onCloseCallback;

	public WndMerchantItemTrade(Item item, int price, Callback buyCallback, Callback closeCallback) {
		super(item);

		onCloseCallback = closeCallback;
		float y = height;

		final boolean canAfford = Dungeon.gold >= price;

		RenderedTextBlock currentGold = PixelScene.renderTextBlock(
				Messages.get(WndMerchantItemTrade.class, "gold", Dungeon.gold), 6);
		currentGold.hardlight(0xFFD700);
		// The gold line is placed 4 pixels under the item info, at the x that
		// BufferUtils2.rightAlignX returns for this width and 2.
		currentGold.setPos( BufferUtils2.rightAlignX(currentGold, width, 2), y + 3 + 1);
		add(currentGold);

		y = currentGold.bottom() + 2;

		RedButton buyChk = new RedButton(canAfford ? Messages.get(WndMerchantItemTrade.class, "buy", price)
				: Messages.get(WndMerchantItemTrade.class, "no_gold", price)) {
			@Override
			public void onClick() {
				// Gold is checked again at click time, since the button's enabled state was fixed
				// when the window opened.
				if (Dungeon.gold < price) {
					GLog.w(Messages.get(WndMerchantItemTrade.class, "poor"));
					return;
				}
				// The price is charged even when the hero cannot carry the item; the item is then
				// dropped at the hero's cell with a warning.
				if (!item.doPickUp(Dungeon.hero)) {
					Dungeon.level.drop(item, Dungeon.hero.pos).sprite.drop();
					GLog.w(Messages.get(WndMerchantItemTrade.class, "dropped", item.name()));
				}
				Dungeon.gold -= price;
				Sample.INSTANCE.play("sounds/gold.mp3");
				GLog.i(Messages.get(WndMerchantItemTrade.class, "bought", item.name()));
				// Clearing the close callback before hide() means a purchase runs only
				// buyCallback, after the window is gone.
				onCloseCallback = null;
				hide();
				if (buyCallback != null) {
					buyCallback.call();
				}
			}
		};
		buyChk.setRect(0, y + 3, width, 18);
		buyChk.icon(new ItemSprite(ItemSpriteSheet.GOLD));
		buyChk.enable(canAfford);
		add(buyChk);
		y = buyChk.bottom();
		resize(width, (int) y);
	}

	@Override
	public void hide() {
		super.hide();
		if (onCloseCallback != null) {
			// The callback is cleared before it is called, so a repeated hide() cannot run it
			// twice.
			Callback cb = onCloseCallback;
			onCloseCallback = null;
			cb.call();
		}
	}

}
