/*
 * Builds and runs the gun merchant's shop window, with three tabs: firearms, other wares, and a
 * guide. The constructor draws a layered metal frame, a header and the tab strip, then hands the
 * rest to buildWaresTab or buildGuideTab. Each of these stacks its content downward and ends by
 * calling updateBoardLayout, which sizes the frame once the total height is known. Switching tabs,
 * finishing a trade or cancelling one never edits the window in place: it hides this window and
 * shows a new one built from the merchant's current wares, prices, purchases and bag flag.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.GunMerchant;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.GunBag;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Callback;

import java.util.ArrayList;

/**
 * The window is created at 0x0 with a blank chrome. All visible framing comes from its own
 * ColorBlocks, and the real size is set only at the end of a build method.
 */
public class WndGunMerchant extends Window {

    /**
     * The merchant whose parallel lists, wares and prices, are shown and changed here. The same
     * index must be used in both lists, and the purchase callback removes from both for that
     * reason.
     */
    private GunMerchant npc;
    /**
     * 0 shows firearms and 1 shows the other wares. Any other value falls through to the guide
     * tab. The value is also reused to reopen the same tab after a trade.
     */
    private int curTab;
    /**
     * Outer window width in pixels. The frame layers and the gold readout's right alignment are
     * computed from it.
     */
    private int winWidth;
    /**
     * Inner width, winWidth minus a 6-pixel margin on each side. Every card, button and bar spans
     * this width starting at x = 6.
     */
    private float contentW;

    // 多层视觉图层底座
    private ColorBlock layerOuter;
    /**
     * The frame layers are created at 1x1 and only sized in updateBoardLayout. They are added in
     * this order because later children draw over earlier ones, so each inner layer covers the
     * middle of the one before it.
     */
    private ColorBlock layerLight;
    private ColorBlock layerShadow;
    private ColorBlock layerBezel;
    private ColorBlock layerGroove;
    private ColorBlock layerBase;
    /**
     * Holds exactly eight blocks, a shadow and metal pair for each corner. updateBoardLayout
     * positions them by index 0 to 7, so the order of insertion here matters.
     */
    private ArrayList<ColorBlock> cornerArmorBrackets = new ArrayList<>();

    public WndGunMerchant( GunMerchant npc ) {
        this( npc, 0 );
    }

