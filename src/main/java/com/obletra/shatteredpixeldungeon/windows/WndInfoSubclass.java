/*
 * Shows a subclass's icon, title-cased name and description, followed by a talent pane in info
 * mode. The talent tiers are built from the hero class first and then the subclass; the list at
 * index 2 is shown, labelled as tier 3. The target height is 40 less than the parent window's.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.HeroIcon;
import com.obletra.shatteredpixeldungeon.ui.TalentButton;
import com.obletra.shatteredpixeldungeon.ui.TalentsPane;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class WndInfoSubclass extends WndTitledMessage {

	public WndInfoSubclass( HeroClass cls, HeroSubClass sub ){
		super(new HeroIcon(sub),
				Messages.titleCase(sub.title()),
				sub.desc());

		ArrayList<LinkedHashMap<Talent, Integer>> talents = new ArrayList<>();
		Talent.initClassTalents( cls, talents );
		Talent.initSubclassTalents( sub, talents);

		// Index 2 must exist after both init calls, or get(2) throws.
		TalentsPane.TalentTierPane pane = new TalentsPane.TalentTierPane(talents.get(2), 3, TalentButton.Mode.INFO);
		pane.title.text(Messages.titleCase(Messages.get(WndHeroInfo.class, "talents")));
		pane.setSize(maxLayoutWidth, 0);
		body.addSpacer(1);
		body.addItem(pane, maxLayoutWidth, pane.height(), LayoutAlign.STRETCH);

		relayout();
	}

	/**
	 * Reduces the height the parent uses as its layout target by 40.
	 */
	@Override
	public float targetHeight() {
		return super.targetHeight() - 40;
	}
}
