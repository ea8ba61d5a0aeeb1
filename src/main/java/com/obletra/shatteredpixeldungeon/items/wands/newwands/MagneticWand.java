package com.obletra.shatteredpixeldungeon.items.wands.newwands;

import PathUtils.BufferUtils2;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.VectorField;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.GravityWaveEffect;
import com.obletra.shatteredpixeldungeon.effects.MagneticBoltEffect;
import com.obletra.shatteredpixeldungeon.effects.MagneticFieldModel;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.levels.traps.TenguDartTrap;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Group;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Base for the two magnetic wands. Subclasses only choose kind() and fieldClass(). A one-charge
 * cast makes a shockwave; a cast with more charges seeds a lasting field of fieldClass().
 */
public abstract class MagneticWand extends Wand implements CustomItemTexture {

	{
		collisionProperties = 7;
	}

	public MagneticWand() {
	}

	public abstract MagneticFieldModel.Kind kind();

	public abstract Class<? extends MagneticField> fieldClass();

	// Radius of the single-charge shockwave; grows with the wand level.
	public int waveRange() {
		// Example: level 0 gives 3, level 3 gives 4, level 7 gives 5.
		return 3 + (buffedLvl() / 3);
	}

	@Override
	public int chargesPerCast() {
		// Every cast spends all current charges, and at least one. With 4 charges, 4 are spent and
		// releasing() also returns 4.
		return Math.max(1, curCharges);
	}

	@Override
	public void fx( Ballistica bolt, Callback callback ) {
		//target the end of the ballistica, just like with a standard wand,
		//so the shot visually lands on the ground / wall the path resolved to
		MagneticBoltEffect.cast(kind(),
				Item.curUser.sprite.center(),
				DungeonTilemap.raisedTileCenterToWorld(bolt.collisionPos),
				callback);
		Sample.INSTANCE.play( Assets.Sounds.ZAP );
	}

	@Override
	public void onZap( Ballistica bolt ) {

		//if the bolt ended in a solid tile, use the tile just before it
		//(or the first open neighbour if there is none)
		int target = bolt.collisionPos;
		if (Dungeon.level.solid[target]) {
			// dist 0 means no cell comes before the collision, so the first open neighbour is
			// used. If every neighbour is solid, the target stays on the solid cell.
			if (bolt.dist <= 0) {
				for (int off : PathFinder.NEIGHBOURS8) {
					int c = target + off;
					if (c >= 0 && c < Dungeon.level.length() && !Dungeon.level.solid[c]) {
						target = c;
						break;
					}
				}
			} else {
				// This is the last open cell on the path before the wall.
				target = bolt.path.get(bolt.dist - 1);
			}
		}

		int releasing = releasing();
		// The choice between wave and field rests on curCharges as it stands when onZap runs.
		if (releasing <= 1) {
			wave(target, bolt);
		} else {
			GameScene.add( Blob.seed(target, releasing, fieldClass()) );
			// Runs only after the new field has been added to the scene.
			MagneticField.checkCollapse(Dungeon.level);
		}
	}

	// The released field scales with the charges spent; always >= 1.
	private int releasing() {
		return Math.max(1, curCharges);
	}

