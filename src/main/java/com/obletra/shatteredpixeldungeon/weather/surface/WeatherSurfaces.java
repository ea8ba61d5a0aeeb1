package com.obletra.shatteredpixeldungeon.weather.surface;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A per-cell mask of where the level's custom tilemaps that implement {@link WeatherSurface} report
 * ground.
 *
 * The mask is cached and rebuilt lazily when the level changes, the number of custom tiles or walls
 * changes, or {@link #invalidate()} was called, which keeps the per-frame render path free of any
 * iteration over the tilemap lists.
 */
public final class WeatherSurfaces {

    private static boolean[] mask;
    private static Level cachedLevel;
    /**
     * -1 never equals a count, so the first call always rebuilds.
     */
    private static int cachedObjects = -1;
    private static boolean dirty = true;

    /** True if ground was reported under cell {@code pos} of {@code level}. */
    public static synchronized boolean groundUnder(Level level, int pos) {
        // Cells outside the level report no ground.
        if (level == null || pos < 0 || pos >= level.length()) return false;
        boolean[] m = ensureMask(level);
        return m != null && m[pos];
    }

    /** The whole per-cell ground mask, rebuilt if stale, or null when there is no level. */
    public static synchronized boolean[] groundUnderMask(Level level) {
        if (level == null) return null;
        return ensureMask(level);
    }

    private static boolean[] ensureMask(Level level) {
        // Counted on every call, so adding or removing tilemaps triggers a rebuild by itself.
        // Changes that leave both counts the same must call invalidate().
        int objects = count(level.customTiles) + count(level.customWalls);
        if (dirty || level != cachedLevel || mask == null || mask.length != level.length()
                || objects != cachedObjects) {
            rebuild(level);
            cachedObjects = objects;
        }
        return mask;
    }

    public static synchronized void invalidate() {
        dirty = true;
    }

    private static int count(Collection<?> objects) {
        return objects == null ? 0 : objects.size();
    }

    private static void rebuild(Level level) {
        if (mask == null || mask.length != level.length()) {
            mask = new boolean[level.length()];
        } else {
            // When the level has the same size, the array is reused and cleared instead of
            // reallocated.
            java.util.Arrays.fill(mask, false);
        }
        collect(level, level.customTiles, mask);
        collect(level, level.customWalls, mask);
        cachedLevel = level;
        dirty = false;
    }

    private static void collect(Level level, Collection<CustomTilemap> objects, boolean[] out) {
        if (objects == null || objects.isEmpty()) return;

        // Copy first: the collection may change while it is being read.
        Object[] snapshot;
        try {
            // If the copy throws, this collection adds nothing until the next rebuild.
            snapshot = new ArrayList<>(objects).toArray();
        } catch (RuntimeException e) {
            return;
        }

        for (Object o : snapshot) {
            // Only tilemaps that can report ground are asked.
            if (!(o instanceof WeatherSurface)) continue;
            WeatherSurface s = (WeatherSurface) o;
            CustomTilemap tm = (CustomTilemap) o;

            int width = level.width();
            // Only collect the tilemap's vicinity, clamped so a stray object outside the level bounds cannot index off mask.
            int minX = Math.max(0, tm.tileX - 2), maxX = Math.min(width - 1, tm.tileX + Math.max(1, tm.tileW) + 2);
            int minY = Math.max(0, tm.tileY - 2), maxY = Math.min(level.height() - 1, tm.tileY + Math.max(1, tm.tileH) + 2);

            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    int pos = y * width + x;
                    // Ground reported by any one tilemap is enough, so cells already set are not
                    // asked again.
                    if (!out[pos] && s.weatherGroundUnder(pos)) {
                        out[pos] = true;
                    }
                }
            }
        }
    }
}
