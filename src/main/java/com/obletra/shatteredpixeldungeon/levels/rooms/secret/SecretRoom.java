package com.obletra.shatteredpixeldungeon.levels.rooms.secret;

import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;

/**
 * A special room whose only door is hidden in the wall until searched out.
 */
public abstract class SecretRoom extends SpecialRoom {
}
