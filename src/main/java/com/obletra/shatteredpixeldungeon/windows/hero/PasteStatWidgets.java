/*
 * Reusable widgets for the hero stats window: a generated badge texture, a text row for one stat
 * entry, a clickable element-resistance slot with weather and personal badges, and a weather badge
 * that shows up to two active weather icons. Each widget reads its data from HeroStatSummary. Each
 * click builds a fresh LinkedHashMap icon sink, lets the summary's popup formatter fill it, and
 * passes a lookup over that sink to WndTitledMessage so icons named in the text can be drawn.
 * Layout uses sizes worked out in constructors or update methods, so those must run before layout.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.UIThemeColors;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class PasteStatWidgets {
    private PasteStatWidgets() {
    }

    // Builds (once, then cached) a white badge texture: a dot, or an up/down triangle.
    public static SmartTexture badgeTex(String key) {
        // Textures are cached in TextureCache by key, so the bitmap is drawn only on the first
        // request for each key.
        if (TextureCache.contains(key)) {
            return TextureCache.get(key);
        }
        // Only the exact dot key gets the 16x16 canvas. Any other key gets 24x20, and an unknown
        // key falls through to the circle branch on that larger canvas.
        boolean isDot = "hero_badge_dot".equals(key);
        int w = isDot ? 16 : 24;
        int h = isDot ? 16 : 20;
        SmartTexture tex = TextureCache.create(key, w, h);
        // The canvas is cleared to 0 first and the shape is then drawn with -1, so the badge can
        // be tinted later with hardlight.
        tex.bitmap.setColor(0);
        tex.bitmap.fill();
        tex.bitmap.setColor(-1);
        if ("hero_badge_tri_up".equals(key)) {
            // The apex is at top-centre (12,2) and the base lies along y=18, inside the 24x20
            // bitmap. The down triangle mirrors this.
            tex.bitmap.fillTriangle(12, 2, 2, 18, 22, 18);
        } else if ("hero_badge_tri_down".equals(key)) {
            tex.bitmap.fillTriangle(2, 2, 22, 2, 12, 18);
        } else {
            // A radius of 6 around (8,8) leaves a 2px margin inside the 16x16 dot canvas.
            tex.bitmap.fillCircle(8, 8, 6);
        }
        return tex;
    }

    /**
     * Moves and resizes a ColorBlock in one call. It is used for the zebra fill and the 1px
     * divider.
     */
    public static void setBlock(ColorBlock block, float x, float y, float w, float h) {
        block.x = x;
        block.y = y;
        block.size(w, h);
    }

    /**
     * One stat line with up to three columns (label, short total, optional source text), drawn
     * over an optional zebra fill and above an optional 1px divider. Clicks are not handled on
     * their own; the container must call onClick with coordinates.
     */
    public static class StatRow extends Component {
        private final HeroStatSummary.StatEntry entry;

        private final ColorBlock zebraBg;
        private final RenderedTextBlock nameTxt;
        private final RenderedTextBlock valTxt;
        private final RenderedTextBlock srcTxt;
        private final ColorBlock divider;

        private final float valX;
        private final float srcX;
        private final float contentH;

        public StatRow(HeroStatSummary.StatEntry e, boolean useIcons, Map<String, Supplier<Image>> sink,
                       String keyPrefix, float panelW, boolean heavyFont,
                       int nameColor, int valFallback, int srcColor, int zebra, int divColor) {
            entry = e;

            // A zebra colour of 0 means no background. The field then stays null and layout skips
            // it.
            if (zebra != 0) {
                zebraBg = new ColorBlock(1, 1, zebra);
                add(zebraBg);
            } else {
                zebraBg = null;
            }

            nameTxt = PixelScene.renderTextBlock(6);
            nameTxt.text(e.label);
            nameTxt.hardlight(nameColor);
            add(nameTxt);

            valTxt = PixelScene.renderTextBlock(6);
            valTxt.text(e.shortTotalText());
            valTxt.hardlight(valFallback);
            add(valTxt);

            // The heavy font gets slightly tighter gaps but a larger minimum row height further
            // down.
            float valGap = heavyFont ? 2f : 2.5f;
            float valMin = heavyFont ? 16f : 17f;
            float srcMin = heavyFont ? 33f : 35f;
            valX = valMin;
            // The source column starts at srcMin unless the value text pushes it further right.
            // With the light font and a 20px-wide value this gives max(35, 17+20+2.5) = 39.5.
            srcX = Math.max(srcMin, valX + valTxt.width() + valGap);

            // formatSourcesOnly may fill sink with icon suppliers keyed under keyPrefix. The
            // source text's icon provider reads back from that same map, so both must share it.
            String srcStr = e.formatSourcesOnly(useIcons, sink, keyPrefix);
            if (!srcStr.isEmpty()) {
                srcTxt = PixelScene.renderTextBlock(6);
                srcTxt.localIconProvider = key -> lookupIcon(sink, key);
                // The wrap width is the panel width left after the source column, minus 1px, but
                // never below 18px. A very narrow panel therefore still wraps instead of
                // collapsing.
                float srcAvail = panelW - srcX - 1;
                srcTxt.maxWidth(Math.max(18, (int) Math.floor(srcAvail)));
                srcTxt.text(srcStr);
                srcTxt.hardlight(srcColor);
                add(srcTxt);
            } else {
                srcTxt = null;
            }

            // The row takes the height of its tallest text (the source text may wrap over several
            // lines) plus padding. The floor is 9 for the light font and 13.5 for the heavy font.
            float h = Math.max(nameTxt.height(), valTxt.height());
            if (srcTxt != null) {
                h = Math.max(h, srcTxt.height());
            }
            h += heavyFont ? 2f : 1f;
            float rowH = Math.max(heavyFont ? 13.5f : 9f, h);

            if (divColor != 0) {
                divider = new ColorBlock(1, 1, divColor);
                add(divider);
                // The divider pixel is added below the content height, so it never overlaps the
                // text.
                rowH += 1;
            } else {
                divider = null;
            }
            contentH = rowH;
        }

        /**
         * Returns a new Image from the supplier registered under k, or null when no supplier was
         * registered for that key.
         */
        public static Image lookupIcon(Map<String, Supplier<Image>> m, String k) {
            Supplier<Image> s = m.get(k);
            return s != null ? s.get() : null;
        }

        public static Image lookupLinkedIcon(LinkedHashMap<String, Supplier<Image>> m, String k) {
            Supplier<Image> s = m.get(k);
            return s != null ? s.get() : null;
        }

        @Override
        public void layout() {
            super.layout();
            // The content is centred within the height minus the divider pixel, so the line at the
            // bottom does not shift the text down.
            float dh = (divider != null) ? height - 1 : height;

            if (zebraBg != null) {
                setBlock(zebraBg, x, y, width, height);
            }

            // Vertical centring is clamped at 0, so a text taller than the row starts at the row
            // top instead of above it.
            float top = y + Math.max(0, (dh - nameTxt.height()) / 2f);
            nameTxt.setPos(x + 2, top);
            top = y + Math.max(0, (dh - valTxt.height()) / 2f);
            valTxt.setPos(x + valX, top);
            PixelScene.align(nameTxt);
            PixelScene.align(valTxt);

            if (srcTxt != null) {
                top = y + Math.max(0, (dh - srcTxt.height()) / 2f);
                srcTxt.setPos(x + srcX, top);
                PixelScene.align(srcTxt);
            }

            if (divider != null) {
                setBlock(divider, x, y + height - 1, width, 1);
            }
        }

        /**
         * Returns true only when the point lies inside the row, so a caller can stop testing other
         * rows.
         */
        public boolean onClick(float cx, float cy) {
            if (inside(cx, cy)) {
                Sample.INSTANCE.play("sounds/click.mp3");
                // Each click gets a new sink whose keys start with "pop_" plus the label, kept
                // apart from the icons the row itself registered.
                LinkedHashMap<String, Supplier<Image>> sink = new LinkedHashMap<>();
                String det = entry.formatPopupDetail(SPDSettings.heroStatIcons(), sink,
                        "pop_" + entry.label);
                GameScene.show(new WndTitledMessage(Icons.get(Icons.INFO),
                        entry.label, det, key -> lookupLinkedIcon(sink, key)));
                return true;
            }
            return false;
        }

        public float reqHeight() {
            return contentH;
        }
    }

    /**
     * A compact button with an element icon and the hero's total resistance percent. A triangle
     * badge shows the net weather effect and a dot shows personal modifiers. Tapping it opens the
     * detailed breakdown.
     */
    public static class ElementResSlot extends Button {
        private final int iconIdx;
        private final String elementKey;

        private Image icon;
        private RenderedTextBlock valueTxt;

        private Image wTri;
        private Image pDot;
        private int weatherSign = 0;
        private boolean hasPersonal = false;

        private HeroStatSummary.ElementEntry entry;

        public ElementResSlot(String elementKey, int iconIdx) {
            this.elementKey = elementKey;
            this.iconIdx = iconIdx;
            // The icon and text children already exist here because createChildren runs during the
            // superclass constructor. The two fields above must be set before updateValue reads
            // them.
            icon.frame(FloatingText.iconFilm.get(iconIdx));
            updateValue();
        }

        public static Image lookupIcon(LinkedHashMap<String, Supplier<Image>> m, String k) {
            Supplier<Image> s = m.get(k);
            return s != null ? s.get() : null;
        }

        @Override
        public void createChildren() {
            super.createChildren();

            icon = new Image("effects/text_icons.png");
            add(icon);

            valueTxt = PixelScene.renderTextBlock(6);
            add(valueTxt);

            wTri = new Image(badgeTex("hero_badge_tri_up"));
            wTri.origin.set(0, 0);
            // The 24x20 triangle texture is scaled to about 3.4x2.8px (24*17/120 and 20*14/100).
            // The origin at 0,0 keeps its top-left corner where layout places it.
            wTri.scale.set(17f / 120f, 14f / 100f);
            wTri.visible = false;
            add(wTri);

            pDot = new Image(badgeTex("hero_badge_dot"));
            pDot.origin.set(0, 0);
            // The 16x16 dot becomes 2.3px square (16*23/160).
            pDot.scale.set(23f / 160f, 23f / 160f);
            pDot.visible = false;
            add(pDot);
        }

        @Override
        public String hoverText() {
            if (entry != null) {
                // Stays null until updateValue has loaded an entry.
                return entry.title() + ": " + entry.totalPercent + "%";
            }
            return null;
        }

        @Override
        public void layout() {
            icon.x = x;
            icon.y = y + (height - icon.height()) / 2.0F;
            PixelScene.align(icon);

            valueTxt.setPos(icon.x + icon.width() + 2.0F,
                    y + (height - valueTxt.height()) / 2.0F);
            PixelScene.align(valueTxt);

            // The width runs from the icon to the end of the value text, so the button area
            // follows the text length. It must be set before super.layout.
            width = valueTxt.right() - x;

            if (wTri.visible) {
                // The triangle overlaps the lower right of the icon and the dot its upper right.
                wTri.x = icon.x + 5f;
                wTri.y = icon.y + 4.7f;
            }
            if (pDot.visible) {
                pDot.x = icon.x + 5.3f;
                pDot.y = icon.y - 0.5f;
            }

            super.layout();
        }

        @Override
        public void onClick() {
            if (entry == null) {
                return;
            }
            Image popIcon = new Image("effects/text_icons.png");
            popIcon.frame(FloatingText.iconFilm.get(iconIdx));
            popIcon.scale.set(2.0F);

            LinkedHashMap<String, Supplier<Image>> sink = new LinkedHashMap<>();
            // The "er_" prefix plus the element key keeps these popup icon keys separate per
            // element.
            String det = entry.formatPopupDetail(SPDSettings.heroStatIcons(), sink, "er_" + elementKey);
            GameScene.show(new WndTitledMessage(popIcon, entry.title(), det,
                    key -> lookupIcon(sink, key)));
        }

        @Override
        public void onPointerDown() {
            super.onPointerDown();
            icon.brightness(1.35f);
            valueTxt.alpha(0.7f);
            Sample.INSTANCE.play("sounds/click.mp3");
        }

        @Override
        public void onPointerUp() {
            super.onPointerUp();
            icon.resetColor();
            valueTxt.alpha(1.0F);
            // Values are recomputed on release, so each tap also refreshes the number and badges.
            updateValue();
        }

        public void updateValue() {
            // Returns without changing anything when no element is set or the text child does not
            // exist yet.
            if (elementKey == null || valueTxt == null) {
                return;
            }
            entry = HeroStatSummary.collectElement(Dungeon.hero, elementKey);
            int heroVal = entry.totalPercent;
            valueTxt.text(heroVal + "%");
            // A result of -1 means no gradient colour for this percent, so the theme's neutral
            // colour is used.
            int gradient = HeroStatSummary.percentGradientColor(heroVal);
            if (gradient != -1) {
                valueTxt.hardlight(gradient);
            } else {
                valueTxt.hardlight(UIThemeColors.current().resNeutralText);
            }

            weatherSign = entry.weatherNetSign();
            hasPersonal = !entry.personalTerms.isEmpty();

            // A positive sign shows the up triangle and a negative sign the down triangle, each
            // with its own tint. A zero sign hides the triangle.
            if (weatherSign != 0) {
                wTri.texture(badgeTex(weatherSign > 0
                        ? "hero_badge_tri_up" : "hero_badge_tri_down"));
                wTri.scale.set(17f / 120f, 14f / 100f);
                wTri.hardlight(weatherSign > 0 ? 16498468 : 3718648);
                wTri.visible = true;
            } else {
                wTri.visible = false;
            }

            // The dot appears whenever personal terms exist. Its tint follows their net sign, with
            // a third tint when the net sign is zero.
            if (hasPersonal) {
                int pSign = entry.personalNetSign();
                pDot.visible = true;
                if (pSign > 0) {
                    pDot.hardlight(5044317);
                } else if (pSign < 0) {
                    pDot.hardlight(16209226);
                } else {
                    pDot.hardlight(16096779);
                }
            } else {
                pDot.visible = false;
            }
        }
    }

    /**
     * A small button showing the primary active weather icon and, when two or more layers are
     * active, the second one. Tapping it opens an overview of all weather.
     */
    public static class WeatherBadge extends Button {
        private Image icon1;
        private Image icon2;
        private boolean twoIcons = false;
        private String tipText = "";

        public static Image lookupIcon(LinkedHashMap<String, Supplier<Image>> m, String k) {
            Supplier<Image> s = m.get(k);
            return s != null ? s.get() : null;
        }

        /**
         * With no active layers the weather is treated as cloudy, matching the fallback in
         * updateWeather and onClick.
         */
        private boolean firstIsCloudy() {
            List<WeatherType> layers = HeroStatSummary.activeWeatherLayers();
            return layers.isEmpty() || layers.get(0) == WeatherType.CLOUDY;
        }

        @Override
        public void createChildren() {
            super.createChildren();

            icon1 = new Image();
            icon1.origin.set(0, 0);
            add(icon1);

            icon2 = new Image();
            icon2.origin.set(0, 0);
            icon2.visible = false;
            add(icon2);

            // Called here because both icons now exist. Earlier calls return at the null check.
            updateWeather();
        }

        @Override
        public String hoverText() {
            return tipText;
        }

        @Override
        public void layout() {
            icon1.x = x;
            icon1.y = y + (height - icon1.height()) / 2.0F;
            PixelScene.align(icon1);

            // The second icon sits 9.5px to the right of the first. Together with an 8px icon this
            // gives the 17.5px reqWidth.
            if (twoIcons && icon2.visible) {
                icon2.x = x + 9.5f;
                icon2.y = y + (height - icon2.height()) / 2.0F;
                PixelScene.align(icon2);
            }

            super.layout();
        }

        @Override
        public void onClick() {
            List<WeatherType> layers = HeroStatSummary.activeWeatherLayers();
            WeatherType primary = layers.isEmpty() ? WeatherType.CLOUDY : layers.get(0);
            float intensity = HeroStatSummary.weatherLayerIntensity(primary);

            Image icon = HeroStatSummary.weatherIcon(primary, intensity);

            LinkedHashMap<String, Supplier<Image>> sink = new LinkedHashMap<>();
            String det = HeroStatSummary.formatAllWeatherOverview(true, sink, "wo");

            GameScene.show(new WndTitledMessage(icon,
                    Messages.get(PasteStatWidgets.class, "weather_field_title"),
                    det, key -> lookupIcon(sink, key)));
        }

        @Override
        public void onPointerDown() {
            super.onPointerDown();
            icon1.brightness(1.35f);
            if (twoIcons) {
                icon2.brightness(1.35f);
            }
            Sample.INSTANCE.play("sounds/click.mp3");
        }

        @Override
        public void onPointerUp() {
            super.onPointerUp();
            icon1.resetColor();
            // resetColor also resets alpha, so the dimmed 0.75 for a cloudy primary has to be
            // applied again.
            if (firstIsCloudy()) {
                icon1.alpha(0.75f);
            }
            if (twoIcons) {
                icon2.resetColor();
            }
        }

        public float reqWidth() {
            // 8px fits one half-scale icon. Two icons need 9.5 offset plus 8 = 17.5.
            return twoIcons ? 17.5f : 8f;
        }

        public float reqHeight() {
            return 8f;
        }

        public void updateWeather() {
            if (icon1 == null) {
                return;
            }
            List<WeatherType> layers = HeroStatSummary.activeWeatherLayers();
            WeatherType primary = layers.isEmpty() ? WeatherType.CLOUDY : layers.get(0);
            float intensity = HeroStatSummary.weatherLayerIntensity(primary);

            HeroStatSummary.applyWeatherIcon(icon1, primary, intensity);
            icon1.scale.set(0.5f);
            // A cloudy primary, including the no-layer fallback, is drawn dimmed at 0.75 alpha.
            if (primary == WeatherType.CLOUDY) {
                icon1.alpha(0.75f);
            } else {
                icon1.alpha(1.0F);
            }

            // Only the first two layers get icons. A layer past the second never appears on the
            // badge.
            if (layers.size() >= 2) {
                WeatherType secondary = layers.get(1);
                float secIntensity = HeroStatSummary.weatherLayerIntensity(secondary);
                HeroStatSummary.applyWeatherIcon(icon2, secondary, secIntensity);
                icon2.scale.set(0.5f);
                icon2.alpha(1.0F);
                icon2.visible = true;
                twoIcons = true;
            } else {
                icon2.visible = false;
                twoIcons = false;
            }

            tipText = HeroStatSummary.weatherHoverText();
        }
    }
}
