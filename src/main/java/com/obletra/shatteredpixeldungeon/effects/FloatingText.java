package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.SparseArray;

import java.util.ArrayList;

/**
 * A short text over the level (damage, healing, a status) that rises by one tile and fades within
 * a second, then removes itself. Texts shown for the same key (a cell) stack upwards instead of
 * covering each other. One of the icons below may stand left of the text.
 */
public class FloatingText extends RenderedTextBlock {

	private static final float LIFESPAN	= 1f;
	private static final float DISTANCE	= DungeonTilemap.SIZE;

	// icons of the text icon sheet, SIZE x SIZE each, COLUMNS to a row
	public static final int PHYS_DMG				= 0;
	public static final int SLASH_TYPE				= 1;
	public static final int PIERCE_TYPE				= 2;
	public static final int BLUNT_TYPE				= 3;
	public static final int CHOP_TYPE				= 4;
	public static final int BURNING					= 5;
	public static final int FROST					= 6;
	public static final int SHOCKING				= 7;
	public static final int CORROSION				= 8;
	public static final int LIGHT_ELEMENT			= 9;
	public static final int DARK_ELEMENT			= 10;
	public static final int DISINTEGRATE_ELEMENT	= 11;
	public static final int HIGH_ENERGY_ELEMENT		= 12;
	public static final int HEALING					= 13;
	public static final int SHIELDING				= 14;
	public static final int STRENGTH				= 15;
	public static final int WATER					= 16;
	public static final int GOLD					= 17;

	private static final int ICON_COUNT	= 18;
	private static final int ICON_SIZE	= 7;
	private static final int COLUMNS	= 8;

	private static final String ICONS = "effects/text_icons.png";

	public static final TextureFilm iconFilm = new TextureFilm( ICONS );
	static {
		for (int i = 0; i < ICON_COUNT; i++) {
			float left = (i % COLUMNS) * ICON_SIZE;
			float top = (i / COLUMNS) * ICON_SIZE;
			iconFilm.add( i, left, top, left + ICON_SIZE, top + ICON_SIZE );
		}
	}

	// the texts shown for each key, oldest first
	private static final SparseArray<ArrayList<FloatingText>> stacks = new SparseArray<>();

	private Image icon;

	private float timeLeft;

	private int key = -1;

	public FloatingText() {
		super( 9 * PixelScene.defaultZoom );
		zoom( 1f / PixelScene.defaultZoom );
		setHightlighting( false );
	}

	@Override
	public void update() {
		super.update();

		if (timeLeft > 0) {
			if ((timeLeft -= Game.elapsed) <= 0) {
				killAndErase();
			} else {
				float p = timeLeft / LIFESPAN;
				alpha( p > 0.5f ? 1 : p * 2 );
				if (icon != null) {
					icon.alpha( p > 0.5f ? 1 : p * 2 );
				}
				setPos( x, y - DISTANCE / LIFESPAN * Game.elapsed );
			}
		}
	}

	@Override
	public void kill() {
		if (key != -1) {
			synchronized (stacks) {
				ArrayList<FloatingText> stack = stacks.get( key );
				if (stack != null) {
					stack.remove( this );
					if (stack.isEmpty()) {
						stacks.remove( key );
					}
				}
			}
			key = -1;
		}
		super.kill();
	}

	@Override
	public synchronized void layout() {
		super.layout();

		if (icon != null) {
			icon.x = x - icon.width() - 1;
			icon.y = y + (height - icon.height()) / 2f;
		}
	}

	public void reset( float x, float y, String text, int color, int iconType, int iconColor ) {

		revive();

		text( text );
		hardlight( color );

		if (icon != null) {
			remove( icon );
			icon = null;
		}
		if (iconType >= 0 && iconType < ICON_COUNT) {
			icon = new Image( ICONS );
			icon.frame( iconFilm.get( iconType ) );
			icon.hardlight( iconColor );
			add( icon );
		}

		float fullWidth = width() + (icon != null ? icon.width() + 1 : 0);
		float left = x - fullWidth / 2f + (icon != null ? icon.width() + 1 : 0);
		setPos( left, y - height() );

		timeLeft = LIFESPAN;
	}

	public static void show( float x, float y, int key, String text, int color ) {
		show( x, y, key, text, color, -1, color );
	}

	public static void show( float x, float y, int key, String text, int color, int iconType, int iconColor ) {

		if (GameScene.scene == null) {
			// there is no game scene to show it on
			return;
		}

		FloatingText txt = new FloatingText();
		GameScene.effect( txt );

		txt.reset( x, y, text, color, iconType, iconColor );

		if (key != -1) {
			push( txt, key );
		}
	}

	// older texts of the same key move up above the new one
	private static void push( FloatingText txt, int key ) {

		synchronized (stacks) {
			txt.key = key;

			ArrayList<FloatingText> stack = stacks.get( key );
			if (stack == null) {
				stack = new ArrayList<>();
				stacks.put( key, stack );
			}

			float below = txt.top();
			for (int i = stack.size() - 1; i >= 0; i--) {
				FloatingText older = stack.get( i );
				if (older.bottom() > below) {
					older.setPos( older.left(), below - older.height() );
				}
				below = older.top();
			}

			stack.add( txt );
		}
	}
}
