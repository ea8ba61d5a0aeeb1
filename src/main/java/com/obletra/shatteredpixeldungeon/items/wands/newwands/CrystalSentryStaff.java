/*
 * Turns a warding wand into a crystal-sentry wand. The bolt either damages a hostile character
 * where it lands, or places or feeds a crystal ward there, up to a level-based cap on live allied
 * wards. tryToZap runs before onZap: it checks the target, the cap and the charges, and sets the
 * inherited wardAvailable flag that onZap later reads. Each CrystalWard has 1 HP and lives on
 * SpiritForm stacks. A zap or a hit taken spends one stack, and wand hits and kills add stacks.
 * Kills made by this bolt, or by a hero whose MagesStaff holds this instance, reach every live
 * allied ward through triggerStaffKill.
 */
package com.obletra.shatteredpixeldungeon.items.wands.newwands;

import Easing2.Interpolation;
import hooks.CombatHooks;
import hooks.GameHookDefaults;
import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.mage.WildMagic;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.particles.RainbowParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.RainbowStarParticle;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfWarding;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.journal.Bestiary;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CrystalWardSprite;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public class CrystalSentryStaff extends WandOfWarding implements CustomItemTexture, CombatHook {
	/**
	 * Six RGB triples with components in 0–1. glowing() blends through them in order, and the
	 * array length sets where that cycle wraps.
	 */
	public static final float[][] CRYSTAL_PALETTE = {
			{0.94f, 0.94f, 0.98f},
			{0.82f, 0.94f, 0.84f},
			{0.48f, 0.76f, 0.92f},
			{0.62f, 0.52f, 0.88f},
			{0.74f, 0.58f, 0.92f},
			{0.95f, 0.68f, 0.95f}
	};

	{
		image = 32;
	}

	/**
	 * Gates a zap after targeting has passed. A WildMagic tracker skips both checks. Otherwise
	 * magic immunity refuses with a warning, then too few charges for chargesPerCast() fizzles;
	 * true lets the zap proceed.
	 */
	private boolean checkWandCharges(Hero hero){
		if (hero.buff(WildMagic.WildMagicTracker.class) == null && hero.buff(MagicImmune.class) != null){
			GLog.w(Messages.get(Wand.class, "no_magic"));
			return false;
		}
		if (hero.buff(WildMagic.WildMagicTracker.class) == null && curCharges < chargesPerCast()){
			GLog.w(Messages.get(Wand.class, "fizzles"));
			return false;
		}
		return true;
	}

	/**
	 * Scans every actor on the level for live, ally-aligned CrystalWard instances, subclasses
	 * included. tryToZap compares the result with maxSentries() before a new ward may be placed.
	 */
	public static int countPlayerSentries(){
		int count = 0;
		for (Char ch : Actor.chars()){
			if (ch instanceof CrystalWard
					&& ch.isAlive()
					&& ch.alignment == Char.Alignment.ALLY){
				count++;
			}
		}
		return count;
	}

	/**
	 * Ignores null and non-enemy victims. Otherwise every live allied CrystalWard gains one
	 * SpiritForm stack through onPlayerKillEnemy.
	 */
	public static void triggerStaffKill(Char enemy){
		if (enemy == null || enemy.alignment != Char.Alignment.ENEMY){
			return;
		}
		for (Char ch : Actor.chars()){
			if (ch instanceof CrystalWard
					&& ch.isAlive()
					&& ch.alignment == Char.Alignment.ALLY){
				((CrystalWard) ch).onPlayerKillEnemy(enemy);
			}
		}
	}

	/**
	 * Each final override of this kind passes this staff and its own arguments straight to a
	 * CombatHooks helper and returns that result, so the effect is decided there.
	 */
	@Override
	public final int getExtraMaxHP(Char entity){
		return CombatHooks.getCharArmorBonus(this, entity);
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return new ItemSprite.SequencedGlowing( 0xFFFFFF, 1.5f ) {
			@Override
			public void getColorForRatio(float ratio, float[] colors) {
				// Moves a phase along the palette over time, offset by ratio so different ratios
				// sit at different colours. The whole number part picks the entry and the fraction
				// blends toward the next one.
				float t = (Game.timeTotal * 1.6f - ratio * 1.2f) % CRYSTAL_PALETTE.length;
				// Java's % keeps the sign of the dividend, so a larger ratio term can give a
				// negative t. Adding the length maps -0.6 to 5.4, which is entry 5 blending toward
				// entry 0.
				if (t < 0) t += CRYSTAL_PALETTE.length;
				int from = (int) t;
				// Wraps entry 5 back to entry 0 so the cycle has no jump.
				int to = (from + 1) % CRYSTAL_PALETTE.length;
				float local = t - from;
				float smooth = Interpolation.smoothStep(local, 2f, 3f, local * local);
				for (int i = 0; i < 3; i++) {
					// Linear blend per channel: smooth 0 gives the from colour, 1 gives the to
					// colour.
					colors[i] = CRYSTAL_PALETTE[from][i] * (1f - smooth) + CRYSTAL_PALETTE[to][i] * smooth;
				}
			}
		};
	}

	@Override
	public final int hookPriority(){
		return GameHookDefaults.getDefaultValue(this);
	}

	@Override
	public final boolean isDisplacementImmune(Char entity, Object source){
		return CombatHooks.allowCharAction(this, entity, source);
	}

	@Override
	public final boolean isInterceptHitGuaranteed(Char attacker, Hero hero){
		return CombatHooks.isHeroTargetable(this, attacker, hero);
	}

	@Override
	public final float itemDrawOffsetX(){
		return EnhancedItemVisuals.offsetX(this);
	}

	@Override
	public final float itemDrawOffsetY(){
		return EnhancedItemVisuals.offsetY(this);
	}

	@Override
	public TextureFilm itemFilm(){
		return NewItemsSpriteSheet.film;
	}

	@Override
	public final float itemMissileScale(){
		return EnhancedItemVisuals.missileScale(this);
	}

	@Override
	public final float itemSpriteScale(){
		return EnhancedItemVisuals.spriteScale(this);
	}

	@Override
	public Object itemTexture(){
		return "fpd/png/new_items.png";
	}

	/**
	 * Clamps negative levels to 0, then allows one more ward per two levels, capped at 3. Levels
	 * 0–1 give 1, levels 2–3 give 2, and level 4 or more gives 3.
	 */
	public int maxSentries(int lvl){
		return Math.min(3, Math.max(0, lvl) / 2 + 1);
	}

	@Override
	public final int modifyBleedFallDamage(Hero hero, int fallDamage){
		return CombatHooks.modifyHeroDamage(this, hero, fallDamage);
	}

	@Override
	public final int modifyDamageDealt(Hero hero, Char enemy, int damage){
		return CombatHooks.modifyDamageDealt(this, hero, enemy, damage);
	}

	@Override
	public final int modifyDamageTaken(Hero hero, Object src, int damage){
		return CombatHooks.modifyHeroDamageFrom(this, hero, src, damage);
	}

	@Override
	public final float modifyEvasion(Hero hero, float evasion){
		return CombatHooks.modifyHeroMultiplier(this, hero, evasion);
	}

	@Override
	public final int modifyFinalDamageTaken(Char entity, Object source, int damage){
		return CombatHooks.modifyCharDamage(this, entity, source, damage);
	}

	@Override
	public final int modifyHPDamage(Char entity, Object source, int hpDamage){
		return CombatHooks.modifyCharHeal(this, entity, source, hpDamage);
	}

	@Override
	public final int modifyMinHP(Char entity, int minHP){
		return CombatHooks.modifyCharArmor(this, entity, minHP);
	}

	@Override
	public final int modifyShieldAbsorption(Char entity, Object dmgSource, int shieldDmg){
		return CombatHooks.modifyCharDamageTaken(this, entity, dmgSource, shieldDmg);
	}

	@Override
	public final int modifyShieldingValue(Char entity, int value){
		return CombatHooks.modifyCharShield(this, entity, value);
	}

	@Override
	public final float modifyWeaponChargeTime(Hero hero, Weapon weapon, float time){
		return CombatHooks.modifyWeaponAccuracy(this, hero, weapon, time);
	}

	/**
	 * The ward's stats come from buffedLvl() at creation. initStats gives it 1 HP and three
	 * SpiritForm stacks.
	 */
	@Override
	public WandOfWarding.Ward newWard(){
		CrystalWard ward = new CrystalWard();
		ward.initStats(buffedLvl());
		Bestiary.setSeen(CrystalWard.class);
		return ward;
	}

	@Override
	public final int onAllyAttack(Char attacker, Char ally, int damage){
		return CombatHooks.modifyAttackDamage(this, attacker, ally, damage);
	}

	@Override
	public final void onAllyDealtDamage(Char attacker, Char ally, int damage){
		CombatHooks.onCharHitsChar(this, attacker, ally, damage);
	}

	@Override
	public final boolean onCharDie(Char dying, Object source){
		return CombatHooks.allowCharHit(this, dying, source);
	}

	@Override
	public final void onDanmakuHit(Hero hero, SpellCard card, Char ch, int baseDamage, boolean isCrit){
		CombatHooks.onSpellCardCast(this, hero, card, ch, baseDamage, isCrit);
	}

	@Override
	public void onEnemyHit(Char enemy, int damage){
		CellEmitter.center(enemy.pos).burst( RainbowStarParticle.BURST, 6 );
		CellEmitter.center(enemy.pos).burst( RainbowParticle.BURST, 4 );
		CellEmitter.center(enemy.pos).burst( Speck.factory( Speck.STAR ), 3 );
		Sample.INSTANCE.play( Assets.Sounds.HIT_MAGIC, 0.8f, Random.Float(1.1f, 1.3f) );
	}

	@Override
	public final void onEnemyKilled(Hero hero, Char enemy, Object source, GameHooks.KillSource killSource){
		CombatHooks.onKill(this, hero, enemy, source, killSource);
	}

	@Override
	public final void onExtraHPAdded(Char entity, int hpAmount){
		CombatHooks.onCharDamaged(this, entity, hpAmount);
	}

	@Override
	public final void onExtraHPLost(Char entity, int hpLoss){
		CombatHooks.onCharHealed(this, entity, hpLoss);
	}

	@Override
	public final void onHeroCrit(Hero hero, Char target){
		CombatHooks.onHeroEngage(this, hero, target);
	}

	@Override
	public final void onHeroDealtDamage(Hero hero, Char enemy, int damage){
		CombatHooks.onHeroHitChar(this, hero, enemy, damage);
	}

	@Override
	public final int onHeroDefend(Hero hero, Char attacker, int damage){
		return CombatHooks.modifyHeroHitDamage(this, hero, attacker, damage);
	}

	@Override
	public final void onHeroDodge(Hero hero, Char attacker){
		CombatHooks.onHeroAttackEnd(this, hero, attacker);
	}

	@Override
	public final void onHeroHPLost(Hero hero, Object src, int hpLoss){
		CombatHooks.onHeroTakeDamage(this, hero, src, hpLoss);
	}

	/**
	 * Kills count only when the equipped weapon is a MagesStaff holding this exact instance,
	 * checked by identity. A hero without belongings is ignored.
	 */
	@Override
	public void onHeroKill(Hero hero, Char enemy){
		if (hero == null || hero.belongings == null){
			return;
		}
		if (hero.belongings.weapon() instanceof MagesStaff
				&& ((MagesStaff) hero.belongings.weapon()).wand() == this){
			triggerStaffKill(enemy);
		}
	}

	@Override
	public final void onHeroRemovedHP(Hero hero, Char target, int damage){
		CombatHooks.onHeroStrike(this, hero, target, damage);
	}

	@Override
	public final void onKnockbackCollision(Char entity, Object object){
		CombatHooks.onCharTrigger(this, entity, object);
	}

	@Override
	public final void onMissileHit(Hero hero, MissileWeapon missile, Char enemy){
		CombatHooks.onMissileHit(this, hero, missile, enemy);
	}

	/**
	 * Only crystal wards react to a staff proc, with the staff's buffed level passed on; other
	 * ward types are left untouched.
	 */
	@Override
	public void onStaffProc(Ward enemy, MagesStaff staff, Char attacker, Char defender){
		if (enemy instanceof CrystalWard){
			((CrystalWard) enemy).onWandHitSentry(staff.buffedLvl());
		}
	}

	@Override
	public final void onWandHit(Hero hero, Wand wand, Char target, int level){
		CombatHooks.onWandZap(this, hero, wand, target, level);
	}

	@Override
	public final int onWeaponHit(Hero hero, Weapon weapon, Char target, int damage, boolean sneakAttack){
		return CombatHooks.modifyWeaponDamage(this, hero, weapon, target, damage, sneakAttack);
	}

	@Override
	public void onZap(Ballistica bolt){
		// Everything below keys off the cell where the bolt stopped, which may later be stepped
		// back one cell.
		int cell = bolt.collisionPos;
		Char ch = Actor.findChar(cell);
		if (ch != null && !(ch instanceof Ward)){
			if (ch.alignment == Char.Alignment.ENEMY){
				// killedBefore holds whether the target was alive before the hit. This way
				// triggerStaffKill fires only on the zap that actually kills it.
				boolean killedBefore = ch.isAlive();
				int dmg = zapDamage();
				ch.damage(dmg, this);
				wandProc(ch, chargesPerCast());
				onEnemyHit(ch, dmg);
				if (!ch.isAlive() && ch == Dungeon.hero) {
					Badges.validateDeathFromFriendlyMagic();
					Dungeon.fail(getClass());
				}
				if (killedBefore && !ch.isAlive()){
					triggerStaffKill(ch);
				}
				return;
			}
			// a non-hostile blocker: try the cell just before it
			if (bolt.dist > 1){
				// With dist 1 there is no earlier cell, so the collision cell is checked again. A
				// non-ward character there aborts the zap with a warning.
				cell = bolt.path.get(bolt.dist - 1);
			}
			// If the earlier cell is empty or holds a ward, execution falls through with ch and
			// cell now describing that earlier cell.
			ch = Actor.findChar(cell);
			if (ch != null && !(ch instanceof Ward)){
				GLog.w( Messages.get(this, "bad_location") );
				Dungeon.level.pressCell(bolt.collisionPos);
				return;
			}
		}
		// ch is null here when nothing stood at the collision cell, or when the stepped-back cell
		// is empty.
		if (ch != null){
			if (ch instanceof Ward){
				// wardAvailable comes from tryToZap. On a CrystalWard, upgrade goes to
				// onWandHitSentry.
				if (wardAvailable){
					((Ward) ch).upgrade(buffedLvl());
				} else {
					((Ward) ch).wandHeal(buffedLvl());
				}
				((Ward) ch).spawnBurstParticles();
			} else {
				GLog.w( Messages.get(this, "bad_location") );
				Dungeon.level.pressCell(cell);
			}
		} else if (!Dungeon.level.passable[cell]) {
			GLog.w( Messages.get(this, "bad_location") );
			Dungeon.level.pressCell(cell);
		} else {
			// The ward is placed at the chosen cell, added to the scene, registered as occupying
			// the cell, and the cell is pressed as by a character arriving.
			Ward ward = newWard();
			ward.pos = cell;
			GameScene.add(ward, 1);
			Dungeon.level.occupyCell(ward);
			ward.spawnBurstParticles();
			Dungeon.level.pressCell(cell);
		}
	}

	@Override
	public final boolean preventKnockback(Char entity, Object source){
		return CombatHooks.allowCharEffect(this, entity, source);
	}

	@Override
	public void staffFx( MagesStaff.StaffParticle particle ) {
		// Picks one of six hex colours at random, with half alpha and a 3-second lifespan.
		// Direction is a random angle over a full circle (2π), at speed 0.35.
		int colorIndex = Random.Int(6);
		particle.color(new int[]{ 0xEFEFF9, 0xD1EFD6, 0x7AC1EA, 0x9E84E0, 0xBC93EA, 0xF2ADF2 }[colorIndex]);
		particle.am = 0.5f;
		particle.setLifespan(3f);
		particle.speed.polar( Random.Float(6.283185f), 0.35f);
		particle.setSize( 1.5f, 2.5f);
		particle.radiateXY(2.5f);
	}

	@Override
	public String statsDesc() {
		// An unidentified staff shows the level-0 cap, so the text reads one sentry until the
		// level is known.
		return Messages.get(this, "stats_desc", maxSentries(levelKnown ? level() : 0));
	}

	@Override
	public final boolean suppressSlotEmitter(){
		return EnhancedItemVisuals.suppressEmitter(this);
	}

	@Override
	public final boolean tryInterceptEnemyRangedPhysical(Char source, Hero hero, float damage, float chance){
		return CombatHooks.shouldHeroEvade(this, source, hero, damage, chance);
	}

	@Override
	public boolean tryToZap( Hero owner, int target ) {
		// Uses the same collision rules as the real bolt, so the character found here is the one
		// onZap meets first.
		Ballistica bolt = new Ballistica(owner.pos, target, collisionProperties(target));
		Char ch = Actor.findChar((bolt.collisionPos));
		// Wards and hostile targets need only charges. Empty cells and non-hostile characters mean
		// placing a new ward, so those must also respect the sentry cap.
		if (ch == null || ch instanceof Ward || ch.alignment != Char.Alignment.ENEMY) {
			if (ch instanceof Ward){
				wardAvailable = true;
				return checkWandCharges(owner);
			}
			int currentSentries = countPlayerSentries();
			// For example, at buffed level 2 the cap is 2. With two live allied crystal wards, the
			// warning shows 2 of 2 and the zap is refused before charges are checked.
			if (currentSentries >= maxSentries()){
				GLog.w( Messages.get(this, "no_more_wards", currentSentries, maxSentries()) );
				return false;
			}
			wardAvailable = true;
			return checkWandCharges(owner);
		} else {
			return checkWandCharges(owner);
		}
	}

	@Override
	public String upgradeStat1(int level) {
		// Same formula as zapDamage, but for a given level. Level 0 gives round(2.67)=3 to
		// round(8)=8, shown as 3-8. Level 3 gives round(6.67)=7 to round(20)=20, shown as 7-20.
		int min = Math.max(1, Math.round((level * 2 + 4) * 2f / 3f));
		int max = Math.max(min, Math.round((level * 6 + 12) * 2f / 3f));
		return Interpolation.joinRange("-", min, max);
	}

	@Override
	public String upgradeStat2(int level) {
		return Integer.toString(maxSentries(level));
	}

	@Override
	public int zapDamage() {
		// Both bounds scale by two thirds, and min is at least 1 with max never below min. The
		// roll is made by Hero.heroDamageIntRange.
		int min = Math.max(1, Math.round((buffedLvl() * 2 + 4) * 2f / 3f));
		int max = Math.max(min, Math.round((buffedLvl() * 6 + 12) * 2f / 3f));
		return Hero.heroDamageIntRange(min, max);
	}

	@Override
	public int zapMissileType() {
		return 8;
	}

	/**
	 * Uses the buffed level, so temporary boosts raise the cap that tryToZap enforces, while
	 * statsDesc shows the plain level.
	 */
	public int maxSentries(){
		return maxSentries(buffedLvl());
	}

	/**
	 * A 1-HP ward whose SpiritForm stacks act as its lives and ammunition. growthLevel, from 0 to
	 * 3, scales its zap damage. Tier 6 and view distance 8 are set here and set again in initStats
	 * and restoreFromBundle, so loading or re-initialising cannot change them.
	 */
	public static class CrystalWard extends Ward {
		/**
		 * Raised only by onWandHitSentry, up to 3. Each step adds 25% to zap damage, and the value
		 * is saved under "growth_level".
		 */
		public int growthLevel = 0;

		{
			spriteClass = CrystalWardSprite.class;
			tier = 6;
			viewDistance = 8;
		}

		@Override
		public int calcZapDamage(){
			int min = Math.max(1, Math.round((wandLevel * 2 + 4) * 2f / 3f));
			int max = Math.max(min, Math.round((wandLevel * 6 + 12) * 2f / 3f));
			// For example, wandLevel 2 at growth 2 rolls between 5 and 16, since round(5.33)=5 and
			// round(16)=16. A roll of 10 becomes round(10 × 1.5)=15.
			float scale = 1f + 0.25f * growthLevel;
			return Math.round(Hero.heroDamageIntRange(min, max) * scale);
		}

		@Override
		public void damage(int dmg, Object src) {
			// Damage whose Elements source reports HIGH_ENERGY_ELEMENT is ignored entirely, with
			// no stack spent.
			if (src instanceof Elements
					&& "HIGH_ENERGY_ELEMENT".equals(((Elements) src).getElement())){
				return;
			}
			SpiritForm form = buff(SpiritForm.class);
			// While stacks remain, any hit costs exactly one stack whatever its size. Reaching
			// zero kills the ward through die(src); otherwise HP is reset to 1.
			if (form != null && form.stacks > 0){
				form.setStacks(form.stacks - 1);
				if (sprite != null){
					sprite.flash();
				}
				if (form.stacks <= 0){
					form.detach();
					die(src);
				} else {
					HP = 1;
				}
				return;
			}
			super.damage(dmg, src);
		}

		@Override
		public String description(){
			return Messages.get(this, "desc");
		}

		@Override
		public boolean doAttack( Char enemy ) {
			this.enemy = enemy;
			// The sprite animation is used only when the hero can see the ward or its target. The
			// returned value is true only when zap() already ran here, and false when the sprite
			// plays the zap instead.
			boolean visible = Dungeon.level != null
					&& Dungeon.level.heroFOV != null
					&& (Dungeon.level.heroFOV[pos]
						|| (enemy != null && Dungeon.level.heroFOV[enemy.pos]));
			if (visible && sprite != null) {
				sprite.zap( enemy.pos );
			} else {
				zap();
			}
			return !visible;
		}

		@Override
		public int energyCost(){
			return 1;
		}

		@Override
		public Class<?> getDeathCause(){
			return CrystalSentryStaff.class;
		}

		/**
		 * Resets the ward to a fresh state at the given level. An existing SpiritForm is reused
		 * rather than stacked, then set to exactly 3.
		 */
		public void initStats(int level){
			this.wandLevel = level;
			tier = 6;
			viewDistance = 8;
			HT = 1;
			HP = 1;
			growthLevel = 0;
			SpiritForm form = buff(SpiritForm.class);
			if (form == null){
				form = Buff.affect(this, SpiritForm.class);
			}
			form.setStacks(3);
		}

		@Override
		public String name(){
			return Messages.get(this, "name");
		}

		/**
		 * Adds one stack with no upper limit, unlike wand hits, which stop at 3. Growth is left
		 * alone.
		 */
		public void onPlayerKillEnemy(Char enemy){
			if (!isAlive()){
				return;
			}
			SpiritForm form = buff(SpiritForm.class);
			if (form == null){
				Buff.affect(this, SpiritForm.class).setStacks(1);
			} else {
				form.addStacks(1);
			}
			HP = 1;
			if (sprite != null){
				sprite.flash();
				CellEmitter.center(pos).burst(RainbowStarParticle.BURST, 6);
				CellEmitter.center(pos).burst(RainbowParticle.BURST, 4);
				CellEmitter.center(pos).burst(Speck.factory(Speck.STAR), 3);
			}
			Sample.INSTANCE.play(Assets.Sounds.HIT_MAGIC, 0.9f, 1.3f);
		}

		/**
		 * Stacks rise by one only while below 3, and growth rises by one up to 3. Reaching growth
		 * 3 marks the CrystalSentry bestiary entry. The chime pitch is 0.9 + 0.15 × growth, so
		 * 1.05, 1.2 and then 1.35, and a maxed ward always plays 1.35.
		 */
		public void onWandHitSentry(int level){
			if (!isAlive()){
				return;
			}
			SpiritForm form = buff(SpiritForm.class);
			if (form == null){
				Buff.affect(this, SpiritForm.class).setStacks(1);
			} else if (form.stacks < 3){
				form.setStacks(form.stacks + 1);
			}
			HP = 1;
			if (growthLevel < 3){
				growthLevel++;
				if (growthLevel >= 3){
					Bestiary.setSeen(CrystalSentry.class);
				}
				if (sprite instanceof CrystalWardSprite){
					((CrystalWardSprite) sprite).updateGrowth(growthLevel);
				}
				Sample.INSTANCE.play(Assets.Sounds.CHARGEUP, 0.85f, 0.9f + growthLevel * 0.15f);
			} else {
				Sample.INSTANCE.play(Assets.Sounds.CHARGEUP, 0.85f, 1.35f);
			}
			if (sprite != null){
				sprite.flash();
				CellEmitter.center(pos).burst(RainbowStarParticle.BURST, 6);
				CellEmitter.center(pos).burst(RainbowParticle.BURST, 4);
				CellEmitter.center(pos).burst(Speck.factory(Speck.STAR), 3);
			}
		}

		@Override
		public void onZapHit(Char enemy, int dmg) {
			super.onZapHit(enemy, dmg);
			CellEmitter.center(enemy.pos).burst( RainbowStarParticle.BURST, 8 );
			CellEmitter.center(enemy.pos).burst( RainbowParticle.BURST, 6 );
			CellEmitter.center(enemy.pos).burst( Speck.factory( Speck.STAR ), 4 );
			// Splash is 40% of the zap damage, at least 1. A zap of 10 splashes 4, and a zap of 1
			// splashes 1, since round(0.4)=0 is lifted by the max.
			int splash = Math.max(1, Math.round(dmg * 0.40f));
			for (int i : PathFinder.NEIGHBOURS8){
				int p = enemy.pos + i;
				if (!Dungeon.level.insideMap(p)){
					continue;
				}
				Char next = Actor.findChar(p);
				// Hits each in-map neighbour of the target, skipping empty cells, the ward itself
				// and any character sharing the ward's alignment.
				if (next == null || next == this || next.alignment == alignment){
					continue;
				}
				next.damage(splash, this);
				CellEmitter.center(p).burst(RainbowStarParticle.BURST, 3);
			}
			Sample.INSTANCE.play(Assets.Sounds.HIT_MAGIC, 0.7f, Random.Float(1.2f, 1.4f));
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			// Saves written without the key load with growth 0. Stats are then forced back to 1 HP
			// and the fixed tier and view distance.
			growthLevel = bundle.contains("growth_level") ? bundle.getInt("growth_level") : 0;
			tier = 6;
			viewDistance = 8;
			HT = 1;
			HP = 1;
		}

		@Override
		public void spawnBurstParticles() {
			// Crystal sentinels manifest without a surge burst.
		}

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put("growth_level", growthLevel);
		}

		@Override
		public void upgrade(int value) {
			onWandHitSentry(value);
		}

		@Override
		public void wandHeal(int level, float viewDist) {
			// The view distance argument is not used; healing also counts as a wand hit.
			onWandHitSentry(level);
		}

		@Override
		public void zap() {
			// A zap costs one turn and one SpiritForm stack even when the enemy is already dead. A
			// wand proc follows only if the enemy survives the hit.
			spend( 1f );

			if (enemy != null && enemy.isAlive()) {
				int dmg = calcZapDamage();
				enemy.damage( dmg, this );
				if (enemy.isAlive()) {
					Wand.wandProc(enemy, wandLevel, 1);
				}
				onZapHit(enemy, dmg);

				if (!enemy.isAlive() && enemy == Dungeon.hero) {
					Badges.validateDeathFromFriendlyMagic();
					GLog.n( Messages.capitalize(Messages.get(this, "kill", name())) );
					Dungeon.fail( getDeathCause() );
				}
			}

			SpiritForm form = buff(SpiritForm.class);
			if (form != null){
				form.setStacks(form.stacks - 1);
			}
			totalZaps++;

			// With no stacks left, or no SpiritForm at all, the ward dies after this zap. A fresh
			// ward with three stacks, taking no hits, dies on its third zap.
			if (form == null || form.stacks <= 0){
				die( this );
			} else {
				HP = 1;
			}
		}

		@Override
		public int zapSelfDamage() {
			return 0;
		}

		// Bestiary entry for a fully grown ward.
		public static class CrystalSentry extends CrystalWard {
		}
	}
}
