/*
 * Adds an action panel to the item info window when the living hero carries the item: a divider,
 * one button per item action and a journal button in the top corner. layoutButtons packs the
 * buttons into rows that fill the window width. The same layout runs again when flower content
 * resizes, using the stored divider and button list. Clicking a button closes this window and its
 * owner and then runs the action, except the encrypted flower's refresh action, which leaves the
 * window open.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.custom.testmode.EncryptedFlowerItem;
import com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher.FlowerCipherGraphics;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.InventoryPane;
import com.obletra.shatteredpixeldungeon.ui.ItemJournalButton;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.UIThemeColors;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.ColorBlock;

import java.util.ArrayList;

public class WndUseItem extends WndInfoItem {

	private boolean hasActionPanel = false;

	private ColorBlock btnDivider;
	private ArrayList<RedButton> actionButtons;
	
	public WndUseItem( final Window owner, final Item item ) {
		
		super(item);
		
		// Starts below the info content built by super(item); the panel is stacked downward from
		// here.
		float bottom = height;
		
		if (Dungeon.hero.isAlive() && Dungeon.hero.belongings.contains(item)) {

			hasActionPanel = true;

			// Leaves 2px above and 2px below the divider; onFlowerContentResized repeats these
			// same offsets.
			bottom += 2;

			btnDivider = new ColorBlock(width, 1, UIThemeColors.current().useBtnDivider);
			btnDivider.x = 0;
			btnDivider.y = bottom;
			add(btnDivider);

			bottom += 2;

			actionButtons = new ArrayList<>();

			for ( final String action : item.actions( Dungeon.hero )) {
				boolean flowerRefresh =
						item instanceof EncryptedFlowerItem && "REFRESH".equals(action);

				RedButton btn = new RedButton( item.actionName(action, Dungeon.hero), 8 ) {
					{
						// The flower refresh label is redrawn in the flower cipher font at 8 times
						// the default zoom, and its text is set again after the font override.
						if (flowerRefresh) {
							text.noBorder = true;
							text.customFontOverride = FlowerCipherGraphics.getFont(8 * PixelScene.defaultZoom);
							text.resetColor();
							text.text(item.actionName(action, Dungeon.hero));
						}
					}
					@Override
					public void onClick() {
						if (flowerRefresh) {
							WndUseItem.this.startFlowerCipherRefresh((EncryptedFlowerItem) item);
							return;
						}

						WndUseItem.this.hide();
						// The owner is hidden only if it is still attached to a parent.
						if (owner != null && owner.parent != null) {
							owner.hide();
						}
   
						// Checked again at click time, since the hero may have died or lost the
						// item while the window was open.
						if (Dungeon.hero.isAlive() && Dungeon.hero.belongings.contains(item)){
							item.execute( Dungeon.hero, action );
						}
						Item.updateQuickslot();
						
						// With no owner window, using the default action of a targeting item
						// starts targeting from the inventory pane.
						if (action.equals(item.defaultAction())
							&& item.usesTargeting && owner == null){
							InventoryPane.useTargeting();
						}
					}
				};
			
				btn.setSize( btn.reqWidth(), 16 );
				actionButtons.add(btn);
				add( btn );
				
				if (action.equals( item.defaultAction() )){
					btn.textColor( Window.TITLE_COLOR );
				}
			}

			// A copy is passed because layoutButtons removes buttons from its list as it places
			// them.
			bottom = layoutButtons(new ArrayList<>(actionButtons), width, bottom);

			ItemJournalButton btnItem = new ItemJournalButton( item, this );
			btnItem.setRect( width - 16, 0, 16, 16 );
			add(btnItem);
		}
		
		resize( width, (int)bottom );
	}
	
	//action buttons can only lay out in a very specific way
	private static float layoutButtons(ArrayList<RedButton> btns, float w, float bottom){
		// Example with w=100 and widths 40, 30, 50: 40 opens a line (left 60), 30 fits
		// (60-30-1=29), 50 does not (29-50-1<0). The line [40,30] has 29 extra px: 30 grows by 10
		// to 40, then 19 is split 9.5 each, giving 49.5 at x=0 and 49.5 at x=50.5. The 50 stays at
		// the head of the list and fills the next row alone.
		ArrayList<RedButton> curLine = new ArrayList<>();
		float buttonLeft = w;
		while (!btns.isEmpty()){
			RedButton curBtn = btns.get(0);
			
			buttonLeft -= curBtn.width();
			//the first button on a line has a flat width requirement
			if (curLine.isEmpty()){
				curLine.add(curBtn);
				btns.remove(curBtn);
				
			//other buttons have a minor spacing + width requirement
			} else {
				buttonLeft -= 1;
				if (buttonLeft >= 0) {
					curLine.add(curBtn);
					btns.remove(curBtn);
				}
			}
			
			// A line ends when buttons run out, space is used up, or it holds 3 buttons.
			if (btns.isEmpty() || buttonLeft <= 0 || curLine.size() >= 3){
				
				//first, expand buttons to take up all space on this line
				float totalExtraWidth = w - (curLine.size()-1);
				for (RedButton btn : curLine){
					totalExtraWidth -= btn.width();
				}
				
				// Each pass raises the narrowest buttons to the next width, or shares out what is
				// left, until the extra space is used.
				while (totalExtraWidth > 0) {
					ArrayList<RedButton> smallestBlocks = new ArrayList<>();
					RedButton secondSmallest = null;
					for (RedButton block : curLine){
						if (smallestBlocks.isEmpty()){
							smallestBlocks.add(block);
						//clear and make this the smallest if it is smaller
						} else if (block.width() < smallestBlocks.get(0).width()) {
							secondSmallest = smallestBlocks.get(0);
							smallestBlocks.clear();
							smallestBlocks.add(block);
						//add to smallest if it is the same
						} else if (block.width() == smallestBlocks.get(0).width()) {
							smallestBlocks.add(block);
						//check for new second smallest if it is larger than smallest and smaller than previous second smallest
						} else if (secondSmallest == null || secondSmallest.width() > block.width()){
							secondSmallest = block;
						}
					}

					if (secondSmallest == null){
						//things are equal, split extra space equally
						float splitExtraWidth = totalExtraWidth / smallestBlocks.size();
						for (RedButton block : smallestBlocks){
							block.setRect(0, 0, block.width() + splitExtraWidth, block.height());
						}
						totalExtraWidth = 0;
					} else {
						//increment all smallest by the same amount
						float differenceBetween = secondSmallest.width() - smallestBlocks.get(0).width();
						if (smallestBlocks.size()*differenceBetween >= totalExtraWidth){
							differenceBetween = totalExtraWidth / smallestBlocks.size();
							totalExtraWidth = 0;
						} else {
							totalExtraWidth -= (smallestBlocks.size()*differenceBetween);
						}
						for (RedButton block : smallestBlocks){
							block.setRect(0, 0, block.width() + differenceBetween, block.height());
						}
					}

				}
				
				//now layout buttons
				float left = 0;
				for (RedButton btn : curLine){
					btn.setRect(left, bottom, btn.width(), btn.height());
					left += btn.width() + 1;
				}
				
				// Each row is 16px high with a 1px gap; the return value drops the final gap.
				bottom += 16+1;
				curLine.clear();
				buttonLeft = w;
			}
			
		}
		
		return bottom - 1;
	}

	@Override
	public void onFlowerContentResized(int newWidth, float newHeight) {
		if (!hasActionPanel || btnDivider == null || actionButtons == null) {
			super.onFlowerContentResized(newWidth, newHeight);
			return;
		}
		float bottom = newHeight + 2;
		btnDivider.size(newWidth, 1);
		btnDivider.y = bottom;
		for (RedButton btn : actionButtons) {
			// Widths go back to the required width first, because the last layout widened them.
			btn.setSize(btn.reqWidth(), 16);
		}
		bottom = layoutButtons(new ArrayList<>(actionButtons), newWidth, bottom + 2);
		resize(newWidth, (int) bottom);
	}
}
