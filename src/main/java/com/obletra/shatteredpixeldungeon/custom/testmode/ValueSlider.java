/*
 * Slider whose title shows the current value: the constructor strips trailing colons from the
 * title once, and update rewrites the title when the selected value changes.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.ui.OptionSlider;

import Easing2.Interpolation;

public abstract class ValueSlider extends OptionSlider {
	private final String baseTitle;
	/**
	 * MIN_VALUE forces a title rewrite on the first update that has a width.
	 */
	private int shownValue = Integer.MIN_VALUE;

	public ValueSlider(String title, String minText, String maxText, int min, int max) {
		super(title, minText, maxText, min, max);
		baseTitle = stripColon(title);
	}

	@Override
	public void update() {
		super.update();
		if (width() > 0 && getSelectedValue() != shownValue) {
			shownValue = getSelectedValue();
			String v = baseTitle.isEmpty() ? String.valueOf(shownValue) : Interpolation.format(shownValue, baseTitle, "：");
			title(v);
		}
	}

	private static String stripColon(String title) {
		// Null gives an empty base title, so only the number is shown.
		if (title == null) {
			return "";
		}
		String t = title.trim();
		// Removes repeated ASCII and full-width colons, for example "Speed : :" becomes "Speed".
		while (t.endsWith(":") || t.endsWith("：")) {
			t = t.substring(0, t.length() - 1).trim();
		}
		return t;
	}
}
