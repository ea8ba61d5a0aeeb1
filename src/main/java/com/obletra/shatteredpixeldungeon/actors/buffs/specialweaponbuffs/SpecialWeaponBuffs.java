/*
 * Base class for weapon skill buffs that share one on-screen MultiMethodButton instead of each
 * having its own. Adding or detaching any such buff calls updateWeaponBuffUI, which discards the
 * old button and builds a new one listing every SpecialWeaponBuffs the hero carries. Choosing an
 * entry records its methodId and calls that buff's doAction. act spends one tick per turn and adds
 * the button back if it is not part of the current GameScene. Subclasses supply doAction,
 * actionName, icons and overlay texts.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.CompositeTagSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.ui.DynamicIcon;
import com.obletra.shatteredpixeldungeon.ui.MultiMethodButton;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.RectF;

import java.util.Collection;

public class SpecialWeaponBuffs extends Buff implements MultiMethodButton.TriggerMethod {

	public Image im = null;
	protected int iconNum = 0;

	{
		type = buffType.NEGATIVE;
		// actPriority places this buff in the actor turn order. Because the later type assignment
		// wins, type ends as POSITIVE.
		actPriority = -31;
		type = buffType.POSITIVE;
	}

	/**
	 * 仅一个全局按钮，显示当前选中技能的图标与标签；点击进行下拉选择。
	 */
	public static com.obletra.shatteredpixeldungeon.ui.MultiMethodButton globalButton = null;

	// 上一次选择的按钮名称（静态变量，在BUFF实例之间共享）
	public static String lastSelectedMethodId = null;

	public com.obletra.shatteredpixeldungeon.ui.MultiMethodButton tag;

	/**
	 * Removes any existing button from its parent before building a new one, so repeated calls
	 * leave at most one on screen. Returns without a button when there is no hero or the hero has
	 * no such buff.
	 */
	public static void updateWeaponBuffUI() {
		if (globalButton != null) {
			if (globalButton.parent != null) globalButton.parent.remove(globalButton);
			globalButton = null;
		}
		Char target = Dungeon.hero;
		if (target == null) return;
		Collection<SpecialWeaponBuffs> buffs = target.buffs(SpecialWeaponBuffs.class);
		if (buffs == null || buffs.isEmpty()) return;

		// 构建候选触发方法列表（实现 TriggerMethod 的 buff）
		java.util.ArrayList<com.obletra.shatteredpixeldungeon.ui.MultiMethodButton.TriggerMethod> methods = new java.util.ArrayList<>();
		for (SpecialWeaponBuffs b : buffs) {
			methods.add(b);
		}
		RectF background = CompositeTagSpriteSheet.film.get(CompositeTagSpriteSheet.SPECIAL_WEAPON_OCCUPIED_BG);
		// 使用静态方法获取默认选择的方法
		com.obletra.shatteredpixeldungeon.ui.MultiMethodButton btn = com.obletra.shatteredpixeldungeon.ui.MultiMethodButton.create(
				methods,
				lastSelectedMethodId,
				background,
				new com.obletra.shatteredpixeldungeon.ui.MultiMethodButton.OnSelectListener() {
					@Override
					public void onSelect(com.obletra.shatteredpixeldungeon.ui.MultiMethodButton.TriggerMethod method) {
						// Storing the id lets the next rebuild preselect the same skill. Because
						// methodId is the class simple name, the choice survives the button being
						// recreated.
						lastSelectedMethodId = method.methodId();
						((SpecialWeaponBuffs) method).doAction();
					}
				});
		globalButton = btn;
		if (globalButton != null) {
			globalButton.setSize(20, 20);
			globalButton.camera = com.obletra.shatteredpixeldungeon.scenes.PixelScene.uiCamera;
			// The button is 20x20, placed against the right edge of the UI camera and 40 pixels
			// down. It is only added now if the current scene is an existing GameScene; otherwise
			// act adds it later.
			globalButton.setPos(globalButton.camera.width - globalButton.width(), 40);
			if (com.watabou.noosa.Game.scene() instanceof com.obletra.shatteredpixeldungeon.scenes.GameScene && com.watabou.noosa.Game.scene().exists) {
				com.watabou.noosa.Game.scene().add(globalButton);
			}
		}
		// Every buff's tag points at the same shared button.
		for (SpecialWeaponBuffs b : buffs) {
			b.tag = globalButton;
		}
	}

	@Override
	public boolean act() {
		spend(TICK);
		if (globalButton != null && Game.scene() instanceof GameScene && Game.scene().exists) {
			// Moves the button into the current scene when it belongs to another parent or none,
			// for example after the scene has been replaced.
			if (globalButton.parent != Game.scene()) {
				if (globalButton.parent != null) globalButton.parent.remove(globalButton);
				globalButton.camera = PixelScene.uiCamera;
				Game.scene().add(globalButton);
			}
		}
		return true;
	}

	public String actionName() {
		return Messages.get(SpecialWeaponBuffs.class, "action_name");
	}

	@Override
	public void detach() {
		// super.detach runs before the rebuild, so this buff is no longer among the hero's buffs
		// when the button's list is rebuilt.
		GameScene.deferredUIElements.remove(this);
		super.detach();
		updateWeaponBuffUI();
	}

	public void doAction() {
	}

	@Override
	public Image getIcon() {
		return new Image(new DynamicIcon(iconNum));
	}

	@Override
	public String getLeftOverlayText() {
    	return MultiMethodButton.TriggerMethod.super.getLeftOverlayText();
	}

	@Override
	public String getOverlayText() {
    	return MultiMethodButton.TriggerMethod.super.getOverlayText();
	}

	@Override
	public String getRightOverlayText() {
    	return MultiMethodButton.TriggerMethod.super.getRightOverlayText();
	}

	@Override
	public int icon() {
    	return BuffIndicator.NONE;
	}

	@Override
	public String methodId() {
		// Buffs of the same class therefore share one id, and the stored selection matches by
		// class.
		return getClass().getSimpleName();
	}

	@Override
	public void onAdd() {
		super.onAdd();
		// Rebuilds the shared button to include this buff, then registers it in the scene's
		// deferred UI list, which detach removes it from.
		updateWeaponBuffUI();
		GameScene.addUIElementFromBuff(this);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
	}

	@Override
	public void tintIcon(Image icon) {
		icon.hardlight(0f, 1.0f, 0f);
		icon.alpha(0.6f);
	}

	@Override
	public String triggerName() {
		return actionName();
	}

}
