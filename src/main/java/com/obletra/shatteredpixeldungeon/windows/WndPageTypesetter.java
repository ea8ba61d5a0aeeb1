/*
 * Shows a modal sliding-block puzzle window over a 5-column, 6-row board. Piece positions, legal
 * moves, reachability and undo history all come from static ClockTowerLibraryQuest calls; the
 * window only reads that state and asks for slides. Taps reach clickBoardCell through BoardStage's
 * grid of buttons, and each tap slides a piece, selects it to wait for a destination tap, or just
 * inspects it. refreshAfterBoardMutation then resyncs the level and redraws every panel. The
 * nested components share the outer selection, inspection, feedback and tween fields, and each
 * rebuilds its drawing from scratch. When Gdx.app is null, text becomes raw keys and drawing,
 * tiles and sound are skipped.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.PageTypesetterTile;
import com.obletra.shatteredpixeldungeon.levels.subfloor.ClockTowerLibraryQuest;
import com.obletra.shatteredpixeldungeon.levels.subfloor.PageLibraryLevel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.GridBox;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;
import java.util.List;

import layout.ViewAlignment;
import com.badlogic.gdx.Gdx;
import app.util.random.LevelEffectCallback;

/**
 * Window sizes are fixed once in the constructor from orientation and UI camera width. Afterwards
 * only the interaction fields change, each time a tap or button press leads to
 * refreshAfterBoardMutation.
 */
public class WndPageTypesetter extends SafeWindow {

    // -------------------------------------------------------------------------
    // Layout constants — set in the constructor from the UI camera width
    // -------------------------------------------------------------------------
    private final int CELL;
    /**
     * GAP is the pixel spacing between neighbouring board slots, both horizontally and vertically;
     * the hit grid and the block widths use it too.
     */
    private final int GAP;
    /**
     * WELL_PAD is the horizontal inset of the slot grid from the board's left and right edges;
     * slotLeft starts counting from it.
     */
    private final int WELL_PAD;
    /**
     * RAIL is the height of the strips above and below the slot grid that hold the exit and
     * entrance badges; slotTop starts counting from it.
     */
    private final int RAIL;
    /**
     * BOARD_W is 2*WELL_PAD + 5*CELL + 4*GAP. That gives 6 + 115 + 8 = 129 px in landscape and 6 +
     * 100 + 8 = 114 px in portrait.
     */
    private final int BOARD_W;
    /** Landscape only: inspector + controls column width (zero in portrait). */
    private final int RIGHT_COL_W;
    /** Window width — set at construction time. */
    private final int winW;
    /** {@code RAIL + 6*CELL + 5*GAP + RAIL} px */
    private final int BOARD_H;
    /**
     * Fixed for the window's lifetime; chooses the two-column or stacked arrangement in buildBody
     * and a few font and swatch sizes in the components.
     */
    private final boolean landscapeLayout;

    // -------------------------------------------------------------------------
    // Interaction state
    // -------------------------------------------------------------------------
    private ClockTowerLibraryQuest.PieceType selectedPiece = null;
    /** Last room touched on the board — drives inspector text. */
    private ClockTowerLibraryQuest.PieceType inspectedPiece = null;
    /**
     * Shown as the hint when no higher-priority hint applies in computeHintText; null lets the
     * default hints through.
     */
    private String lastFeedbackText = null;

    // Slide animation
    private ClockTowerLibraryQuest.PieceType tweenType = null;
    /**
     * Tween endpoints are board cell coordinates, not pixels; BoardStage converts them with
     * slotLeft and slotTop while interpolating.
     */
    private int tweenFromCol, tweenFromRow, tweenToCol, tweenToRow;
    /**
     * A value of 1 means no slide is animating; startSlideTween resets it to 0 and
     * BoardStage.update advances it back to 1.
     */
    private float tweenProgress = 1f;

    /**
     * All component references stay null until buildBody runs, which is why
     * refreshAfterBoardMutation null-checks each one.
     */
    private HeaderBanner headerBanner;
    private StatusStrip statusStrip;
    private CategoryLegend legendBar;
    private BoardStage boardStage;
    private RoomInspectorCard inspectorCard;
    private TypesetterActionButton undoBtn;
    private TypesetterActionButton resetBtn;
    private TypesetterActionButton actionBtn;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------
    public WndPageTypesetter() {
        super(null);
        // Puzzle state must exist before any later code queries moves, pieces or reachability from
        // ClockTowerLibraryQuest.
        ClockTowerLibraryQuest.ensureInitialized();

        landscapeLayout = isLandscapeScreen();

        // Falls back to a 160 px width when no UI camera exists yet, so the size maths still gives
        // usable values.
        int screenW = PixelScene.uiCamera != null ? PixelScene.uiCamera.width : 160;
        if (landscapeLayout) {
            CELL = 23;
            GAP = 2;
            WELL_PAD = 3;
            RAIL = 11;
            BOARD_W = WELL_PAD * 2 + (5 * CELL + 4 * GAP);
            // The right column is clamped to 118..140 px. With screenW 320: 320 - 129 - 28 = 163,
            // clamped to 140.
            RIGHT_COL_W = Math.max(118, Math.min(140, screenW - BOARD_W - 28));
            // The extra 6 matches the HBox gap between board and column in buildBody, and the 4
            // matches content padding of 2 on each side. Example: 129 + 6 + 140 + 4 = 279.
            winW = BOARD_W + 6 + RIGHT_COL_W + 4;
        } else {
            CELL = 20;
            GAP = 2;
            WELL_PAD = 3;
            RAIL = 10;
            BOARD_W = WELL_PAD * 2 + (5 * CELL + 4 * GAP);
            RIGHT_COL_W = 0;
            // Portrait width stays between BOARD_W + 4 (118) and 125. A 160 px screen gives
            // min(125, 150) = 125; a 100 px screen gives max(118, 90) = 118.
            winW = Math.max(BOARD_W + 4, Math.min(125, screenW - 10));
        }
        // Landscape: 11 + 138 + 10 + 11 = 170 px. Portrait: 10 + 120 + 10 + 10 = 150 px.
        BOARD_H = RAIL + 6 * CELL + 5 * GAP + RAIL;

        // Every final layout field is assigned above this call, so anything it triggers reads
        // final values.
        initLayout(winW, maxScreenHeight(10));
    }

    /**
     * Without a Gdx application, orientation is judged directly from the Game width and height.
     */
    private static boolean isLandscapeScreen() {
        if (Gdx.app != null) {
            return PixelScene.landscape();
        }
        return Game.width > Game.height;
    }

    private static String uiMsg(String key, Object... args) {
        // With no Gdx application the key itself is returned, so text-driven logic still runs on
        // readable strings.
        return Gdx.app != null ? Messages.get(WndPageTypesetter.class, key, args) : key;
    }

    // -------------------------------------------------------------------------
    // Window body + invalidation
    // -------------------------------------------------------------------------

    @Override
    public void buildBody(VBox content) {
        // Passed to every component; each skips sprite, text and colour drawing when it is false
        // but still takes its size.
        final boolean uiReady = Gdx.app != null;

        final Level lvl = Dungeon.level;
        // The found transition, or null, decides both the primary button's label and what it does
        // when pressed.
        LevelTransition exitTr = findDescendTransition(lvl);

        headerBanner = new HeaderBanner(uiReady);
        statusStrip = new StatusStrip(uiReady);
        legendBar = new CategoryLegend(uiReady);
        boardStage = new BoardStage(uiReady);
        createActionButtons(uiReady, exitTr);

        // Landscape puts the board on the left and stacks banner, status, legend, inspector and
        // buttons in a right column; portrait stacks everything under the banner.
        if (landscapeLayout) {
            content.pad(2).gap(2);

            HBox upper = new HBox();
            upper.gap(6);
            upper.addItem(boardStage, BOARD_W, BOARD_H, LayoutAlign.START);

            VBox rightColumn = new VBox();
            rightColumn.gap(4);
            rightColumn.addItem(headerBanner, RIGHT_COL_W, 19f, LayoutAlign.STRETCH);
            rightColumn.addItem(statusStrip, RIGHT_COL_W, 15f, LayoutAlign.STRETCH);
            rightColumn.addItem(legendBar, RIGHT_COL_W, 26f, LayoutAlign.STRETCH);
            // The inspector is built here, not with the other components, because its width and
            // minimum height depend on the chosen arrangement. It is measured before being added
            // so the VBox gets its real height.
            inspectorCard = new RoomInspectorCard(uiReady, RIGHT_COL_W, 52f);
            inspectorCard.syncAndRefresh();
            rightColumn.addItem(inspectorCard, LayoutAlign.STRETCH);

            HBox actionRow = new HBox();
            actionRow.gap(3);
            actionRow.addFlex(undoBtn, 1f, LayoutAlign.STRETCH);
            actionRow.addFlex(resetBtn, 1f, LayoutAlign.STRETCH);
            rightColumn.addItem(actionRow, RIGHT_COL_W, 18f, LayoutAlign.STRETCH);
            rightColumn.addItem(actionBtn, RIGHT_COL_W, 20f, LayoutAlign.STRETCH);

            upper.addItem(rightColumn, RIGHT_COL_W, -1f, LayoutAlign.START);

            content.addItem(upper, winW - 4f, -1f, LayoutAlign.CENTER);
        } else {
            content.pad(1).gap(2);

            // Leaves room for content.pad(1) on each side: a 125 px window gives 123 px rows.
            float innerW = winW - 2f;
            content.addItem(headerBanner, innerW, 17f, LayoutAlign.STRETCH);
            content.addItem(statusStrip, innerW, 13f, LayoutAlign.STRETCH);
            content.addItem(legendBar, innerW, 14f, LayoutAlign.STRETCH);
            content.addItem(boardStage, BOARD_W, BOARD_H, LayoutAlign.CENTER);
            inspectorCard = new RoomInspectorCard(uiReady, innerW, 24f);
            inspectorCard.syncAndRefresh();
            content.addItem(inspectorCard, LayoutAlign.STRETCH);

            HBox actionRow = new HBox();
            actionRow.gap(3);
            actionRow.addFlex(undoBtn, 1f, LayoutAlign.STRETCH);
            actionRow.addFlex(resetBtn, 1f, LayoutAlign.STRETCH);
            // The primary button gets weight 1.35 against 1 and 1. With 123 px minus two 3 px
            // gaps, 117 / 3.35 ≈ 34.9 px each for undo and reset and about 47.2 px for the primary
            // button.
            actionRow.addFlex(actionBtn, 1.35f, LayoutAlign.STRETCH);
            content.addItem(actionRow, innerW, 18f, LayoutAlign.STRETCH);
        }

        // Now that every component is placed, all are refreshed against the current puzzle state,
        // and the inspector is measured again at its final position.
        syncActionButtonsState();
        headerBanner.refresh();
        statusStrip.refresh();
        legendBar.refresh();
        boardStage.refreshVisuals();
        inspectorCard.syncAndRefresh();
    }

