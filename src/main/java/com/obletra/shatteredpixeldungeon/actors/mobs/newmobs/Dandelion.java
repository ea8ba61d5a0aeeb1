/*
 * Dandelion is a stationary mob that lobs a bomb at enemies two to six cells away and then waits
 * out a short cooldown. When the missile lands, its callback drops an unpickable DandelionBombItem
 * on the target cell as a visible marker and schedules a DandelionBomb actor one turn later. The
 * bomb damages every character within one step of its cell and then removes its marker item. On
 * death the mob calls clearBombs, which strips every bomb item and bomb actor from the level. The
 * cooldown is saved and restored with the mob.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.TargetedCell;
import com.obletra.shatteredpixeldungeon.effects.particles.DandelionFluffParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.DandelionSprite;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class Dandelion extends Mob {

	{
		//resistances
		setElementalResistance("FIRE_ELEMENT",-1.5f);
		setElementalResistance("ICE_ELEMENT",-0.5f);
		setElementalResistance("CORROSION_ELEMENT",-0.3f);
		setElementalResistance("LIGHT_ELEMENT",0.5f);
		setElementalResistance("CHOP_TYPE",-0.3f);
		mobDamageType = "BLUNT_TYPE";

		spriteClass = DandelionSprite.class;

		HT = HP = 20;
		defenseSkill = 5;
		
		EXP = 4;
		maxLvl = 9;
		
		properties.add(Property.IMMOVABLE);
	}
	
	/**
	 * Turns left before another throw is allowed; doAttack sets it and act counts it down.
	 */
	private int cooldown = 0;
	
	@Override
	public int damageRoll() {
		return Random.NormalIntRange(1, 4);
	}
	
	@Override
	public int attackSkill(Char target) {
		return 8;
	}
	
	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 3);
	}
	
	@Override
	public boolean act() {
		// The decrement happens before super.act, so after doAttack sets 2, the next act leaves 1
		// and blocks attacking, and the act after that reaches 0 and allows a throw.
		if (cooldown > 0) cooldown--;
		return super.act();
	}
	
	@Override
	public boolean canAttack(Char enemy) {
		if (cooldown > 0) return false;
		
		int dist = Dungeon.level.distance(pos, enemy.pos);
		// The bolt must reach the enemy's own cell, so any wall or character in between blocks the
		// throw. An enemy at distance 1 also fails, so adjacent foes are never bombed.
		return dist >= 2 && dist <= 6 && new Ballistica(pos, enemy.pos, 7).collisionPos == enemy.pos;
	}
	
	/**
	 * Together with the IMMOVABLE property, both movement hooks returning false keep the mob in
	 * its spawn cell.
	 */
	@Override
	public boolean getCloser(int target) {
		return false;
	}
	
	@Override
	public boolean getFurther(int target) {
		return false;
	}
	
	@Override
	public boolean doAttack(Char enemy) {
		cooldown = 2;
		
		// The target cell is captured now, so the bomb lands where the enemy stood when the throw
		// began, even if it moves during the flight.
		final int targetCell = enemy.pos;
		
		sprite.zap(targetCell);
		
		final DandelionBombItem item = new DandelionBombItem();
		
		((DandelionMissileSprite)sprite.parent.recycle(DandelionMissileSprite.class)).
				reset( sprite, targetCell, item, new Callback() {
			@Override
			public void call() {
				// If the dandelion died mid-flight, only a fluff puff is shown and no bomb is
				// placed.
				if (!isAlive()) {
					if (Dungeon.level != null && Dungeon.level.heroFOV[targetCell]) {
						CellEmitter.center(targetCell).burst(DandelionFluffParticle.BURST_FACTORY, 4);
						Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS), 0.9f, Random.Float(0.95f,1.05f));
					}
					return;
				}
				
				Heap h = Dungeon.level.drop(item, targetCell);
				if (h != null) h.sprite.drop();
				
				if (Dungeon.level.heroFOV[targetCell]) {
					GameScene.effect(new TargetedCell(targetCell, 0xFFE57F));
					CellEmitter.center(targetCell).burst(DandelionFluffParticle.FACTORY, 2);
					Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS), 0.9f, Random.Float(0.95f,1.05f));
				}
				
				// The bomb acts one turn after landing, which gives characters a turn to step out
				// of range.
				Actor.addDelayed(new DandelionBomb(targetCell), 1f);
				
				next();
			}
		});
		
		spend(attackDelay());
		
		return true;
	}
	
	@Override
	public void die(Object cause) {
		super.die(cause);
		
		clearBombs();
	}
	
	public void clearBombs() {
		
		if (Dungeon.level == null) return;
		
		// The heap list, item arrays and actor list are copied before looping because destroying
		// heaps, removing items and removing actors change the collections being walked.
		ArrayList<Heap> heaps = new ArrayList<>(Dungeon.level.heaps.valueList());
		for (Heap h : heaps) {
			boolean removed = false;
			for (Item i : h.items.toArray(new Item[0])) {
				if (i instanceof DandelionBombItem) {
					h.items.remove(i);
					removed = true;
				}
			}
			if (removed) {
				// Empty heaps are destroyed. Heaps that still hold other items get their sprite
				// redrawn so the bomb image disappears.
				if (h.isEmpty()) {
					h.destroy();
				} else if (h.sprite != null) {
					h.sprite.view(h).place(h.pos);
				}
			}
		}
		
		for (Actor a : Actor.all().toArray(new Actor[0])) {
			if (a instanceof DandelionBomb) {
				if (Dungeon.level.heroFOV[((DandelionBomb) a).pos]){
					CellEmitter.center( ((DandelionBomb) a).pos ).burst(DandelionFluffParticle.BURST_FACTORY, 4);
				}
				Actor.remove((DandelionBomb) a);
			}
		}
	}
	
	private static final String COOLDOWN = "cooldown";
	
	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Restoring the cooldown stops a dandelion that was mid-cooldown from throwing right after
		// a load.
		cooldown = bundle.getInt( COOLDOWN );
	}
	
	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put( COOLDOWN, cooldown );
	}
	
	/**
	 * A marker item for the pending bomb. doPickUp returns false, so the hero cannot carry it
	 * away.
	 */
	public static class DandelionBombItem extends Item implements CustomItemTexture {
		
		{
			image = 0;
			stackable = false;
		}
		
		@Override
		public String name() {
			return "Dandelion Bomb";
		}
		
		@Override
		public boolean doPickUp(Hero hero, int pos) {
			return false;
		}
		
		public static TextureFilm FILM;
		
		@Override
		public TextureFilm itemFilm() {
			// The film cuts the projectile sheet into 16x16 frames. It is built lazily on first
			// use and then shared by all instances through the static field.
			if (FILM == null) FILM = new TextureFilm(TextureCache.get("fpd/png/mob_projectiles.png"), 16, 16);
			return FILM;
		}
		
		@Override
		public Object itemTexture() {
			return "fpd/png/mob_projectiles.png";
		}
	}
	
	public static class DandelionBomb extends Actor implements Elements, DamageType {
		
		{
			// With timer starting at 1, the first act turns it into 0 and explodes at once. A
			// larger starting value would instead show the remaining count above the cell each
			// turn.
			timer = 1;
		}
		
		public int timer;
		public int pos;
		
		public DandelionBomb(int pos) {
			this.pos = pos;
		}
		
		@Override
		public boolean act() {
			
			if (--timer > 0) {
				
				PointF a = DungeonTilemap.raisedTileCenterToWorld(pos);
				FloatingText.show(a.x, a.y, pos, timer + "...", 0xFF8800);
				
				if (Dungeon.level.heroFOV[pos]){
					GameScene.effect(new TargetedCell(pos, 0xFFE57F));
					CellEmitter.get(pos).burst(DandelionFluffParticle.FACTORY, 2);
					Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS), 0.85f, Random.Float(0.96f,1.06f));
				}
				
				spend(1f);
			} else {
				
				explode();
			}
			
			return true;
		}
		
		private void explode(){
			Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_fluff_burst.mp3", 0.95f, Random.Float(.96f,1.04f));
			if (Dungeon.level.heroFOV[pos]) {
				CellEmitter.center(pos).burst(DandelionFluffParticle.BURST_FACTORY, 8);
				CellEmitter.center(pos).burst(LeafParticle.GENERAL, 4);
				CellEmitter.center(pos).burst(Speck.factory(2), 4);
				Camera.main.shake( 2f, 0.25f );
			}
			
			// The distance map is limited to depth 1 through non-solid cells, so it covers the
			// bomb's own cell plus any open neighbours. Cells beyond that keep Integer.MAX_VALUE
			// and are skipped.
			PathFinder.buildDistanceMap( pos, BArray.not( Dungeon.level.solid, null ), 1 );
			for (int i = 0; i < PathFinder.distance.length; i++) {
				if (PathFinder.distance[i] < Integer.MAX_VALUE) {
					Char ch = Actor.findChar( i );
					if (ch != null){
						// Each character in range, the thrower included, takes 5 to 10 minus its
						// own damage reduction roll. For example, a roll of 7 against armour
						// rolling 3 deals 4, while a result of 0 or less deals nothing.
						int dmg = Random.NormalIntRange(5, 10) - ch.drRoll();
						if (dmg > 0) {
							ch.damage( dmg, this );
						}
					}
				}
			}
			
			// Only the bomb item in this cell is removed here; markers from other bombs stay until
			// those bombs explode.
			Heap h = Dungeon.level == null ? null : Dungeon.level.heaps.get(pos);
			if (h != null) {
				boolean removed = false;
				for (Item i : h.items.toArray(new Item[0])) {
					if (i instanceof DandelionBombItem) {
						h.items.remove(i);
						removed = true;
					}
				}
				if (removed) {
					if (h.isEmpty()) {
						h.destroy();
					} else if (h.sprite != null) {
						h.sprite.view(h).place(h.pos);
					}
				}
			}
			
			// The actor unschedules itself after exploding, so it never acts again.
			Actor.remove( this );
		}
		
		@Override
		public String getElement() {
			return "PHYSICAL_ELEMENT";
		}
		
		@Override
		public String getDamageType() {
			return "BLUNT_TYPE";
		}
	}
	
	//missile sprite that leaves a trail of fluff particles while in flight
	public static class DandelionMissileSprite extends MissileSprite {
		
		private float fluffTimer = 0;
		
		@Override
		public void update() {
			super.update();
			
			if (parent == null){
				return;
			}
			
			fluffTimer += Game.elapsed;
			// Every 0.08 seconds of elapsed game time, a fluff particle is reset at the sprite's
			// centre to leave a trail. The accumulator resets to zero rather than carrying over
			// the leftover time.
			if (fluffTimer >= 0.08f){
				fluffTimer = 0;
				DandelionFluffParticle fluff = (DandelionFluffParticle)parent.recycle(DandelionFluffParticle.class);
				float x = this.x + width()/2, y = this.y + height()/2;
				fluff.reset(x, y);
				parent.add(fluff);
			}
		}
		
	}
	
}
