/*
 * Renders an item or heap title whose label is split into one token per character, each recolored
 * every frame by two moving highlights, with a drifting network of linked four-pointed stars and
 * rising particles centered on the text. It also provides a missile trail and a hit burst that
 * reuse the same star shape and the same three-layer line drawing. Layout computes the label's
 * center and hands it to the star network and the particle emitter; the emitter's factory reads
 * the title's last measured text width. Line pieces and stars are pooled: each frame marks the
 * ones it uses visible and hides the rest, so nothing is removed between frames.
 */
package com.obletra.shatteredpixeldungeon.windows;

import PathUtils.BufferUtils2;
import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.RenderedText;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Gemini 双子星标题组件
 * 另含以下特效组件：
 * 1. GeminiStarParticle (微小星点，上浮飞散)
 * 2. GeminiImpactEffect (命中时的星座连线爆发)
 * 3. GeminiConstellationTrail (跟随投射物的星座尾迹)
 */
public class GeminiTitle extends IconTitle {

	/**
	 * Star network drawn around the label; layout feeds it the label center and width through
	 * updateBounds.
	 */
	private ConstellationGraph constellationGraph;
	private Emitter starEmitter;

	/**
	 * Label width from the most recent layout, 30 before any layout; the particle factory reads it
	 * to spread new particles across the text.
	 */
	public float currentTextWidth = 30f;

	public GeminiTitle(Item info) {
		
		
		super();
		String title = Messages.titleCase( info.name() );
		// init calls setupTokens, which writes to tfLabel, so the label built in createChildren
		// must already exist at this point.
		init(title, info);
	}

	
	
	
	/**
	 * Gives the title an ItemSprite, splits the text into per-character tokens, shows the Item or
	 * Heap on the sprite (any other type leaves it unset), then lays out so the effects receive
	 * the label center.
	 */
	private void init(String text, Object info) {
		
		ItemSprite sprite = new ItemSprite();
		icon( sprite );
		
		setupTokens(text);
		
		if (info instanceof Item) {
			sprite.view((Item) info);
		} else if (info instanceof Heap) {
			sprite.view((Heap) info);
		}
		
		layout();
		
	}
	
	/**
	 * Each character becomes its own token, so getWords in update yields one RenderedText per
	 * character; "Axe" becomes {"A", "x", "e"}. Null or empty text leaves the label unchanged.
	 */
	private void setupTokens(String text) {

		if (text == null || text.isEmpty()) {
			return;
		}

		String[] chars = new String[text.length()];
		for (int i = 0; i < text.length(); i++) {
			chars[i] = String.valueOf(text.charAt(i));
		}
		tfLabel.tokens(chars);
	}

	@Override
	public void color( int color ) {
		// 避免在文本创建/布局阶段被强制染成统一颜色，保留每个字符独立景观色

	}

	@Override
	public void createChildren() {

		add(imIcon = new Image());
		

		add(constellationGraph = new ConstellationGraph());

		// 极小粒子发射"星屑"器
		add(starEmitter = new Emitter());
		starEmitter.pos(0, 0);
		starEmitter.fillTarget = false;
		// Keeps pouring star particles from FACTORY at a 0.08 interval; layout later moves the
		// emitter onto the label center.
		starEmitter.pour(GeminiStarParticle.FACTORY, 0.08f);
		
		// The label is built at size 9; its hardlight color is only a starting value, because
		// update recolors every character each frame.
		tfLabel = new GeminiTextBlock(9);
		tfLabel.hardlight(Window.TITLE_COLOR);
		tfLabel.setHightlighting(false); // 禁用默认高亮
		add(tfLabel);
		
		add(health = new HealthBar());
	}

	@Override
	public void label(String label, int icon) {	
		// Only the label text is applied, again as one token per character.
		setupTokens(label);
	}

	@Override
	public void layout() {
		// super.layout positions the label first, so its left, top, width and height are current
		// when the center is taken.
		super.layout();
		
		if (tfLabel != null) {
			currentTextWidth = tfLabel.width();
			// For a label at left 20, top 2, width 40 and height 8, the center is (40, 6).
			float cx = tfLabel.left() + currentTextWidth / 2;
			float cy = tfLabel.top() + tfLabel.height() / 2;

			if (starEmitter != null) {
				starEmitter.pos(cx, cy);
			}

			if (constellationGraph != null) {
				constellationGraph.updateBounds(cx, cy, currentTextWidth);
			}
		}
	}

	/**
	 * Renders text at size times defaultZoom, then zooms by the inverse, so glyphs are rasterized
	 * at screen resolution while measuring in scene units.
	 */
	public static class GeminiTextBlock extends RenderedTextBlock {

		public GeminiTextBlock( int size ) {
			super(size * PixelScene.defaultZoom);
			zoom(1f / PixelScene.defaultZoom);
		}

		@Override
		public void text(String text) {
			// Once tokens exist, a plain text call re-applies them instead of replacing them,
			// which preserves the per-character split.
			if (this.tokens != null) {
				super.tokens(this.tokens);
			} else {
				super.text(text);
			}
		}

	}

