/*
 * Plays a dust-weapon attack animation between a hero and a target, and fires game-logic callbacks
 * at times set per weapon form. playSynced sizes and centres a texture that covers both actors
 * plus optional dash and weave points, builds the instance, and calls holdQueue when onStrike or
 * onDone is given. The constructor derives the attack direction and sprite geometry once and packs
 * them into a DustFxContext, which the form renderers draw from. Each frame, step fires swing,
 * strike, follow-up, splash and logic-done events once each through boolean latches. onEnd fires
 * any event the timeline never reached, and finishLogic calls releaseQueue and onDone at most
 * once.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.effects.ScreenDim;
import com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustBasicFormRenderer;
import com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustEvolvedFormRenderer;
import com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxContext;
import com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxPrimitives;
import com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustWeaponFormRenderer;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.List;

public class DustManipulationFx extends SmoothSkillFx {

	/**
	 * Each latch below is set once and read by both step and onEnd, so its callback fires at most
	 * once per instance.
	 */
	private boolean swingPlayed  = false;
	private boolean struck       = false;
	/** 第 1 段追加命中是否已结算 */
	private boolean followup1Done = false;
	/**
	 * Only evolved RAPIER and WAR_HAMMER have a second follow-up time, and only onEnd also checks
	 * this latch for those two forms.
	 */
	private boolean followup2Done = false;
	/** 溅射命中是否已触发 */
	private boolean splashedDone = false;
	/** 攻击逻辑时间线（伤害、动画反馈）已结束 */
	private boolean logicDone = false;
	/** 本次是否真的命中了目标 */
	private boolean attackHit = true;
	/** 重锤动画使用过 scale/origin 形变 */
	private boolean squashed = false;

	private final Char hero;
	private final Char enemy;
	private final DustChargeBuff.Form form;

	/**
	 * Besides being called at the strike, a non-null onStrike is what makes step play the hero's
	 * attack animation at the swing time.
	 */
	private final Callback onStrike;
	private final Callback onSplash;
	private final Callback onDone;
	/**
	 * Receives 1 or 2 for the first or second follow-up hit, and only when the attack hit.
	 */
	private final FollowupCallback onFollowupHit;
	private final boolean umbrellaClosed;
	private final boolean evolved;
	private final boolean remoteWave;
	private final boolean hasNextCombo;

	/**
	 * Sprite centres lifted by one pixel; every point Y in this class gets the same -1 offset.
	 */
	private final float hx;
	private final float hy;
	private final float ex;
	private final float ey;
	/**
	 * Without a dash cell, dashX/dashY fall back to the hero point, and the same holds for the
	 * weave fields.
	 */
	private final boolean hasDash;
	private final float dashX;
	private final float dashY;
	private final boolean hasWeave;
	private final float weaveX;
	private final float weaveY;
	/**
	 * heroMask is null when the hero or its sprite is null; the half sizes then default to 6 by 6.
	 */
	private final SpriteMask heroMask;
	private final float heroSx;
	private final float heroSy;
	private final float heroHalfW;
	private final float heroHalfH;

	/**
	 * spanDist is at least 1, so dx/dy never divide by zero. Coincident hero and enemy points give
	 * dx = dy = 0.
	 */
	private final float spanDist;
	private final float dx;
	private final float dy;
	/**
	 * (nx, ny) is the attack direction rotated by 90 degrees, so ny always equals dx.
	 */
	private final float nx;
	private final float ny;
	/**
	 * Because ny equals dx, this is atan2(dy, dx), the screen angle of the attack direction.
	 */
	private final float attackAng;

	/**
	 * An "up" vector for the renderers: screen up (0, -1) unless the attack is nearly vertical. A
	 * straight downward attack gives dx = 0, so ny = 0 and the vector becomes (1, 0).
	 */
	private final float upX;
	private final float upY;

	private final SpriteMask enemyMask;
	/**
	 * The signed scale and origin are kept so restoreSquash can put the enemy sprite back exactly.
	 * The abs copies serve size math.
	 */
	private final float baseScaleX;
	private final float baseScaleY;
	private final float baseOrigX;
	private final float baseOrigY;
	private final float enemySx;
	private final float enemySy;
	/**
	 * Left and top edges of the scaled enemy sprite in world space, passed to the renderers
	 * alongside the mask.
	 */
	private final float enemyLeft;
	private final float enemyTop;

	/**
	 * Parallel storage: index i in every splash list and array is the same target. null entries,
	 * the main enemy and the hero are dropped, but a target listed twice keeps two entries.
	 */
	private final List<Char> splashTargets;
	private final List<SpriteMask> splashMasks;
	private final float[] splashX;
	private final float[] splashY;
	private final float[] splashLeft;
	private final float[] splashTop;
	private final float[] splashSx;
	private final float[] splashSy;

	/**
	 * Total animation length in seconds; finished() ends the effect once elapsed reaches it.
	 */
	private final float duration;
	/**
	 * Shared with all renderers. setAttackHit writes into it, so a miss can change what is drawn
	 * mid-animation.
	 */
	private final DustFxContext ctx;

	public interface FollowupCallback {
		void onHit(int step);
	}

	/**
	 * Sets up all geometry from the given world points. When isFX is false, it also turns the hero
	 * to face the enemy and draws once.
	 */
	private DustManipulationFx(Char hero, Char enemy,
							   DustChargeBuff.Form form,
							   Options o,
							   PointF heroPos, PointF enemyPos,
							   PointF dashPos, PointF weavePos,
							   float cx, float cy,
							   int texW, int texH, float worldBase,
							   boolean isFX,
							   Callback onStrike,
							   Callback onSplash,
							   Callback onDone) {
		super(texW, texH, true, worldBase, worldBase * 0.5f, isFX);
		this.hero        = hero;
		this.enemy       = enemy;
		this.form        = form;
		this.onStrike    = onStrike;
		this.onSplash    = onSplash;
		this.onDone      = onDone;
		this.onFollowupHit = o.onFollowupHit;
		this.umbrellaClosed = o.umbrellaClosed;
		this.evolved = o.evolved;
		this.remoteWave = o.remoteWave;
		this.hasNextCombo = o.hasNextCombo;

		hx = heroPos.x;
		hy = heroPos.y - 1;
		ex = enemyPos.x;
		ey = enemyPos.y - 1;
		hasDash = (dashPos != null);
		dashX = dashPos != null ? dashPos.x : hx;
		dashY = dashPos != null ? dashPos.y - 1 : hy;
		hasWeave = (weavePos != null);
		weaveX = weavePos != null ? weavePos.x : hx;
		weaveY = weavePos != null ? weavePos.y - 1 : hy;
		// A mask is built only when a sprite exists; renderers receive null otherwise.
		heroMask = hero != null && hero.sprite != null ? SpriteMask.of(hero.sprite) : null;
		if (hero != null && hero.sprite != null) {
			heroSx = Math.abs(hero.sprite.scale.x);
			heroSy = Math.abs(hero.sprite.scale.y);
			heroHalfW = hero.sprite.width  * heroSx * 0.5f;
			heroHalfH = hero.sprite.height * heroSy * 0.5f;
		} else {
			heroSx = 1f;
			heroSy = 1f;
			heroHalfW = 6f;
			heroHalfH = 6f;
		}

		float ddx = ex - hx, ddy = ey - hy;
		// Example: hero at (100, 50) and enemy at (130, 90) give a span of 50 and a direction of
		// (0.6, 0.8).
		spanDist = (float) Math.max(1.0, Math.hypot(ddx, ddy));
		dx = ddx / spanDist;
		dy = ddy / spanDist;
		nx = -dy;
		ny = dx;
		attackAng = (float) Math.atan2(dy, ny);

		if (Math.abs(ny) >= 0.25f) {
			upX = 0f; upY = -1f;
		} else {
			upX = 1f; upY = 0f;
		}

		enemyMask = enemy != null && enemy.sprite != null ? SpriteMask.of(enemy.sprite) : null;
		if (enemy != null && enemy.sprite != null) {
			baseScaleX = enemy.sprite.scale.x;
			baseScaleY = enemy.sprite.scale.y;
			baseOrigX = enemy.sprite.origin.x;
			baseOrigY = enemy.sprite.origin.y;
			enemySx = Math.abs(baseScaleX);
			enemySy = Math.abs(baseScaleY);
			// 绕 origin 缩放后 sprite 左上角的世界坐标
			enemyLeft = (1f - baseScaleX) * baseOrigX + enemy.sprite.x;
			enemyTop = (1f - baseScaleY) * baseOrigY + enemy.sprite.y;
		} else {
			baseScaleX = 1f;
			baseScaleY = 1f;
			baseOrigX = 0f;
			baseOrigY = 0f;
			enemySx = 1f;
			enemySy = 1f;
			enemyLeft = 0f;
			enemyTop = 0f;
		}

		// The filter keeps splash targets disjoint from the main enemy and the hero, whose hits
		// are driven by other callbacks.
		splashTargets = new ArrayList<>();
		splashMasks = new ArrayList<>();
		if (o.splashTargets != null) {
			for (Char c : o.splashTargets) {
				if (c != null && c != enemy && c != hero) {
					splashTargets.add(c);
					splashMasks.add(c.sprite != null ? SpriteMask.of(c.sprite) : null);
				}
			}
		}
		int sc = splashTargets.size();
		splashX = new float[sc];
		splashY = new float[sc];
		splashLeft = new float[sc];
		splashTop = new float[sc];
		splashSx = new float[sc];
		splashSy = new float[sc];
		for (int i = 0; i < sc; i++) {
			Char splashTarget = splashTargets.get(i);
			// A target without a sprite takes its tile centre; its left and top then stay at the
			// array default of 0, with unit scale.
			PointF p = splashTarget.sprite != null
					? splashTarget.sprite.center()
					: DungeonTilemap.tileCenterToWorld(splashTarget.pos);
			splashX[i] = p.x;
			splashY[i] = p.y - 1;
			if (splashTarget.sprite != null) {
				splashSx[i] = Math.abs(splashTarget.sprite.scale.x);
				splashSy[i] = Math.abs(splashTarget.sprite.scale.y);
				splashLeft[i] = (1f - splashTarget.sprite.scale.x)
						* splashTarget.sprite.origin.x
						+ splashTarget.sprite.x;
				splashTop[i] = (1f - splashTarget.sprite.scale.y)
						* splashTarget.sprite.origin.y
						+ splashTarget.sprite.y;
			} else {
				splashSx[i] = 1f;
				splashSy[i] = 1f;
			}
		}

		// 各形态的动画总时长
		float dur;
		// These totals must exceed every event time in step for the same form. Otherwise the event
		// is only fired by the onEnd fallback. The default covers forms not listed here.
		switch (form) {
			case SHORT_SWORD:   dur = evolved ? 1.24f : 1.18f; break;
			case BRIDGE:        dur = evolved ? 1.36f : 1.24f; break;
			case WAR_HAMMER:    dur = evolved ? 1.48f : 1.26f; break;
			case RAPIER:        dur = evolved ? 1.32f : 1.2f; break;
			case DUST_UMBRELLA: dur = umbrellaClosed ? 1.18f : 1.38f; break;
			case GREAT_CONE:    dur = 1.22f; break;
			case SCYTHE: dur = 1.72f; break;
			case CHAIN:         dur = 1.26f; break;
			case FORGED_BLADE:  dur = remoteWave ? 1.28f : 0.96f; break;
			default:            dur = 0.6f;
		}
		this.duration = dur;

		// Built last because it snapshots every derived field, along with the canvas layers front,
		// frontGlow, back and backGlow.
		this.ctx = new DustFxContext(this,
				front, frontGlow, back, backGlow,
				hero, enemy,
				hx, hy, ex, ey,
				dx, dy, nx, ny, attackAng, spanDist, upX, upY,
				umbrellaClosed,
				evolved,
				remoteWave,
				o.hasNextCombo,
				hasDash, dashX, dashY,
				hasWeave, weaveX, weaveY,
				heroMask, heroSx, heroSy, heroHalfW, heroHalfH,
				enemyMask, enemyLeft, enemyTop, enemySx, enemySy,
				splashTargets, splashMasks,
				splashX, splashY, splashLeft, splashTop, splashSx, splashSy);

		// The texture is centred on (cx, cy). Example: texW 120 and cx 200 put the left corner at
		// 140.
		float cornerX = cx - texW * 0.5f;
		float cornerY = cy - texH * 0.5f;
		originAll(cornerX, cornerY);

		// Facing needs the hero sprite and an enemy; redraw still runs if they are missing.
		if (!isFX) {
			if (hero != null && hero.sprite != null && enemy != null) {
				hero.sprite.turnTo(hero.pos, enemy.pos);
			}
			redraw();
		}
	}

	/**
	 * Idempotent, so it can be reached from both step at logicT and onEnd. releaseQueue runs
	 * before onDone is called.
	 */
	private void finishLogic() {
		if (logicDone) return;
		logicDone = true;
		releaseQueue();
		if (onDone != null) onDone.call();
	}

	/**
	 * Defaults: the umbrella is closed, the form is not evolved, and a cell of -1 means no dash
	 * end or weave start.
	 */
	public static class Options {
		public List<Char> splashTargets = null;
		public boolean umbrellaClosed = true;
		public boolean evolved = false;
		public boolean remoteWave = false;
		public int dashCell = -1;
		public int weaveFromCell = -1;
		public boolean hasNextCombo = false;
		public int comboStepIndex = 0;
		public int comboTotal = 1;
		public FollowupCallback onFollowupHit = null;
	}

	/**
	 * Passes no callbacks, so the queue is never held and step plays no attack animation.
	 */
	public static DustManipulationFx play(Char hero, Char enemy,
									  DustChargeBuff.Form form,
									  List<Char> splashTargets) {
		return playSynced(hero, enemy, form, splashTargets, null, null, null);
	}

	/**
	 * Wraps the splash list into default Options.
	 */
	public static DustManipulationFx playSynced(Char hero, Char enemy,
											DustChargeBuff.Form form,
											List<Char> splashTargets,
											Callback onStrike,
											Callback onSplash,
											Callback onDone) {
		Options o = new Options();
		o.splashTargets = splashTargets;
		return playSynced(hero, enemy, form, o, onStrike, onSplash, onDone);
	}

	/**
	 * Returns null, and so never calls any callback, when the pair is not visible or the form is
	 * null or NONE. Callers must then resolve the attack themselves.
	 */
	public static DustManipulationFx playSynced(Char hero, Char enemy,
											DustChargeBuff.Form form,
											Options opts,
											Callback onStrike,
											Callback onSplash,
											Callback onDone) {
		if (!WeaponTypeFx.visible(hero, enemy) || form == null
				|| form == DustChargeBuff.Form.NONE) {
			return null;
		}

		Options o = opts != null ? opts : new Options();

		PointF hp = hero.sprite.center();
		PointF ep = enemy.sprite.center();
		PointF dp = o.dashCell >= 0 ? DungeonTilemap.tileCenterToWorld(o.dashCell) : null;
		PointF wp = o.weaveFromCell >= 0 ? DungeonTilemap.tileCenterToWorld(o.weaveFromCell) : null;

		// 范围：英雄、主敌、冲刺终点与织带起点
		float minX = Math.min(hp.x, ep.x), maxX = Math.max(hp.x, ep.x);
		// The bounds take in the hero, the enemy and any dash or weave points, so every drawn
		// anchor fits in the texture.
		float minY = Math.min(hp.y, ep.y), maxY = Math.max(hp.y, ep.y);
		if (dp != null) {
			minX = Math.min(minX, dp.x); maxX = Math.max(maxX, dp.x);
			minY = Math.min(minY, dp.y); maxY = Math.max(maxY, dp.y);
		}
		if (wp != null) {
			minX = Math.min(minX, wp.x); maxX = Math.max(maxX, wp.x);
			minY = Math.min(minY, wp.y); maxY = Math.max(maxY, wp.y);
		}

		// 按形态决定纹理边距、尺寸上限与缩放
		int cap = 184;
		// extraX/extraY are the margin added on each side; cap bounds either side of the texture.
		int extraX;
		int extraY;
		float worldBase;
		if (form == DustChargeBuff.Form.WAR_HAMMER) {
			if (o.evolved) cap = 216;
			extraX = 48;
			extraY = 48;
			worldBase = 2.5f;
		} else if (form == DustChargeBuff.Form.SCYTHE) {
			extraX = 52;
			extraY = 48;
			worldBase = 2.5f;
		} else if (form == DustChargeBuff.Form.DUST_UMBRELLA && !o.umbrellaClosed) {
			extraX = 50;
			extraY = 46;
			worldBase = 2.5f;
		} else if (form == DustChargeBuff.Form.FORGED_BLADE && o.remoteWave) {
			extraX = 42;
			extraY = 38;
			worldBase = 3.0f;
		} else if (form == DustChargeBuff.Form.BRIDGE) {
			if (o.evolved) {
				cap = 256;
				extraX = 46;
				extraY = 38;
			} else {
				extraX = 36;
				extraY = 36;
			}
			worldBase = 3.0f;
		} else {
			extraX = 44;
			extraY = 40;
			worldBase = 3.0f;
		}
		// Example: hero x 100, enemy x 148 and the default margin 44 give 48 + 88 = 136, inside
		// [88, 184], so texW is 136.
		int texW = Math.min(cap, Math.max(88, Math.round(maxX - minX) + extraX * 2));
		int texH = Math.min(cap, Math.max(80, Math.round(maxY - minY) + extraY * 2));

		// Larger textures get a smaller worldBase. For texW 136, 136 > 120 lowers 3.0 to 2.5.
		if (Math.max(texW, texH) > 120) worldBase = Math.min(worldBase, 2.5f);
		if (Math.max(texW, texH) > 152) worldBase = Math.min(worldBase, 2.0f);
		if (Math.max(texW, texH) > 208) worldBase = Math.min(worldBase, 1.5f);

		float cx, cy;
		// The unevolved hammer centres on the enemy, the open umbrella without a weave point
		// centres on the hero, and every other case centres on the middle of the bounds.
		if (form == DustChargeBuff.Form.WAR_HAMMER && !o.evolved) {
			cx = ep.x;
			cy = ep.y - 1;
		} else if (form == DustChargeBuff.Form.DUST_UMBRELLA && !o.umbrellaClosed && wp == null) {
			cx = hp.x;
			cy = hp.y - 1;
		} else {
			cx = (minX + maxX) * 0.5f;
			cy = (minY + maxY) * 0.5f - 1;
		}

		DustManipulationFx fx = new DustManipulationFx(hero, enemy, form, o,
				hp, ep, dp, wp,
				cx, cy, texW, texH, worldBase,
				false,
				onStrike, onSplash, onDone);
		// The callbacks are tied to the queue hold: finishLogic, reached from step or onEnd, is
		// the only place that releases it.
		if (onStrike != null || onDone != null) fx.holdQueue();
		fx.play();
		return fx;
	}

	/** 设置本次攻击是否命中，同步到渲染上下文。 */
	public void setAttackHit(boolean hit) {
		// The default is true. The value gates shake, follow-ups and splash from this point on,
		// while events that have already fired are not undone.
		attackHit = hit;
		if (ctx != null) ctx.attackHit = hit;
	}

	@Override
	public boolean finished(float elapsed) {
		// Elapsed time is measured in seconds from the start of the effect.
		return elapsed >= duration;
	}

	/**
	 * A fallback for frames that never reached an event time. The strike fires first, then
	 * follow-ups (with no shake here), then the splash, and onDone comes last through finishLogic
	 * before the squash is undone.
	 */
	@Override
	public void onEnd() {
		// 兜底：保证 onStrike 至少触发一次
		if (!struck) {
			struck = true;
			if (onStrike != null) onStrike.call();
		}
		// 追加命中兜底：step() 没走到时在结尾补结算一次
		if (evolved && attackHit && onFollowupHit != null) {
			if (!followup1Done && (form == DustChargeBuff.Form.SHORT_SWORD
					|| form == DustChargeBuff.Form.RAPIER
					|| form == DustChargeBuff.Form.WAR_HAMMER)) {
				followup1Done = true;
				onFollowupHit.onHit(1);
			}
			if (!followup2Done && (form == DustChargeBuff.Form.RAPIER
					|| form == DustChargeBuff.Form.WAR_HAMMER)) {
				followup2Done = true;
				onFollowupHit.onHit(2);
			}
		}
		// The evolved hammer has no splash time in step, so its onSplash comes only from here.
		if ((form == DustChargeBuff.Form.WAR_HAMMER || form == DustChargeBuff.Form.FORGED_BLADE) && !splashedDone) {
			splashedDone = true;
			if (attackHit && onSplash != null) onSplash.call();
		}
		finishLogic();
		restoreSquash();
	}

	/**
	 * Only acts when step changed the enemy sprite; it restores the scale and origin saved at
	 * construction.
	 */
	private void restoreSquash() {
		if (!squashed) return;
		squashed = false;
		if (enemy != null && enemy.sprite != null) {
			enemy.sprite.scale.set(baseScaleX, baseScaleY);
			enemy.sprite.origin.set(baseOrigX, baseOrigY);
		}
	}

	/**
	 * The times are seconds since the start, and -1 disables an event. Each check uses elapsed >=
	 * T, so a long frame fires several events in the same order: swing, strike, follow-ups,
	 * splash, logic done.
	 */
	@Override
	public void step(float prev, float elapsed) {
		float swingT;
		float struckT;
		float strongShake;
		float shakeDur;
		float splashT;
		float logicT;
		float fx1T;
		float fx2T;

		switch (form) {
			case SHORT_SWORD:
				if (evolved) {
					swingT = 0.18f;
					struckT  = 0.24f;
					strongShake = 1.3f;
					shakeDur = 0.07f;
					splashT = -1f;
					fx1T = 0.43f;
					fx2T = -1f;
					logicT = hasNextCombo ? 0.64f : 0.70f;
				} else {
					swingT = 0.22f;
					struckT  = 0.28f;
					strongShake = 1.0f;
					shakeDur = 0.06f;
					splashT = -1f;
					fx1T = -1f;
					fx2T = -1f;
					logicT = hasNextCombo ? 0.38f : 0.42f;
				}
				break;
			case RAPIER:
				if (evolved) {
					swingT = 0.10f;
					struckT  = 0.145f;
					strongShake = 0.9f;
					shakeDur = 0.05f;
					splashT = -1f;
					fx1T = 0.285f;
					fx2T = 0.515f;
					logicT = hasNextCombo ? 0.66f : 0.74f;
				} else {
					swingT = 0.23f;
					struckT  = 0.29f;
					strongShake = 1.0f;
					shakeDur = 0.06f;
					splashT = -1f;
					fx1T = -1f;
					fx2T = -1f;
					logicT = hasNextCombo ? 0.38f : 0.44f;
				}
				break;
			case BRIDGE:
				if (evolved) {
					swingT  = 0.36f;
					struckT   = 0.455f;
					strongShake  = 2.4f;
					shakeDur = 0.10f;
					splashT = -1f;
					fx1T = -1f;
					fx2T = -1f;
					logicT = hasNextCombo ? 0.64f : 0.72f;
				} else {
					swingT = 0.15f;
					struckT  = 0.26f;
					strongShake = 1.0f;
					shakeDur = 0.06f;
					splashT = -1f;
					fx1T = -1f;
					fx2T = -1f;
					logicT = hasNextCombo ? 0.36f : 0.40f;
				}
				break;
			case WAR_HAMMER:
				if (evolved) {
					swingT = 0.10f;
					struckT  = 0.24f;
					strongShake = 0.9f;
					shakeDur = 0.05f;
					splashT = -1f;
					fx1T = 0.50f;
					fx2T = 0.79f;
					logicT = hasNextCombo ? 0.94f : 1.02f;
				} else {
					swingT  = 0.19f;
					struckT   = 0.26f;
					strongShake  = 2.0f;
					shakeDur = 0.08f;
					splashT = 0.38f;
					fx1T = -1f;
					fx2T = -1f;
					logicT = hasNextCombo ? 0.44f : 0.48f;
				}
				break;
			case SCYTHE:
				swingT  = 0.41f;
				struckT   = 0.47f;
				strongShake  = 2.4f;
				shakeDur = 0.10f;
				splashT = -1f;
				fx1T = -1f;
				fx2T = -1f;
				logicT = hasNextCombo ? 0.84f : 0.90f;
				break;
			case FORGED_BLADE:
				swingT  = remoteWave ? 0.35f : 0.09f;
				splashT = remoteWave ? 0.43f : 0.17f;
				struckT   = remoteWave ? 0.40f : 0.14f;
				strongShake  = 1.4f;
				shakeDur = 0.07f;
				fx1T = -1f;
				fx2T = -1f;
				logicT = remoteWave ? (hasNextCombo ? 0.52f : 0.58f) : (hasNextCombo ? 0.34f : 0.42f);
				break;
			case GREAT_CONE:
				swingT  = 0.15f;
				struckT = 0.20f;
				strongShake = 2.0f;
				shakeDur = 0.08f;
				logicT = hasNextCombo ? 0.44f : 0.50f;
				splashT = -1f;
				fx1T = -1f;
				fx2T = -1f;
				break;
			case CHAIN:
				swingT  = 0.06f;
				struckT = 0.14f;
				strongShake = 1.4f;
				shakeDur = 0.07f;
				logicT = hasNextCombo ? 0.42f : 0.48f;
				splashT = -1f;
				fx1T = -1f;
				fx2T = -1f;
				break;
			case DUST_UMBRELLA:
				if (umbrellaClosed) {
					swingT = 0.13f;
					struckT = 0.18f;
					strongShake = 1.0f;
					shakeDur = 0.06f;
					splashT = -1f;
					fx1T = -1f;
					fx2T = -1f;
					logicT = hasNextCombo ? 0.40f : 0.46f;
				} else {
					swingT = 0.08f;
					struckT = 0.14f;
					strongShake = 0.6f;
					shakeDur = 0.04f;
					splashT = -1f;
					fx1T = -1f;
					fx2T = -1f;
					logicT = hasNextCombo ? 0.40f : 0.48f;
				}
				break;
			default:
				swingT = 0.1f; struckT = 0.2f; strongShake = 1.0f;
				shakeDur = 0.06f; splashT = -1f; fx1T = -1f; fx2T = -1f;
				logicT = 0.35f;   break;
		}

		// The swing attack animation needs both onStrike and an enemy.
		if (!swingPlayed && elapsed >= swingT) {
			swingPlayed = true;
			if (onStrike != null && enemy != null) {
				SkillFx.attackAnim(hero, enemy.pos);
			}
		}
		if (!struck && elapsed >= struckT) {
			struck = true;
			if (onStrike != null) onStrike.call();
			// The screen shakes only on a hit, even though onStrike is called either way.
			if (attackHit && strongShake > 0.1f) PixelScene.shake(strongShake, shakeDur);
		}
		// 镰刀在 0.78 处再震一次屏
		if (form == DustChargeBuff.Form.SCYTHE && attackHit
				&& prev < 0.78f && elapsed >= 0.78f) {
			// Uses a crossing test instead of a latch: it fires on the frame where elapsed passes
			// 0.78 for the first time.
			PixelScene.shake(1.8f, 0.08f);
		}
		// 第 1 段追加命中
		if (fx1T > 0 && !followup1Done && elapsed >= fx1T) {
			// The latch is set even on a miss, so onEnd will not fire this follow-up later.
			followup1Done = true;
			if (attackHit && onFollowupHit != null) {
				onFollowupHit.onHit(1);
				PixelScene.shake(form == DustChargeBuff.Form.SHORT_SWORD ? 1.8f : 1.2f, 0.07f);
			}
		}
		if (fx2T > 0 && !followup2Done && elapsed >= fx2T) {
			followup2Done = true;
			if (attackHit && onFollowupHit != null) {
				onFollowupHit.onHit(2);
				PixelScene.shake(2.2f, 0.09f);
			}
		}
		// Only the unevolved hammer and the forged blade set a splash time.
		if (splashT > 0 && !splashedDone && elapsed >= splashT) {
			splashedDone = true;
			if (attackHit && onSplash != null) onSplash.call();
		}
		// Logic can finish well before the visuals end. The unevolved short sword finishes logic
		// at 0.42 s of its 1.18 s, so onDone runs while the animation is still playing.
		if (!logicDone && elapsed >= logicT) {
			finishLogic();
		}

		// 未进化重锤：被命中的敌人做压扁再回弹的形变
		if (form == DustChargeBuff.Form.WAR_HAMMER && !evolved && attackHit
				&& enemy != null && enemy.isAlive() && enemy.sprite != null) {
			// The squash lasts from 0.26 s to 0.56 s; outside that window the saved scale is
			// restored.
			if (elapsed >= 0.26f && elapsed < 0.56f) {
				float sy;
				if (elapsed < 0.32f) {
					float u = SmoothCanvas.smoothstep((elapsed - 0.26f) / 0.03f);
					sy = 1.0f - u * 0.28f;
				} else {
					// The rebound grows from 0.72 back toward 1, and the sine term adds a small
					// bulge of up to 0.04 in mid-rebound.
					float u = (elapsed - 0.32f) / 0.22f;
					sy = 0.72f + SmoothCanvas.smoothstep(u) * 0.28f + (float) Math.sin(u * Math.PI) * 0.04f; // softer rebound
				}
				// 高度下降时按近似体积守恒加宽；恢复时 sx 回到 1。
				float sx = (1.0f - sy) * 0.42f + 1.0f;
				// A bottom-centre origin keeps the sprite's feet planted while it squashes.
				enemy.sprite.origin.set(enemy.sprite.width * 0.5f, enemy.sprite.height);
				enemy.sprite.scale.set(baseScaleX * sx, baseScaleY * sy);
				squashed = true;
			} else if (squashed) {
				restoreSquash();
			}
		}
	}

	/**
	 * The weave ribbon is drawn under the weapon form. A form with no case here draws nothing.
	 */
	@Override
	public void render(float t) {
		if (hasWeave) {
			DustFxPrimitives.drawWeaveRibbon(ctx, t);
		}

		switch (form) {
			case SHORT_SWORD:
				if (evolved) DustEvolvedFormRenderer.renderCrossSlash(ctx, t);
				else DustBasicFormRenderer.renderShortSword(ctx, t);
				break;
			case RAPIER:
				if (evolved) DustEvolvedFormRenderer.renderSwordDance(ctx, t);
				else DustBasicFormRenderer.renderRapier(ctx, t);
				break;
			case BRIDGE:
				if (evolved) DustEvolvedFormRenderer.renderSpiralSnipe(ctx, t);
				else DustBasicFormRenderer.renderBridge(ctx, t);
				break;
			case WAR_HAMMER:
				if (evolved) DustEvolvedFormRenderer.renderDustBarrage(ctx, t);
				else DustBasicFormRenderer.renderWarHammer(ctx, t);
				break;
			case SCYTHE:        DustWeaponFormRenderer.renderScythe(ctx, t);      break;
			case FORGED_BLADE:  DustWeaponFormRenderer.renderForgedBlade(ctx, t); break;
			case GREAT_CONE:    DustWeaponFormRenderer.renderGreatCone(ctx, t);   break;
			case CHAIN:         DustWeaponFormRenderer.renderChain(ctx, t);       break;
			case DUST_UMBRELLA:
				if (umbrellaClosed) DustWeaponFormRenderer.renderUmbrellaShut(ctx, t);
				else DustWeaponFormRenderer.renderUmbrellaOpen(ctx, t);
				break;
		}
	}

	/**
	 * Exposes the superclass screenDim with the caller's alpha.
	 */
	public ScreenDim dimScreen(int alpha) {
		return screenDim(alpha);
	}
}
