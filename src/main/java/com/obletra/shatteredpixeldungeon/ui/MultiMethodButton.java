/*
 * A button that shows one selected trigger method, drawn as an icon over a tinted or framed
 * background with optional text in the bottom corners. The constructor picks the starting method
 * by id and builds the child visuals, and updateDisplay copies the chosen method's icon and texts
 * into them. Clicking either asks the user to choose from several methods through a WndOptions
 * dialog or reports the only method straight to the listener. Each frame, update re-reads the
 * overlay texts so they can change while the selection stays the same.
 */
package com.obletra.shatteredpixeldungeon.ui;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.Visual;
import com.watabou.utils.RectF;

import java.util.Iterator;
import java.util.List;

import layout.ViewAlignment;

/**
 * 支持多种触发方式的按钮组件
 * 当有多种触发方式时，用户可以点击选择要使用的方式
 */
public class MultiMethodButton extends Button {

    /**
     * 选择监听器接口
     */
    public interface OnSelectListener {
        /**
         * Gets the method the user picked; when there is more than one method, the button's
         * display has already switched to it.
         */
        void onSelect(TriggerMethod method);
    }

    /**
     * 触发方式接口
     */
    public interface TriggerMethod {
        /**
         * Label used for this method's entry in the choice dialog.
         */
        String triggerName();
        Image getIcon();
        default String getOverlayText() { return null; }
        /**
         * Compared with the id given to the constructor to choose the starting method.
         */
        String methodId();
        /**
         * Returning null or an empty string hides the bottom-left text; the right-hand text
         * follows the same rule.
         */
        default String getLeftOverlayText() { return null; }
        default String getRightOverlayText() { return null; }
    }

    /**
     * Stored as given, not copied, and its order is the order of the dialog entries, so a dialog
     * index maps straight back to an element.
     */
    private List<TriggerMethod> methods;
    private TriggerMethod currentMethod;
    private OnSelectListener listener;

    // 可选的外观定制
    private RectF bgFrame; // 背景图帧（取自 compositetag.png）
    /**
     * Because -1 is the same int as 0xFFFFFFFF, passing opaque white also yields the default gray.
     */
    private int color; // 背景颜色（ARGB）；-1 表示默认颜色

    protected Visual bg;
    protected Image iconImage;
    protected BitmapText leftOverlayText;
    protected BitmapText rightOverlayText;

    public MultiMethodButton(List<TriggerMethod> methods, String currentMethodId, RectF bgFrame, int color, OnSelectListener listener) {
        this.methods = methods;
        this.bgFrame = bgFrame;
        this.color = color;
        this.listener = listener;

        // 设置默认方法
        TriggerMethod matched = null;
        // A null id or an id that matches nothing leaves matched null, so the first method is
        // used; an empty list gives null and a button that shows nothing.
        if (currentMethodId != null) {
            for (TriggerMethod method : methods) {
                if (currentMethodId.equals(method.methodId())) {
                    matched = method;
                    break;
                }
            }
        }
        
        // 如果当前方法不可用或未设置，使用第一个方法
        this.currentMethod = matched != null ? matched : (methods.isEmpty() ? null : methods.get(0));

        initBackgroundAndIcon();
    }
    
    /**
     * 静态工厂方法，没有可选方法时返回 null
     */
    public static MultiMethodButton create(List<TriggerMethod> methods, String currentMethodId, RectF bgFrame, OnSelectListener listener) {
        // Filters out null and empty lists, so buttons made here always have a current method, and
        // they are given the default color.
        if (methods == null || methods.size() < 1) {
            return null; // 如果没有方法可选，返回null
        }
        return new MultiMethodButton(methods, currentMethodId, bgFrame, -1, listener);
    }

