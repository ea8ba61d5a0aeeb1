/*
 * Shows a talent's icon, title and description in a fixed 120-wide window, optionally with a
 * button that closes it and then runs a caller-supplied callback. The callback also supplies the
 * button text and can force the metamorphosed description; with a null callback the window only
 * informs.
 */
package com.obletra.shatteredpixeldungeon.windows;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.TalentIcon;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.utils.Callback;

public class WndInfoTalent extends Window {

	public WndInfoTalent(Talent talent, int points, TalentButtonCallback callback ) {
		
		IconTitle titlebar = new IconTitle();
		titlebar.icon(new TalentIcon(talent));
		String titleText = Messages.titleCase(talent.title());
		// Only a positive point count is merged into the title, through Interpolation.concatAfter
		// with the " +" separator; zero or negative points leave the plain title-cased name.
		if (points > 0) titleText = Interpolation.concatAfter(points, titleText, " +");
		titlebar.label(titleText, Window.TITLE_COLOR);
		titlebar.setRect(0, 0, 120, 0);
		add(titlebar);

		// The metamorphosed description is used if the callback asks for it or the current hero's
		// metamorphedTalents map holds this talent among its values.
		boolean metamorphed = callback != null && callback.metamorphDesc();
		if (!metamorphed && Dungeon.hero != null && Dungeon.hero.metamorphedTalents.containsValue(talent)) {
			metamorphed = true;
		}

		RenderedTextBlock body = PixelScene.renderTextBlock(talent.desc(metamorphed), 6);
		body.maxWidth(120);
		body.setPos(titlebar.left(), titlebar.bottom() + 4);
		add(body);

		resize(120, (int)(body.bottom()+2));

		if (callback != null){
			RedButton infoButton = new RedButton(callback.prompt()) {
				@Override
				public void onClick() {
					super.onClick();
					hide();
					callback.call();
				}
			};
			infoButton.icon(Icons.get(Icons.TALENT));
			infoButton.setRect(0, body.bottom() + 4, 120, 18);
			add(infoButton);
			// Grows the window from the body-only height set above so the 18-high button, placed 4
			// below the body, fits with 1 spare pixel.
			resize(120, (int)(infoButton.bottom()+1));
		}
	}

	/**
	 * Subclasses supply the button label through prompt(); metamorphDesc() returns false unless
	 * overridden, so the normal description is shown by default.
	 */
	public static abstract class TalentButtonCallback implements Callback {
		public abstract String prompt();
		public boolean metamorphDesc(){
			return false;
		}
	}

}
