/*
 * Builds the info window for a monster: a titled message whose title stacks the monster's name,
 * its scaled sprite, a health bar, buff icons and a compact resistance panel, with a '?' button in
 * the corner. Pressing that button opens a second, wider window. That window lists hand-entered
 * combat stats chosen by the monster's simple class name, followed by a four-by-four table of the
 * same eight elemental resistances. Each component creates its children in its constructor but
 * positions them only in layout(), so sizes measured during layout (name width, slot widths)
 * decide where later pieces go. All shown values are read from the mob when the components are
 * constructed.
 */
package com.obletra.shatteredpixeldungeon.windows;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

import Easing2.Interpolation;
import layout.ViewAlignment;

public class WndInfoMob extends WndTitledMessage {

	public WndInfoMob( Mob mob ) {
		// The title component and the mob's own description are both built from the same mob and
		// handed to WndTitledMessage.
		super( new MobTitle(mob), mob.info());
	}

	/**
	 * Header component whose height is not known until layout() derives it from the sprite body
	 * and the resistance panel.
	 */
	public static class MobTitle extends Component {

		private RenderedTextBlock name;
		private CharSprite image;
		private HealthBar health;
		private BuffIndicator buffs;

		/**
		 * Spans the full title width under the health bar; see layout.
		 */
		private MobResistancesGroup resGroup;
		private QuestionButton btn;

		public MobTitle( Mob mob ){
			super();

			name = PixelScene.renderTextBlock(Messages.titleCase(mob.name()), 9);
			name.hardlight(TITLE_COLOR);
			add( name );

			image = mob.sprite();
			image.linkVisuals(mob);
			float w = image.bodyWidth();
			float h = image.bodyHeight();

			// Only oversized sprites are shrunk, keeping the aspect ratio, to fit a 24x22 box. For
			// example, a 48x22 body gives min(0.5, 1.0) = 0.5 and becomes 24x11; smaller sprites
			// are never enlarged.
			if (w > 24 || h > 22) {
				float scale = Math.min(24f/w, 22f/h);
				image.scale.set(image.scale.x * scale, image.scale.y * scale);
			}
			add( image );

			health = new HealthBar();
			health.level(mob);
			add( health );

			buffs = new BuffIndicator( mob, false );
			add( buffs );

			resGroup = new MobResistancesGroup(mob);
			add(resGroup);

			btn = new QuestionButton(mob);
			add(btn);
		}

		@Override
		public void layout() {
			// Despite their names, these hold the sprite body's width and height. The body can sit
			// offset inside the sprite frame, so the two offsets convert between the frame
			// position and the body position.
			float imageLeft = image.bodyWidth();
			float imageTop = image.bodyHeight();
			float imageSpaceOffsetX = image.bodyX() - image.x;
			float imageSpaceOffsetY = image.bodyY() - image.y;

			// The body's left edge goes at x. When the name plus health bar are taller than the
			// body, the body is pushed down so its bottom lines up with the bar's bottom; a taller
			// body stays at y.
			image.x = x - imageSpaceOffsetX;
			image.y = y + Math.max(0, health.height()+name.height()-imageTop) - imageSpaceOffsetY;

			// width left for the bars and the indicator.
			float barsRight = width-imageLeft-2f;

			// Each pass narrows the name by 8 more pixels so the buff row beside it gets wider.
			// The loop stops once every buff is visible or after six tries (i = 0, 8, ..., 40).
			// With barsRight = 98, the name's max width goes 84, 76, ... down to 44.
			int i=0;
			do {
				name.maxWidth((int)barsRight - i - 14);
				buffs.setSize( barsRight-name.width() - 8f - 14.0f, 8.0f );
				i+=8;
			} while (i <= 40 && !buffs.allBuffsVisible());

			// The name is centred vertically against the sprite body when the body is taller,
			// otherwise pinned to the top. The health bar and buffs are placed from the name's
			// final size, so this must come after the width loop.
			name.setPos(x + imageLeft + 2f, imageTop > name.height() ? ViewAlignment.alignY(name, imageTop, 2f, y) : y);
			health.setRect( x + imageLeft + 2f, name.bottom() + 2f, barsRight - 14.0f, health.height() );
			// The buff row sits to the right of the name, with its top 9 px above the name's
			// bottom edge.
			buffs.setPos(name.right(), name.bottom() - 7 - 2f);

			// The 12 px button is pinned to the top-right corner. The explicit layout() calls
			// re-centre each child's contents on its new rect.
			btn.setPos(x + width - btn.width(), y);
			btn.layout();

			// The resistance panel runs the whole title width, including under the sprite, at a
			// fixed 30 px that its own layout splits into rows.
			resGroup.setRect( x, health.bottom() + 2f, width, 30.0f );
			resGroup.layout();

			// Height reaches whichever is lower, the sprite body's bottom or the resistance
			// panel's bottom, measured from y.
			height = Math.max(image.y + imageSpaceOffsetY - y + imageTop, resGroup.bottom() - y);
		}

	}