	@Override
	public void update() {
		super.update();

		// 为每个标题字符计算独立的、来回扫动的高亮亮度渐变
		ArrayList<RenderedText> words = tfLabel.getWords();
		int n = words.size();
		// The modulo keeps time below 1800, so the float stays precise; the pattern jumps once
		// each time the millisecond counter wraps past a million.
		if (n > 0) {
			// 使用系统毫秒时间取模
			float time = (System.currentTimeMillis() % 1000000L) * 0.0018f;

			// 两颗星在标题上扫动的位置 (0~1)
			float t1 = (float) ((Math.sin(time * 1.6f) + 1.0) / 2.0);
			// Sine and cosine of the same phase place the two highlights a quarter period apart,
			// each moving within 0 to 1.
			float t2 = (float) ((Math.cos(time * 1.6f) + 1.0) / 2.0);

			for (int i = 0; i < n; i++) {
				RenderedText rt = words.get(i);
				if (rt == null) continue;

				// Characters are spread evenly over 0 to 1: five characters sit at 0, 0.25, 0.5,
				// 0.75 and 1, and a lone character sits at 0.5.
				float t_i = (n > 1) ? (float) i / (n - 1) : 0.5f;

				// 计算当前字符在两颗星投射下的渲染能量 (高斯衰减)
				float d1 = Math.abs(t_i - t1);
				// A distance of 0.5 gives exp(-1.5), about 0.22; a distance of 0 gives 1.
				float dist1 = (float) Math.exp(-d1 * d1 * 6f);

				float d2 = Math.abs(t_i - t2);
				float dist2 = (float) Math.exp(-d2 * d2 * 6f);

				// 按两颗星的权重混合基础色
				float total = dist1 + dist2 + 0.001f;
				// The small constant in total means k1 and k2 sum to just under 1.
				float k1 = dist1 / total;
				float k2 = dist2 / total;

				// 蓝星(k1 部分)
				int blueR = 0, blueG = 229, blueB = 255;
				// 金星(k2 部分)
				int redR = 255, redG = 215, redB = 0;

				// With dist1 = 1 and dist2 = 0.22, k1 is about 0.82 and k2 about 0.18, giving RGB
				// of about (46, 226, 208), mostly the blue color.
				int r = (int) (redR * k2 + blueR * k1);
				int g = (int) (redG * k2 + blueG * k1);
				int b = (int) (redB * k2 + blueB * k1);

				// 两星重叠处向白色提亮
				float intersection = dist1 * dist2 * 4f;
				// The product peaks at 4 × 1 × 1 when both highlights sit on the character; above
				// 0.1 it pulls the channels toward (255, 238, 255), capped at a full mix.
				if (intersection > 0.1f) {
					float whiteMix = Math.min(1f, intersection);
					r = (int) (r + (255 - r) * whiteMix);
					g = (int) (g + (238 - g) * whiteMix);
					b = (int) (b + (255 - b) * whiteMix);
				}

				// 呼吸起伏波形
				float w = (float) BufferUtils2.oscillate(time * 2.5f + i * 0.7f, 0.12f, 0.88f);

				// Each character's pulse is offset by 0.7 in phase, so neighbours brighten out of
				// step; the min caps any overshoot at 255.
				r = Math.min(255, (int) (r * w));
				g = Math.min(255, (int) (g * w));
				b = Math.min(255, (int) (b * w));

				// Channels are packed as 0xRRGGBB for hardlight.
				int finalColor = (r << 16) | (g << 8) | b;
				rt.hardlight(finalColor);
			}
		}
	}

	public GeminiTitle(Heap heap) {
		super();
		// Uses the top item's name; if the heap has no top item, it falls back to the heap's own
		// title.
		String title = Messages.titleCase(heap.peek() != null ? heap.peek().name() : heap.title());
		init(title, heap);
	}

	/**
	 * Eight nodes drift inside a box around the label center and bounce off its edges. Every pair
	 * closer than a width-based threshold is drawn as a line of 8 pooled segments, each with three
	 * layers. Each node also carries a Medal3DStar.
	 */
	public static class ConstellationGraph extends Component {

		/**
		 * Node positions are relative to (cx_, cy_), so moving the label only shifts the drawing
		 * and leaves the motion untouched.
		 */
		private PlexusNode[] nodes = new PlexusNode[8];

		// 星点与连线色块的资源池
		private ArrayList<Medal3DStar> medalStars = new ArrayList<>();
		private ArrayList<ColorBlock> haloBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> auraBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> coreBlocks = new ArrayList<>();

		private float textWidth = 30f;
		private float cx_ = 0;
		private float cy_ = 0;

		/**
		 * Offset from the center, velocity in units per second of Game.elapsed, and a color taken
		 * from the shared palette.
		 */
		public static class PlexusNode {
			float x, y;
			float vx, vy;
			int color;
		}

		public ConstellationGraph() {
			super();
			for (int i = 0; i < 8; i++) {
				nodes[i] = new PlexusNode();
			}
			// At construction textWidth is 30, so nodes scatter over about ±15.75 horizontally.
			rebuildPlexus();
		}

