/*
 * Draws the in-game status HUD: hero avatar, a segmented HP bar with health, extra gold HP, frost
 * barrier, shield and an incoming damage-over-time preview, plus experience, level, buffs, a
 * compass, a busy ring and a focus marker row. The constructor adds every child in draw order,
 * choosing atlas regions by the large flag. layout() positions the children and then calls
 * updateHpText, which needs the text scales set first. update() runs each frame, reads
 * Dungeon.hero, resizes the bar segments, and rebuilds text only when cached old values change.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDAction;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.effects.RingArc;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.windows.WndHero;
import com.obletra.shatteredpixeldungeon.windows.WndKeyBindings;
import com.watabou.input.GameAction;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.ColorMath;
import com.watabou.utils.GameMath;

public class StatusPane extends Component {

	/**
	 * Palette that ColorMath.interpolate cycles through using the warning phase as the low-HP
	 * avatar tint.
	 */
	private static final int[] warningColors = {0x660000, 0xCC0000, 0x660000};
	/**
	 * Phase in [0,1), advanced in update while HP is at or below 30% and wrapped with % 1.
	 */
	private float warning;

	private boolean large;
	private NinePatch bg;
	private DanmakuFocusBar focusBar;
	private ParallaxSkyView parallaxSky;
	private Button heroInfo;
	private Image avatar;
	private Compass compass;

	private HpExtraBar hpBar;
    private HpExtraBar extraHpBar;
	private HpExtraBar shieldBar;
	private HpExtraBar frostBarrierBar;
	/**
	 * Darkened copy of the HP strip: black hardlight at 0.35 alpha, hidden, and placed at the same
	 * origin as the other strips.
	 */
	private Image Dot;
	private HpExtraBar dotBar;

	private Image rawShielding;
	private Image shieldedHP;
	/**
	 * Never made visible; its position and height serve as the anchor for every bar segment and
	 * for the HP text.
	 */
	private Image hp;

	private BitmapText hpText;
	private BitmapText extraHpText;
	private BitmapText frostText;
	private BitmapText shieldText;
	private BitmapText maxText;

	private Button heroInfoOnBar;

	private Image exp;

	private BitmapText expText;
	private BitmapText level;

	private BuffIndicator buffs;

	private RingArc counter;

	private BusyIndicator busy;

	public StatusPane( boolean large ) {
		super();
		this.large = large;

		if (large){
			// Large and small modes read different regions of the theme's status texture, so they
			// get different backgrounds and stretch margins.
			bg = new NinePatch(asset(), 0, 64, 41, 39, 33, 0, 4, 0);
		} else {
			bg = new NinePatch(asset(), 0, 0, 128, 36, 85, 0, 45, 0);
		}

		add( bg );

		focusBar = new DanmakuFocusBar();
		add(focusBar);

		parallaxSky = new ParallaxSkyView();
		// The sky view is hidden under the light theme; its foreground overlay is only added in
		// that same case below.
		parallaxSky.visible = !UITheme.current().light();
		add( parallaxSky );

		heroInfo = new Button(){
			@Override
			public String hoverText() {
				return Messages.titleCase(Messages.get(WndKeyBindings.class, "hero_info"));
			}

			@Override
			public GameAction keyAction() {
				return SPDAction.HERO_INFO;
			}

			@Override
			public void onClick() {
				Camera.main.panTo(Dungeon.hero.sprite.center(), 5f);
				GameScene.show(new WndHero());
			}
		};
		add( heroInfo );

		avatar = HeroSprite.avatar( Dungeon.hero );
		add(avatar);
		// The sky overlay is only shown outside the light theme.
		if (!UITheme.current().light()) {
			add(parallaxSky.getForegroundOverlay());
		}

		// talentBlink is static, so building a new pane clears any blink left by an earlier one.
		talentBlink = 0;

		// Once the amulet is obtained the compass targets the level entrance instead of the exit.
		compass = new Compass(Statistics.amuletObtained ? Dungeon.level.entrance() : Dungeon.level.exit() );
		add( compass );

		if (large){
			rawShielding = new Image(asset(), 0, 112, 128, 9);
		} else {
			rawShielding = new Image(asset(), 0, 40, 50, 4);
		}
		// Half alpha here matches the 0.5 ratio that alpha() reapplies.
		rawShielding.alpha(0.5f);
		add( rawShielding );

		if (large){
			shieldedHP = new Image(asset(), 0, 112, 128, 9);
		} else {
			shieldedHP = new Image(asset(), 0, 40, 50, 4);
		}
		add( shieldedHP );

		if (large){
			hp = new Image(asset(), 0, 103, 128, 9);
		} else {
			hp = new Image(asset(), 0, 36, 50, 4);
		}
		// Hidden; see the field comment for how it is used.
		hp.visible = false;
		add( hp );

		// Segments are added HP, gold, frost, shield in that order, so later segments draw over
		// earlier ones where they meet.
		hpBar = new HpExtraBar(HpExtraBar.Kind.HP, large, asset());
		add(hpBar);

		extraHpBar = new HpExtraBar(HpExtraBar.Kind.GOLD, large, asset());
		extraHpBar.visible = false;
		add(extraHpBar);

		frostBarrierBar = new HpExtraBar(HpExtraBar.Kind.FROST, large, asset());
		frostBarrierBar.visible = false;
		add(frostBarrierBar);

		shieldBar = new HpExtraBar(HpExtraBar.Kind.SHIELD, large, asset());
		shieldBar.visible = false;
		add(shieldBar);

		if (large){
			Dot = new Image(asset(), 0, 103, 128, 9);
		} else {
			Dot = new Image(asset(), 0, 36, 50, 4);
		}

		Dot.hardlight(0, 0, 0);
		Dot.alpha(0.35f);
		Dot.visible = false;
		add( Dot );

		// Black at 0.35 alpha, so the DOT preview darkens the part of the bar it covers instead of
		// adding color.
		dotBar = new HpExtraBar(HpExtraBar.Kind.DOT, large, asset());
		dotBar.hardlight(0);
		dotBar.alpha(0.35f);
		dotBar.visible = false;
		add( dotBar );

		hpText = new BitmapText( PixelScene.pixelFont);
		hpText.alpha(0.6f);
		add( hpText );
		extraHpText = new BitmapText(PixelScene.pixelFont);
		extraHpText.hardlight(0xFFFFE066);
		extraHpText.alpha(0.95f);
		extraHpText.visible = false;
		add( extraHpText );
		frostText = new BitmapText(PixelScene.pixelFont);
		frostText.hardlight(0xFF70C4EF);
		frostText.alpha(0.95f);
		frostText.visible = false;
		add( frostText );
		shieldText = new BitmapText(PixelScene.pixelFont);
		shieldText.hardlight(0xFFE2F0F8);
		shieldText.alpha(0.618f);
		shieldText.visible = false;
		add( shieldText );
		maxText = new BitmapText( PixelScene.pixelFont);
		maxText.alpha(0.6f);
		maxText.visible = false;
		add( maxText );

		// Covers the bar area next to the avatar and opens the same hero window, but has no hover
		// text or key binding.
		heroInfoOnBar = new Button(){
			@Override
			public void onClick() {
				Camera.main.panTo(Dungeon.hero.sprite.center(), 5f);
				GameScene.show(new WndHero());
			}
		};
		add( heroInfoOnBar );

		if (large){
			exp = new Image(asset(), 0, 121, 128, 7);
		} else {
			// The small experience strip is 16 px wide and 1 px tall; update stretches it to the
			// pane width through scale.x.
			exp = new Image(asset(), 0, 44, 16, 1);
		}
		add( exp );

		// expText exists only in large mode, and every later use of it is inside a large check or
		// a null check.
		if (large){
			expText = new BitmapText(PixelScene.pixelFont);
			expText.hardlight(UITheme.current().hudTextColor);
			expText.alpha(0.6f);
			add( expText );
		}

		level = new BitmapText( PixelScene.pixelFont);
		level.hardlight( UITheme.current().light() ? 0xFFFFFF : UITheme.current().hudTextColor );
		add( level );

		buffs = new BuffIndicator( Dungeon.hero, large);
		add( buffs );

		counter = new RingArc(32, 4.25f, 4.95f);
		counter.color(0x808080, true);
		add(counter);

		busy = new BusyIndicator();
		add( busy );
	}

	/**
	 * Reads the current theme on each call, so each image takes its texture from whatever theme is
	 * active when it is built.
	 */
	private static String asset() {
		return UITheme.current().statusAsset;
	}

	/**
	 * Writes plain "hp/max" when there is no gold, shield or frost; otherwise writes hp, +frost,
	 * +shield, /max, +gold as separate texts so each can carry its own tint, and measures them
	 * first so the row can be centered. Example: HP 20, shield 5, max 30 gives "20", "+5", "/30".
	 */
	private void updateHpText(int hp, int shield, int frostBarrier, int max, int gold){
		if (hpText == null) return;
		if (gold <= 0 && shield <= 0 && frostBarrier <= 0){
			hpText.text(hp + "/" + max);
			hpText.measure();
			if (extraHpText != null) extraHpText.visible = false;
			if (frostText != null) frostText.visible = false;
			if (shieldText != null) shieldText.visible = false;
			if (maxText != null) maxText.visible = false;
			if (large){
				// Large mode centers the row in the 128 px strip; small mode left-aligns it 1 px
				// in and centers it vertically using the baseline times scale.
				hpText.x = this.hp.x + (128 - hpText.width())/2;
				hpText.y = this.hp.y + 1;
			} else {
				hpText.x = this.hp.x + 1;
				hpText.y = this.hp.y + (this.hp.height - (hpText.baseLine() + hpText.scale.y))/2 - 0.001f;
			}
			PixelScene.align(hpText);
			return;
		}

		hpText.text(Integer.toString(hp));
		hpText.measure();
		// Running width of every visible piece, used only to center the row in large mode.
		float total = hpText.width();
		if (frostBarrier > 0){
			frostText.text("+" + frostBarrier);
			frostText.measure();
			frostText.visible = true;
			total += frostText.width();
		} else if (frostText != null) {
			frostText.visible = false;
		}
		if (shield > 0){
			shieldText.text("+" + shield);
			shieldText.measure();
			shieldText.visible = true;
			total += shieldText.width();
		} else if (shieldText != null) {
			shieldText.visible = false;
		}
		// maxText is always shown in this branch, so it is used without a null check.
		maxText.text("/" + max);
		maxText.measure();
		maxText.visible = true;
		total += maxText.width();
		if (gold > 0){
			extraHpText.text("+" + gold);
			extraHpText.measure();
			extraHpText.visible = true;
			total += extraHpText.width();
		} else if (extraHpText != null) {
			extraHpText.visible = false;
		}

		float textX;
		float textY;
		if (large){
			textX = this.hp.x + (128 - total)/2;
			textY = this.hp.y + 1;
		} else {
			textX = this.hp.x + 1;
			textY = this.hp.y + (this.hp.height - (hpText.baseLine() + hpText.scale.y))/2 - 0.001f;
		}

		hpText.x = textX;
		hpText.y = textY;
		PixelScene.align(hpText);
		// Each following piece starts at the aligned right edge of the one before, so rounding in
		// PixelScene.align carries along the row.
		textX = hpText.x + hpText.width();

		if (frostBarrier > 0){
			frostText.x = textX;
			frostText.y = textY;
			PixelScene.align(frostText);
			textX += frostText.width();
		}
		if (shield > 0){
			shieldText.x = textX;
			shieldText.y = textY;
			PixelScene.align(shieldText);
			textX += shieldText.width();
		}
		maxText.x = textX;
		maxText.y = textY;
		PixelScene.align(maxText);
		textX += maxText.width();
		if (gold > 0){
			extraHpText.x = textX;
			extraHpText.y = textY;
			PixelScene.align(extraHpText);
			textX += extraHpText.width();
		}
	}
	
	/**
	 * Clamps value to [0,1] and scales each child by its own base ratio (0.5, 0.35, 0.6, 0.95,
	 * 0.618, 0.22, 0.25) so fading keeps the relative tints.
	 */
	public void alpha( float value ) {
		value = GameMath.gate( 0, value, 1 );

		bg.alpha( value );

		avatar.alpha( value );

		rawShielding.alpha( value * 0.5f );
		shieldedHP.alpha( value );
		hp.alpha( value );
		if (hpBar != null) hpBar.alpha( value );
		if (dotBar != null) dotBar.alpha( value * 0.35f );
		if (extraHpBar != null) extraHpBar.alpha( value );
		if (frostBarrierBar != null) frostBarrierBar.alpha( value );
		if (shieldBar != null) shieldBar.alpha( value * 0.5f );
		if (Dot != null) Dot.alpha( value * 0.35f );
		hpText.alpha( value * 0.6f );
		if (extraHpText != null) extraHpText.alpha( value * 0.95f );
		if (frostText != null) frostText.alpha( value * 0.95f );
		if (shieldText != null) shieldText.alpha( value * 0.618f );
		if (maxText != null) maxText.alpha( value * 0.60f );

		exp.alpha( value );
		if (expText != null) expText.alpha( value * 0.6f );
		level.alpha( value );
		compass.alpha( value );
		counter.alpha( value * 0.22f );
		busy.alpha( value * 0.25f);
	}
	
	@Override
	public void layout() {
		
		// Height is fixed per mode regardless of the size the caller set.
		height = large ? 39 : 32;

		bg.x = x;
		bg.y = y;
		// The large background is always 160 px wide; the small one stretches to the pane width.
		if (large) bg.size( 160, bg.height );
		else bg.size( width, bg.height );

		avatar.x = bg.x - avatar.width() / 2 + 15;
		avatar.y = bg.y - avatar.height() / 2 + (large ? 15 : 16);
		PixelScene.align(avatar);
		if (parallaxSky != null) {
			// The sky view is clipped to a 20x23 window just inside the background's top-left
			// corner.
			parallaxSky.setViewRect(bg.x + 1, bg.y + 1,
					20, 23);
		}

		heroInfo.setRect(x, y + (large ? 0 : 1), 30, large ? 40 : 30);

		// Centers the compass on the avatar by offsetting with its rotation origin.
		compass.x = avatar.x + avatar.width() / 2 - compass.origin.x;
		compass.y = avatar.y + avatar.height() / 2 - compass.origin.y;
		PixelScene.align(compass);

		if (large){

			exp.x = x + 30;
			exp.y = y + 30;

			// All strips share one origin so the offsets passed to setRange in update line up.
			rawShielding.x = Dot.x = shieldedHP.x = hp.x = x + 30;
			hp.y = y + 19;
			rawShielding.y = Dot.y = shieldedHP.y= hp.y;

			hpText.scale.set(1);
			if (extraHpText != null) extraHpText.scale.set(1);
			if (frostText != null) frostText.scale.set(1);
			if (shieldText != null) shieldText.scale.set(1);
			if (maxText != null) maxText.scale.set(1);
			// Called after the scales are set because text widths, and so centering, depend on
			// scale.
			updateHpText(Dungeon.hero.HP, Dungeon.hero.shielding(), Dungeon.hero.frostBarrier(), Dungeon.hero.HT, Dungeon.hero.extraHP());
			// Uses the width from the last expText.measure() in update.
			expText.x = exp.x + (128 - expText.width())/2;
			expText.y = exp.y;
			PixelScene.align(expText);

			heroInfoOnBar.setRect(heroInfo.right(), y + 19, 130, 20);
			buffs.setRect(x + 31, y, 128, 16);

			busy.x = x + bg.width + 1;
			busy.y = y + bg.height - 9;
		} else {
			exp.x = x;
			exp.y = y;

			rawShielding.x = Dot.x = shieldedHP.x = hp.x = x + 30;
			rawShielding.y = Dot.y = shieldedHP.y= hp.y = y + 3;

			// Small mode draws HP text at half scale, snapped to the pixel grid, and every piece
			// copies that scale.
			hpText.scale.set(PixelScene.align(0.5f));
			if (extraHpText != null) extraHpText.scale.set(hpText.scale);
			if (frostText != null) frostText.scale.set(hpText.scale);
			if (shieldText != null) shieldText.scale.set(hpText.scale);
			if (maxText != null) maxText.scale.set(hpText.scale);
			updateHpText(Dungeon.hero.HP, Dungeon.hero.shielding(), Dungeon.hero.frostBarrier(), Dungeon.hero.HT, Dungeon.hero.extraHP());

			heroInfoOnBar.setRect(heroInfo.right(), y, 50, 9);
			buffs.setRect(x + 31, y + 9, 50, 8);

			busy.x = x + 1;
			busy.y = y + 33;
		}

		// The ring arc is centered on the busy indicator, so it has to run after busy is
		// positioned.
		counter.point(busy.center());
	}
	
	/**
	 * Static blink timer; update counts it down only while it is above 0.33 and the hero is alive
	 * and above 30% HP.
	 */
	public static float talentBlink = 0f;

	/**
	 * Reuses an Emitter child through recycle and bursts 12 star specks at the avatar's center.
	 */
	public void showStarParticles(){
		Emitter emitter = (Emitter)recycle( Emitter.class );
		emitter.revive();
		emitter.pos(avatar.center());
		emitter.burst( Speck.factory( Speck.STAR ), 12 );
	}

	/**
	 * Cached values for change detection. lastLvl starts at -1 so the first level draw does not
	 * fire star particles, and oldGold and the exp values start at -1 so the first update normally
	 * rebuilds their text.
	 */
	private int lastTier = 0;
	private int lastLvl = -1;
	private int oldHP = 0;
	private int oldShield = 0;
	private int oldFrost = 0;
	private int oldMax = 0;
	private int oldGold = -1;
	private int oldExp = -1;
	private int oldMaxExp = -1;
	private int lastCounterColor = -1;

	@Override
	public void update() {

		super.update();

		int health = Dungeon.hero.HP;
		int shield = Dungeon.hero.shielding();
		int frost = Dungeon.hero.frostBarrier();
		int gold = Dungeon.hero.extraHP();
		int max = Dungeon.hero.HT;
		int incomingDOT = Dungeon.hero.incomingDOT();

		// Tint priority: dead gives gray, then low HP gives the pulsing red, then talent blink,
		// otherwise the normal color.
		if (!Dungeon.hero.isAlive()) {
			avatar.tint( 0, 0.5f );
		} else if ((float)health / max <= 0.30f){
			// Pulse speed grows as HP falls: at 10% HP the phase moves (0.40-0.10)*5 = 1.5 cycles
			// per second, at 30% it moves 0.5.
			warning += (0.40f-((float)health/max)) * (5 * Game.elapsed);
			warning = warning % 1f;

			avatar.tint(ColorMath.interpolate(warning, warningColors), 0.5f);
		} else if (talentBlink > 0.33f){
			talentBlink -= Game.elapsed;
			// Yellow tint with alpha |cos(t*1.5π)|/2, which swings between 0 and 0.5 as
			// talentBlink counts down.
			avatar.tint( 1, 1, 0, (float)Math.abs(Math.cos(talentBlink*1.5f*Math.PI)/2f) );
		} else {
			avatar.resetColor();
		}

		int barWidth = large ? 128 : 50;

		// Segments are stacked hp, gold, frost, shield and scaled against max(HT+gold, shieldEnd).
		// Example: large, HP 20, HT 40, shield 10 gives total 40, HP ending at round(128*20/40)=64
		// and shield ending at round(128*30/40)=96.
		int hpBarWidth = health;
		int extraHpEnd = hpBarWidth + gold;
		int frostBarrierEnd = extraHpEnd + frost;
		int shieldEnd = frostBarrierEnd + shield;
		float totalBarWidth = Math.max(max + gold, shieldEnd);
		int shownHpWidth = Math.round(barWidth * ((float) hpBarWidth / totalBarWidth));
		int shownExtraHpEnd = Math.round(barWidth * ((float) extraHpEnd / totalBarWidth));
		int shownFrostBarrierEnd = Math.round(barWidth * ((float) frostBarrierEnd / totalBarWidth));
		int shownShieldEnd = Math.round(barWidth * ((float) shieldEnd / totalBarWidth));

		// A nonzero segment gets at least 1 px, then ends are clamped back from barWidth so they
		// stay in order. Example: small, HP 100, HT 200, gold 1 gives total 201, HP end
		// round(24.88)=25, gold end round(25.12)=25, bumped to 26.
		if (gold > 0 && shownExtraHpEnd == shownHpWidth) shownExtraHpEnd++;
		if (frost > 0 && shownFrostBarrierEnd <= shownExtraHpEnd) shownFrostBarrierEnd = shownExtraHpEnd + 1;
		if (shield > 0 && shownShieldEnd <= shownFrostBarrierEnd) shownShieldEnd = shownFrostBarrierEnd + 1;
		shownShieldEnd = Math.min(shownShieldEnd, barWidth);
		shownFrostBarrierEnd = Math.min(shownFrostBarrierEnd, shownShieldEnd);
		shownExtraHpEnd = Math.min(shownExtraHpEnd, shownFrostBarrierEnd);
		// Keep bars on the pixel grid.
		float hpLeft = Math.round(hp.x);
		float hpTop = hp.y;

		// Each segment gets its start and end offset from hpLeft; a segment with a zero value gets
		// equal start and end.
		hpBar.setRange(hpLeft, hpTop, 0, shownHpWidth);
		extraHpBar.setRange(hpLeft, hpTop, shownHpWidth, gold > 0 ? shownExtraHpEnd : shownHpWidth);
		frostBarrierBar.setRange(hpLeft, hpTop, shownExtraHpEnd, frost > 0 ? shownFrostBarrierEnd : shownExtraHpEnd);
		shieldBar.setRange(hpLeft, hpTop, shownFrostBarrierEnd, shield > 0 ? shownShieldEnd : shownFrostBarrierEnd);
		// These two images are collapsed to zero width every frame; the HpExtraBars draw the bar
		// instead.
		shieldedHP.scale.x = 0f;
		rawShielding.scale.x = 0f;

		// DOT is scaled against the same total and capped at the filled width. Float division here
		// because totalBarWidth is a float.
		int finalDot = Math.min(Math.round(barWidth * (incomingDOT / totalBarWidth)), shownShieldEnd);
		// DOT preview covers the right end of the filled bar; with no DOT the range is empty.
		dotBar.setRange(hpLeft, hpTop,
				shownShieldEnd - finalDot,
				finalDot > 0 ? shownShieldEnd : shownShieldEnd - finalDot);
		
		// Text is rebuilt only when one of the five displayed values changes.
		if (oldHP != health || oldShield != shield || oldFrost != frost || oldMax != max || oldGold != gold){
			updateHpText(health, shield, frost, max, gold);
			oldHP = health;
			oldShield = shield;
			oldFrost = frost;
			oldMax = max;
			oldGold = gold;
		}

		int exp = Dungeon.hero.exp;
		int maxExp = Dungeon.hero.maxExp();
		if (large) {
			// this.exp.width is a float, so the ratio stays fractional: exp 5 of 20 with a 128 px
			// region gives scale.x 0.25.
			this.exp.scale.x = 128 / this.exp.width * exp / maxExp;

			if (exp != oldExp || maxExp != oldMaxExp){
				oldExp = exp;
				oldMaxExp = maxExp;
				expText.text( exp + "/" + maxExp );
				expText.measure();
			}
			// Recomputed every frame from hp.x, which equals exp.x in large layout.
			expText.x = hp.x + (128 - expText.width())/2;
		} else {
			this.exp.scale.x = width / this.exp.width * exp / maxExp;
		}

		int lvl = Dungeon.hero.lvl;
		// Level text is rebuilt only on change, and every change after the first plays the star
		// burst.
		if (lvl != lastLvl){
			if (lastLvl != -1) showStarParticles();
			lastLvl = lvl;

			if (large) {
				level.text( "lv. " + lvl );
				level.measure();
				level.x = x + (30 - level.width()) / 2;
				level.y = y + 33 - (level.baseLine() / 2);
			} else {
				level.text( Integer.toString(lvl) );
				level.measure();
				level.x = x + 27.5f - level.width() / 2;
				level.y = y + 28 - level.baseLine()/2;
			}
			PixelScene.align(level);
		}

		// The focus markers show only while the pact buff is present, placed just under the HP
		// strip at the same width.
		DanmakuPactBuff pactBuff = Dungeon.hero.buff(DanmakuPactBuff.class);
		if (pactBuff != null) {
			focusBar.visible = true;
			focusBar.updateDisplay(pactBuff.focus, hp.x, hp.y + hp.height, large ? 128 : 50, large);
		} else {
			focusBar.visible = false;
		}

		int tier = Dungeon.hero.tier();
		// The avatar is re-copied only when the hero's tier changes.
		if (tier != lastTier){
			lastTier = tier;

			avatar.copy(HeroSprite.avatar( Dungeon.hero ));
		}

		// Sky mode 3 uses a gray ring whose sweep is 1 minus the fractional part of game time: at
		// time 2.25 the sweep is 0.75, and at whole times it is 0.
		int skyMode = SPDSettings.heroSkyMode();
		if (skyMode == 3) {
			if (lastCounterColor != 0x808080) {
				lastCounterColor = 0x808080;
				counter.color(0x808080, true);
			}
			float animProgress = (1f - (Actor.now() % 1f)) % 1f;
			counter.setSweep(animProgress);
			return;
		}

		// Other modes tint the ring blue at night and gold by day, recoloring only on change, and
		// mirror the busy indicator's sweep.
		boolean isNight = ParallaxSkyView.resolveIsNight(skyMode);
		int counterColor = isNight ? 0x407098 : 0x9E7828;
		if (lastCounterColor != counterColor) {
			lastCounterColor = counterColor;
			counter.color(counterColor, true);
		}
		counter.setSweep(busy.getSweep());
	}

	/**
	 * Lets callers refresh the avatar outside the tier check in update.
	 */
	public void updateAvatar() {
		avatar.copy(HeroSprite.avatar( Dungeon.hero ));
	}

	/**
	 * Row of 15 diamond markers, each a 6 px white square rotated 45° with a 4 px inner square
	 * that turns white for indices below focus.
	 */
	public static class DanmakuFocusBar extends Group {

		private ColorBlock[] borders = new ColorBlock[15];
		private ColorBlock[] inners = new ColorBlock[15];

		/**
		 * NaN never compares equal, so the first updateDisplay call can never match the cache and
		 * always lays the markers out.
		 */
		private int lastFocus = -1;
		private float lastBarX = Float.NaN;
		private float lastBarBottom = Float.NaN;
		private float lastBarWidth = Float.NaN;
		private boolean lastLarge = false;

		public DanmakuFocusBar() {
			for (int i = 0; i < 15; i++) {
				borders[i] = new ColorBlock(6, 6, 0xFFFFFFFF);
				borders[i].angle = 45f;
				borders[i].origin.set(3, 3);
				add(borders[i]);

				inners[i] = new ColorBlock(4, 4, 0xFF000000);
				inners[i].angle = 45f;
				inners[i].origin.set(2, 2);
				add(inners[i]);
			}
		}

		/**
		 * Skips all work when nothing has changed. Spacing example for large with width 128: step
		 * = (128-6)/14 = 8.71, times 13/14 = 8.09, so centers run from barX+3 to about barX+116.
		 */
		public void updateDisplay(int focus, float barX, float barBottom, float barWidth, boolean large) {
			if (focus == lastFocus && barX == lastBarX && barBottom == lastBarBottom &&
					barWidth == lastBarWidth && large == lastLarge) return;
			lastFocus = focus;
			lastBarX = barX;
			lastBarBottom = barBottom;
			lastBarWidth = barWidth;
			lastLarge = large;

			float markerScale = large ? 1f : 0.5f;
			float baseSize = 6f;
			float step = (barWidth - baseSize * markerScale) / 14f;
			step *= 13f / 14f;
			float xStart = barX + 3f * markerScale;
			// The markers sit below the bar bottom: 4 px in large mode, 2 px in small mode.
			float yPos = barBottom + (large ? 4f : 2f);

			for (int i = 0; i < 15; i++) {
				float cx = xStart + i * step;
				borders[i].x = cx - 3f * markerScale;
				borders[i].y = yPos - 3f * markerScale;
				borders[i].scale.set(markerScale);

				inners[i].x = cx - 2f * markerScale;
				inners[i].y = yPos - 2f * markerScale;
				inners[i].scale.set(markerScale);

				// A focus of 0 or less leaves every inner square black; 15 or more turns all of
				// them white.
				inners[i].color(i < focus ? 0xFFFFFFFF : 0xFF000000);
			}
		}
	}

}
