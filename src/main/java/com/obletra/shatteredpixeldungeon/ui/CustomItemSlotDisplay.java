/*
 * Optional hooks that let an item customise its slot display; every default returns false, zero or
 * null, so an implementer overrides only what it needs.
 */
package com.obletra.shatteredpixeldungeon.ui;

public interface CustomItemSlotDisplay {

    default boolean slotNeedsSpriteRefresh() { return false; }
    default boolean slotCompactTopLabels() { return false; }
    default int slotAmmoPipCurrent() { return 0; }
    default int slotAmmoPipMax() { return 0; }
    default Integer slotStrengthReq() { return null; }
    default Integer slotStatusColor() { return null; }
    default Integer slotDynamicStatusColor(long dynTime) { return null; }
}
