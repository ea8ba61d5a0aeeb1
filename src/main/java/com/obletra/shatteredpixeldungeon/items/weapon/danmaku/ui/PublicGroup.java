/*
 * Exposes a noosa Group's child count and members to outside code. It treats a null member list as
 * destroyed. It also destroys every non-null child while leaving each one in the list.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;

public class PublicGroup extends Group {

	public int count(){
		return length;
	}

	public Gizmo getChild(int index){
		return members.get(index);
	}

	public boolean isDestroyed(){
		return members == null;
	}

	public void destroyChildren(){
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get(i);
			if (g != null) {
				g.destroy();
			}
		}
	}
}
