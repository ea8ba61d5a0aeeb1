/*
 * A titled message window that closes on a click anywhere on screen, through a full-screen pointer
 * area placed behind its content.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.PointerArea;

public class WndJournalItem extends WndTitledMessage {

	public WndJournalItem(Image icon, String title, String message ) {
		super(icon, title, message);
		// The area's size falls back from the UI camera to the main camera to the game size, and
		// each dimension is clamped to at least 1.
		Camera hit = PixelScene.uiCamera != null ? PixelScene.uiCamera : Camera.main;
		float hw = PixelScene.uiCamera != null ? PixelScene.uiCamera.width
				: (hit != null ? hit.width : Game.width);
		float hh = PixelScene.uiCamera != null ? PixelScene.uiCamera.height
				: (hit != null ? hit.height : Game.height);
		PointerArea hitbox = new PointerArea(0, 0, Math.max(1f, hw), Math.max(1f, hh)) {
			@Override
			public void onClick(PointerEvent event) {
				// A click that the scroll view reports as suppressed leaves the window open.
				if (scrollView != null && scrollView.consumeSuppressedClick()) {
					return;
				}
				WndJournalItem.this.onBackPressed();
			}
			@Override
			public void onPointerDown(PointerEvent event) {
				if (scrollView != null) {
					scrollView.consumeSuppressedClick();
				}
			}
		};
		hitbox.camera = hit;
		// addToBack puts the area under the window's own children; the scroll view then re-syncs
		// its children's pointer priority.
		addToBack(hitbox);
		if (scrollView != null) {
			scrollView.syncChildPointerPriority();
		}
	}
}