    public WndGunMerchant( GunMerchant npc, int tab ) {
        // Zero size for now, because the height depends on which tab is built. resize happens in
        // updateBoardLayout.
        super( 0, 0, Chrome.get( Chrome.Type.BLANK ) );

        this.npc = npc;
        this.curTab = tab;

        boolean landscape = PixelScene.landscape();
        int sw = PixelScene.uiCamera.width;
        // Landscape takes 85% of the UI camera width, and portrait leaves 6 pixels on each side.
        // The result is then capped. For example, landscape with a 200-wide camera gives 170,
        // capped to 144. Portrait with 120 gives 108, which stays under the 132 cap.
        winWidth = landscape ? (int)(sw * 0.85f) : (sw - 12);
        winWidth = Math.min(landscape ? 144 : 132, winWidth);
        contentW = winWidth - 12;

        // 1. 金属外壳的层次组合
        layerOuter = new ColorBlock(1, 1, 0xFF060B10); // 极深外沿描边
        add(layerOuter);

        layerLight = new ColorBlock(1, 1, 0xFF4A78A0); // 高光亮边
        add(layerLight);

        layerShadow = new ColorBlock(1, 1, 0xFF102232); // 阴影层
        add(layerShadow);

        layerBezel = new ColorBlock(1, 1, 0xFF203B54); // 侧边分隔条
        add(layerBezel);

        layerGroove = new ColorBlock(1, 1, 0xFF0E1A26); // 内容区外的缓冲槽
        add(layerGroove);

        layerBase = new ColorBlock(1, 1, 0xFF101824); // 内容区底材
        add(layerBase);

        // 四个角落的铆钉
        for (int i = 0; i < 4; i++) {
            ColorBlock rivetShadow = new ColorBlock(4, 4, 0xFF305272); // 铆钉投影
            add(rivetShadow);
            cornerArmorBrackets.add(rivetShadow);

            ColorBlock rivetMetal = new ColorBlock(2, 2, 0xFF88C8F0); // 铆钉
            add(rivetMetal);
            cornerArmorBrackets.add(rivetMetal);
        }

        // 2. 商人头像与标题 (采用绝对对齐)
        Visual avatar = npc.sprite();
        // The sprite sits at a fixed position. The header height below treats it as 16 pixels
        // tall.
        avatar.x = 7;
        avatar.y = 6;
        add( avatar );

        RenderedTextBlock title = PixelScene.renderTextBlock( Messages.get(WndGunMerchant.class, "title"), 8 );
        title.hardlight( 0xFFE0EBF8 );
        title.setPos( 25, 8 );
        add( title );

        // 右侧金币数
        RenderedTextBlock goldText = PixelScene.renderTextBlock(
                Messages.get(WndGunMerchant.class, "gold_fmt", Dungeon.gold), 6 );
        goldText.hardlight( 0xFFD700 );
        // Right-aligns the gold text so its right edge sits 8 pixels inside the window: 6 for the
        // margin plus 2 more.
        goldText.setPos( winWidth - 6 - goldText.width() - 2, 9 );
        add( goldText );

        // The header ends below whichever is lower, the 16-pixel avatar or the title text, plus a
        // 2-pixel gap.
        float curY = Math.max(avatar.y + 16, title.bottom()) + 2;

        // 3. 分隔线与两端标记
        Visual redLaser = new ColorBlock( contentW, 1, 0xFF0E1A26 );
        redLaser.x = 6;
        redLaser.y = curY;
        add( redLaser );

        // The two 4x2 end marks straddle the 1-pixel divider at each end of the content width. The
        // -0.5 offset centres them vertically on it.
        Visual leftBracket = new ColorBlock( 4, 2, 0xFF5AD8FF );
        leftBracket.x = 6;
        leftBracket.y = curY - 0.5f;
        add( leftBracket );

        Visual rightBracket = new ColorBlock( 4, 2, 0xFF5AD8FF );
        rightBracket.x = 6 + contentW - 4;
        rightBracket.y = curY - 0.5f;
        add( rightBracket );

        curY += 3;

        // 4. 标签页切换
        float tabW = (contentW - 4) / 3f;

        ArmorPlateTabButton e1 = new ArmorPlateTabButton( Messages.get(WndGunMerchant.class, "tab_guns"), this.curTab == 0, 0x48A0E8, tabW, 14) {
            // Clicking the tab that is already active does nothing. Any other tab replaces this
            // window with a fresh one opened on that tab.
            @Override public void onClick() { if (WndGunMerchant.this.curTab != 0) { WndGunMerchant.this.hide(); GameScene.show(new WndGunMerchant( npc, 0 )); } }
        };
        e1.setRect( 6, curY, tabW, 14 ); add( e1 );

        ArmorPlateTabButton e2 = new ArmorPlateTabButton( Messages.get(WndGunMerchant.class, "tab_modules"), this.curTab == 1, 0x5AD8FF, tabW, 14) {
            @Override public void onClick() { if (WndGunMerchant.this.curTab != 1) { WndGunMerchant.this.hide(); GameScene.show(new WndGunMerchant( npc, 1 )); } }
        };
        e2.setRect( 6 + tabW + 2, curY, tabW, 14 ); add( e2 );

        // 说明书
        ArmorPlateTabButton e3 = new ArmorPlateTabButton( Messages.get(WndGunMerchant.class, "tab_guide"), this.curTab == 2, 0x48A0E8, tabW, 14) {
            @Override public void onClick() { if (WndGunMerchant.this.curTab != 2) { WndGunMerchant.this.hide(); GameScene.show(new WndGunMerchant( npc, 2 )); } }
        };
        e3.setRect( 6 + (tabW + 2)*2, curY, tabW, 14 ); add( e3 );

        curY += 14 + 3;

        // 5. 渲染选定的 Tab
        if (this.curTab == 0) buildWaresTab(curY, true);
        else if (this.curTab == 1) buildWaresTab(curY, false);
        else buildGuideTab(curY);
    }

    // 战术风格按钮
    public static class TacticalButton extends Button {
        private ColorBlock border;
        private ColorBlock fill;
        private ColorBlock leftLaser;
        private RenderedTextBlock label;
        /**
         * While false, presses and releases are ignored, so there is no highlight, no click sound
         * and no release handling.
         */
        private boolean isEnabled = true;

        public TacticalButton( String text, float width, float height ) {
            this.width = width;
            this.height = height;

            // 描边
            border = new ColorBlock( width, height, 0xFF48A0E8 );
            add( border );

            // 内填空间 (分层凹陷效果通过内框实现)
            fill = new ColorBlock( width - 2, height - 2, 0xFF101824 );
            add( fill );

            // 左侧光条
            leftLaser = new ColorBlock( 2, height - 2, 0xFF5AD8FF );
            add( leftLaser );

            label = PixelScene.renderTextBlock( text, 6 );
            label.hardlight( 0xFFE0EBF8 );
            add( label );
        }

