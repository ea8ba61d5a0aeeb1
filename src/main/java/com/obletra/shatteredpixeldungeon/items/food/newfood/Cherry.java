/*
 * Stackable food with 100 energy; value() returns eight per item in the stack.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Cherry extends NewFood {

    {
        image = 23;
        energy = 100.0F;
        stackable = true;
    }

    @Override
    public int value() {
        return 8 * quantity;
    }
}
