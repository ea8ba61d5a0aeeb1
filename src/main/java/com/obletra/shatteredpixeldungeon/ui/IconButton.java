/*
 * Holds at most one icon image as a child: swapping icons replaces the old child and re-runs
 * layout, which positions the icon with alignment helpers and snaps it to the pixel grid. Pressing
 * brightens the icon and plays a click; releasing restores its colour.
 */
package com.obletra.shatteredpixeldungeon.ui;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

import layout.ViewAlignment;

public class IconButton extends Button {
	
	protected Image icon;
	
	public IconButton(){
	}
	
	public IconButton( Image image ){
		icon( image );
	}
	
	public void enable(boolean value) {
		active = value;
		// Dimming applies only to the current icon; an icon set later keeps its own alpha.
		if (icon != null) icon.alpha( value ? 1.0f : 0.3f);
	}

	public void icon( Image icon ) {
		if (this.icon != null) {
			remove( this.icon );
		}
		this.icon = icon;
		if (this.icon != null) {
			add( this.icon );
			// A null icon just leaves the button empty, with no layout pass.
			layout();
		}
	}
	
	public Image icon(){
		return icon;
	}
	
	@Override
	public void layout() {
		super.layout();
		
		if (icon != null) {
			icon.x = BufferUtils2.alignHorizontal( icon, width, 2.0f, x );
			icon.y = ViewAlignment.alignVertical( icon, height, 2.0f, y );
			PixelScene.align(icon);
		}
	}
	
	@Override
	public void onPointerDown() {
		if (icon != null) icon.brightness( 1.5f );
		Sample.INSTANCE.play("sounds/click.mp3");
	}
	
	@Override
	public void onPointerUp() {
		if (icon != null) icon.resetColor();
	}
}
