/*
 * Turns the enhanced frost potion into an aimed attack: drinking opens a cell selector, and a
 * chosen target fires a cone of ice that clears fire and damages and chills anyone in it. Throwing
 * it instead seeds freezing gas. drink and the targeter share the static identifiedByUse flag. It
 * records that the potion was already detached while being identified, so the listener must not
 * detach it again and must warn before a cancel wastes it.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.MagicalFireRoom.EternalFire;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.ConeAOE;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public class EnhancedPotionOfFrost extends EnhancedPotion implements Elements, DamageType {

	/**
	 * Static, so every instance shares it. drink sets it, and the listener clears it once the
	 * potion is spent or the loss is accepted.
	 */
	protected static boolean identifiedByUse = false;

	{
		icon = ItemSpriteSheet.Icons.POTION_ENH_FROST;
	}

	private CellSelector.Listener targeter = new CellSelector.Listener() {

		private boolean showingWindow = false;
		// Set after a successful throw; the next selection that reaches the listener only resets
		// it.
		private boolean potionAlreadyUsed = false;

		@Override
		public void onSelect( Integer cell ) {

			if (showingWindow){
				// a confirmation window is already open, ignore the selection
			} else if (potionAlreadyUsed){
				potionAlreadyUsed = false;

			} else if (cell == null && identifiedByUse){

				// Cancelling after identification would lose the already detached potion, so a
				// warning opens, and showingWindow blocks further selections until it closes.
				showingWindow = true;
				Game.runOnRenderThread(new Callback() {
					@Override
					public void call() {
						GameScene.show(
								new WndOptions(new ItemSprite(EnhancedPotionOfFrost.this),
										Messages.titleCase(EnhancedPotionOfFrost.this.name()),
										Messages.get(EnhancedPotion.class, "warning"),
										Messages.get(EnhancedPotion.class, "yes"),
										Messages.get(EnhancedPotion.class, "no")){
									@Override
									public void onSelect(int index) {
										showingWindow = false;
										switch (index){
											// Accepting the loss still costs a turn.
											case 0:
												curUser.spendAndNext(Actor.TICK);
												identifiedByUse = false;
												break;
											// Declining reopens targeting with this same listener.
											case 1:
												GameScene.selectCell(targeter);
										}
									}
									// Left empty so the window cannot be dismissed without a
									// choice.
									@Override
									public void onBackPressed() {
									}
								}
						);
					}
				});
			} else if (cell != null) {

				// A potion identified by drinking was already detached in drink.
				if (!identifiedByUse) {
					curItem.detach(curUser.belongings.backpack);
				}

				potionAlreadyUsed = true;
				identifiedByUse = false;
				curUser.busy();

				Sample.INSTANCE.play("sounds/drink.mp3");
				curUser.sprite.operate(curUser.pos, () -> {
					curUser.sprite.idle();
					curUser.sprite.zap(cell);
					Sample.INSTANCE.play("sounds/shatter.mp3");

					
					Ballistica aim = new Ballistica(curUser.pos, cell, 0);
					int maxDist = 6;

					
					int dist = Math.min(aim.dist.intValue(), maxDist);
					// The cone follows the aim line from the hero and reaches at most 6 cells.
					ConeAOE cone = new ConeAOE(aim, maxDist, 55, 13);

					EnhancedPotionVfx.playIceShardVolley(aim.sourcePos, cone, () -> {
						for (int pos : cone.cells) {
							
							// Skipping the hero's own cell keeps the user out of the blast.
							if (pos == aim.sourcePos) continue;
							
							

							// Fire and eternal fire are cleared cell by cell, only when those
							// blobs exist on the level with some volume.
							Blob fire = Dungeon.level.blobs.get(Fire.class);
							
							if (fire != null) if (fire.volume > 0) fire.clear(pos);

							
							EternalFire eternalFire = ((EternalFire) Dungeon.level.blobs.get(EternalFire.class));
							
							if (eternalFire != null) if (eternalFire.volume > 0) eternalFire.clear(pos);

							
							Char ch = Actor.findChar(pos);
							if (ch != null && ch.isAlive()) {
								
								
								// Damage grows with depth: at scaling depth 5 it rolls 16 to 27.
								// It hits any living character in the cone, not only enemies.
								ch.damage(Random.NormalIntRange(6 + Dungeon.scalingDepth() * 2, 12 + Dungeon.scalingDepth() * 3), EnhancedPotionOfFrost.this);
								ch.sprite.burst(0xFF99CCFF, 5);

								
								if (ch.isAlive()){
									float chillDuration;
									// Survivors standing in water are chilled for 6 turns, others
									// for 4.
									if (Dungeon.level.water[ch.pos]) {
										chillDuration = 6f;
									} else {
										chillDuration = 4f;
									}

									Buff.affect(ch, Chill.class, chillDuration);
								}
							}
						}

						
						// The turn ends only after the volley finishes; anonymous potions skip
						// catalog counting and the talent roll.
						curUser.spendAndNext(Actor.TICK);
						if (!anonymous) {
							Catalog.countUse(EnhancedPotionOfFrost.class);
							if (Random.Float() < talentChance) {
								Talent.onPotionUsed(curUser, curUser.pos, talentFactor);
							}
						}
					});
				});
			}
		}

		@Override
		public String prompt() {
			return Messages.get(EnhancedPotionOfFrost.class, "prompt");
		}

	};

	@Override
	public void drink(Hero hero) {
		// An unknown potion is identified and detached before targeting, and the flag stops the
		// listener from detaching it twice.
		if (!isKnown()){
			identify();
			curItem = detach( hero.belongings.backpack );
			identifiedByUse = true;
		} else {
			identifiedByUse = false;
		}
		GameScene.selectCell(targeter);
	}

	@Override
	public String getDamageType() {
		return "PIERCE_TYPE";
	}

	@Override
	public String getElement() {
		return "ICE_ELEMENT";
	}

	@Override
	public void shatter( int cell ) {
		splash( cell );
		if (Dungeon.level.heroFOV[cell]) {
			identify();
			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
		}
		// NEIGHBOURS9 covers the impact cell and its eight neighbours; each in-range, non-solid
		// one is seeded with 8 freezing gas.
		for (int i: PathFinder.NEIGHBOURS9){
			int c = cell + i;
			if (c >= 0 && c < Dungeon.level.length() && !Dungeon.level.solid[c]) {
				GameScene.add(Blob.seed(c, 8, Freezing.class));
			}
		}
	}

}
