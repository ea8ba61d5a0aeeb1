/*
 * Registers fifteen trimmed trinket frames over two rows when the class loads, turning cell
 * numbers into pixel edges with col and row at 16 pixels per cell. Ids run on without gaps, so row
 * 1 starts at id 8 rather than 16, and an id cannot be turned back into a cell by dividing by 16.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class TrinketUSSpriteSheet {
    public static final TextureFilm film = new TextureFilm("fpd/png/trinket_u_s.png");

    private static float col(int c) {
        return c * 16;
    }

    private static float row(int r) {
        return r * 16;
    }

    static {
        //Row 0
        film.add(0, col(0), row(0), col(0) + 11, row(0) + 10);//风暴之眼
        film.add(1, col(1), row(0), col(1) + 16, row(0) + 11);//幽影坠饰
        film.add(2, col(2), row(0), col(2) + 13, row(0) + 13);//浓缩法药
        film.add(3, col(3), row(0), col(3) + 13, row(0) + 12);//续能电次
        film.add(4, col(4), row(0), col(4) + 16, row(0) + 15);//人偶头饰
        film.add(5, col(5), row(0), col(5) + 16, row(0) + 10);//布提奥岩砖
        film.add(6, col(6), row(0), col(6) + 11, row(0) + 16);//灵猴钗环
        film.add(7, col(7), row(0), col(7) + 10, row(0) + 10);//蝶乎绣琼
        //Row 1
        film.add(8, col(0), row(1), col(0) + 8, row(1) + 15);//法术锁链
        // Ids 8 and 9 carry the same label but sit in separate cells, columns 0 and 1, with the
        // same 8-by-15 size; id 9 spans (16,16) to (24,31).
        film.add(9, col(1), row(1), col(1) + 8, row(1) + 15);//法术锁链
        film.add(10, col(2), row(1), col(2) + 15, row(1) + 14);//水晶指环
        film.add(11, col(3), row(1), col(3) + 12, row(1) + 16);//乳牙
        film.add(12, col(4), row(1), col(4) + 9, row(1) + 13);//人形剪纸
        film.add(13, col(5), row(1), col(5) + 15, row(1) + 11);//坠子怪首
        film.add(14, col(6), row(1), col(6) + 16, row(1) + 14);//猎铁虎首
    }

}