    /**
     * Linear scan that returns the first BRANCH_EXIT transition with destBranch 11. It returns
     * null when the level or its transition list is missing or nothing matches.
     */
    private static LevelTransition findDescendTransition(Level lvl) {
        if (lvl == null || lvl.transitions == null) {
            return null;
        }
        ArrayList<LevelTransition> ts = lvl.transitions;
        int i = 0;
        while (i < ts.size()) {
            LevelTransition tr = ts.get(i);
            if (tr.type == LevelTransition.Type.BRANCH_EXIT && tr.destBranch == 11) {
                return tr;
            }
            i++;
        }
        return null;
    }

    /**
     * Buttons are anonymous subclasses that forward clicks to window methods. exitTr is captured
     * by the primary button so its action matches the label chosen here.
     */
    private void createActionButtons(boolean uiReady, LevelTransition exitTr) {
        undoBtn = new TypesetterActionButton(uiReady, uiMsg("btn_undo"), false) {
            @Override
            public void onClick() {
                onUndoClicked();
            }
        };
        resetBtn = new TypesetterActionButton(uiReady, uiMsg("btn_reset"), false) {
            @Override
            public void onClick() {
                onResetClicked();
            }
        };
        // The label and the later action both follow exitTr: descend when an exit was found,
        // otherwise close.
        String primaryLabel = exitTr != null ? uiMsg("btn_descend") : uiMsg("btn_close");
        actionBtn = new TypesetterActionButton(uiReady, primaryLabel, true) {
            @Override
            public void onClick() {
                onPrimaryAction(exitTr);
            }
        };
    }

    /**
     * The message key is "piece_" plus the piece id, so every piece type needs a matching entry.
     */
    private String pieceDisplayName(ClockTowerLibraryQuest.PieceType pt) {
        return uiMsg("piece_" + pt.id);
    }

    /**
     * Fills inspect_fmt with three arguments in order: category name, piece name, then the
     * category's brief text.
     */
    private String formatRoomInspectLine(ClockTowerLibraryQuest.PieceType pt) {
        String cat = uiMsg("cat_" + pt.category.id);
        return uiMsg("inspect_fmt", cat, pieceDisplayName(pt), uiMsg("cat_brief_" + pt.category.id));
    }

    /**
     * Returns RGB without alpha because the values go to hardlight on text; categories not listed
     * fall to the slate default.
     */
    private static int categoryAccentTextColor(ClockTowerLibraryQuest.RoomCategory c) {
        switch (c) {
            case MONSTER:
                return 0xfca5a5;
            case ELITE:
                return 0xd8b4fe;
            case ITEM:
                return 0xfde68a;
            case TRAP:
                return 0xfdba74;
            case STUDY:
                return 0x7dd3fc;
            case HALL:
                return 0xe7dec8;
            default:
                return 0xcbd5e1;
        }
    }

    /**
     * Returns opaque ARGB because the values are used as ColorBlock fills for swatches, dots,
     * stripes and pill frames.
     */
    private static int categoryDotColor(ClockTowerLibraryQuest.RoomCategory c) {
        switch (c) {
            case MONSTER:
                return 0xffdc2626;
            case ELITE:
                return 0xff9333ea;
            case ITEM:
                return 0xffd97706;
            case TRAP:
                return 0xffea580c;
            case STUDY:
                return 0xff0284c7;
            case HALL:
                return 0xff8c7352;
            default:
                return 0xff64748b;
        }
    }

    /**
     * Colour priority is selection, then both goals met, then the inspected piece's category, then
     * exit only, then palette body text. The inspected piece outranks the exit-only state here,
     * unlike the text order in computeHintText.
     */
    private int computeHintColor() {
        if (selectedPiece != null) {
            return 0x86efac;
        }
        if (ClockTowerLibraryQuest.isExitReachable() && ClockTowerLibraryQuest.isRuneChamberMerged()) {
            return 0xfde047;
        }
        if (inspectedPiece != null) {
            return categoryAccentTextColor(inspectedPiece.category);
        }
        if (ClockTowerLibraryQuest.isExitReachable()) {
            return 0x4ade80;
        }
        return LibraryThemePalette.current().bodyText;
    }

    /**
     * Text priority: selection prompt; both goals met (bonus or plain); exit reachable with no
     * feedback pending; pending feedback; default tap prompt. The number 45 is passed as a format
     * argument to the ready and tap messages.
     */
    private String computeHintText() {
        if (selectedPiece != null) {
            return uiMsg("hint_choose_dir_room",
                    pieceDisplayName(selectedPiece));
        }
        boolean bonus = ClockTowerLibraryQuest.isParBonusQualified();
        if (ClockTowerLibraryQuest.isExitReachable() && ClockTowerLibraryQuest.isRuneChamberMerged()) {
            return uiMsg(bonus ? "hint_all_ready_bonus" : "hint_all_ready");
        }
        if (ClockTowerLibraryQuest.isExitReachable() && lastFeedbackText == null) {
            return uiMsg(bonus ? "hint_main_ready_bonus" : "hint_main_ready_over",
                    45);
        }
        if (lastFeedbackText != null) {
            return lastFeedbackText;
        }
        return uiMsg("hint_tap_piece",
                45);
    }

    /**
     * Each child is destroyed from a snapshot of the member list, then the group is cleared so it
     * holds no references to the destroyed gizmos.
     */
    private static void clearGroupChildren(Group group) {
        for (Gizmo g : group.membersSnapshot()) {
            if (g != null) {
                g.destroy();
            }
        }
        group.clear();
    }

    /**
     * The level is resynced first so the map matches the new piece layout; then the buttons and
     * every panel are redrawn.
     */
    private void refreshAfterBoardMutation() {
        if (Dungeon.level instanceof PageLibraryLevel) {
            ((PageLibraryLevel) Dungeon.level).syncWithPuzzleIfNeeded();
            // Map update and observation touch the running scene, so they happen only when a Gdx
            // application exists.
            if (Gdx.app != null) {
                GameScene.updateMap();
                Dungeon.observe();
            }
        }
        syncActionButtonsState();
        if (headerBanner != null) {
            headerBanner.refresh();
        }
        if (statusStrip != null) {
            statusStrip.refresh();
        }
        if (legendBar != null) {
            legendBar.refresh();
        }
        if (boardStage != null) {
            boardStage.refreshVisuals();
        }
        if (inspectorCard != null) {
            // The inspector text can change length, so its height is remeasured. Only a change
            // over half a pixel triggers a full window relayout.
            float beforeInspectorH = inspectorCard.height();
            inspectorCard.syncAndRefresh();
            if (Math.abs(inspectorCard.height() - beforeInspectorH) > 0.5f) {
                relayout();
            }
        }
    }

    /**
     * Undo is enabled only while history exists, and reset is always enabled. The primary button
     * is always enabled, with its highlight on only once the exit route is reachable.
     */
    private void syncActionButtonsState() {
        boolean canUndo = ClockTowerLibraryQuest.canUndo();
        boolean routeDone = ClockTowerLibraryQuest.isExitReachable();
        if (undoBtn != null) {
            undoBtn.setEnabledState(canUndo, false);
        }
        if (resetBtn != null) {
            resetBtn.setEnabledState(true, false);
        }
        if (actionBtn != null) {
            actionBtn.setEnabledState(true, routeDone);
        }
    }

