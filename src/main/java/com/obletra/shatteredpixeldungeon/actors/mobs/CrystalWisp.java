package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.CrystalWispSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

/**
 * A small floating crystal spirit that shoots beams of light.
 */
public class CrystalWisp extends Mob {

	private static final float TIME_TO_ZAP	= 1f;

	{
		spriteClass = CrystalWispSprite.class;

		HP = HT = 30;
		defenseSkill = 16;

		EXP = 7;
		maxLvl = 15;

		flying = true;

		properties.add( Property.INORGANIC );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 5, 10 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 18;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 5 );
	}

	@Override
	public boolean canAttack( Char enemy ) {
		return super.canAttack( enemy )
				|| new Ballistica( pos, enemy.pos, Ballistica.MAGIC_BOLT ).collisionPos == enemy.pos;
	}

	@Override
	public boolean doAttack( Char enemy ) {

		if (Dungeon.level.adjacent( pos, enemy.pos )) {

			return super.doAttack( enemy );

		} else {

			if (sprite != null && (sprite.visible || (enemy.sprite != null && enemy.sprite.visible))) {
				sprite.zap( enemy.pos );
				return false;
			} else {
				zap();
				return true;
			}
		}
	}

	// The damage source of the wisp's beam of light.
	public static class LightBeam {}

	protected void zap() {
		spend( TIME_TO_ZAP );

		Invisibility.dispel( this );
		if (hit( this, enemy, true )) {

			enemy.damage( Random.NormalIntRange( 5, 10 ), new LightBeam() );

			if (enemy == Dungeon.hero && !enemy.isAlive()) {
				Dungeon.fail( this );
				GLog.n( Messages.get( this, "beam_kill" ) );
			}
		} else {
			if (enemy.sprite != null) enemy.sprite.showStatus( CharSprite.NEUTRAL, enemy.defenseVerb() );
		}
	}

	// Called by the sprite when the beam reaches its target.
	public void onZapComplete() {
		zap();
		next();
	}
}
