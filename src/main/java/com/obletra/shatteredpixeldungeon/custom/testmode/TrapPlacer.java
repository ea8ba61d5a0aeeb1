/*
 * Places a trap of a chosen kind for testing. trapList supplies the kinds, which reach the
 * KindPlacer base through kinds(). place then checks the target cell, builds the trap by
 * reflection, registers it in the level's trap map, marks the terrain as a trap, reveals it and
 * redraws the cell. A failed check or build logs a warning and leaves the level as it was.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.traps.AlarmTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.BlazingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.BurningTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ConfusionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.CorrosionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.CursingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.DisarmingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.DisintegrationTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.DistortionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FlashingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FlockTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FrostTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GatewayTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GeyserTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GuardianTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.PitfallTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.RockfallTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.StormTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.SummoningTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.TeleportationTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ToxicTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.levels.traps.WarpingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.WeakeningTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Test-mode tool that places a trap: "set" picks the kind, "place" sets a visible, armed trap of
 * that kind on a chosen free floor cell.
 */
public class TrapPlacer extends KindPlacer<Trap> {

	{
		image = ItemSpriteSheet.BOMB;
	}

	//every kind of trap the dungeon has
	public static ArrayList<Class<? extends Trap>> trapList() {
		// Builds a fresh list of all 25 kinds on every call, so a caller may change the result
		// without affecting later calls.
		return new ArrayList<>( Arrays.asList(
				AlarmTrap.class, BlazingTrap.class, BurningTrap.class, ConfusionTrap.class,
				CorrosionTrap.class, CursingTrap.class, DisarmingTrap.class, DisintegrationTrap.class,
				DistortionTrap.class, FlashingTrap.class, FlockTrap.class, FrostTrap.class,
				GatewayTrap.class, GeyserTrap.class, GrippingTrap.class, GuardianTrap.class,
				PitfallTrap.class, RockfallTrap.class, StormTrap.class, SummoningTrap.class,
				TeleportationTrap.class, ToxicTrap.class, WarpingTrap.class, WeakeningTrap.class,
				WornDartTrap.class ) );
	}

	@Override
	protected ArrayList<Class<? extends Trap>> kinds() {
		return trapList();
	}

	@Override
	protected void place( int cell, Class<? extends Trap> cls ) {
		// The bounds test comes first so that, by short-circuit, the array lookups after it never
		// run out of range: cell -1 or cell length() is rejected before solid is read. The cell
		// must also be passable, non-solid floor with no trap, no item heap and no level
		// transition.
		if (cell < 0 || cell >= Dungeon.level.length()
				|| Dungeon.level.solid[cell] || !Dungeon.level.passable[cell]
				|| Dungeon.level.traps.get( cell ) != null
				|| Dungeon.level.heaps.get( cell ) != null
				|| Dungeon.level.getTransition( cell ) != null) {
			GLog.w( Messages.get( TrapPlacer.class, "bad_cell" ) );
			return;
		}

		// A null kind and a null result from Reflection both end at the warning below, so no empty
		// trap is placed.
		Trap trap = cls != null ? Reflection.newInstance( cls ) : null;
		if (trap == null) {
			GLog.w( Messages.get( TrapPlacer.class, "no_trap" ) );
			return;
		}

		// The trap takes its position before it goes into the map. The terrain change and reveal
		// come before updateMap so the redraw shows a visible trap.
		trap.set( cell );
		Dungeon.level.traps.put( cell, trap );
		Level.set( cell, Terrain.TRAP );
		trap.reveal();
		GameScene.updateMap( cell );

		GLog.p( Messages.get( TrapPlacer.class, "placed", trap.name() ) );
	}
}
