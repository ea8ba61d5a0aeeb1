/*
 * Stackable food with 300 energy; value() returns fifteen per item in the stack.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class LongxuVeg extends NewFood {

    {
        image = 2;
        energy = 300.0F;
        stackable = true;
    }

    @Override
    public int value() {
        return 15 * quantity;
    }
}
