/*
 * Tracks a hero's dust charge: a queue of ready combat forms plus a cooldown that refills the
 * queue over time. A non-wanderer holds at most one form. A wanderer stacks up to nine, and once
 * the queue grows past a talent-set threshold, the last slot is pinned to SCYTHE. act() counts the
 * cooldown down each turn, at double speed inside dust gas. enqueueForm() adds each rolled form,
 * and consumeForm() or spendDustSand() take forms away and restart the cooldown. Cooldown, queue
 * and the umbrella use count are saved and restored through the bundle, and every change refreshes
 * the buff HUD.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.DustGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.EnvoyRobe;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Locale;

import Easing2.Interpolation;

/**
 * The queue size sets both the current maximum cooldown and whether cooldown runs at all, so any
 * queue change must be followed by a cooldown adjustment.
 */
public class DustChargeBuff extends Buff {

	public enum Form {
		NONE,
		SHORT_SWORD,
		RAPIER,
		BRIDGE,
		WAR_HAMMER,
		SCYTHE,
		FORGED_BLADE,
		GREAT_CONE,
		CHAIN,
		DUST_UMBRELLA;

		public String title(){
			return Messages.get(DustChargeBuff.class, "form_" + name().toLowerCase(Locale.ROOT));
		}

		/**
		 * For DUST_UMBRELLA the umbrellaClosed flag picks between two message keys; other forms
		 * fall through to the evolved check.
		 */
		public String title(boolean umbrellaClosed){
			return title(umbrellaClosed, false);
		}

		/**
		 * Only the four base forms have evolved message keys; evolved is ignored for every other
		 * form.
		 */
		public String title(boolean umbrellaClosed, boolean evolved){
			if (this == DUST_UMBRELLA) {
				return Messages.get(DustChargeBuff.class, umbrellaClosed ? "form_dust_umbrella_closed" : "form_dust_umbrella_open");
			}
			if (evolved
					&& (this == SHORT_SWORD
					|| this == RAPIER
					|| this == BRIDGE
					|| this == WAR_HAMMER)) {
				return Messages.get(DustChargeBuff.class, "form_" + name().toLowerCase(Locale.ROOT) + "_evolved");
			}
			return title();
		}

		public String shortDesc(){
			return Messages.get(DustChargeBuff.class, "form_" + name().toLowerCase(Locale.ROOT) + "_desc");
		}

		/**
		 * Uses the same key rules as title(boolean, boolean), with a "_desc" suffix.
		 */
		public String shortDesc(boolean umbrellaClosed, boolean evolved){
			if (this == DUST_UMBRELLA) {
				return Messages.get(DustChargeBuff.class, umbrellaClosed ? "form_dust_umbrella_closed_desc" : "form_dust_umbrella_open_desc");
			}
			if (evolved
					&& (this == SHORT_SWORD
					|| this == RAPIER
					|| this == BRIDGE
					|| this == WAR_HAMMER)) {
				return Messages.get(DustChargeBuff.class, "form_" + name().toLowerCase(Locale.ROOT) + "_evolved_desc");
			}
			return shortDesc();
		}
	}

	/**
	 * Forms rolled for any hero that is not a wanderer.
	 */
	private static final Form[] BASE_POOL = new Form[]{
			Form.SHORT_SWORD,
			Form.RAPIER,
			Form.BRIDGE,
			Form.WAR_HAMMER
	};

	private static final Form[] WANDERER_POOL = new Form[]{
			Form.SHORT_SWORD,
			Form.RAPIER,
			Form.BRIDGE,
			Form.WAR_HAMMER,
			Form.SCYTHE,
			Form.FORGED_BLADE,
			Form.GREAT_CONE,
			Form.CHAIN,
			Form.DUST_UMBRELLA
	};

