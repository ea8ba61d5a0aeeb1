/*
 * Shows a read-only notebook-style window that lists the hero's signed pact affixes, with their
 * tiers, effects and costs. The constructor sizes the window from the UI camera, lets initLayout
 * build the body through buildBody, and then draws the ruled-page background behind it. buildBody
 * reads the hero's DanmakuPactBuff once, totals every affix above tier zero into a summary line,
 * then adds a PactDetailCard per signed affix inside a ScrollPane. The back button reopens
 * WndDanmakuDeck before closing this window.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import app.util.random.LevelEffectCallback;

import com.badlogic.gdx.graphics.g2d.BitmapFont;


import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.Map;

import layout.ViewAlignment;

public class WndDanmakuPactDetail extends SafeWindow {

    public WndDanmakuPactDetail() {
        super(Chrome.get(Chrome.Type.BLANK));
        // The page background drawn below stands in for a frame, so the default drop shadow is
        // hidden.
        if (shadow != null) shadow.visible = false;

        // Without a UI camera, 240 by 240 is assumed so the size calculations below still produce
        // a window.
        float screenWidth = com.obletra.shatteredpixeldungeon.scenes.PixelScene.uiCamera != null
                ? com.obletra.shatteredpixeldungeon.scenes.PixelScene.uiCamera.width : 240f;
        float screenHeight = com.obletra.shatteredpixeldungeon.scenes.PixelScene.uiCamera != null
                ? com.obletra.shatteredpixeldungeon.scenes.PixelScene.uiCamera.height : 240f;

        int windowWidth;
        // Landscape takes 90% of the width, capped at 250, so a 300-wide screen gives 250.
        // Portrait leaves 10 px of margin, capped at 195, so a 180-wide screen gives 170.
        if (PixelScene.landscape()) {
            windowWidth = Math.min(250, (int)(screenWidth * 0.9f));
        } else {
            windowWidth = Math.min(195, (int)screenWidth - 10);
        }
        // For example, a screen height of 240 gives 211.2, truncated to 211, which is under the
        // 225 cap.
        int windowHeight = Math.min(225, (int)(screenHeight * 0.88f));

        initLayout(windowWidth, windowHeight);
        // Uses the width and height fields as they stand after initLayout, not the requested
        // sizes.
        buildNotebookBackground(width, height);
    }

    // Each helper call adds the given block to the group and returns a new block of the given size and color.
    private void buildNotebookBackground(int w, int h) {
        Group bg = new Group();
        // Placed at the back so that the body added by initLayout draws on top of the page.
        addToBack(bg);

        ColorBlock base = new ColorBlock(w, h, 0xFFD8D8D8);
        bg.add(base);

        ColorBlock page = new ColorBlock(w - 2, h - 2, 0xFFFFFFFF);
        page.x = 1;
        page.y = 1;

        ColorBlock spine = LevelEffectCallback.addColorBlockToGroup(bg, page, 14, h - 2, 0xFFF8F8F9);
        spine.x = 1;
        spine.y = 1;

        ColorBlock marginShadow = LevelEffectCallback.addColorBlockToGroup(bg, spine, 1, h - 2, 0xFFEAEAEA);
        marginShadow.x = 14;
        marginShadow.y = 1;
        bg.add(marginShadow);

        ColorBlock marginLine = new ColorBlock(1, h - 8, 0x1AE53935);
        marginLine.x = 15;
        marginLine.y = 4;

        ColorBlock right = LevelEffectCallback.addColorBlockToGroup(bg, marginLine, 26, 4, 0xFFEDE7F6);
        right.x = w - 38;

        ColorBlock rightShadow = LevelEffectCallback.addColorBlockToGroup(bg, right, 26, 1, 0xFFD1C4E9);
        rightShadow.x = w - 38;
        rightShadow.y = 4;
        bg.add(rightShadow);

        // Binder holes repeat every 16 px from y = 7 while y < h - 8. When h is 211, y runs 7, 23,
        // … 199, which gives 13 holes.
        for (int y = 7; y < h - 8; y += 16) {
            ColorBlock hole = new ColorBlock(4, 5, 0xFFE0E0E0);
            hole.x = 5;
            hole.y = y;

            ColorBlock holeTop = LevelEffectCallback.addColorBlockToGroup(bg, hole, 7, 1, 0xFF9E9E9E);
            holeTop.x = 2;
            holeTop.y = y + 1;

            ColorBlock holeBottom = LevelEffectCallback.addColorBlockToGroup(bg, holeTop, 7, 1, 0xFF9E9E9E);
            holeBottom.x = 2;
            holeBottom.y = y + 3;
            bg.add(holeBottom);
        }
    }

    /**
     * Returns null when the handwriting-font setting is off. Otherwise the font is requested at
     * the scaled size times the default zoom, so size 6 at zoom 3 asks for 18 px.
     */
    private static BitmapFont getCustomFont(int scaledSize) {
        if (!com.obletra.shatteredpixeldungeon.SPDSettings.customFontDanmakuPact()) return null;
        int px = scaledSize * com.obletra.shatteredpixeldungeon.scenes.PixelScene.defaultZoom;
        return Game.platform.getCustomFont("fonts/blue_butterfly_handwriting.ttf", px, true, false);
    }

    /**
     * All text in this window comes from here, so it shares the same borderless style and optional
     * handwriting font.
     */
    public static RenderedTextBlock renderPactText(int scaledSize) {
        RenderedTextBlock text = PixelScene.renderTextBlock(scaledSize);
        text.noBorder = true;
        text.customFontOverride = getCustomFont(scaledSize);
        return text;
    }

    @Override
    public void buildBody(VBox content) {
        // Subtracts 25, which equals the 8 and 17 pad values set below, and never goes under 40.
        // For example, a maxLayoutWidth of 190 gives 165.
        int bodyW = Math.max(40, maxLayoutWidth - 25);
        content.pad(5f, 8f, 5f, 17f).gap(3f);

        // This is null when there is no hero or the pact buff is absent. The summary then reports
        // zero affixes and zero HP, and the empty message replaces the cards.
        DanmakuPactBuff buff = Dungeon.hero != null ? Dungeon.hero.buff(DanmakuPactBuff.class) : null;

        RenderedTextBlock title = renderPactText(7);
        title.hardlight(0xFF1A1A1A);
        title.text(DanmakuText.get("detail_title"), bodyW);
        content.addItem(title, LayoutAlign.START);

        String summary;
        int totalHp = 0;
        int totalFocus = 0;
        int affixCount = 0;
        if (buff != null) {
            // Entries with tier 0 or below are skipped, so cleared affixes count toward neither
            // the affix count nor the cost totals.
            for (Map.Entry<DanmakuPactAffix, Integer> entry : buff.affixes.entrySet()) {
                int tier = entry.getValue();
                if (tier <= 0) continue;
                affixCount++;
                totalHp += entry.getKey().getTotalHpCost(tier);
                totalFocus += entry.getKey().getTotalFocusCost(tier);
            }
        }
        // The signed count and HP total are always shown. The focus-cost part is appended only
        // when positive, and the current/max focus only when a buff exists.
        summary = DanmakuText.get("stats_signed", affixCount, totalHp);
        if (totalFocus > 0) {
            summary = summary + DanmakuText.get("stats_focus_cost", totalFocus);
        }
        if (buff != null) {
            summary = summary + DanmakuText.get("stats_focus", buff.focus, buff.maxFocus);
        }

        RenderedTextBlock stats = renderPactText(5);
        stats.hardlight(0xFF546E7A);
        stats.text(summary, bodyW);
        content.addItem(stats, LayoutAlign.STRETCH);

        VBox dividerBox = new VBox();
        dividerBox.gap(1f);
        ColorBlock divider1 = new ColorBlock(bodyW, 1f, 0xFFE0E0E0);
        dividerBox.addItem(divider1, bodyW, 1f, LayoutAlign.STRETCH);
        ColorBlock divider2 = new ColorBlock(bodyW, 1f, 0xFFF0F0F0);
        dividerBox.addItem(divider2, bodyW, 1f, LayoutAlign.STRETCH);
        dividerBox.packToWidth(bodyW);
        content.addItem(dividerBox, bodyW, dividerBox.height(), LayoutAlign.STRETCH);

        VBox cardsBox = new VBox();
        cardsBox.pad(2f, 2f, 2f, 2f).gap(4f);
        int cardWidth = bodyW - 4;

        // Cards follow enum declaration order, not map order, and reuse the same tier-above-zero
        // rule as the totals loop.
        if (buff != null && affixCount > 0) {
            for (DanmakuPactAffix affix : DanmakuPactAffix.values()) {
                int tier = buff.getAffixTier(affix);
                if (tier <= 0) continue;
                boolean locked = buff.isAffixLocked(affix);
                PactDetailCard card = new PactDetailCard(affix, tier, locked, cardWidth);
                cardsBox.addItem(card, cardWidth, card.cardHeight, LayoutAlign.STRETCH);
            }
        } else {
            RenderedTextBlock empty = renderPactText(6);
            empty.hardlight(0xFF9E9E9E);
            empty.text(DanmakuText.get("detail_empty"), cardWidth);
            cardsBox.addItem(empty, LayoutAlign.STRETCH);
        }

        cardsBox.packToWidth(bodyW);

        // Content holds five items (title, stats, divider, pane, back button), which gives four
        // gaps. The pane is the only item whose height is not fixed beforehand.
        int headerHeight = (int)Math.ceil(
                content.padTop() + content.padBottom()
                        + content.gap() * 4
                        + title.height()
                        + stats.height()
                        + dividerBox.height());
        int buttonHeight = 18;
        // The scroll area gets whatever height is left after the header and the back button.
        float availableHeight = maxLayoutHeight - headerHeight - buttonHeight;
        // Keeps a 2 px margin when there is room. For example, 100 becomes 98, 2.5 floors to 2,
        // and a negative value is clamped to 1 so the pane never gets zero height.
        float safeHeight = Math.max(1f, availableHeight > 3f ? availableHeight - 2f : (float)Math.floor(availableHeight));

        ScrollPane pane = new ScrollPane(cardsBox);
        content.addItem(pane, bodyW, safeHeight, LayoutAlign.STRETCH);

        // The deck window is shown first, and then this window is hidden, so the player goes
        // straight back to the deck.
        NotebookBackButton back = new NotebookBackButton(bodyW, buttonHeight) {
            @Override
            public void onClick() {
                Sample.INSTANCE.play("sounds/click.mp3");
                GameScene.show(new WndDanmakuDeck());
                WndDanmakuPactDetail.this.hide();
            }
        };
        content.addItem(back, bodyW, buttonHeight, LayoutAlign.STRETCH);
    }

    /**
     * One block per signed affix, holding a title, the current effect, the cost line, the
     * next-tier effect when not maxed, and a bottom rule. Its height is computed in the
     * constructor so that the VBox can reserve cardHeight before layout runs.
     */
    public static class PactDetailCard extends Component {

        public float cardHeight;
        private final int cardWidth;
        private RenderedTextBlock cardTitle;
        private RenderedTextBlock effectCur;
        private RenderedTextBlock costBlock;
        private RenderedTextBlock nextEffect;
        private ColorBlock line;

        public PactDetailCard(DanmakuPactAffix affix, int tier, boolean locked, int cardWidth) {
            super();
            this.cardWidth = cardWidth;
            int innerWidth = cardWidth - 8;
            // Any tier at or above maxTier counts as maxed, which drops the next-tier cost and
            // effect.
            boolean maxed = tier >= affix.maxTier;

            String tag = "";
            if (locked) tag += DanmakuText.get("lock_prefix");
            // The title reads as the optional lock prefix, then the category in brackets, then the
            // affix title and its tier over the maximum tier.
            String titleText = tag + "[" + affix.category.title() + "] " + affix.title()
                    + DanmakuText.get("tier_fmt", tier, affix.maxTier);

            cardTitle = renderPactText(6);
            cardTitle.hardlight(affix.category.color);
            cardTitle.maxWidth(innerWidth);
            cardTitle.text(titleText);
            add(cardTitle);

            effectCur = renderPactText(5);
            effectCur.maxWidth(innerWidth);
            effectCur.hardlight(0xFF263238);
            effectCur.text(DanmakuText.get("effect_now", affix.getEffectDescription(tier)));
            add(effectCur);

            // These accumulated totals describe what has been paid up to the current tier. The
            // next-step costs below come from getHpCost and getFocusCost at the current tier.
            int accHp = affix.getTotalHpCost(tier);
            int accFocus = affix.getTotalFocusCost(tier);
            String detail = DanmakuText.get("cost_total", accHp);
            if (accFocus > 0) detail = detail + DanmakuText.get("cost_total_focus", accFocus);
            if (!maxed) {
                int hpCost = affix.getHpCost(tier);
                int focusCost = affix.getFocusCost(tier);
                detail = detail + DanmakuText.get("cost_next", hpCost);
                if (focusCost > 0) detail = detail + DanmakuText.get("cost_focus", focusCost);
            } else {
                detail = detail + DanmakuText.get("maxed_tag");
            }

            costBlock = renderPactText(5);
            costBlock.maxWidth(innerWidth);
            // A maxed cost line is shown in grey instead of blue-grey.
            costBlock.hardlight(maxed ? 0xFF9E9E9E : 0xFF78909C);
            costBlock.text(detail);
            add(costBlock);

            // Stays null when maxed. Both the height sum and layout check for null before using
            // it.
            if (!maxed) {
                nextEffect = renderPactText(5);
                nextEffect.maxWidth(innerWidth);
                nextEffect.hardlight(0xFF8D6E63);
                nextEffect.text(DanmakuText.get("effect_next", affix.getEffectDescription(tier + 1)));
                add(nextEffect);
            }

            line = new ColorBlock(cardWidth, 1f, 0xFFE0E0E0);
            add(line);

            // Starts at 3 and adds 4 at the end, so the card has room for the top offset and the
            // trailing rule.
            float height = 3f;
            height = LevelEffectCallback.blockHeightOffset(cardTitle, height, 2f);
            height = LevelEffectCallback.blockHeightOffset(effectCur, height, 2f);
            height = LevelEffectCallback.blockHeightOffset(costBlock, height, 2f);
            if (nextEffect != null) {
                height = LevelEffectCallback.blockHeightOffset(nextEffect, 2f, height);
            }
            cardHeight = height + 4f;
            setSize(cardWidth, cardHeight);
        }

        @Override
        public void layout() {
            super.layout();
            // Blocks stack from 2 px below the card top. After each block, currentY takes the
            // helper's return value, and the next block is placed there.
            float currentY = y + 2f;

            if (cardTitle != null) {
                // The title sits at a 2 px indent, while the text below it is indented 4 px.
                cardTitle.setPos(x + 2f, currentY);
                PixelScene.align(cardTitle);
                currentY = LevelEffectCallback.blockHeightOffset(cardTitle, 2f, currentY);
            }
            if (effectCur != null) {
                effectCur.setPos(x + 4f, currentY);
                PixelScene.align(effectCur);
                currentY = LevelEffectCallback.blockHeightOffset(effectCur, 2f, currentY);
            }
            if (costBlock != null) {
                costBlock.setPos(x + 4f, currentY);
                PixelScene.align(costBlock);
                currentY = LevelEffectCallback.blockHeightOffset(costBlock, 2f, currentY);
            }
            if (nextEffect != null) {
                nextEffect.setPos(x + 4f, currentY);
                PixelScene.align(nextEffect);
                currentY = LevelEffectCallback.blockHeightOffset(nextEffect, 2f, currentY);
            }
            // The rule spans the full card width, 1 px below the last placed position.
            if (line != null) {
                line.x = x;
                line.y = currentY + 1f;
                line.size(cardWidth, 1f);
                PixelScene.align(line);
            }
        }
    }

    /**
     * A flat button with a light fill, a 1 px bottom border, a hidden highlight shown while
     * pressed, and a centred label.
     */
    public static class NotebookBackButton extends Button {

        private final ColorBlock btnBg;
        private final ColorBlock btnBorder;
        private final ColorBlock btnHover;
        private final RenderedTextBlock btnText;

        public NotebookBackButton(int width, float height) {
            btnBg = new ColorBlock(width, height, 0xFFF5F5F5);
            add(btnBg);

            btnBorder = new ColorBlock(width, 1f, 0xFFCCCCCC);
            add(btnBorder);

            // Added after the fill and border so it covers them when visible. The label is added
            // last and so stays above the highlight.
            btnHover = new ColorBlock(width, height, 0xFFFFF9C4);
            btnHover.visible = false;
            add(btnHover);

            btnText = renderPactText(6);
            btnText.hardlight(0xFF212121);
            btnText.text(DanmakuText.get("detail_back"));
            add(btnText);
        }

        @Override
        public void layout() {
            super.layout();
            // Every layer is resized and moved on each layout, so the button follows whatever size
            // and position the VBox assigns.
            btnBg.size(width, height);
            btnBg.x = x;
            btnBg.y = y;

            btnBorder.size(width, 1f);
            btnBorder.x = x;
            // The border takes the bottom pixel row of the button.
            btnBorder.y = y + height - 1f;

            btnHover.size(width, height);
            btnHover.x = x;
            btnHover.y = y;

            // Centres the label both horizontally and vertically within the button bounds.
            btnText.setPos(
                    ViewAlignment.centerX(btnText, width, 2f, x),
                    ViewAlignment.centerY(btnText, height, 2f, y)
            );
            PixelScene.align(btnText);
        }

        @Override
        public void onPointerDown() {
            super.onPointerDown();
            // The highlight shows only between pointer down and pointer up.
            btnHover.visible = true;
        }

        @Override
        public void onPointerUp() {
            super.onPointerUp();
            btnHover.visible = false;
        }
    }
}
