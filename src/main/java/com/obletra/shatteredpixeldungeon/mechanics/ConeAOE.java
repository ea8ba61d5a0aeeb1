package com.obletra.shatteredpixeldungeon.mechanics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The cells of a cone that spreads from the source of a trajectory, centred on its direction,
 * out to a maximum distance. Each edge ray is traced with the given collision flags, so walls
 * (or chars) cut the cone short.
 */
public class ConeAOE {

	public Ballistica coreRay;

	// The traced edge rays of the cone.
	public ArrayList<Ballistica> rays = new ArrayList<>();
	// Every cell the cone covers.
	public LinkedHashSet<Integer> cells = new LinkedHashSet<>();

	public ConeAOE( Ballistica core, float maxDist, float degrees, int ballisticaParams ){

		coreRay = core;

		int w = Dungeon.level.width();
		int h = Dungeon.level.height();

		int from = core.sourcePos;
		int aim = core.path.get( Math.min( core.path.size() - 1, Math.max( 1, core.dist ) ) );

		PointF fromP = new PointF( from % w + 0.5f, from / w + 0.5f );
		PointF toP = new PointF( aim % w + 0.5f, aim / w + 0.5f );

		float initialAngle = (float) Math.toDegrees( Math.atan2( toP.y - fromP.y, toP.x - fromP.x ) );

		// one ray per degree step, fine enough that each cell at the far edge is reached
		float circumference = (float)(2 * Math.PI * maxDist);
		int steps = Math.max( 1, (int)Math.ceil( circumference * degrees / 360f ) );
		float stepDeg = degrees / steps;

		for (int i = 0; i <= steps; i++){
			float a = (float) Math.toRadians( initialAngle - degrees/2f + i * stepDeg );
			float ex = fromP.x + (float)Math.cos( a ) * maxDist;
			float ey = fromP.y + (float)Math.sin( a ) * maxDist;

			int cx = Math.max( 0, Math.min( w - 1, (int)Math.floor( ex ) ) );
			int cy = Math.max( 0, Math.min( h - 1, (int)Math.floor( ey ) ) );

			Ballistica ray = new Ballistica( from, cx + cy * w, ballisticaParams );
			rays.add( ray );

			for (int cell : ray.subPath( 1, ray.dist )){
				if (Dungeon.level.trueDistance( from, cell ) <= maxDist){
					cells.add( cell );
				}
			}
		}
	}
}
