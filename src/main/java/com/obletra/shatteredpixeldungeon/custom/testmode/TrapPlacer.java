package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.traps.AlarmTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.BlazingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.BurningTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ConfusionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.CorrosionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.CursingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.DisarmingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.DisintegrationTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.DistortionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FlashingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FlockTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FrostTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GatewayTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GeyserTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GuardianTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.PitfallTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.RockfallTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.StormTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.SummoningTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.TeleportationTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ToxicTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.levels.traps.WarpingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.WeakeningTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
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
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Test-mode tool that places a trap: "set" picks the kind, "place" sets a visible, armed trap of
 * that kind on a chosen free floor cell.
 */
public class TrapPlacer extends TestItem {

	private static final String AC_PLACE = "place";
	private static final String AC_SET   = "set";

	//the chosen kind, as its class name; saved with the tool
	private String selected = null;

	{
		image = ItemSpriteSheet.BOMB;
		defaultAction = AC_PLACE;
		usesTargeting = true;
	}

	//every kind of trap the dungeon has
	public static ArrayList<Class<? extends Trap>> trapList() {
		return new ArrayList<>( Arrays.asList(
				AlarmTrap.class, BlazingTrap.class, BurningTrap.class, ConfusionTrap.class,
				CorrosionTrap.class, CursingTrap.class, DisarmingTrap.class, DisintegrationTrap.class,
				DistortionTrap.class, FlashingTrap.class, FlockTrap.class, FrostTrap.class,
				GatewayTrap.class, GeyserTrap.class, GrippingTrap.class, GuardianTrap.class,
				PitfallTrap.class, RockfallTrap.class, StormTrap.class, SummoningTrap.class,
				TeleportationTrap.class, ToxicTrap.class, WarpingTrap.class, WeakeningTrap.class,
				WornDartTrap.class ) );
	}

	//the chosen kind, or the first of the list when none is chosen or it is unknown
	private Class<? extends Trap> selectedClass() {
		ArrayList<Class<? extends Trap>> list = trapList();
		for (Class<? extends Trap> cls : list) {
			if (cls.getName().equals( selected )) {
				return cls;
			}
		}
		return list.isEmpty() ? null : list.get( 0 );
	}

	private static String trapName( Class<? extends Trap> cls ) {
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
			GameScene.show( new WndTrapSelect() );
		}
	}

	@Override
	public String name() {
		Class<? extends Trap> cls = selectedClass();
		return Messages.get( this, "name", cls != null ? trapName( cls ) : "" );
	}

	@Override
	public String desc() {
		Class<? extends Trap> cls = selectedClass();
		return Messages.get( this, "desc", cls != null ? trapName( cls ) : "" );
	}

	private final CellSelector.Listener placer = new CellSelector.Listener() {
		@Override
		public void onSelect( Integer cell ) {
			if (cell == null || Dungeon.level == null) {
				return;
			}
			if (cell < 0 || cell >= Dungeon.level.length()
					|| Dungeon.level.solid[cell] || !Dungeon.level.passable[cell]
					|| Dungeon.level.traps.get( cell ) != null
					|| Dungeon.level.heaps.get( cell ) != null
					|| Dungeon.level.getTransition( cell ) != null) {
				GLog.w( Messages.get( TrapPlacer.class, "bad_cell" ) );
				return;
			}

			Class<? extends Trap> cls = selectedClass();
			Trap trap = cls != null ? Reflection.newInstance( cls ) : null;
			if (trap == null) {
				GLog.w( Messages.get( TrapPlacer.class, "no_trap" ) );
				return;
			}

			trap.set( cell );
			Dungeon.level.traps.put( cell, trap );
			Level.set( cell, Terrain.TRAP );
			trap.reveal();
			GameScene.updateMap( cell );

			GLog.p( Messages.get( TrapPlacer.class, "placed", trap.name() ) );
		}

		@Override
		public String prompt() {
			Class<? extends Trap> cls = selectedClass();
			return Messages.get( TrapPlacer.class, "prompt", cls != null ? trapName( cls ) : "" );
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
	public class WndTrapSelect extends Window {

		public WndTrapSelect() {
			super();

			int w = TestUi.subWidth();

			RenderedTextBlock title = PixelScene.renderTextBlock( Messages.get( TrapPlacer.class, "wnd_title" ), 8 );
			title.hardlight( TITLE_COLOR );
			title.setPos( 2, 2 );
			add( title );

			final ArrayList<Class<? extends Trap>> list = trapList();
			Class<? extends Trap> current = selectedClass();

			int cols = 2;
			float gap = 2;
			float btnH = 16;
			float colW = (w - 4 - gap * (cols - 1)) / cols;
			int rows = (list.size() + cols - 1) / cols;
			float contentH = rows * btnH + Math.max( 0, rows - 1 ) * gap;

			TestUi.ScrollBody body = new TestUi.ScrollBody();
			for (int i = 0; i < list.size(); i++) {
				final Class<? extends Trap> cls = list.get( i );
				TestUi.ActionBtn btn = new TestUi.ActionBtn( trapName( cls ), 6 ) {
					@Override
					public void onClick() {
						selected = cls.getName();
						GLog.i( Messages.get( TrapPlacer.class, "selected", trapName( cls ) ) );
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
