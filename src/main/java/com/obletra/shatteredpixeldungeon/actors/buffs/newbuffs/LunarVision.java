/*
 * A timed positive buff that halves its holder's view distance and makes the hero's vision be
 * recomputed when the buff is added or removed. Both attachTo and detach invalidate the game hook
 * listener cache and then call refreshVision. refreshVision re-runs Dungeon.observe and, when a
 * game scene exists, redraws the fog. contributeStats replaces the VIEW_DISTANCE result with half
 * of the value accumulated so far, never less than 1. Name and description fall back to a fixed
 * string when no Gdx application is running.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

import com.badlogic.gdx.Gdx;

public class LunarVision extends FlavourBuff implements StatProvider {
    {
        type = Buff.buffType.POSITIVE;
        announced = true;
    }

    private static void refreshVision( Char target ) {
        // Vision is recomputed only for the hero; a null or non-hero target returns early, and so
        // does a missing level.
        if( target == null || target != Dungeon.hero ){
            return;
        }

        if( Dungeon.level == null ){
            return;
        }

        Dungeon.observe();

        // Fog is redrawn only while a game scene exists; observe alone still runs without one.
        if (GameScene.scene != null) {
            GameScene.updateFog();
        }
    }

    @Override
    public boolean attachTo(Char target) {
        if (super.attachTo(target)) {
            // The cache is invalidated only when attaching succeeded, and before the refresh, so
            // the observe call runs after the listener change.
            GameHooks.invalidateListenerCache();
            refreshVision(target);
            return true;
        }
        return false;
    }

    @Override
    public void detach() {
        // The target is captured before super.detach() so the refresh afterwards still knows which
        // character lost the buff.
        Char target = this.target;
        super.detach();
        GameHooks.invalidateListenerCache();
        refreshVision(target);
    }

    @Override
    public String name() {
        // Without a running Gdx application the message lookup is skipped and a literal name is
        // returned instead.
        if( Gdx.app == null ){
            return "LunarVision";
        }
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        if( Gdx.app == null ){
            return "LunarVision";
        }
        return Messages.get(this, "desc",
                dispTurns());
    }

    @Override
    public int icon() {
        return 0;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 30);
    }

    @Override
    public float iconFadePercent() {
        // Same fade scheme as other timed icons, but over six turns: 3 turns left gives (6 - 3) /
        // 6 = 0.5.
        return Math.max(0, (6 - visualcooldown()) / 6);
    }

    @Override
    public String iconTextDisplay() {
        return Integer.toString( Math.max(1, (int)Math.ceil(visualcooldown())) );
    }

    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public void contributeStats(Char owner, StatType type, StatAccumulator accumulator) {
        if (type != StatType.VIEW_DISTANCE || owner == null || owner != target) {
            return;
        }

        // The halving uses whatever the accumulator holds when this provider runs. For example,
        // 7.6 rounds to 8 and halves to 4, while 1 rounds to 1, integer-divides to 0 and is lifted
        // back to 1.
        int halved = Math.max(1, Math.round(accumulator.finalValue()) / 2);
        accumulator.setOverride(this, "LunarVision", halved);
    }
}
