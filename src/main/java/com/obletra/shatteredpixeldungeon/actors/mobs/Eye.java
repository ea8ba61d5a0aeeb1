package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.EyeSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

/**
 * A floating eye whose deadly gaze burns through every creature on the line to its enemy.
 */
public class Eye extends Mob {

	private static final float TIME_TO_ZAP	= 1f;

	{
		spriteClass = EyeSprite.class;

		HP = HT = 100;
		defenseSkill = 20;
		viewDistance = 6;

		EXP = 13;
		maxLvl = 26;

		flying = true;

		loot = Generator.Category.WAND;
		lootChance = 0.1f;

		properties.add( Property.DEMONIC );
	}

	// The beam of the last gaze.
	private Ballistica beam;

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 20, 30 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 25;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 10 );
	}

	@Override
	public boolean canAttack( Char enemy ) {
		Ballistica aim = new Ballistica( pos, enemy.pos, Ballistica.STOP_SOLID );
		return aim.subPath( 1, aim.dist ).contains( enemy.pos );
	}

	@Override
	public boolean doAttack( Char enemy ) {

		beam = new Ballistica( pos, enemy.pos, Ballistica.STOP_SOLID );

		if (sprite != null && (sprite.visible || (enemy.sprite != null && enemy.sprite.visible))) {
			sprite.zap( beam.collisionPos );
			return false;
		} else {
			deathGaze();
			return true;
		}
	}

	// The damage source of the eye's gaze.
	public static class DeathGaze {}

	// The gaze burns every char on the beam.
	public void deathGaze() {
		if (beam == null) {
			return;
		}

		spend( TIME_TO_ZAP );
		Invisibility.dispel( this );

		for (int cell : beam.subPath( 1, beam.dist )) {

			Char ch = Actor.findChar( cell );
			if (ch == null || ch == this) {
				continue;
			}

			if (hit( this, ch, true )) {
				ch.damage( Random.NormalIntRange( 30, 50 ), new DeathGaze() );

				if (ch == Dungeon.hero && !ch.isAlive()) {
					Dungeon.fail( this );
					GLog.n( Messages.get( this, "deathgaze_kill" ) );
				}
			} else if (ch.sprite != null) {
				ch.sprite.showStatus( CharSprite.NEUTRAL, ch.defenseVerb() );
			}

			// the hero's field hooks may stop the gaze on the hero's cell, and a gaze turned back
			// at the eye goes no further
			if (GameHooks.stopsEnemyBeamAt( cell ) || GameHooks.consumeRecentBeamVisualIntercept( this )) {
				break;
			}
		}

		beam = null;
	}

	// Called by the sprite when the gaze has been shown.
	public void onZapComplete() {
		deathGaze();
		next();
	}
}
