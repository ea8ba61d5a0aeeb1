/*
 * A window whose content is a vertical box that the subclass fills in buildBody, sized to fit
 * within a maximum width and height. relayout packs the body to a width. If the resulting height
 * exceeds the limit, the body is moved into a ScrollView capped at the maximum height. Otherwise
 * the body sits directly in the window and any existing scroll view is torn down. initLayout or
 * initCompactLayout must run once to create the body, and relayout does nothing before then.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NinePatch;

import com.badlogic.gdx.Gdx;

public abstract class SafeWindow extends Window {

    protected VBox body;
    protected ScrollView scrollView;
    /**
     * Set by initLayout and clamped to at least 1.
     */
    protected int maxLayoutWidth;
    protected int maxLayoutHeight;
    /**
     * When true, the window narrows to the body's preferred width, up to the maximum.
     */
    protected boolean shrinkWidthToFit = false;

    public SafeWindow() {
        super();
    }

    public SafeWindow(NinePatch bg) {
        // With no patch, window chrome is used only while Gdx.app exists. Otherwise the
        // background is null.
        super(0, 0, bg == null ? (Gdx.app != null ? Chrome.get(Chrome.Type.WINDOW) : null) : bg);
    }

    public static int maxScreenHeight(int margin) {
        Camera camera = PixelScene.uiCamera;
        // A camera 240 tall with margin 20 gives 220. The result never drops below 40, and 240 is
        // assumed when there is no UI camera.
        return Math.max(40, (camera != null ? camera.height : 240) - Math.max(0, margin));
    }

    public final void initLayout(int maxWidth, int maxHeight) {
        maxLayoutWidth = Math.max(1, maxWidth);
        maxLayoutHeight = Math.max(1, maxHeight);
        body = new VBox();
        add(body);
        // The body is filled before relayout, because relayout measures what buildBody added.
        buildBody(body);
        relayout();
    }

    public final void initCompactLayout(int maxWidth, int maxHeight) {
        // Set before initLayout because the relayout inside it reads this flag.
        shrinkWidthToFit = true;
        initLayout(maxWidth, maxHeight);
    }

    public abstract void buildBody(VBox content);

    public final void relayout() {
        if (body == null) return;
        int layoutWidth;
        if (shrinkWidthToFit) {
            float desired = body.preferredWidth();
            // A body reporting no width falls back to the maximum. A preferred width of 87.3 under
            // a maximum of 120 becomes 88.
            if (desired <= 0f) desired = maxLayoutWidth;
            layoutWidth = Math.max(1, Math.min(maxLayoutWidth, (int) Math.ceil(desired)));
        } else {
            layoutWidth = maxLayoutWidth;
        }

        body.packToWidth(layoutWidth);
        // The window is never narrower than the layout width, even when the body reports less.
        int actualWidth = Math.max(1, (int) Math.ceil(Math.max(layoutWidth, body.width())));
        int actualHeight  = Math.max(1, (int) Math.ceil(body.height()));

        if (actualHeight > maxLayoutHeight) {
            // The body is detached first, so the scroll view can take it without the window still
            // holding it.
            if (body.parent == this) remove(body);
            if (scrollView == null) {
                scrollView = new ScrollView(body);
                add(scrollView);
            } else if (scrollView.parent != this) {
                add(scrollView);
            }
            resize(actualWidth, maxLayoutHeight);
            scrollView.setRect(0, 0, actualWidth, maxLayoutHeight);
        } else {
            if (scrollView != null) {
                // The body is released from the scroll view and its camera is reset before the
                // scroll view is destroyed, so the body can be re-added directly below.
                scrollView.erase(body);
                body.camera = null;
                body.invalidateCameraCache();
                if (scrollView.parent == this) remove(scrollView);
                scrollView.destroy();
                scrollView = null;
            }
            if (body.parent != this) add(body);
            resize(actualWidth, actualHeight);
            body.setRect(0, 0, actualWidth, actualHeight);
        }
        // Runs after every resize, on both the scrolling and the direct path.
        boundOffsetWithMargin(3);
    }

    public ScrollView scrollView() {
        return scrollView;
    }
}