        @Override
        public void layout() {
            super.layout();
            if (border != null) {
                border.x = x; border.y = y;
                border.size( width, height );
            }
            if (fill != null) {
                fill.x = x + 1; fill.y = y + 1;
                fill.size( width - 2, height - 2 );
            }
            if (leftLaser != null) {
                leftLaser.x = x + 1;
                leftLaser.y = y + 1;
                leftLaser.size( 2, height - 2 );
            }
            if (label != null) {
                label.setPos(
                        x + (width - label.width()) / 2,
                        y + (height - label.height()) / 2
                );
                PixelScene.align( label );
            }
        }

        @Override
        public void onPointerDown() {
            if (!isEnabled) return;
            super.onPointerDown();
            if (fill != null) fill.brightness( 1.5f );
            Sample.INSTANCE.play( "sounds/click.mp3" );
        }

        @Override
        public void onPointerUp() {
            if (!isEnabled) return;
            super.onPointerUp();
            if (fill != null) fill.resetColor();
        }
    }

    /**
     * A tab button whose look is fixed at construction by the active flag. The colour set is
     * chosen then and never changes, which is why tab switches rebuild the whole window.
     */
    public static class ArmorPlateTabButton extends Button {
        private ColorBlock border;
        private ColorBlock fill;
        private ColorBlock laserStrip;
        private RenderedTextBlock label;

        private ColorBlock rivetTL;
        private ColorBlock rivetTR;
        private ColorBlock rivetBL;
        private ColorBlock rivetBR;

        public ArmorPlateTabButton( String text, boolean active, int themeColor, float width, float height ) {
            this.width = width;
            this.height = height;

            // 按钮外边框
            border = new ColorBlock( width, height, active ? 0xFF000000 | themeColor : 0xFF1C3048 );
            add( border );

            // 内填充
            fill = new ColorBlock( width - 2, height - 2, active ? 0xFF182838 : 0xFF0C141C );
            add( fill );

            // The top accent strip exists only on the active tab, so it stays null on the others
            // and layout skips it.
            if (active) {
                laserStrip = new ColorBlock( width - 2, 2, 0xFF000000 | themeColor );
                add( laserStrip );
            }

            // 四角铆钉
            rivetTL = new ColorBlock(1, 1, 0xFF88C8F0); add(rivetTL);
            rivetTR = new ColorBlock(1, 1, 0xFF88C8F0); add(rivetTR);
            rivetBL = new ColorBlock(1, 1, 0xFF88C8F0); add(rivetBL);
            rivetBR = new ColorBlock(1, 1, 0xFF88C8F0); add(rivetBR);

            label = PixelScene.renderTextBlock(text, 6);
            // The label tint takes plain RGB: bright for the active tab, muted for the others.
            label.hardlight(active ? 0xFFFFFF : 0x6080A0);
            add(label);
        }

        @Override
        public void layout() {
            super.layout();
            if (border != null) { border.x = x; border.y = y; border.size(width, height); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }
            if (laserStrip != null) { laserStrip.x = x + 1; laserStrip.y = y + 1; laserStrip.size(width - 2, 2); }

            // Each 1-pixel rivet sits 2 pixels in from its corner. On the right and bottom sides
            // that works out to width - 3 and height - 3.
            if (rivetTL != null) { rivetTL.x = x + 2; rivetTL.y = y + 2; rivetTL.size(1, 1); }
            if (rivetTR != null) { rivetTR.x = x + width - 3; rivetTR.y = y + 2; rivetTR.size(1, 1); }
            if (rivetBL != null) { rivetBL.x = x + 2; rivetBL.y = y + height - 3; rivetBL.size(1, 1); }
            if (rivetBR != null) { rivetBR.x = x + width - 3; rivetBR.y = y + height - 3; rivetBR.size(1, 1); }

            if (label != null) {
                label.setPos(x + (width - label.width()) / 2, y + (height - label.height()) / 2);
                PixelScene.align( label );
            }
        }

        @Override
        public void onPointerDown() {
            super.onPointerDown();
            if (fill != null) fill.brightness( 1.4f );
            Sample.INSTANCE.play( "sounds/click.mp3" );
        }

        @Override
        public void onPointerUp() {
            super.onPointerUp();
            if (fill != null) fill.resetColor();
        }
    }

    // 货物卡片：图标、名称与价格
    public static class TacticalHudCard extends Button {
        private ColorBlock border;
        private ColorBlock fill;
        private ColorBlock reticleTL_H, reticleTL_V;
        private ColorBlock reticleBR_H, reticleBR_V;

