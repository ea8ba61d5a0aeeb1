/*
 * Tracks how hot or cold the hero has been made by the surroundings, as a float exposure in the
 * range -100 to 100, and maps it to one of five comfort states. Each act() runs tickEnvironment(),
 * which adds weather, terrain, nearby fire and buff effects to exposure, drifts it back toward
 * zero, then calls checkStateTransition(). setState() is the single place the state changes, and
 * it keeps the buff type and the hero's indicator in step. Other code can push exposure directly
 * with modifyExposure(), and the state feeds stat multipliers and save data.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;

import com.badlogic.gdx.Gdx;

public class Temperature extends Buff implements StatProvider {

	public enum State {
		FREEZING(-2),
		COLD(-1),
		COMFORTABLE(0),
		WARM(1),
		SCORCHING(2);

		public final int level;

		State(int level) {
			this.level = level;
		}

		/**
		 * Exact levels match directly; any other value is clamped to the nearest extreme, so 5
		 * gives SCORCHING and -7 gives FREEZING.
		 */
		public static State fromLevel(int level) {
			for (State state : values()) {
				if (state.level == level) {
					return state;
				}
			}
			if (level <= FREEZING.level) {
				return FREEZING;
			}
			if (level >= SCORCHING.level) {
				return SCORCHING;
			}
			return COMFORTABLE;
		}
	}

	public float exposure = 0f;

	private State state = State.COMFORTABLE;

	{
		revivePersists = true;
		actPriority = -32;
	}

	/**
	 * Creates the buff on demand, but only for a living target, so a dead target without one
	 * yields null.
	 */
	public static Temperature get(Char target) {
		if (target == null) {
			return null;
		}
		Temperature temperature = target.buff(Temperature.class);
		if (temperature == null && target.isAlive()) {
			temperature = Buff.affect(target, Temperature.class);
		}
		return temperature;
	}

	/**
	 * Only the hero is affected; other targets keep their exposure unchanged.
	 */
	private void tickEnvironment() {
		if (!(target instanceof Hero)) {
			return;
		}

		Hero hero = (Hero) target;

		float snow = WeatherManager.intensityOf(WeatherType.SNOW);
		float hail = WeatherManager.intensityOf(WeatherType.HAIL);
		float rain = WeatherManager.intensityOf(WeatherType.RAIN);
		float fog = WeatherManager.intensityOf(WeatherType.FOG);

		float coolBias = Math.max(snow, hail);
		if (coolBias > 0f) {
			// At full snow or hail this subtracts 0.6 per tick; with the 0.3 drift below that nets
			// -0.3, so reaching COLD at -25 from zero takes 84 ticks.
			exposure -= 0.35f + 0.25f * coolBias;
		}

		if (WeatherManager.isWaterFrozen() && Dungeon.level != null && Dungeon.level.water[hero.pos]) {
			exposure -= 1f;
		}

		if (rain > 0f) {
			boolean wet = hero.buff(Wet.class) != null;
			exposure -= (wet ? 0.3f : 0.15f) * rain;
		}

		if (fog > 0f) {
			exposure -= 0.1f * fog;
		}

		if (Dungeon.level != null) {
			int heroPos = hero.pos;

			if (Dungeon.level.water[heroPos] && !WeatherManager.isWaterFrozen()) {
				exposure -= 0.25f;
			}

			if (Dungeon.level.map[heroPos] == 9) {
				exposure += 0.3f;
			}

			// The break caps adjacent fire at +0.6 however many neighbouring cells burn; the
			// hero's own cell is not checked here.
			for (int offset : PathFinder.NEIGHBOURS8) {
				int idx = heroPos + offset;
				if (idx < 0 || idx >= Dungeon.level.length()) {
					continue;
				}
				if (Blob.volumeAt(idx, Fire.class) > 0) {
					exposure += 0.6f;
					break;
				}
			}
		}

		if (hero.buff(Burning.class) != null) {
			exposure += 1.5f;
		}

		if (hero.buff(Light.class) != null) {
			exposure += 0.25f;
		}

		if (hero.buff(WarmBelly.class) != null) {
			exposure += 0.2f;
		}

		// Hunger slows only the recovery from cold: 0.3 per tick when fed, 0.21 when hungry, 0.105
		// when starving.
		float normalize = 0.3f;
		Hunger hunger = hero.buff(Hunger.class);
		if (hunger != null) {
			if (hunger.isStarving()) {
				normalize *= 0.35f;
			} else if (hunger.isHungry()) {
				normalize *= 0.7f;
			}
		}

		// Drift is applied after all sources and never crosses zero, so a warming source must add
		// more than 0.3 per tick to build heat; Light alone at +0.25 is cancelled out.
		if (exposure < 0f) {
			exposure = Math.min(0f, exposure + normalize);
		} else if (exposure > 0f) {
			exposure = Math.max(0f, exposure - 0.3f);
		}

		checkStateTransition();
	}

	private void updateBuffType() {
		if (state == State.COMFORTABLE) {
			type = buffType.NEUTRAL;
		} else {
			type = buffType.NEGATIVE;
		}
	}

	@Override
	public boolean act() {
		// A dead target still spends a tick so the buff stays scheduled, but exposure is left
		// frozen.
		if (target == null || !target.isAlive()) {
			spend(TICK);
			return true;
		}

		tickEnvironment();
		spend(TICK);
		return true;
	}

	public void checkStateTransition() {
		clampExposure();

		// The thresholds leave gaps as hysteresis: between 20 and 25 in either direction no branch
		// fires, so a hero at -22 after being COLD stays COLD until exposure rises above -20.
		if (exposure <= -60f && state != State.FREEZING) {
			setState(State.FREEZING);
		} else if (exposure <= -25f && exposure > -60f && state != State.COLD) {
			setState(State.COLD);
		} else if (exposure >= 60f && state != State.SCORCHING) {
			setState(State.SCORCHING);
		} else if (exposure >= 25f && exposure < 60f && state != State.WARM) {
			setState(State.WARM);
		} else if (exposure > -20f && exposure < 20f && state != State.COMFORTABLE) {
			setState(State.COMFORTABLE);
		}
	}

	public void clampExposure() {
		exposure = Math.max(-100f, Math.min(100f, exposure));
	}

	@Override
	public void contributeStats(Char source, StatType type, StatAccumulator ctx) {
		// Only the buff's own target is modified; evasion is halved while scorching and accuracy
		// while freezing.
		if (source != target) return;

		if (type == StatType.EVASION && state == State.SCORCHING) {
			ctx.addMultiplier(this, "Scorching", 0.5f);
		} else if (type == StatType.ACCURACY && state == State.FREEZING) {
			ctx.addMultiplier(this, "Freezing", 0.5f);
		}
	}

	@Override
	public String desc() {
		// Without a running application the localised text cannot be loaded, so the plain enum
		// name is returned.
		if (Gdx.app == null) {
			return state.name();
		}
		switch (state) {
			case FREEZING:
				return Messages.get(this, "freezing_desc");
			case COLD:
				return Messages.get(this, "cold_desc");
			case WARM:
				return Messages.get(this, "warm_desc");
			case SCORCHING:
				return Messages.get(this, "scorching_desc");
			default:
				return Messages.get(this, "comfortable_desc");
		}
	}

	public State getState() {
		return state;
	}

	@Override
	public final int hookPriority() {
		return GameHookDefaults.defaultHookPriorityFor(this);
	}

	@Override
	public int icon() {
		if (state == State.COMFORTABLE) {
			return BuffIndicator.NONE;
		}
		// COMFORTABLE shows no icon at all.
		return isColdOrFreezing() ? 15 : 2;
	}

	@Override
	public void tintIcon(Image icon) {
		int index;
		switch (state) {
			case FREEZING:
				index = 18;
				break;
			case COLD:
				index = 17;
				break;
			case WARM:
				index = 19;
				break;
			case SCORCHING:
				index = 20;
				break;
			case COMFORTABLE:
			default:
				index = 16;
				break;
		}
		NewBuffsSpriteSheet.applyIcon(icon, index);
	}

	public boolean isColdOrFreezing() {
		return state == State.COLD || state == State.FREEZING;
	}

	public boolean isWarmOrScorching() {
		return state == State.WARM || state == State.SCORCHING;
	}

	/**
	 * Exposure is always kept within -100 to 100 before the state is re-evaluated.
	 */
	public void modifyExposure(float delta) {
		exposure += delta;
		clampExposure();
		checkStateTransition();
	}

	@Override
	public String name() {
		if (Gdx.app == null) {
			return state.name();
		}
		switch (state) {
			case FREEZING:
				return Messages.get(this, "freezing_name");
			case COLD:
				return Messages.get(this, "cold_name");
			case WARM:
				return Messages.get(this, "warm_name");
			case SCORCHING:
				return Messages.get(this, "scorching_name");
			default:
				return Messages.get(this, "comfortable_name");
		}
	}

	@Override
	public void onAdd() {
		super.onAdd();
		updateBuffType();
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Older saves without the key keep the default COMFORTABLE state.
		if (bundle.contains("temp_state")) {
			state = State.fromLevel(bundle.getInt("temp_state"));
		}
		exposure = bundle.getFloat("temp_exposure");
		// The state is assigned directly rather than through setState(), so the buff type has to
		// be refreshed here.
		updateBuffType();
	}

	public void setLevel(int newLevel) {
		setState(State.fromLevel(newLevel));
	}

	public void setState(State newState) {
		// Unchanged states return early, so repeated calls do not refresh the indicator.
		if (state == newState) {
			return;
		}
		state = newState;
		updateBuffType();
		// The indicator is refreshed only once the target has a sprite, which skips it while
		// loading.
		if (target != null && target.sprite != null) {
			BuffIndicator.refreshHero();
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// The state is saved as its integer level and read back through State.fromLevel().
		bundle.put("temp_state", state.level);
		bundle.put("temp_exposure", exposure);
	}
}
