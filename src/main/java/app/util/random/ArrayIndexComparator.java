/*
 * Orders Integer indices by the array values they point to; for kind 0, the values {3.0, 1.0} put
 * index 1 before index 0.
 */
package app.util.random;

import com.obletra.shatteredpixeldungeon.effects.skillfx.CrochetNeedleFx;

import java.util.Comparator;

public final class ArrayIndexComparator implements Comparator {

    public final int    kind;
    /**
     * Must be a double[] when kind is 0 and a float[] otherwise, or compare throws
     * ClassCastException; each index passed must lie within it.
     */
    public final Object array;

    public ArrayIndexComparator(Object array, int kind) {
        this.kind  = kind;
        this.array = array;
    }

    // Compares two Integer indices into the array; kind 0 uses a double[], any other kind a float[].
    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0: {
                return Double.compare(
                    ((double[]) array)[(Integer) a], ((double[]) array)[(Integer) b]);
            }
            default: {
                return CrochetNeedleFx.compareByValue(
                    (float[]) array, (Integer) a, (Integer) b);
            }
        }
    }
}
