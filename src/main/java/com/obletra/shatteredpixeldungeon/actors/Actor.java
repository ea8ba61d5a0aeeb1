package com.obletra.shatteredpixeldungeon.actors;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Anything that takes turns: the hero, mobs, buffs, blobs and one-off effect actors.
 * Every actor holds the time of its next turn; {@link #process()} always runs the actor with the
 * earliest time (a higher {@link #actPriority} first when times are equal). An actor whose
 * {@link #act()} returns false holds the queue until it calls {@link #next()}.
 */
public abstract class Actor implements Bundlable {

	public static final float TICK	= 1f;

	// At equal time, actors with a higher priority act first.
	protected static final int VFX_PRIO    = 100;
	protected static final int HERO_PRIO   = 0;
	protected static final int BLOB_PRIO   = -10;
	protected static final int BUFF_PRIO   = -20;
	protected static final int MOB_PRIO    = -30;
	protected static final int DEFAULT     = -100;

	private float time;

	private int id = 0;

	protected int actPriority = DEFAULT;

	protected abstract boolean act();

	// Spends time for an action; subclasses may scale it (e.g. by speed buffs).
	public void spend( float time ) {
		spendConstant( time );
	}

	// Spends exactly the given time, whatever modifies spend().
	public void spendConstant( float time ) {
		this.time += time;
		// Rounding keeps float errors from piling up over a long game.
		if (Math.abs(this.time - Math.round(this.time)) < 0.001f){
			this.time = Math.round(this.time);
		}
	}

	// Makes the next turn come no later than now + time.
	public void postpone( float time ) {
		if (this.time < now + time) {
			this.time = now + time;
			if (Math.abs(this.time - Math.round(this.time)) < 0.001f){
				this.time = Math.round(this.time);
			}
		}
	}

	// Time left before this actor's next turn.
	public float cooldown() {
		return time - now;
	}

	// The next turn comes right now.
	public void timeToNow() {
		time = now;
	}

	// Puts the actor's turn out of reach until its time is set again.
	protected void diactivate() {
		time = Float.MAX_VALUE;
	}

	// Undoes a diactivate(): the actor acts right away again.
	protected void clearTime() {
		time = now;
	}

	protected void onAdd() {}

	protected void onRemove() {}

	private static final String TIME    = "time";
	private static final String ID      = "id";

	@Override
	public void storeInBundle( Bundle bundle ) {
		// Times are saved relative to the present, so a restored actor continues where it was.
		bundle.put( TIME, time - now );
		bundle.put( ID, id );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		time = bundle.getFloat( TIME );
		int incomingID = bundle.getInt( ID );
		if (Actor.findById(incomingID) == null){
			id = incomingID;
		} else {
			id = nextID++;
		}
	}

	public int id() {
		if (id > 0) {
			return id;
		} else {
			return (id = nextID++);
		}
	}

	// Hands the turn on: the queue goes on with the next actor.
	public void next() {
		if (current == this) {
			current = null;
		}
	}

	public static boolean processing() {
		return current != null;
	}

	public static Actor current() {
		return current;
	}

	// **********************
	// *** Static members ***
	// **********************

	private static final LinkedHashSet<Actor> all = new LinkedHashSet<>();
	static final LinkedHashSet<Char> chars = new LinkedHashSet<>();
	private static final HashMap<Integer, Actor> ids = new HashMap<>();

	private static volatile Actor current;

	private static float now = 0;

	private static int nextID = 1;

	// Empties the queue; the time passed so far goes into the run's duration.
	public static synchronized void clear() {
		Statistics.duration += now;
		now = 0;
		all.clear();
		chars.clear();
		ids.clear();
		current = null;
	}

	// Moves the clock back so the earliest actor acts at 0; keeps float precision over long games.
	public static synchronized void fixTime() {
		if (all.isEmpty()) return;

		float min = Float.MAX_VALUE;
		for (Actor a : all) {
			if (a.time < min) {
				min = a.time;
			}
		}
		if (min == Float.MAX_VALUE) return;

		min = (float)Math.floor(min);
		for (Actor a : all) {
			if (a.time != Float.MAX_VALUE) a.time -= min;
		}
		now -= min;
		Statistics.duration += min;
	}

	// Puts the actors of the present level into the queue.
	public static void init() {
		if (Dungeon.hero != null) {
			add( Dungeon.hero );
		}

		if (Dungeon.level != null) {
			for (Actor mob : Dungeon.level.mobs) {
				add( mob );
			}

			for (Actor blob : Dungeon.level.blobs.values()) {
				add( blob );
			}
		}

		current = null;
	}

	private static final String NEXTID = "nextid";

	public static void storeNextID( Bundle bundle ){
		bundle.put( NEXTID, nextID );
	}

	public static void restoreNextID( Bundle bundle ){
		nextID = bundle.getInt( NEXTID );
		if (nextID < 1) nextID = 1;
	}

	public static void resetNextID(){
		nextID = 1;
	}

	/**
	 * Runs actors in time order until one of them has to wait (its act() returned false), the
	 * hero is dead, or no actor is left. Called every frame by the game scene.
	 */
	public static void process() {

		boolean doNext;

		do {
			Actor acting;
			synchronized (Actor.class) {
				if (current != null) {
					return;
				}

				acting = null;
				float earliest = Float.MAX_VALUE;
				for (Actor actor : all) {
					// At equal time the higher priority acts first.
					if (actor.time < earliest
							|| (actor.time == earliest && (acting == null || actor.actPriority > acting.actPriority))) {
						earliest = actor.time;
						acting = actor;
					}
				}

				if (acting == null || earliest == Float.MAX_VALUE) {
					return;
				}

				now = acting.time;
				current = acting;
			}

			if (acting instanceof Char && ((Char) acting).sprite != null
					&& ((Char) acting).sprite.isMoving) {
				// The char's move animation must end before it acts again.
				current = null;
				return;
			}

			doNext = acting.act();
			if (doNext && (Dungeon.hero == null || !Dungeon.hero.isAlive())) {
				doNext = false;
				current = null;
			}

			if (doNext) {
				synchronized (Actor.class) {
					if (current == acting) current = null;
				}
			}

		} while (doNext);
	}

	public static void add( Actor actor ) {
		add( actor, now );
	}

	public static void addDelayed( Actor actor, float delay ) {
		add( actor, now + Math.max(delay, 0) );
	}

	private static synchronized void add( Actor actor, float time ) {

		if (all.contains( actor )) {
			return;
		}

		ids.put( actor.id(), actor );

		all.add( actor );
		// A new actor's time is 0, a restored one holds its time relative to the moment of saving.
		actor.time += time;
		actor.onAdd();

		if (actor instanceof Char) {
			Char ch = (Char)actor;
			chars.add( ch );
			for (Buff buff : ch.buffs()) {
				add( buff );
			}
		}
	}

	public static synchronized void remove( Actor actor ) {

		if (actor != null) {
			boolean present = all.remove( actor );
			chars.remove( actor );
			if (present) actor.onRemove();

			if (actor.id > 0) {
				ids.remove( actor.id );
			}

			if (current == actor) {
				current = null;
			}
		}
	}

	public static synchronized Char findChar( int pos ) {
		for (Char ch : chars){
			if (ch.pos == pos)
				return ch;
		}
		return null;
	}

	public static synchronized Actor findById( int id ) {
		return ids.get( id );
	}

	public static synchronized LinkedHashSet<Actor> all() {
		return new LinkedHashSet<>(all);
	}

	public static synchronized LinkedHashSet<Char> chars() {
		return new LinkedHashSet<>(chars);
	}

	public static float now(){
		return now;
	}
}