    /**
     * Called by BoardStage's hit buttons with board cell coordinates; taps outside the 5 by 6 grid
     * are ignored.
     */
    public void clickBoardCell(int col, int row) {
        if (col < 0 || row < 0 || col >= 5 || row >= 6) {
            return;
        }
        // With a piece selected, a tap inside one of its destination footprints slides it there.
        if (selectedPiece != null) {
            ClockTowerLibraryQuest.PieceState selState = ClockTowerLibraryQuest.piece(selectedPiece);
            // A tap on the selected piece's own cells is left to the deselect branch below.
            if (selState != null
                    && !(col >= selState.col && col < selState.col + selState.type.w
                    && row >= selState.row && row < selState.row + selState.type.h)) {
                // For each legal direction the destination top-left is the current top-left plus
                // the direction step. Example: a 1x2 piece at (1,2) moving up lands at rows 1..2,
                // so a tap at (1,1) matches.
                for (ClockTowerLibraryQuest.Direction dir : ClockTowerLibraryQuest.validMoves(selectedPiece)) {
                    int fromCol = selState.col;
                    int fromRow = selState.row;
                    int destCol = fromCol + dir.dc;
                    int destRow = fromRow + dir.dr;
                    if (col >= destCol && col < destCol + selState.type.w
                            && row >= destRow && row < destRow + selState.type.h) {
                        // Kept in a local because selectedPiece is cleared before the tween and
                        // feedback use the piece.
                        ClockTowerLibraryQuest.PieceType moved = selectedPiece;
                        // If the slide fails, the loop tries the remaining directions and then
                        // falls through to the ordinary tap handling below.
                        if (ClockTowerLibraryQuest.slide(moved, dir.dc, dir.dr)) {
                            playSound("sounds/click.mp3", 1.08f);
                            selectedPiece = null;
                            inspectedPiece = moved;
                            // The tween runs from the old to the new top-left in cell units; the
                            // board already holds the new position, so the tween only affects
                            // drawing.
                            boardStage.startSlideTween(moved, fromCol, fromRow, fromCol + dir.dc, fromRow + dir.dr);
                            lastFeedbackText = formatRoomInspectLine(moved);
                            refreshAfterBoardMutation();
                            return;
                        }
                    }
                }
            }
        }
        // Reached by any tap that did not slide a selected piece, including a tap on the selected
        // piece itself.
        ClockTowerLibraryQuest.PieceState hit = ClockTowerLibraryQuest.pieceAtCell(col, row);
        // An empty cell clears selection, inspection and feedback, so the hint falls back to its
        // default text.
        if (hit == null) {
            selectedPiece = null;
            inspectedPiece = null;
            lastFeedbackText = null;
            refreshAfterBoardMutation();
            return;
        }
        inspectedPiece = hit.type;
        List<ClockTowerLibraryQuest.Direction> moves = ClockTowerLibraryQuest.validMoves(hit.type);
        // A piece with no legal moves is only inspected, with its description as feedback.
        if (moves.isEmpty()) {
            playSound("sounds/click.mp3", 0.72f);
            selectedPiece = null;
            lastFeedbackText = formatRoomInspectLine(hit.type);
            refreshAfterBoardMutation();
            return;
        }
        // A piece with exactly one legal move slides at once without a selection step. If that
        // slide fails, only the inspection and the refresh happen.
        if (moves.size() == 1) {
            // Only one way to go: slide immediately.
            ClockTowerLibraryQuest.Direction dir = moves.get(0);
            int fromCol = hit.col;
            int fromRow = hit.row;
            if (ClockTowerLibraryQuest.slide(hit.type, dir.dc, dir.dr)) {
                playSound("sounds/click.mp3", 1.08f);
                selectedPiece = null;
                boardStage.startSlideTween(hit.type, fromCol, fromRow, fromCol + dir.dc, fromRow + dir.dr);
                lastFeedbackText = formatRoomInspectLine(hit.type);
            }
        } else {
            // With several moves, tapping the selected piece again deselects it and shows its
            // description. Tapping another piece makes it the selection and shows the
            // choose-direction prompt.
            playSound("sounds/click.mp3", 1f);
            if (selectedPiece == hit.type) {
                selectedPiece = null;
                lastFeedbackText = formatRoomInspectLine(hit.type);
            } else {
                selectedPiece = hit.type;
                lastFeedbackText = uiMsg("hint_choose_dir_room", pieceDisplayName(hit.type));
            }
        }
        refreshAfterBoardMutation();
    }

    private void onUndoClicked() {
        if (!ClockTowerLibraryQuest.canUndo()) {
            return;
        }
        selectedPiece = null;
        // Positions are captured before undoing so the tween can start from where the piece sat
        // before the undo.
        List<ClockTowerLibraryQuest.PieceState> beforeUndo = ClockTowerLibraryQuest.snapshotPieces();
        ClockTowerLibraryQuest.PieceState restored = ClockTowerLibraryQuest.undoLastSlide();
        if (restored != null) {
            playSound("sounds/click.mp3", 0.92f);
            inspectedPiece = restored.type;
            // Finds the restored piece in the pre-undo snapshot. Example: a piece slid from (2,3)
            // to (2,2) is undone back to (2,3), giving a tween from (2,2) to (2,3); if the
            // position did not change, no tween starts.
            for (ClockTowerLibraryQuest.PieceState before : beforeUndo) {
                if (before.type != restored.type) {
                    continue;
                }
                if (before.col == restored.col && before.row == restored.row) {
                    continue;
                }
                boardStage.startSlideTween(restored.type, before.col, before.row, restored.col, restored.row);
                break;
            }
            lastFeedbackText = uiMsg("feedback_undone", pieceDisplayName(restored.type));
            refreshAfterBoardMutation();
        }
    }

    private void onResetClicked() {
        playSound("sounds/click.mp3", 0.85f);
        selectedPiece = null;
        inspectedPiece = null;
        // The tween is cleared before the reset so no piece keeps animating toward a position the
        // reset just replaced.
        boardStage.clearTween();
        ClockTowerLibraryQuest.resetBoardToInitial();
        lastFeedbackText = uiMsg("feedback_reset");
        refreshAfterBoardMutation();
    }

    /**
     * The window always closes first; without a matching exit, or with the hero missing or dead,
     * closing is all that happens.
     */
    private void onPrimaryAction(LevelTransition exitTr) {
        playSound("sounds/click.mp3", 1f);
        hide();
        if (exitTr != null && Dungeon.level != null && Dungeon.hero != null && Dungeon.hero.isAlive()) {
            int inside = exitTr.cell();
            int heroPos = Dungeon.hero.pos;
            // If the hero already stands on the exit cell or inside its area, the transition fires
            // at once. Otherwise a transition action toward the exit cell is queued and the hero
            // resumes acting to walk there.
            if (heroPos == inside || exitTr.inside(heroPos)) {
                Dungeon.level.activateTransition(Dungeon.hero, exitTr);
            } else {
                Dungeon.hero.curAction = new HeroAction.LvlTransition(inside);
                Dungeon.hero.resume();
            }
        }
    }

    /**
     * Coordinates are absolute: callers pass positions already offset by their own x and y, unlike
     * BoardStage.addRect, which adds the board offset itself.
     */
    private static void addColoredBox(Group group, float x, float y, float w, float h, int color) {
        ColorBlock patch = new ColorBlock(w, h, color);
        patch.x = x;
        patch.y = y;
        group.add(patch);
    }

    /**
     * Draws two side-by-side pills, one for exit reachability and one for the rune chamber merge.
     * Both are rebuilt from current quest state on every refresh.
     */
    public final class StatusStrip extends Component {
        private final boolean hasAssets;
        private final Group layer = new Group();

        public StatusStrip(boolean uiReady) {
            hasAssets = uiReady;
            if (hasAssets) {
                add(layer);
            }
        }

        /**
         * Redrawing from layout keeps the pills in step with any new position or size the window
         * assigns.
         */
        @Override
        public void layout() {
            super.layout();
            refresh();
        }

        /**
         * Draws a frame, a background inset by 1 px, and a 3x3 bulb 3 px in, centred vertically.
         * The caption is centred in the space right of the bulb: pw 60 and text width 30 give bx =
         * px + 7 + 11.
         */
        private void drawStatusPill(float px, float py, float pw, float ph,
                                    int frame, int bg, int bulb, String caption, int labelColor) {
            addColoredBox(layer, px, py, pw, ph, frame);
            addColoredBox(layer, px + 1, py + 1, pw - 2, ph - 2, bg);
            addColoredBox(layer, px + 3, py + (ph - 3) / 2f, 3, 3, bulb);
            RenderedTextBlock block = PixelScene.renderTextBlock(caption, 5);
            block.hardlight(labelColor);
            float bx = px + 7f + Math.max(0f, (pw - 8f - block.width()) / 2f);
            ViewAlignment.placeBlock(block, ph, 2, py, bx);
            PixelScene.align(block);
            layer.add(block);
        }