	/**
	 * Used when a SCYTHE is already queued or the queue is past the finisher threshold, so at most
	 * one scythe is queued.
	 */
	private static final Form[] WANDERER_NON_SCYTHE_POOL = new Form[]{
			Form.SHORT_SWORD,
			Form.RAPIER,
			Form.BRIDGE,
			Form.WAR_HAMMER,
			Form.FORGED_BLADE,
			Form.GREAT_CONE,
			Form.CHAIN,
			Form.DUST_UMBRELLA
	};

	/**
	 * Turns until the next form is rolled; 0 means no cooldown is running.
	 */
	private float cooldownLeft;
	/**
	 * Index 0 is the active form that consumeForm() takes next; the last entry is the newest, or
	 * the pinned SCYTHE.
	 */
	private final ArrayList<Form> queuedForms = new ArrayList<>();
	/**
	 * Its parity decides whether the next umbrella use is closed, so every umbrella use must go
	 * through consumeUmbrellaClosed().
	 */
	private int umbrellaUseCount;

	{
		type = buffType.POSITIVE;
		// Keeps the queue and cooldown when the hero is revived.
		revivePersists = true;
	}

	public DustChargeBuff(){
		super();
		cooldownLeft = 0;
	}

	/**
	 * Grants the charge to the EI_V class, the two dust subclasses, or any hero holding the dust
	 * manipulation trait.
	 */
	public static boolean canUseDustCharge(Hero hero){
		if (hero == null) return false;
		if (hero.heroClass == HeroClass.EI_V) return true;
		if (hero.subClass == HeroSubClass.DUST_WANDERER || hero.subClass == HeroSubClass.DUST_STRIDER) return true;
		return Trait.hasTrait(hero, DustManipulationTrait.class);
	}

	/**
	 * 收尾阈值：基础为 6，流浪者每点 WANDERER_T3_3 减 1，最低 3。
	 */
	public int scytheFinisherThreshold(){
		Hero hero = ownerHero();
		int combinationReduce = 0;
		if (hero != null && hero.subClass == HeroSubClass.DUST_WANDERER) {
			combinationReduce = hero.pointsInTalent(Talent.WANDERER_T3_3);
		}
		// With 2 talent points this gives 6 - 2 = 4; any 3 or more points clamp it to 3.
		return Math.max(3, 6 - combinationReduce);
	}

	/**
	 * A non-wanderer always gets 240 turns. A wanderer's cost rises along a sigmoid in the current
	 * queue size.
	 */
	public static int cooldownForStack(int queuedForms, Hero hero){
		int preNerfBase = 240;
		if (hero != null && hero.subClass == HeroSubClass.DUST_WANDERER) {
			double x = Math.max(0, queuedForms);
			// With no talent points, x = 0 gives about 1.9, so base is 142. x = 6 gives base 544,
			// and x = 9 gives 946. Each talent point takes 30 off, with a floor of 30.
			double sigmoid = 850.0 / (1.0 + Math.exp(-(x - 6.1)));
			int base = (int) Math.round(sigmoid + 140);
			int perStack = hero.pointsInTalent(Talent.WANDERER_T3_3) * 30;
			int min2 = 30;
			preNerfBase = Math.max(min2, base - perStack);
		}
		// With the envoy robe active, the result comes from Interpolation.scaleAtLeast with factor
		// 0.75 and floor 30 instead.
		if (EnvoyRobe.isActiveOn(hero)){
			return Interpolation.scaleAtLeast(preNerfBase, 0.75f, 30);
		}
		return preNerfBase;
	}

	private Hero ownerHero(){
		return target instanceof Hero ? (Hero) target : null;
	}

	/**
	 * Returns null for heroes who can't use the charge. A newly attached buff is given one form
	 * right away, with no popup.
	 */
	public static DustChargeBuff getOrAttach(Hero hero){
		if (!canUseDustCharge(hero)) return null;
		DustChargeBuff buff = hero.buff(DustChargeBuff.class);
		if (buff == null){
			buff = Buff.affect(hero, DustChargeBuff.class);
			buff.rollReadyForm(false);
		}
		return buff;
	}

