/*
 * Test-mode item whose only added action opens a window for inspecting and changing the sub-floor
 * features of the current level. The window's constructor checks the level type: an AtticLevel
 * gets relic-chest, crate and hatch controls, and any other level gets controls for its sub-floor
 * entrance. Each button runs a Runnable built from the small static helpers here (flash, pan, mark
 * mapped, find a standable cell, teleport). Buttons that change level state close and rebuild the
 * window, because every button's enabled state is computed once, when the window is built.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CheckedCell;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.RegularLevel;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.subfloor.AtticLevel;
import com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloors;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Camera;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

/**
 * 测试道具 · 子层工具。
 *
 * 窗口内容按所在层决定：
 *   - 阁楼层：查看并操作遗物箱与板条箱，或经舱口返回上层。
 *   - 其他任何层：查看并操作本层通往子层的入口。
 * 传送直接走 {@link LevelTeleporter#teleportToLocation}。
 */
public class SubFloorTool extends TestItem {

	{
		image = ItemSpriteSheet.CHEST;
		// Making AC_OPEN the default action means tapping the item opens the window directly.
		defaultAction = AC_OPEN;
	}

	private static final String AC_OPEN = "open";

	// ---- 原子操作 ----

	/**
	 * 在 {@code cell} 上放一个 {@link CheckedCell} 闪烁。英雄、其精灵或精灵的父节点
	 * 不存在时什么也不做。
	 */
	public static void flashCell( int cell ) {
		flash( cell );
	}

	/** 把镜头平移到 {@code cell} 并闪烁该格。 */
	public static void focusCell( int cell ) {
		focus( cell );
	}

	/**
	 * 把 {@code cells} 标记为已探索 + 已映射，刷新这些格子的地图贴图，最后更新迷雾。
	 * 越界的格子会被跳过。
	 */
	public static void markMappedCells( Level level, int[] cells ) {
		markMapped( level, cells );
	}

	/**
	 * 返回可站立的一格：{@code cell} 本身可站立时就是它，否则是第一个可站立的邻格；
	 * 都没有 → {@code -1}。
	 */
	public static int findStandCell( Level level, int cell ) {
		return standCell( level, cell );
	}

	/**
	 * 通过 {@link LevelTeleporter} 把 {@code hero} 直接传送到 {@code cell}；
	 * {@code cell} 为 {@code -1} 或英雄已在该处时只给出提示。
	 */
	public static void teleportHero( Hero hero, int cell ) {
		teleport( hero, cell );
	}

	/** {@code cell} 的 {@code (x, y)} 字串。 */
	public static String cellCoords( int cell ) {
		return xy( cell );
	}

	/**
	 * The effect is added to the hero sprite's parent group so it draws in the same scene layer;
	 * with no hero, sprite or parent there is nothing to attach to, so the call does nothing.
	 */
	private static void flash( int cell ) {
		if ( Dungeon.hero != null && Dungeon.hero.sprite != null
				&& Dungeon.hero.sprite.parent != null ) {
			Dungeon.hero.sprite.parent.add( new CheckedCell( cell ) );
		}
	}

	private static void focus( int cell ) {
		// Without a main camera the pan is skipped, but the cell still flashes.
		if ( Camera.main != null ) {
			// The tile centre is converted to world coordinates before panning, and 4f is passed
			// as the pan speed.
			Camera.main.panTo( DungeonTilemap.tileCenterToWorld( cell ), 4f );
		}
		flash( cell );
	}

	private static void markMapped( Level level, int... cells ) {
		for ( int cell : cells ) {
			// Skipping out-of-range values lets callers pass -1 or any other out-of-range cell
			// without indexing past the arrays.
			if ( cell < 0 || cell >= level.length() ) continue;
			// Setting both flags shows the cell on the map as already seen, and updateMap redraws
			// only that tile.
			level.visited[cell] = level.mapped[cell] = true;
			GameScene.updateMap( cell );
		}
		// Fog is refreshed once after the loop, not once per cell.
		GameScene.updateFog();
	}

