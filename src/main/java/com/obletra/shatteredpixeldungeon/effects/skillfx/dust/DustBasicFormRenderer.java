package com.obletra.shatteredpixeldungeon.effects.skillfx.dust;

import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas;

/**
 * Stateless draw routines for the four basic (not evolved) dust forms. Like the evolved ones, each
 * takes the elapsed effect time in seconds and draws the whole frame from it; every element has its
 * own time window. The strike lands at HIT seconds.
 */
public final class DustBasicFormRenderer {

	private static final float HIT = 0.22f;

	private static float side( DustFxContext ctx ) {
		return ctx.dx >= 0 ? 1f : -1f;
	}

	// the dust gathers at the hero's hand
	private static void gather( DustFxContext ctx, float time, int seed ) {
		DustFxPrimitives.drawPureInkSmallGather( ctx, ctx.hx + ctx.dx * 6f, ctx.hy + ctx.dy * 6f,
				time, 0.02f, HIT, 0.7f, seed );
		DustFxPrimitives.drawAmbientGatherDust( ctx, ctx.hx + ctx.dx * 6f, ctx.hy + ctx.dy * 6f,
				time, 0f, HIT, seed + 1, 0.7f, 10 );
	}

	// petals and dust thrown off the target when the strike hits, settling round it
	private static void impact( DustFxContext ctx, float time, float weight, int seed ) {
		if (ctx.attackHit && time > HIT) {
			DustFxPrimitives.drawDriftingPetalScatter( ctx, ctx.ex, ctx.ey, ctx.attackAng, 1.6f,
					time - HIT, 0.8f, 14, weight, 16f, -4f, seed );
			DustFxPrimitives.drawSettlingDustField( ctx, ctx.ex, ctx.ey + 4f, time - HIT, ctx.attackAng, 1.6f,
					8, 6, weight, seed + 1 );
		}
		DustFxPrimitives.drawSmoothHitFlash( ctx, time, HIT, HIT + 0.05f );
	}

	// one sweeping arc over the target
	public static void renderShortSword( DustFxContext ctx, float time ) {
		float side = side( ctx );

		gather( ctx, time, 2010 );

		if (time > HIT - 0.06f) {
			float age = time - (HIT - 0.06f);
			float head = SmoothCanvas.easeOut( SmoothCanvas.clamp( age / 0.1f ) );
			float tail = SmoothCanvas.easeIn( SmoothCanvas.clamp( (age - 0.05f) / 0.25f ) );
			float headAng = 3.0f * side - 5.2f * side * head;
			float tailAng = 3.0f * side - 5.2f * side * tail;
			float alpha = SmoothCanvas.silkyEnv( time, HIT - 0.06f, 0.6f, 0.03f, 0.25f );
			if (Math.abs( headAng - tailAng ) > 0.04f && alpha > 0.004f) {
				DustFxPrimitives.drawHeavyFeibaiArc( ctx, ctx.ex - ctx.dx * 6f, ctx.ey - ctx.dy * 6f,
						19f, 12f, tailAng, headAng, alpha * 3.6f, alpha, time, 2020,
						ctx.attackAng, false );
			}
		}

		impact( ctx, time, 0.9f, 2030 );
	}

	// a straight thrust from the hero to the target
	public static void renderRapier( DustFxContext ctx, float time ) {

		gather( ctx, time, 2110 );

		if (time > HIT - 0.05f) {
			float age = time - (HIT - 0.05f);
			float reach = SmoothCanvas.easeOut( SmoothCanvas.clamp( age / 0.06f ) );
			float alpha = SmoothCanvas.silkyEnv( time, HIT - 0.05f, 0.55f, 0.02f, 0.2f );
			if (alpha > 0.004f) {
				float len = ctx.spanDist * reach;
				DustFxPrimitives.drawHeavyFeibaiBlade( ctx, ctx.hx, ctx.hy,
						ctx.hx + ctx.dx * len, ctx.hy + ctx.dy * len,
						alpha * 1.3f, alpha, time, 2120, true );
			}
		}

		impact( ctx, time, 0.8f, 2130 );
	}

	// a chain of dust laid from the hero to the target
	public static void renderBridge( DustFxContext ctx, float time ) {

		gather( ctx, time, 2210 );

		float alpha = SmoothCanvas.silkyEnv( time, 0.08f, 0.7f, 0.1f, 0.25f );
		if (alpha > 0.004f) {
			float reach = SmoothCanvas.easeOut( SmoothCanvas.clamp( (time - 0.08f) / (HIT - 0.08f) ) );
			DustFxPrimitives.drawHeavyChainSegment( ctx, ctx.front, ctx.back,
					ctx.hx, ctx.hy,
					ctx.hx + (ctx.ex - ctx.hx) * reach, ctx.hy + (ctx.ey - ctx.hy) * reach,
					alpha, 4f, 2220 );
		}

		impact( ctx, time, 0.8f, 2230 );
	}

	// a heavy blow that cracks the ground under the target
	public static void renderWarHammer( DustFxContext ctx, float time ) {

		gather( ctx, time, 2310 );

		if (time > HIT) {
			float age = time - HIT;
			DustFxPrimitives.drawHeavyImpactGrounding( ctx, ctx.ex, ctx.ey, age, 0.6f, 1.2f );
			float alpha = SmoothCanvas.silkyLife( age, 0.5f, 0.08f );
			if (alpha > 0.004f) {
				DustFxPrimitives.drawAshFissures( ctx, ctx.ex, ctx.ey + 4f,
						6f + 8f * SmoothCanvas.easeOut( SmoothCanvas.clamp( age / 0.12f ) ), alpha, 1f );
			}
		}

		impact( ctx, time, 1.2f, 2330 );
	}
}
