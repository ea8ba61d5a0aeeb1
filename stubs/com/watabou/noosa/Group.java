// Stand-in for the engine's Group: a Gizmo that holds other gizmos and updates
// the living, active ones every frame. erase() leaves an empty (null) slot so that the order of
// the others does not shift while they are being updated; the slots are dropped at the start of
// the next update. A destroyed group that is still in its parent updates nothing.
package com.watabou.noosa;

import com.watabou.utils.Reflection;

import java.util.ArrayList;

public class Group extends Gizmo {

	protected ArrayList<Gizmo> members;

	// number of slots in members, empty ones included
	public int length;

	public Group() {
		members = new ArrayList<>();
		length = 0;
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get( i );
			if (g != null) {
				g.destroy();
			}
		}

		if (members != null) {
			members.clear();
			members = null;
		}
		length = 0;
	}

	@Override
	public synchronized void update() {
		// a destroyed group left in its parent has nothing to update
		if (members == null) {
			return;
		}
		if (members.contains( null )) {
			members.removeIf( g -> g == null );
			length = members.size();
		}
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get( i );
			if (g != null && g.exists && g.active) {
				g.update();
			}
		}
	}

	@Override
	public synchronized void draw() {
	}

	public synchronized Gizmo add( Gizmo g ) {

		if (g.parent == this) {
			return g;
		}

		if (g.parent != null) {
			g.parent.remove( g );
		}

		members.add( g );
		g.parent = this;
		length = members.size();
		return g;
	}

	public synchronized Gizmo addToFront( Gizmo g ) {

		if (g.parent == this) {
			bringToFront( g );
			return g;
		}

		return add( g );
	}

	public synchronized Gizmo addToBack( Gizmo g ) {

		if (g.parent == this) {
			sendToBack( g );
			return g;
		}

		if (g.parent != null) {
			g.parent.remove( g );
		}

		members.add( 0, g );
		g.parent = this;
		length = members.size();
		return g;
	}

	// leaves an empty slot where the gizmo was
	public synchronized Gizmo erase( Gizmo g ) {
		int index = members.indexOf( g );
		if (index != -1) {
			members.set( index, null );
			g.parent = null;
			return g;
		} else {
			return null;
		}
	}

	public synchronized Gizmo remove( Gizmo g ) {
		if (members.remove( g )) {
			length = members.size();
			g.parent = null;
			return g;
		} else {
			return null;
		}
	}

	// a dead member of exactly this class, revived; else a new instance, added
	public synchronized Gizmo recycle( Class<? extends Gizmo> c ) {

		for (int i = 0; i < length; i++) {
			Gizmo g = members.get( i );
			if (g != null && !g.exists && g.getClass() == c) {
				g.revive();
				return g;
			}
		}

		Gizmo g = Reflection.newInstance( c );
		if (g != null) {
			return add( g );
		}
		return null;
	}

	public synchronized int countLiving() {
		int count = 0;
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get( i );
			if (g != null && g.exists && g.alive) {
				count++;
			}
		}
		return count;
	}

	public synchronized void clear() {
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get( i );
			if (g != null) {
				g.parent = null;
			}
		}
		members.clear();
		length = 0;
	}

	public synchronized Gizmo bringToFront( Gizmo g ) {
		if (members.contains( g )) {
			members.remove( g );
			members.add( g );
			return g;
		} else {
			return null;
		}
	}

	public synchronized Gizmo sendToBack( Gizmo g ) {
		if (members.contains( g )) {
			members.remove( g );
			members.add( 0, g );
			return g;
		} else {
			return null;
		}
	}

	// a copy of the present members, without the empty slots
	public synchronized ArrayList<Gizmo> membersSnapshot() {
		ArrayList<Gizmo> snapshot = new ArrayList<>();
		if (members != null) {
			for (Gizmo g : members) {
				if (g != null) {
					snapshot.add( g );
				}
			}
		}
		return snapshot;
	}
}