	@Override
	public boolean act() {
		// Drops the buff as soon as the hero no longer qualifies, for example after a subclass
		// change.
		if (target instanceof Hero && !canUseDustCharge((Hero) target)){
			detach();
			BuffIndicator.refreshHero();
			return true;
		}

		if (queuedForms.size() < maxStack()){
			// Empty queue and no cooldown: roll a form straight away.
			if (cooldownLeft <= 0 && queuedForms.isEmpty()){
				rollReadyForm(false);
			} else if (cooldownLeft > 0){
				// Dust gas doubles the tick, so a cooldown of 3 ends in two turns.
				float tick = inDustGas() ? 2f : 1f;
				cooldownLeft = Math.max(0f, cooldownLeft - tick);
				if (cooldownLeft <= 0f){
					rollReadyForm(true);
				}
			} else {
				// Some forms are queued but below the cap and no cooldown is running: start one
				// sized for the current queue.
				cooldownLeft = currentMaxCooldown();
			}
			notifyQuickslotIfStrider();
		}
		spend(TICK);
		return true;
	}

	public int queuedCount(){
		return queuedForms.size();
	}

	public int maxStack(){
		return isDustWanderer() ? 9 : 1;
	}

	public Form activeForm(){
		return queuedForms.isEmpty() ? Form.NONE : queuedForms.get(0);
	}

	/**
	 * Rounds partial turns up, so 2.5 left shows as 3.
	 */
	public int cooldownTurns(){
		return Math.max(0, (int) Math.ceil(cooldownLeft));
	}

	public int currentMaxCooldown(){
		return cooldownForStack(queuedForms.size(), ownerHero());
	}

	public boolean isReady(){
		return !queuedForms.isEmpty();
	}

	/**
	 * An even count means closed: the first use is closed, the second open, and so on.
	 */
	public boolean isNextUmbrellaClosed(){
		return umbrellaUseCount % 2 == 0;
	}

	private boolean isFormEvolvedForOwner(Form form){
		if (!(target instanceof Hero)){
			return false;
		}
		return DustManipulationTrait.isFormEvolved((Hero) target, form);
	}

	/**
	 * Returns NONE when the queue is empty, without touching the cooldown.
	 */
	public Form consumeForm(){
		if (queuedForms.isEmpty()){
			return Form.NONE;
		}
		Form form = queuedForms.remove(0);
		if (queuedForms.size() < maxStack()){
			int max = currentMaxCooldown();
			// The maximum depends on queue size, so a shorter queue can lower it. An idle cooldown
			// is started, and one above the new maximum is clamped down. Example: a full wanderer
			// queue of 9 with no talent points drops to 8, and cooldown goes from 0 to 879.
			if (cooldownLeft <= 0f || cooldownLeft > max){
				cooldownLeft = max;
			}
		}
		BuffIndicator.refreshHero();
		notifyQuickslotIfStrider();
		return form;
	}

	/**
	 * Returns the state this use takes, then flips parity for the next use.
	 */
	public boolean consumeUmbrellaClosed(){
		boolean closed = isNextUmbrellaClosed();
		umbrellaUseCount++;
		BuffIndicator.refreshHero();
		return closed;
	}

	public void rollReadyForm(boolean notify){
		enqueueForm(rollNextForm(), notify);
	}

	/**
	 * Unlike onTalentChanged(), this also starts an idle cooldown when the queue is below the new
	 * cap, such as when a subclass change alters maxStack().
	 */
	public void onSubclassChanged(){
		int max = currentMaxCooldown();
		if (queuedForms.size() < maxStack()){
			if (cooldownLeft <= 0f || cooldownLeft > max){
				cooldownLeft = max;
			}
		}
		enforceComboFinisherRule();
		BuffIndicator.refreshHero();
	}

