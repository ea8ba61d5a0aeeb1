/*
 * A debug window for viewing and changing the weather of the current floor, as returned by
 * WeatherManager.floor(). buildBody stacks a title row, six weather cards, the selected weather's
 * name, an intensity slider, a diagnostic text block and the action buttons in a VBox. Card
 * clicks, slider changes and buttons call WeatherManager's debug methods, then call refreshAll,
 * which reads the floor again to redraw the card highlights, name, slider and diagnostics.
 * selectedType is shared by every handler, and updatingUI stops refreshAll's own slider writes
 * from being applied as intensity changes.
 */
package com.obletra.shatteredpixeldungeon.weather.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.OptionSlider;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.event.SteamFogEvent;
import com.obletra.shatteredpixeldungeon.weather.event.WeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherLayer;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherPhase;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.IconTitle;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;

/**
 * 天候调试面板。
 *
 * <p>依赖 {@link SafeWindow} 自适应布局框架，组件排列使用 {@link HBox} /
 * {@link VBox}。</p>
 *
 * <p>布局（自上而下）：</p>
 * <ol>
 *   <li>标题条（IconTitle + 关闭按钮，单行 HBox）</li>
 *   <li>天候类型卡片行（6 张，用 HBox 排列）</li>
 *   <li>当前选中天候名称（VBox 独占一行）</li>
 *   <li>强度 OptionSlider（四档，控制选中天候强度）</li>
 *   <li>诊断区（多行文本块）</li>
 *   <li>操作按钮行 1（冻结 / 蒸汽 / 刷新）</li>
 *   <li>关闭按钮</li>
 * </ol>
 */
public class WndWeatherController extends SafeWindow {

    // ── 布局常量 ─────────────────────────────────────────────

    private static final int WIDTH        = 150;
    private static final int BTN_HEIGHT   = 16;
    private static final int CARD_SIZE    = 22;   // 天候卡片宽度
    private static final int CARD_GAP     = 2;
    private static final int GAP          = 3;    // VBox 子项间距

    // ── UI 组件 ─────────────────────────────────────────────

    private IconButton btnCloseTop;
    private RedButton  btnClose;

    /**
     * The cards are in the same order as the types array in buildBody; refreshAll loops over all
     * of them to set their highlight.
     */
    private WeatherCard[] weatherCards;
    private RenderedTextBlock txtWeatherName;
    private RenderedTextBlock txtState;
    /**
     * Slider positions 1 to 4 stand for 25%, 50%, 75% and 100% intensity.
     */
    private OptionSlider slider;
    private RedButton btnFreeze;
    private RedButton btnSteam;
    private RedButton btnRefresh;

    /** 标识正在以程序方式刷新 slider，阻止 onChange 触发 applyIntensity */
    private boolean updatingUI = false;

    // ── 内部状态 ─────────────────────────────────────────────

    private WeatherType selectedType = WeatherManager.getCurrentType();

    // ── 构造 ─────────────────────────────────────────────────

    public WndWeatherController() {
        super();
        // The height is 260 or maxScreenHeight(16), whichever is smaller.
        initLayout(WIDTH, Math.min(260, maxScreenHeight(16)));
        // refreshAll uses weatherCards, txtWeatherName, slider and txtState, all created in
        // buildBody, so they must exist by the time this runs.
        refreshAll();
    }

    // ── 构建 body ─────────────────────────────────────────────