	// ---- 站位与传送 ----

	private static boolean canStand( Level level, int cell ) {
		// The bounds check comes first and the && short-circuits, so passable and avoid are never
		// read out of range; a cell that holds any character is rejected.
		return cell >= 0
				&& cell < level.length()
				&& level.passable[cell]
				&& !level.avoid[cell]
				&& Actor.findChar( cell ) == null;
	}

	private static int standCell( Level level, int cell ) {
		if ( canStand( level, cell ) ) return cell;
		// Neighbours are tried in PathFinder.NEIGHBOURS8 order, and the first standable one wins.
		// Example: if cell 100 is blocked and the first standable neighbour found is at offset -1,
		// the method returns 99.
		for ( int n : PathFinder.NEIGHBOURS8 ) {
			if ( canStand( level, cell + n ) ) return n + cell;
		}
		return -1;
	}

	private static void teleport( Hero hero, int cell ) {
		// -1 is the result standCell gives when no cell qualifies, so a warning is logged and
		// nothing moves.
		if ( cell == -1 ) {
			GLog.w( Messages.get(SubFloorTool.class, "no_stand_cell") );
			return;
		}
		// A hero already on the target cell gets an info message instead of a teleport.
		if ( cell == hero.pos ) {
			GLog.i( Messages.get(SubFloorTool.class, "already_there") );
			return;
		}
		LevelTeleporter.teleportToLocation( hero, cell );
	}

	private static String xy( int cell ) {
		// The current Dungeon.level width is used for the conversion. With width 32, cell 100
		// gives 100 % 32 = 4 and 100 / 32 = 3, so the result is "(4, 3)".
		int w = Dungeon.level.width();
		return "(" + ( cell % w ) + ", " + ( cell / w ) + ")";
	}

	@Override
	public String actionName( String action, Hero hero ) {
		// Only AC_OPEN gets a localized label here; every other action label comes from the
		// superclass.
		return action.equals( AC_OPEN ) ? Messages.get(this, "ac_open") : super.actionName( action, hero );
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		// AC_OPEN is added after the inherited actions, so it appears last in the list.
		actions.add( AC_OPEN );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		// super.execute runs first, so inherited actions still behave as before; the window opens
		// only for AC_OPEN.
		super.execute( hero, action );
		if ( action.equals( AC_OPEN ) ) {
			GameScene.show( new WndSubFloor() );
		}
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc");
	}

	// ---- 窗口：内容由所在层决定。 ----

	public static class WndSubFloor extends Window {

		/**
		 * A width of 136 fits two 67-pixel buttons with a 2-pixel gap, since the right column
		 * starts at 69 and 69 + 67 = 136.
		 */
		private static final int WIDTH = 136;
		private static final int BTN_HEIGHT = 16;

		/**
		 * pos is the running y offset where the next widget goes. col is 0 when the next
		 * half-width button starts a row and 1 when the left slot of the current row is taken.
		 */
		private float pos;
		private int col;

		public WndSubFloor() {
			super();

			final Level level = Dungeon.level;

			RenderedTextBlock title = PixelScene.renderTextBlock( Messages.get(SubFloorTool.class, "name"), 9 );
			title.hardlight( TITLE_COLOR );
			title.setPos( (WIDTH - title.width()) / 2f, 0 );
			add( title );

			// Content starts 3 pixels below the title.
			pos = title.bottom() + 3;

			if ( level instanceof AtticLevel ) {
				buildAttic( (AtticLevel) level );
			} else {
				buildParent( level );
			}

			// When a row holds only a left button, pos has not yet moved past that row, so the row
			// height and gap are added here before sizing.
			if ( col == 1 ) pos += BTN_HEIGHT + 2;

			// Every finished row leaves a trailing 2-pixel gap, and subtracting 2 removes the last
			// one from the window height.
			resize( WIDTH, (int) (pos - 2) );
		}

