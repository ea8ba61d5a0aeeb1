/*
 * Shows a spark on an enemy sprite, on the side facing the hero. show takes a seed on the calling
 * thread and then, on the render thread, removes any running effect on the same sprite, works out
 * the side and starts a fresh raster. ACTIVE is static and shared by all instances: the
 * render-thread lambda adds to it and prunes it, and onFinish removes from it.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

import java.util.ArrayList;

public class LeftMonocleFX extends RasterFX {

    private static final ArrayList<LeftMonocleFX> ACTIVE = new ArrayList<>();
    /**
     * Shared generator state, advanced only through nextSeed.
     */
    private static long seeds = 519506974;
    private CharSprite enemy;

    private LeftMonocleFX() {
        super(new LeftMonocleRaster());
    }

    /**
     * A 64-bit linear congruential step done under the class lock, so concurrent callers each get
     * their own step; the result is masked to 31 non-negative bits.
     */
    private static synchronized long nextSeed() {
        seeds = seeds * 6364136223846793005L + 1442695040888963407L;
        return (seeds >>> 17) & 0x7FFFFFFFL;
    }

    /**
     * Shows a spark and rising motes on {@code enemy}'s sprite, on the side facing the hero. The seed is
     * taken before the effect is handed to the render thread.
     */
    public static void show(Hero hero, Char enemy, int flashes, boolean chromaticReady) {
        if (hero == null || enemy == null || flashes <= 0) return;
        CharSprite attacker = hero.sprite;
        CharSprite target = enemy.sprite;
        if (attacker == null || target == null) return;

        long seed = nextSeed();
        Game.runOnRenderThread(() -> {
            // Either sprite may have been removed, or the target hidden, between queueing and
            // running.
            if (attacker.parent == null || target.parent == null || !target.visible) return;

            // Only the newest effect is kept per enemy; finished ones are dropped from the list.
            for (int i = ACTIVE.size() - 1; i >= 0; i--) {
                LeftMonocleFX existing = ACTIVE.get(i);
                if (existing.enemy == target) existing.killAndErase();
                else if (existing.parent == null) ACTIVE.remove(i);
            }

            float enemyX = target.bodyX() + target.bodyWidth() / 2f;
            float heroX = attacker.bodyX() + attacker.bodyWidth() / 2f;
            // When the two centres are less than a pixel apart, the enemy's facing decides the
            // side instead.
            boolean fromLeft = Math.abs(heroX - enemyX) >= 1f ? heroX < enemyX : target.flipHorizontal;
            // -1 means the hero is to the left, so the hit point goes on the enemy's left edge.
            int side = fromLeft ? -1 : 1;

            LeftMonocleFX fx = new LeftMonocleFX();
            fx.enemy = target;
            ((LeftMonocleRaster) fx.raster).reset(
                    seed,
                    LeftMonocleRaster.hitX(target.bodyX(), target.bodyWidth(), side),
                    LeftMonocleRaster.hitY(target.bodyY(), target.bodyHeight()),
                    side, flashes, chromaticReady);
            // Kept in the list so that a later show on the same enemy can kill this one.
            ACTIVE.add(fx);
            fx.start();
        });
    }

    @Override
    public void onFinish() {
        // Clearing enemy means a stale entry can no longer match a sprite in the loop in show.
        ACTIVE.remove(this);
        enemy = null;
    }

}
