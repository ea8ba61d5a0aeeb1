package com.obletra.shatteredpixeldungeon.ui;

/**
 * A button that is checked or not; a click toggles it. The check mark is the icon.
 */
public class CheckBox extends RedButton {

	private boolean checked = false;

	public CheckBox( String label ) {
		super( label );

		leftJustify = true;
		icon( Icons.get( Icons.UNCHECKED ) );
	}

	@Override
	protected void layout() {
		super.layout();

		// the mark sits at the right edge, the text at the left
		if (icon != null) {
			icon.x = x + width - bg.marginRight() - 1 - icon.width();
			icon.y = y + (height - icon.height()) / 2f;
		}
		text.setPos( x + bg.marginLeft() + 1, y + (height - text.height()) / 2f );
	}

	public boolean checked() {
		return checked;
	}

	public void checked( boolean value ) {
		if (checked != value) {
			checked = value;
			icon.copy( Icons.get( checked ? Icons.CHECKED : Icons.UNCHECKED ) );
		}
	}

	@Override
	protected void onClick() {
		super.onClick();
		checked( !checked );
	}
}
