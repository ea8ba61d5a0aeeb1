package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

/**
 * An item slot on a frame. Taps and long presses of the slot go to this button's onClick and
 * onLongClick; the frame lights up while it is pressed.
 */
public class ItemButton extends Component {

	protected NinePatch bg;
	protected ItemSlot slot;

	private Item item = null;

	@Override
	protected void createChildren() {
		super.createChildren();

		bg = bg();
		add( bg );

		slot = new ItemSlot() {
			@Override
			protected void onPointerDown() {
				bg.brightness( 1.2f );
				Sample.INSTANCE.play( "sounds/click.mp3" );
			}

			@Override
			protected void onPointerUp() {
				bg.resetColor();
			}

			@Override
			protected void onClick() {
				ItemButton.this.onClick();
			}

			@Override
			protected boolean onLongClick() {
				return ItemButton.this.onLongClick();
			}
		};
		slot.enable( true );
		add( slot );
	}

	// the frame; subclasses may choose another
	protected NinePatch bg() {
		return Chrome.get( Chrome.Type.RED_BUTTON );
	}

	protected void onClick() {
	}

	protected boolean onLongClick() {
		return false;
	}

	@Override
	protected void layout() {
		super.layout();

		bg.x = x;
		bg.y = y;
		bg.size( width, height );

		slot.setRect( x + 2, y + 2, width - 4, height - 4 );
	}

	public Item item() {
		return item;
	}

	public void item( Item item ) {
		this.item = item;
		slot.item( item );
		// the button stays pressable even when the slot is empty
		slot.enable( true );
	}
}
