package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.RenderedText;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

import Easing2.Interpolation;

/**
 * 物品窗口标题：动画缎带与标签文字同一中心，宽度随标签变化。
 */
public class ThreadSpoolTitle extends IconTitle {

	/**
	 * Starts at 30 until the first layout. After that it holds the label's measured width.
	 */
	private TitleThreadEffect threadEffect;
	public float currentTextWidth = 30;

	public ThreadSpoolTitle( Item item ){
		super();
		init(Messages.titleCase(item.name()), item);
	}

	public ThreadSpoolTitle( Heap heap ){
		super();
		// An empty heap has no top item, so the heap's own title is used instead.
		init(Messages.titleCase(heap.peek() != null ? heap.peek().name() : heap.title()), heap);
	}
	
	/**
	 * Tokens are set before layout so the measured label width, and the ribbon bounds, match the
	 * new text.
	 */
	private void init(String text, Object iconSource) {
		ItemSprite icon = new ItemSprite();
		icon(icon);
		
		setupTokens(text);
		
		// Handle both Item and Heap sources by branching to their respective view methods
		if (iconSource instanceof Item) {
			icon.view((Item)iconSource);
		} else if (iconSource instanceof Heap) {
			icon.view((Heap)iconSource);
		}
		
		layout();
	}
	
	/**
	 * Each character becomes its own token, so update() can tint characters one by one. A null or
	 * empty text leaves the previous tokens in place.
	 */
	private void setupTokens(String text) {
		if (text != null && !text.isEmpty()) {
			String[] chars = new String[text.length()];
			for (int i = 0; i < text.length(); i++) {
				chars[i] = String.valueOf(text.charAt(i));
			}
			tfLabel.tokens(chars);
		}
	}

	/**
	 * Colour comes from the per-frame gradient in update(). Recolouring here would only be
	 * overwritten.
	 */
	@Override
	public void color(int color){
		//don't recolor like other titles
	}

	@Override
	public void createChildren() {
		imIcon = new Image();
		add(imIcon);

		threadEffect = new TitleThreadEffect();
		add(threadEffect);
		
		tfLabel = new ThreadSpoolTextBlock(9);
		tfLabel.hardlight(Window.TITLE_COLOR);
		tfLabel.setHightlighting(false); // Disable highlighting
		add(tfLabel);
		
		health = new HealthBar();
		add(health);
	}

	@Override
	public void label(String text, int color){
		setupTokens(text);
	}

	@Override
	public void layout(){
		super.layout();

		if (tfLabel != null) {
			currentTextWidth = tfLabel.width();
			// Center the ribbon on the label so it sits under the text.
			float labelCenterX = tfLabel.left() + currentTextWidth / 2f;
			float labelCenterY = tfLabel.top() + tfLabel.height() / 2f;
			if (threadEffect != null) {
				threadEffect.updateBounds(labelCenterX, labelCenterY, currentTextWidth, tfLabel.height());
			}
		}
	}

	@Override
	public void update(){
		super.update();

		// Animate the label text itself to make it a bit lively.
		ArrayList<RenderedText> parts = tfLabel.getWords();
		int n = parts.size();
		if (n > 0) {
			// The modulo keeps the millisecond count small enough for float precision. For
			// example, 1000 ms gives t = 2.5.
			float t = (System.currentTimeMillis() % 1000000L) * 0.0025f;
			for (int i = 0; i < n; i++) {
				RenderedText w = parts.get(i);
				if (w != null) {
					// Spreads the wave across the label from 0 to 1. A single character uses 0.5.
					float phase = (n > 1) ? (i / (float) (n - 1)) : 0.5f;
					float p = (float) (0.5
							+ 0.5 * Math.sin((t * 2.2f) - phase * 2.5f));
					// p runs from 0 to 1, giving red 183..255, green 28..138 and blue 28..128. For
					// example, p = 0.5 gives (219, 83, 78).
					int r = (int) (183 + p * 72);
					int gr = (int) (28 + p * 110);
					int b = (int) (28 + p * 100);
					w.hardlight((r << 16) | (gr << 8) | b);
				}
			}
		}

	}

