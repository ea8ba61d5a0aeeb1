// Stand-in for the engine's Bundlable: an object that saves itself into a Bundle and restores
// itself from one. Restored objects are made through their no-argument constructor first.
package com.watabou.utils;

public interface Bundlable {

	void restoreFromBundle( Bundle bundle );
	void storeInBundle( Bundle bundle );

}
