/*
 * Shows the danmaku merchant's dialog as a layered panel with three tabs: the shop, slot upgrades
 * and the pact. The constructor works out the width and adds the background layers, corner blocks,
 * header, separators and tab buttons. It then calls exactly one build method, chosen by the tab
 * index. Each build method stacks its content downward from a start y, ends with a leave button,
 * and passes the final height to updateBoardLayout, which sizes the background and resizes the
 * window. Every tab switch or finished action hides this window and opens a new one, so nothing is
 * updated in place. Purchase counts, wares, flags and the hero's pact buff hold the shared state
 * between windows.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.DanmakuMerchant;
import com.obletra.shatteredpixeldungeon.effects.particles.PurpleParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.DanmakuBag;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuContract;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuText;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * 弹幕商人交互窗口。
 * 有三个 tab：商店出售区、灵感（升级）区 & 契约区。
 */
public class WndDanmakuMerchant extends Window {

    /**
     * The merchant whose wares, prices, purchase count and flags this window reads and changes;
     * every reopened window receives the same instance.
     */
    private DanmakuMerchant npc;

    // tab: 0=商店, 1=灵感（升级）, 2=契约
    private int curTab = 0;

    /**
     * Holds eight blocks in corner order: top-left, top-right, bottom-left, bottom-right. Each
     * corner adds its 4x4 border first and its 2x2 fill second, and updateBoardLayout relies on
     * that index order (0..7).
     */
    private ArrayList<ColorBlock> cornerBrackets = new ArrayList<>();

    /**
     * Opens on the shop tab (index 0).
     */
    public WndDanmakuMerchant(DanmakuMerchant npc) {
        this(npc, 0);
    }

    /**
     * Each background layer is created at 1x1 because the window height is only known once a tab
     * has been built; updateBoardLayout gives them their real size. They are added in this order,
     * so each later layer draws over the earlier ones.
     */
    private ColorBlock layerOuter;
    private ColorBlock layerLight;
    private ColorBlock layerShadow;
    private ColorBlock layerBezel;
    private ColorBlock layerGroove;
    private ColorBlock layerCanvas;

    /**
     * winWidth is the full window width; contentW is that width less a 6 px margin on each side,
     * which is why every content element is placed at x = 6.
     */
    private int winWidth;
    private float contentW;

    /**
     * tab 0 builds the shop and 1 builds the upgrades; any other value falls through to the pact
     * tab.
     */
    public WndDanmakuMerchant(DanmakuMerchant npc, int tab) {
        // The window starts at zero size; the real size is set by resize() at the end of
        // updateBoardLayout.
        super(0, 0, Chrome.get(Chrome.Type.BLANK));
        this.npc = npc;
        this.curTab = tab;

        boolean landscape = PixelScene.landscape();
        int maxW = PixelScene.uiCamera.width;
        
        // In landscape the width is 85% of the UI camera width, capped at 144; for example 200
        // gives 170, then 144. In portrait it is the camera width minus 12, capped at 132; for
        // example 120 gives 108.
        if (landscape) {
            maxW = (int)(maxW * 0.85f);
            winWidth = Math.min(144, maxW);
        } else {
            maxW -= 12;
            winWidth = Math.min(132, maxW);
        }
        
        // With winWidth 144, contentW is 132, spanning x = 6 to 138.
        contentW = winWidth - 12;

        // ==== 构建局部 PCB 面板 ====
        // 外层边框
        layerOuter = new ColorBlock(1, 1, 0xFF0A141E);
        add(layerOuter);
        // 亮边
        layerLight = new ColorBlock(1, 1, 0xFFE0ECF8);
        add(layerLight);
        // 阴影
        layerShadow = new ColorBlock(1, 1, 0xFF8A9FB4);
        add(layerShadow);
        // 金属外框
        layerBezel = new ColorBlock(1, 1, 0xFFB8CAD8);
        add(layerBezel);
        // 镀锡槽口
        layerGroove = new ColorBlock(1, 1, 0xFF6B879E);
        add(layerGroove);
        // 晨光白灰画布
        layerCanvas = new ColorBlock(1, 1, 0xFFF2F6FA);
        add(layerCanvas);

        // 四角走线
        for (int i = 0; i < 4; i++) {
            // The border is added before its fill, so the fill draws on top of it; both are placed
            // later by updateBoardLayout.
            ColorBlock bBorder = new ColorBlock(4, 4, 0xFFC9982E); // 铜金导线底
            add(bBorder);
            cornerBrackets.add(bBorder);
            ColorBlock bFill = new ColorBlock(2, 2, 0xFFFFF0D0);
            add(bFill);
            cornerBrackets.add(bFill);
        }

        // 商人头像
        Visual sp = npc.sprite();
        sp.x = 7;
        sp.y = 6;
        add(sp);

        // 标题行
        RenderedTextBlock title = renderCircuitText(8);
        title.text(DanmakuText.get("m_title"));
        title.hardlight(0xFF12263A);
        title.setPos(25, 8);
        add(title);

        // 右上角金币显示
        RenderedTextBlock gold = renderCircuitText(6);
        gold.text(DanmakuText.get("m_gold_fmt", Dungeon.gold));
        gold.hardlight(0xFFB87800);
        // The text is set before width() is read, which right-aligns the gold amount so it ends at
        // winWidth - 8.
        gold.setPos(winWidth - 6 - gold.width() - 2, 9);
        add(gold);

        // 分隔线 - 用不同颜色拆分
        float sepY = Math.max(sp.y + 16, title.bottom()) + 2;
        Visual sep = new ColorBlock(contentW, 1, 0xFF6B879E);
        sep.x = 6;
        sep.y = sepY;
        add(sep);
        
        // The blue line covers the middle 60% of the grey separator, from 20% to 80% of contentW.
        Visual sep2 = new ColorBlock(contentW * 0.6f, 1, 0xFF008ACC);
        sep2.x = 6 + contentW * 0.2f;
        sep2.y = sepY;
        add(sep2);
        
        // The two 2x2 gold pads are centred on the ends of the blue line: the x is shifted by -1
        // and the y by -0.5 so each straddles the 1 px line.
        Visual sep3 = new ColorBlock(2, 2, 0xFFC9982E);
        sep3.x = 6 + contentW * 0.2f - 1;
        sep3.y = sepY - 0.5f;
        add(sep3);
        
        Visual sep4 = new ColorBlock(2, 2, 0xFFC9982E);
        sep4.x = 6 + contentW * 0.8f - 1;
        sep4.y = sepY - 0.5f;
        add(sep4);

        float contentY = sepY + 3;

        // ==== Tab 按钮排版 ====
        float yT = contentY;
        // Three tabs with two 2 px gaps fill contentW exactly: 3 * tw + 4 = contentW. For contentW
        // 132, tw is about 42.67.
        float tw = (contentW - 4) / 3;
        
        // Clicking the active tab does nothing. Any other tab hides this window and opens a fresh
        // one on that tab, so the whole layout is rebuilt.
        Button tabShop = new BlueprintTabButton(DanmakuText.get("m_tab_shop"), curTab == 0, tw, 14) {
            @Override
            public void onClick() {
                if (curTab != 0) {
                    hide();
                    GameScene.show(new WndDanmakuMerchant(npc, 0));
                }
            }
        };
        tabShop.setRect(6, yT, tw, 14);
        add(tabShop);

        Button tabInspire = new BlueprintTabButton(DanmakuText.get("m_tab_inspire"), curTab == 1, tw, 14) {
            @Override
            public void onClick() {
                if (curTab != 1) {
                    hide();
                    GameScene.show(new WndDanmakuMerchant(npc, 1));
                }
            }
        };
        tabInspire.setRect(6 + tw + 2, yT, tw, 14);
        add(tabInspire);

        Button tabPact = new BlueprintTabButton(DanmakuText.get("m_tab_pact"), curTab == 2, tw, 14) {
            @Override
            public void onClick() {
                if (curTab != 2) {
                    hide();
                    GameScene.show(new WndDanmakuMerchant(npc, 2));
                }
            }
        };
        // The third tab starts after two tab widths and two gaps: 6 + 2 * (tw + 2).
        tabPact.setRect((tw + 2) * 2 + 6, yT, tw, 14);
        add(tabPact);

        // The tabs are 14 px tall; the tab body starts 3 px below them.
        yT += 14 + 3;
        if (curTab == 0) {
            buildShopTab(yT);
        } else if (curTab == 1) {
            buildInspireTab(yT);
        } else {
            buildPactTab(yT);
        }
    }

