/*
 * Base container that keeps an ordered list of slots. Each slot wraps a child Gizmo with an
 * optional fixed size, a flex weight, an alignment and a spacer flag. Subclasses measure content
 * for a given content width. This class adds padding to those measurements to form preferred
 * sizes, and pack and packToWidth size the box from them. placeSlot writes computed rectangles
 * into children using type-specific rules, while childWidth and childHeight read the sizes back.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.Visual;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

public abstract class LayoutBox extends Component {
    /**
     * Slot order is the order of layout.
     */
    protected final ArrayList<Slot> slots = new ArrayList<>();
    protected float gap;
    protected float padTop;
    protected float padRight;
    protected float padBottom;
    protected float padLeft;
    /**
     * Used for any slot whose own align is null. GridBox changes it to STRETCH.
     */
    protected LayoutAlign defaultAlign = LayoutAlign.START;

    /**
     * constraintW is the content width without padding. Infinity means unbounded.
     */
    public abstract float measureContentWidth(float constraintW);

    public abstract float measureContentHeight(float constraintW);

    public void addSlot(Slot slot) {
        // Spacers and node-less slots are kept only as slots and are never added as children.
        if (!slot.isSpacer && slot.node != null) {
            add(slot.node);
        }
        slots.add(slot);
    }

    public LayoutBox gap(float px) {
        gap = Math.max(0f, px);
        return this;
    }

    public float gap() {
        return gap;
    }

    public LayoutBox pad(float all) {
        return pad(all, all, all, all);
    }

    public LayoutBox pad(float top, float right, float bottom, float left) {
        padTop = Math.max(0f, top);
        padRight = Math.max(0f, right);
        padBottom = Math.max(0f, bottom);
        padLeft = Math.max(0f, left);
        return this;
    }

    public float padTop() {
        return padTop;
    }

    public float padBottom() {
        return padBottom;
    }

    public float preferredWidth() {
        return padLeft + padRight + measureContentWidth(Float.POSITIVE_INFINITY);
    }

    public float preferredHeight() {
        // Measures at the current content width once the box has one. Before that, the width is
        // treated as unbounded.
        float constraintWidth = width > 0 ? Math.max(0f, width - padLeft - padRight) : Float.POSITIVE_INFINITY;
        return padTop + padBottom + measureContentHeight(constraintWidth);
    }

    public float preferredHeightForWidth(float constraintWidth) {
        // A constraint of 120 with padLeft 4 and padRight 6 measures content at 110.
        float contentWidth = Math.max(0f, constraintWidth - padLeft - padRight);
        return padTop + padBottom + measureContentHeight(contentWidth);
    }

    public LayoutBox pack() {
        // Height is measured at the preferred width, so wrapping content gets the height for the
        // width it is actually given.
        setSize(preferredWidth(), preferredHeightForWidth(preferredWidth()));
        return this;
    }

    public LayoutBox packToWidth(float constraintWidth) {
        setSize(constraintWidth, preferredHeightForWidth(constraintWidth));
        return this;
    }

    public void placeSlot(Slot slot, float childX, float childY, float childWidth, float childHeight) {
        if (slot.isSpacer || slot.node == null) return;
        // A Component gets the full rectangle, clamped to non-negative sizes. NinePatch and
        // ColorBlock are resized only when both sizes are positive and are otherwise just moved.
        // Any other Visual is only moved and keeps its own size.
        if (slot.node instanceof Component) {
            ((Component) slot.node).setRect(
                    childX,
                    childY,
                    Math.max(0f, childWidth),
                    Math.max(0f, childHeight));
        } else if (slot.node instanceof NinePatch) {
            NinePatch patch = (NinePatch) slot.node;
            patch.x = childX;
            patch.y = childY;
            if (childWidth > 0f && childHeight > 0f) {
                patch.size(childWidth, childHeight);
            }
        } else if (slot.node instanceof ColorBlock) {
            ColorBlock block = (ColorBlock) slot.node;
            block.x = childX;
            block.y = childY;
            if (childWidth > 0f && childHeight > 0f) {
                block.size(childWidth, childHeight);
            }
        } else if (slot.node instanceof Visual) {
            Visual visual = (Visual) slot.node;
            visual.x = childX;
            visual.y = childY;
        }
    }

    public LayoutAlign resolveAlign(Slot slot) {
        return slot.align != null ? slot.align : defaultAlign;
    }

    public float childWidth(Slot slot) {
        // A fixed size takes precedence over the node's own size. The result is never negative,
        // and a node of no known type measures 0.
        if (slot.fixedWidth != null) return Math.max(0f, slot.fixedWidth);
        if (slot.node instanceof Component) return Math.max(0f, ((Component) slot.node).width());
        if (slot.node instanceof Visual) return Math.max(0f, ((Visual) slot.node).width());
        return 0f;
    }

    public float childHeight(Slot slot) {
        if (slot.fixedHeight != null) return Math.max(0f, slot.fixedHeight);
        if (slot.node instanceof Component) return Math.max(0f, ((Component) slot.node).height());
        if (slot.node instanceof Visual) return Math.max(0f, ((Visual) slot.node).height());
        return 0f;
    }

    /**
     * With outer 50 and inner 20, CENTER gives 15 and END gives 30. An inner size larger than the
     * outer size gives a negative offset, which is why callers cap the inner size first.
     */
    public float alignOffset(float outerSize, float innerSize, LayoutAlign align) {
        switch (align) {
            case CENTER:
                return (outerSize - innerSize) / 2f;
            case END:
                return outerSize - innerSize;
            case START:
            case STRETCH:
            default:
                return 0f;
        }
    }

    /**
     * A null fixedWidth or fixedHeight means that axis is measured from the node. Weight is
     * clamped to non-negative, and a weight of 0 means no flex share.
     */
    public static final class Slot {
        final Gizmo node;
        Float fixedWidth;
        Float fixedHeight;
        float weight;
        LayoutAlign align;
        final boolean isSpacer;

        public Slot(Gizmo node, Float fixedWidth, Float fixedHeight, float weight, LayoutAlign align, boolean isSpacer) {
            this.node = node;
            this.fixedWidth = fixedWidth;
            this.fixedHeight = fixedHeight;
            this.weight = Math.max(0f, weight);
            this.align = align;
            this.isSpacer = isSpacer;
        }
    }
}