    @Override
    public void buildBody(VBox body) {
        // A bottom pad of 2 keeps the close button off the frame edge.
        body.gap(GAP).pad(0, 0, 2, 0);

        // ── 标题条（IconTitle + 关闭按钮）────────────────────
        IconTitle titleIcon = new IconTitle(new com.obletra.shatteredpixeldungeon.sprites.ItemSprite(ItemSpriteSheet.ARTIFACT_BEACON),
                wMsg("title"));
        // The title is 150 - 18 = 132 wide, which leaves room for the 2 px gap and the 16 px close
        // button: 132 + 2 + 16 = 150.
        titleIcon.setRect(0, 0, WIDTH - 18, 0);

        btnCloseTop = new IconButton(Icons.get(Icons.CLOSE)) {
            @Override public void onClick() { WndWeatherController.this.hide(); }
        };

        HBox titleRow = new HBox();
        titleRow.gap(2);
        titleRow.addFlex(titleIcon, 1, LayoutAlign.CENTER);
        titleRow.addItem(btnCloseTop, BTN_HEIGHT, BTN_HEIGHT, LayoutAlign.START);
        titleRow.packToWidth(WIDTH);
        body.addItem(titleRow, WIDTH, -1, LayoutAlign.STRETCH);

        // ── 天候类型卡片行 ────────────────────────────────────
        WeatherType[] types = {
                WeatherType.CLOUDY, WeatherType.CLEAR,
                WeatherType.SNOW,   WeatherType.RAIN,
                WeatherType.HAIL,   WeatherType.FOG
        };
        // icons[i] goes on the card for types[i], so both arrays must keep the same length and
        // order.
        int[] icons = {
                ItemSpriteSheet.ARTIFACT_CLOAK,
                ItemSpriteSheet.SUNDIAL,
                ItemSpriteSheet.BREW_BLIZZARD,
                ItemSpriteSheet.BREW_AQUA,
                ItemSpriteSheet.EXOTIC_CRYSTALS,
                ItemSpriteSheet.SMOKE_BOMB
        };
        weatherCards = new WeatherCard[types.length];
        HBox cardsRow = new HBox();
        cardsRow.gap(CARD_GAP);
        for (int i = 0; i < types.length; i++) {
            final WeatherType t = types[i];
            // Each anonymous card captures its own t, lets Button handle the click first, then
            // toggles that weather.
            WeatherCard card = new WeatherCard(t, icons[i], t.title()) {
                @Override
                public void onClick() {
                    super.onClick();
                    toggleWeather(t);
                }
            };
            weatherCards[i] = card;
            // Six cards of 22 px with five 2 px gaps take 6*22 + 5*2 = 142 px, which fits inside
            // WIDTH 150 and is centred.
            cardsRow.addItem(card, CARD_SIZE, 28, LayoutAlign.CENTER);
        }
        cardsRow.pack();
        body.addItem(cardsRow, LayoutAlign.CENTER);

        // ── 选中天候名称 ──────────────────────────────────────
        txtWeatherName = PixelScene.renderTextBlock(7);
        txtWeatherName.hardlight(Window.TITLE_COLOR);
        txtWeatherName.maxWidth(WIDTH - 4);
        body.addItem(txtWeatherName, WIDTH - 4, -1, LayoutAlign.CENTER);

        // ── 强度 OptionSlider ─────────────────────────────────
        slider = new OptionSlider(wMsg("slider_intensity"), "25%", "100%", 1, 4) {
            @Override
            public void onChange() {
                // Returning here keeps the value refreshAll writes to the slider from being
                // applied back to the floor.
                if (updatingUI) return;
                applyIntensity(getSelectedValue());
            }
        };
        body.addItem(slider, WIDTH, 24, LayoutAlign.STRETCH);

        // ── 诊断信息框 ────────────────────────────────────────
        txtState = PixelScene.renderTextBlock(6);
        txtState.hardlight(0xEEEEEE);
        txtState.maxWidth(WIDTH - 4);
        body.addItem(txtState, WIDTH - 4, -1, LayoutAlign.CENTER);

        // ── 操作按钮行 1 ──────────────────────────────────────
        btnFreeze = new RedButton(wMsg("btn_freeze"), 7) {
            @Override public void onClick() {
                triggerFreeze();
            }
        };
        btnSteam = new RedButton(wMsg("btn_steam"), 7) {
            @Override public void onClick() {
                // A true result logs a positive message and a false result an info message;
                // refreshAll runs in both cases.
                if (WeatherManager.triggerEvent(new SteamFogEvent())) {
                    GLog.p(wMsg("msg_steam_triggered"));
                } else {
                    GLog.i(wMsg("msg_steam_refreshed"));
                }
                refreshAll();
            }
        };
        btnRefresh = new RedButton(wMsg("btn_refresh"), 7) {
            @Override public void onClick() { refreshAll(); }
        };

        HBox btnRow = new HBox();
        btnRow.gap(2);
        // Each button is (150 - 4) / 3 ≈ 48.7 px wide. Three of them plus two 2 px gaps come to
        // 150.
        btnRow.addItem(btnFreeze,  (WIDTH - 4) / 3f, BTN_HEIGHT, LayoutAlign.CENTER);
        btnRow.addItem(btnSteam,   (WIDTH - 4) / 3f, BTN_HEIGHT, LayoutAlign.CENTER);
        btnRow.addItem(btnRefresh, (WIDTH - 4) / 3f, BTN_HEIGHT, LayoutAlign.CENTER);
        body.addItem(btnRow, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH);

        // ── 关闭按钮 ──────────────────────────────────────────
        btnClose = new RedButton(wMsg("btn_done"), 8) {
            @Override public void onClick() { WndWeatherController.this.hide(); }
        };
        body.addItem(btnClose, 64, BTN_HEIGHT, LayoutAlign.CENTER);
    }

