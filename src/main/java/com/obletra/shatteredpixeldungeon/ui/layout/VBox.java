/*
 * Stacks slots top to bottom inside the padding, with gap between neighbours. layout() first
 * measures each slot that is not weighted and sums the weights. It then splits the leftover height
 * among weighted slots by weight and places every node with its horizontal alignment. Measuring
 * can change children: text blocks are rewrapped and components resized to the measuring width
 * before their height is read. measureContentHeight and measureContentWidth report preferred size
 * to enclosing layouts.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.ui.Component;

/**
 * Vertically stacked layout container.
 */
public class VBox extends LayoutBox {

    /**
     * -1 marks both sizes as unset, so the slot is measured from its node.
     */
    public VBox addItem(Gizmo node, LayoutAlign align) {
        return addItem(node, -1, -1, align);
    }

    /**
     * Negative sizes become null (unset). The slot gets weight 0 and is not a spacer.
     */
    public VBox addItem(Gizmo node, float selfWidth, float selfHeight, LayoutAlign align) {
        Slot slot = new Slot(node,
                selfWidth >= 0 ? selfWidth : null,
                selfHeight >= 0 ? selfHeight : null,
                0,
                align,
                false);
        addSlot(slot);
        return this;
    }

    /**
     * Drops the cameras that members took while this box sat in a scroll view, so each takes its
     * camera from its parent again. A nested scroll view keeps its own content camera.
     */
    public void invalidateCameraCache() {
        clearCameras(this);
    }

    private static void clearCameras(Group group) {
        for (Gizmo g : group.membersSnapshot()) {
            // A nested ScrollView is skipped along with its subtree, so its members keep that
            // view's content camera.
            if (g == null || g instanceof ScrollView) continue;
            g.camera = null;
            if (g instanceof Group) clearCameras((Group) g);
        }
    }

    public VBox addSpacer(float height) {
        // A spacer has no node; its clamped height is stored as a fixed height, so measuring
        // returns it directly.
        addSlot(new Slot(null, 0f, Math.max(0f, height), 0f, LayoutAlign.START, true));
        return this;
    }

    @Override
    public void layout() {
        float innerX = x + padLeft;
        float innerY = y + padTop;
        float innerWidth = Math.max(0f, width - padLeft - padRight);
        float innerHeight = Math.max(0f, height - padTop - padBottom);

        if (slots.isEmpty()) {
            return;
        }

        // Pass one sums gaps and measured heights. Weighted slots count as 0 here and are sized
        // from what remains.
        float weightedHeight = 0f;
        float totalWeight = 0f;
        float usedHeight = 0f;
        float[] measuredHeights = new float[slots.size()];

        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            if (i > 0) {
                usedHeight += gap;
            }
            if (slot.weight > 0f && slot.fixedHeight == null && !slot.isSpacer) {
                totalWeight += slot.weight;
                measuredHeights[i] = 0f;
            } else {
                measuredHeights[i] = measuredSlotHeight(slot, innerWidth);
                usedHeight += measuredHeights[i];
            }
        }

        if (totalWeight > 0f) {
            // Leftover height never goes negative, so when content overflows, weighted slots get
            // 0. For example, inner height 200, three slots with gap 5, and measured slots of 40
            // and 30 give used 80, leaving 120 for the weighted slot.
            weightedHeight = Math.max(0f, innerHeight - usedHeight);
        }

        float cursorY = innerY;
        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            if (i > 0) {
                cursorY += gap;
            }

            float allocatedHeight;
            if (slot.weight > 0f && slot.fixedHeight == null && !slot.isSpacer && totalWeight > 0f) {
                // For example, weights 1 and 3 sharing 120 get 30 and 90.
                allocatedHeight = weightedHeight * (slot.weight / totalWeight);
            } else {
                allocatedHeight = measuredHeights[i];
            }