        public void refresh() {
            // Skipped before the first size is assigned and when drawing assets are unavailable.
            if (!hasAssets || width <= 0 || height <= 0) {
                return;
            }
            clearGroupChildren(layer);
            LibraryThemePalette pm = LibraryThemePalette.current();
            float gap = 3f;
            // Splits the width into two pills with a 3 px gap: 123 px gives two 60 px pills.
            float pillW = (width - gap) / 2f;
            boolean exitOk = ClockTowerLibraryQuest.isExitReachable();
            boolean runeOk = ClockTowerLibraryQuest.isRuneChamberMerged();

            // The route pill turns green only when the exit is reachable; otherwise it uses the
            // idle palette colours.
            drawStatusPill(x, y, pillW, height,
                    exitOk ? 0xff2ea05e : pm.pillIdleBorder,
                    exitOk ? 0xff142e20 : pm.pillIdleBg,
                    exitOk ? 0xff4ade80 : pm.accentBorder,
                    Messages.get(WndPageTypesetter.class,
                            exitOk ? "pill_route_ok" : "pill_route_no"),
                    exitOk ? 0xbbf7d0 : pm.bodyText);

            // The rune pill turns sky blue only when the rune chamber is merged. Its idle bulb
            // forces full alpha onto mutedText so the bulb stays opaque.
            drawStatusPill(x + pillW + gap, y, pillW, height,
                    runeOk ? 0xff38bdf8 : pm.pillIdleBorder,
                    runeOk ? 0xff102a3a : pm.pillIdleBg,
                    runeOk ? 0xff7dd3fc : 0xff000000 | pm.mutedText,
                    Messages.get(WndPageTypesetter.class,
                            runeOk ? "pill_rune_ok" : "pill_rune_no"),
                    runeOk ? 0xbae6fd : pm.mutedText);
        }
    }

    /**
     * Legend of five room categories, each a colour swatch plus its name, drawn in the same
     * colours the board and inspector use.
     */
    public final class CategoryLegend extends Component {
        private final boolean hasAssets;
        private final Group layer = new Group();

        public CategoryLegend(boolean uiReady) {
            hasAssets = uiReady;
            if (hasAssets) {
                add(layer);
            }
        }

        @Override
        public void layout() {
            super.layout();
            refresh();
        }

        /**
         * The swatch is centred vertically in the row height, and the label starts 2 px to its
         * right.
         */
        private void drawLegendItem(float lx, float ly, float h,
                                    ClockTowerLibraryQuest.RoomCategory cat, float swatch) {
            addColoredBox(layer, lx + 0.5f, ly + (h - swatch) / 2f, swatch, swatch, categoryDotColor(cat));
            RenderedTextBlock lb = PixelScene.renderTextBlock(
                    Messages.get(WndPageTypesetter.class, "cat_" + cat.id), 5);
            lb.hardlight(categoryAccentTextColor(cat));
            ViewAlignment.placeBlock(lb, h, 2, ly, lx + swatch + 2f);
            PixelScene.align(lb);
            layer.add(lb);
        }

        public void refresh() {
            if (!hasAssets || width <= 0 || height <= 0) {
                return;
            }
            clearGroupChildren(layer);
            LibraryThemePalette pm = LibraryThemePalette.current();
            // A 1 px border is made by filling the whole rectangle with the border colour and then
            // the inset area with the card background.
            addColoredBox(layer, x, y, width, height, pm.cardBorder);
            addColoredBox(layer, x + 1, y + 1, width - 2, height - 2, pm.cardBg);
            float gx = x;
            float gy = y + 1.5f;
            // Only these five categories appear; hall and blocker colours are not listed.
            ClockTowerLibraryQuest.RoomCategory[] cats = {
                    ClockTowerLibraryQuest.RoomCategory.MONSTER,
                    ClockTowerLibraryQuest.RoomCategory.ELITE,
                    ClockTowerLibraryQuest.RoomCategory.ITEM,
                    ClockTowerLibraryQuest.RoomCategory.STUDY,
                    ClockTowerLibraryQuest.RoomCategory.TRAP,
            };
            float swatch = landscapeLayout ? 4f : 3.5f;
            float pad = landscapeLayout ? 4f : 2.5f;
            float innerW = width - pad * 2f;
            float innerH = height - 3f;
            // Landscape places the five items in a 3-column, 2-row grid: items 0..2 fill row 0,
            // items 3 and 4 fill the first two cells of row 1.
            if (landscapeLayout) {
                // Two rows of three columns.
                float cellW = innerW / 3;
                float rowH = innerH / 2f;
                int i = 0;
                while (i < 5) {
                    int col = i % 3;
                    int row = i / 3;
                    drawLegendItem(gx + pad + col * cellW, gy + row * rowH, rowH, cats[i], 4f);
                    i++;
                }
            } else {
                // Portrait puts all five in one row. A 123 px legend with 2.5 px padding has 118
                // px inner width, so each item gets 23.6 px.
                float cellW = innerW / 5;
                float h = innerH;
                int i = 0;
                while (i < 5) {
                    drawLegendItem(gx + pad + i * cellW, gy, h, cats[i], swatch);
                    i++;
                }
            }
        }
    }

    /**
     * Draws the window title bar: background, bottom divider line, optional tile icon, title text,
     * and a moves badge right-aligned on the bar.
     */
    public final class HeaderBanner extends Component {
        private final boolean hasAssets;
        private final Group layer = new Group();

        public HeaderBanner(boolean uiReady) {
            hasAssets = uiReady;
            if (hasAssets) {
                add(layer);
            }
        }

        @Override
        public void layout() {
            super.layout();
            refresh();
        }

        public void refresh() {
            if (!hasAssets || width <= 0 || height <= 0) {
                return;
            }
            clearGroupChildren(layer);
            LibraryThemePalette pm = LibraryThemePalette.current();

            // The bar fill stops 1 px short so the divider line can occupy the bottom pixel.
            float hdrH = height - 1f;
            addColoredBox(layer, x, y, width, hdrH, pm.headerBg);
            ColorBlock div = new ColorBlock(width, 1f, pm.headerDivider);
            div.x = x;
            div.y = y + height - 1f;
            layer.add(div);

            float textX = x + 3f;
            Image icon = PageTypesetterTile.createIcon();
            // With no icon, the title starts 3 px from the left edge; with one, it starts 3 px
            // past the icon's scaled width.
            if (icon != null) {
                // The banner is 17 px tall in portrait and 19 px in landscape, so portrait gets
                // the 0.85 scale.
                icon.scale.set(height <= 17f ? 0.85f : 0.95f);
                icon.x = x + 2.5f;
                icon.y = ViewAlignment.alignImageY(icon, hdrH, 2, y);
                PixelScene.align(icon);
                layer.add(icon);
                textX = icon.x + icon.width() + 3f;
            }

            RenderedTextBlock title = PixelScene.renderTextBlock(
                    Messages.get(WndPageTypesetter.class, "title"), 7);
            title.hardlight(pm.titleColor);
            ViewAlignment.placeBlock(title, hdrH, 2, y, textX);
            PixelScene.align(title);
            layer.add(title);

            // The count from moveCount is passed with 45 into the moves_badge message.
            int par = ClockTowerLibraryQuest.moveCount();
            boolean showParBonusGold = ClockTowerLibraryQuest.isParBonusQualified();
            RenderedTextBlock mv = PixelScene.renderTextBlock(
                    Messages.get(WndPageTypesetter.class, "moves_badge",
                            par,
                            45), 5);
            int mvTxt;
            int mvFr;
            int mvBg;
            // Badge tiers: par bonus qualified shows green; otherwise over 45 shows red, 36..45
            // amber, and below 36 the palette accent. Example: 40 without the bonus is amber.
            if (showParBonusGold) {
                mvTxt = 0x86efac;
                mvFr = 0xff22c55e;
                mvBg = 0xff132d1f;
            } else if (par > 45) {
                mvTxt = 0xfca5a5;
                mvFr = 0xff991b1b;
                mvBg = 0xff2a161c;
            } else if (par >= 36) {
                mvTxt = 0xfde047;
                mvFr = 0xffd97706;
                mvBg = 0xff2b2114;
            } else {
                // Alpha is masked off because hardlight takes an RGB value.
                mvTxt = 0xffffff & pm.accentText;
                mvFr = pm.accentBorder;
                mvBg = pm.accentFill;
            }
            mv.hardlight(mvTxt);

            float badgeH = 11f;
            float padX = 3f;
            // The badge grows with its text plus 3 px each side and is placed 2.5 px from the
            // banner's right edge.
            float badgeW = mv.width() + (padX * 2f);
            // 以标题条内容高度居中。
            float centeredY = y + (hdrH - badgeH) / 2f;
            float bx = x + width - badgeW - 2.5f;

            addColoredBox(layer, bx, centeredY, badgeW, badgeH, mvFr);
            addColoredBox(layer, bx + 1, centeredY + 1, badgeW - 2f, badgeH - 2f, mvBg);
            ViewAlignment.placeBlock(mv, badgeH, 2, centeredY, bx + padX);
            PixelScene.align(mv);
            layer.add(mv);
        }
    }

    /**
     * Renders the board into visualLayer, which is cleared and redrawn on every refresh. A
     * separate grid of 30 invisible buttons, added after it, turns touches into cell coordinates.
     */
    public final class BoardStage extends Component {
        private final boolean hasAssets;
        private Group visualLayer;
        private GridBox hitGrid;
        /**
         * Indexed as row * 5 + col, matching the order the constructor loops create them.
         */
        private final Button[] hotSlots = new Button[30];
        private TextureFilm libFilm;