    // ===================================================================
    // ===================== 蓝图发光按钮/面板组件 =======================
    // ===================================================================

    /**
     * 蓝图发光按钮
     */
    public static class BlueprintButton extends Button {
        /**
         * fill is inset 1 px inside border, so the border shows as a 1 px outline; wireBar is a 2
         * px strip along the left inner edge.
         */
        private ColorBlock border, fill, wireBar;
        private RenderedTextBlock label;
        /**
         * When this is false, pointer down and up return before calling the Button super methods,
         * before changing any colour and before playing a sound.
         */
        private boolean isEnabled = true;

        /**
         * The constructor sizes the parts from w and h; layout() moves and resizes them to the
         * current x, y, width and height.
         */
        public BlueprintButton(String text, float w, float h) {
            this.width = w;
            this.height = h;

            border = new ColorBlock(w, h, 0xFF008ACC); // 发光蓝边框
            add(border);

            fill = new ColorBlock(w - 2, h - 2, 0xFFFFFFFF); // 晨光白底
            add(fill);

            wireBar = new ColorBlock(2, h - 2, 0xFFC9982E); // 金色印刷走线感
            add(wireBar);

            label = renderCircuitText(6);
            label.text(text);
            label.hardlight(0xFF008ACC);
            add(label);
        }

        @Override
        public void layout() {
            // Each part is null-checked, so layout tolerates being called before the constructor
            // has assigned that part.
            super.layout();
            if (border != null) { border.x = x; border.y = y; border.size(width, height); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }
            if (wireBar != null) { wireBar.x = x + 1; wireBar.y = y + 1; wireBar.size(2, height - 2); }
            if (label != null) {
                // Centres the label inside the button: with width 132 and label width 40, it
                // starts at x + 46.
                label.setPos((width - label.width()) / 2 + x,
                             (height - label.height()) / 2 + y);
                // Snaps the centred text, which can fall on half pixels, to the pixel grid.
                PixelScene.align(label);
            }
        }

        @Override
        public void onPointerDown() {
            if (!isEnabled) return;
            super.onPointerDown();
            if (fill != null) fill.color(0xFFE6F3FB); // 按下高亮
            // The click sound plays on press, not on release.
            Sample.INSTANCE.play("sounds/click.mp3");
        }

        @Override
        public void onPointerUp() {
            if (!isEnabled) return;
            super.onPointerUp();
            if (fill != null) fill.color(0xFFFFFFFF);
        }

        /**
         * false switches to the greyed palette; true restores the exact colours the constructor
         * set.
         */
        public void enable(boolean enabled) {
            this.isEnabled = enabled;
            if (!enabled) {
                if (fill != null) fill.color(0xFFE8EEF4);
                if (border != null) border.color(0xFFB8CADA);
                if (label != null) label.hardlight(0xFF688298);
            } else {
                if (fill != null) fill.color(0xFFFFFFFF);
                if (border != null) border.color(0xFF008ACC);
                if (label != null) label.hardlight(0xFF008ACC);
            }
        }
    }

