/*
 * Names each frame of the shared item sheet and of the small icon sheet as int constants. Every
 * group adds a column offset to a private row base, which is WIDTH times the row. The public films
 * cut the textures into frames that these ids index directly. The nested Icons class repeats the
 * scheme with 8-pixel cells, and its own WIDTH and group bases hide the outer ones of the same
 * name.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * Frame ids of the shared item sheet "sprites/items.png". The sheet is 16 cells wide and every
 * cell is 16x16, so a frame id is row * 16 + column. Each family of items starts on a row of its
 * own (27 rows in all).
 */
public class ItemSpriteSheet {

	/**
	 * Cells per row of the sheet. Every group base below is WIDTH times its row, so changing this
	 * value moves every id in the class.
	 */
	private static final int WIDTH = 16;
	/**
	 * Pixel size of one cell in both directions; it is also the frame size handed to film.
	 */
	public static final int SIZE = 16;

	/**
	 * Cuts the sheet into SIZE x SIZE frames numbered row by row, so id 32 (GOLD, row 2, column 0)
	 * starts at pixel (0, 32).
	 */
	public static TextureFilm film = new TextureFilm( "sprites/items.png", SIZE, SIZE );

	//placeholders: the frame an empty slot of that kind shows
	private static final int PLACEHOLDERS    = WIDTH*0;
	/**
	 * Row 0 holds ids 0 to 13: SOMETHING is 0 and MOB_HOLDER is PLACEHOLDERS+13 = 13, which leaves
	 * columns 14 and 15 of this row unnamed.
	 */
	public static final int SOMETHING       = PLACEHOLDERS+0;
	public static final int WEAPON_HOLDER   = PLACEHOLDERS+1;
	public static final int ARMOR_HOLDER    = PLACEHOLDERS+2;
	public static final int MISSILE_HOLDER  = PLACEHOLDERS+3;
	public static final int WAND_HOLDER     = PLACEHOLDERS+4;
	public static final int RING_HOLDER     = PLACEHOLDERS+5;
	public static final int ARTIFACT_HOLDER = PLACEHOLDERS+6;
	public static final int TRINKET_HOLDER  = PLACEHOLDERS+7;
	public static final int FOOD_HOLDER     = PLACEHOLDERS+8;
	public static final int POTION_HOLDER   = PLACEHOLDERS+9;
	public static final int SCROLL_HOLDER   = PLACEHOLDERS+10;
	public static final int ELIXIR_HOLDER   = PLACEHOLDERS+11;
	public static final int SPELL_HOLDER    = PLACEHOLDERS+12;
	public static final int MOB_HOLDER      = PLACEHOLDERS+13;

	//what a heap shows when it is not a plain pile
	private static final int CONTAINERS      = WIDTH*1;
	/**
	 * Row 1 starts at 16, so CHEST is 16 and REMAINS, at +5, is 21.
	 */
	public static final int CHEST           = CONTAINERS+0;
	public static final int LOCKED_CHEST    = CONTAINERS+1;
	public static final int CRYSTAL_CHEST   = CONTAINERS+2;
	public static final int TOMB            = CONTAINERS+3;
	public static final int BONES           = CONTAINERS+4;
	public static final int REMAINS         = CONTAINERS+5;

	//single items kept in the root items package, and other odds and ends
	private static final int MISC            = WIDTH*2;
	/**
	 * Row 2 starts at 32, so OVERPRICED at MISC+14 is 46, in column 14.
	 */
	public static final int GOLD            = MISC+0;
	public static final int DEWDROP         = MISC+1;
	public static final int ENERGY          = MISC+2;
	public static final int HONEYPOT        = MISC+3;
	public static final int SHATTPOT        = MISC+4;
	public static final int WATERSKIN       = MISC+5;
	public static final int MASK            = MISC+6;
	public static final int SEAL            = MISC+7;
	public static final int SEAL_SHARD      = MISC+8;
	public static final int TORN_PAGE       = MISC+9;
	public static final int ARCANE_RESIN    = MISC+10;
	public static final int SHARD           = MISC+11;
	public static final int BEACON          = MISC+12;
	public static final int SUNDIAL         = MISC+13;
	public static final int OVERPRICED      = MISC+14;

