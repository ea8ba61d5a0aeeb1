// Stand-in for the engine's ScaleTweener: scales a visual from its scale
// to the given one.
package com.watabou.noosa.tweeners;

import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

public class ScaleTweener extends Tweener {

	public Visual visual;

	public PointF start;
	public PointF end;

	public ScaleTweener( Visual visual, PointF scale, float time ) {
		super( visual, time );

		this.visual = visual;
		start = new PointF( visual.scale );
		end = scale;
	}

	@Override
	protected void updateValues( float progress ) {
		visual.scale.set(
			(end.x - start.x) * progress + start.x,
			(end.y - start.y) * progress + start.y );
	}
}