    /**
     * 蓝图风格页签按钮
     */
    public static class BlueprintTabButton extends Button {
        /**
         * busWire is created only for the active tab, so it stays null otherwise and layout skips
         * it.
         */
        private ColorBlock border, fill, busWire;
        private ColorBlock pinL, pinR;
        private RenderedTextBlock label;
        /**
         * Fixed at construction; a tab change builds a new window rather than changing this value.
         */
        private boolean active;

        public BlueprintTabButton(String text, boolean active, float w, float h) {
            this.width = w;
            this.height = h;
            this.active = active;

            // 边框：当选中时为霓虹蓝，未选中则为金属灰
            int borderColor = active ? 0xFF008ACC : 0xFFB8CADA;
            border = new ColorBlock(w, h, borderColor);
            add(border);

            // 背景底色：选中通透亮白，未选中为淡蓝雾霾
            int fillColor = active ? 0xFFFFFFFF : 0xFFE5EDF4;
            fill = new ColorBlock(w - 2, h - 2, fillColor);
            add(fill);

            // 选中时底部绘制蓝色导线
            if (active) {
                busWire = new ColorBlock(w - 2, 2, 0xFF008ACC);
                add(busWire);
            }

            // Two 1x1 gold pins; layout places them at the top inner corners, at x + 2 and x +
            // width - 3.
            pinL = new ColorBlock(1, 1, 0xFFC9982E);
            add(pinL);
            pinR = new ColorBlock(1, 1, 0xFFC9982E);
            add(pinR);

            label = renderCircuitText(6);
            label.text(text);
            label.hardlight(active ? 0xFF008ACC : 0xFF688298);
            add(label);
        }

        @Override
        public void layout() {
            super.layout();
            if (border != null) { border.x = x; border.y = y; border.size(width, height); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }
            // For height 14, the 2 px wire covers rows y + 11 and y + 12, just above the 1 px
            // bottom border at y + 13.
            if (busWire != null) { busWire.x = x + 1; busWire.y = y + height - 3; busWire.size(width - 2, 2); }
            if (pinL != null) { pinL.x = x + 2; pinL.y = y + 2; }
            if (pinR != null) { pinR.x = x + width - 3; pinR.y = y + 2; }
            if (label != null) {
                label.setPos((width - label.width()) / 2 + x,
                             (height - label.height()) / 2 + y);
                PixelScene.align(label);
            }
        }

        /**
         * This button has no enabled flag, so press feedback always runs.
         */
        @Override
        public void onPointerDown() {
            super.onPointerDown();
            if (fill != null) fill.color(0xFFE6F3FB); // 按下高亮
            Sample.INSTANCE.play("sounds/click.mp3");
        }

        @Override
        public void onPointerUp() {
            super.onPointerUp();
            if (fill != null) {
                // On release the fill goes back to the colour that matches the active state, not
                // always to white.
                fill.color(active ? 0xFFFFFFFF : 0xFFE5EDF4);
            }
        }
    }

    /**
     * 蓝图商品卡片
     */
    public static class BlueprintWareCard extends Button {
        private ColorBlock border, fill;
        private ColorBlock pinTL, pinTR, pinBL, pinBR;
        private ColorBlock manaWire;
        private ColorBlock pinTeeth1, pinTeeth2, pinTeeth3;
        private ColorBlock socketBorder, socketFill;
        private ItemSprite icon;
        private RenderedTextBlock nameText;
        private ColorBlock pricePill;
        private RenderedTextBlock priceText;

        /**
         * Whether the price is affordable is decided once, from Dungeon.gold at construction; gold
         * equal to the price counts as affordable.
         */
        public BlueprintWareCard(Item item, int price, float w, float h) {
            this.width = w;
            this.height = h;

            border = new ColorBlock(w, h, 0xFFB8CADA);
            add(border);

            fill = new ColorBlock(w - 2, h - 2, 0xFFFFFFFF);
            add(fill);

            pinTL = new ColorBlock(1, 1, 0xFFC9982E);
            add(pinTL);
            pinTR = new ColorBlock(1, 1, 0xFFC9982E);
            add(pinTR);
            pinBL = new ColorBlock(1, 1, 0xFFC9982E);
            add(pinBL);
            pinBR = new ColorBlock(1, 1, 0xFFC9982E);
            add(pinBR);

            // 蓝色走线
            manaWire = new ColorBlock(2, h - 4, 0xFF008ACC);
            add(manaWire);

            // Three 2x1 gold teeth along the top edge; layout places them at width - 9, - 6 and -
            // 3.
            pinTeeth1 = new ColorBlock(2, 1, 0xFFC9982E);
            add(pinTeeth1);
            pinTeeth2 = new ColorBlock(2, 1, 0xFFC9982E);
            add(pinTeeth2);
            pinTeeth3 = new ColorBlock(2, 1, 0xFFC9982E);
            add(pinTeeth3);

            // PCB 物品包边槽口
            socketBorder = new ColorBlock(h - 2, h - 2, 0xFFB8CADA);
            // Created at h - 2 and h - 4, which matches the sizes layout gives: iconSlotSize + 2
            // and iconSlotSize.
            add(socketBorder);
            socketFill = new ColorBlock(h - 4, h - 4, 0xFFEBF1F7);
            add(socketFill);

            // The sprite shows the item's image; layout centres it as a 16 px icon inside the
            // socket.
            icon = new ItemSprite();
            icon.view(item);
            add(icon);

            nameText = renderCircuitText(6);
            nameText.text(item.name());
            nameText.hardlight(0xFF1B3248);
            add(nameText);

            // A red-tinted pill and red text mark a price above current gold; otherwise both are
            // blue.
            pricePill = new ColorBlock(1, 1, Dungeon.gold < price ? 0xFFFFEBEE : 0xFFE6F3FB);
            add(pricePill);

            priceText = renderCircuitText(5);
            priceText.text(DanmakuText.get("m_price_fmt", price));
            priceText.hardlight(Dungeon.gold < price ? 0xFFC62828 : 0xFF008ACC);
            add(priceText);
        }

