/*
 * Lays relic frames along a single strip: assignRect puts id n at x = 16*n, top 0, trimmed to the
 * given width and height.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class RelicSpriteSheet {

	public static final TextureFilm film = new TextureFilm("fpd/png/relics.png" );

	private static void assignRect(int index, int w, int h) {
		// Ids map straight to columns, so id 12 starts at x 192 and ends at x 205, 13 pixels high.
		float x = 16 * index;
		film.add( index,
				x,
				0,
				x+w,
				h);
	}

	static{

		assignRect(0, 15, 13);//洛兹的号角
		assignRect(1, 11, 15);//洛兹的火焰
		assignRect(2, 15, 16);//跳跳小汉堡
		assignRect(3, 15, 15);//朋友们的臂环
		assignRect(4, 15, 16);//龙血蜂蜜酒
		assignRect(5, 14, 13);//怜爱的守-护
		assignRect(6, 16, 12);//绒绒毛绒
		assignRect(7, 15, 15);//嗜血追踪者
		assignRect(8, 14, 15);//黄金之链
		assignRect(9, 15, 16);//精铁熘矛
		assignRect(10, 16, 16);//玛尔法洛德的"标记"
		assignRect(11, 14, 15);//摇摇洛兹祈福
		assignRect(12, 13, 13);//命买之符

	}
}
