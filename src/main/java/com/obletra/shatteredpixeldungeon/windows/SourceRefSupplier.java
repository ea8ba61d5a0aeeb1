/*
 * Builds an image on demand for a hero stat source. Kind 0 treats the data as weather data and
 * asks for a weather image; any other kind treats it as element data.
 */
package com.obletra.shatteredpixeldungeon.windows;

import java.util.function.Supplier;

public final class SourceRefSupplier implements Supplier {

    public final int kind;
    public final Object data;

    public SourceRefSupplier(Object data, int kind) {

        this.kind = kind;
        this.data = data;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                return HeroStatSummary.SourceRef.weatherImage((HeroStatSummary.SourceRef.WeatherRefData) data);
            default:
                return HeroStatSummary.SourceRef.elementImage((HeroStatSummary.SourceRef.ElementRefData) data);
        }
    }
}