        @Override
        public void layout() {
            super.layout();
            if (border != null) { border.x = x; border.y = y; border.size(width, height); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }
            
            if (pinTL != null) { pinTL.x = x + 1; pinTL.y = y + 1; }
            if (pinTR != null) { pinTR.x = x + width - 2; pinTR.y = y + 1; }
            if (pinBL != null) { pinBL.x = x + 1; pinBL.y = y + height - 2; }
            if (pinBR != null) { pinBR.x = x + width - 2; pinBR.y = y + height - 2; }
            
            if (manaWire != null) { manaWire.x = x + 1; manaWire.y = y + 2; manaWire.size(2, height - 4); }
            
            if (pinTeeth1 != null) { pinTeeth1.x = x + width - 9; pinTeeth1.y = y; }
            if (pinTeeth2 != null) { pinTeeth2.x = x + width - 6; pinTeeth2.y = y; }
            if (pinTeeth3 != null) { pinTeeth3.x = x + width - 3; pinTeeth3.y = y; }
            
            // With height 22: iconSlotSize is 18; socketBorder sits at (x+3, y+1), size 20;
            // socketFill at (x+4, y+2), size 18; the 16 px icon is offset (18 - 16) / 2 = 1, at
            // (x+5, y+3).
            float pad = 2;
            float iconSlotSize = height - pad * 2;
            
            if (socketBorder != null) {
                socketBorder.x = x + pad + 1;
                socketBorder.y = y + 1;
                socketBorder.size(iconSlotSize + 2, iconSlotSize + 2);
            }
            if (socketFill != null) {
                socketFill.x = x + pad + 2;
                socketFill.y = y + pad;
                socketFill.size(iconSlotSize, iconSlotSize);
            }
            if (icon != null) {
                icon.x = x + pad + 2 + (iconSlotSize - 16) / 2;
                icon.y = y + pad + (iconSlotSize - 16) / 2;
                PixelScene.align(icon);
            }

            // Text starts 4 px right of the slot: x + 24 for height 22. Its width is what remains
            // less 2 px; itemW 65 leaves 39.
            float textX = x + pad + iconSlotSize + 4;
            float textW = width - (pad + iconSlotSize + 4) - 2;
            
            if (nameText != null) {
                // Caps the name's width so it wraps rather than overrunning the card's right edge.
                nameText.maxWidth((int)textW);
                nameText.setPos(textX, y + 1);
                PixelScene.align(nameText);
            }
            if (priceText != null && pricePill != null) {
                // The pill is the price text plus 3 px horizontally and 1 px vertically, with its
                // bottom 2 px above the card bottom; the text sits 1.5 px inside it.
                float pillW = priceText.width() + 3;
                float pillH = priceText.height() + 1;
                pricePill.x = textX;
                pricePill.y = y + height - pillH - 2;
                pricePill.size(pillW, pillH);
                
                priceText.setPos(textX + 1.5f, y + height - pillH - 1.5f);
                PixelScene.align(priceText);
            }
        }

        @Override
        public void onPointerDown() {
            super.onPointerDown();
            if (fill != null) fill.color(0xFFE6F3FB); // 按下高亮
            if (border != null) border.color(0xFF008ACC);
            Sample.INSTANCE.play("sounds/click.mp3");
        }

        @Override
        public void onPointerUp() {
            super.onPointerUp();
            if (fill != null) fill.color(0xFFFFFFFF);
            if (border != null) border.color(0xFFB8CADA);
        }
    }

    /**
     * 蓝图母线电量条 / 总线进度条 (Bus Progress Bar)
     */
    public static class BlueprintBusProgressBar extends Component {
        private ColorBlock busTrack;
        private RenderedTextBlock label, valText;
        /**
         * Stored as alternating pairs, outer pad then core; layout reads pair i at indices 2i and
         * 2i + 1.
         */
        private ArrayList<ColorBlock> terminalPads = new ArrayList<>();

        /**
         * One pad pair is built per unit of max, and the first current pairs are filled. With
         * current above max every pad is filled while the text still reads, for example, 5/4. With
         * max 0 no pads are built.
         */
        public BlueprintBusProgressBar(String label_text, int current, int max, float w, float h) {
            this.width = w;
            this.height = h;

            label = renderCircuitText(5);
            label.text(label_text);
            label.hardlight(0xFF688298);
            add(label);

            valText = renderCircuitText(5);
            valText.text(current + "/" + max);
            valText.hardlight(0xFF008ACC);
            add(valText);

            busTrack = new ColorBlock(1, 1, 0xFFCBD7E2);
            add(busTrack);

            for (int i = 0; i < max; i++) {
                boolean filled = i < current;
                int padColor = filled ? 0xFFC9982E : 0xFFB8CADA;
                int col = filled ? 0xFF008ACC : 0xFFE2E8EE;
                
                ColorBlock waferPad = new ColorBlock(4, 4, padColor);
                add(waferPad);
                terminalPads.add(waferPad);
                
                ColorBlock waferPadCore = new ColorBlock(2, 2, col);
                add(waferPadCore);
                terminalPads.add(waferPadCore);
            }
        }

