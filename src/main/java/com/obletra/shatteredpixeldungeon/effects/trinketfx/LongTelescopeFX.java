/*
 * Runs the telescope view effect that follows the hero sprite, keeping the current one in the
 * static activeInstance. activate reads game state on the calling thread and builds the effect on
 * the render thread. closeAt and ensureHeld build or close it wherever they are called. onFinish
 * clears the reference. Each frame, onTime kills the effect if the level changes or the sprite is
 * detached, starts closing once the telescope is unequipped or inactive, and re-anchors the raster
 * on the sprite centre. Targets and passability reach the raster in pixel coordinates, at 16 per
 * tile.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LongTelescope;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

import java.util.ArrayList;

/**
 * 长望远镜：装备后跟随持有角色逐帧绘制的视野特效。
 */
public class LongTelescopeFX extends RasterFX {

    /**
     * activate kills this instance before replacing it, and onFinish clears it only if it still
     * points at the finishing effect.
     */
    private static LongTelescopeFX activeInstance;

    private final LongTelescope owner;
    private final Level level;
    private CharSprite heroSprite;
    private boolean wasClosing;

    private LongTelescopeFX(LongTelescope owner, Level level, CharSprite sprite) {
        super(new LongTelescopeRaster());
        this.owner = owner;
        this.level = level;
        this.heroSprite = sprite;
    }

    public static void activate(LongTelescope owner, Hero hero) {
        if (owner == null || hero == null || Dungeon.level == null || hero.sprite == null) {
            return;
        }
        Level level = Dungeon.level;
        CharSprite heroSprite = hero.sprite;
        // The direction, targets and radius are read before the render-thread hop, so the effect
        // uses state from the moment of the call; with viewDistance 8 the radius is (8 + 6) * 16 =
        // 224, and it never drops below 88.
        int dx = GameHooks.lastMovedDx;
        int dy = GameHooks.lastMovedDy;
        int[] targets = collectDistantTargets(hero, level);
        double maxRadius = Math.max(88, (level.viewDistance + 6) * 16.0);
        Game.runOnRenderThread(() -> {
            // The level may have changed before the render thread runs the task, and in that case
            // nothing is built.
            if (Dungeon.level != level || heroSprite.parent == null || GameScene.scene == null) {
                return;
            }
            if (activeInstance != null) {
                activeInstance.killAndErase();
                activeInstance = null;
            }
            LongTelescopeFX FX = new LongTelescopeFX(owner, level, heroSprite);
            ((LongTelescopeRaster) FX.raster).reset(centerX(heroSprite), centerY(heroSprite), dx, dy, maxRadius,
                    passableTest(level), targets);
            activeInstance = FX;
            FX.start();
        });
    }

    public static void deactivate(LongTelescope owner) {
        Hero hero = Dungeon.hero;
        Level level = Dungeon.level;
        Game.runOnRenderThread(() -> closeAt(hero, level, owner));
    }

    /**
     * The render-thread part of deactivate: hero and level are the ones read when it was called.
     */
    public static void closeAt(Hero hero, Level level, LongTelescope owner) {
        // A live effect is closed from its current time instead of being replaced.
        if (activeInstance != null && activeInstance.alive && activeInstance.parent != null) {
            ((LongTelescopeRaster) activeInstance.raster).beginClose(activeInstance.time);
            return;
        }
        if (hero == null || hero.sprite == null || hero.sprite.parent == null
                || level == null || GameScene.scene == null) {
            return;
        }
        // With no live effect, a fresh one at radius 128 starts closing at time 0, so the closing
        // animation still plays.
        LongTelescopeFX FX = new LongTelescopeFX(owner, level, hero.sprite);
        ((LongTelescopeRaster) FX.raster).reset(centerX(hero.sprite), centerY(hero.sprite),
                GameHooks.lastMovedDx, GameHooks.lastMovedDy, 128, passableTest(level), null);
        ((LongTelescopeRaster) FX.raster).beginClose(0);
        activeInstance = FX;
        FX.start();
    }