        public BoardStage(boolean uiReady) {
            hasAssets = uiReady;
            if (uiReady) {
                visualLayer = new Group();
                add(visualLayer);
            }

            // The hit grid is built even without drawing assets, so clickBoardCell stays reachable
            // through the buttons.
            hitGrid = new GridBox(5);
            hitGrid.gap(GAP).cellSize(CELL, CELL);
            int row = 0;
            while (row < 6) {
                int col = 0;
                while (col < 5) {
                    // Copies of the loop counters are taken so each anonymous button captures its
                    // own fixed cell.
                    int boardCol = col;
                    int boardRow = row;
                    Button hot = new Button() {
                        @Override
                        public void onClick() {
                            clickBoardCell(boardCol, boardRow);
                        }
                    };
                    hot.setSize(CELL, CELL);
                    hotSlots[row * 5 + col] = hot;
                    hitGrid.addItem(hot);
                    col++;
                }
                row++;
            }
            hitGrid.pack();
            add(hitGrid);
        }

        /**
         * Offsets are relative to the board's own x and y. Zero or negative sizes are skipped, so
         * tight inner rectangles on small blocks simply vanish.
         */
        private void addRect(float dx, float dy, float w, float h, int color) {
            if (w <= 0f || h <= 0f) {
                return;
            }
            ColorBlock patch = new ColorBlock(w, h, color);
            patch.x = x + dx;
            patch.y = y + dy;
            visualLayer.add(patch);
        }

        /**
         * The 16x16 film over the library tile sheet is created once and reused. The image is
         * scaled so a frame spans destSide px: 8.5 px gives a 0.53 scale. Callers draw rectangles
         * instead when null comes back.
         */
        private Image sliceLibraryTile(int idx, float destSide) {
            if (Gdx.app == null) {
                return null;
            }
            if (libFilm == null) {
                libFilm = new TextureFilm("environment/tiles_library.png", 16, 16);
            }
            Image tile = new Image("environment/tiles_library.png");
            tile.frame(libFilm.get(idx));
            tile.scale.set(destSide / 16f);
            return tile;
        }

        /**
         * The two rune halves get a brighter face once merged; other pieces take a face tint by
         * category, with a neutral default.
         */
        private int pieceFaceColor(ClockTowerLibraryQuest.PieceType pt, boolean rightMerged) {
            if (pt == ClockTowerLibraryQuest.PieceType.RUNE_LEFT
                    || pt == ClockTowerLibraryQuest.PieceType.RUNE_RIGHT) {
                return rightMerged ? 0xffddf4fc : 0xffdcebf2;
            }
            switch (pt.category) {
                case STUDY:
                    return 0xffdcebf2;
                case MONSTER:
                    return 0xffead7d4;
                case ELITE:
                    return 0xffe5d7f2;
                case ITEM:
                    return 0xfff5e8c6;
                case TRAP:
                    return 0xffe3ddd0;
                case BLOCKER:
                    return 0xffd2cbb8;
                default:
                    return 0xffede7d5;
            }
        }