        @Override
        public void layout() {
            super.layout();
            if (label != null) {
                label.setPos(x, (height - label.height()) / 2 + y);
                PixelScene.align(label);
            }
            if (valText != null) {
                valText.setPos(x + width - valText.width(), (height - valText.height()) / 2 + y);
                PixelScene.align(valText);
            }

            // The track runs between the label and the value text with a 5 px gap on each side, at
            // the vertical centre of the bar.
            float trackX = x + (label != null ? label.width() + 5 : 0);
            float trackW = (x + width) - (valText != null ? valText.width() + 5 : 0) - trackX;
            float trackY = y + height / 2;

            if (busTrack != null) {
                busTrack.x = trackX;
                busTrack.y = trackY;
                busTrack.size(trackW, 1);
            }

            // Recovers the pad count from the paired list; when it is 0 the loop body, and its
            // division, never runs.
            int maxPads = terminalPads.size() / 2;
            for (int i = 0; i < maxPads; i++) {
                // Each pad is centred in its own equal share of the track: with trackW 80 and 4
                // pads the centres are 10, 30, 50 and 70 px along, and the -2 centres the 4 px pad
                // on each.
                float padX = trackX + trackW / maxPads * (i + 0.5f) - 2;
                ColorBlock pad = terminalPads.get(i * 2);
                ColorBlock padCore = terminalPads.get(i * 2 + 1);
                
                pad.x = padX;
                // The 4x4 pad and its 2x2 core are centred on the 1 px track line.
                pad.y = trackY - 2;
                pad.size(4, 4);
                
                padCore.x = padX + 1;
                padCore.y = trackY - 1;
                padCore.size(2, 2);
            }
        }
    }

    /**
     * 蓝图槽位卡片（灵感页签）
     */
    public static class BlueprintSlotCard extends Button {
        private ColorBlock border, fill;
        private ColorBlock chTag;
        private RenderedTextBlock chNum;
        private RenderedTextBlock nameText;
        private ColorBlock mutPill;
        private RenderedTextBlock mutText;

        /**
         * slotNumber is shown as given; the upgrade tab passes index + 1, so slots read from 1.
         */
        public BlueprintSlotCard(int slotNumber, String itemName, String mutationName, float w, float h) {
            this.width = w;
            this.height = h;

            border = new ColorBlock(w, h, 0xFFB8CADA);
            add(border);

            fill = new ColorBlock(w - 2, h - 2, 0xFFFFFFFF);
            add(fill);

            // 左侧槽位编号标签
            chTag = new ColorBlock(10, h - 2, 0xFF008ACC);
            add(chTag);

            chNum = renderCircuitText(5);
            chNum.text(String.valueOf(slotNumber));
            chNum.hardlight(0xFFFFFFFF);
            add(chNum);

            nameText = renderCircuitText(6);
            nameText.text(itemName);
            nameText.hardlight(0xFF1B3248);
            add(nameText);

            mutPill = new ColorBlock(1, 1, 0xFFE6F3FB);
            add(mutPill);

            mutText = renderCircuitText(5);
            mutText.text(mutationName);
            mutText.hardlight(0xFF008ACC);
            add(mutText);
        }

        @Override
        public void layout() {
            super.layout();
            if (border != null) { border.x = x; border.y = y; border.size(width, height); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }
            // A 10 px blue tag fills the left inner edge, and the number is centred inside it.
            if (chTag != null) { chTag.x = x + 1; chTag.y = y + 1; chTag.size(10, height - 2); }
            if (chNum != null) {
                chNum.setPos((10 - chNum.width()) / 2 + (x + 1),
                             (height - chNum.height()) / 2 + y);
                PixelScene.align(chNum);
            }

            // Text starts at x + 13, 2 px right of the tag's edge at x + 11; textW leaves a
            // matching margin on the right.
            float textX = x + 13;
            float textW = width - 15;

            if (nameText != null) {
                nameText.maxWidth((int)textW);
                nameText.setPos(textX, y + 1);
                PixelScene.align(nameText);
            }
            if (mutText != null && mutPill != null) {
                float pillW = mutText.width() + 3;
                float pillH = mutText.height() + 1;
                mutPill.x = textX;
                mutPill.y = y + height - pillH - 2;
                mutPill.size(pillW, pillH);

                mutText.setPos(textX + 1.5f, y + height - pillH - 1.5f);
                PixelScene.align(mutText);
            }
        }

        @Override
        public void onPointerDown() {
            super.onPointerDown();
            if (fill != null) fill.color(0xFFE6F3FB); // 按下高亮
            if (border != null) border.color(0xFF008ACC);
            Sample.INSTANCE.play("sounds/click.mp3");
        }

        @Override
        public void onPointerUp() {
            super.onPointerUp();
            if (fill != null) fill.color(0xFFFFFFFF);
            if (border != null) border.color(0xFFB8CADA);
        }
    }

    /**
     * 蓝图契约状态卡片
     */
    public static class BlueprintPactCard extends Component {
        private ColorBlock border, fill;
        private ColorBlock statusPill;
        private RenderedTextBlock statusLabel;
        private RenderedTextBlock infoLabel;

        /**
         * signed picks a green pill with the "on" texts; unsigned picks an amber pill with the
         * "off" texts.
         */
        public BlueprintPactCard(boolean signed, float w, float h) {
            this.width = w;
            this.height = h;

            border = new ColorBlock(w, h, 0xFFB8CADA);
            add(border);

            fill = new ColorBlock(w - 2, h - 2, 0xFFFFFFFF);
            add(fill);

            int pillColor = signed ? 0xFF2E7B34 : 0xFFB87800;
            statusPill = new ColorBlock(1, 1, pillColor);
            add(statusPill);

            statusLabel = renderCircuitText(5);
            statusLabel.text(signed ? DanmakuText.get("m_bus_on") : DanmakuText.get("m_bus_off"));
            statusLabel.hardlight(0xFFFFFFFF);
            add(statusLabel);

            infoLabel = renderCircuitText(5);
            infoLabel.text(signed ? DanmakuText.get("m_info_on") : DanmakuText.get("m_info_off"));
            infoLabel.hardlight(0xFF688298);
            add(infoLabel);
        }