	/**
	 * A 12x12 button drawing a '?' glyph. Clicking it opens the detailed stats window for the same
	 * mob.
	 */
	public static class QuestionButton extends Button {
		private Mob mob;
		private RenderedTextBlock text;

		public QuestionButton( Mob mob ) {
			super();

			this.mob = mob;

			width = 12;
			height = 12;

			text = PixelScene.renderTextBlock("?", 9);
			text.hardlight(TITLE_COLOR);
			add( text );
		}

		@Override
		public void layout() {
			super.layout();

			// Centres the glyph inside the 12x12 area with a 2 px alignment step.
			text.setPos(ViewAlignment.alignX(text, width, 2, x), ViewAlignment.alignY(text, height, 2, y));
			PixelScene.align( text );
			givePointerPriority();
		}

		@Override
		public void onClick() {
			GameScene.show(new WndMobDetails(mob));
		}

		@Override
		public void onPointerDown() {
			// The pressed state turns the glyph white and plays the click sound; onPointerUp
			// restores the title colour.
			text.hardlight(0xFFFFFF);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		public void onPointerUp() {
			text.hardlight(Window.TITLE_COLOR);
		}
	}

	/**
	 * A single damage type's icon plus a percentage label. Its width is only known after layout,
	 * so callers lay it out once to measure it before placing it.
	 */
	public static class MobElementResSlot extends Component {
		private String elementKey;
		private int iconIdx;
		private Image icon;
		private RenderedTextBlock valueTxt;

		public MobElementResSlot( Mob mob, String elementKey, int iconIdx ) {
			super();

			this.elementKey = elementKey;
			this.iconIdx = iconIdx;

			icon = new Image("effects/text_icons.png");
			// Picks the frame for iconIdx out of the shared floating-text icon film.
			Interpolation.setFrame(iconIdx, FloatingText.iconFilm, icon);
			icon.scale.set(0.85f);
			//physical damage types get a tinted icon
			if (elementKey.equals("BLUNT_TYPE") || elementKey.equals("CHOP_TYPE") || elementKey.equals("PIERCE_TYPE")
					|| elementKey.equals("SLASH_TYPE")) {
				icon.hardlight(0xFFD7B5);
			}
			add(icon);

			// The display sign is the reverse of the stored value. For example, -0.25 rounds to 25
			// and is formatted with '+', while 0.4 becomes 40 with '-'. Zero skips formatting and
			// is shown as "0%".
			float resistance = mob.getElementalResistance(elementKey);
			String value;
			if (resistance < 0) {
				value = BufferUtils2.formatSigned(Math.round(-resistance * 100.0f), "+", "%");
			} else if (resistance > 0) {
				value = BufferUtils2.formatSigned(Math.round(100.0f * resistance), "-", "%");
			} else {
				value = "0%";
			}
			valueTxt = PixelScene.renderTextBlock(value, 6);

			//color depends on how strong the weakness or resistance is
			if (resistance < -0.3f) {
				// There are five colour tiers: below -0.3, from -0.3 up to 0, exactly 0, above 0
				// up to 0.3, and above 0.3. So -0.3 itself falls in the second tier and 0.3 in the
				// fourth.
				valueTxt.hardlight(0xEF4444);
			} else if (resistance < 0) {
				valueTxt.hardlight(0xF97316);
			} else if (resistance == 0) {
				valueTxt.hardlight(0x8E9482);
			} else if (resistance <= 0.3f) {
				valueTxt.hardlight(0x9BB0C1);
			} else {
				valueTxt.hardlight(0x6C8294);
			}
			add(valueTxt);
		}

