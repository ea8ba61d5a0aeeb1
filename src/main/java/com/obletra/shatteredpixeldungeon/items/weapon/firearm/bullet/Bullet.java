/*
 * Ammunition fired by the hero's equipped Firearm. shoot() takes an aimed Ballistica, bends it by
 * a random spread angle and hands the landing cell to cast(). cast() spends one round of the
 * firearm's magazine, starts the pellet effect and missile sprite, and on arrival detaches this
 * bullet and runs onThrow(). There GameHooks may take over before the hero shoots the char on that
 * cell. Damage, accuracy, sound, trail and image are all read from whatever Firearm the hero
 * holds, and damageRoll stores this bullet in that firearm's addDamage.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SmokeParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunShotFx;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.traits.PointBlankShotTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.MivesBeta;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Callback;
import com.watabou.utils.GameMath;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class Bullet extends MissileWeapon implements CustomItemTexture {
    {
        image = ItemSpriteSheet.FISHING_SPEAR;
        hitSound = "sounds/hit_crush.mp3";

        tier = 2;

        levelKnown = true;
        cursedKnown = true;
        setDamageTypeId("PIERCE_TYPE");
    }

    public Bullet() {
        super();
    }

    /**
     * Stays -1 until cast() records GunShotFx.flightSpeed(). emitter() uses a positive value to
     * drop the default trail. It is transient, so it is not saved.
     */
    public transient float flightSpeed = -1f;
    /**
     * Reset on every shoot() call and set to true only by a ready point-blank trait on an adjacent
     * target.
     */
    public transient boolean sureHit = false;
    /**
     * Extends a ray from a fractional point to the map edge. It takes the smallest distance before
     * x or y leaves the grid and backs off half a cell. Example: from.x=3.5, width 20, angle 0
     * gives (19-3.5)/1=15.5, then 15, so to.x=18.5 and the cell column is 18.
     */
    private static Ballistica rayAt(PointF from, int sourcePos, float angle, int hitProperties) {
        float dx = (float)Math.cos(angle);
        float dy = (float)Math.sin(angle);
        float maxDistance = Float.MAX_VALUE;

        if (dx > 0f) maxDistance = Math.min(maxDistance, (Dungeon.level.width() - 1 - from.x)/dx);
        else if (dx < 0f) maxDistance = Math.min(maxDistance, -from.x/dx);

        if (dy > 0f) maxDistance = Math.min(maxDistance, (Dungeon.level.height() - 1 - from.y)/dy);
        else if (dy < 0f) maxDistance = Math.min(maxDistance, -from.y/dy);
        // The floor of 1 keeps the endpoint at least a cell out even when the start point already
        // sits at the edge.
        maxDistance = Math.max(1f, maxDistance - 0.5f);

        PointF to = new PointF();
        to.polar(angle, maxDistance);
        to.offset(from);

        // Clamping keeps float rounding from producing a cell outside the level before pointToCell
        // converts it.
        Point cell = new Point((int) GameMath.gate(0, (int)Math.floor(to.x), Dungeon.level.width()-1),
                (int) GameMath.gate(0, (int)Math.floor(to.y), Dungeon.level.height()-1));
        return new Ballistica(sourcePos, Dungeon.level.pointToCell(cell), hitProperties);
    }

    /**
     * Draws a normally distributed angle offset with sigma equal to half the limit, using the
     * Box-Muller transform. Draws beyond plus or minus the limit (past 2 sigma, about 5% each try)
     * are rejected. After 8 rejections it falls back to a uniform draw in the range.
     */
    public static float sampleSpreadOffset(float maxSpreadRad) {
        float sigma = maxSpreadRad / 2f;
        for (int i = 0; i < 8; i++) {
            // The floor of 1e-6 keeps log(u1) finite when Random.Float() returns 0.
            float u1 = Math.max(1e-6f, Random.Float());
            float u2 = Random.Float();
            double z0 = Math.sqrt(-2.0 * Math.log(u1)) * Math.cos(2 * Math.PI * u2);
            float offset = (float) z0 * sigma;
            if (Math.abs(offset) <= maxSpreadRad) {
                return offset;
            }
        }
        return Random.Float(-maxSpreadRad, maxSpreadRad);
    }

    /**
     * The target's radius in cells for shoot()'s hit cone: 0.5 for LARGE chars, 0.35 for
     * everything else, including null.
     */
    public static float targetRadius(Char target) {
        if (target == null) return 0.35f;
        if (target.properties().contains(Char.Property.LARGE)) return 0.5f;
        return 0.35f;
    }

    /**
     * Multiplies together the addAcc() of every non-null module on the hero's equipped Firearm,
     * skipping values of 0 or less. Modules of 1.2 and 1.5 give 1.8, and no modules give 1. The
     * hero's weapon is read, not the owner argument.
     */
    @Override
    public float accuracyFactor(Char owner, Char target) {
        super.accuracyFactor(owner,target);

        float factor = 1;
        if (Dungeon.hero.belongings.weapon() instanceof Firearm) {
            for (GunModule module : ((Firearm) Dungeon.hero.belongings.weapon()).modules) {
                if (module != null) {
                    if (module.addAcc() > 0) factor *= module.addAcc();
                }
            }
        }else {
            return 1;
        }
        return  factor;
    }


    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        // Without the throw action, bullets leave the backpack only by being fired through cast().
        actions.remove(AC_THROW);

        return actions;
    }
    @Override
    public void cast(Hero user, int dst) {
        cast(user, dst, null);
    }

    /**
     * Every early return still calls onHit, so a caller waiting on the callback is never left
     * hanging. The round is spent before any effect or busy state starts.
     */
    public void cast(final Hero user, final int dst, final Callback onHit) {
        if (!(Dungeon.hero.belongings.weapon() instanceof Firearm)) {
            GLog.w(Messages.get(Firearm.class, "equip_first"));
            if (onHit != null) onHit.call();
            return;
        }

        Firearm firearm = (Firearm) Dungeon.hero.belongings.weapon();
        int consume=1;
        // Exactly one round is taken. For MivesBeta the spent count also grows, and
        // fireballCharged is set at the moment the magazine reaches 0.
        if (firearm.ammunition> 0) {
            firearm.ammunition -= consume;
            if (firearm instanceof MivesBeta){
                ((MivesBeta) firearm).consumedBullets += consume;
                if (((MivesBeta) firearm).ammunition == 0) {
                    ((MivesBeta) firearm).fireballCharged = true;
                }
            }
            updateQuickslot();
        }else {
            GLog.w(Messages.get(Firearm.class, "out_of_ammo"));
            if (onHit != null) onHit.call();
            return;
        }

        // throwPos may move the cell from dst, and the sprite, enemy lookup and onThrow all use
        // this adjusted cell.
        final int cell = throwPos(user, dst);
        // Must be set before the sprite is reset, because emitter() reads it to choose the trail.
        flightSpeed = GunShotFx.flightSpeed();
        GunShotFx.addPellet(look(), cell);
        user.sprite.zap(cell);
        user.busy();
        throwSound();

        // A char on the cell makes the sprite fly to that char's sprite instead of the bare cell.
        // Both callbacks then do the same work.
        Char enemy = Actor.findChar(cell);
        QuickSlotButton.target(enemy);
        if (enemy != null) {
            ((MissileSprite) user.sprite.parent.recycle(MissileSprite.class)).
                    reset(user.sprite,
                            enemy.sprite,
                            this,
                            new Callback() {
                                @Override
                                public void call() {
                                    curUser = user;
                                    Item i = Bullet.this.detach(user.belongings.backpack);
                                    // onHit runs here unless onThrow returned true, meaning a
                                    // GameHooks handler claimed the hit and owns the callback. If
                                    // detach yields no Bullet, onThrow is skipped and onHit runs.
                                    boolean proceed = !(i instanceof Bullet) || !((Bullet) i).onThrow(cell, onHit);
                                    if (proceed && onHit != null) onHit.call();
                                }
                            });
        } else {
            ((MissileSprite) user.sprite.parent.recycle(MissileSprite.class)).
                    reset(user.sprite,
                            cell,
                            this,
                            new Callback() {
                                @Override
                                public void call() {
                                    curUser = user;
                                    Item i = Bullet.this.detach(user.belongings.backpack);
                                    // Same rule as the enemy branch: only a true from onThrow
                                    // keeps onHit from being called here.
                                    boolean proceed = !(i instanceof Bullet) || !((Bullet) i).onThrow(cell, onHit);
                                    if (proceed && onHit != null) onHit.call();
                                }
                            });
        }
    }
    /**
     * An empty hook run by onThrow after every non-hooked landing, with enemy set to null on a
     * miss. Subclasses add impact effects here.
     */
    public void onLanding(Char source , int cell , Char enemy){
    }

    /**
     * Stores this bullet in the firearm's addDamage before asking for fire damage, so
     * maxFireDamage overrides such as SniperRifle's see its max(). Without a Firearm, the missile
     * roll from min/max below is used.
     */
    @Override
    public int damageRoll(Char owner){
        if (!(Dungeon.hero.belongings.weapon() instanceof Firearm)) {
            return super.damageRoll(owner) ;
        }
        Firearm f = (Firearm) Dungeon.hero.belongings.weapon();
        f.addDamage = this;
        return f.getfiredamage();
    }
    @Override
    public int proc(Char attacker, Char defender, int damage) {
        // The bullet's own proc runs first, then the firearm's enchantment acts on its result.
        // Only Hero attackers without MagicImmune get the enchantment.
        int dmg = super.proc(attacker, defender, damage);
        if (attacker instanceof Hero){
            KindOfWeapon equip = ((Hero) attacker).belongings.weapon();
            if (equip instanceof Firearm) {
                Weapon f = (Firearm) equip;
                if (f.enchantment != null && attacker.buff(MagicImmune.class) == null) dmg =
                        f.enchantment.proc(f, attacker, defender, dmg);
            }
        }
        return dmg;
    }

    /**
     * Returns true only when GameHooks.triggerBulletHitCell handles the landing. Every other path
     * returns false so cast() calls onHit.
     */
    public boolean onThrow(int cell , Callback onHit) {
        Char defender = Actor.findChar(cell);

        if (curUser != null && GameHooks.triggerBulletHitCell(curUser, this, cell, defender, onHit)) {
            return true;
        }
        // A shot landing on the shooter's own cell takes the empty-cell branch. A white splash
        // marks a shoot() call that returned false.
        if (defender != null && defender != curUser) {
            if (!curUser.shoot(defender, this)) {
                Splash.at(cell, 0xFFFFFF, 1);
            }
            onLanding(curUser,cell,defender);
            return false;
        } else {
            // The empty-cell path clears parent and uses a different splash colour, then calls
            // onLanding with no enemy.
            parent = null;
            Splash.at(cell, 0xCC99FFFF, 1);
            onLanding(curUser,cell, null);
            return false;
        }
    }

    @Override
    public boolean suppressSlotEmitter() {
        return true;
    }

    //switch bullets into the firearm's slots
    public int switchBullet(Firearm firearm, int from, int to){

        int transfered = to - from;

        if (transfered > quantity()) {
            transfered = quantity();
        }

        for (int i = 0 ; i < transfered ; i++){

            Bullet b = (Bullet) duplicate();

            if (b != null) {
                b.quantity(1);

                firearm.bulletslot.add(b);
            }
        }

        quantity -= transfered;
        // An emptied stack is removed from the backpack so no zero-quantity item stays behind.
        if (quantity == 0) detachAll(Dungeon.hero.belongings.backpack);

        return transfered;
    }

    @Override
    public void onThrow(int cell) {
        onThrow(cell, null);
    }

    @Override
    public void throwSound() {
        // Silent while Firearm.busyFiring is set. A hook may swap the firearm's sound, and it
        // mutes the shot by returning null or an empty string.
        if (!Firearm.busyFiring && Dungeon.hero != null) {
            KindOfWeapon weapon = Dungeon.hero.belongings.weapon();
            if (weapon instanceof Firearm) {
                Firearm firearm = (Firearm) weapon;
                String base = firearm.fireSound != null ? firearm.fireSound : "sounds/atk_spiritbow.mp3";
                base = GameHooks.triggerFirearmSound(Dungeon.hero, firearm, base);
                if (base == null || base.isEmpty()) return;
                // Volume falls between 0.2125 and 0.25 (0.85-1 scaled by 0.25), and pitch varies
                // by plus or minus 10%.
                float vol = Random.Float(0.85f, 1f) * 0.25f;
                float pitch = Random.Float(0.9f, 1.1f);
                Sample.INSTANCE.play(base, vol, pitch);
            }
        }
    }

    public int color(){return 0xFFE6C280;}

    /**
     * The hook picks a trail type, starting from 0. -1 means no trail, 1 sparks, 2 flames,
     * anything else smoke. Type 0 also gives no trail once cast() has set a positive flightSpeed.
     * Without a Firearm the trail is always smoke.
     */
    @Override
    public Emitter emitter() {
        if (Dungeon.hero != null) {
            KindOfWeapon weapon = Dungeon.hero.belongings.weapon();
            if (weapon instanceof Firearm) {
                Firearm firearm = (Firearm) weapon;
                int type = GameHooks.triggerFirearmBulletTrail(Dungeon.hero, firearm, 0);
                if (type == -1 || (type == 0 && flightSpeed > 0f)) return null;
                Emitter emitter = new Emitter();
                emitter.pos(5, 5);
                emitter.fillTarget = false;
                if (type == 1) {
                    emitter.pour(SparkParticle.FACTORY, 0.03f);
                } else if (type == 2) {
                    emitter.pour(FlameParticle.FACTORY, 0.03f);
                } else {
                    emitter.pour(SmokeParticle.FACTORY, 0.05f);
                }
                return emitter;
            }
        }
        Emitter emitter = new Emitter();
        emitter.pos(5, 5);
        emitter.fillTarget = false;
        emitter.pour(SmokeParticle.FACTORY, 0.05f);
        return emitter;
    }
    @Override
    public String defaultAction() {
        // With no default action, tapping a bullet does nothing beyond opening its action list.
        return null;
    }

    @Override
    public boolean isIdentified() {
        return true;
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/itemsfire.png";
    }

    public BulletLook look() {
        return BulletLook.basic();
    }

    @Override
    public TextureFilm itemFilm() {
        return Firearms.film;
    }

    /**
     * min and max are equal, so the fallback missile roll is fixed: 4 at level 0 and 6 at level 1.
     */
    @Override
    public int min(int lvl) {
        return  lvl*2 + 4;
    }

    @Override
    public int max(int lvl) {
        return  lvl*2 + 4;
    }

    @Override
    public float itemMissileScale() {
        return 0.5f;
    }

    /**
     * The equipped firearm's hit sound replaces the bullet's own. The bullet's sound plays only
     * when no Firearm is held.
     */
    @Override
    public void hitSound(float pitch) {
        if (Dungeon.hero != null) {
            KindOfWeapon weapon = Dungeon.hero.belongings.weapon();
            if (weapon instanceof Firearm) {
                ((Firearm) weapon).hitSound(pitch);
                return;
            }
        }
        Sample.INSTANCE.play(hitSound, 1, pitch * hitSoundPitch);
    }

    @Override
    public int image() {
        if (Dungeon.hero != null) {
            KindOfWeapon weapon = Dungeon.hero.belongings.weapon();
            if (weapon instanceof Firearm) {
                Firearm firearm = (Firearm) weapon;
                // The hook may swap the sprite index based on the equipped firearm and is handed
                // the default index.
                return GameHooks.triggerFirearmBulletImage(Dungeon.hero, firearm, super.image());
            }
        }
        return super.image();
    }

    @Override
    public final float itemSpriteScale() {
        return EnhancedItemVisuals.spriteScale(this);
    }

    @Override
    public final float itemDrawOffsetX() {
        return EnhancedItemVisuals.drawOffsetX(this);
    }

    @Override
    public final float itemDrawOffsetY() {
        return EnhancedItemVisuals.drawOffsetY(this);
    }

    /**
     * Resolves an aimed shot to a landing cell and passes it to cast(). Point-blank shots and
     * near-zero spread go straight to the target. Otherwise an offset angle is sampled: inside the
     * target's angular size it hits, otherwise the ray is turned off the target.
     */
    public void shoot(Hero user, Ballistica shot, Callback onHit) {
        // The full cone in degrees used when no Firearm is equipped. A Firearm's effective spread
        // replaces it.
        float spreadAngle = 9f;
        if (Dungeon.hero != null) {
            KindOfWeapon weapon = Dungeon.hero.belongings.weapon();
            if (weapon instanceof Firearm) {
                spreadAngle = ((Firearm) weapon).getEffectiveSpreadAngle();
            }
        }

        sureHit = false;
        final int target = shot.collisionPos;
        final int source = shot.sourcePos;
        Char targetChar = Actor.findChar(target);

        // An adjacent target plus a ready PointBlankShotTrait skips spread entirely and sets
        // sureHit.
        if (user != null && targetChar != null && Dungeon.level.adjacent(user.pos, targetChar.pos)) {
            if (Trait.hasTrait(user, PointBlankShotTrait.class)) {
                PointBlankShotTrait t = Trait.getTrait(user, PointBlankShotTrait.class);
                if (t != null && t.isReady()) {
                    sureHit = true;
                    cast(user, target, onHit);
                    return;
                }
            }
        }
        // Spread at or below 0.01 degrees is treated as none.
        if (spreadAngle <= 0.01f) {
            cast(user, target, onHit);
            return;
        }

        // Both points are moved to cell centres so the angle runs between tile centres.
        PointF from = new PointF(Dungeon.level.cellToPoint(source));
        from.x += 0.5f;
        from.y += 0.5f;
        PointF to = new PointF(Dungeon.level.cellToPoint(target));
        to.x += 0.5f;
        to.y += 0.5f;
        float baseAngle = PointF.angle(from, to);
        // spreadAngle is the full cone in degrees, so half of it is converted to radians: 20
        // degrees gives about 0.1745 rad and a sigma of about 0.087 rad.
        float maxSpread = spreadAngle / 2f * ((float) Math.PI / 180f);
        float offset = sampleSpreadOffset(maxSpread);

        if (targetChar != null && targetChar != user) {
            float distance = PointF.distance(from, to);
            float radius = targetRadius(targetChar);
            // The angular half-width of the target is asin(radius/distance), with the ratio capped
            // at 1 and the distance floored at 0.01. Distance 5 with radius 0.35 gives asin(0.07),
            // about 0.070 rad or 4 degrees.
            float hitSpread = (float) Math.asin(Math.min(1f, radius / Math.max(0.01f, distance)));
            if (Math.abs(offset) <= hitSpread) {
                cast(user, target, onHit);
                return;
            }
            // the shot missed the target: turn further away until the ray no longer passes through its cell
            float step = 0.5f * ((float) Math.PI / 180f);
            // Turns in half-degree steps the way the offset already leans. It stops at the larger
            // of |offset| and maxSpread plus 45 degrees, so the loop always ends.
            float dir = offset >= 0 ? 1f : -1f;
            float maxAngle = Math.max(Math.abs(offset), maxSpread) + (float) Math.PI * 0.25f;
            Ballistica corrected = rayAt(from, source, baseAngle + offset, shot.collisionProperties);
            // subPath from index 1 leaves the source cell out, so the loop turns only while the
            // target cell is still on the path.
            while (corrected.subPath(1, corrected.dist).contains(shot.collisionPos) && Math.abs(offset) < maxAngle) {
                offset += dir * step;
                corrected = rayAt(from, source, baseAngle + offset, shot.collisionProperties);
            }
            cast(user, corrected.collisionPos, onHit);
            return;
        }

        // With no other char on the target cell, the offset ray lands wherever its Ballistica
        // collides.
        Ballistica corrected = rayAt(from, source, baseAngle + offset, shot.collisionProperties);
        cast(user, corrected.collisionPos, onHit);
    }

}
