/*
 * Arranges children in a grid with a fixed number of columns, filling each row left to right and
 * starting a new row after every `columns` items. All cells share one width, and each row is as
 * tall as its tallest cell unless cellSize gave fixed sizes. layout and measureContentHeight both
 * use resolveCellWidth and resolveRowHeight, so a measured height follows the same row rule that
 * placement uses. Children without their own alignment default to STRETCH and fill their cell.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.Gizmo;

import Easing2.Interpolation;

public class GridBox extends LayoutBox {
    /**
     * Clamped to at least 1 by the constructor, so the row-count division never divides by zero.
     */
    private final int columns;
    /**
     * Zero means the size is derived from content or from the constraint width. Any positive value
     * overrides that for every cell.
     */
    private float cellWidth;
    private float cellHeight;
    /**
     * The grid math reads only these two fields. gap(float) is the only place that sets them, and
     * it keeps them equal.
     */
    private float gapX;
    private float gapY;

    public GridBox(int columns) {
        this.columns = Math.max(1, columns);
        defaultAlign = LayoutAlign.STRETCH;
    }

    public GridBox addItem(Gizmo item) {
        addSlot(new Slot(item, null, null, 0f, null, false));
        return this;
    }

    /**
     * Negative inputs clamp to 0, which switches that axis back to automatic sizing.
     */
    public GridBox cellSize(float width, float height) {
        cellWidth = Math.max(0f, width);
        cellHeight = Math.max(0f, height);
        return this;
    }

    /**
     * Also writes gapX and gapY, because layout and measurement here read those rather than the
     * inherited gap.
     */
    @Override
    public GridBox gap(float all) {
        all = Math.max(0f, all);
        gap = all;
        gapX = all;
        gapY = all;
        return this;
    }

    @Override
    public void layout() {
        if (slots.isEmpty()) return;

        float contentX = x + padLeft;
        float contentY = y + padTop;
        float contentWidth = Math.max(0f, width - padLeft - padRight);
        float resolvedCellWidth = resolveCellWidth(contentWidth);
        // Ceiling division: 7 slots in 3 columns give (7+2)/3 = 3 rows, and the last row holds one
        // item.
        int rows = (slots.size() + columns - 1) / columns;
        for (int row = 0; row < rows; row++) {
            // Gaps go only between rows, never above the first.
            if (row > 0) contentY += gapY;
            float resolvedRowHeight = resolveRowHeight(row, resolvedCellWidth);
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                // Only the last row can be partial. Indices past the slot count end that row.
                if (index >= slots.size()) break;
                Slot slot = slots.get(index);
                // A slot without a node still takes its grid index, which leaves an empty cell.
                if (slot.node == null) continue;
                float cellX = Interpolation.gridOffset(resolvedCellWidth, gapX, column, contentX);
                LayoutAlign align = resolveAlign(slot);
                // A nested LayoutBox without a fixed width counts as the larger of its current
                // width and its preferred width.
                float slotWidth = slot.fixedWidth == null && slot.node instanceof LayoutBox
                        ? Math.max(childWidth(slot), ((LayoutBox) slot.node).preferredWidth())
                        : childWidth(slot);
                // STRETCH without a fixed width fills the cell. Otherwise the child keeps its
                // width capped at the cell: in a 40-wide cell a 55-wide child is placed at 40.
                float placedWidth = (align == LayoutAlign.STRETCH && slot.fixedWidth == null)
                        ? resolvedCellWidth
                        : Math.min(resolvedCellWidth, slotWidth);
                // Height is measured at the width actually placed, so wrapped text reports the
                // height for that width.
                float slotHeight = measuredCellHeight(slot, placedWidth);
                float placedHeight = (align == LayoutAlign.STRETCH && slot.fixedHeight == null)
                        ? resolvedRowHeight
                        : Math.min(resolvedRowHeight, slotHeight);
                // One alignment applies on both axes. With CENTER, a 30-wide child in a 40-wide
                // cell is offset by 5.
                placeSlot(slot,
                        cellX + alignOffset(resolvedCellWidth, placedWidth, align),
                        contentY + alignOffset(resolvedRowHeight, placedHeight, align),
                        placedWidth, placedHeight);
            }
            contentY += resolvedRowHeight;
        }
    }

    @Override
    public float measureContentHeight(float constraintW) {
        if (slots.isEmpty()) return 0f;
        // Uses the same cell-width rule as layout, so the height returned corresponds to the given
        // content width.
        float resolvedCellWidth = resolveCellWidth(constraintW);
        float total = 0f;
        int rows = (slots.size() + columns - 1) / columns;
        for (int row = 0; row < rows; row++) {
            if (row > 0) total += gapY;
            total += resolveRowHeight(row, resolvedCellWidth);
        }
        return total;
    }

    @Override
    public float measureContentWidth(float constraintW) {
        if (slots.isEmpty()) return 0f;
        // With fewer items than columns the grid narrows: 2 items in 4 columns with cell 30 and
        // gap 4 measure 2*30 + 4 = 64.
        int usedColumns = Math.min(columns, slots.size());
        float resolvedCellWidth = resolveCellWidth(constraintW);
        return usedColumns * resolvedCellWidth + Math.max(0, usedColumns - 1) * gapX;
    }

    private float resolveCellWidth(float constraintW) {
        // A fixed cell width wins over every constraint.
        if (cellWidth > 0f) return cellWidth;
        // A finite positive constraint is split evenly after gaps: width 100 over 3 columns with
        // gap 5 gives (100 - 10) / 3 = 30.
        if (constraintW > 0f && !Float.isInfinite(constraintW) && !Float.isNaN(constraintW)) {
            int usedColumns = Math.max(1, Math.min(columns, slots.size()));
            return Math.max(0f, (constraintW - gapX * (usedColumns - 1)) / usedColumns);
        }

        // With no usable constraint, such as the infinity passed by preferredWidth, each cell is
        // as wide as the widest non-spacer child.
        float maxWidth = 0f;
        for (Slot slot : slots) {
            if (slot.isSpacer) continue;
            float slotWidth = slot.fixedWidth == null && slot.node instanceof LayoutBox
                    ? Math.max(childWidth(slot), ((LayoutBox) slot.node).preferredWidth())
                    : childWidth(slot);
            maxWidth = Math.max(maxWidth, slotWidth);
        }
        return maxWidth;
    }

    private float resolveRowHeight(int row, float resolvedCellWidth) {
        // A fixed cell height applies to every row, whatever its content.
        if (cellHeight > 0f) return cellHeight;
        float rowHeight = 0f;
        // Row r covers the contiguous slot indices r*columns up to, but not including,
        // (r+1)*columns.
        int start = row * columns;
        int end = Math.min(slots.size(), start + columns);
        for (int index = start; index < end; index++) {
            rowHeight = Math.max(rowHeight, measuredCellHeight(slots.get(index), resolvedCellWidth));
        }
        return rowHeight;
    }

    private float measuredCellHeight(Slot slot, float constraintWidth) {
        if (slot.fixedHeight != null) return Math.max(0f, slot.fixedHeight);
        // A fixed width replaces the cell width as the wrapping constraint.
        if (slot.fixedWidth != null) constraintWidth = Math.max(0f, slot.fixedWidth);
        // Only a finite positive width can reflow a child. Otherwise the method falls through to
        // preferred or current height.
        if (!slot.isSpacer && constraintWidth > 0f && !Float.isInfinite(constraintWidth) && !Float.isNaN(constraintWidth)) {
            if (slot.node instanceof LayoutBox) {
                return Math.max(0f, ((LayoutBox) slot.node).preferredHeightForWidth(constraintWidth));
            }
            if (slot.node instanceof RenderedTextBlock) {
                RenderedTextBlock text = (RenderedTextBlock) slot.node;
                // Rewraps the text by changing its maxWidth, so measuring has a side effect on the
                // child. This happens only when the slot has a fixed width or is stretched, or
                // when the text is currently wider than the cell: a maxWidth of 200 measured in an
                // 80.5-wide cell becomes 80.
                if (slot.fixedWidth != null || resolveAlign(slot) == LayoutAlign.STRETCH || text.maxWidth() > constraintWidth) {
                    text.maxWidth(Math.max(1, (int) constraintWidth));
                }
                return Math.max(0f, text.height());
            }
        }
        // With no usable width, a nested box falls back to its own preferred height.
        if (!slot.isSpacer && slot.node instanceof LayoutBox) {
            return Math.max(0f, ((LayoutBox) slot.node).preferredHeight());
        }
        return childHeight(slot);
    }
}