	/**
	 * 天赋变更（多重联锁等）：钳制当前冷却至新的最大冷却，并同步完结形态阈值与刷新 HUD。
	 */
	public void onTalentChanged(){
		int max = currentMaxCooldown();
		// Only lowers the cooldown; an idle cooldown stays idle.
		if (cooldownLeft > max){
			cooldownLeft = max;
		}
		enforceComboFinisherRule();
		BuffIndicator.refreshHero();
	}

	/**
	 * Non-positive amounts are ignored.
	 */
	public void reduceCooldown(int amount){
		if (amount <= 0){
			return;
		}

		// The strider buff is told about the gain before the full-queue check, so it sees every
		// gain, even when no cooldown can advance.
		if (isDustStrider() && target instanceof Hero) {
			CrochetStriderBuff strider = ((Hero) target).buff(CrochetStriderBuff.class);
			if (strider != null) {
				strider.mirrorExternalSandGain(amount);
			}
		}

		if (queuedForms.size() >= maxStack()){
			notifyQuickslotIfStrider();
			return;
		}
		if (inDustGas()){
			amount *= 2;
		}
		// An idle cooldown is first restarted at the maximum, so the reduction counts from a full
		// cooldown. Example: 100 left, 30 in dust gas becomes 60 off, leaving 40.
		if (cooldownLeft <= 0f){
			cooldownLeft = currentMaxCooldown();
		}
		cooldownLeft = Math.max(0f, cooldownLeft - amount);

		if (cooldownLeft <= 0f){
			rollReadyForm(true);
		} else {
			BuffIndicator.refreshHero();
			notifyQuickslotIfStrider();
		}
	}

	/**
	 * Forces a form at once. The strider buff is told about a full 240 gain.
	 */
	public void refreshNow(){
		if (isDustStrider() && target instanceof Hero) {
			CrochetStriderBuff strider = ((Hero) target).buff(CrochetStriderBuff.class);
			if (strider != null) {
				strider.mirrorExternalSandGain(240);
			}
		}

		if (isDustWanderer()) {
			if (queuedForms.size() < 9) {
				rollReadyForm(true);
			} else {
				// A full wanderer queue can't grow, so the head is rerolled from the non-scythe
				// pool and the finisher rule is reapplied.
				queuedForms.set(0, Random.element(WANDERER_NON_SCYTHE_POOL));
				enforceComboFinisherRule();
				BuffIndicator.refreshHero();
			}
		} else {
			rollReadyForm(true);
		}
	}

	/**
	 * Treats the charge as up to 240 units of sand. Returns false, changing nothing, if not enough
	 * is available.
	 */
	public boolean spendDustSand(int amount){
		if (amount <= 0){
			return true;
		}
		if (availableDustSand() < amount){
			return false;
		}
		// Spending while ready drops every queued form and sets the cooldown to the spent amount.
		if (isReady()){
			queuedForms.clear();
			cooldownLeft = amount;
		} else {
			// Example: cooldown 50 gives 190 available; spending 100 raises the cooldown to 150.
			cooldownLeft = Math.min(240f, cooldownLeft + amount);
		}
		BuffIndicator.refreshHero();
		notifyQuickslotIfStrider();
		return true;
	}

	private void notifyQuickslotIfStrider() {
		if (isDustStrider()) {
			Item.updateQuickslot();
		}
	}

	/**
	 * Full 240 when any form is queued; otherwise 240 minus the rounded-up cooldown, kept within
	 * 0..240.
	 */
	public int availableDustSand(){
		if (isReady()){
			return 240;
		}
		return Math.max(0, Math.min(240, 240 - cooldownTurns()));
	}

