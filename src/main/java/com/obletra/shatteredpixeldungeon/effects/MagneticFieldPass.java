/*
 * Distorts the already-drawn world around up to six registered magnetic field effects as a
 * full-screen post-process. Effects add themselves to a shared static list; the first registration
 * creates the single pass object, and get hands it out only while the list is non-empty. Each
 * render call copies field parameters into uniform arrays under the class lock. It then draws the
 * world through the caller's callback into an offscreen framebuffer and redraws that image through
 * a warping, tinting shader. A per-tile mask, rebuilt by a breadth-first search over the level,
 * keeps the warp off walls and unexplored cells, and the caller's GL state is captured before and
 * restored after.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.Graphics;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.GLTexture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;

import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.math.Matrix4;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.watabou.glscripts.Script;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;

import java.util.ArrayList;
import java.util.Arrays;

public final class MagneticFieldPass {

    /**
     * Sizes the uniform arrays; the shader declares six slots, and render caps the field count at
     * the same six.
     */
    private static final int MAX_FIELDS = 6;

    /**
     * Guarded by the class lock; registration order decides which six effects reach the shader
     * when more are registered.
     */
    private static final ArrayList<MagneticFieldEffect> FIELDS = new ArrayList<>();
    /**
     * Created lazily by register and thrown away by clearAll; instance GL resources exist only
     * after a render.
     */
    private static MagneticFieldPass instance = null;

    /**
     * Offscreen copy of the world at back-buffer size; ensureFbo recreates it whenever that size
     * changes.
     */
    private FrameBuffer sceneFbo;
    private ShaderProgram shader;
    private Mesh quad;

    /**
     * One texel per level cell. Red encodes distance from the nearest anchor cell and green
     * encodes whether the cell has been explored.
     */
    private GLTexture maskTexture;
    private Pixmap maskPixmap;
    private GLTexture noiseTex;
    private int maskW;
    private int maskH;
    /**
     * Together with lastMaskTime, this throttles rebuilds; -1 marks a mask that has never been
     * built.
     */
    private Object lastMaskLevel;
    private float lastMaskTime = -1f;

    /**
     * Per-cell search distance and FIFO queue, both sized to the cell count. Each cell is enqueued
     * at most once, so that size never overflows.
     */
    private int[] distBuffer;
    private int[] queueBuffer;
    private final Matrix4 camM4 = new Matrix4();
    private final GravityWaveTerrainPass.GLState glState = new GravityWaveTerrainPass.GLState();
    /**
     * Four floats per field: centre x, centre y, kind (0 gravity, 1 other) and scale.
     */
    private final float[] fieldU = new float[MAX_FIELDS * 4];
    /**
     * Four floats per field: amplitude, loop phase, strong amplitude and an unused zero.
     */
    private final float[] ampU   = new float[MAX_FIELDS * 4];

    /**
     * Iterates over a copy, so the loop survives if killImmediately changes FIELDS. Disposing the
     * instance means the next register starts with fresh GL objects.
     */
    public static synchronized void clearAll() {
        for (MagneticFieldEffect effect : new ArrayList<>(FIELDS)) {
            effect.killImmediately();
        }
        FIELDS.clear();
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }

    /**
     * Snapshots under the lock and draws outside it, so effect drawing code never runs while
     * holding the class lock.
     */
    public static void drawParticles() {
        ArrayList<MagneticFieldEffect> snapshot;
        synchronized (MagneticFieldPass.class) {
            if (FIELDS.isEmpty()) {
                return;
            }
            snapshot = new ArrayList<>(FIELDS);
        }
        for (MagneticFieldEffect effect : snapshot) {
            effect.drawParticles();
        }
    }

    /**
     * Nearest filtering makes an undisplaced sample copy its pixel exactly. Clamp-to-edge stops
     * displaced samples near the border from wrapping to the opposite side.
     */
    private void ensureFbo(int width, int height) {
        if (sceneFbo != null && sceneFbo.getWidth() == width && sceneFbo.getHeight() == height) {
            return;
        }
        if (sceneFbo != null) {
            sceneFbo.dispose();
        }
        sceneFbo = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
        GLTexture texture = sceneFbo.getColorBufferTexture();
        texture.setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
        texture.setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);
    }

    /**
     * Creates each of shader, quad and noise texture once, and again only after dispose has nulled
     * it.
     */
    private void ensureGl() {
        if (shader == null) {
            // The vertex stage passes positions straight through. The fragment stage discards
            // pixels outside the camera rectangle and inverts the camera's scale and translation
            // to get world coordinates. For each field within scaled radius 80, it samples from a
            // point rotated and radially scaled around the centre. Gravity grows the radius and
            // rotates positively, while the other kind shrinks it and rotates negatively. Each
            // per-field shift is clamped to length 20. If the summed shift lands on a wall, four
            // bisection steps cut it back, e.g. a wall from halfway gives lo 0.4375 and a factor
            // of 0.39375.
            shader = new ShaderProgram("attribute vec4 a_position;\nattribute vec2 a_texCoord0;\nvarying vec2 vTexCoord;\nvoid main() {\n    vTexCoord = a_texCoord0;\n    gl_Position = a_position;\n}\n", "#ifdef GL_ES\nprecision highp float;\n#endif\nvarying vec2 vTexCoord;\nuniform sampler2D uScreenTex;\nuniform sampler2D uMapMaskTex;\nuniform sampler2D uNoiseTex;\nuniform mat4 uCameraMatrix;\nuniform vec4 uCameraRect;\nuniform vec2 uGameSize;\nuniform vec2 uMapWorldSize;\nuniform int uCount;\nuniform vec4 uField[6];\nuniform vec4 uFieldAmp[6];\nconst float PI = 3.14159265358979;\nfloat noiseAt(vec2 texel) { return texture2D(uNoiseTex, (texel + 0.5) / 128.0).r; }\nfloat turb(float r, float th, float phase) {\n    float w = 2.0 * PI * phase;\n    float cu = 22.0 * cos(w); float cv = 22.0 * sin(w);\n    float U = th * 128.0 / PI; float V = r * 2.2;\n    float n1 = noiseAt(vec2(U + cu, V + cv)) - 0.5;\n    float n2 = noiseAt(vec2(U * 2.3 + 40.0 - cv * 1.4, V * 1.7 + 17.0 + cu * 1.4)) - 0.5;\n    return 0.65 * n1 + 0.35 * n2;\n}\nfloat wallDampAt(vec2 world) {\n    vec2 uv = clamp(world / uMapWorldSize, 0.0, 1.0);\n    vec4 m = texture2D(uMapMaskTex, uv);\n    float damp = smoothstep(0.20, 0.55, m.r);\n    return damp * smoothstep(0.2, 0.6, m.g);\n}\nbool isWallAt(vec2 pos) {\n    if (pos.x < 0.0 || pos.y < 0.0 || pos.x >= uMapWorldSize.x || pos.y >= uMapWorldSize.y) return true;\n    vec2 tileUV = (floor(pos / 16.0) + 0.5) / (uMapWorldSize / 16.0);\n    vec4 m = texture2D(uMapMaskTex, tileUV);\n    return m.r < 0.1 || m.g < 0.5;\n}\nfloat luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)) * 255.0; }\nvoid main() {\n    vec2 screenUV = vTexCoord;\n    vec2 ndc = screenUV * 2.0 - 1.0;\n    float invW2 = 2.0 / uGameSize.x; float invH2 = 2.0 / uGameSize.y;\n    float camXMin = -1.0 + uCameraRect.x * invW2; float camXMax = camXMin + uCameraRect.z * invW2;\n    float camYMax = 1.0 - uCameraRect.y * invH2; float camYMin = camYMax - uCameraRect.w * invH2;\n    if (ndc.x < camXMin || ndc.x > camXMax || ndc.y < camYMin || ndc.y > camYMax) discard;\n    vec2 world;\n    world.x = (ndc.x - uCameraMatrix[3][0]) / uCameraMatrix[0][0];\n    world.y = (ndc.y - uCameraMatrix[3][1]) / uCameraMatrix[1][1];\n    float damp = wallDampAt(world);\n    if (damp <= 0.001) {\n        gl_FragColor = texture2D(uScreenTex, screenUV);\n        return;\n    }\n    vec2 D = vec2(0.0);\n    float nArr[6];\n    for (int i = 0; i < 6; i++) {\n        nArr[i] = 0.0;\n        if (i >= uCount) continue;\n        vec2 d = world - uField[i].xy; float r0 = length(d) + 1e-4; float k = uField[i].w;\n        float r = r0 / k;\n        float maxR = 80.0;\n        if (r >= maxR) continue;\n        float rFalloff = smoothstep(maxR, 45.0, r);\n        float th = atan(d.y, d.x);\n        float n = turb(r, th, uFieldAmp[i].y); nArr[i] = n;\n        float pull; float phi;\n        if (uField[i].z < 0.5) {\n            pull = 1.0 + 0.38 * exp(-r / 35.0);\n            phi = 0.90 * exp(-r / 22.0) + 0.48 * exp(-r / 28.0) * n * 2.0;\n        } else {\n            pull = 1.0 - 0.34 * exp(-r / 28.0) * clamp(r / 6.0, 0.0, 1.0);\n            phi = -0.32 * exp(-r / 24.0) + 0.42 * exp(-r / 28.0) * n * 2.0;\n        }\n        float rs = r0 * pull * (1.0 + 0.08 * exp(-r / 36.0) * n * 2.0);\n        float ths = th - phi;\n        vec2 src = uField[i].xy + rs * vec2(cos(ths), sin(ths));\n        vec2 fieldD = (src - world) * (uFieldAmp[i].x * rFalloff);\n        float lenD = length(fieldD);\n        if (lenD > 20.0) fieldD *= 20.0 / lenD;\n        D += fieldD;\n    }\n    D *= damp;\n    if (isWallAt(world + D)) {\n        float lo = 0.0; float hi = 1.0;\n        for (int step = 0; step < 4; step++) {\n            float mid = (lo + hi) * 0.5;\n            if (isWallAt(world + D * mid)) hi = mid; else lo = mid;\n        }\n        D *= (lo * 0.90);\n    }\n    vec2 dUV = vec2(D.x * uCameraMatrix[0][0], D.y * uCameraMatrix[1][1]) * 0.5;\n    vec2 uv = clamp(screenUV + dUV, 0.0005, 0.9995);\n    vec4 color = texture2D(uScreenTex, uv);\n    vec2 px = vec2(abs(uCameraMatrix[0][0]), abs(uCameraMatrix[1][1])) * 0.5;\n    for (int i = 0; i < 6; i++) {\n        if (i >= uCount) continue;\n        float amp = uFieldAmp[i].x;\n        vec2 d = world - uField[i].xy; float r = length(d) / uField[i].w;\n        if (r > 80.0 || amp <= 0.0) continue;\n        bool grav = uField[i].z < 0.5;\n        if (grav) {\n            float ws = 0.34 * pow(clamp(1.0 - r / 40.0, 0.0, 1.0), 1.3) * amp * damp;\n            color.rgb *= 1.0 - ws * vec3(1.0, 0.9, 0.5);\n        } else {\n            float ws = 0.22 * pow(clamp(1.0 - r / 36.0, 0.0, 1.0), 1.3) * amp * damp;\n            color.rgb = color.rgb * (1.0 - ws * 0.5) + ws * vec3(120.0, 25.0, 30.0) / 255.0;\n        }\n        float sAmp = uFieldAmp[i].z;\n        if (sAmp > 0.001) {\n            float n = nArr[i];\n            float l0 = luma(color.rgb);\n            float lm = 0.25 * (luma(texture2D(uScreenTex, uv + vec2(px.x, 0.0)).rgb) + luma(texture2D(uScreenTex, uv - vec2(px.x, 0.0)).rgb)\n                     + luma(texture2D(uScreenTex, uv + vec2(0.0, px.y)).rgb) + luma(texture2D(uScreenTex, uv - vec2(0.0, px.y)).rgb));\n            float lc = luma(texture2D(uScreenTex, uv).rgb);\n            float seam = clamp((lm - lc - 3.0) / 8.0, 0.0, 1.0);\n            float f = pow(clamp(1.0 - r / (46.0 * (1.0 + 0.44 * n)), 0.0, 1.0), 1.4);\n            float q = seam * f * (0.8 + 1.2 * n) * 2.0 * amp * sAmp * smoothstep(0.10, 0.45, damp);\n            vec3 p0 = grav ? vec3(25.0, 45.0, 120.0) / 255.0 : vec3(105.0, 15.0, 25.0) / 255.0;\n            vec3 p1 = grav ? vec3(55.0, 105.0, 225.0) / 255.0 : vec3(215.0, 45.0, 45.0) / 255.0;\n            vec3 p2 = grav ? vec3(175.0, 212.0, 255.0) / 255.0 : vec3(255.0, 165.0, 130.0) / 255.0;\n            if (q > 0.55) color.rgb = color.rgb * 0.5 + p0 * 0.5;\n            if (q > 0.95) color.rgb = color.rgb * 0.3 + p1 * 0.7;\n            if (q > 1.45) color.rgb = p2;\n        }\n    }\n    gl_FragColor = color;\n}\n");
            // Disposing and nulling the shader lets the next call retry compilation; the exception
            // carries the compiler log.
            if (!shader.isCompiled()) {
                String log = shader.getLog();
                shader.dispose();
                shader = null;
                throw new RuntimeException("MagneticFieldPass shader compilation failed:\n" + log);
            }
        }
        if (quad == null) {
            // A static mesh of two triangles covering clip space -1..1 with texture coordinates
            // 0..1. Each fragment therefore maps to the matching scene-framebuffer texel.
            quad = new Mesh(true, 4, 6, new VertexAttribute[]{new VertexAttribute(Usage.Position, 3, "a_position"), new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0")});
            quad.setVertices(new float[]{
                    -1f, -1f, 0f, 0f, 0f,
                    +1f, -1f, 0f, 1f, 0f,
                    +1f, +1f, 0f, 1f, 1f,
                    -1f, +1f, 0f, 0f, 1f
            });
            quad.setIndices(new short[]{0, 1, 2, 0, 2, 3}, 0, 6);
        }
        if (noiseTex == null) {
            // The shader samples texel coordinates divided by 128, so repeat wrapping tiles the
            // noise and linear filtering smooths fractional lookups.
            noiseTex = new com.badlogic.gdx.graphics.Texture(Gdx.files.internal("effects/magnetic_field_noise.png"), false);
            noiseTex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
            noiseTex.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
        }
    }

    /**
     * Returns null whenever no fields are registered, even though the instance stays alive, so
     * callers skip the pass.
     */
    public static synchronized MagneticFieldPass get() {
        return FIELDS.isEmpty() ? null : instance;
    }

    /**
     * Any value outside the flag table counts as an anchor, including the -1 that updateMask uses
     * for a missing map entry. Solid-flagged terrain and the listed tile values count as well.
     */
    public static boolean isAnchorTile(int tile) {
        if (tile < 0 || tile >= Terrain.flags.length) {
            return true;
        }
        if ((Terrain.flags[tile] & Terrain.SOLID) != 0) {
            return true;
        }
        switch (tile) {
            case Terrain.CHASM:
            case Terrain.EMPTY_WELL:
            case Terrain.DOOR:
            case Terrain.OPEN_DOOR:
            case Terrain.ENTRANCE:
            case Terrain.EXIT:
            case Terrain.LOCKED_DOOR:
            case Terrain.PEDESTAL:
            case Terrain.BARRICADE:
            case Terrain.HIGH_GRASS:
            case Terrain.LOCKED_EXIT:
            case Terrain.UNLOCKED_EXIT:
            case 23:
            case Terrain.WELL:
            case Terrain.STATUE:
            case Terrain.STATUE_SP:
            case Terrain.BOOKSHELF:
            case Terrain.ALCHEMY:
            case Terrain.FURROWED_GRASS:
            case Terrain.CRYSTAL_DOOR:
            case Terrain.REGION_DECO:
            case Terrain.REGION_DECO_ALT:
            case 35:
            case 36:
            case Terrain.ENTRANCE_SP:
            case 99:
            case 100: return true;
            default:  return false;
        }
    }

    /**
     * Duplicate registrations are ignored. Construction here touches no GL; resources are made
     * lazily inside render.
     */
    public static synchronized void register(MagneticFieldEffect effect) {
        if (!FIELDS.contains(effect)) {
            FIELDS.add(effect);
        }
        if (instance == null) {
            instance = new MagneticFieldPass();
        }
    }

    /**
     * Leaves the instance alive; once the list empties, get simply returns null.
     */
    public static synchronized void unregister(MagneticFieldEffect effect) {
        FIELDS.remove(effect);
    }

    /**
     * Always called from render with texture unit 0 active, because the final upload binds to
     * whatever unit is active.
     */
    private void updateMask() {
        int width = Dungeon.level.width();
        int height = Dungeon.level.height();
        int size = width * height;
        boolean resized = maskTexture == null || maskW != width || maskH != height;
        // the mask is rebuilt at most every half second for the same level
        if (!resized && lastMaskLevel == Dungeon.level && lastMaskTime >= 0f
                && Game.timeTotal - lastMaskTime < 0.5f
                && Game.timeTotal >= lastMaskTime) {
            return;
        }
        lastMaskLevel = Dungeon.level;
        lastMaskTime = Game.timeTotal;
        // A size change replaces the pixmap, texture and both search buffers; otherwise they are
        // reused and overwritten.
        if (resized) {
            if (maskTexture != null) {
                maskTexture.dispose();
                maskPixmap.dispose();
            }
            maskW = width;
            maskH = height;
            maskPixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
            maskTexture = new com.badlogic.gdx.graphics.Texture(new PixmapTextureData(maskPixmap, Pixmap.Format.RGBA8888, false, false, true));
            maskTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
            maskTexture.setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);
            distBuffer = new int[size];
            queueBuffer = new int[size];
        }
        // A large sentinel, halved so that adding one step to it cannot overflow.
        Arrays.fill(distBuffer, Integer.MAX_VALUE / 2);
        Level level = Dungeon.level;
        boolean[] solid = level.solid;
        boolean[] visited = level.visited;
        boolean[] mapped = level.mapped;
        int[] levelMap = level.map;
        int head = 0;
        int tail = 0;
        // seed a breadth-first search with every anchor cell
        for (int i = 0; i < size; i++) {
            // Missing or short arrays are tolerated: an absent tile becomes -1, which is an
            // anchor, and an absent solid entry counts as not solid.
            int tile = levelMap != null && i < levelMap.length ? levelMap[i] : -1;
            boolean terrainSolid = solid != null && i < solid.length && solid[i];
            boolean shellProp = Dungeon.level.isSolidPropCell(i);
            if (terrainSolid || isAnchorTile(tile) || shellProp) {
                distBuffer[i] = 0;
                queueBuffer[tail++] = i;
            }
        }
        // A multi-source breadth-first search over four-neighbour steps. Distances come out in
        // non-decreasing order, so each cell's first assignment is its final distance to the
        // nearest anchor.
        while (head < tail) {
            int index = queueBuffer[head++];
            int x = index % width;
            int y = index / width;
            // Edge cells get -1 for neighbours off the grid, so the search never wraps from one
            // row's end to the next row's start.
            int[] neighbors = new int[]{
                    x > 0 ? index - 1 : -1,
                    x < width - 1 ? index + 1 : -1,
                    y > 0 ? index - width : -1,
                    y < height - 1 ? index + width : -1
            };
            for (int neighbor : neighbors) {
                if (neighbor >= 0) {
                    int candidate = distBuffer[index] + 1;
                    if (distBuffer[neighbor] > candidate) {
                        distBuffer[neighbor] = candidate;
                        queueBuffer[tail++] = neighbor;
                    }
                }
            }
        }
        // red: distance from the nearest anchor cell, green: whether the cell is explored
        for (int i = 0; i < size; i++) {
            // Distance 0 gives 0, distance 1 gives 0.7, and anything farther gives 1. In the
            // shader, smoothstep(0.20, 0.55) turns 0 into no warp and 0.7 or 1 into full warp, and
            // red below 0.1 marks a wall.
            float wall;
            if (distBuffer[i] == 0) {
                wall = 0.0f;
            } else if (distBuffer[i] == 1) {
                wall = 0.7f;
            } else {
                wall = 1.0f;
            }
            // A cell counts as explored if it is mapped or visited; null arrays count as neither.
            // The shader treats green below 0.5 as a wall.
            boolean lit = (mapped != null && mapped[i]) || (visited != null && visited[i])
                    ? true : false;
            int x = i % width;
            int y = i / width;
            int r = (int)(wall * 255.0f + 0.5f);
            int g = lit ? 255 : 0;
            // Packs RGBA8888 as red in the top byte, then green, with blue 0 and alpha 255.
            int pixel = (r << 24) | (g << 16) | 255;
            maskPixmap.drawPixel(x, y, pixel);
        }
        // Uploads the rebuilt pixmap into the existing texture object instead of creating a new
        // one.
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, maskTexture.getTextureObjectHandle());
        Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, width, height, maskPixmap.getGLFormat(), maskPixmap.getGLType(), maskPixmap.getPixels());
    }

    /**
     * Frees every GL object and nulls it, so ensureGl, ensureFbo and updateMask rebuild on next
     * use. The libGDX disposals act on GL directly, so the glwrap and noosa binding helpers are
     * called last.
     */
    public void dispose() {
        if (this.sceneFbo != null) {
            this.sceneFbo.dispose();
            this.sceneFbo = null;
        }
        if (this.shader != null) {
            this.shader.dispose();
            this.shader = null;
        }
        if (this.quad != null) {
            this.quad.dispose();
            this.quad = null;
        }
        if (this.noiseTex != null) {
            this.noiseTex.dispose();
            this.noiseTex = null;
        }
        if (this.maskTexture != null) {
            this.maskTexture.dispose();
            this.maskTexture = null;
        }
        if (this.maskPixmap != null) {
            this.maskPixmap.dispose();
            this.maskPixmap = null;
        }
        Quad.bindIndices();
        Script.unuse();
        Texture.clear();
    }

    /**
     * Falls back to drawing the world directly when the back buffer has no size, there is no
     * level, or no field is registered. The world is therefore always drawn exactly once.
     */
    public void render(Camera ctx, Runnable worldRenderer) {
        Camera camera = ctx == null ? Camera.main : ctx;
        Graphics viewport = Gdx.graphics;
        int width = viewport.getBackBufferWidth();
        int height = viewport.getBackBufferHeight();
        if (width <= 0 || height <= 0 || Dungeon.level == null) {
            worldRenderer.run();
            return;
        }
        int count = 0;
        synchronized (MagneticFieldPass.class) {
            for (MagneticFieldEffect effect : FIELDS) {
                // Fields past the sixth are skipped this frame. Slots at or above count keep stale
                // values, but the shader ignores them through uCount.
                if (count >= 6) break;
                int i = count * 4;
                this.fieldU[i + 0] = effect.centerX();
                this.fieldU[i + 1] = effect.centerY();
                this.fieldU[i + 2] = effect.model().kind == MagneticFieldModel.Kind.GRAVITY
                        ? 0f : 1f;
                this.fieldU[i + 3] = effect.scale();
                this.ampU[i + 0] = effect.amplitude();
                this.ampU[i + 1] = effect.loopPhase();
                this.ampU[i + 2] = effect.strongAmp();
                this.ampU[i + 3] = 0.0f;
                ++count;
            }
        }
        if (count == 0) {
            worldRenderer.run();
            return;
        }
        // Captured before any GL change and restored in finally, so even a shader compile failure
        // leaves the caller's state intact.
        this.glState.capture();
        try {
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            this.ensureGl();
            this.updateMask();
            this.ensureFbo(width, height);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            // Puts back the element-buffer binding seen on entry, since creating the mesh or
            // textures may have changed it before the world renderer runs.
            Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, this.glState.prevElementArrayBuffer);
            Script.unuse();
            Texture.clear();
            this.sceneFbo.begin();
            // Scissoring is turned off so the clear covers the whole framebuffer; any area the
            // world leaves undrawn stays opaque black.
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glClearColor(0f, 0f, 0f, 1.0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            worldRenderer.run();
            this.sceneFbo.end();
            // FrameBuffer.end returns to libGDX's default framebuffer and full back-buffer
            // viewport. The framebuffer and viewport active on entry are therefore restored
            // explicitly.
            Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, this.glState.prevFbo);
            Gdx.gl.glViewport(this.glState.viewport[0], this.glState.viewport[1],
                    this.glState.viewport[2], this.glState.viewport[3]);
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            // With blending off, the shader output replaces destination pixels, alpha included.
            Gdx.gl.glDisable(GL20.GL_BLEND);
            this.shader.bind();
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            this.sceneFbo.getColorBufferTexture().bind();
            this.shader.setUniformi("uScreenTex", 0);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
            this.maskTexture.bind();
            this.shader.setUniformi("uMapMaskTex", 1);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
            this.noiseTex.bind();
            this.shader.setUniformi("uNoiseTex", 2);
            // The shader reads only scale [0][0], [1][1] and translation [3][0], [3][1]. For
            // example, world.x = (ndc.x - m[3][0]) / m[0][0].
            System.arraycopy(camera.matrix, 0, this.camM4.val, 0, this.camM4.val.length);
            this.shader.setUniformMatrix("uCameraMatrix", this.camM4);
            // The camera rectangle is in game pixels, and the shader converts it to clip-space
            // bounds using uGameSize. For example, a game width of 480, camera x 0 and screen
            // width 240 keep ndc.x from -1 to 0.
            int cameraRectLocation = this.shader.fetchUniformLocation("uCameraRect", ShaderProgram.pedantic);
            Gdx.gl.glUniform4f(cameraRectLocation, camera.x, camera.y,
                    camera.screenWidth(), camera.screenHeight());
            this.shader.setUniformf("uGameSize", (float)Game.width, (float)Game.height);
            // The shader assumes 16 world units per tile, both here and in its tile lookups.
            this.shader.setUniformf("uMapWorldSize", this.maskW * 16.0f, this.maskH * 16.0f);
            this.shader.setUniformi("uCount", count);
            int fieldLocation = this.shader.fetchUniformLocation("uField", ShaderProgram.pedantic);
            // All six vec4 slots are always uploaded; uCount tells the shader how many are live.
            Gdx.gl.glUniform4fv(fieldLocation, 6, this.fieldU, 0);
            int fieldAmpLocation = this.shader.fetchUniformLocation("uFieldAmp", ShaderProgram.pedantic);
            Gdx.gl.glUniform4fv(fieldAmpLocation, 6, this.ampU, 0);
            this.quad.render(this.shader, GL20.GL_TRIANGLES);
        } finally {
            this.glState.restore();
        }
    }
}
