package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.watabou.noosa.ui.Component;

/**
 * The boss whose health the HUD follows, and whether it is bleeding (below half health, which also
 * changes the boss music). The boss is kept while it lives on the present level. The game scene
 * shows the bar while a boss is assigned.
 */
public class BossHealthBar extends Component {

	private static Mob boss;

	private static boolean bleeding;

	private HealthBar bar;

	@Override
	protected void createChildren() {
		bar = new HealthBar();
		add( bar );
	}

	@Override
	protected void layout() {
		bar.setRect( x, y, width, height );
	}

	@Override
	public void update() {
		super.update();
		visible = isAssigned();
		if (visible) bar.level( boss );
	}

	public static void assignBoss( Mob boss ) {
		if (BossHealthBar.boss == boss) {
			return;
		}
		BossHealthBar.boss = boss;
		bleed( false );
	}

	public static boolean isAssigned() {
		return boss != null && boss.isAlive()
				&& Dungeon.level != null && Dungeon.level.mobs.contains( boss );
	}

	public static void bleed( boolean value ) {
		bleeding = value;
	}

	public static boolean isBleeding() {
		return isAssigned() && bleeding;
	}
}
