/*
 * Stackable food with 150 energy; value() returns five per item in the stack.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Mushroom extends NewFood {

    {
        image = 1;
        energy = 150.0F;
        stackable = true;
    }

    @Override
    public int value() {
        return 5 * quantity;
    }
}