	//tier 1 melee weapons
	private static final int WEP_TIER1       = WIDTH*3;
	/**
	 * Row 3 has base 48 and runs from WORN_SHORTSWORD at 48 to RAPIER at 52.
	 */
	public static final int WORN_SHORTSWORD = WEP_TIER1+0;
	public static final int MAGES_STAFF     = WEP_TIER1+1;
	public static final int DAGGER          = WEP_TIER1+2;
	public static final int GLOVES          = WEP_TIER1+3;
	public static final int RAPIER          = WEP_TIER1+4;

	//tier 2 melee weapons
	private static final int WEP_TIER2       = WIDTH*4;
	/**
	 * The tier rows follow in order: tier 2 is row 4 with base 64, so SICKLE at +5 is 69.
	 */
	public static final int SHORTSWORD      = WEP_TIER2+0;
	public static final int HAND_AXE        = WEP_TIER2+1;
	public static final int SPEAR           = WEP_TIER2+2;
	public static final int QUARTERSTAFF    = WEP_TIER2+3;
	public static final int DIRK            = WEP_TIER2+4;
	public static final int SICKLE          = WEP_TIER2+5;

	//tier 3 melee weapons
	private static final int WEP_TIER3       = WIDTH*5;
	/**
	 * Row 5 has base 80, running from SWORD at 80 to WHIP at 85.
	 */
	public static final int SWORD           = WEP_TIER3+0;
	public static final int MACE            = WEP_TIER3+1;
	public static final int SCIMITAR        = WEP_TIER3+2;
	public static final int ROUND_SHIELD    = WEP_TIER3+3;
	public static final int SAI             = WEP_TIER3+4;
	public static final int WHIP            = WEP_TIER3+5;

	//tier 4 melee weapons
	private static final int WEP_TIER4       = WIDTH*6;
	/**
	 * Row 6 has base 96, and KATANA at +6 is 102.
	 */
	public static final int LONGSWORD       = WEP_TIER4+0;
	public static final int BATTLE_AXE      = WEP_TIER4+1;
	public static final int FLAIL           = WEP_TIER4+2;
	public static final int RUNIC_BLADE     = WEP_TIER4+3;
	public static final int ASSASSINS_BLADE = WEP_TIER4+4;
	public static final int CROSSBOW        = WEP_TIER4+5;
	public static final int KATANA          = WEP_TIER4+6;

	//tier 5 melee weapons
	private static final int WEP_TIER5       = WIDTH*7;
	/**
	 * Row 7 has base 112, and WAR_SCYTHE at +5 is 117.
	 */
	public static final int GREATSWORD      = WEP_TIER5+0;
	public static final int WAR_HAMMER      = WEP_TIER5+1;
	public static final int GLAIVE          = WEP_TIER5+2;
	public static final int GREATAXE        = WEP_TIER5+3;
	public static final int GREATSHIELD     = WEP_TIER5+4;
	public static final int WAR_SCYTHE      = WEP_TIER5+5;

	//bows and thrown weapons
	private static final int MISSILE_WEP     = WIDTH*8;
	/**
	 * Row 8 has base 128, so SPIRIT_BOW is 128. This group has 18 members, more than the 16 cells
	 * of one row.
	 */
	public static final int SPIRIT_BOW      = MISSILE_WEP+0;
	public static final int SPIRIT_ARROW    = MISSILE_WEP+1;
	public static final int THROWING_STONE  = MISSILE_WEP+2;
	public static final int THROWING_SPIKE  = MISSILE_WEP+3;
	public static final int THROWING_SPEAR  = MISSILE_WEP+4;
	public static final int FISHING_SPEAR   = MISSILE_WEP+5;
	public static final int JAVELIN         = MISSILE_WEP+6;
	public static final int KUNAI           = MISSILE_WEP+7;
	public static final int BOLAS           = MISSILE_WEP+8;
	public static final int THROWING_KNIFE  = MISSILE_WEP+9;
	public static final int THROWING_CLUB   = MISSILE_WEP+10;
	public static final int SHURIKEN        = MISSILE_WEP+11;
	public static final int TOMAHAWK        = MISSILE_WEP+12;
	public static final int HEAVY_BOOMERANG = MISSILE_WEP+13;
	public static final int TRIDENT         = MISSILE_WEP+14;
	public static final int THROWING_HAMMER = MISSILE_WEP+15;
	/**
	 * 128 + 16 = 144 is row 9, column 0, so FORCE_CUBE and DART (145) sit at the start of row 9.
	 * That row has no base constant of its own, and BOMBS begins at row 10, so no other constant
	 * takes ids 144 to 159.
	 */
	public static final int FORCE_CUBE      = MISSILE_WEP+16;
	public static final int DART            = MISSILE_WEP+17;

