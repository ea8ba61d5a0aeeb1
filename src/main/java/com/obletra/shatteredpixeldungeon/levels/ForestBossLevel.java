/*
 * Forest boss arena whose regular exit leads to branch 2. After the base create, it points every
 * existing regular exit there, or adds one on cell 24, row 1 column 8, if none exists.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;

public class ForestBossLevel extends CustomForestBossLevel {

	@Override
	public void create() {
		super.create();
		boolean found = false;
		for (LevelTransition transition : transitions) {
			if (transition.type == LevelTransition.Type.REGULAR_EXIT) {
				transition.destBranch = 2;
				found = true;
			}
		}
		if (!found) {
			LevelTransition transition = new LevelTransition(this, 24,
					LevelTransition.Type.REGULAR_EXIT);
			transition.destBranch = 2;
			transitions.add(transition);
		}
	}

	@Override
	public String tilesTex() {
		return "environment/tiles_forest.png";
	}

	@Override
	public String waterTex() {
		return "environment/water_forest.png";
	}
}