    private void initBackgroundAndIcon() {
        // Old children are removed before new ones are added, so rebuilding does not stack
        // duplicates.
        if (bg != null) {
            remove(bg);
        }
        if (iconImage != null) {
            remove(iconImage);
        }
        if (leftOverlayText != null) {
            remove(leftOverlayText);
        }
        if (rightOverlayText != null) {
            remove(rightOverlayText);
        }

        // 初始化背景
        if (this.bgFrame != null) {
            // The frame picks a region of the sheet, and layout later scales that region to the
            // button's size.
            Image image = new Image("fpd/png/compositetag.png");
            image.frame(this.bgFrame);
            bg = image;
        } else {
            NinePatch nine = Chrome.get(Chrome.Type.TAG);
            // Only the RGB bytes are used as the tint; alpha is dropped. Example: 0xFF3366CC gives
            // r=51, g=102, b=204, so the tint is 0.2, 0.4, 0.8. The default 0xFF888888 gives about
            // 0.533 on each channel.
            int argb = (this.color != -1) ? this.color : 0xFF888888;
            int r = (argb >> 16) & 0xFF;
            int g = (argb >> 8) & 0xFF;
            int b = argb & 0xFF;
            nine.hardlight(r / 255f, g / 255f, b / 255f);
            bg = nine;
        }
        
        add(bg);
        // Made empty here and filled by updateDisplay through copy, so the child keeps its place
        // in draw order when the icon changes.
        iconImage = new Image();
        add(iconImage);
        leftOverlayText = new BitmapText(PixelScene.pixelFont);
        add(leftOverlayText);
        rightOverlayText = new BitmapText(PixelScene.pixelFont);
        add(rightOverlayText);
        updateDisplay();
    }

    @Override
    public void createChildren() {
        super.createChildren();
    }

    @Override
    public void draw() {
        // Gives every child the camera this button draws with, so the children render in the same
        // view even when the button is placed under another camera.
        Camera cam = this.camera();
        if (bg != null && bg.camera != cam) {
            bg.camera = cam;
        }
        if (iconImage != null && iconImage.camera != cam) {
            iconImage.camera = cam;
        }
        if (leftOverlayText != null && leftOverlayText.camera != cam) {
            leftOverlayText.camera = cam;
        }
        if (rightOverlayText != null && rightOverlayText.camera != cam) {
            rightOverlayText.camera = cam;
        }
        super.draw();
    }

    @Override
    public void layout() {
        super.layout();
        if (bg != null) {
            bg.x = x;
            bg.y = y;
            if (bg instanceof NinePatch) {
                ((NinePatch) bg).size(width, height);
            } else if (bg instanceof Image) {
                Image img = (Image) bg;
                // Scales the frame to fill the button. Example: a 16x16 frame on a 24x32 button
                // gets a scale of 1.5 by 2.
                img.scale.set(width / img.width, height / img.height);
            }
        }
        
        // Hidden children are not positioned, so update calls layout again when a text becomes
        // visible.
        if (iconImage != null && iconImage.visible) {
            iconImage.x = BufferUtils2.centerX(iconImage, width, 2.0F, x);
            iconImage.y = ViewAlignment.centerY(iconImage, height, 2.0F, y);
        }
        
        if (leftOverlayText != null && leftOverlayText.visible) {
            // Both texts are set 1.5 px in from their side edge and sit 1 px above the bottom,
            // measured from the baseline; the right text is placed by its measured width.
            leftOverlayText.x = x + 1.5f;
            leftOverlayText.y = y + height - leftOverlayText.baseLine() - 1;
            PixelScene.align(leftOverlayText);
        }
        
        if (rightOverlayText != null && rightOverlayText.visible) {
            rightOverlayText.x = x + width - rightOverlayText.width() - 1.5f;
            rightOverlayText.y = y + height - rightOverlayText.baseLine() - 1;
            PixelScene.align(rightOverlayText);
        }
    }

    @Override
    public void onClick() {
        super.onClick();
        
        // 如果有多种方式，显示选择对话框
        if (methods.size() > 1) {
            String[] methodNames = new String[methods.size()];
            for (int i = 0; i < methods.size(); i++) {
                methodNames[i] = methods.get(i).triggerName();
            }
            
            GameScene.show(new 
        WndOptions(
            (Image)null, // 无图标
            Messages.get(MultiMethodButton.class, "choose_title"),
            Messages.get(MultiMethodButton.class, "choose_prompt"),
            methodNames) {
                @Override
                public void onSelect(int index) {
                    // The range check guards against indexes outside the list. The display is
                    // updated before the listener runs, so the listener sees the new selection.
                    if (index >= 0 && index < methods.size()) {
                        TriggerMethod selected = methods.get(index);
                        setCurrentMethod(selected);
                        if (listener != null) {
                            listener.onSelect(selected);
                        }
                    }
                }
            });
        } else if (methods.size() == 1) {
            // 如果只有一种方式，直接执行
            if (listener != null && currentMethod != null) {
                listener.onSelect(currentMethod);
            }
        }
    }

