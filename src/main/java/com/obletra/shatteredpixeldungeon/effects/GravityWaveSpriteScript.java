package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.glscripts.Script;
import com.watabou.gltextures.SmartTexture;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

/**
 * Gravity-Wave sprite shader.
 *
 * Draws character sprites with an outside-edge rim light and an optional
 * body tint. The hero gets a full-body blue rim and tint; other characters
 * get a lower-body rim facing toward the hero's chest.
 */
public class GravityWaveSpriteScript extends NoosaScript {

	// Reused output buffer for kinematics evaluation (avoid GC).
	private final double[] kinematics = new double[3];

	// Character-sprite rim lighting state, updated each frame.
	public Uniform uFrameBounds     = uniform("uFrameBounds");
	public Uniform uTexSize         = uniform("uTexSize");
	public Uniform uFacingDir       = uniform("uFacingDir");
	public Uniform uRimColor        = uniform("uRimColor");
	public Uniform uRimAlpha        = uniform("uRimAlpha");
	public Uniform uTintColor       = uniform("uTintColor");
	public Uniform uTintStrength    = uniform("uTintStrength");
	public Uniform uIsHero          = uniform("uIsHero");

	public static GravityWaveSpriteScript get() {
		return Script.use(GravityWaveSpriteScript.class);
	}

	@Override
	public void camera(Camera camera) {
		resetCamera();
		super.camera(camera);
	}

	/**
	 * Push per-frame lighting state into Uniforms: frame bounds of the
	 * current sprite frame (minU, minV, maxU, maxV), rim facing, rim colour
	 * and tint strength.
	 */
	public void setupLighting(CharSprite sprite, GravityWaveEffect effect,
							  float frameMinU, float frameMinV,
							  float frameMaxU, float frameMaxV) {
		// Nothing is pushed on this path, so the shader keeps the uniform values from the previous
		// call.
		if (sprite == null || sprite.texture == null || effect == null) return;
		float texW = sprite.texture.width;
		float texH = sprite.texture.height;
		uTexSize.value2f(texW, texH);
		uFrameBounds.value4f(frameMinU, frameMinV,
				frameMaxU, frameMaxV);

		double now = effect.time();
		Hero hero = effect.hero();
		float heroChestX = effect.getHeroChestX();
		float heroChestY = effect.getHeroChestY();

		if (sprite.ch == hero) {
			// ---- Hero sprite: blue rim and tint driven by the hero flash ----
			uIsHero.value1f(1f);

			// Facing direction for the rim mask follows the flip state.
			// -0.7071 on each axis keeps the rim weighted toward upper-left
			// silhouette edges.
			float fx, fy;
			fx = sprite.flipHorizontal ? 0.7071f : -0.7071f;
			fy = sprite.flipVertical ? 0.7071f : -0.7071f;
			uFacingDir.value2f(fx, fy);

			float tintK = (float) GravityWaveModel.evalHeroFlash(now);
			uRimColor.value4f(170f/255f, 215f/255f, 1f, 1f);
			// Rim and tint both scale with the flash. At tintK 0.5 the rim alpha is 0.20, and the
			// tint adds half its colour to the base RGB.
			uRimAlpha.value1f(0.40f * tintK);
			uTintColor.value4f(20f/255f, 35f/255f, 50f/255f, 1f);
			uTintStrength.value1f(tintK);
		} else {
			// ---- Monster / NPC: edge pulse toward hero chest ----
			uIsHero.value1f(0f);

			// Reference point: horizontal centre and bottom edge of the body.
			float bodyCenterX = sprite.bodyX() + sprite.bodyWidth()  * 0.5f;
			float bodyBottomY = sprite.bodyY() + sprite.bodyHeight();

			// Facing: direction toward hero chest (hero may be off-sprite).
			float rdx = heroChestX - bodyCenterX;
			float rdy = heroChestY - bodyBottomY;
			float rlen = (float) Math.hypot(rdx, rdy);
			// When the hero chest sits on the reference point, the length is near zero and
			// dividing would blow up, so the upper-left diagonal is used instead.
			float rfx = rlen > 1e-4f ? (rdx / rlen) : -0.7071f;
			float rfy = rlen > 1e-4f ? (rdy / rlen) : -0.7071f;
			// The shader's normals are in unflipped texture space, so a flipped sprite needs its
			// facing mirrored to match.
			if (sprite.flipHorizontal) rfx = -rfx;
			if (sprite.flipVertical)   rfy = -rfy;
			uFacingDir.value2f(rfx, rfy);

			GravityWaveModel.evalCharacterKinematics(now, bodyCenterX, bodyBottomY,
					heroChestX, heroChestY, -1, kinematics);
			// Only the third kinematics entry is read here, as the rim alpha.
			float rimAlpha = (float) kinematics[2];
			uRimColor.value4f(60f/255f, 85f/255f, 110f/255f, 1f);
			uRimAlpha.value1f(rimAlpha);
			// Zero tint strength leaves non-hero base colours untouched, so only the rim is added.
			uTintColor.value4f(0f, 0f, 0f, 0f);
			uTintStrength.value1f(0f);
		}
	}

