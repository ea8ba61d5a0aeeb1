/*
 * Toggles a directional spyglass mode: while the trinket is equipped and active, the hero's view
 * distance grows by 5 and the field of view is cut to a sector around a facing vector held in the
 * shared GameHooks.lastMovedDx/Dy statics. Using the ability while inactive asks for a cell and
 * aims the facing vector at it, and using it while active switches it off; either way vision and
 * fog are recomputed, the visual effect is started or stopped, and 0.2 turns are spent. Saving
 * writes the active flag and the current shared facing vector; loading parks the vector in private
 * fields until activate(Char) copies it back once.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import hooks.MovementHooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.LongTelescopeFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.SpriteRenderHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class LongTelescope extends DynamicTrinket implements SpriteRenderHook, MovementHook {

    {
        // Sprite frame 5, the same frame activeAbilityIcon cuts from the trinket sheet.
        image = 5;
    }

    /**
     * Saved with the game and checked by the view distance, field of view and sprite hooks, so
     * clearing it turns off every effect at once.
     */
    public boolean active = false;

    /**
     * savedDx and savedDy are only copied out when restoreFromBundle has set hasSavedDir, so their
     * initial values are never applied.
     */
    private int savedDx = 0;
    private int savedDy = 1;
    private boolean hasSavedDir = false;

    @Override
    public int hookPriority() {
        return 100;
    }

    /**
     * This and the movement overrides below are final and forward to MovementHooks with this
     * trinket as the first argument, so movement behaviour is decided there.
     */
    @Override
    public final boolean isBonusViewDistanceOnly() {
        return MovementHooks.allowMovement(this);
    }

    @Override
    public final float modifyActionTimeScale(Char moving, float timeScale) {
        return MovementHooks.modifyCharMoveCost(this, moving, timeScale);
    }

    @Override
    public final boolean onStep(Hero hero) {
        return MovementHooks.canHeroMove(this, hero);
    }

    @Override
    public final void onHeroMoved(Hero hero) {
        MovementHooks.onHeroStep(this, hero);
    }

    @Override
    public final float modifySpeed(Hero hero, float speed) {
        return MovementHooks.modifyHeroMoveCost(this, hero, speed);
    }

    @Override
    public final void onCharMove(Char moving, int step) {
        MovementHooks.onCharStep(this, moving, step);
    }

    @Override
    public final void onCharMove(Char moving, int from, int to) {
        MovementHooks.onCharMove(this, moving, from, to);
    }

    @Override
    public int modifyViewDistance(Hero hero, int baseViewDistance) {
        if (!isEquipped(hero) || !active) return baseViewDistance;
        // A base distance of 8 becomes 13 while active and equipped.
        return baseViewDistance + 5;
    }

    // while active, only cells inside the facing sector stay visible
    @Override
    public void postProcessHeroFOV(Hero hero, boolean[] fieldOfView,
                                   boolean[] discoverable,
                                   int visionDistance, int viewDistance,
                                   int width, int height) {
        if (!active || hero == null || Dungeon.level == null) return;
        if (!isEquipped(hero)) return;

        // Cell indices are row-major, so with width 32 the hero at cell 70 sits at x 6, y 2.
        int len = Dungeon.level.width();
        int hx  = hero.pos % len;
        int hy  = hero.pos / len;

        for (int i = 0; i < fieldOfView.length; i++) {
            if (!fieldOfView[i]) continue;
            // The hero's own cell is skipped so it always stays visible.
            if (i == hero.pos) continue;

            int cx = i % len;
            int cy = i / len;

            // Only cells that are already visible are tested, so this pass can hide cells but
            // never reveal new ones.
            if (!GameHooks.isInSector(hx, hy, cx, cy, width, height)) {
                fieldOfView[i] = false;
            }
        }
    }

    @Override
    public void onSpriteUpdate(HeroSprite sprite) {
        if (!active || Dungeon.hero == null || !isEquipped(Dungeon.hero)) return;
        // Runs on every sprite update while active, so the held effect is re-checked each frame
        // rather than set up once.
        LongTelescopeFX.ensureHeld(this, Dungeon.hero, sprite);
    }

    @Override
    public void executeActiveAbility(Hero hero) {
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(this, "need_to_equip"));
            return;
        }

        // Turning off refreshes vision straight away, so the sector clipping and bonus distance
        // vanish on this action, which costs 0.2 turns.
        if (active) {
            active = false;
            GLog.i(Messages.get(this, "deactivated"));
            Sample.INSTANCE.play("sounds/dewdrop.mp3");
            Dungeon.observe();
            GameScene.updateFog();
            LongTelescopeFX.deactivate(this);
            hero.spendAndNext(0.2f);
            return;
        }

        GameScene.selectCell(new CellSelector.Listener() {
            @Override
            public void onSelect(Integer cell) {
                // Cancelling or picking the hero's own cell leaves the trinket off and spends no
                // time.
                if (cell == null) return;
                if (cell == hero.pos) return;

                active = true;

                // face towards the selected cell
                int len = Dungeon.level.width();
                int hx = hero.pos % len;
                int hy = hero.pos / len;
                int tx = cell % len;
                int ty = cell / len;

                // The vector is not normalised: hero at (6,2) and cell (9,2) give dx 3, dy 0, and
                // that ratio is what the sector test later sees.
                GameHooks.lastMovedDx = tx - hx;
                GameHooks.lastMovedDy = ty - hy;

                GLog.i(Messages.get(LongTelescope.class, "activated"));
                Sample.INSTANCE.play("sounds/dewdrop.mp3");
                // observe rebuilds the field of view with the new clipping before updateFog
                // redraws the fog from it.
                Dungeon.observe();
                GameScene.updateFog();
                LongTelescopeFX.activate(LongTelescope.this, hero);
                hero.spendAndNext(0.2f);
            }

            @Override
            public String prompt() {
                return Messages.get(LongTelescope.class, "prompt");
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching clears the mode and refreshes vision so no clipped field of view is left
        // behind.
        active = false;
        LongTelescopeFX.deactivate(this);
        Dungeon.observe();
        GameScene.updateFog();
    }

    @Override
    public Image activeAbilityIcon() {
        Image icon = new Image("fpd/png/trinket_u_d.png");
        Interpolation.setFrame(5, TrinketUDSpriteSheet.film, icon);
        return icon;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    @Override
    public String status() {
        return active ? "ON" : "OFF";
    }

    @Override
    public void activate(Char ch) {
        super.activate(ch);

        // restore the facing direction saved with the game
        if (ch instanceof Hero && hasSavedDir) {
            // The flag is cleared first so later activations do not overwrite a facing the hero
            // has changed since loading.
            hasSavedDir = false;

            // A saved zero vector is skipped, leaving the current shared facing in place.
            if (savedDx != 0 || savedDy != 0) {
                GameHooks.lastMovedDx = savedDx;
                GameHooks.lastMovedDy = savedDy;
            }
        }
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("active", active);
        // The shared statics are written, not savedDx/savedDy, so the facing current at save time
        // is what gets stored.
        bundle.put("dir_dx", GameHooks.lastMovedDx);
        bundle.put("dir_dy", GameHooks.lastMovedDy);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        active = bundle.getBoolean("active");

        // When either key is missing, hasSavedDir stays false and activate leaves the facing
        // alone.
        if (bundle.contains("dir_dx") && bundle.contains("dir_dy")) {
            savedDx = bundle.getInt("dir_dx");
            savedDy = bundle.getInt("dir_dy");
            hasSavedDir = true;
        }
    }
}
