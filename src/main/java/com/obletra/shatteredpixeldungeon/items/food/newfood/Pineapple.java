/*
 * Stackable food with 180 energy; value() returns twelve per item in the stack.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Pineapple extends NewFood {

    {
        image = 25;
        energy = 180.0F;
        stackable = true;
    }

    @Override
    public int value() {
        return 12 * quantity;
    }
}
