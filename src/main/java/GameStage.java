/*
 * Drives one game stage. load is called with rising steps until the scene is fully loaded, and
 * reset picks a start state from the mode held in setting 0x15. Each update adds delta to a shared
 * timer, runs that mode's state machine and then advances the scene. Mode 2 uses states 0x0a–0x11
 * and mode 3 uses 0x14–0x1c, while modes 4 and 5 share codes 0x1e–0x25 in separate handlers; each
 * transition zeroes timer, so every threshold counts time spent in the current state. While
 * dialogOpen is set the scene is frozen, keys page the dialog and render paints it over the HUD,
 * and callers poll isFinished to end the stage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameStage
{
	/**
	 * Static, so it carries over between GameStage instances; reset sets it to 1 only in mode 5,
	 * and updateRounds adds one per completed round until it passes setting 0x26.
	 */
	private static int round = 0;
	/**
	 * State code whose range tells which mode's handler is running; 0x17 and 0x21 are countdown
	 * states in which the scene is not updated.
	 */
	private int state;
	private int timer;
	private int missionIndex;
	/**
	 * countdownStep and countdownTime are written only during the countdown states and read by
	 * drawCountdown.
	 */
	private int countdownStep;
	private int countdownTime;
	/**
	 * Set by showDialog and cleared when keyPressed closes the dialog or when a handler's start
	 * state forces it off.
	 */
	private boolean dialogOpen = false;
	private Scene3D scene = new Scene3D();
	private Player player;
	private Image dialogIconImage;
	private Image digitsImage;
	private Image markerImage;
	private Image countdownImage;
	private Font font;
	/**
	 * Set once a mode's last mission or round ends; reset clears it.
	 */
	private boolean finished;

	public GameStage()
	{
		state = 0x00;
	}

	/**
	 * getStageCount is read before loadStage, and true is returned only once step has reached that
	 * count, when player, the HUD images and the font are fetched. render, pause and the key
	 * handlers use player, so they need a load that returned true.
	 */
	public boolean load( int step )
	{
		int stageCount = scene.getStageCount();
		scene.loadStage( step );
		if ( step >= stageCount )
		{
			player = scene.getPlayer();
			dialogIconImage = StringTable.createImage( 0x14, "r" );
			digitsImage = StringTable.createImage( 0x0a, "r" );
			markerImage = StringTable.createImage( 0x0c, "r" );
			countdownImage = StringTable.createImage( 0x0b, "r" );
			font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
			return true;
		}
		return false;
	}

	public void reset()
	{
		finished = false;
		// A mode outside 2–5 leaves state as it was, and update then runs no handler, only the
		// scene.
		switch ( GameProgress.getSetting( 0x15 ) )
		{
		case 0x02:
			state = 0x0a;
			break;
		case 0x03:
			state = 0x14;
			break;
		case 0x04:
			state = 0x1e;
			break;
		case 0x05:
			round = 1;
			state = 0x1e;
			break;
		}
	}

	public void update( int delta )
	{
		timer += delta;
		switch ( GameProgress.getSetting( 0x15 ) )
		{
		case 0x02:
			updateMissions( delta );
			break;
		case 0x03:
			updateTimedMissions( delta );
			break;
		case 0x04:
			updateFinal( delta );
			break;
		case 0x05:
			updateRounds( delta );
			break;
		}
		// The scene is held still while a dialog is up and during the countdown, so nothing moves
		// before the countdown ends.
		if ( !dialogOpen && state != 0x17 && state != 0x21 )
		{
			scene.update( delta );
		}
	}

	public void render( Graphics g )
	{
		scene.render( g );
		drawHud( g );
		if ( dialogOpen )
		{
			GameProgress.dialogShown = true;
			Dialog.paint( g );
			// States 0x0b–0x13 belong only to mode 2, so the icon appears only with mission-mode
			// dialogs.
			if ( state > 0x0a && state < 0x14 )
			{
				g.drawImage( dialogIconImage, 0x10, 0x1c, Graphics.LEFT | Graphics.TOP );
			}
		}
	}

	/**
	 * a is the countdown step (timer/1000, so 0–5) and b the remainder within that second; b>>5
	 * drops the image up to 31 pixels lower as the second runs. Steps 1–3 clip one 21-pixel frame
	 * from the strip, step 4 a 49-pixel frame starting at 63, and steps 0 and 5 draw nothing. For
	 * example step 1 gives frame 3−1=2, drawn 42 pixels left of the clip.
	 */
	private void drawCountdown( Graphics g, int a, int b )
	{
		int cx = GameMIDlet.screenWidth >> 1;
		int cy = ( GameMIDlet.screenHeight >> 2 ) + ( b >> 5 );
		if ( a >= 1 && a < 4 )
		{
			cx -= 0x0a;
			cy -= 0x09;
			a = 0x03 - a;
			g.setClip( cx, cy, 0x15, 0x12 );
			g.drawImage( countdownImage, cx - a * 0x15, cy, Graphics.LEFT | Graphics.TOP );
		}
		else if ( a == 4 )
		{
			cx -= 0x18;
			cy -= 0x09;
			g.setClip( cx, cy, 0x31, 0x12 );
			g.drawImage( countdownImage, cx - 0x3f, cy, Graphics.LEFT | Graphics.TOP );
		}
	}

	private void drawHud( Graphics g )
	{
		g.setClip( 0x00, 0x00, GameMIDlet.screenWidth, GameMIDlet.screenHeight );
		// Gauges are 60 pixels wide on a 176-pixel screen and scale with it, e.g. a 240-pixel
		// screen gives 60*240/176 = 81.
		int gaugeWidth = 0x3c * GameMIDlet.screenWidth / 0xb0;
		// Speed becomes a 16.16 fraction with 700 as full, e.g. length 350 gives 0x8000; faster
		// speeds are clamped to a full gauge.
		int v = ( int )( player.getVelocity().length() * 0x10000 / 0x2bc );
		if ( v > 0x10000 )
		{
			v = 0x10000;
		}
		drawGauge( g, 0x05, 0x0a, gaugeWidth, 0x08, 0xff3b02, v, false, true );
		if ( player.boost > 0 )
		{
			// Boost is drawn over the speed bar without a background, with a boost of 1 filling
			// it.
			drawGauge( g, 0x05, 0x0a, gaugeWidth, 0x08, 0x72ff00, ( int )( player.boost * 0x10000 ), false, false );
		}
		int u = EventSounds.getGaugeValue();
		// With a positive gauge value the right side shows that gauge and a counter below it;
		// otherwise it shows only a counter at the top, next to a black bar as wide as a gauge.
		if ( u > 0 )
		{
			drawGauge( g, GameMIDlet.screenWidth - ( gaugeWidth + 0x05 ), 0x0a, gaugeWidth, 0x08, 0xfedc20, u, true, true );
			int p = EventSounds.getGaugeCounter();
			drawNumber( g, GameMIDlet.screenWidth - 0x05, 0x14, p, 0x00 );
		}
		else
		{
			int t = EventSounds.getCounter();
			drawNumber( g, GameMIDlet.screenWidth - 0x05, 0x0a, t, gaugeWidth );
		}
		String title = EventSounds.getCaption( 0 );
		if ( title != null )
		{
			g.setFont( font );
			g.setColor( 0x000000 );
			g.drawString( title, 0x05, 0x14, Graphics.LEFT | Graphics.TOP );
		}
		title = EventSounds.getCaption( 1 );
		if ( title != null )
		{
			g.setFont( font );
			g.setColor( 0x000000 );
			g.drawString( title, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight - 0x0a, Graphics.HCENTER | Graphics.BOTTOM );
		}
		if ( player.getState() == 2 )
		{
			// Swing meter centred on screen: the marker sits at centre plus swing*gaugeWidth/200,
			// so a swing of ±100 reaches the bar ends, and the clip keeps it inside the bar.
			int ax = ( GameMIDlet.screenWidth - gaugeWidth ) >> 1;
			int ay = ( GameMIDlet.screenHeight - 0x08 ) >> 1;
			int ip = player.getSwing() * gaugeWidth / 200 + ( GameMIDlet.screenWidth >> 1 );
			g.setColor( 0x97bdd2 );
			g.fillRect( ax, ay, gaugeWidth, 0x08 );
			g.setClip( ax, ay, gaugeWidth, 0x08 );
			g.drawImage( markerImage, ip, ay + 1, Graphics.TOP | Graphics.HCENTER );
			g.setClip( 0x00, 0x00, GameMIDlet.screenWidth, GameMIDlet.screenHeight );
			g.setColor( 0x000000 );
			g.drawRect( ax, ay, gaugeWidth, 0x08 );
		}
		if ( state == 0x17 || state == 0x21 )
		{
			drawCountdown( g, countdownStep, countdownTime );
		}
	}

	/**
	 * Draws num right-aligned to x=a as exactly six 5×7 digits from the digit strip, leading zeros
	 * included, 6 pixels apart, e.g. 1234 shows as 001234. With digits > 0 a black bar that wide
	 * is filled ending at a, otherwise a 37-pixel box. A value of a million or more shows 9 in the
	 * first place because that digit is clamped.
	 */
	private void drawNumber( Graphics g, int a, int b, int num, int digits )
	{
		g.setColor( 0x000000 );
		if ( digits > 0 )
		{
			g.fillRect( a - digits, b, digits, 0x09 );
			a -= 0x25;
		}
		else
		{
			a -= 0x24;
			g.fillRect( a, b, 0x25, 0x09 );
		}
		a += 1;
		b += 1;
		int p = 100000;
		for ( int n = 0; n < 0x06; n++ )
		{
			int i = num / p;
			num -= i * p;
			if ( i > 0x09 )
			{
				i = 0x09;
			}
			g.drawRegion( digitsImage, i * 0x05, 0x00, 0x05, 0x07, 0x00, a, b, Graphics.TOP | Graphics.LEFT );
			a += 0x06;
			p /= 0x0a;
		}
	}

	/**
	 * f is a 16.16 fill fraction of width c, e.g. f=0x8000 and c=80 fill 40 pixels. fromRight
	 * anchors the fill at the right edge, hl paints the background first, and only left-anchored
	 * gauges get tick lines at 2/16, 5/16 and 9/16 of the width.
	 */
	private void drawGauge( Graphics g, int a, int b, int c, int d, int col, int f, boolean fromRight, boolean hl )
	{
		if ( hl )
		{
			g.setColor( 0x97bdd2 );
			g.fillRect( a, b, c, d );
		}
		int hgt = f * c >> 0x10;
		int ay = b + d;
		int r = ( col & 0xff0000 ) >> 16;
		int gr = ( col & 0x00ff00 ) >> 8;
		int bl = col & 0x0000ff;
		// col is reused as a shade counter: each 2-pixel stripe is drawn at col/d of the colour
		// and col then drops by one, so with d=8 the four stripes get 8/8, 7/8, 6/8 and 5/8
		// brightness.
		col = d;
		if ( fromRight )
		{
			for ( int row = b; row < ay; row += 2 )
			{
				g.setColor( r * col / d << 16 | gr * col / d << 8 | bl * col / d );
				g.fillRect( a + c - hgt, row, hgt, 0x02 );
				col -= 1;
			}
		}
		else
		{
			for ( int row = b; row < ay; row += 2 )
			{
				g.setColor( r * col / d << 16 | gr * col / d << 8 | bl * col / d );
				g.fillRect( a, row, hgt, 0x02 );
				col -= 1;
			}
		}
		g.setColor( 0x000000 );
		g.drawRect( a, b, c, d );
		if ( fromRight == false )
		{
			g.drawLine( a + ( c * 0x02 >> 0x04 ), b, a + ( c * 0x02 >> 0x04 ), ay );
			g.drawLine( a + ( c * 0x05 >> 0x04 ), b, a + ( c * 0x05 >> 0x04 ), ay );
			g.drawLine( a + ( c * 0x09 >> 0x04 ), b, a + ( c * 0x09 >> 0x04 ), ay );
		}
	}

	/**
	 * Mode 3 runs missions from setting 0x1a + 7 through 0x12: intro dialog, a 5000 countdown,
	 * play until the scene finishes or 240000 passes, then a result jingle, a 3000 pause and a
	 * result dialog. Success moves to the next mission and failure repeats the same one.
	 */
	private void updateTimedMissions( int delta )
	{
		if ( state == 0x14 )
		{
			missionIndex = GameProgress.getSetting( 0x1a ) + 0x07;
			dialogOpen = false;
			timer = 0x00;
			state = 0x15;
			scene.moveToWaypoint( 0x00 );
		}
		else if ( state == 0x15 )
		{
			// timer > 0 needs at least one update with positive delta after the reset.
			if ( timer > 0 )
			{
				scene.clearObstacleFlags();
				EventSounds.startMission( missionIndex );
				showDialog( EventSounds.getMissionText(), true );
				state = 0x16;
			}
		}
		else if ( state == 0x16 )
		{
			if ( !dialogOpen )
			{
				timer = 0x00;
				state = 0x17;
			}
		}
		else if ( state == 0x17 )
		{
			// timer*5/5000 equals timer/1000, so timer 2500 gives step 2 and countdownTime 500.
			countdownStep = timer * 0x05 / 0x1388;
			countdownTime = timer % 0x3e8;
			if ( timer > 0x1388 )
			{
				timer = 0x00;
				state = 0x18;
			}
		}
		else if ( state == 0x18 )
		{
			if ( scene.isFinished() || timer > 240000 )
			{
				if ( timer > 240000 )
				{
					EventSounds.onTimeout();
				}
				timer = 0x00;
				EventSounds.finishMission();
				if ( EventSounds.isMissionSuccessful() )
				{
					GameMIDlet.getInstance().musicPlayer.play( 0x18, 0x01 );
					player.playSuccess();
					state = 0x19;
				}
				else
				{
					GameMIDlet.getInstance().musicPlayer.play( 0x19, 0x01 );
					player.playFailure();
					state = 0x1b;
				}
			}
		}
		else if ( state == 0x19 )
		{
			if ( timer > 3000 )
			{
				showDialog( EventSounds.getMissionText(), true );
				timer = 0x00;
				state = 0x1a;
			}
		}
		else if ( state == 0x1a )
		{
			if ( !dialogOpen )
			{
				missionIndex += 0x01;
				timer = 0x00;
				scene.moveToWaypoint( 0x00 );
				// 0x12 is the last timed mission.
				if ( missionIndex > 0x12 )
				{
					finished = true;
				}
				else
				{
					scene.clearObstacleFlags();
					EventSounds.startMission( missionIndex );
					GameMIDlet.getInstance().musicPlayer.play( 0x16, -1 );
					state = 0x15;
				}
			}
		}
		else if ( state == 0x1b )
		{
			if ( timer > 3000 )
			{
				showDialog( EventSounds.getMissionText(), true );
				timer = 0x00;
				state = 0x1c;
			}
		}
		else if ( state == 0x1c )
		{
			if ( !dialogOpen )
			{
				timer = 0x00;
				scene.moveToWaypoint( 0x00 );
				scene.clearObstacleFlags();
				EventSounds.startMission( missionIndex );
				GameMIDlet.getInstance().musicPlayer.play( 0x16, -1 );
				state = 0x15;
			}
		}
	}

	/**
	 * Mode 2 runs missions 1 to 7 without a countdown: after a 1000 pause the mission dialog
	 * opens, and play continues until the mission succeeds or 30000 passes. On success
	 * finishMission runs at once, before the 3000 wait; on failure it runs only after that wait,
	 * and the same mission is repeated.
	 */
	private void updateMissions( int delta )
	{
		if ( state == 0x0a )
		{
			missionIndex = 0x01;
			dialogOpen = false;
			timer = 0x00;
			state = 0x0b;
			scene.moveToWaypoint( 0x00 );
		}
		else if ( state == 0x0b )
		{
			if ( timer > 1000 )
			{
				scene.clearObstacleFlags();
				EventSounds.startMission( missionIndex );
				showDialog( EventSounds.getMissionText(), false );
				state = 0x0c;
			}
		}
		else if ( state == 0x0c )
		{
			if ( !dialogOpen )
			{
				timer = 0x00;
				state = 0x0d;
			}
		}
		else if ( state == 0x0d )
		{
			if ( EventSounds.isMissionSuccessful() )
			{
				// Success and timeout are both acted on only while the player's state is 0;
				// otherwise they are checked again on the next update.
				if ( player.getState() == 0x00 )
				{
					EventSounds.finishMission();
					player.playGoal();
					timer = 0x00;
					state = 0x0e;
					return;
				}
			}
			if ( timer > 30000 )
			{
				if ( player.getState() == 0x00 )
				{
					player.playFailure();
					timer = 0x00;
					state = 0x10;
				}
			}
		}
		else if ( state == 0x0e )
		{
			if ( timer > 3000 )
			{
				showDialog( EventSounds.getMissionText(), false );
				timer = 0x00;
				state = 0x0f;
			}
		}
		else if ( state == 0x0f )
		{
			if ( !dialogOpen )
			{
				missionIndex += 0x01;
				timer = 0x00;
				if ( missionIndex > 0x07 )
				{
					finished = true;
				}
				else
				{
					state = 0x0b;
					scene.moveToWaypoint( 0x00 );
				}
			}
		}
		else if ( state == 0x10 )
		{
			if ( timer > 3000 )
			{
				EventSounds.finishMission();
				showDialog( EventSounds.getMissionText(), false );
				timer = 0x00;
				state = 0x11;
			}
		}
		else if ( state == 0x11 )
		{
			if ( !dialogOpen )
			{
				timer = 0x00;
				scene.clearObstacleFlags();
				scene.moveToWaypoint( 0x00 );
				state = 0x0b;
			}
		}
	}

	/**
	 * Mode 5 plays mission 0x13 + round for each round and always plays the success animation at
	 * the end. After each result dialog round grows, and once it passes setting 0x26 a closing
	 * dialog opens and the stage finishes.
	 */
	private void updateRounds( int delta )
	{
		if ( state == 0x1e )
		{
			missionIndex = 0x13 + round;
			dialogOpen = false;
			timer = 0x00;
			state = 0x1f;
			scene.moveToWaypoint( 0x00 );
		}
		else if ( state == 0x1f )
		{
			if ( timer > 0 )
			{
				scene.clearObstacleFlags();
				EventSounds.startMission( missionIndex );
				showDialog( EventSounds.getMissionText(), true );
				state = 0x20;
			}
		}
		else if ( state == 0x20 )
		{
			if ( !dialogOpen )
			{
				timer = 0x00;
				state = 0x21;
			}
		}
		else if ( state == 0x21 )
		{
			countdownStep = timer * 0x05 / 0x1388;
			countdownTime = timer % 0x3e8;
			if ( timer > 0x1388 )
			{
				timer = 0x00;
				state = 0x22;
			}
		}
		else if ( state == 0x22 )
		{
			if ( scene.isFinished() || timer > 240000 )
			{
				if ( timer > 240000 )
				{
					EventSounds.onTimeout();
				}
				timer = 0x00;
				EventSounds.finishMission();
				player.playSuccess();
				state = 0x23;
			}
		}
		else if ( state == 0x23 )
		{
			if ( timer > 3000 )
			{
				showDialog( EventSounds.getMissionText(), true );
				timer = 0x00;
				state = 0x24;
			}
		}
		else if ( state == 0x24 )
		{
			if ( !dialogOpen )
			{
				timer = 0x00;
				round += 0x01;
				if ( round > GameProgress.getSetting( 0x26 ) )
				{
					showDialog( EventSounds.getMissionText(), true );
					state = 0x25;
				}
				else
				{
					scene.clearObstacleFlags();
					// Back to 0x1e, which recomputes the mission index from the new round.
					state = 0x1e;
				}
			}
		}
		else if ( state == 0x25 )
		{
			if ( !dialogOpen )
			{
				timer = 0x00;
				finished = true;
			}
		}
	}

	/**
	 * Mode 4 plays the single mission 0x13 with the same countdown and 240000 limit as mode 5, and
	 * finishes after its result dialog.
	 */
	private void updateFinal( int delta )
	{
		if ( state == 0x1e )
		{
			missionIndex = 0x13;
			dialogOpen = false;
			timer = 0x00;
			state = 0x1f;
			scene.moveToWaypoint( 0x00 );
		}
		else if ( state == 0x1f )
		{
			if ( timer > 0 )
			{
				scene.clearObstacleFlags();
				EventSounds.startMission( missionIndex );
				showDialog( EventSounds.getMissionText(), true );
				state = 0x20;
			}
		}
		else if ( state == 0x20 )
		{
			if ( !dialogOpen )
			{
				timer = 0x00;
				state = 0x21;
			}
		}
		else if ( state == 0x21 )
		{
			countdownStep = timer * 0x05 / 0x1388;
			countdownTime = timer % 0x3e8;
			if ( timer > 0x1388 )
			{
				timer = 0x00;
				state = 0x22;
			}
		}
		else if ( state == 0x22 )
		{
			if ( scene.isFinished() || timer > 240000 )
			{
				if ( timer > 240000 )
				{
					EventSounds.onTimeout();
				}
				timer = 0x00;
				EventSounds.finishMission();
				player.playSuccess();
				state = 0x23;
			}
		}
		else if ( state == 0x23 )
		{
			if ( timer > 3000 )
			{
				showDialog( EventSounds.getMissionText(), true );
				timer = 0x00;
				state = 0x24;
			}
		}
		else if ( state == 0x24 )
		{
			if ( !dialogOpen )
			{
				timer = 0x00;
				finished = true;
			}
		}
	}

	/**
	 * Opens the shared Dialog with the given text; mode 2 passes false, which changes the second,
	 * fourth and sixth arguments. Setting dialogOpen freezes the scene and routes keys to the
	 * dialog.
	 */
	private void showDialog( String a, boolean isLapMsg )
	{
		int x = GameMIDlet.screenWidth - 0x10;
		if ( isLapMsg )
		{
			Dialog.open( 0x08, 0x20, x, GameMIDlet.screenHeight - 0x32, 0xff, 0x00, 0x00 );
			Dialog.setText( a );
		}
		else
		{
			Dialog.open( 0x08, 0x45, x, GameMIDlet.screenHeight - 0x57, 0xff, 0x01, 0x00 );
			Dialog.setText( a );
		}
		dialogOpen = true;
	}

	public void keyPressed( int keyCode, int action )
	{
		// While a dialog is open, actions other than UP, DOWN and FIRE are ignored.
		if ( dialogOpen )
		{
			// game actions: up pages back, down and fire page forward or close
			if ( action == Canvas.UP )
			{
				Dialog.moveSelection( -1 );
				return;
			}
			if ( action == Canvas.DOWN )
			{
				if ( Dialog.isAtEnd() )
				{
					Dialog.close();
					dialogOpen = false;
				}
				else
				{
					Dialog.moveSelection( 1 );
				}
				return;
			}
			if ( action == Canvas.FIRE )
			{
				if ( Dialog.isAtEnd() )
				{
					Dialog.close();
					dialogOpen = false;
				}
				else
				{
					Dialog.moveSelection( 1 );
				}
				return;
			}
		}
		else if ( !( state == 0x0d || state == 0x22 || state == 0x18 ) )
		{
		}
		else if ( keyCode == '0' )
		{
			if ( GameProgress.getSetting( 0x15 ) == 0x03 )
			{
				showDialog( EventSounds.getMissionText(), true );
			}
			else if ( GameProgress.getSetting( 0x15 ) == 0x02 )
			{
				showDialog( EventSounds.getMissionText(), false );
			}
		}
		else
		{
			player.onKeyPressed( keyCode, action );
		}
	}

	public void keyReleased( int keyCode, int action )
	{
		// Releases reach the player in any state without a dialog, unlike presses.
		if ( !dialogOpen )
		{
			player.onKeyReleased( keyCode, action );
		}
	}

	public boolean isFinished()
	{
		return finished;
	}

	/**
	 * Overview updating and drawing go straight to the scene and skip the state machine.
	 */
	public void updateOverview( int frameTime )
	{
		scene.updateOverview( frameTime );
	}

	public void drawOverview( Graphics g )
	{
		scene.renderOverview( g );
	}

	/**
	 * pause and resume use player, so load must have returned true first.
	 */
	public void pause()
	{
		player.saveState();
	}

	public void resume()
	{
		player.restoreState();
	}
}
