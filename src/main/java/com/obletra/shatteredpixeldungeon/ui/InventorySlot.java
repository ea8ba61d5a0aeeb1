package com.obletra.shatteredpixeldungeon.ui;

import com.badlogic.gdx.graphics.Pixmap;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;

public class InventorySlot extends ItemSlot {

	private ColorBlock bg;
	private NinePatch skin;    // light mode: slot frame
	private NinePatch skinEq;  // light mode: slot frame, equipped state

	// Face colours sampled from the current chrome asset, cached per asset key.
	private static String faceKey;
	private static int faceNormal;
	private static int faceEquip;

	public InventorySlot( Item item ) {
		super( item );
	}

	private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

	// Slot fill colours come from the current UI theme.
	private static int equippedColor() { return UITheme.current().slotEquipped; }
	private static int normalColor() { return UITheme.current().slotNormal; }
	private static int shade(float r, float g, float b, float k) {
		return (clamp((int)(r*255f*k)) << 16) | (clamp((int)(g*255f*k)) << 8) | clamp((int)(b*255f*k));
	}

	// Tint both skins from the slot fill and show the one matching the equipped state,
	// then derive the ink colours from the sampled slot face.
	private void skinTint(boolean equipped) {
		boolean showSkin = bg.visible; // the fill hides for Gold/Bag; skins follow it
		skin.visible  = showSkin && !equipped;
		skinEq.visible = showSkin && equipped;
		java.util.function.Consumer<Visual> tone = s -> {
			s.resetColor();
			s.ra = bg.ra * 0.6f;
			s.ga = bg.ga * 0.6f;
			s.ba = bg.ba * 0.6f;
		};
		tone.accept(skin); tone.accept(skinEq);
		int face = slotFace(equipped);
		// Skin offsets are added to the sampled face, so ink follows the tone given by skinTint.
		float r = ((face>>16)&0xFF)/255f + skin.ra, g = ((face>>8)&0xFF)/255f + skin.ga, b = (face&0xFF)/255f + skin.ba;
		// shade clamps each channel to 0..255. For example, r=1.2 with k=0.28 gives 85
		// (1.2*255*0.28=85.68).
		setInk(shade(r,g,b,0.28f), shade(r,g,b,0.42f));
	}

	/** Face colour of the slot frame in the current chrome asset, normal or equipped.
	 *  Cached per chrome asset; falls back to white when the bitmap is unavailable. */
	private static int slotFace(boolean equipped) {
		String key = UITheme.current().chromeAsset();
		if (!key.equals(faceKey)) {
			// Reset to white before loading, so a missing bitmap leaves white. The key is still
			// cached, so a failed load is not retried.
			faceNormal = faceEquip = 0xFFFFFF;
			Pixmap src = TextureCache.getBitmap(key);
			if (src != null) {
				Pixmap pm = src;
				// getPixel returns RGBA8888, so shifting right by 8 drops alpha: 0x80C0FFFF gives
				// 0x80C0FF.
				faceNormal = pm.getPixel(4, 52) >>> 8 & 0xFFFFFF;   // RGBA8888 -> RGB
				faceEquip  = pm.getPixel(14, 52) >>> 8 & 0xFFFFFF;  // equipped frame
				src.dispose();
			}
			faceKey = key;
		}
		return equipped ? faceEquip : faceNormal;
	}

	@Override
	public void alpha( float value ) {
		super.alpha( value );
		bg.alpha( value );
		// The skins exist only under a light theme, and both are created together.
		if (skin != null){ skin.alpha( value ); skinEq.alpha( value ); }
	}

	@Override
	public void createChildren() {
		add( bg = new ColorBlock( 1, 1, normalColor() ));
		if (UITheme.current().light()) {
			skin = Chrome.get(Chrome.Type.SLOT);
			skinEq = Chrome.get(Chrome.Type.SLOT_EQUIP);
			// Stays hidden until item() decides the equipped state.
			skinEq.visible = false;
			// Added after the fill and before ItemSlot's children, so the frame draws over the
			// fill and under them.
			add(skin);
			add(skinEq);
		}

		super.createChildren();
	}

	@Override
	public void layout() {

		bg.size( width, height );
		bg.x = x;
		bg.y = y;
		if (skin != null){ skinEq.x = skin.x = x; skinEq.y = skin.y = y; skin.size(width, height); skinEq.size(width, height); }

		super.layout();
	}

	@Override
	public void onPointerDown() {
		bg.brightness( 1.5f );
		if (skin != null){ skin.brightness( 0.85f ); skinEq.brightness( 0.85f ); }
		Sample.INSTANCE.play( "sounds/click.mp3", 0.7f, 0.7f, 1.2f );
	}

	@Override
	public void onPointerUp() {
		bg.brightness( 1f );
		if (skin != null){ skin.brightness( 1f ); skinEq.brightness( 1f ); }
	}

	@Override
	public void item( Item item ) {
		super.item( item );

		// Set before the null check, so an empty slot keeps its fill and the skins follow it.
		bg.visible = !(item instanceof Gold) && !(item instanceof Bag);
		if (item != null) {

			boolean equipped;
			Hero hero = Dungeon.hero;
			equipped = item.isEquipped( hero )
					|| hero.belongings.weapon == item
					|| hero.belongings.armor == item
					|| hero.belongings.artifact == item
					|| hero.belongings.misc == item
					|| hero.belongings.ring == item
					|| hero.belongings.secondWep == item;

			bg.texture(TextureCache.createSolid(equipped ? equippedColor() : normalColor()));

			// Clears the offsets left by the previous item before the equip, curse or identify
			// tints apply.
			bg.resetColor();
			if (equipped) {
				// any non-zero glow channel of the theme tints the equipped fill
				com.obletra.shatteredpixeldungeon.ui.UIThemeColors tc =
						com.obletra.shatteredpixeldungeon.ui.UIThemeColors.current();
				if (tc.equipGlowR > 0 || tc.equipGlowG > 0 || tc.equipGlowB > 0) {
					bg.ra = tc.equipGlowR; bg.ga = tc.equipGlowG; bg.ba = tc.equipGlowB;
				}
			}

			// The cursed tint overwrites any equip glow set above, because it assigns the channels
			// afterwards.
			if(item.cursed && item.cursedKnown){
				bg.ra = +0.3f;
				bg.ga = -0.15f;
				bg.ba = -0.15f;
			}else if (!item.isIdentified()) {
				if ((item instanceof EquipableItem || item instanceof Wand) && item.cursedKnown){
					bg.ba = +0.3f;
					bg.ra = -0.1f;
				}else{
					bg.ra = +0.35f;
					bg.ba = +0.35f;
				}
			}

			// This must run after the bg offsets are final, because skinTint copies them at 0.6
			// strength.
			if (skin != null) skinTint(equipped);

			if (item.name() == null) {
				enable(false);
			} else if (Dungeon.hero.belongings.lostInventory() && !item.keptThroughLostInventory()) {
				enable(false);
			}

		} else {
			bg.texture(TextureCache.createSolid(normalColor()));
			bg.resetColor();
			if (skin != null) skinTint(false);
		}
	}

	public Item item() {
		return item;
	}
}
