/*
 * GPU program that ShockwaveRing draws its quad with. The vertex stage passes each vertex's local
 * position through, and the fragment stage uses it to decide, per pixel, whether the pixel lies on
 * the ring and how bright it is. The constructor looks up the four ring uniforms once. get hands
 * the program to draw, which then sets the camera, model matrix, lighting and these uniforms
 * before drawing. camera also sets desaturation on every call.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.watabou.glscripts.Script;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

public class ShockwaveScript extends NoosaScript {

    /**
     * uRingParams packs maxRadius, initial thickness, base angle and sweep in radians; uAnim
     * carries progress 0 to 1, base alpha and aspectY in x, y and z.
     */
    public Uniform uRingParams;
    public Uniform uAnim;
    /**
     * uRingColor is the body colour, and its alpha scales the output; the rgb of uRingCore is
     * mixed in near the outer edge.
     */
    public Uniform uRingColor;
    public Uniform uRingCore;

    public ShockwaveScript() {
        super();
        // These names must match the uniform declarations in shader().
        uRingParams = uniform("uRingParams");
        uAnim       = uniform("uAnim");
        uRingColor  = uniform("uRingColor");
        uRingCore   = uniform("uRingCore");
    }

    public static ShockwaveScript get() {
        return Script.use(ShockwaveScript.class);
    }

    @Override
    public void camera(Camera camera) {
        super.camera(camera);
        // The camera matrix is sent only when one exists, but uDesaturate is set on every call
        // from getCameraDesaturation.
        if (camera != null && camera.matrix != null) {
            uCamera.valueM4(camera.matrix);
        }
        uDesaturate.value1f(getCameraDesaturation(camera));
    }

    /**
     * Vertex and fragment stages share one string, split at the "//" line. The fragment stage
     * divides local y by aspectY, so the ring is a circle in that stretched space. It then wraps
     * the angle from baseAngle into [-π, π): an angle of 3.0 with a base of -3.0 gives diff 6.0,
     * which wraps to about -0.28. Sweeps of 6.20 rad or more count as a full circle, with no
     * angular mask or envelope. Narrower arcs discard pixels more than 0.10 rad beyond half the
     * sweep and soften their ends.
     */
    @Override
    public String shader() {
        // The radius eases out as 1 - (1 - p)^3: at p = 0.6 with maxR 40, the outer edge sits at
        // 40 × 0.936 ≈ 37.4 px, thickness is 58% of its start and fade is 0.4^2.2 ≈ 0.13. Toward
        // arc ends the cosine envelope shrinks the outer radius to about 84% and thins the band.
        // Pixels outside the soft band are discarded. Inside it, crest peaks at the outer edge and
        // mixes up to 85% core colour in. The lighting terms uColorM and uColorA apply next, then
        // uDesaturate blends the result toward its luma.
        return "uniform mat4 uCamera;\n" +
                "uniform mat4 uModel;\n" +
                "attribute vec4 aXYZW;\n" +
                "attribute vec2 aUV;\n" +
                "varying vec2 vUV;\n" +
                "varying vec2 vLocalPos;\n" +
                "void main() {\n" +
                "  gl_Position = uCamera * uModel * aXYZW;\n" +
                "  vUV = aUV;\n" +
                "  vLocalPos = aXYZW.xy;\n" +
                "}\n" +
                "//\n" +
                "#ifdef GL_ES\n" +
                "  precision mediump float;\n" +
                "#endif\n" +
                "varying vec2 vUV;\n" +
                "varying vec2 vLocalPos;\n" +
                "uniform sampler2D uTex;\n" +
                "uniform vec4 uColorM;\n" +
                "uniform vec4 uColorA;\n" +
                "uniform float uDesaturate;\n" +
                "uniform vec4 uRingParams;\n" +
                "uniform vec4 uAnim;\n" +
                "uniform vec4 uRingColor;\n" +
                "uniform vec4 uRingCore;\n" +
                "void main() {\n" +
                "  float maxR = uRingParams.x;\n" +
                "  float initThick = uRingParams.y;\n" +
                "  float baseAngle = uRingParams.z;\n" +
                "  float sweepAngle = uRingParams.w;\n" +
                "\n" +
                "  float p = uAnim.x;\n" +
                "  float baseAlpha = uAnim.y;\n" +
                "  float aspectY = uAnim.z;\n" +
                "\n" +
                "  vec2 isoPos = vec2(vLocalPos.x, vLocalPos.y / aspectY);\n" +
                "  float rIso = length(isoPos);\n" +
                "\n" +
                "  float angle = atan(isoPos.y, isoPos.x);\n" +
                "  float diff = angle - baseAngle;\n" +
                "  diff = mod(diff + 3.14159265, 6.2831853) - 3.14159265;\n" +
                "  float halfSweep = sweepAngle * 0.5;\n" +
                "  float absDiff = abs(diff);\n" +
                "\n" +
                "  if (sweepAngle < 6.20 && absDiff > halfSweep + 0.10) discard;\n" +
                "\n" +
                "  float angleMask = sweepAngle >= 6.20 ? 1.0 : smoothstep(halfSweep + 0.08, halfSweep - 0.06, absDiff);\n" +
                "  float angleEnvelope = sweepAngle >= 6.20 ? 1.0 : cos(clamp(absDiff / halfSweep * 1.45, 0.0, 1.57));\n" +
                "\n" +
                "  float expand = 1.0 - pow(1.0 - p, 3.0);\n" +
                "  float currR = maxR * expand;\n" +
                "  float thick = initThick * (1.0 - p * 0.70);\n" +
                "\n" +
                "  float rOut = currR * (0.82 + 0.18 * angleEnvelope);\n" +
                "  float rIn = max(0.0, rOut - thick * angleEnvelope);\n" +
                "  if (rIso < rIn - 3.5 || rIso > rOut + 2.5) discard;\n" +
                "\n" +
                "  float outerEdge = smoothstep(rOut + 1.5, rOut - 0.3, rIso);\n" +
                "  float innerEdge = smoothstep(rIn - 2.2, rIn + 0.8, rIso);\n" +
                "  float ringMask = outerEdge * innerEdge * angleMask;\n" +
                "  if (ringMask <= 0.002) discard;\n" +
                "\n" +
                "  float crest = exp(-abs(rIso - rOut) / max(0.6, thick * 0.25));\n" +
                "\n" +
                "  float fade = pow(1.0 - p, 2.2);\n" +
                "  float alpha = baseAlpha * uRingColor.a * ringMask * fade;\n" +
                "\n" +
                "  vec3 rgb = mix(uRingColor.rgb, uRingCore.rgb, crest * 0.85);\n" +
                "  vec4 finalColor = vec4(rgb, 1.0) * uColorM + uColorA;\n" +
                "  finalColor.a *= alpha;\n" +
                "\n" +
                "  float gray = dot(finalColor.rgb, vec3(0.299, 0.587, 0.114));\n" +
                "  gl_FragColor = mix(finalColor, vec4(gray, gray, gray, finalColor.a), uDesaturate);\n" +
                "}\n";
    }
}
