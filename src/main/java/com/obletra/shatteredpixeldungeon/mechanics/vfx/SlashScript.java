/*
 * GPU program that SlashArc draws its quad with. The vertex stage passes local positions through.
 * The fragment stage works out, from each pixel's radius and angle, whether it lies on the moving
 * blade and what colour it takes. The constructor looks up the five slash uniforms once. get hands
 * the program to SlashArc.draw, which then sets camera, model matrix, lighting and these uniforms.
 * camera also sets desaturation on every call.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.watabou.glscripts.Script;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

public class SlashScript extends NoosaScript {

    /**
     * uParams packs outer radius, thickness, base angle and sweep in radians; uAnim carries
     * progress, alpha and sweep direction in x, y and z.
     */
    public Uniform uParams;
    public Uniform uAnim;
    public Uniform uColorCore;
    public Uniform uColorMid;
    public Uniform uColorTail;

    public SlashScript() {
        super();
        // These names must match the uniform declarations in shader().
        uParams     = uniform("uParams");
        uAnim       = uniform("uAnim");
        uColorCore  = uniform("uColorCore");
        uColorMid   = uniform("uColorMid");
        uColorTail  = uniform("uColorTail");
    }

    public static SlashScript get() {
        return Script.use(SlashScript.class);
    }

    @Override
    public void camera(Camera camera) {
        super.camera(camera);
        // The camera matrix is sent only when one exists, while uDesaturate is set on every call.
        if (camera != null && camera.matrix != null) {
            uCamera.valueM4(camera.matrix);
        }
        uDesaturate.value1f(getCameraDesaturation(camera));
    }

    /**
     * The fragment stage keeps only pixels within 3.5 px of the band from maxR - thick to maxR. It
     * maps the wrapped angle to a position t along the arc as t = diff/sweep + 0.5, so a 90° sweep
     * puts diff 0.393 at t = 0.75; a negative direction flips t. Progress drives tip and tail:
     * until 0.20 the tip runs from 0 to 1 and alpha fades in over the first 0.05 (p = 0.03 gives
     * 0.6). Until 0.45 the tail creeps to 0.0875. After that the tail catches up and alpha falls:
     * p = 0.725 gives a tail near 0.43 and a fade near 0.22.
     */
    @Override
    public String shader() {
        // Between tail and tip, s runs from 0 to 1. The envelope sin(πs)·(0.25 + 0.75s) is zero at
        // both ends and 0.625 at s = 0.5, peaking just past the middle, so the blade tapers to
        // nothing at each end; rIn = rOut - thick·envelope sets its width. Within the blade, u
        // runs from 0 at rIn to 1 at rOut. Colour moves from tail to mid as s grows, then toward
        // the core through edgeGlow and hotCore, which rise steeply near the outer edge. Small
        // streaks lighten that edge, and alpha is scaled by the masks, fade and a tail factor that
        // drops to 35% at s = 0.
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
                "uniform vec4 uParams;\n" +
                "uniform vec4 uAnim;\n" +
                "uniform vec4 uColorCore;\n" +
                "uniform vec4 uColorMid;\n" +
                "uniform vec4 uColorTail;\n" +
                "void main() {\n" +
                "  float r = length(vLocalPos);\n" +
                "  float maxR = uParams.x;\n" +
                "  float thick = uParams.y;\n" +
                "  float minR = maxR - thick;\n" +
                "  if (r < minR - 3.5 || r > maxR + 3.5) discard;\n" +
                "\n" +
                "  float angle = atan(vLocalPos.y, vLocalPos.x);\n" +
                "  float baseAngle = uParams.z;\n" +
                "  float sweep = uParams.w;\n" +
                "  float dir = uAnim.z;\n" +
                "\n" +
                "  float diff = angle - baseAngle;\n" +
                "  diff = mod(diff + 3.14159265, 6.2831853) - 3.14159265;\n" +
                "\n" +
                "  float t = (diff / sweep) + 0.5;\n" +
                "  if (dir < 0.0) t = 1.0 - t;\n" +
                "  if (t < -0.04 || t > 1.04) discard;\n" +
                "\n" +
                "  float p = uAnim.x;\n" +
                "  float t_tip;\n" +
                "  float t_tail;\n" +
                "  float fade;\n" +
                "  if (p < 0.20) {\n" +
                "    t_tip = min(1.0, p / 0.20);\n" +
                "    t_tail = 0.0;\n" +
                "    fade = p < 0.05 ? (p / 0.05) : 1.0;\n" +
                "  } else if (p < 0.45) {\n" +
                "    t_tip = 1.0;\n" +
                "    t_tail = (p - 0.20) * 0.35;\n" +
                "    fade = 1.0;\n" +
                "  } else {\n" +
                "    float outP = (p - 0.45) / 0.55;\n" +
                "    t_tip = 1.0;\n" +
                "    t_tail = 0.0875 + pow(outP, 1.4) * 0.9125;\n" +
                "    fade = pow(1.0 - outP, 2.2);\n" +
                "  }\n" +
                "\n" +
                "  float activeSpan = max(0.01, t_tip - t_tail);\n" +
                "  if (t > t_tip + 0.03 || t < t_tail - 0.03) discard;\n" +
                "\n" +
                "  float swingMask = smoothstep(t_tip + 0.03, t_tip - 0.01, t) *\n" +
                "                    smoothstep(t_tail - 0.03, t_tail + 0.01, t);\n" +
                "\n" +
                "  float s = clamp((t - t_tail) / activeSpan, 0.0, 1.0);\n" +
                "\n" +
                "  float crescentEnvelope = sin(s * 3.14159265) * (0.25 + 0.75 * s);\n" +
                "  crescentEnvelope = clamp(crescentEnvelope, 0.0, 1.0);\n" +
                "\n" +
                "  float rOut = maxR - (1.0 - crescentEnvelope) * (thick * 0.20);\n" +
                "  float rIn = rOut - thick * crescentEnvelope;\n" +
                "\n" +
                "  float outerMask = smoothstep(rOut + 1.2, rOut - 0.3, r);\n" +
                "  float innerMask = smoothstep(rIn - 2.2, rIn + 0.8, r);\n" +
                "  float radialMask = outerMask * innerMask;\n" +
                "  if (radialMask <= 0.002) discard;\n" +
                "\n" +
                "  float u = clamp((r - rIn) / max(0.01, rOut - rIn), 0.0, 1.0);\n" +
                "  float edgeGlow = pow(u, 2.5);\n" +
                "  float hotCore = pow(u, 5.0) * pow(s, 1.0);\n" +
                "\n" +
                "  vec4 bladeColor = mix(uColorTail, uColorMid, smoothstep(0.0, 0.55, s));\n" +
                "  bladeColor = mix(bladeColor, uColorCore, edgeGlow * 0.80 + hotCore * 0.75);\n" +
                "\n" +
                "  float streaks = sin(diff * 36.0) * 0.06 + cos(r * 1.4) * 0.04;\n" +
                "  bladeColor.rgb += vec3(streaks) * edgeGlow;\n" +
                "\n" +
                "  float tailEnergy = smoothstep(0.0, 0.30, s);\n" +
                "  float alpha = uAnim.y * radialMask * swingMask * fade * (0.35 + 0.65 * tailEnergy);\n" +
                "\n" +
                "  vec4 finalColor = bladeColor * uColorM + uColorA;\n" +
                "  finalColor.a *= alpha;\n" +
                "\n" +
                "  float gray = dot(finalColor.rgb, vec3(0.299, 0.587, 0.114));\n" +
                "  gl_FragColor = mix(finalColor, vec4(gray, gray, gray, finalColor.a), uDesaturate);\n" +
                "}\n";
    }
}