        /**
         * cy sits 2 px above the block's true centre so the emblem is centred on the face above
         * the drop shadow.
         */
        private void drawRoomEmblem(ClockTowerLibraryQuest.PieceState ps,
                                    float blkX, float blkY, float blkW, float blkH,
                                    boolean rightMerged) {
            float cx = blkX + blkW / 2f;
            float cy = blkY + (blkH - 2f) / 2f;
            // The left rune half marks its right edge and the right half marks its left edge, so
            // the two marks meet where the halves touch; a gold dot is added when they are merged.
            if (ps.type == ClockTowerLibraryQuest.PieceType.RUNE_LEFT) {
                int rune = rightMerged ? 0xffbae6fd : 0xff93c5fd;
                addRect(blkX + blkW - 5f, cy - 5f, 4f, 10f, rightMerged ? 0xff0ea5e9 : 0xff4b7c99);
                addRect(blkX + blkW - 3.5f, cy - 3f, 3.5f, 6f, rune);
                if (rightMerged) {
                    addRect(blkX + blkW - 2f, cy - 1.5f, 2f, 3f, 0xfffde047);
                }
                return;
            }
            if (ps.type == ClockTowerLibraryQuest.PieceType.RUNE_RIGHT) {
                int rune = rightMerged ? 0xffbae6fd : 0xff93c5fd;
                addRect(blkX + 1f, cy - 5f, 4f, 10f, rightMerged ? 0xff0ea5e9 : 0xff4b7c99);
                addRect(blkX, cy - 3f, 3.5f, 6f, rune);
                if (rightMerged) {
                    addRect(blkX, cy - 1.5f, 2f, 3f, 0xfffde047);
                }
                return;
            }

            switch (ps.type.category) {
                case MONSTER:
                    addRect(cx - 3.5f, cy - 3.5f, 7f, 7f, 0xff7f1d1d);
                    addRect(cx - 2.5f, cy - 2.5f, 5f, 5f, 0xffef4444);
                    addRect(cx - 0.5f, cy - 2f, 1f, 4f, 0xfffee2e2);
                    addRect(cx - 2f, cy - 0.5f, 4f, 1f, 0xfffee2e2);
                    break;
                case STUDY:
                    addRect(cx - 4f, cy - 4f, 8f, 8f, 0xff0c4a6e);
                    addRect(cx - 3f, cy - 3f, 6f, 6f, 0xff38bdf8);
                    addRect(cx - 1.5f, cy - 1.5f, 3f, 3f, 0xfff8fafc);
                    break;
                case ITEM:
                    if (ps.type == ClockTowerLibraryQuest.PieceType.TREASURE_CHEST_ROOM) {
                        addRect(cx - 4f, cy - 3f, 8f, 6f, 0xff78350f);
                        addRect(cx - 3f, cy - 2f, 6f, 4f, 0xffd97706);
                        addRect(cx - 3f, cy - 0.5f, 6f, 1f, 0xff78350f);
                        addRect(cx - 1f, cy - 1f, 2f, 2f, 0xfffde047);
                    } else {
                        addRect(cx - 3.5f, cy - 3.5f, 7f, 7f, 0xff92400e);
                        addRect(cx - 2.5f, cy - 2.5f, 5f, 5f, 0xfff59e0b);
                        addRect(cx - 1f, cy - 1f, 2f, 2f, 0xfffef3c7);
                    }
                    break;
                case TRAP:
                    addRect(cx - 3.5f, cy - 3.5f, 7f, 7f, 0xff7c2d12);
                    addRect(cx - 2.5f, cy - 2.5f, 5f, 5f, 0xfff97316);
                    addRect(cx - 1f, cy - 1f, 2f, 2f, 0xff1e1b18);
                    break;
                case ELITE:
                    addRect(cx - 4f, cy - 4f, 8f, 8f, 0xff581c87);
                    addRect(cx - 3f, cy - 1f, 6f, 4f, 0xffa855f7);
                    addRect(cx - 3f, cy - 3f, 1.5f, 2f, 0xfffacc15);
                    addRect(cx - 0.75f, cy - 3.5f, 1.5f, 2.5f, 0xfffacc15);
                    addRect(cx + 1.5f, cy - 3f, 1.5f, 2f, 0xfffacc15);
                    break;
                case HALL:
                    // Only the grand reading hall gets an emblem; other hall pieces and uncovered
                    // categories draw none.
                    if (ps.type == ClockTowerLibraryQuest.PieceType.GRAND_READING_HALL) {
                        addRect(cx - 5f, cy - 5f, 10f, 10f, 0xff78654b);
                        addRect(cx - 3.5f, cy - 3.5f, 7f, 7f, 0xfff5efe0);
                        addRect(cx - 1.5f, cy - 1.5f, 3f, 3f, 0xff38bdf8);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Fits the bookshelf tile inside 2 px side margins and above the bottom shadow. With a
         * 20x20 block the sprite side is min(16, 15) = 15.
         */
        private void drawBookshelfArt(float blkX, float blkY, float blkW, float blkH) {
            float art = Math.min(blkW - 4f, blkH - 5f);
            Visual tile = sliceLibraryTile(DungeonTileSheet.FLAT_BOOKSHELF, art);
            if (tile != null) {
                float spriteSide = Math.min(blkW - 4f, blkH - 5f);
                tile.x = x + blkX + (blkW - spriteSide) / 2f;
                tile.y = y + blkY + 1.5f + (blkH - 5f - spriteSide) / 2f;
                visualLayer.add(tile);
                return;
            }

            // Without a tile image, three light shelf bands are drawn over a dark back: a 15 px
            // inner height gives 5 px bands, each 1.5 px shorter for a visible seam.
            addRect(blkX + 2f, blkY + 2f, blkW - 4f, blkH - 5f, 0xff6e6759);
            float innerH = blkH - 5f;
            float sliceH = innerH / 3f;
            int tier = 0;
            while (tier < 3) {
                float sy = blkY + 3f + tier * sliceH;
                addRect(blkX + 3f, sy, blkW - 6f, sliceH - 1.5f, 0xffe6e0cf);
                tier++;
            }
        }

        /**
         * atCol and atRow are floats so the tween can draw a piece between cells. The block spans
         * w cells plus w-1 gaps: a 2-wide landscape piece is 23*2 + 2 = 48 px.
         */
        private void drawRoomBlock(ClockTowerLibraryQuest.PieceState ps,
                                   float atCol, float atRow,
                                   boolean[][] reachMap,
                                   boolean rightStripeOpen) {
            float cellLeft = slotLeft(atCol);
            float cellTop = slotTop(atRow);
            float blkW = ps.type.w * CELL + (ps.type.w - 1) * GAP;
            float blkH = ps.type.h * CELL + (ps.type.h - 1) * GAP;

            boolean isSelected = (selectedPiece == ps.type);
            boolean inInspect = (inspectedPiece == ps.type);
            boolean canMove = !ClockTowerLibraryQuest.validMoves(ps.type).isEmpty();

            // Outline priority: selected green, inspected yellow, movable tan, otherwise dark
            // brown.
            int outerLine = isSelected ? 0xff4ade80
                    : inInspect ? 0xfffacc15
                    : canMove ? 0xffb89558
                    : 0xff73624a;
            int dropShadow = isSelected ? 0xff1f7a46 : 0xff6e5c45;
            int facePlate = pieceFaceColor(ps.type, rightStripeOpen);

            addRect(cellLeft, cellTop, blkW, blkH, outerLine);
            addRect(cellLeft + 1f, cellTop + blkH - 2f, blkW - 2f, 1.5f, dropShadow);
            addRect(cellLeft + 1f, cellTop + 1f, blkW - 2f, blkH - 3f, facePlate);

            // The bookshelf piece shows only its art, with no category dot, path lines, emblem or
            // move marker.
            if (ps.type == ClockTowerLibraryQuest.PieceType.BOOK_WALL_A) {
                drawBookshelfArt(cellLeft, cellTop, blkW, blkH);
            } else {
                // A 3x3 category dot sits in the block's top-right corner.
                addRect(cellLeft + blkW - 4f, cellTop + 1f, 3f, 3f, categoryDotColor(ps.type.category));
                int cellRow = 0;
                while (cellRow < ps.type.h) {
                    int cellCol = 0;
                    while (cellCol < ps.type.w) {
                        float c0 = slotLeft(atCol + cellCol);
                        float r0 = slotTop(atRow + cellRow);
                        float hx = c0 + CELL / 2f;
                        // The path hub is centred between the cell top and whichever is higher,
                        // the cell bottom or the face bottom. Example: r0 10, CELL 20 and face
                        // bottom 28 give hy = (10 + 28) / 2 = 19.
                        float hy = (r0 + Math.min(r0 + CELL, cellTop + blkH - 2f)) / 2f;
                        // Bitmask of this cell's openings, read against the piece's own cell
                        // offsets.
                        int opens = ps.type.openingsAt(cellCol, cellRow);
                        // Paths light up only when reachable and no slide is in progress.
                        boolean energized = !(tweenType != null && tweenProgress < 1f)
                                && reachMap[ps.row + cellRow][ps.col + cellCol];
                        int neon = energized ? 0xff15803d : 0xff6e5a44;
                        int gold = energized ? 0xff4ade80 : 0xffd9c7a7;

                        // Opening bits: 1 = up, 2 = right, 4 = down, 8 = left.
                        float lineSize = 5;
                        float lineHalf = lineSize / 2f;
                        float lineX = hx - lineHalf;
                        float lineY = hy - lineHalf;
                        // Each path is drawn twice with the same geometry: a 5 px dark or green
                        // line, then a 3 px gold or bright core over it.
                        addRect(lineX, lineY, lineSize, lineSize, neon);
                        if ((opens & 1) != 0) {
                            // Upward lines start at the cell top. In any row after the first they
                            // extend GAP + 1 px higher to join the cell above: with GAP 2, ty = r0
                            // - 2.
                            float ty = r0 + 1f - (cellRow > 0 ? GAP + 1f : 0f);
                            addRect(lineX, ty, lineSize, hy - ty, neon);
                        }
                        if ((opens & 4) != 0) {
                            // Downward lines stop 2 px short of the cell bottom; below any row
                            // except the last they reach across the gap into the next cell.
                            addRect(lineX, hy, lineSize, (r0 + CELL - 2f + (cellRow < ps.type.h - 1 ? GAP + 1f : 0f)) - hy,
                                    neon);
                        }
                        if ((opens & 8) != 0) {
                            // Leftward lines start 1 px inside the cell, and past the gap into the
                            // neighbouring cell for any column after the first.
                            float lx2 = c0 + 1f - (cellCol > 0 ? GAP + 1f : 0f);
                            addRect(lx2, lineY, hx - lx2, lineSize, neon);
                        }
                        if ((opens & 2) != 0) {
                            // Rightward lines stop 1 px short of the cell's right edge, or extend
                            // across the gap when another cell of the piece follows.
                            addRect(hx, lineY,
                                    (c0 + CELL - 1f + (cellCol < ps.type.w - 1 ? GAP + 1f : 0f)) - hx,
                                    lineSize, neon);
                        }

                        float coreSize = 3;
                        float coreHalf = coreSize / 2f;
                        float coreX = hx - coreHalf;
                        float coreY = hy - coreHalf;
                        addRect(coreX, coreY, coreSize, coreSize, gold);
                        if ((opens & 1) != 0) {
                            float ty = r0 + 1f - (cellRow > 0 ? GAP + 1f : 0f);
                            addRect(coreX, ty, coreSize, hy - ty, gold);
                        }
                        if ((opens & 4) != 0) {
                            addRect(coreX, hy, coreSize, (r0 + CELL - 2f + (cellRow < ps.type.h - 1 ? GAP + 1f : 0f)) - hy,
                                    gold);
                        }
                        if ((opens & 8) != 0) {
                            float lx2 = c0 + 1f - (cellCol > 0 ? GAP + 1f : 0f);
                            addRect(lx2, coreY, hx - lx2, coreSize, gold);
                        }
                        if ((opens & 2) != 0) {
                            addRect(hx, coreY,
                                    (c0 + CELL - 1f + (cellCol < ps.type.w - 1 ? GAP + 1f : 0f)) - hx,
                                    coreSize, gold);
                        }
                        cellCol++;
                    }
                    cellRow++;
                }

                drawRoomEmblem(ps, cellLeft, cellTop, blkW, blkH, rightStripeOpen);

                // Movable pieces get a 2x2 corner marker, green while selected and yellow
                // otherwise.
                if (canMove) {
                    addRect(cellLeft + 2f, cellTop + 2f, 2f, 2f, isSelected ? 0xff4ade80 : 0xfffacc15);
                }
            }
        }

        /**
         * Takes a float so tween positions map linearly. In landscape, column 2 is 3 + 2*25 = 53
         * px and column 1.5 is 40.5 px.
         */
        private float slotLeft(float col) {
            return WELL_PAD + col * (CELL + GAP);
        }

        private float slotTop(float row) {
            return RAIL + row * (CELL + GAP);
        }

        @Override
        public void layout() {
            super.layout();
            if (hitGrid != null) {
                // The hit grid covers the slot area only: inset WELL_PAD on the sides and RAIL top
                // and bottom, leaving exactly 6 rows of cells and gaps.
                hitGrid.setRect(x + WELL_PAD, y + RAIL,
                        width - WELL_PAD * 2, height - RAIL * 2);
            }
            refreshVisuals();
        }

        /**
         * Full redraw from current state. update calls it every frame while a slide animates.
         */
        public void refreshVisuals() {
            if (!hasAssets || visualLayer == null || width <= 0 || height <= 0) {
                return;
            }
            clearGroupChildren(visualLayer);
            LibraryThemePalette pm = LibraryThemePalette.current();
            boolean routeDone = ClockTowerLibraryQuest.isExitReachable();
            boolean rightConnected = ClockTowerLibraryQuest.isRuneChamberMerged();
            boolean[][] reachMap = ClockTowerLibraryQuest.computeReachableCells();
            // Bottom row, middle column, the cell directly above the entrance badge drawn below,
            // so the badge lights up when that cell is reachable.
            boolean entryOpen = reachMap[5][2];

            // Board shell.
            addRect(0, 0, width, height, pm.boardOuterShadow);
            addRect(1, 1, width - 2, height - 2, pm.boardTrimBezel);
            addRect(2, 2, width - 4, height - 4, pm.boardFrameBody);
            // The dark well extends 1 px beyond the slot grid on every side; the four rivets sit
            // in the board corners.
            addRect(WELL_PAD - 1, RAIL - 1,
                    width - (WELL_PAD - 1) * 2,
                    height - (RAIL - 1) * 2, pm.boardWellBg);
            addRect(3, 3, 2, 2, pm.boardRivet);
            addRect(width - 5, 3, 2, 2, pm.boardRivet);
            addRect(3, height - 5, 2, 2, pm.boardRivet);
            addRect(width - 5, height - 5, 2, 2, pm.boardRivet);

            // The exit badge is centred over column 2 in the top rail and turns green once the
            // route is complete.
            float topCenter = slotLeft(2) + CELL / 2f;
            int topFrameColor = routeDone ? 0xff22c55e : pm.accentBorder;
            int topFillColor = routeDone ? 0xff132e1f : pm.pillIdleBg;
            addRect(topCenter - 9f, 2, 18f, RAIL - 1f, topFrameColor);
            addRect(topCenter - 8f, 3, 16f, RAIL - 2f, topFillColor);

            // An open or closed door tile is chosen by route completion; a small rectangle stands
            // in when tiles cannot load.
            Visual topSide = sliceLibraryTile(
                    routeDone ? DungeonTileSheet.FLAT_DOOR_OPEN : DungeonTileSheet.FLAT_DOOR,
                    RAIL - 2.5f);
            if (topSide != null) {
                topSide.x = x + topCenter - (RAIL - 2.5f) / 2f;
                topSide.y = y + 2f;
                visualLayer.add(topSide);
            } else {
                addRect(topCenter - 3f, 4, 6f, RAIL - 4f,
                        routeDone ? 0xff4ade80 : pm.boardTrimBezel);
            }
            RenderedTextBlock topLabel = PixelScene.renderTextBlock(
                    Messages.get(WndPageTypesetter.class, "rail_north"), 5);
            topLabel.hardlight(routeDone ? 0x86efac : pm.titleColor);
            // The label starts 11 px right of the badge centre, just past the badge's 9 px
            // half-width.
            topLabel.setPos(x + topCenter + 11f, y + (RAIL - topLabel.height()) / 2f + 0.5f);
            PixelScene.align(topLabel);
            visualLayer.add(topLabel);

            float botCenter = slotLeft(2) + CELL / 2f;
            // bodyY is the top of the bottom rail, where the entrance badge is drawn.
            float bodyY = height - RAIL;
            int botFrameColor = entryOpen ? 0xff22c55e : pm.pillIdleBorder;
            int botFillColor = entryOpen ? 0xff132e1f : pm.pillIdleBg;
            addRect(botCenter - 9f, bodyY - 1f, 18f, RAIL - 1f, botFrameColor);
            addRect(botCenter - 8f, bodyY - 1f, 16f, RAIL - 2f, botFillColor);
            Visual bottomEntranceGlyph = sliceLibraryTile(
                    DungeonTileSheet.ENTRANCE, RAIL - 2.5f);
            if (bottomEntranceGlyph != null) {
                bottomEntranceGlyph.x = x + botCenter - (RAIL - 2.5f) / 2f;
                bottomEntranceGlyph.y = y + bodyY + 0.5f;
                visualLayer.add(bottomEntranceGlyph);
            } else {
                addRect(botCenter - 3f, bodyY, 6f, 4f,
                        entryOpen ? 0xff4ade80 : 0xff000000 | pm.bodyText);
            }
            RenderedTextBlock botLabel = PixelScene.renderTextBlock(
                    Messages.get(WndPageTypesetter.class, "rail_south"), 5);
            botLabel.hardlight(entryOpen ? 0x86efac : pm.bodyText);
            botLabel.setPos(x + botCenter + 11f, y + bodyY + (RAIL - botLabel.height()) / 2f - 0.5f);
            PixelScene.align(botLabel);
            visualLayer.add(botLabel);

            // All 30 empty sockets are drawn first so pieces and previews cover them.
            int row = 0;
            while (row < 6) {
                int col = 0;
                while (col < 5) {
                    float slotX = slotLeft(col);
                    float slotY = slotTop(row);
                    addRect(slotX, slotY, CELL, CELL, 0xff090a10);
                    addRect(slotX + 1f, slotY + 1f, CELL - 1f, CELL - 1f, pm.boardSlotRim);
                    addRect(slotX + 1f, slotY + 1f, CELL - 2f, CELL - 2f, pm.boardSlotBed);
                    addRect(slotX + CELL / 2f - 1f, slotY + CELL / 2f - 1f, 2f, 2f, pm.boardSlotPin);
                    col++;
                }
                row++;
            }

            // Destination previews for the selected piece.
            if (selectedPiece != null) {
                ClockTowerLibraryQuest.PieceState selState =
                        ClockTowerLibraryQuest.piece(selectedPiece);
                if (selState != null) {
                    for (ClockTowerLibraryQuest.Direction mv :
                            ClockTowerLibraryQuest.validMoves(selectedPiece)) {
                        // Each legal move's destination footprint is outlined at the piece's size.
                        // These previews are drawn before the pieces, so the selected piece covers
                        // any overlap with its own cells.
                        float px = slotLeft(selState.col + mv.dc);
                        float py = slotTop(selState.row + mv.dr);
                        float pw = selState.type.w * CELL + (selState.type.w - 1) * GAP;
                        float ph = selState.type.h * CELL + (selState.type.h - 1) * GAP;
                        addRect(px, py, pw, ph, 0xff34d399);
                        addRect(px + 1f, py + 1f, pw - 2f, ph - 2f, 0xff143826);
                        addRect(px + pw / 2f - 2f, py + ph / 2f - 2f, 4f, 4f, 0xff86efac);
                    }
                }
            }

            // The sliding piece is drawn last, at its interpolated position.
            ClockTowerLibraryQuest.PieceState tweenSnap = null;
            // The snapshot already holds post-slide positions, so the animating piece is held back
            // here and drawn last at its interpolated place.
            List<ClockTowerLibraryQuest.PieceState> snapshot = ClockTowerLibraryQuest.snapshotPieces();
            for (ClockTowerLibraryQuest.PieceState ps : snapshot) {
                if (tweenType != null && tweenProgress < 1f && ps.type == tweenType) {
                    tweenSnap = ps;
                } else {
                    drawRoomBlock(ps, ps.col, ps.row, reachMap, rightConnected);
                }
            }

            if (tweenSnap != null) {
                // Cubic ease-out: progress 0.5 gives 1 - 0.125 = 0.875 of the distance, so the
                // slide decelerates into place.
                float easeT = 1f - (float) Math.pow(1f - tweenProgress, 3.0);
                float ax = tweenFromCol + (tweenToCol - tweenFromCol) * easeT;
                float ay = tweenFromRow + (tweenToRow - tweenFromRow) * easeT;
                drawRoomBlock(tweenSnap, ax, ay, reachMap, rightConnected);
            }
        }

        /**
         * Positions are in cells; resetting progress to 0 starts the animation and replaces any
         * slide still running.
         */
        public void startSlideTween(ClockTowerLibraryQuest.PieceType pt,
                                    int fc, int fr, int tc, int tr) {
            tweenType = pt;
            tweenFromCol = fc;
            tweenFromRow = fr;
            tweenToCol = tc;
            tweenToRow = tr;
            tweenProgress = 0f;
        }

        /**
         * Only stops the animation state; the caller's later refresh redraws the piece in place.
         */
        public void clearTween() {
            tweenType = null;
            tweenProgress = 1f;
        }

        @Override
        public void update() {
            super.update();
            if (tweenType != null && tweenProgress < 1f) {
                // Falls back to 0.016 s when no elapsed time is reported, so the slide still
                // advances.
                float dt = Game.elapsed > 0 ? Game.elapsed : 0.016f;
                // The slide lasts 0.13 s: at about 0.0167 s per frame, each frame adds about
                // 0.128, so it ends in roughly 8 frames.
                tweenProgress = Math.min(1f, tweenProgress + dt / 0.13f);
                refreshVisuals();
                // The final redraw above already ran with progress 1, drawing the piece normally,
                // so tweenType is cleared only afterwards.
                if (tweenProgress >= 1f) {
                    tweenType = null;
                }
            }
        }
    }

    /**
     * Shows either a structured card for the inspected room or a single hint text. syncAndRefresh
     * measures the height the content needs, and rebuildVisuals draws it.
     */
    public final class RoomInspectorCard extends Component {
        private final boolean hasAssets;
        private final float cardWidth;
        private final float minCardHeight;
        private final Group layer = new Group();

        public RoomInspectorCard(boolean uiReady, float w, float minH) {
            hasAssets = uiReady;
            cardWidth = w;
            minCardHeight = minH;
            if (hasAssets) {
                add(layer);
            }
            setSize(w, minH);
        }

        /**
         * The structured card appears only when a piece is inspected but not selected and the
         * puzzle is not fully complete.
         */
        private boolean showStructuredRoomCard() {
            return selectedPiece == null && inspectedPiece != null
                    && !(ClockTowerLibraryQuest.isExitReachable()
                    && ClockTowerLibraryQuest.isRuneChamberMerged());
        }

        @Override
        public void layout() {
            super.layout();
            if (!hasAssets || width <= 0 || height <= 0) {
                return;
            }
            rebuildVisuals();
        }

        private void rebuildVisuals() {
            clearGroupChildren(layer);
            LibraryThemePalette pm = LibraryThemePalette.current();
            boolean gameComplete = ClockTowerLibraryQuest.isExitReachable()
                    && ClockTowerLibraryQuest.isRuneChamberMerged();
            boolean routeDone = ClockTowerLibraryQuest.isExitReachable();
            int outerC;
            int stripeC;
            // Border and stripe priority: selection green, full completion amber, inspected
            // category colour, exit-only green, otherwise the palette defaults.
            if (selectedPiece != null) {
                outerC = 0xff2ea05e;
                stripeC = 0xff4ade80;
            } else if (gameComplete) {
                outerC = 0xffd97706;
                stripeC = 0xfffde047;
            } else if (showStructuredRoomCard()) {
                outerC = pm.cardBorder;
                stripeC = categoryDotColor(inspectedPiece.category);
            } else if (routeDone) {
                outerC = 0xff2ea05e;
                stripeC = 0xff4ade80;
            } else {
                outerC = pm.cardBorder;
                stripeC = pm.accentBorder;
            }

            addColoredBox(layer, x, y, width, height, outerC);
            addColoredBox(layer, x + 1, y + 1, width - 2, height - 2, pm.cardBg);
            // 左侧强调条。
            addColoredBox(layer, x + 1, y + 1, 2, height - 2, stripeC);

            float innerX = x + 6f;
            // Text starts 6 px in and stops 5 px before the right edge, with at least 54 px
            // available.
            float innerW = Math.max(54f, width - 11f);
            if (showStructuredRoomCard()) {
                ClockTowerLibraryQuest.RoomCategory rc = inspectedPiece.category;
                final int catSize = 5;
                RenderedTextBlock catLabel = PixelScene.renderTextBlock(
                        uiMsg("cat_" + rc.id), catSize);
                catLabel.hardlight(categoryAccentTextColor(rc));

                // The category pill sits top-right, 4.5 px from the edges, as wide as its label
                // plus 3 px each side.
                float capPadX = 3f;
                float capAreaH = 10f;
                float capTotalW = catLabel.width() + (capPadX * 2f);
                float capW = capTotalW;
                float capX = x + width - 4.5f - capW;
                float capY = y + 4.5f;

                addColoredBox(layer, capX, capY, capW, capAreaH, categoryDotColor(rc));
                addColoredBox(layer, capX + 1, capY + 1, capW - 2f, capAreaH - 2f, pm.pillIdleBg);
                ViewAlignment.placeBlock(catLabel, capAreaH, 2, capY, capX + capPadX);
                PixelScene.align(catLabel);
                layer.add(catLabel);

                RenderedTextBlock nameLabel = PixelScene.renderTextBlock(
                        pieceDisplayName(inspectedPiece), 6);
                // The piece name wraps in the space left of the pill, keeping at least 36 px.
                nameLabel.maxWidth((int) Math.max(36f, innerW - capW - 3f));
                nameLabel.hardlight(pm.titleColor);
                nameLabel.setPos(innerX, y + 4.5f + Math.max(0f, (capAreaH - nameLabel.height()) / 2f));
                PixelScene.align(nameLabel);
                layer.add(nameLabel);

                // The divider goes 2 px below whichever ends lower, the pill or the name.
                float dividerY = Math.max(capY + capAreaH, nameLabel.bottom()) + 2f;
                addColoredBox(layer, innerX, dividerY, innerW, 1f, pm.cardDivider);

                RenderedTextBlock briefTxt = PixelScene.renderTextBlock(
                        uiMsg("cat_brief_" + rc.id), landscapeLayout ? 6 : 5);
                briefTxt.maxWidth((int) innerW);
                briefTxt.hardlight(pm.bodyText);
                float briefTop = dividerY + 2f;
                float briefBottom = y + height - 3f;
                float briefAvailH = Math.max(0f, briefBottom - briefTop);
                // The brief is centred vertically between the divider gap and 3 px above the card
                // bottom, or pinned to the top when it does not fit.
                briefTxt.setPos(innerX, briefTop + Math.max(0f, (briefAvailH - briefTxt.height()) / 2f));
                PixelScene.align(briefTxt);
                layer.add(briefTxt);
            } else {
                // The hint text and colour come from the same priority logic the window uses
                // elsewhere, centred vertically in the card.
                RenderedTextBlock hintTxt = PixelScene.renderTextBlock(computeHintText(), landscapeLayout ? 6 : 5);
                hintTxt.maxWidth((int) innerW);
                hintTxt.hardlight(computeHintColor());
                ViewAlignment.placeBlock(hintTxt, height, 2, y, innerX);
                PixelScene.align(hintTxt);
                layer.add(hintTxt);
            }
        }

        /**
         * Without drawing assets the card just keeps its fixed minimum size.
         */
        public void syncAndRefresh() {
            if (!hasAssets) {
                setSize(cardWidth, minCardHeight);
                return;
            }
            // Measuring uses the same widths and font sizes as rebuildVisuals, so the measured
            // height matches what is drawn.
            float innerW = Math.max(54f, cardWidth - 11f);
            final int catSize = landscapeLayout ? 6 : 5;
            float needH;
            if (showStructuredRoomCard()) {
                ClockTowerLibraryQuest.RoomCategory rc = inspectedPiece.category;
                float capAreaH = 10f;
                RenderedTextBlock catLabel = PixelScene.renderTextBlock(
                        uiMsg("cat_" + rc.id), 5);
                float capPadX = 3f;
                float capTotalW = catLabel.width() + (capPadX * 2f);
                RenderedTextBlock nameLabel = PixelScene.renderTextBlock(
                        pieceDisplayName(inspectedPiece), 6);
                nameLabel.maxWidth((int) Math.max(36f, innerW - capTotalW - 3f));
                RenderedTextBlock briefTxt = PixelScene.renderTextBlock(
                        uiMsg("cat_brief_" + rc.id), catSize);
                briefTxt.maxWidth((int) innerW);
                // Header row, gap, divider and gap above the brief text.
                float aboveBrief = Math.max(capAreaH, nameLabel.height()) + 4.5f + 2f + 1f + 2f;
                needH = (float) Math.ceil(
                        LevelEffectCallback.blockHeightOffset(briefTxt, aboveBrief, 4.5f));
                // The result is rounded up and never smaller than the minimum height passed to the
                // constructor.
                needH = Math.max(minCardHeight, needH);
                // The measuring blocks are never added to a group, so they are destroyed right
                // after use.
                catLabel.destroy();
                nameLabel.destroy();
                briefTxt.destroy();
            } else {
                RenderedTextBlock hintTxt = PixelScene.renderTextBlock(computeHintText(), catSize);
                hintTxt.maxWidth((int) innerW);
                needH = (float) Math.ceil(
                        LevelEffectCallback.blockHeightOffset(hintTxt, 5f, 5f));
                needH = Math.max(minCardHeight, needH);
                hintTxt.destroy();
            }
            setSize(cardWidth, needH);
            // Redraws immediately only once the card has a positive size.
            if (width > 0 && height > 0) {
                rebuildVisuals();
            }
        }
    }

    /**
     * Sounds are skipped when no Gdx application exists; callers pass a different third argument
     * for each kind of action.
     */
    private void playSound(String sound, float volume) {
        if (Gdx.app != null) {
            Sample.INSTANCE.play(sound, 1f, volume);
        }
    }

    /**
     * Button that draws its own frame, fill, top highlight and centred label. The look depends on
     * the primary flag and the state set through setEnabledState.
     */
    public class TypesetterActionButton extends Button {
        private final boolean hasAssets;
        private final Group layer = new Group();
        private final String label;
        private final boolean primary;
        private boolean enabledState = true;
        private boolean routeHighlighted = false;

        public TypesetterActionButton(boolean uiReady, String txt, boolean isPrimary) {
            hasAssets = uiReady;
            label = txt;
            primary = isPrimary;
            if (hasAssets) {
                add(layer);
            }
        }

        @Override
        public void layout() {
            super.layout();
            refreshVisuals();
        }

        public void refreshVisuals() {
            if (!hasAssets || width <= 0 || height <= 0) {
                return;
            }
            clearGroupChildren(layer);
            LibraryThemePalette pm = LibraryThemePalette.current();
            int frameTone;
            int bgTone;
            int highlightEdge;
            int inkC;
            // Colour priority: disabled, then primary with the route highlight, then plain
            // primary, then secondary.
            if (!enabledState) {
                frameTone = pm.btnDisBorder;
                bgTone = pm.btnDisFill;
                inkC = pm.btnDisText;
                highlightEdge = 0x12ffffff;
            } else if (primary && routeHighlighted) {
                highlightEdge = 0x5586efac;
                frameTone     = 0xff34d399;
                bgTone        = 0xff133a28;
                inkC          = 0xdcfce7;
            } else if (primary) {
                frameTone = pm.accentBorder;
                bgTone = pm.accentFill;
                highlightEdge = pm.accentShine;
                // Alpha is masked off because the ink colour goes to hardlight.
                inkC = pm.accentText & 0xffffff;
            } else {
                frameTone     = pm.btnSecBorder;
                bgTone        = pm.btnSecFill;
                highlightEdge = pm.btnSecShine;
                inkC          = pm.btnSecText;
            }

            addColoredBox(layer, x, y, width, height, frameTone);
            addColoredBox(layer, x + 1, y + 1, width - 2, height - 2, bgTone);
            // A 1 px highlight line along the top inner edge sits over the fill.
            addColoredBox(layer, x + 1, y + 1, width - 2f, 1f, highlightEdge);

            // Fall back to the smaller font when the label does not fit.
            RenderedTextBlock caption = PixelScene.renderTextBlock(label, 6);
            if (caption.width() > width - 6) {
                caption.destroy();
                caption = PixelScene.renderTextBlock(label, 5);
            }
            // Caps wrapping width at the button width minus 4, but never below 20 px.
            caption.maxWidth((int) Math.max(20f, width - 4));
            caption.hardlight(inkC);
            ViewAlignment.placeBlock(caption, height, 2, y, ViewAlignment.blockStartX(caption, width, 2, x));
            PixelScene.align(caption);
            layer.add(caption);
        }

        /**
         * Also sets the inherited active flag to match, then redraws at once so the new look
         * appears without waiting for a layout.
         */
        public void setEnabledState(boolean on, boolean highlighted) {
            enabledState = on;
            routeHighlighted = highlighted;
            active = on;
            refreshVisuals();
        }
    }
}
