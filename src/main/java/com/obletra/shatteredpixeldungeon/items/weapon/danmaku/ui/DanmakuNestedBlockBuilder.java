/*
 * Draws nested condition and container blocks into wnd.circuitGroup, each a framed, tinted panel
 * with a title, item sockets, an operator toggle, value or jump-target arrows and expand toggles.
 * drawConditionBlock and drawContainerBlock stack blocks in a 34-pixel column. They recurse into
 * expanded child cards with depth + 1 and return the y below the lowest block drawn, so callers
 * chain placement through that value. The two portrait drawers lay out one 58-pixel block side by
 * side under a wire and do not recurse. Each handler that changes a card ends with
 * wnd.buildCircuit, redrawing from card state, and jump traces are queued in deferredActions for
 * the caller to run later.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.ItemButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.NinePatch;

import java.util.List;

import layout.ViewAlignment;

/**
 * Holds only static drawing methods and no fields. Everything they read or change lives in the
 * window passed in and in the card objects, so a handler can rebuild the circuit without this
 * class keeping anything between calls.
 */
public final class DanmakuNestedBlockBuilder {

    /**
     * Draws one condition block whose top sits 2 pixels above startY. When its effect socket holds
     * an expanded condition or container card, it draws that child below and returns the child's
     * bottom instead of its own. For example, with startY 100 and a plain hook the block spans y
     * 98 to 152, and an expanded child starts at startY 164, leaving y 154 to 162 for the 8-pixel
     * unfold button. Jump traces appear only when the caller runs deferredActions.
     */
    public static float drawConditionBlock(WndDanmakuPact wnd, ConditionEffectorCard condCard,
                                           float baseX, float startY, int depth,
                                           List<Runnable> deferredActions) {
        Camera uiCamera = PixelScene.uiCamera;
        int screenW = uiCamera.width;
        int screenH = uiCamera.height;

        // The fill uses the wire's RGB with alpha byte 0x14 (20 of 255), giving a faint tint of
        // the wire colour behind the sockets.
        final int c_cond_wire = 0xFF0277BD;
        final int c_cond_fill = 0x140277BD;

        float blockW = 34;
        float blockH;
        // The block's left edge is 7 pixels left of baseX and its top 2 above startY, so its
        // centre line tx + 17 falls at baseX + 10. The feed bar, both sockets, the operator button
        // and the unfold button are all centred on that line.
        float tx = baseX - 7;
        float ty = startY - 2;
        float textCenterX = tx + blockW / 2f;

        // With no hook card in the first socket, the type stays NONE and the text stays empty, so
        // no value row is drawn and the value-row height is not used.
        SpellCard.HookParameterType hookType = SpellCard.HookParameterType.NONE;
        String hookDesc = "";
        if (condCard.conditionHook != null) {
            hookType = condCard.conditionHook.getHookParameterType();
            hookDesc = condCard.conditionHook.getHookFixedValueDisplay();
        }

        boolean isJump = condCard.nestedEffector instanceof JumpEffectorCard;
        boolean hasValueRow = (hookType == SpellCard.HookParameterType.ADJUSTABLE
                || hookType == SpellCard.HookParameterType.FIXED);

        // Height grows with the extra row at ty + 54: 68 when the effect socket holds a jump card,
        // otherwise 62 for an adjustable or fixed hook value, otherwise 54. The jump test is
        // checked first, so a jump card with an adjustable hook still gets 68.
        if (isJump) {
            blockH = 68;
        } else if (hasValueRow) {
            blockH = 62;
        } else {
            blockH = 54;
        }

        // A 1x4 bar on the centre line starts at startY - 4 and reaches 2 pixels into the block,
        // which begins at startY - 2, linking it to whatever sits above.
        ColorBlock vbar = new ColorBlock(1, 4, c_cond_wire);
        vbar.x = tx + 17;
        vbar.y = startY - 4;
        // Builds the frame as a chain: each addColorBlockToPublicGroup call receives the block
        // made just before it and returns the next. The chain goes from the tint fill through four
        // 1-pixel edges to four 2x2 corners, and only the last corner is added to circuitGroup
        // directly here. Sizes go in as arguments, while positions are set on each returned block
        // after the call.
        ColorBlock bg = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, vbar, blockW, blockH, c_cond_fill);
        bg.x = tx;
        bg.y = ty;
        PixelScene.align(bg);
        ColorBlock topShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, bg, blockW, 1, 0x8881D4FA);
        topShadow.x = tx;
        topShadow.y = ty;
        ColorBlock bottomShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, topShadow, blockW, 1, 0x8881D4FA);
        bottomShadow.x = tx;
        bottomShadow.y = ty + blockH - 1;
        ColorBlock leftShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, bottomShadow, 1, blockH, 0x8881D4FA);
        leftShadow.x = tx;
        leftShadow.y = ty;
        ColorBlock rightShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, leftShadow, 1, blockH, 0x8881D4FA);
        rightShadow.x = tx + blockW - 1;
        rightShadow.y = ty;
        int bc = 0xFF81D4FA;
        ColorBlock lt = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, rightShadow, 2, 2, bc);
        lt.x = tx;
        lt.y = ty;
        ColorBlock rt = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, lt, 2, 2, bc);
        rt.x = tx + blockW - 2;
        rt.y = ty;
        ColorBlock lb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, rt, 2, 2, bc);
        lb.x = tx;
        lb.y = ty + blockH - 2;
        ColorBlock rb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, lb, 2, 2, bc);
        rb.x = tx + blockW - 2;
        rb.y = ty + blockH - 2;
        wnd.circuitGroup.add(rb);

        // width() is read after text() is set, so the centring on textCenterX uses the width of
        // the rendered title.
        RenderedTextBlock title = WndDanmakuPact.renderCircuitText(5);
        title.hardlight(c_cond_wire);
        title.alpha(0.85f);
        title.text(DanmakuText.get("tag_cond"));
        title.setPos(textCenterX - title.width() / 2f, ty + 2);
        PixelScene.align(title);
        wnd.circuitGroup.add(title);

        // The hook socket's 16-pixel plate starts at tx + 9, putting its centre on tx + 17, with
        // its top 8 pixels below the block top. Its label sits 4 pixels above the plate.
        float eq_y = ty + 8;
        float cond_socket_x = tx + 9;
        float socket_size = 16;

        float labelY = eq_y - 4;
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, cond_socket_x, eq_y, (int) socket_size,
                0xFFFFF8E1, 0xFFFFE082, 0xFFFFB74D);

        RenderedTextBlock condLbl = WndDanmakuPact.renderCircuitText(5);
        condLbl.hardlight(0xFFE65100);
        condLbl.text(DanmakuText.get("lbl_cond"));
        // Centres the label over the plate: with a label 10 pixels wide, labelX = cond_socket_x +
        // (16 - 10) / 2 = cond_socket_x + 3.
        float labelX = cond_socket_x + (socket_size - condLbl.width()) / 2f;
        condLbl.setPos(labelX, labelY);
        PixelScene.align(condLbl);
        wnd.circuitGroup.add(condLbl);

        // Clicking a filled hook socket empties it by returning the card to the hero's backpack.
        // Clicking an empty one asks the window to pick a card for socket 1 of this condition. A
        // long press passes the current hook, possibly null, to the window.
        ItemButton condBtn = new ItemButton() {
            @Override
            public NinePatch bg() {
                return Chrome.get(Chrome.Type.BLANK);
            }

            @Override
            public void onClick() {
                if (condCard.conditionHook != null) {
                    // The hook is cleared, saved and redrawn only if collect reports success. On a
                    // false result the card stays in the socket and a bag-full warning is logged
                    // instead.
                    if (condCard.conditionHook.collect(Dungeon.hero.belongings.backpack)) {
                        condCard.conditionHook = null;
                        wnd.saveState();
                        wnd.buildCircuit();
                    } else {
                        GLog.w(DanmakuText.get("bag_full"));
                    }
                } else {
                    // Index 1 selects the hook socket; the effect socket below uses 2.
                    wnd.selectCardForCondition(condCard, 1);
                }
            }

            @Override
            public boolean onLongClick() {
                return wnd.handleSocketLongClick(condCard.conditionHook);
            }
        };
        condBtn.setRect(cond_socket_x, eq_y, socket_size, socket_size);

        // An empty socket shows the spell-holder placeholder sprite in place of a card.
        if (condCard.conditionHook != null) {
            condBtn.item(condCard.conditionHook);
        } else {
            condBtn.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        }
        wnd.circuitGroup.add(condBtn);

        // operatorType values 1 to 5 map to !=, >, <, >= and <=. A value of 0, or any other value
        // including negatives, shows ==.
        String operatorSymbol;
        switch (condCard.operatorType) {
            case 1:
                operatorSymbol = "!=";
                break;
            case 2:
                operatorSymbol = ">";
                break;
            case 3:
                operatorSymbol = "<";
                break;
            case 4:
                operatorSymbol = ">=";
                break;
            case 5:
                operatorSymbol = "<=";
                break;
            default:
                operatorSymbol = "==";
                break;
        }
        Button operatorBtn = new ArrowButton(operatorSymbol, 5) {
            @Override
            public void onClick() {
                // Cycles through 0..5, so from 5, (5 + 1) % 6 = 0, which shows ==. A negative
                // stored value stays negative after one step (for example -2 becomes -1) and shows
                // == until it reaches 0.
                condCard.operatorType = (condCard.operatorType + 1) % 6;
                wnd.saveState();
                wnd.buildCircuit();
            }
        };
        // The 14x8 operator button spans x tx + 10 to tx + 24, centred on tx + 17. Vertically it
        // spans ty + 26 to ty + 34, in the gap between the hook socket (ty + 8 to ty + 24) and the
        // effect socket starting at ty + 36.
        operatorBtn.setRect(tx + 10, ty + 26, 14, 8);
        PixelScene.align(operatorBtn);
        wnd.circuitGroup.add(operatorBtn);

        // The effect socket reuses the hook socket's x and size, 28 pixels lower, with its own
        // plate colours.
        float exec_socket_y = ty + 36;
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, cond_socket_x, exec_socket_y, (int) socket_size,
                0xFFE1F5FE, 0xFF81D4FA, 0xFF4FC3F7);

        RenderedTextBlock effectLbl = WndDanmakuPact.renderCircuitText(5);
        effectLbl.hardlight(c_cond_wire);
        effectLbl.text(DanmakuText.get("lbl_eff"));
        float labelX2 = cond_socket_x + (socket_size - effectLbl.width()) / 2f;
        effectLbl.setPos(labelX2, exec_socket_y - 4);
        PixelScene.align(effectLbl);
        wnd.circuitGroup.add(effectLbl);

        // Mirrors the hook socket's click and long-press handling for nestedEffector, using
        // selection index 2.
        ItemButton effBtn = new ItemButton() {
            @Override
            public NinePatch bg() {
                return Chrome.get(Chrome.Type.BLANK);
            }

            @Override
            public void onClick() {
                if (condCard.nestedEffector != null) {
                    if (condCard.nestedEffector.collect(Dungeon.hero.belongings.backpack)) {
                        condCard.nestedEffector = null;
                        wnd.saveState();
                        wnd.buildCircuit();
                    } else {
                        GLog.w(DanmakuText.get("bag_full"));
                    }
                } else {
                    wnd.selectCardForCondition(condCard, 2);
                }
            }

            @Override
            public boolean onLongClick() {
                return wnd.handleSocketLongClick(condCard.nestedEffector);
            }
        };
        effBtn.setRect(cond_socket_x, exec_socket_y, socket_size, socket_size);

        if (condCard.nestedEffector != null) {
            effBtn.item(condCard.nestedEffector);
        } else {
            effBtn.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        }
        wnd.circuitGroup.add(effBtn);

        // next_y starts at the block's bottom edge. Jump traces and unfold buttons hang from it,
        // and an expanded child replaces it with the child's bottom.
        float next_y = ty + blockH;

        // A jump card in the effect socket adds a target row. Its arrows step jec.targetSlot
        // through 0 to maxSlots - 1, and the label shows the target 1-based.
        if (condCard.nestedEffector instanceof JumpEffectorCard) {
            JumpEffectorCard jec = (JumpEffectorCard) condCard.nestedEffector;
            float lineStartX = cond_socket_x + (socket_size / 2f);
            float startArrowY = next_y + 2;

            Button prevBtn = new ArrowButton("<", 5) {
                @Override
                public void onClick() {
                    // Steps back with wrap-around; adding maxSlots before the modulo keeps the
                    // result non-negative. With 4 slots, target 0 becomes (0 - 1 + 4) % 4 = 3,
                    // shown as 4. maxSlots is read from wnd.buff on each click and must be above
                    // zero, since it is the modulus.
                    jec.targetSlot = (jec.targetSlot - 1 + wnd.buff.maxSlots) % wnd.buff.maxSlots;
                    wnd.saveState();
                    wnd.buildCircuit();
                }
            };
            // The row sits at ty + 54, inside the 14 extra pixels the jump height adds. It has 5x6
            // arrows at tx + 7 and tx + 22, with the label between them at tx + 14.
            float arrowAreaY = ty + 54;
            prevBtn.setRect(tx + 7, arrowAreaY + 0, 5, 6);
            PixelScene.align(prevBtn);
            wnd.circuitGroup.add(prevBtn);

            RenderedTextBlock idLabel = WndDanmakuPact.renderCircuitText(5);
            // The label colour follows the nesting depth through getTierStrokeColor, the same
            // depth passed to the jump trace.
            idLabel.hardlight(DanmakuBlueprintRenderer.getTierStrokeColor(depth));
            idLabel.text(String.valueOf(jec.targetSlot + 1));
            idLabel.setPos(tx + 14, arrowAreaY);
            PixelScene.align(idLabel);
            wnd.circuitGroup.add(idLabel);

            Button nextBtn = new ArrowButton(">", 5) {
                @Override
                public void onClick() {
                    // Steps forward, so target maxSlots - 1 wraps to 0.
                    jec.targetSlot = (jec.targetSlot + 1) % wnd.buff.maxSlots;
                    wnd.saveState();
                    wnd.buildCircuit();
                }
            };
            nextBtn.setRect(tx + 22, arrowAreaY + 0, 5, 6);
            PixelScene.align(nextBtn);
            wnd.circuitGroup.add(nextBtn);

            // The trace starts at the effect socket's centre x and 2 pixels below the block. It is
            // drawn only when the caller runs deferredActions, and the runnable reads
            // jec.targetSlot at that time. depth is copied into a final local so the anonymous
            // class can capture it.
            final int d = depth;
            deferredActions.add(new Runnable() {
                @Override
                public void run() {
                    DanmakuBlueprintRenderer.drawLandscapeJumpTrace(wnd, lineStartX, startArrowY, jec.targetSlot, d);
                }
            });
        }

        // An adjustable hook gets - and + buttons that change targetValue by one with no clamp in
        // this code, and the label shows the current number.
        if (hookType == SpellCard.HookParameterType.ADJUSTABLE) {
            Button minusBtn = new ArrowButton("-", 5) {
                @Override
                public void onClick() {
                    condCard.targetValue--;
                    wnd.buildCircuit();
                }
            };
            // Uses the same ty + 54 row and x positions as the jump arrows.
            float arrowAreaY = ty + 54;
            minusBtn.setRect(tx + 7, arrowAreaY + 0, 5, 6);
            PixelScene.align(minusBtn);
            wnd.circuitGroup.add(minusBtn);

            RenderedTextBlock valLbl = WndDanmakuPact.renderCircuitText(5);
            valLbl.hardlight(0xFF1A365D);
            valLbl.text(String.valueOf(condCard.targetValue));
            valLbl.setPos(tx + 14, arrowAreaY);
            PixelScene.align(valLbl);
            wnd.circuitGroup.add(valLbl);

            Button plusBtn = new ArrowButton("+", 5) {
                @Override
                public void onClick() {
                    condCard.targetValue++;
                    wnd.buildCircuit();
                }
            };
            plusBtn.setRect(tx + 22, arrowAreaY + 0, 5, 6);
            PixelScene.align(plusBtn);
            wnd.circuitGroup.add(plusBtn);
        } else if (hookType == SpellCard.HookParameterType.FIXED) {
            RenderedTextBlock valLbl = WndDanmakuPact.renderCircuitText(5);
            valLbl.hardlight(0xFFFFD54F);
            valLbl.text(hookDesc);
            valLbl.setPos(ViewAlignment.centerTextInBandX(valLbl, blockW, 2, tx), ty + 54);
            PixelScene.align(valLbl);
            wnd.circuitGroup.add(valLbl);
        }

        // A condition or container card in the effect socket gets an 8x8 unfold toggle, centred on
        // tx + 17 at next_y + 2. It shows - when the card is expanded and + when not, and clicking
        // it only flips expanded and redraws.
        if (condCard.nestedEffector instanceof ConditionEffectorCard) {
            ConditionEffectorCard nestedCond = (ConditionEffectorCard) condCard.nestedEffector;

            Button unfoldBtn = new ArrowButton(nestedCond.expanded ? "-" : "+", 6) {
                @Override
                public void onClick() {
                    nestedCond.expanded = !nestedCond.expanded;
                    wnd.buildCircuit();
                }
            };
            unfoldBtn.setRect(tx + 13, next_y + 2, 8, 8);
            wnd.circuitGroup.add(unfoldBtn);

            if (nestedCond.expanded) {
                // The child is drawn 12 pixels below this block with depth + 1. Its returned
                // bottom becomes this block's result, so deeper chains keep stacking downward.
                next_y = drawConditionBlock(wnd, nestedCond, baseX, next_y + 12, depth + 1, deferredActions);
            }
        } else if (condCard.nestedEffector instanceof ContainerEffectorCard) {
            ContainerEffectorCard nestedCont = (ContainerEffectorCard) condCard.nestedEffector;

            Button unfoldBtn = new ArrowButton(nestedCont.expanded ? "-" : "+", 6) {
                @Override
                public void onClick() {
                    nestedCont.expanded = !nestedCont.expanded;
                    wnd.buildCircuit();
                }
            };
            unfoldBtn.setRect(tx + 13, next_y + 2, 8, 8);
            wnd.circuitGroup.add(unfoldBtn);

            if (nestedCont.expanded) {
                next_y = drawContainerBlock(wnd, nestedCont, baseX, next_y + 12, depth + 1, deferredActions);
            }
        }

        return next_y;
    }

    /**
     * Draws one container block with two stacked sockets in the same column as condition blocks.
     * It returns the bottom of the lowest block drawn, following expanded children of slot 1 and
     * then slot 2. For example, with startY 100 and no jump card, the block spans 98 to 144 and an
     * expanded slot-1 child starts at 156. A slot-2 child then starts 12 pixels below whatever
     * slot 1's child returned.
     */
    public static float drawContainerBlock(WndDanmakuPact wnd, ContainerEffectorCard container,
                                            float baseX, float startY, int depth,
                                            List<Runnable> deferredActions) {
        final int c_container_wire = 0xFF7E57C2;
        final int c_container_fill = 0x147E57C2;

        // True when either slot holds a jump card, which adds the 12-pixel arrow row at ty + 46
        // and makes the height 58 instead of 46.
        boolean hasSlot2Jump = container.nestedEffector2 instanceof JumpEffectorCard
                || container.nestedEffector1 instanceof JumpEffectorCard;
        float blockW = 34;
        float blockH;

        if (hasSlot2Jump) {
            blockH = 58;
        } else {
            blockH = 46;
        }

        float tx = baseX - 7;
        float ty = startY - 2;
        float textCenterX = tx + blockW / 2f;
        float socket_size = 16;

        // Uses the same feed bar, frame chain and title layout as the condition block, with the
        // container colours.
        ColorBlock vbar = new ColorBlock(1, 4, c_container_wire);
        vbar.x = tx + 17;
        vbar.y = startY - 4;
        ColorBlock bg = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, vbar, blockW, blockH, c_container_fill);
        bg.x = tx;
        bg.y = ty;
        PixelScene.align(bg);
        ColorBlock topShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, bg, blockW, 1, 0x88B39DDB);
        topShadow.x = tx;
        topShadow.y = ty;
        ColorBlock bottomShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, topShadow, blockW, 1, 0x88B39DDB);
        bottomShadow.x = tx;
        bottomShadow.y = ty + blockH - 1;
        ColorBlock leftShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, bottomShadow, 1, blockH, 0x88B39DDB);
        leftShadow.x = tx;
        leftShadow.y = ty;
        ColorBlock rightShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, leftShadow, 1, blockH, 0x88B39DDB);
        rightShadow.x = tx + blockW - 1;
        rightShadow.y = ty;
        int bc = 0xFFD1C4E9;
        ColorBlock lt = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, rightShadow, 2, 2, bc);
        lt.x = tx;
        lt.y = ty;
        ColorBlock rt = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, lt, 2, 2, bc);
        rt.x = tx + blockW - 2;
        rt.y = ty;
        ColorBlock lb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, rt, 2, 2, bc);
        lb.x = tx;
        lb.y = ty + blockH - 2;
        ColorBlock rb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, lb, 2, 2, bc);
        rb.x = tx + blockW - 2;
        rb.y = ty + blockH - 2;
        wnd.circuitGroup.add(rb);

        RenderedTextBlock title = WndDanmakuPact.renderCircuitText(5);
        title.hardlight(c_container_wire);
        title.alpha(0.85f);
        title.text(DanmakuText.get("tag_cont"));
        title.setPos(textCenterX - title.width() / 2f, ty + 2);
        PixelScene.align(title);
        wnd.circuitGroup.add(title);

        // Slot 1's plate starts 9 pixels in and 8 down, centred on tx + 17 like the condition
        // sockets. Slot 2 sits 20 pixels lower, at ty + 28.
        float socket1X = tx + 9;
        float socket1Y = ty + 8;
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, socket1X, socket1Y, (int) socket_size,
                0xFFEDE7F6, 0xFFD1C4E9, 0xFF7E57C2);

        RenderedTextBlock lbl1 = WndDanmakuPact.renderCircuitText(5);
        lbl1.hardlight(0xFF7E57C2);
        lbl1.text("1");
        // centerTextInBandX positions the digit over the 16-pixel band starting at socket1X, and
        // the label sits 4 pixels above the plate.
        lbl1.setPos(ViewAlignment.centerTextInBandX(lbl1, socket_size, 2, socket1X), socket1Y - 4);
        PixelScene.align(lbl1);
        wnd.circuitGroup.add(lbl1);

        // Follows the same click rules as the condition sockets, applied to nestedEffector1 with
        // selection index 1 of selectCardForContainer.
        ItemButton slot1Btn = new ItemButton() {
            @Override
            public NinePatch bg() {
                return Chrome.get(Chrome.Type.BLANK);
            }

            @Override
            public void onClick() {
                if (container.nestedEffector1 != null) {
                    if (container.nestedEffector1.collect(Dungeon.hero.belongings.backpack)) {
                        container.nestedEffector1 = null;
                        wnd.saveState();
                        wnd.buildCircuit();
                    } else {
                        GLog.w(DanmakuText.get("bag_full"));
                    }
                } else {
                    wnd.selectCardForContainer(container, 1);
                }
            }

            @Override
            public boolean onLongClick() {
                return wnd.handleSocketLongClick(container.nestedEffector1);
            }
        };
        slot1Btn.setRect(socket1X, socket1Y, socket_size, socket_size);
        if (container.nestedEffector1 != null) {
            slot1Btn.item(container.nestedEffector1);
        } else {
            slot1Btn.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        }
        wnd.circuitGroup.add(slot1Btn);

        // A 4-pixel vertical trace runs from slot 1's bottom (ty + 24) to slot 2's top at ty + 28,
        // joining the two plates.
        DanmakuBlueprintRenderer.drawVerticalTrace(wnd, tx + 17, socket1Y + socket_size, 4, true, false);

        float socket2Y = ty + 28;
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, socket1X, socket2Y, (int) socket_size,
                0xFFEDE7F6, 0xFFD1C4E9, 0xFF7E57C2);

        RenderedTextBlock lbl2 = WndDanmakuPact.renderCircuitText(5);
        lbl2.hardlight(0xFF7E57C2);
        lbl2.text("2");
        lbl2.setPos(ViewAlignment.centerTextInBandX(lbl2, socket_size, 2, socket1X), socket2Y - 4);
        PixelScene.align(lbl2);
        wnd.circuitGroup.add(lbl2);

        // Slot 2 mirrors slot 1, using nestedEffector2 and selection index 2.
        ItemButton slot2Btn = new ItemButton() {
            @Override
            public NinePatch bg() {
                return Chrome.get(Chrome.Type.BLANK);
            }

            @Override
            public void onClick() {
                if (container.nestedEffector2 != null) {
                    if (container.nestedEffector2.collect(Dungeon.hero.belongings.backpack)) {
                        container.nestedEffector2 = null;
                        wnd.saveState();
                        wnd.buildCircuit();
                    } else {
                        GLog.w(DanmakuText.get("bag_full"));
                    }
                } else {
                    wnd.selectCardForContainer(container, 2);
                }
            }

            @Override
            public boolean onLongClick() {
                return wnd.handleSocketLongClick(container.nestedEffector2);
            }
        };
        slot2Btn.setRect(socket1X, socket2Y, socket_size, socket_size);
        if (container.nestedEffector2 != null) {
            slot2Btn.item(container.nestedEffector2);
        } else {
            slot2Btn.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        }
        wnd.circuitGroup.add(slot2Btn);

        float next_y = ty + blockH;

        // Only one target row fits. When both slots hold jump cards, slot 1's card gets the arrows
        // and the trace, because the slot-2 branch is an else-if.
        if (container.nestedEffector1 instanceof JumpEffectorCard) {
            JumpEffectorCard jec1 = (JumpEffectorCard) container.nestedEffector1;
            float x = tx + 17;
            Button prevBtn = new ArrowButton("<", 5) {
                @Override
                public void onClick() {
                    jec1.targetSlot = (jec1.targetSlot - 1 + wnd.buff.maxSlots) % wnd.buff.maxSlots;
                    wnd.saveState();
                    wnd.buildCircuit();
                }
            };
            // The row sits at ty + 46, in the extra 12 pixels the jump height adds, and its x
            // positions match the condition block's row.
            float arrowAreaY = ty + 46;
            prevBtn.setRect(tx + 7, arrowAreaY + 0, 5, 6);
            PixelScene.align(prevBtn);
            wnd.circuitGroup.add(prevBtn);

            RenderedTextBlock idLabel = WndDanmakuPact.renderCircuitText(5);
            idLabel.hardlight(DanmakuBlueprintRenderer.getTierStrokeColor(depth));
            idLabel.text(String.valueOf(jec1.targetSlot + 1));
            idLabel.setPos(tx + 14, arrowAreaY);
            PixelScene.align(idLabel);
            wnd.circuitGroup.add(idLabel);

            Button nextBtn = new ArrowButton(">", 5) {
                @Override
                public void onClick() {
                    jec1.targetSlot = (jec1.targetSlot + 1) % wnd.buff.maxSlots;
                    wnd.saveState();
                    wnd.buildCircuit();
                }
            };
            nextBtn.setRect(tx + 22, arrowAreaY + 0, 5, 6);
            PixelScene.align(nextBtn);
            wnd.circuitGroup.add(nextBtn);

            // The trace leaves from the column centre 2 pixels below the block. Its start point
            // and depth are fixed when queued, while targetSlot is read when the runnable runs.
            final float btnBottom = next_y + 2;
            final int d = depth;
            deferredActions.add(new Runnable() {
                @Override
                public void run() {
                    DanmakuBlueprintRenderer.drawLandscapeJumpTrace(wnd, x, btnBottom, jec1.targetSlot, d);
                }
            });
        } else if (container.nestedEffector2 instanceof JumpEffectorCard) {
            // Gives slot 2 the same controls and trace, reached only when slot 1 holds no jump
            // card.
            JumpEffectorCard jec2 = (JumpEffectorCard) container.nestedEffector2;
            float x = tx + 17;
            Button prevBtn = new ArrowButton("<", 5) {
                @Override
                public void onClick() {
                    jec2.targetSlot = (jec2.targetSlot - 1 + wnd.buff.maxSlots) % wnd.buff.maxSlots;
                    wnd.saveState();
                    wnd.buildCircuit();
                }
            };
            float arrowAreaY = ty + 46;
            prevBtn.setRect(tx + 7, arrowAreaY + 0, 5, 6);
            PixelScene.align(prevBtn);
            wnd.circuitGroup.add(prevBtn);

            RenderedTextBlock idLabel = WndDanmakuPact.renderCircuitText(5);
            idLabel.hardlight(DanmakuBlueprintRenderer.getTierStrokeColor(depth));
            idLabel.text(String.valueOf(jec2.targetSlot + 1));
            idLabel.setPos(tx + 14, arrowAreaY);
            PixelScene.align(idLabel);
            wnd.circuitGroup.add(idLabel);

            Button nextBtn = new ArrowButton(">", 5) {
                @Override
                public void onClick() {
                    jec2.targetSlot = (jec2.targetSlot + 1) % wnd.buff.maxSlots;
                    wnd.saveState();
                    wnd.buildCircuit();
                }
            };
            nextBtn.setRect(tx + 22, arrowAreaY + 0, 5, 6);
            PixelScene.align(nextBtn);
            wnd.circuitGroup.add(nextBtn);

            final float btnBottom = next_y + 2;
            final int d = depth;
            deferredActions.add(new Runnable() {
                @Override
                public void run() {
                    DanmakuBlueprintRenderer.drawLandscapeJumpTrace(wnd, x, btnBottom, jec2.targetSlot, d);
                }
            });
        }

        // Children are expanded in slot order: slot 1's child is drawn first, and next_y moves to
        // its bottom before slot 2 is handled.
        if (container.nestedEffector1 instanceof ConditionEffectorCard) {
            ConditionEffectorCard nestedCond = (ConditionEffectorCard) container.nestedEffector1;
            Button unfoldBtn = new ArrowButton(nestedCond.expanded ? "-" : "+", 6) {
                @Override
                public void onClick() {
                    nestedCond.expanded = !nestedCond.expanded;
                    wnd.buildCircuit();
                }
            };
            unfoldBtn.setRect(tx + 13, next_y + 2, 8, 8);
            wnd.circuitGroup.add(unfoldBtn);

            if (nestedCond.expanded) {
                next_y = drawConditionBlock(wnd, nestedCond, baseX, next_y + 12, depth + 1, deferredActions);
            }
        } else if (container.nestedEffector1 instanceof ContainerEffectorCard) {
            ContainerEffectorCard nestedCont = (ContainerEffectorCard) container.nestedEffector1;
            Button unfoldBtn = new ArrowButton(nestedCont.expanded ? "-" : "+", 6) {
                @Override
                public void onClick() {
                    nestedCont.expanded = !nestedCont.expanded;
                    wnd.buildCircuit();
                }
            };
            unfoldBtn.setRect(tx + 13, next_y + 2, 8, 8);
            wnd.circuitGroup.add(unfoldBtn);

            if (nestedCont.expanded) {
                next_y = drawContainerBlock(wnd, nestedCont, baseX, next_y + 12, depth + 1, deferredActions);
            }
        }

        // Slot 2's unfold button and child hang from next_y as slot 1 left it, so they sit below
        // slot 1's expanded child when there is one.
        if (container.nestedEffector2 instanceof ConditionEffectorCard) {
            ConditionEffectorCard nestedCond = (ConditionEffectorCard) container.nestedEffector2;
            Button unfoldBtn = new ArrowButton(nestedCond.expanded ? "-" : "+", 6) {
                @Override
                public void onClick() {
                    nestedCond.expanded = !nestedCond.expanded;
                    wnd.buildCircuit();
                }
            };
            unfoldBtn.setRect(tx + 13, next_y + 2, 8, 8);
            wnd.circuitGroup.add(unfoldBtn);

            if (nestedCond.expanded) {
                next_y = drawConditionBlock(wnd, nestedCond, baseX, next_y + 12, depth + 1, deferredActions);
            }
        } else if (container.nestedEffector2 instanceof ContainerEffectorCard) {
            ContainerEffectorCard nestedCont = (ContainerEffectorCard) container.nestedEffector2;
            Button unfoldBtn = new ArrowButton(nestedCont.expanded ? "-" : "+", 6) {
                @Override
                public void onClick() {
                    nestedCont.expanded = !nestedCont.expanded;
                    wnd.buildCircuit();
                }
            };
            unfoldBtn.setRect(tx + 13, next_y + 2, 8, 8);
            wnd.circuitGroup.add(unfoldBtn);

            if (nestedCont.expanded) {
                next_y = drawContainerBlock(wnd, nestedCont, baseX, next_y + 12, depth + 1, deferredActions);
            }
        }

        // Returns the block bottom when nothing is expanded, otherwise the bottom of the last
        // child drawn.
        return next_y;
    }

    /**
     * Draws a single 58-wide condition block centred on x1, with the hook and effect sockets side
     * by side and the operator button between them, hung from a 14-pixel wire starting at startY.
     * It draws no expanded children and returns the block bottom plus 4 as the next free y. Jump
     * traces go to deferredActions.
     */
    public static float drawSubConditionBlockBelowPortrait(WndDanmakuPact wnd, ConditionEffectorCard condCard,
                                                            float x1, float startY,
                                                            List<Runnable> deferredActions) {
        final int c_cond_wire = 0xFF0277BD;
        final int c_cond_fill = 0x140277BD;

        float blockW = 58;
        float blockH = 26;
        float twoRowBlockH = 35;

        // tx = x1 - 29 centres the 58-wide block on x1, and ty leaves 14 pixels below startY for
        // the wire.
        float tx = x1 - 29;
        float ty = startY + 14;
        float textCenterX = tx + blockW / 2f;

        // The wire's height is the gap between startY and the block top, cast to int, here 14. The
        // wire is a 1-pixel bar at x1 and is passed into the frame chain ahead of the fill.
        int wireH = (int) (ty - startY);
        ColorBlock vbar = new ColorBlock(1, wireH, c_cond_wire);
        vbar.x = x1;
        vbar.y = startY;

        // Height is 26, or 35 when the effect socket holds a jump card, which makes room for the
        // target row at eq_y + 15.
        float actualBlockH = blockH;
        if (condCard.nestedEffector instanceof JumpEffectorCard) {
            actualBlockH = twoRowBlockH;
        }

        ColorBlock bg = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, vbar, blockW, actualBlockH, c_cond_fill);
        bg.x = tx;
        bg.y = ty;
        PixelScene.align(bg);
        ColorBlock topShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, bg, blockW, 1, 0x8881D4FA);
        topShadow.x = tx;
        topShadow.y = ty;
        ColorBlock bottomShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, topShadow, blockW, 1, 0x8881D4FA);
        bottomShadow.x = tx;
        bottomShadow.y = ty + actualBlockH - 1;
        ColorBlock leftShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, bottomShadow, 1, actualBlockH, 0x8881D4FA);
        leftShadow.x = tx;
        leftShadow.y = ty;
        ColorBlock rightShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, leftShadow, 1, actualBlockH, 0x8881D4FA);
        rightShadow.x = tx + blockW - 1;
        rightShadow.y = ty;
        int bc = 0xFF81D4FA;
        ColorBlock lt = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, rightShadow, 2, 2, bc);
        lt.x = tx;
        lt.y = ty;
        ColorBlock rt = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, lt, 2, 2, bc);
        rt.x = tx + blockW - 2;
        rt.y = ty;
        ColorBlock lb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, rt, 2, 2, bc);
        lb.x = tx;
        lb.y = ty + actualBlockH - 2;
        ColorBlock rb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, lb, 2, 2, bc);
        rb.x = tx + blockW - 2;
        rb.y = ty + actualBlockH - 2;
        wnd.circuitGroup.add(rb);

        RenderedTextBlock title = WndDanmakuPact.renderCircuitText(5);
        title.hardlight(c_cond_wire);
        title.alpha(0.85f);
        title.text(DanmakuText.get("tag_cond"));
        // The title sits half a pixel higher than in the column blocks before it is aligned.
        title.setPos(textCenterX - title.width() / 2f, ty + 2 - 0.5f);
        PixelScene.align(title);
        wnd.circuitGroup.add(title);

        // Both 14-pixel sockets share the row eq_y = ty + 8: the hook plate at tx + 5 and the
        // effect plate at tx + 39. That leaves 5 pixels of margin on the left and 5 on the right
        // (39 + 14 = 53 of 58).
        float eq_y = ty + 8;
        float cond_socket_x = tx + 5;
        float eff_socket_x = tx + 39;
        float socket_size = 14;

        float labelY = eq_y - 4;
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, cond_socket_x, eq_y, (int) socket_size,
                0xFFFFF8E1, 0xFFFFE082, 0xFFFFB74D);

        RenderedTextBlock condLbl = WndDanmakuPact.renderCircuitText(5);
        condLbl.hardlight(0xFFE65100);
        condLbl.text(DanmakuText.get("lbl_cond"));
        float condLabelX = (socket_size - condLbl.width()) / 2f + cond_socket_x;
        condLbl.setPos(condLabelX, labelY);
        PixelScene.align(condLbl);
        wnd.circuitGroup.add(condLbl);

        // Same click and long-press rules as in drawConditionBlock, here on a 14-pixel socket.
        ItemButton condBtn = new ItemButton() {
            @Override
            public NinePatch bg() {
                return Chrome.get(Chrome.Type.BLANK);
            }

            @Override
            public void onClick() {
                if (condCard.conditionHook != null) {
                    if (condCard.conditionHook.collect(Dungeon.hero.belongings.backpack)) {
                        condCard.conditionHook = null;
                        wnd.saveState();
                        wnd.buildCircuit();
                    } else {
                        GLog.w(DanmakuText.get("bag_full"));
                    }
                } else {
                    wnd.selectCardForCondition(condCard, 1);
                }
            }

            @Override
            public boolean onLongClick() {
                return wnd.handleSocketLongClick(condCard.conditionHook);
            }
        };
        condBtn.setRect(cond_socket_x, eq_y, socket_size, socket_size);

        if (condCard.conditionHook != null) {
            condBtn.item(condCard.conditionHook);
        } else {
            condBtn.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        }
        wnd.circuitGroup.add(condBtn);

        String operatorSymbol;
        switch (condCard.operatorType) {
            case 1:
                operatorSymbol = "!=";
                break;
            case 2:
                operatorSymbol = ">";
                break;
            case 3:
                operatorSymbol = "<";
                break;
            case 4:
                operatorSymbol = ">=";
                break;
            case 5:
                operatorSymbol = "<=";
                break;
            default:
                operatorSymbol = "==";
                break;
        }
        Button operatorBtn = new ArrowButton(operatorSymbol, 5) {
            @Override
            public void onClick() {
                condCard.operatorType = (condCard.operatorType + 1) % 6;
                wnd.saveState();
                wnd.buildCircuit();
            }
        };
        // The 14x8 operator button spans tx + 22 to tx + 36, between the two sockets. Its top at
        // eq_y + 3 puts its centre at eq_y + 7, level with the socket centres.
        operatorBtn.setRect(tx + 22, eq_y + 3, 14, 8);
        PixelScene.align(operatorBtn);
        wnd.circuitGroup.add(operatorBtn);

        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, eff_socket_x, eq_y, (int) socket_size,
                0xFFE1F5FE, 0xFF81D4FA, 0xFF4FC3F7);

        RenderedTextBlock effectLbl = WndDanmakuPact.renderCircuitText(5);
        effectLbl.hardlight(c_cond_wire);
        effectLbl.text(DanmakuText.get("lbl_eff"));
        // Both labels share labelY, 4 pixels above the socket row.
        float effLabelX = (socket_size - effectLbl.width()) / 2f + eff_socket_x;
        effectLbl.setPos(effLabelX, labelY);
        PixelScene.align(effectLbl);
        wnd.circuitGroup.add(effectLbl);

        ItemButton effBtn = new ItemButton() {
            @Override
            public NinePatch bg() {
                return Chrome.get(Chrome.Type.BLANK);
            }

            @Override
            public void onClick() {
                if (condCard.nestedEffector != null) {
                    if (condCard.nestedEffector.collect(Dungeon.hero.belongings.backpack)) {
                        condCard.nestedEffector = null;
                        wnd.saveState();
                        wnd.buildCircuit();
                    } else {
                        GLog.w(DanmakuText.get("bag_full"));
                    }
                } else {
                    wnd.selectCardForCondition(condCard, 2);
                }
            }

            @Override
            public boolean onLongClick() {
                return wnd.handleSocketLongClick(condCard.nestedEffector);
            }
        };
        effBtn.setRect(eff_socket_x, eq_y, socket_size, socket_size);

        if (condCard.nestedEffector != null) {
            effBtn.item(condCard.nestedEffector);
        } else {
            effBtn.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        }
        wnd.circuitGroup.add(effBtn);

        // With a jump card in the effect socket, the target row sits under that socket. x is the
        // socket's centre, y its bottom (eq_y + 14) and fromY 7 pixels below that. iconCenterY and
        // iconRightX mark the socket's vertical centre and right edge, used for the upward trace.
        if (condCard.nestedEffector instanceof JumpEffectorCard) {
            JumpEffectorCard jec = (JumpEffectorCard) condCard.nestedEffector;
            final float x = eff_socket_x + 7;
            final float y = eq_y + 14;
            final float fromY = y + 7;
            final float iconCenterY = eq_y + 7;
            final float iconRightX = eff_socket_x + 14;
            // slot count is taken once, when the block is built
            final int max = wnd.buff.maxSlots;

            Button prevBtn = new ArrowButton("<", 5) {
                @Override
                public void onClick() {
                    // Adding max before subtracting keeps the value non-negative: with max 5,
                    // target 0 gives (0 + 5 - 1) % 5 = 4, shown as 5.
                    jec.targetSlot = (jec.targetSlot + max - 1) % max;
                    wnd.saveState();
                    wnd.buildCircuit();
                }
            };
            // Places the arrows at eff_socket_x - 1 and + 12, with the label at + 5, one pixel
            // below the socket. The row spans eq_y + 15 to eq_y + 21, inside the 35-pixel height.
            float arrowAreaY = y + 1;
            prevBtn.setRect(eff_socket_x - 1, arrowAreaY, 5, 6);
            PixelScene.align(prevBtn);
            wnd.circuitGroup.add(prevBtn);

            RenderedTextBlock idLabel = WndDanmakuPact.renderCircuitText(5);
            // Tier colour 1 is used for the label and the trace, because this method takes no
            // depth.
            idLabel.hardlight(DanmakuBlueprintRenderer.getTierStrokeColor(1));
            idLabel.text(String.valueOf(jec.targetSlot + 1));
            idLabel.setPos(eff_socket_x + 5, arrowAreaY);
            PixelScene.align(idLabel);
            wnd.circuitGroup.add(idLabel);

            Button nextBtn = new ArrowButton(">", 5) {
                @Override
                public void onClick() {
                    jec.targetSlot = (jec.targetSlot + 1) % max;
                    wnd.saveState();
                    wnd.buildCircuit();
                }
            };
            nextBtn.setRect(eff_socket_x + 12, arrowAreaY, 5, 6);
            PixelScene.align(nextBtn);
            wnd.circuitGroup.add(nextBtn);

            // The target is snapshotted into a one-element array when the block is built. A click
            // changes jec.targetSlot and calls wnd.buildCircuit, so this snapshot is never updated
            // in place.
            final int[] tRef = {jec.targetSlot};

            deferredActions.add(new Runnable() {
                @Override
                public void run() {
                    // The target slot's centre y comes from wnd.slotCenterY as it stands when the
                    // runnable runs, and an index outside the array gives 0.
                    float slotY = tRef[0] >= 0 && tRef[0] < wnd.slotCenterY.length ? wnd.slotCenterY[tRef[0]] : 0;

                    // A target above the block top (slot y less than ty) gets the trace leaving
                    // the socket's right edge at its centre. A target at or below the block top
                    // gets the trace running straight down from fromY. An out-of-range index
                    // yields 0, which takes the upward branch whenever ty is positive.
                    if (slotY < ty) {
                        DanmakuBlueprintRenderer.drawPortraitJumpTrace(wnd, iconRightX, iconCenterY, tRef[0], 1);
                    } else {
                        DanmakuBlueprintRenderer.drawPortraitDirectDownJumpTrace(wnd, x, fromY, tRef[0], 1);
                    }
                }
            });
        }

        // Returns 4 pixels below the block: with startY 200 and no jump card, ty is 214 and the
        // result is 244. With a jump card the result is 253.
        return ty + actualBlockH + 4;
    }

    /**
     * Draws a single 58-wide container block centred on x1, with slot 1 and slot 2 side by side,
     * joined by a horizontal trace and arrowhead, under a 14-pixel wire from startY. It draws no
     * expanded children and returns the block bottom plus 4. Each slot holding a jump card gets
     * its own target row and queued trace, unlike the column layout, where only one slot does.
     */
    public static float drawSubContainerBlockBelowPortrait(WndDanmakuPact wnd, ContainerEffectorCard container,
                                                             float x1, float startY,
                                                             List<Runnable> deferredActions) {
        final int c_container_wire = 0xFF7E57C2;
        final int c_container_fill = 0x147E57C2;

        float blockW = 58;
        float blockH = 26;
        float twoRowBlockH = 35;

        float tx = x1 - 29;
        float ty = startY + 14;
        float textCenterX = tx + blockW / 2f;
        // Sockets are 16 pixels here, against 14 in the portrait condition block.
        float socket_size = 16;

        int wireH = (int) (ty - startY);
        ColorBlock vbar = new ColorBlock(1, wireH, c_container_wire);
        vbar.x = x1;
        vbar.y = startY;

        float actualBlockH = blockH;
        // Either slot holding a jump card raises the height from 26 to 35, making room for the
        // target row at ty + 25.
        if (container.nestedEffector1 instanceof JumpEffectorCard || container.nestedEffector2 instanceof JumpEffectorCard) {
            actualBlockH = twoRowBlockH;
        }

        ColorBlock bg = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, vbar, blockW, actualBlockH, c_container_fill);
        bg.x = tx;
        bg.y = ty;
        PixelScene.align(bg);
        ColorBlock topShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, bg, blockW, 1, 0x88B39DDB);
        topShadow.x = tx;
        topShadow.y = ty;
        ColorBlock bottomShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, topShadow, blockW, 1, 0x88B39DDB);
        bottomShadow.x = tx;
        bottomShadow.y = ty + actualBlockH - 1;
        ColorBlock leftShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, bottomShadow, 1, actualBlockH, 0x88B39DDB);
        leftShadow.x = tx;
        leftShadow.y = ty;
        ColorBlock rightShadow = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, leftShadow, 1, actualBlockH, 0x88B39DDB);
        rightShadow.x = tx + blockW - 1;
        rightShadow.y = ty;
        int bc = 0xFFD1C4E9;
        ColorBlock lt = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, rightShadow, 2, 2, bc);
        lt.x = tx;
        lt.y = ty;
        ColorBlock rt = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, lt, 2, 2, bc);
        rt.x = tx + blockW - 2;
        rt.y = ty;
        ColorBlock lb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, rt, 2, 2, bc);
        lb.x = tx;
        lb.y = ty + actualBlockH - 2;
        ColorBlock rb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, lb, 2, 2, bc);
        rb.x = tx + blockW - 2;
        rb.y = ty + actualBlockH - 2;
        wnd.circuitGroup.add(rb);

        RenderedTextBlock title = WndDanmakuPact.renderCircuitText(5);
        title.hardlight(c_container_wire);
        title.alpha(0.85f);
        title.text(DanmakuText.get("tag_cont"));
        title.setPos(textCenterX - title.width() / 2f, ty + 2 - 0.5f);
        PixelScene.align(title);
        wnd.circuitGroup.add(title);

        // Slot 1 spans tx + 8 to tx + 24 and slot 2 spans tx + 34 to tx + 50. That gives 8 pixels
        // of margin on each side and a 10-pixel gap between the slots.
        float socket1X = tx + 8;
        float socket1Y = ty + 8;
        float socket2X = tx + 34;
        float socket2Y = ty + 8;

        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, socket1X, socket1Y, (int) socket_size,
                0xFFEDE7F6, 0xFFD1C4E9, 0xFF7E57C2);

        RenderedTextBlock lbl1 = WndDanmakuPact.renderCircuitText(5);
        lbl1.hardlight(0xFF7E57C2);
        lbl1.text("1");
        float label1X = ViewAlignment.centerTextInBandX(lbl1, socket_size, 2, socket1X);
        lbl1.setPos(label1X, socket1Y - 4);
        PixelScene.align(lbl1);
        wnd.circuitGroup.add(lbl1);

        // Same click rules as the column container's slot 1, applied to nestedEffector1 with
        // selection index 1.
        ItemButton slot1Btn = new ItemButton() {
            @Override
            public NinePatch bg() {
                return Chrome.get(Chrome.Type.BLANK);
            }

            @Override
            public void onClick() {
                if (container.nestedEffector1 != null) {
                    if (container.nestedEffector1.collect(Dungeon.hero.belongings.backpack)) {
                        container.nestedEffector1 = null;
                        wnd.saveState();
                        wnd.buildCircuit();
                    } else {
                        GLog.w(DanmakuText.get("bag_full"));
                    }
                } else {
                    wnd.selectCardForContainer(container, 1);
                }
            }

            @Override
            public boolean onLongClick() {
                return wnd.handleSocketLongClick(container.nestedEffector1);
            }
        };
        slot1Btn.setRect(socket1X, socket1Y, socket_size, socket_size);
        if (container.nestedEffector1 != null) {
            slot1Btn.item(container.nestedEffector1);
        } else {
            slot1Btn.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        }
        wnd.circuitGroup.add(slot1Btn);

        // Slot 1's jump row: x is the socket's centre, and y is its bottom at ty + 24. iconCenterY
        // lies 7 below that at ty + 31, which is the bottom of the arrow row.
        if (container.nestedEffector1 instanceof JumpEffectorCard) {
            JumpEffectorCard jec = (JumpEffectorCard) container.nestedEffector1;
            final float x = socket1X + 8;
            final float y = socket1Y + 16;
            final float iconCenterY = y + 7;
            // slot count is taken once, when the block is built
            final int max = wnd.buff.maxSlots;

            Button prevBtn = new ArrowButton("<", 5) {
                @Override
                public void onClick() {
                    // Wraps the same way as the condition block's row: with max 3, target 0 gives
                    // 2, shown as 3.
                    jec.targetSlot = (jec.targetSlot + max - 1) % max;
                    wnd.saveState();
                    wnd.buildCircuit();
                }
            };
            // Places the arrows at socket1X - 1 and + 12, with the label at + 5. The row spans ty
            // + 25 to ty + 31, inside the 35-pixel height.
            float arrowAreaY = ty + 24;
            prevBtn.setRect(socket1X - 1, arrowAreaY + 1, 5, 6);
            PixelScene.align(prevBtn);
            wnd.circuitGroup.add(prevBtn);

            RenderedTextBlock idLabel = WndDanmakuPact.renderCircuitText(5);
            idLabel.hardlight(DanmakuBlueprintRenderer.getTierStrokeColor(1));
            idLabel.text(String.valueOf(jec.targetSlot + 1));
            idLabel.setPos(socket1X + 5, arrowAreaY + 1);
            PixelScene.align(idLabel);
            wnd.circuitGroup.add(idLabel);

            Button nextBtn = new ArrowButton(">", 5) {
                @Override
                public void onClick() {
                    jec.targetSlot = (jec.targetSlot + 1) % max;
                    wnd.saveState();
                    wnd.buildCircuit();
                }
            };
            nextBtn.setRect(socket1X + 12, arrowAreaY + 1, 5, 6);
            PixelScene.align(nextBtn);
            wnd.circuitGroup.add(nextBtn);

            final int[] tRef = {jec.targetSlot};
            // blockBottomY lies 2 pixels under the block and is handed only to the bypass trace
            // used for upward targets. tRef holds the target as it was when the block was built.
            final float blockBottomY = ty + actualBlockH + 2;
            deferredActions.add(new Runnable() {
                @Override
                public void run() {
                    float slotY = tRef[0] >= 0 && tRef[0] < wnd.slotCenterY.length ? wnd.slotCenterY[tRef[0]] : 0;

                    // Uses the same above-or-below test as the portrait condition block, with an
                    // out-of-range index giving 0. Upward targets use the bypass trace from (x, ty
                    // + 31), and downward targets use the direct trace from the same point.
                    if (slotY < ty) {
                        DanmakuBlueprintRenderer.drawPortraitBypassJumpTrace(wnd, x, iconCenterY, blockBottomY, tRef[0], 1);
                    } else {
                        DanmakuBlueprintRenderer.drawPortraitDirectDownJumpTrace(wnd, x, iconCenterY, tRef[0], 1);
                    }
                }
            });
        }

        // The link runs along the socket midline ty + 16, starting at slot 1's right edge at tx +
        // 24. Its length is socket2X - (socket1X + 16) = 10 pixels, and it ends in an arrowhead at
        // slot 2's left edge.
        float horizontalY = socket1Y + 8;
        DanmakuBlueprintRenderer.drawHorizontalTrace(wnd, socket1X + socket_size, horizontalY,
                socket2X - (socket1X + socket_size), true, false);
        DanmakuBlueprintRenderer.drawArrowhead(wnd, socket2X, horizontalY, true, false);

        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, socket2X, socket2Y, (int) socket_size,
                0xFFEDE7F6, 0xFFD1C4E9, 0xFF7E57C2);

        RenderedTextBlock lbl2 = WndDanmakuPact.renderCircuitText(5);
        lbl2.hardlight(0xFF7E57C2);
        lbl2.text("2");
        // Centres the 2 over slot 2 by hand and places it at socket1Y - 4, which equals socket2Y -
        // 4 because both sockets share the row.
        float label2X = (socket_size - lbl2.width()) / 2f + socket2X;
        lbl2.setPos(label2X, socket1Y - 4);
        PixelScene.align(lbl2);
        wnd.circuitGroup.add(lbl2);

        // Mirrors slot 1, using nestedEffector2 and selection index 2.
        ItemButton slot2Btn = new ItemButton() {
            @Override
            public NinePatch bg() {
                return Chrome.get(Chrome.Type.BLANK);
            }

            @Override
            public void onClick() {
                if (container.nestedEffector2 != null) {
                    if (container.nestedEffector2.collect(Dungeon.hero.belongings.backpack)) {
                        container.nestedEffector2 = null;
                        wnd.saveState();
                        wnd.buildCircuit();
                    } else {
                        GLog.w(DanmakuText.get("bag_full"));
                    }
                } else {
                    wnd.selectCardForContainer(container, 2);
                }
            }

            @Override
            public boolean onLongClick() {
                return wnd.handleSocketLongClick(container.nestedEffector2);
            }
        };
        slot2Btn.setRect(socket2X, socket2Y, socket_size, socket_size);
        if (container.nestedEffector2 != null) {
            slot2Btn.item(container.nestedEffector2);
        } else {
            slot2Btn.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        }
        wnd.circuitGroup.add(slot2Btn);

        // Slot 2 gets its own target row, independent of slot 1, so both rows can show at once,
        // each at ty + 25 under its own socket.
        if (container.nestedEffector2 instanceof JumpEffectorCard) {
            JumpEffectorCard jec = (JumpEffectorCard) container.nestedEffector2;
            final float x = socket2X + 8;
            final float y = socket2Y + 16;
            final float iconCenterY = y + 7;
            // slot count is taken once, when the block is built
            final int max = wnd.buff.maxSlots;

            Button prevBtn = new ArrowButton("<", 5) {
                @Override
                public void onClick() {
                    jec.targetSlot = (jec.targetSlot + max - 1) % max;
                    wnd.saveState();
                    wnd.buildCircuit();
                }
            };
            float arrowAreaY = ty + 24;
            prevBtn.setRect(socket2X - 1, arrowAreaY + 1, 5, 6);
            PixelScene.align(prevBtn);
            wnd.circuitGroup.add(prevBtn);

            RenderedTextBlock idLabel = WndDanmakuPact.renderCircuitText(5);
            idLabel.hardlight(DanmakuBlueprintRenderer.getTierStrokeColor(1));
            idLabel.text(String.valueOf(jec.targetSlot + 1));
            idLabel.setPos(socket2X + 5, arrowAreaY + 1);
            PixelScene.align(idLabel);
            wnd.circuitGroup.add(idLabel);

            Button nextBtn = new ArrowButton(">", 5) {
                @Override
                public void onClick() {
                    jec.targetSlot = (jec.targetSlot + 1) % max;
                    wnd.saveState();
                    wnd.buildCircuit();
                }
            };
            nextBtn.setRect(socket2X + 12, arrowAreaY + 1, 5, 6);
            PixelScene.align(nextBtn);
            wnd.circuitGroup.add(nextBtn);

            final int[] tRef = {jec.targetSlot};
            // For an upward target, the trace leaves slot 2's right edge at its midline (tx + 50,
            // ty + 16). Downward targets start from (x, ty + 31) below the socket, as in slot 1.
            final float exitRightX = socket2X + 16;
            final float exitRightY = socket2Y + 8;
            deferredActions.add(new Runnable() {
                @Override
                public void run() {
                    float slotY = tRef[0] >= 0 && tRef[0] < wnd.slotCenterY.length ? wnd.slotCenterY[tRef[0]] : 0;

                    if (slotY < ty) {
                        DanmakuBlueprintRenderer.drawPortraitJumpTrace(wnd, exitRightX, exitRightY, tRef[0], 1);
                    } else {
                        DanmakuBlueprintRenderer.drawPortraitDirectDownJumpTrace(wnd, x, iconCenterY, tRef[0], 1);
                    }
                }
            });
        }

        // Returns 4 pixels under the block, the same rule as the portrait condition block; with
        // startY 200 and a jump card that is 214 + 35 + 4 = 253.
        return ty + actualBlockH + 4;
    }
}
