/*
 * Each static member computes the same offset, start + (size - extent) / div, where extent is the
 * view's width in the X members and its height in the Y members. They differ only in name and in
 * whether they take a Component or a Visual. The five-argument members also set the view's
 * position, and they take y before x.
 */
package layout;

import com.watabou.noosa.Visual;
import com.watabou.noosa.ui.Component;

/**
 * Centres an image or a text block inside a band: (v, band size, 2, band start) gives the
 * coordinate at which v sits in the middle of the band. The X members use the width, the Y
 * members the height. The five-argument members place a text block at x and centred in y.
 */
public final class ViewAlignment {

    /**
     * It cannot be instantiated from outside; it holds only static members.
     */
    private ViewAlignment() {}

    /**
     * With div 2 the view is centred: a view 10 wide in a band 30 wide starting at 5 gives 5 + 20
     * / 2 = 15. With div 1 it sits flush against the band's far end, and a view larger than the
     * band gets a start before the band's own.
     */
    public static float alignX(Component v, float size, float div, float start) { return start + (size - v.width()) / div; }
    public static float blockStartX(Component v, float size, float div, float start) { return start + (size - v.width()) / div; }
    public static float centerTextInBandX(Component v, float size, float div, float start) { return start + (size - v.width()) / div; }
    public static float centerTextX(Component v, float size, float div, float start) { return start + (size - v.width()) / div; }
    public static float centerX(Component v, float size, float div, float start) { return start + (size - v.width()) / div; }
    public static float centeredX(Component v, float size, float div, float start) { return start + (size - v.width()) / div; }

    /**
     * The same formula along the height: with size 16, div 2 and start 0, a view 8 high gets y 4.
     */
    public static float alignImageY(Visual v, float size, float div, float start) { return start + (size - v.height()) / div; }
    public static float alignVertical(Visual v, float size, float div, float start) { return start + (size - v.height()) / div; }
    public static float alignY(Component v, float size, float div, float start) { return start + (size - v.height()) / div; }
    public static float centerImageY(Visual v, float size, float div, float start) { return start + (size - v.height()) / div; }
    public static float centerTextY(Component v, float size, float div, float start) { return start + (size - v.height()) / div; }
    public static float centerY(Visual v, float size, float div, float start) { return start + (size - v.height()) / div; }
    public static float centerY(Component v, float size, float div, float start) { return start + (size - v.height()) / div; }
    public static float centeredY(Component v, float size, float div, float start) { return start + (size - v.height()) / div; }

    /**
     * x is used as given and only y is centred: with y 10, size 20, div 2 and a text block 8 high,
     * the block goes to (x, 16).
     */
    public static void alignRow(Component v, float size, float div, float y, float x) { v.setPos(x, y + (size - v.height()) / div); }
    public static void margins(Component v, float size, float div, float y, float x) { v.setPos(x, y + (size - v.height()) / div); }
    public static void placeBlock(Component v, float size, float div, float y, float x) { v.setPos(x, y + (size - v.height()) / div); }
    public static void placeCenteredY(Component v, float size, float div, float y, float x) { v.setPos(x, y + (size - v.height()) / div); }
    public static void placeText(Component v, float size, float div, float y, float x) { v.setPos(x, y + (size - v.height()) / div); }
    public static void setPosCenteredY(Component v, float size, float div, float y, float x) { v.setPos(x, y + (size - v.height()) / div); }
}
