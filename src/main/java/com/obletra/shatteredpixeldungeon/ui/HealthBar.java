package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;

/**
 * A thin bar of health: the background is the lost part, over it the shield, the health, the extra
 * HP and, at the end of the health, the part that incoming damage over time will take.
 */
public class HealthBar extends Component {

	private static final int COLOR_BG    = 0xFFCC0000;
	private static final int COLOR_HP    = 0xFF00EE00;
	private static final int COLOR_SHLD  = 0xFFBBEEBB;
	private static final int COLOR_EXTRA = 0xFF44AAFF;
	private static final int COLOR_DOT   = 0xFFAA00AA;

	private static final int HEIGHT = 2;

	protected ColorBlock Bg;
	protected ColorBlock Shld;
	protected ColorBlock Hp;
	protected ColorBlock Extra;
	protected ColorBlock Dot;

	// parts of the width, 0..1
	protected float health;
	protected float shield;
	protected float extra;
	protected float dot;

	@Override
	protected void createChildren() {
		Bg = new ColorBlock( 1, 1, COLOR_BG );
		add( Bg );

		Shld = new ColorBlock( 1, 1, COLOR_SHLD );
		add( Shld );

		Hp = new ColorBlock( 1, 1, COLOR_HP );
		add( Hp );

		Extra = new ColorBlock( 1, 1, COLOR_EXTRA );
		add( Extra );

		Dot = new ColorBlock( 1, 1, COLOR_DOT );
		add( Dot );

		height = HEIGHT;
	}

	@Override
	protected void layout() {

		Bg.x = Shld.x = Hp.x = Extra.x = x;
		Bg.y = Shld.y = Hp.y = Extra.y = Dot.y = y;

		Bg.size( width, height );

		// the shield is drawn from the left under the health, so it shows past the health's end
		Shld.size( width * shield, height );
		Hp.size( width * health, height );

		Extra.x = x + width * shield;
		Extra.size( width * extra, height );

		Dot.x = x + width * (health - dot);
		Dot.size( width * dot, height );
	}

	public void level( float value ) {
		level( value, 0f );
	}

	public void level( float health, float shield ) {
		this.health = health;
		this.shield = shield;
		this.extra = 0f;
		this.dot = 0f;
		layout();
	}

	// the character's health, shield, extra HP and incoming damage over time, against whichever is
	// larger: its HT or all of them together
	public void level( Char c ) {
		float hp = c.HP;
		float shld = c.shielding();
		float ext = c.extraHP();
		float max = Math.max( hp + shld + ext, c.HT );

		if (max <= 0) {
			level( 0f );
			return;
		}

		this.health = hp / max;
		this.shield = (hp + shld) / max;
		this.extra = ext / max;
		this.dot = Math.min( c.incomingDOT(), hp ) / max;
		layout();
	}
}
