/*
 * Rebuilds the circuit diagram of a danmaku pact window from the buff's bullet slots, hooks,
 * effectors and slot mutations. buildCircuit chooses a horizontal row of sockets when the UI
 * camera is wider than tall, and a vertical stack otherwise. Each builder first empties the
 * window's circuitGroup, then lays out sockets, traces, labels and buttons. Jump traces, including
 * those of nested blocks, are queued in a Runnable list and run once every socket position is
 * known. The builder then sizes the circuit container, resizes the window and places the header,
 * scroll pane and blueprint frame. Buttons created here change card state and call
 * wnd.buildCircuit() again, so each click redraws the whole circuit from scratch.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx.MutationVFX;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.ItemButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.NinePatch;

import text.IndexedKeys;

import java.util.ArrayList;

import layout.ViewAlignment;

/**
 * Holds only static builders that read and write fields of the WndDanmakuPact passed to them; it
 * keeps no state of its own between calls.
 */
public final class DanmakuCircuitLayoutBuilder {

	/**
	 * A square camera has equal width and height, so it takes the portrait branch. For example,
	 * 320×180 gives landscape and 180×320 gives portrait.
	 */
	public static void buildCircuit(WndDanmakuPact wnd) {
		if (PixelScene.uiCamera.width > PixelScene.uiCamera.height) {
			buildCircuitLandscape(wnd);
		} else {
			buildCircuitPortrait(wnd);
		}
	}