		/**
		 * 让当前窗口在状态变更后重新打开（按钮置灰读的是构造时的状态快照）。
		 */
		public static void reopenFloor( WndSubFloor floor ) {
			// Button lambdas pass this in. A rebuild is needed because each enable() call is
			// evaluated only when its button is created.
			floor.reopen();
		}

		// ======================== 阁楼层：对阁楼层本身 ========================

		private void buildAttic( final AtticLevel attic ) {
			final Hero hero = Dungeon.hero;
			// chest is -1 when the attic has no relic chest. The crate list is captured now, so
			// the buttons below act on the crates that were unrummaged when the window opened.
			final int chest = attic.relicChest;
			final ArrayList<Integer> crates = attic.unrummagedCrates();

			StringBuilder hdr = new StringBuilder();
			hdr.append( Messages.get(SubFloorTool.class, "attic_header", Dungeon.depth) );
			String chestDesc;
			if ( chest == -1 ) {
				chestDesc = Messages.get(SubFloorTool.class, "chest_none");
			} else {
				// The offer text has three states: no offer, offer already taken, or offer
				// available.
				String offer = attic.relicOffer == null ? Messages.get(SubFloorTool.class, "offer_none")
						: attic.relicOffer.taken ? Messages.get(SubFloorTool.class, "offer_taken") : Messages.get(SubFloorTool.class, "offer_avail");
				chestDesc = Messages.get(SubFloorTool.class, "chest_info", cellCoords(chest), offer);
			}
			hdr.append( chestDesc );
			hdr.append( Messages.get(SubFloorTool.class, "crates_info", crates.size()) );
			info( hdr.toString() );

			// Locate and teleport are both disabled when chest is -1, so their lambdas only run
			// with a real chest cell.
			button( Messages.get(SubFloorTool.class, "btn_locate_chest"), false, () -> {
				hide();
				markMappedCells( attic, new int[]{ chest } );
				focusCell( chest );
			} ).enable( chest != -1 );

			button( Messages.get(SubFloorTool.class, "btn_tp_chest"), false, () -> {
				hide();
				// findStandCell returns -1 when the chest cell and all its neighbours are blocked;
				// teleportHero then logs a warning and the hero stays put.
				teleportHero( hero, findStandCell( attic, chest ) );
			} ).enable( chest != -1 );

			// 只对尚未翻找过的板条箱指路：标记为已映射并逐个闪烁。
			button( Messages.get(SubFloorTool.class, "btn_mark_crates"), false, () -> {
				hide();
				// Crate flags are set directly and each crate is flashed, then fog is refreshed
				// once.
				for ( int c : crates ) attic.mapped[c] = attic.visited[c] = true;
				for ( int c : crates ) flashCell( c );
				GameScene.updateFog();
				GLog.i( Messages.get(SubFloorTool.class, "msg_crates_count", crates.size()) );
			} ).enable( !crates.isEmpty() );

			button( Messages.get(SubFloorTool.class, "btn_reset_crates"), false, () -> {
				// The window is not hidden before the reset; reopenFloor closes it and rebuilds
				// it, so the crate count and button states show the reset.
				attic.resetCrates();
				GLog.p( Messages.get(SubFloorTool.class, "msg_crates_reset") );
				reopenFloor( this );
			} );

			button( Messages.get(SubFloorTool.class, "btn_reset_chest"), false, () -> {
				// resetRelicChest returns the new chest cell or -1. The window is rebuilt only on
				// success, so after a failure it stays open with its old contents.
				int newChestPos = attic.resetRelicChest( hero );
				if ( newChestPos == -1 ) {
					GLog.w( Messages.get(SubFloorTool.class, "msg_no_chest_spot") );
				} else {
					GameScene.updateMap( newChestPos );
					flashCell( newChestPos );
					GLog.p( Messages.get(SubFloorTool.class, "msg_chest_reset") );
					reopenFloor( this );
				}
			} );

			// 离开子层：attic.hatchTransition() 是回上层的开口；不可用则禁用。
			button( Messages.get(SubFloorTool.class, "btn_back_parent"), false, () -> {
				// The hatch is looked up again at click time. If it is null, the window stays open
				// with a warning; otherwise the window is hidden before the transition runs.
				LevelTransition hatch = attic.hatchTransition();
				if ( hatch == null ) {
					GLog.w( Messages.get(SubFloorTool.class, "msg_no_hatch") );
				} else {
					hide();
					attic.activateTransition( hero, hatch );
				}
			} ).enable( attic.hatchTransition() != null );
		}