	@Override
	public String shader() {
		// Edges are found by sampling neighbours a quarter texel away. Any sample beyond
		// uFrameBounds counts as transparent, so pixels from adjacent frames in the atlas never
		// hide a frame's own outline. Each transparent neighbour pushes the normal outward, and
		// the rim shows only where that normal lies within about 81 degrees of uFacingDir (dot
		// above 0.15). For non-hero sprites the rim fades in between 40% and 90% of frame height;
		// for example, relY 0.65 gives weight 0.5.
		return  "uniform mat4 uCamera;\n" +
				"uniform mat4 uModel;\n" +
				"attribute vec4 aXYZW;\n" +
				"attribute vec2 aUV;\n" +
				"varying vec2 vUV;\n" +
				"void main() {\n" +
				"  gl_Position = uCamera * uModel * aXYZW;\n" +
				"  vUV = aUV;\n" +
				"}\n" +
				"//\n" +
				"#ifdef GL_ES\n" +
				"  precision mediump float;\n" +
				"#endif\n" +
				"varying vec2 vUV;\n" +
				"uniform sampler2D uTex;\n" +
				"uniform vec4 uColorM;\n" +
				"uniform vec4 uColorA;\n" +
				"uniform float uDesaturate;\n" +
				"uniform vec4 uFrameBounds;\n" +
				"uniform vec2 uTexSize;\n" +
				"uniform vec2 uFacingDir;\n" +
				"uniform vec4 uRimColor;\n" +
				"uniform float uRimAlpha;\n" +
				"uniform vec4 uTintColor;\n" +
				"uniform float uTintStrength;\n" +
				"uniform float uIsHero;\n" +
				"void main() {\n" +
				"  vec4 baseColor = texture2D(uTex, vUV);\n" +
				"  if (baseColor.a <= 0.001) {\n" +
				"    discard;\n" +
				"  }\n" +
				"  vec2 dUV = vec2(0.25 / uTexSize.x, 0.25 / uTexSize.y);\n" +
				"  float aLeft   = (vUV.x - dUV.x < uFrameBounds.x) ? 0.0 : texture2D(uTex, vec2(vUV.x - dUV.x, vUV.y)).a;\n" +
				"  float aRight  = (vUV.x + dUV.x > uFrameBounds.z) ? 0.0 : texture2D(uTex, vec2(vUV.x + dUV.x, vUV.y)).a;\n" +
				"  float aTop    = (vUV.y - dUV.y < uFrameBounds.y) ? 0.0 : texture2D(uTex, vec2(vUV.x, vUV.y - dUV.y)).a;\n" +
				"  float aBottom = (vUV.y + dUV.y > uFrameBounds.w) ? 0.0 : texture2D(uTex, vec2(vUV.x, vUV.y + dUV.y)).a;\n" +
				"  float nx = 0.0;\n" +
				"  float ny = 0.0;\n" +
				"  float cnt = 0.0;\n" +
				"  if (aLeft <= 0.001)   { nx -= 1.0; cnt += 1.0; } \n" +
				"  if (aRight <= 0.001)  { nx += 1.0; cnt += 1.0; } \n" +
				"  if (aTop <= 0.001)    { ny -= 1.0; cnt += 1.0; } \n" +
				"  if (aBottom <= 0.001) { ny += 1.0; cnt += 1.0; } \n" +
				"  float dotVal = 0.0;\n" +
				"  if (cnt > 0.0) {\n" +
				"    float nLen = sqrt(nx * nx + ny * ny) + 1e-5;\n" +
				"    vec2 normal = vec2(nx / nLen, ny / nLen);\n" +
				"    dotVal = normal.x * uFacingDir.x + normal.y * uFacingDir.y;\n" +
				"  }\n" +
				"  float rimMask = (dotVal > 0.15) ? dotVal : 0.0;\n" +
				"  float relY = (vUV.y - uFrameBounds.y) / max(1e-4, uFrameBounds.w - uFrameBounds.y);\n" +
				"  float hWeight = (uIsHero > 0.5) ? 1.0 : clamp((relY - 0.40) / 0.50, 0.0, 1.0);\n" +
				"  vec3 rgb = baseColor.rgb + uTintColor.rgb * uTintStrength;\n" +
				"  float effAlpha = clamp(rimMask * uRimAlpha * hWeight, 0.0, 1.0);\n" +
				"  rgb += uRimColor.rgb * effAlpha;\n" +
				"  vec4 color = vec4(rgb, baseColor.a) * uColorM + uColorA;\n" +
				"  float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
				"  gl_FragColor = mix(color, vec4(gray, gray, gray, color.a), uDesaturate);\n" +
				"}\n";
	}
}
