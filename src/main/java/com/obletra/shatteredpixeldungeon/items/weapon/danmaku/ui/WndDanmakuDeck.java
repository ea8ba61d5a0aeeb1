/*
 * Builds a paper-notebook styled window listing the pact affixes offered by the hero's
 * DanmakuPactBuff. From it the player can sign an affix, which raises its tier at a cost in max HP
 * and max focus. The player can also reroll the offers for 10 max HP, lock an offer with a long
 * press, or open the detail window. The constructor lays rows out top to bottom by advancing a
 * running y cursor, then sizes the window and draws the background behind everything. Each action
 * that changes state opens a fresh WndDanmakuDeck and hides this one, because every label, colour
 * and captured value is a snapshot taken at build time.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import java.util.Map;

public class WndDanmakuDeck extends Window {

    public WndDanmakuDeck() {
        // Uses blank chrome and hides the shadow because the whole visible frame is drawn from
        // ColorBlocks at the end of the constructor.
        super(0, 0, Chrome.get(Chrome.Type.BLANK));
        if (shadow != null) {
            shadow.visible = false;
        }

        int uiW = PixelScene.uiCamera.width;
        // In landscape the width is 90% of the UI camera, capped at 250; in portrait it is the
        // camera width minus 10, capped at 195. For example, a portrait uiW of 200 gives min(195,
        // 190) = 190.
        int width = PixelScene.landscape() ? Math.min(250, (int) (uiW * 0.9f)) : Math.min(195, uiW - 10);

        Hero hero = Dungeon.hero;
        // Null when there is no hero or the hero has no pact buff; every later section checks
        // this, so without a buff only the empty message and the hint are shown.
        DanmakuPactBuff spellBuff = hero != null ? hero.buff(DanmakuPactBuff.class) : null;

        if (spellBuff != null) {
            // Run before offeredAffixes is read in the row loop below, so the list is filled
            // before the rows are built.
            spellBuff.ensureOfferedAffixes();
        }

        int cStroke = 0xFF1A1A1A;
        int cMute = 0xFF9E9E9E;
        int cDim = 0xFF757575;

        // Content starts at x = 20 to clear the sash, punch holes and red margin line drawn in the
        // background; innerW then equals width - 28, e.g. 162 for a width of 190.
        int x = 20;
        int y = 8;
        int paperX = 2;
        int paperY = 2;
        int innerW = width - x - 8;

        RenderedTextBlock title = renderPactText(9);
        title.hardlight(cStroke);
        title.text(DanmakuText.get("journal"));
        title.setPos(x, y);
        add(title);

        String levelText = DanmakuText.get("travel_note", Dungeon.depth, hero != null ? hero.lvl : 1);
        RenderedTextBlock level = renderPactText(6);
        level.hardlight(cDim);
        level.text(levelText);
        // Right-aligned so the text ends at width - 10, sharing the title's row.
        level.setPos(width - 8 - level.width() - 2, y + 2);
        add(level);

        y += (int) title.height() + 2;
        RenderedTextBlock sub = renderPactText(5);
        sub.hardlight(cMute);
        sub.text(DanmakuText.get("motto"));
        sub.setPos(x, y);
        add(sub);

        // Without a buff this shows 0 and the muted colours; the teal colours are used only while
        // refreshes remain.
        int refreshes = spellBuff != null ? spellBuff.getAvailableRefreshes(hero) : 0;
        String refreshText = DanmakuText.get("reroll_btn", refreshes);
        RenderedTextBlock refreshLabel = renderPactText(5);
        refreshLabel.hardlight(refreshes > 0 ? 0xFF00695C : cMute);
        refreshLabel.text(refreshText);
        int refreshW = (int) refreshLabel.width() + 6;
        int refreshH = (int) refreshLabel.height() + 4;
        // Right-aligned to width - 8 and lifted 2 px above the motto line, so the reroll button
        // sits on the same row as the motto.
        int refreshX = width - 8 - refreshW;
        int refreshY = y - 2;
        ColorBlock refreshBg = new ColorBlock(refreshW, refreshH, refreshes > 0 ? 0xFFE0F2F1 : 0xFFEEEEEE);
        refreshBg.x = refreshX;
        refreshBg.y = refreshY;
        add(refreshBg);

        // Effectively final copies captured by the anonymous button; the refresh count is not
        // re-read on click, so it reflects the value at build time.
        Hero refreshHero = hero;
        int availableRefreshes = refreshes;
        Button refreshButton = new Button() {
            @Override
            public void onClick() {
                // Checks run in order, and the first one that fails returns with its message:
                // missing buff or hero, no refreshes left, then a max HP of 11 or less.
                if (spellBuff == null || refreshHero == null) {
                    return;
                }
                if (availableRefreshes <= 0) {
                    GLog.w(DanmakuText.get("reroll_none"));
                    return;
                }
                if (refreshHero.HT <= 11) {
                    GLog.n(DanmakuText.get("reroll_hp"));
                    return;
                }
                GameScene.flash(0x44FF8800);
                Sample.INSTANCE.play("sounds/cursed.mp3", 0.92f, Random.Float(0.96f, 1.04f));
                // The 10 max HP is taken through HTBoost, and updateHT(false) recomputes HT from
                // it; the used-refresh counter is incremented before the offers are rerolled.
                refreshHero.HTBoost -= 10;
                refreshHero.updateHT(false);
                spellBuff.pactRefreshesUsed++;
                spellBuff.rerollOfferedAffixes();
                GLog.w(DanmakuText.get("reroll_done"));
                // The window is rebuilt because the refresh count, costs and row states shown here
                // were all computed once in this constructor.
                GameScene.show(new WndDanmakuDeck());
                WndDanmakuDeck.this.hide();
            }

            @Override
            public void onPointerDown() {
                super.onPointerDown();
                // Press feedback only when a refresh is available, while release always restores
                // the base colour chosen at construction.
                if (availableRefreshes > 0) {
                    refreshBg.color(0xFFB2DFDB);
                    Sample.INSTANCE.play("sounds/click.mp3");
                }
            }

            @Override
            public void onPointerUp() {
                super.onPointerUp();
                refreshBg.color(availableRefreshes > 0 ? 0xFFE0F2F1 : 0xFFEEEEEE);
            }
        };
        refreshButton.setRect(refreshX, refreshY, refreshW, refreshH);
        // The label sits 2 px below the button's top and is added to the button so it is drawn
        // with it.
        refreshLabel.setPos(refreshX + 3, y);
        refreshButton.add(refreshLabel);
        add(refreshButton);

        y += (int) sub.height() + 4;

        // A two-line rule: a darker line, then a lighter one 2 px below; y then advances 5 past
        // the first line.
        ColorBlock sep1 = new ColorBlock(innerW, 1, 0xFFCCCCCC);
        sep1.x = x;
        sep1.y = y;
        add(sep1);
        ColorBlock sep2 = new ColorBlock(innerW, 1, 0xFFEAEAEA);
        sep2.x = x;
        sep2.y = y + 2;
        add(sep2);

        y += 5;

        // Rows are built only for a non-empty offer list; otherwise a single all_signed message
        // takes a fixed 20 px.
        if (spellBuff != null && spellBuff.offeredAffixes != null && !spellBuff.offeredAffixes.isEmpty()) {
            for (int affixIndex = 0; affixIndex < spellBuff.offeredAffixes.size(); affixIndex++) {
                DanmakuPactAffix affix = spellBuff.offeredAffixes.get(affixIndex);
                // Tier is the affix's current tier, and the cap is min(maxTier, lvl / 5 + 1), so
                // levels 1–4 allow tier 1 and level 10 allows tier 3. lvlReq = tier * 5 matches
                // this: moving from tier 2 needs lvl / 5 + 1 > 2, i.e. level 10.
                int tier = spellBuff.getAffixTier(affix);
                boolean isMaxed = tier >= affix.maxTier;
                int maxTierByLevel = hero != null ? Math.min(affix.maxTier, hero.lvl / 5 + 1) : 1;
                boolean canSign = !isMaxed && tier < maxTierByLevel;
                int lvlReq = tier * 5;

                // Costs are for the step from the current tier and are zero when maxed. hpBad
                // triggers when HT is at most cost + 1, so a cost of 5 is blocked at HT 6 and
                // allowed at HT 7. focusBad triggers when maxFocus is at most the cost, which
                // keeps maxFocus above zero after paying.
                int costHP = (hero != null && !isMaxed) ? affix.getHpCost(tier) : 0;
                int costFocus = !isMaxed ? affix.getFocusCost(tier) : 0;
                boolean hpBad = hero != null && hero.HT <= costHP + 1;
                boolean focusBad = costFocus > 0 && spellBuff.maxFocus <= costFocus;
                boolean locked = spellBuff.isAffixLocked(affix);

                String lockPrefix = locked ? DanmakuText.get("lock_prefix") : "";
                // The header combines an optional lock prefix, the bracketed category, the title,
                // and then either the costs or the maxed tag.
                String headerStr = lockPrefix + "[" + affix.category.title() + "] " + affix.title();
                if (!isMaxed) {
                    headerStr += DanmakuText.get("cost_hp", costHP);
                    if (costFocus > 0) {
                        headerStr += DanmakuText.get("cost_focus", costFocus);
                    }
                } else {
                    headerStr += DanmakuText.get("maxed_tag");
                }

                // tier boxes are 6 wide with a 2 pixel gap between them
                int boxRowWidth = (affix.maxTier - 1) * 2 + affix.maxTier * 6;
                // The boxes end at width - 8, and the title's max width below leaves boxRowWidth +
                // 6 so the title text wraps before reaching them.
                int boxStartX = width - 8 - boxRowWidth;

                // Colour priority: grey when maxed, red when the rank allows signing but HP or
                // focus does not, near-black when signable, and light grey when the level is too
                // low.
                int titleColor;
                if (isMaxed) {
                    titleColor = 0xFF888888;
                } else if ((hpBad || focusBad) && canSign) {
                    titleColor = 0xFFD32F2F;
                } else if (canSign) {
                    titleColor = 0xFF1A1A1A;
                } else {
                    titleColor = 0xFF9E9E9E;
                }

                RenderedTextBlock titleBlock = renderPactText(6);
                titleBlock.hardlight(titleColor);
                titleBlock.maxWidth(innerW - boxRowWidth - 6);
                titleBlock.text(headerStr);
                titleBlock.setPos(x + 2, y + 2);
                PixelScene.align(titleBlock);

                float tH = titleBlock.height();
                // Describes the effect at the next tier while one remains, and at the current tier
                // once maxed.
                String affixStr = affix.getEffectDescription(isMaxed ? tier : tier + 1);

                RenderedTextBlock descBlock = renderPactText(5);
                int descColor;
                if (isMaxed) {
                    descColor = 0xFF9E9E9E;
                } else if (canSign) {
                    descColor = 0xFF555555;
                } else {
                    descColor = 0xFFB0B0B0;
                }
                descBlock.hardlight(descColor);
                descBlock.maxWidth(width - x - 14);
                descBlock.text(affixStr);
                descBlock.setPos(x + 4, y + 2 + tH + 2);
                PixelScene.align(descBlock);

                float dH = descBlock.height();
                // Row height is 2 px top padding, title, 2 px gap, description, then 4 px, rounded
                // up. For example, tH 6 and dH 10 give 24.
                int rowH = (int) Math.ceil(tH + 2 + 2 + dH + 4);

                // Both backgrounds are inset 1 px and are rowH - 2 tall, so they leave the bottom
                // separator visible. They are added to the window before the button, so they sit
                // under the row text.
                if (locked) {
                    ColorBlock lockBg = new ColorBlock(innerW, rowH - 2, 0xFFFFF3E0);
                    lockBg.x = x;
                    lockBg.y = y + 1;
                    add(lockBg);
                }

                ColorBlock hoverHighlight = new ColorBlock(innerW, rowH - 2, 0xFFFFF9C4);
                hoverHighlight.x = x;
                hoverHighlight.y = y + 1;
                hoverHighlight.visible = false;
                add(hoverHighlight);

                // Snapshot copies for the anonymous button; none of these are recomputed on click,
                // so any state change has to rebuild the window.
                final boolean maxed = isMaxed;
                final boolean needRank = !canSign;
                final int reqLvl = lvlReq;
                DanmakuPactBuff signBuff = spellBuff;
                Hero curHero = hero;
                int curCostHP = costHP;
                int curCostFocus = costFocus;
                boolean curHpBad = hpBad;
                boolean curFocusBad = focusBad;
                int curTier = tier;
                DanmakuPactAffix curAffix = affix;
                int curBoxStartX = boxStartX;

                Button itemButton = new Button() {
                    @Override
                    public void onClick() {
                        handleSign();
                    }

                    @Override
                    public boolean onLongClick() {
                        // Without a buff it returns false. Otherwise toggleAffixLock's result
                        // picks the sound and message, and the window is rebuilt so the lock
                        // prefix and background update.
                        if (signBuff == null) {
                            return false;
                        }
                        boolean isLocking = signBuff.toggleAffixLock(curAffix);
                        Sample.INSTANCE.play(isLocking ? "sounds/click.mp3" : "sounds/unlock.mp3");
                        GLog.i(isLocking
                                ? DanmakuText.get("locked", curAffix.title())
                                : DanmakuText.get("unlocked", curAffix.title()));
                        GameScene.show(new WndDanmakuDeck());
                        WndDanmakuDeck.this.hide();
                        return true;
                    }

                    private void handleSign() {
                        // Does nothing without a buff or hero. Otherwise checks run in a fixed
                        // order, so the first failing rule gives the message: maxed, level, HP,
                        // then focus.
                        if (signBuff != null && curHero != null) {
                            if (maxed) {
                                GLog.w(DanmakuText.get("sign_maxed"));
                            } else if (needRank) {
                                GLog.w(DanmakuText.get("sign_lvl", reqLvl));
                            } else if (curHpBad) {
                                GLog.n(DanmakuText.get("sign_hp"));
                            } else if (curFocusBad) {
                                GLog.n(DanmakuText.get("sign_focus"));
                            } else {
                                GameScene.flash(0x66FF0000);
                                Sample.INSTANCE.play("sounds/cursed.mp3", 1f, Random.Float(0.97f, 1.03f));
                                // The HP cost lowers HTBoost and HT is recomputed. The focus cost
                                // lowers maxFocus, floored at 1, and current focus is clamped down
                                // so it never exceeds the new maximum.
                                if (curCostHP > 0) {
                                    curHero.HTBoost -= curCostHP;
                                    curHero.updateHT(false);
                                }
                                if (curCostFocus > 0) {
                                    signBuff.maxFocus = Math.max(1, signBuff.maxFocus - curCostFocus);
                                    if (signBuff.focus > signBuff.maxFocus) {
                                        signBuff.focus = signBuff.maxFocus;
                                    }
                                }
                                // The new tier is taken from the build-time snapshot plus one.
                                int newTier = curTier + 1;
                                signBuff.setAffixTier(curAffix, newTier);
                                if (curCostFocus > 0) {
                                    GLog.p(DanmakuText.get("signed_hp_focus", curCostHP, curCostFocus,
                                            curAffix.title(), newTier));
                                } else {
                                    GLog.p(DanmakuText.get("signed_hp", curCostHP, curAffix.title(), newTier));
                                }
                                GameScene.show(new WndDanmakuDeck());
                                WndDanmakuDeck.this.hide();
                            }
                        }
                    }

                    @Override
                    public void onPointerDown() {
                        super.onPointerDown();
                        // The highlight appears only for rows that would pass every sign check,
                        // while release always hides it.
                        if (canSign && !curHpBad && !curFocusBad) {
                            hoverHighlight.visible = true;
                            Sample.INSTANCE.play("sounds/click.mp3");
                        }
                    }

                    @Override
                    public void onPointerUp() {
                        super.onPointerUp();
                        hoverHighlight.visible = false;
                    }
                };
                // The button covers the whole row, and the title and description are added to it
                // so they draw with the button.
                itemButton.setRect(x, y, innerW, rowH);
                itemButton.add(titleBlock);
                itemButton.add(descBlock);

                // Boxes before the current tier are drawn done (state 0), the current tier is
                // drawn as next (state 1) only when signable, and the rest are drawn pending
                // (state 2). For example, tier 1 of 3 gives 0, 1, 2 when signable and 0, 2, 2 when
                // not.
                int boxStartY = y + 3;
                int finalTier = tier;
                boolean finalCanSign = canSign;
                for (int tierIndex = 0; tierIndex < affix.maxTier; tierIndex++) {
                    // The step of 8 is one 6-px box plus its 2-px gap.
                    int boxX = curBoxStartX + tierIndex * 8;
                    int state;
                    if (tierIndex < finalTier) {
                        state = 0;
                    } else if (tierIndex == finalTier && finalCanSign) {
                        state = 1;
                    } else {
                        state = 2;
                    }
                    drawHandmadeBox(itemButton, boxX, boxStartY, state, tierIndex);
                }

                // Drawn on the row's last pixel and added before the button, so it lies beneath
                // the button's contents.
                ColorBlock lineSep = new ColorBlock(innerW, 1, 0xFFF0F0F0);
                lineSep.x = x;
                lineSep.y = y + rowH - 1;
                add(lineSep);

                add(itemButton);
                y += rowH;
            }
        } else {
            RenderedTextBlock emptyTxt = renderPactText(6);
            emptyTxt.hardlight(cDim);
            emptyTxt.text(DanmakuText.get("all_signed"));
            emptyTxt.setPos(x + 2, y + 4);
            add(emptyTxt);
            y += 20;
        }

        // Footer rule 3 px below the last row or the empty message.
        y += 3;
        ColorBlock sepF = new ColorBlock(innerW, 1, 0xFFE0E0E0);
        sepF.x = x;
        sepF.y = y;
        add(sepF);

        y += 3;

        if (spellBuff != null) {
            // Counts only affixes with a tier above zero; the count, current focus and max focus
            // fill the detail button label.
            int visibleAffixCount = 0;
            for (Map.Entry<DanmakuPactAffix, Integer> entry : spellBuff.affixes.entrySet()) {
                if (entry.getValue() > 0) {
                    visibleAffixCount++;
                }
            }

            ColorBlock warmBtnBg = new ColorBlock(innerW, 16, 0xFFF0F4F8);
            warmBtnBg.x = x;
            warmBtnBg.y = y;
            add(warmBtnBg);

            ColorBlock detailSep = new ColorBlock(innerW, 1, 0xFFCFD8DC);
            detailSep.x = x;
            detailSep.y = y + 15;
            add(detailSep);

            ColorBlock detailHoverHighlight = new ColorBlock(innerW, 16, 0xFFFFF9C4);
            detailHoverHighlight.x = x;
            detailHoverHighlight.y = y;
            detailHoverHighlight.visible = false;
            add(detailHoverHighlight);

            RenderedTextBlock detailLabel = renderPactText(5);
            detailLabel.hardlight(0xFF1976D2);
            detailLabel.text(DanmakuText.get("detail_btn",
                    visibleAffixCount, spellBuff.focus, spellBuff.maxFocus));
            // Centred both ways inside the 16 px bar, then snapped to pixels by align.
            detailLabel.setPos(
                    x + (innerW - detailLabel.width()) / 2f,
                    y + (16 - detailLabel.height()) / 2f
            );
            PixelScene.align(detailLabel);
            add(detailLabel);

            Button detailBtn = new Button() {
                @Override
                public void onClick() {
                    Sample.INSTANCE.play("sounds/click.mp3");
                    // The detail window replaces this one rather than stacking on top of it.
                    GameScene.show(new WndDanmakuPactDetail());
                    WndDanmakuDeck.this.hide();
                }

                @Override
                public void onPointerDown() {
                    super.onPointerDown();
                    detailHoverHighlight.visible = true;
                }

                @Override
                public void onPointerUp() {
                    super.onPointerUp();
                    detailHoverHighlight.visible = false;
                }
            };
            detailBtn.setRect(x, y, innerW, 16);
            add(detailBtn);
            // Advances past the 16 px bar plus a 4 px gap before the hint.
            y += 20;
        }

        RenderedTextBlock hint = renderPactText(5);
        hint.maxWidth(innerW);
        hint.hardlight(cMute);
        hint.text(DanmakuText.get("deck_hint"));
        hint.setPos(x + 2, y);
        add(hint);

        // The final height is the hint's bottom plus 8. The window is resized first, and the
        // background below is then drawn to the same width and y.
        y += (int) hint.height() + 8;
        resize(width, y);

        // Added to the back, so every background block renders behind all the content added
        // earlier.
        Group bgGroup = new Group();
        addToBack(bgGroup);

        // Three stacked sheets: a grey block at (2, 2) reaching width + 2, a lighter sheet ending
        // at width, and white from (1, 1) ending at width - 2. Together they leave stepped grey
        // edges on the right and bottom.
        ColorBlock p3D = new ColorBlock(width, y, 0xFFCFCFCF);
        p3D.x = paperX;
        p3D.y = paperY;
        bgGroup.add(p3D);

        ColorBlock paper = new ColorBlock(width - paperX, y - paperY, 0xFFEBEBEB);
        paper.x = paperX;
        paper.y = paperY;
        bgGroup.add(paper);

        ColorBlock white = new ColorBlock(width - (paperX + 1), y - (paperY + 1), 0xFFFFFFFF);
        white.x = 1;
        white.y = 1;
        bgGroup.add(white);

        // A 14 px sash column down the left edge, with a 1 px shadow line at x = 14.
        ColorBlock sashBase = new ColorBlock(14, y - 3, 0xFFF8F8F9);
        sashBase.x = 1;
        sashBase.y = 1;
        bgGroup.add(sashBase);

        ColorBlock sashShadow = new ColorBlock(1, y - 3, 0xFFEAEAEA);
        sashShadow.x = 14;
        sashShadow.y = 1;
        bgGroup.add(sashShadow);

        // A faint translucent red margin line at x = 18, starting at y = 6 and running y - 12
        // pixels.
        ColorBlock holeBg = new ColorBlock(1, y - 12, 0x1AE53935);
        holeBg.x = paperX + 16;
        holeBg.y = paperY + 4;
        bgGroup.add(holeBg);

        // Punch-hole marks every 16 px from y = 10 while hy < y - 10; each is a grey block crossed
        // by two short lines with pale centres. For example, y = 100 places holes at 10, 26, 42,
        // 58 and 74.
        for (int hy = paperY + 8; hy < y - 10; hy += 16) {
            ColorBlock h1 = new ColorBlock(4, 5, 0xFFE0E0E0);
            h1.x = paperX + 3;
            h1.y = hy;
            bgGroup.add(h1);
            ColorBlock h1c = new ColorBlock(7, 1, 0xFF9E9E9E);
            h1c.x = paperX;
            h1c.y = hy + 1;
            bgGroup.add(h1c);
            ColorBlock h1i = new ColorBlock(2, 1, 0xFFF5F5F5);
            h1i.x = paperX + 2;
            h1i.y = hy + 1;
            bgGroup.add(h1i);
            ColorBlock h2c = new ColorBlock(7, 1, 0xFF9E9E9E);
            h2c.x = paperX;
            h2c.y = hy + 3;
            bgGroup.add(h2c);
            ColorBlock h2i = new ColorBlock(2, 1, 0xFFF5F5F5);
            h2i.x = paperX + 2;
            h2i.y = hy + 3;
            bgGroup.add(h2i);
        }

        // A green clip at the top edge, 28 wide, with its right edge at width - 12.
        ColorBlock clipBase = new ColorBlock(28, 4, 0xFFE8F5E9);
        clipBase.x = width - 12 - 28;
        clipBase.y = 0;
        bgGroup.add(clipBase);
        ColorBlock clipHigh = new ColorBlock(28, 1, 0xFFC8E6C9);
        clipHigh.x = width - 12 - 28;
        clipHigh.y = 4;
        bgGroup.add(clipHigh);
    }

    /**
     * Draws one 6×6 tier box at (x, y) into group. State 0 is a full grey outline with a centred
     * check mark. State 1 is a dark outline whose edges shift by 1 px depending on the index, so
     * neighbouring boxes look uneven. Any other state draws only short corner dashes and mid-side
     * ticks.
     */
    private void drawHandmadeBox(Group group, int x, int y, int state, int index) {
        if (state == 0) {
            ColorBlock h1 = new ColorBlock(6, 1, 0xFF9E9E9E);
            h1.x = x;
            h1.y = y;
            group.add(h1);
            ColorBlock v1 = new ColorBlock(6, 1, 0xFF9E9E9E);
            v1.x = x;
            v1.y = y + 5;
            group.add(v1);
            ColorBlock v2 = new ColorBlock(1, 5, 0xFF9E9E9E);
            v2.x = x;
            v2.y = y;
            group.add(v2);
            Visual v3 = new ColorBlock(1, 5, 0xFF9E9E9E);
            v3.x = x + 5;
            v3.y = y;
            group.add(v3);

            RenderedTextBlock check = renderPactText(7);
            check.hardlight(0xFF111111);
            check.text("√");
            check.setPos(x + 1.5f + (5 - check.width()) / 2f, y + 0.5f + (5 - check.height()) / 2f);
            group.add(check);
        } else if (state == 1) {
            // seed1 is 1 for even indexes and seed2 is 1 for multiples of 3. So index 0 gives (1,
            // 1), index 1 gives (0, 0), index 2 gives (1, 0) and index 3 gives (0, 1).
            int seed1 = index % 2 == 0 ? 1 : 0;
            int seed2 = index % 3 == 0 ? 1 : 0;

            ColorBlock p1 = new ColorBlock(5 + seed1, 1, 0xFF212121);
            p1.x = x;
            p1.y = y;
            group.add(p1);
            ColorBlock p2 = new ColorBlock(5, 1, 0xFF212121);
            p2.x = x + (1 - seed1);
            p2.y = y + 5;
            group.add(p2);
            ColorBlock p3 = new ColorBlock(1, 5, 0xFF212121);
            p3.x = x;
            p3.y = y + (0 + seed2);
            group.add(p3);
            Visual p4 = new ColorBlock(1, 5 + seed2, 0xFF212121);
            p4.x = x + 5;
            p4.y = y;
            group.add(p4);
        } else {
            ColorBlock p1 = new ColorBlock(2, 1, 0xFFBDBDBD);
            p1.x = x;
            p1.y = y;
            group.add(p1);
            ColorBlock p2 = new ColorBlock(2, 1, 0xFFBDBDBD);
            p2.x = x + 4;
            p2.y = y;
            group.add(p2);
            ColorBlock p3 = new ColorBlock(2, 1, 0xFFBDBDBD);
            p3.x = x;
            p3.y = y + 5;
            group.add(p3);
            ColorBlock p4 = new ColorBlock(2, 1, 0xFFBDBDBD);
            p4.x = x + 4;
            p4.y = y + 5;
            group.add(p4);
            ColorBlock p5 = new ColorBlock(1, 2, 0xFFBDBDBD);
            p5.x = x;
            p5.y = y + 2;
            group.add(p5);
            Visual p6 = new ColorBlock(1, 2, 0xFFBDBDBD);
            p6.x = x + 5;
            p6.y = y + 2;
            group.add(p6);
        }
    }

    /**
     * Returns null when the pact font setting is off, leaving the block's default font. Otherwise
     * the size is scaled by the default zoom, e.g. a base of 6 at zoom 2 requests 12.
     */
    private static BitmapFont getCustomFont(int baseSize) {
        if (!SPDSettings.customFontDanmakuPact()) {
            return null;
        }
        int size = baseSize * PixelScene.defaultZoom;
        return Game.platform.getCustomFont("fonts/blue_butterfly_handwriting.ttf", size, true, false);
    }

    /**
     * Shared text factory for every label in this window, also public for other classes. It turns
     * off the border and applies the optional handwriting font at the same base size.
     */
    public static RenderedTextBlock renderPactText(int size) {
        RenderedTextBlock block = PixelScene.renderTextBlock(size);
        block.noBorder = true;
        block.customFontOverride = getCustomFont(size);
        return block;
    }
}
