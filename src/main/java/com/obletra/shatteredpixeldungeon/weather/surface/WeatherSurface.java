package com.obletra.shatteredpixeldungeon.weather.surface;

/**
 * Implemented by a {@code CustomTilemap} that reports which cells have ground under it, for the
 * weather effects.
 */
public interface WeatherSurface {

    /**
     * Is there ground under cell {@code pos}?
     *
     * @param pos a cell index as {@code x + y * level.width()}.
     */
    boolean weatherGroundUnder(int pos);
}
