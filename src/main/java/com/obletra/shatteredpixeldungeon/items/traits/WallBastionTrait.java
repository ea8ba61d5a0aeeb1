/*
 * A hero trait that cuts the damage the hero takes when the cell behind the hero, away from the
 * attacker, is a wall, and that may queue a counterattack. Most overrides pass their arguments to
 * CombatHooks together with this trait. onHeroDefend is worked out here instead. When that cell is
 * WALL, WALL_DECO or solid, the damage falls to 75 percent. Then, on a 35 percent roll against an
 * adjacent living attacker, scheduleCounter queues a one-shot actor that strikes back later. The
 * countering flag is set when a counter is queued and cleared in that actor's finally block, so at
 * most one counter per trait is pending.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import app.util.random.LevelEffectCallback;
import hooks.CombatHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

public class WallBastionTrait extends Trait implements CombatHook {
    /**
     * Stays true from the moment a counter is queued until its actor runs; while it is set,
     * onHeroDefend queues no further counter.
     */
    private boolean countering = false;
    /**
     * scheduleCounter's actor calls this from a finally block, so the flag drops even if the
     * attack throws.
     */
    public static void resetCountering( WallBastionTrait trait ) { trait.countering = false; }

	/**
	 * Each final override below hands this trait and its arguments to a CombatHooks method and
	 * returns that method's result as it is.
	 */
	@Override
	public final int getExtraMaxHP( Char ch ) { return CombatHooks.getCharArmorBonus( this, ch ); }
	@Override
	public final int hookPriority() { return GameHookDefaults.getDefaultValue( this ); }
	@Override
	public int icon(){ return 20; }
	@Override
	public final boolean isDisplacementImmune( Char subject, Object source ) { return CombatHooks.allowCharAction( this, subject, source ); }
	@Override
	public final boolean isInterceptHitGuaranteed( Char hero, Hero realHero ) { return CombatHooks.isHeroTargetable(this, hero, realHero ); }
	@Override
	public final int modifyBleedFallDamage( Hero bleedingHero, int damage ) { return CombatHooks.modifyHeroDamage( this, bleedingHero, damage ); }
	@Override
	public final int modifyDamageDealt( Hero hero, Char enemy, int damage ) { return CombatHooks.modifyDamageDealt( this, hero, enemy, damage ); }
	@Override
	public final int modifyDamageTaken( Hero hero, Object source, int damage ) { return CombatHooks.modifyHeroDamageFrom( this, hero, source, damage ); }
	@Override
	public final float modifyEvasion( Hero hero, float evasion ) { return CombatHooks.modifyHeroMultiplier( this, hero, evasion); }
	@Override
	public final int modifyFinalDamageTaken( Char subject, Object src, int dmg ) { return CombatHooks.modifyCharDamage( this, subject, src, dmg ); }
	@Override
	public final int modifyHPDamage( Char subject, Object src, int dmg ) { return CombatHooks.modifyCharHeal( this, subject, src, dmg ); }
	@Override
	public final int modifyMinHP( Char subject, int newValue ) { return CombatHooks.modifyCharArmor( this, subject, newValue ); }
	@Override
	public final int modifyShieldAbsorption( Char subject, Object src, int dmg ) { return CombatHooks.modifyCharDamageTaken( this, subject, src, dmg ); }
	@Override
	public final int modifyShieldingValue( Char subject, int newValue ) { return CombatHooks.modifyCharShield( this, subject, newValue ); }
	@Override
	public final float modifyWeaponChargeTime( Hero user, Weapon weapon, float chargeTime ) { return CombatHooks.modifyWeaponAccuracy( this, user, weapon, chargeTime ); }
	@Override
	public final int onAllyAttack( Char ally, Char target, int dmg ) { return CombatHooks.modifyAttackDamage( this, ally, target, dmg ); }
	@Override
	public final void onAllyDealtDamage( Char ally, Char target, int dmg ) { CombatHooks.onCharHitsChar( this, ally, target, dmg ); }
	@Override
	public final boolean onCharDie( Char subject, Object src ) { return CombatHooks.allowCharHit( this, subject, src ); }
	@Override
	public final void onDanmakuHit( Hero hero, SpellCard card, Char target, int damage, boolean doBossEffects ) { CombatHooks.onSpellCardCast(this, hero, card, target, damage, doBossEffects ); }
	@Override
	public final void onEnemyKilled( Hero hero, Char enemy, Object src, GameHooks.KillSource killSource ) { CombatHooks.onKill( this, hero, enemy, src, killSource ); }
	@Override
	public final void onExtraHPAdded( Char subject, int delta ) { CombatHooks.onCharDamaged( this, subject, delta ); }
	@Override
	public final void onExtraHPLost( Char subject, int delta ) { CombatHooks.onCharHealed( this, subject, delta ); }
	@Override
	public final void onHeroCrit( Hero hero, Char target ) { CombatHooks.onHeroEngage( this, hero, target ); }
	@Override
	public final void onHeroDealtDamage( Hero hero, Char target, int damage ) { CombatHooks.onHeroHitChar( this, hero, target, damage ); }
    @Override
    public int onHeroDefend(Hero hero, Char enemy, int dmg) {
        // Zero or negative hits, and anything that can't be placed on the grid, pass through
        // unchanged; this also keeps the position arithmetic below from running on null.
        if( !isActive() || dmg <= 0 || hero == null || enemy == null || Dungeon.level == null ) return dmg;
        var W = Dungeon.level.width();
        // Positions are flat indices: x is pos modulo width and y is pos divided by width, so
        // width 32 and pos 70 give (6, 2).
        var hx = hero.pos % W; var hy = hero.pos / W;
        var ex = enemy.pos % W; var ey = enemy.pos / W;
        // signum yields -1, 0 or 1, so the step is one tile away from the enemy on each axis and
        // none on an axis the two share; hero x 6 against enemy x 5 gives nx 7.
        var nx = hx + Integer.signum( hx - ex );
        // cell directly behind the hero, on the side away from the attacker
        var cell = LevelEffectCallback.gridIndex( hy, Integer.signum( hy - ey ), W, nx);
        // A hero on the map edge can have an off-map cell behind; that case gets no reduction.
        if(!Dungeon.level.insideMap(cell) ) return dmg;
        var map = Dungeon.level.map;
        var mapCell = map[ cell ];
        // The cell counts as a wall if its terrain is WALL or WALL_DECO or the level marks it
        // solid.
        var wallLike = mapCell == Terrain.WALL
                || mapCell == Terrain.WALL_DECO
                || Dungeon.level.solid[ cell ];
        if( !wallLike ) return dmg;

        // Math.round takes the nearest int and rounds halves up, so 10 becomes 8 (from 7.5) and 4
        // becomes 3, while 1 and 2 stay as they are (0.75 and 1.5 round back to 1 and 2).
        dmg = Math.round( dmg * 0.75f );
        if( hero.sprite != null ) pop( hero );
        // A counter needs an adjacent, living attacker and no counter already pending, and
        // Random.Float() below 0.35 gives it a 35 percent chance; the reduced damage is returned
        // either way.
        if(!Dungeon.level.adjacent(hero.pos, enemy.pos) ||  !enemy.isAlive()
                || countering
                || Random.Float() >= 0.35f ) return dmg;
        // The counter is queued as an actor rather than struck here, so the current hit finishes
        // first with the reduced damage.
        scheduleCounter( hero, enemy );
        return dmg;
    }

    /**
     * Marks a counter as pending and adds a one-shot actor that swings back at the attacker on its
     * turn.
     */
    private void scheduleCounter(final Hero hero, final Char attacker) {
        countering = true;
        Actor.add(new Actor() {
            {
                // The instance initializer gives this actor priority 100 among the actors due to
                // act.
                actPriority = 100;
            }
            @Override
            public boolean act() {
                // The actor removes itself before doing anything else, so it acts only once.
                Actor.remove(this);
                try {
                    // The hero or attacker may have died or moved since the hit; then nothing
                    // happens, but the finally block still clears the flag.
                    if (!hero.isAlive()
                            || !attacker.isAlive()
                            || !Dungeon.level.adjacent(hero.pos, attacker.pos)) {
                        return true;
                    }
                    Sample.INSTANCE.play(Assets.Sounds.HIT_PARRY);
                    hero.attack(attacker, 1f, 0f, 1000f);
                } finally {
                    resetCountering( WallBastionTrait.this );
                }
                return true;
            }
        });
    }

	@Override
	public final void onHeroDodge( Hero hero, Char source ) { CombatHooks.onHeroAttackEnd( this, hero, source ); }
	@Override
	public final void onHeroHPLost( Hero hero, Object src, int damage ) { CombatHooks.onHeroTakeDamage( this, hero, src, damage ); }
	@Override
	public final void onHeroKill( Hero hero, Char enemy ) { CombatHooks.onHeroRetreat( this, hero, enemy ); }
	@Override
	public final void onHeroRemovedHP( Hero hero, Char target, int damage ) { CombatHooks.onHeroStrike( this, hero, target, damage ); }
	@Override
	public final void onKnockbackCollision( Char subject, Object other ) { CombatHooks.onCharTrigger( this, subject, other ); }
	@Override
	public final void onMissileHit( Hero hero, MissileWeapon weapon, Char target ) { CombatHooks.onMissileHit( this, hero, weapon, target ); }
	@Override
	public final void onWandHit( Hero hero, Wand wand, Char target, int level ) { CombatHooks.onWandZap( this, hero, wand, target, level ); }
	@Override
	public final int onWeaponHit( Hero hero, Weapon weapon, Char target, int damage, boolean delayHit ) { return CombatHooks.modifyWeaponDamage( this, hero, weapon, target, damage, delayHit ); }
	@Override
	public final boolean preventKnockback( Char subject, Object source ) { return CombatHooks.allowCharEffect( this, subject, source ); }
	@Override
	public final boolean tryInterceptEnemyRangedPhysical( Char enemy, Hero hero, float baseAccuracy, float accuracyMultiplier ) {	return CombatHooks.shouldHeroEvade( this, enemy, hero, baseAccuracy, accuracyMultiplier );	}
}