		@Override
		public void layout() {
			super.layout();

			float iconWidth = icon.width();
			float iconHeight = icon.height();

			icon.x = x;
			// The icon sits at the slot's left edge, centred vertically in the slot height.
			icon.y = Interpolation.centerOffset(height, iconHeight, 2f, y);
			PixelScene.align(icon);

			// The value text goes 0.5 px right of the icon, in the same row band.
			ViewAlignment.alignRow(valueTxt, height, 2f, y, icon.x + iconWidth + 0.5f);
			PixelScene.align(valueTxt);

			// Width comes from the text's right edge, so it is only valid after this layout has
			// run at the current x. MobResistancesGroup measures at x = 0, then places the slot
			// and lays it out again.
			width = valueTxt.right() - x;
		}
	}

	/**
	 * A panel with a physical row across the top, the HP text at the left below it, and two rows
	 * of four elemental slots to the right of the HP text, all over a solid background.
	 */
	public static class MobResistancesGroup extends Component {

		private RenderedTextBlock hpText;
		private ArrayList<MobElementResSlot> slots;
		private ArrayList<MobElementResSlot> physSlots;

		private ColorBlock bg;

		public MobResistancesGroup( Mob mob ){
			super();

			// Created at 1x1 and stretched to the panel's rect in layout.
			bg = new ColorBlock(1, 1, 0xFF747965);
			add(bg);

			// Shows current and maximum HP as "HP/HT", taken when the window is built.
			hpText = PixelScene.renderTextBlock(mob.HP + "/" + mob.HT, 6);
			hpText.hardlight(0xFFFFFFFF);
			add(hpText);

			// Insertion order here is the left-to-right order of the physical row.
			ArrayList<MobElementResSlot> physSlots = new ArrayList<>();
			MobElementResSlot bluntSlot = new MobElementResSlot(mob, "BLUNT_TYPE", FloatingText.BLUNT_TYPE);
			physSlots.add(bluntSlot);

			MobElementResSlot pierceSlot = new MobElementResSlot(mob, "PIERCE_TYPE", FloatingText.PIERCE_TYPE);
			physSlots.add(pierceSlot);

			MobElementResSlot chopSlot = new MobElementResSlot(mob, "CHOP_TYPE", FloatingText.CHOP_TYPE);
			physSlots.add(chopSlot);

			MobElementResSlot slashSlot = new MobElementResSlot(mob, "SLASH_TYPE", FloatingText.SLASH_TYPE);
			physSlots.add(slashSlot);
			this.physSlots = physSlots;
			for (MobElementResSlot slot: this.physSlots){
				add(slot);
			}

			// The first four entries become the top row and the next four the bottom row; layout
			// only draws the grid when the list has at least eight.
			ArrayList<MobElementResSlot> slots = new ArrayList<>();
			MobElementResSlot burningSlot = new MobElementResSlot(mob, "FIRE_ELEMENT", FloatingText.BURNING);
			slots.add(burningSlot);

			MobElementResSlot frostSlot = new MobElementResSlot(mob, "ICE_ELEMENT", FloatingText.FROST);
			slots.add(frostSlot);

			MobElementResSlot shockingSlot = new MobElementResSlot(mob, "ELECTRICITY_ELEMENT", FloatingText.SHOCKING);
			slots.add(shockingSlot);

			MobElementResSlot corrosionSlot = new MobElementResSlot(mob, "CORROSION_ELEMENT", FloatingText.CORROSION);
			slots.add(corrosionSlot);

			MobElementResSlot lightSlot = new MobElementResSlot(mob, "LIGHT_ELEMENT", FloatingText.LIGHT_ELEMENT);
			slots.add(lightSlot);

			MobElementResSlot darkSlot = new MobElementResSlot(mob, "DARK_ELEMENT", FloatingText.DARK_ELEMENT);
			slots.add(darkSlot);

			MobElementResSlot dezintSlot = new MobElementResSlot(mob, "DISINTEGRATE_ELEMENT", FloatingText.DISINTEGRATE_ELEMENT);
			slots.add(dezintSlot);

			MobElementResSlot highEnergySlot = new MobElementResSlot(mob, "HIGH_ENERGY_ELEMENT", FloatingText.HIGH_ENERGY_ELEMENT);
			slots.add(highEnergySlot);
			this.slots = slots;
			for (MobElementResSlot slot: this.slots){
				add(slot);
			}
		}

