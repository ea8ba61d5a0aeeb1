/*
 * Shows a trap's info window: the trap's terrain tile at its cell as the icon, its title-cased
 * name, and its description, prefixed by an inactive note and a blank line when the trap is not
 * active.
 */
package com.obletra.shatteredpixeldungeon.windows;


import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.TerrainFeaturesTilemap;

public class WndInfoTrap extends WndTitledMessage {
	
	public WndInfoTrap( Trap trap ){
		super(  TerrainFeaturesTilemap.tile( trap.pos, Dungeon.level.map[trap.pos]),
				Messages.titleCase(trap.name()),
				(trap.active?"":Messages.get(WndInfoTrap.class, "inactive") + "\n\n") + trap.desc());
	}
}
