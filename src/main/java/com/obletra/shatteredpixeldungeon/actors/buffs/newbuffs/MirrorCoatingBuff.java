/*
 * A hero-only buff that lasts a set number of turns, reflects damage it classes as magical back at
 * a resolved attacker, and absorbs direct physical hits from a tension pool until the pool breaks.
 * Incoming damage enters through modifyDamageTaken and goes to processIncomingDamage, which
 * classifies the source with isReflectableSource or isDirectPhysicalImpact and finds the attacker
 * with resolveAttacker. While this class deals reflected or deflected damage, or the shatter
 * storm, the static reflectingGuard flag is set, and modifyDamageTaken then returns hero damage
 * unchanged. When tension or turns reach zero, shatter detaches the buff and, with T4B3 points,
 * hurts nearby non-allies and seeds dust gas. The static beam helpers let beam code stop a beam at
 * the hero while the coating is active.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.DustGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility;
import com.obletra.shatteredpixeldungeon.actors.mobs.CrystalWisp;
import com.obletra.shatteredpixeldungeon.actors.mobs.DM100;
import com.obletra.shatteredpixeldungeon.actors.mobs.Eye;
import com.obletra.shatteredpixeldungeon.actors.mobs.Shaman;
import com.obletra.shatteredpixeldungeon.actors.mobs.Warlock;
import com.obletra.shatteredpixeldungeon.actors.mobs.YogFist;
import com.obletra.shatteredpixeldungeon.effects.skillfx.MirrorCoatingFx;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.ReactionDamage;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.ClassArmor;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Viscosity;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.wands.CursedWand;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;

import Easing2.Interpolation;

/**
 * 神话镜面护体覆盖层。
 *
 * <p>反射法术类伤害，并以张力吸收直接物理冲击。</p>
 */
public class MirrorCoatingBuff extends Buff implements CombatHook, FieldHook {

	/**
	 * Counted down once per act; the coating counts as active only while both this and tension are
	 * positive (see isActiveFor).
	 */
	private int turnsLeft = 8;
	/**
	 * Only used for the icon fade; restore clamps it to at least 1 so that division cannot hit
	 * zero.
	 */
	private int maxTurns = 8;
	/**
	 * Drained only by direct physical hits; reflecting a hit never lowers it.
	 */
	private int tension = 0;
	/**
	 * Starts at 1 rather than 0 so integrity has a non-zero divisor even before applyTo sets the
	 * real value.
	 */
	private int maxTension = 1;
	/**
	 * Incremented once per reflected hit and shown only in the description text.
	 */
	private int reflectCount = 0;

	/**
	 * Transient, so it is not saved; ensureFx reattaches a visual after loading or whenever the
	 * old one is gone.
	 */
	private transient MirrorCoatingFx activeFx;

	/**
	 * Static, so it is shared by every instance; any hero damage arriving while it is set passes
	 * through modifyDamageTaken untouched, which stops nested processing during reflection,
	 * deflection and the shatter storm.
	 */
	private static boolean reflectingGuard = false;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	/**
	 * Creates or refreshes the buff on the hero, recomputes duration and tension cap from the
	 * current talent points and level, refills tension and resets the reflect count; a null hero
	 * returns null.
	 */
	public static MirrorCoatingBuff applyTo( Hero hero ){
		if (hero == null) return null;

		int t4b1 = hero.pointsInTalent( Talent.EIV_T4_B1 );
		MirrorCoatingBuff buff = Buff.affect(hero, MirrorCoatingBuff.class);
		buff.turnsLeft = durationFor(t4b1);
		buff.maxTurns = buff.turnsLeft;
		buff.maxTension = maxTensionFor(hero.lvl, t4b1);
		buff.tension = buff.maxTension;
		buff.reflectCount = 0;
		// Pushes the first act at least one turn away, so the countdown does not tick on the turn
		// the coating is applied.
		if (buff.cooldown() <= 0f){
			buff.spend(1f);
		}
		buff.ensureFx();
		if (buff.activeFx != null){
			buff.activeFx.setIntegrity(1f);
		}
		BuffIndicator.refreshHero();
		return buff;
	}

