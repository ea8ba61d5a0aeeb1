/*
 * A test item whose name, description and custom action label are ciphertexts that
 * FlowerCipherCodec.encryptSpaced builds from fixed plaintexts and a constant key. Its sprite is
 * one of 15 frames taken from FlowerCipherGraphics' texture and film. The instance initializer
 * picks a random frame and computes the strings. The REFRESH action moves to a different frame,
 * recomputes name and description, and asks the quickslot to redraw. Frame and all three strings
 * are saved to the bundle and restored from it, with recomputed fallbacks for missing keys, while
 * slot badges and draw offsets are delegated to helper classes.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import visuals.EnhancedItemVisuals;

import ui.CustomItemSlotHelper;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher.FlowerCipherCodec;
import com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher.FlowerCipherGraphics;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.ui.CustomItemSlotDisplay;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class EncryptedFlowerItem extends TestItem implements CustomItemTexture, CustomItemSlotDisplay {

	private static final String ENC_KEY = "pixel_sample_flower_2026";

	private int glyphIndex;
	private String encryptedName;
	private String encryptedDesc;
	private String encryptedAction;

	{
		defaultAction = null;
		// image and glyphIndex are kept equal so the drawn frame is the glyph; Random.Int(15)
		// yields 0..14.
		image = glyphIndex = Random.Int(15);
		encryptedName = FlowerCipherCodec.encryptSpaced("\u82b1", ENC_KEY);
		encryptedDesc = FlowerCipherCodec.encryptSpaced("\u6211\u770b\u89c1\u4f60\u4e86", ENC_KEY);
		encryptedAction = FlowerCipherCodec.encryptSpaced("\u5237", ENC_KEY);
	}

	/**
	 * Splits a 0..179 roll: 126 rolls give 12..14 in blocks of 42, 18 give 6 or 7, and the last 36
	 * give one of nine others in blocks of 4. For example, roll 100 gives 12 + 2 = 14, and roll
	 * 170 gives others[(170-144)/4] = others[6] = 9. The highest roll, 179, gives others[8], and
	 * index 5 is never returned.
	 */
	public static int randomWeightedGlyphIndex() {
		int roll = Random.Int(180);
		if (roll < 126) {
			return 12 + roll / 42;
		}
		if (roll < 144) {
			return roll < 135 ? 6 : 7;
		}
		int index = (roll - 144) / 4;
		int[] others = {0,1,2,3,4,8,9,10,11};
		return others[index];
	}

	@Override public String actionName(String action, Hero hero) {
		// The REFRESH menu label is the encrypted action text.
		if ("REFRESH".equals(action)) return encryptedAction;
		return super.actionName(action, hero);
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> list = super.actions(hero);
		list.add("REFRESH");
		return list;
	}

	@Override public String desc() { return encryptedDesc; }

	/**
	 * The superclass handles its own actions first; only REFRESH is handled here.
	 */
	@Override public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if ("REFRESH".equals(action)) {
			refreshCipher();
		}
	}

	public int glyphIndex() { return glyphIndex; }

	@Override public final float itemDrawOffsetX() { return EnhancedItemVisuals.drawOffsetX(this); }
	@Override public final float itemDrawOffsetY() { return EnhancedItemVisuals.drawOffsetY(this); }
	@Override public TextureFilm itemFilm() { return FlowerCipherGraphics.itemFilm(); }
	@Override public final float itemMissileScale() { return EnhancedItemVisuals.missileScale(this); }
	@Override public float itemSpriteScale() { return 0.25f; }
	@Override public Object itemTexture() { return FlowerCipherGraphics.itemTexture(); }
	@Override public String name() { return encryptedName; }

	public void refreshCipher() {
		int next = (glyphIndex + 1);
		// Random.Int(14) gives 0..13, so the new index is never the current one: from 14, next is
		// 15, and 15..28 mod 15 gives 0..13.
		image = glyphIndex = (Random.Int(14) + next) % 15;
		encryptedName = FlowerCipherCodec.encryptSpaced("\u82b1", ENC_KEY);
		encryptedDesc = FlowerCipherCodec.encryptSpaced("\u6211\u770b\u89c1\u4f60\u4e86", ENC_KEY);
		// The quickslot is redrawn because image and name have just changed.
		Item.updateQuickslot();
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		if (bundle.contains("cipher_flower_glyph")) {
			// Clamped to the 0..14 range used elsewhere: a stored 20 becomes 14 and a stored -3
			// becomes 0.
			glyphIndex = Math.max(0, Math.min(14, bundle.getInt("cipher_flower_glyph")));
		} else {
			glyphIndex = Random.Int(15);
		}
		// image is set again so it matches the restored glyph.
		image = glyphIndex;
		// Any string missing from the bundle is recomputed the same way as in the initializer.
		encryptedName = bundle.contains("cipher_flower_name")
			? bundle.getString("cipher_flower_name")
			: FlowerCipherCodec.encryptSpaced("\u82b1", ENC_KEY);
		encryptedDesc = bundle.contains("cipher_flower_desc")
			? bundle.getString("cipher_flower_desc")
			: FlowerCipherCodec.encryptSpaced("\u6211\u770b\u89c1\u4f60\u4e86", ENC_KEY);
		encryptedAction = bundle.contains("cipher_flower_action")
			? bundle.getString("cipher_flower_action")
			: FlowerCipherCodec.encryptSpaced("\u5237", ENC_KEY);
	}

	@Override public final int slotAmmoPipCurrent() { return CustomItemSlotHelper.getDisplayLevel(this); }
	@Override public final int slotAmmoPipMax() { return CustomItemSlotHelper.getDisplayCount(this); }
	@Override public final boolean slotCompactTopLabels() { return CustomItemSlotHelper.isLocked(this); }
	@Override public final Integer slotDynamicStatusColor(long qty) { return CustomItemSlotHelper.getItemQuantity(this, qty); }
	@Override public boolean slotNeedsSpriteRefresh() { return true; }
	@Override public final Integer slotStatusColor() { return CustomItemSlotHelper.getTopValue(this); }
	@Override public final Integer slotStrengthReq() { return CustomItemSlotHelper.getBottomValue(this); }

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// Key names must match those read in restoreFromBundle.
		bundle.put("cipher_flower_glyph", glyphIndex);
		bundle.put("cipher_flower_name", encryptedName);
		bundle.put("cipher_flower_desc", encryptedDesc);
		bundle.put("cipher_flower_action", encryptedAction);
	}

	@Override public final boolean suppressSlotEmitter() { return EnhancedItemVisuals.suppressEmitter(this); }
}
