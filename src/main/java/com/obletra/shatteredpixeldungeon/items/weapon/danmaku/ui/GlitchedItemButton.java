/*
 * An item button whose inner slot redraws the spell card's sprite every frame in a style picked by
 * the mutation type given at construction. After the base slot update, the slot branches on that
 * mutation: OVERCLOCK and PIERCING hide the sprite and draw sixteen strips cut from its texture
 * frame, IMPACT squashes and shakes the sprite, and the remaining cases re-center sprite and
 * background at unit scale. Clicks and long clicks on the inner slot are forwarded to the outer
 * button through triggerClick and triggerLongClick. The public vfx field is left null here; when
 * other code assigns it, layout and most branches move it one pixel up and left of the button.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx.MutationVFX;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.ItemButton;
import com.obletra.shatteredpixeldungeon.ui.ItemSlot;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;
import com.watabou.utils.RectF;

import Easing2.Interpolation;

class GlitchedItemButton extends ItemButton {

	/**
	 * Only read, never created here; every use is null-checked, so the button works without it.
	 */
	public MutationVFX vfx;
	private SpellCard card;
	/**
	 * Fixed after construction and checked on every slot update to choose the animation branch.
	 */
	private DanmakuPactBuff.MutationType mut;
	public GlitchedItemButton(DanmakuPactBuff.MutationType mut, SpellCard card){
		super();
		this.mut = mut;
		this.card = card;
	}


	@Override
	public void createChildren() {
		add( bg = bg() );

		slot = new ItemSlot() {
			private Image[] slices;
			// Starts at -1 so the first updateSlices call always cuts the frames.
			private int lastImageIdx = -1;
			// Advanced each frame by the OVERCLOCK, IMPACT and PIERCING branches, each at its own
			// rate scaled by Game.timeScale.
			private float time = 0f;

			// Cuts the card image into 16 horizontal strips sharing the sprite's texture
			private void updateSlices() {
				
				// Without a card, any existing strips are hidden and none are created.
				if (card == null) {
					if (slices != null) {
						for (Image s : slices) s.visible = false;
					}
					return;
				}

				int img = card.image();

				// Strips are created once and added as children of the slot so they draw with it.
				if (slices == null) {
					slices = new Image[16];
					for (int i = 0; i < 16; i++) {
						slices[i] = new Image();
						add(slices[i]);
					}
				}

				// Frames are cut again only when the card image changes or the strips have no
				// texture yet; if the sheet has no frame or the sprite has no texture,
				// lastImageIdx stays unchanged and the cut is retried next frame. Example: a frame
				// 32 px tall gives 2 px strips, and strip 3 spans top+6 to top+8.
				if (img != lastImageIdx || slices[0].texture == null) {
					RectF frame = DanmakuSpriteSheet.film.get(img);
					if (frame != null && sprite.texture != null) {
						float h = frame.bottom - frame.top;
						float sliceh = h / 16f;
						for (int i = 0; i < 16; i++) {
							slices[i].texture = sprite.texture;
							slices[i].frame(new RectF(frame.left, frame.top + i*sliceh,
								frame.right, frame.top + (i+1)*sliceh));
							slices[i].origin.set( 0,0);
						}

						lastImageIdx = img;
					}
				}
			}

			@Override
			public void onClick() {
				// Routing through the outer button lets onClick overrides on GlitchedItemButton
				// handle slot clicks.
				GlitchedItemButton.this.triggerClick();
			}

			@Override
			public boolean onLongClick() {
				return GlitchedItemButton.this.triggerLongClick();
			}

			@Override
			public void onPointerDown() {
				// Brightened while pressed; onPointerUp restores the colour.
				bg.brightness(1.2f);
				Sample.INSTANCE.play("sounds/click.mp3");
			}

			@Override
			public void onPointerUp() {
				bg.resetColor();
			}

			@Override
			public void update(){
				super.update();

				if (mut == DanmakuPactBuff.MutationType.OVERCLOCK) {
					this.time += Game.timeScale * 0.05f;

					if (sprite != null) {
						// The sprite is hidden but kept at unit scale, because the strips take its
						// width, height and scale for their layout.
						sprite.scale.set(1f, 1f);
						sprite.visible = false;
					}

					updateSlices();

					if (slices != null && card != null) {
						float spriteW = sprite.width();
						float spriteH = sprite.height();
						// Centers the sprite's box in the slot, then shifts it 4 px right and 1 px
						// down.
						float originX = x + (width - spriteW * sprite.scale.x) / 2f + 4;
						float originY = y + (height - spriteH * sprite.scale.y) / 2f + 1;

						for (int i = 0; i < 16; i++) {
							Image s = slices[i];
							s.visible = true;

							float t = time;
							float row = i;

							// Three sine waves with different row frequencies and speeds sum to at
							// most 3.7 px of sideways drift.
							float wave1 = (float) Math.sin(row * 0.27f - t * 1.3f) * 2.2f;
							float wave2 = (float) Math.sin(row * 0.73f + t * 2.9f) * 1.0f;
							float wave3 = (float) Math.sin(row * 1.49f - t * 4.7f) * 0.5f;

							float jitterX = wave1 + wave2 + wave3;
							jitterX += (Random.Float() - 0.5f) * 1.2f;
							// About 4% of strips per frame get an extra kick of up to ±3 px on top
							// of the ±0.6 px noise.
							if (Random.Float() > 0.96f) {
								jitterX += (Random.Float() - 0.5f) * 6f;
							}

							float jitterY = (float) Math.sin(row * 0.31f + t * 1.5f) * 1.5f
								+ (float) Math.sin(row * 0.67f - t * 2.3f) * 0.7f;
							jitterY += (Random.Float() - 0.5f) * 0.8f;

							s.scale.set(sprite.scale.x, sprite.scale.y);
							s.x = originX + jitterX * sprite.scale.x;
							// Each strip sits at its own row offset of spriteH/16, so with zero
							// jitter the strips rebuild the whole sprite.
							s.y = originY + row * (spriteH / 16f) * sprite.scale.y + jitterY * sprite.scale.y;

							// Strip alpha ranges from 0.5 to 0.8.
							s.am = 0.65f + (float) Math.sin(row * 0.18f + t) * 0.15f;
						}
					}

					if (bg != null) {
						float jitterX = (float) Math.sin(time * 2.2f) * 0.8f;
						float jitterY = (float) Math.cos(time * 1.4f) * 0.8f;
						bg.x = x + jitterX;
						bg.y = y + jitterY;
						bg.am = 0.7f + (Random.Float() - 0.5f) * 0.05f;
						if (vfx != null) vfx.setPos(this.x - 1f, this.y - 1f);
					}

					if (level != null && level.visible) {
						float jitterX = (float) Math.sin(time * 3.0f) * 1.0f;
						level.x = x + width - level.width() - 2 + jitterX;
						level.y = y + height - level.height() - 2;
						level.am = 0.7f;
					}

				} else {
					if (slices != null) for (Image s : slices) s.visible = false;
					// ECHO keeps the sprite hidden; any other mutation reaching here shows it when
					// a card is set.
					if (sprite != null) sprite.visible = card != null
						&& mut != DanmakuPactBuff.MutationType.ECHO;

					if (mut == DanmakuPactBuff.MutationType.IMPACT) {
						// 低频、高惯性的“撞击-回弹”抖动
						time += Game.timeScale * 0.045f;
						// Time wraps at 2π, which gives one cycle: squash up to 0.30, damped
						// rebound until 1.2, then rest until about 6.28. At 0.045 per frame and
						// timeScale 1, a cycle lasts about 140 frames.
						if (time > (float) (Math.PI * 2)) time -= (float) (Math.PI * 2);

						float phase = time;
						float duration = 0.30f;
						float impact = 1.2f;

						float jitterPow;
						float scaleX;
						float scaleY;

						if (phase < duration) {
							float t = phase / duration;
							float ease = t;
							// Squash grows linearly to 1.35 by 0.55 at t=1 while the shake fades
							// from 3.5 px to 0; at 0.30 the scale snaps back to 1 and the rebound
							// begins.
							scaleX = 1f + ease * 0.35f;
							scaleY = 1f - ease * 0.45f;
							jitterPow = (1f - ease) * 3.5f;
						} else if (phase < impact) {
							float t = (phase - duration) / (impact - duration);
							// exp(-3.5t) damps a sin(3πt) wobble over the rebound, and sin(20t)
							// sets a fast shake that fades along with it.
							float spring = (float) (Math.exp(-t * 3.5f));
							float osc = (float) (Math.sin(t * Math.PI * 3f));
							scaleX = 1f - osc * 0.12f * spring;
							scaleY = 1f - osc * 0.15f * spring;
							jitterPow = (float) Math.sin(t * 20f) * 1f * spring;
						} else {
							scaleX = 1f;
							scaleY = 1f;
							jitterPow = 0f;
						}

						if (sprite != null) {
							sprite.scale.set(scaleX, scaleY);

							float w = sprite.width();
							float h = sprite.height();
							float tOriginX = x + (width - w * sprite.scale.x) / 2f;
							float tOriginY = y + (height - h * sprite.scale.y) / 2f;

							float rx = (Random.Float() - 0.5f) * jitterPow;
							float ry = (Random.Float() - 0.5f) * jitterPow;

							sprite.x = tOriginX + rx;
							sprite.y = tOriginY + ry;
						}

						if (bg != null) {
							float rx = (Random.Float() - 0.5f) * jitterPow * 1.2f;
							float ry = (Random.Float() - 0.5f) * jitterPow * 1.2f;
							bg.x = x + rx;
							bg.y = y + ry;
							bg.size(width, height);
							bg.am = 1f;
							if (vfx != null) vfx.setPos(bg.x - 1f, bg.y - 1f);
						}

						if (level != null && level.visible) {
							float rx = (Random.Float() - 0.5f) * jitterPow * 0.8f;
							float ry = (Random.Float() - 0.5f) * jitterPow * 0.8f;
							level.x = x + width - level.width() - 2 + rx;
							level.y = y + height - level.height() - 2 + ry;
						}

						// Returning skips the generic centering at the end, which would undo the
						// squash and offsets.
						return;
					}

					if (mut == DanmakuPactBuff.MutationType.PIERCING) {
						updateSlices();

						this.time +=Game.timeScale * 0.025f;

						if (sprite != null) sprite.visible = false;
						if (vfx != null) vfx.setBaseSpriteAlpha(card == null ? 1.0f : 0.45f);

						if (slices != null && slices.length == 16) {

							// 尺寸：基准就用当前卡片贴图
							float spriteH = (card != null && sprite != null) ? sprite.height() : 16;

							// 轴中心（本地坐标）
							float cx = x + width / 2f - 15;
							float cy = y + height / 2f;

							// 沿刀尖方向（角度205°，Noosa本地坐标）
							float deg = 205f;
							// With sin for x and negated cos for y, 205° gives a direction of
							// about (-0.42, 0.91), so the strips line up going down and to the
							// left.
							float rad = (float) Math.toRadians(deg);
							float dirX = (float) Math.sin(rad);   // 本地X
							float dirY = -(float) Math.cos(rad);  // 本地Y（向上为负）

							int n = 16;

							for (int i = 0; i < n; i++) {
								Image s = slices[i];
								s.visible = (card != null);
								s.am = 1.0f;

								float t = spriteH / n; // 每段“长度”
								// Indices are centered on zero: with spriteH 16, strip 0 sits at
								// -7.5 and strip 15 at +7.5 along the axis.
								float along = (i - (n - 1) / 2f) * t * 1.0f; // 沿刀尖
								float u = i / (float)(n - 1);
								// The weight falls from 1 at strip 0 to 0 at strip 15, so the wave
								// moves the first strips most and leaves the last one still.
								float w = (float) Math.pow(1f - u, 1.8f);
								float wave = (float) Math.sin(time * 4f + i * 1.8f) * 3.5f * w;

								float sy = 0.85f + (1f - u) * 0.4f; // 前端更短（0.85），后端更长（1.25）
								s.scale.set(1f * sy, 1f);
								// A centered origin makes the 205° rotation turn each strip about
								// its own middle.
								s.origin.set(s.width()/2f, s.height()/2f);

								float px = cx + along * dirX + wave * dirX;
								float py = cy + along * dirY + wave * dirY;

								s.x = px;
								s.y = py;
								s.angle = deg;
							}
						}


						if (bg != null) {
							// 和普通武器完全同位同尺寸
							bg.x = x;
							bg.y = y;
							bg.size(width, height);
							bg.am = 1f;
							if (vfx != null) vfx.setPos(x - 1f, y - 1f);
						}
						return;
					}

					if (mut == DanmakuPactBuff.MutationType.HOMING) {
						// 纯光晕-闪光交替（不缩放/不粘帖）
						if (slices != null) for (Image s : slices) if (s != null) s.visible = false;

						// The pulse follows vfx.time with a period of 180: osc rises from 0 to 1
						// over the first half and falls back, so opacity runs from 0.15 to 1.0.
						// Without a vfx, the phase stays 0 and the opacity stays 0.15.
						float tt = (vfx != null ? vfx.time : 0f);

						float phase = (tt % 180f) / 180f;
						float osc   = (phase < 0.5f) ? (float)Math.sin(phase / 0.5f * Math.PI * 0.5f)
							: (float)Math.cos((phase - 0.5f) / 0.5f * Math.PI * 0.5f);
						float glowOpacity  = 0.15f + 0.85f * osc;

						if (vfx != null) vfx.setBaseSpriteAlpha(card == null ? 1.0f : 0.45f);
						if (sprite != null) {
							float w = sprite.width(), h = sprite.height();
							sprite.scale.set(1f, 1f);
							sprite.angle = 0f;
							sprite.origin.set(0,0);
							sprite.visible = card != null;
							if (card != null) {
								sprite.x = Interpolation.centered(width, w, 2f, x);
								sprite.y = Interpolation.centered(height, h, 2f, y);
								sprite.am = glowOpacity;
							}
						}
						if (bg != null) {
							bg.x = x; bg.y = y; bg.size(width, height); bg.am = 1f;
							if (vfx != null) vfx.setPos(x - 1f, y - 1f);
						}
						return;
					}


					if (mut == DanmakuPactBuff.MutationType.ACCELERATION) {

						// Unlike the branches around it, ACCELERATION leaves vfx and sprite
						// visibility untouched.
						if (sprite != null) {
							float w = sprite.width(), h = sprite.height();
							sprite.scale.set(1f, 1f);
							sprite.x = Interpolation.centered(width, w, 2f, x);
							sprite.y = Interpolation.centered(height, h, 2f, y);
						}
						if (bg != null) {
							bg.x = x; bg.y = y; bg.size(width, height); bg.am = 1f;
						}

						return;
					}

					if ( mut == DanmakuPactBuff.MutationType.ELEMENTAL ){
						if (vfx != null) vfx.setBaseSpriteAlpha(card == null ? 1.0f : 0.45f);
						if (sprite != null) {
							float w = sprite.width(), h = sprite.height();
							sprite.scale.set(1f, 1f);
							sprite.angle = 0;
							sprite.origin.set(0,0);
							sprite.visible = card != null;
							if (card != null) {
								sprite.x = Interpolation.centered(width, w, 2f, x);
								sprite.y = Interpolation.centered(height, h, 2f, y);
								sprite.am = 1;
							}
						}
						if (bg != null) {
							bg.x = x; bg.y = y; bg.size(width, height); bg.am = 1f;
							if (vfx != null) vfx.setPos(x - 1f, y - 1f);
						}
						return;
					}

					if ( mut == DanmakuPactBuff.MutationType.CHAOS ) {
						if (vfx != null) vfx.setBaseSpriteAlpha(card == null ? 1.0f : 0.45f);
						if (sprite != null) {
							float w = sprite.width(), h = sprite.height();
							sprite.scale.set(1f, 1f);
							sprite.angle = 0;
							sprite.origin.set(0, 0);
							sprite.visible = card != null;
							if (card != null) {
								sprite.x = Interpolation.centered(width, w, 2f, x);
								sprite.y = Interpolation.centered(height, h, 2f, y);
								sprite.am = 1;
							}
						}
						if (bg != null) {
							bg.x = x;
							bg.y = y;
							bg.size(width, height);
							bg.am = 1f;
							if (vfx != null) vfx.setPos(x - 1f, y - 1f);
						}
						return;
					}

					// Any other mutation re-centers the sprite at unit scale with no rotation and
					// resets the background.
					if (sprite != null) {
						float w = sprite.width(), h = sprite.height();
						sprite.scale.set(1f, 1f);
						sprite.angle = 0;
						sprite.origin.set(0,0);
						sprite.origin.set(0,0);
						sprite.x = Interpolation.centered(width, w, 2f, x);
						sprite.y = Interpolation.centered(height, h, 2f, y);
					}
					if (bg != null) {
						bg.x = x;
						bg.y = y;
						bg.size(width, height);
						bg.am = 1f;
					}
				}
			}
		};
		// Enabled so the slot receives pointer input and forwards clicks.
		slot.enable(true);
		add( slot );
	}

	@Override
	public void layout() {
		super.layout();
		// Keeps vfx aligned after the base layout moves the button.
		if (vfx != null) vfx.setPos(x - 1f, y - 1f);
	}


	/**
	 * Public so the inner slot can reach the outer button's onClick, which the slot's own onClick
	 * would otherwise shadow.
	 */
	public void triggerClick(){
		onClick();
	}

	public boolean triggerLongClick(){
		return onLongClick();
	}
}
