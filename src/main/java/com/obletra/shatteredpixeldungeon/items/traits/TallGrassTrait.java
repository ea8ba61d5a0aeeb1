/*
 * Innate hero trait (innate() returns true) that hooks into field and terrain events. Each final
 * FieldHook override passes its arguments to a static FieldHooks method, with this trait first,
 * and returns its result. The hook names and the called helper names differ, so what each event
 * does is decided in FieldHooks. The trait's own rule is preserveTallGrass, which keeps grass
 * standing for heroes.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.FieldHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class TallGrassTrait extends Trait implements FieldHook {
	@Override
	public int icon() {
		return 41;
	}
	@Override
	public boolean innate() {
		return true;
	}
	@Override
	public final int hookPriority() {
		// Hook ordering is taken from GameHookDefaults for this instance.
		return GameHookDefaults.getDefaultValue(this);
	}
	@Override
	public String name() {
		return Messages.get(this, "name");
	}
	@Override
	public String traitDesc() {
		return Messages.get(this, "desc");
	}

	@Override
	public final void onDisplacementInField( Char ch, Object source ) {
		FieldHooks.onFieldEnter( this, ch, source );
	}

	@Override
	public final GameHooks.MoveOverride onOverrideMobMove( Mob mob, int newPos, boolean externalMove ) {
		return FieldHooks.overrideMobMove( this, mob, newPos, externalMove );
	}

	@Override
	public final float onHeroPhaseStepCell( Hero hero, int cell, float tries ) {
		return FieldHooks.modifyFieldChance( this, hero, cell, tries );
	}

	@Override
	public final float modifyGrassLootChance( Char ch, GameHooks.GrassLoot grassLoot, float chance ) {
		return FieldHooks.modifyGrassLoot( this, ch, grassLoot, chance );
	}

	@Override
	public final boolean canHeroPhaseThroughCell( Hero hero, int cell ) {
		return FieldHooks.isFieldBlocked( this, hero, cell );
	}

	@Override
	public final boolean stopsEnemyBeamAt( Hero hero, int cell ) {
		return FieldHooks.canHeroFieldAct( this, hero, cell );
	}

	@Override
	public final boolean onTrapTrigger( Hero hero, Trap trap, int cell ) {
		return FieldHooks.allowTrapTrigger( this, hero, trap, cell );
	}

	@Override
	public boolean preserveTallGrass( Char ch, int cell ) {
		// Any hero keeps the grass on any cell because the cell is ignored; every other character
		// gets false.
		return ch instanceof Hero;
	}

}
