package com.obletra.shatteredpixeldungeon.items.bags;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ElementalInfusionStone;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * The danmaku merchant's gift: holds spell cards, danmaku projectiles and infusion stones, the
 * things the pact window picks from.
 */
public class DanmakuBag extends Bag {

	{
		image = ItemSpriteSheet.SPELL_HOLDER;
	}

	@Override
	public boolean canHold( Item item ) {
		if (item instanceof SpellCard || item instanceof DanmakuProjectile || item instanceof ElementalInfusionStone){
			return super.canHold( item );
		} else {
			return false;
		}
	}

	@Override
	public int capacity() {
		return 20;
	}

	@Override
	public int value() {
		return 30;
	}
}
