/*
 * Tier-5 bowstring weapon with one round of ammo; each shot fires two linked projectiles. doLoad
 * takes one bolt from the hero's CrossbowBolt stack and keeps a reference to that stack, which
 * later bolts use as their parent stack. doFire opens a cell selector, and the emitter listener
 * spends the round and fires one of two chains at random. One chain is a blue StarArrow followed
 * by a bolt; the other is a bolt followed by a yellow StarArrow. The second shot starts from the
 * first shot's landing callback, and the hero stays busy until the final callback calls
 * spendAndNext. Equipping and unequipping add and remove BowstringBuff.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.bowstring;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.BowstringBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewMissilesSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.GeminiTitle;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class Gemini extends BowstringWeapon {

    /**
     * Backpack stack the last load came from; getLoadedBolt and each fired bolt's parent stack
     * refer to it.
     */
    private CrossbowBolt loadedBoltStack;

    /**
     * A null cell means the selection was cancelled, and then nothing is spent.
     */
    private CellSelector.Listener emitter = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer cell) {
            if (cell != null) {
                // Checked again because ammo may have changed between doFire opening the selector
                // and the cell being chosen.
                if (ammo < 1) return;
                ammo--;
                updateQuickslot();
                SpecialWeaponBuffs.updateWeaponBuffUI();
                final Hero hero = Dungeon.hero;
                if (hero == null) return;

                // Keeps the hero from acting while projectiles are in flight; spendAndNext in
                // whichever callback ends the chain releases the turn.
                hero.busy();

                // 50% chance to lead with a blue star arrow, otherwise with a bolt.

                if (Random.Int(2) == 0) {

                    // BLUE STAR ARROW FIRE
                    final StarArrow blueStarArrow = new StarArrow();
                    // isBlue selects the colour of the impact effect in StarArrow.onThrow.
                    blueStarArrow.isBlue = true;
                    // Aiming, the impact and the target check use the landing cell from throwPos;
                    // the raw selected cell is still passed to castDelay and to the second shot's
                    // throwPos.
                    final int starTargetPos = blueStarArrow.throwPos(hero, cell);
                    hero.sprite.zap(starTargetPos);
                    blueStarArrow.throwSound();

                    // Captured before the flight so the landing callback can tell whether this
                    // character died or left the cell.
                    final Char starEnemy = Actor.findChar(starTargetPos);
                    QuickSlotButton.target(starEnemy);
                    final float starAttackDelay = blueStarArrow.castDelay(hero, cell);

                    final Callback onStarArrowFired = new Callback() {
                        @Override
                        public void call() {
                            // StarArrow.onThrow calls curUser.shoot, so curUser must be set before
                            // it runs.
                            curUser = hero;
                            blueStarArrow.onThrow(starTargetPos);
                            // If the arrow's target died or moved, the chain stops and only the
                            // arrow's delay is spent. If no character was at the cell, the bolt
                            // still fires.
                            if (starEnemy != null && (!starEnemy.isAlive() || Actor.findChar(starTargetPos) != starEnemy)) {
                                hero.spendAndNext(starAttackDelay);
                                return;
                            }

                            // Bolt fires after the star arrow lands
                            final CrossbowBolt secondBolt = new CrossbowBolt();
                            // Marks the bolt as fired from a bow rather than thrown by hand.
                            secondBolt.isFiredFromBow = true;

                            if (getLoadedBoltStack(Gemini.this) != null) {
                                secondBolt.setParentStack(getLoadedBoltStack(Gemini.this));
                            }

                            final int secondBoltTargetPos = secondBolt.throwPos(hero, cell);
                            hero.sprite.zap(secondBoltTargetPos);
                            secondBolt.throwSound();

                            final Char secondBoltEnemy = Actor.findChar(secondBoltTargetPos);
                            QuickSlotButton.target(secondBoltEnemy);
                            final float secondBoltAttackDelay = secondBolt.castDelay(hero, cell);

                            final Callback onSecondBoltFired = new Callback() {
                                @Override
                                public void call() {
                                    curUser = hero;
                                    secondBolt.onThrow(secondBoltTargetPos);
                                    // Ends the chain; only the bolt's delay is spent on this path,
                                    // not the star arrow's.
                                    hero.spendAndNext(secondBoltAttackDelay);
                                }
                            };

                            // Reuses a MissileSprite from the hero sprite's parent; reset animates
                            // the flight and runs the callback when it arrives.
                            final MissileSprite secondBoltSprite = (MissileSprite) ((Gizmo) hero.sprite).parent.recycle(MissileSprite.class);

                            if (secondBoltEnemy != null) {
                                secondBoltSprite.reset(hero.sprite, secondBoltEnemy.sprite, secondBolt, onSecondBoltFired);
                            } else {
                                secondBoltSprite.reset(hero.sprite, secondBoltTargetPos, secondBolt, onSecondBoltFired);
                            }
                        }
                    };

                    final MissileSprite starSprite = (MissileSprite) ((Gizmo) hero.sprite).parent.recycle(MissileSprite.class);

                    if (starEnemy != null) {
                        starSprite.reset(hero.sprite, starEnemy.sprite, blueStarArrow, onStarArrowFired);
                    } else {
                        starSprite.reset(hero.sprite, starTargetPos, blueStarArrow,onStarArrowFired);
                    }
                    // Blue tint, matching the blue constellation trail attached next.
                    starSprite.hardlight(0.2f, 0.6f, 1.0f);

                    GeminiTitle.GeminiConstellationTrail.attach(starSprite, true);

                } else {

                    // NOT BLUE YELLOW STAR ARROW
                    final Callback onSecondStarFired = new Callback() {
                        @Override
                        public void call() {
                            StarArrow secondStarArrow = new StarArrow();
                            // Yellow variant: a false value gives the yellow impact effect and
                            // trail.
                            secondStarArrow.isBlue = false;
                            final int secondStarTargetPos = secondStarArrow.throwPos(hero, cell);
                            hero.sprite.zap(secondStarTargetPos);
                            secondStarArrow.throwSound();

                            final Char secondStarEnemy = Actor.findChar(secondStarTargetPos);
                            QuickSlotButton.target(secondStarEnemy);
                            final float secondStarAttackDelay = secondStarArrow.castDelay(hero, cell);

                            final Callback onSecondStarArrowFired = new Callback() {
                                @Override
                                public void call() {
                                    curUser = hero;
                                    secondStarArrow.onThrow(secondStarTargetPos);
                                    // Ends the bolt-first chain; only the star arrow's delay is
                                    // spent here.
                                    hero.spendAndNext(secondStarAttackDelay);
                                }
                            };

                            final MissileSprite secondStarSprite = (MissileSprite) ((Gizmo) hero.sprite).parent.recycle(MissileSprite.class);

                            if (secondStarEnemy != null) {
                                secondStarSprite.reset(hero.sprite, secondStarEnemy.sprite, secondStarArrow, onSecondStarArrowFired);
                            } else {
                                secondStarSprite.reset(hero.sprite, secondStarTargetPos, secondStarArrow, onSecondStarArrowFired);
                            }
                            // Yellow tint, matching the trail attached with false.
                            secondStarSprite.hardlight(1.0f, 0.9f, 0.1f);

                            GeminiTitle.GeminiConstellationTrail.attach(secondStarSprite, false);
                        }
                    };

                    // Hero shoots a bolt, then follows with a star arrow unless the bolt's target died or moved.

                    final CrossbowBolt bolt = new CrossbowBolt();
                    // The bolt-first chain reuses the parent-stack setup from the other branch,
                    // but this bolt flies first.
                    bolt.isFiredFromBow = true;

                    if (getLoadedBoltStack(Gemini.this) != null) {
                        bolt.setParentStack(getLoadedBoltStack(Gemini.this));
                    }

                    final int boltTargetPos = bolt.throwPos(hero, cell);
                    hero.sprite.zap(boltTargetPos);
                    bolt.throwSound();

                    final Char boltEnemy = Actor.findChar(boltTargetPos);
                    QuickSlotButton.target(boltEnemy);
                    final float boltAttackDelay = bolt.castDelay(hero, cell);

                    final Callback chainShot = new Callback() {
                        @Override
                        public void call() {
                            curUser = hero;
                            bolt.onThrow(boltTargetPos);
                            // Same stop rule as the blue chain: a target that died or moved ends
                            // the turn with the bolt's delay; an empty cell still lets the star
                            // arrow follow.
                            if (boltEnemy != null && (!boltEnemy.isAlive() || Actor.findChar(boltTargetPos) != boltEnemy)) {
                                hero.spendAndNext(boltAttackDelay);
                                return;
                            }
                            // Called directly inside the bolt's landing callback, so the star
                            // arrow launches only after the bolt's hit is resolved.
                            onSecondStarFired.call();
                        }
                    };

                    final MissileSprite boltSprite = (MissileSprite) ((Gizmo) hero.sprite).parent.recycle(MissileSprite.class);

                    if (boltEnemy != null) {
                        boltSprite.reset(hero.sprite, boltEnemy.sprite, bolt, chainShot);
                    } else {
                        boltSprite.reset(hero.sprite, boltTargetPos, bolt, chainShot);
                    }
                }
            }
        }

        @Override
        public String prompt() {
            return Messages.get(Gemini.class, "prompt");
        }
    };



    public Gemini() {
        image = NewColdWeapons.GEMINI;
        // With maxAmmo 1, doLoad never takes more than one bolt.
        maxAmmo = 1;
        ammo = 0;
        // Tier 5 gives a base of min 10 + lvl and max 25 + 2*lvl.
        tier = 5;
        loadedBoltStack = null;
    }

    public static CrossbowBolt getLoadedBoltStack(Gemini m) {return m.loadedBoltStack;}

    @Override
    public boolean doEquip(Hero hero) {
        boolean result = super.doEquip(hero);
        // The buff is added only when the equip actually happened.
        if (result) BowstringBuff.addTo(hero);
        return result;
    }

    @Override
    public void doFire(Hero hero) {
        if (ammo >= 1) {
            // The shot itself happens later, inside the emitter listener, once a cell is chosen.
            GameScene.selectCell(emitter);
        } else {
            GLog.w(Messages.get(Gemini.class, "no_ammo"));
        }
    }

    @Override
    public void doLoad(Hero hero) {
        Item bolts = hero.belongings.getItem(CrossbowBolt.class);

        if (bolts != null) {
            // Example: with ammo 0 and a stack of 7, one bolt is loaded and 6 remain. With ammo
            // already at 1, loadAmount is 0, so nothing changes and no message is shown.
            int loadAmount = Math.min(maxAmmo - ammo, bolts.quantity());
            if (loadAmount > 0) {
                // The stack is remembered even if it is about to be detached, so a spent stack can
                // still act as the parent of fired bolts.
                loadedBoltStack = (CrossbowBolt) bolts;
                bolts.quantity(bolts.quantity() - loadAmount);
                if (bolts.quantity() <= 0) {
                    // Removes the stack from the backpack once its last bolt is loaded.
                    bolts.detach(hero.belongings.backpack);
                }
                ammo += loadAmount;
                GLog.i(Messages.get(Gemini.class, "loaded"));
                updateQuickslot();
                SpecialWeaponBuffs.updateWeaponBuffUI();
            }
        } else {
            GLog.w(Messages.get(Gemini.class, "no_bolts"));
        }
    }

    @Override
    public boolean doUnequip(Hero hero, boolean collect, boolean single) {
        // The buff is removed only when super.doUnequip succeeds; doEquip adds the
        // buff only when equipping succeeds.
        boolean result = super.doUnequip(hero, collect, single);
        if (result) BowstringBuff.removeFrom(hero);
        return result;
    }

    @Override
    public Item getLoadedBolt() {
        // Prefers the stack the last load came from over the base class's search of the hero's
        // belongings.
        if (loadedBoltStack != null) return loadedBoltStack;
        return super.getLoadedBolt();
    }

    /**
     * Projectile-only CrossbowBolt created fresh for each Gemini shot. It uses the bolt image and
     * an arrow hit sound, and isFiredFromBow is set in the constructor.
     */
    public static class StarArrow extends CrossbowBolt {

        public boolean isBlue = false;

        public StarArrow(){
            super();
            isFiredFromBow = true;
            image = NewMissilesSpriteSheet.CROSSBOW_BOLT;
            hitSound = "sounds/hit_arrow.mp3";
        }

        private static final Emitter.Factory BLUE_STAR_FACTORY = new Emitter.Factory() {
            @Override
            public void emit(Emitter emitter, int index, float x, float y) {
                Speck s = (Speck) emitter.recycle(Speck.class);
                s.reset(index, x, y, 1); // Particle type - change this to alter the shape if needed
                s.hardlight(0.2f, 0.6f, 1.0f); // Blue particles
            }

            @Override
            public boolean lightMode() {
                return true; // Makes it glow
            }
        };

        @Override
        public Emitter emitter() { return null; }

        @Override
        public void onThrow( int cell ) {
            parent = null;

            Char enemy = Actor.findChar( cell );
            // When the cell is empty, holds the shooter, or curUser.shoot returns false, nothing
            // further happens and nothing is dropped.
            if (enemy == null || enemy == curUser || (!curUser.shoot( enemy, this ))){
            } else {
                Visual sprite = enemy.sprite;
                // The impact effect and the hit hooks run only for a target that has a sprite.
                if (sprite != null) {
                    GeminiTitle.GeminiImpactEffect.show(sprite.center(), isBlue);
                    rangedHit( enemy, cell );
                }
            }
        }

        @Override
        public void rangedHit( Char enemy, int cell ){
            // Replaces the base hit handling entirely; a hit only triggers
            // GameHooks.triggerMissileHit.
            GameHooks.triggerMissileHit(this, curUser, enemy);
        }

        @Override
        public void rangedMiss(int cell) {
        }

        @Override
        public void throwSound() {
            // The pitch varies randomly between 0.9 and 1.1 so repeated shots do not sound
            // identical.
            Sample.INSTANCE.play( "sounds/atk_spiritbow.mp3", 1, Random.Float( 0.9f, 1.1f ) );
        }
    }
}