		private void rebuildPlexus() {
			// A 40-wide label gives w = 20, so nodes start within ±21 horizontally and ±7
			// vertically.
			float w = Math.max(14f, textWidth / 2);

			// 星宿色谱：蓝色系、金色系与白色
			int[] colors = {
					0x00E5FF, // 深天空蓝
					0x64B5F6, // 浅蓝白
					0xFFD700, // 金黄
					0xFFECB3, // 淡金
					0xFFFFFF  // 纯净白
			};

			for (int i = 0; i < 8; i++) {
				PlexusNode node = nodes[i];
				// 在标题宽度附近随机分布
				node.x = Random.Float(-w * 1.05f, w * 1.05f);
				node.y = Random.Float(-7f, 7f);

				// 随机方向与速度漂移
				float speed = Random.Float(2.5f, 6.0f);
				float angle = Random.Float(0, (float) Math.PI * 2);
				node.vx = (float) Math.cos(angle) * speed;
				node.vy = (float) Math.sin(angle) * speed;
				node.color = colors[Random.Int(colors.length)];
			}
		}

		@Override
		public void update() {
			super.update();

			float dt = Game.elapsed;
			// 取模避免时间值过大
			float time = (System.currentTimeMillis() % 1000000L) * 0.0025f;

			// For a 40-wide label, maxW = 22 and threshold = max(24, 17.6) = 24. If a node starts
			// beyond maxW (wide labels), it is clamped and bounced on the first update.
			float maxW = Math.max(14f, textWidth / 2 + 2f); // 运动边界随标题宽度变化
			float maxH = 8.0f;

			float threshold = Math.max(24f, maxW * 0.80f); // 连线距离阈值随标题宽度放大

			for (int i = 0; i < 8; i++) {
				PlexusNode node = nodes[i];
				float nx = node.x + node.vx * dt;
				float ny = node.y + node.vy * dt;

				// A node is clamped to the edge and its velocity component reversed, so it bounces
				// rather than leaving the box.
				if (nx < -maxW) { nx = -maxW; node.vx = -node.vx; }
				else if (nx > maxW) { nx = maxW; node.vx = -node.vx; }

				if (ny < -maxH) { ny = -maxH; node.vy = -node.vy; }
				else if (ny > maxH) { ny = maxH; node.vy = -node.vy; }

				node.x = nx;
				node.y = ny;
			}

			// Counts the segments drawn this frame across all pairs; it selects the next pooled
			// block triple.
			int haloIdx = 0;
			for (int i = 0; i < 8; i++) {
				for (int j = i + 1; j < 8; j++) {
					PlexusNode n1 = nodes[i];
					PlexusNode n2 = nodes[j];
					float dx = n2.x - n1.x;
					float dy = n2.y - n1.y;
					float dist = (float) Math.hypot(dx, dy);

					// Very short distances are skipped, which avoids drawing a zero-length line
					// whose angle would be meaningless.
					if (dist < threshold && dist > 0.1f) {
						// Closer pairs are brighter: at dist 12 with threshold 24, baseAlpha is
						// 0.35 + 0.65 × 0.5 = 0.675.
						float baseAlpha = 0.35f + 0.65f * (1f - dist / threshold);

						float ax = cx_ + n1.x;
						float ay = cy_ + n1.y;
						float bx = cx_ + n2.x;
						float by = cy_ + n2.y;

						// ColorBlock.angle takes degrees, so atan2 is converted; every segment of
						// a line shares this rotation.
						float angle = (float) (Math.atan2(dy, dx) * 180.0 / Math.PI);
						int segments = 8; // 每条连线分 8 段绘制
						float segLen = dist / segments;

						for (int seg = 0; seg < segments; seg++) {
							// t runs 0, 1/8 … 7/8, so each segment starts at its fraction along
							// the line.
							float t = (float) seg / segments;
							float px = Interpolation.lerp(bx, ax, t, ax);
							float py = Interpolation.lerp(by, ay, t, ay);

							// 沿连线流动的亮度波
							float speed1 = 4.5f;
							float waveFrequencyX = 2.2f;
							float w = (float) BufferUtils2.oscillate(time * speed1 - t * Math.PI * waveFrequencyX, 0.35f, 0.65f);
							float currentAlpha = Interpolation.taper(t, 0.45f, 1.00f, baseAlpha * w);

							// 跳过几乎透明的分段
							if (currentAlpha <= 0.01f) continue;

							int c1 = n1.color;
							int c2 = n2.color;
							int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
							int r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
							// The segment color blends from n1's color toward n2's by t.
							int cr = (int) (r1 + (r2 - r1) * t);
							int cg = (int) (g1 + (g2 - g1) * t);
							int cb = (int) (b1 + (b2 - b1) * t);

							// 将亮度波形注入色彩提亮
							if (w > 0.75f) {
								float pf = (w - 0.75f) * 2.5f;
								cr = Math.min(255, (int) (cr + (255 - cr) * pf));
								cg = Math.min(255, (int) (cg + (255 - cg) * pf));
								cb = Math.min(255, (int) (cb + (255 - cb) * pf));
							}

							int lineColor = (cr << 16) | (cg << 8) | cb;

							ColorBlock halo, aura, core;
							// Reuses an existing triple when available; otherwise it creates the
							// three blocks, records them at the same index and adds them as
							// children.
							if (haloIdx < haloBlocks.size()) {
								halo = haloBlocks.get(haloIdx);
								aura = auraBlocks.get(haloIdx);
								core = coreBlocks.get(haloIdx);
							} else {
								halo = new ColorBlock(1, 1, 0xFFFFFFFF);
								haloBlocks.add(halo);
								aura = new ColorBlock(1, 1, 0xFFFFFFFF);
								auraBlocks.add(aura);
								core = new ColorBlock(1, 1, 0xFFFFFFFF);
								coreBlocks.add(core);
								
								add(halo);
								add(aura);
								add(core);
							}
							haloIdx++;

							// The extra 0.15 makes neighbouring segments overlap slightly, so no
							// gaps show between them.
							float segSize = segLen + 0.15f;

							// 1. 外层光晕
							float haloMaskH = 1.20f;
							halo.size(segSize, haloMaskH);
							halo.x = px;
							halo.y = py;
							halo.angle = angle;
							halo.hardlight(lineColor);
							halo.alpha(Math.min(1.0f, currentAlpha * 0.35f));
							halo.visible = true;

							// 2. 中层光
							aura.size(segSize, 0.70f);
							aura.x = px;
							aura.y = py;
							aura.angle = angle;
							aura.hardlight(lineColor);
							aura.alpha(Math.min(1.0f, currentAlpha * 0.75f));
							aura.visible = true;

							// 3. 白色核心
							core.size(segSize, 0.30f);
							core.x = px;
							core.y = py;
							core.angle = angle;
							core.hardlight(0xFFFFFF);
							core.alpha(Math.min(1.0f, currentAlpha * 1.20f));
							core.visible = true;

						}

					}
				}
			}

			// Triples left over from a frame with more links are hidden rather than removed, so
			// they can be reused later.
			for (int idx = haloIdx; idx < haloBlocks.size(); idx++) {
				haloBlocks.get(idx).visible = false;
				auraBlocks.get(idx).visible = false;
				coreBlocks.get(idx).visible = false;
			}

			int visibleCount = 0;
			for (int i = 0; i < 8; i++) {
				PlexusNode node = nodes[i];
				
				// Each star pulses with a phase offset of 0.8 per node index.
				float w = (float) BufferUtils2.oscillate(time * 2.5f + i * 0.8f, 0.12f, 0.88f);
				
				Medal3DStar star;
				if (visibleCount < medalStars.size()) {
					star = medalStars.get(visibleCount);
				} else {
					star = new Medal3DStar();
					add(star);
					medalStars.add(star);
				}
				visibleCount++;

				// Stars are placed at the absolute node position, with pulse brightness scaled by
				// 0.92.
				star.updateStar(cx_ + node.x, cy_ + node.y, node.color, w * 0.92f);
			}

			for (int i = visibleCount; i < medalStars.size(); i++) {
				medalStars.get(i).visible = false;
			}
		}

