/*
 * Places children in a single left-to-right row, separated by gap. Widths are assigned in two
 * passes. First, spacers, slots with a fixed width and slots with no weight take their measured
 * width. Then whatever content width is left is shared among weighted slots in proportion to their
 * weight. Each child's height is measured at its final width, so text and nested boxes wrap before
 * vertical alignment. measureContentHeight repeats the same width split, which lets a preferred
 * height for a given width follow the layout's rules.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.windows.IconTitle;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.ui.Component;

public class HBox extends LayoutBox {

    public HBox addFlex(Component child, float weight, LayoutAlign align) {
        // Weight is clamped to at least 0.01, so a flex child always gets a share. A null align
        // falls back to the box default.
        addSlot(new Slot(child, null, null, Math.max(0.01f, weight), align, false));
        return this;
    }

    /**
     * A negative width or height means that axis is measured from the child. Zero or more fixes
     * it.
     */
    public HBox addItem(Gizmo item, float width, float height, LayoutAlign align) {
        addSlot(new Slot(item,
                width >= 0 ? width : null,
                height >= 0 ? height : null,
                0f, align, false));
        return this;
    }

    @Override
    public void layout() {
        float contentX = x + padLeft;
        float contentY = y + padTop;
        float contentWidth = Math.max(0f, width - padLeft - padRight);
        float contentHeight = Math.max(0f, height - padTop - padBottom);
        if (slots.isEmpty()) return;

        float fixedWidth = 0f;
        float weightSum = 0f;
        float[] flexWidths = new float[slots.size()];

        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            // Gaps count toward the fixed total, so weighted slots divide only the width the gaps
            // leave.
            if (i > 0) fixedWidth += gap;
            // A slot is sized from its content unless it is weighted, has no fixed width and is
            // not a spacer.
            if (!(slot.weight > 0f && slot.fixedWidth == null && !slot.isSpacer)) {
                flexWidths[i] = measuredSlotWidth(slot);
                fixedWidth += flexWidths[i];
            } else {
                weightSum += slot.weight;
                flexWidths[i] = 0f;
            }
        }

        // Example with gap 4: a 60-wide fixed slot plus flex slots of weight 1 and 2 give a fixed
        // total of 60 + 4 + 4 = 68. In a 200-wide box that leaves 132, split into 44 and 88. If
        // the box is overfull, flex slots get 0 rather than a negative width.
        float remainingWidth = Math.max(0f, contentWidth - fixedWidth);

        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            if (i > 0) contentX += gap;

            // The weightSum check keeps the division from running when no slot is weighted.
            float slotWidth = slot.weight > 0f && slot.fixedWidth == null && !slot.isSpacer && weightSum > 0f
                    ? (slot.weight / weightSum) * remainingWidth
                    : flexWidths[i];
            // Spacers and empty slots get no placement, but X still advances by their width below,
            // leaving blank space.
            if (!slot.isSpacer && slot.node != null) {
                LayoutAlign align = resolveAlign(slot);
                float childHeight = measuredSlotHeight(slot, slotWidth);
                // STRETCH without a fixed height fills the content height. Any other child keeps
                // its measured height, capped at the content height.
                float slotHeight = (align == LayoutAlign.STRETCH && slot.fixedHeight == null)
                        ? contentHeight
                        : Math.min(contentHeight, childHeight);
                placeSlot(slot,
                        contentX,
                        contentY + alignOffset(contentHeight, slotHeight, align),
                        slotWidth,
                        slotHeight);
            }
            contentX += slotWidth;
        }
    }

    @Override
    public float measureContentWidth(float constraintW) {
        if (slots.isEmpty()) return 0f;
        float total = 0f;
        for (int i = 0; i < slots.size(); i++) {
            if (i > 0) total += gap;
            // Natural width: each weighted slot contributes only its own measured width here, not
            // a flex share.
            total += measuredSlotWidth(slots.get(i));
        }
        return total;
    }

    @Override
    public float measureContentHeight(float constraintW) {
        if (slots.isEmpty()) return 0f;
        // With a finite width, the layout's width split is rerun so each child is measured at the
        // width it would actually get.
        if (constraintW > 0f && !Float.isInfinite(constraintW) && !Float.isNaN(constraintW)) {
            float fixedWidth = 0f;
            float weightSum = 0f;
            float[] widths = new float[slots.size()];

            for (int i = 0; i < slots.size(); i++) {
                Slot slot = slots.get(i);
                if (i > 0) fixedWidth += gap;
                if (!(slot.weight > 0f && slot.fixedWidth == null && !slot.isSpacer)) {
                    widths[i] = measuredSlotWidth(slot);
                    fixedWidth += widths[i];
                } else {
                    weightSum += slot.weight;
                    widths[i] = 0f;
                }
            }

            float remainingWidth = Math.max(0f, constraintW - fixedWidth);
            float max = 0f;
            for (int i = 0; i < slots.size(); i++) {
                Slot slot = slots.get(i);
                if (slot.isSpacer) continue;
                float slotWidth = slot.weight > 0f && slot.fixedWidth == null && weightSum > 0f
                        ? (slot.weight / weightSum) * remainingWidth
                        : widths[i];
                max = Math.max(max, measuredSlotHeight(slot, slotWidth));
            }
            return max;
        }
        // With no usable width, the result is the tallest child's fixed, preferred or current
        // height.
        float max = 0f;
        for (Slot slot : slots) {
            if (slot.isSpacer) continue;
            float preferred = slot.fixedHeight == null && slot.node instanceof LayoutBox
                    ? Math.max(childHeight(slot), ((LayoutBox) slot.node).preferredHeight())
                    : childHeight(slot);
            max = Math.max(max, preferred);
        }
        return max;
    }

    private float measuredSlotWidth(Slot slot) {
        // A nested box without a fixed width counts as the larger of its current width and its
        // preferred width.
        return slot.fixedWidth == null && !slot.isSpacer && slot.node instanceof LayoutBox
                ? Math.max(childWidth(slot), ((LayoutBox) slot.node).preferredWidth())
                : childWidth(slot);
    }

    private float measuredSlotHeight(Slot slot, float width) {
        if (slot.fixedHeight != null) return Math.max(0f, slot.fixedHeight);
        if (slot.node instanceof LayoutBox && width > 0f) {
            return ((LayoutBox) slot.node).preferredHeightForWidth(width);
        }
        if (slot.node instanceof RenderedTextBlock && width > 0f) {
            RenderedTextBlock text = (RenderedTextBlock) slot.node;
            // Rewraps the text by setting maxWidth, which changes the child as a side effect. This
            // happens only for flex slots, fixed-width slots, or text currently wider than the
            // slot.
            if (slot.weight > 0f || slot.fixedWidth != null || text.maxWidth() > width) {
                text.maxWidth(Math.max(1, (int) width));
            }
            return text.height();
        }
        if (slot.node instanceof IconTitle && width > 0f) {
            IconTitle title = (IconTitle) slot.node;
            // The title is given the slot width while keeping its current height, then the height
            // it reports afterwards is used.
            title.setSize(width, Math.max(0f, title.height()));
            return title.height();
        }
        // A Component with no height yet is sized to the slot width with zero height, and the
        // height it reports after that is used.
        if (slot.node instanceof Component && width > 0f && ((Component) slot.node).height() <= 0f) {
            Component c = (Component) slot.node;
            c.setSize(width, 0f);
            return c.height();
        }
        return childHeight(slot);
    }
}
