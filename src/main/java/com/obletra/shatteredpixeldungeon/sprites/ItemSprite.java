/*
 * Draws one dungeon item, a heap or a container as a sprite, with an optional drop shadow, pulsing
 * glow, particle emitter, desaturation and overlay image. The view methods choose the texture and
 * frame, falling back to the shared item sheet, while link and place tie the sprite to a heap and
 * convert its cell to camera coordinates. drop starts a short hop that update counts down, landing
 * with a ripple or sound; update also advances the glow pulse that draw and drawSequenced apply.
 * draw renders the shadow first, then the body, then any overlay.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.InkTint;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;
import com.watabou.utils.RectF;

import java.nio.FloatBuffer;

import Easing2.Interpolation;

public class ItemSprite extends MovieClip {
	
	/**
	 * Film used to cut frames; view(Item) swaps it for a custom film, while view(int, Glowing) and
	 * frame(int) restore the shared item sheet.
	 */
	protected TextureFilm currentFilm = ItemSpriteSheet.film;
	
	/**
	 * Tint id applied by texture() to string assets; 0 means untinted. Only textures loaded after
	 * ink() is called are affected.
	 */
	private int ink = 0;

	public Heap heap;

	/**
	 * Fraction of a 16-px cell by which worldToCamera lifts the sprite above the cell floor; the
	 * default 5/16 lifts it 5 px, and frame(int) raises it for short frames.
	 */
	protected float perspectiveRaise = 5f/16f;
	/**
	 * Shadow geometry used by updateMatrix: width and height are fractions of the sprite size, and
	 * offset is an extra downward shift in pixels. Shadows only render after link() sets
	 * renderShadow.
	 */
	protected boolean renderShadow = false;
	protected float shadowWidth = 1f;
	protected float shadowHeight = 4f/16f;
	protected float shadowOffset = 8/16f;

	public Item item;
	/**
	 * When true, update hides the sprite and its emitter whatever the heap's visibility.
	 */
	public boolean hiddenForAnimation = false;
	
	/**
	 * Particle emitter owned by this sprite; each view call erases the previous one before a new
	 * one may be attached.
	 */
	protected Emitter emitter;
	
	public ItemSprite() {
		this( ItemSpriteSheet.SOMETHING, null );
	}
	
	public ItemSprite( Item item )  {
		super( "sprites/items.png" );
		view( item );
	}
	
	public ItemSprite( int image, Glowing glowing ) {
		super( "sprites/items.png" );
		view( image, glowing );
	}
	
	public ItemSprite( int image )  {
		this( image, null );
	}
	
	public ItemSprite( Heap heap )  {
		super( "sprites/items.png" );
		view( heap );
	}
	
	/**
	 * Re-links to the current heap, so heap must already be set.
	 */
	public void link() {
		link( heap );
	}
	
	/**
	 * Attaches the sprite to a heap: picks its image, turns on the shadow, copies the heap's seen
	 * flag into visibility and moves the sprite to the heap's cell.
	 */
	public void link( Heap heap ) {
		this.heap = heap;
		
		view( heap );
		
		renderShadow = true;
		
		visible = heap.seen;
		
		place( heap.pos );
	}
	
	public ItemSprite view( Heap heap ) {
		
		// Empty heaps, or heaps without an items list, show frame 0; piles and shop items show
		// their top item, and containers show a fixed sheet frame.
		if (heap.size() > 0 && heap.items != null) {
		
			switch (heap.type) {
				case HEAP:
				case FOR_SALE:
					return view( heap.peek() );
				case CHEST:
					return view( ItemSpriteSheet.CHEST, null );
				case LOCKED_CHEST:
					return view( ItemSpriteSheet.LOCKED_CHEST, null );
				case CRYSTAL_CHEST:
					return view( ItemSpriteSheet.CRYSTAL_CHEST, null );
				case TOMB:
					return view( ItemSpriteSheet.TOMB, null );
				case SKELETON:
					return view( ItemSpriteSheet.BONES, null );
				case REMAINS:
					return view( ItemSpriteSheet.REMAINS, null );
				default:
					return view( 0, null );
			}
			
		} else {
			return view( 0, null );
		}
		
	}
	
	/**
	 * Loads the item's own texture and film when it supplies both, otherwise the shared sheet,
	 * then sets frame, glow, scale and emitter. The frame is picked after the texture so that
	 * frame(int) looks it up in the right film.
	 */
	public ItemSprite view( Item item ) {

		this.item = item;

		if (item instanceof CustomItemTexture) {
			CustomItemTexture custom = (CustomItemTexture) item;
			Object tex  = custom.itemTexture();
			TextureFilm film = custom.itemFilm();
			if (tex != null && film != null) {
				currentFilm = film;
				texture(tex);
			} else {
				currentFilm = ItemSpriteSheet.film;
				texture("sprites/items.png");
			}
		} else {
			currentFilm = ItemSpriteSheet.film;
			texture("sprites/items.png");
		}

		// Erases the old emitter before any new one is attached, so a changed item never leaves
		// particles behind.
		if (emitter != null) emitter.killAndErase();
		emitter = null;
		frame( item.image() );
		glow( item.glowing() );

		// The custom missile scale applies only to a MissileSprite; every other sprite is reset to
		// scale 1.
		final boolean renderingMissile = this instanceof MissileSprite;
		float scale = 1f;
		if (renderingMissile && item instanceof CustomItemTexture) {
			scale = ((CustomItemTexture) item).itemMissileScale();
		}
		this.scale.set(scale);

		Emitter ent = null;
		// Non-missile sprites may suppress the item's emitter; missiles always ask for it.
		final boolean suppressEnt = (!renderingMissile && item instanceof CustomItemTexture
				&& ((CustomItemTexture) item).suppressSlotEmitter()
		);
		if (!suppressEnt) ent = item.emitter();
		// The emitter is attached only if this sprite already has a parent group; a sprite not yet
		// added gets no particles from this call.
		if (ent != null && parent != null) {
			ent.pos( this );
			parent.add( ent );
			emitter = ent;
		}

		return this;
	}
	
	/**
	 * Shows a raw sheet frame with no item. The texture is reloaded only if a custom film was
	 * active, which avoids a needless swap.
	 */
	public ItemSprite view( int image, Glowing glowing ) {

		item = null;

		if (currentFilm != ItemSpriteSheet.film) {
			currentFilm = ItemSpriteSheet.film;
			texture("sprites/items.png");
		}

		if (emitter != null) emitter.killAndErase();
		emitter = null;
		frame( image );
		glow( glowing );
		
		return this;
	}

	/**
	 * Reads one pixel of a 16x16 cell of the item sheet. For a 256-px-wide sheet there are 16
	 * columns, so index 35 is row 2, column 3, and (x, y) maps to texture pixel (48 + x, 32 + y).
	 */
	public static int pick(int index, int x, int y) {
		SmartTexture tx = TextureCache.get( "sprites/items.png" );
		int cols = tx.width / 16;
		int row = index / cols;
		return tx.getPixel( (index % cols) * 16 + x, row * 16 + y );
	}
	
	/**
	 * Does nothing without a loaded level, since worldToCamera needs its width.
	 */
	public void place( int pos ) {
		if (Dungeon.level != null) {
			point( worldToCamera( pos ) );
			shadowOffset = 8/16f;
		}
	}
	
	/**
	 * Centres the sprite horizontally in the cell and stands its bottom edge perspectiveRaise
	 * cells above the cell's bottom. With a level width of 32, cell 70 is column 6, row 2; a 16x16
	 * sprite gets x = 6.5*16 - 8 = 96 and y = 3*16 - 16 - 5 = 27 before alignment.
	 */
	public PointF worldToCamera( int cell ) {
		
		final int csize = 16;
		
		return new PointF(
				PixelScene.align(Camera.main, ((cell % Dungeon.level.width()) + 0.5f) * csize - width() * 0.5f),
				PixelScene.align(Camera.main, ((cell / Dungeon.level.width()) + 1.0f) * csize - height() - perspectiveRaise * csize)
		);
	}
	
	/**
	 * Starts the sprite at cell from and adds a constant speed that covers the distance back to
	 * its position before the call within the 0.4 s hop. The vertical arc itself nets zero
	 * displacement, so only this added speed moves the sprite.
	 */
	public void drop( int from ) {
		if (heap.pos == from) {
			drop();
		} else {
			
			float px = x;
			float py = y;
			drop();
			place( from );
			
			speed.offset( (px - x) / 0.4f, (py - y) / 0.4f );
		}
	}
	
	/**
	 * Seconds left in the current hop; update counts it down and lands the item at zero.
	 */
	private float dropInterval;
	
	/**
	 * Starts a 0.4 s hop: upward speed 100 with downward acceleration 500. After 0.4 s the
	 * velocity is -100 + 500*0.4 = 100 and the displacement is -40 + 0.5*500*0.16 = 0, so the
	 * sprite ends where it began.
	 */
	public void drop() {

		if (heap.isEmpty()) {
			return;
		}

		// A lone item snaps to its cell first; with more items the current position is kept.
		if (heap.size() == 1) {
			place( heap.pos );
		}
		
		dropInterval = 0.4f;
		
		speed.set( 0, -100 );
		acc.set( 0, -speed.y / 0.4f * 2 );
		
		// Gold landing in view bursts specks and plays the gold sound at a slightly randomised
		// pitch.
		if (heap != null && heap.seen){
			if (heap.peek() instanceof Gold){
				CellEmitter.center( heap.pos ).burst( Speck.factory( 14 ), 5 );
				Sample.INSTANCE.play( "sounds/gold.mp3", 1f, 1f, Random.Float(0.9f, 1.1f) );
			}
			
		}
	}
	
	@Override
	public synchronized void update() {
		super.update();

		//When an item is hidden for animation, it should also be invisible
		final boolean visible = !hiddenForAnimation && (heap == null || heap.seen);
		this.visible = visible;
		// The emitter follows the same visibility as the sprite.
		if (emitter != null) emitter.visible = visible;

		if (dropInterval > 0) {

			// While the hop lasts, the shadow offset is recomputed each frame from the vertical
			// speed via BufferUtils2.damp.
			shadowOffset = BufferUtils2.damp(speed.y, Game.elapsed, 0.8f, shadowOffset);

			// On landing, motion stops and the sprite is placed back exactly on the heap's cell,
			// removing any leftover offset.
			if ((dropInterval -= Game.elapsed) <= 0) {
				
				speed.set( 0 );
				acc.set( 0 );

				shadowOffset = 4/16f;
				
				place( heap.pos );
				// The ripple and sound play only when the sprite is visible; the sound chosen
				// depends on whether the cell is water and on its terrain value.
				if (visible) {
					if (Dungeon.level.water[heap.pos]) {
						GameScene.ripple( heap.pos );
					}

					if (Dungeon.level.water[heap.pos]) {
						Sample.INSTANCE.play( "sounds/water.mp3", 0.8f, Random.Float( 1.0f, 1.45f ) );
					} else {
						int tile = Dungeon.level.map[heap.pos];
						if (tile == 14) {
							Sample.INSTANCE.play("sounds/sturdy.mp3", 0.8f, Random.Float(1.16f, 1.25f));
						} else if (tile == 2 || tile == 9 || tile == 30) {
							Sample.INSTANCE.play("sounds/grass.mp3", 0.8f, Random.Float(1.16f, 1.25f));
						} else if (tile == 15) {
							Sample.INSTANCE.play("sounds/step.mp3", 0.8f, Random.Float(1.16f, 1.25f));
						} else {
							Sample.INSTANCE.play("sounds/step.mp3", 0.8f, Random.Float(1.16f, 1.25f));
						}
					}
				}
			}
		}
		// Hidden sprites skip the glow update, so the pulse pauses while unseen.
		if (!visible) {
			return;
		}
		
		if (glowing != null) {
			if (glowing instanceof DynamicGlowing) {
				((DynamicGlowing)glowing).updateDynamic();
			}
			// Phase ping-pongs between 0 and the period, rising until it passes the period and
			// then falling until it drops below 0.
			if (glowUp && (phase += Game.elapsed) > glowing.period) {
				
				glowUp = false;
				phase = glowing.period;
				
			} else if (!glowUp && (phase -= Game.elapsed) < 0) {
				
				glowUp = true;
				phase = 0;
				
			}
			
			// The glow peaks at 60%. With period 1 and phase 0.5, value is 0.3, so the base colour
			// is multiplied by 0.7 and 0.3 times the glow colour is added.
			float value = 0.6f * phase / glowing.period;
			rm = gm = bm = 1 - value;
			ra = value * glowing.red;
			ga = value * glowing.green;
			ba = value * glowing.blue;
		}
	}
	
	/**
	 * Glow state shared by update, which advances it, and by draw and drawSequenced, which read
	 * it.
	 */
	private float phase;
	private boolean glowUp;
	private Glowing glowing;
	
	/**
	 * Setting null also clears any tint left by the last pulse.
	 */
	public synchronized void glow( Glowing glowing ) {
		this.glowing = glowing;
		if (glowing == null) {
			resetColor();
		}
	}

	/**
	 * Takes effect only on the next texture() call, for example the next view that reloads the
	 * texture.
	 */
	public void ink(int id) {
		this.ink = id;
	}

	@Override
	public void texture(Object asset) {
		// Only asset paths are tinted; other texture objects pass through unchanged.
		if (ink != 0 && asset instanceof String) {
			asset = InkTint.get((String) asset, ink);
		}
		super.texture(asset);
	}

	/**
	 * Scratch quad reused by drawSequenced for each slice: 4 vertices of x, y, u, v.
	 */
	private final float[] sliceVertices = new float[16];
	private final FloatBuffer sliceBuffer = Quad.create();

	/**
	 * Repeats the vertex upload and setup of the base draw, then issues 8 quads instead of one so
	 * each slice gets its own lighting. It is only called when glowing is a SequencedGlowing, so
	 * the cast below holds.
	 */
	private void drawSequenced(){

		if (dirty) {
			verticesBuffer.position( 0 );
			verticesBuffer.put( vertices );

			if (buffer == null)
				buffer = new Vertexbuffer( verticesBuffer );
			else
				buffer.updateVertices( verticesBuffer );

			dirty = false;
		}

		NoosaScript script = script();

		texture.bind();

		script.camera( camera() );

		updateMatrix();

		script.uModel.valueM4( matrix );

		//Draws the sprite as 8 vertical slices, each lit with its own glow color
		float[] col = new float[3];
		final int numSlices = 8;
		for (int i = 0; i < numSlices; i++){
			((SequencedGlowing)glowing).getColorForRatio(i / (float) (numSlices-1), col);

			// Uses the same 0 to 0.6 pulse strength that update uses for plain glows.
			float mul = 0.6f * (phase / glowing.period);

			script.lighting(
					1-mul, 1-mul, 1-mul, am,
					col[0]*mul, col[1]*mul, col[2]*mul, aa
			);

			//each slice is a vertical slice of the texture
			float xSliceStart = i * width / numSlices;
			float xSliceEnd = (i+1) * width / numSlices;
			// Texture coordinates split the frame rectangle into the same 8 equal columns as the
			// positions, so each slice shows its own part of the image.
			float uSliceStart = ((frame.right - frame.left) * i / numSlices) + frame.left;
			float uSliceEnd = ((frame.right - frame.left) * (i+1) / numSlices) + frame.left;
			sliceVertices[0]  = xSliceStart; sliceVertices[1]  = 0;      sliceVertices[2]  = uSliceStart;   sliceVertices[3]  = frame.top;
			sliceVertices[4]  = xSliceEnd;   sliceVertices[5]  = 0;      sliceVertices[6]  = uSliceEnd;     sliceVertices[7]  = frame.top;
			sliceVertices[8]  = xSliceEnd;   sliceVertices[9]  = height; sliceVertices[10] = uSliceEnd;     sliceVertices[11] = frame.bottom;
			sliceVertices[12] = xSliceStart; sliceVertices[13] = height; sliceVertices[14] = uSliceStart;   sliceVertices[15] = frame.bottom;

			sliceBuffer.position( 0 );
			sliceBuffer.put( sliceVertices );
			sliceBuffer.position( 0 );

			script.drawQuad( sliceBuffer );
		}

	}

	/**
	 * Falls back to the shared sheet if the custom film lacks the index, then to the SOMETHING
	 * frame. Frames shorter than 8 px are lifted higher: a 6-px frame gives perspectiveRaise (13 -
	 * 6)/16 = 7/16.
	 */
	public void frame( int index ) {
		RectF rect = currentFilm != null ? currentFilm.get( index ) : null;
		if (rect == null) {
			if (currentFilm != ItemSpriteSheet.film) {
				currentFilm = ItemSpriteSheet.film;
				texture( "sprites/items.png" );
				rect = currentFilm.get( index );
			}
			if (rect == null) {
				rect = currentFilm.get( ItemSpriteSheet.SOMETHING );
			}
		}
		frame( rect );
		final float h = currentFilm.height(rect);
		if (h < 8) {
			perspectiveRaise = (13f - h) / 16f;
		}
	}

	@Override
	public void frame( RectF frame ) {
		super.frame( frame );

		// With no item set, a pile or shop heap scales by its top item, so heap views keep custom
		// item scaling.
		Item autoScaleItem = item;
		if (autoScaleItem == null && heap != null
			&& ((heap.type == Heap.Type.HEAP || heap.type == Heap.Type.FOR_SALE) && heap.size() > 0)) {
			autoScaleItem = heap.peek();
		}

		if (autoScaleItem instanceof CustomItemTexture) {
			final float scale = ((CustomItemTexture) autoScaleItem).itemSpriteScale();
			// Scaling changes the quad's own size rather than the scale field, so it combines with
			// the missile scale set in view(Item).
			if (scale != 1f) {
				width  *= scale;
				height *= scale;
				updateVertices();
			}
		}
	}
	
	@Override
	public void revive() {
		// Reused sprites start with no motion, heap, item or emitter.
		super.revive();
		
		speed.set( 0 );
		acc.set( 0 );
		dropInterval = 0;
		
		heap = null;
		item = null;
		
		if (emitter != null) {
			emitter.killAndErase();
			emitter = null;
		}
	}
	
	@Override
	public void kill() {
		// The emitter is switched off and marked to auto-kill rather than erased at once, unlike
		// in revive and visible(false).
		super.kill();
		if (emitter != null) {
			emitter.on = false;
			emitter.autoKill = true;
		}
		emitter = null;
	}

	/**
	 * Hiding erases the emitter; showing the sprite again does not restore it.
	 */
	public void visible(boolean value) {
		this.visible = value;
		if (emitter != null && !value){
			emitter.killAndErase();
			emitter = null;
		}
	}

	// Renders drop shadows for items in the game world.
	private float[] shadowMatrix = new float[16];

	/**
	 * Derives the shadow matrix from the model matrix: it is shifted to centre a narrowed shadow,
	 * pushed to the sprite's bottom plus shadowOffset, then squashed. With the defaults and a
	 * 16-px sprite it moves down 16*12/16 + 0.5 = 12.5 px and scales height to a quarter, giving a
	 * 4-px band.
	 */
	@Override
	public void updateMatrix() {
		super.updateMatrix();

		Matrix.copy(matrix, shadowMatrix);
		Matrix.translate(shadowMatrix,
				width() * (1f-shadowWidth) / 2f,
				height() * (1f-shadowHeight) + shadowOffset);
		Matrix.scale(shadowMatrix, shadowWidth, shadowHeight);
	}

	@Override
	public void draw() {
		// Nothing is drawn before vertices exist, whether pending upload (dirty) or already in a
		// buffer.
		if (!visible || texture == null || (!dirty && buffer == null)) {
			return;
		}

		float offX = 0f, offY = 0f;
		if (item instanceof CustomItemTexture) {
			CustomItemTexture custom = (CustomItemTexture)item;
			offX = custom.itemDrawOffsetX();
			offY = custom.itemDrawOffsetY();
		}
		// Custom draw offsets are scaled with the sprite and applied to x and y only for this
		// draw, then restored at the end.
		float ox = x, oy = y;
		if (offX != 0f || offY != 0f) {
			this.x = ox + offX * scale.x;
			this.y = oy + offY * scale.y;
		}

		// The shadow is drawn first, with the same vertices and texture but the shadow matrix and
		// black lighting at 60% alpha, so the sprite covers it.
		if (renderShadow) {
			if (dirty) {
				verticesBuffer.position( 0 );
				verticesBuffer.put( vertices );

				if (buffer == null)
					buffer = new Vertexbuffer( verticesBuffer );
				else
					buffer.updateVertices( verticesBuffer );

				dirty = false;
			}

			NoosaScript script = script();

			this.texture.bind();

			script.camera( camera() );

			updateMatrix();

			script.uModel.valueM4( shadowMatrix );

			script.lighting(
					0, 0, 0, am*0.6f,
					0, 0, 0, aa*0.6f
			);

			script.drawQuad( buffer );
		}

		// Item desaturation is pushed both to the static NoosaScript value and to the shader
		// uniform, when that uniform exists.
		float saturation = 0;
		if (item != null) {
			saturation = item.getDesaturation();
		}
		final boolean desaturating = saturation > 0;
		if (desaturating) {
			NoosaScript.visualDesaturation = saturation;
			NoosaScript script = script();
			if (script != null && script.uDesaturate != null && script.uDesaturate.location() != -1)
				script.uDesaturate.value1f(saturation);
		}

		// The finally block restores the static value and the uniform to the camera's desaturation
		// even if drawing throws, so later sprites are not greyed.
		try {
			if (glowing instanceof SequencedGlowing) {
				drawSequenced();
			} else {
				super.draw();
			}
		} finally {
			if (desaturating) {
				NoosaScript.visualDesaturation = -1f;
				NoosaScript script = script();
				if (script != null && script.uDesaturate != null && script.uDesaturate.location() != -1)
					script.uDesaturate.value1f(NoosaScript.getCameraDesaturation(camera()));
			}
		}

		// The overlay is drawn after the body, so it appears on top.
		drawOverlay();

		if (offX != 0f || offY != 0f) {
			this.x = ox;
			this.y = oy;
		}
	}

	/**
	 * Overlay cache: the Image is rebuilt only when the layer's texture object changes, and its
	 * frame is reset only when the frame index changes.
	 */
	private Image overlayImage;
	private Object overlayTexture;
	private int overlayFrame = -1;

	private void drawOverlay() {
		if (!(item instanceof ItemOverlay)) return;
		final ItemOverlay.Layer layer = ((ItemOverlay) item).itemOverlay();
		if (layer == null) return;

		if (overlayImage == null || overlayTexture != layer.texture) {
			overlayImage = new Image(layer.texture);
			overlayTexture = layer.texture;
			overlayFrame = -1;
		}
		if (overlayFrame != layer.frame) {
			Interpolation.setFrame(layer.frame, layer.film, overlayImage);
			overlayFrame = layer.frame;
		}

		// Copies position, transform, camera and alpha so the overlay tracks the sprite, including
		// the temporary draw offset.
		overlayImage.x = x;
		overlayImage.y = y;
		overlayImage.scale.set(scale);
		overlayImage.origin.set(origin);
		overlayImage.angle = angle;
		overlayImage.camera = camera();
		overlayImage.alpha(alpha());
		overlayImage.draw();
	}

	/**
	 * Glow colour and pulse period. The colour is packed as 0xRRGGBB and split into 0 to 1
	 * channels, so 0xFF8800 gives red 1, green 136/255 and blue 0.
	 */
	public static class Glowing {
		
		public int color;
		public float red;
		public float green;
		public float blue;
		
		public float period;

		/**
		 * The default period is 1 second of Game.elapsed time.
		 */
		public Glowing( int color ) {
			this( color, 1f );
		}
		
		public Glowing( int color, float period ) {
			
			this.color = color;
			
			red = (color >> 16) / 255f;
			green = ((color >> 8) & 0xFF) / 255f;
			blue = (color & 0xFF) / 255f;
			this.period = period;
		}
	}

	/**
	 * A glow whose color varies across the sprite; the sprite is drawn in vertical slices,
	 * each lit with the color returned for its position.
	 */
	public static abstract class SequencedGlowing extends DynamicGlowing {
		public SequencedGlowing(int color) {
			super(color);
		}
		public SequencedGlowing(int color, float period){
			super(color, period);
		}
		/**
		 * Writes the RGB glow for position t into color[0..2]; drawSequenced calls it with t = i/7
		 * for slices 0 through 7.
		 */
		public abstract void getColorForRatio(float t, float[] color);
	}

	/**
	 * Same as Glowing, but updateDynamic() is called every frame while the sprite is visible.
	 */
	public static class DynamicGlowing extends Glowing {
		public DynamicGlowing(int color) {
			super(color);
		}
		public DynamicGlowing(int color, float period){
			super(color, period);
		}
		/**
		 * Called from update before the phase advances; does nothing by default.
		 */
		public void updateDynamic(){}
	}
}
