package com.obletra.shatteredpixeldungeon.levels.newfeatures;

// Marker interface for custom terrain that blocks items.
public interface BlocksItems {
}
