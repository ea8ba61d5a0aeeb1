/*
 * Provides the snowflake texture with pixel-exact sampling and precomputed UV rectangles for a 4x4
 * grid of frames, so callers choose a frame index and read its texture coordinates.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;

/**
 * Snow particle atlas - 6x6 pixel grid, 24x24 texture, 16 frames.
 */
public class SnowFlakeAtlas {

    public static class UVRect {
        public final float u0, v0, u1, v1;

        public UVRect(float u0, float v0, float u1, float v1) {
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
        }
    }

    private static final UVRect[] UV_RECTS = new UVRect[16];

    static {
        // 24x24 atlas, 4x4 grid of 6x6 cells
        for (int i = 0; i < 16; i++) {
            int col = i % 4;
            int row = i / 4;
            UV_RECTS[i] = new UVRect(
                    (col * 6) / 24f,
                    (row * 6) / 24f,
                    ((col + 1) * 6) / 24f,
                    ((row + 1) * 6) / 24f
            );
        }
    }

    /**
     * Filtering and wrap are re-applied to the cached texture on every call. Nearest filtering
     * keeps the 6-pixel cells sharp.
     */
    public static SmartTexture getTexture() {
        SmartTexture texture = TextureCache.get("effects/snowflake.png");
        if (texture != null) {
            texture.filter(Texture.NEAREST, Texture.NEAREST);
            texture.wrap(Texture.CLAMP, Texture.CLAMP);
        }
        return texture;
    }

    /**
     * Out-of-range frames are clamped to 0..15 rather than rejected. Frame 5 maps to column 1, row
     * 1, giving u 0.25 to 0.5 and v 0.25 to 0.5.
     */
    public static UVRect getUV(int frame) {
        int idx = Math.max(0, Math.min(15, frame));
        return UV_RECTS[idx];
    }
}