		public void updateBounds(float cx, float cy, float width) {
			this.cx_ = cx;
			this.cy_ = cy;
			// Nodes are re-scattered only when the width changes by more than 1, so repeated
			// layouts at the same width keep the current motion.
			if (Math.abs(this.textWidth - width) > 1f) {
				this.textWidth = width;
				rebuildPlexus();
			}
		}
	}

	public static class GeminiStarParticle extends PixelParticle.Shrinking {

		/**
		 * Spreads each particle over the owning title's current text width; an emitter with any
		 * other parent uses 20.
		 */
		public static final Emitter.Factory FACTORY = new Emitter.Factory() {
			@Override
			public void emit(Emitter emitter, int index, float x, float y) {
				float tw = 20f;
				if (emitter.parent instanceof GeminiTitle) {
					tw = ((GeminiTitle) emitter.parent).currentTextWidth;
				}
				((GeminiStarParticle) emitter.recycle(GeminiStarParticle.class)).reset(x, y, tw);
			}
			
			@Override
			public boolean lightMode() {
				// Asks the emitter to draw these particles in its light blending mode.
				return true;
			}
		};

		public GeminiStarParticle() {
			super();
			int[] colors = {
					0x00E5FF, // 深天空蓝
					0x64B5F6, // 浅蓝白
					0xFFD700, // 金黄
					0xFFECB3, // 淡金
					0xFFFFFF  // 纯净白
			};
			// The color is chosen once per instance, so a recycled particle keeps the color it was
			// constructed with.
			color(colors[Random.Int(colors.length)]);
			// A negative y acceleration makes the upward drift speed up over the particle's life.
			acc.set(0, -10f);
		}

		public void reset(float cx, float cy, float width) {
			revive();

			// The horizontal spread is half the width, at least 6: a 40-wide label spreads
			// particles over ±20.
			float w = Math.max(6f, width / 2f);
			
			x = cx + Random.Float(-w, w);
			y = cy + Random.Float(-5, 5);
			
			// Lifespan is 0.5 to 1 second; left counts down from it, and update uses the ratio to
			// fade.
			left = lifespan = Random.Float(0.5f, 1.0f);
			size = Random.Float(1.5f, 3.0f);

			speed.set(Random.Float(-6f, 6f), Random.Float(-10f, -3f));
		}