	//bombs
	private static final int BOMBS           = WIDTH*10;
	/**
	 * Row 10 has base 160, and FLASHBANG at +10 is 170.
	 */
	public static final int BOMB            = BOMBS+0;
	public static final int SMOKE_BOMB      = BOMBS+1;
	public static final int FIRE_BOMB       = BOMBS+2;
	public static final int FROST_BOMB      = BOMBS+3;
	public static final int REGROWTH_BOMB   = BOMBS+4;
	public static final int HOLY_BOMB       = BOMBS+5;
	public static final int WOOLY_BOMB      = BOMBS+6;
	public static final int SHRAPNEL_BOMB   = BOMBS+7;
	public static final int ARCANE_BOMB     = BOMBS+8;
	public static final int NOISEMAKER      = BOMBS+9;
	public static final int FLASHBANG       = BOMBS+10;

	//food
	private static final int FOOD            = WIDTH*11;
	/**
	 * Row 11 has base 176 and runs from BERRY at 176 to BLANDFRUIT at 186.
	 */
	public static final int BERRY           = FOOD+0;
	public static final int RATION          = FOOD+1;
	public static final int PASTY           = FOOD+2;
	public static final int MEAT            = FOOD+3;
	public static final int STEAK           = FOOD+4;
	public static final int STEWED          = FOOD+5;
	public static final int CARPACCIO       = FOOD+6;
	public static final int MEAT_PIE        = FOOD+7;
	public static final int SUPPLY_RATION   = FOOD+8;
	public static final int PHANTOM_MEAT    = FOOD+9;
	public static final int BLANDFRUIT      = FOOD+10;

	//seeds
	private static final int SEEDS           = WIDTH*12;
	/**
	 * Row 12 has base 192; only column 0 is named here.
	 */
	public static final int SEED_SUNGRASS   = SEEDS+0;

	//runestones
	private static final int STONES          = WIDTH*13;
	/**
	 * Row 13 has base 208; again only column 0 is named.
	 */
	public static final int STONE_BLINK     = STONES+0;

	//potions, by colour
	private static final int POTIONS         = WIDTH*14;
	/**
	 * Row 14 has base 224, and the twelve colours take ids 224 to 235.
	 */
	public static final int POTION_CRIMSON  = POTIONS+0;
	public static final int POTION_AMBER    = POTIONS+1;
	public static final int POTION_GOLDEN   = POTIONS+2;
	public static final int POTION_JADE     = POTIONS+3;
	public static final int POTION_TURQUOISE = POTIONS+4;
	public static final int POTION_AZURE    = POTIONS+5;
	public static final int POTION_INDIGO   = POTIONS+6;
	public static final int POTION_MAGENTA  = POTIONS+7;
	public static final int POTION_BISTRE   = POTIONS+8;
	public static final int POTION_CHARCOAL = POTIONS+9;
	public static final int POTION_SILVER   = POTIONS+10;
	public static final int POTION_IVORY    = POTIONS+11;
	/**
	 * Shares the potion row at column 12, id 236, right after the last colour.
	 */
	public static final int EXOTIC_CRYSTALS = POTIONS+12;