		// ======================== 其他任何层：子层的入口 ========================

		private void buildParent( final Level level ) {
			final Hero hero = Dungeon.hero;

			// regular gates the generate and reroll buttons, while eligible only feeds the header
			// text. has is false exactly when subEntrance is -1.
			boolean regular = level instanceof RegularLevel;
			boolean eligible = SubFloors.eligible( Dungeon.depth, Dungeon.branch );
			final int entrance = level.subEntrance;
			boolean has = entrance != -1;

			StringBuilder hdr = new StringBuilder();
			hdr.append( Messages.get(SubFloorTool.class, "parent_header", Dungeon.depth, Dungeon.branch,
					eligible ? Messages.get(SubFloorTool.class, "can_gen") : Messages.get(SubFloorTool.class, "cannot_gen")) );
			if ( !regular ) hdr.append( Messages.get(SubFloorTool.class, "not_regular") );
			hdr.append( "。\n" );
			if ( has ) {
				// 分支 10 是阁楼
				String kind = level.subBranch == 10
						? Messages.get(SubFloorTool.class, "branch_attic")
						: Messages.get(SubFloorTool.class, "branch_fmt", level.subBranch);
				String entranceDesc = level.subEntranceFound ? Messages.get(SubFloorTool.class, "state_found") : Messages.get(SubFloorTool.class, "state_hidden");
				String entrInfo = Messages.get(SubFloorTool.class, "entrance_info", kind, cellCoords(entrance), entranceDesc);
				hdr.append( entrInfo );
			} else {
				hdr.append( Messages.get(SubFloorTool.class, "no_entrance") );
			}
			info( hdr.toString() );

			button( Messages.get(SubFloorTool.class, "btn_locate_ent"), false, () -> {
				hide();
				// The entrance and its front cell are both marked, so the tile in front of the
				// entrance also shows on the map. The window is hidden before the camera pans.
				markMappedCells( level, new int[]{ entrance, SubFloors.frontCell( level, entrance ) } );
				focusCell( entrance );
				String suffix = level.subEntranceFound ? Messages.get(SubFloorTool.class, "state_found_paren") : Messages.get(SubFloorTool.class, "state_still_hidden_paren");
				GLog.i( Messages.get(SubFloorTool.class, "msg_locate_ent", cellCoords(entrance), suffix) );
			} ).enable( has );

			button( Messages.get(SubFloorTool.class, "btn_reveal_ent"), false, () -> {
				// After discover() changes the entrance state, the window is rebuilt so this
				// button, enabled only while the entrance is hidden, turns off.
				level.discover( entrance );
				markMappedCells( level, new int[]{ entrance, SubFloors.frontCell( level, entrance ) } );
				GameScene.updateMap( entrance );
				flashCell( entrance );
				reopenFloor( this );
			} ).enable( has && !level.subEntranceFound );

			button( Messages.get(SubFloorTool.class, "btn_gen_ent"), false, () -> {
				// forceAttic returns the new entrance cell or -1. The button is enabled only on a
				// regular level that has no entrance yet.
				int pos = SubFloors.forceAttic( level );
				if ( pos == -1 ) {
					GLog.w( Messages.get(SubFloorTool.class, "msg_gen_fail") );
				} else {
					GameScene.updateMap( pos );
					GameScene.updateFog();
					flashCell( pos );
					GLog.p( Messages.get(SubFloorTool.class, "msg_gen_ok", cellCoords(pos)) );
					reopenFloor( this );
				}
			} ).enable( !has && regular );

			button( Messages.get(SubFloorTool.class, "btn_reroll"), false, () -> {
				// oldPos is read before the reroll, and its tile is redrawn in both outcomes. When
				// newPos is -1, the tile at level.subEntrance is redrawn as well and the window is
				// rebuilt.
				int oldPos = level.subEntrance;
				int newPos = SubFloors.rerollAttic( level );
				GameScene.updateMap( oldPos );
				if ( newPos == -1 ) {
					GLog.w( Messages.get(SubFloorTool.class, "msg_reroll_none") );
					GameScene.updateMap( level.subEntrance );
					reopenFloor( this );
				} else {
					GameScene.updateMap( newPos );
					markMappedCells( level, new int[]{ newPos, SubFloors.frontCell( level, newPos ) } );
					focusCell( newPos );
					GLog.p( Messages.get(SubFloorTool.class, "msg_reroll_ok", cellCoords(oldPos), cellCoords(newPos)) );
					reopenFloor( this );
				}
			} ).enable( has && regular );

			button( Messages.get(SubFloorTool.class, "btn_tp_ent"), false, () -> {
				hide();
				// The target is a standable cell at or next to the entrance's front cell, not the
				// entrance cell itself.
				teleportHero( hero, findStandCell( level, SubFloors.frontCell( level, entrance ) ) );
			} ).enable( has );

			button( Messages.get(SubFloorTool.class, "btn_enter_attic"), false, () -> {
				// A hidden entrance is discovered before the transition is looked up. A null
				// transition leaves the window open with a warning; a false result from
				// activateTransition is reported as a locked floor.
				if ( !level.subEntranceFound ) level.discover( entrance );
				LevelTransition transition = SubFloors.entranceTransition( level );
				if ( transition == null ) {
					GLog.w( Messages.get(SubFloorTool.class, "msg_no_transition") );
					return;
				}
				hide();
				if ( !level.activateTransition( hero, transition ) ) {
					GLog.w( Messages.get(SubFloorTool.class, "msg_floor_locked") );
				}
			} ).enable( has );
		}

