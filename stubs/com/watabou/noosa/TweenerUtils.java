// Stand-in for the engine's TweenerUtils: helpers about the tweeners of a group.
package com.watabou.noosa;

import com.watabou.noosa.tweeners.PosTweener;

public class TweenerUtils {

	// stops and takes away the position tweeners of the group that move the visual; they do not complete
	public static void removePosTweener( Group group, Visual target ) {
		if (group == null) return;
		for (Gizmo g : group.membersSnapshot()) {
			if (g instanceof PosTweener && ((PosTweener)g).target == target) {
				g.killAndErase();
			}
		}
	}
}
