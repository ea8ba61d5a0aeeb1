// Stand-in for the engine's Callback: a piece of work handed on to be run later.
package com.watabou.utils;

public interface Callback {

	void call();

}
