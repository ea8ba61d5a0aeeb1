/*
 * Animates the clock tower boss fight's overlay effects into a ClockTowerBossRaster, advancing on
 * update(dt) and redrawing on a 50 Hz tick during cutscenes, a 30 Hz tick otherwise, or whenever a
 * dirty flag is set. startStage1Shadows and startStage2Ambush start timed sequences. The ambush
 * disables cell selection, drives the camera, the hero sprite, the twin spirits' cinematic poses
 * and one-shot sounds along a fixed timeline, and hands control back at 3.35 s. Outside the
 * ambush, once the level's entrance stage reaches 2, each render reads the encounter's phase,
 * hazard snapshot and per-cell turn arrays, then draws the chain, auras, tiles, telegraphs and
 * queued bursts. pushCombatBurst and update share the burst list under burstLock, and the dirty
 * flags set after each render are read and cleared through the consume methods.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClockTowerBossEncounter;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DraftPaperSpirit;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.InkMarkBuff;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.PenNibSpirit;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.BossHealthBar;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

import com.badlogic.gdx.Gdx;

import Easing2.Interpolation;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Drives the clock tower boss cutscenes and combat overlays, redrawing the
 * {@link ClockTowerBossRaster} buffers at a fixed tick rate.
 *
 * <p>Stage 1 plays the natural shadow intro, stage 2 ({@code startStage2Ambush}) plays the
 * twin-spirit ambush with camera, hero flinch and sound cues, and after that the combat
 * state (phase, hazards, bursts) is drawn each tick.
 */
public class ClockTowerBossDirector {

	/**
	 * Every render starts with raster.clearBuffers(), so nothing drawn here survives past one tick
	 * unless it is drawn again.
	 */
	public final ClockTowerBossRaster raster = new ClockTowerBossRaster();

	/**
	 * Supplies the cached spirits, the entrance stage and the encounter that every render reads.
	 */
	private final ClockTowerBossLevel level;

	/**
	 * Stage-1 shadow state: act1FadeOut stays at 1 and only ramps toward 0 after the ambush has
	 * also started.
	 */
	private boolean act1Active = false;
	private float act1Time = 0f;
	private float act1FadeOut = 1f;

	/**
	 * The act3 fields track the stage-2 ambush started by startStage2Ambush; act3Time counts
	 * seconds since that call and drives the whole cinematic timeline.
	 */
	private boolean act3Active = false;
	private boolean act3ControlReleased = false;
	private float act3Time = 0f;
	/**
	 * Total clamped time since construction; drives looping animation such as flicker, hover and
	 * telegraph pulses.
	 */
	private float liveTime = 0f;

	/**
	 * Paired trail samples for the surge wakes, L for the paper spirit and R for the pen spirit,
	 * with at most 16 entries and the oldest at index 0.
	 */
	private final float[] trailLX = new float[16];
	private final float[] trailLY = new float[16];
	private final float[] trailRX = new float[16];
	private final float[] trailRY = new float[16];
	private int trailCount = 0;
	/**
	 * A value of -1 means no sample or trim has happened yet in this ambush, which lets the first
	 * one pass the interval checks.
	 */
	private float lastTrailSampleT = -1f;
	private float lastTrailTrimT = -1f;

	/**
	 * Cinematic outputs that renderCurrentState resets to zero on every render and sets only while
	 * the ambush runs; update also zeroes them when the ambush ends.
	 */
	public float moodDark = 0f;
	public int impactPhase = 0;
	public float flashIntensity = 0f;
	public float letterboxFrac = 0f;
	public float shakeX = 0f;
	public float shakeY = 0f;

	/**
	 * Both flags start true and lastRasterTick starts at -1, so the first update always renders.
	 */
	private boolean groundDirty = true;
	private boolean overDirty = true;
	private int lastRasterTick = -1;
	/**
	 * Accumulates dt across updates that skip rendering, so the combat hand easing sees the full
	 * elapsed time.
	 */
	private float pendingRenderDt = 0f;

	/**
	 * The camera start falls back to (184, 256), which is also where the ambush camera blends to,
	 * so with no camera the blend has no travel.
	 */
	private final PointF camSnapPos = new PointF();
	private float camStartX = 184f;
	private float camStartY = 256f;
	/**
	 * The hero's sprite y is captured once per ambush before the flinch offset is applied, and
	 * restored from heroBaseSpriteY on release.
	 */
	private boolean heroFlinchCaptured = false;
	private float heroBaseSpriteY = 0f;
	/**
	 * True only while this director is the one that disabled GameScene.cellSelector, so
	 * re-enabling never overrides a lock set elsewhere.
	 */
	private boolean inputLockedByCutscene = false;

	/**
	 * One queued combat effect: paramA and paramB are cell indices, rows or packed coordinates
	 * depending on type; elapsed is advanced by update until it reaches duration. The private
	 * constructor means only pushCombatBurst creates these.
	 */
	public static final class CombatBurst {
		ClockTowerBossEncounter.VfxType type;
		int paramA;
		int paramB;
		float floatParam;
		float elapsed;
		float duration;

		private CombatBurst() {}
	}

	/**
	 * The burst list is touched only under burstLock; render copies it into the scratch list so
	 * the draw calls run outside the lock.
	 */
	private final ArrayList<CombatBurst> combatBursts = new ArrayList<>();
	private final ArrayList<CombatBurst> renderBurstsScratch = new ArrayList<>();
	private final Object burstLock = new Object();

	/**
	 * shieldFlashTimer counts down from 0.28 s, and combatDialGlint decays at 1.8 per second, so a
	 * glint of 0.85 fades out in about 0.47 s.
	 */
	private volatile float shieldFlashTimer = 0f;
	private volatile float combatDialGlint = 0f;
	/**
	 * Combat hand angles eased each render toward a phase target, starting at the neutral -24 and
	 * 24 degrees.
	 */
	private float curCombatHrDeg = -24f;
	private float curCombatMinDeg = 24f;
	/**
	 * Time the split-nib rails hazard has been urgent, capped at 0.36 s and reset to 0 whenever
	 * none is urgent.
	 */
	private float r3SplitTimer = 0f;
	/** Time since the phase-2 chain snap; stops counting once it reaches 10. */
	private volatile float p2SnapElapsed = 10f;

	public ClockTowerBossDirector(ClockTowerBossLevel level) {
		this.level = level;
	}

	/**
	 * Both lookups return null when there is no level, and every caller handles a null spirit.
	 */
	private DraftPaperSpirit findPaperSpirit() {
		return level != null ? level.getCachedPaperSpirit() : null;
	}

	private PenNibSpirit findPenSpirit() {
		return level != null ? level.getCachedPenSpirit() : null;
	}

	/**
	 * Appends until 16 samples are held; after that it shifts every array left by one and writes
	 * the new sample last, so the trail keeps the newest 16 in time order.
	 */
	private void pushTrail(float lx, float ly, float rx, float ry) {
		if (trailCount < trailLX.length) {
			trailLX[trailCount] = lx;
			trailLY[trailCount] = ly;
			trailRX[trailCount] = rx;
			trailRY[trailCount] = ry;
			trailCount++;
			return;
		}
		for (int i = 0; i < trailLX.length - 1; i++) {
			trailLX[i] = trailLX[i + 1];
			trailLY[i] = trailLY[i + 1];
			trailRX[i] = trailRX[i + 1];
			trailRY[i] = trailRY[i + 1];
		}
		trailLX[trailLX.length - 1] = lx;
		trailLY[trailLY.length - 1] = ly;
		trailRX[trailRX.length - 1] = rx;
		trailRY[trailRY.length - 1] = ry;
	}

	/**
	 * Ends the cinematic part of the ambush: restores input, hands the spirits back to normal
	 * control, picks the health bar target, resets the hero sprite and lets the camera follow the
	 * hero again.
	 */
	private void releaseAct3Control() {
		act3ControlReleased = true;
		if (inputLockedByCutscene && GameScene.cellSelector != null) {
			GameScene.cellSelector.enabled = true;
		}
		inputLockedByCutscene = false;

		// Time since the idle hover began at 3.24 s, floored at 0; releasing at the usual 3.35 s
		// gives 0.11, handed to clearCinematicPose for each spirit.
		float releaseT = Math.max(0f, act3Time - 3.24f);
		DraftPaperSpirit paper = findPaperSpirit();
		PenNibSpirit pen = findPenSpirit();
		if (paper != null) {
			paper.setCinematicControlled(false);
			if (paper.sprite instanceof ClockTowerTwinSpiritSprite) {
				((ClockTowerTwinSpiritSprite)paper.sprite).clearCinematicPose(paper.pos, releaseT);
			}
		}
		if (pen != null) {
			pen.setCinematicControlled(false);
			if (pen.sprite instanceof ClockTowerTwinSpiritSprite) {
				((ClockTowerTwinSpiritSprite)pen.sprite).clearCinematicPose(pen.pos, releaseT);
			}
		}

		// The health bar goes to the paper spirit if it is alive, otherwise to a living pen
		// spirit, otherwise it is left unchanged.
		if (paper != null && paper.isAlive()) {
			BossHealthBar.assignBoss(paper);
		} else if (pen != null && pen.isAlive()) {
			BossHealthBar.assignBoss(pen);
		}

		// Undoes the flinch lift only if a base y was captured this ambush, then clears the
		// capture so a later ambush captures afresh.
		if (heroFlinchCaptured && Dungeon.hero != null && Dungeon.hero.sprite != null) {
			Dungeon.hero.sprite.y = heroBaseSpriteY;
			heroFlinchCaptured = false;
		}
		if (Dungeon.hero != null && Dungeon.hero.sprite != null && Camera.main != null) {
			Camera.main.panFollow(Dungeon.hero.sprite, 5f);
		}
	}

