/*
 * Raises the hero's evasion while the hero stands in tall grass. contributeStats adds a 1.25
 * evasion multiplier when the hero's cell passes isTallGrass, which accepts HIGH_GRASS and
 * FURROWED_GRASS. preserveTallGrass answers true for any Hero. The remaining field hooks, grass
 * loot included, pass this trait and their arguments on to FieldHooks.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.FieldHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class WoodlandStrideTrait extends Trait implements FieldHook, StatProvider {
    /**
     * Only these two terrain values count; any other tile returns false.
     */
    public static boolean isTallGrass(int tile) {
        return tile == Terrain.HIGH_GRASS || tile == Terrain.FURROWED_GRASS;
    }

    @Override
    public final boolean canHeroPhaseThroughCell( Hero hero, int cell ) { return FieldHooks.isFieldBlocked( this, hero, cell ); }

    @Override
    public void contributeStats(Char subject, StatType stat, StatAccumulator acc) {
        // Only evasion requests for an active trait held by a Hero go further.
        if (stat != StatType.EVASION || !isActive() || !(subject instanceof Hero hero)) return;
        // The position is checked against the map length before the map is indexed, so a pos of -1
        // or one past the end adds nothing instead of throwing.
        if (Dungeon.level == null || hero.pos < 0 || hero.pos >= Dungeon.level.length()) return;
        if (!isTallGrass(Dungeon.level.map[hero.pos])) return;

        acc.addMultiplier(this, "WoodlandStride", 1.25f);
    }

    @Override
    public final float modifyGrassLootChance( Char user, GameHooks.GrassLoot category, float baseChance) { return FieldHooks.modifyGrassLoot(this, user, category, baseChance ); }

    @Override
    public final int hookPriority() { return GameHookDefaults.getDefaultValue( this ); }

    @Override
    public int icon() { return 41; }

    @Override
    public String name() { return Messages.get( this, "name"); }

    @Override
    public final void onDisplacementInField( Char subject, Object source ) { FieldHooks.onFieldEnter( this, subject, source ); }

    @Override
    public final float onHeroPhaseStepCell( Hero hero, int cell, float baseChance ) { return FieldHooks.modifyFieldChance( this, hero, cell, baseChance ); }

    @Override
    public final GameHooks.MoveOverride onOverrideMobMove( Mob mob, int step, boolean planning ) {return FieldHooks.overrideMobMove( this, mob, step, planning ); }

    @Override
    public final boolean onTrapTrigger( Hero hero, Trap trap, int cell ) { return FieldHooks.allowTrapTrigger( this, hero, trap, cell ); }

    @Override
    public boolean preserveTallGrass(Char user, int pos ) { return user instanceof Hero; }

    @Override
    public final boolean stopsEnemyBeamAt( Hero hero, int cell ) { return FieldHooks.canHeroFieldAct( this, hero, cell ); }

    /**
     * 25 is the extra evasion of the 1.25 multiplier as a percentage; it is a literal, so keep it
     * in step with contributeStats.
     */
    @Override
    public String traitDesc(){ return Messages.get( this, "desc", Math.round( 100 * 0.25f) ); }

}
