// Stand-in for the engine's PosTweener: moves a visual in a straight line
// from where it is to end.
package com.watabou.noosa.tweeners;

import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

public class PosTweener extends Tweener {

	public Visual visual;

	public PointF start;
	public PointF end;

	public PosTweener( Visual visual, PointF pos, float time ) {
		super( visual, time );

		this.visual = visual;
		start = visual.point();
		end = pos;
	}

	@Override
	protected void updateValues( float progress ) {
		visual.point( new PointF(
			(end.x - start.x) * progress + start.x,
			(end.y - start.y) * progress + start.y ) );
	}
}
