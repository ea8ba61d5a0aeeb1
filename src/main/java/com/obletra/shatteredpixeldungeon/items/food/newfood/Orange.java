/*
 * Stackable food with 150 energy; value() returns ten per item in the stack.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Orange extends NewFood {

    {
        image = 21;
        energy = 150.0F;
        stackable = true;
    }

    @Override
    public int value() {
        return 10 * quantity;
    }
}
