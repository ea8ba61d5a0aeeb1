/*
 * Shows one component through its own camera, which is placed over this view's on-screen
 * rectangle, and scrolls it by moving that camera's scroll offset. layout() matches the controller
 * and camera to the view's bounds, then passes the stored offset back through scrollTo, which
 * clamps it and moves the thumb. ViewportController covers the view and turns wheel events, and
 * pointer drags past a threshold, into scrollTo calls. A drag also sets a flag that
 * consumeSuppressedClick reads and clears. The content camera is registered with Camera in the
 * constructor and removed in destroy().
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.watabou.input.PointerEvent;
import com.watabou.input.ScrollEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.ScrollArea;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;

import com.badlogic.gdx.Gdx;

/**
 * Scrollable container for a larger component.
 */
public class ScrollView extends Component {

    /**
     * Never null: the constructor substitutes an empty Component.
     */
    protected final Component content;
    protected final Camera contentCamera;
    protected final ViewportController controller;
    protected final ColorBlock thumb;

    /**
     * Current scroll offset in content units, kept by scrollTo within zero and content size minus
     * view size.
     */
    private float scrollX;
    private float scrollY;

    public ScrollView(Component content) {
        this.content = content != null ? content : new Component();
        addToBack(this.content);

        // Until the view is resized it matches the content, so maxX and maxY in scrollTo are 0 and
        // nothing scrolls.
        width = this.content.width();
        height = this.content.height();

        int zoom = Math.max(1, PixelScene.defaultZoom);
        // The 1x1 viewport is replaced by refreshContentCameraViewport during layout.
        contentCamera = new Camera(0, 0, 1, 1, zoom);
        this.content.camera = contentCamera;
        Camera.add(contentCamera);

        controller = new ViewportController();
        controller.blockLevel = 2;
        add(controller);

        // Without Gdx.audio the thumb stays null and every thumb update is skipped.
        if (Gdx.audio != null) {
            thumb = new ColorBlock(1, 1, 0xFF7B8073);
            thumb.am = 0.5f;
            add(thumb);
        } else {
            thumb = null;
        }
    }

    public Component content() {
        return content;
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        if (contentCamera != null) {
            Camera.remove(contentCamera);
        }
    }

    @Override
    public void layout() {
        if (controller != null) {
            controller.x = x;
            controller.y = y;
            controller.width = width;
            controller.height = height;
        }
        // The camera must match the new bounds before scrollTo re-clamps the stored offset. For
        // example, if content is 300 tall and the view grows to 100 while scrollY is 250, scrollY
        // becomes 200.
        refreshContentCameraViewport();
        content.setPos(0, 0);
        scrollTo(scrollX, scrollY);
        // Buttons inside the content get priority first and the controller last.
        syncChildPointerPriority();
    }

    /** Sync {@link #contentCamera} to this view's world rect and camera zoom so on-screen size matches layout. */
    private void refreshContentCameraViewport() {
        Camera host = camera();
        if (contentCamera == null) {
            return;
        }
        if (host != null) {
            // The content camera copies the host zoom, at least 1, so content draws at the same
            // scale as its surroundings.
            float hostZoom = Math.max(1, host.zoom);
            if (contentCamera.zoom != hostZoom) {
                contentCamera.zoom = hostZoom;
            }
            // Camera position is in screen pixels, so the view's world corner goes through the
            // host camera. With no host, the world coordinates are truncated and used directly.
            Point screen = host.cameraToScreen(x, y);
            contentCamera.x = screen.x;
            contentCamera.y = screen.y;
        } else {
            contentCamera.x = (int) x;
            contentCamera.y = (int) y;
        }
        // The size is at least 1 so a zero-sized layout never makes an empty viewport.
        contentCamera.resize(Math.max(1, (int) width), Math.max(1, (int) height));
    }

    public void scrollTo(float newX, float newY) {
        // If content is smaller than the view the limit is 0. For example, with content width 150
        // and view 200, a request of 30 becomes 0.
        float maxX = Math.max(0f, content.width() - width);
        float maxY = Math.max(0f, content.height() - height);
        scrollX = Math.max(0f, Math.min(newX, maxX));
        scrollY = Math.max(0f, Math.min(newY, maxY));

        if (content.camera != null) {
            content.camera.scroll.set(scrollX, scrollY);
        }
        updateThumb();
    }

