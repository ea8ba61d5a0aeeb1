package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import PathUtils.BufferUtils2;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Trail renderer. Produces ribbons that can follow moving targets or be fed
 * from manual points.
 */
public class TrailRenderer extends Visual {

    // ── Node pool ─────────────────────────────────────────────────────────────

    private static final int POOL_CAP = 64;

    /**
     * One trail point. lifetime is copied from the renderer when the node is added, so later
     * lifetime() calls only affect new points.
     */
    public static class TrailNode {
        public float x, y, age, lifetime;
        public float nx, ny;  // normal direction (computed each frame)
        public boolean active;
    }

    /**
     * Active nodes, newest at index 0 and oldest at the end. Only the 64 pooled nodes ever exist,
     * so this list never holds more than 64.
     */
    private final ArrayList<TrailNode> nodes    = new ArrayList<>(POOL_CAP);
    private final ArrayList<TrailNode> pool     = new ArrayList<>(POOL_CAP);

    /**
     * Returns null when the pool is empty. The caller must handle that.
     */
    private TrailNode obtainNode() {
        if (pool.isEmpty()) return null;
        return pool.remove(pool.size() - 1);
    }

    private void recycleNode(TrailNode n) {
        n.active = false;
        if (pool.size() < POOL_CAP) pool.add(n);
    }

    // ── Configuration ─────────────────────────────────────────────────────────

    private ColorGradient gradient  = ColorGradient.INK_SINKING;
    private Easing.Ease   widthCurve = Easing.EASE_OUT_QUAD;
    private ParticleSpec.BlendMode blendMode = ParticleSpec.BlendMode.LIGHT;

    private float startWidth = 8f;
    private float endWidth   = 0f;
    private float lifetime   = 0.35f;
    private float minDistance = 2f;

    public boolean emitting = true;
    public boolean autoKill = false;

    // ── Follow target ─────────────────────────────────────────────────────────

    private Visual target;
    private float  targetOffsetX, targetOffsetY;

    // ── Geometry ──────────────────────────────────────────────────────────────

    private final float[] vertexArray;
    private final short[] indexArray;
    private SmartTexture texture;

    private final FloatBuffer verticesBuffer;
    private final ShortBuffer indicesBuffer;

    // ── Constructors ──────────────────────────────────────────────────────────

    public TrailRenderer() {
        // A solid white texture leaves the vertex colors unchanged, because the shader multiplies
        // the texel by vColor.
        this(TextureCache.createSolid(0xFFFFFFFF));
    }

