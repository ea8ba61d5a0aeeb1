/*
 * Provides the base for hero traits, which are passive abilities kept in the hero's belongings
 * trait list rather than in a bag, along with static helpers that add, remove, look up and clear
 * them. Both pickup (collect) and class defaults (grantInnate, which uses innateFor) go through
 * addTrait. addTrait allows one instance per exact class, invalidates the GameHooks listener
 * cache, marks the class seen in the Catalog outside test mode, then calls onTraitAdded. Lookups
 * match with isInstance, and hasTrait and the static pop also require the trait to be active. The
 * active flag is saved in the item bundle, and popups are throttled with a transient timestamp.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestModeBridge;
import com.obletra.shatteredpixeldungeon.effects.TraitPopup;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

import visuals.EnhancedItemVisuals;

/**
 * Hero Traits: passive global abilities granted to the hero that are not tied to equipped gear.
 * <p>
 * These are stored in Belongings as an ArrayList and can be queried via helper methods.
 */
public abstract class Trait extends Item implements CustomItemTexture {

    // Central registry of all trait classes.
    public static final Class<? extends Trait>[] ALL_TRAIT_CLASSES = new Class[] {
            com.obletra.shatteredpixeldungeon.items.traits.SpellshiftTrait.class,
            com.obletra.shatteredpixeldungeon.items.traits.SeaOdeTrait.class,
            com.obletra.shatteredpixeldungeon.items.traits.WallRunnerTrait.class,
            com.obletra.shatteredpixeldungeon.items.traits.GunKataTrait.class,
		    MissMaryTrait.class,
		    CatsPawTrait.class,
		    com.obletra.shatteredpixeldungeon.items.traits.BondEnergyTrait.class,
            ThrowingMasterTrait.class,
            ParryMasterTrait.class,
            IncorporealTrait.class,
            AgilityTrait.class,
            RefractionShieldTrait.class,
            QuicksandTrait.class,
            EchoTrait.class,
            ElementalistTrait.class,
            ElementalBladeTrait.class,
            StandFirmTrait.class,
            RobustTrait.class,
            ForesightCounterTrait.class,
            InterceptionThrustTrait.class,
            WallBastionTrait.class,
            BlindspotAssassinTrait.class,
            FinishingShotTrait.class,
            DeftBowstringTrait.class,
            PointBlankShotTrait.class,
            SpellCorrectionTrait.class,
            ArcaneFocusTrait.class,
            OverflowingOverloadTrait.class,
            InstantSpellbladeTrait.class,
            CovertCastingTrait.class,
            MagicPenetrationTrait.class,
            EnergySiphonTrait.class,
            BloodfireBurstTrait.class,
            BonebreakCrashTrait.class,
            SilentEnduranceTrait.class,
            VengefulPressureTrait.class,
            PincerResonanceTrait.class,
            SoulcoreScapegoatTrait.class,
            AllOutRallyTrait.class,
            PsionicNourishmentTrait.class,
            AfterimageDuplicationTrait.class
    };

    {
		//traits are unique and always identified
		unique = true;
		levelKnown = true;
		cursedKnown = true;
		bones = false;
		// This field is only a default, because image() is overridden to return icon(), so the
		// value that gets reported comes from the subclass icon index.
		image = ItemSpriteSheet.ARTIFACT_HOLDER;
	}

    @Override
    public boolean isIdentified() {
        // Always true whatever the inherited known-flags say, matching levelKnown and cursedKnown
        // set in the initializer.
        return true;
    }

    @Override
    public boolean isUpgradable() {
        return false;
    }

    // Runtime-only: avoid pop spam.
    private transient float lastPopTime = -1000f;

    @Override
	public TextureFilm itemFilm() {
		// Trait sprites are cut from this film, and icon() is the index into it.
		return TraitsSpriteSheet.getFilm();
	}

	@Override
	public Object itemTexture() {
		return "fpd/png/traits.png";
	}

	@Override
	public final float itemDrawOffsetX() { return EnhancedItemVisuals.drawOffsetX(this);}

	@Override
	public final float itemDrawOffsetY() { return EnhancedItemVisuals.drawOffsetY(this);}

	@Override
	public final float itemSpriteScale() { return EnhancedItemVisuals.spriteScale(this);}

	@Override
	public final float itemMissileScale() { return EnhancedItemVisuals.missileScale(this);}

	@Override
	public final boolean suppressSlotEmitter() { return EnhancedItemVisuals.suppressSlotEmitter(this);}