	// Single-charge cast: a shockwave around the target cell.
	// Gravity: a char on the epicentre is damaged, others are pulled toward it.
	// Repulsion: chars are thrown away from the epicentre; a char on the
	// epicentre is thrown along the bolt's direction.
	private void wave(int cell, Ballistica bolt) {
		boolean gravity = kind() == MagneticFieldModel.Kind.GRAVITY;
		int range = waveRange();
		// The push target lies one cell past the blast radius, so the kick path reaches beyond it.
		// Example: range 3 gives span 4.
		int boltSpan = range + 1;
		Camera.main.shake(2, 0.2f);

		// Trigger every trap in the blast area.
		for (int i = -range; i <= range; i++) {
			for (int j = -range; j <= range; j++) {
				int p = BufferUtils2.index(Dungeon.level, i, cell + j);
				// Cells off either end of the map array are skipped.
				if (p < 0 || p >= Dungeon.level.length()) continue;
				// Trap cells are limited to the same distance test used for chars below.
				if (Dungeon.level.distance(cell, p) > range) continue;
				if (Dungeon.level.traps.get(p) instanceof TenguDartTrap) continue; //DON'T trigger tengu dart traps
				Dungeon.level.pressCell(p);
			}
		}

		// Collect every living, movable char inside the blast radius
		// (including the user).
		ArrayList<Char> affected = new ArrayList<>();
		int W = Dungeon.level.width();
		for (Char ch : Actor.chars()) {
			// Dead chars and IMMOVABLE chars are never collected, so they are neither damaged nor
			// moved.
			if (!ch.isAlive() ||
					Char.hasProp(ch, Char.Property.IMMOVABLE)) continue;
			if (Dungeon.level.distance(ch.pos, cell) > range) continue;
			//when the hero casts, only affect chars if either the char or the epicentre is in the FOV
			if(Dungeon.level.heroFOV[ch.pos]
					|| Dungeon.level.heroFOV[cell]
					|| !(Item.curUser instanceof Hero)) {
				affected.add(ch);
			}
		}

		//render the wave effect
		PointF center = DungeonTilemap.tileCenterToWorld(cell);
		// Built before the throws below, while chars still stand on their pre-wave cells.
		GameScene.effectGroup(new GravityWaveEffect(
				center, cell, range, !gravity, true, affected, 0, this));
		emitFieldParticles(cell, gravity);

		//now apply the physics effects to all affected chars
		for (Char ch : affected) {
			wandProc(ch, 1);
			int dist = Dungeon.level.distance(ch.pos, cell);
			if (gravity) {
				//a char on the epicentre takes damage, everything else is
				//pulled toward the epicentre by up to its distance
				if (ch.pos == cell) {
					// Example: level 2 rolls between 3 and 7.
					ch.damage(Hero.heroDamageIntRange(buffedLvl()+1, (buffedLvl()*2)+3), this);
				} else {
					// dist is already at most range, so this is dist with a floor of 1. Example:
					// dist 2 pulls 2 cells.
					int pull = Math.max(1, Math.min(range, dist));
					WandOfBlastWave.throwChar(ch, new Ballistica(ch.pos, cell,
							Ballistica.MAGIC_BOLT), pull, false, true, this, null, 0.18f, 0f);
				}
			} else {
				//push chars away from the epicentre;
				//the epicentre char is kicked along the bolt that fired it.
				int shove = 1 + Math.round(buffedLvl()/2f);
				Ballistica kick;
				if (ch.pos == cell) {
					int to;
					// The char keeps moving along the bolt's own path, to the cell after the
					// collision.
					if (bolt != null && bolt.path.size() > bolt.dist + 1) {
						to = bolt.path.get(bolt.dist + 1);
					} else {
						// Otherwise it keeps going along the user-to-char step. Example: user at
						// 10, char at 12 aims at 14. With no user, or the user on that cell, the
						// offset is 1.
						int behind = Item.curUser != null
								&& Item.curUser.pos != ch.pos
								? ch.pos - Item.curUser.pos : 1;
						to = ch.pos + behind;
					}
					kick = new Ballistica(ch.pos, to, Ballistica.MAGIC_BOLT);
				} else {
					int dx = (ch.pos % W) - (cell % W);
					int dy = (ch.pos / W) - (cell / W);
					// Example: char 2 right and 1 down of the cell, span 4, aims at ch.pos + 8 +
					// 4*W.
					// kept inside the map, or a target past the left or right edge wraps onto another row
					int tx = Math.max(0, Math.min(W - 1, ch.pos % W + dx * boltSpan));
					int ty = Math.max(0, Math.min(Dungeon.level.height() - 1, ch.pos / W + dy * boltSpan));
					int to = tx + ty * W;
					kick = new Ballistica(ch.pos, to, Ballistica.MAGIC_BOLT);
				}
				WandOfBlastWave.throwChar(
						ch, kick, shove, false, true, this, null, 0.18f, 0f);
			}
		}
	}

