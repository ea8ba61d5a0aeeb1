/*
 * Shows a titled message whose single button starts disabled and counts down from the given number
 * of seconds before it can close the window. update() adds each frame's elapsed time to incTime
 * and, once at least a second has built up, takes it off timeLeft and relabels the disabled button
 * with the rounded-up remainder. When timeLeft reaches zero the button is enabled and shows its
 * plain label, and from then on the back action also closes the window.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

public class WndHardNotification extends WndTitledMessage {

    RedButton btnOkay;
    private String btnMessage;
    private double timeLeft;
    float incTime = 0;

    @Override
    public void onBackPressed() {
        //can't be closed until timer runs out
        if (timeLeft <= 0){
            super.onBackPressed();
        }
    }

    @Override
    public void update() {
        super.update();
        incTime += Game.elapsed;

        // The else branch runs on the first frame after the timer expires, while the button is
        // still disabled; enabling it makes the condition true again, so the plain label is set
        // only once. With a time of 0, the first update enables the button at once.
        if (timeLeft > 0 || btnOkay.active) {

            if (timeLeft > 0 && incTime >= 1) {
                // Time comes off in chunks of at least one second, so at 60 frames per second a
                // start of 3 shows "(3)", then "(2)", "(1)", "(0)", and the next frame enables the
                // button.
                timeLeft -= incTime;
                incTime = 0;

                btnOkay.text(btnMessage + " (" + (int) Math.ceil(timeLeft) + ")");
                btnOkay.enable(false);
            }
        } else {
            btnOkay.enable(true);
            btnOkay.text(btnMessage);
        }
    }

    public WndHardNotification( Image icon, String title, String message, String btnMsg, int time){
        this(new IconTitle(icon, title), message, btnMsg, time);
    }

    public WndHardNotification( Component titlebar, String message, String btnMsg, int time ){
        super(titlebar, message);

        timeLeft = time;
        btnMessage = btnMsg;
        btnOkay = new RedButton( btnMessage + " (" + time + ")" ) {
            @Override
            public void onClick() {
                hide();
            }
        };

        btnOkay.enable(false);
        body.addItem(btnOkay, width, 16, LayoutAlign.STRETCH );

        relayout();

    }


}