        // 散热栅格装饰
        private ColorBlock vent1, vent2, vent3;

        private ColorBlock iconBox;
        private ItemSprite icon;
        private RenderedTextBlock nameText;
        private RenderedTextBlock priceText;

        public TacticalHudCard( Item item, int price, int themeColor, float w, float h ) {
            this.width = w;
            this.height = h;

            // 卡片本体边框
            border = new ColorBlock( w, h, 0xFF244466 );
            add( border );

            fill = new ColorBlock( w - 2, h - 2, 0xFF101824 );
            add( fill );

            // 左上与右下角的 L 形标记
            int reSize = 3;
            reticleTL_H = new ColorBlock( reSize, 1, themeColor ); add(reticleTL_H);
            reticleTL_V = new ColorBlock( 1, reSize, themeColor ); add(reticleTL_V);
            reticleBR_H = new ColorBlock( reSize, 1, themeColor ); add(reticleBR_H);
            reticleBR_V = new ColorBlock( 1, reSize, themeColor ); add(reticleBR_V);

            // 散热栅格
            vent1 = new ColorBlock( 1, 2, 0xFF5AD8FF ); add(vent1);
            vent2 = new ColorBlock( 1, 2, 0xFF5AD8FF ); add(vent2);
            vent3 = new ColorBlock( 1, 2, 0xFF5AD8FF ); add(vent3);

            // A square icon box, 2 pixels in from the top and bottom. A 22-pixel card gets an
            // 18x18 box.
            iconBox = new ColorBlock( h - 4, h - 4, 0xFF0A0F16 ); add( iconBox );

            icon = new ItemSprite();
            icon.view( item );
            add( icon );

            nameText = PixelScene.renderTextBlock( item.name(), 6 );
            nameText.hardlight( 0xFFE0EBF8 );
            add( nameText );

            priceText = PixelScene.renderTextBlock( Messages.get(WndGunMerchant.class, "price_fmt", price), 5 );
            // The price turns red when the hero's gold is below it, and gold-coloured otherwise.
            // The colour is fixed at construction, and the window is rebuilt after each trade, so
            // it matches the gold at the time the window was built.
            priceText.hardlight( Dungeon.gold < price ? 0xFF5555 : 0xFFD700 );
            add( priceText );
        }

        @Override
        public void layout() {
            super.layout();

            if (border != null) { border.x = x; border.y = y; border.size( width, height ); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size( width - 2, height - 2 ); }

            if (reticleTL_H != null) { reticleTL_H.x = x; reticleTL_H.y = y; reticleTL_H.size(3, 1); }
            if (reticleTL_V != null) { reticleTL_V.x = x; reticleTL_V.y = y; reticleTL_V.size(1, 3); }
            // The bottom-right L is drawn inward from the far corner, so its arms end exactly on
            // the card's last row and column.
            if (reticleBR_H != null) { reticleBR_H.x = x + width - 3; reticleBR_H.y = y + height - 1; reticleBR_H.size(3, 1); }
            if (reticleBR_V != null) { reticleBR_V.x = x + width - 1; reticleBR_V.y = y + height - 3; reticleBR_V.size(1, 3); }

            // 散热栅格
            if (vent1 != null) { vent1.x = x + width - 7; vent1.y = y + 2; vent1.size(1, 2); }
            if (vent2 != null) { vent2.x = x + width - 5; vent2.y = y + 2; vent2.size(1, 2); }
            if (vent3 != null) { vent3.x = x + width - 3; vent3.y = y + 2; vent3.size(1, 2); }

            float iconSide = height - 4;
            if (iconBox != null) { iconBox.x = x + 3; iconBox.y = y + 2; iconBox.size( iconSide, iconSide ); }

            if (icon != null) {
                // Centres a 16-pixel sprite in the box. With an 18-pixel box the offset is (18 -
                // 16) / 2 = 1 on each axis.
                icon.x = x + 3 + (iconSide - 16)/2;
                icon.y = y + 2 + (iconSide - 16)/2;
                PixelScene.align( icon );
            }

            // Text starts 2 pixels past the icon box, which runs from x + 3 to x + 3 + iconSide.
            // It keeps 2 pixels clear of the right edge. For a 65-wide card with an 18-pixel icon,
            // the text gets 65 - 23 - 2 = 40 pixels.
            float contentStartX = x + iconSide + 5;
            float contentMaxWidth = width - (iconSide + 5) - 2;

            if (nameText != null) {
                nameText.maxWidth( (int)(contentMaxWidth) );
                nameText.setPos( contentStartX, y + 1 );
                PixelScene.align( nameText );
            }

            if (priceText != null) {
                // The price is anchored to the card's bottom edge with a 1.5-pixel margin, so a
                // name that wraps grows down toward it.
                priceText.setPos( contentStartX, y + height - priceText.height() - 1.5f );
                PixelScene.align( priceText );
            }
        }

