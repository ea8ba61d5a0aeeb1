/*
 * Test-mode item that paints a chosen special room into the current level, centred on a tapped
 * cell. The player's options live in this item's fields: room kind, orchard width, whether to drop
 * a key and whether to reveal the area. They are edited through the inner WndRoomSelect window and
 * saved to and restored from the item's bundle. The "place" action and the window's place button
 * both hand the shared placer listener to GameScene's cell selector. That listener sizes the room
 * with the same getters the messages use, checks bounds, paints the room with a locked door on its
 * bottom edge, refreshes level and scene, and ends the hero's action.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.newrooms.BunkerRoom;
import com.obletra.shatteredpixeldungeon.levels.newrooms.ShelfLineRoom;
import com.obletra.shatteredpixeldungeon.levels.newrooms.StatueTrinketRoom;
import com.obletra.shatteredpixeldungeon.levels.newrooms.WishingWellRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.ClockTowerLibraryMachineRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.OrchardRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.ui.CheckBox;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * 房间放置器——在地牢中放置各种特殊小房间。
 *
 * 房间以点击位置为中心生成，自动门连接，可选掉落钥匙、迷雾开关。
 */
public class RoomPlacer extends TestItem {

    // -----------------------------------------------------------------------
    //  房间编号
    // -----------------------------------------------------------------------
    private static final int ROOM_ORCHARD    = 0;
    /**
     * Ids are stored in selectedRoom and in the bundle; no room uses id 4, and a stored 4 is read
     * back as the orchard in restoreFromBundle.
     */
    private static final int ROOM_BUNKER     = 1;
    private static final int ROOM_STATUE     = 2;
    private static final int ROOM_SHELF      = 3;
    private static final int ROOM_WISHING    = 5;
    private static final int ROOM_TYPESETTER = 6;

    // -----------------------------------------------------------------------
    //  状态
    // -----------------------------------------------------------------------
    private int     selectedRoom = ROOM_ORCHARD;
    /**
     * Only matters for the orchard, where it switches both the size (10x6 instead of 7x7) and the
     * flag passed to OrchardRoom.
     */
    private boolean orchardWide  = false;
    /**
     * Both flags default to true, and restoreFromBundle keeps these defaults when the bundle lacks
     * their keys.
     */
    private boolean dropKey      = true;
    private boolean revealFog    = true;

    // -----------------------------------------------------------------------
    //  构造
    // -----------------------------------------------------------------------
    public RoomPlacer() {
        // Makes "place" the default action, so the default use goes straight to cell selection
        // through execute without opening the window.
        image = ItemSpriteSheet.BEACON;
        defaultAction = "place";
    }

