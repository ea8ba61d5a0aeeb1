/*
 * Builds and runs a fixed-layout boss arena, a 22 by 27 grid with the arena in rows 1 to 20, a
 * two-cell door in row 21 and an entrance room below it. build() turns the character layout into
 * terrain and transitions, and createMobs() places the anaconda head with nine trailing segments.
 * When the hero steps into the arena while the boss is alive, occupyCell() locks the level, wakes
 * the head and walls off the door. onBossDefeated() reverses this by unsealing, ending forced rain
 * and changing the exit tile. The defeat, door and exit state goes through the bundle so a reload
 * keeps the same stage.
 */
package com.obletra.shatteredpixeldungeon.levels.jungle;

import com.obletra.shatteredpixeldungeon.Bones;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.AnacondaHusk;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.AnacondaSegment;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.jungle.MurkyWaterVisual;
import com.obletra.shatteredpixeldungeon.weather.event.WeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Music;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;

public class JungleBossLevel extends Level {
    /**
     * Each of the 27 strings must be exactly 22 characters; build() rejects any other length. 'E'
     * is the entrance, 'X' the exit, and row 21 holds the only gap between arena and entrance
     * room.
     */
    static final String[] LAYOUT = {"######################", "#,,......,.X.,.....,,#", "#.,..\"\"......\"\"......#", "#....\"\"..........,...#", "#..~~~~.....##.......#", "#.~~~~~~....##...~~..#", "#.~~~~~~.........~~~.#", "#..~~~~..,.......~~..#", "#...~~.....\"\"........#", "#.......,..\"\"....##..#", "#..##...........,##..#", "#..##.....,..........#", "#.......~~~~.....,...#", "#.,....~~~~~~........#", "#......~~~~~~...~~~~.#", "#..\"\"...~~~~...~~~~~~#", "#..\"\"..........~~~~~.#", "#......,.##.....~~~..#", "#........##..,.......#", "#.,..................#", "#,,.......,,.......,,#", "##########..##########", "#######,......,#######", "#######........#######", "#######...E....#######", "#######,......,#######", "######################"};
    /**
     * Stays -1 until build() finds the 'X' cell; onBossDefeated() skips the exit tile change while
     * it is negative.
     */
    private int exitCell = -1;
    private boolean bossDefeated = false;
    /**
     * True while the row 21 door cells are walled; guards sealDoor() and unsealDoor() so each runs
     * only once per change.
     */
    private boolean doorSealed = false;