    public TrailRenderer(SmartTexture texture) {
        super(0, 0, 0, 0);
        // 64 nodes * 2 vertices/node * 8 floats/vertex
        vertexArray = new float[1024];
        // 63 segments * 6 indices/segment
        indexArray  = new short[378];
        this.texture = texture;

        // Pre-populate pool
        for (int i = 0; i < POOL_CAP; i++) {
            pool.add(new TrailNode());
        }

        // Pre-allocate direct buffers
        verticesBuffer = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(4096));
        // GL reads client buffers in native byte order. The size is 378 indices * 2 bytes.
        indicesBuffer  = ByteBuffer.allocateDirect(756).order(ByteOrder.nativeOrder()).asShortBuffer();
    }

    // ── Builder API ───────────────────────────────────────────────────────────

    public TrailRenderer gradient(ColorGradient g) { this.gradient = g; return this; }
    public TrailRenderer blend(ParticleSpec.BlendMode b) { this.blendMode = b; return this; }
    
    public TrailRenderer lifetime(float l) { 
        // Clamped to at least 0.05 seconds. Nodes already in the trail keep their old lifetime.
        this.lifetime = Math.max(0.05f, l); 
        return this; 
    }
    
    public TrailRenderer minDistance(float md) {
        this.minDistance = Math.max(0.5f, md);
        return this;
    }
    
    public TrailRenderer width(float start, float end) {
        this.startWidth = start; this.endWidth = end; return this;
    }

    public TrailRenderer widthCurve(Easing.Ease e) { this.widthCurve = e; return this; }

    /** Attach to a visual — trail follows its position each frame. */
    public TrailRenderer attachTo(Visual v, float offsetX, float offsetY) {
        this.target = v;
        this.targetOffsetX = offsetX;
        this.targetOffsetY = offsetY;
        return this;
    }

    /** Attach to a visual centered. */
    public TrailRenderer attachTo(Visual v) {
        // The offsets are taken from the size at attach time. Later resizes do not recenter the
        // trail.
        return attachTo(v, v.width() * 0.5f, v.height() * 0.5f);
    }

    // ── Manual control ────────────────────────────────────────────────────────

    /**
     * Add a trail point at a world position. Use when not attached to a visual,
     * or to supplement the follow-target.
     */
    public void addPoint(float x, float y) {
        // Prevent adding points that are too close to the last laid one
        if (nodes.size() > 1) {
            // The front node follows the newest point; the node behind it is the last laid one.
            TrailNode last = nodes.get(1);
            float dx = x - last.x, dy = y - last.y;
            // Squared distances avoid a sqrt. With minDistance 2, a point (1, 1) from the last laid
            // node gives 2 < 4, so the front node is moved instead of a new one being added.
            if (dx * dx + dy * dy < minDistance * minDistance) {
                // Update existing front node instead of adding a new one
                nodes.get(0).x = x;
                nodes.get(0).y = y;
                return;
            }
        }

        TrailNode n = obtainNode();
        if (n == null) {
            // If pool is empty, steal from the back of active list
            n = nodes.remove(nodes.size() - 1);
        }
        n.x = x; n.y = y; n.age = 0f; n.lifetime = lifetime;
        n.nx = 0; n.ny = 0; n.active = true;
        nodes.add(0, n);   // newest at front
    }

    /** Clear all trail nodes immediately. */
    public void clear() {
        for (TrailNode n : nodes) recycleNode(n);
        nodes.clear();
    }

    // ── Visual lifecycle ──────────────────────────────────────────────────────

    @Override
    public void destroy() {
        super.destroy();
        // Returns the active nodes to the pool first, then drops the pool as well.
        clear();
        pool.clear();
    }

    @Override
    public void update() {
        super.update();
        
        // Add a point at the target position if attached
        if (emitting && target != null && target.alive) {
            float newX = target.x + targetOffsetX;
            float newY = target.y + targetOffsetY;
            addPoint(newX, newY);
        }

        // Update node ages and manage the pool
        for (int i = nodes.size() - 1; i >= 0; i--) {
            TrailNode n = nodes.get(i);
            n.age += Game.elapsed;
            if (n.age >= n.lifetime) {
                nodes.remove(i);
                recycleNode(n);
            }
        }

        // Update normals for ribbon generation (only if we have enough points)
        int count = nodes.size();
        // A direction needs at least two points. With fewer, the normals are left as they are.
        if (count >= 2) {
            for (int i = 0; i < count; i++) {
                TrailNode n = nodes.get(i);
                float dx, dy;
                // The front and back nodes use their single neighbour. Inner nodes use the
                // difference of both neighbours.
                if (i == 0) {
                    dx = n.x - nodes.get(1).x;
                    dy = n.y - nodes.get(1).y;
                } else if (i == count - 1) {
                    dx = nodes.get(i - 1).x - n.x;
                    dy = nodes.get(i - 1).y - n.y;
                } else {
                    // Direction between the neighbours for smoother normals
                    dx = nodes.get(i - 1).x - nodes.get(i + 1).x;
                    dy = nodes.get(i - 1).y - nodes.get(i + 1).y;
                }

                float len = (float) Math.sqrt(dx * dx + dy * dy);
                // Guards against dividing by a near-zero length. A zero-length front node keeps
                // its current normal, which is zero for a freshly added node.
                if (len > 0.0001f) {
                    // Normal is perpendicular (-dy, dx)
                    n.nx = -dy / len;
                    n.ny = dx / len;
                } else if (i > 0) {
                    // Fallback to previous node's normal if points are identical
                    n.nx = nodes.get(i - 1).nx;
                    n.ny = nodes.get(i - 1).ny;
                }
            }
        }

        // Removes the renderer only after emission has stopped and every node has expired.
        if (autoKill && !emitting && nodes.isEmpty()) {
            killAndErase();
        }
    }

    @Override
    public void draw() {
        int count = nodes.size();
        // At least two nodes are needed to form one ribbon segment.
        if (count < 2 || !visible) return;

        switch (blendMode) {
            case LIGHT:    Blending.setLightMode(); break;
            case SCREEN:   Blending.setScreenMode(); break;
            case MULTIPLY: Blending.setMultiplyMode(); break;
            default:       Blending.setNormalMode();  break;
        }

        int vi = 0; // vertex array index
        float[] outRgba = new float[4];

        // Build vertex data from nodes (newest at index 0)
        for (int i = 0; i < count; i++) {
            TrailNode n = nodes.get(i);
            // count >= 2 here, so there is no division by zero. With count = 5, t is 0, 0.25, 0.5,
            // 0.75, 1.
            float t = (float) i / (count - 1);  // 0 at front (newest), 1 at back (oldest)
            // Color follows a node's age, while width follows its position along the trail.
            float ageT = Math.min(1f, n.age / n.lifetime);
            float wT   = widthCurve != null ? widthCurve.get(1f - t) : (1f - t);
            // Without a curve, start 8 and end 0 give w = 4 at t = 0.5, so halfW = 2. A curve
            // mapping 1 to 1 gives startWidth at the front.
            float w    = startWidth + (endWidth - startWidth) * (1f - wT);
            float halfW = w * 0.5f;

            gradient.eval(ageT, outRgba);
            // Multiplied by the Visual's color multipliers rm, gm, bm, am.
            float r = outRgba[0] * rm, g = outRgba[1] * gm, b = outRgba[2] * bm, a = outRgba[3] * am;

            // left vertex [x, y, u, v, r, g, b, a]
            vertexArray[vi++] = n.x + n.nx * halfW;
            vertexArray[vi++] = n.y + n.ny * halfW;
            vertexArray[vi++] = 0f;
            vertexArray[vi++] = t;
            vertexArray[vi++] = r;
            vertexArray[vi++] = g;
            vertexArray[vi++] = b;
            vertexArray[vi++] = a;

            // right vertex
            vertexArray[vi++] = n.x - n.nx * halfW;
            vertexArray[vi++] = n.y - n.ny * halfW;
            vertexArray[vi++] = 1f;
            vertexArray[vi++] = t;
            vertexArray[vi++] = r;
            vertexArray[vi++] = g;
            vertexArray[vi++] = b;
            vertexArray[vi++] = a;
        }

        // Build index data (two triangles per ribbon segment)
        int ii = 0;
        for (int i = 0; i < count - 1; i++) {
            // Node i owns vertices 2i and 2i+1. For i = 1 the triangles are (2, 3, 4) and (4, 3,
            // 5). The maximum value, 127, fits in a short.
            short base = (short) (i * 2);
            indexArray[ii++] = base;
            indexArray[ii++] = (short) (base + 1);
            indexArray[ii++] = (short) (base + 2);
            
            indexArray[ii++] = (short) (base + 2);
            indexArray[ii++] = (short) (base + 1);
            indexArray[ii++] = (short) (base + 3);
        }

        int indicesCount  = ii;

        // Direct update of pre-allocated buffers
        verticesBuffer.position(0);
        verticesBuffer.put(vertexArray, 0, vi);
        
        indicesBuffer.position(0);
        indicesBuffer.put(indexArray, 0, ii);

        // Draw
        TrailScript shader = TrailScript.get();
        if (texture != null) texture.bind();
        shader.camera(camera());
        // Vertices are already in world coordinates, so the model matrix is identity.
        Matrix.setIdentity(matrix);
        shader.uModel.valueM4(matrix);

        shader.drawElements(verticesBuffer, indicesBuffer, indicesCount);

        // Restore
        Blending.setNormalMode();
    }

    public boolean nodesEmpty() { return nodes.isEmpty(); }
}
