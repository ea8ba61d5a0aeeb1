package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ShamanSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

/**
 * A caster that hurls bolts of earth at its enemies from afar and fights weakly up close.
 */
public class Shaman extends Mob {

	private static final float TIME_TO_ZAP	= 1f;

	{
		spriteClass = ShamanSprite.class;

		HP = HT = 35;
		defenseSkill = 15;

		EXP = 8;
		maxLvl = 16;

		loot = Generator.Category.WAND;
		lootChance = 0.03f;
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
		return super.drRoll() + Random.NormalIntRange( 0, 6 );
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

	// The damage source of the Shaman's ranged attack: a bolt of earth.
	public static class EarthenBolt {}

	protected void zap() {
		spend( TIME_TO_ZAP );

		Invisibility.dispel( this );
		if (hit( this, enemy, true )) {

			int dmg = Random.NormalIntRange( 6, 15 );
			enemy.damage( dmg, new EarthenBolt() );

			if (enemy == Dungeon.hero && !enemy.isAlive()) {
				Dungeon.fail( this );
				GLog.n( Messages.get( this, "bolt_kill" ) );
			}
		} else {
			if (enemy.sprite != null) enemy.sprite.showStatus( CharSprite.NEUTRAL, enemy.defenseVerb() );
		}
	}

	// Called by the sprite when the a bolt of earth reaches its target.
	public void onZapComplete() {
		zap();
		next();
	}
}
