/*
 * Raises how often the hero finds dew and seeds in grass. modifyGrassLootChance scales the base
 * chance by loot category, for the hero only. The other field hooks hand this trait and their
 * arguments on to FieldHooks. traitDesc reports the two factors as percentages.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.FieldHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class WildHarvestTrait extends Trait implements FieldHook {
    @Override
    public final boolean canHeroPhaseThroughCell( Hero hero, int cell ) { return FieldHooks.isFieldBlocked( this, hero, cell ); }
    @Override
    public final int hookPriority() { return GameHookDefaults.getDefaultValue( this ); }
    @Override
    public int icon(){ return 42; }
    @Override
    public float modifyGrassLootChance( Char user, GameHooks.GrassLoot category, float baseChance ) {
        // A null user counts as the hero; any other user gets the base chance back unchanged.
        final var otherUser = !(user == null || user == Dungeon.hero);
        if(otherUser) return baseChance;

        // A base chance of 0.1 becomes 0.15 for DEW and 0.2 for SEED; every other category keeps a
        // factor of 1.
        final var modifier = switch ( category ) {
            case DEW -> 1.5f;
            case SEED -> 2f;
            default -> 1f;
        };
        return baseChance * modifier;
    }
    @Override
    public String name(){ return Messages.get( this, "name" ); }
    @Override
    public final void onDisplacementInField( Char subject, Object source ) { FieldHooks.onFieldEnter( this, subject, source ); }
    @Override
    public final float onHeroPhaseStepCell( Hero hero, int cell, float baseChance ) { return FieldHooks.modifyFieldChance( this, hero, cell, baseChance ); }
    @Override
    public final GameHooks.MoveOverride onOverrideMobMove( Mob mob, int step, boolean planning ) {return FieldHooks.overrideMobMove( this, mob, step, planning ); }
    @Override
    public final boolean onTrapTrigger( Hero hero, Trap trap, int cell ) { return FieldHooks.allowTrapTrigger( this, hero, trap, cell ); }
    @Override
    public final boolean preserveTallGrass( Char user, int pos ) { return FieldHooks.isFieldAffected( this, user, pos );}
    @Override
    public final boolean stopsEnemyBeamAt( Hero hero, int cell ) { return FieldHooks.canHeroFieldAct( this, hero, cell ); }
    @Override
    public String traitDesc(){ return Messages.get( this, "desc", Math.round( 200 * 1f ), Math.round( 100 * 1.5f) ); }
}
