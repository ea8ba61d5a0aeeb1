/*
 * Gives a hero a healing bonus when hurt and resistance to being displaced or knocked back, and
 * otherwise routes CombatHook callbacks through static CombatHooks methods. Each final override
 * passes its arguments to a CombatHooks method, with this trait first, and returns that method's
 * result where one is expected, so those events are decided in CombatHooks. The trait's own logic
 * is in three methods. contributeStats adds a healing multiplier that grows with missing HP,
 * isDisplacementImmune blocks displacement by mobs or other attackers, and preventKnockback stops
 * knockback that the hero did not cause.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.CombatHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;

public class StandFirmTrait extends Trait implements CombatHook, StatProvider {

	@Override
	public int icon() {
		return 16;
	}

	@Override
	public final int hookPriority() {
		// Hook ordering is taken from GameHookDefaults for this instance.
		return GameHookDefaults.getDefaultValue(this);
	}

	@Override
	public final int modifyMinHP( Char ch, int bonusHP ) {
		// The CombatHooks method that an override calls can differ in name from the hook itself,
		// so trace an effect through the called method rather than the override's name.
		return CombatHooks.modifyCharArmor( this, ch, bonusHP );
	}

	@Override
	public final int modifyFinalDamageTaken( Char ch, Object src, int amt ) {
		return CombatHooks.modifyCharDamage( this, ch, src, amt );
	}

	@Override
	public final int modifyShieldAbsorption( Char ch, Object src, int amt ) {
		return CombatHooks.modifyCharDamageTaken( this, ch, src, amt );
	}

	@Override
	public final int modifyShieldingValue( Char ch, int amt ) {
		return CombatHooks.modifyCharShield( this, ch, amt );
	}

	@Override
	public final int modifyHPDamage( Char ch, Object src, int amt ) {
		return CombatHooks.modifyCharHeal( this, ch, src, amt );
	}

	@Override
	public final boolean onCharDie( Char ch, Object dmgSource ) {
		return CombatHooks.allowCharHit( this, ch, dmgSource );
	}

	@Override
	public final void onExtraHPLost( Char ch, int amount ) {
		CombatHooks.onCharDamaged( this, ch, amount );
	}

	@Override
	public final void onExtraHPAdded( Char ch, int amount ) {
		CombatHooks.onCharHealed( this, ch, amount );
	}

	@Override
	public final void onKnockbackCollision( Char ch, Object collideObj ) {
		CombatHooks.onCharTrigger( this, ch, collideObj );
	}

	@Override
	public final void onHeroHPLost( Hero hero, Object lostHPsource, int amount ) {
		CombatHooks.onHeroTakeDamage( this, hero, lostHPsource, amount );
	}

	@Override
	public final void onHeroRemovedHP( Hero hero, Char other, int amount ) {
		CombatHooks.onHeroStrike( this, hero, other, amount );
	}

	@Override
	public final void onHeroCrit( Hero hero, Char target ) {
		CombatHooks.onHeroEngage( this, hero, target );
	}

	@Override
	public final void onHeroDodge( Hero hero, Char other ) {
		CombatHooks.onHeroAttackEnd( this, hero, other );
	}

	@Override
	public final void onHeroKill( Hero hero, Char killedCh ) {
		CombatHooks.onHeroRetreat( this, hero, killedCh );
	}

	@Override
	public final int onAllyAttack( Char attacker, Char victim, int baseDamage ) {
		return CombatHooks.modifyAttackDamage( this, attacker, victim, baseDamage );
	}

	@Override
	public final void onAllyDealtDamage( Char attacker, Char victim, int totalDamage ) {
		CombatHooks.onCharHitsChar( this, attacker, victim, totalDamage );
	}

	@Override
	public final void onHeroDealtDamage( Hero hero, Char target, int amount ) {
		CombatHooks.onHeroHitChar( this, hero, target, amount );
	}

	@Override
	public final void onEnemyKilled( Hero hero, Char dead, Object dmgSrc, GameHooks.KillSource killSource ) {
		CombatHooks.onKill( this, hero, dead, dmgSrc, killSource );
	}

	@Override
	public final int onWeaponHit( Hero hero, Weapon weapon, Char target, int baseDamage, boolean isHit ) {
		return CombatHooks.modifyWeaponDamage( this, hero, weapon, target, baseDamage, isHit );
	}

	@Override
	public final void onWandHit( Hero hero, Wand wand, Char target, int baseDamage ) {
		CombatHooks.onWandZap( this, hero, wand, target, baseDamage );
	}

	@Override
	public final void onMissileHit( Hero hero, MissileWeapon missile, Char target ) {
		CombatHooks.onMissileHit( this, hero, missile, target );
	}

	@Override
	public final void onDanmakuHit( Hero hero, SpellCard spell, Char target, int effectiveLevel, boolean isHit ) {
		CombatHooks.onSpellCardCast( this, hero, spell, target, effectiveLevel, isHit );
	}

	@Override
	public final int onHeroDefend( Hero hero, Char attacker, int baseDamage ) {
		return CombatHooks.modifyHeroHitDamage( this, hero, attacker, baseDamage );
	}

	@Override
	public final float modifyEvasion( Hero hero, float eva ) {
		return CombatHooks.modifyHeroMultiplier( this, hero, eva );
	}

	@Override
	public final boolean tryInterceptEnemyRangedPhysical( Char attacker, Hero hero, float missProb, float missResult ) {
		return CombatHooks.shouldHeroEvade( this, attacker, hero, missProb, missResult );
	}

	@Override
	public final boolean isInterceptHitGuaranteed( Char attacker, Hero hero ) {
		return CombatHooks.isHeroTargetable( this, attacker, hero );
	}

	@Override
	public final int modifyDamageTaken( Hero hero, Object src, int amt ) {
		return CombatHooks.modifyHeroDamageFrom( this, hero, src, amt );
	}

	@Override
	public final int modifyBleedFallDamage( Hero hero, int damage ) {
		return CombatHooks.modifyHeroDamage( this, hero, damage );
	}

	@Override
	public final int modifyDamageDealt( Hero hero, Char target, int amt ) {
		return CombatHooks.modifyDamageDealt( this, hero, target, amt );
	}

	@Override
	public final float modifyWeaponChargeTime( Hero hero, Weapon weapon, float time ) {
		return CombatHooks.modifyWeaponAccuracy( this, hero, weapon, time );
	}

	@Override
	public void contributeStats( Char target, StatType stat, StatAccumulator ctx ) {
		// Only the healing multiplier is affected, and only while the trait is active and the
		// target is a hero; any other stat or target returns with nothing added.
		if (stat != StatType.HEALING_MULTIPLIER || !isActive() || !(target instanceof Hero)) {
			return;
		}
		Hero hero = (Hero) target;
		int max = hero.HT;
		// A non-positive max HP would make the missing-HP ratio divide by zero, so the method
		// returns first.
		if (max <= 0) {
			return;
		}
		// The missing fraction is clamped at zero, so HP above max never gives a multiplier below
		// 1. For example, HT 100 and HP 25 give missing 0.75 and mult 1.75.
		float missing = Math.max( 0f, 1f - (float) hero.HP / max );
		float mult = 1f + missing;
		// At full HP mult is exactly 1, so nothing is added to the accumulator.
		if (mult > 1f) {
			ctx.addMultiplier( this, "StandFirm", mult );
		}
	}

	@Override
	public boolean isDisplacementImmune( Char ch, Object source ) {
		// Non-hero characters always get false here. A hero is immune when the source is a mob,
		// when the current attacker from GameHooks is a mob, or when there is no source while some
		// other character is attacking.
		if (ch instanceof Hero) {
			if (source instanceof Mob) {
				return true;
			}
			Char attacker = GameHooks.getCurrentAttacker();
			if (attacker instanceof Mob) {
				return true;
			}
			// The attacker != ch test keeps the hero's own attack from granting immunity when no
			// source is passed.
			if (source == null && attacker != null && attacker != ch) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int getExtraMaxHP( Char ch ) {
		return CombatHooks.getCharArmorBonus( this, ch );
	}

	@Override
	public boolean preventKnockback( Char c, Object collideObj ) {
		// Knockback whose source GameHooks identifies as the hero is let through. Otherwise, an
		// active trait on a hero calls pop on that hero and reports the knockback as prevented.
		if (isActive() && c instanceof Hero && !GameHooks.isHeroSource( collideObj )) {
			pop((Hero) c);
			return true;
		} else {
			return false;
		}
	}
}
