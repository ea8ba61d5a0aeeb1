package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

/**
 * Keeps the enemy the hero last attacked or aimed at while it stays a valid target (alive, in
 * view and hostile). While there is one, the attack button of the game scene shows it, and a tap
 * on the button makes the hero act on its cell. updateState() checks it again after the scene
 * changed.
 */
public class AttackIndicator extends Tag {

	private static Char lastTarget;

	// the button in the present game scene, if it shows one
	private static AttackIndicator instance;

	private CharSprite sprite;
	// the target the picture shows
	private Char shown;

	@Override
	protected void layout() {
		super.layout();
		if (sprite != null) {
			sprite.x = x + (width - sprite.width()) / 2f;
			sprite.y = y + (height - sprite.height()) / 2f;
			PixelScene.align( sprite );
		}
	}

	// the picture of the target on the button
	private void showTarget() {
		if (sprite != null) sprite.killAndErase();
		shown = lastTarget;
		sprite = lastTarget instanceof Mob ? ((Mob) lastTarget).sprite() : null;
		if (sprite != null) {
			sprite.idle();
			add( sprite );
		}
		layout();
	}

	@Override
	public void update() {
		super.update();
		// the target may have died or gone out of view since the last check
		if (lastTarget != null && !valid( lastTarget )) {
			updateState();
		}
	}

	@Override
	protected void onClick() {
		if (lastTarget != null && Dungeon.hero.ready && Dungeon.hero.handle( lastTarget.pos )) {
			Dungeon.hero.next();
		}
	}

	public static void target( Char target ) {
		if (target != null && target.alignment != Char.Alignment.ALLY) {
			lastTarget = target;
		}
		updateState();
	}

	public static void updateState() {
		if (lastTarget != null && !valid( lastTarget )) {
			lastTarget = null;
		}
		GameScene scene = GameScene.scene;
		if (lastTarget != null && scene != null) {
			if (instance == null || instance.parent != scene) {
				instance = new AttackIndicator();
				instance.camera = PixelScene.uiCamera;
				// at the right edge, below the action button
				instance.setPos( instance.camera.width - SIZE, 64 + SIZE + 2 );
				scene.add( instance );
			}
			if (instance.shown != lastTarget) {
				instance.showTarget();
			}
		} else if (instance != null) {
			instance.killAndErase();
			instance.destroy();
			instance = null;
		}
	}

	private static boolean valid( Char ch ) {
		return ch.isAlive()
				&& ch.alignment != Char.Alignment.ALLY
				&& Dungeon.level != null
				&& ch.pos >= 0 && ch.pos < Dungeon.level.length()
				&& Dungeon.level.heroFOV[ch.pos]
				&& (!(ch instanceof Mob) || Dungeon.level.mobs.contains( ch ));
	}

	public static Char target() {
		return lastTarget;
	}
}