	// Small burst of palette-coloured particles at the epicentre: they move
	// inward for gravity and outward for repulsion.
	private void emitFieldParticles(int cell, boolean gravity) {
		PointF c = DungeonTilemap.tileCenterToWorld(cell);
		// Particles go into the hero sprite's group; nothing is emitted without a hero sprite.
		Group me = Dungeon.hero != null && Dungeon.hero.sprite != null ?
				Dungeon.hero.sprite.parent : null;
		if( me == null) return; //no group to put content, skip. 
		int[] palette = gravity ? MagneticFieldModel.PAL_GRAVITY
				: MagneticFieldModel.PAL_REPULSE;
		int count = 6 + Random.Int(4);
		for (int i = 0; i < count; i++) {
			// recycle() reuses dead particles before making new ones.
			FieldParticle p = (FieldParticle) me.recycle(FieldParticle.class);
			me.bringToFront(p);
			int col = palette[Random.Int(palette.length)];
			p.reset(c.x + Random.Float(-3 , 3),
					c.y + Random.Float(-3 , 3), col, gravity);
		}
	}

	// Small shrinking pixel particle for the magnetic field burst.
	public static class FieldParticle extends PixelParticle.Shrinking {
		public void reset(float x, float y, int col, boolean gravity) {
			revive();
			this.x = x;
			this.y = y;
			// The mask keeps only the RGB bits of the palette entry.
			color(col & 0xFFFFFF);
			size(Random.Float(1, 2));
			//gravity particles flow from the outside toward the centre
			//(position is back-projected so they end at the centre)
			//repulsion particles bloom outward from the centre
			this.lifespan = this.left = Random.Float(0.35f, 0.55f);
			float ang = Random.Float(PointF.PI2);
			float d = Random.Float(20, 40);
			if (gravity) {
				this.speed.polar(ang, -d);
				// The particle starts at centre minus speed times lifespan, so at constant speed
				// it ends on the centre.
				this.x = x - this.speed.x * this.lifespan;
				this.y = y - this.speed.y * this.lifespan;
			} else {
				this.speed.polar(ang, d);
			}
		}
	}

	// Staff melee hit: give the defender a vector field pushing it away from
	// the attacker (repulsion) or pulling it toward the attacker (gravity).
	@Override
	public void onHit(MagesStaff staff, Char attacker, Char defender, int damage) {
		if (!defender.isAlive() ||
				Char.hasProp(defender, Char.Property.IMMOVABLE)) return;

		int W = Dungeon.level.width();
		float dx = (defender.pos % W) - (attacker.pos % W);
		float dy = (defender.pos / W) - (attacker.pos / W);
		// The floor avoids a division by zero when both share a cell; the vector is then zero
		// anyway.
		float len = (float) Math.max(0.001, Math.hypot(dx, dy));
		// Example: defender one cell right of the attacker, repulsion adds (0.5, 0).
		final float force = (kind()==MagneticFieldModel.Kind.GRAVITY) ? -.5f : .5f;
		
		//affect them with a vector field, pushing away from the user (if repulsion) or toward (if gravity).  
		VectorField v = Buff.affect(defender, VectorField.class);
		v.add(dx / len * force, dy / len * force);
	}

	@Override
	public void staffFx( MagesStaff.StaffParticle particle ) {
		int[] palette = kind() == MagneticFieldModel.Kind.GRAVITY
				? MagneticFieldModel.PAL_GRAVITY : MagneticFieldModel.PAL_REPULSE;
		// Only the first three palette entries are used, so each palette needs at least three.
		particle.color( palette[Random.Int(3)] & 0xFFFFFF );
		particle.am = 0.7f;
		particle.setLifespan( 1.2f );
		particle.speed.polar( Random.Float(PointF.PI2), kind() == MagneticFieldModel.Kind.GRAVITY ? -2 : 2 );
		particle.setSize( 0.5f, 1.5f );
		particle.radiateXY( kind() == MagneticFieldModel.Kind.GRAVITY ? 3f : 0.5f );
	}

	@Override
	public final float itemSpriteScale()          { return EnhancedItemVisuals.spriteScale(this);      }
	@Override
	public final float itemMissileScale()         { return EnhancedItemVisuals.missileScale(this);     }
	@Override
	public final boolean suppressSlotEmitter()    { return EnhancedItemVisuals.suppressEmitter(this);  }
	@Override
	public final float itemDrawOffsetX()          { return EnhancedItemVisuals.drawOffsetX(this);      }
	@Override
	public final float itemDrawOffsetY()          { return EnhancedItemVisuals.drawOffsetY(this);      }
	/**
	 * Frame indices in `image` refer to this sheet through itemFilm().
	 */
	@Override public Object itemTexture()          { return "fpd/png/new_items.png";   }
	@Override public TextureFilm itemFilm()        { return NewItemsSpriteSheet.film;   }

}
