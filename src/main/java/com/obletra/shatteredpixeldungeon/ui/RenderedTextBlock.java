package com.obletra.shatteredpixeldungeon.ui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import com.obletra.shatteredpixeldungeon.messages.Languages;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Texture;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.RenderedText;
import com.watabou.noosa.ui.Component;

import com.badlogic.gdx.Gdx;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenderedTextBlock extends Component {
	
	protected int size;

	protected float zoom;
	
	private int maxWidth = Integer.MAX_VALUE;
	
	protected String text;
	
	protected String[] tokens = null;

	protected ArrayList<RenderedText> words = new ArrayList<>();
	
	protected boolean multiline = false;
	
	private int color = -1;

	public BitmapFont customFontOverride = null;
	public boolean noBorder = false;

	//window titles are highlighted by default
	private int hightlightColor = Window.TITLE_COLOR;
	private boolean highlightingEnabled = true;

	// Optional. Asked first for any `<i:name>` tag; the static iconProvider is the fallback.
	public Function<String, Image> localIconProvider = null;

	/**
	 * Keyed by instance, not by equals().
	 */
	private final IdentityHashMap<RenderedText, Boolean> tagged = new IdentityHashMap<>();
	private boolean hasIcons = false;

	// Recorded draw ops, replayed in order. Glyph quads of all words go into a single
	// shared float buffer and a single shared VBO. A consecutive run of glyphs with the
	// same texture and lighting gets one BatchStep with a multi-quad draw. Inline icons
	// get their own step that just delegates to the icon's own draw.
	public static final class BatchStep {
		Texture texture;     // null for icon steps
		int quadOffset;         // first quad of this step in the shared buffer
		int quadCount;
		float rm, gm, bm, am;
		float ra, ga, ba, aa;
		InlineIcon icon;        // null for glyph steps

		private BatchStep() {}

		public boolean sameStyle(Texture tex, RenderedText word) {
			return icon == null
					&&  texture == tex
					&&  rm == word.rm && gm == word.gm && bm == word.bm && am == word.am
					&&  ra == word.ra && ga == word.ga && ba == word.ba && aa == word.aa;
		}
	}

	private final ArrayList<BatchStep> batchSteps = new ArrayList<>();
	private float[] batchScratch = null;
	private FloatBuffer batchFloatBuf = null;
	// Shared VBO across all steps, owned by this block.
	private Vertexbuffer batchVbo = null;
	// Cached totals across all steps.
	private int batchTotalQuads = 0;
	private int batchReloadCounter = -1;
	private boolean batchDirty = true;
	// Subclass-mutation gating: once external code reaches into `words` or directly
	// mutates the gizmo children list, fall back to the per-word path.
	private boolean wordsExposed = false;
	private boolean externalMembersAdded = false;
	// Internal mutators set this flag so they don't invalidate the batch via the
	// gizmo-child overrides below.
	private boolean buildingInternally = false;
	
	/**
	 * 1 = left, 2 = center, 3 = right; any other value behaves like left.
	 */
	private int alignment = 1;
	public int nLines;
	private final RenderedText.GlyphCollector glyphCollector = this::collectGlyphs;

	public RenderedTextBlock(int size) {
		super();

		this.size = size;
	}
	
	public RenderedTextBlock(String text, int size) {
		super();
		
		this.size = size;
		
		text(text);
	}

	private void addSplit(ArrayList<String> out, String s) {
		if (s.isEmpty()) return;
		for (String w : Game.platform.splitforTextBlock(s, multiline)) {
			if (!w.isEmpty()) out.add(w);
		}
	}

	// batch eligibility covers the plain RenderedTextBlock case only. subclasses
	// and callers that reach into words or mutate members must keep using the per-word draw path.
	private boolean canUseBatch() {
		if (getClass() != RenderedTextBlock.class) return false;
		if (wordsExposed || externalMembersAdded) return false;
		// without a GL context there is nothing to put a VBO into, so stay on the per-word path.
		if (Gdx.gl == null || Gdx.gl20 == null) return false;
		return true;
	}

	// each block owns its own VBO; dispose on destroy and whenever batching is given up.
	private void disposeBatch() {
		batchSteps.clear();
		batchTotalQuads = 0;
		batchDirty = true;
		// vbo delete on render thread; route through runOnRenderThread when not on it.
		Vertexbuffer buf = batchVbo;
		batchVbo = null;
		if (buf != null && Gdx.gl != null && Gdx.gl20 != null) {
			// The buffer delete must run on the render thread. Off that thread it is queued, and
			// the field is already null, so a later rebuild creates a new VBO.
			if (Game.isRenderThread()) {
				buf.delete();
			} else {
				Game.runOnRenderThread(buf::delete);
			}
		}
	}

	private void ensureScratchQuads(int needed) {
		// each run appends quadCount*16 floats directly at batchTotalQuads*16.
		// grow batchScratch in place if needed; callers append at the correct offset.
		int totalFloats = needed * 16;
		if (batchScratch == null) {
			// The first allocation is at least 16 quads, or one quad per word, whichever is
			// larger.
			int cap = Math.max(needed, Math.max(16, words.size())) * 16;
			batchScratch = new float[cap];
		} else if (batchScratch.length < totalFloats) {
			// Grows to at least double the current quad capacity. For example, 256 floats (16
			// quads) with 20 needed becomes max(20, 32)*16 = 512 floats. Only the quads already
			// written are copied.
			int newSize = Math.max(needed, batchScratch.length / 16 * 2) * 16;
			float[] grown = new float[newSize];
			System.arraycopy(batchScratch, 0, grown, 0, batchTotalQuads * 16);
			batchScratch = grown;
		}
	}

	// Static form of collectGlyphs, for a glyph collector that holds the block as its target.
	public static void collectGlyphs(RenderedTextBlock block, Texture texture, float[] uvQuads, int offset, int count,
	                                 RenderedText word, float[] gm) {
		block.collectGlyphs(texture, uvQuads, offset, count, word, gm);
	}

	// per-glyph collector. Transforms each recorded quad to scene coordinates with the
	// word's matrix, so adjacent runs with the same texture and lighting can collapse
	// into a single BatchStep with a single draw call.
	private void collectGlyphs(Texture texture, float[] uvQuads, int offset, int count,
	                           RenderedText word, float[] gm) {
		if (texture == null || count < 20) return;
		// Trailing floats that don't make up a whole quad are dropped; fewer than 20 floats means
		// no quad, and nothing is recorded.
		int quadCount = count / 20;

		ensureScratchQuads(batchTotalQuads + quadCount);

		// the parts of the word's matrix needed for a 2D transform
		float m00 = gm[0];
		// Columns 0 and 1 plus the translation column of the 4x4 matrix are enough for a 2D
		// transform.
		float m10 = gm[1];
		float m01 = gm[4];
		float m11 = gm[5];
		float m03 = gm[12];
		float m13 = gm[13];

		int srcFcount  = quadCount * 20;
		int dstBase    = batchTotalQuads * 16;
		int dstI       = dstBase;
		float[] scratch = batchScratch;

		int i = offset;
		int end = offset + srcFcount;
		// Each source quad is 20 floats (4 corners of 5) and leaves as 16 (4 corners of x, y, u,
		// v), so 3 quads read 60 floats and write 48 starting at batchTotalQuads*16.
		while (i < end) {
			// 4 corners of 5 floats each: x at +0, y at +1, u at +3, v at +4.
			//   x' = m[0]*x + m[4]*y + m[12]
			//   y' = m[1]*x + m[5]*y + m[13]
			float x0 = uvQuads[i + 0],  y0Src = uvQuads[i + 1];
			float x1 = uvQuads[i + 5],  y1Src = uvQuads[i + 6];
			float x2 = uvQuads[i + 10], y2Src = uvQuads[i + 11];
			float x3 = uvQuads[i + 15], y3Src = uvQuads[i + 16];
			float y0 = m01*y0Src + m00*x0 + m03;
			float Y1 = m11*y0Src + m10*x0 + m13;
			float y1 = m01*y1Src + m00*x1 + m03;
			float Y2 = m11*y1Src + m10*x1 + m13;
			float y2 = m01*y2Src + m00*x2 + m03;
			float Y3 = m11*y2Src + m10*x2 + m13;
			float y3 = m01*y3Src + m00*x3 + m03;
			float Y4 = m11*y3Src + m10*x3 + m13;

			scratch[dstI++] = y0; scratch[dstI++] = Y1; scratch[dstI++] = uvQuads[i + 3]; scratch[dstI++] = uvQuads[i + 4];
			scratch[dstI++] = y1; scratch[dstI++] = Y2; scratch[dstI++] = uvQuads[i + 8]; scratch[dstI++] = uvQuads[i + 9];
			scratch[dstI++] = y2; scratch[dstI++] = Y3; scratch[dstI++] = uvQuads[i + 13]; scratch[dstI++] = uvQuads[i + 14];
			scratch[dstI++] = y3; scratch[dstI++] = Y4; scratch[dstI++] = uvQuads[i + 18]; scratch[dstI++] = uvQuads[i + 19];

			i += 20;
		}

		// Fold into the most recent BatchStep if it shares the texture and the full
		// 8-float lighting tuple; otherwise start a new step.
		BatchStep last = batchSteps.isEmpty() ? null : batchSteps.get(batchSteps.size() - 1);
		// The last step always ends at batchTotalQuads, so folding keeps every step one contiguous
		// quad range in draw order. Icon steps never match sameStyle, so glyphs on either side of
		// an icon stay in separate steps.
		if (last != null
		    && last.sameStyle(texture, word)) {
			last.quadCount += quadCount;
		} else {
			BatchStep s = new BatchStep();
			s.texture   = texture;
			s.quadOffset = batchTotalQuads;
			s.quadCount  = quadCount;
			s.rm = word.rm; s.gm = word.gm; s.bm = word.bm; s.am = word.am;
			s.ra = word.ra; s.ga = word.ga; s.ba = word.ba; s.aa = word.aa;
			batchSteps.add(s);
		}
		batchTotalQuads += quadCount;
	}

	private void rebuildBatch() {
		batchSteps.clear();
		batchTotalQuads = 0;

		int n = words.size();
		for (int i = 0; i < n; i++) {
			RenderedText word = words.get(i);
			if (word == null || word == SPACE || word == NEWLINE) continue;
			if (!word.exists || !word.visible) continue;

			if (word instanceof InlineIcon) {
				BatchStep s = new BatchStep();
				s.icon = (InlineIcon) word;
				batchSteps.add(s);
				continue;
			}

			word.collectBatchQuads(glyphCollector);
		}

		if (batchTotalQuads > 0) {
			int floatCount = batchTotalQuads * 16;
			// Grow-only: routine rebuilds re-fill the existing buffer; we only
			// reallocate via Quad.createSet if the new total exceeds capacity.
			if (batchFloatBuf == null || batchFloatBuf.capacity() < floatCount) {
				// Capacity never drops below 16 quads. Smaller rebuilds reuse the buffer and
				// upload only floatCount floats because of the limit set below.
				batchFloatBuf = Quad.createSet(Math.max(batchTotalQuads, 16));
			}
			batchFloatBuf.clear();
			batchFloatBuf.put(batchScratch, 0, floatCount);
			batchFloatBuf.position(0);
			batchFloatBuf.limit(floatCount);
			if (batchVbo == null) {
				batchVbo = new Vertexbuffer(batchFloatBuf);
			} else {
				batchVbo.updateVertices(batchFloatBuf);
			}
		}

		batchReloadCounter = TextureCache.reloadCounter;
		batchDirty = false;
	}

	// matches color tags, inline icon tags and closing tags
	private static final Pattern COLOR_TAG =
		Pattern.compile("<(?:[gryot]|#[0-9A-Fa-f]{6}|i:[^<>/]+)>|</>");

	private String[] splitTagged(String txt) {
		ArrayList<String> out = new ArrayList<>();
		Matcher m = COLOR_TAG.matcher(txt);
		int last = 0;
		while (m.find()) {
			addSplit(out, txt.substring(last, m.start()));
			String tag = m.group();
			// a leading NUL marks a token as a style/icon marker
			out.add("\0" + (tag.equals("</>") ? "/" : tag.substring(1, tag.length() - 1)));
			last = m.end();
		}
		addSplit(out, txt.substring(last));
		return out.toArray(new String[0]);
	}

	public static int tagColor(String tag) {
		switch (tag) {
			case "r": return 0xFF5544;
			case "g": return 0x44FF44;
			case "y": return 0xFFFF44;
			case "o": return 0xFF8800;
			case "t": return Window.TITLE_COLOR;
			// Only reached for "#RRGGBB" tags: "#FF0000" parses to 0xFF0000.
			default:  return Integer.parseInt(tag.substring(1), 16);
		}
	}

	// ensures that spaces and newlines are special cased to avoid being touched by sub-elements of the textBlock
	private final static RenderedText SPACE = new RenderedText();
	private final static RenderedText NEWLINE = new RenderedText();

	// provides inline icons for `<i:name>` tags when the per-block `localIconProvider`
	// is not set or returns nothing for that name.
	public static Function<String, Image> iconProvider = null;

	public RenderedText createWord(String text, boolean highlight) {
		RenderedText word = new RenderedText();
		word.customFontOverride = this.customFontOverride;
		word.noBorder = noBorder;
		word.size(size);
		word.text(text);
		// Highlight colour takes priority over the block colour. A colour tag applied afterwards
		// in build() overrides both.
		if (highlight) word.hardlight(hightlightColor);
		else if (color != -1) word.hardlight(color);
		word.scale.set(zoom);
		return word;
	}

	public synchronized void invert() {
		if (words != null) {
			for (RenderedText word : words) {
				if (word != null) {
					// The multiplier is minus the offset, so a channel c comes out as 0.77*(1 - c)
					// for red. White goes to 0 and black to 0.77. Alpha is left unchanged.
					word.ra = 0.77f;
					word.ga = 0.73f;
					word.ba = 0.62f;
					word.rm = -0.77f;
					word.gm = -0.73f;
					word.bm = -0.62f;
				}
			}
			batchDirty = true;
		}
	}

	public String text() {
		return text;
	}

	public void text(String text) {
		this.text = text;

		if ((text != null) && (!text.equals(""))) {
			if (COLOR_TAG.matcher(text).find()) {
				tokens = splitTagged(text);
			} else {
				tokens = Game.platform.splitforTextBlock(text, multiline);
			}
			build();
		} else {
			// Null tokens make build() a no-op until new text arrives.
			tokens = null;
			clear();

			words.clear();
			width=0;
			height=0;

			nLines = 0;
			batchDirty = true;
		}
	}

	/**
	 * Tokens are used as given, without platform splitting. A token starting with NUL is still
	 * read as a style or icon marker.
	 */
	public void tokens(String ...tokens) {
		StringBuilder builder = new StringBuilder();
		for (String token : tokens) builder.append(token);
		this.text = builder.toString();

		this.tokens = tokens;
		build();
	}

	public void maxWidth( int width ){
		// Rebuilds only when the width changes, and from then on the text is always split as
		// multiline.
		if (maxWidth != width){
			maxWidth = width;
			multiline = true;
			text( text );
		}
	}
	
	public int maxWidth(){
		return maxWidth;
	}
	
	public void text( String text, int maxWidth ){
		this.maxWidth = maxWidth;
		multiline = true;
		text( text );
	}

	public synchronized void build() {
		if (tokens == null) return;

		if (members == null) members = new ArrayList<>();
		clear();
		words = new ArrayList<>();
		tagged.clear();
		hasIcons = false;
		batchDirty = true;

		buildingInternally = true;
		try {
			boolean highlight = false;
			int color = -1;
			for (int i = 0; i < tokens.length; i++) {
				String token = tokens[i];
				if (token.length() > 0 && token.charAt(0) == '\0' && token.startsWith("i:", 1)) {
					// Drops the NUL and the "i:" prefix, leaving only the icon name.
					String name = token.substring(3);
					Image iconImage = null;
					if (localIconProvider != null) {
						iconImage = localIconProvider.apply(name);
					}
					if (iconImage == null && iconProvider != null) {
						iconImage = iconProvider.apply(name);
					}
					// With no provider image, the tag's name is shown as an ordinary word.
					RenderedText word = (iconImage != null) ? new InlineIcon(iconImage) : createWord(name, highlight);
					// Words coloured by a tag are marked in `tagged`, so the block-wide
					// hardlight() and resetColor() leave them alone.
					if (iconImage == null && color != -1) {
						word.hardlight(color);
						tagged.put(word, Boolean.TRUE);
					}
					if (iconImage != null) hasIcons = true;
					words.add(word);
					add(word);
					if (height < word.height()) height = word.height();
				} else if (token.length() > 0 && token.charAt(0) == '\0') {
					String tag = token.substring(1);
					color = tag.equals("/") ? -1 : tagColor(tag);
				} else if (token.equals("_") && highlightingEnabled && !((i > 0) && (i + 1 < tokens.length)
						&& tokens[i - 1].equalsIgnoreCase("EI") && tokens[i + 1].equalsIgnoreCase("V"))) {
					// an underscore toggles highlighting, except inside "EI_V"
					highlight ^= true;
				} else if (token.equals("\n")) {
					words.add(NEWLINE);
				} else if (token.equals(" ")) {
					words.add(SPACE);
				} else {
					RenderedText word = createWord(token, highlight);
					if (word != null) {
						if (color != -1) {
							word.hardlight(color);
							tagged.put(word, Boolean.TRUE);
						}
						words.add(word);
						add(word);
						if (height < word.height()) height = word.height();
					}
				}
			}
		} finally {
			buildingInternally = false;
		}

		layout();
	}

	@Override
	public synchronized void layout() {
		super.layout();
		batchDirty = true;

		float left = x;
		float top = y;
		float rightEdge = left;
		nLines = 1;
		ArrayList<ArrayList<RenderedText>> lines = new ArrayList<>();
		ArrayList<RenderedText> line = new ArrayList<>();
		lines.add(line);
		width = 0;

		// Tokens with no SPACE between them are placed with this gap. With a border, a SPACE adds
		// 1.667, so the net gap after a word is 1. Without a border it is 2.
		float blankWidth = noBorder ? 0 : -0.667f;

		float lineHeight = 0;
		for (int i=0; i < words.size(); i++) {
			RenderedText word = words.get( i );
			if (word == SPACE) {
				rightEdge += noBorder ? 2f : 1.667f;
			} else if (word == NEWLINE) {
				rightEdge = left;
				nLines++;
				line = new ArrayList<>();
				lines.add(line);
				top += lineHeight+2;
			} else {

				if (word.height() > lineHeight) {
					lineHeight = word.height();
				}

				float wordWidth = word.width();
				// The width of the following tokens up to the next space or newline is added, so a
				// run of unspaced tokens wraps as one unit. In Chinese and Japanese each token can
				// wrap on its own.
				for (int j=i+1; Messages.lang() != Languages.CHINESE
							 && Messages.lang() != Languages.JAPANESE
							 && j < words.size()
							 && words.get(j) != SPACE
							 && words.get(j) != NEWLINE; j++){
					wordWidth += words.get( j ).width() + blankWidth;
				}

				// The 0.001 slack absorbs float rounding. The non-empty check puts a word wider
				// than maxWidth alone on its line instead of opening an empty one.
				if ((rightEdge - left) + wordWidth - 0.001f > maxWidth && !line.isEmpty()) {
					top += lineHeight+2;
					rightEdge = left;
					nLines++;
					line = new ArrayList<>();
					lines.add(line);
				}

				word.x = rightEdge;
				word.y = top;
				PixelScene.align(word);

				float rightMost = rightEdge + word.width();
				line.add(word);
				if (rightMost - left > width) {
					width = (rightMost-left);
				}
				rightEdge = rightMost + blankWidth;
			}
		}

		// nLines is 1 here even when there are no words; only text() with null or "" sets it to 0.
		height = top - y + lineHeight;

		// center each word vertically in its line to compensate for icons of different heights
		if (hasIcons) {
			for (ArrayList<RenderedText> l : lines) {
				float h = 0;
				for (RenderedText r : l) h = Math.max(h, r.height());
				for (RenderedText word : l) {
					// Moves each word down by half of its height shortfall against the tallest
					// item in its line.
					word.y = (h - word.height()) / 2f + word.y;
					PixelScene.align(word);
				}
			}
		}

		// 1 = left, 2 = center, 3 = right
		if (alignment != 1) {
			for (ArrayList<RenderedText> ln : lines){
				if (ln.size() == 0) continue;
				// lineMax is the right edge of the line relative to x. With width 100 and lineMax
				// 60, centering shifts each word by 20 and right alignment by 40.
				float lineMax = ln.get(ln.size()-1).width() + ln.get( ln.size()-1 ).x - x;
				if (alignment == 2){
					for (RenderedText r : ln){
						r.x = (width() - lineMax) / 2f + r.x;
						PixelScene.align(r);
					}
				} else if (alignment == 3) {
					for (RenderedText r : ln){
						r.x = width() - lineMax + r.x;
						PixelScene.align(r);
					}
				}
			}
		}
	}

	public synchronized void setHightlighting( boolean value ) {
		setHightlighting( value, Window.TITLE_COLOR );
	}

	public synchronized void setHightlighting( boolean value, int color ) {
		if (value != highlightingEnabled || hightlightColor != color) {
			hightlightColor = color;
			highlightingEnabled = value;
			build();
		}
	}

	// Text Block needs custom alignment, not the default one
	public synchronized void align(int type) {
		alignment = type;
		layout();
	}

	public synchronized void alpha(float value) {
		for (RenderedText word : words) {
			if (word != null) word.alpha(value);
		}
		batchDirty = true;
	}
	
	public synchronized void hardlight(int color) {
		this.color = color;
		for (RenderedText word : words) {
			if (word != null && !tagged.containsKey(word)) word.hardlight(color);
		}
		batchDirty = true;
	}

	public synchronized void resetColor() {
		color = -1;
		for (RenderedText word : words) {
			if (word != null && !tagged.containsKey(word)) word.resetColor();
		}
		batchDirty = true;
	}
	
	public synchronized void zoom(float zoom) {
		this.zoom = zoom;
		for (RenderedText word : words) {
			// Inline icons keep their own scale.
			if (word != null && !(word instanceof InlineIcon)) word.scale.set(zoom);
		}
		layout();
	}

	// members added from outside disable batching

	@Override
	public synchronized Gizmo add(Gizmo g) {
		// Any add from outside build() turns batching off for good. No code in this class ever
		// clears externalMembersAdded.
		if (!buildingInternally) {
			externalMembersAdded = true;
			disposeBatch();
		}
		return super.add(g);
	}

	@Override
	public synchronized Gizmo addToBack(Gizmo g) {
		if (!buildingInternally) {
			externalMembersAdded = true;
			disposeBatch();
		}
		return super.addToBack(g);
	}

	@Override
	public synchronized Gizmo addToFront(Gizmo g) {
		if (!buildingInternally) {
			externalMembersAdded = true;
			disposeBatch();
		}
		return super.addToFront(g);
	}

	// lifecycle

	@Override
	public synchronized void destroy() {
		disposeBatch();
		super.destroy();
	}

	@Override
	public synchronized void clear() {
		// Unlike disposeBatch, this keeps the VBO and float buffer so the next rebuild can refill
		// them.
		batchSteps.clear();
		batchTotalQuads = 0;
		batchDirty = true;
		super.clear();
	}

	@Override
	public synchronized void draw() {
		if (!canUseBatch()) {
			super.draw();
			return;
		}
		Camera cam = camera();
		if (cam == null || !visible) return;

		// skip blocks entirely outside the camera's visible area, with 4 px slack.
		// Not done when the block contains inline icons.
		if (!hasIcons && width > 0 && height > 0) {
			float left   = x - 4f;
			float top    = y - 4f;
			float right  = x + width + 4f;
			float bottom = y + height + 4f;
			float vx = cam.scroll.x, vy = cam.scroll.y;
			if (right < vx || left > vx + cam.width
					|| bottom < vy || top > vy + cam.height) {
				return;
			}
		}

		// A changed reload counter since the last rebuild forces a fresh collection of the glyph
		// quads, even when nothing else changed.
		if (batchDirty || batchReloadCounter != TextureCache.reloadCounter) {
			rebuildBatch();
		}
		if (batchSteps.isEmpty()) return;

		int nSteps = batchSteps.size();
		NoosaScript s = null;

		// The script is fetched lazily on the first glyph step, and again after
		// each icon since the icon's own draw changes the script state.
		for (int i = 0; i < nSteps; i++) {
			BatchStep step = batchSteps.get(i);
			if (step.icon != null) {
				step.icon.draw();
				s = null;
				continue;
			}
			if (step.quadCount <= 0 || batchVbo == null || step.texture == null) continue;

			if (s == null) {
				s = NoosaScript.get();
				s.camera(cam);
				// Identity model matrix, because collectGlyphs already moved every quad into scene
				// coordinates.
				s.uModel.valueM4(IDENTITY_MATRIX);
			}

			Texture.bindId(step.texture.id);
			s.lighting(step.rm, step.gm, step.bm, step.am, step.ra, step.ga, step.ba, step.aa);
			s.drawQuadSet(batchVbo, step.quadCount, step.quadOffset);
		}
	}

	// model matrix for batched quads, which are already in scene coordinates
	private static final float[] IDENTITY_MATRIX = new float[16];
	static { Matrix.setIdentity(IDENTITY_MATRIX); }

	// Guarded escape hatch for callers that need to reach into the underlying visuals.
	// Setting `wordsExposed` flips canUseBatch() to false so subsequent draws fall back.
	public synchronized java.util.ArrayList<RenderedText> getWords() {
		// wordsExposed is never reset, so after one call this block always draws word by word.
		wordsExposed = true;
		disposeBatch();
		return words;
	}
}
