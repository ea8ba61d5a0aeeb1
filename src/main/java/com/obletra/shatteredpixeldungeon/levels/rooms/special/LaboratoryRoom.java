/*
 * Builds a locked alchemy room. The border keeps terrain 4 and the inside is terrain 14. A furnace
 * tile (terrain 28) carrying an Alchemy blob sits in a corner on the side away from the entrance,
 * with an anvil beside it and sometimes a cauldron beyond that. Loot then goes onto free cells of
 * terrain 14: five energy crystals, one or two prizes, and any alchemy-guide pages the journal
 * still lacks. Finally the entrance is locked and an iron key for the current depth is queued to
 * spawn elsewhere on the level.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Alchemy;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.items.EnergyCrystal;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.journal.AlchemyPage;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfStrength;
import com.obletra.shatteredpixeldungeon.items.trinkets.TrinketCatalyst;
import com.obletra.shatteredpixeldungeon.journal.Document;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.AnvilTile;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.CauldronTile;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collection;

public class LaboratoryRoom extends SpecialRoom {
    /**
     * Prefers a TrinketCatalyst from level.findPrizeItem, then a PotionOfStrength, and only when
     * both are null falls back to a random potion or stone from the generator.
     */
    private static Item prize(Level level) {

        Item prize = level.findPrizeItem(TrinketCatalyst.class);
        if (prize == null)
            prize = level.findPrizeItem(PotionOfStrength.class);
        if (prize == null)
            prize = Generator.random(Random.oneOf(
                    Generator.Category.POTION,
                    Generator.Category.STONE
            ));

        return prize;
    }

    @Override
    public void paint(Level level) {

        // The second fill is inset by one tile and overwrites the first, so only the border stays
        // terrain 4.
        Painter.fill(level, this, 4);

        Painter.fill(level, this, 1, 14);

        Door door = entrance();
        Point furnacePos;
        // The furnace takes a random corner on the wall opposite the door; e.g. left=10, right=16,
        // top=5, bottom=11 with the door at x=10 puts it at (15, 6) or (15, 10).
        if (door.x == left) {
            furnacePos = new Point(right - 1, Random.Int(2) == 0 ? top + 1 : bottom - 1);
        } else if (door.x == right) {
            furnacePos = new Point(left+1, Random.Int(2) == 0 ? top + 1 : bottom - 1);
        } else if (door.y == top){
            furnacePos = new Point(Random.Int(2) == 0 ? left + 1 : right - 1, bottom - 1);
        } else if (door.y == bottom){
            furnacePos = new Point(Random.Int(2) == 0 ? left + 1 : right - 1, top + 1);
        } else {
            furnacePos = null;
        }
        Painter.set(level, furnacePos, 28);
        // Worked values: depth 4 gives 1, depth 7 gives 2, depth 12 gives 3; used below to size
        // the page drop.
        int pageChance = 1+(Dungeon.depth/5);

        // Row-major cell index, width*y+x, matching what pointToCell produces for the anvil below.
        int furnaceCell = level.width() * furnacePos.y + furnacePos.x;
        Blob.seed(furnaceCell, 1, Alchemy.class, level);

        // The anvil goes on the side facing into the room: a furnace at right-1 gets its anvil at
        // x-1, one at left+1 gets it at x+1.
        int anvilXDirection = furnacePos.x == right - 1 ? -1 : 1;
        Point anvilPosition = new Point(furnacePos.x + anvilXDirection, furnacePos.y);
        int anvilCell = level.pointToCell(anvilPosition);
        Painter.set(level, anvilPosition, 14);
        level.customTiles.add(new AnvilTile(anvilCell, level.width()));

        // About a one-in-ten chance of a cauldron two tiles from the furnace, in the same
        // direction as the anvil.
        if (Random.Float() < 0.1f) {
            Point cauldronPosition = new Point(furnacePos.x + (2 * anvilXDirection), furnacePos.y);
            int cauldronCell = level.pointToCell(cauldronPosition);
            Painter.set(level, cauldronPosition, 14);
            level.customTiles.add(new CauldronTile(cauldronCell, level.width()));
        }

        // Retries until the cell is terrain 14 and holds no heap, so the furnace tile is excluded
        // but the anvil and cauldron cells, painted 14, can receive loot.
        int pos;
        do {
            pos = level.pointToCell(random());
        } while (level.map[pos] != 14 || level.heaps.get(pos) != null);
        level.drop(new EnergyCrystal().quantity(5), pos);

        // Yields 1 or 2 prizes, each placed with the same free-cell search.
        int a = Random.NormalIntRange(1, 2);
        for (int i = 0; i < a; i++) {
            do {
                pos = level.pointToCell(random());
            } while (level.map[pos] != 14 || level.heaps.get(pos) != null);
            level.drop(prize(level), pos);
        }
        
        Collection<String> allPages = Document.ALCHEMY_GUIDE.pageNames();
        // Keeps unfound pages in the order pageNames returns them, since pages are handed out from
        // the front.
        ArrayList<String> missingPages = new ArrayList<>();
        for (String page : allPages) {
            if (!Document.ALCHEMY_GUIDE.isPageFound(page)) {
                missingPages.add(page);
            }
        }

        //one page per 5 floors of depth, one fewer while 5 or fewer pages are missing
        int maxPages = missingPages.size() > 5 ? 1 : 2;
        // Traces: 8 missing at depth 7 gives maxPages 1, pageChance 2, so min(8, 2) = 2 pages; 3
        // missing at depth 3 gives maxPages 2 and pageChance 1, so none; at depth 5 it gives 1
        // page.
        if (!missingPages.isEmpty() && pageChance >= maxPages){
            int nPages = Math.min(missingPages.size(), pageChance - maxPages + 1);
            for (int i = 0; i < nPages; i++) {
                AlchemyPage page = new AlchemyPage();
                // Removing from the list means each missing page is dropped at most once per room.
                page.page(missingPages.remove(0));
                do {
                    pos = level.pointToCell(random());
                } while (level.map[pos] != 14 || level.heaps.get(pos) != null);
                level.drop(page, pos);
            }
        }

        // The key is added to the level's spawn list so the locked room stays reachable.
        door.set(Door.Type.LOCKED);
        level.addItemToSpawn(new IronKey(Dungeon.depth));

    }
}