    @Override
    public void onPointerDown() {
        super.onPointerDown();
        if (bg != null) {
            // Brightens the background while the pointer is held down; onPointerUp undoes it.
            bg.brightness(1.5f);
        }
    }

    @Override
    public void onPointerUp() {
        super.onPointerUp();
        if (bg != null) {
            // resetColor clears the tint along with the brightness, so the nine-patch background
            // needs its tint applied again. A framed image never had a tint, so the reset is
            // enough.
            bg.resetColor();
            if (bgFrame == null) {
                int argb = (color != -1) ? color : 0xFF888888;
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                bg.hardlight(r / 255f, g / 255f, b / 255f);
            }
        }
    }

    /**
     * 设置当前选择的方法
     */
    public void setCurrentMethod(TriggerMethod method) {
        // Accepts null, which leaves the display as it was because updateDisplay skips when there
        // is no method.
        this.currentMethod = method;
        updateDisplay();
    }

    @Override
    public void update() {
        super.update();
        
        // 检查显示状态变化
        if (currentMethod != null) {
            // Polls only the two overlay texts, not the icon, and calls layout only when a text or
            // its visibility changed, so an unchanged button does no layout work each frame.
            boolean needsLayout = false;
            
            if (leftOverlayText != null) {
                String leftText = currentMethod.getLeftOverlayText();
                if (leftText != null && !leftText.isEmpty()) {
                    // A visible check is included because text equal to the stored text may still
                    // be hidden after an earlier empty value.
                    if (!leftText.equals(leftOverlayText.text()) || !leftOverlayText.visible){
                        leftOverlayText.text(leftText);
                        leftOverlayText.measure();
                        needsLayout = true;
                        leftOverlayText.visible = true;
                    }
                } else {
                    if (leftOverlayText.visible) {
                        leftOverlayText.visible = false;
                        needsLayout = true;
                    }
                }
            }
            
            if (rightOverlayText != null) {
                String rightText = currentMethod.getRightOverlayText();
                if (rightText != null && !rightText.isEmpty()) {
                    if (!rightText.equals(rightOverlayText.text()) || !rightOverlayText.visible) {
                        rightOverlayText.text(rightText);
                        rightOverlayText.measure();
                        needsLayout = true;
                        rightOverlayText.visible = true;
                    }
                } else {
                    if (rightOverlayText.visible) {
                        rightOverlayText.visible = false;
                        needsLayout = true;
                    }
                }
            }
            
            if (needsLayout) {
                layout();
            }
        }
    }

    /**
     * 更新显示内容
     */
    public void updateDisplay() {
        if (iconImage != null && currentMethod != null) {
            Image icon = currentMethod.getIcon();
            if (icon != null) {
                // Copies the method's image into the existing child, so the Image returned by
                // getIcon is not added to the scene itself.
                iconImage.copy(icon);
                iconImage.visible = true;
            } else {
                iconImage.visible = false;
            }
            
            // 更新左下角文字
            if (leftOverlayText != null) {
                String leftText = currentMethod.getLeftOverlayText();
                if (leftText != null && !leftText.isEmpty()) {
                    leftOverlayText.text(leftText);
                    leftOverlayText.measure();
                    leftOverlayText.visible = true;
                } else {
                    leftOverlayText.visible = false;
                }
            }
            
            // 更新右下角文字
            if (rightOverlayText != null) {
                String rightText = currentMethod.getRightOverlayText();
                if (rightText != null && !rightText.isEmpty()) {
                    rightOverlayText.text(rightText);
                    rightOverlayText.measure();
                    rightOverlayText.visible = true;
                } else {
                    rightOverlayText.visible = false;
                }
            }
            
            // Runs on every refresh because text widths change with the content and the right text
            // is placed by its width.
            layout();
        }
    }

}