	//brews
	private static final int BREWS           = WIDTH*15;
	/**
	 * Row 15 has base 240 and runs from BREW_AQUA at 240 to BREW_UNSTABLE at 245.
	 */
	public static final int BREW_AQUA       = BREWS+0;
	public static final int BREW_BLIZZARD   = BREWS+1;
	public static final int BREW_INFERNAL   = BREWS+2;
	public static final int BREW_CAUSTIC    = BREWS+3;
	public static final int BREW_SHOCKING   = BREWS+4;
	public static final int BREW_UNSTABLE   = BREWS+5;

	//elixirs
	private static final int ELIXIRS         = WIDTH*16;
	/**
	 * Row 16 has base 256, and ELIXIR_TOXIC at +7 is 263.
	 */
	public static final int ELIXIR_AQUA     = ELIXIRS+0;
	public static final int ELIXIR_ARCANE   = ELIXIRS+1;
	public static final int ELIXIR_DRAGON   = ELIXIRS+2;
	public static final int ELIXIR_FEATHER  = ELIXIRS+3;
	public static final int ELIXIR_HONEY    = ELIXIRS+4;
	public static final int ELIXIR_ICY      = ELIXIRS+5;
	public static final int ELIXIR_MIGHT    = ELIXIRS+6;
	public static final int ELIXIR_TOXIC    = ELIXIRS+7;

	//scrolls, by rune
	private static final int SCROLLS         = WIDTH*17;
	/**
	 * Row 17 has base 272, and its twelve runes take ids 272 to 283.
	 */
	public static final int SCROLL_KAUNAN   = SCROLLS+0;
	public static final int SCROLL_SOWILO   = SCROLLS+1;
	public static final int SCROLL_LAGUZ    = SCROLLS+2;
	public static final int SCROLL_YNGVI    = SCROLLS+3;
	public static final int SCROLL_GYFU     = SCROLLS+4;
	public static final int SCROLL_RAIDO    = SCROLLS+5;
	public static final int SCROLL_ISAZ     = SCROLLS+6;
	public static final int SCROLL_MANNAZ   = SCROLLS+7;
	public static final int SCROLL_NAUDIZ   = SCROLLS+8;
	public static final int SCROLL_BERKANAN = SCROLLS+9;
	public static final int SCROLL_ODAL     = SCROLLS+10;
	public static final int SCROLL_TIWAZ    = SCROLLS+11;

	//exotic scrolls, by rune
	private static final int EXOTIC_SCROLLS  = WIDTH*18;
	/**
	 * Row 18 has base 288 and keeps the rune order of row 17. Each exotic id is therefore its
	 * plain scroll's id plus WIDTH: EXOTIC_KAUNAN 288 = SCROLL_KAUNAN 272 + 16.
	 */
	public static final int EXOTIC_KAUNAN   = EXOTIC_SCROLLS+0;
	public static final int EXOTIC_SOWILO   = EXOTIC_SCROLLS+1;
	public static final int EXOTIC_LAGUZ    = EXOTIC_SCROLLS+2;
	public static final int EXOTIC_YNGVI    = EXOTIC_SCROLLS+3;
	public static final int EXOTIC_GYFU     = EXOTIC_SCROLLS+4;
	public static final int EXOTIC_RAIDO    = EXOTIC_SCROLLS+5;
	public static final int EXOTIC_ISAZ     = EXOTIC_SCROLLS+6;
	public static final int EXOTIC_MANNAZ   = EXOTIC_SCROLLS+7;
	public static final int EXOTIC_NAUDIZ   = EXOTIC_SCROLLS+8;
	public static final int EXOTIC_BERKANAN = EXOTIC_SCROLLS+9;
	public static final int EXOTIC_ODAL     = EXOTIC_SCROLLS+10;
	public static final int EXOTIC_TIWAZ    = EXOTIC_SCROLLS+11;