	/**
	 * Defaults to true, and in this class only restoreFromBundle changes it. A disabled trait
	 * stays in the list and getTrait still returns it, but hasTrait and the static pop treat it as
	 * absent.
	 */
	protected boolean active = true;
	private static final String TRAIT_ACTIVE = "trait_active";

    @Override
    public ArrayList<String> actions( Hero hero ) {
        // Returns an empty list, so no item actions are offered for a trait.
        return new ArrayList<>();
    }

    /**
     * Whether this trait is currently enabled.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Subclasses may provide their own description.
     */
    public String traitDesc() {
        return Messages.get(this, "desc");
    }

    @Override
    public String desc() {
        String base = traitDesc();
        // Disabled traits get a suffix appended to their description.
        return active ? base : base + "\n\n" + Messages.get(Trait.class, "disabled_suffix");
    }

    public String summary() {
        String s = Messages.get(this, "summary");
        // Messages.get returns the sentinel text when the summary key is missing, so that case,
        // along with null or empty, falls back to the description.
        if (s != null && !s.isEmpty() && !s.equals("!!!NO TEXT FOUND!!!")) {
            return s;
        }
        String d = traitDesc();
        if (d == null) return "";
        int nl = d.indexOf('\n');
        // Takes the first line of the description. For example, "Gain armor.\nMore" gives "Gain
        // armor.". If the newline sits at index 0, nl > 0 fails and the whole text is returned.
        return nl > 0 ? d.substring(0, nl) : d;
    }

    @Override
    public void storeInBundle( Bundle bundle ) {
        super.storeInBundle(bundle);
        bundle.put(TRAIT_ACTIVE, active);
    }

    @Override
    public void restoreFromBundle( Bundle bundle ) {
        super.restoreFromBundle(bundle);
        // Bundles saved without the key keep the default of true.
        if (bundle.contains(TRAIT_ACTIVE)) {
            active = bundle.getBoolean(TRAIT_ACTIVE);
        }
    }

    /**
     * Called after the trait has been added to the hero.
     */
    public void onTraitAdded( Hero hero ) {
    }

    public void onTraitRemoved( Hero hero ) {
    }

    /**
     * Convenience: show a small pop indicator above the hero.
     */
    public void pop( Hero hero ) {
        if (hero == null || hero.sprite == null) return;
        // Records the time before showing the popup, so popThrottled measures from the last shown
        // pop. The initial value of -1000 lets the first throttled pop through.
        lastPopTime = Actor.now();
        TraitPopup.show(hero.sprite, icon());
    }

    /**
     * Throttled pop helper for frequent triggers.
     * Prevents spamming and also ignores a timestamp that lies ahead of the current clock.
     */
    public void popThrottled(Hero hero) {
        float now = Actor.now();
        // Worked example with the last pop at 5.0: at now 5.5 the gap is 0.5, so the pop is
        // skipped; at 6.0 the gap is 1.0, so it pops. If the clock reads 3.0, now >= lastPopTime
        // fails, so it pops and the timestamp is reset.
        if (now - lastPopTime < 1f && now >= lastPopTime) return;
        pop(hero);
    }

    /**
     * Icon index in the traits sprite sheet.
     * Subclasses override.
     */
    public int icon() {
        // Default index 0. image() returns this too, so the inventory sprite and the popup use the
        // same cell.
        return 0;
    }

    @Override
    public int image() {
        return icon();
    }

    // ---- Belongings helpers / hook points ----

    /**
     * Whether this trait is innate to a hero class and should be auto-granted.
     */
    public boolean innate() {
        // grantInnate does not consult this flag; the innateFor switch alone decides what is
        // granted.
        return false;
    }

    public static boolean addTrait( Hero hero, Trait trait ) {
        if (hero == null || hero.belongings == null || trait == null) return false;
        // Creates the list lazily, so the first trait added works even if belongings had none.
        if (hero.belongings.traits == null) hero.belongings.traits = new ArrayList<>();

        // Enforce uniqueness by class (simplest)
        for (Trait t : hero.belongings.traits) {
            // Compares exact classes, so a subclass of an owned trait counts as new here, even
            // though getTrait and removeTrait match by isInstance. Returning false makes collect
            // fail for duplicates.
            if (t.getClass().equals(trait.getClass())) {
                return false; // already present
            }
        }

        hero.belongings.traits.add(trait);
        GameHooks.invalidateListenerCache();
        // Test mode: do not mark traits as seen in the catalog.
        if (!TestModeBridge.hasTestBag(hero)) {
            Catalog.setSeen(trait.getClass());
        }
        // Runs after the trait is in the list, so the callback can find it through getTrait or
        // hasTrait.
        trait.onTraitAdded(hero);
        return true;
    }

