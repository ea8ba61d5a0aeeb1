/*
 * Draws the current level's snow footprints each frame as tinted quads, reading
 * SnowFootprintManager's shared list under its lock. draw keeps only the prints that are in the
 * hero's view or on explored cells. It turns each one into a pad shape and a ball shape via
 * putQuad, writes them into one reusable direct buffer and hands that buffer to the SnowScript
 * shader in a single call. Positions come straight from each Footprint, with nothing cached
 * between frames.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class SnowFootprintVisual extends Visual {

	/**
	 * Allocated once and reused every frame: it is cleared before filling and rewound before
	 * drawing.
	 */
	private FloatBuffer vertices;

	public SnowFootprintVisual() {
		super(0, 0, 0, 0);
		vertices = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(122880));
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public Camera camera() {
		// Uses the main game camera when one exists, falling back to the default camera otherwise.
		return Camera.main == null ? super.camera() : Camera.main;
	}

	/**
	 * Builds one quad from a start point, a unit forward vector and its perpendicular. The back
	 * edge sits backDist along forward with half-width backWidth, and the front edge sits
	 * frontDist along with half-width frontWidth. Corners go back-left, back-right, front-right,
	 * front-left with texture coordinates (0,0), (1,0), (1,1), (0,1). Example: shift 0.2 with
	 * frontWidth 1 puts the front corners at -0.8 and +1.2 along perp.
	 */
	private void putQuad( FloatBuffer buffer,
							  float startX, float startY,
							  float forwardX, float forwardY,
							  float perpX, float perpY,
							  float backDist, float frontDist,
							  float backWidth, float frontWidth,
							  float shift,
							  float red, float green, float blue, float alpha ) {
		float backCenterX = startX + forwardX * backDist;
		float backCenterY = startY + forwardY * backDist;
		float frontCenterX = startX + forwardX * frontDist;
		float frontCenterY = startY + forwardY * frontDist;

		// the shift only moves the front edge sideways, the back edge stays centered
		float frontOuter = frontWidth + shift;
		float frontInner = frontWidth - shift;

		float backLeftX   = backCenterX  - perpX * backWidth;
		float backLeftY   = backCenterY  - perpY * backWidth;
		float backRightX  = backCenterX  + perpX * backWidth;
		float backRightY  = backCenterY  + perpY * backWidth;
		float frontLeftX  = frontCenterX - perpX * frontInner;
		float frontLeftY  = frontCenterY - perpY * frontInner;
		float frontRightX = frontCenterX + perpX * frontOuter;
		float frontRightY = frontCenterY + perpY * frontOuter;

		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(buffer, backLeftX, backLeftY, 0f, 0f), red, green, blue, alpha);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(buffer, backRightX, backRightY, 1f, 0f), red, green, blue, alpha);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(buffer, frontRightX, frontRightY, 1f, 1f), red, green, blue, alpha);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(buffer, frontLeftX, frontLeftY, 0f, 1f), red, green, blue, alpha);
	}

	@Override
	public void draw() {
		if (!visible) {
			return;
		}

		Level level = Dungeon.level;
		if (level == null) {
			return;
		}

		ArrayList<SnowFootprintManager.Footprint> footprints = SnowFootprintManager.getFootprints(level);
		if (footprints == null || footprints.isEmpty()) {
			return;
		}

		Camera cam = this.camera();
		SnowScript shader = SnowScript.get();
		shader.camera( cam );

		// An identity model matrix means each footprint's x and y are used directly as world pixel
		// coordinates.
		Matrix.setIdentity( matrix );
		shader.uModel.valueM4( matrix );
		shader.lighting(1, 1, 1, 1, 0, 0, 0, 0 );

		Blending.enable();
		Blending.setNormalMode();

		vertices.clear();
		int verticesCount = 0;
		boolean[] fov = level.heroFOV;
		boolean[] visited = level.visited;

		synchronized (footprints) {
			for (int i = 0; i < footprints.size(); i++) {
				SnowFootprintManager.Footprint footprint = footprints.get(i);
				if (footprint == null || footprint.turnsLeft <= 0f) {
					continue;
				}

				int cell = footprint.cell;
				// The bounds checks skip the lookup for a cell outside either array.
				boolean inFov = fov != null && cell >= 0 && cell < fov.length && fov[cell];
				boolean explored = visited != null && cell >= 0 && cell < visited.length && visited[cell];
				if (!inFov && !explored) {
					continue;
				}

				// Prints in view draw at 0.9 base opacity and remembered ones at 0.35. fade stays
				// at 1 until turnsLeft falls below two thirds of initialTurns, then drops
				// linearly. Example: 2 of 5 turns left gives 0.4 × 1.5 = 0.6, so an in-view print
				// gets alpha 0.54 × am. Nearly invisible prints are skipped.
				float base = inFov ? 0.9f : 0.35f;
				float fade = Math.min(1f, footprint.turnsLeft / footprint.initialTurns);
				fade *= 1.5f;
				fade = Math.max(0f, fade);
				fade = Math.min(1f, fade);
				float alpha = base * fade * am;
				if (alpha <= 0.02f) {
					continue;
				}

				float scale = footprint.isLarge ? 1.55f : 1f;
				float side = footprint.isLeft ? -1f : 1f;
				// wobble and arch depend only on the stored angle and cell, so a print keeps the
				// same shape every frame. Both scale up for large characters.
				float wobble = (float) Math.sin(footprint.angle * 0.31f + footprint.cell * 17.13f) * 0.12f * scale;
				float arch = (float) Math.cos(footprint.cell * 29.71f) * 0.12f * scale;
				float angleRad = (float) Math.toRadians(footprint.angle);
				float fx = (float) Math.cos(angleRad);
				float fy = (float) Math.sin(angleRad);
				// (px, py) is the forward vector turned 90 degrees, the same sideways axis used
				// when the print was placed.
				float px = -fy;
				float py = fx;
				float baseX = footprint.x;
				float baseY = footprint.y;
				float shadowR = 0.4f * rm;
				float shadowG = 0.46f * gm;
				float shadowB = 0.58f * bm;
				float shadowA = 0.78f * alpha;
				float towelR = 0.98f * rm;
				float towelG = 0.99f * gm;
				float towelB = 1.0f * bm;
				float towelA = 0.38f * alpha;

				float padStart = (0.1f + arch * 0.5f) * scale;
				float padLen = (2.25f + arch) * scale;
				float padFront = (1.10f + wobble) * scale;
				float padBack = (0.75f + wobble * 0.5f) * scale;
				float sideOffset = side * 0.2f * scale;

				float shadowAlpha = shadowA ;
				float towelAlpha = towelA;
				// Each shape is drawn twice: first a larger pale quad, then a darker bluish quad
				// nudged 0.25 pixels down. The pad lies ahead of the print point and leans toward
				// the foot's side through sideOffset.
				putQuad(vertices, baseX, baseY, fx, fy, px, py, padStart - 0.4f, padLen + 0.4f, padFront + 0.6f, padBack + 0.5f, sideOffset , towelR, towelG, towelB, towelAlpha);
				putQuad(vertices, baseX, baseY + 0.25f, fx, fy, px, py, padStart,     padLen, padFront, padBack, sideOffset, shadowR, shadowG, shadowB, shadowAlpha);

				// The ball uses negative distances, so it sits behind the print point, from about
				// -1.85 to -0.55 along forward before scaling and jitter.
				float ballLen = (-1.85f + arch) * scale;
				float ballFront = (-0.55f + arch * 0.5f) * scale;
				float ballBack = (0.85f + wobble) * scale;
				float ballHalf = (0.70f + wobble * 0.5f) * scale;

				putQuad(vertices, baseX, baseY, fx, fy, px, py, ballLen - 0.4f, ballFront + 0.35f, ballHalf + 0.5f, ballBack + 0.5f, 0f, towelR, towelG, towelB, towelAlpha);
				putQuad(vertices, baseX, baseY + 0.25f, fx, fy, px, py, ballLen, ballFront, ballHalf, ballBack, 0f, shadowR, shadowG, shadowB, shadowAlpha);

				verticesCount += 4;

			}
		}

		// Draws only when at least one print passed the filters. Rewinding to 0 lets the shader
		// read from the start of what was written.
		if (verticesCount > 0) {
			vertices.position(0);
			shader.drawQuadSet( vertices, verticesCount);
		}
	}

}