            if (!slot.isSpacer && slot.node != null) {
                LayoutAlign align = resolveAlign(slot);
                // A nested box without a fixed width is at least as wide as its preferred width.
                float childWidth = slot.fixedWidth == null && slot.node instanceof LayoutBox
                        ? Math.max(childWidth(slot), ((LayoutBox) slot.node).preferredWidth())
                        : childWidth(slot);
                // STRETCH without a fixed width fills the inner width; otherwise width is capped
                // at the inner width and aligned.
                float placedWidth = align == LayoutAlign.STRETCH && slot.fixedWidth == null
                        ? innerWidth
                        : Math.min(innerWidth, childWidth);
                float placedX = innerX + alignOffset(innerWidth, placedWidth, align);
                placeSlot(slot, placedX, cursorY, placedWidth, allocatedHeight);
            }

            // Spacers and slots without a node still advance the cursor.
            cursorY += allocatedHeight;
        }
    }

    @Override
    public float measureContentHeight(float availableWidth) {
        if (slots.isEmpty()) {
            return 0f;
        }

        float totalHeight = 0f;
        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            if (i > 0) {
                totalHeight += gap;
            }
            totalHeight += measuredSlotHeight(slot, availableWidth);
        }
        return totalHeight;
    }

    @Override
    public float measureContentWidth(float availableHeight) {
        float contentWidth = 0f;
        for (Slot slot : slots) {
            if (!slot.isSpacer) {
                float slotWidth = slot.fixedWidth == null && slot.node instanceof LayoutBox
                        ? Math.max(childWidth(slot), ((LayoutBox) slot.node).preferredWidth())
                        : childWidth(slot);
                contentWidth = Math.max(contentWidth, slotWidth);
            }
        }
        return !Float.isInfinite(availableHeight) && !Float.isNaN(availableHeight)
                ? Math.min(contentWidth, availableHeight)
                : contentWidth;
    }

    private float measuredSlotHeight(Slot slot, float availableWidth) {
        // A fixed height wins outright. Otherwise height is measured at the fixed width if there
        // is one, or else at availableWidth.
        if (slot.fixedHeight != null) {
            return Math.max(0f, slot.fixedHeight);
        }

        float measurementWidth = slot.fixedWidth != null ? Math.max(0f, slot.fixedWidth) : availableWidth;
        // Only a finite positive width drives wrapping or resizing. Without one, a nested box
        // falls back to its preferredHeight.
        if (!slot.isSpacer && !Float.isInfinite(measurementWidth) && !Float.isNaN(measurementWidth) && measurementWidth > 0) {
            if (slot.node instanceof LayoutBox) {
                return Math.max(0f, ((LayoutBox) slot.node).preferredHeightForWidth(measurementWidth));
            }
            if (slot.node instanceof RenderedTextBlock) {
                RenderedTextBlock text = (RenderedTextBlock) slot.node;
                // Text is rewrapped only when it has a fixed width, is stretched, or would be
                // wider than the measuring width. For example, maxWidth 200 measured at 120
                // becomes 120.
                if (slot.fixedWidth != null || resolveAlign(slot) == LayoutAlign.STRETCH || text.maxWidth() > measurementWidth) {
                    text.maxWidth(Math.max(1, (int) measurementWidth));
                }
            } else if (slot.node instanceof Component) {
                Component child = (Component) slot.node;
                if (slot.fixedWidth != null || resolveAlign(slot) == LayoutAlign.STRETCH) {
                    // The width is set while the current height is kept, and this only happens
                    // when the width differs or the height is not positive.
                    if (child.width() != measurementWidth || child.height() <= 0) {
                        child.setSize(measurementWidth, Math.max(0f, child.height()));
                    }
                }
            }
        } else if (!slot.isSpacer && slot.node instanceof LayoutBox) {
            return Math.max(0f, ((LayoutBox) slot.node).preferredHeight());
        }

        // Reads the child's height after any rewrap or resize above, so it reflects the measuring
        // width.
        return childHeight(slot);
    }
}