	//spells
	private static final int SPELLS          = WIDTH*19;
	/**
	 * Row 19 has base 304, and UNSTABLE_SPELL at +9 is 313.
	 */
	public static final int ALCHEMIZE       = SPELLS+0;
	public static final int CURSE_INFUSE    = SPELLS+1;
	public static final int MAGIC_INFUSE    = SPELLS+2;
	public static final int PHASE_SHIFT     = SPELLS+3;
	public static final int RECYCLE         = SPELLS+4;
	public static final int TELE_GRAB       = SPELLS+5;
	public static final int SUMMON_ELE      = SPELLS+6;
	public static final int WILD_ENERGY     = SPELLS+7;
	public static final int RECLAIM_TRAP    = SPELLS+8;
	public static final int UNSTABLE_SPELL  = SPELLS+9;

	//rings and artifacts
	private static final int JEWELRY         = WIDTH*20;
	/**
	 * Row 20 has base 320, holding ARTIFACT_CLOAK at 320 and ARTIFACT_BEACON at 321, away from the
	 * artifacts row 24.
	 */
	public static final int ARTIFACT_CLOAK  = JEWELRY+0;
	public static final int ARTIFACT_BEACON = JEWELRY+1;

	//armor
	private static final int ARMOR           = WIDTH*21;
	/**
	 * Row 21 has base 336 and runs from ARMOR_CLOTH at 336 to ARMOR_WARRIOR at 341.
	 */
	public static final int ARMOR_CLOTH     = ARMOR+0;
	public static final int ARMOR_LEATHER   = ARMOR+1;
	public static final int ARMOR_MAIL      = ARMOR+2;
	public static final int ARMOR_SCALE     = ARMOR+3;
	public static final int ARMOR_PLATE     = ARMOR+4;
	public static final int ARMOR_WARRIOR   = ARMOR+5;

	//wands
	private static final int WANDS           = WIDTH*22;
	/**
	 * Row 22 has base 352, and WAND_WARDING at +5 is 357.
	 */
	public static final int WAND_FIREBOLT   = WANDS+0;
	public static final int WAND_LIGHTNING  = WANDS+1;
	public static final int WAND_BLAST_WAVE = WANDS+2;
	public static final int WAND_PRISMATIC_LIGHT = WANDS+3;
	public static final int WAND_LIVING_EARTH = WANDS+4;
	public static final int WAND_WARDING    = WANDS+5;

	//rings (one gem per run, contiguous)
	private static final int RINGS           = WIDTH*23;
	/**
	 * Row 23 has base 368, and its twelve gems take ids 368 to 379.
	 */
	public static final int RING_GARNET     = RINGS+0;
	public static final int RING_RUBY       = RINGS+1;
	public static final int RING_TOPAZ      = RINGS+2;
	public static final int RING_EMERALD    = RINGS+3;
	public static final int RING_ONYX       = RINGS+4;
	public static final int RING_OPAL       = RINGS+5;
	public static final int RING_TOURMALINE = RINGS+6;
	public static final int RING_SAPPHIRE   = RINGS+7;
	public static final int RING_AMETHYST   = RINGS+8;
	public static final int RING_QUARTZ     = RINGS+9;
	public static final int RING_AGATE      = RINGS+10;
	/**
	 * The last gem, 379, is row 23, column 11, so columns 12 to 15 of this row are unnamed.
	 */
	public static final int RING_DIAMOND    = RINGS+11;

	//artifacts
	private static final int ARTIFACTS       = WIDTH*24;
	/**
	 * Row 24 has base 384, and PETAL at +11 is 395.
	 */
	public static final int ARTIFACT_TOOLKIT = ARTIFACTS+0;
	public static final int ARTIFACT_CAPE   = ARTIFACTS+1;
	public static final int ARTIFACT_CHALICE1 = ARTIFACTS+2;
	public static final int ARTIFACT_ROSE1  = ARTIFACTS+3;
	public static final int ARTIFACT_CHAINS = ARTIFACTS+4;
	public static final int ARTIFACT_HORN1  = ARTIFACTS+5;
	public static final int ARTIFACT_ARMBAND = ARTIFACTS+6;
	public static final int ARTIFACT_SANDALS = ARTIFACTS+7;
	public static final int ARTIFACT_TALISMAN = ARTIFACTS+8;
	public static final int ARTIFACT_HOURGLASS = ARTIFACTS+9;
	public static final int ARTIFACT_SPELLBOOK = ARTIFACTS+10;
	public static final int PETAL           = ARTIFACTS+11;