	private Form rollNextForm(){
		if (!isDustWanderer()) {
			return Random.element(BASE_POOL);
		}
		final int finisherAt = scytheFinisherThreshold();
		/* 第 finisherAt 叠固定以 SCYTHE 收尾 */
		if (queuedForms.size() == finisherAt) {
			// The queue is exactly at the threshold, so the form added now becomes the first past
			// it and is forced to be the finisher.
			return Form.SCYTHE;
		}

		// Only one SCYTHE is allowed, so it leaves the pool once one is queued or the threshold is
		// passed.
		boolean scytheInHand = queuedForms.contains(Form.SCYTHE);
		Form[] pool = (queuedForms.size() > finisherAt || scytheInHand)
				? WANDERER_NON_SCYTHE_POOL
				: WANDERER_POOL;

		Form previous = queuedForms.isEmpty() ? Form.NONE : queuedForms.get(queuedForms.size() - 1);
		// When the last slot is the pinned SCYTHE, new forms go in before it, so the repeat check
		// compares against the form just before the scythe.
		if (queuedForms.size() > finisherAt && queuedForms.get(queuedForms.size() - 1) == Form.SCYTHE
				&& queuedForms.size() >= 2) {
			previous = queuedForms.get(queuedForms.size() - 2);
		}
		Form next = Random.element(pool);
		int attempts = 0;
		// Up to five rerolls avoid repeating the previous form; the result can still be a repeat.
		while (attempts < 5 && next == previous) {
			next = Random.element(pool);
			attempts++;
		}
		return next;
	}

	public boolean isDustWanderer(){
		return target instanceof Hero && ((Hero) target).subClass == HeroSubClass.DUST_WANDERER;
	}

	public boolean isDustStrider(){
		return target instanceof Hero && ((Hero) target).subClass == HeroSubClass.DUST_STRIDER;
	}

	public boolean inDustGas(){
		return target != null && DustGas.isInDustGas(target.pos);
	}

	/**
	 * Null and NONE are ignored.
	 */
	public void enqueueForm(Form form, boolean notify){
		if (form == null || form == Form.NONE){
			return;
		}
		if (!isDustWanderer()) {
			// A non-wanderer holds one form, so a new roll replaces it and the cooldown stops.
			queuedForms.clear();
			queuedForms.add(form);
			cooldownLeft = 0f;
		} else {
			int finisherAt = scytheFinisherThreshold();
			// At the cap of nine, the oldest form is dropped to make room.
			if (queuedForms.size() >= 9) {
				queuedForms.remove(0);
			}
			// Inserts just before a pinned SCYTHE so the finisher stays last. Example: threshold
			// 6, queue of 7 ending in SCYTHE; the new form goes to index 6 and the scythe moves to
			// index 7.
			if (queuedForms.size() > finisherAt && queuedForms.get(queuedForms.size() - 1) == Form.SCYTHE) {
				queuedForms.add(queuedForms.size() - 1, form);
			} else {
				queuedForms.add(form);
			}
			enforceComboFinisherRule();
			// A full queue stops the cooldown; otherwise it restarts at the maximum for the new
			// size.
			cooldownLeft = queuedForms.size() >= 9 ? 0f : currentMaxCooldown();
		}
		// The popup names the newest form; it shows the stack count when more than one form is
		// queued.
		if (notify && target != null && target.sprite != null){
			Form selected = queuedForms.get(queuedForms.size() - 1);
			String title = selected.title(isNextUmbrellaClosed(), isFormEvolvedForOwner(selected));
			if (queuedForms.size() > 1){
				target.sprite.showStatus(0x00FF00, Messages.get(this, "ready_stack_popup", title, queuedForms.size()));
			} else {
				target.sprite.showStatus(0x00FF00, Messages.get(this, "ready_popup", title));
			}
		}
		BuffIndicator.refreshHero();
		notifyQuickslotIfStrider();
	}

	/** 队列超过收尾阈值时，末位固定为 SCYTHE（终结形态）。 */
	public void enforceComboFinisherRule() {
		int finisherAt = scytheFinisherThreshold();
		if (queuedForms.size() > finisherAt) {
			queuedForms.set(queuedForms.size() - 1, Form.SCYTHE);
		}
	}

