/*
 * Abstract base for danmaku cards, which fall into three roles: hooks, effectors and plain
 * bullets, where a bullet is any card that is neither of the first two. Each card gives the cast
 * engine a SpellAction that edits a shared CastContext. It also offers overridable points for
 * damage rolls, range, shot style, projectile styling, split angles, and hit and end callbacks.
 * Element and cooldown are per-card state that is saved to bundles and compared in isSimilar.
 * Description helpers build text from message keys shared on SpellCard, and sprites come from a
 * danmaku sheet.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public abstract class SpellCard extends Item implements Elements, DamageType, CustomItemTexture {

	/**
	 * A null element means none is infused: getElement then reports the physical element and
	 * glowing falls back to the parent.
	 */
	public ElementalInfusionStone.ElementType element = null;
	/**
	 * Bullet actions set this value. It is saved, shown in danmakuDesc when above 0, and compared
	 * in isSimilar.
	 */
	public int cooldown = 0;
	/**
	 * Returned by getDamageType; the piercing subclasses replace this default in their
	 * initializers.
	 */
	public String currentDamageType = "BLUNT_TYPE";

	{
		// Cards stack by default, and JumpEffectorCard turns this off.
		stackable = true;
		levelKnown = true;
		cursedKnown = true;
	}



	/**
	 * How a hook's threshold is supplied. For FIXED, getHookFixedThreshold and
	 * getHookFixedValueDisplay provide the value, and getHookParameterType returns NONE unless a
	 * card overrides it.
	 */
	public static enum HookParameterType {
		NONE,
		FIXED,
		ADJUSTABLE
	}

	/**
	 * Looks up the key on the runtime subclass, so each card reads its own entries, unlike
	 * moduleDesc and danmakuDesc, which read SpellCard's keys.
	 */
	public String txt(String key, Object... args) {
		return Messages.get(this, key, args);
	}

	// getAction 为抽象方法，所有子类必须实现，不提供默认实现
	public abstract SpellAction getAction();

	public boolean needsParameter() {
		return false;
	}

	/**
	 * A new effector class must be added to this list or override this method, or else isDanmaku
	 * treats it as a bullet and isUpgradable lets it upgrade.
	 */
	public boolean isEffector() {
		return this instanceof FanEffectorCard
				|| this instanceof ClockwiseRightAngleEffectorCard
				|| this instanceof CCWRightAngleEffectorCard
				|| this instanceof UTurnEffectorCard
				|| this instanceof StarburstEffectorCard
				|| this instanceof SpecularRefractionEffectorCard
				|| this instanceof PhasingPassEffectorCard
				|| this instanceof JumpEffectorCard
				|| this instanceof ConditionEffectorCard
				|| this instanceof ContainerEffectorCard;
	}


	/**
	 * The same rule applies to the seven hook classes: a hook missing from this list counts as a
	 * bullet.
	 */
	public boolean isHook() {
		return this instanceof TailHookCard
				|| this instanceof HalfTrackHookCard
				|| this instanceof StartHookCard
				|| this instanceof BoundaryHookCard
				|| this instanceof OddStepHookCard
				|| this instanceof EvenStepHookCard
				|| this instanceof EchoBounceHookCard;
	}

	/**
	 * Depends on both lists above, so a card that appears in neither is treated as a bullet.
	 */
	public boolean isDanmaku() {
		return !isHook() && !isEffector();
	}

	public HookTrigger hookTrigger() {
		return HookTrigger.END; // 默认，子类覆盖
	}

	public HookParameterType getHookParameterType() {
		return HookParameterType.NONE; // 默认，子类覆盖
	}

	public float getHookFixedThreshold() {
		return 0f;
	} // FIXED类卡覆盖

	public String getHookFixedValueDisplay() {
		return "";
	} // FIXED类卡可定制显示内容

	/**
	 * null means the card has no condition; the hook cards return 1f for a pass and 0f for a fail.
	 */
	public Float evaluateCondition(CastContext ctx, int distance, int total, boolean isEcho) {
		return null; // 默认无条件
	}

	/**
	 * null means the card does not split. splitHitsOrigin calls this with a null argument, so
	 * overrides must accept null.
	 */
	public double[] getSplitAngles(SpellCard cardToLaunch) {
		return null;
	} // 默认无分裂

	public double[] hookAngles() {
		return null;
	}

	public int rollShotCount() {
		return 1;
	}

	public boolean isBigShot() {
		return false;
	}

	/**
	 * The type check comes before the cast. A card only matches when the parent agrees and
	 * element, level and cooldown are all equal.
	 */
	@Override
	public boolean isSimilar(Item item) {
		if (!(item instanceof SpellCard)) return false;
		SpellCard c = (SpellCard) item;
		return super.isSimilar(item)
				&& element == c.element
				&& level() == c.level()
				&& cooldown == c.cooldown;
	}

	@Override
	public boolean isUpgradable() {
		// Hooks and effectors never upgrade; only bullets use the parent's rule.
		if (isHook() || isEffector()) return false;
		return super.isUpgradable();
	}

	@Override
	public ItemSprite.Glowing glowing() {
		if (element != null) return new ItemSprite.Glowing(element.color, 1.5f);
		return super.glowing();
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// The element is stored by its enum name, and the key is absent when the element is null.
		if (element != null) bundle.put("danmaku_element", element.name());
		bundle.put("danmaku_cooldown", cooldown);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		cooldown = bundle.getInt("danmaku_cooldown");
		// element is only replaced when the key is present. An enum name that no longer parses
		// makes valueOf throw, and the element becomes null instead of the load failing.
		if (bundle.contains("danmaku_element")) {
			try {
				element = ElementalInfusionStone.ElementType.valueOf(bundle.getString("danmaku_element"));
			} catch (Exception e) {
				element = null;
			}
		}
	}

	@Override
	public String getElement() {
		if (element != null) return element.elementStr;
		return "PHYSICAL_ELEMENT"; //弹幕默认使用物理元素
	}

	// 弹幕技能伤害
	public int minDamage() {
		return 1;
	}

	public int maxDamage() {
		return 6;
	}

	/**
	 * Inclusive uniform roll between the two bounds, which is 1 to 6 with the defaults here.
	 */
	public int rollDamage() {
		return Random.IntRange(minDamage(), maxDamage());
	}

	public int range() {
		return 3;
	}

	/**
	 * 更新卡的伤害类型
	 */
	public void updateDamageType(Char enemy) {
	}

	@Override
	public String getDamageType() {
		return currentDamageType;
	}

	public DanmakuShotStyle shotStyle() {
		return DanmakuShotStyle.BASIC;
	}

	public int previewColor() {
		return 0xFFDE78;
	}

	public void prepareLaunch() {
	}

	public void styleProjectile(DanmakuProjectile projectile) {
		projectile.trail = true;
	}

	public String moduleDesc(String effect) {
		return Messages.get(SpellCard.class, "effect", effect);
	}

	/**
	 * Builds up to four blocks separated by blank lines: stats, effect, then a big-shot tag if
	 * isBigShot and a cooldown tag if cooldown > 0. A level 0 line card on cooldown 3 gets all
	 * four blocks, with 12 to 20 damage.
	 */
	public String danmakuDesc(String speed, int range, String effect) {
		String desc = Messages.get(SpellCard.class, "stats", minDamage(), maxDamage(), speed, range);
		desc = desc + "\n\n" + Messages.get(SpellCard.class, "effect", effect);
		if (isBigShot()) {
			desc = desc + "\n\n" + Messages.get(SpellCard.class, "big_shot_tag");
		}
		if (cooldown > 0) {
			desc = desc + "\n\n" + Messages.get(SpellCard.class, "cooldown_tag", cooldown);
		}
		return desc;
	}

	@Override
	public float itemDrawOffsetX() {
		return DanmakuSpriteSheet.offsetX(image());
	}

	@Override
	public float itemDrawOffsetY() {
		return DanmakuSpriteSheet.offsetY(image());
	}

	@Override
	public TextureFilm itemFilm() {
		return DanmakuSpriteSheet.film;
	}

	/**
	 * Declared final so subclasses cannot change the scale; it always uses the interface default.
	 */
	@Override
	public final float itemSpriteScale() {
		return CustomItemTexture.super.itemSpriteScale();
	}

	@Override
	public final float itemMissileScale() {
		return CustomItemTexture.super.itemMissileScale();
	}

	@Override
	public Object itemTexture() {
		return "fpd/png/basic_danmaku_projectiles.png";
	}

	/**
	 * The projectile frame sits 15 frames after the card image: the star card's image 0 uses frame
	 * 15 and the line card's image 3 uses frame 18.
	 */
	public int projectileImage() {
		return image + 15;
	}

	/**
	 * 获取分裂子弹的缩放比例（默认为 1.0）
	 * 子类可重写以自定义分裂子弹大小
	 */
	public float splitChildScale() {
		return 1.0f;
	}

	/**
	 * 是否抑制卡槽的 emitter 特效
	 */
	@Override
	public final boolean suppressSlotEmitter() {
		return CustomItemTexture.super.suppressSlotEmitter();
	}

	/**
	 * 是否让子弹转向角度贴合飞行方向（默认不旋转）
	 * 子类可重写以支持旋转
	 */
	public boolean rotateProjectile() {
		return false;
	}

	/**
	 * 卡牌命中敌人时触发（可以施加效果）
	 */
	public void onHit(Char shooter, Char target, int damage) {
		// 默认无效果
	}

	/**
	 * 飞弹飞行结束时触发
	 */
	public void onProjectileEnd(Char shooter, int endX, int endY) {
		// 默认无效果
	}

	/**
	 * 分裂子弹是否命中起点（有分裂角度时为真）
	 */
	public boolean splitHitsOrigin() {
		// The starburst card returns eight angles, so this is true for it; with the default null
		// it is false.
		return getSplitAngles(null) != null;
	}
}
