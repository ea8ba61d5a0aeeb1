/*
 * A test-mode tool whose action asks for a cell, checks that a mob in view stands there, and
 * offers a window of seven changes. The index of the pressed button goes to adjust(), which
 * changes the mob and logs its name and health. The tool stores the hero and itself as the current
 * user and item before asking for the cell.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;

import java.util.ArrayList;

/**
 * Test-mode tool that changes a monster: "adjust" picks a monster on the floor, then a change to
 * make to it: heal it fully, bring it to 1 health, double its maximum health, turn it into an
 * ally or an enemy, put it to sleep, or kill it.
 */
public class EnemyAttributeModifier extends TestItem {

	private static final String AC_ADJUST = "adjust";

	{
		image = ItemSpriteSheet.MOB_HOLDER;
		defaultAction = AC_ADJUST;
		usesTargeting = true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_ADJUST );
		return actions;
	}

	@Override
	public String actionName( String action, Hero hero ) {
		if (action.equals( AC_ADJUST )) return Messages.get( this, "ac_adjust" );
		return super.actionName( action, hero );
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );
		curUser = hero;
		curItem = this;

		if (action.equals( AC_ADJUST )) {
			GameScene.selectCell( chooser );
		}
	}

	//makes the change of the given option to the mob
	private static void adjust( Mob mob, int option ) {
		// The cases follow the order of the option buttons built in the chooser, so adding or
		// reordering an option means changing both together.
		switch (option) {
			case 0:
				mob.HP = mob.HT;
				break;
			case 1:
				mob.HP = 1;
				break;
			case 2:
				// Example: HT 20 becomes 40, and HP is set to 40.
				mob.HT *= 2;
				mob.HP = mob.HT;
				break;
			case 3:
				mob.alignment = Char.Alignment.ALLY;
				mob.state = mob.WANDERING;
				break;
			case 4:
				mob.alignment = Char.Alignment.ENEMY;
				mob.state = mob.HUNTING;
				break;
			case 5:
				mob.state = mob.SLEEPING;
				break;
			case 6:
				mob.die( EnemyAttributeModifier.class );
				break;
			// An index outside the seven options changes nothing and logs nothing.
			default:
				return;
		}
		// Logged after every change, a kill included, with the mob's health as it then stands.
		GLog.p( Messages.get( EnemyAttributeModifier.class, "adjusted", mob.name(), mob.HP, mob.HT ) );
	}

	private final CellSelector.Listener chooser = new CellSelector.Listener() {
		@Override
		public void onSelect( Integer cell ) {
			// A cancelled selection gives a null cell and does nothing.
			if (cell == null) return;

			Char ch = Actor.findChar( cell );
			// Only a mob in the hero's view counts; an empty cell, or a char that is not a mob,
			// gets the warning.
			if (!(ch instanceof Mob) || !Dungeon.level.heroFOV[cell]) {
				GLog.w( Messages.get( EnemyAttributeModifier.class, "no_mob" ) );
				return;
			}
			final Mob mob = (Mob) ch;

			GameScene.show( new WndOptions(
					Messages.titleCase( mob.name() ),
					Messages.get( EnemyAttributeModifier.class, "stats", mob.HP, mob.HT ),
					Messages.get( EnemyAttributeModifier.class, "opt_heal" ),
					Messages.get( EnemyAttributeModifier.class, "opt_weaken" ),
					Messages.get( EnemyAttributeModifier.class, "opt_double" ),
					Messages.get( EnemyAttributeModifier.class, "opt_ally" ),
					Messages.get( EnemyAttributeModifier.class, "opt_enemy" ),
					Messages.get( EnemyAttributeModifier.class, "opt_sleep" ),
					Messages.get( EnemyAttributeModifier.class, "opt_kill" ) ) {
				@Override
				public void onSelect( int index ) {
					// A mob that is no longer alive when a button is pressed is left alone.
					if (mob.isAlive()) {
						adjust( mob, index );
					}
				}
			} );
		}

		@Override
		public String prompt() {
			return Messages.get( EnemyAttributeModifier.class, "prompt" );
		}
	};
}
