/*
 * Models a tree that covers several cells of a level as a custom tilemap. It records the cells it
 * covers, the terrain to restore, its fruit state and its hit points, and it draws itself as 32x32
 * frames on 16-pixel cells. Hero input goes from onTileInteract into harvest or chop, and chop
 * calls felled once hp reaches zero. felled drops logs and any fruit, removes the tree through
 * remove() and hands a snapshot of its look to TreeFellAnimation. The visual built in create()
 * updates layer, alpha, sway and lighting every frame, then draws a shadow rim, the base canopy, a
 * weather coat and a tinted light rim in that order. Rim and shadow-rim textures are generated
 * from the tree sheet once per light-direction bin and cached statically, so every tree shares
 * them.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.badlogic.gdx.graphics.Pixmap;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Light;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SmokeParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.WoodParticle;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.materials.WoodMaterial;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherCoat;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurface;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurfaces;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Multi-tile tree.
 */
public class TreeFeature extends CustomTilemap implements WorldAndDropHook, WeatherSurface {
    
    /**
     * Lazily built light-rim textures, one per horizontal light-direction bin from 0 to 6; they
     * are static, so every tree instance shares them once built.
     */
    private static final SmartTexture[] rimTextures = new SmartTexture[7];
    /**
     * Shadow-rim counterparts of rimTextures, indexed by the same bins.
     */
    private static final SmartTexture[] shadowRimTextures = new SmartTexture[7];

    /**
     * Created on the first draw pass that reaches the coat step, and destroyed and nulled in
     * remove().
     */
    private WeatherCoat weatherCoat;

    /**
     * Reports weather ground for exactly the cells the tree covers, using a linear scan of
     * occupiedCells.
     */
    @Override
    public boolean weatherGroundUnder(int cell) { return occupiedCells.contains(cell); }

    public TreeType treeType;
    public int rootCell;
    /**
     * Starts true, so a newly placed tree can be harvested once; harvest() clears it and nothing
     * in this class sets it back.
     */
    public boolean hasFruit = true;
    /**
     * Hit points; chop() subtracts from it and may drive it below zero, so the display code clamps
     * it with Math.max(0, hp).
     */
    public int hp;

    /**
     * Terrain value that remove() writes back to every covered cell; burnDown() overwrites it
     * before removing.
     */
    public int originalTerrain = 2;
    /**
     * Flat cell indices covered by the tree, stored in the order the constructor adds them, which
     * is column by column.
     */
    public ArrayList<Integer> occupiedCells = new ArrayList<>();

    /**
     * Returns the first tree in customWalls, then in customTiles, whose occupiedCells holds cell.
     * Returns null when the level is null or no tree covers the cell; every call scans both lists.
     */
    public static TreeFeature findAt(Level level, int cell){
        if (level == null) return null;
        if (level.customWalls != null) for (CustomTilemap ct : level.customWalls){
            if (ct instanceof TreeFeature && ((TreeFeature)ct).occupiedCells.contains(cell))
                return (TreeFeature)ct;
        }
        if (level.customTiles != null) for (CustomTilemap ct : level.customTiles){
            if (ct instanceof TreeFeature && ((TreeFeature)ct).occupiedCells.contains(cell))
                return (TreeFeature)ct;
        }
        return null;
    }

    /**
     * Overlay tilemaps for the light rim and the shadow rim; they stay null when the tree sheet is
     * unavailable, so every use checks them.
     */
    public Tilemap rimVisual = null;
    /**
     * Single-element array that lets the weather coat draw receive the current frame without
     * allocating; updateFrame() writes it.
     */
    private final int[] coatFrame = new int[]{0};
    public Tilemap shadowRimVisual = null;
    /**
     * Stays -1 until a bin is chosen; create() falls back to bin 1 while it is unset.
     */
    public int currentSunBin = -1;
    /**
     * Tint applied to the light rim; it is replaced whenever a light target or a sun update
     * arrives.
     */
    public float currentSunR=1f, currentSunG=0.94f, currentSunB=0.70f;
    /**
     * Scales the alpha of both rim overlays. The dynamic search keeps it between 0 and 1, while
     * updateSunLighting and setLightIntensity store the given value as it is.
     */
    public float lightIntensity = 0f;
    /**
     * Seconds during which updateDynamicLighting is skipped after a sun update, so the dynamic
     * search does not overwrite the sun's values.
     */
    private float sunLightTimer = 0f;