		@Override
		public void layout() {
			super.layout();

			bg.x = x;
			bg.y = y;
			// The background covers the whole rect the parent assigned, independent of how much
			// space the slots use.
			bg.size(width, height);

			float cellWidth;
			float verticalMargin;
			float horizontalSeparation;
			float left;
			float right;
			float totalSlotWidth;
			float separation;
			float y2;
			float x2;
			float y3;
			float x3;
			// Physical row: each slot is first laid out at x = 0 just to learn its text-driven
			// width. The summed width then feeds the spacing calculation, and a second pass places
			// the slots 6 px in from each side and 2 px below the top.
			if( physSlots != null && physSlots.size() == 4) {
				//physical elements
				left = x + 6f;
				cellWidth = width - 12f;
				//row format
				totalSlotWidth = 0f;
				for (int i=0; i< 4; ++i){
					MobElementResSlot slot = physSlots.get(i);
					slot.setRect(0, 0, 0, 8);
					slot.layout();
					totalSlotWidth += slot.width();
				}
				separation = Interpolation.spacing(cellWidth, totalSlotWidth, 3f, 0.5f);
				y2 = y + 2.0f;
				x2 = left;
				for (int i=0; i< 4; ++i){
					MobElementResSlot slot = physSlots.get(i);
					slot.setRect(x2, y2, slot.width(), 8);
					slot.layout();
					x2 += slot.width() + separation;
				}
			}
			//HP text
			y3 = y + 10f;
			// The HP text is aligned in a band height - 10 tall that starts 10 px down and 6 px
			// from the left edge. With the 30 px height set by MobTitle, that band is 20 px.
			cellWidth = height - 10f;
			horizontalSeparation =6f;
			ViewAlignment.alignRow(hpText, cellWidth, 2.0f, y3, x + horizontalSeparation);
			PixelScene.align(hpText);

			// The elemental grid spans from 4 px past the HP text's right edge to 6 px short of
			// the panel's right edge, so a longer HP string narrows it. The top row sits at y + 12
			// and the bottom row at y + 20. Both use the same measure-then-place passes as the
			// physical row.
			if (this.slots != null && this.slots.size() >= 8) {
				left = hpText.right() + 4;
				right = x + width - 6f;
				cellWidth = right - left;
				//elemental resistances
				verticalMargin = 2f;
				horizontalSeparation = 3f;
				//top row
				totalSlotWidth = 0.0f;
				for (int i = 0; i < 4; i++) {
					MobElementResSlot res = this.slots.get(i);
					res.setRect(0.0f, 0.0f, 0.0f, 8.0f);
					res.layout();
					totalSlotWidth += res.width();
				}

				separation = Interpolation.spacing(cellWidth, totalSlotWidth, horizontalSeparation, 0.5f);
				y2 = verticalMargin + y3;
				x2 = left;
				for (int i = 0; i < 4; i++) {
					MobElementResSlot res = this.slots.get(i);
					res.setRect(x2, y2, res.width(), 8.0f);
					res.layout();
					x2 += res.width() + separation;
				}
				//bottom row
				totalSlotWidth = 0.0f;
				for (int i = 4; i < 8; i++) {
					MobElementResSlot res = this.slots.get(i);
					res.setRect(0.0f, 0.0f, 0.0f, 8.0f);
					res.layout();
					totalSlotWidth += res.width();
				}
				separation = Interpolation.spacing(cellWidth, totalSlotWidth, horizontalSeparation, 0.5f);
				y3 +=10.0f;
				x3 = left;
				for (int i = 4; i < 8; i++) {
					MobElementResSlot res = this.slots.get(i);
					res.setRect(x3, y3, res.width(), 8.0f);
					res.layout();
					x3 += res.width() + separation;
				}
			}
		}
	}

	/**
	 * A fixed 170 px wide window holding a title, a stats text block and the resistance table. Its
	 * height comes from the table's bottom.
	 */
	public static class WndMobDetails extends Window {

		public WndMobDetails(Mob mob) {
			String title = dMsg("details_title", Messages.titleCase(mob.name()));
			IconTitle _title = new IconTitle(null, title);
			_title.setRect(0.0f, 0.0f, 170.0f, 0.0f);
			this.add(_title);

			RenderedTextBlock statsBlock = PixelScene.renderTextBlock(6);
			// Stats text wraps at the window's 170 px width.
			statsBlock.text(formatDetails(mob), 170);
			statsBlock.setPos(_title.left(), _title.bottom() + 4.0f);

			this.add(statsBlock);

			MobResistancesTable resTable = new MobResistancesTable(mob);
			// The 53 px height is one pixel more than the table's four rows, 16 + 10 + 16 + 10 =
			// 52.
			resTable.setRect(statsBlock.left(), statsBlock.bottom() + 4.0f, 170.0f, 53.0f);
			this.add(resTable);

			// Window height is the table's bottom plus a 2 px margin.
			this.resize(170, (int) resTable.bottom() + 2);
		}

