/*
 * Supplies the GLSL program that CelestialLaserQuad draws with: a vertex stage that passes local
 * quad positions through, and a fragment stage that turns each fragment's distance and angle from
 * the local origin into a masked fan showing either a day sky or a night starfield. The extra
 * uniforms are looked up by name when the script is built and are set by the quad on every draw;
 * the camera override also uploads the camera matrix and desaturation. get() makes this program
 * current before those uniform writes.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.glscripts.Script;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

// CelestialLaserBeam 的扇形激光着色器。
public class CelestialLaserScript extends NoosaScript {

    /**
     * Drives the scrolling cloud and nebula patterns, star twinkle and the fringe ripple 0.92 +
     * 0.08·sin(1.25r − 24·time), so the ripple stays between 0.92 and 1.0.
     */
    public Uniform uTime     = uniform("uTime");
    /**
     * Fan radius in the same local units as the vertices; it scales the wave-front radius and
     * normalises r into normR, whose three colour bands meet at 0.35 and 0.70.
     */
    public Uniform uRange    = uniform("uRange");
    /**
     * Full arc width in radians; fragments whose angle from local +X exceeds half of it are masked
     * away, with a feather of 0.038 rad at the edges, and the bright rail band sits within 0.045
     * rad of the edge.
     */
    public Uniform uArcRad   = uniform("uArcRad");
    /**
     * Sent as 0 or 1 and used as the mix weight, so one scene is chosen whole though both are
     * computed for every fragment.
     */
    public Uniform uIsNight  = uniform("uIsNight");
    /**
     * Sets the wave-front radius uRange × min(1, 2.2·progress + 0.12): 0.12 of the range at
     * progress 0, 0.56 at 0.2, the full range from 0.4 on. Fragments past the front fade over 6
     * units and are discarded, and frontCrest adds exp(−0.45·|r − front|)·0.8, about 0.33 two
     * units from the front.
     */
    public Uniform uProgress = uniform("uProgress");  // 阶段 0-1。
    /**
     * Multiplies the final alpha along with the masks and uColorM.a.
     */
    public Uniform uAlpha    = uniform("uAlpha");

    @Override
    public void camera(Camera camera) {
        // Uploads the matrix again after the base method whenever the camera has one; a null
        // camera skips this upload.
        super.camera(camera);
        if (camera != null && camera.matrix != null) {
            uCamera.valueM4(camera.matrix);
        }
        // The fragment stage blends toward grey by this amount using the 0.299/0.587/0.114 luma
        // weights.
        uDesaturate.value1f(NoosaScript.getCameraDesaturation(camera));
    }

    public static CelestialLaserScript get() {
        // Script.use returns the cached instance for this class, creating it on first use, and
        // makes it the active program, so uniform writes after it reach this shader.
        return Script.use(CelestialLaserScript.class);
    }

    @Override
    public String shader() {
        // Script splits this source at the line holding only "//" into the vertex and fragment
        // stages, so that marker must stay between them.
        return FRAG_SHADER;
    }

    /**
     * The vertex stage forwards the raw local position as vLocalPos, so all fragment math runs in
     * quad units before uModel rotation. Fragments behind the source (x < −0.1) or within 0.5
     * units of it are discarded, and muzzleMask fades the first 4 units. At night, stars come from
     * a grid of cells about 7.7 units wide; only cells whose hash is at least 0.65 hold one,
     * offset within the cell and given cross-shaped spikes. Colour is scaled by uColorM.rgb and
     * offset by uColorA.rgb before output.
     */
    private static final String FRAG_SHADER =
            "uniform mat4 uCamera;\n" +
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
                    "uniform float uTime;\n" +
                    "uniform float uRange;\n" +
                    "uniform float uArcRad;\n" +
                    "uniform float uIsNight;\n" +
                    "uniform float uProgress;\n" +
                    "uniform float uAlpha;\n" +

                    "void main() {\n" +
                    "  float r = length(vLocalPos);\n" +
                    "  if (vLocalPos.x < -0.1 || r < 0.5) discard;\n" +
                    "  float theta = atan(vLocalPos.y, vLocalPos.x);\n" +
                    "  float absTheta = abs(theta);\n" +

                    "  float halfArc = uArcRad * 0.5;\n" +
                    // 两侧边缘使用 smoothstep 羽化。
                    "  float edgeFeather = 0.038;\n" +
                    "  float edgeMask = smoothstep(halfArc, halfArc - edgeFeather, absTheta);\n" +
                    "  if (edgeMask <= 0.001) discard;\n" +

                    // 波前随进度向外推进。
                    "  float frontR = uRange * min(1.0, uProgress * 2.2 + 0.12);\n" +
                    "  float frontFeather = 6.0;\n" +
                    "  float frontMask = smoothstep(frontR, frontR - frontFeather, r);\n" +
                    "  if (frontMask <= 0.001) discard;\n" +
                    "  float frontCrest = exp(-abs(r - frontR) * 0.45) * 0.80;\n" +

                    "  float muzzleMask = smoothstep(0.0, 4.0, r);\n" +
                    "  float mask = edgeMask * frontMask * muzzleMask;\n" +
                    "  float normR = clamp(r / uRange, 0.0, 1.0);\n" +

                    // 白天背景：蓝天、云朵和日光扩散。
                    "  vec3 skyBase;\n" +
                    "  if (normR < 0.35) {\n" +
                    "    skyBase = mix(vec3(0.141, 0.376, 0.651), vec3(0.239, 0.502, 0.792), normR / 0.35);\n" +
                    "  } else if (normR < 0.70) {\n" +
                    "    skyBase = mix(vec3(0.239, 0.502, 0.792), vec3(0.416, 0.655, 0.902), (normR - 0.35) / 0.35);\n" +
                    "  } else {\n" +
                    "    skyBase = mix(vec3(0.416, 0.655, 0.902), vec3(0.745, 0.878, 0.973), (normR - 0.70) / 0.30);\n" +
                    "  }\n" +
                    "  vec2 cloudCoord = vec2(vLocalPos.x * 0.045 - uTime * 2.0, vLocalPos.y * 0.065);\n" +
                    "  float c1 = sin(cloudCoord.x * 3.14 + cloudCoord.y * 2.4);\n" +
                    "  float c2 = cos(cloudCoord.x * 5.6 - cloudCoord.y * 4.1 + uTime * 1.1);\n" +
                    "  float c3 = sin((cloudCoord.x + cloudCoord.y) * 8.4 - uTime * 1.8);\n" +
                    "  float cloudDensity = c1 * 0.50 + c2 * 0.35 + c3 * 0.15;\n" +
                    "  vec3 cloudTone;\n" +
                    "  if (cloudDensity > 0.38) {\n" +
                    "    cloudTone = mix(vec3(0.957, 0.973, 0.988), vec3(1.0, 1.0, 1.0), (cloudDensity - 0.38) / 0.62);\n" +
                    "  } else if (cloudDensity > 0.05) {\n" +
                    "    cloudTone = mix(vec3(0.776, 0.863, 0.941), vec3(0.957, 0.973, 0.988), (cloudDensity - 0.05) / 0.33);\n" +
                    "  } else {\n" +
                    "    cloudTone = mix(vec3(0.573, 0.722, 0.855), vec3(0.776, 0.863, 0.941), clamp((cloudDensity + 0.30) / 0.35, 0.0, 1.0));\n" +
                    "  }\n" +
                    "  float cloudAlpha = smoothstep(-0.25, 0.18, cloudDensity) * 0.88;\n" +
                    "  vec3 dayScene = mix(skyBase, cloudTone, cloudAlpha);\n" +
                    "  float sunWarmth = exp(-r * 0.015) * 0.22;\n" +
                    "  dayScene = mix(dayScene, vec3(1.0, 0.96, 0.82), sunWarmth * (1.0 - cloudAlpha * 0.45));\n" +
                    "  dayScene += vec3(1.0, 0.96, 0.80) * frontCrest * 0.80;\n" +
                    "  float dayRail = pow(smoothstep(halfArc - 0.045, halfArc - 0.008, absTheta), 3.0);\n" +
                    "  dayScene = mix(dayScene, vec3(1.0, 0.98, 0.90), dayRail * 0.90);\n" +

                    // 夜晚背景：通过 hash 生成深空、星云和闪烁星点。
                    "  vec3 voidBase;\n" +
                    "  if (normR < 0.35) {\n" +
                    "    voidBase = mix(vec3(0.008, 0.018, 0.042), vec3(0.020, 0.045, 0.095), normR / 0.35);\n" +
                    "  } else if (normR < 0.70) {\n" +
                    "    voidBase = mix(vec3(0.020, 0.045, 0.095), vec3(0.045, 0.085, 0.155), (normR - 0.35) / 0.35);\n" +
                    "  } else {\n" +
                    "    voidBase = mix(vec3(0.045, 0.085, 0.155), vec3(0.075, 0.130, 0.220), (normR - 0.70) / 0.30);\n" +
                    "  }\n" +
                    "  vec2 nebCoord = vec2(vLocalPos.x * 0.032 - uTime * 1.0, vLocalPos.y * 0.055);\n" +
                    "  float n1 = sin(nebCoord.x * 2.8 + nebCoord.y * 2.2 + uTime * 0.5);\n" +
                    "  float n2 = cos(nebCoord.x * 4.6 - nebCoord.y * 3.4 - uTime * 0.7);\n" +
                    "  float nebCyan = smoothstep(0.08, 0.85, n1 * 0.6 + n2 * 0.4);\n" +
                    "  float nebViolet = smoothstep(0.18, 0.90, sin(nebCoord.x * 3.6 - nebCoord.y * 4.2 + 1.6) * 0.7 + n1 * 0.3);\n" +
                    "  vec3 nightScene = voidBase;\n" +
                    "  nightScene += vec3(0.08, 0.36, 0.70) * (nebCyan * 0.80);\n" +
                    "  nightScene += vec3(0.46, 0.16, 0.65) * (nebViolet * 0.68);\n" +
                    "  vec2 starCell = vLocalPos * 0.13;\n" +
                    "  vec2 starId = floor(starCell);\n" +
                    "  vec2 starFract = fract(starCell) - 0.5;\n" +
                    "  float starHash = fract(sin(starId.x * 12.9898 + starId.y * 78.233) * 437.585);\n" +
                    "  float hasStar = step(0.65, starHash);\n" +
                    "  vec2 starOffset = vec2(fract(starHash * 17.1) - 0.5, fract(starHash * 31.3) - 0.5) * 0.65;\n" +
                    "  vec2 starDelta = starFract - starOffset;\n" +
                    "  float starDist = length(starDelta);\n" +
                    "  float twinkle = 0.5 + 0.5 * sin(uTime * (4.0 + starHash * 7.0) + starHash * 6.2831);\n" +
                    "  float starPoint = exp(-starDist * 22.0) * (0.70 + 0.30 * twinkle);\n" +
                    "  float spikeH = max(0.0, 1.0 - abs(starDelta.x) * 14.0) * max(0.0, 1.0 - abs(starDelta.y) * 55.0);\n" +
                    "  float spikeV = max(0.0, 1.0 - abs(starDelta.y) * 14.0) * max(0.0, 1.0 - abs(starDelta.x) * 55.0);\n" +
                    "  float starSpikes = (spikeH + spikeV) * 0.95 * twinkle;\n" +
                    "  float starBrightness = (starPoint + starSpikes) * hasStar;\n" +
                    "  vec3 starTone = mix(vec3(0.85, 0.93, 1.0), vec3(1.0, 1.0, 0.92), fract(starHash * 7.7));\n" +
                    "  nightScene += starTone * (starBrightness * 1.8);\n" +
                    "  nightScene += vec3(0.75, 0.92, 1.0) * frontCrest * 0.85;\n" +
                    "  float nightRail = pow(smoothstep(halfArc - 0.045, halfArc - 0.008, absTheta), 3.0);\n" +
                    "  nightScene = mix(nightScene, vec3(0.70, 0.90, 1.0), nightRail * 0.90);\n" +

                    // 最终合成：激光条纹、昼夜混合与去饱和。
                    "  float laserFringe = 0.92 + 0.08 * sin(r * 1.25 - uTime * 24.0);\n" +
                    "  vec3 scene = mix(dayScene, nightScene, uIsNight) * laserFringe;\n" +
                    "  float gray = dot(scene, vec3(0.299, 0.587, 0.114));\n" +
                    "  scene = mix(scene, vec3(gray), uDesaturate);\n" +
                    "  vec3 finalRgb = scene * uColorM.rgb + uColorA.rgb;\n" +
                    // 透明度由遮罩、uAlpha 与颜色乘数共同决定。
                    "  float finalAlpha = mask * uAlpha * uColorM.a;\n" +
                    "  gl_FragColor = vec4(finalRgb, finalAlpha);\n" +
                    "}\n";

}
