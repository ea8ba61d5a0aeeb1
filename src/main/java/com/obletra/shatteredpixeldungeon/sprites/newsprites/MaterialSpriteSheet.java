/*
 * Builds one shared texture film over the crafting-materials image and, once when the class loads,
 * registers one frame per material under an integer id. Each frame starts at the top-left corner
 * of a 16-pixel grid cell and is trimmed to that sprite's own width and height. Ids follow
 * row*16+column, so numbering jumps at each new row instead of running on.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class MaterialSpriteSheet {

	public static final TextureFilm film = new TextureFilm( "fpd/png/crafting_materials.png" );

	/**
	 * Turns a grid column into its left pixel edge; row does the same for the top edge, so col(3)
	 * gives 48.
	 */
	private static float col( int c ){
		return c * 16;
	}

	private static float row( int r ){
		return r * 16;
	}

	static {
		//Row 0
		film.add( 0, col( 0 ), row(0), col( 0 )+ 16,row(0) + 12);//葡萄干
		// Arguments are id, left, top, right and bottom in pixels, so this frame runs from x 16 to
		// 27 and y 0 to 16, an 11-by-16 box in the second cell.
		film.add( 1, col( 1 ) , row(0) , col( 1 ) + 11,row(0) + 16);//断枝
		film.add( 2, col( 2 ) , row(0) , col( 2 )+16,row(0)+15 );//龙骨
		film.add( 3, col( 3 ) , row(0) , col( 3 )+14,row(0)+11 );//煤炭
		film.add( 4, col( 4 ) , row(0) , col( 4 )+13,row(0)+13 );//沼泽磷光
		film.add( 5, col( 5 ) , row(0) , col( 5 )+13,row(0)+11 );//怪异骨折
		film.add( 6, col( 6 ) , row(0) , col( 6 )+13,row(0)+10 );//病理硬块
		film.add( 7, col( 7 ) , row(0) , col( 7 )+13,row(0)+12 );//腐肉
		film.add( 8, col( 8 ) , row(0) , col( 8 )+14,row(0)+10 );//烈焰晶
		film.add( 9 , col( 9 ) , row(0) ,col( 9 )+11,row(0)+14 );//魔精尘
		//Row 1
		film.add( 16 , col( 0 ) , row(1) ,col( 0 )+16,row(1)+11 );//龙糖
		// Row 1 starts at id 16 because ids keep the row*16+column scheme; no ids from 10 to 15
		// are registered here.
		film.add( 17 , col( 1 ) , row(1) ,col( 1 )+16,row(1)+16 );//旅法师的黄金
		//Row 2
		film.add( 32 , col( 0 ) , row(2) ,col( 0 )+13,row(2)+16 );//钢片
		//Row 3
		film.add( 48 , col( 0 ) , row(3) ,col( 0 )+15,row(3)+15 );//石头
		// Row 3 begins at id 48 (3*16); id 49 maps to col(1)=16 and row(3)=48, giving a box from
		// (16,48) to (30,64).
		film.add( 49 , col( 1 ) , row(3) ,col( 1 )+14,row(3)+16 );//锅碟
		film.add( 50 , col( 2 ) , row(3) ,col( 2 )+15,row(3)+15 );//魔力黏土
		film.add( 51 , col( 3 ) , row(3) ,col( 3 )+14,row(3)+16 );//剪刀
		film.add( 52 , col( 4 ) , row(3) ,col( 4 )+14,row(3)+16 );//尖刺
		film.add( 53 , col( 5 ) , row(3) ,col( 5 )+13,row(3)+12 );//苔藓
		film.add( 54 , col( 6 ) , row(3) ,col( 6 )+14,row(3)+16 );//捕兽夹
		film.add( 55 , col( 7 ) , row(3) ,col( 7 )+14,row(3)+16 );//丝线与针
		film.add( 56 , col( 8 ) , row(3) ,col( 8 )+16,row(3)+16 );//皮料
		film.add( 57 , col( 9 ) , row(3) ,col( 9 )+13,row(3)+16 );//骨头
		film.add( 58 , col( 10 ) , row(3) ,col( 10 )+15,row(3)+13 );//绷带
		film.add( 59 , col( 11 ) , row(3) ,col( 11 )+16,row(3)+13 );//金属零件
		//Row 4
		film.add( 64 , col( 0 ) , row(4) ,col( 0 )+13,row(4)+15 );//铜钱树叶
		// Row 4 reaches column 12, where id 76 ends at x 203, the widest right edge on this sheet.
		film.add( 65 , col( 1 ) , row(4) ,col( 1 )+14,row(4)+15 );//硫磺
		film.add( 66 , col( 2) , row(4) ,col( 2 )+12,row(4)+15 );//枯叶
		film.add( 67 , col( 3) , row(4) ,col( 3 )+14,row(4)+14 );//巫女袖子
		film.add( 68 , col( 4 ) , row(4) ,col( 4 )+12,row(4)+15 );//剑水草
		film.add( 69 , col( 5 ) , row(4) ,col( 5 )+15,row(4)+16 );//月芽
		film.add( 70 , col( 6 ) , row(4) ,col( 6 )+11,row(4)+12 );//竹叶
		film.add( 71 , col( 7 ) , row(4) ,col( 7 )+16,row(4)+11 );//杂草
		film.add( 72 , col( 8 ) , row(4) ,col( 8 )+16,row(4)+16 );//碎鳞片
		film.add( 73 , col( 9 ) , row(4) ,col( 9 )+16,row(4)+13 );//鹿角
		film.add( 74 , col( 10 ) , row(4) ,col( 10 )+15,row(4)+11 );//虫壳
		film.add( 75 , col( 11 ) , row(4) ,col( 11 )+12,row(4)+16 );//马鞍
		film.add( 76 , col( 12 ) , row(4) ,col( 12 )+11,row(4)+10 );//虫尾

	}

}