		@Override
		public void update() {
			super.update();
			// Opacity falls linearly with remaining life, from 1 at spawn to 0 at expiry.
			am = left / lifespan;
		}
	}

	/**
	 * 三角形图元：把 Image 四边形的后两个顶点合并，退化为三角形
	 */
	public static class RightTriangle extends Image {
		public RightTriangle() {
			// A solid white texture lets hardlight alone decide the triangle's color.
			super( TextureCache.createSolid( 0xFFFFFFFF ) );
		}
		
		/**
		 * Vertices are stored four floats apart, so 0/1, 4/5, 8/9 and 12/13 are the x/y of the
		 * four corners.
		 */
		public void setTri(float x1, float y1, float x2, float y2, float x3, float y3) {
			vertices[0] = x1; vertices[1] = y1;
			vertices[4] = x2; vertices[5] = y2;
			vertices[8] = x3; vertices[9] = y3;
			// The fourth corner is set to the third, so the quad collapses into the triangle
			// (x1,y1), (x2,y2), (x3,y3).
			vertices[12] = x3; vertices[13] = y3;
			dirty = true;
		}
	}

	/**
	 * 四角星
	 */
	public static class Medal3DStar extends Component {

		/**
		 * Two triangles per point: one bright and one dark half, giving the faceted look.
		 */
		private RightTriangle[] triangles = new RightTriangle[8];
		private ColorBlock centerSquare = new ColorBlock(1f, 1f, 0xFFFFFFFF);

		public Medal3DStar() {
			super();
			add(centerSquare);
			for (int i = 0; i < 8; i++) {
				triangles[i] = new RightTriangle();
				add(triangles[i]);
			}
		}

		public void alpha(float a) {
			if (centerSquare != null) {
				// Keeps the center square at 0.45 of the point alpha, the same ratio updateStar
				// uses.
				centerSquare.alpha(a * 0.45f);
			}
			if (triangles != null) {
				for (Image tri : triangles) {
					if (tri != null) {
						tri.alpha(a);
					}
				}
			}
		}

		public void updateStar(float x, float y, int baseColor, float alpha) {
			int trueColor = baseColor & 0xFFFFFF;
			int brightColor;
			int darkColor;

			// The two blue palette colors get blue shading, the two gold ones get gold shading,
			// and anything else, including white, gets the fallback pair.
			if (trueColor == 0x00E5FF || trueColor == 0x64B5F6) {
				// 蓝色主题
				brightColor = 0x80F0FF; // 亮青蓝
				darkColor = 0x0050A0;  // 深蓝
			} else if (trueColor == 0xFFD700 || trueColor == 0xFFECB3) {
				// 金色主题
				brightColor = 0xFFFA90; // 淡金黄
				darkColor = 0xA06800;  // 暗琥珀色
			} else {
				brightColor = 0xFFFFFF;
				darkColor = 0x406595;
			}

			// The center square is 0.96 wide, and the points reach 2 units from the center in the
			// four axis directions.
			float h = 0.96f; // 中心方块边长
			float spread = h / 2f;
			float len = 2.0f;

			// 核心高亮方块
			centerSquare.size(h, h);
			centerSquare.x = x - spread;
			centerSquare.y = y - spread;
			centerSquare.hardlight(baseColor);
			centerSquare.alpha(alpha * 0.45f);

			// Corners run top-left, top-right, bottom-right, bottom-left; side midpoints and tips
			// run top, right, bottom, left, so index i pairs a side with the point beyond it.
			float[] cornerX = {x - spread, x + spread, x + spread, x - spread};
			float[] cornerY = {y - spread, y - spread, y + spread, y + spread};

			float[] midX = {x, x + spread, x, x - spread};
			float[] midY = {y - spread, y, y + spread, y};

			float[] tipX = {x, x + len, x, x - len};
			float[] tipY = {y - len, y, y + len, y};

			// For side i, triA spans midpoint, corner i and tip, and triB spans midpoint, the next
			// corner and tip. For the top point, the left half is bright and the right half is
			// dark.
			for (int i = 0; i < 4; i++) {
				int next = (i + 1) % 4;

				RightTriangle triA = triangles[i * 2];
				triA.setTri(midX[i], midY[i], cornerX[i], cornerY[i], tipX[i], tipY[i]);
				triA.hardlight(brightColor);
				triA.alpha(alpha);

				RightTriangle triB = triangles[i * 2 + 1];
				triB.setTri(midX[i], midY[i], cornerX[next], cornerY[next], tipX[i], tipY[i]);
				triB.hardlight(darkColor);
				triB.alpha(alpha);
			}
		}
	}

	/**
	 * 跟随投射物的星座尾迹
	 */
	public static class GeminiConstellationTrail extends Group {

		/**
		 * The sprite being followed; sampling stops once it is no longer alive or has no parent.
		 */
		private MissileSprite missile;
		private boolean isBlue;
		/**
		 * Time carried over since the last position sample.
		 */
		private float stepTimer = 0f;
		
		/**
		 * Sampled positions, oldest first, at most 15.
		 */
		private ArrayList<TrailNode> nodes = new ArrayList<>();
		