    /**
     * Out-of-range bins are clamped, so bin 9 uses bin 6. Returns null without caching anything if
     * the sheet or its pixmap is missing, which lets a later call try again.
     */
    public static synchronized SmartTexture getRimTexture(int bin){
        bin = Math.max(0, Math.min(6, bin));
        if (rimTextures[bin] != null) return rimTextures[bin];

        // The texture cache key is unique per bin.
        String texId = "TreeCanopyRimLight_bin" + bin;
        SmartTexture base = TextureCache.get("fpd/png/large_trees.png");
        if (base == null || base.bitmap == null) return null;

        int w = base.bitmap.getWidth();
        int h = base.bitmap.getHeight();
        // A blank texture the same size as the sheet, so its frames line up with the base
        // tilemap's 32x32 film.
        rimTextures[bin] = TextureCache.create(texId, w, h);
        rimTextures[bin].filter(Texture.NEAREST, Texture.NEAREST);

        Pixmap bmp = rimTextures[bin].bitmap;
        // With blending off, drawPixel overwrites pixels instead of mixing them, which the
        // transparent clear below relies on.
        bmp.setBlending(Pixmap.Blending.None);

        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bmp.drawPixel(x, y, 0x00000000);

        int tileSize = 32;
        // The horizontal light component steps 0.3 per bin from -0.9 to 0.9, and the vertical
        // component points up (negative y). For bin 3, rawLX is 0 and rawLen is 1, giving the
        // direction (0,-1). For bin 6, rawLen is sqrt(1 - 0.81*0.65), about 0.688, which
        // normalises to about (0.794, -0.607).
        float rawLX = -0.9f + (bin * 0.3f);
        float rawLen = (float)Math.sqrt(Math.max(0.12f, 1f - (rawLX*rawLX * 0.65f)));
        float lX = rawLX;
        float lY = -rawLen;
        float lLen = (float)Math.hypot(lX, lY);
        lX /= lLen;
        lY /= lLen;

        // Each 32x32 frame of the sheet is processed on its own, and neighbours are sampled only
        // inside the same frame, so the glow never bleeds into an adjacent frame.
        for (int ty = 0; ty < h; ty += tileSize) {
            for (int tx = 0; tx < w; tx += tileSize) {
                for (int y = 0; y < tileSize; y++) {
                    for (int x = 0; x < tileSize; x++) {
                        int px = tx + x;
                        int py = ty + y;
                        // Pixmap.getPixel returns RGBA8888, so the low byte is the alpha.
                        int baseAlpha = base.bitmap.getPixel(px, py) & 0xFF;
                        // Dot product of the light direction with the pixel's offset from the
                        // frame centre, scaled to the range -1 to 1; it is positive on the lit
                        // side. With bin 3, a pixel at y=0 gets 1 and a pixel at y=16 gets 0.
                        float dotLocal = ((x - 16f) / 16f * lX) + ((y - 16f) / 16f * lY);

                        // A transparent pixel (alpha under 30) gets a halo only if an opaque pixel
                        // lies within a radius of 2 inside the frame.
                        if (baseAlpha < 30) {
                            boolean leafNearby = false;
                            for (int dy = -2; dy <= 2 && !leafNearby; dy++) {
                                for (int dx = -2; dx <= 2; dx++) {
                                    // Skips the corners of the 5x5 box, leaving a disc of radius
                                    // 2.
                                    if ((dx*dx + dy*dy) > 4) continue;
                                    int nx = x + dx;
                                    int ny = y + dy;
                                    if (nx < 0 || nx >= tileSize || ny < 0 || ny >= tileSize) continue;
                                    int nAlpha = base.bitmap.getPixel(tx + nx, ty + ny) & 0xFF;
                                    if (nAlpha > 30) { leafNearby = true; break; }
                                }
                            }
                            // The halo is painted only on the lit side, with alpha = dotLocal*235;
                            // for example, 0.5 gives 117. The computed alpha fills the low byte of
                            // a fixed colour.
                            if (leafNearby && dotLocal > 0.08f) {
                                int a = Math.min(255, (int)(dotLocal / 1.0f * 235f));
                                bmp.drawPixel(px, py, a | 0xFFF58000);
                            }
                        } else {
                            // An opaque pixel is an edge if any of its 8 neighbours is transparent
                            // or falls outside the frame.
                            boolean isEdge = false;
                            for (int dy = -1; dy <= 1 && !isEdge; dy++) {
                                for (int dx = -1; dx <= 1; dx++) {
                                    int nx = x + dx;
                                    int ny = y + dy;
                                    if (nx < 0 || nx >= tileSize || ny < 0 || ny >= tileSize) {
                                        isEdge = true;
                                        break;
                                    }
                                    int nAlpha = base.bitmap.getPixel(tx + nx, ty + ny) & 0xFF;
                                    if (nAlpha < 30) {
                                        isEdge = true;
                                        break;
                                    }
                                }
                            }
                            // Edge strength threshold keeps the painted rim visible on the sun-facing side.
                            if (isEdge && dotLocal > 0.06f) {
                                // Edges are brighter than the halo: a dotLocal of 1 gives an alpha
                                // of 240.
                                int a = Math.min(255, (int)(dotLocal / 1.0f * 240f));
                                bmp.drawPixel(px, py, a | 0xFFFA9000);
                            }
                        }
                    }
                }
            }
        }

        // Reloads the texture from the painted pixmap so the cached texture shows the new pixels.
        rimTextures[bin].reload();
        return rimTextures[bin];
    }

    /**
     * Uses the same caching, clamping and frame-by-frame scan as getRimTexture, but paints the
     * side facing away from the light with a single fixed dark colour.
     */
    public static synchronized SmartTexture getShadowRimTexture(int bin){
        bin = Math.max(0, Math.min(6, bin));
        if (shadowRimTextures[bin] != null) return shadowRimTextures[bin];

        String texId = "TreeCanopyShadowRim_bin" + bin;
        SmartTexture base = TextureCache.get("fpd/png/large_trees.png");
        if (base == null || base.bitmap == null) return null;

        int w = base.bitmap.getWidth();
        int h = base.bitmap.getHeight();
        shadowRimTextures[bin] = TextureCache.create(texId, w, h);
        shadowRimTextures[bin].filter(Texture.NEAREST, Texture.NEAREST);
        Pixmap bmp = shadowRimTextures[bin].bitmap;
        bmp.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bmp.drawPixel(x, y, 0x00000000);

        int tileSize = 32;
        float rawLX = -0.9f + (bin * 0.3f);
        float rawLen = (float)Math.sqrt(Math.max(0.12f, 1f - (rawLX*rawLX * 0.65f)));
        // The shadow direction mirrors the light horizontally and points down (positive y). Bin 3
        // gives (0,1), which darkens the lower half of each frame; bin 0 gives about (0.794,
        // 0.607).
        float shX = -rawLX;
        float shY = -(-rawLen);
        float shLen = (float)Math.hypot(shX, shY);
        shX /= shLen;
        shY /= shLen;

        for (int ty = 0; ty < h; ty += tileSize) {
            for (int tx = 0; tx < w; tx += tileSize) {
                for (int y = 0; y < tileSize; y++) {
                    for (int x = 0; x < tileSize; x++) {
                        int px = tx + x;
                        int py = ty + y;
                        int baseAlpha = base.bitmap.getPixel(px, py) & 0xFF;
                        float dotLocal = ((x - 16f) / 16f * shX) + ((y - 16f) / 16f * shY);

                        if (baseAlpha < 30) {
                            boolean leafNearby = false;
                            for (int dy = -2; dy <= 2 && !leafNearby; dy++) {
                                for (int dx = -2; dx <= 2; dx++) {
                                    if ((dx*dx + dy*dy) > 4) continue;
                                    int nx = x + dx;
                                    int ny = y + dy;
                                    if (nx < 0 || nx >= tileSize || ny < 0 || ny >= tileSize) continue;
                                    int nAlpha = base.bitmap.getPixel(tx + nx, ty + ny) & 0xFF;
                                    if (nAlpha > 30) { leafNearby = true; break; }
                                }
                            }
                            // The halo threshold of 0.05 is lower than the light rim's 0.08, so
                            // the shadow halo reaches slightly further around the frame centre.
                            if (leafNearby && dotLocal > 0.05f) {
                                int a = Math.min(255, (int)(dotLocal / 1.0f * 240f));
                                bmp.drawPixel(px, py, a | 0x0A061600);
                            }
                        } else {
                            boolean isEdge = false;
                            for (int dy = -1; dy <= 1 && !isEdge; dy++) {
                                for (int dx = -1; dx <= 1; dx++) {
                                    int nx = x + dx;
                                    int ny = y + dy;
                                    if (nx < 0 || nx >= tileSize || ny < 0 || ny >= tileSize) { isEdge = true; break; }
                                    int nAlpha = base.bitmap.getPixel(tx + nx, ty + ny) & 0xFF;
                                    if (nAlpha < 30) { isEdge = true; break; }
                                }
                            }
                            // Shadow edges need a dotLocal above 0.10 and peak at alpha 190, which
                            // is softer than the 240 the shadow halo can reach.
                            if (isEdge && dotLocal > 0.10f) {
                                int a = Math.min(255, (int)(dotLocal / 1.0f * 190f));
                                bmp.drawPixel(px, py, a | 0x0A061600);
                            }
                        }
                    }
                }
            }
        }

        shadowRimTextures[bin].reload();
        return shadowRimTextures[bin];
    }