    /**
     * 特效缺失时重建，并直接从保持阶段开始。
     */
    public static void ensureHeld(LongTelescope owner, Hero hero, CharSprite sprite) {
        if (owner == null || hero == null || sprite == null || sprite.parent == null
                || Dungeon.level == null) {
            return;
        }
        Level level = Dungeon.level;
        if (activeInstance != null && activeInstance.alive && activeInstance.parent != null
                && activeInstance.level == level && activeInstance.owner == owner) {
            return;
        }
        LongTelescopeFX FX = new LongTelescopeFX(owner, level, sprite);
        ((LongTelescopeRaster) FX.raster).reset(centerX(sprite), centerY(sprite), GameHooks.lastMovedDx,
                GameHooks.lastMovedDy, 128, passableTest(Dungeon.level), null);
        activeInstance = FX;
        FX.start();
        // The time is set after start() so the effect runs from 0.54, in the hold stage, instead
        // of from the opening.
        FX.time = 0.54f;
    }

    @Override
    public void onTime(float time) {
        // A level change or a detached sprite ends the effect at once rather than closing it.
        if (Dungeon.level != level || heroSprite == null || heroSprite.parent == null) {
            killAndErase();
            return;
        }
        LongTelescopeRaster raster = (LongTelescopeRaster) this.raster;
        visible = heroSprite.visible;
        Hero hero = Dungeon.hero;
        // The isClosing check means closing begins only once, even though the unequipped condition
        // stays true on every later frame.
        if (!raster.isClosing()
                && (hero == null || owner == null || !owner.isEquipped(hero) || !owner.active)) {
            raster.beginClose(time);
        }
        wasClosing = raster.isClosing();
        if (wasClosing) {
            // While closing, the direction is passed as zero instead of the last move.
            raster.anchor(centerX(heroSprite), centerY(heroSprite), 0, 0);
        } else {
            raster.anchor(centerX(heroSprite), centerY(heroSprite),
                    GameHooks.lastMovedDx, GameHooks.lastMovedDy);
            // 保持阶段循环，避免时间无限增长
            if (this.time > 96f) {
                // Subtracting 95.46 maps, for example, 96.1 back to 0.64, which stays above the
                // 0.54 start of the hold stage.
                this.time -= 95.46f;
            }
        }
    }

    @Override
    public void onFinish() {
        if (activeInstance == this) {
            activeInstance = null;
        }
    }

    private static double centerX(CharSprite sprite) {
        return (double) sprite.width() / 2.0 + sprite.x;
    }

    private static double centerY(CharSprite sprite) {
        // The vertical centre uses a fixed 10.5 offset rather than the sprite height.
        return sprite.y + 10.5;
    }

    private static int[] collectDistantTargets(Hero hero, Level level) {
        int width = level.width();
        ArrayList<Integer> coords = new ArrayList<>();
        for (Char ch : Actor.chars()) {
            // A character is skipped if it is the hero, dead, invisible, not hostile, off the map,
            // outside the hero's view, or fewer than 4 tiles away.
            if (ch == hero || !ch.isAlive() || (ch.invisible != 0)
                    || !EquipTrinket.isHostileTarget(ch)
                    || ch.pos < 0 || ch.pos >= level.length()
                    || !level.heroFOV[ch.pos]
                    || level.distance(hero.pos, ch.pos) < 4) {
                continue;
            }
            // Coordinates are stored as flat x,y pairs at tile centres; with width 32, pos 45
            // gives column 13 and row 1, so the pair is (216, 24).
            coords.add((ch.pos % width) * 16 + 8);
            coords.add((ch.pos / width) * 16 + 8);
        }
        int[] result = new int[coords.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = coords.get(i);
        }
        return result;
    }

    private static LongTelescopeRaster.PassableTest passableTest(Level level) {
        int width = level.width();
        int height = level.height();
        // The width and height are read once, and each test checks a pixel against the level's
        // line-of-sight blocking cells.
        return (x, y) -> isPassable(width, height, level, x, y);
    }

    public static boolean isPassable(int width, int height, Level level, int x, int y) {
        // floorDiv sends negative pixels to negative cells, for example -1 to -1 rather than 0, so
        // the bounds check rejects them.
        int col = Math.floorDiv(x, 16);
        int row = Math.floorDiv(y, 16);
        return col >= 0 && row >= 0 && col < width && row < height && !level.losBlocking[row * width + col];
    }
}