    // ── 逻辑 ─────────────────────────────────────────────────

    /** 按滑块档位设置选中天候的强度（未开启的图层会被开启） */
    private void applyIntensity(int value) {
        // For example, slider value 3 gives 0.25 * 3 = 0.75.
        float i = 0.25f * value; // 1..4 → 25%/50%/75%/100%
        FloorWeather cur = WeatherManager.floor();
        // Nothing happens when there is no floor or CLOUDY is selected, because CLOUDY has no
        // layer of its own. No log is written and no refresh runs.
        if (cur != null && selectedType != WeatherType.CLOUDY) {
            // A layer that already exists only has its intensity changed; a missing layer is
            // switched on at the chosen intensity.
            if (cur.has(selectedType)) WeatherManager.debugSetIntensity(selectedType, i);
            else WeatherManager.debugToggle(selectedType, i);
            // The logged percent is value * 25, so value 3 shows 75.
            GLog.p(wMsg("msg_intensity_set", selectedType.title(), value * 25));
            refreshAll();
        }
    }

    private void triggerFreeze() {
        FloorWeather w = WeatherManager.floor();
        if (w == null) return;

        // The toggle runs only when snow is absent, because toggling a present layer switches it
        // off, as toggleWeather's messages show.
        if (!w.has(WeatherType.SNOW)) {
            WeatherManager.debugToggle(WeatherType.SNOW, 1f);
        }
        // The layer can still be null if the toggle did not add it. The layer settings are then
        // skipped, but snowCover is still set to 1.
        WeatherLayer snow = w.layerOf(WeatherType.SNOW);
        if (snow != null) {
            snow.setIntensity(1f);
            snow.phase = WeatherPhase.PEAK;
            // Taking the max keeps a longer peak that is already running.
            snow.peakTurns = Math.max(snow.peakTurns, 60f);
        }
        w.snowCover = 1f;

        GLog.p(wMsg("msg_freeze_ready"));
        refreshAll();
    }