		private static String dMsg(String key, Object... params){
			// Keys are resolved against WndInfoMob.class rather than the nested class.
			return Messages.get(WndInfoMob.class, key, params);
		}

		/**
		 * Returns six labelled stat lines followed by the resistance header. HP and evasion come
		 * from the live mob (HT and defenseSkill) unless a case replaces them. Attack, defence,
		 * speed and accuracy are fixed strings or localized phrases picked by class name.
		 */
		private static String formatDetails(Mob mob){
			//values not set by a case keep these defaults
			String def = "0~10";
			String spd = "2";
			String atk = "25~30";

			// Matching uses the simple class name, so only an exact name selects a case; any other
			// class, including a subclass with its own name, takes the default branch.
			String mobClass = mob.getClass().getSimpleName();

			String hp = String.valueOf(mob.HT);
			String eva = String.valueOf(mob.defenseSkill);

			String none = dMsg("d_none");
			// Cases that never assign accuracy show this localized "none" text, e.g. Necromancer,
			// DemonSpawner, NewtTail and the termite worker and mound.
			String acc = none;

			String noAtk = dMsg("d_no_atk");
			String immovable = dMsg("d_immovable");
			// Shared phrases are fetched once so the many cases below can reuse them.
			String scale = dMsg("d_scale");
			String water = dMsg("d_water_2");
			String scale133 = dMsg("d_scale_133");
			String scale125 = dMsg("d_scale_125");

			switch (mobClass){

				case "Rat":
					atk = "1~4";
					def = "0~1";
					acc = "8";
					spd = "1";
					break;
				case "Snake":
				case "Swarm":
					atk = "1~4";
					def = "0";
					acc = "10";
					spd = "1";
					break;
				case "Crab":
					atk = "1~7";
					def = "0~4";
					acc = "12";
					spd = "2";
					break;
				case "Slime":
					atk = "2~5";
					def = "0";
					acc = "12";
					spd = "1";
					break;
				//any mob not listed here shares these values
				case "Albino":
				// Although default sits mid-switch, Java takes it only when no other label
				// matches, and its break stops any fall-through. Because it overwrites all four
				// fields, the initial values above only appear for listed cases that skip a field.
				// For example, Golem shows attack "25~30", and Succubus shows attack "25~30" and
				// defence "0~10".
				default:
					atk = "1~4";
					def = "0~1";
					acc = "8";
					spd = "1";
					break;
				case "CausticSlime":
					atk = "2~5";
					def = "0";
					acc = "12";
					spd = "1";
					break;
				case "Bat":
					atk = "5~18";
					def = "0~4";
					acc = "16";
					spd = "2";
					break;
				case "Brute":
					atk = dMsg("d_brute_atk");
					def = "0~8";
					acc = "20";
					spd = "1";
					break;
				case "ArmoredBrute":
					atk = dMsg("d_brute_atk");
					def = "0~8";
					acc = "20";
					spd = "1";
					break;
				case "Shaman":
					atk = dMsg("d_shaman_atk");
					def = "0~6";
					acc = "18";
					spd = "1";
					break;
				case "Skeleton":
					atk = "2~10";
					def = "0~5";
					acc = "12";
					spd = "1";
					break;
				case "Thief":
					atk = "1~10";
					def = "0~3";
					acc = "12";
					spd = dMsg("d_thief_spd");
					break;
				case "DM100":
					atk = dMsg("d_dm100_atk");
					def = "0~4";
					acc = "11";
					spd = "1";
					break;
				case "DM200":
					atk = "10~25";
					def = "0~8";
					acc = "20";
					spd = "1";
					break;
				case "DM201":
					atk = "15~25";
					def = "0~8";
					acc = "20";
					spd = immovable;
					break;
				case "Guard":
					atk = "4~12";
					def = "0~7";
					acc = "12";
					spd = "1";
					break;
				case "Necromancer":
					atk = noAtk;
					def = "0~5";
					spd = "1";
					break;
				case "Golem":
					def = "0~12";
					acc = "28";
					spd = "1";
					break;
				case "FireElemental":
				case "NewbornFireElemental":
				case "AllyNewBornElemental":
				case "FrostElemental":
				case "ChaosElemental":
					atk = "20~25";
					def = "0~5";
					acc = "25";
					spd = "1";
					break;
				case "Warlock":
					atk = "12~18";
					def = "0~8";
					acc = "25";
					spd = "1";
					break;
				case "Monk":
					atk = dMsg("d_monk_atk");
					def = "0~2";
					acc = "30";
					spd = "1";
					break;
				case "Senior":
					atk = dMsg("d_senior_atk");
					def = "0~2";
					acc = "30";
					spd = "1";
					break;
				case "Spinner":
					atk = "10~20";
					def = "0~6";
					acc = "22";
					spd = "1";
					break;
				case "Ghoul":
					atk = "16~22";
					def = "0~4";
					acc = "24";
					spd = "1";
					break;
				case "RipperDemon":
					atk = dMsg("d_ripper_atk");
					def = "0~4";
					acc = "30";
					spd = "1";
					break;
				case "Eye":
					atk = dMsg("d_eye_atk");
					acc = "25";
					spd = "1";
					break;
				case "Succubus":
					acc = "40";
					spd = "1";
					break;
				case "Scorpio":
					atk = dMsg("d_scorpio_atk");
					def = "0~16";
					acc = "36";
					spd = "1";
					break;
				case "Mimic":
					// Here HP and evasion are replaced too, so the mob's live HT and defenseSkill
					// are not shown.
					hp = scale;
					atk = scale;
					def = scale;
					spd = "1";
					eva = scale;
					acc = dMsg("d_mimic_acc");
					break;
				case "Statue":
					atk = dMsg("d_by_weapon");
					def = dMsg("d_by_depth_wep");
					acc = dMsg("d_by_depth_wep");
					spd = "1";
					eva = scale;
					hp = scale;
					break;
				case "PhantomPiranha":
					def = dMsg("d_phantom_def");
					atk = scale;
					hp = scale;
					acc = scale;
					spd = water;
					eva = scale;
					break;
				case "Bandit":
					atk = "1~10";
					def = "0~3";
					acc = "12";
					spd = dMsg("d_thief_spd");
					break;
				case "Wraith":
					eva = dMsg("d_wraith_eva");
					atk = scale;
					acc = scale;
					spd = "1";
					def = "0";
					break;
				case "HowlerMonkey":
					atk = dMsg("d_howler_atk");
					def = "0~1";
					acc = "13";
					spd = "1";
					break;
				case "TermiteSoldier":
					atk = dMsg("d_soldier_atk");
					def = "0";
					acc = "12";
					spd = "1";
					break;
				case "TermiteWorker":
					atk = dMsg("d_worker_atk");
					def = "0";
					spd = "1";
					break;
				case "TermiteMound":
					atk = dMsg("d_mound_atk");
					def = dMsg("d_mound_def");
					spd = dMsg("d_nest_0");
					break;
				case "NewtTail":
					atk = dMsg("d_tail_atk");
					def = "0";
					spd = immovable;
					break;
				case "MudBoar":
					atk = dMsg("d_mudboar_atk");
					def = dMsg("d_mudboar_def");
					acc = "15";
					spd = "1";
					break;
				case "AlbinoCroc":
					atk = dMsg("d_albinocroc_atk");
					def = "0~6";
					acc = "16";
					spd = dMsg("d_croc_spd");
					break;
				case "FireNewt":
					atk = dMsg("d_firenewt_atk");
					def = "0~1";
					acc = "13";
					spd = dMsg("d_firenewt_spd");
					break;
				case "MudAnaconda":
				// Both class names share the same stat lines.
				case "AnacondaSegment":
					hp = dMsg("d_anaconda_hp");
					atk = dMsg("d_anaconda_atk");
					def = dMsg("d_anaconda_def");
					spd = dMsg("d_anaconda_spd");
					acc = "20";
					break;
				case "JungleAlchemist":
					atk = dMsg("d_alchemist_atk");
					def = dMsg("d_invulnerable");
					spd = "0";
					break;
				case "AlchemistCauldron":
					atk = dMsg("d_cauldron_atk");
					def = dMsg("d_cauldron_def");
					spd = "0";
					break;
				case "JungleCroc":
					atk = dMsg("d_croc_atk");
					def = "0~6";
					acc = "16";
					spd = dMsg("d_croc_spd");
					break;
				case "TuskKing":
					atk = dMsg("d_tuskking_atk");
					def = dMsg("d_tuskking_def");
					spd = "1";
					acc = "15";
					break;
				case "RainNewt":
					spd = dMsg("d_rainnewt_spd");
					atk = "2~6";
					def = "0~1";
					acc = "13";
					break;
				case "ShockElemental":
					atk = "20~25";
					def = "0~5";
					acc = "25";
					spd = "1";
					break;
				case "ArmoredStatue":
					atk = dMsg("d_by_weapon");
					def = dMsg("d_by_depth_gear");
					acc = dMsg("d_by_depth_wep");
					spd = dMsg("d_armored_spd");
					eva = dMsg("d_armored_eva");
					hp = dMsg("d_armored_hp");
					break;
				case "CrystalMimic":
					atk = dMsg("d_crystal_atk");
					def = scale;
					acc = scale;
					spd = dMsg("d_crystal_spd");
					eva = scale;
					hp = scale;
					break;
				case "GoldenMimic":
					atk = scale133;
					def = scale133;
					acc = scale133;
					spd = dMsg("d_golden_spd");
					eva = scale133;
					hp = scale133;
					break;
				case "EbonyMimic":
					atk = scale125;
					def = scale125;
					acc = scale125;
					spd = dMsg("d_ebony_spd");
					eva = scale125;
					hp = scale125;
					break;
				case "StranglerFig":
					atk = dMsg("d_fig_atk");
					def = "0~4";
					acc = "14";
					spd = dMsg("d_rooted_0");
					break;
				case "WhistleBaboon":
					atk = dMsg("d_baboon_atk");
					def = "0~2";
					acc = "15";
					spd = dMsg("d_baboon_spd");
					break;
				case "DemonSpawner":
					atk = noAtk;
					def = "0~12";
					spd = immovable;
					break;
				case "Piranha":
					atk = scale;
					def = scale;
					acc = scale;
					spd = water;
					eva = scale;
					hp = scale;
					break;
				case "Acidic":
					atk = dMsg("d_scorpio_atk");
					def = "0~16";
					acc = "36";
					spd = "1";
					break;
				case "SpectralNecromancer":
					atk = noAtk;
					def = "0~5";
					spd = "1";
					break;
			}

			// Values are appended directly after each label. The block ends with a blank line and
			// the header for the table placed under it.
			return dMsg("d_lbl_hp") + hp + "\n" +
					dMsg("d_lbl_atk") + atk + "\n" +
					dMsg("d_lbl_def") + def + "\n" +
					dMsg("d_lbl_spd") + spd + "\n" +
					dMsg("d_lbl_eva") + eva + "\n" +
					dMsg("d_lbl_acc") + acc +
					"\n\n" + dMsg("d_resist_header");
		}

	}

