/*
 * A weak mob that releases a toxic gas cloud on its own cell when it dies, with spores and a sound
 * when the hero can see the cell. It is immune to toxic gas, so its own cloud and those of other
 * mushrooms do not hurt it.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.MushroomSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

public class Mushroom extends Mob {

	{
		setElementalResistance("FIRE_ELEMENT", -1f);
		setElementalResistance("ICE_ELEMENT", 0.3f);
		setElementalResistance("ELECTRICITY_ELEMENT", -0.3f);
		setElementalResistance("CORROSION_ELEMENT", 0.5f);
		setElementalResistance("LIGHT_ELEMENT", 0.3f);
		setElementalResistance("BLUNT_TYPE", 0.3f);
		setElementalResistance("CHOP_TYPE", -0.5f);
		
		spriteClass = MushroomSprite.class;
		
		HP = HT = 12;
		defenseSkill = 2;
		
		EXP = 1;
		maxLvl = 5;

		// Keeps the mob unharmed by the gas it and others like it leave behind.
		immunities.add( ToxicGas.class );
	}
	
	@Override
	public int attackSkill( Char target ) {
		return 8;
	}
	
	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 1);
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 1, 4 );
	}
	
	@Override
	public void die( Object cause ) {
		super.die( cause );
		// Seeds 30 units of gas at the death cell, whether or not the hero sees it.
		GameScene.add(Blob.seed( pos, 30, ToxicGas.class ));
		// Only the spore burst and the sound depend on the hero's view.
		if (Dungeon.level.heroFOV[pos]){
			CellEmitter.center(pos).burst( Speck.factory(107), 10);
			Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_SPORE_CLOUDS), 0.95f, Random.Float(0.95f, 1.05f));
		}
		
	}

}