        @Override
        public void onPointerDown() {
            super.onPointerDown();
            if (fill != null) fill.brightness( 1.5f );
            if (border != null) border.brightness( 1.5f );
            Sample.INSTANCE.play( "sounds/click.mp3" );
        }

        @Override
        public void onPointerUp() {
            super.onPointerUp();
            if (fill != null) fill.resetColor();
            if (border != null) border.resetColor();
        }
    }

    // 分格进度条
    public static class ModularBatteryBar extends Component {
        private ArrayList<ColorBlock> cellBorders = new ArrayList<>();
        private ArrayList<ColorBlock> cellCores = new ArrayList<>();
        private RenderedTextBlock label;
        private RenderedTextBlock valText;

        public ModularBatteryBar( String text, int current, int max, float w, float h ) {
            this.width = w;
            this.height = h;

            label = PixelScene.renderTextBlock( text, 5 );
            label.hardlight( 0x7098C0 );
            add( label );

            valText = PixelScene.renderTextBlock( current + "/" + max, 5 );
            valText.hardlight( 0x48A0E8 );
            add( valText );

            // 每格一个边框和内芯
            for (int i = 0; i < max; i++) {
                boolean isActive = i < current;
                int color = isActive ? 0xFF48A0E8 : 0xFF1C3048;
                int coreColor = isActive ? 0xFF5AD8FF : 0xFF0E141C;

                ColorBlock cellBorder = new ColorBlock( 1, 1, color );
                add( cellBorder );
                cellBorders.add( cellBorder );

                ColorBlock cellCore = new ColorBlock( 1, 1, coreColor );
                add( cellCore );
                cellCores.add( cellCore );
            }
        }

        @Override
        public void layout() {
            super.layout();

            if (label != null) {
                label.setPos( x, y + (height - label.height()) / 2 );
                PixelScene.align( label );
            }
            if (valText != null) {
                valText.setPos( x + width - valText.width(), y + (height - valText.height()) / 2 );
                PixelScene.align( valText );
            }

            // The cells fill the space between the label and the value text, keeping 5 pixels
            // clear of each.
            float startCellX = x + (label != null ? label.width() + 5 : 0);
            float endCellX = x + width - (valText != null ? valText.width() + 5 : 0);
            float cellSpace = endCellX - startCellX;

            int count = cellBorders.size();
            float gap = 2;
            // The gaps are taken out first and the rest is split evenly, with at least 5 pixels
            // per cell. For example, 60 pixels of space and 4 cells give (60 - 3 * 2) / 4 = 13.5.
            // With no cells, the loop below never runs.
            float cellWidth = Math.max(5, (cellSpace - (count - 1) * gap) / count);
            float cellHeight = 4;
            float cellY = (height - cellHeight) / 2 + y;

            for (int i = 0; i < count; i++) {
                float cx = (cellWidth + gap) * i + startCellX;
                ColorBlock b = cellBorders.get(i);
                ColorBlock core = cellCores.get(i);

                b.x = cx; b.y = cellY; b.size(cellWidth, cellHeight);
                // The core is inset 1 pixel inside its border. Its size is clamped at zero, so a
                // cell 2 pixels wide or less shows no core.
                core.x = cx + 1; core.y = cellY + 1; core.size(Math.max(0, cellWidth - 2), Math.max(0, cellHeight - 2));
            }
        }
    }

    /**
     * A one-line tip card: an indicator dot, then a title, then a description on the same row, all
     * centred vertically.
     */
    public static class ArmorSpecCard extends Component {
        private ColorBlock border;
        private ColorBlock fill;
        private ColorBlock laserPointer; // 指示点
        private RenderedTextBlock titleText;
        private RenderedTextBlock descText;

        public ArmorSpecCard( String title, String desc, float w, float h ) {
            this.width = w;
            this.height = h;

            border = new ColorBlock( w, h, 0xFF244466 );
            add( border );

            fill = new ColorBlock( w - 2, h - 2, 0xFF101824 );
            add( fill );

            // 指示点
            laserPointer = new ColorBlock( 2, 2, 0xFF5AD8FF );
            add( laserPointer );

            titleText = PixelScene.renderTextBlock( title, 6 );
            titleText.hardlight( 0x48A0E8 );
            add( titleText );

            descText = PixelScene.renderTextBlock( desc, 5 );
            descText.hardlight( 0x8FA4BC );
            add( descText );
        }

