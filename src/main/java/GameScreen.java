/*
 * Wraps a full-screen MIDP canvas and serves as a static hub for the rest of the game. Numbered
 * commands go to Input's music and sound calls, string commands open a platform request or switch
 * the bitmap-font flag, and raw key codes become action bits. Visibility changes and vibration are
 * passed through to flags held on Input, and the screen size is kept in static fields for other
 * code to read.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen game canvas that also routes sound commands to Input and maps raw key codes to
 * action bit masks.
 */
public class GameScreen extends GameCanvas
{	
	/**
	 * These start at 320 by 240 and are replaced with the canvas's real size as soon as a
	 * GameScreen is built.
	 */
	public static int screenWidth = 320;
	public static int screenHeight = 240;
	public static boolean bitmapFonts;
	/**
	 * All three use face 0 (system) and style 0 (plain), at the MIDP sizes small (8), medium (0)
	 * and large (16).
	 */
	public static final Font[] fonts = { Font.getFont( 0 , 0 , 8 ), Font.getFont( 0 , 0 , 0 ), Font.getFont( 0 , 0 , 16 ) };
	public static final int[] offsets=new int[]{-1,0,-1,-1,-1,-2};
	public static final int[] softKeys=new int[]{65681,65682};	

	public static int[] clipRect=new int[]{0,0,0,0};
	/**
	 * Indexing by a digit 0 to 9 gives its one-character string without building a new String.
	 */
	public static final String[] digitStrings=new String[]{"0","1","2","3","4","5","6","7","8","9"};
	public static final int[] alphaColors=new int[]{0,-1,0,-1,0,-1,0,-1};
	public static final int[] colorPairs=new int[]{1,16777215,0,16777215,0,16777215,0,16777215};
	public GameScreen(){
		// Passing false leaves key events switched on, so keyPressed and similar callbacks still
		// fire alongside GameCanvas key-state polling.
		super(false);
		setFullScreenMode(true);
		// The size is read after full-screen mode is set, so it covers the whole display and not
		// just the area left by a title or command bar.
		screenWidth=this.getWidth();
		screenHeight=this.getHeight();
	}
	public static int runCommand(int command) {
		// Commands that need no argument are sent on with arg 0.
		return runCommandWithArg(command,0);
		 
	}
	/**
	 * Returns 1 only for command 2 while Input.ensureMusic holds, the volume for command 8, and 0 for
	 * everything else, including unknown commands.
	 */
	public static int runCommandWithArg(int command, int arg) {
		 switch(command)
		 {
            case 0:
                Input.initPlayers();
                break;
            case 1:
                Input.stopMusic();
                break;
            case 2:
                if (Input.ensureMusic())
                {
                    return 1;
                }
                break;
                
            // Runs the same check as command 2 but throws the result away, so the caller always
            // gets 0.
            case 7:
                Input.ensureMusic();
                break;
            case 3:
                Input.playSound(arg);
                break;
            case 4:
                Input.releaseSound(arg);
                break;
            case 5:
                Input.preloadSound(arg);
                break;
            case 6:
                Input.setVolume(arg);
                break;
            case 8:
                return Input.getVolume();
         }

         return 0;
	}
	public void paint(Graphics g)
    {
    }
	public static void fillColorRect(Graphics g, int color, int x, int y, int w, int h)
    {
        // Nokia's DirectGraphics is used so the colour can carry alpha, and the following fillRect
        // uses it. For example, 0x80000000 fills half-transparent black.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.setARGBColor(color);
        g.fillRect(x, y, w, h);
    }
	public static int handleStringCommand(int command, String value) throws ConnectionNotFoundException {
		switch(command)
		{
		case 0:
			// In MIDP, platformRequest returns true when the MIDlet has to exit before the request
			// can be handled, so the game stops running. An address the platform cannot handle
			// throws ConnectionNotFoundException to the caller.
			if(Input.midlet.platformRequest(value))
			Input.stopRunning();
			break;
		case 1:
             // Only the exact string "1" turns the bitmap fonts on; any other value turns them off,
             // and a null value throws.
             bitmapFonts = value.equals("1");
             break;
		}
		// Every string command returns 0, whatever it does.
		return 0;
	}
	// Maps a key code to the game's action bit mask.
	public final int mapKeyToAction(int keyCode) {
		int action = 1;
        // Explicit codes are checked before the device's game-action mapping. So a number key such
        // as KEY_NUM2 gives its bit here (1, the same as UP) and never reaches getGameAction.
        if (keyCode == 117 || keyCode == 106 || keyCode == 109 || keyCode == 100 || keyCode == 107)
        {
            action = 16384;
        }
        else if (keyCode == Canvas.KEY_NUM5 || keyCode == 103)
        {
            action = 16;
        }
        else if (keyCode == Canvas.KEY_NUM0)
        {
            action = 32;
        }
        else if (keyCode == -6)
        {
            // The left and right soft keys trade the 64 and 128 bits when Input.softKeysSwapped
            // is set.
            action = Input.softKeysSwapped ? 128 : 64;
        }
        else if (keyCode == -7)
        {
            action = Input.softKeysSwapped ? 64 : 128;
        }
        else if (keyCode == Canvas.KEY_NUM2 || keyCode == 116)
        {
            action = 1;
        }
        else if (keyCode == Canvas.KEY_NUM8 || keyCode == 98)
        {
            action = 2;
        }
        else if (keyCode == Canvas.KEY_NUM4 || keyCode == 102)
        {
            action = 4;
        }
        else if (keyCode == Canvas.KEY_NUM6 || keyCode == 104)
        {
            action = 8;
        }
        else if (keyCode == Canvas.KEY_NUM1 || keyCode == 114)
        {
            // 33024 is 32768 | 256 and 33280 is 32768 | 512, so keys 1 and 3 share the 32768 bit
            // and differ in a lower bit.
            action = 33024;
        }
        else if (keyCode == Canvas.KEY_NUM3 || keyCode == 121)
        {
            action = 33280;
        }
        else if (keyCode == Canvas.KEY_NUM7 || keyCode == 118)
        {
            action = 1024;
        }
        else if (keyCode == Canvas.KEY_NUM9 || keyCode == 110)
        {
            action = 2048;
        }
        else if (keyCode == Canvas.KEY_STAR)
        {
            action = 4096;
        }
        else if (keyCode == Canvas.KEY_POUND)
        {
            action = 8192;
        }
        else
        {
            // Any other key falls back to the device's game action. A key with no game action gets
            // 16384, the same bit as the first group of letter codes.
            switch(this.getGameAction(keyCode))
            {
				case UP:
				action= 1;
				break;
				case DOWN:
				action =2;
				break;
				case LEFT:
				action=4;
				break;
				case RIGHT:
				action=8;
				break;
				case FIRE:
				action=16;
				break;
            default:
                action = 16384;
            }
        }

        return action;
    }
	 public void hideNotify()
	    {
	        // Hiding the screen also asks Input to pause, but showing it again only clears the
	        // hidden flag, so resuming is left to the game.
	        Input.resetRequested = true;
	        Input.paused = true;
	    }

	    public void showNotify()
	    {
	        Input.paused = false;
	    }
	    public static void vibrate(int duration)
	        {
	            if (Input.vibrationOn)
	            {
	                // The duration is in milliseconds, and nothing happens while Input.vibrationOn
	                // is false.
	                Display.getDisplay(Input.midlet).vibrate(duration);
	            }
	        }


}
