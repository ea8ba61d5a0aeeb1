/*
 * A stackable food with 300 energy, valued at 20 for each item in the stack.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class SlimeIceCream extends NewFood{
    public SlimeIceCream(){
        energy = 300;
        image = 6;
        stackable = true;
    };
    @Override
    public int value() {
        return 20 * quantity;
    }
}
