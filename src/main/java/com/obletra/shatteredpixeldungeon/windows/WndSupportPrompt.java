/*
 * Prompt window asking the player for support. It stacks a titled header, a message and two
 * full-width buttons, and fits its height to the bottom of the last button. Either button records
 * that the prompt was shown and then closes the window through Window's hide. The class's own hide
 * does nothing, so nothing else can close the window.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.scenes.SupporterScene;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;

public class WndSupportPrompt extends Window {

    public WndSupportPrompt() {
        super();

        // Landscape uses 200 units and portrait uses 120; every element below is laid out at this
        // width.
        int width = PixelScene.landscape() ? 200 : 120;

        IconTitle iconTitle = new IconTitle(Icons.THANKS.get(), Messages.get(WndSupportPrompt.class, "title"));
        iconTitle.setRect(0, 0, width, 0);
        add(iconTitle);

        String txt = Messages.get(WndSupportPrompt.class, "intro") + "\n\n"
                + Messages.get(WndSupportPrompt.class, "body") + "\n\n\u2014 dungeon_dev";

        RenderedTextBlock message = PixelScene.renderTextBlock(6);
        message.text(txt, width);
        // The message starts 4 units below the header, aligned to its left edge.
        message.setPos(iconTitle.left(), iconTitle.bottom() + 4);
        add(message);

        RedButton thanksBtn = new RedButton(Messages.get(this, "open_thanks")) {
            @Override
            public void onClick() {
                super.onClick();
                // Records that the prompt was answered, before switching to the supporter scene.
                SPDSettings.supportNagged(true);
                // Calls Window's hide directly, bypassing this class's empty override; a plain
                // hide() would leave the window open.
                WndSupportPrompt.super.hide();
                ObleTraDungeon.switchNoFade(SupporterScene.class);
            }
        };
        thanksBtn.setRect(0, message.bottom() + 4, width, 18);
        add(thanksBtn);

        RedButton never = new RedButton(Messages.get(this, "close")) {
            @Override
            public void onClick() {
                super.onClick();
                SPDSettings.supportNagged(true);
                WndSupportPrompt.super.hide();
            }
        };
        never.setRect(0, thanksBtn.bottom() + 2, width, 18);
        add(never);

        // The height is the bottom of the close button truncated to an int, so the window ends
        // flush with that button.
        resize(width, (int) never.bottom());
    }

    // Only the buttons may close this prompt.
    @Override
    public void hide() {
    }
}
