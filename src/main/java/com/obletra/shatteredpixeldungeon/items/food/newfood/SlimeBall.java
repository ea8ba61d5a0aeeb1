/*
 * A stackable food that applies Slow to the hero for 12 when eaten. When thrown, it seeds glue
 * over the 3x3 block of cells around where it lands. The exception is a pit or a cell whose map
 * value is 24, where the parent's normal throw runs instead.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Glue;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;

public class SlimeBall extends NewFood {
    public SlimeBall(){
        energy = 150;
        image =0;
        stackable = true;
    }
    @Override
    public void onThrow(int cell) {
        if (Dungeon.level.map[cell] == 24 || Dungeon.level.pit[cell]) {
            super.onThrow(cell);
        }else{
            int w = Dungeon.level.width();
            int h = Dungeon.level.height();
            // Splits the flat cell index into column and row: with a width of 32, cell 70 gives x
            // 6 and y 2.
            int x = cell%w;
            int y = cell/w;
            // spread glue over the 3x3 area around the impact cell
            for(int i=-1; i<=1; i++){
                for(int j=-1; j<=1; j++){
                    int pp = -1;
                    // A neighbour past any map edge keeps pp at -1, so it is skipped.
                    if(x+i>=0&&x+i<w&&y+j>=0&&y+j<h){
                        pp=(y+j)*w+x+i;
                    }
                    // Solid cells get no glue; every other cell in range is seeded with an amount
                    // of 10.
                    if(pp!=-1&&!Dungeon.level.solid[pp]){
                        GameScene.add(Blob.seed(pp, 10, Glue.class));
                    }
                }
            }
            Sample.INSTANCE.play("sounds/puff.mp3");
            Dungeon.level.pressCell(cell);
        }
    }

    @Override
    public void satisfy(Hero hero){
        super.satisfy(hero);
        Buff.prolong(hero, Slow.class, 12);
    }
    @Override
    public int value() {
        // Sells for 5 per item, so a stack of 3 is worth 15.
        return 5 * quantity;
    }
}
