/*
 * A 1x1 printing station tile that blocks its cell and opens WndPageTypesetter when the hero uses
 * it from next to it. Its 16x16 texture is painted pixel by pixel into the texture cache the first
 * time it is needed. Every step that touches the cache is skipped when Gdx.app is null. The cell
 * is saved in the bundle, and on restore the texture key and size are set again.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.Gdx;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.windows.WndPageTypesetter;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

//活字印刷打印机
public class PageTypesetterTile extends CustomTilemap
		implements SolidProp, WorldAndDropHook {
	
	{
		// This initializer runs for both constructors; restoreFromBundle sets the same values
		// again after loading.
		texture = "PageTypesetter_station_v1";
		tileW = 1;
		tileH = 1;
	}
	
	public int cell;
	
	public PageTypesetterTile() {
		super();
	}
	
	public PageTypesetterTile( int cell, int mapWidth ) {
		this();
		
		this.cell = cell;
		// Turns the cell index into tile coordinates: cell 70 on a map 32 wide gives x = 6, y = 2.
		pos(cell % mapWidth, cell / mapWidth);
	}
	
	//创建页面排版器图标
	public static Image createIcon(){
		// Returns null when no application is running, so callers must handle a missing icon.
		if (Gdx.app == null){
			return null;
		}
		
		ensureTextureRegistered();
		return new Image(TextureCache.get("PageTypesetter_station_v1"));
	}

	private static void ensureTextureRegistered(){
		if (Gdx.app == null){
			return;
		}
		
		// Paints the texture only once; later calls find the key already cached.
		if (!TextureCache.contains("PageTypesetter_station_v1")){
			SmartTexture tex = TextureCache.create("PageTypesetter_station_v1", 16, 16);
			tex.filter(Texture.NEAREST, Texture.NEAREST);
			Pixmap bmp = tex.bitmap;
			// With blending off, each draw replaces pixels, alpha included, instead of mixing with
			// what is there.
			bmp.setBlending(Pixmap.Blending.None);

			bmp.setColor(0x00000000);
			bmp.fill();

			//conveyor and pedestal base
			bmp.setColor(0x1E1922CC);
			bmp.fillRectangle(2, 13, 12, 2);
			bmp.setColor(0x4E3B29FF);
			bmp.fillRectangle(3, 9, 2, 5);
			bmp.fillRectangle(11, 9, 2, 5);
			bmp.fillRectangle(4, 10, 8, 3);
			bmp.setColor(0xB9934EFF);
			bmp.fillRectangle(1, 7, 2, 3);
			bmp.fillRectangle(13, 7, 2, 3);
			bmp.drawPixel(6, 11, 0xD9B468FF);
			bmp.drawPixel(9, 11, 0xD9B468FF);

			//main printer body
			bmp.setColor(0x785B37FF);
			bmp.fillRectangle(2, 2, 12, 9);
			bmp.setColor(0xCFA85CFF);
			bmp.setColor(0xCFA85CFF);
			bmp.setColor(0x231D24FF);
			bmp.fillRectangle(3, 3, 10, 7);
			bmp.setColor(0xEAE5D5FF);
			bmp.fillRectangle(3, 3, 3, 2);
			bmp.fillRectangle(7, 3, 5, 2);
			bmp.fillRectangle(3, 6, 4, 3);
			bmp.fillRectangle(10, 6, 3, 3);
			bmp.setColor(0x9E9683FF);
			bmp.fillRectangle(7, 5, 5, 1);
			bmp.fillRectangle(3, 9, 4, 1);
			bmp.drawPixel(4, 4, 0x38BDF8FF);
			bmp.drawPixel(8, 4, 0x4ADE80FF);
			bmp.drawPixel(9, 4, 0x4ADE80FF);
			bmp.drawPixel(10, 4, 0x4ADE80FF);
			bmp.drawPixel(5, 7, 0x4ADE80FF);
			bmp.drawPixel(11, 7, 0x38BDF8FF);

			// Hands the finished pixmap back to the texture so the drawn pixels are used.
			tex.bitmap(bmp);
		}
	}

	@Override
	public boolean solidAt(int pos) {
		// Only the station's own cell is solid.
		return pos == cell;
	}

	@Override
	public Tilemap create() {
		ensureTextureRegistered();
		texture = "PageTypesetter_station_v1";
		Tilemap map = super.create();
		// One tile, index 0, on a map one tile wide, raised 4 pixels within its cell.
		map.map(new int[]{0}, 1);
		map.y -= 4;
		return map;
	}
	
	@Override
	public boolean onTileInteract( Hero hero, int cell ) {
		
		// Clicks on other cells or on the hero's own cell fall through; returning false lets other
		// handlers take them.
		if (cell == this.cell && cell != hero.pos) {
			
			//打开页面排版器界面
			if (GameScene.showingWindow()) {
				// The click is still consumed while another window is open, so nothing else acts
				// on it.
				return true;
			} else if (Dungeon.level.distance(cell, hero.pos) <= 1) {
				Sample.INSTANCE.play( Assets.Sounds.CLICK );

				// The window is shown from the render thread.
				Game.runOnRenderThread(new Callback() {
					@Override
					public void call() {
						GameScene.show(new WndPageTypesetter());
					}
				});
			} else {
				// When the hero is too far away, an InteractTile action for this cell is set
				// instead of opening the window.
				hero.curAction = new HeroAction.InteractTile(cell);
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public String name( int tx, int ty ) {
		return Messages.get(PageTypesetterTile.class, "name");
	}
	
	@Override
	public String desc( int tx, int ty ) {
		return Messages.get(PageTypesetterTile.class, "desc");
	}

	private static final String CELL = "cell";
	
	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		
		cell = bundle.getInt( CELL );
		
		// Set again after the base restore so a loaded station keeps this texture and its 1x1
		// size.
		texture = "PageTypesetter_station_v1";
		tileW = 1;
		tileH = 1;
	}
	
	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		
		bundle.put( CELL, cell );
	}
}