	@Override
	public int icon() {
		return 20;
	}

	@Override
	public void tintIcon( Image icon ) {
		icon.hardlight(0.84f, 0.94f, 1f);
	}

	@Override
	public float iconFadePercent() {
		// Fraction of the duration already used, e.g. maxTurns 10 with 4 left gives 0.6; the
		// divisor is clamped to 1.
		return Math.max( 0, (maxTurns - turnsLeft) / (float) Math.max( 1, maxTurns));
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString(turnsLeft);
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc",
				turnsLeft,
				tension,
				maxTension,
				reflectCount);
	}

	@Override
	public int hookPriority() {
		return 200;
	}

	/**
	 * Negative points count as 0, so 0 points gives 8 turns and 3 points gives 11.
	 */
	public static int durationFor( int t4Points ) {
		return Math.max( 0 , t4Points ) + 8;
	}

	public static int maxTensionFor( int heroLevel, int t4Points ) {
		// Levels below 1 count as 1; for level 10 with 2 points, base is 24 + 20 = 44 and the
		// multiplier is 1.5 before the scale call.
		int base = 24 + Math.max( 1 , heroLevel ) * 2;
		float multiplier = 1f + Math.max( 0 , t4Points ) * 0.25f;
		return Interpolation.scale( base, multiplier, 16 );
	}

	/**
	 * 返回光束实际终止的格子：若路径先经过英雄，则停在英雄所在格。
	 */
	public static int clipBeamCell( int from, int to ){
		// Only Dungeon.hero is checked; a beam at any other character is never clipped here.
		Char target = Dungeon.hero;
		if (target == null || !isActiveFor(target)) return to;
		if (Dungeon.level == null || from < 0 || from >= Dungeon.level.length()) return to;
		// A beam that starts on the hero's own cell is left alone.
		if (from == target.pos) return to;
		if (to == target.pos) return target.pos;

		// The path starts at the origin, so the walk begins at index 1; whichever comes first, the
		// hero's cell or the target cell, decides the result, and if neither appears the target is
		// kept.
		Ballistica orthogonal = new Ballistica( from , to , 0 );
		for (int i = 1; i < orthogonal.path.size(); i++){
			int c = orthogonal.path.get(i);
			if (c == target.pos) return target.pos;
			if (c == to) return to;
		}
		return to;
	}

	/**
	 * 返回光束应该播放到的屏幕终点。若被反射，则终点停在英雄身前偏移点。
	 */
	public static PointF clipBeamEndpoint( int from, int to, PointF actualVec, PointF realVectorVec ){
		Hero target = Dungeon.hero;
		if (target == null || !isActiveFor(target)) return realVectorVec;

		// The screen endpoint changes only when the cell clip actually stopped on the hero.
		int clipped = clipBeamCell(from, to);
		if (clipped != target.pos) return realVectorVec;

		float tx;
		float ty;
		// The chosen vector only picks which side of the hero the impact point goes on; with
		// neither vector given, x 0 is used.
		if (actualVec != null){
			tx = actualVec.x;
			ty = actualVec.y;
		} else if (realVectorVec != null){
			tx = realVectorVec.x;
			ty = realVectorVec.y;
		} else {
			tx = 0f;
			ty = 0f;
		}
		return mirrorImpactPoint(target, tx, ty);
	}

	/**
	 * Places the impact 4.4 units to the hero's left or right and 3.4 down from its center, on the
	 * side facing targetX; a target exactly level with the center goes to the right.
	 */
	public static PointF mirrorImpactPoint( Hero hero, float targetX, float targetY ){
		if (hero == null) return new PointF( targetX, targetY );
		PointF heroPoint = hero.sprite != null
				? hero.sprite.center()
				: DungeonTilemap.raisedTileCenterToWorld( hero.pos );
		float side = targetX >= heroPoint.x ? 1f : -1f;
		return new PointF( heroPoint.x + side * 4.4f, heroPoint.y + 3.4f );
	}

	@Override
	public boolean stopsEnemyBeamAt( Hero hero, int cell ) {
		// True only for this buff's own hero standing on the queried cell while the coating is
		// active.
		return hero == target && hero.pos == cell && isActiveFor(hero);
	}

	public static boolean isActiveFor( Char ch ){
		// Non-heroes and dead characters never count as protected.
		if (!(ch instanceof Hero) || !ch.isAlive()) return false;
		MirrorCoatingBuff buff = ch.buff( MirrorCoatingBuff.class );
		return buff != null && buff.turnsLeft > 0 && buff.tension > 0;
	}

	@Override
	public boolean act() {
		// If the target is no longer a living hero, the buff removes itself without the shatter
		// effects.
		if (!(target instanceof Hero) || !target.isAlive()){
			detach();
			return true;
		}

		ensureFx();

		// Decrement comes before the check, so an act with 1 turn left shatters the coating with
		// visuals.
		turnsLeft--;
		if (turnsLeft <= 0){
			shatter((Hero) target, true);
			return true;
		}

		spend(1f);
		return true;
	}

	private void ensureFx(){
		// Does nothing without a running Gdx application; otherwise it attaches a fresh visual
		// when there is none, it is no longer active, or it has no parent, and gives it the
		// current integrity.
		if (Gdx.app == null || !(target instanceof Hero)) return;
		if (activeFx == null || !activeFx.isCoatActive() || activeFx.parent == null){
			activeFx = MirrorCoatingFx.attachToHero((Hero) target);
			if (activeFx != null) activeFx.setIntegrity(integrity());
		}
	}

	public float integrity(){
		// Tension over the cap, clamped to 0..1; e.g. 30 of 44 gives about 0.68.
		if (maxTension <= 0) return 0f;
		return Math.max( 0f, Math.min( 1f, tension / (float) maxTension ));
	}

	@Override
	public int modifyDamageTaken( Hero hero, Object src, int value ){
		// Only hits on this buff's own hero with positive damage are handled.
		if (hero != target || value <= 0) return value;
		if (reflectingGuard) return value;

		int remaining = processIncomingDamage(hero, src, value);
		// A hit reduced to nothing is reported to GameHooks as intercepted.
		if (remaining <= 0) GameHooks.markHeroDamageIntercepted();
		return remaining;
	}

	@Override
	public void fx( boolean on ) {
		// Turning effects off plays the plain shatter visual, without the snowstorm variant.
		if (on) {
			ensureFx();
		} else if (activeFx != null){
			activeFx.triggerShatter(false);
			activeFx = null;
		}
	}

	/**
	 * 镜面破裂。拥有 T4B3 时，对周围敌人造成碎片伤害并释放尘雾。
	 */
	public void shatter( Hero hero, boolean withFx ){
		// Any T4B3 point switches on the snowstorm visual and the shard storm.
		int t4b3 = hero != null ? hero.pointsInTalent( Talent.EIV_T4_B3 ) : 0;
		boolean deathSnowstorm = t4b3 > 0;

		if (withFx && activeFx != null){
			activeFx.triggerShatter( deathSnowstorm );
		}
		// Cleared even when withFx is false, so the detach below does not play a second shatter.
		activeFx = null;

		if (Gdx.app != null){
			Sample.INSTANCE.play("fpd/mp3/eiv/eiv_mirror_shatter.mp3", 1f, Random.Float(0.97f, 1.03f));
		}
		// Zeroed before detaching so isActiveFor already reports false while the storm runs.
		tension = 0;
		turnsLeft = 0;
		// The previous flag value is restored in finally, so a shatter nested inside another
		// guarded call keeps the outer state.
		boolean wasGuard = reflectingGuard;
		reflectingGuard = true;
		try{
			detach();
			// Refreshed right after detach, since the set of hook listeners has just changed.
			GameHooks.invalidateListenerCache();
			if (hero != null && deathSnowstorm && Dungeon.level != null){
				int stormDamage = shatterStormDamage(hero.lvl, t4b3);
				// Bleed is 45% of storm damage but at least 4; e.g. 26 damage gives 11.7.
				float stormBleed = Math.max(4f, stormDamage * 0.45f);
				// Iterates a copy, so characters that die or are removed mid-loop do not disturb
				// the iteration.
				for (Char ch : Actor.chars().toArray( new Char[0])){
					if (ch == null || ch == hero || !ch.isAlive()) continue;
					if (ch.alignment == Char.Alignment.ALLY) continue;
					if (Dungeon.level.distance(hero.pos, ch.pos) > 3) continue;

					ch.damage(stormDamage, this);
					if (ch.isAlive()){
						// Targets immune to bleeding are crippled instead, for T4B3 points + 2
						// turns.
						if (!ch.isImmune( Bleeding.class)) {
							Buff.affect(ch, Bleeding.class).set(stormBleed);
						} else {
							Buff.prolong(ch, Cripple.class, t4b3 + 2f);
						}
					}
				}
				int dustAmount = Interpolation.interpolate( t4b3, 1, 15, 20 );
				// The gas is seeded at the hero's cell but only added to the scene when a Gdx
				// application is running.
				Blob stormBlob = Blob.seed(hero.pos, dustAmount, DustGas.class );
				if (Gdx.app != null) {
					GameScene.add( stormBlob );
				}
			}
		} finally {
			reflectingGuard = wasGuard;
		}
	}

	/**
	 * For level 10 with 2 points: base 8 + 12 = 20, scale 0.7 + 0.6 = 1.3, giving 26; points cap
	 * at 4, the floor is 6, and 0 points gives 0.
	 */
	public static int shatterStormDamage( int heroLevel, int t4b3Points ){
		if (t4b3Points <= 0) return 0;
		float base = 8f + Math.max(1, heroLevel) * 1.2f;
		float scale = 0.7f + Math.min(4, t4b3Points) * 0.3f;
		return Math.max( 6, Math.round(base * scale));
	}

	public static boolean isNonReflectableSource( Object source ){
		// A null source is never reflected.
		if (source == null) return true;
		// Accepts an instance or a Class; the enclosing class lets nested classes of traps, bombs
		// and armor abilities be caught too.
		Class<?> raw = source instanceof Class ? (Class<?>) source : source.getClass();
		Class<?> outer = raw.getEnclosingClass();
		if (source instanceof Buff
				|| Buff.class.isAssignableFrom(raw)
				|| source instanceof Hunger
				|| Hunger.class.isAssignableFrom(raw)
				|| source instanceof Chasm
				|| Chasm.class.isAssignableFrom(raw)
				|| source instanceof Viscosity.DeferedDamage
				|| source instanceof Blob
				|| Blob.class.isAssignableFrom(raw)
				|| source instanceof Trap
				|| Trap.class.isAssignableFrom(raw)
				|| (outer != null && Trap.class.isAssignableFrom(outer))
				|| source instanceof Bomb
				|| Bomb.class.isAssignableFrom(raw)
				|| (outer != null && Bomb.class.isAssignableFrom(outer))
				|| source instanceof ReactionDamage
				|| ReactionDamage.class.isAssignableFrom(raw)
				|| source instanceof Scroll
				|| Scroll.class.isAssignableFrom(raw)
				|| source instanceof ArmorAbility
				|| ArmorAbility.class.isAssignableFrom(raw)
				|| (outer != null && ArmorAbility.class.isAssignableFrom(outer))) {
			return true;
		}
		// 英雄自身及盟友造成的伤害不参与反射。
		if (GameHooks.isHeroSource(source)) return true;
		// A Char source is blocked only if it is the hero or an ally; any other Char returns false
		// here, so isReflectableSource goes on to classify it.
		if (source instanceof Char){
			Char sourceChar = (Char) source;
			return sourceChar == Dungeon.hero || sourceChar.alignment == Char.Alignment.ALLY;
		}

		// 法杖来源：若发射时敌方正在出手，视为敌方法术；否则视为英雄的法杖，不反射。
		if (source instanceof Wand || Wand.class.isAssignableFrom(raw)
				|| raw == CursedWand.class
				|| (outer != null && !Char.class.isAssignableFrom(raw)
					&& (Wand.class.isAssignableFrom(outer) || outer == CursedWand.class))) {
			// Wand damage, including nested non-Char classes of wands, is treated as enemy magic
			// only while a living, non-allied, non-hero attacker is recorded as acting.
			Char actor = GameHooks.getCurrentAttacker();
			return actor == null
					|| actor == Dungeon.hero
					|| !actor.isAlive()
					|| actor.alignment == Char.Alignment.ALLY;
		}
		// Everything else is still only a candidate; isReflectableSource makes the final call.
		return false;
	}

	public static boolean isReflectableSource( Object source ){
		if (isNonReflectableSource(source)) return false;
		// A source with a non-null, non-physical element is always reflected.
		if (source instanceof Elements){
			String element = ((Elements) source).getElement();
			if (element != null && !"PHYSICAL_ELEMENT".equals(element)) return true;
		}
		Class<?> raw = source instanceof Class ? (Class<?>) source : source.getClass();
		// Otherwise the exact class must be listed in AntiMagic.RESISTS and must not be a buff.
		return AntiMagic.RESISTS.contains(raw) && !Buff.class.isAssignableFrom(raw);
	}

	private int processIncomingDamage( Hero hero, Object source, int value ){
		// Reflected hits always return 0, so the hero takes no damage from them at all.
		if (isReflectableSource(source)){
			reflectCount++;
			Char attacker = resolveAttacker(hero, source);
			int t4b2 = hero.pointsInTalent( Talent.EIV_T4_B2 );
			// With 2 points the multiplier is 1.3, so a 20-damage hit reflects 26; the result is
			// at least 1.
			float reflectDamage = overloadDamageMultiplier(t4b2) * value;
			int finalReflectDamage = Math.max(1, Math.round(reflectDamage));
			ensureFx();
			if (activeFx != null){
				activeFx.triggerReflection(attacker, source);
			}
			if (Gdx.app != null) {
				Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_EIV_MIRROR_REFLECTS), 0.95f, Random.Float(0.96f, 1.04f));
				if (hero.sprite != null) {
					hero.sprite.showStatus(0x00ff00, Messages.get(MirrorCoatingBuff.class, "reflected"));
				}
			}
			if (attacker != null && attacker.isAlive() && attacker != hero){
				// The flag is cleared in finally, so an exception from damage cannot leave it
				// stuck on.
				reflectingGuard = true;
				try {
					attacker.damage( finalReflectDamage , source );
					// 超载天赋使被反射命中的攻击者短暂致盲。
					if (attacker.isAlive() && t4b2 > 0){
						Buff.prolong( attacker , Blindness.class , overloadBlindDuration(t4b2) );
					}
				} finally {
					reflectingGuard = false;
				}
			}
			// 反射本身不消耗张力：防反后镜幕仍保持，后续物理命中依旧可被清除。
			if (t4b2 > 0 && hero.belongings != null && hero.belongings.armor instanceof ClassArmor){
				ClassArmor armor = (ClassArmor) hero.belongings.armor;
				// With 2 points this refunds 4 charge, capped at 100, and refreshes the quickslot
				// display.
				armor.charge = Math.min(100f, armor.charge + overloadChargeRefund(t4b2));
				Item.updateQuickslot();
			}
			return 0;
		}

		// 只有直接物理冲击会消耗镜幕张力。
		if (!isDirectPhysicalImpact(source) || tension <= 0) return value;

		Char attacker = resolveAttacker(hero, source);
		// E.g. tension 30 and a 45-damage hit: 30 is absorbed, tension drops to 0, 15 gets through
		// and the coating shatters.
		int absorbed = Math.min(tension, value);
		tension -= absorbed;
		int remaining = value - absorbed;
		int t4b1 = hero.pointsInTalent( Talent.EIV_T4_B1 );
		if (t4b1 > 0 && attacker != null && attacker.isAlive() && attacker != hero) {
			float chance = physicalDeflectChance( t4b1 );
			// Rolled once per physical hit, after tension has already absorbed its share.
			if (Random.Float() < chance) {
				// 把原始伤害的四分之一反弹给攻击者，以本增益作为伤害来源。
				int deflected = Interpolation.scale(value , 0.25f , 1);
				reflectingGuard = true;
				try {
					attacker.damage(deflected , this);
				} finally {
					reflectingGuard = false;
				}
			}
		}
		// An empty pool shatters the coating; otherwise the crack visual shows the reduced
		// integrity and a crack sound plays.
		if (tension <= 0){
			shatter(hero, true);
		} else {
			ensureFx();
			if (activeFx != null){
				activeFx.triggerPhysicalCrack(attacker, integrity());
			}
			if (Gdx.app != null){
				Sample.INSTANCE.play("fpd/mp3/eiv/eiv_mirror_crack.mp3", 0.92f, Random.Float(0.95f, 1.05f));
			}
		}
		BuffIndicator.refreshHero();
		return remaining;
	}

	public static Char resolveAttacker( Hero hero, Object source ){
		// Returns null for sources that can never be reflected; the Char, recorded-attacker and
		// owner-class checks below run in that order.
		if (source == null || source == hero || isNonReflectableSource(source)) return null;
		if (source instanceof Char) {
			Char targetCh = (Char) source;
			return (targetCh == hero || !targetCh.isAlive() || targetCh.alignment == Char.Alignment.ALLY) ? null : targetCh;
		}
		// 优先使用钩子记录的当前攻击者。
		Char actor = GameHooks.getCurrentAttacker();
		if (actor != null && actor != hero && actor.isAlive() && actor.alignment != Char.Alignment.ALLY) {
			return actor;
		}
		// An item source with no recorded attacker gives no attacker, rather than a guess.
		if (source instanceof Item) return null;
		if (Dungeon.level == null) return null;

		Class<?> raw = source instanceof Class ? (Class<?>) source : source.getClass();
		Class<?> outer = raw.getEnclosingClass();
		Class<?> ownerClass = null;
		// Known projectile classes are mapped to the monster type that fires them; any other class
		// nested in a Char type uses that enclosing type.
		if (source instanceof Eye.DeathGaze || source == Eye.DeathGaze.class){
			ownerClass = Eye.class;
		} else if (source instanceof Warlock.DarkBolt || source == Warlock.DarkBolt.class){
			ownerClass = Warlock.class;
		} else if (source instanceof DM100.LightningBolt || source == DM100.LightningBolt.class){
			ownerClass = DM100.class;
		} else if (source instanceof Shaman.EarthenBolt || source == Shaman.EarthenBolt.class){
			ownerClass = Shaman.class;
		} else if (source instanceof CrystalWisp.LightBeam || source == CrystalWisp.LightBeam.class){
			ownerClass = CrystalWisp.class;
		} else if (source instanceof YogFist.BrightFist.LightBeam || source == YogFist.BrightFist.LightBeam.class){
			ownerClass = YogFist.BrightFist.class;
		} else if (source instanceof YogFist.DarkFist.DarkBolt || source == YogFist.DarkFist.DarkBolt.class){
			ownerClass = YogFist.DarkFist.class;
		} else if (outer != null && Char.class.isAssignableFrom(outer)){
			ownerClass = outer;
		}

		if (ownerClass != null){
			Char visibleBest = null;
			Char nearestBest = null;
			int visibleDistance = Integer.MAX_VALUE;
			int anyDistance = Integer.MAX_VALUE;
			// Prefers the nearest visible matching monster and falls back to the nearest overall;
			// on equal distance the first one found is kept.
			for (Char ch : Actor.chars()){
				if (ch == null || ch == hero || !ch.isAlive() || ch.alignment == Char.Alignment.ALLY || !ownerClass.isInstance(ch)){
					continue;
				}
				int distance = Dungeon.level.distance(hero.pos, ch.pos);
				boolean seen = hero.fieldOfView != null
						&& ch.pos >= 0
						&& ch.pos < hero.fieldOfView.length
						&& hero.fieldOfView[ch.pos];
				if (seen && distance < visibleDistance){
					visibleBest = ch;
					visibleDistance = distance;
				}
				if (distance < anyDistance){
					nearestBest = ch;
					anyDistance = distance;
				}
			}
			return visibleBest != null ? visibleBest : nearestBest;
		}

		// Last resort for elemental sources: the nearest visible caster-type enemy within 12
		// cells.
		if (source instanceof Elements){
			String element = ((Elements) source).getElement();
			if (element == null || "PHYSICAL_ELEMENT".equals(element)) return null;
			Char best = null;
			int bestDistance = Integer.MAX_VALUE;
			for (Char ch : Actor.chars()){
				if (ch == null || ch == hero || !ch.isAlive() || ch.alignment == Char.Alignment.ALLY) continue;
				if (!(ch instanceof Eye || ch instanceof CrystalWisp || ch instanceof Warlock || ch instanceof Shaman || ch instanceof DM100 || ch instanceof YogFist)) continue;
				// 没有视野数据时视为可见。
				boolean seen = hero == null
						|| hero.fieldOfView == null
						|| (ch.pos >= 0
						&& ch.pos < hero.fieldOfView.length
						&& hero.fieldOfView[ch.pos]);
				int distance = Dungeon.level.distance(hero.pos, ch.pos);
				if (seen && distance <= 12 && distance < bestDistance){
					bestDistance = distance;
					best = ch;
				}
			}
			return best;
		}
		return null;
	}

	/**
	 * 物理冲击时把部分伤害弹回攻击者的概率。
	 */
	public static float physicalDeflectChance( int t4b1Points ){
		// Points are clamped to 0..4, so 0 points or less gives no chance.
		int points = Math.max(0, Math.min(4, t4b1Points));
		switch (points){
			case 1: return 0.20f;
			case 2: return 0.35f;
			case 3: return 0.50f;
			case 4: return 0.65f;
			default: return 0f;
		}
	}

	public static float overloadDamageMultiplier( int t4b2Points ){
		// Ranges from 1.0 at 0 points to 1.6 at 4 points.
		return 1f + Math.max(0, Math.min(4, t4b2Points)) * 0.15f;
	}

	public static float overloadBlindDuration( int t4b2Points ){
		// 2 to 5 turns for 1 to 4 points, and 0 without the talent.
		if (t4b2Points <= 0) return 0f;
		return 1f + Math.min(4, t4b2Points);
	}

	public static float overloadChargeRefund( int t4b2Points ){
		return Math.max(0, Math.min(4, t4b2Points)) * 2f;
	}

	/**
	 * 判断这次伤害是否为会消耗镜幕张力的直接物理冲击。
	 *
	 * @param source 这轮伤害源
	 * @return 是否为直触物理
	 */
	private static boolean isDirectPhysicalImpact( Object source ){
		if (source == null) return false;
		Class<?> raw = source instanceof Class ? (Class<?>) source : source.getClass();

		// Environmental and over-time sources never drain tension, even when they are not
		// reflectable.
		if (source instanceof Hunger
				|| Hunger.class.isAssignableFrom(raw)
				|| source instanceof Chasm
				|| Chasm.class.isAssignableFrom(raw)
				|| source instanceof Buff
				|| Buff.class.isAssignableFrom(raw)
				|| source instanceof Viscosity.DeferedDamage
				|| source instanceof Blob
				|| Blob.class.isAssignableFrom(raw)
				|| source instanceof ReactionDamage
				|| ReactionDamage.class.isAssignableFrom(raw)) {
			return false;
		}

		// 其余不可反射的来源视为直接物理冲击。
		return !isReflectableSource(source);
	}

	@Override
	public void detach() {
		// The shatter visual plays only if the coat is still shown, so it is not repeated after
		// shatter has already cleared it.
		if (activeFx != null && activeFx.isCoatActive()){
			activeFx.triggerShatter(false);
		}
		activeFx = null;
		super.detach();
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle(bundle);
		// These keys must match the ones read in restoreFromBundle.
		bundle.put( "turns_left" , turnsLeft );
		bundle.put( "max_turns" , maxTurns );
		bundle.put( "tension" , tension );
		bundle.put( "max_tension" , maxTension );
		bundle.put( "reflect_count" , reflectCount );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle(bundle);
		turnsLeft = bundle.getInt( "turns_left" );
		// Both caps are clamped to at least 1, while tension and turns are restored as saved.
		maxTurns = Math.max( 1, bundle.getInt( "max_turns" ) );
		tension = bundle.getInt( "tension" );
		maxTension = Math.max( 1, bundle.getInt( "max_tension" ) );
		reflectCount = bundle.getInt( "reflect_count" );
	}
}
