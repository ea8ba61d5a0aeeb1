/*
 * Static helpers that connect test mode to shared game classes. They give the hero the test bag
 * with its five tools, refill missing tools, and check for the bag, the immortal-shield buff and
 * hub items. Setup and refill do nothing unless the hero and its belongings exist and
 * SPDSettings.testItemsEnabled() returns true.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;

/**
 * 测试模式与 SPD 共享类（{@link Belongings}、{@link Hero}、{@link Char}）之间的接缝集中在这里。
 */
public final class TestModeBridge {

	/**
	 * 英雄已有测试背包时，把缺少的测试道具补进背包。
	 */
	public static void ensureTestBagItems( Hero hero ) {
		if ( hero == null || hero.belongings == null ) return;
		if ( !SPDSettings.testItemsEnabled() ) return;

		TestBag bag = hero.belongings.getItem( TestBag.class );
		if ( bag == null ) return;

		// Each tool is looked up through hero.belongings.getItem, not in the bag alone. Only a
		// tool that is not found is created, identified and collected into the bag.
		if ( hero.belongings.getItem( EquipmentOmniGenerator.class ) == null ) {
			new EquipmentOmniGenerator().identify().collect( bag );
		}
		if ( hero.belongings.getItem( SupplyOmniGenerator.class ) == null ) {
			new SupplyOmniGenerator().identify().collect( bag );
		}
		if ( hero.belongings.getItem( SandboxOmniController.class ) == null ) {
			new SandboxOmniController().identify().collect( bag );
		}
		if ( hero.belongings.getItem( DebugOmniTerminal.class ) == null ) {
			new DebugOmniTerminal().identify().collect( bag );
		}
		if ( hero.belongings.getItem( EncryptedFlowerItem.class ) == null ) {
			new EncryptedFlowerItem().identify().collect( bag );
		}
	}

	/**
	 * 开启测试道具时，给英雄一个测试背包并装入全部测试道具。
	 */
	public static void initHeroTestBag( Hero hero ) {
		if ( hero == null || hero.belongings == null ) return;
		if ( !SPDSettings.testItemsEnabled() ) return;

		TestBag bag = new TestBag();
		// The bag is identified and collected before the tools, so it already belongs to the hero
		// when the tools are collected into it.
		bag.identify().collect();

		new EquipmentOmniGenerator().identify().collect( bag );
		new SupplyOmniGenerator().identify().collect( bag );
		new SandboxOmniController().identify().collect( bag );
		new DebugOmniTerminal().identify().collect( bag );
		new EncryptedFlowerItem().identify().collect( bag );
	}

	/**
	 * @return {@code hero} 是否带着测试背包。
	 */
	public static boolean hasTestBag( Hero hero ) {
		if ( hero != null ) {
			Belongings belongings = hero.belongings;
			if ( belongings != null && belongings.getItem( TestBag.class ) != null ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return {@code ch} 身上是否挂着 {@code ImmortalShield}。
	 */
	public static boolean hasImmortalShield( Char ch ) {
		return ch != null && ch.buff( ImmortalShieldAffecter.ImmortalShield.class ) != null;
	}

	/**
	 * @return {@code item} 是否是 Hub 入口（{@link TestHub}）。
	 */
	public static boolean isTestHub( Item item ) {
		return item instanceof TestHub;
	}

	/**
	 * 若 {@code item} 是 Hub 入口且英雄已就绪，打开 Hub 并返回 {@code true}；否则返回 {@code false}。
	 */
	public static boolean tryOpenTestHub( Item item, Hero hero ) {
		// The hub opens only when the hero's ready flag is set. Otherwise the caller gets false
		// and keeps its own handling of the item.
		if ( item instanceof TestHub && hero != null && hero.ready ) {
			((TestHub) item).openHub( hero );
			return true;
		}
		return false;
	}
}