		/**
		 * One star per possible trail node, matching the 15-node cap.
		 */
		private Medal3DStar[] medalStars = new Medal3DStar[15];
		private ArrayList<ColorBlock> haloBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> auraBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> coreBlocks = new ArrayList<>();

		public static void attach(MissileSprite missile, boolean isBlue) {
			// The trail is added only when the missile has a parent, and it joins that same parent
			// so it shares the missile's coordinate space.
			if (missile != null && missile.parent != null) {
				GeminiConstellationTrail trail = new GeminiConstellationTrail(missile, isBlue);
				missile.parent.add(trail);
			}
		}

		public GeminiConstellationTrail(MissileSprite missile, boolean isBlue) {
			super();
			this.missile = missile;
			this.isBlue = isBlue;

			// 60 block triples: 15 nodes form 14 links of 4 segments each, which needs 56.
			for (int i = 0; i < 60; i++) {
				ColorBlock halo = new ColorBlock(1, 1, 0xFFFFFFFF);
				halo.visible = false;
				add(halo);
				haloBlocks.add(halo);

				ColorBlock aura = new ColorBlock(1, 1, 0xFFFFFFFF);
				aura.visible = false;
				add(aura);
				auraBlocks.add(aura);

				ColorBlock core = new ColorBlock(1, 1, 0xFFFFFFFF);
				core.visible = false;
				add(core);
				coreBlocks.add(core);
			}

			// 预填 15 个标准星点池
			for (int i = 0; i < 15; i++) {
				medalStars[i] = new Medal3DStar();
				medalStars[i].visible = false;
				add(medalStars[i]);
			}
		}

		private void renderTrail() {
			// The trail colors come from the same blue or gold pair that the title palette uses.
			int mainColor = isBlue ? 0x00E5FF : 0xFFD700;
			int hotColor = isBlue ? 0x64B5F6 : 0xFFECB3; // 尾迹渐变的第二种颜色

			int nodeCount = nodes.size();
			float time = (System.currentTimeMillis() % 1000000L) * 0.003f;

			int blockIdx = 0;
			for (int i = 0; i < nodeCount - 1; i++) {
				TrailNode n1 = nodes.get(i);
				TrailNode n2 = nodes.get(i + 1);

				float dx = n2.x - n1.x;
				float dy = n2.y - n1.y;
				float dist = (float) Math.hypot(dx, dy);

				// Near-identical consecutive samples are skipped, avoiding zero-length segments.
				if (dist < 0.1f) continue;

				float angle = (float) (Math.atan2(dy, dx) * 180.0 / Math.PI);
				// A link takes the alpha of its fainter end, so it fades with its older node.
				float baseAlpha = Math.min(n1.alpha, n2.alpha);

				int segments = 4; // 每段连线分 4 段绘制
				float segLen = dist / segments;

				for (int seg = 0; seg < segments; seg++) {
					float frac = (float) seg / segments;
					float px = n1.x + dx * frac;
					float py = n1.y + dy * frac;
					
					// The phase includes the link index, so the brightness wave travels along the
					// whole trail rather than repeating in every link.
					float wave = (float) BufferUtils2.oscillate(time * 6.0f - (i + frac) * Math.PI * 0.80f, 0.35f, 0.65f);
					float currentAlpha = baseAlpha * wave;

					int cr = (mainColor >> 16) & 0xFF;
					int cg = (mainColor >> 8) & 0xFF;
					int cb = mainColor & 0xFF;

					int hr = (hotColor >> 16) & 0xFF;
					int hg = (hotColor >> 8) & 0xFF;
					int hb = hotColor & 0xFF;

					// The color blends from mainColor to hotColor within each link, restarting at
					// every link.
					int lr = (int) (cr + (hr - cr) * frac);
					int lg = (int) (cg + (hg - cg) * frac);
					int lb = (int) (cb + (hb - cb) * frac);

					if (wave > 0.75f) {
						float pf = (wave - 0.75f) * 2.5f;
						lr = Math.min(255, (int) (lr + (255 - lr) * pf));
						lg = Math.min(255, (int) (lg + (255 - lg) * pf));
						lb = Math.min(255, (int) (lb + (255 - lb) * pf));
					}

					int lineColor = (lr << 16) | (lg << 8) | lb;

					// The check against the pool size drops segments beyond the 60 triples instead
					// of failing.
					if (blockIdx < haloBlocks.size()) {
						ColorBlock halo = haloBlocks.get(blockIdx);
						ColorBlock aura = auraBlocks.get(blockIdx);
						ColorBlock core = coreBlocks.get(blockIdx);
						blockIdx++;

						float bSize = segLen + 0.15f;

						// 1. 外层光晕
						float hH = 1.20f;
						halo.size(bSize, hH);
						halo.x = px;
						halo.y = py;
						halo.angle = angle;
						halo.hardlight(lineColor);
						halo.alpha(currentAlpha * 0.35f);
						halo.visible = true;

						// 2. 中层光
						aura.size(bSize, 0.70f);
						aura.x = px;
						aura.y = py;
						aura.angle = angle;
						aura.hardlight(lineColor);
						aura.alpha(currentAlpha * 0.75f);
						aura.visible = true;

						// 3. 白色核心
						core.size(bSize, 0.30f);
						core.x = px;
						core.y = py;
						core.angle = angle;
						core.hardlight(0xFFFFFF);
						core.alpha(currentAlpha * 1.2f);
						core.visible = true;

					}
				}
			}

			for (int i = blockIdx; i < haloBlocks.size(); i++) {
				haloBlocks.get(i).visible = false;
				auraBlocks.get(i).visible = false;
				coreBlocks.get(i).visible = false;
			}

			// 刷新锁定在飞行尾迹节点上的星点
			for (int i = 0; i < 15; i++) {
				if (i < nodeCount) {
					TrailNode n = nodes.get(i);
					// Stars alternate between the two trail colors by node index.
					int c = (i % 2 == 0) ? mainColor : hotColor;
					medalStars[i].updateStar(n.x, n.y, c, n.alpha * 0.95f);
					medalStars[i].visible = true;
				} else {
					medalStars[i].visible = false;
				}
			}
		}

