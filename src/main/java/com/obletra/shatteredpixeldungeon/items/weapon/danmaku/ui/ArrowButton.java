/*
 * A clickable button that shows a short dark-blue text label, positions it within its bounds on
 * each layout, and plays a click sound when pressed. createChildren builds a placeholder label,
 * which the two-argument constructor replaces with the requested text and size.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.audio.Sample;

import layout.ViewAlignment;

// ================== 自定义按钮类（带方向文字）==================
class ArrowButton extends Button {
    private RenderedTextBlock label;
    private String arrowText;
    private int textSize;

    /**
     * Defaults to text size 8, the same size createChildren gives the placeholder.
     */
    public ArrowButton(String arrowText) {
        this(arrowText, 8);
    }

    public ArrowButton(String arrowText, int textSize) {
        this.arrowText = arrowText;
        this.textSize = textSize;

        // 如果已经存在旧的 label，先移除并替换为新的
        if (label != null) {
            remove(label);

            // 创建新的文本块
            label = WndDanmakuPact.renderCircuitText(textSize);
            label.hardlight(0xFF1A365D); // 颜色
            label.text(arrowText);      // 设置文本
            add(label);                 // 添加到组件
            layout();                   // 更新布局
        }
    }

    @Override
    public void createChildren() {
        super.createChildren();

        label = WndDanmakuPact.renderCircuitText(8);
        label.hardlight(0xFF1A365D); // 深蓝色
        label.text("?"); // 初始占位符，会在构造函数中更新
        add(label);
    }

    @Override
    public void layout() {
        super.layout();

        if (label != null) {
            label.setPos(
                    ViewAlignment.alignX(label, width, 2f, x),
                    ViewAlignment.alignY(label, height, 2f, y)
            );
            // Snaps the label to whole pixels after it is positioned inside the button's bounds.
            PixelScene.align(label);
        }
    }

    @Override
    public void onPointerDown() {
        super.onPointerDown();
        Sample.INSTANCE.play("sounds/click.mp3");
    }
}