    public JungleBossLevel() {
        this.color1 = 4155962;
        this.color2 = 7313992;
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public String tilesTex() {
        return "environment/tiles_jungle.png";
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public String waterTex() {
        return "environment/water_jungle.png";
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public Actor addRespawner() {
        // Returning null means no respawning actor is added, so no new mobs appear over time on
        // this floor.
        return null;
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public Group addVisuals() {
        super.addVisuals();
        this.visuals.add(new JungleAtmosphereVisual.WaterLayer());
        this.visuals.add(new MurkyWaterVisual());
        return this.visuals;
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public Group addWallVisuals() {
        super.addWallVisuals();
        this.wallVisuals.add(new JungleAtmosphereVisual.CanopyLayer());
        return this.wallVisuals;
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public boolean build() {
        setSize(22, 27);
        for (int row = 0; row < 27; row++) {
            String line = LAYOUT[row];
            // A short or long row would shift every later index, so the level fails fast instead.
            if (line.length() != 22) {
                throw new IllegalStateException("JungleBossLevel layout row " + row);
            }
            for (int col = 0; col < 22; col++) {
                int idx = (row * 22) + col;
                char c = line.charAt(col);
                switch (c) {
                    // '"' becomes 15, '#' 4, ',' 2 and '~' 29; every other character, including
                    // '.', becomes 1.
                    case '\"':
                        this.map[idx] = 15;
                        break;
                    case '#':
                        this.map[idx] = 4;
                        break;
                    case ',':
                        this.map[idx] = 2;
                        break;
                    case '~':
                        this.map[idx] = 29;
                        break;
                    case 'E':
                        this.map[idx] = 7;
                        this.entrance = idx;
                        break;
                    case 'X':
                        // The exit starts as plain floor value 1; onBossDefeated() later sets it
                        // to 8.
                        this.map[idx] = 1;
                        this.exitCell = idx;
                        break;
                    default:
                        this.map[idx] = 1;
                        break;
                }
            }
        }
        this.transitions.add(new LevelTransition(this, this.entrance, LevelTransition.Type.REGULAR_ENTRANCE));
        this.transitions.add(new LevelTransition(this, this.exitCell, LevelTransition.Type.REGULAR_EXIT));
        return true;
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public void createMobs() {
        // Cell 82 is row 3, column 16 (3 * 22 + 16) in the arena's upper right.
        MudAnaconda head = new MudAnaconda();
        head.pos = 82;
        this.mobs.add(head);
        // Segments 1 to 9 go in cells 81 down to 73, one per step west along the same row behind
        // the head.
        for (int i = 1; i < 10; i++) {
            AnacondaSegment segment = new AnacondaSegment(i);
            segment.pos = 82 - i;
            this.mobs.add(segment);
        }
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public void createItems() {
        // Drawing from a pushed generator keeps the main random sequence unchanged, and
        // popGenerator() restores it.
        Random.pushGenerator(Random.Long());
        ArrayList<Item> bonesItems = Bones.get();
        if (bonesItems != null) {
            // One row above the entrance: 538 - 22 = 516, row 23, column 10, inside the entrance
            // room.
            int forced = this.entrance - 22;
            for (Item i : bonesItems) {
                drop(i, forced).setHauntedIfCursed().type = Heap.Type.REMAINS;
            }
        }
        Random.popGenerator();
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Keys must match those written in storeInBundle().
        this.exitCell = bundle.getInt("anaconda_exit");
        this.bossDefeated = bundle.getBoolean("anaconda_defeated");
        this.doorSealed = bundle.getBoolean("anaconda_door_sealed");
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("anaconda_exit", this.exitCell);
        bundle.put("anaconda_defeated", this.bossDefeated);
        bundle.put("anaconda_door_sealed", this.doorSealed);
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public int randomRespawnCell(Char ch) {
        ArrayList<Integer> candidates = new ArrayList<>();
        // Rows 22 to 25 and columns 1 to 20 cover only the entrance room, so respawns never land
        // in the arena.
        for (int i = 22; i < height() - 1; i++) {
            for (int j = 1; j < width() - 1; j++) {
                int cell = (width() * i) + j;
                // A LARGE character also needs an openSpace cell; other characters need only a
                // free, passable, non-solid, non-pit cell.
                if (this.passable[cell] && !this.solid[cell] && !this.pit[cell] && Actor.findChar(cell) == null && (!Char.hasProp(ch, Char.Property.LARGE) || this.openSpace[cell])) {
                    candidates.add(Integer.valueOf(cell));
                }
            }
        }
        // With no candidate, the entrance cell is returned even if it is occupied.
        return !candidates.isEmpty() ? Random.element(candidates).intValue() : this.entrance;
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public void playLevelMusic() {
        // Locked means the fight is on; an unlocked, undefeated arena stays silent; after the win
        // the track depends on whether the amulet has been obtained.
        if (this.locked) {
            Music.INSTANCE.play("music/prison_boss.ogg", true);
        } else if (!this.bossDefeated) {
            Music.INSTANCE.end();
        } else if (Statistics.amuletObtained) {
            Music.INSTANCE.play("music/prison_tense.ogg", true);
        } else {
            Music.INSTANCE.playTracks(JungleLevel.JUNGLE_TRACK_LIST, JungleLevel.JUNGLE_TRACK_CHANCES, false);
        }
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public String tileName(int tile) {
        // 29 is the value build() uses for '~' cells.
        if (tile == 29) {
            return Messages.get(JungleLevel.class, "water_name", new Object[0]);
        }
        return super.tileName(tile);
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public String tileDesc(int tile) {
        if (tile == 20) {
            return Messages.get(JungleLevel.class, "empty_deco_desc", new Object[0]);
        }
        return super.tileDesc(tile);
    }

    public void onBossDefeated() {
        this.bossDefeated = true;
        // The exit changes only after a real layout cell was recorded, and the redraw shows the
        // new tile.
        if (this.exitCell >= 0) {
            set(this.exitCell, 8);
            GameScene.updateMap(this.exitCell);
        }
        // Any RuntimeException from the weather cleanup is dropped, so unsealing and the music
        // fade still run.
        try {
            FloorWeather fw = weather();
            if (fw != null) {
                for (WeatherEvent e : fw.events) {
                    // Every event with the "forced_rain" id is ended, then the whole rain layer is
                    // removed.
                    if ("forced_rain".equals(e.id())) {
                        fw.endEvent(e, this, true);
                    }
                }
                fw.removeLayer(WeatherType.RAIN);
            }
        } catch (RuntimeException e2) {
        }
        unseal();
        // Gdx.app can be null outside a running app; the fade is then skipped.
        if (Gdx.app != null) {
            Game.runOnRenderThread(() -> Music.INSTANCE.fadeOut(5.0f, () -> Music.INSTANCE.end()));
        }
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public void occupyCell(Char ch) {
        super.occupyCell(ch);
        // Rows up to 20 are the arena, so only the hero entering it while the boss lives triggers
        // anything.
        if (ch == Dungeon.hero && !this.bossDefeated && ch.pos / width() <= 20) {
            if (!this.locked) {
                MudAnaconda head = MudAnaconda.find();
                // If the head is missing or dead the level stays unlocked.
                if (head != null && head.isAlive()) {
                    seal();
                    head.wake();
                    return;
                }
                return;
            }
            // If seal() ran while the hero was below the door, the door is walled on the hero's
            // first arena step.
            if (!this.doorSealed) {
                sealDoor();
            }
        }
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public boolean noFloodCell(int cell) {
        // True for every cell, whatever the overridden default does.
        return true;
    }

    public boolean floodable(int cell) {
        int row = cell / width();
        // Row 0, the door row, the entrance room and the exit cell are never floodable.
        if (row < 1 || row > 20 || cell == this.exitCell) {
            return false;
        }
        int tile = this.map[cell];
        // Only these four tile values can flood; water, walls and others cannot.
        return tile == 1 || tile == 20 || tile == 2 || tile == 9;
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public void seal() {
        // The lock, badge flag and music start run only on the first call; repeat calls go
        // straight to the door check.
        if (!this.locked) {
            super.seal();
            Statistics.qualifiedForBossChallengeBadge = true;
            if (Gdx.app != null) {
                Game.runOnRenderThread(() -> Music.INSTANCE.play("music/prison_boss.ogg", true));
            }
        }
        Char hero = Dungeon.hero;
        // The door closes only with no hero or a hero in the arena, so a hero still in the
        // entrance room is not walled out.
        if (hero == null || hero.pos / width() <= 20) {
            sealDoor();
        }
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public void unseal() {
        super.unseal();
        unsealDoor();
    }

    private void sealDoor() {
        if (this.doorSealed) {
            return;
        }
        this.doorSealed = true;
        // Row 21, columns 10 and 11 (cells 472 and 473) are the two gap cells in the layout; value
        // 4 matches '#' from build().
        int doorLeft = (width() * 21) + 10;
        int doorRight = (width() * 21) + 11;
        set(doorLeft, 4);
        set(doorRight, 4);
        GameScene.updateMap(doorLeft);
        GameScene.updateMap(doorRight);
        // observe() updates what the hero can see after the wall change.
        Dungeon.observe();
    }

    private void unsealDoor() {
        if (!this.doorSealed) {
            return;
        }
        this.doorSealed = false;
        // Value 1 matches '.' from build(), restoring the walkable gap.
        int doorLeft = (width() * 21) + 10;
        int doorRight = (width() * 21) + 11;
        set(doorLeft, 1);
        set(doorRight, 1);
        GameScene.updateMap(doorLeft);
        GameScene.updateMap(doorRight);
        Dungeon.observe();
    }

    @Override // com.obletra.shatteredpixeldungeon.levels.Level
    public void destroy(int pos) {
        // The husk handling runs before the base destroy for the same cell.
        AnacondaHusk.destroyAt(this, pos);
        super.destroy(pos);
    }

    public int arenaCells() {
        int open = 0;
        // Counts rows 1 to 20 only; the length() check stops the loop on a level smaller than 21
        // rows. Each cell counts when its tile's flags have bit 1 set.
        for (int i = width(); i < width() * 21 && i < length(); i++) {
            if ((Terrain.flags[this.map[i]] & 1) != 0) {
                open++;
            }
        }
        return open;
    }
}