	/**
	 * Null and NONE share the fallback index. The four base forms switch index when evolved, and
	 * the umbrella switches by closed state.
	 */
	public static int spriteIndexFor(Form form, boolean umbrellaClosed, boolean evolved){
		if (form == null){
			return 56;
		}
		switch (form){
			case SHORT_SWORD:
				return evolved
						? 69
						: 57;
			case RAPIER:
				return evolved
						? 70
						: 58;
			case BRIDGE:
				return evolved
						? 71
						: 59;
			case WAR_HAMMER:
				return evolved
						? 72
						: 60;
			case SCYTHE:
				return 63;
			case FORGED_BLADE:
				return 64;
			case GREAT_CONE:
				return 65;
			case CHAIN:
				return 66;
			case DUST_UMBRELLA:
				return umbrellaClosed
						? 67
						: 68;
			case NONE:
			default:
				return 56;
		}
	}

	/**
	 * While cooling down, shows the fallback index rather than the head form.
	 */
	public int activeSpriteIndex(){
		if (!isReady()){
			return 56;
		}
		Form form = activeForm();
		return spriteIndexFor(form, isNextUmbrellaClosed(), isFormEvolvedForOwner(form));
	}

	@Override
	public void tintIcon(Image icon) {
		NewBuffsSpriteSheet.applyIcon(icon, activeSpriteIndex());
	}

	@Override
	public int icon() {
		// Hides the icon if the hero no longer qualifies, until act() detaches the buff.
		if (target instanceof Hero && !canUseDustCharge((Hero)target)){
			return BuffIndicator.NONE;
		}
		return isReady() ? 45 : 7;
	}

	@Override
	public float iconFadePercent() {
		if (isReady()){
			return 0f;
		}
		// The maximum is kept at least 1 to avoid dividing by zero; the fade is cooldown over
		// maximum, clamped to 0..1.
		float max = Math.max(1, currentMaxCooldown());
		return Math.min(1f, Math.max(0f, cooldownLeft / max));
	}

	@Override
	public String iconTextDisplay() {
		// A strider with a strider buff sees the stage tag or the sand count instead of the
		// cooldown.
		if (isDustStrider() && target instanceof Hero) {
			CrochetStriderBuff strider = ((Hero) target).buff(CrochetStriderBuff.class);
			if (strider != null) {
				if (strider.stage() == CrochetStriderBuff.Stage.THREAD_LAID) {
					return "S1";
				}
				if (strider.stage() == CrochetStriderBuff.Stage.NEEDLE_LODGED) {
					return "S2";
				}
				return Integer.toString(strider.dustSand());
			}
		}
		if (isReady()){
			// A single queued form shows no text; stacks show "x" and the count.
			return queuedForms.size() > 1 ? "x" + queuedForms.size() : "";
		}
		return Integer.toString(cooldownTurns());
	}

