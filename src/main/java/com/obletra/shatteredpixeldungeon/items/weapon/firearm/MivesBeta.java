/*
 * Turns a four-pellet shotgun into a fireball launcher. While fireballCharged is set,
 * defaultAction, doFire and shootAt replace the normal shot with a bolt that burns and damages a
 * 3x3 area, scaled by consumedBullets. Both fields are saved in the bundle and cleared on reload
 * or after the blast. When the magazine is empty but bullets have been counted, the quickslot
 * shows the count in a pulsing colour.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ex.RunawayCombustion;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import Easing2.Interpolation;

public class MivesBeta extends Firearm {

	/**
	 * Scales fireball damage. In this class it is only ever reset to 0, on reload and after a
	 * blast.
	 */
	public int consumedBullets = 0;
	public boolean fireballCharged = false;

	{
		image = Firearms32.MIVES_BETA;
		isFirearm32 = true;

		hitSound = Assets.Sounds.HIT_CRUSH;
		hitSoundPitch = 1.1f;

		ammunitionMax = 12;

		firemin = 2;
		fireMinGrowth = 1F;
		firemax = 8;
		fireMaxGrowth = 2F;

		spreadAngle = 38f;
		minSpreadAngle = 20f;
		maxSpreadAngle = 40f;
		recoilAngle = 5f;

		firetime = 1f;

		decaySpeed = 12f;

		fireSound = "fpd/mp3/guns/shotgun_shot.mp3";
		reloadSound = "fpd/mp3/guns/rifle_reload.mp3";
	}

	@Override
	public FirearmType getFirearmType() {
		return FirearmType.SHOTGUN;
	}

	@Override
	public int pelletsPerShot() {
		return 4;
	}

	@Override
	public int STRReq(int lvl) {
		return 19;
	}

	@Override
	public int maxFireDamage() {
		return Interpolation.interpolate((addDamage != null ? addDamage.max() : 0), 0.01f, 1f, (level() * 6) + 14);
	}

	@Override
	public int min(int lvl) {
		return (2 * lvl) + 12;
	}

	@Override
	public int max(int lvl) {
		return (6 * lvl) + 14;
	}

	@Override
	public String defaultAction() {
		if (fireballCharged) {
			usesTargeting = true;

			return "FIRE";
		}

		return super.defaultAction();
	}

	@Override
	public void doFire() {
		if (fireballCharged) {
			GameScene.selectCell(emitter);
		} else super.doFire();
	}

	@Override
	public void shootAt(Integer cell) {
		if (fireballCharged) {
			// A null cell does nothing and leaves the charge in place.
			if (cell == null) {
			} else {
				curUser = Dungeon.hero;
				curUser.busy();
				busyFiring = true;

				MagicMissile.boltFromChar(curUser.sprite.parent, MagicMissile.FIRE,
						curUser.sprite,
						cell,
						new Callback() {
							@Override
							public void call() {
								Sample.INSTANCE.play(Assets.Sounds.BLAST);
								Sample.INSTANCE.play(Assets.Sounds.BURNING);

								CellEmitter.center(cell).burst(FlameParticle.FACTORY, 15);
								CellEmitter.center(cell).burst(FireworkParticle.FACTORY, 40);

								// The centre column and row come from the cell index and the level
								// width. For example, width 32 and cell 70 give column 6, row 2.
								int centerVolley = cell % Dungeon.level.width();
								int centerRow = cell / Dungeon.level.width();

								// Damage is consumedBullets times max(level()), divided by the
								// ammunition max and then halved, never below 1. At level 0 with
								// 12 bullets counted and getAmmunitionMax() at 12, that is
								// 12*14/12/2 = 7; with none counted it is 1.
								int damage = Math.max(1, Math.round(((float) consumedBullets * max(level())) / getAmmunitionMax() / 2F));

								//sets fire to and damages the 3x3 area around the target
								for (int col = centerVolley - 1; col <= centerVolley + 1; col++) {
									for (int row = centerRow - 1; row <= centerRow + 1; row++) {
										// Checking column and row against the map bounds skips
										// tiles past the edge, so a blast on a side border does
										// not spill into the next or previous row.
										if (col >= 0 && col < Dungeon.level.width() &&
												row >= 0 && row < Dungeon.level.height()) {
											int tilePos = BufferUtils2.cellOf(Dungeon.level, row, col);
											// Fire is seeded only on insideMap tiles, but
											// characters on any in-bounds tile still take damage.
											if (Dungeon.level.insideMap(tilePos)) {
												GameScene.add(Blob.seed(tilePos, 4, Fire.class));
											}

											Char targetChar = Actor.findChar(tilePos);
											if (targetChar != null) {
												targetChar.damage(damage, curUser);
												// Only survivors get RunawayCombustion, with at
												// least one layer even at level 0.
												if (targetChar.isAlive()) {
													Buff.affect(targetChar, RunawayCombustion.class).layers = Math.max(1, level());
												}
											}
										}
									}
								}


								// settingLastActionWasFirearm is true only while spendAndNext
								// runs, while lastActionWasFirearm stays set afterwards.
								Item.curUser.settingLastActionWasFirearm = true;
								Item.curUser.lastActionWasFirearm = true;
								curUser.spendAndNext(getfiretime());
								Item.curUser.settingLastActionWasFirearm = false;
								busyFiring = false;

								// The charge and the counter are cleared only after the blast
								// resolves, which returns the gun to normal shots.
								fireballCharged = false;
								consumedBullets = 0;

								Item.updateQuickslot();
							}
						}).setSpeed(800f);
			}
		} else super.shootAt(cell);
	}

	@Override
	public String status() {
		// Shows consumed over maximum, such as "(5/12)", only when the magazine is empty and some
		// bullets were counted. Otherwise the parent status is used.
		if (ammunition == 0 && consumedBullets > 0) {
			return String.format("(%d/%d)", consumedBullets, getAmmunitionMax());
		}

		return super.status();
	}

	@Override
	public Integer slotStatusColor() {
		if (ammunition == 0 && consumedBullets > 0) {
			return 0xFF5500;
		}

		return null;
	}

	@Override
	public Integer slotDynamicStatusColor(long worldClock) {
		if (ammunition == 0 && consumedBullets > 0) {
			// sin(clock*0.008)+1.2 swings between 0.2 and 2.2 over about 785 clock units. The
			// divMulAdd result is shifted into the green byte and OR-ed with full red.
			double s = ((double)worldClock) * 0.008;
			s = (Math.sin(s) + 1.2);
			return (((int)Interpolation.divMulAdd((float) s, 2.2f, 68f, 34f)) << 8) | 0xFF0000;
		}

		return null;
	}

	@Override
	public void doLoad() {
		// The charge is cleared before super.doLoad, so reloading ends any pending fireball.
		consumedBullets = 0;
		fireballCharged = false;

		super.doLoad();
		Item.updateQuickslot();
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		consumedBullets = bundle.getInt("consumedBullets");
		fireballCharged = bundle.getBoolean("fireballCharged");
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("consumedBullets", consumedBullets);
		bundle.put("fireballCharged", fireballCharged);
	}

	public static class FireworkParticle extends PixelParticle.Shrinking {

		public static final Emitter.Factory FACTORY = new Emitter.Factory() {

			@Override
			public boolean lightMode() {
				return true;
			}

			@Override
			public void emit(Emitter emitter, int index, float x, float y) {
				FireworkParticle p = (FireworkParticle) emitter.recycle(FireworkParticle.class);
				p.reset(x, y);
			}
		};

		public FireworkParticle() {

			// Each particle picks one of four fire colours once. A positive y acceleration of 180
			// bends its path after launch.
			color( new int[]{ 0xFF3300, 0xFF7700, 0xFFBB00, 0xFFEE00 }[Random.Int(4)] );
			acc.set(0, +180);
		}

		public void reset(float x, float y) {
			revive();

			this.x = x;
			this.y = y;

			// Lifespan is 0.6–1.2, size 3–6, and the direction is random over a full turn at speed
			// 50–130, with an extra 30–70 taken off the y speed.
			left = lifespan = Random.Float(0.6f, 1.2f);

			size = Random.Float(3, 6);

			float angle = Random.Float(6.2831855f);
			float speed = Random.Float(50, 130);
			this.speed.set(
					(float)Math.cos(angle) * speed,
					(float)Math.sin(angle) * speed - Random.Float(30, 70));
		}

		@Override
		public void update() {
			super.update();
			// am is set to the share of life left, from 1 at reset down to 0.
			am = left / lifespan;
		}
	}

}
