package com.obletra.shatteredpixeldungeon.ui;

public interface CustomItemSlotDisplay {

    boolean slotNeedsSpriteRefresh();
    boolean slotCompactTopLabels();
    int slotAmmoPipCurrent();
    int slotAmmoPipMax();
    /**
     * Integer getters are boxed, so an implementation may return null.
     */
    Integer slotStrengthReq();
    Integer slotStatusColor();
    Integer slotDynamicStatusColor(long dynTime);
}