	@Override
	public String desc() {
		StringBuilder sb = new StringBuilder();
		if (!isReady()){
			sb.append(Messages.get(this, "desc_cooldown", cooldownTurns()));
		} else {
			// Describes only the head form, with the umbrella state that its next use would have.
			boolean closed = isNextUmbrellaClosed();
			Form f = activeForm();
			boolean evolved = isFormEvolvedForOwner(f);
			sb.append(Messages.get(this, "desc_ready", f.title(closed, evolved), f.shortDesc(closed, evolved)));
		}

		if (isDustStrider() && target instanceof Hero) {
			CrochetStriderBuff strider = ((Hero) target).buff(CrochetStriderBuff.class);
			if (strider != null) {
				String key = "desc_strider_idle";
				if (strider.stage() == CrochetStriderBuff.Stage.THREAD_LAID) {
					key = "desc_strider_thread";
				} else if (strider.stage() == CrochetStriderBuff.Stage.NEEDLE_LODGED) {
					key = "desc_strider_needle";
				}
				sb.append("\n\n").append(Messages.get(this, key, strider.dustSand(), 240));
			}
		} else if (isDustWanderer() && isReady() && queuedForms.size() > 1){
			sb.append("\n\n").append(Messages.get(this, "desc_combo_header", queuedForms.size(), scytheFinisherThreshold()));

			// Works on a copy of the count so the preview doesn't change real state. Each queued
			// umbrella flips the closed state for the forms listed after it.
			int previewUmbrellaUseCount = umbrellaUseCount;
			for (int i = 0; i < queuedForms.size(); i++){
				Form form = queuedForms.get(i);
				boolean umbrellaClosed = (previewUmbrellaUseCount % 2 == 0);
				if (form == Form.DUST_UMBRELLA){
					previewUmbrellaUseCount++;
				}
				sb.append("\n").append(i + 1).append(". ").append(form.title(umbrellaClosed, isFormEvolvedForOwner(form)));
				if (i == queuedForms.size() - 1
						&& queuedForms.size() > scytheFinisherThreshold()
						&& form == Form.SCYTHE) {
					sb.append(" ").append(Messages.get(this, "desc_finisher_tag"));
				}
			}
			// The next-stack line appears only while a cooldown is actually running below the cap.
			if (queuedForms.size() < 9 && cooldownLeft > 0) {
				sb.append("\n\n").append(Messages.get(this, "desc_next_stack", cooldownTurns()));
			}
		} else if (isDustWanderer() && isReady() && queuedForms.size() < 9 && cooldownLeft > 0) {
			sb.append("\n\n").append(Messages.get(this, "desc_next_stack", cooldownTurns()));
		}
		if (inDustGas()){
			sb.append("\n\n").append(Messages.get(this, "desc_dust_gas_bonus"));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// The strider stage names take priority over form names.
		if (isDustStrider() && target instanceof Hero) {
			CrochetStriderBuff strider = ((Hero) target).buff(CrochetStriderBuff.class);
			if (strider != null) {
				if (strider.stage() == CrochetStriderBuff.Stage.THREAD_LAID) {
					return Messages.get(this, "name_strider_thread", strider.dustSand());
				}
				if (strider.stage() == CrochetStriderBuff.Stage.NEEDLE_LODGED) {
					return Messages.get(this, "name_strider_needle", strider.dustSand());
				}
			}
		}
		if (isReady()){
			Form form = activeForm();
			String title = form.title(isNextUmbrellaClosed(), isFormEvolvedForOwner(form));
			if (queuedForms.size() > 1){
				return Messages.get(this, "name_stack", title, queuedForms.size());
			}
			return Messages.get(this, "name_ready", title);
		}
		return Messages.get(this, "name");
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("cooldown_left", cooldownLeft);
		bundle.put("umbrella_use_count", umbrellaUseCount);
		String[] keys = new String[queuedForms.size()];
		for (int i = 0; i < queuedForms.size(); i++){
			keys[i] = queuedForms.get(i).name();
		}
		// Forms are saved by enum name. The head is also saved separately under active_form.
		bundle.put("queued_forms", keys);
		bundle.put("active_form", activeForm().name());
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		cooldownLeft = bundle.getFloat("cooldown_left");
		umbrellaUseCount = bundle.getInt("umbrella_use_count");
		queuedForms.clear();
		// Unknown names and NONE are skipped, so an unreadable entry loses only that form.
		if (bundle.contains("queued_forms")){
			String[] keys = bundle.getStringArray("queued_forms");
			if (keys != null){
				for (String key : keys){
					try {
						Form f = Form.valueOf(key);
						if (f != Form.NONE){
							queuedForms.add(f);
						}
					} catch (Exception ignored) {
					}
				}
			}
		} else if (bundle.contains("active_form")){
			try {
				Form legacy = Form.valueOf(bundle.getString("active_form"));
				if (legacy != Form.NONE){
					queuedForms.add(legacy);
				}
			} catch (Exception ignored) {
			}
		}
	}
}