	// --- Title Thread Effect Composite ---
	public static class TitleThreadEffect extends Component {
		/**
		 * One halo and one core block per drawn segment, at matching indices.
		 */
		private ArrayList<ColorBlock> ribbonBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> sparkBlocks = new ArrayList<>();

		private float centerX = 0f;
		private float centerY = 0f;
		private float textWidth = 30f;
		private float textHeight = 10f;

		public TitleThreadEffect() {
			super();
			// Pre-allocate pool of blocks for performance
			for (int i = 0; i < 18 * 47; i++) {
				ColorBlock r = new ColorBlock(1f, 1f, 0xFFFFFFFF);
				r.visible = false;
				add(r);
				ribbonBlocks.add(r);

				ColorBlock p = new ColorBlock(1f, 1f, 0xFFFFFFFF);
				p.visible = false;
				add(p);
				sparkBlocks.add(p);
			}
		}

		@Override
		public void update() {
			super.update();
			float time = Game.timeTotal;

			// --- Parameters for Memory Knot ---
			int knots = 18;          // Number of knots stacked in ring
			int srcPoints = 48;      // Detail level of each curve

			// Radius: limit max size relative to text width
			float maxXRadius = textWidth * 0.48f;
			float maxYRadius = textHeight * 0.45f;
			
			// Tube shape parameters
			float majorR = textWidth * 0.52f + 8f;
			float minorR = textHeight * 0.45f + 3f;

			int block = 0;

			for (int k = 0; k < knots; k++) {
				float knotProgress = (float)k / knots; 
				float twistPhase = (float)Math.toRadians(k * 40 + 12);
				float majorPhase = (float)Math.toRadians(k * 60 + 25);
				float rxPhase = (float)Math.toRadians(8 - k * 25);
				float twistCos = (float)Math.cos(twistPhase);
				float twistSin = (float)Math.sin(twistPhase);
				float majorCos = (float)Math.cos(majorPhase);
				float majorSin = (float)Math.sin(majorPhase);
				float rxCos = (float)Math.cos(rxPhase);
				float rxSin = (float)Math.sin(rxPhase);
				float hueOffset = (k % 2) * 0.4f + 0.6f;

				// Moving flow texture along each knot
				float flowSpeed = 0.28f;
				float flowOffset = (time * flowSpeed + knotProgress) % 1f;

				// Pre-calculate points for this knot
				float[] ptsX = new float[srcPoints];
				float[] ptsY = new float[srcPoints];
				float[] ptsZ = new float[srcPoints];
				float[] ptsLife = new float[srcPoints];

				for (int j = 0; j < srcPoints; j++) {
					// Trailing effect
					float t = (flowOffset - (float)j * 0.003f);
					if (t < 0) t += 1f; // loop

					// Normalized progress along the tube (0.0 - 1.0)
					float loopT = t;

					// Base Torus/Knot coordinates
					float u = Interpolation.sumProduct(loopT, hueOffset, (float)Math.PI, 2.0f); // Complex mapping for knot effect

					// Radii taper towards the end point
					float radius = majorR * (1-loopT) + 2.0f * loopT;
					float tubeR = minorR * (1-loopT) + 1.5f * loopT;
					// One wobble per path, fading out towards the end
					float knotWobble = (float) (Math.sin(loopT * Math.PI * 2.0) * ((1-loopT) * 3.0f));

					// Point on the tube before rotation
					float x = (float) (radius * Math.cos(u));
					float y = knotWobble;
					float z = (float) (tubeR * Math.sin(u));

					// Apply Major Rotation
					float xr = x * majorCos - y * majorSin;
					float yr = y * majorCos + x * majorSin;

					// Apply twist rotation; the remaining axis is kept as depth for shading
					float zr = z * twistCos - yr * twistSin;
					float depth = yr * twistCos + z * twistSin;

					// Apply rx Rotation (Knot deformation), Y flattened
					float sx = xr * rxCos - zr * rxSin;
					float sy = (zr * rxCos + xr * rxSin) * 0.75f;

					// Keep X and Y within maxRadius
					float px = centerX + Math.max(-maxXRadius, Math.min(maxXRadius, sx));
					float py = centerY + Math.max(-maxYRadius, Math.min(maxYRadius, sy));

					// Blend between clamped and free position
					float lifeMain = (loopT * loopT);

					ptsX[j] = px * lifeMain + (centerX + sx) * (1-lifeMain);
					ptsY[j] = py * lifeMain + (centerY + sy) * (1-lifeMain);

					// Store depth for shading logic later
					ptsZ[j] = depth; 

					// Calculate fade alpha
					float l = 1.0f;
					// Fade head and tail
					if (loopT < 0.12f) l = loopT / 0.12f;
					else if (loopT > 0.65f) l = 1.0f - ((loopT - 0.65f) / 0.35f); 

					// Fade ends of the strip to avoid hard corner intersections.
					float end = j / 47f; // 0..1
					float endFade = 1f;
					if (end < 0.10f) {
						endFade = (float)Math.sin((end / 0.10f) * Math.PI * 0.5);
					} else if (end > 0.90f) {
						endFade = (float)Math.sin(((1f - end) / 0.10f) * Math.PI * 0.5);
					}
					ptsLife[j] = Math.max(0f, l * endFade);
				}

				// Draw Strips
				for (int j = 0; j < srcPoints - 1; j++) {
					float x1 = ptsX[j];
					float y1 = ptsY[j];
					float z1 = ptsZ[j];
					float l1 = ptsLife[j];
					
					float x2 = ptsX[j+1];
					float y2 = ptsY[j+1];
					float z2 = ptsZ[j+1];
					
					float l2 = ptsLife[j+1];

					// Skip degenerate segments
					float d = (float) Math.hypot(x2 - x1, y2 - y1);
					// The atan2 angle is unstable on near-zero lengths.
					if (d < 0.05f) continue;
					float a = (float) (Math.atan2(y2 - y1, x2 - x1) * 180.0 / Math.PI);

					float avgZ = (z1 + z2) * 0.5f;
					float avgL = (l1 + l2) * 0.5f;

					// Skip nearly invisible segments; segments facing back are dimmer.
					if (avgL <= 0.005f) continue;
					// A negative depth means the segment faces back, so it is drawn at the lower
					// alpha.
					float finalAlpha = avgL * ((avgZ >= 0f) ? 0.85f : 0.50f);

					// Guards against overrunning the pool if the loop produces more segments than
					// it holds.
					if (block < ribbonBlocks.size()) {
						ColorBlock halo = ribbonBlocks.get(block);
						ColorBlock core = sparkBlocks.get(block);

						// Dark outer glow and brighter inner core to enhance contrast.
						halo.size(d + 0.10f, 0.50f);
						halo.x = x1;
						halo.y = y1;
						halo.angle = a;
						halo.hardlight(0x8E0000);
						halo.alpha(finalAlpha * 0.30f);
						halo.visible = true;

						core.size(d + 0.10f, 0.32f);
						core.x = x1;
						core.y = y1;
						core.angle = a;
						core.hardlight(0xE53935);
						core.alpha(finalAlpha * 0.90f);
						core.visible = true;
						block++;
					}
				}
			}

			// Hide unused blocks
			for (int i = block; i < ribbonBlocks.size(); i++) {
				ribbonBlocks.get(i).visible = false;
				sparkBlocks.get(i).visible = false;
			}
		}
		
		/**
		 * The minimums keep the ribbon visible for very short or empty labels.
		 */
		public void updateBounds(float cx, float cy, float w, float h) {
			this.centerX = cx;
			this.centerY = cy;
			// Enforce a minimum effect size.
			this.textWidth = Math.max(20f, w);
			this.textHeight = Math.max(8f, h);
		}
	}

	// --- Custom Rich Text for Animated Gradient ---
	public static class ThreadSpoolTextBlock extends RenderedTextBlock {

		/**
		 * Renders at the scene zoom and then scales back down, so glyphs are rasterised at screen
		 * resolution.
		 */
		public ThreadSpoolTextBlock(int size) {
			super(size * PixelScene.defaultZoom);
			zoom(1f / PixelScene.defaultZoom);
		}

		/**
		 * Once tokens are set they take precedence, and the text argument is ignored.
		 */
		@Override
		public void text(String text) {
			// If we have tokens (set by setupTokens), use them to build the paragraph
			if (this.tokens != null) {
				super.tokens(this.tokens);
			} else {
				super.text(text);
			}
		}
	}
}
