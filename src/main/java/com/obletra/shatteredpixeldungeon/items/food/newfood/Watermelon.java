/*
 * A stackable food with 210 energy, valued at 15 for each item in the stack.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Watermelon extends NewFood {
    public Watermelon(){
        energy = 210;
        image =19;
        stackable = true;
    }
    @Override
    public int value() {
        return 15 * quantity;
    }
}
