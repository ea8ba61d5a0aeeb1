/*
 * Lets the player choose a whole number by pressing or dragging anywhere over a framed slider. The
 * pointer area hands each press and drag to follow, which turns the screen position into an x on
 * the slider's camera. valueAt maps that x to the nearest mark, and setSelectedValue clamps the
 * result to low..high, moves the knob and calls onChange only when the number differs. The marks
 * and the knob are created after createChildren, so layout and placeKnob must cope with them being
 * null on earlier calls.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

/**
 * A slider over the whole numbers from low to high. The title is at the top, the texts of the two
 * ends above the track, and the track has a mark per number with a knob on the chosen one.
 * Pressing or dragging over the slider moves the knob to the number nearest the pointer. Each
 * change of the number, by the pointer or by setSelectedValue, calls onChange().
 */
public abstract class OptionSlider extends Component {

	private static final int TRACK_MARGIN = 3;

	private NinePatch frame;
	private RenderedTextBlock title;
	private RenderedTextBlock lowText;
	private RenderedTextBlock highText;

	private ColorBlock track;
	private ColorBlock[] marks;
	private ColorBlock knob;

	private PointerArea touch;

	private final int low;
	private final int high;
	private int value;

	public OptionSlider( String title, String lowText, String highText, int low, int high ) {
		// super() runs createChildren, so title, lowText and highText already exist when their
		// texts are set below.
		super();

		this.low = low;
		// A high below low is raised to low, so there is always at least one mark; low 0 and high
		// 4 give five marks.
		this.high = Math.max( low, high );
		this.value = low;

		this.title.text( title );
		this.lowText.text( lowText );
		this.highText.text( highText );

		marks = new ColorBlock[this.high - this.low + 1];
		for (int i = 0; i < marks.length; i++) {
			marks[i] = new ColorBlock( 1, 5, 0xFF444444 );
			add( marks[i] );
		}

		knob = new ColorBlock( 3, 7, 0xFFFFFF44 );
		add( knob );
	}

	@Override
	protected void createChildren() {
		frame = Chrome.get( Chrome.Type.GREY_BUTTON );
		add( frame );

		title = PixelScene.renderTextBlock( 7 );
		add( title );

		lowText = PixelScene.renderTextBlock( 6 );
		add( lowText );

		highText = PixelScene.renderTextBlock( 6 );
		add( highText );

		track = new ColorBlock( 1, 1, 0xFF444444 );
		add( track );

		touch = new PointerArea( 0, 0, 0, 0 ) {
			private boolean held = false;

			@Override
			protected void onPointerDown( PointerEvent event ) {
				held = true;
				follow( event );
			}

			@Override
			protected void onDrag( PointerEvent event ) {
				// Only a drag that began with a press on this area moves the knob.
				if (held) {
					follow( event );
				}
			}

			@Override
			protected void onPointerUp( PointerEvent event ) {
				if (held) {
					held = false;
					Sample.INSTANCE.play( "sounds/click.mp3" );
				}
			}
		};
		add( touch );
	}

	private void follow( PointerEvent event ) {
		float px = touch.camera().screenToCamera( (int)event.current.x, (int)event.current.y ).x;
		setSelectedValue( valueAt( px ) );
	}

	// the number whose mark is nearest to this x
	private int valueAt( float px ) {
		if (high == low || track.width() <= 0) {
			return low;
		}
		// A 94-wide track from 0 to 4 gives steps of 23.5, so an x 50 past the track's start
		// rounds to 2; values beyond the ends are clamped later by setSelectedValue.
		float step = track.width() / (high - low);
		return low + Math.round( (px - track.x) / step );
	}

	protected abstract void onChange();

	public int getSelectedValue() {
		return value;
	}

	public void setSelectedValue( int val ) {
		val = Math.max( low, Math.min( high, val ) );
		// The knob is placed in both branches, since layout may have moved the track even when the
		// number stays the same.
		if (val != value) {
			value = val;
			placeKnob();
			onChange();
		} else {
			placeKnob();
		}
	}

	public void title( String text ) {
		title.text( text );
		layout();
	}

	private void placeKnob() {
		if (knob == null) {
			return;
		}
		float step = high == low ? 0 : track.width() / (high - low);
		knob.x = track.x + step * (value - low) - knob.width() / 2f;
		knob.y = track.y - knob.height() / 2f;
		PixelScene.align( knob );
	}

	@Override
	protected void layout() {

		frame.x = x;
		frame.y = y;
		frame.size( width, height );

		title.maxWidth( (int)Math.max( 1, width - 4 ) );
		title.setPos( x + (width - title.width()) / 2f, y + 2 );
		PixelScene.align( title );

		track.x = x + TRACK_MARGIN;
		// The track sits 5 above the bottom; the 5-tall marks start 2 above it and the 7-tall knob
		// is centred on it.
		track.y = y + height - 5;
		track.size( Math.max( 0, width - 2 * TRACK_MARGIN ), 1 );

		if (marks != null) {
			float step = high == low ? 0 : track.width() / (high - low);
			for (int i = 0; i < marks.length; i++) {
				marks[i].x = track.x + step * i;
				marks[i].y = track.y - 2;
				PixelScene.align( marks[i] );
			}
		}

		lowText.setPos( x + 2, track.y - 3 - lowText.height() );
		highText.setPos( x + width - highText.width() - 2, track.y - 3 - highText.height() );

		placeKnob();

		touch.x = x;
		touch.y = y;
		touch.width = width;
		touch.height = height;
	}
}
