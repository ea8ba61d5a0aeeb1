// Stand-in for the engine's com.watabou.gltextures.TextureCache: textures by key. An image asset is
// read from the class path (src/main/resources) with libGDX Pixmap; a missing one becomes a plain
// 16x16 placeholder.
package com.watabou.gltextures;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class TextureCache {

	private static final HashMap<Object, SmartTexture> all = new HashMap<>();

	public static int reloadCounter = 0;

	private static final int PLACEHOLDER_SIZE = 16;

	private static Pixmap newPixmap( int width, int height ) {
		GdxNativesLoader.load();
		Pixmap pixmap = new Pixmap( width, height, Pixmap.Format.RGBA8888 );
		pixmap.setBlending( Pixmap.Blending.None );
		return pixmap;
	}

	public synchronized static SmartTexture create( Object key, int width, int height ) {
		SmartTexture tx = new SmartTexture( newPixmap( width, height ) );
		all.put( key, tx );
		return tx;
	}

	public synchronized static SmartTexture createSolid( int color ) {
		final String key = "1x1:" + color;

		SmartTexture tx = all.get( key );
		if (tx == null) {
			Pixmap pixmap = newPixmap( 1, 1 );
			// ARGB to RGBA
			pixmap.drawPixel( 0, 0, (color << 8) | (color >>> 24) );
			tx = new SmartTexture( pixmap );
			all.put( key, tx );
		}
		return tx;
	}

	public synchronized static boolean contains( Object key ) {
		return all.containsKey( key );
	}

	public synchronized static SmartTexture get( Object src ) {

		if (src instanceof SmartTexture) {
			return (SmartTexture)src;
		}

		SmartTexture tx = all.get( src );
		if (tx == null) {
			Pixmap pixmap = src instanceof Pixmap ? (Pixmap)src : getBitmap( src.toString() );
			if (pixmap == null) {
				pixmap = newPixmap( PLACEHOLDER_SIZE, PLACEHOLDER_SIZE );
				pixmap.setColor( 0xFFFFFFFF );
				pixmap.fill();
			}
			tx = new SmartTexture( pixmap );
			all.put( src, tx );
		}
		return tx;
	}

	public synchronized static void remove( Object key ) {
		all.remove( key );
	}

	// a fresh copy of an image file on the class path, as RGBA8888 (the caller may dispose it);
	// null when there is no such file
	public synchronized static Pixmap getBitmap( String asset ) {
		try (InputStream in = TextureCache.class.getClassLoader().getResourceAsStream( asset )) {
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read( buf )) > 0) {
				out.write( buf, 0, n );
			}
			byte[] bytes = out.toByteArray();

			GdxNativesLoader.load();
			Pixmap read = new Pixmap( bytes, 0, bytes.length );
			if (read.getFormat() == Pixmap.Format.RGBA8888) {
				read.setBlending( Pixmap.Blending.None );
				return read;
			}
			Pixmap pixmap = newPixmap( read.getWidth(), read.getHeight() );
			pixmap.drawPixmap( read, 0, 0 );
			read.dispose();
			return pixmap;
		} catch (IOException | GdxRuntimeException e) {
			return null;
		}
	}
}
