/*
 * A test-mode item that opens a scrollable window listing every trait in ALL_TRAITS, so traits can
 * be granted to or removed from Dungeon.hero. The window builds one TraitRow per entry, and the
 * scroll pane passes each tap to the rows in order until one claims it. Tapping a row's right-hand
 * button toggles that trait, and tapping elsewhere on the row opens its info window. Two footer
 * buttons grant every missing trait or clear all traits. After each change, updateAllRows re-reads
 * the hero's traits so every row's labels and colours match; rows keep no ownership flag of their
 * own.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.traits.AfterimageDuplicationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.AgilityTrait;
import com.obletra.shatteredpixeldungeon.items.traits.AllOutRallyTrait;
import com.obletra.shatteredpixeldungeon.items.traits.ArcaneFocusTrait;
import com.obletra.shatteredpixeldungeon.items.traits.BlindspotAssassinTrait;
import com.obletra.shatteredpixeldungeon.items.traits.BloodfireBurstTrait;
import com.obletra.shatteredpixeldungeon.items.traits.BondEnergyTrait;
import com.obletra.shatteredpixeldungeon.items.traits.BonebreakCrashTrait;
import com.obletra.shatteredpixeldungeon.items.traits.CatsPawTrait;
import com.obletra.shatteredpixeldungeon.items.traits.CovertCastingTrait;
import com.obletra.shatteredpixeldungeon.items.traits.DeftBowstringTrait;
import com.obletra.shatteredpixeldungeon.items.traits.EchoTrait;
import com.obletra.shatteredpixeldungeon.items.traits.ElementalBladeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.ElementalistTrait;
import com.obletra.shatteredpixeldungeon.items.traits.EnergySiphonTrait;
import com.obletra.shatteredpixeldungeon.items.traits.FinishingShotTrait;
import com.obletra.shatteredpixeldungeon.items.traits.ForesightCounterTrait;
import com.obletra.shatteredpixeldungeon.items.traits.GunKataTrait;
import com.obletra.shatteredpixeldungeon.items.traits.IncorporealTrait;
import com.obletra.shatteredpixeldungeon.items.traits.InstantSpellbladeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.InterceptionThrustTrait;
import com.obletra.shatteredpixeldungeon.items.traits.MagicPenetrationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.MissMaryTrait;
import com.obletra.shatteredpixeldungeon.items.traits.OverflowingOverloadTrait;
import com.obletra.shatteredpixeldungeon.items.traits.ParryMasterTrait;
import com.obletra.shatteredpixeldungeon.items.traits.PincerResonanceTrait;
import com.obletra.shatteredpixeldungeon.items.traits.PointBlankShotTrait;
import com.obletra.shatteredpixeldungeon.items.traits.PsionicNourishmentTrait;
import com.obletra.shatteredpixeldungeon.items.traits.QuicksandTrait;
import com.obletra.shatteredpixeldungeon.items.traits.RefractionShieldTrait;
import com.obletra.shatteredpixeldungeon.items.traits.RobustTrait;
import com.obletra.shatteredpixeldungeon.items.traits.SeaOdeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.SilentEnduranceTrait;
import com.obletra.shatteredpixeldungeon.items.traits.SoulcoreScapegoatTrait;
import com.obletra.shatteredpixeldungeon.items.traits.SpellCorrectionTrait;
import com.obletra.shatteredpixeldungeon.items.traits.SpellshiftTrait;
import com.obletra.shatteredpixeldungeon.items.traits.StandFirmTrait;
import com.obletra.shatteredpixeldungeon.items.traits.ThrowingMasterTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.traits.VengefulPressureTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WallBastionTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WallRunnerTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WildHarvestTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WoodlandStrideTrait;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.IconTitle;
import com.obletra.shatteredpixeldungeon.windows.WndInfoTrait;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

public class TestTrait extends TestGenerator {

    {
        image = ItemSpriteSheet.SCROLL_ODAL;
        // GIVE is the default action: actionName gives it the ac_open label and execute answers it
        // by opening the settings window.
        defaultAction = "GIVE";
    }

    @Override
    public String name() {
        return Messages.get(TestTrait.class, "name");
    }

    @Override
    public String desc() {
        return Messages.get(TestTrait.class, "desc");
    }

    @Override
    public String actionName(String action, Hero hero) {
        // Only GIVE gets a custom label here; any other action keeps the parent's label.
        if (action.equals("GIVE")) return Messages.get(TestTrait.class, "ac_open");
        return super.actionName(action, hero);
    }

    @Override
    public void execute( Hero hero, String action ) {
        // The parent's handling runs first for every action, so for GIVE it runs before the window
        // is shown.
        super.execute(hero, action);
        if (action.equals("GIVE")) {
            GameScene.show(new SettingsWindow());
        }
    }

    /**
     * Pairs a trait class with the frame index of its icon in the trait sprite sheet; the display
     * name comes from the trait class's own message bundle, not from this file.
     */
    public static class TraitEntry {
        public final Class<? extends Trait> traitClass;

        public final int iconIdx;

        public TraitEntry(Class<? extends Trait> traitClass, int iconIdx) {
            this.traitClass = traitClass;
            this.iconIdx = iconIdx;
        }

        public String name() {
            return Messages.get(traitClass, "name");
        }
    }

    /**
     * Order here is the row order in the window, and it is also the set that "all" grants, so a
     * trait missing from this array cannot be added through this tool. The icon indices run 0 to
     * 42 in step with array position and must name real frames of TraitsSpriteSheet's film.
     */
    public static final TraitEntry[] ALL_TRAITS = {
        new TraitEntry(SpellshiftTrait.class, 0),
        new TraitEntry(SeaOdeTrait.class, 1),
        new TraitEntry(WallRunnerTrait.class, 2),

        new TraitEntry(GunKataTrait.class, 3),
        new TraitEntry(MissMaryTrait.class, 4),
        new TraitEntry(CatsPawTrait.class, 5),

        new TraitEntry(BondEnergyTrait.class, 6),
        new TraitEntry(ThrowingMasterTrait.class, 7),
        new TraitEntry(ParryMasterTrait.class, 8),

        new TraitEntry(IncorporealTrait.class, 9),
        new TraitEntry(AgilityTrait.class, 10),
        new TraitEntry(RefractionShieldTrait.class, 11),

        new TraitEntry(QuicksandTrait.class, 12),
        new TraitEntry(EchoTrait.class, 13),
        new TraitEntry(ElementalistTrait.class, 14),

        new TraitEntry(ElementalBladeTrait.class, 15),
        new TraitEntry(StandFirmTrait.class, 16),
        new TraitEntry(RobustTrait.class, 17),

        new TraitEntry(ForesightCounterTrait.class, 18),
        new TraitEntry(InterceptionThrustTrait.class, 19),
        new TraitEntry(WallBastionTrait.class, 20),

        new TraitEntry(BlindspotAssassinTrait.class, 21),
        new TraitEntry(FinishingShotTrait.class, 22),
        new TraitEntry(DeftBowstringTrait.class, 23),

        new TraitEntry(PointBlankShotTrait.class, 24),
        new TraitEntry(SpellCorrectionTrait.class, 25),
        new TraitEntry(ArcaneFocusTrait.class, 26),

        new TraitEntry(OverflowingOverloadTrait.class, 27),
        new TraitEntry(InstantSpellbladeTrait.class, 28),
        new TraitEntry(CovertCastingTrait.class, 29),

        new TraitEntry(MagicPenetrationTrait.class, 30),
        new TraitEntry(EnergySiphonTrait.class, 31),
        new TraitEntry(BloodfireBurstTrait.class, 32),

        new TraitEntry(BonebreakCrashTrait.class, 33),
        new TraitEntry(SilentEnduranceTrait.class, 34),
        new TraitEntry(VengefulPressureTrait.class, 35),

        new TraitEntry(PincerResonanceTrait.class, 36),
        new TraitEntry(SoulcoreScapegoatTrait.class, 37),
        new TraitEntry(AllOutRallyTrait.class, 38),

        new TraitEntry(PsionicNourishmentTrait.class, 39),
        new TraitEntry(AfterimageDuplicationTrait.class, 40),
        new TraitEntry(WoodlandStrideTrait.class, 41),
        new TraitEntry(WildHarvestTrait.class, 42),
    };

    public static class SettingsWindow extends Window {

        /**
         * Row layout arithmetic: each row takes ROW_HEIGHT + ROW_GAP = 22 pixels, so row i starts
         * at y = 22 * i. With the 43 entries, the list grows to 946 pixels and relies on the
         * scroll pane to fit.
         */
        private static final int WIDTH = 136;
        private static final int ROW_HEIGHT = 20;
        private static final int ROW_GAP = 2;
        private static final int MARGIN = 3;
        private static final int BTN_WIDTH = 24;
        private static final int BTN_HEIGHT = 13;

        private ScrollPane scrollPane;
        private RedButton btnAll;
        private RedButton btnClear;
        private ArrayList<TraitRow> rows = new ArrayList<>();

        public SettingsWindow() {
            super();

            int height;
            // Landscape gets a shorter window, 116 instead of 138; everything below is placed
            // relative to this height, so only the scroll area shrinks.
            if (PixelScene.landscape()) height = 116;
            else height = 138;
            resize(WIDTH, height);

            IconTitle tTitle = new IconTitle();
            // The title icon reuses frame 0 of the traits sheet, the same frame the first entry
            // uses.
            Image img = new Image("fpd/png/traits.png");
            img.frame(TraitsSpriteSheet.getFilm().get(0));
            tTitle.icon(img);
            tTitle.label(Messages.get(TestTrait.class, "name"), TITLE_COLOR);
            tTitle.setRect(0, 0, WIDTH, 0);
            add(tTitle);

            // Top edge of the footer buttons, which are BTN_HEIGHT + 2 = 15 tall and sit MARGIN
            // above the bottom; in landscape that is 116 - 15 - 3 = 98.
            float bottomY = height - (BTN_HEIGHT + 2) - MARGIN;

            btnAll = new RedButton(Messages.get(TestTrait.class, "btn_all"), 6) {
                @Override
                public void onClick() {
                    for (TraitEntry entry : ALL_TRAITS) {
                        // Skips traits the hero already holds, so pressing the button twice does
                        // not stack duplicates.
                        if (Trait.getTrait(Dungeon.hero, entry.traitClass) == null) {
                            Trait trait = Reflection.newInstance(entry.traitClass);
                            // Reflection.newInstance can return null, and such entries are
                            // silently skipped instead of aborting the loop.
                            if (trait != null) {
                                // Traits are identified before being added, the same as in
                                // toggleTrait, so granted traits never show up unidentified.
                                trait.identify();
                                Trait.addTrait(Dungeon.hero, trait);
                            }
                        }
                    }
                    Sample.INSTANCE.play("sounds/item.mp3");
                    GLog.p(Messages.get(TestTrait.class, "msg_all_gained"));
                    // Rows hold no state of their own, so they must be refreshed after the hero's
                    // traits change.
                    updateAllRows();
                }
            };
            // Two 64-wide buttons, the first at x = 3 and the second at 3 + 64 + 2 = 69, end at
            // 133, which leaves the same 3-pixel margin on the right of the 136-wide window.
            btnAll.setRect(MARGIN, bottomY, 64, BTN_HEIGHT + 2);
            add(btnAll);

            btnClear = new RedButton(Messages.get(TestTrait.class, "btn_clear"), 6) {
                @Override
                public void onClick() {
                    // Clears every trait on the hero, including any that are not listed in
                    // ALL_TRAITS.
                    Trait.clearTraits(Dungeon.hero);
                    Sample.INSTANCE.play("sounds/click.mp3");
                    GLog.w(Messages.get(TestTrait.class, "msg_all_cleared"));
                    updateAllRows();
                }
            };
            btnClear.setRect(btnAll.right() + 2, bottomY, 64, BTN_HEIGHT + 2);
            add(btnClear);

            // The list is a plain container whose height is the sum of the rows; the scroll pane
            // handles what does not fit.
            Component list = new Component();
            float yPos = 0;
            for (TraitEntry entry : ALL_TRAITS) {
                TraitRow row = new TraitRow(entry);
                row.setRect(0, yPos, WIDTH - MARGIN * 2, ROW_HEIGHT);
                list.add(row);
                rows.add(row);
                yPos += ROW_HEIGHT + ROW_GAP;
            }
            // yPos already includes a trailing ROW_GAP after the last row, so the list ends with 2
            // pixels of space.
            list.setSize(WIDTH - MARGIN * 2, yPos);

            float scrollPaneY = tTitle.bottom() + 2;
            // The scroll area fills the space between the title and the footer buttons, with a
            // 2-pixel gap on each side.
            float scrollPaneHeight = bottomY - scrollPaneY - 2;
            // Rows are plain components, not buttons, so taps reach them only through this
            // override. Each row compares the point with the bounds it was given inside the list,
            // and the loop stops at the first row that returns true.
            scrollPane = new ScrollPane(list) {
                @Override
                public void onClick(float x, float y) {
                    super.onClick(x, y);
                    for (TraitRow row : rows) {
                        if (row.onClick(x, y)) break;
                    }
                }
            };
            add(scrollPane);
            scrollPane.setRect(MARGIN, scrollPaneY, WIDTH - MARGIN * 2, scrollPaneHeight);
        }

        /**
         * Refreshes every row rather than just the one tapped, because the grant-all and clear
         * buttons change many traits at once.
         */
        public void updateAllRows() {
            for (TraitRow row : rows) {
                row.updateState();
            }
        }

        /**
         * A non-static inner class, so a row can call the window's updateAllRows after toggling.
         */
        public class TraitRow extends Component {

            private final TraitEntry entry;

            private NinePatch bg;
            private Image icon;
            private RenderedTextBlock nameTxt;
            private RenderedTextBlock statusTxt;
            private NinePatch btnBg;
            private RenderedTextBlock btnTxt;

            public TraitRow(TraitEntry entry) {
                super();
                this.entry = entry;

                bg = Chrome.get(Chrome.Type.GREY_BUTTON);
                // Added to the back so the row background draws beneath the icon, the text and the
                // button panel.
                addToBack(bg);

                icon = new Image("fpd/png/traits.png");
                TextureFilm film = TraitsSpriteSheet.getFilm();
                icon.frame(film.get(entry.iconIdx));
                add(icon);

                nameTxt = PixelScene.renderTextBlock(entry.name(), 8);
                add(nameTxt);

                statusTxt = PixelScene.renderTextBlock(Messages.get(TestTrait.class, "status_none"), 6);
                add(statusTxt);

                // The button is only a drawn panel with a label; TraitRow.onClick detects taps on
                // it from the same geometry that layout uses.
                btnBg = Chrome.get(Chrome.Type.GREY_BUTTON);
                add(btnBg);

                btnTxt = PixelScene.renderTextBlock(Messages.get(TestTrait.class, "btn_gain"), 6);
                add(btnTxt);

                // Sets the initial colours and labels from the hero's current traits, and lays the
                // row out.
                updateState();
            }

            @Override
            public void layout() {
                super.layout();
                bg.x = x;
                bg.y = y;
                bg.size(width, height);

                icon.x = x + MARGIN;
                // Centres the icon vertically in the row.
                icon.y = y + (height - icon.height()) / 2;
                PixelScene.align(icon);

                nameTxt.setPos(icon.x + icon.width() + MARGIN, y + 2);
                PixelScene.align(nameTxt);

                // The name sits 2 pixels below the row's top and the status 2 pixels above its
                // bottom, both to the right of the icon.
                statusTxt.setPos(icon.x + icon.width() + MARGIN, y + height - statusTxt.height() - 2);
                PixelScene.align(statusTxt);

                // The button is right-aligned and vertically centred. For a 130-wide, 20-tall row,
                // btnX = x + 130 - 24 - 3 = x + 103 and btnY = y + 3.5.
                float btnX = x + width - BTN_WIDTH - MARGIN;
                float btnY = y + (height - BTN_HEIGHT) / 2;
                btnBg.x = btnX;
                btnBg.y = btnY;
                btnBg.size(BTN_WIDTH, BTN_HEIGHT);
                btnTxt.setPos(
                        btnX + (BTN_WIDTH - btnTxt.width()) / 2,
                        btnY + (BTN_HEIGHT - btnTxt.height()) / 2);
                PixelScene.align(btnTxt);
            }

            /**
             * Returns true for any point inside the row, whether or not it hits the button, so the
             * caller stops searching. The button rectangle is recomputed here with the same
             * formula as layout, and the two must be changed together or taps will miss the drawn
             * button.
             */
            public boolean onClick(float x, float y) {
                if (inside(x, y)) {
                    float btnX = this.x + width - BTN_WIDTH - MARGIN;
                    float btnY = this.y + (height - BTN_HEIGHT) / 2;
                    if (x >= btnX && x <= btnX + BTN_WIDTH && y >= btnY && y <= btnY + BTN_HEIGHT) {
                        toggleTrait();
                    } else {
                        Trait existing = Trait.getTrait(Dungeon.hero, entry.traitClass);
                        // For a trait the hero does not hold, a fresh unidentified instance is
                        // built just to show its info; if it cannot be created, nothing is shown.
                        Trait trait = existing != null ? existing : Reflection.newInstance(entry.traitClass);
                        if (trait != null) {
                            GameScene.show(new WndInfoTrait(trait));
                        }
                    }
                    return true;
                }
                return false;
            }

            /**
             * Removes the trait if the hero holds it, and otherwise creates, identifies and adds
             * it.
             */
            private void toggleTrait() {
                if (Trait.getTrait(Dungeon.hero, entry.traitClass) != null) {
                    Trait.removeTrait(Dungeon.hero, entry.traitClass);
                    GLog.w(Messages.get(TestTrait.class, "msg_removed", entry.name()));
                    Sample.INSTANCE.play("sounds/click.mp3");
                } else {
                    Trait trait = Reflection.newInstance(entry.traitClass);
                    if (trait != null) {
                        trait.identify();
                        // The message and sound are played only when addTrait reports success; a
                        // refused add is silent, but the rows are still refreshed below.
                        if (Trait.addTrait(Dungeon.hero, trait)) {
                            GLog.p(Messages.get(TestTrait.class, "msg_gained", entry.name()));
                            Sample.INSTANCE.play("sounds/item.mp3");
                        }
                    }
                }
                updateAllRows();
            }

            /**
             * Active traits get a green status, a red-tinted remove button, a full-opacity icon
             * and a white name. Inactive ones get grey text, an untinted gain button and a
             * half-transparent icon.
             */
            public void updateState() {
                if (Trait.getTrait(Dungeon.hero, entry.traitClass) != null) {
                    statusTxt.text(Messages.get(TestTrait.class, "status_active"));
                    statusTxt.hardlight(0x55FF55);
                    btnTxt.text(Messages.get(TestTrait.class, "btn_remove"));
                    btnTxt.hardlight(0xFFFFFF);
                    btnBg.hardlight(0.85f, 0.25f, 0.25f);
                    icon.alpha(1f);
                    nameTxt.hardlight(0xFFFFFF);
                } else {
                    statusTxt.text(Messages.get(TestTrait.class, "status_none"));
                    statusTxt.hardlight(0x888888);
                    btnTxt.text(Messages.get(TestTrait.class, "btn_gain"));
                    btnTxt.hardlight(0xFFFFFF);
                    btnBg.resetColor();
                    icon.alpha(0.5f);
                    nameTxt.hardlight(0xAAAAAA);
                }
                // The new labels can change text widths, so layout runs again to re-centre the
                // button label and realign the text.
                layout();
            }
        }
    }
}