    private void updateThumb() {
        if (thumb == null) {
            return;
        }
        // The thumb is shown only when content is taller than a view of positive height.
        thumb.visible = content.height() > height && height > 0;
        if (!thumb.visible) {
            return;
        }

        // Thumb length is the visible fraction of the view height, at least 4, and the thumb is 2
        // wide at the right edge. For example, a view of 100 over content of 400 gives 25.
        float thumbHeight = Math.max(4, height * height / content.height());
        thumb.scale.set(2, thumbHeight);
        thumb.x = right() - thumb.width();
        // For example, with view 100, content 400 and scrollY 150: pos is 300, thumbMax is 75 and
        // the thumb sits 37.5 below the top.
        float pos = Math.max(1f, content.height() - height);
        float thumbMax = height - thumbHeight;
        thumb.y = thumbMax * (scrollY / pos) + y;
    }

    public class ViewportController extends ScrollArea {
        private boolean dragging = false;
        private final PointF lastPos = new PointF();
        /**
         * This is compared with raw pointer travel, so it grows with the default zoom.
         */
        private final float dragThreshold = 6f * Math.max(1, PixelScene.defaultZoom);

        public ViewportController() {
            super(0, 0, 0, 0);
        }

        @Override
        public void onDrag(PointerEvent event) {
            if (event == null || contentCamera == null) {
                return;
            }
            if (dragging) {
                applyDrag(event.current);
                return;
            }
            // Below the threshold nothing scrolls, so taps still reach content buttons. lastPos is
            // reset on crossing, so the travel so far does not jump the view.
            if (PointF.distance(event.current, event.start) > dragThreshold) {
                dragging = true;
                suppressNextClick = true;
                lastPos.set(event.current);
                // Cancel any in-flight child press once the gesture becomes a drag.
                Button.cancelCurrentPress();
                if (thumb != null) {
                    thumb.am = 1f;
                }
            }
        }

        private void applyDrag(PointF next) {
            // The difference is last minus next, so the content follows the finger. Dividing by
            // zoom turns screen pixels into content units: 12px down at zoom 3 lowers scrollY by
            // 4.
            PointF diff = PointF.diff(lastPos, next);
            diff.invScale(Math.max(1f, content.camera.zoom));
            scrollTo(scrollX + diff.x, scrollY + diff.y);
            lastPos.set(next);
        }

        @Override
        public void onPointerDown(PointerEvent event) {
            // Each press starts a fresh gesture, which clears any suppression left from an earlier
            // drag.
            dragging = false;
            suppressNextClick = false;
            if (event != null) {
                lastPos.set(event.current);
            }
        }

        @Override
        public void onPointerUp(PointerEvent event) {
            if (dragging) {
                dragging = false;
                if (thumb != null) {
                    thumb.am = 0.5f;
                }
            }
        }

        @Override
        public void onScroll(ScrollEvent event) {
            if (event == null || contentCamera == null) {
                return;
            }
            // Each wheel unit moves 10 content units, and a positive amount scrolls down.
            final float STEP = 10f;
            scrollTo(scrollX, scrollY + event.amount * STEP);
            dragging = false;
        }

        @Override
        public void reset() {
            super.reset();
            dragging = false;
            if (thumb != null) {
                thumb.am = 0.5f;
            }
        }
    }

    /**
     * Set by the controller when a press turns into a drag, and cleared on the next press or by
     * consumeSuppressedClick.
     */
    private boolean suppressNextClick = false;

    /** Returns whether a drag suppressed the next click, and clears the flag. */
    public boolean consumeSuppressedClick() {
        boolean s = suppressNextClick;
        suppressNextClick = false;
        return s;
    }

    public void syncChildPointerPriority() {
        promoteButtonsIn(content);
        if (controller != null) {
            controller.givePointerPriority();
        }
    }

    /**
     * Walks a snapshot of members depth-first. It also descends into Buttons and PointerAreas that
     * are Groups, so nested controls are reached too.
     */
    private void promoteButtonsIn(Group group) {
        if (group == null) {
            return;
        }
        for (Gizmo g : group.membersSnapshot()) {
            if (g instanceof Button) {
                ((Button) g).givePointerPriority();
            } else if (g instanceof PointerArea) {
                ((PointerArea) g).givePointerPriority();
            }
            if (g instanceof Group) {
                promoteButtonsIn((Group) g);
            }
        }
    }
}
