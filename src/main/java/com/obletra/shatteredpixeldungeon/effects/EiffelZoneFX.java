/*
 * Animates a rectangular zone of level cells as a Visual by running an EiffelZoneRaster and
 * drawing its quads with SnowScript. The constructor clips the zone to the level, copies the tower
 * sprite's pixels once into static arrays, and resets the raster in level pixel space before
 * rendering a first frame. Each update advances time by Game.elapsed, asks the raster for a new
 * frame and uploads its quads into a reused direct float buffer that draw then renders. end and
 * step forward events to the raster, and the visual erases itself once time reaches the raster's
 * doneAt.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an {@link EiffelZoneRaster} over the zone's clipped rectangle, using the tower sprite from the trinket
 * sheet. Each frame the raster's quads are uploaded to a vertex buffer; the effect removes itself once the
 * raster is done.
 */
public class EiffelZoneFX extends Visual {

    public final GameHooks.EiffelTowerRect rect;
    private final EiffelZoneRaster raster = new EiffelZoneRaster();

    public EiffelZoneFX( GameHooks.EiffelTowerRect rect, boolean sealed ) {
        super( 0, 0, 0, 0 );
        this.rect = rect;
        // Clips the zone's cell bounds to the level so the raster never covers cells outside it.
        int W = Dungeon.level.width(), H = Dungeon.level.height();
        int x1 = Math.max( 0, rect.minX ), x2 = Math.min( W - 1, rect.maxX );
        int y1 = Math.max( 0, rect.minY ), y2 = Math.min( H - 1, rect.maxY );
        int center = rect.centerCell;
        loadTower();
        // Origin is passed in pixels (16 per cell) and size in cells; the center cell is given
        // relative to the clipped corner, so with W=32, center 100 and x1=y1=2 it becomes column
        // 2, row 1.
        raster.reset( x1 * 16, y1 * 16, x2 - x1 + 1, y2 - y1 + 1,
                center % W - x1, center / W - y1, hPixels, hW, hH );
        // A sealed zone starts the raster at time 1.0 instead of 0, and a frame is built at once
        // so the first draw has quads.
        time = sealed ? 1.0 : 0;
        raster.frame( time );
        upload();
    }

    private static int[] hPixels;
    private static int hW, hH;

    // copies the tower frame's pixels out of the trinket sheet once
    private static void loadTower() {
        // The pixels are cached in static fields and shared by every instance, so the sheet is
        // read only once.
        if ( hPixels != null ) return;
        try {
            SmartTexture tex = TextureCache.get( "fpd/png/trinket_u_d.png" );
            RectF uv = TrinketUDSpriteSheet.film.get( 4 );
            // UV fractions times the texture size give the frame's pixel rectangle in the sheet.
            int x0 = Math.round( uv.left * tex.width ), y0 = Math.round( uv.top * tex.height );
            int w = Math.round( uv.width() * tex.width ), h = Math.round( uv.height() * tex.height );
            int[] p = new int[w * h];
            for ( int y = 0; y < h; y++ )
                for ( int x = 0; x < w; x++ ) p[y * w + x] = tex.getPixel( x0 + x, y0 + y );
            hW = w; hH = h; hPixels = p;
        } catch ( Exception e ) {
            Game.reportException( e );
            // On failure the cache becomes an empty array, which also stops later instances from
            // retrying.
            hPixels = new int[0]; hW = hH = 0;
        }
    }

    private FloatBuffer vertices;
    private int quadCount, maxQuads = 0;
    private final float[] matrix = new float[16];
    private double time; // seconds since the effect started

    /**
     * Uses the main camera when one exists so quads line up with level pixel coordinates.
     */
    @Override public Camera camera() { Camera main = Camera.main; return main != null ? main : super.camera(); }

    /**
     * Visible only while every parent up the chain is visible too.
     */
    @Override public boolean isVisible() { return visible && (parent == null || parent.isVisible()); }

    @Override public void update() {
        super.update();
        if ( !alive ) return;
        // Time is checked against doneAt before rendering, so no frame is built for a finished
        // raster.
        if ( (time += Game.elapsed) >= raster.doneAt() ) { killAndErase(); return; }  // raster finished
        raster.frame( time );
        upload();
    }

    public void end() { raster.end(time); }

    public void step( int src, int dst ) {
        if ( raster.ended() || Dungeon.level == null ) return;
        int L = Dungeon.level.width();
        // Cell index to the pixel center of that cell: with width 32, cell 33 is column 1, row 1,
        // giving (24, 24).
        int sx = src % L * 16 + 8, sy = src / L * 16 + 8;
        int dx = dst % L * 16 + 8, dy = dst / L * 16 + 8;
        raster.addStep( time, sx, sy, dx, dy );
    }

    private void upload() {
        double[] q = raster.out;
        int n = raster.count;
        if ( n == 0 ) { quadCount = 0; return; }
        // 4 vertices of 8 floats (x, y, u, v, r, g, b, a) per quad
        if ( n > maxQuads ) vertices = ByteBuffer.allocateDirect(
                        (maxQuads = Math.max( n, Math.max( 256, maxQuads*2 ))) * 4*8*4 )
                .order( ByteOrder.nativeOrder() ).asFloatBuffer();
        vertices.clear();

        for ( int i = 0; i < n; i++ ) {
            int o = i * 8;
            float usx = (float) q[o++], usy = (float) q[o++];
            float x = usx, y = usy;
            float w = (float) q[o++], h = (float) q[o++];
            float r = (float) (q[o++] / 255.0), g = (float) (q[o++] / 255.0), b = (float) (q[o++] / 255.0);
            // Colour channels go from 0–255 to 0–1, and alpha is also scaled by am.
            float a = (float) q[o] * am;
            this.vertices.put( x ).put( y ).put( 0 ).put( 0 ).put( r ).put( g ).put( b ).put( a );
            this.vertices.put( w + x ).put( y ).put( 1 ).put( 0 ).put( r ).put( g ).put( b ).put( a );
            this.vertices.put( w + x ).put( h + y ).put( 1 ).put( 1 ).put( r ).put( g ).put( b ).put( a );
            this.vertices.put( x ).put( h + y ).put( 0 ).put( 1 ).put( r ).put( g ).put( b ).put( a );
        }
        // Rewinds the buffer so draw reads from the first vertex.
        vertices.position( 0 );
        quadCount = n;
    }

    @Override public void draw() {
        if ( !visible || quadCount <= 0 || vertices == null ) return;
        SnowScript prog = SnowScript.get();
        prog.camera( camera() );
        // The identity model matrix is used because the vertices already hold level pixel
        // coordinates.
        Matrix.setIdentity( matrix );
        prog.uModel.valueM4( matrix );
        prog.lighting(1,1,1,1, 0,0,0, 0);
        Blending.enable();
        Blending.setNormalMode();
        vertices.position( 0 );
        prog.drawQuadSet( vertices, quadCount );
    }

    @Override public void kill() {
        super.kill();
        // Zeroing the count makes draw return early after the visual is killed.
        quadCount = 0;
    }

    @Override public void destroy() {
        super.destroy();
        // Resetting maxQuads makes the next upload allocate a fresh buffer instead of writing to
        // the released one.
        quadCount = 0; vertices = null; maxQuads = 0;
    }
}