	//trinkets
	private static final int TRINKETS        = WIDTH*25;
	/**
	 * Row 25 has base 400, and its sixteen members fill it exactly: TRINKET_CATA at +15 is 415, in
	 * the last column.
	 */
	public static final int RAT_SKULL       = TRINKETS+0;
	public static final int PARCHMENT_SCRAP = TRINKETS+1;
	public static final int PETRIFIED_SEED  = TRINKETS+2;
	public static final int CLOVER          = TRINKETS+3;
	public static final int MOSSY_CLUMP     = TRINKETS+4;
	public static final int BLOOD_VIAL      = TRINKETS+5;
	public static final int MIMIC_TOOTH     = TRINKETS+6;
	public static final int EYE_OF_NEWT     = TRINKETS+7;
	public static final int WONDROUS_RESIN  = TRINKETS+8;
	public static final int SALT_CUBE       = TRINKETS+9;
	public static final int TRAP_MECHANISM  = TRINKETS+10;
	public static final int OBLIVION_SHARD  = TRINKETS+11;
	public static final int CHAOTIC_CENSER  = TRINKETS+12;
	public static final int FERRET_TUFT     = TRINKETS+13;
	public static final int SPYGLASS        = TRINKETS+14;
	public static final int TRINKET_CATA    = TRINKETS+15;

	//bags, keys, quest items, journal pages
	private static final int BAGS_QUEST      = WIDTH*26;
	/**
	 * Row 26 has base 416 and is the last row in use, running from BACKPACK at 416 to GUIDE_PAGE
	 * at 425.
	 */
	public static final int BACKPACK        = BAGS_QUEST+0;
	public static final int GUN_BAG         = BAGS_QUEST+1;
	public static final int DANMAKU_BAG     = BAGS_QUEST+2;
	public static final int IRON_KEY        = BAGS_QUEST+3;
	public static final int PICKAXE         = BAGS_QUEST+4;
	public static final int GOO_BLOB        = BAGS_QUEST+5;
	public static final int METAL_SHARD     = BAGS_QUEST+6;
	public static final int PAPER_SCRAP     = BAGS_QUEST+7;
	public static final int ALCH_PAGE       = BAGS_QUEST+8;
	public static final int GUIDE_PAGE      = BAGS_QUEST+9;

	/**
	 * Small 8x8 marks drawn over potions and scrolls, on "sprites/item_icons.png", 16 per row
	 * (5 rows in all).
	 */
	public static class Icons {

		/**
		 * Icons per row. This field hides the outer WIDTH, so every base inside Icons uses this
		 * one; both are 16, so the ids come out the same either way.
		 */
		private static final int WIDTH = 16;
		/**
		 * Icons are 8x8, so an id maps to pixel (column * 8, row * 8) rather than column * 16.
		 */
		public static final int SIZE = 8;

		/**
		 * Uses the same row-major ids as the main film: POTION_HEALING, 36, is row 2, column 4,
		 * and starts at pixel (32, 16).
		 */
		public static TextureFilm film = new TextureFilm( "sprites/item_icons.png", SIZE, SIZE );

		//scrolls
		private static final int SCROLLS         = WIDTH*0;
		/**
		 * Icons.SCROLLS hides the outer SCROLLS, so SCROLL_UPGRADE is 0, not 272; the twelve
		 * scroll icons take ids 0 to 11.
		 */
		public static final int SCROLL_UPGRADE  = SCROLLS+0;
		public static final int SCROLL_IDENTIFY = SCROLLS+1;
		public static final int SCROLL_REMCURSE = SCROLLS+2;
		public static final int SCROLL_MIRRORIMG = SCROLLS+3;
		public static final int SCROLL_RECHARGE = SCROLLS+4;
		public static final int SCROLL_TELEPORT = SCROLLS+5;
		public static final int SCROLL_LULLABY  = SCROLLS+6;
		public static final int SCROLL_MAGICMAP = SCROLLS+7;
		public static final int SCROLL_RAGE     = SCROLLS+8;
		public static final int SCROLL_RETRIB   = SCROLLS+9;
		public static final int SCROLL_TERROR   = SCROLLS+10;
		public static final int SCROLL_TRANSMUTE = SCROLLS+11;

