/*
 * A stackable food with 100 energy, valued at 8 for each item in the stack.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Strawberry extends NewFood {
    public Strawberry(){
        energy = 100;
        image = 18;
        stackable = true;
    }
    @Override
    public int value() {
        return 8 * quantity;
    }
}