    private void toggleWeather(WeatherType type) {
        // The selection changes even when no floor exists, so the name line follows the click.
        selectedType = type;
        FloorWeather w = WeatherManager.floor();
        if (w == null) return;
        // CLOUDY is not toggled; it is set as the weather, and refreshAll highlights its card when
        // the floor has no layers.
        if (type == WeatherType.CLOUDY) {
            WeatherManager.setWeather(WeatherType.CLOUDY);
            GLog.p(wMsg("msg_cleared_cloudy"));
        } else {
            // Presence is checked before the toggle so the message can tell three cases apart:
            // present before means switched off, present after means switched on, and absent both
            // times means blocked.
            boolean was = w.has(type);
            WeatherManager.debugToggle(type, 0.75f);
            if (was) {
                GLog.p(wMsg("msg_layer_off", type.title()));
            } else if (w.has(type)) {
                GLog.p(wMsg("msg_layer_on", type.title()));
            } else {
                GLog.n(wMsg("msg_layer_blocked", type.title()));
            }
        }
        refreshAll();
    }

    private void refreshAll() {
        updatingUI = true;
        FloorWeather w = WeatherManager.floor();

        // 更新卡片选中状态
        for (WeatherCard card : weatherCards) {
            // The CLOUDY card is lit when the layer list is empty, the other cards when their
            // layer exists. With no floor, no card is lit.
            boolean selected = w != null && (card.type == WeatherType.CLOUDY
                    ? w.layers.isEmpty()
                    : w.has(card.type));
            card.setSelected(selected);
        }

        WeatherLayer sel = w != null ? w.layerOf(selectedType) : null;
        // With no layer to read, the slider goes to 2 (50%).
        if (selectedType == WeatherType.CLOUDY || sel == null) {
            txtWeatherName.text(selectedType == WeatherType.CLOUDY
                    ? wMsg("sel_cloudy", selectedType.title())
                    : wMsg("sel_off", selectedType.title()));
            slider.setSelectedValue(2);
        } else {
            txtWeatherName.text(wMsg("sel_phase", selectedType.title(), phaseName(sel.phase)));
            // Intensity is mapped to a slider step and clamped to 1..4. For example, 0.6 * 4 = 2.4
            // rounds to 2, and 0.1 * 4 = 0.4 rounds to 0, which is raised to 1.
            slider.setSelectedValue(Math.max(1, Math.min(4, Math.round(sel.intensity * 4))));
        }
        txtState.text(stateText(w));

        // The flag is cleared here so that later user drags apply again.
        updatingUI = false;
        // A new layout is needed because the text blocks can change height when their text
        // changes.
        relayout();
    }

    // ── 诊断文本（按图层分相显示）──────────────────────────────

    private static String phaseName(WeatherPhase p) {
        // Any phase not listed, SUBSIDING included, takes the default branch.
        switch (p) {
            case CALM:     return wMsg("phase_calm");
            case BUILDING: return wMsg("phase_building");
            case PEAK:     return wMsg("phase_peak");
            default:       return wMsg("phase_subsiding");
        }
    }

    private static String stateText(FloorWeather w) {
        if (w == null) return wMsg("state_none");
        StringBuilder sb = new StringBuilder();
        // The header gives the floor's region name and the title of its dominant type.
        sb.append(wMsg("state_header", w.region.name(), w.dominantType().title())).append("\n");

        if (w.layers.isEmpty()) {
            // When there are no layers, only the calm countdown is shown, cut down to an int.
            sb.append(wMsg("state_layers_empty", (int) w.calmTurnsLeft)).append("\n");
        } else {
            sb.append(wMsg("state_layers_header")).append("\n");
            for (WeatherLayer l : w.layers) {
                sb.append(" · ").append(l.type.title()).append(" ");
                sb.append(phaseName(l.phase))
                        .append(String.format(" %d%%", Math.round(l.intensity * 100)));
                // Event layers show their remaining turns, or only a tag when remaining is
                // negative. All other layers show the turns left in their current phase.
                if (l.source == WeatherLayer.Source.EVENT) {
                    sb.append(l.remaining >= 0 ? wMsg("state_event_turns", (int) l.remaining) : wMsg("state_event_tag"));
                } else {
                    sb.append(wMsg("state_left_turns", (int) l.phaseTurnsLeft));
                }
                // The peak-turn count is added only when it is above zero.
                if (l.peakTurns > 0) sb.append(wMsg("state_peak_turns", (int) l.peakTurns));
                sb.append("\n");
            }
        }

        sb.append(wMsg("state_ground", String.format("%.2f", w.snowCover), String.format("%.2f", w.wetness),
                w.floodedCount())).append("\n");
        // 0.8, 60 and 0.6 are fixed numbers passed to the message; they are not read from the
        // floor.
        sb.append(wMsg("state_frozen", w.frozen ? wMsg("yes") : wMsg("no"),
                String.format("%.2f", 0.8f),
                60, String.format("%.2f", 0.6f)));

        if (!w.events.isEmpty()) {
            sb.append("\n");
            sb.append(wMsg("state_events"));
            for (WeatherEvent e : w.events) {
                sb.append(" ").append(e.displayName());
                // An event with a negative left value is listed by name with no count.
                if (e.left >= 0) sb.append("(").append((int) e.left).append(")");
            }
        }
        return sb.toString();
    }