		//exotic scrolls
		private static final int EXOTIC_SCROLLS  = WIDTH*1;
		/**
		 * Row 1 has base 16 and takes ids 16 to 27, in this class's own row layout.
		 */
		public static final int SCROLL_ENCHANT  = EXOTIC_SCROLLS+0;
		public static final int SCROLL_DIVINATE = EXOTIC_SCROLLS+1;
		public static final int SCROLL_ANTIMAGIC = EXOTIC_SCROLLS+2;
		public static final int SCROLL_PRISIMG  = EXOTIC_SCROLLS+3;
		public static final int SCROLL_MYSTENRG = EXOTIC_SCROLLS+4;
		public static final int SCROLL_PASSAGE  = EXOTIC_SCROLLS+5;
		public static final int SCROLL_SIREN    = EXOTIC_SCROLLS+6;
		public static final int SCROLL_FORESIGHT = EXOTIC_SCROLLS+7;
		public static final int SCROLL_CHALLENGE = EXOTIC_SCROLLS+8;
		public static final int SCROLL_PSIBLAST = EXOTIC_SCROLLS+9;
		public static final int SCROLL_DREAD    = EXOTIC_SCROLLS+10;
		public static final int SCROLL_METAMORPH = EXOTIC_SCROLLS+11;

		//potions
		private static final int POTIONS         = WIDTH*2;
		/**
		 * Row 2 has base 32 and runs from POTION_STRENGTH at 32 to POTION_EXP at 43.
		 */
		public static final int POTION_STRENGTH = POTIONS+0;
		public static final int POTION_LIQFLAME = POTIONS+1;
		public static final int POTION_TOXICGAS = POTIONS+2;
		public static final int POTION_PARAGAS  = POTIONS+3;
		public static final int POTION_HEALING  = POTIONS+4;
		public static final int POTION_MINDVIS  = POTIONS+5;
		public static final int POTION_FROST    = POTIONS+6;
		public static final int POTION_HASTE    = POTIONS+7;
		public static final int POTION_INVIS    = POTIONS+8;
		public static final int POTION_LEVITATE = POTIONS+9;
		public static final int POTION_PURITY   = POTIONS+10;
		public static final int POTION_EXP      = POTIONS+11;

		//exotic potions
		private static final int EXOTIC_POTIONS  = WIDTH*3;
		/**
		 * Row 3 has base 48, and only ids 48 and 49 are named.
		 */
		public static final int POTION_MASTERY  = EXOTIC_POTIONS+0;
		public static final int POTION_SHROUDFOG = EXOTIC_POTIONS+1;

		//marks of the enhanced potions
		private static final int ENH_POTIONS     = WIDTH*4;
		/**
		 * Row 4 has base 64 and holds twelve marks, ids 64 to 75. POTION_ENH_TOXICGAS, at 75,
		 * starts at pixel (88, 32).
		 */
		public static final int POTION_ENH_STRENGTH = ENH_POTIONS+0;
		public static final int POTION_ENH_HEALING = ENH_POTIONS+1;
		public static final int POTION_ENH_EXP  = ENH_POTIONS+2;
		public static final int POTION_ENH_FROST = ENH_POTIONS+3;
		public static final int POTION_ENH_HASTE = ENH_POTIONS+4;
		public static final int POTION_ENH_INVIS = ENH_POTIONS+5;
		public static final int POTION_ENH_LEVITATE = ENH_POTIONS+6;
		public static final int POTION_ENH_LIQFLAME = ENH_POTIONS+7;
		public static final int POTION_ENH_MINDVIS = ENH_POTIONS+8;
		public static final int POTION_ENH_PARAGAS = ENH_POTIONS+9;
		public static final int POTION_ENH_PURITY = ENH_POTIONS+10;
		public static final int POTION_ENH_TOXICGAS = ENH_POTIONS+11;

	}
}