    public static boolean removeTrait( Hero hero, Class<? extends Trait> traitClass ) {
        if (hero == null || hero.belongings == null || hero.belongings.traits == null) return false;
        for (int i = 0; i < hero.belongings.traits.size(); i++) {
            Trait t = hero.belongings.traits.get(i);
            // isInstance means passing a parent class removes the first subclass instance found.
            // Only one entry is removed per call.
            if (traitClass.isInstance(t)) {
                hero.belongings.traits.remove(i);
                GameHooks.invalidateListenerCache();
                // Called after removal and cache invalidation, so the callback sees the trait
                // already gone.
                t.onTraitRemoved(hero);
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Trait> T getTrait( Hero hero, Class<T> traitClass ) {
        if (hero == null || hero.belongings == null || hero.belongings.traits == null) return null;
        for (Trait t : hero.belongings.traits) {
            if (traitClass.isInstance(t)) {
                // The cast matches because isInstance has just passed for traitClass.
                return (T) t;
            }
        }
        return null;
    }

    public static boolean hasTrait( Hero hero, Class<? extends Trait> traitClass ) {
        Trait t = getTrait(hero, traitClass);
        // A disabled trait counts as not owned for gameplay checks.
        return t != null && t.isActive();
    }

    public static void pop( Hero hero, Class<? extends Trait> traitClass ) {
        Trait t = getTrait(hero, traitClass);
        if (t != null && t.isActive()) {
            t.pop(hero);
        }
    }

    /** Remove all traits from the hero. */
    public static void clearTraits( Hero hero ) {
        if (hero == null || hero.belongings == null || hero.belongings.traits == null) return;
        for (Trait t : hero.belongings.traits) {
            // Callbacks run over the live list before it is cleared, so an onTraitRemoved that
            // adds or removes traits would disturb this loop.
            t.onTraitRemoved(hero);
        }
        hero.belongings.traits.clear();
        GameHooks.invalidateListenerCache();
    }

    public static ArrayList<Trait> getHeroTraits( Hero hero ) {
        if (hero == null || hero.belongings == null || hero.belongings.traits == null) return new ArrayList<>();
        // Returns the hero's live list, so callers can mutate it without the cache invalidation
        // the helpers do. The empty fallback is a fresh list that is not attached to the hero.
        return hero.belongings.traits;
    }

    /**
     * Traits cannot be dropped.
     */
    @Override
    public void doDrop( Hero hero ) {
    }

    /**
     * When picked up, register as a hero trait.
     */
    @Override
    public boolean collect( Bag container ) {
        // The container is ignored and the trait goes to Dungeon.hero's trait list. It returns
        // false when there is no hero or the trait class is already owned.
        if (Dungeon.hero == null) return false;
        return addTrait(Dungeon.hero, this);
    }

    /**
     * Returns the traits that a hero class receives by default.
     */
    public static ArrayList<Trait> innateFor( HeroClass heroClass ) {
        // Builds new instances on each call, and a null class yields an empty list.
        ArrayList<Trait> out = new ArrayList<>();
        if (heroClass == null) return out;

        switch (heroClass) {
            case WARRIOR:
                out.add(new PotentStrengthTrait());
                break;

            case MAGE:
                out.add(new SwiftChargeTrait());
                break;

            case ROGUE:
                out.add(new KeenSearchTrait());
                out.add(new FogStalkerTrait());
                break;

            case HUNTRESS:
                out.add(new TallGrassTrait());
                break;

            case DUELIST:
                out.add(new WeaponArtsTrait());
                break;

            case EI_V:
                out.add(new DivinityTrait());
                out.add(new DustManipulationTrait());
                break;

            // Hero classes not listed get no innate traits.
            default:
                break;
        }

        return out;
    }

    /**
     * Grants innate traits to a hero based on their HeroClass.
     */
    public static void grantInnate( Hero hero ) {
        if (hero == null || hero.heroClass == null) return;
        for (Trait t : innateFor(hero.heroClass)) {
            // addTrait rejects classes already owned, so calling this more than once adds nothing
            // twice.
            addTrait(hero, t);
        }
    }
}