    /**
     * Called every frame from the canopy's update. It picks a light target near the tree, maps the
     * target's horizontal direction to a rim bin and tint, then eases lightIntensity toward the
     * target's strength.
     */
    private void updateDynamicLighting(){
        // While a sun update is fresh, everything is skipped, including the intensity fade, so the
        // sun's values stand for 0.25 seconds.
        if (sunLightTimer > 0f){
            sunLightTimer -= Game.elapsed;
            return;
        }

        float targetIntensity = 0f;
        float targetSunX = 0f, targetSunY = 0f;
        float targetR = 1.0f, targetG = 0.82f, targetB = 0.45f; // defaults
        boolean hasTarget = false;

        if (Dungeon.hero != null && Dungeon.level != null){
            int L = Dungeon.level.width();
            int rootX = rootCell % L;
            int rootY = rootCell / L;
            // Tree centre in pixels: the horizontal middle of the footprint, one cell below the
            // root row. A width-2 tree with its root at (10,5) gives (176, 96).
            float cx = rootX + ((treeType != null ? treeType.width : 1) / 2f);
            float cy = rootY + 1f;
            cx *= 16f; cy *= 16f;

            // Priority 1: hero's Light buff
            Buff lightBuff = Dungeon.hero.buff(Light.class);
            // The hero's light counts only within 112 px (7 cells) of the centre and only when the
            // root cell is in the hero's field of view.
            if (lightBuff != null){
                int hx = Dungeon.hero.pos % L;
                int hy = Dungeon.hero.pos / L;
                float hxPos = (hx + 0.5f) * 16f;
                float hyPos = (hy + 0.5f) * 16f;
                float dist = (float)Math.hypot(hxPos - cx, hyPos - cy);
                float maxDist = 112f;
                if (dist < maxDist && Dungeon.level.heroFOV != null && rootCell < Dungeon.level.heroFOV.length && Dungeon.level.heroFOV[rootCell]) {
                    // Uses a linear falloff: a hero at cell (12,7) is hypot(24,24), about 33.9 px,
                    // from the centre (176, 96), which gives 1 - 33.9/112, about 0.70.
                    float val = Math.max(0f, 1f - (dist / maxDist));
                    if (val > targetIntensity) {
                        targetIntensity = val;
                        targetSunX = hxPos; targetSunY = hyPos;
                        targetR = 1.0f; targetG = 0.78f; targetB = 0.38f;
                        hasTarget = true;
                    }
                }
            }

            // Priority 2: nearby light-giving terrain within 4 tiles of the root
            if (!hasTarget){
                // Used only when the hero's light did not qualify: scans a 9x9 window around the
                // root for terrain value 12 within 80 px and keeps the strongest match.
                float maxDist = 80f;

                for (int dy = -4; dy <= 4; dy++) {
                    for (int dx = -4; dx <= 4; dx++) {
                        int tx = rootX + dx;
                        int ty = rootY + dy;
                        // Skips window cells that fall off the map edges.
                        if (tx < 0 || tx >= L || ty < 0 || ty >= Dungeon.level.height()) continue;
                        if (Dungeon.level.map[ty * L + tx] != 12) continue;
                        float px = (tx + 0.5f) * 16f;
                        float py = (ty + 0.5f) * 16f;
                        float dist = (float)Math.hypot(px - cx, py - cy);
                        if (dist < maxDist){
                            float val = Math.max(0f, 1f - (dist / maxDist));
                            if (val > targetIntensity) {
                                targetIntensity = val;
                                targetSunX = px; targetSunY = py;
                                targetR = 1.0f; targetG = 0.72f; targetB = 0.35f;
                                hasTarget = true;
                            }
                        }
                    }
                }
            }
        }

        // Below 0.01 the bin and tint are left unchanged, so a fading rim keeps its last colour.
        if (hasTarget && targetIntensity > 0.01f) {
            // The centre is recomputed as above; hasTarget can only be true when a level is
            // loaded.
            int L = Dungeon.level != null ? Dungeon.level.width() : 32;
            float cx = (rootCell % L) + ((treeType != null ? treeType.width : 1) / 2f);
            float cy = (rootCell / L) + 1f;
            cx *= 16f; cy *= 16f;
            float ldx = targetSunX - cx;
            float ldy = targetSunY - cy;
            float dist = (float)Math.hypot(ldx, ldy);
            // A target almost exactly on the centre has no usable direction, so nothing changes.
            if (dist > 1f){
                float normX = ldx / dist;
                float shift = 0.9f; // moves light in world/screen space
                // Maps normX in -1..1 to bins: 0 gives round(3) = 3, 1 gives round(6.33) = 6, and
                // -1 gives round(-0.33) = 0.
                int bin = Math.max(0, Math.min(6, Math.round(((normX + shift) / 1.8f) * 6f)));
                // Textures are swapped only when the bin changes, and each texture is built on its
                // first use.
                if (bin != currentSunBin){
                    currentSunBin = bin;
                    if (rimVisual != null){
                        SmartTexture rt = getRimTexture(bin);
                        if (rt != null) rimVisual.texture(rt);
                    }
                    if (shadowRimVisual != null){
                        SmartTexture srt = getShadowRimTexture(currentSunBin);
                        if (srt != null) shadowRimVisual.texture(srt);
                    }
                }
                currentSunR = targetR;
                currentSunG = targetG;
                currentSunB = targetB;
            }
        }

        // Moves at 2.5 units per second in either direction, so rising from 0 to 0.7 takes about
        // 0.28 s.
        if (lightIntensity < targetIntensity) {
            float lightGrowSpeed = 2.5f;
            lightIntensity = Math.min(Game.elapsed * lightGrowSpeed + lightIntensity, targetIntensity);
        } else if (lightIntensity > targetIntensity) {
            float lightFadeSpeed = 2.5f;
            lightIntensity = Math.max(targetIntensity, lightIntensity - (lightFadeSpeed * Game.elapsed));
        }
    }