		@Override
		public void update() {
			super.update();

			float dt = Game.elapsed;

			if (missile != null && missile.alive && missile.parent != null) {
				stepTimer += dt;
				// Takes at most one sample per frame; subtracting 0.03 instead of zeroing keeps
				// the leftover time for the next sample.
				if (stepTimer >= 0.03f) {   // 每 0.03 秒采样一次投射物位置
					stepTimer -= 0.03f;

					PointF pos = missile.center();
					if (pos != null) {
						TrailNode node = new TrailNode();
						node.x = pos.x;
						node.y = pos.y;
						nodes.add(node);
						// 最多保留 15 个节点
						if (nodes.size() > 15) {
							// Past 15 nodes, the oldest is dropped.
							nodes.remove(0);
						}
					}
				}
			}

			// Iterates backwards so removing a node does not skip the next one.
			for (int i = nodes.size() - 1; i >= 0; i--) {
				TrailNode node = nodes.get(i);
				// Alpha falls by 2.2 per second, so a node lasts about 0.45 seconds.
				node.alpha -= dt * 2.2f;
				if (node.alpha <= 0f) {
					nodes.remove(i);
				}
			}

			// Removes the trail only after the missile is gone and every node has faded; until
			// then it keeps rendering.
			if ((missile == null || !missile.alive) && nodes.isEmpty()) {
				killAndErase();
			} else {
				renderTrail();
			}
		}

		public static class TrailNode {
			float x, y;
			float alpha = 1.0f;
		}
	}

	// 命中时的星座爆发特效
	public static class GeminiImpactEffect extends Group {

		/**
		 * Seconds since creation; the effect removes itself at 0.75.
		 */
		private float timer = 0f;
		private float cx, cy;

		private ArrayList<ColorBlock> haloBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> auraBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> coreBlocks = new ArrayList<>();

		private Medal3DStar[] medalStars;
		
		// 各星点相对中心的偏移与颜色
		private int count; // 星点数量，第 0 个位于中心附近
		/**
		 * Star offsets from the hit point, fixed at construction.
		 */
		private float[] rx;
		private float[] ry;
		private int[] colors;

		public static void show(PointF pos, boolean isBlue) {
			// Requires a live GameScene; with no position or no scene, nothing is shown.
			if (pos != null && GameScene.scene != null) {
				GeminiImpactEffect effect = new GeminiImpactEffect(pos.x, pos.y, isBlue);
				GameScene.scene.add(effect);
			}
		}

		public GeminiImpactEffect(float cx, float cy, boolean isBlue) {
			super();
			this.cx = cx;
			this.cy = cy;

			int c1 = isBlue ? 0x00E5FF : 0xFFD700;
			int c2 = isBlue ? 0x64B5F6 : 0xFFECB3; // 淡金银

			int[] palette = {c1, c2, 0xFFFFFF};

			// 随机数量的星点
			count = Random.Int(4, 7);
			rx = new float[count];
			ry = new float[count];
			colors = new int[count];

			// 第 0 个星点靠近命中中心
			rx[0] = Random.Float(-3, 3);
			ry[0] = Random.Float(-3, 3);
			colors[0] = c1;

			for (int i = 1; i < count; i++) {
				// 其余星点分布在 -16.5 ~ +16.5 范围内
				rx[i] = Random.Float(-16.5f, 16.5f);
				ry[i] = Random.Float(-16.5f, 16.5f);
				colors[i] = palette[Random.Int(3)];
			}

			// 90 triples: each linked pair uses 6 segments, so 15 links fill the pool; any further
			// segments are skipped.
			for (int i = 0; i < 90; i++) {
				ColorBlock halo = new ColorBlock(1, 1, 0xFFFFFFFF);
				halo.visible = false;
				add(halo);
				haloBlocks.add(halo);

				ColorBlock aura = new ColorBlock(1, 1, 0xFFFFFFFF);
				aura.visible = false;
				add(aura);
				auraBlocks.add(aura);

				ColorBlock core = new ColorBlock(1, 1, 0xFFFFFFFF);
				core.visible = false;
				add(core);
				coreBlocks.add(core);
			}

			// 创建星点
			medalStars = new Medal3DStar[count];
			for (int i = 0; i < count; i++) {
				medalStars[i] = new Medal3DStar();
				// Stars are placed once here; update only changes their alpha.
				medalStars[i].updateStar(cx + rx[i], cy + ry[i], colors[i], 1.0f);
				add(medalStars[i]);
			}

			// This emitter's parent is the effect, not a GeminiTitle, so the factory spreads
			// particles using width 20.
			Emitter burstEmitter = new Emitter();
			burstEmitter.pos(cx, cy);
			burstEmitter.fillTarget = false;
			add(burstEmitter);

			// Releases six star particles at once from the hit point.
			burstEmitter.burst(GeminiStarParticle.FACTORY, 6);
		}