        @Override
        public void layout() {
            super.layout();
            if (border != null) { border.x = x; border.y = y; border.size(width, height); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }

            if (statusLabel != null && statusPill != null) {
                // The pill is 4 px wider than its label and starts at x + 3; the label at x + 5
                // leaves 2 px of pill on each side.
                float pillW = statusLabel.width() + 4;
                float pillH = statusLabel.height() + 1;
                statusPill.x = x + 3;
                statusPill.y = y + 3;
                statusPill.size(pillW, pillH);

                statusLabel.setPos(x + 5, y + 3.5f);
                PixelScene.align(statusLabel);
            }

            if (infoLabel != null) {
                // The info line is anchored 3 px above the card's bottom edge.
                infoLabel.setPos(x + 4, y + height - infoLabel.height() - 3);
                PixelScene.align(infoLabel);
            }
        }
    }

    // ===================================================================
    // ========= 电路风格文本渲染 ========================================
    // ===================================================================

    public static RenderedTextBlock renderCircuitText(int size) {
        // Every text in this window goes through this method, so the font setting applies to all
        // of them.
        RenderedTextBlock text = PixelScene.renderTextBlock(size);
        text.noBorder = true;
        // When the setting is on, a TTF font replaces the default at size * defaultZoom, so the
        // glyphs match the zoomed scene; if defaultZoom were 2, size 6 would load at 12.
        if (SPDSettings.customFontDanmakuCircuit()) {
            int finalSize = size * PixelScene.defaultZoom;
            text.customFontOverride = Game.platform
                    .getCustomFont("fonts/blue_butterfly_handwriting.ttf", finalSize, true, false);
        }
        return text;
    }

    // ===================================================================
    // ================== 页签：商店 =====================================
    // ===================================================================
    private void buildShopTab(float startY) {
        // y tracks the bottom of the content placed so far and ends as the basis for the window
        // height.
        float y = startY;
        // With no wares left, a centred sold-out line takes the place of the grid.
        if (npc.wares.isEmpty()) {
            RenderedTextBlock soldOut = renderCircuitText(6);
            soldOut.text(DanmakuText.get("m_soldout"));
            soldOut.hardlight(0xFF688298);
            soldOut.setPos((contentW - soldOut.width()) / 2 + 6, y + 8);
            add(soldOut);
            y = soldOut.bottom() + 10;
        } else {
            // 二排格式排列
            float itemW = (contentW - 2) / 2;
            // Cards are 22 px tall with a 2 px gap; two cards and one gap fill contentW.
            float itemH = 22;
            // wares and prices are read as parallel lists by the same index, so prices needs an
            // entry for every ware.
            int n = npc.wares.size();
            for (int i = 0; i < n; i++) {
                Item it = npc.wares.get(i);
                int price = npc.prices.get(i);
                // i % 2 picks the left (0) or right (1) column and i / 2 picks the line. For i =
                // 3: ix = itemW + 8 and iy = y + 24.
                int row = i % 2;
                int col = i / 2;
                float ix = (itemW + 2) * row + 6;
                float iy = y + col * (itemH + 2);
                
                // Captures this card's list index for the purchase callback, which removes by
                // index.
                final int index = i;
                Button btn = new BlueprintWareCard(it, price, itemW, itemH) {
                    @Override
                    public void onClick() {
                        hide();
                        // This window is hidden before the trade window opens. The first callback
                        // records the sale and gives any gifts; the second only reopens the shop.
                        GameScene.show(new WndMerchantItemTrade(it, price, new Callback() {
                            @Override
                            public void call() {
                                // The same index is removed from both lists to keep them aligned.
                                // The shop is reopened afterward, so the new cards capture fresh
                                // indices.
                                npc.wares.remove(index);
                                npc.prices.remove(index);
                                npc.purchases++;
                                // 第 1 次购买 → 赠送契约
                                if (npc.purchases == 1) {
                                    Char hero = Dungeon.hero;
                                    if (hero != null && hero.buff(DanmakuPactBuff.class) == null) {
                                        Item contract = new DanmakuContract();
                                        if (contract.collect()) {
                                            GLog.p(DanmakuText.get("m_gift_contract"));
                                        } else {
                                            Dungeon.level.drop(contract, hero.pos).sprite.drop();
                                            GLog.p(DanmakuText.get("m_gift_contract_drop"));
                                        }
                                    }
                                }
                                // 第 4 次购买 → 赠送弹幕袋
                                if (npc.purchases >= 4 && !npc.bagGiven) {
                                    npc.bagGiven = true;
                                    Item bag = new DanmakuBag();
                                    if (bag.collect()) {
                                        GLog.p(DanmakuText.get("m_gift_bag"));
                                    } else {
                                        Dungeon.level.drop(bag, Dungeon.hero.pos).sprite.drop();
                                        GLog.p(DanmakuText.get("m_gift_bag_drop"));
                                    }
                                }
                                // Reopens the shop so the grid, gold and progress bar reflect the
                                // sale.
                                GameScene.show(new WndDanmakuMerchant(npc, 0));
                            }
                        }, new Callback() {
                            @Override
                            public void call() {
                                GameScene.show(new WndDanmakuMerchant(npc, 0));
                            }
                        }));
                    }
                };
                btn.setRect(ix, iy, itemW, itemH);
                add(btn);
            }
            // Lines are rounded up: 5 wares give 3 lines, moving y by 3 * 24 = 72.
            int itemsRows = (n + 1) / 2;
            y += itemsRows * (itemH + 2);
        }

        // 进度条
        BlueprintBusProgressBar pb = new BlueprintBusProgressBar(
                DanmakuText.get("m_bus"), npc.purchases, 4, contentW, 10);
        pb.setRect(6, y + 1, contentW, 10);
        add(pb);
        y = pb.bottom() + 3;

        BlueprintButton leave = new BlueprintButton(DanmakuText.get("m_leave"), contentW, 14) {
            @Override public void onClick() { hide(); }
        };
        leave.setRect(6, y, contentW, 14);
        add(leave);
        y = leave.bottom();

        // 6 px is added below the leave button as the bottom margin.
        updateBoardLayout(winWidth, (int)y + 6);
    }

