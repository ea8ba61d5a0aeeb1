/*
 * Builds a hand-cut film for small and large danmaku projectiles. It also supplies per-frame pixel
 * offsets that callers can use to line up smaller glyphs inside a 16px frame.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class DanmakuSpriteSheet {
    public static final TextureFilm film = createCustomFilm();

    private static TextureFilm createCustomFilm() {
        int tileSize = 16;
        int cols = 15;
        // top edge of each 16px row of small projectiles
        int[] rowTops = {0, 17, 33, 49};

        TextureFilm film = new TextureFilm("fpd/png/basic_danmaku_projectiles.png");
        int i = 0;
        for (int top : rowTops){
            for (int x = 0; x < cols; x++){
                film.add(i++, x*tileSize, top, (x+1)*tileSize, top+tileSize);
            }
        }

        int w=22;
        int h=24;
        int yPos=74;
        // Ten 22x24 frames at y 74 follow as indices 60–69.
        for (int x = 0; x < 10; x ++){
            film.add(i++, x*w, yPos, (x+1)*w, yPos+h);
        }
        return film;
    }

    /**
     * Only frames 0–6 have an offset; every other index gets 0. For example, frame 4 shifts 4px
     * right and 1px down.
     */
    public static float offsetX(int frameIndex) {
        return switch (frameIndex) {
            case 0, 1, 4 -> 4;
            case 2 -> 2;
            case 3 -> 3;
            case 5 -> 5;
            case 6 -> 1;
            default -> 0;
        };
    }

    public static float offsetY(int frameIndex) {
        return switch (frameIndex) {
            case 0 -> 3;
            case 2, 5 -> 2;
            case 3, 4 -> 1;
            default -> 0;
        };
    }
}