		@Override
		public void update() {
			super.update();

			timer += Game.elapsed;
			// After 0.75 seconds the effect removes itself, and the rest of the frame is skipped.
			if (timer >= 0.750f) {
				killAndErase();
				return;
			}

			// 0.1 秒淡入，之后按平方曲线淡出
			float currentAlpha;
			if (timer < 0.1f) {
				// Fades in over 0.1 s, then eases out: at 0.425 s, alpha is 1 - 0.5² = 0.75,
				// reaching 0 at 0.75 s.
				currentAlpha = timer / 0.1f;
			} else {
				currentAlpha = 1f - (float)Math.pow((timer - 0.1f) / 0.65f, 2f);
			}

			float time = (System.currentTimeMillis() % 1000000L) * 0.0025f;

			int blockIdx = 0;
			float maxWeldDist = 24f; // 距离小于此值的星点之间连线
			int segments = 6;

			for (int i = 0; i < count; i++) {
				for (int j = i + 1; j < count; j++) {
					float ax = cx + rx[i];
					float ay = cy + ry[i];
					float bx = cx + rx[j];
					float by = cy + ry[j];

					float dx = bx - ax;
					float dy = by - ay;
					float dist = (float) Math.hypot(dx, dy);

					// Only star pairs between 1 and 24 apart are linked.
					if (dist < maxWeldDist && dist > 1f) {
						float angle = (float) (Math.atan2(dy, dx) * 180.0 / Math.PI);
						float segLen = dist / segments;

						for (int seg = 0; seg < segments; seg++) {
							float frac = (float) seg / segments;
							float px = ax + dx * frac;
							float py = ay + dy * frac;

							// 沿连线流动的亮度波
							float waveFrequencyX = 2.2f;
							float waveSpeed = 5.0f;
							float w = (float) BufferUtils2.oscillate(time * waveSpeed - frac * Math.PI * waveFrequencyX, 0.35f, 0.65f);
							// The line brightness is the overall fade times the travelling wave.
							float currentAction = currentAlpha * w;

							// 两端颜色插值
							int int1 = colors[i];
							int int2 = colors[j];

							int r1 = (int1 >> 16) & 0xFF, g1=(int1>>8)&0xFF, b1=int1&0xFF;
							int r2 = (int2 >> 16) & 0xFF, g2=(int2>>8)&0xFF, b2=int2&0xFF;

							int lr = (int) (r1 + (r2 - r1) * frac);
							int lg = (int) (g1 + (g2 - g1) * frac);
							int lb = (int) (b1 + (b2 - b1) * frac);

							if (w > 0.75f) {
								float pf = (w - 0.75f) * 2.5f;
								lr = Math.min(255, (int) (lr + (255 - lr) * pf));
								lg = Math.min(255, (int) (lg + (255 - lg) * pf));
								lb = Math.min(255, (int) (lb + (255 - lb) * pf));
							}
							int lc = (lr << 16) | (lg << 8) | lb;

							if (blockIdx < haloBlocks.size()) {
								ColorBlock halo = haloBlocks.get(blockIdx);
								ColorBlock aura = auraBlocks.get(blockIdx);
								ColorBlock core = coreBlocks.get(blockIdx);
								blockIdx++;

								float bSize = segLen + 0.15f;

								float hH = 1.40f;
								halo.size(bSize, hH);
								halo.x = px; halo.y = py; halo.angle = angle;
								halo.hardlight(lc);
								halo.alpha(currentAction * 0.35f);
								halo.visible = true;

								aura.size(bSize, 0.80f);
								aura.x = px; aura.y = py; aura.angle = angle;
								aura.hardlight(lc);
								aura.alpha(currentAction * 0.75f);
								aura.visible = true;

								core.size(bSize, 0.35f);
								core.x = px; core.y = py; core.angle = angle;
								core.hardlight(0xFFFFFF);
								core.alpha(currentAction * 1.20f);
								core.visible = true;

							}
						}
					}
				}
			}

			for (int i = blockIdx; i < haloBlocks.size(); i++) {
				haloBlocks.get(i).visible = false;
				auraBlocks.get(i).visible = false;
				coreBlocks.get(i).visible = false;
			}

			// 星点随整体透明度淡出
			for (Medal3DStar star : medalStars) {
				if (star != null) {
					star.alpha(currentAlpha);
				}
			}
		}
	}
}