    // -----------------------------------------------------------------------
    //  放置回调
    // -----------------------------------------------------------------------
    private final CellSelector.Listener placer = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer target) {
            // A null target means the selection was cancelled; every exit of this method calls
            // curUser.next(), so the hero's action finishes whether or not a room is placed.
            if (target == null || Dungeon.level == null) {
                // 取消选择时结束行为
                if (curUser != null) curUser.next();
                return;
            }

            int width  = getRoomWidth();
            int height = getRoomHeight();
            // The tapped cell becomes the centre. For an odd size it is exact: width 7 gives
            // leftOff 3 and spans col-3..col+3. The wide orchard's width 10 gives leftOff 5 and
            // spans col-5..col+4.
            int leftOff = width  / 2;
            int topOff  = height / 2;

            // Cell indices are row-major: in a level 32 cells wide, cell 100 is column 4, row 3.
            int cellCol = target % Dungeon.level.width();
            int cellRow = target / Dungeon.level.width();

            int left   = cellCol - leftOff;
            int top    = cellRow - topOff;
            int right  = left + width  - 1;
            int bottom = top  + height - 1;

            // The rectangle must leave at least one cell free on every side of the map. Continuing
            // the example, a 7x7 room at column 4, row 3 gets left 1 and top 0, so top < 1 rejects
            // it and nothing is painted.
            if (left < 1 || top < 1
                    || right  >= Dungeon.level.width()  - 1
                    || bottom >= Dungeon.level.height() - 1) {
                GLog.w(Messages.get(RoomPlacer.class, "out_of_bounds"));
                if (curUser != null) curUser.next();
                return;
            }

            // 创建对应房间对象
            Room room;
            // For unknown ids the default branch builds a narrow orchard, and
            // getRoomWidth/getRoomHeight fall back to 7x7 for the same ids, so the checked size
            // and the painted room agree.
            switch (selectedRoom) {
                case ROOM_BUNKER:   room = new BunkerRoom();             break;
                case ROOM_STATUE:   room = new StatueTrinketRoom();      break;
                case ROOM_SHELF:    room = new ShelfLineRoom();          break;
                case ROOM_WISHING:  room = new WishingWellRoom();        break;
                case ROOM_TYPESETTER: room = new ClockTowerLibraryMachineRoom(); break;
                case ROOM_ORCHARD:  room = new OrchardRoom(orchardWide);  break;
                default:            room = new OrchardRoom(false);  break;
            }

            // Bounds are inclusive, which is why right and bottom were computed as left+width-1
            // and top+height-1.
            room.set(left, top, right, bottom);

            // 连接默认门（与点击位置同列）
            Room.Door door = new Room.Door(cellCol, room.bottom);
            door.set(Room.Door.Type.LOCKED);
            room.connected.put(room, door);

            // 执行绘制
            room.paint(Dungeon.level);

            // 写入门的地形
            Level.set(Dungeon.level.pointToCell(door), 10, Dungeon.level);

            // 更新地图标记
            Dungeon.level.cleanWalls();
            // Rebuilt after the door terrain is written and walls are cleaned, so the per-cell
            // flags reflect the new tiles before mobs are shown and the map is redrawn.
            Dungeon.level.buildFlagMaps();

            // 渲染新生怪物 Sprite
            for (Mob m : new ArrayList<>(Dungeon.level.mobs)) {
                // Only mobs still lacking a sprite are added to the scene, so mobs already on
                // screen are not added twice; the loop runs over a copy of the mob list.
                if (m.sprite == null) GameScene.add(m);
            }
            // 渲染新生 CustomTilemap
            if (Dungeon.level.customTiles != null) {
                // Every custom tilemap of the level is passed to the scene, including ones that
                // existed before this placement.
                for (CustomTilemap ct : Dungeon.level.customTiles) {
                    GameScene.add(ct, false);
                }
            }

            // 迷雾处理
            if (revealFog) {
                // Marks every cell of the inclusive room rectangle as visited and mapped;
                // BufferUtils2.cellOf is called with the row before the column.
                for (int y = room.top; y <= room.bottom; y++) {
                    for (int x = room.left; x <= room.right; x++) {
                        int cell = BufferUtils2.cellOf(Dungeon.level, y, x);
                        Dungeon.level.visited[cell] = true;
                        Dungeon.level.mapped[cell]  = true;
                    }
                }
            }
            // Runs whether or not the fog option is on, so the new terrain is redrawn either way.
            GameScene.updateMap();

            // 掉落开门钥匙
            if (dropKey) {
                // The key is an IronKey for the current depth, dropped at the hero's position
                // rather than at the room, and its sprite plays the drop animation.
                Dungeon.level.drop(new IronKey(Dungeon.depth), Dungeon.hero.pos)
                        .sprite.drop();
            }

            // Recomputes the hero's view after the terrain change, then the flash, sound and
            // success message report the room title and size.
            Dungeon.observe();
            GameScene.flash(0xFFFFFF);
            Sample.INSTANCE.play("sounds/rocks.mp3");
            GLog.p(Messages.get(RoomPlacer.class, "place_success",
                    getRoomTitle(selectedRoom, orchardWide), width, height));
            // 放置完成后结束物品行为
            if (curUser != null) curUser.next();
        }

        @Override
        public String prompt() {
            // The prompt shows the current title and size from the same getters the placement
            // uses, so it matches what will be painted.
            return Messages.get(RoomPlacer.class, "place_prompt",
                    getRoomTitle(selectedRoom, orchardWide),
                    getRoomWidth(), getRoomHeight());
        }
    };

    // -----------------------------------------------------------------------
    //  宽高计算
    // -----------------------------------------------------------------------
    public int getRoomWidth() {
        // Widths are in cells; onSelect uses this method both for the bounds check and for the
        // success message. The wide orchard is 10 wide, the narrow one 7, and the typesetter 9.
        switch (selectedRoom) {
            case ROOM_ORCHARD:    return orchardWide ? 10 : 7;
            case ROOM_BUNKER:     return 7;
            case ROOM_STATUE:     return 7;
            case ROOM_SHELF:      return 7;
            case ROOM_WISHING:    return 7;
            case ROOM_TYPESETTER: return 9;
            default:              return 7;
        }
    }

    /**
     * Heights pair with getRoomWidth case by case; the bunker and the wide orchard are the only
     * rooms 6 rows tall.
     */
    public int getRoomHeight() {
        switch (selectedRoom) {
            case ROOM_ORCHARD:    return orchardWide ? 6 : 7;
            case ROOM_BUNKER:     return 6;
            case ROOM_STATUE:     return 7;
            case ROOM_SHELF:      return 7;
            case ROOM_WISHING:    return 7;
            case ROOM_TYPESETTER: return 9;
            default:              return 7;
        }
    }

    /**
     * Static, so callers pass the room id and the width flag explicitly; ids with no case, such as
     * 4, get the room_default message.
     */
    public static String getRoomTitle(int room, boolean orchardWide) {
        switch (room) {
            case ROOM_BUNKER:     return Messages.get(RoomPlacer.class, "room_bunker");
            case ROOM_STATUE:     return Messages.get(RoomPlacer.class, "room_statue");
            case ROOM_SHELF:      return Messages.get(RoomPlacer.class, "room_shelf");
            case ROOM_WISHING:    return Messages.get(RoomPlacer.class, "room_wishing");
            case ROOM_TYPESETTER: return Messages.get(RoomPlacer.class, "room_typesetter");
            case ROOM_ORCHARD:    return orchardWide
                    ? Messages.get(RoomPlacer.class, "room_orchard_wide")
                    : Messages.get(RoomPlacer.class, "room_orchard_narrow");
            default:              return Messages.get(RoomPlacer.class, "room_default");
        }
    }

    // -----------------------------------------------------------------------
    //  Item 接口
    // -----------------------------------------------------------------------
    @Override
    public String name() {
        // The name embeds the current room title, so it changes as selections are made in the
        // window.
        return Messages.get(this, "name", getRoomTitle(selectedRoom, orchardWide));
    }

    @Override
    public String desc() {
        // Fills four slots: room title, width, height, then the key and fog option texts chosen
        // from the two flags.
        return Messages.get(this, "desc",
                getRoomTitle(selectedRoom, orchardWide),
                getRoomWidth(), getRoomHeight(),
                Messages.get(this, dropKey ? "key_drop" : "key_nodrop"),
                Messages.get(this, revealFog ? "fog_reveal" : "fog_keep"));
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        // The two actions are appended after whatever the base item offers.
        ArrayList<String> actions = super.actions(hero);
        actions.add("place");
        actions.add("select");
        return actions;
    }

    @Override
    public String actionName(String action, Hero hero) {
        if (action.equals("place"))  return Messages.get(this, "ac_place");
        if (action.equals("select")) return Messages.get(this, "ac_select");
        return super.actionName(action, hero);
    }

    @Override
    public void execute(Hero hero, String action) {
        // The base execute runs first; "place" then starts cell selection with the shared placer
        // and "select" opens the settings window, while other actions are left to the base class.
        super.execute(hero, action);
        if (action.equals("place")) {
            GameScene.selectCell(placer);
        } else if (action.equals("select")) {
            GameScene.show(new WndRoomSelect());
        }
    }

    // -----------------------------------------------------------------------
    //  存档
    // -----------------------------------------------------------------------
    private static final String SELECTED_ROOM_KEY = "selected_room";
    private static final String ORCHARD_WIDE_KEY   = "orchard_wide";
    private static final String DROP_KEY_KEY       = "drop_key";
    private static final String REVEAL_FOG_KEY     = "reveal_fog";

    @Override
    public void storeInBundle(Bundle bundle) {
        // All four settings are saved, so the chosen room and options survive a save and reload.
        super.storeInBundle(bundle);
        bundle.put(SELECTED_ROOM_KEY, selectedRoom);
        bundle.put(ORCHARD_WIDE_KEY,  orchardWide);
        bundle.put(DROP_KEY_KEY,      dropKey);
        bundle.put(REVEAL_FOG_KEY,    revealFog);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        selectedRoom = bundle.getInt(SELECTED_ROOM_KEY);
        if (selectedRoom == 4) selectedRoom = ROOM_ORCHARD;  // 编号 4 映射为果园

        orchardWide = bundle.getBoolean(ORCHARD_WIDE_KEY);
        // orchardWide is read unconditionally, but the key and fog flags are overwritten only when
        // present, otherwise keeping their defaults of true.
        if (bundle.contains(DROP_KEY_KEY))   dropKey   = bundle.getBoolean(DROP_KEY_KEY);
        if (bundle.contains(REVEAL_FOG_KEY)) revealFog = bundle.getBoolean(REVEAL_FOG_KEY);
    }

    // -----------------------------------------------------------------------
    //  房间选择窗口
    // -----------------------------------------------------------------------
    public class WndRoomSelect extends Window {
        /**
         * Widgets are kept as fields so layoutComponents and refreshUi can reach them after
         * construction.
         */
        private RenderedTextBlock txtTitle;
        private RenderedTextBlock txtCurrent;

        private RedButton btnOrchard;
        private RedButton btnBunker;
        private RedButton btnStatue;
        private RedButton btnShelf;
        private RedButton btnWishing;
        private RedButton btnTypesetter;

        private CheckBox  cbWide;
        private CheckBox  cbKey;
        private CheckBox  cbFog;

        private RedButton btnPlace;
        private RedButton btnClose;

        /**
         * As an inner class, every button and checkbox writes straight into the enclosing item's
         * fields. Widgets are created and added first, then positioned and coloured, because
         * refreshUi needs all six room buttons, cbWide and txtCurrent to exist.
         */
        public WndRoomSelect() {
            resize(144, 192);

            txtTitle = PixelScene.renderTextBlock(
                    Messages.get(RoomPlacer.class, "wnd_title"), 9);
            txtTitle.hardlight(TITLE_COLOR);
            add(txtTitle);

            txtCurrent = PixelScene.renderTextBlock("", 7);
            add(txtCurrent);

            // ---- 房间按钮列表 ----
            btnOrchard = new RedButton(Messages.get(RoomPlacer.class, "btn_orchard"), 8) {
                @Override public void onClick() {
                    // Each room button only changes selectedRoom and refreshes the highlighting;
                    // placing happens from btnPlace or the item's place action.
                    selectedRoom = ROOM_ORCHARD; refreshUi();
                }
            };
            btnOrchard.leftJustify = true;
            add(btnOrchard);

            btnBunker = new RedButton(Messages.get(RoomPlacer.class, "btn_bunker"), 8) {
                @Override public void onClick() {
                    selectedRoom = ROOM_BUNKER; refreshUi();
                }
            };
            btnBunker.leftJustify = true;
            add(btnBunker);

            btnStatue = new RedButton(Messages.get(RoomPlacer.class, "btn_statue"), 8) {
                @Override public void onClick() {
                    selectedRoom = ROOM_STATUE; refreshUi();
                }
            };
            btnStatue.leftJustify = true;
            add(btnStatue);

            btnShelf = new RedButton(Messages.get(RoomPlacer.class, "btn_shelf"), 8) {
                @Override public void onClick() {
                    selectedRoom = ROOM_SHELF; refreshUi();
                }
            };
            btnShelf.leftJustify = true;
            add(btnShelf);

            btnWishing = new RedButton(Messages.get(RoomPlacer.class, "btn_wishing"), 8) {
                @Override public void onClick() {
                    selectedRoom = ROOM_WISHING; refreshUi();
                }
            };
            btnWishing.leftJustify = true;
            add(btnWishing);

            btnTypesetter = new RedButton(Messages.get(RoomPlacer.class, "btn_typesetter"), 8) {
                @Override public void onClick() {
                    selectedRoom = ROOM_TYPESETTER; refreshUi();
                }
            };
            btnTypesetter.leftJustify = true;
            add(btnTypesetter);

            // ---- 选项 ----
            cbWide = new CheckBox(Messages.get(RoomPlacer.class, "cb_wide")) {
                @Override
                public void onClick() {
                    // super.onClick toggles the box first, so checked() already returns the new
                    // state; refreshUi follows because the wide flag changes the shown title and
                    // size.
                    super.onClick();
                    orchardWide = checked();
                    refreshUi();
                }
            };
            // Each checkbox starts from the item's current value, which may have been restored
            // from the bundle.
            cbWide.checked(orchardWide);
            add(cbWide);

            cbKey = new CheckBox(Messages.get(RoomPlacer.class, "cb_key")) {
                @Override
                public void onClick() {
                    super.onClick();
                    // No refresh here, since the key and fog flags appear neither in txtCurrent
                    // nor in the button colours.
                    dropKey = checked();
                }
            };
            cbKey.checked(dropKey);
            add(cbKey);

            cbFog = new CheckBox(Messages.get(RoomPlacer.class, "cb_fog")) {
                @Override
                public void onClick() {
                    super.onClick();
                    revealFog = checked();
                }
            };
            cbFog.checked(revealFog);
            add(cbFog);

            // ---- 底部按钮 ----
            btnPlace = new RedButton(Messages.get(RoomPlacer.class, "btn_place"), 8) {
                @Override public void onClick() {
                    // The window is hidden before selection starts so the map can be tapped; the
                    // listener then ends the action as usual.
                    hide();
                    GameScene.selectCell(placer);
                }
            };
            add(btnPlace);

            btnClose = new RedButton(Messages.get(RoomPlacer.class, "btn_close"), 8) {
                @Override public void onClick() {
                    hide();
                    // Closing without placing still ends the hero's action, just like a cancelled
                    // selection.
                    if (curUser != null) curUser.next();
                }
            };
            add(btnClose);

            layoutComponents(144, 192);
            refreshUi();
        }

        private void layoutComponents(int width, int height) {
            txtTitle.setPos(2, 2);
            txtCurrent.setPos(2, 14);

            // Room buttons are 14 tall on a 16 step from y 26, giving rows 26 through 106. The
            // checkboxes start at 26 + 96 = 122 and step by 15 to 152. The bottom buttons sit 20
            // above the 192 bottom, at 172.
            int btnGap = 16;
            btnOrchard.setRect(2, 26, width - 4, 14);
            btnBunker.setRect(2, 26 + btnGap, width - 4, 14);
            btnStatue.setRect(2, 26 + btnGap * 2, width - 4, 14);
            btnShelf.setRect(2, 26 + btnGap * 3, width - 4, 14);
            btnWishing.setRect(2, 26 + btnGap * 4, width - 4, 14);
            btnTypesetter.setRect(2, 26 + btnGap * 5, width - 4, 14);

            int cbY = 26 + btnGap * 6;
            cbWide.setRect(2, cbY, width - 4, 13);
            cbKey.setRect(2, cbY + 15, width - 4, 13);
            cbFog.setRect(2, cbY + 30, width - 4, 13);

            // Place spans x 2 to 100 and close spans x 102 to 142, leaving a 2-pixel gap and
            // margin in the 144 width.
            btnPlace.setRect(2, height - 20, width - 46, 18);
            btnClose.setRect(width - 42, height - 20, 40, 18);
        }

        private void refreshUi() {
            // The selected room's button turns yellow and the rest stay white.
            int colorSelected = 0xFFFF44;
            int colorNormal   = 0xFFFFFF;

            btnOrchard.textColor(selectedRoom == ROOM_ORCHARD    ? colorSelected : colorNormal);
            btnBunker.textColor(selectedRoom == ROOM_BUNKER      ? colorSelected : colorNormal);
            btnStatue.textColor(selectedRoom == ROOM_STATUE      ? colorSelected : colorNormal);
            btnShelf.textColor(selectedRoom == ROOM_SHELF        ? colorSelected : colorNormal);
            btnWishing.textColor(selectedRoom == ROOM_WISHING    ? colorSelected : colorNormal);
            btnTypesetter.textColor(selectedRoom == ROOM_TYPESETTER ? colorSelected : colorNormal);

            // The wide option applies only to the orchard, so for other rooms the box is disabled
            // and drawn at 40% opacity while its checked state is kept.
            cbWide.active = (selectedRoom == ROOM_ORCHARD);
            cbWide.alpha(selectedRoom == ROOM_ORCHARD ? 1.0f : 0.4f);

            txtCurrent.text(Messages.get(RoomPlacer.class, "cur_fmt",
                    getRoomTitle(selectedRoom, orchardWide),
                    getRoomWidth(), getRoomHeight()));
            txtCurrent.hardlight(0x88FF88);
        }
    }
}
