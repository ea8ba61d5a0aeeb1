/*
 * A base for test tools that place one thing of a kind chosen from a list that the subclass
 * supplies. The choice is kept as a class name, so selectedClass() looks it up again in kinds() on
 * each call and falls back to the first entry; the name, description and prompt all show the
 * chosen kind's name. "place" asks for a cell and hands it, with the chosen class, to the
 * subclass's place(). "set" opens a window of buttons, and pressing one writes a new choice.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Base of the test-mode tools that place one thing of a chosen kind: "set" picks the kind from
 * the tool's list, "place" puts one on a chosen cell. The texts are the tool's own.
 */
public abstract class KindPlacer<T> extends TestItem {

	private static final String AC_PLACE = "place";
	private static final String AC_SET   = "set";

	//the chosen kind, as its class name; saved with the tool
	private String selected = null;

	{
		defaultAction = AC_PLACE;
		usesTargeting = true;
	}

	//every kind the tool places
	protected abstract ArrayList<Class<? extends T>> kinds();

	//puts one of the kind on the cell, or says why not
	protected abstract void place( int cell, Class<? extends T> cls );

	//the chosen kind, or the first of the list when none is chosen or it is unknown
	protected Class<? extends T> selectedClass() {
		ArrayList<Class<? extends T>> list = kinds();
		for (Class<? extends T> cls : list) {
			// Matched by name: a null or stale name matches nothing, so the first kind is used,
			// and an empty list gives null.
			if (cls.getName().equals( selected )) {
				return cls;
			}
		}
		return list.isEmpty() ? null : list.get( 0 );
	}

	private static String kindName( Class<?> cls ) {
		return Messages.get( cls, "name" );
	}

	private String selectedName() {
		Class<? extends T> cls = selectedClass();
		// Without any kind, the texts get an empty name.
		return cls != null ? kindName( cls ) : "";
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_PLACE );
		actions.add( AC_SET );
		return actions;
	}

	@Override
	public String actionName( String action, Hero hero ) {
		if (action.equals( AC_PLACE )) return Messages.get( this, "ac_place" );
		if (action.equals( AC_SET ))   return Messages.get( this, "ac_set" );
		return super.actionName( action, hero );
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );
		curUser = hero;
		curItem = this;

		if (action.equals( AC_PLACE )) {
			GameScene.selectCell( placer );
		} else if (action.equals( AC_SET )) {
			GameScene.show( new WndSelect() );
		}
	}

	@Override
	public String name() {
		return Messages.get( this, "name", selectedName() );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", selectedName() );
	}

	private final CellSelector.Listener placer = new CellSelector.Listener() {
		@Override
		public void onSelect( Integer cell ) {
			// A cancelled selection, or no loaded level, places nothing.
			if (cell == null || Dungeon.level == null) {
				return;
			}
			place( cell, selectedClass() );
		}

		@Override
		public String prompt() {
			// Looked up on the subclass instance, so each tool shows its own prompt.
			return Messages.get( KindPlacer.this, "prompt", selectedName() );
		}
	};

	private static final String SELECTED = "selected";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		// Nothing is written until a kind is chosen; restoring then reads the missing key back as
		// null, which means the first kind.
		if (selected != null) bundle.put( SELECTED, selected );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		selected = bundle.contains( SELECTED ) ? bundle.getString( SELECTED ) : null;
	}

	/**
	 * The kinds as a scrolling list of buttons; the chosen one is highlighted, and a tap chooses.
	 */
	public class WndSelect extends Window {

		public WndSelect() {
			super();

			int w = TestUi.subWidth();

			RenderedTextBlock title = PixelScene.renderTextBlock( Messages.get( KindPlacer.this, "wnd_title" ), 8 );
			title.hardlight( TITLE_COLOR );
			title.setPos( 2, 2 );
			add( title );

			final ArrayList<Class<? extends T>> list = kinds();
			Class<? extends T> current = selectedClass();

			int cols = 2;
			float gap = 2;
			float btnH = 16;
			// Example with a width of 100: colW = (100 - 4 - 2) / 2 = 47; five kinds give rows =
			// (5 + 1) / 2 = 3 and contentH = 3 * 16 + 2 * 2 = 52.
			float colW = (w - 4 - gap * (cols - 1)) / cols;
			int rows = (list.size() + cols - 1) / cols;
			float contentH = rows * btnH + Math.max( 0, rows - 1 ) * gap;

			TestUi.ScrollBody body = new TestUi.ScrollBody();
			for (int i = 0; i < list.size(); i++) {
				final Class<? extends T> cls = list.get( i );
				TestUi.ActionBtn btn = new TestUi.ActionBtn( kindName( cls ), 6 ) {
					@Override
					public void onClick() {
						// Stores the class name rather than the class, so the choice can be saved
						// with the tool.
						selected = cls.getName();
						GLog.i( Messages.get( KindPlacer.this, "selected", kindName( cls ) ) );
						hide();
					}
				};
				// The kind that is now chosen shows in yellow.
				if (cls == current) btn.textColor( 0xFFFF44 );
				// Kinds fill the rows left to right: in the example, the fourth kind (i = 3) goes
				// to column 1 of row 1, at x = 49 and y = 18.
				btn.setRect( (i % cols) * (colW + gap), (i / cols) * (btnH + gap), colW, btnH );
				body.add( btn );
			}
			body.setSize( w - 4, contentH );

			float topY = title.bottom() + 4;
			// The list scrolls when it is taller than the room left under the title, with 22 kept
			// below it for the button row.
			float viewH = Math.min( contentH, TestUi.maxWindowHeight() - topY - 22 );

			ColorBlock backdrop = new ColorBlock( 1, 1, 0xFF1A222E );
			add( backdrop );
			// The backdrop reaches one pixel above and one pixel below the scrolling view.
			TestUi.setBlock( backdrop, 0, topY - 1, w, viewH + 2 );

			Component scroll = new TestUi.ClickScrollPane( body );
			add( scroll );
			scroll.setRect( 2, topY, w - 4, viewH );

			RedButton hub = TestUi.returnHubButton( this );
			hub.setRect( 0, topY + viewH + 3, w, 16 );
			add( hub );

			// The window ends two pixels below the hub button.
			resize( w, (int)(hub.bottom() + 2) );
		}
	}
}