        @Override
        public void layout() {
            super.layout();

            if (border != null) { border.x = x; border.y = y; border.size( width, height ); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size( width - 2, height - 2 ); }

            if (laserPointer != null) { laserPointer.x = x + 3; laserPointer.y = (height - 2) / 2 + y; laserPointer.size(2, 2); }

            if (titleText != null) {
                titleText.setPos( x + 7, y + (height - titleText.height()) / 2 );
                PixelScene.align( titleText );
            }

            if (descText != null) {
                // The description starts 3 pixels after the title and wraps to the width left
                // before a 2-pixel right margin. Written relative to x, that is width - (descX -
                // x) - 2.
                float descX = x + 7 + (titleText != null ? titleText.width() + 3 : 0);
                descText.maxWidth( (int)(width - descX + x - 2) );
                descText.setPos( descX, y + (height - descText.height()) / 2 );
                PixelScene.align( descText );
            }
        }
    }

    // 枪械背包进度卡片
    public static class ArmorGunBagCard extends Component {
        private ColorBlock border;
        private ColorBlock fill;
        private ItemSprite bagSprite;
        private RenderedTextBlock title;
        private ColorBlock statusPill;
        private RenderedTextBlock statusText;
        private RenderedTextBlock desc;

        public ArmorGunBagCard( int purchased, boolean given, float w, float h ) {
            this.width = w;
            this.height = h;

            border = new ColorBlock( w, h, 0xFF244466 );
            add( border );

            fill = new ColorBlock( w - 2, h - 2, 0xFF101824 );
            add( fill );

            bagSprite = new ItemSprite();
            bagSprite.view( new GunBag() );
            add( bagSprite );

            title = PixelScene.renderTextBlock( Messages.get(WndGunMerchant.class, "bag_title"), 6 );
            title.hardlight( 0xFFE0EBF8 );
            add( title );

            // The pill colour and text depend on given. Once the bag has been issued it shows the
            // issued message. Before that it shows a count out of 4, the same threshold the
            // purchase callback uses.
            statusPill = new ColorBlock( 1, 1, given ? 0xFF2E6B34 : 0xFF1C3A5A );
            add( statusPill );

            statusText = PixelScene.renderTextBlock( given ? Messages.get(WndGunMerchant.class, "bag_issued") : purchased + "/4", 5 );
            statusText.hardlight( 0xFFFFFF );
            add( statusText );

            desc = PixelScene.renderTextBlock( Messages.get(WndGunMerchant.class, "bag_desc"), 5 );
            desc.hardlight( 0x7098C0 );
            add( desc );
        }

        @Override
        public void layout() {
            super.layout();

            if (border != null) { border.x = x; border.y = y; border.size( width, height ); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size( width - 2, height - 2 ); }

            if (bagSprite != null) {
                bagSprite.x = x + 3;
                // Centres the 16-pixel bag sprite vertically. The text column then starts 6 pixels
                // past where the sprite begins.
                bagSprite.y = (height - 16) / 2 + y;
                PixelScene.align( bagSprite );
            }

            float startContent = x + 16 + 6;
            if (title != null) {
                title.setPos( startContent, y + 2 );
                PixelScene.align( title );
            }

            if (statusText != null && statusPill != null) {
                // The pill is sized from the status text, 4 pixels wider and 1 pixel taller, and
                // sits 3 pixels from the card's right edge. The text starts 2 pixels inside the
                // pill's left edge.
                float pillWidth = statusText.width() + 4;
                float pillHeight = statusText.height() + 1;

                statusPill.x = x + width - pillWidth - 3;
                statusPill.y = y + 2;
                statusPill.size( pillWidth, pillHeight );

                statusText.setPos( x + width - pillWidth - 1, y + 2.5f );
                PixelScene.align( statusText );
            }

            if (desc != null) {
                desc.setPos(
                        startContent,
                        y + height - desc.height() - 2
                );
                PixelScene.align( desc );
            }
        }
    }