    // ===================================================================
    // ================== 页签：灵感升格 ===================================
    // ===================================================================
    private void buildInspireTab(float startY) {
        float y = startY;
        Char hero = Dungeon.hero;
        
        // With no hero or no pact buff, pb is null and the tab shows a hint and a link to the pact
        // tab.
        DanmakuPactBuff pb = hero != null ? hero.buff(DanmakuPactBuff.class) : null;
        if (pb != null) {
            float itemW = (contentW - 2) / 2;
            float itemH = 22;
            // Uses the same two-column grid as the shop, one card per slot. slots is indexed up to
            // maxSlots - 1, and an empty slot shows the empty-slot text.
            for (int i = 0; i < pb.maxSlots; i++) {
                final int slotIndex = i;
                Item item = pb.slots[i];
                
                // 检查该槽位已有升级
                DanmakuPactBuff.MutationType mut = pb.mutatedSlots.containsKey(i) ? pb.mutatedSlots.get(i) : DanmakuPactBuff.MutationType.NONE;
                String mutText = (mut != null && mut != DanmakuPactBuff.MutationType.NONE) ? mut.title() : DanmakuPactBuff.MutationType.NONE.title();
                String itemName = item != null ? item.name() : DanmakuText.get("empty_slot");
                
                int row = i % 2;
                int col = i / 2;
                float sx = (itemW + 2) * row + 6;
                float sy = y + col * (itemH + 2);
                
                // Holds the slot's current mutation, possibly null, so the roll can leave it out.
                final DanmakuPactBuff.MutationType currentMut = mut;
                
                Button btn = new BlueprintSlotCard(i + 1, itemName, mutText, itemW, itemH) {
                    @Override
                    public void onClick() {
                        // inspired is a single merchant-wide flag: after any one slot is upgraded,
                        // every card only shows a warning. It is set before the roll.
                        if (npc.inspired) {
                            GLog.w(DanmakuText.get("m_already_compiled"));
                            return;
                        }
                        npc.inspired = true;

                        // 生成一个随机的升级词条
                        DanmakuPactBuff.MutationType[] muts = {
                            DanmakuPactBuff.MutationType.OVERCLOCK, 
                            DanmakuPactBuff.MutationType.IMPACT, 
                            DanmakuPactBuff.MutationType.ACCELERATION, 
                            DanmakuPactBuff.MutationType.ECHO,
                            DanmakuPactBuff.MutationType.PIERCING, 
                            DanmakuPactBuff.MutationType.HOMING, 
                            DanmakuPactBuff.MutationType.ELEMENTAL, 
                            DanmakuPactBuff.MutationType.CHAOS
                        };
                        // 排除该槽位当前的升级
                        ArrayList<DanmakuPactBuff.MutationType> avail = new ArrayList<>();
                        // Drops the slot's current mutation from the pool; when that is NONE or
                        // null, all eight candidates stay.
                        for (DanmakuPactBuff.MutationType m : muts) {
                            if (m != currentMut) {
                                avail.add(m);
                            }
                        }
                        
                        if (avail.isEmpty()) {
                            avail.add(muts[Random.Int(muts.length)]);
                        }
                        
                        // Picks uniformly from the pool; Random.Int(n) returns 0 to n - 1.
                        DanmakuPactBuff.MutationType newMut = avail.get(Random.Int(avail.size()));
                        // Overwrites the slot's entry in the buff's map, which the next window
                        // reads back to show the new title.
                        pb.mutatedSlots.put(slotIndex, newMut);
                        
                        // Volume 0.95, with pitch varied between 0.97 and 1.03 so repeats sound
                        // slightly different.
                        Sample.INSTANCE.play(
                            "fpd/mp3/danmaku/dmk_infuse.mp3",
                            0.95f, Random.Float(0.97f, 1.03f));
                        
                        if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
                            Dungeon.hero.sprite.operate(Dungeon.hero.pos);
                            Dungeon.hero.sprite.emitter().burst(SparkParticle.FACTORY, 8);
                        }
                        
                        // The message uses the 1-based slot number, matching the card label.
                        GLog.p(DanmakuText.get("m_compiled", slotIndex + 1, newMut.desc()));
                        hide();
                        // Reopens the upgrade tab so the card shows the new mutation.
                        GameScene.show(new WndDanmakuMerchant(npc, 1));
                    }
                };
                btn.setRect(sx, sy, itemW, itemH);
                add(btn);
            }
            // Rounds slot lines up, as the shop does, plus 2 px of extra spacing before the leave
            // button.
            int inspirRows = (pb.maxSlots + 1) / 2;
            y += inspirRows * (itemH + 2) + 2;
        } else {
            // 没有契约，提示
            RenderedTextBlock hint = renderCircuitText(6);
            hint.text(DanmakuText.get("m_no_pact"));
            hint.hardlight(0xFF688298);
            // Centres the hint within the content area.
            hint.setPos((contentW - hint.width()) / 2 + 6, y + 6);
            add(hint);
            y = hint.bottom() + 8;
            
            // 引导去签契约
            BlueprintButton goPact = new BlueprintButton(DanmakuText.get("m_go_pact"), contentW, 14) {
                @Override
                public void onClick() {
                    hide();
                    GameScene.show(new WndDanmakuMerchant(npc, 2));
                }
            };
            goPact.setRect(6, y, contentW, 14);
            add(goPact);
            y = goPact.bottom() + 4;
        }