	/**
	 * Holds sixteen cells in row-major order: icon row, value row, second icon row, second value
	 * row. layout() finds cells by col + row * 4, so insertion order defines the grid.
	 */
	public static class MobResistancesTable extends Component {

		private ArrayList<TableCell> cells = new ArrayList<>();

		public MobResistancesTable(Mob mob){
			super();

			//header row
			cells.add(new TableCell(FloatingText.BURNING, 0xFFFFEBEB));
			cells.add(new TableCell(FloatingText.FROST, 0xFFE2F0FF));
			cells.add(new TableCell(FloatingText.SHOCKING, 0xFFFFF7E6));
			cells.add(new TableCell(FloatingText.CORROSION, 0xFFE6FFED));

			//elemental resistance values
			cells.add(createValueCell(mob.getElementalResistance("FIRE_ELEMENT")));
			cells.add(createValueCell(mob.getElementalResistance("ICE_ELEMENT")));
			cells.add(createValueCell(mob.getElementalResistance("ELECTRICITY_ELEMENT")));
			cells.add(createValueCell(mob.getElementalResistance("CORROSION_ELEMENT")));

			//second header row
			cells.add(new TableCell(FloatingText.LIGHT_ELEMENT, 0xFFFFFFE0));
			cells.add(new TableCell(FloatingText.DARK_ELEMENT, 0xFFE6E6FA));
			cells.add(new TableCell(FloatingText.DISINTEGRATE_ELEMENT, 0xFFFFF0F5));
			cells.add(new TableCell(FloatingText.HIGH_ENERGY_ELEMENT, 0xFFE0FFFF));
			//typed elements resistances columns
			cells.add(createValueCell(mob.getElementalResistance("LIGHT_ELEMENT")));
			cells.add(createValueCell(mob.getElementalResistance("DARK_ELEMENT")));
			cells.add(createValueCell(mob.getElementalResistance("DISINTEGRATE_ELEMENT")));
			cells.add(createValueCell(mob.getElementalResistance("HIGH_ENERGY_ELEMENT")));

			for (TableCell cell : cells){
				add(cell);
			}
		}