    /**
     * Stacks the bag card (24 tall), three tip cards (18 each, 2-pixel gaps) and a leave button.
     * Then it sizes the window to 6 pixels below the button.
     */
    private void buildGuideTab( float cy ) {
        // 背包进度卡片与提示卡
        ArmorGunBagCard bc = new ArmorGunBagCard( npc.purchases, npc.bagGiven, contentW, 24 );
        bc.setRect( 6, cy, contentW, 24 );
        add( bc );
        cy += 24 + 3;

        ArmorSpecCard tips1 = new ArmorSpecCard(
                Messages.get(WndGunMerchant.class, "tip1_title"),
                Messages.get(WndGunMerchant.class, "tip1_desc"),
                contentW, 18
        );
        tips1.setRect( 6, cy, contentW, 18 );
        add( tips1 );
        cy += 18 + 2;

        ArmorSpecCard tips2 = new ArmorSpecCard(
                Messages.get(WndGunMerchant.class, "tip2_title"),
                Messages.get(WndGunMerchant.class, "tip2_desc"),
                contentW, 18
        );
        tips2.setRect( 6, cy, contentW, 18 );
        add( tips2 );
        cy += 18 + 2;

        ArmorSpecCard tips3 = new ArmorSpecCard(
                Messages.get(WndGunMerchant.class, "tip3_title"),
                Messages.get(WndGunMerchant.class, "tip3_desc"),
                contentW, 18
        );
        tips3.setRect( 6, cy, contentW, 18 );
        add( tips3 );
        cy += 18 + 3;

        TacticalButton btnLeave = new TacticalButton( Messages.get(WndGunMerchant.class, "leave"), contentW, 14 ) {
            @Override public void onClick() { WndGunMerchant.this.hide(); }
        };
        btnLeave.setRect( 6, cy, contentW, 14 );
        add( btnLeave );

        float finalH = btnLeave.bottom() + 6;
        updateBoardLayout( winWidth, (int)finalH );
    }

    /**
     * Lays out one category of wares as a two-column grid, followed by the purchase quota bar and
     * a leave button. Clicking a card opens a trade window whose callbacks apply the sale and
     * reopen this tab.
     */
    private void buildWaresTab( float cy, boolean showGuns ) {
        // 枪械页只列枪械，模块页列其余货物，保留原始下标以便购买后移除
        ArrayList<Integer> visibleIdx = new ArrayList<>();
        // Firearms go to the guns tab and everything else to the modules tab. The stored indices
        // point into npc.wares and npc.prices, not into the visible order.
        for (int i = 0; i < npc.wares.size(); i++) {
            boolean isGun = npc.wares.get(i) instanceof Firearm;
            if (showGuns == isGun) visibleIdx.add(i);
        }

        // When the category is empty, a centred sold-out line replaces the grid, and content
        // continues 10 pixels below it.
        if (visibleIdx.isEmpty()) {
            String emptyKey = showGuns ? "soldout_guns" : "soldout_modules";
            RenderedTextBlock empty = PixelScene.renderTextBlock( Messages.get(WndGunMerchant.class, emptyKey), 6 );
            empty.hardlight( 0x7098C0 );
            empty.setPos( 6 + (contentW - empty.width()) / 2, cy + 8 );
            add( empty );
            cy = empty.bottom() + 10;
        } else {
            // Two columns share the content width with a 2-pixel gap. With contentW 132, each card
            // is 65 wide.
            float halfW = (contentW - 2) / 2;
            int primaryTone = showGuns ? 0xFF48A0E8 : 0xFF5AD8FF;

            for (int j = 0; j < visibleIdx.size(); j++) {
                int i = visibleIdx.get(j);
                Item item = npc.wares.get(i);
                int price = npc.prices.get(i);

                // Cards fill row by row. For example, the fourth visible item (j = 3) lands in
                // column 1, row 1, at x = 73 and at cy + 24, given a 65-pixel half width.
                int col = j % 2;
                int row = j / 2;
                float bx = (halfW + 2) * col + 6;
                float by = cy + row * 24;

                TacticalHudCard card = new TacticalHudCard( item, price, primaryTone, halfW, 22 ) {
                    @Override
                    public void onClick() {
                        WndGunMerchant.this.hide();
                        // This window is hidden before the trade window opens. Both outcomes then
                        // show a fresh shop, so the captured index i is used only once, against
                        // lists that have not changed in the meantime.
                        GameScene.show( new WndMerchantItemTrade( item, price, new Callback() {
                            @Override
                            public void call() {
                                // i is an int, so these calls remove by position. Removing at the
                                // same index from both lists keeps each item matched with its
                                // price.
                                npc.wares.remove( i );
                                npc.prices.remove( i );
                                npc.purchases++;

                                // On the purchase that brings the count to 4 or more, the bag is
                                // given once. bagGiven is set before the pickup, so a failed
                                // pickup still counts as given, and the bag is dropped at the
                                // hero's position instead.
                                if (npc.purchases >= 4 && !npc.bagGiven) {
                                    npc.bagGiven = true;
                                    Item gb = new GunBag();
                                    if (gb.doPickUp( Dungeon.hero )) {
                                        GLog.p( Messages.get(WndGunMerchant.class, "gift_bag") );
                                    } else {
                                        Dungeon.level.drop( gb, Dungeon.hero.pos ).sprite.drop();
                                        GLog.p( Messages.get(WndGunMerchant.class, "gift_bag_drop") );
                                    }
                                }
                                GameScene.show( new WndGunMerchant( npc, curTab ) );
                            }
                        }, new Callback() {
                            // A cancelled trade changes nothing and simply reopens the shop on the
                            // same tab.
                            @Override public void call() { GameScene.show( new WndGunMerchant( npc, curTab ) ); }
                        } ));
                    }
                };
                card.setRect( bx, by, halfW, 22 );
                add( card );
            }
            // Advances by the number of rows, rounded up. Three items give (3 + 1) / 2 = 2 rows,
            // which is 48 pixels.
            cy += ((visibleIdx.size() + 1) / 2) * 24;
        }

        // The bar always has 4 cells, matching the bag threshold. Purchases beyond 4 light all of
        // them while the text shows the real count.
        ModularBatteryBar progressBar = new ModularBatteryBar(
                Messages.get(WndGunMerchant.class, "quota"),
                npc.purchases,
                4,
                contentW,
                10
        );
        progressBar.setRect( 6, cy + 1, contentW, 10 );
        add( progressBar );
        cy = progressBar.bottom() + 3;

        TacticalButton btnLeave = new TacticalButton( Messages.get(WndGunMerchant.class, "leave"), contentW, 14 ) {
            @Override public void onClick() { WndGunMerchant.this.hide(); }
        };
        btnLeave.setRect( 6, cy, contentW, 14 );
        add( btnLeave );

        // The window height is the leave button's bottom edge plus a 6-pixel margin. It is cast
        // down to an int.
        float finalH = btnLeave.bottom() + 6;
        updateBoardLayout( winWidth, (int)finalH );
    }