        BlueprintButton leave = new BlueprintButton(DanmakuText.get("m_leave"), contentW, 14) {
            @Override public void onClick() { hide(); }
        };
        leave.setRect(6, y, contentW, 14);
        add(leave);
        y = leave.bottom();

        updateBoardLayout(winWidth, (int)y + 6);
    }

    // ===================================================================
    // ================== 页签：契约 =====================================
    // ===================================================================
    private void buildPactTab(float startY) {
        float y = startY;
        Char hero = Dungeon.hero;
        // The pact state comes from the hero's buff, not from the contract item.
        boolean hasPact = hero != null && hero.buff(DanmakuPactBuff.class) != null;

        // A 28 px status card at the top of the tab.
        BlueprintPactCard pact = new BlueprintPactCard(hasPact, contentW, 28);
        pact.setRect(6, y, contentW, 28);
        add(pact);
        y = pact.bottom() + 4;

        if (!hasPact) {
            // The 100-gold price is checked here for the label and greyed state, and again in
            // onClick; both values must stay equal.
            boolean canAfford = Dungeon.gold >= 100;
            String label = canAfford ? DanmakuText.get("m_sign_btn") : DanmakuText.get("m_no_gold_btn");

            BlueprintButton sign = new BlueprintButton(label, contentW, 16) {
                @Override
                public void onClick() {
                    int cost = 100;
                    // Gold is checked again at click time, so the deduction never takes gold below
                    // zero, whatever the label was built from.
                    if (Dungeon.gold < cost) {
                        GLog.w(DanmakuText.get("m_no_gold"));
                        return;
                    }
                    Dungeon.gold -= cost;
                    // Attaches the pact buff to the hero; the upgrade tab and this tab both test
                    // for it.
                    Buff.affect(Dungeon.hero, DanmakuPactBuff.class);
                    // 附赠契约证明物品
                    if (Dungeon.hero.belongings.getItem(DanmakuContract.class) == null) {
                        Item contract = new DanmakuContract();
                        if (!contract.doPickUp(Dungeon.hero)) {
                            Dungeon.level.drop(contract, Dungeon.hero.pos).sprite.drop();
                        }
                    }
                    // Volume 1, with pitch varied between 0.97 and 1.03.
                    Sample.INSTANCE.play("sounds/cursed.mp3", 1, Random.Float(0.97f, 1.03f));
                    if (Dungeon.hero.sprite != null) {
                        Dungeon.hero.sprite.operate(Dungeon.hero.pos);
                        Dungeon.hero.sprite.centerEmitter().start(PurpleParticle.BURST, 0.05f, 10);
                    }
                    GLog.p(DanmakuText.get("m_signed"));
                    hide();
                    // Reopens the pact tab; with the buff now present the card reads signed and
                    // the sign button is gone.
                    GameScene.show(new WndDanmakuMerchant(npc, 2));
                }
            };
            sign.setRect(6, y, contentW, 16);
            // Greys the button out when gold was below 100 at build time.
            sign.enable(canAfford);
            add(sign);
            y = sign.bottom() + 4;
        }

        BlueprintButton leave = new BlueprintButton(DanmakuText.get("m_leave"), contentW, 14) {
            @Override public void onClick() { hide(); }
        };
        leave.setRect(6, y, contentW, 14);
        add(leave);
        y = leave.bottom();

        updateBoardLayout(winWidth, (int)y + 6);
    }

    // ===================================================================
    // ==================== 辅助内部方法 ===========================
    // ===================================================================
    private void updateBoardLayout(int w, int h) {
        // The layers nest by inset. Light spans 1..w-1 and shadow 2..w-1, so light shows only as a
        // 1 px strip on the top and left. Bezel spans 2..w-2, so shadow shows only on the right
        // and bottom.
        if (layerOuter != null) { layerOuter.x = 0; layerOuter.y = 0; layerOuter.size(w, h); }
        if (layerLight != null) { layerLight.x = 1; layerLight.y = 1; layerLight.size(w - 2, h - 2); }
        if (layerShadow != null) { layerShadow.x = 2; layerShadow.y = 2; layerShadow.size(w - 3, h - 3); }
        if (layerBezel != null) { layerBezel.x = 2; layerBezel.y = 2; layerBezel.size(w - 4, h - 4); }
        // Groove starts at 5 and canvas at 6, leaving a 1 px groove frame. The canvas is contentW
        // wide, so its right edge is at w - 6 only because each caller passes winWidth.
        if (layerGroove != null) { layerGroove.x = 5; layerGroove.y = 5; layerGroove.size(w - 10, h - 10); }
        if (layerCanvas != null) { layerCanvas.x = 6; layerCanvas.y = 6; layerCanvas.size(contentW, h - 12); }

        // Each corner's 4x4 border sits 1 px in from the window edge, with its 2x2 fill 1 px
        // further in, centred. The right and bottom corners start at w - 5 and h - 5, so they end
        // at w - 1 and h - 1.
        if (cornerBrackets.size() >= 8) {
            cornerBrackets.get(0).x = 1; cornerBrackets.get(0).y = 1;
            cornerBrackets.get(1).x = 2; cornerBrackets.get(1).y = 2;
            
            cornerBrackets.get(2).x = w - 5; cornerBrackets.get(2).y = 1;
            cornerBrackets.get(3).x = w - 4; cornerBrackets.get(3).y = 2;
            
            cornerBrackets.get(4).x = 1; cornerBrackets.get(4).y = h - 5;
            cornerBrackets.get(5).x = 2; cornerBrackets.get(5).y = h - 4;
            
            cornerBrackets.get(6).x = w - 5; cornerBrackets.get(6).y = h - 5;
            cornerBrackets.get(7).x = w - 4; cornerBrackets.get(7).y = h - 4;
        }

        // Applies the final size only now that every element of the tab has been placed and the
        // height is known.
        resize(w, h);
    }
}
