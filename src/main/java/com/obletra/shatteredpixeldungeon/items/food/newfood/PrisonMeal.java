/*
 * Stackable food with 300 energy; value() returns ten per item in the stack.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class PrisonMeal extends NewFood {

    {
        image = 4;
        energy = 300.0F;
        stackable = true;
    }

    @Override
    public int value() {
        return 10 * quantity;
    }
}