		/**
		 * A full-width button takes a whole row; half-width buttons fill two 67-pixel columns at x
		 * = 0 and x = 69. Example: starting at col 0 and pos P, the first half-width button goes
		 * to (0, P) and sets col to 1, and the second goes to (69, P) and moves pos to P + 18.
		 * Every call in this class passes false.
		 */
		private RedButton button( String text, boolean fullWidth, Runnable action ) {
			RedButton btn = new RedButton( text, 8 ) {
				@Override
				public void onClick() {
					action.run();
				}
			};

			// A pending left-column button is closed off first, so a full-width button always
			// starts its own row.
			if ( fullWidth && col == 1 ) {
				pos += BTN_HEIGHT + 2;
				col = 0;
			}
			if ( fullWidth ) {
				btn.setRect( 0, pos, WIDTH, BTN_HEIGHT );
				pos += BTN_HEIGHT + 2;
				col = 0;
			} else {
				btn.setRect( col * 69f, pos, 67f, BTN_HEIGHT );
				if ( col == 1 ) {
					pos += BTN_HEIGHT + 2;
					col = 0;
				} else {
					col = 1;
				}
			}
			add( btn );
			return btn;
		}

		/**
		 * The text wraps at the window width, and the next widget starts 4 pixels below it.
		 */
		private void info( String text ) {
			RenderedTextBlock block = PixelScene.renderTextBlock( text, 6 );
			block.maxWidth( WIDTH );
			block.setPos( 0, pos );
			add( block );
			pos = block.bottom() + 4;
		}

		/**
		 * A new instance re-reads Dungeon.level and rebuilds every label and enabled state.
		 */
		private void reopen() {
			hide();
			GameScene.show( new WndSubFloor() );
		}
	}
}