		/**
		 * Uses only three colour tiers (negative, positive, zero), unlike the slot labels. The
		 * sign is reversed the same way: -0.5 becomes 50 with '+', and 0.2 becomes 20 with '-'.
		 */
		private TableCell createValueCell(float value){
			String text;
			int valueColor;

			if (value < 0) {
				text = BufferUtils2.formatSigned(Math.round(-value * 100.0f), "+", "%");
				valueColor = 0xFFFF4444;
			} else if (value > 0) {
				text = BufferUtils2.formatSigned(Math.round(100.0f * value), "-", "%");
				valueColor = 0xFF3399FF;
			} else {
				text = "0%";
				valueColor = 0xFF777777;
			}

			return new TableCell(text, 6, valueColor);
		}

		@Override
		public void layout() {
			super.layout();

			// With the 170 px width from WndMobDetails, each column is 42.5 px.
			float cellW = width / 4.0f;

			// Icon rows get 16 px, enough for the 14 px backdrop TableCell draws; value rows get
			// 10, for a total of 52.
			float[] rowHeights = new float[]{16, 10, 16, 10};

			//calculate top for each row
			float[] rowStarts = new float[4];
			rowStarts[0] = y;
			rowStarts[1] = rowStarts[0] + rowHeights[0];
			rowStarts[2] = rowStarts[1] + rowHeights[1];
			rowStarts[3] = rowStarts[2] + rowHeights[2];

			//lay each cell out within the table
			for (int row = 0; row < 4; row++)
			{
				for (int col = 0; col < 4; col++)
				{
					// For example, row 2, col 1 gives cell 9, the dark-element icon.
					int cell = col + row * 4;
					float cX = col * cellW;
					float cY = rowStarts[row];

					TableCell c = cells.get(cell);
					// Column offsets are added to the table's x, but row starts already include y,
					// so y is not added again.
					c.setRect(x + cX, cY, cellW, rowHeights[row]);
					c.layout();
				}
			}
		}
	}