    /**
     * Moves the canopy into the layer chosen for a hero standing behind it and fades it to 35%
     * alpha, or fades it back to full alpha otherwise.
     */
    private void updateLayerAndAlpha(){
        if (vis == null) return;
        boolean behind = isHeroBehindTree();
        GameScene.updateCustomVisualLayer(vis, behind);
        float targetAlpha = behind ? 0.35f : 1.0f;
        if (Math.abs(vis.am - targetAlpha) > 0.01f) {
            float fadeSpeed = 12f;
            // Closes a fixed fraction of the gap each frame: at an elapsed time of 1/60 s, t =
            // 0.2, so 80% of the remaining gap is left after the frame. The cap at 1 makes a long
            // frame land exactly on the target.
            float t = Math.min(1f, Game.elapsed * fadeSpeed);
            vis.am = (targetAlpha - vis.am) * t + vis.am;
            // Snaps to the target once it is close, so the outer check stops firing.
            if (Math.abs(vis.am - targetAlpha) < 0.01f) vis.am = targetAlpha;
        }
    }

    /**
     * Starts past swayDuration, so a new tree stays still until shake() resets the clock.
     */
    private float swayTime = 1f;
    private float swayDuration = 0.55f;
    private float maxSwayAngle = 0f;

    /**
     * Applies a damped oscillation equally to the canopy and both rim overlays, so all three
     * rotate together about their shared origin.
     */
    private void updateSway(){
        if (swayTime < swayDuration){
            swayTime += Game.elapsed;
            float t = swayTime / swayDuration;
            // When the sway completes, every angle is reset to exactly 0 instead of keeping the
            // last small value.
            if (t >= 1f){
                if (vis != null) vis.angle = 0f;
                if (rimVisual != null) rimVisual.angle = 0f;
                if (shadowRimVisual != null) shadowRimVisual.angle = 0f;
                return;
            }
            
            float dampCurve = (1f - t) * (1f - t);
            // A phase of 7π over the duration gives 3.5 swings. The (1-t)² damping means that at
            // t=0.5 the swing is a quarter of maxSwayAngle.
            float angle = (float)Math.sin(t * Math.PI * 7) * maxSwayAngle * dampCurve;
            if (vis != null) vis.angle = angle;
            if (rimVisual != null) rimVisual.angle = angle;
            if (shadowRimVisual != null) shadowRimVisual.angle = angle;
        }
    }
    
    /**
     * Bundle keys; changing them would stop saved data from restoring these fields.
     */
    private static final String ROOT_CELL   = "root_cell";
    private static final String TREE_TYPE   = "tree_type";
    private static final String HAS_FRUIT   = "has_fruit";
    private static final String HP          = "hp";
    private static final String ORIG_TERRAIN = "original_terrain";
    private static final String OCCUPIED    = "occupied_cells";

    /**
     * Leaves treeType null and the tile size at 1x1; restoreFromBundle fills in the rest.
     */
    public TreeFeature() {
        texture = "fpd/png/large_trees.png";
        tileW = 1; tileH = 1;
    }

    /**
     * The tile position is derived from rootCell and mapWidth, which must match the level's width
     * for occupiedCells to be correct.
     */
    public TreeFeature(TreeType treeType, int rootCell, int mapWidth) {
        this.treeType = treeType;
        this.rootCell  = rootCell;
        this.hp        = treeType.maxHp;
        texture        = "fpd/png/large_trees.png";
        tileW          = treeType.width;
        tileH          = treeType.height;

        pos(rootCell % mapWidth, rootCell / mapWidth);

        occupiedCells.clear();
        // Builds the footprint in row-major flat indices: a 2x2 tree with its root at 105 on a
        // 50-wide map covers 105, 155, 106 and 156.
        for (int dx = 0; dx < treeType.width; dx++)
            for (int dy = 0; dy < treeType.height; dy++)
                occupiedCells.add(rootCell + dx + dy * mapWidth);
    }

    /**
     * treeType is written only when it is set; occupiedCells is stored as an int array in list
     * order.
     */
    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(ROOT_CELL,   rootCell);
        if (treeType != null) bundle.put(TREE_TYPE, treeType.name());
        bundle.put(HAS_FRUIT,   hasFruit);
        bundle.put(HP,          hp);
        bundle.put(ORIG_TERRAIN, originalTerrain);

