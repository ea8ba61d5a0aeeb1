/*
 * Settings window with two checkboxes, each bound to one saved font option, plus a button that
 * closes it. Each checkbox starts from the saved value and writes its new state back on every
 * click. Because of this, closing the window needs no save step of its own.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.CheckBox;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;

public class WndStylizedFonts extends SafeWindow {

    public WndStylizedFonts() {
        super();
        initLayout(PixelScene.landscape() ? 180 : 140, maxScreenHeight(16));
    }

    @Override
    public void buildBody(VBox body) {
        // The divider, checkboxes and button all use this width, which is 8 less than the layout
        // width.
        int w = maxLayoutWidth - 8;

        body.pad(4f).gap(4f);

        // The heading and description text come from the message bundle under this class's keys.
        RenderedTextBlock title = PixelScene.renderTextBlock(Messages.get(WndStylizedFonts.class, "title"), 9);
        title.hardlight(Window.TITLE_COLOR);
        body.addItem(title, LayoutAlign.STRETCH);

        body.addItem(new ColorBlock(w, 1, 0xFF000000), w, 1, LayoutAlign.STRETCH);

        RenderedTextBlock desc = PixelScene.renderTextBlock(Messages.get(WndStylizedFonts.class, "desc"), 6);
        body.addItem(desc, LayoutAlign.STRETCH);

        body.addSpacer(2f);

        CheckBox chkPact = new CheckBox(Messages.get(WndStylizedFonts.class, "chk_pact")) {
            @Override
            public void onClick() {
                // super.onClick runs first, so checked() reads the state after the click's own
                // handling before it is saved.
                super.onClick();
                SPDSettings.customFontDanmakuPact(checked());
            }
        };
        // Loads the saved value so the box shows the current setting when the window opens.
        chkPact.checked(SPDSettings.customFontDanmakuPact());
        body.addItem(chkPact, w, 16, LayoutAlign.STRETCH);

        CheckBox chkCircuit = new CheckBox(Messages.get(WndStylizedFonts.class, "chk_circuit")) {
            @Override
            public void onClick() {
                super.onClick();
                SPDSettings.customFontDanmakuCircuit(checked());
            }
        };
        chkCircuit.checked(SPDSettings.customFontDanmakuCircuit());
        body.addItem(chkCircuit, w, 16, LayoutAlign.STRETCH);

        body.addSpacer(4f);

        // Only closes the window; both options were already saved as they were clicked.
        RedButton doneBtn = new RedButton(Messages.get(WndStylizedFonts.class, "done")) {
            @Override
            public void onClick() {
                WndStylizedFonts.this.hide();
            }
        };
        body.addItem(doneBtn, w, 18, LayoutAlign.STRETCH);
    }
}