	/**
	 * Draws every queued burst at its own progress; the grid is 23 cells wide with 16-pixel tiles,
	 * so a cell index c maps to pixel centre ((c % 23 + 0.5) * 16, (c / 23 + 0.5) * 16).
	 */
	private void renderCombatBursts(ClockTowerBossEncounter encounter,
	                                ClockTowerTwinSpiritSprite paperSprite,
	                                ClockTowerTwinSpiritSprite penSprite) {
		// Copying under the lock keeps the draw loop from seeing update remove bursts part way
		// through.
		renderBurstsScratch.clear();
		synchronized (burstLock) {
			renderBurstsScratch.addAll(combatBursts);
		}
		for (int i = 0; i < renderBurstsScratch.size(); i++) {
			CombatBurst b = renderBurstsScratch.get(i);
			// Normalised progress 0..1; the 0.01 floor on duration avoids dividing by zero for a
			// zero-length burst.
			float pt = ClockTowerBossRaster.clamp(b.elapsed / Math.max(0.01f, b.duration), 0f, 1f);
			switch (b.type) {
				case PAGE_TIDE:
					raster.drawCombatPageTide(b.paramA, b.paramB, b.elapsed, false);
					break;
				case INKED_PAGE_TIDE:
					raster.drawCombatPageTide(b.paramA, b.paramB, b.elapsed, true);
					break;
				case CHAIN_SNAP_P2_PAPER:
				case CHAIN_SNAP_P2_PEN: {
					boolean fromPaper = (b.type == ClockTowerBossEncounter.VfxType.CHAIN_SNAP_P2_PAPER);
					// Worked example: paramA 100 gives column 8 and row 4, so the source centre is
					// (136, 72).
					float srcX = (b.paramA % 23 + 0.5f) * 16f;
					float srcY = (b.paramA / 23 + 0.5f) * 16f;
					// The stream ends on the live sprite of the spirit named by the burst type,
					// falling back to the centre of cell paramB when that sprite is missing.
					float dstX = fromPaper
							? (paperSprite != null ? paperSprite.visualCenterX() : (b.paramB % 23 + 0.5f) * 16f)
							: (penSprite != null ? penSprite.visualCenterX() : (b.paramB % 23 + 0.5f) * 16f);
					float dstY = fromPaper
							? (paperSprite != null ? paperSprite.visualCenterY() : (b.paramB / 23 + 0.5f) * 16f)
							: (penSprite != null ? penSprite.visualCenterY() : (b.paramB / 23 + 0.5f) * 16f);
					raster.drawPhase2ChainSnapAndStream(srcX, srcY, dstX, dstY, fromPaper, b.elapsed);
					break;
				}
				case INK_PAPER_CROSS: {
					float cx = (b.paramA % 23 + 0.5f) * 16f;
					float cy = (b.paramA / 23 + 0.5f) * 16f;
					raster.drawInkPaperCrossBurst(cx, cy, b.elapsed);
					break;
				}
				case TORN_PAGE_CRESCENT:
				case GRAND_CRESCENT: {
					// Crescents follow the pen sprite when present; otherwise they use cell
					// paramA. The torn variant adds a shatter 18 px to the left of that centre.
					float cx = (penSprite != null) ? penSprite.visualCenterX() : (b.paramA % 23 + 0.5f) * 16f;
					float cy = (penSprite != null) ? penSprite.visualCenterY() : (b.paramA / 23 + 0.5f) * 16f;
					raster.drawGrandCalligraphyPenSlash(cx, cy, pt);
					if (b.type == ClockTowerBossEncounter.VfxType.TORN_PAGE_CRESCENT) {
						raster.drawOrigamiShatterBurst(cx - 18f, cy, b.elapsed, true);
					}
					break;
				}
				case MERIDIAN_SWEEP_1:
					raster.drawMeridianSweepBurst(false, b.elapsed);
					break;
				case MERIDIAN_SWEEP_2:
					raster.drawMeridianSweepBurst(true, b.elapsed);
					break;
				case ORIGAMI_SHATTER: {
					float cx = (b.paramA % 23 + 0.5f) * 16f;
					float cy = (b.paramA / 23 + 0.5f) * 16f;
					raster.drawOrigamiShatterBurst(cx, cy, b.elapsed, b.floatParam > 0.5f);
					break;
				}
				case SKY_NIB_PLUNGE: {
					float cx = (b.paramA % 23 + 0.5f) * 16f;
					float cy = (b.paramA / 23 + 0.5f) * 16f;
					// The nib falls from 42 px above the cell centre to 4 px above it during the
					// first 35 percent of progress, then holds while its alpha fades as 1 - pt.
					float drop = ClockTowerBossRaster.lerp(cy - 42f, cy - 4f,
							ClockTowerBossRaster.easeOutExpo(ClockTowerBossRaster.clamp(pt / 0.35f, 0f, 1f)));
					raster.drawSpectralSplitNib(cx, drop, 0.25f, 1f - pt);
					// Impact slash across plunge column.
					raster.drawPenLineSlash(cx, cy - 58f, cx, cy + 8f, pt, 1.35f, 0f);
					break;
				}
				case BINDING_BLADES: {
					// paramA is the centre row of the band, and 0 or less falls back to row 16;
					// for row 16 the blades span y 200 to 316.8 at x 152, 184 and 216, the centres
					// of columns 9, 11 and 13.
					int band = b.paramA > 0 ? b.paramA : 16;
					float top = (band - 3.5f) * 16f;
					float bot = (band + 3.8f) * 16f;
					for (int blade = 0; blade < 3; blade++) {
						float bx = (9 + blade * 2 + 0.5f) * 16f;
						raster.drawBindingFoldBlade(bx, top, bot, pt, blade);
					}
					break;
				}
				case CHAIN_WHIP_ROW: {
					float linkY = b.paramA;
					// Fallback anchor x positions used when a spirit sprite is missing.
					float paperLX = paperSprite != null ? paperSprite.chainAnchorX() : 99.2f;
					float penRX = penSprite != null ? penSprite.chainAnchorX() : 268.8f;
					raster.drawOverBridgeChainWhip(b.paramA, paperLX, penRX, b.elapsed);
					// Adds a page tide on the grid index built from the chain row, then a vertical
					// slash at x 184 from 3.2 rows above the row to half a row below it.
					raster.drawCombatPageTide(LevelEffectCallback.gridIndex(b.paramA, 2, 23, 11), 0, b.elapsed, false);
					raster.drawPenLineSlash(184f, (linkY - 3.2f) * 16f,
							184f, (linkY + 0.5f) * 16f, pt, 1.05f, 0f);
					break;
				}
				case BOOK_CLAP: {
					// Each side claps only for a positive cell index, so either clap can be left
					// out by passing 0.
					if (b.paramA > 0) {
						float cx = (b.paramA % 23 + 0.5f) * 16f;
						float cy = (b.paramA / 23 + 0.5f) * 16f;
						raster.draw3dBookClap(cx, cy, pt, 1);
					}
					if (b.paramB > 0) {
						float cx = (b.paramB % 23 + 0.5f) * 16f;
						float cy = (b.paramB / 23 + 0.5f) * 16f;
						raster.draw3dBookClap(cx, cy, pt, 3);
					}
					break;
				}
				case PEN_LINE_SLASH: {
					// Endpoints are packed as signed 16-bit pixel coordinates.
					float x0 = (short) (b.paramA & 0xffff);
					float y0 = (short) ((b.paramA >>> 16) & 0xffff);
					float x1 = (short) (b.paramB & 0xffff);
					float y1 = (short) ((b.paramB >>> 16) & 0xffff);
					raster.drawPenLineSlash(x0, y0, x1, y1, pt, 1f, b.floatParam);
					break;
				}
				case SPLIT_NIB_RAILS: {
					float cellX = b.paramA;
					// paramB packs the first row in bits 8 to 15 and the last row in bits 0 to 7;
					// 0x0A14 gives rows 10 to 20, so the rails run from y 160 to the bottom edge
					// of row 20 at 336.
					float y0 = ((b.paramB >>> 8) & 0xff) * 16f;
					float y1 = ((b.paramB & 0xff) + 1f) * 16f;
					float tilt = 0.85f;
					// The rails stand one column to the left and one to the right of cell column
					// paramA, tilted in opposite directions.
					raster.drawPenLineSlash((cellX - 0.5f) * 16f, y0, (cellX - 0.5f) * 16f, y1, pt, 1.08f, tilt);
					raster.drawPenLineSlash((cellX + 1.5f) * 16f, y0, (cellX + 1.5f) * 16f, y1, pt, 1.08f, -tilt);
					break;
				}
				case SLIT_PLUNGE: {
					float cellX = b.paramA;
					float y0 = ((b.paramB >>> 8) & 0xff) * 16f;
					float y1 = ((b.paramB & 0xff) + 1f) * 16f;
					// Same packed row range as the rails, but a single untilted line down the
					// centre of column paramA.
					float x = (cellX + 0.5f) * 16f;
					raster.drawPenLineSlash(x, y0, x, y1, pt, 1.25f, 0f);
					break;
				}
				case MANUSCRIPT_SHRED_ODD:
				case MANUSCRIPT_SHRED_EVEN: {
					// Only rows of the wanted parity between paramA and paramB inclusive are cut;
					// each cut spans the bridge edges that bridgeEdgesPx writes into bounds for
					// that row's pixel y.
					int wantOdd = (b.type == ClockTowerBossEncounter.VfxType.MANUSCRIPT_SHRED_ODD) ? 1 : 0;
					float[] bounds = new float[2];
					for (int cy = b.paramA; cy <= b.paramB; cy++) {
						boolean odd = (cy & 1) == 1;
						if (odd != (wantOdd == 1)) {
							continue;
						}
						float y = (cy + 0.5f) * 16f;
						ClockTowerBossRaster.bridgeEdgesPx(y, bounds);
						// The tilt flips sign every second matching row, since (cy / 2) % 2
						// alternates for consecutive rows of the same parity.
						float tilt = ((cy / 2) % 2 == 0) ? 0.35f : -0.35f;
						raster.drawPenLineSlash(bounds[1], y, bounds[0], y, pt, 0.92f, tilt);
					}
					// Page tide over the middle of the cut rows.
					raster.drawCombatPageTide((b.paramA + b.paramB) / 2 * 23 + 11, 0, b.elapsed, false);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Draws hazard warnings from the encounter snapshot; u marks an urgent hazard, which each draw
	 * call receives to change its look.
	 */
	private void renderCombatTelegraphs(ArrayList<ClockTowerBossEncounter.TelegraphHazard> hazards,
	                                    ClockTowerTwinSpiritSprite penSprite,
	                                    float dt) {
		boolean splitUrgent = false;
		for (ClockTowerBossEncounter.TelegraphHazard h : hazards) {
			if (h.kind == ClockTowerBossEncounter.HazardKind.SPLIT_NIB_RAILS && h.isUrgent()) {
				splitUrgent = true;
				break;
			}
		}
		// A first pass finds any urgent split-rails hazard, so the timer advances once per render
		// rather than once per hazard.
		r3SplitTimer = splitUrgent ? Math.min(0.36f, r3SplitTimer + dt) : 0f;

		for (ClockTowerBossEncounter.TelegraphHazard h : hazards) {
			boolean u = h.isUrgent();
			switch (h.kind) {
				case PAPER_TIDE:
				case P2_INKED_TIDE:
				case BINDING_FOLD:
				case PAPER_GUST:
				case PAPER_SCATTER:
				case BOOK_CLAP:
					// Paper-style hazards draw one tile per affected cell, flowing in the hazard's
					// flowDx and flowDy direction.
					for (Integer cell : h.cells) {
						raster.drawPaperTelegraphTile(cell % 23, cell / 23, liveTime, 1f, h.flowDx, h.flowDy, u);
					}
					break;
				case PEN_CRESCENT:
				case P2_TORN_CRESCENT:
					for (Integer cell : h.cells) {
						raster.drawPenTelegraphTile(cell % 23, cell / 23, liveTime, 1.05f, u);
					}
					break;
				case PEN_LINE:
				case PEN_BACKFLICK:
				case NIB_PIN_DROP: {
					float x0 = h.lineX0, y0 = h.lineY0, x1 = h.lineX1, y1 = h.lineY1;
					// The line is drawn only when its start has a positive x or y, so a hazard
					// whose start is still at (0, 0) shows nothing.
					if (x0 > 0 || y0 > 0) {
						raster.drawPenLineTelegraph(x0 * 16f, y0 * 16f, x1 * 16f, y1 * 16f, liveTime, 1f, u);
					}
					break;
				}
				case SLIT_PLUNGE:
					raster.drawPenLineTelegraph(h.lineX0 * 16f, h.lineY0 * 16f, h.lineX1 * 16f, h.lineY1 * 16f,
							liveTime, 1.15f, true);
					break;
				case INK_PAPER_CROSS: {
					float cx = (h.paramA % 23 + 0.5f) * 16f;
					float cy = (h.paramA / 23 + 0.5f) * 16f;
					// A plus sign 44 px across, centred on cell paramA.
					raster.drawPenLineTelegraph(cx - 22f, cy, cx + 22f, cy, liveTime, 1.05f, u);
					raster.drawPenLineTelegraph(cx, cy - 22f, cx, cy + 22f, liveTime, 1.05f, u);
					break;
				}
				case SKY_NIB_LOCK: {
					int x = h.paramA % 23;
					int y = h.paramA / 23;
					raster.drawSkyNibLockTelegraph(x, y, liveTime);
					break;
				}
				case CHAIN_BREAKER: {
					int linkY = h.paramA;
					raster.drawChainRowTelegraph(linkY, liveTime, 1f, u);
					// Only the cells below the chain row get paper tiles.
					for (Integer cell : h.cells) {
						int cy = cell / 23;
						int cx = cell % 23;
						if (cy > linkY) {
							raster.drawPaperTelegraphTile(cx, cy, liveTime, 0.95f, 1, 0, u);
						}
					}
					// Matches the vertical slash that the CHAIN_WHIP_ROW burst draws for the same
					// row, so the warning lines up with the hit.
					raster.drawPenLineTelegraph(184f, (linkY - 3.2f) * 16f,
							184f, (linkY + 0.5f) * 16f, liveTime, 1f, u);
					break;
				}
				case SPLIT_NIB_RAILS: {
					// paramA is the column, and paramB packs the first and last rows in the same
					// byte layout as the rails burst.
					float cx = (h.paramA + 0.5f) * 16f;
					int y0c = (h.paramB >>> 8) & 0xff;
					int y1c = h.paramB & 0xff;
					// pt eases from 0 to 1 over 0.34 s of urgency; before that, or for a hazard
					// that is not urgent, it stays 0.
					float pt = u ? ClockTowerBossRaster.smootherstep(r3SplitTimer / 0.34f) : 0f;
					float nibCx = penSprite != null ? penSprite.visualCenterX() : cx;
					// The nib hangs 10 px below the pen sprite centre, or near the first row when
					// there is no sprite.
					float nibCy = penSprite != null ? penSprite.visualCenterY() + 10f : (y0c + 0.4f) * 16f;
					// The split point sits 12 px below the nib but is held between 0.2 rows into
					// the first row and half a row above the last row.
					float splitY = Math.min((y1c - 0.5f) * 16f,
							Math.max((y0c + 0.2f) * 16f, nibCy + 12f));
					// Below pt 0.04 the rails have not opened yet, so a single line and a closed
					// nib are drawn.
					if (pt < 0.04f) {
						raster.drawPenLineTelegraph(cx, splitY, cx, (y1c + 0.8f) * 16f, liveTime, 0.92f, false);
						raster.drawSpectralSplitNib(nibCx, nibCy, 0.04f, 0.92f);
						break;
					}
					// Worked example: at pt 0.5 the rails sit 8 px either side of the column
					// centre and the nib halves sit 4.65 px apart; the lines turn urgent once pt
					// passes 0.7.
					float spread = pt * 16f;
					float nibDx = 1.4f + pt * 6.5f;
					raster.drawPenLineTelegraph(nibCx - nibDx, splitY, cx - spread, splitY + 10f, liveTime, 1.02f, pt > 0.7f);
					raster.drawPenLineTelegraph(nibCx + nibDx, splitY, cx + spread, splitY + 10f, liveTime, 1.02f, pt > 0.7f);
					raster.drawPenLineTelegraph(cx - spread, splitY + 9f, cx - spread, (y1c + 0.8f) * 16f, liveTime, 1.05f, pt > 0.7f);
					raster.drawPenLineTelegraph(cx + spread, splitY + 9f, cx + spread, (y1c + 0.8f) * 16f, liveTime, 1.05f, pt > 0.7f);
					raster.drawSpectralSplitNib(nibCx, nibCy, pt, 0.96f);
					break;
				}
				case MANUSCRIPT_ODD:
				case MANUSCRIPT_EVEN: {
					int wantOdd = h.kind == ClockTowerBossEncounter.HazardKind.MANUSCRIPT_ODD ? 1 : 0;
					float[] bounds = new float[2];
					// Same parity selection as the shred burst, with the line inset 2 px from each
					// bridge edge.
					for (int cy = h.paramA; cy <= h.paramB; cy++) {
						boolean odd = (cy & 1) == 1;
						if (odd != (wantOdd == 1)) {
							continue;
						}
						float y = (cy + 0.5f) * 16f;
						ClockTowerBossRaster.bridgeEdgesPx(y, bounds);
						raster.drawPenLineTelegraph(bounds[1] - 2f, y, bounds[0] + 2f, y, liveTime, 1f, u);
					}
					break;
				}
				case MERIDIAN_BEAT1: {
					// Beat 1 is a sector from -5 to 95 degrees of radius 56 around (184, 264),
					// plus a 164 px line at -135 degrees that runs from about (242, 322) to (126,
					// 206).
					float a0 = -5f, a1 = 95f;
					raster.drawFeatheredPaperSector(184f, 264f, a0, a1, 56f, liveTime, 1f, u);
					double r = Math.toRadians(-45f - 90.0);
					float lx = (float) Math.cos(r) * 82f;
					float ly = (float) Math.sin(r) * 82f;
					raster.drawPenLineTelegraph(184f - lx, 264f - ly, 184f + lx, 264f + ly, liveTime, 1f, u);
					break;
				}
				case MERIDIAN_BEAT2: {
					float a0 = 85f, a1 = 185f;
					raster.drawFeatheredPaperSector(184f, 264f, a0, a1, 56f, liveTime, 1f, u);
					// Beat 2 mirrors beat 1: a sector from 85 to 185 degrees and a line at -45
					// degrees from about (126, 322) to (242, 206).
					double r = Math.toRadians(45f - 90.0);
					float lx = (float) Math.cos(r) * 82f;
					float ly = (float) Math.sin(r) * 82f;
					raster.drawPenLineTelegraph(184f - lx, 264f - ly, 184f + lx, 264f + ly, liveTime, 1f, u);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Builds one frame: clears the buffers, draws the stage-1 shadows, then either the ambush
	 * cinematic or the combat overlay, and always the clock hands last. dt is the time accumulated
	 * since the previous render.
	 */
	private void renderCurrentState(float dt) {
		raster.clearBuffers();

		DraftPaperSpirit paper = findPaperSpirit();
		PenNibSpirit pen = findPenSpirit();
		ClockTowerTwinSpiritSprite paperSprite = paper != null && paper.sprite instanceof ClockTowerTwinSpiritSprite
				? (ClockTowerTwinSpiritSprite)paper.sprite : null;
		ClockTowerTwinSpiritSprite penSprite = pen != null && pen.sprite instanceof ClockTowerTwinSpiritSprite
				? (ClockTowerTwinSpiritSprite)pen.sprite : null;

		// Combat visuals begin once the entrance stage reaches 2, but never while the ambush
		// itself is playing.
		boolean combatAfterStage2 = level.getEntranceStage() >= 2 && !act3Active;
		// Hands rest at -52 and 62 degrees before combat and at -24 and 24 during combat; the
		// ambush snaps them from the first pair to the second.
		float dialHr = combatAfterStage2 ? -24f : -52f;
		float dialMin = combatAfterStage2 ? 24f : 62f;

		// Cleared every frame so that an effect appears only while a branch below sets it.
		moodDark = 0f;
		impactPhase = 0;
		flashIntensity = 0f;
		letterboxFrac = 0f;
		shakeX = 0f;
		shakeY = 0f;
		float actBoost = 0f;
		float lockGlow = 0f;

		if (act1Active) {
			raster.drawAct1NaturalShadows(act1Time, act1FadeOut);
		}

		if (act3Active) {
			float t = act3Time;
			// The screen darkens over the first 0.42 s; during the surge it may rise above 1
			// (capped at 1.18), and from 3.24 s it fades out over 0.88 s.
			float darkIn = ClockTowerBossRaster.smootherstep(t / 0.42f);
			moodDark = darkIn;
			// Extra darkening during the surge, then fade out after it.
			if (t >= 1.10f && t < 2.04f) {
				float reveal = ClockTowerBossRaster.smootherstep((t - 1.10f) / 0.24f);
				moodDark = Math.min(1.18f, darkIn + 0.18f * reveal);
			} else if (t >= 3.24f) {
				float tail = ClockTowerBossRaster.smootherstep((t - 3.24f) / 0.88f);
				moodDark = darkIn * (1f - tail);
			}

			// The letterbox closes in over 0.38 s and opens between 3.34 s and 3.92 s; taking the
			// minimum of the two ramps gives a single curve, and after 3.92 s it stays 0.
			if (t < 3.92f) {
				float boxIn = ClockTowerBossRaster.smootherstep(t / 0.38f);
				float boxOut = ClockTowerBossRaster.smootherstep((t - 3.34f) / 0.58f);
				letterboxFrac = Math.min(boxIn, 1f - boxOut);
			}

			// ── Directed screen motion for the ambush ───────────────
			if (t >= 0.42f && t < 0.76f) {
				// u runs 0 to 1 across the 0.34 s window, and the exponential envelope damps the
				// shake toward its end.
				float u = (t - 0.42f) / 0.34f;
				float env = (float)Math.exp(-u * 3.8f);
				shakeY = Interpolation.mulAdd((float)Math.sin(u * Math.PI * 5.0), env, 4.5f, shakeY);
				shakeX = Interpolation.mulAdd((float)Math.cos(u * Math.PI * 3.0), env, 1.6f, shakeX);
			}
			// A short horizontal tremor that shrinks linearly as the hands start to snap.
			if (t >= 0.84f && t < 1.06f) {
				float u = (t - 0.84f) / 0.22f;
				shakeX += (1f - u) * (float)Math.sin(u * Math.PI * 4.0) * 2.4f;
			}
			if (t >= 2.04f && t < 2.84f) {
				// Alternating jolt until 2.28s, then a decaying rumble.
				if (t < 2.28f) {
					// The sign flips every 1/30 s of act time, so the jolt alternates
					// independently of the render rate.
					boolean even = ((int)(t * 30f) & 1) == 0;
					shakeY += even ? 6.5f : -5.2f;
					shakeX += even ? -3.8f : 4.2f;
				} else {
					float u = t - 2.28f;
					float env = (float)Math.exp(-u / 0.56f * 4.5f);
					shakeY = Interpolation.mulAdd((float)Math.sin(u * 42f), env, 4.8f, shakeY);
					shakeX = Interpolation.mulAdd((float)Math.cos(u * 34f), env, 2.6f, shakeX);
				}
			}
			if (t >= 3.02f && t < 3.28f) {
				float u = (t - 3.02f) / 0.26f;
				shakeY += (1f - u) * (float)Math.sin(u * Math.PI * 2.5) * 1.9f;
			}

			// Hands snap into place with an overshoot.
			if (t >= 0.84f) {
				// The hands travel over 0.28 s with an overshoot strength of 2.8; lockGlow and
				// actBoost start high and drop to 0 as hu reaches about 0.8 and 0.69.
				float hu = ClockTowerBossRaster.clamp((t - 0.84f) / 0.28f, 0f, 1f);
				float snap = ClockTowerBossRaster.easeOutBack(hu, 2.8f);
				dialHr = ClockTowerBossRaster.lerp(-52f, -24f, snap);
				dialMin = ClockTowerBossRaster.lerp(62f, 24f, snap);
				lockGlow = Math.max(0f, 1f - hu * 1.25f) * 0.95f;
				actBoost = Math.max(0f, 1f - hu * 1.45f) * 0.72f;
			}
			// From the chain snap at 2.04 s a decaying wobble pushes the hour hand and the minute
			// hand (scaled by 1.25) in opposite directions, and the glow is raised again to decay
			// over time.
			if (t >= 2.04f) {
				float p = t - 2.04f;
				// Damped wobble of the hands after the snap.
				float wobble = (float)(11.5 * (Math.exp(-p * 5.2) * Math.sin(p * 42.0)));
				dialHr += wobble;
				dialMin -= wobble * 1.25f;
				lockGlow = Math.max(lockGlow, 1.15f * (float)Math.exp(-p * 3.6));
				actBoost = Math.max(actBoost, 1.05f * (float)Math.exp(-p * 4.4));
			}

			// Until control is released the camera is placed each frame, blending over 0.55 s from
			// its captured start toward (184, 256), with the shake added on top.
			if (!act3ControlReleased && Camera.main != null) {
				float camBlend = ClockTowerBossRaster.smootherstep(t / 0.55f);
				float camX = ClockTowerBossRaster.lerp(camStartX, 184f, camBlend) + shakeX;
				float camY = ClockTowerBossRaster.lerp(camStartY, 256f, camBlend) + shakeY;
				camSnapPos.set(camX, camY);
				Camera.main.snapTo(camSnapPos);
			}

			// The hero flinches only while standing still and from 0.76 s on; the base y is
			// captured the first time so the offset is never applied twice.
			if (!act3ControlReleased && Dungeon.hero != null && Dungeon.hero.sprite != null
					&& !Dungeon.hero.sprite.isMoving && t >= 0.76f) {
				if (!heroFlinchCaptured) {
					heroBaseSpriteY = Dungeon.hero.sprite.y;
					heroFlinchCaptured = true;
				}
				// The sprite lifts up to 8 px over 0.26 s, holds, then settles back between 2.74 s
				// and 3.26 s; it faces the other way until 2.38 s.
				float flinch = t < 2.74f
						? ClockTowerBossRaster.easeOutExpo(ClockTowerBossRaster.clamp((t - 0.76f) / 0.26f, 0f, 1f))
						: 1f - ClockTowerBossRaster.smootherstep((t - 2.74f) / 0.52f);
				Dungeon.hero.sprite.y = heroBaseSpriteY - flinch * 8f;
				Dungeon.hero.sprite.flipHorizontal = t < 2.38f;
			}

			// Resting targets are the spirits' own cell centres, with fixed fallbacks when a
			// spirit or its sprite is missing.
			float ascentX = paper != null && paperSprite != null
					? paperSprite.restingCenterForCell(paper.pos).x : 104f;
			float ascentY = paper != null && paperSprite != null
					? paperSprite.restingCenterForCell(paper.pos).y : 234f;
			float descentX = pen != null && penSprite != null
					? penSprite.restingCenterForCell(pen.pos).x : 264f;
			float descentY = pen != null && penSprite != null
					? penSprite.restingCenterForCell(pen.pos).y : 234f;
			float ascentSwayX = paperSprite != null ? paperSprite.hoverOffsetX(0f)
					: (float)Math.cos(0.0) * 1.1f;
			float ascentSwayY = paperSprite != null ? paperSprite.hoverOffsetY(0f)
					: (float)Math.sin(0.0) * 2.2f;
			float descentSwayX = penSprite != null ? penSprite.hoverOffsetX(0f)
					: -(float)Math.cos(0.8125) * 1.1f;
			float descentSwayY = penSprite != null ? penSprite.hoverOffsetY(0f)
					: (float)Math.sin(1.25) * 2.2f;
			// The impact anchors sit 7.2 px outward of each resting x and 14 px above the higher
			// of the two resting points.
			float paperAnchorX = ascentX - 7.2f;
			float penAnchorX = descentX + 7.2f;
			float anchorY = Math.min(ascentY, descentY) - 14f;
			float ascentPoseX = 0f, ascentPoseY = 0f, descentPoseX = 0f, descentPoseY = 0f;
			float ascentGlow = 0f, descentGlow = 0f;
			// Before 0.42 s both spirits are posed off-screen low at y 400 and scaled down, ready
			// for the rise.
			if (t < 0.42f) {
				if (paperSprite != null) paperSprite.setCinematicPose(128f, 400f, 0.75f, 0.75f, 1f, 0f, 0f, 1, 0, true, false);
				if (penSprite != null) penSprite.setCinematicPose(240f, 400f, 0.75f, 0.75f, 1f, 0f, 0f, 1, 0, false, false);
			} else if (t < 1.38f) {
				if (paperSprite != null) paperSprite.setCinematicPose(128f, 400f, 0.75f, 0.75f, 1f, 0f, 0f, 1, 0, true, false);
				if (penSprite != null) penSprite.setCinematicPose(240f, 400f, 0.75f, 0.75f, 1f, 0f, 0f, 1, 0, false, false);
				// lift reaches 1 within 0.34 s of the slam at 0.42 s and raises the held row from
				// 24.8 to 20.6; the x positions spread from columns 8 and 15 to 6.9 and 16.1.
				float rise = t - 0.42f;
				float lift = ClockTowerBossRaster.easeOutExpo(ClockTowerBossRaster.clamp(rise / 0.34f, 0f, 1f));
				float paperHoldY = ClockTowerBossRaster.lerp(24.8f, 20.6f, lift);
				float straightenY = 0f;
				float chainSag;
				// From 1.10 s to 1.38 s the bodies drop up to 10 px and the chain sag deepens from
				// 4 to 16, ahead of the surge.
				if (t >= 1.10f) {
					float st = ClockTowerBossRaster.smootherstep((t - 1.10f) / (1.38f - 1.10f));
					straightenY = st * 10f;
					chainSag = ClockTowerBossRaster.lerp(4f, 16f, st);
				} else {
					chainSag = ClockTowerBossRaster.lerp(18f, 3.5f, lift);
				}
				float paperBodyY = paperHoldY * 16f + straightenY;
				ascentPoseX = ClockTowerBossRaster.lerp(8.0f, 6.9f, lift) * 16f;
				descentPoseX = 16f * ClockTowerBossRaster.lerp(15.0f, 16.1f, lift);
				// settle and the second chain argument decay exponentially from the slam, so the
				// chain's shake dies out within roughly a second.
				float settle = (float)Math.exp(-Math.max(0f, rise) * 5.8f) * 1.15f;
				float chainGrow = ClockTowerBossRaster.smootherstep(rise / 0.16f);
				raster.drawHeavySharedChain(ascentPoseX + 1f, paperBodyY + 12f, descentPoseX - 1f, paperBodyY + 12f,
						chainSag, (float)Math.exp(-Math.max(0f, rise) * 4.2f) * 4.4f,
						rise * 38f, chainGrow, chainGrow * 0.65f, chainGrow * 0.65f, settle);
				descentGlow = chainGrow * 0.55f;
				// The grate slam burst plays from 0.44 s to 0.98 s with its own 0..1 progress.
				if (t >= 0.44f && t <= 0.98f) {
					raster.drawGrateChainSlamBurst((t - 0.44f) / 0.54f);
				}
				ascentGlow = descentGlow;
				ascentPoseY = paperBodyY;
				descentPoseY = paperBodyY;
			} else if (t < 2.04f) {
				// During the surge (1.38 s to 2.04 s) both spirits travel together from their rise
				// positions to the impact anchors, dn being the 0..1 progress.
				float d = t - 1.38f;
				float dn = d / (2.04f - 1.38f);
				// Vertical travel follows a Hermite curve from row 22.8 to the anchor row; both
				// spirits share this y.
				float tension = ClockTowerBossRaster.hermite(22.8f, -14.849999f,
						anchorY / 16f, -2.7719998f, dn);
				float pivotX = ClockTowerBossRaster.lerp(8.15f, paperAnchorX / 16f, ClockTowerBossRaster.smoothstep(dn));
				float pivotNudgeX = (float)Math.sin(Math.PI * dn) * 0.72f;
				float penX = ClockTowerBossRaster.lerp(14.85f, penAnchorX / 16f, ClockTowerBossRaster.smoothstep(dn)) + pivotNudgeX;
				float penGlow = ClockTowerBossRaster.smootherstep(d / 0.24f);
				float contact = ClockTowerBossRaster.smootherstep(d / 0.44f);
				float dropScale = ClockTowerBossRaster.lerp(0.72f, 1.04f, contact);
				float dropAlpha = 0.9f * (1f - contact);
				float squash = 1f + (float)Math.sin(Math.PI * dn) * 0.20f;
				float chainReveal = ClockTowerBossRaster.smootherstep((dn - 0.58f) / 0.42f);
				float chainSlack = ClockTowerBossRaster.lerp(16f, 1.2f, chainReveal);
				float chainAlpha = (1f - chainReveal) * 2.2f;
				float chainSnap = chainReveal * 1.1f;
				ascentPoseX = (pivotX - pivotNudgeX) * 16f;
				ascentPoseY = tension * 16f;
				descentPoseX = penX * 16f;
				descentPoseY = ascentPoseY;
				descentGlow = ClockTowerBossRaster.lerp(0.55f, 1.35f, contact);
				// Before 72 percent of the surge the hand columns cycle at 20 frames per second,
				// with the pen one frame ahead of the paper; later they lock to column 1, then 2.
				int handImpact = dn < 0.72f ? 1 : 2;
				int handColumn = dn < 0.72f ? ((int)(liveTime * 20f) & 7)
						: dn < 0.86f ? 1 : 2;
				int paperHandColumn = handColumn;
				int penHandColumn = handColumn;
				if (dn < 0.72f) {
					paperHandColumn = ((int)(liveTime * 20f) & 7);
					penHandColumn = (paperHandColumn + 1) & 7;
				}
				if (paperSprite != null) paperSprite.setCinematicPose(ascentPoseX, ascentPoseY, dropScale, dropScale * squash,
						dropAlpha, 0f, penGlow, handImpact, paperHandColumn, true, true);
				if (penSprite != null) penSprite.setCinematicPose(descentPoseX, descentPoseY, dropScale, dropScale * squash,
						dropAlpha, 0f, penGlow, handImpact, penHandColumn, false, true);
				// Samples are taken at least 0.024 s apart, so the 0.66 s surge can supply more
				// than 16 and pushTrail then drops the oldest.
				if (trailCount == 0 || act3Time - lastTrailSampleT >= 0.024f) {
					lastTrailSampleT = act3Time;
					float trailYSample = ascentPoseY + 6f;
					pushTrail(ascentPoseX, trailYSample, descentPoseX, trailYSample);
				}
				// The wake fades in over the first quarter of the surge and dims by up to 16
				// percent over its last 22 percent.
				float wakeFade = ClockTowerBossRaster.smootherstep(dn / 0.24f) * 0.9f
						* (1f - ClockTowerBossRaster.smootherstep((dn - 0.78f) / 0.22f) * 0.16f);
				raster.drawWhitePaperSurgeWake(trailLX, trailLY, trailCount, wakeFade, liveTime);
				raster.drawPenSurgeWake(trailRX, trailRY, trailCount, wakeFade, liveTime);
				float chainY = ascentPoseY + 9.75f;
				raster.drawHeavySharedChain(ascentPoseX + 0.75f, chainY, descentPoseX - 0.75f, chainY,
						chainSlack, chainAlpha, (t - 2.04f) * 34f, 1f, descentGlow, descentGlow, chainSnap);
				ascentGlow = descentGlow;
			} else if (t < 2.28f) {
				// Impact hold at the anchors.
				if (t < 2.12f) {
					// impactPhase is 1 until 2.12 s and 2 until 2.18 s, with the flash falling
					// from 1 to 0 across phase 2; after 2.18 s it stays at the 0 set above.
					impactPhase = 1;
				} else if (t < 2.18f) {
					impactPhase = 2;
					flashIntensity = 1f - ClockTowerBossRaster.smoothstep((t - 2.12f) / (2.18f - 2.12f));
				}
				// Both spirits jitter 1.4 px in and out on the same 1/30 s alternation as the
				// screen jolt.
				boolean nudge = ((int)(t * 30f) & 1) == 0;
				float wobble = nudge ? 1.4f : -1.4f;
				ascentPoseX = paperAnchorX - wobble;
				descentPoseX = penAnchorX + wobble;
				ascentPoseY = anchorY;
				descentPoseY = anchorY;
				float frozenActivity = impactPhase == 1 ? 1.25f
						: impactPhase == 2 ? 0.55f * flashIntensity : 0.12f;
				if (paperSprite != null) paperSprite.setCinematicPose(ascentPoseX, ascentPoseY, 1.08f, 1.08f, 0f, frozenActivity, 1f, 2, 3, true, true);
				if (penSprite != null) penSprite.setCinematicPose(descentPoseX, descentPoseY, 1.08f, 1.08f, 0f, frozenActivity, 1f, 2, 3, false, true);
				// One point is trimmed every 0.032 s; trimOldestTrailPoint keeps at least 2, so a
				// full trail of 16 shrinks to 2 in about 0.45 s.
				if (lastTrailTrimT < 0f || act3Time - lastTrailTrimT >= 0.032f) {
					lastTrailTrimT = act3Time;
					trimOldestTrailPoint();
				}
				float wakeFade = 0.65f * (1f - ClockTowerBossRaster.smootherstep((t - 2.04f) / 0.56f));
				raster.drawWhitePaperSurgeWake(trailLX, trailLY, trailCount, wakeFade, liveTime);
				raster.drawPenSurgeWake(trailRX, trailRY, trailCount, wakeFade, liveTime);
				ascentGlow = 1.85f;
				descentGlow = 1.85f;
				float chainY = ascentPoseY + 9.75f;
				raster.drawHeavySharedChain(ascentPoseX + 0.75f, chainY, descentPoseX - 0.75f, chainY,
						0.5f, 0.8f, (t - 2.04f) * 36f, 1f, ascentGlow, descentGlow, 1.35f);
			} else if (t < 3.24f) {
				// The release stretch (2.28 s to 3.24 s) carries the spirits from the anchors back
				// to their swaying resting points; the motion starts after the first 14 percent,
				// and y overshoots through easeOutBack.
				float b = t - 2.28f;
				float bn = b / (3.24f - 2.28f);
				float wake = ClockTowerBossRaster.clamp((bn - 0.14f) / 0.86f, 0f, 1f);
				float ease = ClockTowerBossRaster.smootherstep(wake);
				float settle = ClockTowerBossRaster.easeOutBack(ease, 1.15f);
				float ax = ClockTowerBossRaster.lerp(paperAnchorX, ascentX + ascentSwayX, ease);
				float ay = ClockTowerBossRaster.lerp(anchorY, ascentY + ascentSwayY, settle);
				float dx = ClockTowerBossRaster.lerp(penAnchorX, descentX + descentSwayX, ease);
				float dy = ClockTowerBossRaster.lerp(anchorY, descentY + descentSwayY, settle);
				float sag = ClockTowerBossRaster.lerp(0.8f, 11.4f, ClockTowerBossRaster.smootherstep((bn - 0.1f) / 0.9f));
				float fade = 6.2f * (float)Math.exp(-3.4f * Math.max(0f, b));
				float snap = 1.15f * (float)Math.exp(-4.2f * Math.max(0f, b));
				float release = Interpolation.pulse((float)Math.exp(-3.8f * Math.max(0f, b)), 0.6f, 1f, 1.15f);
				// The hand frame steps from 4 and clamps at 7; for example bn 0.5 gives 4 + 2 = 6,
				// and bn 0.7 reaches 7.
				int releaseImpact = Math.min(7, (int)(bn * 4.5f) + 4);
				int releaseColumn = releaseImpact;
				float settleScale = ClockTowerBossRaster.lerp(1.06f, 1f, ClockTowerBossRaster.smootherstep(bn / 0.45f));
				ascentPoseX = ax;
				descentPoseX = dx;
				ascentPoseY = ay;
				descentPoseY = dy;
				if (paperSprite != null) paperSprite.setCinematicPose(ax, ay, settleScale, settleScale, 0f, 0f, 1f, 2, releaseImpact, true, true);
				if (penSprite != null) penSprite.setCinematicPose(dx, dy, settleScale, settleScale, 0f, 0f, 1f, 2, releaseColumn, false, true);
				// The wake keeps shrinking only until 2.6 s and while at least two points remain.
				if (t < 2.6f && trailCount >= 2) {
					if (lastTrailTrimT < 0f || act3Time - lastTrailTrimT >= 0.032f) {
						lastTrailTrimT = act3Time;
						trimOldestTrailPoint();
					}
					float wakeFade = 0.65f * (1f - ClockTowerBossRaster.smootherstep((t - 2.04f) / 0.56f));
					raster.drawWhitePaperSurgeWake(trailLX, trailLY, trailCount, wakeFade, liveTime);
					raster.drawPenSurgeWake(trailRX, trailRY, trailCount, wakeFade, liveTime);
				}
				ascentGlow = release;
				descentGlow = release;
				raster.drawHeavySharedChain(ax + 0.75f, ay + 9.75f, dx - 0.75f, dy + 9.75f,
						sag, fade, (t - 2.04f) * 34f, 1f, release, release, snap);
			} else {
				// Idle hover at the resting cells until control is released.
				float idle = t - 3.24f;
				float paperIdleX = paperSprite != null ? paperSprite.hoverOffsetX(idle) : (float)Math.cos(1.9f * idle) * 1.1f;
				float paperIdleY = paperSprite != null ? paperSprite.hoverOffsetY(idle) : (float)Math.sin(3.8f * idle) * 2.2f;
				float penIdleX = penSprite != null ? penSprite.hoverOffsetX(idle) : -(float)Math.cos(1.9f * idle + 0.8125f) * 1.1f;
				float penIdleY = penSprite != null ? penSprite.hoverOffsetY(idle) : (float)Math.sin(3.8f * idle + 1.25f) * 2.2f;
				// Before release the idle hover is forced through cinematic poses; after release
				// the spirits move on their own, so their current sprite centres are read instead.
				if (!act3ControlReleased) {
					ascentPoseX = paperIdleX + ascentX;
					ascentPoseY = paperIdleY + ascentY;
					descentPoseX = penIdleX + descentX;
					descentPoseY = penIdleY + descentY;
					int idleFrame = ((int)(idle * 10f)) & 7;
					if (paperSprite != null) paperSprite.setCinematicPose(ascentPoseX, ascentPoseY, 1f, 1f, 0f, 0f, 1f, 0, idleFrame, true, true);
					if (penSprite != null) penSprite.setCinematicPose(descentPoseX, descentPoseY, 1f, 1f, 0f, 0f, 1f, 0, idleFrame, false, true);
				} else if (paperSprite != null && penSprite != null) {
					ascentPoseX = paperSprite.visualCenterX();
					ascentPoseY = paperSprite.visualCenterY();
					descentPoseX = penSprite.visualCenterX();
					descentPoseY = penSprite.visualCenterY();
				}
				// Chain fade and snap continue the same exponential decay from 2.28 s as the
				// release stretch, so the chain looks continuous across 3.24 s.
				float idleFade = 6.2f * (float)Math.exp(-3.4f * (t - 2.28f));
				float idleSnap = (float)Math.exp(-4.2f * (t - 2.28f));
				float idleSag = Interpolation.diffMulAdd(paperIdleY, penIdleY, 0.14f, 11.4f);
				ascentGlow = 1f + 0.1f * (float)Math.sin(idle * 3.8f);
				descentGlow = 1f + 0.1f * (float)Math.sin(idle * 3.8f + 1.25f);
				raster.drawHeavySharedChain(ascentPoseX + 0.75f, ascentPoseY + 9.75f, descentPoseX - 0.75f, descentPoseY + 9.75f,
						idleSag, idleFade, (t - 2.04f) * 34f, 1f, ascentGlow, descentGlow, idleSnap);
			}

			// Page torrent from the paper anchor once the chain snaps.
			if (t >= 2.04f) {
				// The torrent intensity grows from 0.08 to 0.22 during the hold, then by one unit
				// per second with no cap while the ambush lasts.
				float surge = t < 2.28f
						? ClockTowerBossRaster.lerp(0.08f, 0.22f, (t - 2.04f) / (2.28f - 2.04f))
						: 0.22f + (t - 2.28f);
				raster.draw3dBookPageTorrent(paperAnchorX, anchorY, surge);
			}
			// Pen crescent and chain rim shatter right after the snap.
			if (t >= 2.04f && t <= 2.94f) {
				// The crescent progresses from 0.16 to 0.36 during the hold and then to 1 over the
				// next 0.66 s, so it ends at 2.94 s.
				float ct = t < 2.28f
						? ClockTowerBossRaster.lerp(0.16f, 0.36f, (t - 2.04f) / (2.28f - 2.04f))
						: ClockTowerBossRaster.lerp(0.36f, 1f, (t - 2.28f) / 0.66f);
				raster.drawGrandCalligraphyPenSlash(descentPoseX, descentPoseY, ct);
				raster.drawHeavyChainRimShatter(Interpolation.pairBlend(ascentPoseY, descentPoseY, 0.5f, 14f), ct);
			}

			// Each spirit casts its coloured light only while its glow is above 0.02, with the
			// strength capped.
			if (ascentGlow > 0.02f) {
				raster.drawDirectionalBridgeLight(ascentPoseX, ascentPoseY, 226, 236, 255, Math.min(1.2f, ascentGlow * 0.80f), 92f);
			}
			if (descentGlow > 0.02f) {
				raster.drawDirectionalBridgeLight(descentPoseX, descentPoseY, 255, 174, 68, Math.min(1.25f, descentGlow * 0.88f), 88f);
			}
		} else if (combatAfterStage2) {
			// Combat branch: everything below reads the encounter state for this frame only.
			ClockTowerBossEncounter enc = level.getEncounter();
			ClockTowerBossEncounter.Phase phase = enc.getPhase();
			// The hazard snapshot is used both for the pendulum hand targets and for the
			// telegraphs drawn at the end.
			ArrayList<ClockTowerBossEncounter.TelegraphHazard> hazards = enc.copyHazardsSnapshot();
			float targetHr = -24f;
			float targetMin = 24f;
			// Each phase sets target hand angles; an unlisted phase keeps the neutral -24 and 24.
			if (phase == ClockTowerBossEncounter.Phase.PAPER_ASCENDANT) {
				targetHr = -92f;
				targetMin = -76f;
			} else if (phase == ClockTowerBossEncounter.Phase.INK_ASCENDANT) {
				targetHr = 92f;
				targetMin = 78f;
			} else if (phase == ClockTowerBossEncounter.Phase.PENDULUM_ZERO) {
				targetHr = 0f;
				targetMin = 180f;
				// The last meridian beat in the list decides the hands.
				for (ClockTowerBossEncounter.TelegraphHazard h : hazards) {
					if (h.kind == ClockTowerBossEncounter.HazardKind.MERIDIAN_BEAT1) {
						targetHr = -45f;
						targetMin = 45f;
					} else if (h.kind == ClockTowerBossEncounter.HazardKind.MERIDIAN_BEAT2) {
						targetHr = 45f;
						targetMin = 135f;
					}
				}
			} else if (phase == ClockTowerBossEncounter.Phase.P2_PAPER_INKED) {
				// In the two phase-2 states the targets jitter by up to 2.5 degrees in opposite
				// directions.
				float shake = (float)Math.sin(liveTime * 22f) * 2.5f;
				targetHr = -88f + shake;
				targetMin = -74f - shake;
			} else if (phase == ClockTowerBossEncounter.Phase.P2_PEN_TORN) {
				float shake = (float)Math.sin(liveTime * 22f) * 2.5f;
				targetHr = 88f + shake;
				targetMin = 74f - shake;
			}
			// Frame-rate aware blend factor: at dt 1/30 s it is about 0.28, the 0.05 floor keeps
			// the hands moving on tiny steps, and the cap of 1 jumps straight to the target after
			// long gaps.
			float ease = ClockTowerBossRaster.clamp(dt * 8.5f, 0.05f, 1f);
			curCombatHrDeg = ClockTowerBossRaster.lerp(curCombatHrDeg, targetHr, ease);
			curCombatMinDeg = ClockTowerBossRaster.lerp(curCombatMinDeg, targetMin, ease);
			dialHr = curCombatHrDeg;
			dialMin = curCombatMinDeg;
			// The dial glint comes from combatDialGlint, which pushCombatBurst raises and update
			// decays.
			lockGlow = combatDialGlint;

			// A spirit counts as alive here only if its sprite exists and is visible, so the
			// dereferences below are guarded by these flags.
			boolean paperAlive = paper != null && paper.isAlive() && paperSprite != null && paperSprite.visible;
			boolean penAlive = pen != null && pen.isAlive() && penSprite != null && penSprite.visible;
			// The linked chain is drawn only while it is unbroken and both spirits qualify; its
			// sag, swing, glow and animation speed depend on the phase and on the overloaded
			// state.
			if (!enc.isChainBroken() && paperAlive && penAlive) {
				float secAx = paperSprite.chainAnchorX();
				float secAy = paperSprite.chainAnchorY();
				float secBx = penSprite.chainAnchorX();
				float secBy = penSprite.chainAnchorY();
				float phaseBias = 0f;
				if (phase == ClockTowerBossEncounter.Phase.PAPER_ASCENDANT) {
					phaseBias = -0.5f;
				} else if (phase == ClockTowerBossEncounter.Phase.INK_ASCENDANT) {
					phaseBias = 0.5f;
				}
				// Pendulum zero pulls the chain nearly taut (sag 2.6 against 11.2), and overload
				// raises the swing to 2.4 and the animation rate from 5 to 24.
				float driftSag = (phase == ClockTowerBossEncounter.Phase.PENDULUM_ZERO) ? 2.6f : 11.2f;
				float actAmp = enc.isOverloaded() ? 2.4f : (phase == ClockTowerBossEncounter.Phase.PENDULUM_ZERO ? 1.5f : 0.65f);
				float aGlow = enc.isOverloaded() ? 0.55f : (phase == ClockTowerBossEncounter.Phase.PENDULUM_ZERO ? 0.45f : 0.16f);
				float aGain = (phase == ClockTowerBossEncounter.Phase.INK_ASCENDANT) ? 0.82f : 1.25f;
				float bGain = (phase == ClockTowerBossEncounter.Phase.PAPER_ASCENDANT) ? 0.82f : 1.25f;
				raster.drawHeavySharedChain(secAx, secAy, secBx, secBy, driftSag, phaseBias,
						actAmp, liveTime * (enc.isOverloaded() ? 24f : 5f),
						1f, aGain, bGain, aGlow);
			} else if (enc.isChainBroken()) {
				// Broken chain tail on the surviving spirit
				if (paperAlive) {
					// p2SnapElapsed is passed in so the tail can animate from the moment the snap
					// burst was queued.
					raster.drawBrokenChainTail(paperSprite.chainAnchorX(), paperSprite.chainAnchorY(), -1, p2SnapElapsed, liveTime);
				} else if (penAlive) {
					raster.drawBrokenChainTail(penSprite.chainAnchorX(), penSprite.chainAnchorY(), 1, p2SnapElapsed, liveTime);
					raster.drawOrbitingRazorPages(penSprite.visualCenterX(), penSprite.visualCenterY(), liveTime);
				}
			}

			// The ground aura appears only when the spirit's cell is on the walkable bridge; the
			// light is brighter while that spirit is ascendant.
			if (paperAlive) {
				float px = paperSprite.visualCenterX(), py = paperSprite.visualCenterY();
				if (enc.isOnWalkableBridge(paper.pos)) {
					raster.drawBossGroundAura(px, py + 7f, 186, 224, 255, liveTime, 0.9f);
				}
				raster.drawDirectionalBridgeLight(px, py, 226, 236, 255, enc.isAscendant(paper) ? 0.85f : 0.40f, 84f);
			}
			if (penAlive) {
				float gx = penSprite.visualCenterX(), gy = penSprite.visualCenterY();
				if (enc.isOnWalkableBridge(pen.pos)) {
					raster.drawBossGroundAura(gx, gy + 7f, 255, 190, 88, liveTime, 0.9f);
				}
				raster.drawDirectionalBridgeLight(gx, gy, 255, 174, 68, enc.isAscendant(pen) ? 0.9f : 0.42f, 84f);
			}

			// The manuscript shows while its turn count is positive, with the odd or even cut
			// flags passed along.
			if (enc.getManuscriptTurns() > 0) {
				raster.drawUnfurledManuscript(liveTime, 1f, enc.isManuscriptOddCut(), enc.isManuscriptEvenCut());
			}
			// Only rows 6 to 27 of the 23-column grid are scanned; each array is indexed as y * 23
			// + x, and a positive turn count draws that tile.
			for (int y = 6; y < 28; y++) {
				for (int x = 0; x < 23; x++) {
					int c = y * 23 + x;
					if (enc.wetInkTurns[c] > 0) {
						raster.drawWetInkTile(x, y, liveTime, 1f);
					}
					if (enc.driftPaperTurns[c] > 0) {
						raster.drawDriftPaperTile(x, y, liveTime, 1f);
					}
					if (enc.origamiWallTurns[c] > 0) {
						raster.drawOrigamiWallTile(x, y, liveTime, 1f, enc.origamiInkSoaked[c] ? 1f : 0f);
					}
				}
			}

			// The fan shield sits 5 px toward the side given by the sprite's flip; the flash
			// argument runs from 1 to 0 as shieldFlashTimer counts down.
			if (enc.getOrigamiShieldTurns() > 0 && paperAlive) {
				boolean flip = paperSprite.flipHorizontal;
				float sx = paperSprite.visualCenterX() + (flip ? 5f : -5f);
				float sy = paperSprite.visualCenterY() + 1f;
				raster.drawOrigamiFanShield(sx, sy, 1f, liveTime, shieldFlashTimer / 0.28f, flip);
			}

			// Pips sit at the bottom centre of the hero sprite, or 0.8 of a row down the hero's
			// cell when there is no sprite.
			if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
				InkMarkBuff mark = Dungeon.hero.buff(InkMarkBuff.class);
				if (mark != null && mark.getStacks() > 0) {
					float hx = Dungeon.hero.sprite != null
							? Dungeon.hero.sprite.x + Dungeon.hero.sprite.width() * 0.5f
							: (Dungeon.hero.pos % 23 + 0.5f) * 16f;
					float hy = Dungeon.hero.sprite != null
							? Dungeon.hero.sprite.y + Dungeon.hero.sprite.height()
							: (Dungeon.hero.pos / 23 + 0.8f) * 16f;
					raster.drawInkMarkPips(hx, hy, mark.getStacks());
				}
			}

			// Telegraphs and bursts are drawn after the tiles and auras, so they layer above them.
			renderCombatTelegraphs(hazards, penSprite, dt);
			renderCombatBursts(enc, paperSprite, penSprite);
		}

		// The hands are drawn in every state; impactPhase 1 is passed as the only impact flag.
		raster.drawDynamicClockHands(dialHr, dialMin, lockGlow, actBoost, impactPhase == 1);
	}

	/**
	 * Each cue fires once per ambush when act3Time first passes its threshold; when there is no
	 * Gdx application nothing plays and the flags stay unset.
	 */
	private void triggerAct3Sounds() {
		if (Gdx.app == null) {
			return;
		}
		// Thresholds line up with the timeline in renderCurrentState: 0.42 s slam, 0.84 s hand
		// snap, 1.38 s surge, 2.04 s chain snap and 3.05 s near the final shake.
		if (!sfxLockPlayed && act3Time >= 0.08f) {
			sfxLockPlayed = true;
			Sample.INSTANCE.play("fpd/mp3/boss/ct_gate_seal.mp3", 0.96f, 1f);
		}
		if (!sfxSlamPlayed && act3Time >= 0.42f) {
			sfxSlamPlayed = true;
			Sample.INSTANCE.play("fpd/mp3/boss/ct_pulley_chain_swap.mp3", 0.95f, 0.88f);
			Sample.INSTANCE.play("sounds/rocks.mp3", 0.72f, 0.88f);
		}
		if (!sfxSnapPlayed && act3Time >= 0.84f) {
			sfxSnapPlayed = true;
			Sample.INSTANCE.play("fpd/mp3/boss/ct_sky_nib_lock_warn.mp3", 0.9f, 0.95f);
		}
		if (!sfxSurgePlayed && act3Time >= 1.38f) {
			sfxSurgePlayed = true;
			Sample.INSTANCE.play("fpd/mp3/boss/ct_paper_tide_1.mp3", 0.98f, 0.96f);
		}
		if (!sfxClimaxPlayed && act3Time >= 2.04f) {
			sfxClimaxPlayed = true;
			Sample.INSTANCE.play("fpd/mp3/boss/ct_chain_snap_p2.mp3", 0.96f, 1.02f);
			Sample.INSTANCE.play("fpd/mp3/boss/ct_pen_crescent_1.mp3", 0.88f, 0.98f);
		}
		if (!sfxThudPlayed && act3Time >= 3.05f) {
			sfxThudPlayed = true;
			Sample.INSTANCE.play("fpd/mp3/boss/ct_book_clap.mp3", 0.84f, 0.92f);
		}
	}

	/**
	 * Removes index 0 by shifting the rest left; with two or fewer points it does nothing, so the
	 * wake never drops below two points.
	 */
	private void trimOldestTrailPoint() {
		if (trailCount <= 2) return;
		for (int i = 0; i < trailCount - 1; i++) {
			trailLX[i] = trailLX[i + 1];
			trailLY[i] = trailLY[i + 1];
			trailRX[i] = trailRX[i + 1];
			trailRY[i] = trailRY[i + 1];
		}
		trailCount--;
	}

	/**
	 * Per-cue once flags, cleared by startStage2Ambush so a restarted ambush plays every cue
	 * again.
	 */
	private boolean sfxThudPlayed = false;
	private boolean sfxClimaxPlayed = false;
	private boolean sfxSurgePlayed = false;
	private boolean sfxSnapPlayed = false;
	private boolean sfxSlamPlayed = false;
	private boolean sfxLockPlayed = false;

	/**
	 * Read-and-clear: returns whether the ground buffer changed since the last call. update sets
	 * both flags after every render, so the raster is redrawn every update until the caller clears
	 * them.
	 */
	public boolean consumeGroundDirty() {
		boolean d = groundDirty;
		groundDirty = false;
		return d;
	}

	public boolean consumeOverDirty() {
		boolean d = overDirty;
		overDirty = false;
		return d;
	}

	/**
	 * Forces the next update to render even if the tick has not advanced.
	 */
	public void markCombatDirty() {
		overDirty = true;
		groundDirty = true;
	}

	/**
	 * Gives input back only if the ambush took it and has not returned it yet.
	 */
	public void onVisualDestroyed() {
		if (inputLockedByCutscene && GameScene.cellSelector != null) {
			GameScene.cellSelector.enabled = true;
		}
		inputLockedByCutscene = false;
	}

	/**
	 * Queues a combat effect, sets its lifetime by type and may raise the dial glint; a null type
	 * is ignored.
	 */
	public void pushCombatBurst(ClockTowerBossEncounter.VfxType type, int paramA, int paramB, float floatParam) {
		if (type == null) return;
		CombatBurst cb = new CombatBurst();
		cb.type = type;
		cb.paramA = paramA;
		cb.paramB = paramB;
		cb.floatParam = floatParam;
		cb.elapsed = 0f;
		// Lifetimes run from 0.46 s for slashes to 1.55 s for the chain snap; the chain snap also
		// restarts p2SnapElapsed. Some types set the glint outright, while the rest only raise it
		// to at least a floor.
		switch (type) {
			case PAGE_TIDE:
			case INKED_PAGE_TIDE:
				cb.duration = 1.05f;
				break;
			case CHAIN_WHIP_ROW:
			case MERIDIAN_SWEEP_1:
			case MERIDIAN_SWEEP_2:
				cb.duration = 0.9f;
				combatDialGlint = 0.85f;
				break;
			case BOOK_CLAP:
				cb.duration = 0.68f;
				combatDialGlint = Math.max(combatDialGlint, 0.5f);
				break;
			case INK_PAPER_CROSS:
			case TORN_PAGE_CRESCENT:
			case GRAND_CRESCENT:
				cb.duration = 0.9f;
				combatDialGlint = 0.85f;
				break;
			case ORIGAMI_SHATTER:
				cb.duration = 0.64f;
				combatDialGlint = Math.max(combatDialGlint, 0.45f);
				break;
			case CHAIN_SNAP_P2_PAPER:
			case CHAIN_SNAP_P2_PEN:
				cb.duration = 1.55f;
				p2SnapElapsed = 0f;
				combatDialGlint = 1f;
				break;
			case PEN_LINE_SLASH:
			case SPLIT_NIB_RAILS:
			case SLIT_PLUNGE:
				cb.duration = 0.46f;
				combatDialGlint = Math.max(combatDialGlint, 0.55f);
				break;
			default:
				cb.duration = 0.64f;
				combatDialGlint = Math.max(combatDialGlint, 0.45f);
				break;
		}
		synchronized (burstLock) {
			// At most 18 bursts are kept; when full, the oldest is dropped before the new one is
			// added.
			if (combatBursts.size() >= 18) {
				combatBursts.remove(0);
			}
			combatBursts.add(cb);
		}
		// Marking both buffers dirty makes the burst appear on the next update rather than waiting
		// for a tick.
		overDirty = true;
		groundDirty = true;
	}

	/**
	 * Restarts the shadow intro from time 0 at full strength; update ends it after 2.48 s unless
	 * the ambush takes over.
	 */
	public void startStage1Shadows() {
		act1Active = true;
		act1Time = 0f;
		act1FadeOut = 1f;
		overDirty = true;
		groundDirty = true;
	}

	/**
	 * Resets all ambush state, including the trail, the flinch capture and the sound flags, so the
	 * sequence can be replayed from the start.
	 */
	public void startStage2Ambush() {
		act3Active = true;
		act3ControlReleased = false;
		act3Time = 0f;
		trailCount = 0;
		lastTrailSampleT = -1f;
		lastTrailTrimT = -1f;
		heroFlinchCaptured = false;
		sfxThudPlayed = false;
		sfxClimaxPlayed = false;
		sfxSurgePlayed = false;
		sfxSnapPlayed = false;
		sfxSlamPlayed = false;
		sfxLockPlayed = false;
		if (Camera.main != null) {
			// Captures the point the camera is currently centred on, so the ambush camera blends
			// from where the player was looking.
			camStartX = Camera.main.scroll.x + Camera.main.width * 0.5f - Camera.main.centerOffset.x;
			camStartY = Camera.main.scroll.y + Camera.main.height * 0.5f - Camera.main.centerOffset.y;
		} else {
			camStartX = 184f;
			camStartY = 256f;
		}
		// Input is disabled only when a cell selector exists, and the lock flag records that this
		// director owns it.
		if (GameScene.cellSelector != null) {
			GameScene.cellSelector.enabled = false;
			inputLockedByCutscene = true;
		}
		overDirty = true;
		groundDirty = true;
	}

	/**
	 * Restarts the 0.28 s shield flash and forces a redraw.
	 */
	public void triggerShieldFlash() {
		shieldFlashTimer = 0.28f;
		overDirty = true;
		groundDirty = true;
	}

	/**
	 * Advances all timers by dt, ages bursts, steps the stage-1 and ambush sequences, and renders
	 * when the tick changes or a flag is dirty.
	 */
	public void update(float dt) {
		// dt is clamped to 0..0.1 s, so a long stall advances the cutscene by at most 0.1 s per
		// call.
		if (dt < 0f) {
			dt = 0f;
		}
		if (dt > 0.1f) {
			dt = 0.1f;
		}
		liveTime += dt;
		// Counts up only until it reaches 10, so the value stays small instead of growing without
		// end.
		if (p2SnapElapsed < 10f) p2SnapElapsed += dt;
		if (shieldFlashTimer > 0f) {
			shieldFlashTimer = Math.max(0f, shieldFlashTimer - dt);
		}
		if (combatDialGlint > 0f) {
			combatDialGlint = Math.max(0f, combatDialGlint - dt * 1.8f);
		}
		// age out combat bursts
		synchronized (burstLock) {
			// Iterating backwards lets expired bursts be removed without skipping the next entry.
			for (int i = combatBursts.size() - 1; i >= 0; i--) {
				CombatBurst b = combatBursts.get(i);
				b.elapsed += dt;
				if (b.elapsed >= b.duration) {
					combatBursts.remove(i);
				}
			}
		}

		// Once the ambush runs, the shadows fade over 0.28 s and stop below 0.005; on their own
		// they stop at 2.48 s.
		if (act1Active) {
			act1Time += dt;
			if (act3Active) {
				// Fade the stage-1 shadows out once the ambush runs
				act1FadeOut = Math.max(0f, act1FadeOut - dt / 0.28f);
				if (act1FadeOut <= 0.005f) {
					act1Active = false;
					overDirty = true;
					groundDirty = true;
				}
			} else if (act1Time >= 2.48f) {
				act1Active = false;
				overDirty = true;
				groundDirty = true;
			}
		}

		if (act3Active) {
			act3Time += dt;
			triggerAct3Sounds();
			// Control is released once at 3.35 s, a little after the idle hover begins at 3.24 s.
			if (!act3ControlReleased && act3Time >= 3.35f) {
				releaseAct3Control();
			}
			// The ambush ends at 4.55 s, after the letterbox and darkening have faded, and its
			// public effect values are zeroed at once.
			if (act3Time >= 4.55f) {
				act3Active = false;
				moodDark = 0f;
				impactPhase = 0;
				flashIntensity = 0f;
				letterboxFrac = 0f;
				shakeX = 0f;
				shakeY = 0f;
				overDirty = true;
				groundDirty = true;
			}
		}

		// Cutscenes redraw at 50 Hz and combat at 30 Hz; the tick is the number of whole periods
		// of liveTime.
		boolean strictCutscene = act1Active || act3Active;
		float hz = strictCutscene ? 50f : 30f;
		int tick = (int)Math.floor(liveTime * hz);
		// The elapsed time is passed to the render and then cleared, so updates that skip
		// rendering are not lost to the hand easing.
		pendingRenderDt += dt;
		if (tick != lastRasterTick || groundDirty || overDirty) {
			lastRasterTick = tick;
			renderCurrentState(pendingRenderDt);
			pendingRenderDt = 0f;
			// Both flags are set after each render so the consumers pick up the new buffers.
			overDirty = true;
			groundDirty = true;
		}
	}
}
