/*
 * Maintains gravity and repulsion fields that push characters through a VectorField buff, and
 * makes a gravity cell and a repulsion cell destroy each other when they come close enough. Each
 * tick, act runs the inherited Blob update and then checkCollapse tests the two level blobs
 * against each other. After that, a render-thread task brings the per-cell visuals in line with
 * cur. evolve first applies forces from the current amounts and then lowers every cell by one. A
 * collapse empties both cells and takes over their visuals for the blast, then damages and throws
 * nearby non-allied characters.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs.newblobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.VectorField;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.MagneticCollapseEffect;
import com.obletra.shatteredpixeldungeon.effects.MagneticFieldEffect;
import com.obletra.shatteredpixeldungeon.effects.MagneticFieldModel;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MagneticField extends Blob {

	/**
	 * One effect per occupied cell, keyed by cell index; it is transient, so it can be null after
	 * loading, and syncVisuals recreates it in that case.
	 */
	private transient Map<Integer, MagneticFieldEffect> visuals = new HashMap<>();

	/**
	 * Every occupied cell acts on every living, movable character, so pushes from several cells
	 * add up in the same VectorField buff.
	 */
	private void applyForces( Level level ) {
		int width = level.width();
		MagneticFieldModel.Kind kind = kind();

		for (int x = area.left; x < area.right; x++) {
			for (int y = area.top; y < area.bottom; y++) {
				int cell = x + y*width;
				int amount = cur[cell];
				if (amount <= 0) {
					continue;
				}

				int radius = MagneticFieldModel.radiusTiles(amount);
				for (Char ch : Actor.chars()) {
					if (ch == null || !ch.isAlive() || Char.hasProp(ch, Char.Property.IMMOVABLE)) {
						continue;
					}

					int targetCell = ch.pos;
					// Offset from the field cell to the character, so a positive dx means the
					// character is to the right of the field.
					int dx = targetCell % width - x;
					int dy = targetCell / width - y;
					float distance = (float)Math.sqrt(dx*dx + dy*dy);
					float force = forceAt(amount, distance);

					if (force <= 0f) {
						continue;
					}

					float nx;
					float ny;
					// A character standing on the cell has no direction: gravity leaves it alone,
					// while repulsion throws it in a random direction.
					if (distance < 0.001f) {
						if (kind == MagneticFieldModel.Kind.GRAVITY) {
							continue;
						}
						double angle = Random.Float(2f*3.1415927f);
						nx = (float)Math.cos(angle);
						ny = (float)Math.sin(angle);
					} else {
						nx = dx / distance;
						ny = dy / distance;
						// Repulsion pushes along the offset, away from the cell; gravity negates
						// it to pull the character inward.
						if (kind == MagneticFieldModel.Kind.GRAVITY) {
							nx = -nx;
							ny = -ny;
						}
					}

					// Force 1 on the cell gives strength 1.5 and force 0.25 gives 1.125; a boss
					// takes half of either.
					float strength = force * 0.5f + 1f;
					if (Char.hasProp(ch, Char.Property.BOSS)) {
						strength *= 0.5f;
					}
					Buff.affect(ch, VectorField.class).add(nx * strength, ny * strength);
				}
			}
		}
	}

	/**
	 * Needs both blob kinds with volume. Gravity cells are scanned in index order against the
	 * repulsion cells, and only the first pair that meets collapses, so each call causes at most
	 * one collapse.
	 */
	public static void checkCollapse( Level level ) {
		if (level == null) {
			return;
		}

		Blob gravity = level.blobs.get( Gravity.class );
		Blob repulse = level.blobs.get( Repulse.class );
		if (!(gravity instanceof MagneticField) || !(repulse instanceof MagneticField)) {
			return;
		}
		if (gravity.volume <= 0 || repulse.volume <= 0) {
			return;
		}

		int width = level.width();

		for (int source = 0; source < gravity.cur.length; source++) {
			int sourceAmount = gravity.cur[source];
			if (sourceAmount <= 0) {
				continue;
			}

			for (int sink = 0; sink < repulse.cur.length; sink++) {
				int sinkAmount = repulse.cur[sink];
				if (sinkAmount <= 0) {
					continue;
				}

				float distance = level.trueDistance( source, sink );
				if (meets( sourceAmount, sinkAmount, distance )) {
					collapse( level, (MagneticField)gravity, source, sourceAmount, (MagneticField)repulse, sink, sinkAmount );
					return;
				}
			}
		}
	}

	private static void collapse( Level level, MagneticField source, int sourceCell, int sourceAmount,
								  MagneticField sink, int sinkCell, int sinkAmount ) {
		int width = level.width();
		float sinkWeight = sinkAmount / (float)(sourceAmount + sinkAmount);
		// the collapse point lies between both fields, weighted towards the stronger one
		int sourceX = sourceCell % width;
		// For example, a source at x 0 with amount 1 and a sink at x 10 with amount 3 give weight
		// 0.75, which puts centerX at 8.
		int centerX = Math.round( (sinkCell % width - sourceX) * sinkWeight + sourceX );
		int sourceY = sourceCell / width;
		int center = Math.round( (sinkCell / width - sourceY) * sinkWeight + sourceY ) * width + centerX;

		// A center off the map or inside a solid cell falls back to the source cell, then the sink
		// cell, then the first open neighbour of the computed center, and finally the source cell
		// regardless.
		if (center < 0 || center >= level.length() || level.solid[center]) {
			if (!level.solid[sourceCell]) {
				center = sourceCell;
			} else if (!level.solid[sinkCell]) {
				center = sinkCell;
			} else {
				for (int i : PathFinder.NEIGHBOURS8) {
					int cell = center + i;
					if (cell >= 0 && cell < level.length() && !level.solid[cell]) {
						center = cell;
						break;
					}
				}
				if (center < 0 || center >= level.length() || level.solid[center]) {
					center = sourceCell;
				}
			}
		}

		// Visuals are taken out of the map before the cells are zeroed, so the next syncVisuals
		// does not dissipate them while the collapse animation is using them.
		MagneticFieldEffect sourceVisual = source.takeOrCreateVisual( sourceCell, sourceAmount );
		MagneticFieldEffect sinkVisual = sink.takeOrCreateVisual( sinkCell, sinkAmount );

		source.volume -= source.cur[sourceCell];
		source.cur[sourceCell] = 0;
		sink.volume -= sink.cur[sinkCell];
		sink.cur[sinkCell] = 0;

		int radius = collapseRadius( sourceAmount, sinkAmount );
		ArrayList targets = new ArrayList();
		ArrayList damages = new ArrayList();
		// Targets and damage values are fixed now, from the positions at collapse time, but they
		// are applied only when the task runs.
		for (Char ch : Actor.chars()) {
			if (ch == null || !ch.isAlive() || ch.alignment == Char.Alignment.ALLY) {
				continue;
			}

			float distance = level.trueDistance( ch.pos, center );
			int damage = collapseDamage( sourceAmount, sinkAmount, distance );
			if (damage > 0) {
				targets.add( ch );
				damages.add( damage );
			}
		}

		final int impactCell = center;
		Runnable task = () -> applyCollapseDamage( targets, damages, width, impactCell );
		// The animation plays only when the hero can see the center or either cell, and the effect
		// runs the task itself; otherwise the visuals are dropped and the damage lands at once.
		if (Game.scene() instanceof GameScene && level.heroFOV != null &&
				(level.heroFOV[center] || (sourceCell >= 0 && level.heroFOV[sourceCell]) || (sinkCell >= 0 && level.heroFOV[sinkCell]))) {
			MagneticCollapseEffect.cast( Dungeon.hero, center, sinkCell, sourceCell, sinkVisual, sourceVisual, task, null, null );
		} else {
			if (sourceVisual != null) {
				sourceVisual.killImmediately();
			}
			if (sinkVisual != null) {
				sinkVisual.killImmediately();
			}
			Sample.INSTANCE.play( "sounds/blast.mp3" );
			task.run();
		}
	}

	/**
	 * Damage falls off linearly from 3 times the sum of the amounts at the center. For example,
	 * amounts 2 and 3 give radius 4, damage 15 at distance 0, 3 at distance 4, and none beyond
	 * that.
	 */
	public static int collapseDamage( int sourceAmount, int sinkAmount, float distance ) {
		int radius = collapseRadius( sourceAmount, sinkAmount );
		if (distance > radius) {
			return 0;
		}
		return Math.round( (radius + 1 - distance) * ((sourceAmount + sinkAmount) * 3f) / (radius + 1f) );
	}

	public static int collapseRadius( int sourceAmount, int sinkAmount ) {
		return Math.max( sourceAmount, sinkAmount ) + 1;
	}

	/**
	 * Force falls off linearly from 1 on the cell to 1/(radius+1) at the edge; with radius 3,
	 * distance 3 gives 0.25 and anything farther gives 0.
	 */
	public static float forceAt( int amount, float distance ) {
		int radius = MagneticFieldModel.radiusTiles(amount);
		if (radius <= 0 || distance > radius) {
			return 0f;
		}
		return (radius + 1 - distance) / (radius + 1f);
	}

	/**
	 * Characters that died before the task ran are skipped; survivors that can move are thrown
	 * with power 2 away from the impact center.
	 */
	private static void applyCollapseDamage( ArrayList targets, ArrayList damages, int width, int center ) {
		for (int i = 0; i < targets.size(); i++) {
			Char ch = (Char)targets.get( i );
			if (!ch.isAlive()) {
				continue;
			}

			ch.damage( (Integer)damages.get( i ), MagneticField.class );
			if (ch.isAlive() && !Char.hasProp(ch, Char.Property.IMMOVABLE)) {
				int dx = ch.pos % width - center % width;
				int dy = ch.pos / width - center / width;
				// Rounding the cosine and sine of any angle leaves at least one of them at plus or
				// minus one, so the random direction is never zero.
				if (dx == 0 && dy == 0) {
					double angle = Random.Float(2f * 3.1415927f);
					dx = Math.round((float) Math.cos(angle));
					dy = Math.round((float) Math.sin(angle));
				}
				// Aims up to four tiles along the offset, fewer where the aim would leave the map's
				// columns or top row; a blocked path (dist 0) means no throw.
				int x = ch.pos % width, y = ch.pos / width;
				float reach = Math.min( Math.min( 4f, dy < 0 ? y / (float)-dy : 4f ),
						dx > 0 ? (width - 1 - x) / (float)dx : dx < 0 ? x / (float)-dx : 4f );
				Ballistica trajectory = new Ballistica( ch.pos, ch.pos + Math.round( dx * reach ) + Math.round( dy * reach ) * width, Ballistica.MAGIC_BOLT );
				if (trajectory.dist.intValue() > 0) {
					WandOfBlastWave.throwChar( ch, trajectory, 2, false, true, MagneticField.class, null, 0.2f );
				}
			}
		}
	}

	/**
	 * Two cells meet when their distance is no more than the sum of their amounts; for example,
	 * amounts 2 and 3 meet within 5 tiles.
	 */
	public static boolean meets( int sourceAmount, int sinkAmount, float distance ) {
		return sourceAmount > 0 && sinkAmount > 0 && distance <= sourceAmount + sinkAmount;
	}

	/**
	 * First dissipates and drops visuals whose cell has emptied, then shows a visual for each
	 * occupied cell that lacks one and updates any visual whose amount changed.
	 */
	public void syncVisuals() {
		if (visuals == null) {
			visuals = new HashMap<>();
		}
		if (emitter == null || Dungeon.level == null || cur == null) {
			return;
		}

		Iterator<Map.Entry<Integer, MagneticFieldEffect>> iterator = visuals.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, MagneticFieldEffect> entry = iterator.next();
			int cell = entry.getKey();
			if (cell >= cur.length || cur[cell] <= 0) {
				entry.getValue().dissipate();
				iterator.remove();
			}
		}

		for (int cell = 0; cell < cur.length; cell++) {
			if (cur[cell] <= 0) {
				continue;
			}

			MagneticFieldEffect visual = visuals.get( cell );
			if (visual == null) {
				visuals.put( cell, MagneticFieldEffect.show( cell, kind(), cur[cell] ) );
			} else if (visual.amount() != cur[cell]) {
				visual.setAmount( cur[cell] );
			}
		}
	}

	private void syncVisualsLater() {
		// The visual work runs on the render thread; the game-side methods that change cells only
		// schedule it.
		Game.runOnRenderThread( () -> syncVisuals() );
	}

	private MagneticFieldEffect takeOrCreateVisual( int cell, int amount ) {
		// Removing the entry hands the visual to the caller; if the cell had none, a new one is
		// shown so the collapse still has something to animate.
		MagneticFieldEffect visual = visuals != null ? visuals.remove( cell ) : null;
		if (visual == null && amount > 0 && Dungeon.level != null && cell >= 0 && cell < Dungeon.level.length()) {
			visual = MagneticFieldEffect.show( cell, kind(), amount );
		}
		if (visual != null) {
			visual.beginHandoff();
		}
		return visual;
	}

	@Override
	public boolean act() {
		boolean result = super.act();
		// Collapse is checked after the inherited update, against the amounts that update left.
		checkCollapse( Dungeon.level );
		syncVisualsLater();
		return result;
	}

	@Override
	public void clear( int cell ) {
		super.clear( cell );
		syncVisualsLater();
	}

	@Override
	public void evolve() {
		Level level = Dungeon.level;
		int width = level.width();

		// Forces are computed from the amounts before this evolve's decay.
		applyForces( level );

		for (int x = area.left; x < area.right; x++) {
			for (int y = area.top; y < area.bottom; y++) {
				int cell = x + y*width;
				// Each evolve lowers a cell by one, so a cell seeded with 3 lasts three evolves;
				// volume sums the new values.
				int next = cur[cell] > 0 ? cur[cell] - 1 : 0;
				off[cell] = next;
				volume += next;
			}
		}
	}

	@Override
	public void fullyClear() {
		super.fullyClear();
		syncVisualsLater();
	}

	@Override
	public void seed( Level level, int cell, int amount ) {
		super.seed( level, cell, amount );
		// Forces act at once when a field is seeded, before the next evolve.
		applyForces( level );
		syncVisualsLater();
	}

	@Override
	public String tileDesc() {
		return Messages.get(this, "desc");
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		// A new emitter starts with an empty map and syncs immediately instead of through the
		// render-thread queue.
		visuals = new HashMap<>();
		syncVisuals();
	}

	public abstract MagneticFieldModel.Kind kind();

	public static class Gravity extends MagneticField {
		@Override
		public MagneticFieldModel.Kind kind() {
			return MagneticFieldModel.Kind.GRAVITY;
		}
	}

	public static class Repulse extends MagneticField {
		@Override
		public MagneticFieldModel.Kind kind() {
			return MagneticFieldModel.Kind.REPULSE;
		}
	}

}
