package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;

/**
 * An NPC that can't be harmed or affected and stays where it stands, facing the hero it sees;
 * the hero's interaction makes it talk().
 */
public abstract class ImmovableNPC extends NPC {

	{
		properties.add( Property.IMMOVABLE );
	}

	@Override
	protected boolean act() {
		if (Dungeon.level.heroFOV[pos] && sprite != null) {
			sprite.turnTo( pos, Dungeon.hero.pos );
		}
		return super.act();
	}

	@Override
	public int defenseSkill( Char enemy ) {
		return INFINITE_EVASION;
	}

	@Override
	public void damage( int dmg, Object src ) {
	}

	@Override
	public boolean add( Buff buff ) {
		return false;
	}

	@Override
	public boolean getCloser( int target ) {
		return false;
	}

	@Override
	public boolean getFurther( int target ) {
		return false;
	}

	@Override
	public boolean reset() {
		return true;
	}

	@Override
	public boolean interact( Char c ) {

		if (sprite != null) sprite.turnTo( pos, c.pos );

		if (c != Dungeon.hero) {
			return super.interact( c );
		}

		talk();
		return true;
	}

	// Talks to the hero, who has just interacted with this NPC.
	protected abstract void talk();
}
