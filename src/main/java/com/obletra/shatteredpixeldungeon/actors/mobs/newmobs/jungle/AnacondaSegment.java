/*
 * A passive, immovable boss body part that keeps no health of its own: each turn it copies the
 * head's HT and HP, and damage it takes is first worn down by its scale, then paid into the head's
 * pool, after which HP is reset to the head's value. Diluted buffs that land on it are handed to
 * the head through a queued ControlTransfer actor. Death is forwarded to the head, and the head,
 * located through head(), is what actually ends the fight.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Amok;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Charm;
import com.obletra.shatteredpixeldungeon.actors.buffs.Corruption;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaPartSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

// Represents one body segment of the Mud Anaconda.
public class AnacondaSegment extends Mob {
	{
		spriteClass = AnacondaPartSprite.class;
		HT = 300;
		HP = 300;
		EXP = 0;
		defenseSkill = 6;

		properties.add(Property.BOSS);
		properties.add(Property.BEAST);
		properties.add(Property.AQUATIC);
		properties.add(Property.IMMOVABLE);

		MudAnaconda.applySharedResistances(this);

		state = PASSIVE;

		immunities.add(Charm.class);
		immunities.add(Terror.class);
		immunities.add(Dread.class);
		immunities.add(Corruption.class);
		immunities.add(Amok.class);
	}

	/**
	 * Body position. Indices 9 and up count as tail, and setIndex also resets scale and the tail's
	 * defense.
	 */
	public int index = 1;
	public int scale = 20;
	private MudAnaconda head;
	private boolean withHead = false; // set once this segment has died along with the head
	/**
	 * Ensures at most one ControlTransfer is pending. ControlTransfer clears it when it runs, so
	 * later diluted buffs can queue a new one.
	 */
	private boolean transferQueued = false;

	public AnacondaSegment() {
		super();
	}

	public AnacondaSegment( int index ) {
		super();
		setIndex(index);
	}

	@Override
	public int attackSkill( Char target ) {
		return 0;
	}

	@Override
	public int damageRoll() {
		return 0;
	}

	@Override
	public float getElementalResistance( String element, boolean includeEnchantments ) {
		return MudAnaconda.adjustForScale(scale, element, super.getElementalResistance(element, includeEnchantments));
	}

	@Override
	public float resist( Class effect ) {
		float duration = super.resist( effect );
		return MudAnaconda.isDiluted(effect) ? duration * AnacondaRules.dilutedDuration(1f) : duration;
	}

	@Override
	public boolean isInvulnerable( Class effect ) {
		MudAnaconda head = head();
		// While the head is molting, every segment ignores all effects.
		return (head != null && head.moltStage > 0) || super.isInvulnerable( effect );
	}

	@Override
	public synchronized boolean add( Buff buff ) {
		if (MudAnaconda.blockBuff(this, buff, false)) return false;
		boolean added = super.add(buff);
		// diluted buffs are handed over to the head
		if (added && MudAnaconda.isDiluted(buff.getClass()) && !transferQueued && Actor.chars().contains(this)) {
			transferQueued = true;
			Actor.add(new ControlTransfer(this));
		}
		return added;
	}

	@Override
	public int capHPLoss(int hpLoss, Object cause) {
		MudAnaconda head = head();
		if (head == null) return super.capHPLoss(hpLoss, cause);
		if (head.moltStage > 0) return 0;
		// Belly damage goes to the head's belly pool and skips scale entirely. HP is then restored
		// to the head's previous value so the segment's own HP never drifts.
		if ( head.bellySource(cause)){
			if (hpLoss > 0 && sprite != null) sprite.flash();
			int oldHP = head.HP;
			int absorbed = head.bellyPool(hpLoss);
			head.creditLockedFloor(hpLoss, cause);
			HP = oldHP;
			return absorbed;
		}
		if (MudAnaconda.hiddenFromEffects(this, cause)) return 0;
		if (hpLoss > 0 && GameHooks.isHeroSource(cause)) head.onAttacked(index, Dungeon.hero);

		// Single-slot array used as an out-parameter for the scale left after absorbing the hit.
		int[] remainingScale = new int[1];
		int surviving = MudAnaconda.absorbByScale(this, scale, hpLoss, remainingScale);
		int oldScale = scale;
		scale = remainingScale[0];
		// Fires only on the change from intact to broken, so a broken scale reports once.
		if (oldScale > 0 && scale == 0) {
			head.onScaleBroken(index);
		}

		if (hpLoss > 0 && sprite != null) sprite.flash();
		head.creditLockedFloor(hpLoss, cause);
		int oldHP = head.HP;
		// The head pool receives the scale-reduced, capped loss, and its return value is what this
		// segment reports as absorbed.
		int absorbed = head.poolDamage(super.capHPLoss(surviving, cause));
		HP = oldHP; // the segment mirrors the head's HP
		return absorbed;
	}

	@Override
	public void damage(int dmg, Object src) {
		if (MudAnaconda.hiddenFromEffects(this, src)) return;
		super.damage(dmg, src);
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 2 );
	}

	public MudAnaconda head() {
		// Re-resolves the head when the cached one is missing, dying or no longer on the level.
		if (head == null || head.dying || !Dungeon.level.mobs.contains(head)) {
			head = MudAnaconda.find();
		}
		return head;
	}

	public boolean isTail() {
		return index >= 9;
	}

	@Override
	public boolean act() {
		Char head = head();
		if (head != null) {
			// Mirrors the head each turn, so the segment shows the head's health.
			HT = head.HT;
			HP = Math.max( 0, head.HP );
			if (!transferQueued) {
				// Scans a copy of the buff list for diluted buffs that add() could not hand over.
				for (Buff buff : buffs().toArray(new Buff[0])) {
					if (MudAnaconda.isDiluted(buff.getClass())) {
						transferQueued = true;
						Actor.add(new ControlTransfer(this));
						break;
					}
				}
			}
		}
		spend(TICK);
		return true;
	}

	private static void clearTransferQueued(AnacondaSegment seg) {
		seg.transferQueued = false;
	}

	// Moves diluted buffs from the segment to the head.
	public static class ControlTransfer extends Actor {
		private final AnacondaSegment seg;

		public ControlTransfer(AnacondaSegment seg) {
			// Runs at priority 120, ahead of lower-priority actors queued for the same time.
			this.actPriority = 120;
			this.seg = seg;
		}

		@Override
		public boolean act() {
			// Removes itself first so it acts only once. It also clears the flag before detaching
			// anything.
			Actor.remove(this);
			clearTransferQueued(seg);
			MudAnaconda head = seg.head();
			for (Buff buff : seg.buffs().toArray(new Buff[0])) {
				if (MudAnaconda.isDiluted(buff.getClass())) {
					// The remaining time is read before detach so the head receives the full
					// leftover duration. With no head, the buff is simply dropped.
					float left = buff.cooldown();
					buff.detach();
					if (head != null) head.receiveControl(buff.getClass(), left);
				}
			}
			return true;
		}
	}

	@Override
	public boolean surprisedBy( Char enemy, boolean attacking ){
		Mob head = head();
		if (head != null) {
			return head.surprisedBy( enemy, attacking );
		} else {
			return super.surprisedBy(enemy, attacking);
		}
	}

	public void setIndex(int index) {
		this.index = index;
		scale = AnacondaRules.scaleMax(index);
		// Tail segments get defense 10 instead of the default 6.
		if (isTail()) defenseSkill = 10;
	}

	/** Slide the segment sprite between two cells, visible if either end is seen. */
	public void slideSprite(int from, int to) {
		if (sprite == null) return;
		// The sprite is shown when either endpoint of the slide is in the hero's view.
		sprite.visible = Dungeon.level.heroFOV[to] || Dungeon.level.heroFOV[from];
		moveSprite(from, to);
	}

	@Override
	public boolean isAlive() {
		return !withHead && super.isAlive();
	}
	
	@Override
	public void die( Object cause ) {
		if (withHead) return;
		MudAnaconda head = head();
		if (head != null && !head.dying) {
			// the head owns the boss result; any segment can carry the killing blow to it
			if (head.HP > 0) {
				HP = head.HP;
				return;
			}
			head.die( cause );
		} else {
			dieWithHead();
		}
	}

	public void dieWithHead() {
		if (withHead) return;
		withHead = true;
		// Sets withHead, which makes isAlive false and turns later die and dieWithHead calls into
		// no-ops.
		alignment = Alignment.NEUTRAL;
		HP = 0;
		destroy();
		if (sprite != null) sprite.die();
	}

	private static final String INDEX = "index";
	private static final String SCALE = "scale";

	@Override
	public void storeInBundle( Bundle bundle ){
		super.storeInBundle( bundle );
		bundle.put( INDEX, index );
		bundle.put( SCALE, scale );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ){
		super.restoreFromBundle( bundle );
		setIndex(bundle.getInt( INDEX ));
		// setIndex restores full scale, and a saved scale then overrides it. Bundles without the
		// key keep full scale.
		if (bundle.contains(SCALE)) scale = bundle.getInt( SCALE );
		state = PASSIVE;
	}

	@Override
	public int defenseSkill(Char enemy) {
		// A swallowed enemy always hits from inside and a hidden segment cannot be hit. Every
		// other defense check tells the head which segment was attacked.
		if (enemy != null && AnacondaSwallowed.inside(enemy)) return 0;
		if (enemy != null && MudAnaconda.hiddenFrom(this, enemy)) return INFINITE_EVASION;
		MudAnaconda head = head();
		if (head != null) head.onAttacked(index, enemy);
		return super.defenseSkill(enemy);
	}

	@Override
	public String name() {
		return Messages.get(this, isTail() ? "tail_name" : "name");
	}

	@Override
	public String description() {
		int max = AnacondaRules.scaleMax(index);
		// Shows the current scale against its maximum for this index, or that the scale is broken.
		String status = scale > 0
				? Messages.get(MudAnaconda.class, "scale_status", scale, max)
				: Messages.get(MudAnaconda.class, "scale_broken");
		return Messages.get(this, "desc") + "\n\n" + status;
	}
}