    /**
     * Sizes the frame to the final window and then resizes the window. It must run after all
     * content is placed, since h comes from the last element.
     */
    private void updateBoardLayout( int w, int h ) {
        // The layers nest inward. Light (inset 1) shows only a 1-pixel top and left edge, because
        // shadow starts at 2. Shadow reaches w - 1 but bezel stops at w - 2, so shadow shows as a
        // 1-pixel right and bottom edge. Groove and base inset to 5 and 6, and base width contentW
        // equals w - 12.
        if (layerOuter != null) { layerOuter.x = 0; layerOuter.y = 0; layerOuter.size(w, h); }
        if (layerLight != null) { layerLight.x = 1; layerLight.y = 1; layerLight.size(w - 2, h - 2); }
        if (layerShadow != null) { layerShadow.x = 2; layerShadow.y = 2; layerShadow.size(w - 3, h - 3); }
        if (layerBezel != null) { layerBezel.x = 2; layerBezel.y = 2; layerBezel.size(w - 4, h - 4); }
        if (layerGroove != null) { layerGroove.x = 5; layerGroove.y = 5; layerGroove.size(w - 10, h - 10); }
        if (layerBase != null) { layerBase.x = 6; layerBase.y = 6; layerBase.size(contentW, h - 12); }

        // Each corner gets a 4x4 shadow 1 pixel in and a 2x2 rivet 2 pixels in, so the rivet sits
        // 1 pixel inside its shadow. On the far sides, w - 5 + 4 = w - 1 keeps the shadow inside
        // the outer edge.
        if (cornerArmorBrackets.size() >= 8) {
            cornerArmorBrackets.get(0).x = 1; cornerArmorBrackets.get(0).y = 1;
            cornerArmorBrackets.get(1).x = 2; cornerArmorBrackets.get(1).y = 2;
            cornerArmorBrackets.get(2).x = w - 5; cornerArmorBrackets.get(2).y = 1;
            cornerArmorBrackets.get(3).x = w - 4; cornerArmorBrackets.get(3).y = 2;
            cornerArmorBrackets.get(4).x = 1; cornerArmorBrackets.get(4).y = h - 5;
            cornerArmorBrackets.get(5).x = 2; cornerArmorBrackets.get(5).y = h - 4;
            cornerArmorBrackets.get(6).x = w - 5; cornerArmorBrackets.get(6).y = h - 5;
            cornerArmorBrackets.get(7).x = w - 4; cornerArmorBrackets.get(7).y = h - 4;
        }
        resize( w, h );
    }
}