        int[] cells = new int[occupiedCells.size()];
        for (int i = 0; i < occupiedCells.size(); i++) cells[i] = occupiedCells.get(i);
        bundle.put(OCCUPIED, cells);
    }

    /**
     * A missing or unknown tree type name falls back to APPLE_TREE, so treeType is never null
     * after this method.
     */
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        rootCell    = bundle.getInt(ROOT_CELL);

        if (bundle.contains(TREE_TYPE)) {
            try { treeType = TreeType.valueOf(bundle.getString(TREE_TYPE)); }
            catch (Exception e) { treeType = TreeType.APPLE_TREE; }
        } else {
            treeType = TreeType.APPLE_TREE;
        }

        hasFruit      = bundle.getBoolean(HAS_FRUIT);
        hp            = bundle.getInt(HP);
        originalTerrain = bundle.getInt(ORIG_TERRAIN);

        occupiedCells.clear();
        int[] cells = bundle.getIntArray(OCCUPIED);
        if (cells != null) for (int c : cells) occupiedCells.add(c);

        texture = "fpd/png/large_trees.png";
        tileW   = treeType != null ? treeType.width  : 1;
        tileH   = treeType != null ? treeType.height : 1;

        // Flat cell index in row-major order
        if (Dungeon.level != null && rootCell <= 0)
            rootCell = tileY * Dungeon.level.width() + tileX;

        // When the bundle held no cells, the footprint is rebuilt from rootCell, using a width of
        // 32 if no level is loaded.
        if (occupiedCells.isEmpty() && treeType != null) {
            int L = Dungeon.level != null ? Dungeon.level.width() : 32;
            for (int dx = 0; dx < treeType.width; dx++)
                for (int dy = 0; dy < treeType.height; dy++)
                    occupiedCells.add(rootCell + dx + dy * L);
        }
    }

    /**
     * Falls back to a generic name only when treeType is null.
     */
    @Override
    public String name(int tileX, int tileY) {
        return treeType != null ? treeType.title() : Messages.get(TreeFeature.class, "default_name");
    }

    /**
     * Picks the fruited or harvested frame and applies it to the canopy, both rims and the
     * weather-coat frame, so every layer shows the same tile. Does nothing before create() or when
     * there is no type.
     */
    public void updateFrame() {
        if (vis != null && treeType != null) {
            int frame = hasFruit ? treeType.fruitedFrame() : treeType.harvestedFrame();
            coatFrame[0] = frame;
            vis.map(new int[]{ frame }, 1);
            if (rimVisual != null) rimVisual.map(new int[]{ frame }, 1);
            if (shadowRimVisual != null) shadowRimVisual.map(new int[]{ frame }, 1);
        }
    }

    /**
     * Restarts the sway clock; chop uses 2.8 degrees and harvest uses 4.2.
     */
    public void shake(float angleDeg){
        swayTime = 0f;
        swayDuration = 0.55f;
        maxSwayAngle = angleDeg;
    }

    /**
     * Applies an external sun direction and tint directly and blocks the dynamic light search for
     * 0.25 s. Bins use the same mapping as updateDynamicLighting, and sunElevation and sunDirY are
     * not read.
     */
    public void updateSunLighting(float sunDirX, float sunDirY, float r, float g, float b, float sunElevation, float intensity){
        sunLightTimer = 0.25f;
        this.lightIntensity = intensity;
        int bin = Math.max(0, Math.min(6, Math.round(((sunDirX + 0.9f) / 1.8f) * 6f)));
        if (bin != currentSunBin){
            currentSunBin = bin;
            if (rimVisual != null){
                SmartTexture rt = getRimTexture(bin);
                if (rt != null) rimVisual.texture(rt);
            }
            if (shadowRimVisual != null){
                SmartTexture srt = getShadowRimTexture(currentSunBin);
                if (srt != null) shadowRimVisual.texture(srt);
            }
        }
        currentSunR = r;
        currentSunG = g;
        currentSunB = b;
    }

    /**
     * Places the 32 px frame on 16 px cells, raised one cell and shifted left 8 px for odd widths
     * so it centres on the footprint; a width-1 tree at tile (4,3) draws at (56, 32). The origin
     * (16,32) is the frame's bottom centre, which is the pivot for sway.
     */
    public void updateVisualPosition(){
        if (vis == null) return;
        int vx = tileX, vy = tileY;
        int ew = treeType != null ? treeType.width : 1;
        int vOff = (ew % 2 != 0) ? -8 : 0;
        float drawX = vx * 16f + vOff;
        float drawY = vy * 16f - 16f;
        vis.x = drawX;
        vis.y = drawY;
        vis.origin.set(16f, 32f);
        // Keep all optional layers locked to the exact same placement as vis.
        if (rimVisual != null) { rimVisual.x = drawX; rimVisual.y = drawY; rimVisual.origin.set(16f, 32f); }
        if (shadowRimVisual != null) { shadowRimVisual.x = drawX; shadowRimVisual.y = drawY; shadowRimVisual.origin.set(16f, 32f); }
    }

    @Override
    public Tilemap create() {
        // Kills any previous visuals first, so calling create() again rebuilds the layers rather
        // than stacking them.
        if (vis != null && vis.alive) vis.killAndErase();
        if (rimVisual != null && rimVisual.alive) rimVisual.killAndErase();
        if (shadowRimVisual != null && shadowRimVisual.alive) shadowRimVisual.killAndErase();

        texture = "fpd/png/large_trees.png";

        // Bin 1 is used until a lighting update has chosen a bin.
        SmartTexture lightTex = getRimTexture(currentSunBin >= 0 ? currentSunBin : 1);
        if (lightTex != null) rimVisual = new Tilemap(lightTex, new TextureFilm(lightTex, 32, 32));
        SmartTexture shadowTex = getShadowRimTexture(currentSunBin >= 0 ? currentSunBin : 1);
        if (shadowTex != null) shadowRimVisual = new Tilemap(shadowTex, new TextureFilm(shadowTex, 32, 32));

        TextureFilm film = new TextureFilm(texture, 32, 32);

        // Canopy subclass: update() drives the per-frame logic, and draw() stacks the extra passes
        // around the base draw.
        vis = new Tilemap(texture, film) {
            @Override
            public NoosaScript script() { return NoosaScript.get(); }

            private float breatheTime = 0f;

            @Override
            public void update() {
                super.update();
                updateLayerAndAlpha();
                // breatheTime only feeds the rim alpha pulses in draw().
                breatheTime += Game.elapsed;
                updateSway();
                updateDynamicLighting();
            }

            @Override
            public void draw() {
                // Softer untinted shadow pass under the canopy.
                if (shadowRimVisual != null && visible && lightIntensity > 0.01f && am > 0.05f) {
                    // The shadow rim copies the canopy's current position, scale and sway angle so
                    // it stays aligned.
                    shadowRimVisual.x = x; shadowRimVisual.y = y;
                    shadowRimVisual.scale.set(scale);
                    shadowRimVisual.angle = angle;
                    // The pulse runs from 0.85 to 1.15; multiplied by 0.95 and capped at 1, the
                    // factor ranges from about 0.81 to 1.
                    float shBreathe = 1f + (float)Math.sin(breatheTime * 0.8f) * 0.15f;
                    shadowRimVisual.am = am * lightIntensity * Math.min(1f, shBreathe * 0.95f);
                    Blending.setNormalMode();
                    shadowRimVisual.draw();
                }

                // Base canopy pass
                super.draw();
                // Weather coat pass on top of canopy.
                if (!visible || am <= 0.05f) return;
                // Reached only when the canopy is visible with alpha above 0.05; otherwise the
                // coat and rim passes are skipped.
                if (weatherCoat == null) {
                    weatherCoat = new WeatherCoat("fpd/png/large_trees.png", 32, 32);
                }
                weatherCoat.drawOver(this, coatFrame, 1);

                // Tinted rim pass on top
                if (rimVisual != null && visible && lightIntensity > 0.01f && am > 0.05f) {
                    rimVisual.x = x; rimVisual.y = y;
                    rimVisual.scale.set(scale);
                    rimVisual.angle = angle;
                    float t = (float)Math.sin(breatheTime * 2.2f);
                    // A gentle pulse: a factor of 0.9 to 1.0 times the canopy alpha and
                    // lightIntensity, so a faded canopy also fades its rim.
                    rimVisual.am = (t * 0.05f + 0.95f) * (am * lightIntensity);
                    rimVisual.rm = currentSunR; rimVisual.gm = currentSunG; rimVisual.bm = currentSunB;
                    // The light mode is used for the rim, then normal mode is restored so later
                    // draws in the frame are unaffected.
                    Blending.setLightMode();
                    rimVisual.draw();
                    Blending.setNormalMode();
                }
            }
        };

        // Both calls also update the rim overlays, so they run only after all three tilemaps
        // exist.
        updateVisualPosition();

        updateFrame();
        return vis;
    }

    /**
     * Sets the intensity directly; the next dynamic update eases from this value.
     */
    public void setLightIntensity(float intensity){
        this.lightIntensity = intensity;
    }

    @Override
    public boolean onTileInteract(Hero hero, int cell){
        if (occupiedCells.contains(cell)){
            // Find any part cell close enough
            int best = Integer.MAX_VALUE;
            int target = cell;
            for (int pc : occupiedCells){
                int d = Dungeon.level.distance(hero.pos, pc);
                // Any covered cell within distance 1 is enough, so the search stops there.
                if (d <= 1){ target = pc; best = 1; break; }
                if (d < best){ best = d; target = pc; }
            }
            if (best > 1){
                hero.curAction = new HeroAction.InteractTile(target);
                return true;
            }
            if (hasFruit) harvest(hero, cell);
            else chop(hero, cell);
            return true;
        }
        return false;
    }

    /**
     * Deals damage, plays feedback and spends one turn; at hp 0 or below it fells the tree, and
     * otherwise it logs the remaining hp.
     */
    public void chop(Hero hero, int cell){
        int dmg;
        // Axe detection goes by the weapon class's simple name containing "axe" in any case, so
        // any class whose name includes those letters deals 16 to 26 damage instead of 5 to 10.
        if (hero != null && hero.belongings != null && hero.belongings.weapon != null
                && hero.belongings.weapon.getClass().getSimpleName().toLowerCase().contains("axe")){
            dmg = Random.IntRange(16, 26);
        } else {
            dmg = Random.IntRange(5, 10);
        }
        hp -= dmg;

        Sample.INSTANCE.play("sounds/hit.mp3");
        shake(2.8f);
        
        // Uses the same placement as updateVisualPosition to aim the particle bursts at the trunk
        // and at both sides of the canopy.
        int vx = tileX, vy = tileY;
        int ew = treeType != null ? treeType.width : 1;
        int vOff = (ew % 2 != 0) ? -8 : 0;
        float drawX = vx * 16f + vOff;
        float drawY = vy * 16f - 16f;

        {
            Emitter c = GameScene.emitter();
            if (c != null) {
                c.pos(drawX + 13.f, drawY + 22.f, 6.f, 6.f);
                c.burst(WoodParticle.FACTORY, Random.IntRange(5, 7));
            }
            float lx = drawX + 2.f, ly = drawY + 2.f;
            float rx = drawX + 20.f;
            // Cherry and peach trees both use the cherry leaf factories.
            boolean isCherryTree = (treeType == TreeType.CHERRY_TREE || treeType == TreeType.PEACH_TREE);
            Emitter.Factory leftFactory = isCherryTree ? LeafParticle.FallingLeaf.FACTORY_CHERRY_LEFT : LeafParticle.FallingLeaf.FACTORY_LEFT;
            Emitter.Factory rightFactory = isCherryTree ? LeafParticle.FallingLeaf.FACTORY_CHERRY_RIGHT : LeafParticle.FallingLeaf.FACTORY_RIGHT;
            Emitter cl = GameScene.emitter();
            if (cl != null) { cl.pos(lx, ly, 10.f, 8.f); cl.burst(leftFactory, 1); }
            Emitter cr = GameScene.emitter();
            if (cr != null) { cr.pos(rx, ly, 10.f, 8.f); cr.burst(rightFactory, 1); }
            // Half the time, one more emitter adds a delayed leaf from a randomly chosen side.
            if (Random.Int(2) == 0){
                Emitter fe = GameScene.emitter();
                if (fe != null) {
                    boolean right = Random.Int(2) != 0;
                    fe.pos(right ? rx : lx, ly, 10.f, 8.f);
                    fe.start(right ? rightFactory : leftFactory, 0.15f, 1);
                }
            }
        }

        if (hero != null && hero.sprite != null) hero.sprite.attack(cell);
        // Time is spent before the hp check, so a felling blow also costs one turn.
        if (hero != null) hero.spendAndNext(1f);

        // hp can go below zero here; the log message clamps it to 0.
        if (hp <= 0){
            felled(hero);
        } else {
            GLog.i(Messages.get(TreeFeature.class, "chop_msg",
                    treeType.title(), Math.max(0, hp), treeType.maxHp));
        }
    }

    /**
     * Does nothing when there is no fruit or no type. Clearing the fruit and swapping the frame
     * first means a repeated call does nothing.
     */
    public void harvest(Hero hero, int cell){
        if (!hasFruit || treeType == null) return;
        hasFruit = false;
        updateFrame();
        Sample.INSTANCE.play("sounds/plant.mp3");
        shake(4.2f);
        int vx = tileX, vy = tileY;
        int ew = treeType != null ? treeType.width : 1;
        int vOff = (ew % 2 != 0) ? -8 : 0;
        float drawX = vx * 16f + vOff;
        float drawY = vy * 16f - 16f + 2.f;
        float lx = drawX + 2.f,  ly = drawY;
        float rx = drawX + 20.f;
        boolean isCherryTree = (treeType == TreeType.CHERRY_TREE || treeType == TreeType.PEACH_TREE);
        Emitter.Factory leftFactory = isCherryTree ? LeafParticle.FallingLeaf.FACTORY_CHERRY_LEFT : LeafParticle.FallingLeaf.FACTORY_LEFT;
        Emitter.Factory rightFactory = isCherryTree ? LeafParticle.FallingLeaf.FACTORY_CHERRY_RIGHT : LeafParticle.FallingLeaf.FACTORY_RIGHT;
        { Emitter le = GameScene.emitter(); if (le != null) { le.pos(lx, ly, 10.f, 8.f); le.burst(leftFactory,  1); } }
        { Emitter re = GameScene.emitter(); if (re != null) { re.pos(rx, ly, 10.f, 8.f); re.burst(rightFactory, 1); } }
        { Emitter le = GameScene.emitter(); if (le != null) { le.pos(lx, ly, 10.f, 8.f); le.start(leftFactory,  0.18f, 2); } }
        { Emitter re = GameScene.emitter(); if (re != null) { re.pos(rx, ly, 10.f, 8.f); re.start(rightFactory, 0.18f, 2); } }

        if (hero != null && hero.sprite != null)
            hero.sprite.operate(cell);

        // Fruit that collect() does not accept is dropped on the hero's cell, or on the clicked
        // cell when there is no hero.
        int dropCell = hero != null ? hero.pos : cell;
        for (int i = 0; i < treeType.fruitCount; i++) {
            Item f = treeType.createFruit();
            if (f != null && !f.collect()) {
                Dungeon.level.drop(f, dropCell).sprite.drop();
            }
        }

        // An extra fruit is created only to read its name for the message; it is not handed out.
        Item sample = treeType.createFruit();
        String nm = sample != null ? sample.name() : Messages.get(TreeFeature.class, "fruit_fallback");

        GLog.p(Messages.get(TreeFeature.class, "harvest_msg",
                treeType.title(), treeType.fruitCount, nm));
        if (hero != null) hero.spendAndNext(1f);
    }

    /**
     * Chooses a fall direction, picks where drops land, removes the tree, drops logs and any
     * fruit, then starts TreeFellAnimation with a snapshot of the tree's look.
     */
    public void felled(Hero hero){
        int mapW = Dungeon.level != null ? Dungeon.level.width() : 32;
        int ew = treeType != null ? treeType.width : 1;

        // Choose fall direction away from the hero. On ties, randomize.
        int dir = 1; // 1 => right, -1 => left
        // Compares the centre of the hero's column with the footprint centre. For a width-2 tree
        // at root column 10, the centre is 11: a hero in column 12 (12.5) makes it fall left, and
        // a hero in column 10 (10.5) makes it fall right. Ties happen only with odd widths; for
        // example, width 1 at column 10 with the hero in column 10 gives 10.5 on both sides, and
        // the side is chosen at random.
        if (hero != null && Dungeon.level != null){
            float heroCol = hero.pos % mapW + 0.5f;
            float centerX = (rootCell % mapW) + (ew * 0.5f);
            if (heroCol > centerX + 0.01f) dir = -1;
            else if (heroCol < centerX - 0.01f) dir = 1;
            else dir = Random.Int(2) == 0 ? -1 : 1;
        }

        // Snapshot current lighting so the falling tree can be tinted consistently.
        int fallBin = lightIntensity > 0.01f ? currentSunBin : -1;
        // Taken before remove(), which kills vis; fallBin is -1 when the tree is effectively
        // unlit.
        float fallIntensity = lightIntensity;
        float fallR = currentSunR, fallG = currentSunG, fallB = currentSunB;
        float fallAlpha = vis != null ? vis.am : 1f;

        // Compute the cell where the drops land
        int resultPart = rootCell;
        // Drops go to the cell just beside the footprint on the root row in the fall direction, if
        // that cell is on the map and passable. A width-2 tree at root column 10 falling right
        // tries column 12; a blocked left fall keeps rootCell.
        if (Dungeon.level != null) {
            int px = rootCell % mapW, py = rootCell / mapW;
            int chosenX = (dir == -1) ? (px - 1) : (px + ew); // column beside the tree in the fall direction
            int altCellA = py * mapW + chosenX;
            if (chosenX >= 0 && chosenX < mapW && altCellA >= 0 && altCellA < Dungeon.level.length() && Dungeon.level.passable[altCellA]) {
                resultPart = altCellA;
            } else if (ew > 1) {
                // If chosen side is blocked, fall back to the second column of the trunk
                if (dir > 0 && px + 1 < mapW) resultPart = rootCell + 1;
            }
        }

        // The fruit suffix is empty when the tree was already harvested.
        String name = treeType != null ? treeType.title() : Messages.get(TreeFeature.class, "default_name");
        String fruit = hasFruit ? Messages.get(TreeFeature.class, "felled_with_fruit") : "";
        GLog.w(Messages.get(TreeFeature.class, "felled_msg", name, fruit));

        // Remove logical occupancy and visuals (tilemap, layers, shadow)
        remove();

        // Decide heap before dropping wood so animation doesn't double-draw
        boolean hadHeap = Dungeon.level != null && Dungeon.level.heaps.get(resultPart) != null;
        // Each drop returns the heap at resultPart, so after the loops this holds that heap.
        Heap dropped = null;
        if (Dungeon.level != null) {

            // Drop some logs, plus the fruit if the tree still had any
            int logs = ew > 1 ? Random.IntRange(2, 4) : Random.IntRange(1,2);
            // Wide trees give 2 to 4 logs and single-width trees give 1 or 2.
            for (int i=0; i<logs; i++){
                dropped = Dungeon.level.drop(new WoodMaterial(), resultPart);
            }
            if (hasFruit && treeType != null) {
                for (int i=0; i<treeType.fruitCount; i++){
                    Item f = treeType.createFruit();
                    if (f != null) dropped = Dungeon.level.drop(f, resultPart);
                }
            }

            // If no heap existed before and we created one, hide its sprite until the animation lands
            if (!hadHeap && dropped != null && dropped.sprite != null) {
                // A newly created heap's sprite is hidden and handed to the animation; an existing
                // pile stays visible and null is passed instead.
                dropped.sprite.hiddenForAnimation = true;
                dropped.sprite.visible(false);
            } else {
                // Pile already visible; don't animate a dummy item
                dropped = null;
            }
        }

        // Launch falling animation in GameScene
        GameScene.effectGroup(new TreeFellAnimation(
                treeType, rootCell, mapW, hasFruit, dir,
                fallBin, fallIntensity, fallR, fallG, fallB, fallAlpha, dropped));
    }

    /**
     * Writes terrain value 9 to every covered cell instead of the stored terrain, with smoke shown
     * only on cells the hero can see.
     */
    public void burnDown(){
        originalTerrain = 9;
        if (GameScene.scene != null && Dungeon.level != null && Dungeon.level.heroFOV != null) {
            for (int c : occupiedCells) {
                if (c >= 0 && c < Dungeon.level.heroFOV.length && Dungeon.level.heroFOV[c]) {
                    CellEmitter.get(c).burst(SmokeParticle.FACTORY, 3);
                }
            }
        }
        remove();
    }

    /**
     * Restores terrain, detaches the tree from both custom lists, deletes its matching TreeShadow
     * and tears down every visual, then invalidates weather surfaces and calls Dungeon.observe()
     * after the map change.
     */
    public void remove(){
        for (int cell : occupiedCells) {
            Level.set(cell, originalTerrain, Dungeon.level);
            // The map display is updated only when a scene exists, so removal also works without
            // an open scene.
            if (GameScene.scene != null) GameScene.updateMap(cell);
        }
        CustomTilemap self = (CustomTilemap) (Object) this;
        if (Dungeon.level != null) {
            if (Dungeon.level.customWalls != null) Dungeon.level.customWalls.remove(self);
            if (Dungeon.level.customTiles != null) Dungeon.level.customTiles.remove(self);

            // Tear down the shadow whose center matches this tree.
            ArrayList<CustomTilemap> toRemoveShadows = new ArrayList<>(Dungeon.level.customTiles);
            // Iterates over a copy because matching shadows are removed from customTiles inside
            // the loop.
            for (CustomTilemap ct : toRemoveShadows) {
                if (!(ct instanceof TreeShadow)) continue;
                TreeShadow sh = (TreeShadow) ct;
                int L = Dungeon.level.width();
                float cx = (rootCell % L) + ((treeType != null ? treeType.width : 1) / 2f);
                float cy = (rootCell / L) + 1f;
                // Shadows are matched by centre within 0.1 cells, using the same centre formula as
                // the lighting code; every shadow within that tolerance is removed.
                if (Math.abs(sh.treeCX - cx) < 0.1f && Math.abs(sh.treeCY - cy) < 0.1f) {
                    Dungeon.level.customTiles.remove(sh);
                    sh.destroyVisual();
                }
            }
        }
        if (vis != null && vis.alive) vis.killAndErase();
        if (rimVisual != null && rimVisual.alive) rimVisual.killAndErase();
        if (shadowRimVisual != null && shadowRimVisual.alive) shadowRimVisual.killAndErase();
        if (weatherCoat != null){ weatherCoat.destroy(); weatherCoat = null; }
        WeatherSurfaces.invalidate();
        Dungeon.observe();
    }

    /**
     * True when the hero's cell, or the centre of the hero's sprite, lies in the row just above
     * tileY and within the tree's width. For a width-2 tree at tile (10,6), that means cells
     * (10,5) and (11,5), or a sprite centre with x from 160 to 192 and y from 80 to 96. The sprite
     * test covers times when the sprite's position differs from the hero's cell.
     */
    public boolean isHeroBehindTree(){
        if (Dungeon.hero == null || Dungeon.level == null) return false;

        int heroCell = Dungeon.hero.pos;
        int mapWidth = Dungeon.level.width();
        int heroX = heroCell % mapWidth;
        int heroY = heroCell / mapWidth;

        final int ew = treeType != null ? treeType.width : 1;

        // If hero is directly behind the tree (north row), treat as behind:
        // the row tileY-1, spanning columns [tileX, tileX+ew)
        if (heroY == tileY - 1 && heroX >= tileX && heroX < tileX + ew) return true;

        // Otherwise, test the hero's sprite center against that same row
        if (Dungeon.hero.sprite != null) {
            float heroSpriteX = Dungeon.hero.sprite.x + Dungeon.hero.sprite.width() / 2f;
            float heroSpriteY = Dungeon.hero.sprite.y + Dungeon.hero.sprite.height() / 2f;

            float treeMinX = tileX * 16f;
            float treeMaxX = (tileX + ew) * 16f;
            float treeMinY = (tileY - 1) * 16f;
            float treeMaxY = tileY * 16f;

            if (heroSpriteX >= treeMinX && heroSpriteX < treeMaxX &&
                heroSpriteY >= treeMinY && heroSpriteY < treeMaxY) return true;
        }

        return false;
    }

    /**
     * Shows the title, the clamped hp over the maximum and the fruit status, or a default text
     * when treeType is null.
     */
    @Override
    public String desc(int tileX, int tileY) {
        if (treeType == null) return Messages.get(TreeFeature.class, "default_desc");
        String fruitStatus = hasFruit ? Messages.get(TreeFeature.class, "status_fruited") : Messages.get(TreeFeature.class, "status_harvested");
        return Messages.get(TreeFeature.class, "desc",
                treeType.title(),
                Math.max(0, hp),
                treeType.maxHp,
                fruitStatus);
    }

    /**
     * Returns a standalone image of the current fruited or harvested frame; x and y are not used,
     * and it returns null when there is no type.
     */
    @Override
    public Image image(int x, int y) {
        if (treeType == null) return null;
        int frame = hasFruit ? treeType.fruitedFrame() : treeType.harvestedFrame();
        Image img = new Image(texture);
        img.frame(new TextureFilm(texture, 32, 32).get(frame));
        return img;
    }
}
