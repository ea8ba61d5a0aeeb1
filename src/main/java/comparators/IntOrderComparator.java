package comparators;

import java.util.Comparator;

/**
 * Orders whole numbers (cells, indices). Kind 1 is the only order the game asks for: smallest
 * first.
 */
public final class IntOrderComparator implements Comparator<Integer> {

    public final int kind;

    public IntOrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Integer a, Integer b) {
        return Integer.compare(a, b);
    }
}
