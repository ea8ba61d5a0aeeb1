/*
 * Implements a wearable trinket that summons a motorcycle mount. While `active` is set, it doubles
 * the wearer's SPEED stat, drains 10 charge on each `onHeroMoved` call, plays a throttled engine
 * sound on steps, and keeps a vehicle image drawn behind the hero sprite on each sprite update.
 * Charge refills by 1 per trinket turn while inactive, up to 100. Using the ability while inactive
 * summons the mount, provided charge exceeds 20. Using it while active offers a choice between
 * retracting and launching. A launch spends all charge, scans the hero's row for a collision cell,
 * animates a `MovingMotorcycle` there, and on arrival explodes a 3x3 area. `active` and `charge`
 * are persisted in the bundle, and `vehicleSprite` is shared by sprite updates, movement
 * callbacks, launch and detach.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.heavytype;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.YaliBlastFX;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.HeavyTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.SpriteRenderHook;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUHSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.VehicleSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

import java.util.ArrayList;

import Easing2.Interpolation;

public class YaliX5Key extends HeavyTrinket implements MovementHook, SpriteRenderHook, StatProvider {
    { image = 0; }
    {
        // This assigns the field declared further down, which is legal for a plain simple-name
        // assignment; the field's own initializer runs after this block and sets it to 0 again.
        lastEngineSoundTime = 0;
    }
    /**
     * Gates the speed multiplier, charge drain, engine sound and vehicle drawing, and blocks
     * recharging while set.
     */
    public boolean active = false;
    /**
     * Percentage kept between 0 and 100 by the clamps in `drainStep` and `onTrinketTurn`, but a
     * restored bundle value is taken as is.
     */
    public float charge = 100f;
    private volatile Image vehicleSprite = null;

    /**
     * Detaches the image from its parent before destroying it, then nulls the field so the next
     * `onSpriteUpdate` builds a new one.
     */
    private void destroyVehicleSprite() {
        if (vehicleSprite != null) {
            if (((Gizmo) vehicleSprite).parent != null) ((Gizmo) vehicleSprite).parent.remove(vehicleSprite);
            vehicleSprite.destroy();
            vehicleSprite = null;
        }
    }

    /**
     * Follows a `HeroSprite` each time it is drawn, copying its visibility, facing, position,
     * scale and camera.
     */
    public static class VehicleSprite extends Image {
        public HeroSprite heroSprite;

        public VehicleSprite(HeroSprite hero) {
            super("fpd/png/vehicle.png");
            this.heroSprite = hero;
            frame(VehicleSpriteSheet.film.get(VehicleSpriteSheet.YALI_X5));
        }

        @Override
        public void draw() {
            if (heroSprite != null) {
                this.visible = heroSprite.visible;
                
                // The vehicle art faces opposite to the hero's flip flag; reapplying the current
                // frame makes the new flip state take effect.
                boolean shouldFlip = !heroSprite.flipHorizontal;
                if (flipHorizontal != shouldFlip) {
                    flipHorizontal = shouldFlip;
                    frame(frame());
                }
                
                // Horizontal offset depends on facing: a hero sprite at x=100 puts the vehicle at
                // 86 when flipped and 94 otherwise, always 3 pixels higher.
                this.x = heroSprite.flipHorizontal ? heroSprite.x - 14 : heroSprite.x - 6;
                this.y = heroSprite.y - 3;
                this.scale.set(heroSprite.scale);
                this.camera = heroSprite.camera();
            }
            super.draw();
        }
    }

    /**
     * A one-shot image that travels in a straight line at constant speed, then removes itself from
     * its parent and runs `onArrive`.
     */
    public static class MovingMotorcycle extends Image {
        private float targetX, targetY;
        private float speedX, speedY;
        private Runnable onArrive;
        private float duration, elapsed;
        private boolean exhaustAdded = false;

        public MovingMotorcycle(float startX, float startY, float endX, float endY, boolean flipHorizontal, Runnable onArrive) {
            super("fpd/png/vehicle.png");
            frame(VehicleSpriteSheet.film.get(VehicleSpriteSheet.YALI_X5));
            this.flipHorizontal = flipHorizontal;
            frame(frame());
            this.x = startX;
            this.y = startY;
            this.targetX = endX;
            this.targetY = endY;
            this.onArrive = onArrive;

            float dx = endX - startX;
            float dy = endY - startY;
            // Example: `dx` 160 and `dy` 0 give a distance of 160, so the duration is about 0.53 s
            // and `speedX` is 300.
            float dist = (float) Math.hypot(dx, dy);
            float moveSpeed = 300f; // Скорость движения, пикселей в секунду

            if (dist > 0) {
                // Чем дальше цель, тем дольше время сближения
                duration = dist / moveSpeed;
                speedX = dx / duration;
                speedY = dy / duration;
            } else {
                // Zero distance gives zero duration, so the first update counts as arrival.
                duration = 0;
                speedX = 0;
                speedY = 0;
            }
            elapsed = 0;
        }

        @Override
        public void update() {
            super.update();
            
            // Add exhaust effect on first update
            if (!exhaustAdded && parent != null) {
                // The flag ensures the exhaust is added only once, on the first update after the
                // image has a parent.
                exhaustAdded = true;
                parent.add(YaliBlastFX.exhaust(this, x, y, speedX));
            }
            
            elapsed += Game.elapsed;
            // On arrival the image snaps to the exact target so a long frame cannot overshoot; it
            // removes itself before running the callback.
            if (elapsed >= duration) {
                // Прибыли в цель
                x = targetX;
                y = targetY;
                if (parent != null) {
                    parent.remove(this);
                }
                if (onArrive != null) {
                    onArrive.run();
                }
            } else {
                x += speedX * Game.elapsed;
                y += speedY * Game.elapsed;
            }
        }
    }

    /**
     * Burns flammable terrain and collects living characters in the 3x3 block around `centerPos`,
     * then shows the blast and damages and ignites each collected character.
     */
    private void explodeMotorcycle(int centerPos, float launchCharge, int direction) {
        int width = Dungeon.level.width();
        int height = Dungeon.level.height();

        // Play explosion sound
        Sample.INSTANCE.playDelayed("fpd/mp3/yali_cyber_mount.mp3", 2f, 0.4f);

        // Find all characters in the 3x3 area
        ArrayList<Char> hitChars = new ArrayList<>();
        // Converts the cell index to grid coordinates: with width 32, pos 70 gives x 6 and y 2.
        int centerX = centerPos % width;
        int centerY = centerPos / width;
        boolean didBurn = false;

        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int nx = centerX + dx;
                int ny = centerY + dy;
                // Neighbours outside the map are skipped, so an explosion at an edge or corner
                // covers fewer cells.
                if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                    int pos = ny * width + nx;
                    // Burn flammable terrain
                    if (Dungeon.level.flamable[pos]) {
                        Dungeon.level.destroy(pos);
                        GameScene.updateMap(pos);
                        didBurn = true;
                    }
                    // Find characters
                    Char c = Actor.findChar(pos);
                    if (c != null && c.isAlive()) {
                        hitChars.add(c);
                    }
                }
            }
        }

        // The field of view is recomputed only when some terrain was actually destroyed.
        if (didBurn) {
            Dungeon.observe();
        }

        // Play the dramatic explosion visual
        YaliBlastFX.show(centerPos, direction, hitChars);

        // At depth 5, `currentDepth` is 10; a full 100 charge passes 100/50*10 = 20 as the third
        // argument, and zero charge passes 0.
        float currentDepth = Dungeon.depth * 2;
        int explosionDamage = BufferUtils2.scaledRoll(currentDepth, 0.5f, launchCharge / 50 * currentDepth);

        for (Char c : hitChars) {
            c.damage(explosionDamage, this);
            Buff.affect(c, Burning.class).reignite(c, 3f);

            // If the hero is killed by their own blast, the run is ended with this item recorded
            // as the cause.
            if (c == Dungeon.hero && !c.isAlive()) {
                GLog.n(Messages.get(YaliX5Key.this, "killed_by_self"));
                Dungeon.fail(YaliX5Key.this);
            }
        }
    }

    private void igniteAndLaunch(Hero hero) {
        // Returns before any state changes, so the charge is kept when there is no sprite.
        if (hero.sprite == null) return;

        Sample.INSTANCE.play("fpd/mp3/yali_burn_core.mp3", 0.4f);

        // The charge is captured before being zeroed so the explosion still scales with the amount
        // spent.
        final float currentCharge = charge;
        charge = 0f; // Consume charge

        // Get present sprite coords
        float startX, startY;
        boolean flipHoriz;
        
        // The animation starts from the live vehicle image if it exists; otherwise it uses the
        // same offsets as `VehicleSprite`.
        if (vehicleSprite != null) {
            startX = vehicleSprite.x;
            startY = vehicleSprite.y;
            flipHoriz = vehicleSprite.flipHorizontal;
        } else {
            CharSprite cs = hero.sprite;
            flipHoriz = !cs.flipHorizontal;
            startX = cs.flipHorizontal ? cs.x - 14 : cs.x - 6;
            startY = cs.y - 3;
        }

        // Input stays blocked until the arrival callback calls `spendAndNext`.
        hero.busy(); // Block input until launch finishes
        
        // A flipped hero sprite launches to the left (-1); otherwise the launch goes to the right.
        final int dir = hero.sprite.flipHorizontal ? -1 : 1;
        int steps = 0;
        int collisionPos = hero.pos;
        int curPos = hero.pos;
        int width = Dungeon.level.width();

        // `active` is cleared before the sprite is destroyed, so `onSpriteUpdate` will not
        // recreate the vehicle mid-launch.
        active = false;
        EquipTrinket.updateTrinketUI();
        destroyVehicleSprite();

        // Calculate fast collision
        while (true) {
            // The scan walks one cell per pass along the row. Leaving the map or row stops it at
            // the current cell, and a solid or occupied cell becomes the collision itself. After
            // 26 free cells the scan stops at the 26th; at x=0 moving left, `nextPos` falls on the
            // previous row and fails the row check.
            int nextPos = curPos + dir;
            if (nextPos >= 0 && nextPos < Dungeon.level.length() && curPos / width == nextPos / width) {
                if (!Dungeon.level.solid[nextPos] && Actor.findChar(nextPos) == null) {
                    curPos = nextPos;
                    steps++;
                    if (steps > 25) {
                        collisionPos = curPos;
                        break;
                    }
                } else {
                    // The blocking cell itself is the collision point
                    collisionPos = nextPos;
                    break;
                }
            } else {
                collisionPos = curPos;
                break;
            }
        }

        // Uses 16 pixels per free step, so 3 steps leftward give -48. When blocked, the image
        // stops on the last free cell while the blast centres on the blocking cell.
        float travelDist = steps * dir * 16f;
        final float targetX = startX + travelDist;
        final float targetY = startY;
        final int finalCollisionCell = collisionPos;

        Runnable arrivalCb = new Runnable() {
            // The flag makes the explosion and turn end happen at most once, even if `run` is
            // called again.
            private boolean done = false;
            @Override
            public void run() {
                if (done) return;
                done = true;
                explodeMotorcycle(finalCollisionCell, currentCharge, dir);
                // The hero's turn is ended only if they survived their own blast.
                if (hero.isAlive()) hero.spendAndNext(1f);
            }
        };

        // Launch the visual moving Motorcycle which forcefully triggers the callback at any arrival
        if (((Gizmo)hero.sprite).parent != null) {
            // The named local is the moving image itself; it is added beside the hero sprite so it
            // shares its camera and layer.
            MovingMotorcycle count = new MovingMotorcycle(startX, startY, targetX, targetY, flipHoriz, arrivalCb);
            ((Gizmo)hero.sprite).parent.add(count);
        } else {
            // Without a parent to host the animation, the explosion happens immediately at the
            // collision cell.
            arrivalCb.run();
        }
    }

    private void retractVehicle() {
        active = false;
        destroyVehicleSprite();
        EquipTrinket.updateTrinketUI();
    }


    @Override
    public void activate(Char ch) {}

    @Override
    public Image activeAbilityIcon() {
        // Uses frame 0 of the trinket sheet as the ability button icon.
        Image icon = new Image("fpd/png/trinket_u_h.png");
        Interpolation.applyFrame(0, TrinketUHSpriteSheet.film, icon);
        return icon;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    /**
     * The x2 speed multiplier applies only for SPEED, only to a `Hero` wearing this item, and only
     * while active.
     */
    @Override
    public void contributeStats(Char target, StatType stat, StatAccumulator accum) {
        if (stat == StatType.SPEED
                && target instanceof Hero
                && isEquipped((Hero) target)
                && active) {

            // X2 to speed
            accum.addMultiplier(this, "YaliX5Key", 2f);
        }
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    /**
     * Returns true when charge runs out. From 100 the mount lasts 10 moves; from the minimum
     * activation charge of 21 it goes 11, 1, then clamps to 0 on the third move.
     */
    public boolean drainStep() {
        charge -= 10f;
        if (charge <= 0) {
            charge = 0;
            active = false;
            return true;
        }
        return false;
    }

    @Override
    public void executeActiveAbility(Hero hero) {
        // Choosing index 0 spends a turn immediately, while a launch spends it in the arrival
        // callback. Any other index, such as closing the dialog, does nothing.
        if (active) {
            // Second use — show confirmation dialog
            GameScene.show(new WndOptions(
                    Messages.get(this, "action_title"),
                    Messages.get(this, "action_prompt"),
                    Messages.get(this, "action_retract"),
                    Messages.get(this, "action_launch")
            ) {
                @Override
                public void onSelect(int index) {
                    if (index == 0) { // Retract
                        retractVehicle();
                        hero.spendAndNext(1f);
                    } else if (index == 1) { // Launch
                        igniteAndLaunch(hero);
                    }
                }
            });
        } else {
            // First use — summon the vehicle
            if (charge > 20f) {
                // Activation needs strictly more than 20 charge; a refused attempt only logs a
                // warning and costs no turn.
                active = true;
                EquipTrinket.updateTrinketUI();
                
                Sample.INSTANCE.play("fpd/mp3/yali_make_money.mp3", 0.4f);
                
                hero.spendAndNext(1f);
            } else {
                GLog.w(Messages.get(this, "low_charge"));
            }
        }
    }
    
    /**
     * Bundle keys shared by `storeInBundle` and `restoreFromBundle`.
     */
    private static final String ACTIVE = "active";
    private static final String CHARGE = "charge";
    @Override
    public void onDetach() {
        // Deactivates and removes the vehicle image before the superclass detach logic runs.
        active = false;
        destroyVehicleSprite();
        super.onDetach();
    }

    @Override
    public void onHeroMoved(Hero hero) {
        if (isEquipped(hero) && active) {
            if (drainStep()) {
                // `drainStep` has already cleared `active`; removing the image is deferred to the
                // render thread, alongside the sprite updates.
                Game.runOnRenderThread(new Callback() {
                    @Override
                    public void call() {
                        destroyVehicleSprite();
                        EquipTrinket.updateTrinketUI();
                    }
                });
                GLog.w(Messages.get(YaliX5Key.this, "out_of_charge"));
            } else {
                // Refreshes the quickslot so the lowered charge percentage is shown.
                Item.updateQuickslot();
            }
        }
    }

    @Override
    public void onSpriteUpdate(HeroSprite spr) {
        // Equipment is checked against `Dungeon.hero`, not the owner of `spr`; anything failing
        // the check removes the image.
        if (isEquipped(Dungeon.hero) && active) {
            // Rebuilds the image when it is missing or is bound to a different hero sprite, such
            // as after a scene rebuild.
            if (vehicleSprite == null || !(vehicleSprite instanceof VehicleSprite) || ((VehicleSprite) vehicleSprite).heroSprite != spr) {
                destroyVehicleSprite();
                vehicleSprite = new VehicleSprite(spr);
            }
            
            // Добавляем vehicleSprite в дерево спрайтов, к которому приклеен спрайт игрока (в самый низ)
            if (((Gizmo) vehicleSprite).parent != spr.parent) {
                // Moves the image to the hero sprite's current parent; `addToBack` draws it
                // beneath the hero.
                if (((Gizmo) vehicleSprite).parent != null) {
                    ((Gizmo) vehicleSprite).parent.remove(vehicleSprite);
                }
                if (spr.parent != null) {
                    spr.parent.addToBack(vehicleSprite);
                }
            }
            
            // Синхронизация статусов и позиций
            if (((Gizmo) vehicleSprite).parent != null) {
                ((Gizmo) vehicleSprite).visible = spr.visible;
                
                // Repeats the positioning done in `VehicleSprite.draw`, so the image is placed
                // correctly even before its next draw.
                boolean shouldFlip = !spr.flipHorizontal;
                if (vehicleSprite.flipHorizontal != shouldFlip) {
                    vehicleSprite.flipHorizontal = shouldFlip;
                    vehicleSprite.frame(vehicleSprite.frame());
                }
                
                vehicleSprite.x = spr.flipHorizontal ? spr.x - 14 : spr.x - 6;
                vehicleSprite.y = spr.y - 3;
                vehicleSprite.scale.set(spr.scale);
                vehicleSprite.camera = spr.camera();
            }
        } else {
            destroyVehicleSprite();
        }
    }

    // MovementHook implementation
    @Override
    public boolean onStep(Hero hero) {
        // Returns true only while the mount is active. The sound uses wall-clock time: steps at 0
        // ms and 2100 ms play it, but a step at 1500 ms does not.
        if (isEquipped(hero) && active) {
            long nowMs = System.currentTimeMillis();
            if (nowMs - lastEngineSoundTime >= ENGINE_SOUND_INTERVAL_MS) {
                Sample.INSTANCE.play("fpd/mp3/yali_engine.mp3", 0.4f);
                lastEngineSoundTime = nowMs;
            }
            return true;
        }
        return false;
    }

    private static final long ENGINE_SOUND_INTERVAL_MS = 2000; // 2 seconds
    private long lastEngineSoundTime = 0;

    @Override
    public void onTrinketTurn(Hero hero) {
        // Regeneration happens only while equipped and inactive; refilling from 0 to 100 takes 100
        // turns, and reaching the activation threshold from 0 takes 21.
        if (isEquipped(hero)) {
            if (active) {
            } else if (charge < 100) {
                charge += 1;
                if (charge > 100) charge = 100;
                Item.updateQuickslot();
            }
        }
    }
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Both values are read back exactly as stored, with no clamping.
        active = bundle.getBoolean(ACTIVE);
        charge = bundle.getFloat(CHARGE);
    }

    @Override
    public String status() {
        // Rounds for display, so 99.6 shows as 100%.
        return Interpolation.withSuffix(Math.round(charge), "%");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // Saves the mount state and the exact float charge; the vehicle image is not saved and is
        // rebuilt on the next sprite update.
        bundle.put(ACTIVE, active);
        bundle.put(CHARGE, charge);
    }
}
