/*
 * Scrolls a content component by moving that component's own camera rather than the component.
 * layout places the camera's viewport over the pane, sizes it by zoomScale and clamps its scroll,
 * while the nested pointer controller turns drags and wheel events into camera shifts. A thin
 * thumb on the right edge tracks the vertical scroll. A press that never passes the drag threshold
 * counts as a click and is forwarded to onClick in content coordinates. layout should run before
 * any dragging, because the drag code reads bounds that layout copies onto the controller.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.watabou.input.PointerEvent;
import com.watabou.input.ScrollEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;

import Easing2.Interpolation;

class BlueprintScrollPane extends ScrollPane {

    /**
     * Divides the viewport size and multiplies the camera zoom: at 2, a 120-wide pane shows 60
     * content units, drawn twice as large.
     */
    public float zoomScale = 1f; // 默认不缩放

    public BlueprintScrollPane(Component content) {
        super(content);
    }

    @Override
    public void createChildren() {
        // Replaces the default controller with the drag-threshold version below, and adds a 1x1
        // block that layout scales into the thumb.
        controller = new BlueprintPointerController();
        add(controller);

        thumb = new ColorBlock(1, 1, 0xFF7B8073); // 滚动条
        thumb.am = 0.5f;
        add(thumb);
    }

    @Override
    public void layout() {
        if (content == null) return;

        content.setPos(0, 0);

        controller.x = x;
        controller.y = y;
        controller.width = width;
        controller.height = height;

        // 获取当前相机（可能是主相机，也可能是 uiCamera）
        Camera hostCamera = camera();
        if (hostCamera == null) {
            // 如果没有找到相机，依次尝试 uiCamera 和主相机
            hostCamera = PixelScene.uiCamera != null ? PixelScene.uiCamera : Camera.main;
        }
        if (hostCamera == null) {
            return; // 所有相机都为空，无法布局
        }

        Camera innerCamera = content.camera;
        if (innerCamera == null) {
            // 内容没有相机，直接返回
            return;
        }

        // 手动设置 viewport 位置
        Point p = hostCamera.cameraToScreen(x, y);
        innerCamera.x = p.x;
        innerCamera.y = p.y;
        innerCamera.zoom = PixelScene.defaultZoom * zoomScale;
        // Math.max keeps both sizes at least 1, even for a pane with zero width or height.
        innerCamera.resize(Math.max(1, (int)(width / zoomScale)), Math.max(1, (int)(height / zoomScale)));

        float visibleWidth = innerCamera.width;
        float visibleHeight = innerCamera.height;

        // 边界修正
        if (innerCamera.scroll.x + visibleWidth > content.width()) {
            // Pulls the view back so it does not run past the content's far edge. The 0 floor pins
            // content smaller than the view to the start: for content height 100, visible height
            // 60 and scroll 70, the scroll becomes 40.
            innerCamera.scroll.x = Math.max(0, content.width() - visibleWidth);
        }
        if (innerCamera.scroll.y + visibleHeight > content.height()) {
            innerCamera.scroll.y = Math.max(0, content.height() - visibleHeight);
        }

        // 更新滚动条
        thumb.visible = visibleHeight < content.height();
        if (thumb.visible) {
            // The thumb length is proportional to the visible fraction, with a minimum of 4. For
            // example, height 120, visible 60 and content 240 give 30.
            float thumbHeight = Math.max(4, height * visibleHeight / content.height());
            thumb.scale.set(2, thumbHeight);
            thumb.x = right() - thumb.width();

            // Kept at least 1 so the scroll range passed on is never zero or negative.
            float trackHeight = Math.max(1, content.height() - visibleHeight);

            float thumbTrackHeight = Math.max(0, height - thumb.height());
            thumb.y = Interpolation.mapToRange(
                    innerCamera.scroll.y,
                    trackHeight,
                    thumbTrackHeight,
                    this.y
            );
        }
    }

    @Override
    public void scrollTo(float x, float y) {
        Camera innerCamera = content.camera;
        if (innerCamera == null) return; // 内容没有相机，无法滚动

        innerCamera.scroll.set(x, y);

        float visibleWidth = innerCamera.width;
        float visibleHeight = innerCamera.height;

        // Clamps the upper bound first, then the lower bound. When the content is smaller than the
        // view, the first step gives a negative value that the second resets to 0, which matches
        // layout.
        if (innerCamera.scroll.x + visibleWidth > content.width()) {
            innerCamera.scroll.x = content.width() - visibleWidth;
        }
        if (innerCamera.scroll.x < 0) innerCamera.scroll.x = 0;

        if (innerCamera.scroll.y + visibleHeight > content.height()) {
            innerCamera.scroll.y = content.height() - visibleHeight;
        }
        if (innerCamera.scroll.y < 0) innerCamera.scroll.y = 0;

        // Only the thumb's position is updated here; its visibility is left as layout last set it.
        if (thumb == null || content.height() <= 0) return;

        float trackHeight = Math.max(1, content.height() - visibleHeight);
        float thumbTrackHeight = Math.max(0, height - thumb.height());
        thumb.y = Interpolation.mapToRange(
                innerCamera.scroll.y,
                trackHeight,
                thumbTrackHeight,
                this.y
        );
    }

    public void setZoom(float zoom) {
        this.zoomScale = zoom;
        // 由于 zoomScale 改变，布局需要重新计算
        layout();
    }

    public class BlueprintPointerController extends ScrollPane.PointerController {

        private PointF lastPos = new PointF();
        private boolean dragging = false;
        /**
         * The movement in screen pixels from the press point that starts a drag. For example, a
         * defaultZoom of 2 gives 16.
         */
        private float dragThreshold = PixelScene.defaultZoom * 8;

        private void scroll(PointF pos) {
            Camera innerCamera = content.camera;
            if (innerCamera == null) return;

            // lastPos minus pos, divided by the zoom, turns screen pixels into content units, so
            // the content follows the pointer. At zoom 3, a 30-pixel move downward shifts the
            // scroll by -10.
            PointF delta = PointF.diff(lastPos, pos).invScale(innerCamera.zoom);
            innerCamera.shift(delta);

            // 边界限制（和 scrollTo 一样）
            float visibleWidth = innerCamera.width;
            float visibleHeight = innerCamera.height;
            if (innerCamera.scroll.x + visibleWidth > content.width()) {
                innerCamera.scroll.x = content.width() - visibleWidth;
            }
            if (innerCamera.scroll.x < 0) innerCamera.scroll.x = 0;
            if (innerCamera.scroll.y + visibleHeight > content.height()) {
                innerCamera.scroll.y = content.height() - visibleHeight;
            }
            if (innerCamera.scroll.y < 0) innerCamera.scroll.y = 0;

            // 更新滚动条
            if (thumb != null && content.height() > 0) {
                float trackHeight = Math.max(1, content.height() - visibleHeight);
                // Unqualified height and this.y belong to the controller, which layout copies from
                // the pane; they match the pane only after layout has run.
                float thumbTrackHeight = Math.max(0, height - thumb.height());
                thumb.y = Interpolation.mapToRange(
                        innerCamera.scroll.y,
                        trackHeight,
                        thumbTrackHeight,
                        this.y
                );
            }

            // Stores the point so the next call moves only by the new increment.
            lastPos.set(pos);
        }

        @Override
        public void onDrag(PointerEvent event) {
            if (dragging) {
                scroll(event.current);
            } else if (PointF.distance(event.current, event.start) > dragThreshold) {
                // Starts the drag from the current point rather than the press point, so crossing
                // the threshold causes no jump. The thumb turns fully opaque while dragging.
                dragging = true;
                lastPos.set(event.current);
                thumb.am = 1f;
            }
        }

        @Override
        public void onPointerUp(PointerEvent event) {
            if (dragging) {
                // 拖拽结束
                dragging = false;
                thumb.am = 0.5f;
            } else {
                // 非拖拽：视为点击事件
                Camera innerCamera = content.camera;
                // Assumes the content has a camera. The pointer's screen position is converted
                // into content coordinates before being passed to the pane's onClick.
                PointF scrollPos = innerCamera.screenToCamera(
                        (int) event.current.x, (int) event.current.y);
                BlueprintScrollPane.this.onClick(scrollPos.x, scrollPos.y);
            }
        }

        @Override
        public void onScroll(ScrollEvent event) {
            // 1. 从 lastPos 创建副本
            PointF newPos = new PointF(lastPos);

            // 2. 修改新位置的 y 值
            newPos.y = Interpolation.mulMulAdd(
                    event.amount,
                    content.camera.zoom, // 使用内部相机的缩放
                    10,
                    newPos.y
            );

            // 3. 调用 scroll 方法进行拖拽
            scroll(newPos);

            // 4. 结束拖拽状态
            dragging = false;
        }

    }
}