    // ── 内部卡片类 ────────────────────────────────────────────

    public class WeatherCard extends Button {

        public final WeatherType type;
        private NinePatch bg;
        private final ItemSprite icon;
        private final RenderedTextBlock label;
        private boolean selected = false;

        public WeatherCard(WeatherType type, int iconImage, String labelText) {
            super();
            this.type = type;

            icon = new ItemSprite(iconImage);
            add(icon);

            label = PixelScene.renderTextBlock(6);
            label.text(labelText);
            add(label);

            updateChrome();
        }

        private void updateChrome() {
            // The old background is removed before a new one is made, so only one is attached at a
            // time.
            if (bg != null) remove(bg);
            bg = Chrome.get(selected ? Chrome.Type.RED_BUTTON : Chrome.Type.GREY_BUTTON_TR);
            // addToBack puts the background behind the icon and label that were added in the
            // constructor.
            addToBack(bg);

            if (selected) {
                label.hardlight(Window.TITLE_COLOR);
                label.alpha(1f);
                icon.brightness(1.25f);
                icon.alpha(1f);
            } else {
                label.resetColor();
                label.alpha(0.7f);
                icon.resetColor();
                icon.alpha(0.65f);
            }
            // The new background needs its position and size, which layout sets.
            layout();
        }

        @Override
        public void layout() {
            super.layout();
            // The null checks let layout run while bg, icon or label is not yet set.
            if (bg != null) {
                bg.x = x;
                bg.y = y;
                bg.size(width, height);
            }
            if (icon != null) {
                // The icon is centred across the card: an icon 16 wide on a 22 px card sits at x +
                // 3.
                icon.x = x + (width - icon.width()) / 2f;
                icon.y = y + 2;
                PixelScene.align(icon);
            }
            if (label != null) {
                // The label sits 2 px above the card's bottom edge and is centred the same way as
                // the icon.
                label.setPos(x + (width - label.width()) / 2f,
                        y + height - label.height() - 2);
                PixelScene.align(label);
            }
        }

        @Override
        public void onPointerDown() {
            if (bg != null) bg.brightness(1.3f);
            Sample.INSTANCE.play("sounds/click.mp3");
        }

        @Override
        public void onPointerUp() {
            if (bg != null) {
                bg.resetColor();
                // Releasing the pointer clears the press highlight, and a selected card goes back
                // to a slight glow.
                if (selected) bg.brightness(1.15f);
            }
        }

        public void setSelected(boolean selected) {
            // The chrome is rebuilt only on a real change, or when no background exists yet.
            if (this.selected != selected || bg == null) {
                this.selected = selected;
                updateChrome();
            }
        }
    }

    // ── i18n helper ──────────────────────────────────────────

    private static String wMsg(String key, Object... args) {
        // Keys are looked up against this class through Messages.get, with args passed on for
        // formatting.
        return Messages.get(WndWeatherController.class, key, args);
    }
}