	/**
	 * Either a text cell or an icon cell, depending on which constructor ran. The other kind's
	 * fields stay null, and layout checks for that.
	 */
	public static class TableCell extends Component{

		private NinePatch bgNine;
		private Image icon;
		private RenderedTextBlock text;

		//text constructor
		public TableCell(String value, int txtSize, int txtColor){
			super();

			text = PixelScene.renderTextBlock(value, txtSize);
			text.hardlight(txtColor);
			add(text);
		}

		//icon constructor
		public TableCell(int icon, int color) {
			super();

			// The icon cell gets a tinted nine-patch backdrop that layout sizes to 14x14.
			bgNine = Chrome.get(Chrome.Type.TOAST_WHITE);
			bgNine.hardlight(color);
			add(bgNine);

			this.icon = new Image("effects/text_icons.png");
			// The int parameter shadows the icon field, so the frame index is the bare icon while
			// the Image is this.icon.
			Interpolation.setFrame(icon, FloatingText.iconFilm, this.icon);
			add(this.icon);
		}

		@Override
		public void layout() {
			super.layout();

			//text
			if (text != null){
				// Text wraps to the cell width before it is centred.
				text.maxWidth((int)width);
				text.setPos(ViewAlignment.alignX(text, width, 2, x), ViewAlignment.alignY(text, height, 2, y));
				PixelScene.align(text);
			}

			//icon
			if (bgNine != null && icon != null) {
				// The 14x14 backdrop is centred in the cell, and the icon is then aligned inside
				// that backdrop rather than inside the cell.
				bgNine.x = Interpolation.centerOffset(width, 14, 2, x);
				bgNine.y = Interpolation.centerOffset(height, 14, 2, y);
				bgNine.size(14, 14);

				icon.x = BufferUtils2.alignImageX(icon, 14, 2, bgNine.x);
				icon.y = ViewAlignment.alignImageY(icon, 14, 2, bgNine.y);
				PixelScene.align(bgNine);
				PixelScene.align(icon);
			}
		}
	}
}