	/**
	 * Lays slots left to right along wnd.centerY, with a hook socket above and an effector socket
	 * below each junction between neighbouring slots. Returns at once, changing nothing, if the
	 * circuit group is missing or already destroyed.
	 */
	public static void buildCircuitLandscape(WndDanmakuPact wnd) {
		if (wnd.circuitGroup == null || wnd.circuitGroup.isDestroyed()) return;

		// Runs before any drawing, because preparedIndex is read further down to choose which
		// socket gets the blue corner brackets.
		wnd.buff.validatePreparedIndex();
		// Destroying and then clearing the children removes every visual from the previous pass.
		// Callbacks that call buildCircuit again rely on this to avoid stacking duplicate sockets.
		wnd.circuitGroup.destroyChildren();
		wnd.circuitGroup.clear();

		// Reset dynamic metrics for this build pass.
		wnd.maxBottomY = wnd.centerY + 46;
		// Landscape sets this corner height to 34 below the centre line, while the portrait
		// builder sets it to 0.
		wnd.topJumpCornerY = wnd.centerY + 34;

		// Collects trace drawing that needs the final layout. The nested block builders append to
		// the same list, and it runs only after both loops have finished, so the traces are added
		// after the sockets.
		ArrayList<Runnable> deferredDraws = new ArrayList<>();

		// Each slot sits 74 px after the previous one, starting at x = 16. With 4 slots the x
		// values are 16, 90, 164 and 238.
		int maxSlots = wnd.buff.maxSlots;
		int spacing = 74;
		int[] bulletX = new int[maxSlots];
		for (int i = 0; i < maxSlots; i++) {
			bulletX[i] = 16 + i * spacing;
		}
		// slotCenterY is allocated here, but landscape writes no entries into it, so every value
		// stays 0.
		wnd.slotBulletX = bulletX;
		wnd.slotCenterY = new float[maxSlots];

		// There is one junction per neighbouring pair, at 46 + 74·i, which is 4 px right of socket
		// i's right edge (16 + 74·i + 26). This requires maxSlots ≥ 1; with 0 the array size would
		// be -1 and the allocation throws.
		int[] junctionX = new int[maxSlots - 1];
		for (int i = 0; i < junctionX.length; i++) {
			junctionX[i] = 46 + i * spacing;
		}

		// Draw bullet sockets
		for (int i = 0; i < maxSlots; i++) {
			// Effectively final copy of the index, so the anonymous button classes below can
			// capture it.
			int slotIndex = i;
			final SpellCard slotCard = wnd.buff.slots[i];
			// A slot that is absent from mutatedSlots is treated as unmutated.
			DanmakuPactBuff.MutationType mutType = wnd.buff.mutatedSlots.containsKey(i)
					? wnd.buff.mutatedSlots.get(i)
					: DanmakuPactBuff.MutationType.NONE;

			// The socket is drawn as a chain of blocks. Each positioned block is passed to the
			// group helper, and the returned block, sized by the width and height arguments and
			// coloured by the last argument, is positioned next. The chain gives a 26×26 face, 1
			// px edges at top, bottom, left and right (x + 25), and 2×2 gold studs at offsets
			// (0,0), (24,0), (0,24) and (24,24). The final stud is added directly.
			float socketSize = 26;
			ColorBlock cb = new ColorBlock(socketSize, socketSize, 0xFFE8EDF2);
			cb.x = bulletX[i];
			cb.y = wnd.centerY - socketSize / 2;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, socketSize, 1, 0xFF90A4AE);
			cb.x = bulletX[i];
			cb.y = wnd.centerY - socketSize / 2;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, socketSize, 1, 0xFF90A4AE);
			cb.x = bulletX[i];
			cb.y = wnd.centerY + socketSize / 2 - 1;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, 1, socketSize, 0xFF90A4AE);
			cb.x = bulletX[i];
			cb.y = wnd.centerY - socketSize / 2;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, 1, socketSize, 0xFF90A4AE);
			cb.x = bulletX[i] + 25;
			cb.y = wnd.centerY - socketSize / 2;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, 2, 2, 0xFFD4AF37);
			cb.x = bulletX[i];
			cb.y = wnd.centerY - socketSize / 2;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, 2, 2, 0xFFD4AF37);
			cb.x = bulletX[i] + 24;
			cb.y = wnd.centerY - socketSize / 2;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, 2, 2, 0xFFD4AF37);
			cb.x = bulletX[i];
			cb.y = wnd.centerY + socketSize / 2 - 2;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, 2, 2, 0xFFD4AF37);
			cb.x = bulletX[i] + 24;
			cb.y = wnd.centerY + socketSize / 2 - 2;
			wnd.circuitGroup.add(cb);

			// Clicks send an encoded socket id of slot·3 for a bullet, +1 for a hook and +2 for an
			// effector, so slot 2's effector is 8. Long clicks pass the card itself, which is null
			// for an empty socket.
			GlitchedItemButton card = new GlitchedItemButton(mutType, slotCard) {
				@Override
				public NinePatch bg() {
					return Chrome.get(Chrome.Type.BLANK);
				}

				@Override
				public void onClick() {
					wnd.handleSocketClick(slotIndex * 3);
				}

				@Override
				public boolean onLongClick() {
					return wnd.handleSocketLongClick(slotCard);
				}
			};
			card.setRect(bulletX[i], wnd.centerY - socketSize / 2, socketSize, socketSize);
			PixelScene.align(card);

			// The effect box is 2 px larger than the button and shifted up and left by 1 px, so it
			// overlaps the button's border on all sides.
			MutationVFX mutationVFX = null;
			if (mutType != DanmakuPactBuff.MutationType.NONE) {
				float vfxW = card.width() + 2;
				float vfxH = card.height() + 2;

				// ACCELERATION builds two layers. The false variant is added before the button, so
				// it sits beneath it, and the true variant is added after the button, on top.
				if (mutType == DanmakuPactBuff.MutationType.ACCELERATION) {
					mutationVFX = MutationVFX.createAcceleration(vfxW, vfxH, false);
					mutationVFX.setPos(card.left() - 1, card.top() - 1);
					wnd.circuitGroup.add(mutationVFX);
					mutationVFX = MutationVFX.createAcceleration(vfxW, vfxH, true);
					mutationVFX.setPos(card.left() - 1, card.top() - 1);
				} else {
					// Every mutation type except the seven listed here is added before the button.
					// The seven listed ones are held back and added after it, together with the
					// top layer of ACCELERATION.
					mutationVFX = MutationVFX.create(mutType, vfxW, vfxH, slotCard);
					mutationVFX.setPos(card.left() - 1, card.top() - 1);
					// These effects are added above the socket button instead of below it
					if (mutType != DanmakuPactBuff.MutationType.OVERCLOCK
							&&  mutType != DanmakuPactBuff.MutationType.IMPACT
							&&  mutType != DanmakuPactBuff.MutationType.ECHO
							&&  mutType != DanmakuPactBuff.MutationType.PIERCING
							&&  mutType != DanmakuPactBuff.MutationType.HOMING
							&&  mutType != DanmakuPactBuff.MutationType.ELEMENTAL
							&&  mutType != DanmakuPactBuff.MutationType.CHAOS) {
						wnd.circuitGroup.add(mutationVFX);
					}
				}
			}

			// For ACCELERATION this keeps only the upper effect layer, because the lower one was
			// already replaced in the local variable.
			card.vfx = mutationVFX;
			wnd.circuitGroup.add(card);
			// Effects drawn above the socket button
			if (mutationVFX != null
					&&  (mutType == DanmakuPactBuff.MutationType.OVERCLOCK
					||   mutType == DanmakuPactBuff.MutationType.IMPACT
					||   mutType == DanmakuPactBuff.MutationType.ACCELERATION
					||   mutType == DanmakuPactBuff.MutationType.ECHO
					||   mutType == DanmakuPactBuff.MutationType.PIERCING
					||   mutType == DanmakuPactBuff.MutationType.HOMING
					||   mutType == DanmakuPactBuff.MutationType.ELEMENTAL
					||   mutType == DanmakuPactBuff.MutationType.CHAOS))
			{
				wnd.circuitGroup.add(mutationVFX);
			}

			// ── Prepared slot corner brackets ──
			boolean isPrepared = (i == wnd.buff.preparedIndex);
			// Four L-shaped corners with 5 px arms and 2 px thickness, reusing the same
			// block-chaining pattern. They span from x − 2 to x + 28 horizontally and from 2 px
			// above the socket to 2 px below it, framing the 26 px socket with a 2 px gap.
			if (isPrepared) {
				float b = 2f; // border thickness
				int borderColor = 0xFF0091EA;

				// Top-left corner
				cb = new ColorBlock(5, b, borderColor); // horizontal
				cb.x = bulletX[i] - 2;
				cb.y = wnd.centerY - socketSize / 2 - 2;
				cb = LevelEffectCallback.addColorBlockToPublicGroup(
						wnd.circuitGroup, cb, b, 5, borderColor); // vertical
				cb.x = bulletX[i] - 2;
				cb.y = wnd.centerY - socketSize / 2 - 2;
				// Top-right corner
				cb = LevelEffectCallback.addColorBlockToPublicGroup(
						wnd.circuitGroup, cb, 5, b, borderColor); // horizontal
				cb.x = bulletX[i] + 23;
				cb.y = wnd.centerY - socketSize / 2 - 2;
				cb = LevelEffectCallback.addColorBlockToPublicGroup(
						wnd.circuitGroup, cb, b, 5, borderColor); // vertical
				cb.x = bulletX[i] + 26;
				cb.y = wnd.centerY - socketSize / 2 - 2;
				// Bottom-left corner
				cb = LevelEffectCallback.addColorBlockToPublicGroup(
						wnd.circuitGroup, cb, 5, b, borderColor); // horizontal
				cb.x = bulletX[i] - 2;
				cb.y = wnd.centerY + socketSize / 2;
				cb = LevelEffectCallback.addColorBlockToPublicGroup(
						wnd.circuitGroup, cb, b, 5, borderColor); // vertical
				cb.x = bulletX[i] - 2;
				cb.y = wnd.centerY + socketSize / 2 - 3;
				// Bottom-right corner
				cb = LevelEffectCallback.addColorBlockToPublicGroup(
						wnd.circuitGroup, cb, 5, b, borderColor); // horizontal
				cb.x = bulletX[i] + 23;
				cb.y = wnd.centerY + socketSize / 2;
				cb = LevelEffectCallback.addColorBlockToPublicGroup(
						wnd.circuitGroup, cb, b, 5, borderColor); // vertical
				cb.x = bulletX[i] + 26;
				cb.y = wnd.centerY + socketSize / 2 - 3;
				wnd.circuitGroup.add(cb);
			}

			// An empty socket still shows the spell-holder placeholder sprite, so it stays visible
			// and clickable.
			if (slotCard != null) {
				card.item(slotCard);
			} else {
				int holderIcon = ItemSpriteSheet.SPELL_HOLDER;
				card.item(new WndBag.Placeholder(holderIcon));
			}

			// Mutation badge (non-clickable pill label positioned above socket)
			String badgeText;
			// Unmutated slots take their label from IndexedKeys. Mutated slots read "#n Title"
			// with a one-based slot number, so index 2 becomes "#3 " followed by the mutation
			// title.
			if (mutType == DanmakuPactBuff.MutationType.NONE) {
				badgeText = IndexedKeys.labelFor(i + 1, "#");
			} else {
				badgeText = "#" + (i + 1) + " " + mutType.title();
			}
			// This text block is only used to measure the label and is never added to the group.
			// The width is its text width plus 4, with a floor of 12: a 30 px text gives 34, and a
			// 5 px text gives 12.
			RenderedTextBlock badgeTmp = WndDanmakuPact.renderCircuitText(5);
			badgeTmp.text(badgeText);
			int badgeW = Math.max(12, (int) badgeTmp.width() + 4);

			int bgColor = DanmakuBlueprintRenderer.getMutationBadgeBg(mutType);
			int borderColor = DanmakuBlueprintRenderer.getMutationBadgeBorder(mutType);
			int textColor = DanmakuBlueprintRenderer.getMutationBadgeText(mutType);
			// The empty onClick means pressing the badge does nothing; the badge is only a label.
			Button badge = new SlotBadgeButton(badgeText, bgColor, borderColor, textColor) {
				@Override
				public void onClick() {
				}
			};
			// Centred over the socket and 10 px above its top. A 34 px badge starts at x − 4.
			badge.setRect(bulletX[i] + (socketSize - badgeW) / 2f, wnd.centerY - socketSize / 2 - 10, badgeW, 8);
			PixelScene.align(badge);
			wnd.circuitGroup.add(badge);
		}

		// Draw hook, effector sockets and jump buttons
		for (int i = 0; i < junctionX.length; i++) {
			int slotIndex = i;
			final SpellCard hookCard = wnd.buff.hooks[i];
			final SpellCard effectorCard = wnd.buff.effectors[i];
			int midX = junctionX[i];
			float midY = wnd.centerY;

			// Manage single-parameter trigger tracing
			boolean hasEffectorTrigger = false;
			int leftSlot = slotIndex;
			int rightSlot = slotIndex + 1;
			if (wnd.buff.slots[leftSlot] != null && wnd.buff.slots[rightSlot] != null) {
				if (hookCard != null && effectorCard != null
						&& DanmakuPactBuff.effectorNeedsParameter(effectorCard, 0)) {
					hasEffectorTrigger = true;
				}
			}
			boolean leftActive = wnd.buff.slots[slotIndex] != null;
			// The rail runs from the socket's right edge to the centre column of the plates (midX
			// + 10). For i = 0 that is from 42 to 56, which is 14 px.
			int railStartX = bulletX[slotIndex] + 26;
			int railEndX = midX + 10;
			DanmakuBlueprintRenderer.drawHorizontalTrace(wnd, railStartX, midY, railEndX - railStartX, leftActive, hasEffectorTrigger);

			// Two 4 px stubs meet the rail at the centre column, one rising toward the hook and
			// one dropping toward the effector. The lower stub is lit only when a hook card is
			// also present.
			DanmakuBlueprintRenderer.drawVerticalTrace(wnd, railEndX, midY - 4, 4, leftActive, hasEffectorTrigger);

			DanmakuBlueprintRenderer.drawVerticalTrace(wnd, railEndX, midY + 1, 4, leftActive && hookCard != null, hasEffectorTrigger);

			float ocx = midX;
			// The 20 px hook plate spans from 28 to 8 px above the centre line. Its label sits 5
			// px above the plate. midX is the plate's left edge, not its centre.
			float hookY = midY - 28;
			int hookSize = 20;
			DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, ocx, hookY, hookSize, 0xFFFFF8E1, 0xFFFFE082, 0xFFFFB74D);
			RenderedTextBlock outerLbl = WndDanmakuPact.renderCircuitText(5);
			outerLbl.hardlight(0xFFE65100);
			outerLbl.text(DanmakuText.get("lbl_hook"));
			outerLbl.setPos(ViewAlignment.centeredX(outerLbl, hookSize, 2, ocx), midY - 28 - 5);
			PixelScene.align(outerLbl);
			wnd.circuitGroup.add(outerLbl);
			ItemButton hookComp = new ItemButton() {
				@Override
				public NinePatch bg() {
					return Chrome.get(Chrome.Type.BLANK);
				}

				@Override
				public void onClick() {
					wnd.handleSocketClick(slotIndex * 3 + 1);
				}

				@Override
				public boolean onLongClick() {
					return wnd.handleSocketLongClick(hookCard);
				}
			};
			hookComp.setRect(ocx, hookY, hookSize, hookSize);
			PixelScene.align(hookComp);
			wnd.circuitGroup.add(hookComp);

			if (hookCard != null) {
				hookComp.item(hookCard);
			} else {
				hookComp.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
			}

			float acx = midX;
			// The effector plate mirrors the hook, spanning from 8 to 28 px below the centre line.
			float actY = midY + 8;
			DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, acx, actY, hookSize, 0xFFE1F5FE, 0xFF81D4FA, 0xFF4FC3F7);
			RenderedTextBlock innerLbl = WndDanmakuPact.renderCircuitText(5);
			innerLbl.hardlight(0xFF0277BD);
			innerLbl.text(DanmakuText.get("lbl_eff"));
			// Centred by hand: a 12 px label on the 20 px plate starts 4 px in.
			innerLbl.setPos(acx + (hookSize - innerLbl.width()) / 2f, midY + 8 - 5);
			PixelScene.align(innerLbl);
			wnd.circuitGroup.add(innerLbl);
			ItemButton effectorComp = new ItemButton() {
				@Override
				public NinePatch bg() {
					return Chrome.get(Chrome.Type.BLANK);
				}

				@Override
				public void onClick() {
					wnd.handleSocketClick(slotIndex * 3 + 2);
				}

				@Override
				public boolean onLongClick() {
					return wnd.handleSocketLongClick(effectorCard);
				}
			};
			effectorComp.setRect(acx, actY, hookSize, hookSize);
			PixelScene.align(effectorComp);
			wnd.circuitGroup.add(effectorComp);

			if (effectorCard != null) {
				effectorComp.item(effectorCard);
			} else {
				effectorComp.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
			}

			// The jump controls go at centerY + 30, just under the effector plate's bottom edge at
			// +28. The layout is the decrement button at midX, the number at midX + 8 and the
			// increment button at midX + 15.
			if (effectorCard instanceof JumpEffectorCard) {
				JumpEffectorCard jumpEff = (JumpEffectorCard) effectorCard;
				float jumpButtonY = wnd.centerY + 30;

				final int maxIdx = maxSlots;
				// -- Left: decrement button --
				Button btnLeft = new ArrowButton("<", 6) {
					@Override
					public void onClick() {
						// Adding maxIdx before subtracting keeps the result non-negative for a
						// target of 0. With 4 slots, target 0 goes to 3. The new target is saved
						// before the rebuild redraws it.
						jumpEff.targetSlot = (jumpEff.targetSlot + maxIdx - 1) % maxIdx;
						wnd.saveState();
						wnd.buildCircuit();
					}
				};
				btnLeft.setRect(midX, jumpButtonY, 6, 8);
				PixelScene.align(btnLeft);
				wnd.circuitGroup.add(btnLeft);

				// -- Center: slot number display --
				RenderedTextBlock numLbl = WndDanmakuPact.renderCircuitText(6);
				numLbl.hardlight(0xFF1A365D);
				// targetSlot is zero-based, so it is shown plus one.
				numLbl.text(String.valueOf(jumpEff.targetSlot + 1));
				numLbl.setPos(midX + 8, jumpButtonY + 2);
				PixelScene.align(numLbl);
				wnd.circuitGroup.add(numLbl);

				// -- Right: increment button --
				Button btnRight = new ArrowButton(">", 6) {
					@Override
					public void onClick() {
						// Wraps forward past the last slot: with 4 slots, target 3 goes to 0.
						jumpEff.targetSlot = (jumpEff.targetSlot + 1) % maxIdx;
						wnd.saveState();
						wnd.buildCircuit();
					}
				};
				btnRight.setRect(midX + 15, jumpButtonY, 6, 8);
				PixelScene.align(btnRight);
				wnd.circuitGroup.add(btnRight);

				// -- Trace Jump Line --
				float startX = midX + 10;
				float startY = jumpButtonY + 6 + 4;

				// Drawn after all sockets are laid out
				final int[] targetRef = { jumpEff.targetSlot };
				deferredDraws.add(new Runnable() {
					@Override
					public void run() {
						DanmakuBlueprintRenderer.drawLandscapeJumpTrace(wnd, startX, startY, targetRef[0], 0);
					}
				});

				// Extend the bottom to include the jump controls
				float jumpBottomY = jumpButtonY + 6 + 8;
				if (jumpBottomY > wnd.maxBottomY) {
					wnd.maxBottomY = jumpBottomY;
				}
			}

			// Inline nested slot blocks for ConditionEffector / ContainerEffector
			if (effectorCard instanceof ConditionEffectorCard) {
				ConditionEffectorCard condEff = (ConditionEffectorCard) effectorCard;
				// Expand/collapse button row below hook+effector
				String condToggleText = condEff.expanded ? "-" : "+";
				// The toggle shows "-" when expanded and "+" when collapsed. Unlike the jump
				// buttons, flipping it rebuilds without calling saveState.
				Button condToggle = new ArrowButton(condToggleText) {
					@Override
					public void onClick() {
						condEff.expanded = !condEff.expanded;
						wnd.buildCircuit();
					}
				};
				condToggle.setRect(midX + 5, wnd.centerY + 30, 10, 10);
				PixelScene.align(condToggle);
				wnd.circuitGroup.add(condToggle);

				if (condEff.expanded) {
					// The nested block starts 12 px below the toggle row, at depth 1, and receives
					// the same deferred list so its own traces also draw after layout. A 16 px
					// margin below its returned bottom can push maxBottomY down.
					float subTopY = wnd.centerY + 30 + 12;
					float subBottomY = DanmakuNestedBlockBuilder.drawConditionBlock(wnd, condEff, ocx, subTopY, 1, deferredDraws);
					if (subBottomY + 16 > wnd.maxBottomY) wnd.maxBottomY = subBottomY + 16;
				}
			} else if (effectorCard instanceof ContainerEffectorCard) {
				ContainerEffectorCard contEff = (ContainerEffectorCard) effectorCard;
				String contToggleText = contEff.expanded ? "-" : "+";
				Button contToggle = new ArrowButton(contToggleText) {
					@Override
					public void onClick() {
						contEff.expanded = !contEff.expanded;
						wnd.buildCircuit();
					}
				};
				contToggle.setRect(midX + 5, wnd.centerY + 30, 10, 10);
				PixelScene.align(contToggle);
				wnd.circuitGroup.add(contToggle);

				if (contEff.expanded) {
					float subTopY = wnd.centerY + 30 + 12;
					float subBottomY = DanmakuNestedBlockBuilder.drawContainerBlock(wnd, contEff, ocx, subTopY, 1, deferredDraws);
					if (subBottomY + 16 > wnd.maxBottomY) wnd.maxBottomY = subBottomY + 16;
				}
			}


			// Requires the same five conditions as hasEffectorTrigger, so the two flags always
			// agree here.
			boolean hasTriggerLink = effectorCard != null
					&& DanmakuPactBuff.effectorNeedsParameter(effectorCard, 0)
					&& wnd.buff.slots[slotIndex] != null && hookCard != null
					&& wnd.buff.slots[rightSlot] != null;
			// The output trace runs from 1 px right of the plate column to the next socket's left
			// edge. For i = 0 it goes from 57 to 90, a length of 33, with the arrowhead at 90.
			DanmakuBlueprintRenderer.drawHorizontalTrace(wnd, midX + 11, midY, bulletX[i + 1] - (midX + 11), hasTriggerLink, hasEffectorTrigger);
			DanmakuBlueprintRenderer.drawArrowhead(wnd, bulletX[i + 1], midY, hasTriggerLink, hasEffectorTrigger);
		}

		// Bottom padding
		wnd.maxBottomY += 8;

		// Now render Jump traces on top of everything
		for (Runnable r : deferredDraws) r.run();

		// Journal button at the bottom left
		Button btnJournal = new JournalBookButton();
		// Placed at the padded bottom after every section, including expanded nested blocks, has
		// had the chance to raise maxBottomY.
		btnJournal.setRect(12, wnd.maxBottomY, 68, 16);
		PixelScene.align(btnJournal);
		wnd.circuitGroup.add(btnJournal);

		// The content width covers every slot plus 32 px; 4 slots give 4·74 + 32 = 328.
		int CIRCUIT_BOTTOM = (int) wnd.maxBottomY;
		int contentWidth = maxSlots * spacing + 32;
		wnd.circuitContainer.setSize(contentWidth, CIRCUIT_BOTTOM + 24);

		// ── Content-adaptive window size ──
		int targetW = Math.min(contentWidth, (int)(PixelScene.uiCamera.width * 0.90f));
		// The window width is capped at 90 % of the camera width and its height at the camera
		// height minus 4. The container keeps its full size inside the scroll pane. For example, a
		// bottom of 150 on a 180 px camera gives min(198, 176) = 176.
		int targetH = Math.min(CIRCUIT_BOTTOM + 48, PixelScene.uiCamera.height - 4);
		// Resized before the header is placed, because every header position below is measured
		// from targetW.
		wnd.resizeWindow(targetW, targetH);

		// ── Header layout ──
		if (wnd.title != null) {
			wnd.title.setPos(12, 6);
			PixelScene.align(wnd.title);
		}
		if (wnd.subTitle != null) {
			wnd.subTitle.visible = true;
			// The subtitle's right end sits 54 px from the window's right edge, clear of the zoom
			// controls that start at targetW − 46.
			wnd.subTitle.setPos(targetW - 54 - wnd.subTitle.width(), 8);
			PixelScene.align(wnd.subTitle);
		}
		if (wnd.btnZoomOut != null) {
			wnd.btnZoomOut.setRect(targetW - 46, 7, 7, 8);
			PixelScene.align(wnd.btnZoomOut);
		}
		if (wnd.txtZoom != null) {
			// Truncated to a whole percent: a zoom of 1.5 shows "150%", and 0.755 shows "75%".
			wnd.txtZoom.text((int)(WndDanmakuPact.blueprintZoom * 100) + "%");
			wnd.txtZoom.setPos(ViewAlignment.centeredX(wnd.txtZoom, 22, 2, targetW - 37), 8);
			PixelScene.align(wnd.txtZoom);
		}
		if (wnd.btnZoomIn != null) {
			wnd.btnZoomIn.setRect(targetW - 14, 7, 7, 8);
			PixelScene.align(wnd.btnZoomIn);
		}
		// Without a title the header is taken as 12 px tall. With a 10 px title, headerBottomY is
		// 12, the lines sit at 18 and 20, and the pane starts at 22.
		int headerBottomY = wnd.title != null ? (int)(wnd.title.height()) + 2 : 12;
		int lineY = headerBottomY + 6;
		if (wnd.headerLine1 != null) {
			wnd.headerLine1.size(targetW - 24, 1);
			wnd.headerLine1.x = 12;
			wnd.headerLine1.y = lineY;
			PixelScene.align(wnd.headerLine1);
		}
		if (wnd.headerLine2 != null) {
			wnd.headerLine2.size(targetW - 24, 1);
			wnd.headerLine2.x = 12;
			wnd.headerLine2.y = headerBottomY + 8;
			PixelScene.align(wnd.headerLine2);
		}

		// Position scrollPane below header
		int paneTop = headerBottomY + 10;
		// The pane stops 8 px above the window bottom, matching the bottom margin passed to
		// drawBlueprintFrame.
		wnd.scrollPane.setRect(0, paneTop, targetW, targetH - paneTop - 8);

		// Update blueprint frame to match new size
		DanmakuBlueprintRenderer.drawBlueprintFrame(wnd, targetW, targetH, paneTop, 8);
	}

	/**
	 * Stacks the slots top to bottom at x = 8. The hook and effector of each link sit to the right
	 * on a row below the slot, and expanded nested blocks lengthen that row's rail. The same early
	 * return applies when the group is missing or destroyed.
	 */
	public static void buildCircuitPortrait(WndDanmakuPact wnd) {
		if (wnd.circuitGroup == null || wnd.circuitGroup.isDestroyed()) return;

		wnd.buff.validatePreparedIndex();
		wnd.circuitGroup.destroyChildren();
		wnd.circuitGroup.clear();

		int maxSlots = wnd.buff.maxSlots;
		int sx = 8;
		int socketSize = 22;
		int bulletEmptyHeight = 24;
		int hookEffSize = 16;
		int arrowVerticalLength = 12;
		// The width is fixed before layout, unlike landscape where it follows the content: at most
		// 176, or the camera width minus 6.
		int targetW = Math.min(176, PixelScene.uiCamera.width - 6);


		float sy = 8;

		// Reset dynamic metrics for this build pass.
		wnd.maxBottomY = sy;
		wnd.topJumpCornerY = 0;
		// Filled row by row with each socket's centre y. The deferred portrait jump traces read it
		// to decide their direction.
		wnd.slotCenterY = new float[maxSlots];
		wnd.slotBulletX = new int[0];  // Portrait does not use bullet X positions

		// Deferred draw actions, run after all rows are laid out.
		ArrayList<Runnable> deferredDraws = new ArrayList<>();

		for (int i = 0; i < maxSlots; i++) {
			int slotIndex = i;
			final SpellCard slotCard = wnd.buff.slots[i];
			DanmakuPactBuff.MutationType mutType = wnd.buff.mutatedSlots.containsKey(i)
					? wnd.buff.mutatedSlots.get(i)
					: DanmakuPactBuff.MutationType.NONE;

			// socketSize is an int, so half of it is exactly 11; the first row's centre is at 19.
			float cy = sy + socketSize / 2;
			wnd.slotCenterY[i] = cy;

			// Bullet socket visuals
			ColorBlock cb = new ColorBlock(socketSize, socketSize, 0xFFE8EDF2);
			cb.x = sx;
			cb.y = sy;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, socketSize, 1, 0xFF90A4AE);
			cb.x = sx;
			cb.y = sy;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, socketSize, 1, 0xFF90A4AE);
			cb.x = sx;
			cb.y = sy + socketSize - 1;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, 1, socketSize, 0xFF90A4AE);
			cb.x = sx;
			cb.y = sy;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, 1, socketSize, 0xFF90A4AE);
			cb.x = sx + 21;
			cb.y = sy;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, 2, 2, 0xFFD4AF37);
			cb.x = sx;
			cb.y = sy;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, 2, 2, 0xFFD4AF37);
			cb.x = sx + 20;
			cb.y = sy;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, 2, 2, 0xFFD4AF37);
			cb.x = sx;
			cb.y = sy + socketSize - 2;
			cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, 2, 2, 0xFFD4AF37);
			cb.x = sx + 20;
			cb.y = sy + socketSize - 2;
			wnd.circuitGroup.add(cb);

			// Bullet socket button (lightweight)
			GlitchedItemButton card = new GlitchedItemButton(mutType, slotCard) {
				@Override
				public NinePatch bg() {
					return Chrome.get(Chrome.Type.BLANK);
				}

				@Override
				public void onClick() {
					wnd.handleSocketClick(slotIndex * 3);
				}

				@Override
				public boolean onLongClick() {
					return wnd.handleSocketLongClick(slotCard);
				}
			};
			card.setRect(sx, sy, socketSize, socketSize);
			PixelScene.align(card);

			MutationVFX mutationVFX = null;
			if (mutType != DanmakuPactBuff.MutationType.NONE) {
				float vfxW = card.width() + 2;
				float vfxH = card.height() + 2;

				if (mutType == DanmakuPactBuff.MutationType.ACCELERATION) {
					mutationVFX = MutationVFX.createAcceleration(vfxW, vfxH, false);
					mutationVFX.setPos(card.left() - 1, card.top() - 1);
					wnd.circuitGroup.add(mutationVFX);
					mutationVFX = MutationVFX.createAcceleration(vfxW, vfxH, true);
					mutationVFX.setPos(card.left() - 1, card.top() - 1);
				} else {
					mutationVFX = MutationVFX.create(mutType, vfxW, vfxH, slotCard);
					mutationVFX.setPos(card.left() - 1, card.top() - 1);
					if (mutType != DanmakuPactBuff.MutationType.OVERCLOCK
							&&  mutType != DanmakuPactBuff.MutationType.IMPACT
							&&  mutType != DanmakuPactBuff.MutationType.ECHO
							&&  mutType != DanmakuPactBuff.MutationType.PIERCING
							&&  mutType != DanmakuPactBuff.MutationType.HOMING
							&&  mutType != DanmakuPactBuff.MutationType.ELEMENTAL
							&&  mutType != DanmakuPactBuff.MutationType.CHAOS) {
						wnd.circuitGroup.add(mutationVFX);
					}
				}
			}

			card.vfx = mutationVFX;
			wnd.circuitGroup.add(card);
			if (mutationVFX != null
					&&  (mutType == DanmakuPactBuff.MutationType.OVERCLOCK
					||   mutType == DanmakuPactBuff.MutationType.IMPACT
					||   mutType == DanmakuPactBuff.MutationType.ACCELERATION
					||   mutType == DanmakuPactBuff.MutationType.ECHO
					||   mutType == DanmakuPactBuff.MutationType.PIERCING
					||   mutType == DanmakuPactBuff.MutationType.HOMING
					||   mutType == DanmakuPactBuff.MutationType.ELEMENTAL
					||   mutType == DanmakuPactBuff.MutationType.CHAOS))
			{
				wnd.circuitGroup.add(mutationVFX);
			}
			// Prepared slot corner brackets
			boolean isPrepared = (i == wnd.buff.preparedIndex);
			if (isPrepared) {
				float b = 2f;
				int borderColor = 0xFF0091EA;
				// The bracket box starts 2 px outside the socket and is 26 px on a side, with 6 px
				// arms. The far-edge corners are computed from gs, so they follow any change to
				// socketSize.
				float gx = sx - 2, gy = sy - 2, gs = socketSize + 4;
				int cl = 6;
				cb = new ColorBlock(cl, b, borderColor); cb.x = gx;            cb.y = gy;
				cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, b, cl, borderColor); cb.x = gx; cb.y = gy;
				cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, cl, b, borderColor); cb.x = gx + gs - cl; cb.y = gy;
				cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, b, cl, borderColor); cb.x = gx + gs - b; cb.y = gy;
				cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, cl, b, borderColor); cb.x = gx; cb.y = gy + gs - b;
				cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, b, cl, borderColor); cb.x = gx; cb.y = gy + gs - cl;
				cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, cl, b, borderColor); cb.x = gx + gs - cl; cb.y = gy + gs - b;
				cb = LevelEffectCallback.addColorBlockToPublicGroup(wnd.circuitGroup, cb, b, cl, borderColor); cb.x = gx + gs - b; cb.y = gy + gs - cl;
				wnd.circuitGroup.add(cb);
			}

			// Bullet icon
			if (slotCard != null) {
				card.item(slotCard);
			} else {
				int holderIcon = ItemSpriteSheet.SPELL_HOLDER;
				card.item(new WndBag.Placeholder(holderIcon));
			}

			// Mutation badge (pill label to the right)
			String badgeText;
			if (mutType == DanmakuPactBuff.MutationType.NONE) {
				badgeText = IndexedKeys.labelFor(i + 1, "#");
			} else {
				badgeText = "#" + (i + 1) + " " + mutType.title();
			}
			RenderedTextBlock badgeTmp = WndDanmakuPact.renderCircuitText(5);
			badgeTmp.text(badgeText);
			int badgeW = Math.max(12, (int) badgeTmp.width() + 4);

			int bgColor = DanmakuBlueprintRenderer.getMutationBadgeBg(mutType);
			int borderColor = DanmakuBlueprintRenderer.getMutationBadgeBorder(mutType);
			int textColor = DanmakuBlueprintRenderer.getMutationBadgeText(mutType);
			Button badge = new SlotBadgeButton(badgeText, bgColor, borderColor, textColor) {
				@Override
				public void onClick() {
				}
			};
			// Placed just right of the socket, with its bottom 1 px above the row centre (cy − 9 +
			// 8).
			badge.setRect(sx + socketSize + 2, cy - 9, badgeW, 8);
			PixelScene.align(badge);
			wnd.circuitGroup.add(badge);

			// Only slots that have a next slot get a hook, an effector and a rail. The last slot
			// gets a fixed gap instead.
			if (i < maxSlots - 1) {
				SpellCard hookCardRef = wnd.buff.hooks[i];
				SpellCard effectorCardRef = wnd.buff.effectors[i];

				// Manage single-parameter trigger tracing
				boolean leftActiveP = slotCard != null;
				// hasHookCardP lights only the hook-to-effector segment. hasEffectorTriggerP needs
				// both neighbouring slots, the hook and the effector, and a true result from
				// effectorNeedsParameter.
				boolean hasHookCardP = leftActiveP && hookCardRef != null;
				boolean hasEffectorTriggerP
						= leftActiveP
						&&  wnd.buff.slots[i + 1] != null
						&&  hookCardRef != null
						&&  effectorCardRef != null
						&&  DanmakuPactBuff.effectorNeedsParameter(effectorCardRef, 0);

				// Rail runs down from the bullet socket; hook and effector sit on the jump row
				float railTopY = sy + socketSize + 2;
				float jumpY = railTopY + arrowVerticalLength;
				float railBottomY = railTopY + bulletEmptyHeight;

				// Expanded Condition/Container block is drawn below the effector row and lengthens the rail
				boolean isCondition = effectorCardRef instanceof ConditionEffectorCard;
				// An expanded block replaces the default rail bottom with the builder's returned
				// bottom. It is anchored at the effector's centre column (60 + 8) and its bottom
				// edge (jumpY + 8).
				if (isCondition) {
					ConditionEffectorCard condEff = (ConditionEffectorCard) effectorCardRef;
					if (condEff.expanded) {
						railBottomY = DanmakuNestedBlockBuilder.drawSubConditionBlockBelowPortrait(wnd, condEff, 60 + hookEffSize / 2f, jumpY + hookEffSize / 2f, deferredDraws);
					}
				} else if (effectorCardRef instanceof ContainerEffectorCard) {
					ContainerEffectorCard contEff = (ContainerEffectorCard) effectorCardRef;
					if (contEff.expanded) {
						railBottomY = DanmakuNestedBlockBuilder.drawSubContainerBlockBelowPortrait(wnd, contEff, 60 + hookEffSize / 2f, jumpY + hookEffSize / 2f, deferredDraws);
					}
				}

				// The rail drops from the socket's centre column (x = 19). The 17 px branch ends
				// at x = 36, exactly the hook plate's left edge. The vertical length is truncated
				// to an int.
				float railX = sx + socketSize / 2;
				DanmakuBlueprintRenderer.drawVerticalTrace(wnd, railX, railTopY, (int) (railBottomY - railTopY), leftActiveP, hasEffectorTriggerP);
				DanmakuBlueprintRenderer.drawHorizontalTrace(wnd, railX, jumpY, 17, leftActiveP, hasEffectorTriggerP);

				// Hook socket
				float hookX = 36;
				// The 16 px hook plate is centred on the jump row, from jumpY − 8 to jumpY + 8.
				float hookY = jumpY - hookEffSize / 2f;
				DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, hookX, hookY, hookEffSize, 0xFFFFF8E1, 0xFFFFE082, 0xFFFFB74D);
				RenderedTextBlock hookLbl = WndDanmakuPact.renderCircuitText(5);
				hookLbl.hardlight(0xFFE65100);
				hookLbl.text(DanmakuText.get("lbl_hook"));
				hookLbl.setPos(hookX + (hookEffSize - hookLbl.width()) / 2f, hookY - 5);
				PixelScene.align(hookLbl);
				wnd.circuitGroup.add(hookLbl);

				final SpellCard hookCardFinal = hookCardRef;
				final int slotIdxFinal = i;
				ItemButton hookComp = new ItemButton() {
					@Override
					public NinePatch bg() {
						return Chrome.get(Chrome.Type.BLANK);
					}

					@Override
					public void onClick() {
						wnd.handleSocketClick(slotIdxFinal * 3 + 1);
					}

					@Override
					public boolean onLongClick() {
						return wnd.handleSocketLongClick(hookCardFinal);
					}
				};
				hookComp.setRect(hookX, hookY, hookEffSize, hookEffSize);
				PixelScene.align(hookComp);
				wnd.circuitGroup.add(hookComp);

				if (hookCardFinal != null) {
					hookComp.item(hookCardFinal);
				} else {
					int holderIcon = ItemSpriteSheet.SPELL_HOLDER;
					hookComp.item(new WndBag.Placeholder(holderIcon));
				}

				// Horizontal line from hook right edge with arrow into the effector
				DanmakuBlueprintRenderer.drawHorizontalTrace(wnd, hookX + hookEffSize, jumpY, 8, hasHookCardP, hasEffectorTriggerP);
				float effX = 60;
				DanmakuBlueprintRenderer.drawArrowhead(wnd, effX, jumpY, hasHookCardP, hasEffectorTriggerP);

				// Effector socket
				DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, effX, hookY, hookEffSize, 0xFFE1F5FE, 0xFF81D4FA, 0xFF4FC3F7);
				RenderedTextBlock effLbl = WndDanmakuPact.renderCircuitText(5);
				effLbl.hardlight(0xFF0277BD);
				effLbl.text(DanmakuText.get("lbl_eff"));
				effLbl.setPos(effX + (hookEffSize - effLbl.width()) / 2f, hookY - 5);
				PixelScene.align(effLbl);
				wnd.circuitGroup.add(effLbl);

				final SpellCard effectorCardFinal = effectorCardRef;
				ItemButton effectorComp = new ItemButton() {
					@Override
					public NinePatch bg() {
						return Chrome.get(Chrome.Type.BLANK);
					}

					@Override
					public void onClick() {
						wnd.handleSocketClick(slotIdxFinal * 3 + 2);
					}

					@Override
					public boolean onLongClick() {
						return wnd.handleSocketLongClick(effectorCardFinal);
					}
				};
				effectorComp.setRect(effX, hookY, hookEffSize, hookEffSize);
				PixelScene.align(effectorComp);
				wnd.circuitGroup.add(effectorComp);

				if (effectorCardFinal != null) {
					effectorComp.item(effectorCardFinal);
				} else {
					int holderIcon = ItemSpriteSheet.SPELL_HOLDER;
					effectorComp.item(new WndBag.Placeholder(holderIcon));
				}

				// Add expand/collapse arrow button flush to the right edge
				float btnX = effX + hookEffSize + 3;   // right edge of 16px effector + 3px
				if (isCondition) {
					ConditionEffectorCard condEff = (ConditionEffectorCard) effectorCardRef;
					String arrowText = condEff.expanded ? "-" : "+";
					Button arrowBtn = new ArrowButton(arrowText, 7) {
						@Override
						public void onClick() {
							condEff.expanded = !condEff.expanded;
							wnd.buildCircuit();
						}
					};
					arrowBtn.setRect(btnX, jumpY - 4, 8, 8);
					PixelScene.align(arrowBtn);
					wnd.circuitGroup.add(arrowBtn);
				} else if (effectorCardRef instanceof ContainerEffectorCard) {
					ContainerEffectorCard contEff = (ContainerEffectorCard) effectorCardRef;
					String arrowText = contEff.expanded ? "-" : "+";
					Button arrowBtn = new ArrowButton(arrowText, 7) {
						@Override
						public void onClick() {
							contEff.expanded = !contEff.expanded;
							wnd.buildCircuit();
						}
					};
					arrowBtn.setRect(btnX, jumpY - 4, 8, 8);
					PixelScene.align(arrowBtn);
					wnd.circuitGroup.add(arrowBtn);
				}

				// Jump target controls
				if (effectorCardRef instanceof JumpEffectorCard) {
					final JumpEffectorCard jumpEff = (JumpEffectorCard) effectorCardRef;
					final int maxIdx = maxSlots;
					Button btnLeft = new ArrowButton("<", 5) {
						@Override
						public void onClick() {
							// The same wrap-around as landscape. With 4 slots, 0 goes to 3 and 3
							// goes back to 0.
							jumpEff.targetSlot = (jumpEff.targetSlot + maxIdx - 1) % maxIdx;
							wnd.saveState();
							wnd.buildCircuit();
						}
					};
					btnLeft.setRect(btnX, jumpY - 4, 5, 8);
					PixelScene.align(btnLeft);
					wnd.circuitGroup.add(btnLeft);

					RenderedTextBlock numLbl = WndDanmakuPact.renderCircuitText(5);
					numLbl.hardlight(0xFF1A365D);
					numLbl.text(String.valueOf(jumpEff.targetSlot + 1));
					numLbl.setPos(btnX + 6, jumpY - 3);
					PixelScene.align(numLbl);
					wnd.circuitGroup.add(numLbl);

					Button btnRight = new ArrowButton(">", 5) {
						@Override
						public void onClick() {
							jumpEff.targetSlot = (jumpEff.targetSlot + 1) % maxIdx;
							wnd.saveState();
							wnd.buildCircuit();
						}
					};
					// The layout is the decrement button at 79, the number at 85 and the increment
					// button at 92. The trace then starts at 99.
					btnRight.setRect(btnX + 13, jumpY - 4, 5, 8);
					PixelScene.align(btnRight);
					wnd.circuitGroup.add(btnRight);

					// Trace Jump Line, starting right of the jump controls
					float startX = btnX + 20;
					float startY = jumpY;

					// Deferred so that slotCenterY already holds the rows below this one. Earlier
					// rows, and this row itself, have centres above jumpY and get the upward
					// trace. Later rows get the direct downward trace. An out-of-range target
					// reads as y = 0, which also takes the upward trace.
					final int[] targetRef = { jumpEff.targetSlot };
					deferredDraws.add(new Runnable() {
						@Override
						public void run() {
							// Upward jumps and downward jumps use different traces
							int target = targetRef[0];
							float targetY = (target < 0 || target >= wnd.slotCenterY.length) ? 0 : wnd.slotCenterY[target];
							if (targetY < startY) {
								DanmakuBlueprintRenderer.drawPortraitJumpTrace(wnd, startX, startY, target, 0);
							} else {
								DanmakuBlueprintRenderer.drawPortraitDirectDownJumpTrace(wnd, startX, startY, target, 0);
							}
						}
					});
				}

				// Next row starts below the rail
				sy = railBottomY + 4;
			} else {
				// Last slot: fixed-height empty area below the socket
				sy += socketSize + 8;
			}

			// Tracks the lowest row start so far; it holds the final content bottom once the loop
			// ends.
			if (sy > wnd.maxBottomY) wnd.maxBottomY = sy;
		}

		// Render deferred jump traces on top of everything
		for (Runnable r : deferredDraws) r.run();

		// Journal button at the bottom left
		wnd.maxBottomY += 4;
		// Sits 4 px below the last row and shares the slot column's x.
		Button btnJournal = new JournalBookButton();
		btnJournal.setRect(sx, wnd.maxBottomY, 68, 16);
		PixelScene.align(btnJournal);
		wnd.circuitGroup.add(btnJournal);

		int CIRCUIT_BOTTOM = (int) wnd.maxBottomY;
		// The container takes the fixed width, with 22 px below the journal button's top.
		wnd.circuitContainer.setSize(targetW, CIRCUIT_BOTTOM + 22);

		// ── Content-adaptive window size ──
		int targetH = Math.min(CIRCUIT_BOTTOM + 46, Math.min(220, (int)(PixelScene.uiCamera.height * 0.85f)));
		// The height is the smallest of content + 46, 220 and 85 % of the camera height. On a 240
		// px camera the cap is 204, so a bottom of 180 gives 204.
		wnd.resizeWindow(targetW, targetH);

		// ── Header layout ──
		if (wnd.title != null) {
			wnd.title.setPos(sx, 6);
			PixelScene.align(wnd.title);
		}
		if (wnd.subTitle != null) {
			// The subtitle is hidden on narrow windows. A 150 px camera gives targetW 144, below
			// 152, so it is hidden.
			wnd.subTitle.visible = targetW >= 152;
			if (wnd.subTitle.visible) {
				wnd.subTitle.setPos(targetW - 54 - wnd.subTitle.width(), 8);
				PixelScene.align(wnd.subTitle);
			}
		}
		if (wnd.btnZoomOut != null) {
			wnd.btnZoomOut.setRect(targetW - 46, 7, 7, 8);
			PixelScene.align(wnd.btnZoomOut);
		}
		if (wnd.txtZoom != null) {
			wnd.txtZoom.text((int)(WndDanmakuPact.blueprintZoom * 100) + "%");
			wnd.txtZoom.setPos(ViewAlignment.centeredX(wnd.txtZoom, 22, 2, targetW - 37), 8);
			PixelScene.align(wnd.txtZoom);
		}
		if (wnd.btnZoomIn != null) {
			wnd.btnZoomIn.setRect(targetW - 14, 7, 7, 8);
			PixelScene.align(wnd.btnZoomIn);
		}
		int headerBottomY = wnd.title != null ? (int)(wnd.title.height()) + 2 : 12;
		int lineY = headerBottomY + 6;
		if (wnd.headerLine1 != null) {
			// The header lines are inset 8 px on each side, matching sx, where landscape uses 12.
			wnd.headerLine1.size(targetW - 16, 1);
			wnd.headerLine1.x = 8;
			wnd.headerLine1.y = lineY;
			PixelScene.align(wnd.headerLine1);
		}
		if (wnd.headerLine2 != null) {
			wnd.headerLine2.size(targetW - 16, 1);
			wnd.headerLine2.x = 8;
			wnd.headerLine2.y = headerBottomY + 8;
			PixelScene.align(wnd.headerLine2);
		}

		// Position scrollPane below header
		int paneTop = headerBottomY + 10;
		// The pane has the same 8 px bottom margin that is passed to the frame below.
		wnd.scrollPane.setRect(0, paneTop, targetW, targetH - paneTop - 8);

		// Update blueprint frame to match new size
		DanmakuBlueprintRenderer.drawBlueprintFrame(wnd, targetW, targetH, paneTop, 8);
	}

}
