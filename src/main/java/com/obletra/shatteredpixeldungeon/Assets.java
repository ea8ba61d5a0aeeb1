/*
 * Holds sound asset paths as string literals in a nested Sounds class: single sounds under
 * sounds/, groups of variant files as String arrays under fpd/mp3/, and one array naming every
 * path. Nothing here is computed or checked, so a path that names no file still compiles. The
 * class keeps no state besides these constants, and callers read the fields directly in any order.
 */
package com.obletra.shatteredpixeldungeon;

/**
 * Asset paths, relative to the assets root, grouped by kind.
 */
public class Assets {

    /**
     * Sound assets as relative path strings. The arrays above all hold several variant files of one
     * sound each, and the last array lists every path.
     */
    public static class Sounds {
        // Single sounds, with the paths of the "all" list below.
        public static final String ATK_SPIRITBOW = "sounds/atk_spiritbow.mp3";
        /**
         * Every single constant is sounds/ plus its field name in lower case plus .mp3, e.g.
         * HIT_ARROW is sounds/hit_arrow.mp3. Nothing enforces that match, so a new constant can
         * break it and still compile.
         */
        public static final String BLAST = "sounds/blast.mp3";
        public static final String BURNING = "sounds/burning.mp3";
        public static final String CHALLENGE = "sounds/challenge.mp3";
        public static final String CHARGEUP = "sounds/chargeup.mp3";
        public static final String CHARMS = "sounds/charms.mp3";
        /**
         * The single constants run in alphabetical order by field name, while all begins with
         * sounds/click.mp3 and follows another order, so a position in one tells nothing about a
         * position in the other.
         */
        public static final String CLICK = "sounds/click.mp3";
        public static final String DRINK = "sounds/drink.mp3";
        public static final String GAS = "sounds/gas.mp3";
        /**
         * HIT and its six HIT_ constants are separate fields. No array here groups them the way
         * the fpd variants are grouped.
         */
        public static final String HIT = "sounds/hit.mp3";
        public static final String HIT_ARROW = "sounds/hit_arrow.mp3";
        public static final String HIT_CRUSH = "sounds/hit_crush.mp3";
        public static final String HIT_MAGIC = "sounds/hit_magic.mp3";
        public static final String HIT_PARRY = "sounds/hit_parry.mp3";
        public static final String HIT_SLASH = "sounds/hit_slash.mp3";
        public static final String HIT_STAB = "sounds/hit_stab.mp3";
        public static final String ITEM = "sounds/item.mp3";
        public static final String LEVELUP = "sounds/levelup.mp3";
        public static final String MELD = "sounds/meld.mp3";
        public static final String MISS = "sounds/miss.mp3";
        public static final String PLANT = "sounds/plant.mp3";
        public static final String SHATTER = "sounds/shatter.mp3";
        public static final String TRAMPLE = "sounds/trample.mp3";
        public static final String UNLOCK = "sounds/unlock.mp3";
        /**
         * all also lists sounds/ files that have no constant in this class, such as
         * sounds/badge.mp3, sounds/gold.mp3 and sounds/hit_strong.mp3; in this class those paths
         * appear only as entries of all.
         */
        public static final String ZAP = "sounds/zap.mp3";
        /**
         * Group arrays are two or three entries long. Pick a variant by an index below length rather
         * than assuming a fixed count.
         */
        public static final String[] FPD_CT_PAPER_BLADES = new String[]{"fpd/mp3/boss/ct_paper_blade_1.mp3", "fpd/mp3/boss/ct_paper_blade_2.mp3", "fpd/mp3/boss/ct_paper_blade_3.mp3"};
        /**
         * PAPER_TIDES holds two entries against the three of PAPER_BLADES, so index 2 is valid for
         * blades but throws ArrayIndexOutOfBoundsException on tides.
         */
        public static final String[] FPD_CT_PAPER_TIDES = new String[]{"fpd/mp3/boss/ct_paper_tide_1.mp3", "fpd/mp3/boss/ct_paper_tide_2.mp3"};
        public static final String[] FPD_CT_PEN_STROKES = new String[]{"fpd/mp3/boss/ct_pen_stroke_1.mp3", "fpd/mp3/boss/ct_pen_stroke_2.mp3", "fpd/mp3/boss/ct_pen_stroke_3.mp3"};
        /**
         * Among these four groups, PAPER_BLADES and PEN_STROKES hold three files and PAPER_TIDES
         * and PEN_CRESCENTS hold two, each numbered from _1 with no gaps.
         */
        public static final String[] FPD_CT_PEN_CRESCENTS = new String[]{"fpd/mp3/boss/ct_pen_crescent_1.mp3", "fpd/mp3/boss/ct_pen_crescent_2.mp3"};
        /**
         * The first file has no _1 suffix but the second ends in _2, so these names cannot be built by
         * appending an index to a base name.
         */
        public static final String[] FPD_CT_BOOK_CLAPS = new String[]{"fpd/mp3/boss/ct_book_clap.mp3", "fpd/mp3/boss/ct_book_clap_2.mp3"};
        /**
         * This pair is named the same way as the book clap pair: the first file is unsuffixed.
         */
        public static final String[] FPD_CT_SKY_NIB_PLUNGES = new String[]{"fpd/mp3/boss/ct_sky_nib_plunge.mp3", "fpd/mp3/boss/ct_sky_nib_plunge_2.mp3"};
        /**
         * INK_PAPER_CROSSES and PULLEY_CHAIN_SWAPS follow the same unsuffixed-then-_2 pattern as
         * the two pairs just above.
         */
        public static final String[] FPD_CT_INK_PAPER_CROSSES = new String[]{"fpd/mp3/boss/ct_ink_paper_cross.mp3", "fpd/mp3/boss/ct_ink_paper_cross_2.mp3"};
        public static final String[] FPD_CT_PULLEY_CHAIN_SWAPS = new String[]{"fpd/mp3/boss/ct_pulley_chain_swap.mp3", "fpd/mp3/boss/ct_pulley_chain_swap_2.mp3"};
        /**
         * WET_INK_STEPS and DRIFT_PAPER_SLIDES go back to _1 and _2, so both numbering schemes sit
         * side by side in boss/.
         */
        public static final String[] FPD_CT_WET_INK_STEPS = new String[]{"fpd/mp3/boss/ct_wet_ink_step_1.mp3", "fpd/mp3/boss/ct_wet_ink_step_2.mp3"};
        public static final String[] FPD_CT_DRIFT_PAPER_SLIDES = new String[]{"fpd/mp3/boss/ct_drift_paper_slide_1.mp3", "fpd/mp3/boss/ct_drift_paper_slide_2.mp3"};
        /**
         * The YHQ_ and ANA_ files sit in forest and jungle subfolders under boss/, while the CT_ files
         * above sit directly in boss/.
         */
        public static final String[] FPD_YHQ_VINE_WHIPS = new String[]{"fpd/mp3/boss/forest/yhq_vine_whip_1.mp3", "fpd/mp3/boss/forest/yhq_vine_whip_2.mp3"};
        /**
         * Each YHQ_ group pairs a _1 file with a _2 file. Other forest boss files, such as
         * yhq_vine_warn.mp3 and yhq_defeat.mp3, appear in all without a group.
         */
        public static final String[] FPD_YHQ_TENTACLE_SEALS = new String[]{"fpd/mp3/boss/forest/yhq_tentacle_seal_1.mp3", "fpd/mp3/boss/forest/yhq_tentacle_seal_2.mp3"};
        public static final String[] FPD_YHQ_FLESH_WALLS = new String[]{"fpd/mp3/boss/forest/yhq_flesh_wall_1.mp3", "fpd/mp3/boss/forest/yhq_flesh_wall_2.mp3"};
        /**
         * Each ANA_ group holds exactly two files, _1 then _2, in boss/jungle/. Single jungle boss
         * files such as ana_swallow.mp3 are listed only in all.
         */
        public static final String[] FPD_ANA_THRASH_MUDS = new String[]{"fpd/mp3/boss/jungle/ana_thrash_mud_1.mp3", "fpd/mp3/boss/jungle/ana_thrash_mud_2.mp3"};
        public static final String[] FPD_ANA_TAIL_SWEEPS = new String[]{"fpd/mp3/boss/jungle/ana_tail_sweep_1.mp3", "fpd/mp3/boss/jungle/ana_tail_sweep_2.mp3"};
        public static final String[] FPD_ANA_COIL_TIGHTENS = new String[]{"fpd/mp3/boss/jungle/ana_coil_tighten_1.mp3", "fpd/mp3/boss/jungle/ana_coil_tighten_2.mp3"};
        public static final String[] FPD_ANA_SCALE_BREAKS = new String[]{"fpd/mp3/boss/jungle/ana_scale_break_1.mp3", "fpd/mp3/boss/jungle/ana_scale_break_2.mp3"};
        public static final String[] FPD_ANA_ROLL_CRUSHES = new String[]{"fpd/mp3/boss/jungle/ana_roll_crush_1.mp3", "fpd/mp3/boss/jungle/ana_roll_crush_2.mp3"};
        /**
         * The EIV_ groups sit in fpd/mp3/eiv/, outside both boss/ and mobs/, and each pairs a _1
         * file with a _2 file.
         */
        public static final String[] FPD_EIV_WATCH_HITS = new String[]{"fpd/mp3/eiv/eiv_watch_hit_1.mp3", "fpd/mp3/eiv/eiv_watch_hit_2.mp3"};
        public static final String[] FPD_EIV_MIRROR_REFLECTS = new String[]{"fpd/mp3/eiv/eiv_mirror_reflect_1.mp3", "fpd/mp3/eiv/eiv_mirror_reflect_2.mp3"};
        public static final String[] FPD_EIV_VECTOR_INVERTS = new String[]{"fpd/mp3/eiv/eiv_vector_invert_1.mp3", "fpd/mp3/eiv/eiv_vector_invert_2.mp3"};
        /**
         * The DMK_ groups sit in fpd/mp3/danmaku/. ORBS and BLADES hold three files, and BLOOMS,
         * WHIRLS and VOLLEYS hold two, so a shared index bound fits only the smaller groups.
         */
        public static final String[] FPD_DMK_ORBS = new String[]{"fpd/mp3/danmaku/dmk_orb_1.mp3", "fpd/mp3/danmaku/dmk_orb_2.mp3", "fpd/mp3/danmaku/dmk_orb_3.mp3"};
        public static final String[] FPD_DMK_BLOOMS = new String[]{"fpd/mp3/danmaku/dmk_bloom_1.mp3", "fpd/mp3/danmaku/dmk_bloom_2.mp3"};
        public static final String[] FPD_DMK_BLADES = new String[]{"fpd/mp3/danmaku/dmk_blade_1.mp3", "fpd/mp3/danmaku/dmk_blade_2.mp3", "fpd/mp3/danmaku/dmk_blade_3.mp3"};
        public static final String[] FPD_DMK_WHIRLS = new String[]{"fpd/mp3/danmaku/dmk_whirl_1.mp3", "fpd/mp3/danmaku/dmk_whirl_2.mp3"};
        public static final String[] FPD_DMK_VOLLEYS = new String[]{"fpd/mp3/danmaku/dmk_volley_1.mp3", "fpd/mp3/danmaku/dmk_volley_2.mp3"};
        /**
         * The FM_ groups live in mobs/forest/, not in the boss/forest/ of the YHQ_ groups, so two
         * different folders are both named forest.
         */
        public static final String[] FPD_FM_FLUFF_PUFFS = new String[]{"fpd/mp3/mobs/forest/fm_fluff_puff_1.mp3", "fpd/mp3/mobs/forest/fm_fluff_puff_2.mp3"};
        /**
         * all also holds variant files that have no group in this class, such as
         * ct_meridian_chime_sweep with its _2 file. Within every pair or triple, all lists the
         * files in the same order as the group arrays, _1 or the unsuffixed file first.
         */
        public static final String[] FPD_FM_SPORE_CLOUDS = new String[]{"fpd/mp3/mobs/forest/fm_spore_cloud_1.mp3", "fpd/mp3/mobs/forest/fm_spore_cloud_2.mp3"};
        /**
         * Every path in the group arrays above is repeated here as a separate literal. Nothing links
         * the two, so renaming, adding or removing a variant means editing both the group and this
         * list.
         */
        public static final String[] all = new String[]{"sounds/click.mp3", "sounds/badge.mp3", "sounds/gold.mp3", "sounds/door_open.mp3", "sounds/unlock.mp3", "sounds/item.mp3", "sounds/dewdrop.mp3", "sounds/step.mp3", "sounds/water.mp3", "sounds/grass.mp3", "sounds/trample.mp3", "sounds/sturdy.mp3", "sounds/hit.mp3", "sounds/miss.mp3", "sounds/hit_slash.mp3", "sounds/hit_stab.mp3", "sounds/hit_crush.mp3", "sounds/hit_magic.mp3", "sounds/hit_strong.mp3", "sounds/hit_parry.mp3", "sounds/hit_arrow.mp3", "sounds/atk_spiritbow.mp3", "sounds/atk_crossbow.mp3", "sounds/health_warn.mp3", "sounds/health_critical.mp3", "sounds/descend.mp3", "sounds/eat.mp3", "sounds/read.mp3", "sounds/lullaby.mp3", "sounds/drink.mp3", "sounds/shatter.mp3", "sounds/zap.mp3", "sounds/lightning.mp3", "sounds/levelup.mp3", "sounds/death.mp3", "sounds/challenge.mp3", "sounds/cursed.mp3", "sounds/trap.mp3", "sounds/evoke.mp3", "sounds/tomb.mp3", "sounds/alert.mp3", "sounds/meld.mp3", "sounds/boss.mp3", "sounds/blast.mp3", "sounds/plant.mp3", "sounds/ray.mp3", "sounds/beacon.mp3", "sounds/teleport.mp3", "sounds/charms.mp3", "sounds/mastery.mp3", "sounds/puff.mp3", "sounds/rocks.mp3", "sounds/burning.mp3", "sounds/falling.mp3", "sounds/ghost.mp3", "sounds/secret.mp3", "sounds/bones.mp3", "sounds/bee.mp3", "sounds/degrade.mp3", "sounds/mimic.mp3", "sounds/debuff.mp3", "sounds/chargeup.mp3", "sounds/gas.mp3", "sounds/chains.mp3", "sounds/scan.mp3", "sounds/sheep.mp3", "sounds/mine.mp3", "fpd/mp3/yali_make_money.mp3", "fpd/mp3/yali_burn_core.mp3", "fpd/mp3/yali_cyber_mount.mp3", "fpd/mp3/yali_engine.mp3", "fpd/mp3/guns/pistol_medium_shot.mp3", "fpd/mp3/guns/pistol_heavy_shot.mp3", "fpd/mp3/guns/pistol_reload.mp3", "fpd/mp3/guns/henry_rifle_reload.mp3", "fpd/mp3/guns/pistol_light_shot.mp3", "fpd/mp3/guns/rifle_reload.mp3", "fpd/mp3/guns/laser_weapon_charge.mp3", "fpd/mp3/guns/sniper_shot.mp3", "fpd/mp3/guns/hunting_rifle_reload.mp3", "fpd/mp3/guns/hunting_rifle_shot.mp3", "fpd/mp3/guns/weiss_rifle_reload.mp3", "fpd/mp3/guns/shotgun_shot.mp3", "fpd/mp3/mobs/howler_monkey_roar.mp3", "fpd/mp3/boss/ct_paper_blade_1.mp3", "fpd/mp3/boss/ct_paper_blade_2.mp3", "fpd/mp3/boss/ct_paper_blade_3.mp3", "fpd/mp3/boss/ct_paper_tide_1.mp3", "fpd/mp3/boss/ct_paper_tide_2.mp3", "fpd/mp3/boss/ct_pen_stroke_1.mp3", "fpd/mp3/boss/ct_pen_stroke_2.mp3", "fpd/mp3/boss/ct_pen_stroke_3.mp3", "fpd/mp3/boss/ct_pen_crescent_1.mp3", "fpd/mp3/boss/ct_pen_crescent_2.mp3", "fpd/mp3/boss/ct_book_clap.mp3", "fpd/mp3/boss/ct_book_clap_2.mp3", "fpd/mp3/boss/ct_sky_nib_plunge.mp3", "fpd/mp3/boss/ct_sky_nib_plunge_2.mp3", "fpd/mp3/boss/ct_ink_paper_cross.mp3", "fpd/mp3/boss/ct_ink_paper_cross_2.mp3", "fpd/mp3/boss/ct_pulley_chain_swap.mp3", "fpd/mp3/boss/ct_pulley_chain_swap_2.mp3", "fpd/mp3/boss/ct_meridian_chime_sweep.mp3", "fpd/mp3/boss/ct_meridian_chime_sweep_2.mp3", "fpd/mp3/boss/ct_chain_snap_p2.mp3", "fpd/mp3/boss/ct_sky_nib_lock_warn.mp3", "fpd/mp3/boss/ct_wet_ink_step_1.mp3", "fpd/mp3/boss/ct_wet_ink_step_2.mp3", "fpd/mp3/boss/ct_drift_paper_slide_1.mp3", "fpd/mp3/boss/ct_drift_paper_slide_2.mp3", "fpd/mp3/boss/ct_origami_rise.mp3", "fpd/mp3/boss/ct_origami_deflect.mp3", "fpd/mp3/boss/ct_origami_ink_soak.mp3", "fpd/mp3/boss/ct_pendulum_zero.mp3", "fpd/mp3/boss/ct_gate_seal.mp3", "fpd/mp3/boss/ct_boss_defeat.mp3", "fpd/mp3/boss/forest/yhq_vine_warn.mp3", "fpd/mp3/boss/forest/yhq_vine_whip_1.mp3", "fpd/mp3/boss/forest/yhq_vine_whip_2.mp3", "fpd/mp3/boss/forest/yhq_tentacle_seal_1.mp3", "fpd/mp3/boss/forest/yhq_tentacle_seal_2.mp3", "fpd/mp3/boss/forest/yhq_flesh_wall_1.mp3", "fpd/mp3/boss/forest/yhq_flesh_wall_2.mp3", "fpd/mp3/boss/forest/yhq_flesh_crush.mp3", "fpd/mp3/boss/forest/yhq_stump_hit.mp3", "fpd/mp3/boss/forest/yhq_stump_break.mp3", "fpd/mp3/boss/forest/yhq_phase2_shift.mp3", "fpd/mp3/boss/forest/yhq_defeat.mp3", "fpd/mp3/boss/jungle/ana_roar_wake.mp3", "fpd/mp3/boss/jungle/ana_dive_submerge.mp3", "fpd/mp3/boss/jungle/ana_dash_lunge.mp3", "fpd/mp3/boss/jungle/ana_thrash_mud_1.mp3", "fpd/mp3/boss/jungle/ana_thrash_mud_2.mp3", "fpd/mp3/boss/jungle/ana_tail_sweep_1.mp3", "fpd/mp3/boss/jungle/ana_tail_sweep_2.mp3", "fpd/mp3/boss/jungle/ana_coil_tighten_1.mp3", "fpd/mp3/boss/jungle/ana_coil_tighten_2.mp3", "fpd/mp3/boss/jungle/ana_scale_break_1.mp3", "fpd/mp3/boss/jungle/ana_scale_break_2.mp3", "fpd/mp3/boss/jungle/ana_molt_split.mp3", "fpd/mp3/boss/jungle/ana_molt_crawl.mp3", "fpd/mp3/boss/jungle/ana_roll_crush_1.mp3", "fpd/mp3/boss/jungle/ana_roll_crush_2.mp3", "fpd/mp3/boss/jungle/ana_swallow.mp3", "fpd/mp3/boss/jungle/ana_belly_acid.mp3", "fpd/mp3/boss/jungle/ana_belly_spit.mp3", "fpd/mp3/boss/jungle/ana_defeat.mp3", "fpd/mp3/eiv/eiv_watch_throw.mp3", "fpd/mp3/eiv/eiv_watch_hit_1.mp3", "fpd/mp3/eiv/eiv_watch_hit_2.mp3", "fpd/mp3/eiv/eiv_watch_catch.mp3", "fpd/mp3/eiv/eiv_dust_chain.mp3", "fpd/mp3/eiv/eiv_dust_puff.mp3", "fpd/mp3/eiv/eiv_thread_cast.mp3", "fpd/mp3/eiv/eiv_thread_tug.mp3", "fpd/mp3/eiv/eiv_needle_pierce.mp3", "fpd/mp3/eiv/eiv_dust_dash_slash.mp3", "fpd/mp3/eiv/eiv_thread_ult_burst.mp3", "fpd/mp3/eiv/eiv_time_rewind.mp3", "fpd/mp3/eiv/eiv_spirit_absorb.mp3", "fpd/mp3/eiv/eiv_crystal_rise.mp3", "fpd/mp3/eiv/eiv_crystal_refract.mp3", "fpd/mp3/eiv/eiv_crystal_shatter.mp3", "fpd/mp3/eiv/eiv_mirror_cast.mp3", "fpd/mp3/eiv/eiv_mirror_reflect_1.mp3", "fpd/mp3/eiv/eiv_mirror_reflect_2.mp3", "fpd/mp3/eiv/eiv_mirror_crack.mp3", "fpd/mp3/eiv/eiv_mirror_shatter.mp3", "fpd/mp3/eiv/eiv_vector_deploy.mp3", "fpd/mp3/eiv/eiv_vector_invert_1.mp3", "fpd/mp3/eiv/eiv_vector_invert_2.mp3", "fpd/mp3/eiv/eiv_vector_collide.mp3", "fpd/mp3/eiv/eiv_vector_collapse.mp3", "fpd/mp3/danmaku/dmk_orb_1.mp3", "fpd/mp3/danmaku/dmk_orb_2.mp3", "fpd/mp3/danmaku/dmk_orb_3.mp3", "fpd/mp3/danmaku/dmk_bloom_1.mp3", "fpd/mp3/danmaku/dmk_bloom_2.mp3", "fpd/mp3/danmaku/dmk_blade_1.mp3", "fpd/mp3/danmaku/dmk_blade_2.mp3", "fpd/mp3/danmaku/dmk_blade_3.mp3", "fpd/mp3/danmaku/dmk_whirl_1.mp3", "fpd/mp3/danmaku/dmk_whirl_2.mp3", "fpd/mp3/danmaku/dmk_volley_1.mp3", "fpd/mp3/danmaku/dmk_volley_2.mp3", "fpd/mp3/danmaku/dmk_infuse.mp3", "fpd/mp3/mobs/clocktower/ctm_spider_reveal.mp3", "fpd/mp3/mobs/clocktower/ctm_spider_wax.mp3", "fpd/mp3/mobs/clocktower/ctm_ballista_shot.mp3", "fpd/mp3/mobs/clocktower/ctm_hourglass_sand.mp3", "fpd/mp3/mobs/clocktower/ctm_hourglass_needles.mp3", "fpd/mp3/mobs/clocktower/ctm_shield_bend.mp3", "fpd/mp3/mobs/clocktower/ctm_doll_rip.mp3", "fpd/mp3/mobs/forest/fm_fluff_puff_1.mp3", "fpd/mp3/mobs/forest/fm_fluff_puff_2.mp3", "fpd/mp3/mobs/forest/fm_fluff_burst.mp3", "fpd/mp3/mobs/forest/fm_spore_cloud_1.mp3", "fpd/mp3/mobs/forest/fm_spore_cloud_2.mp3", "fpd/mp3/mobs/forest/fm_mole_burrow.mp3", "fpd/mp3/mobs/forest/fm_miner_fuse.mp3", "fpd/mp3/mobs/forest/fm_miner_blast.mp3", "fpd/mp3/mobs/forest/fm_treant_root.mp3", "fpd/mp3/mobs/forest/fm_vine_ambush.mp3", "fpd/mp3/mobs/jungle/jm_boar_charge.mp3", "fpd/mp3/mobs/jungle/jm_boar_slam.mp3", "fpd/mp3/mobs/jungle/jm_croc_ripple.mp3", "fpd/mp3/mobs/jungle/jm_croc_snap.mp3", "fpd/mp3/mobs/jungle/jm_newt_tail_drop.mp3", "fpd/mp3/mobs/jungle/jm_fig_grow.mp3", "fpd/mp3/mobs/jungle/jm_fig_reel.mp3", "fpd/mp3/mobs/jungle/jm_baboon_whistle.mp3", "fpd/mp3/mobs/jungle/jm_baboon_dart.mp3", "fpd/mp3/mobs/jungle/jm_termite_scorch.mp3"};
    }

}
