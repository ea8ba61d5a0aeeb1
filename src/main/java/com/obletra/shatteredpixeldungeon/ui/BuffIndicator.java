package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndInfoBuff;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The row of icons of a character's buffs that have one, left to right in the order they were
 * gained. Icons that don't fit into the width are hidden. A tap on an icon shows the buff's
 * window. The part of an icon that has faded is greyed. The hero's indicator is refreshed on
 * refreshHero(), others on every layout.
 */
public class BuffIndicator extends Component {

	// the icon number a buff returns from icon() when it shows none
	public static final int NONE = 127;

	private static final int SIZE_SMALL = 7;
	private static final int SIZE_LARGE = 16;

	private static BuffIndicator heroInstance;

	private final LinkedHashMap<Buff, BuffButton> buffButtons = new LinkedHashMap<>();
	private boolean needsRefresh;
	private boolean allVisible = true;

	private Char ch;
	private boolean large;

	public BuffIndicator( Char ch, boolean large ) {
		super();

		this.ch = ch;
		this.large = large;
		if (ch == Dungeon.hero) {
			heroInstance = this;
		}
	}

	@Override
	public void destroy() {
		super.destroy();

		if (this == heroInstance) {
			heroInstance = null;
		}
	}

	@Override
	public synchronized void update() {
		super.update();
		if (needsRefresh) {
			needsRefresh = false;
			layout();
		}
	}

	@Override
	protected void layout() {

		ArrayList<Buff> newBuffs = new ArrayList<>();
		for (Buff buff : ch.buffs()) {
			if (buff.icon() != NONE) {
				newBuffs.add( buff );
			}
		}

		// buttons of buffs that ended go
		Iterator<Map.Entry<Buff, BuffButton>> it = buffButtons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Buff, BuffButton> entry = it.next();
			if (!newBuffs.contains( entry.getKey() )) {
				BuffButton button = entry.getValue();
				remove( button );
				button.destroy();
				it.remove();
			}
		}

		// new buffs get a button
		for (Buff buff : newBuffs) {
			if (!buffButtons.containsKey( buff )) {
				BuffButton button = new BuffButton( buff, large );
				add( button );
				buffButtons.put( buff, button );
			}
		}

		int size = large ? SIZE_LARGE : SIZE_SMALL;
		float pos = 0;
		allVisible = true;
		for (BuffButton button : buffButtons.values()) {
			button.updateIcon();
			if (pos + size > width) {
				button.visible = false;
				allVisible = false;
			} else {
				button.visible = true;
				button.setRect( x + pos, y, size, size );
			}
			pos += size + 1;
		}
	}

	public boolean allBuffsVisible() {
		return allVisible;
	}

	public static void refreshHero() {
		if (heroInstance != null) {
			heroInstance.needsRefresh = true;
		}
	}

	private static class BuffButton extends IconButton {

		private Buff buff;

		// greys the icon from its top down as far as the buff has faded
		private ColorBlock grey;

		public BuffButton( Buff buff, boolean large ) {
			super( new BuffIcon( buff, large ) );
			this.buff = buff;
			grey = new ColorBlock( 1, 1, 0xCC666666 );
			add( grey );
		}

		public void updateIcon() {
			((BuffIcon)icon).refresh( buff );
			grey.size( icon.width(), buff.iconFadePercent() * icon.height() );
		}

		@Override
		public void layout() {
			super.layout();
			if (grey != null) {
				grey.x = icon.x;
				grey.y = icon.y;
			}
		}

		@Override
		protected void onClick() {
			if (buff.icon() != NONE) {
				GameScene.show( new WndInfoBuff( buff ) );
			}
		}
	}
}
