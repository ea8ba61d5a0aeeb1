package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.DM100Sprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

/**
 * A small mining machine that shocks its enemies with lightning from afar.
 */
public class DM100 extends Mob {

	private static final float TIME_TO_ZAP	= 1f;

	{
		spriteClass = DM100Sprite.class;

		HP = HT = 20;
		defenseSkill = 8;

		EXP = 6;
		maxLvl = 13;

		properties.add( Property.ELECTRIC );
		properties.add( Property.INORGANIC );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 2, 8 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 11;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 4 );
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

	// The damage source of the DM100's ranged attack: a bolt of lightning.
	public static class LightningBolt {}

	protected void zap() {
		spend( TIME_TO_ZAP );

		Invisibility.dispel( this );
		if (hit( this, enemy, true )) {

			int dmg = Random.NormalIntRange( 3, 10 );
			enemy.damage( dmg, new LightningBolt() );

			if (enemy == Dungeon.hero && !enemy.isAlive()) {
				Dungeon.fail( this );
				GLog.n( Messages.get( this, "zap_kill" ) );
			}
		} else {
			if (enemy.sprite != null) enemy.sprite.showStatus( CharSprite.NEUTRAL, enemy.defenseVerb() );
		}
	}

	// Called by the sprite when the a bolt of lightning reaches its target.
	public void onZapComplete() {
		zap();
		next();
	}
}
