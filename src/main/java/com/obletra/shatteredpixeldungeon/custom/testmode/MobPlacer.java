package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobSpawner;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Test-mode tool that places a monster: "set" picks the kind from every monster the current
 * branch spawns on its floors, "place" puts one on a chosen free cell, awake and hunting.
 */
public class MobPlacer extends TestItem {

	private static final String AC_PLACE = "place";
	private static final String AC_SET   = "set";

	//the chosen kind, as its class name; saved with the tool
	private String selected = null;

	{
		image = ItemSpriteSheet.MOB_HOLDER;
		defaultAction = AC_PLACE;
		usesTargeting = true;
	}

	//every kind of monster the current branch spawns on its floors, without repeats
	public static ArrayList<Class<? extends Mob>> mobList() {
		LinkedHashSet<Class<? extends Mob>> kinds = new LinkedHashSet<>();
		//the rotation shuffles; a pushed generator keeps the game's random sequence as it was
		Random.pushGenerator( 0 );
		for (int depth = 1; depth <= 26; depth++) {
			kinds.addAll( MobSpawner.getMobRotation( depth ) );
		}
		Random.popGenerator();
		return new ArrayList<>( kinds );
	}

	//the chosen kind, or the first of the list when none is chosen or it is unknown
	private Class<? extends Mob> selectedClass() {
		ArrayList<Class<? extends Mob>> list = mobList();
		for (Class<? extends Mob> cls : list) {
			if (cls.getName().equals( selected )) {
				return cls;
			}
		}
		return list.isEmpty() ? null : list.get( 0 );
	}

	private static String mobName( Class<? extends Mob> cls ) {
		return Messages.get( cls, "name" );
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
			GameScene.show( new WndMobSelect() );
		}
	}

	@Override
	public String name() {
		Class<? extends Mob> cls = selectedClass();
		return Messages.get( this, "name", cls != null ? mobName( cls ) : "" );
	}

	@Override
	public String desc() {
		Class<? extends Mob> cls = selectedClass();
		return Messages.get( this, "desc", cls != null ? mobName( cls ) : "" );
	}

	private final CellSelector.Listener placer = new CellSelector.Listener() {
		@Override
		public void onSelect( Integer cell ) {
			if (cell == null || Dungeon.level == null) {
				return;
			}
			if (cell < 0 || cell >= Dungeon.level.length()
					|| Dungeon.level.solid[cell] || !Dungeon.level.passable[cell]
					|| Actor.findChar( cell ) != null) {
				GLog.w( Messages.get( MobPlacer.class, "bad_cell" ) );
				return;
			}

			Class<? extends Mob> cls = selectedClass();
			Mob mob = cls != null ? Reflection.newInstance( cls ) : null;
			if (mob == null) {
				GLog.w( Messages.get( MobPlacer.class, "no_mob" ) );
				return;
			}

			mob.pos = cell;
			mob.state = mob.HUNTING;
			GameScene.add( mob );
			Dungeon.level.occupyCell( mob );
			Dungeon.observe();

			GLog.p( Messages.get( MobPlacer.class, "placed", mob.name() ) );
		}

		@Override
		public String prompt() {
			Class<? extends Mob> cls = selectedClass();
			return Messages.get( MobPlacer.class, "prompt", cls != null ? mobName( cls ) : "" );
		}
	};

	private static final String SELECTED = "selected";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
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
	public class WndMobSelect extends Window {

		public WndMobSelect() {
			super();

			int w = TestUi.subWidth();

			RenderedTextBlock title = PixelScene.renderTextBlock( Messages.get( MobPlacer.class, "wnd_title" ), 8 );
			title.hardlight( TITLE_COLOR );
			title.setPos( 2, 2 );
			add( title );

			final ArrayList<Class<? extends Mob>> list = mobList();
			Class<? extends Mob> current = selectedClass();

			int cols = 2;
			float gap = 2;
			float btnH = 16;
			float colW = (w - 4 - gap * (cols - 1)) / cols;
			int rows = (list.size() + cols - 1) / cols;
			float contentH = rows * btnH + Math.max( 0, rows - 1 ) * gap;

			TestUi.ScrollBody body = new TestUi.ScrollBody();
			for (int i = 0; i < list.size(); i++) {
				final Class<? extends Mob> cls = list.get( i );
				TestUi.ActionBtn btn = new TestUi.ActionBtn( mobName( cls ), 6 ) {
					@Override
					public void onClick() {
						selected = cls.getName();
						GLog.i( Messages.get( MobPlacer.class, "selected", mobName( cls ) ) );
						hide();
					}
				};
				if (cls == current) btn.textColor( 0xFFFF44 );
				btn.setRect( (i % cols) * (colW + gap), (i / cols) * (btnH + gap), colW, btnH );
				body.add( btn );
			}
			body.setSize( w - 4, contentH );

			float topY = title.bottom() + 4;
			float viewH = Math.min( contentH, TestUi.maxWindowHeight() - topY - 22 );

			ColorBlock backdrop = new ColorBlock( 1, 1, 0xFF1A222E );
			add( backdrop );
			TestUi.setBlock( backdrop, 0, topY - 1, w, viewH + 2 );

			Component scroll = new TestUi.ClickScrollPane( body );
			add( scroll );
			scroll.setRect( 2, topY, w - 4, viewH );

			RedButton hub = TestUi.returnHubButton( this );
			hub.setRect( 0, topY + viewH + 3, w, 16 );
			add( hub );

			resize( w, (int)(hub.bottom() + 2) );
		}
	}
}
