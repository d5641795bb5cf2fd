/*
 * Runs the game as a MIDlet: it shows the game screen, drives it from a background thread at a
 * fixed tick rate, and turns command events into key presses. It also serves byte slices from two
 * packed resource files. Entries of "/b" are found by file name through the name table, and
 * entries of "/a" by block number. Each packed file is read whole on its first request and kept in
 * static arrays, and later calls only copy slices out. Both loaders need the constructor to have
 * set instance first.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Application extends MIDlet implements Runnable, CommandListener {
	public static Application instance;
	public GameView screen;
	private static boolean exiting;
	/**
	 * Shared between the lifecycle callbacks, which set it, and the tick thread, which reads it.
	 */
	public static boolean paused;
	/**
	 * Keeps a resume after a pause from setting the screen again and starting a second tick
	 * thread.
	 */
	private boolean started = false;

	/**
	 * A name's position in this array is its entry index in the packed "/b" file, so the order
	 * here must match the order of entries in that file.
	 */
	static String[] resourceNames;

	
	static {
		String[] names = new String[84];
		
		names[0]="0.wav";
		
		names[1]="1.bin";
		
		names[2]="1.wav";
		
		names[3]="1_0.plte";
		
		names[4]="1_2.plte";
		
		names[5]="1_3.plte";
		
		names[6]="1_4.plte";
		
		names[7]="10.bin";
		
		names[8]="11.bin";
		
		names[9]="13.bin";
		
		names[10]="14.bin";
		
		names[11]="15.bin";
		
		names[12]="16_0.plte";
		
		names[13]="16_2.plte";
		
		names[14]="16_3.plte";
		
		names[15]="16_4.plte";
		
		names[16]="2.bin";
		
		names[17]="2.wav";
		
		names[18]="3.bin";
		
		names[19]="3.wav";
		
		names[20]="4.bin";
		
		names[21]="4.wav";
		
		names[22]="5.bin";
		
		names[23]="5.wav";
		
		names[24]="6.bin";
		
		names[25]="7.bin";
		
		names[26]="8.bin";
		
		names[27]="9.bin";
		
		names[28]="about.txt";
		
		names[29]="ADJUSTMENTS_0.txt";
		
		names[30]="ADJUSTMENTS_1.txt";
		
		names[31]="ADJUSTMENTS_2.txt";
		
		names[32]="char_frames.bin";
		
		names[33]="char_moves.bin";
		
		names[34]="choose_mission.txt";
		
		names[35]="command_labels.txt";
		
		names[36]="continue_screen.txt";
		
		names[37]="credits.txt";
		
		names[38]="dune_2.plte";
		
		names[39]="dune_3.plte";
		
		names[40]="dune_4.plte";
		
		names[41]="effects.bin";
		
		names[42]="enter_shop.txt";
		
		names[43]="exit_shop.txt";
		
		names[44]="framesInfo.bin";
		
		names[45]="game_messages.txt";
		
		names[46]="game_over.txt";
		
		names[47]="high_scores.txt";
		
		names[48]="house_0.plte";
		
		names[49]="house_2.plte";
		
		names[50]="house_3.plte";
		
		names[51]="house_4.plte";
		
		names[52]="instructions.txt";
		
		names[53]="level0.bin";
		
		names[54]="level1.bin";
		
		names[55]="level10.bin";
		
		names[56]="level11.bin";
		
		names[57]="level2.bin";
		
		names[58]="level3.bin";
		
		names[59]="level4.bin";
		
		names[60]="level5.bin";
		
		names[61]="level6.bin";
		
		names[62]="level7.bin";
		
		names[63]="level8.bin";
		
		names[64]="level9.bin";
		
		names[65]="loading_messages.txt";
		
		names[66]="map.bin";
		
		names[67]="menu.bin";
		
		names[68]="menu.txt";
		
		names[69]="mission0.txt";
		
		names[70]="mission1.txt";
		
		names[71]="mission10.txt";
		
		names[72]="mission11.txt";
		
		names[73]="mission2.txt";
		
		names[74]="mission3.txt";
		
		names[75]="mission4.txt";
		
		names[76]="mission5.txt";
		
		names[77]="mission6.txt";
		
		names[78]="mission7.txt";
		
		names[79]="mission8.txt";
		
		names[80]="mission9.txt";
		
		names[81]="objects_info.bin";
		
		names[82]="shop.txt";
		
		names[83]="sound_screen.txt";
		resourceNames = names;
	}

	
	/**
	 * Built on the first lookup, and maps each name to its position in resourceNames.
	 */
	public static Hashtable resourceIndex = null;
	public static int[] dataOffsets;
	public static byte[] dataBlock;


	/**
	 * Returns -1 for a name that is not in the table.
	 */
	public final static int getResourceIndex( String name ) {
		if( resourceIndex == null ) {
			resourceIndex = new Hashtable( 100 );
			for( int i = 0; i < resourceNames.length; ++i ) {
				resourceIndex.put( resourceNames[i], new Integer( i ) );
			}
		}
		Integer index = (Integer) resourceIndex.get( name );

		if( index == null ) {
			return -1;
		}
		return index.intValue();
	}


	// The packed file starts with a little-endian entry count, followed by
	// little-endian entry sizes, followed by all entries' data in one block.
	public static final byte[] loadResource( String name ) throws Exception {
		int i = getResourceIndex( name );
		// An unknown name returns null before the packed file is opened.
		if( i == -1 ) {
			return null;
		}
		if( dataOffsets == null ) {
			DataInputStream di = new DataInputStream( instance.getClass().getResourceAsStream( "/b" ) );
			int lo = di.readByte();
			// readByte is signed, so adding 256 maps -128..-1 onto 128..255; for example, bytes 44
			// and 1 give 44 + 1 * 256 = 300.
			if( lo < 0 ) lo += 256;
			int hi = di.readByte();
			if( hi < 0 ) hi += 256;
			// The header value becomes the offsets length, and the loop below reads one fewer
			// sizes, so entry i spans offsets i to i+1.
			dataOffsets = new int[ lo + hi * 256 ];
			dataOffsets[ 0 ] = 0;

			for( int j = 1; j < dataOffsets.length; ++j ) {
				lo = di.readByte();
				if( lo < 0 ) lo += 256;
				hi = di.readByte();
				if( hi < 0 ) hi += 256;
				// Offsets are running sums of the sizes: sizes 10 and 5 give offsets 0, 10 and 15.
				dataOffsets[ j ] = dataOffsets[ j - 1 ] + lo + hi * 256;
			}
			dataBlock = new byte[ dataOffsets[ dataOffsets.length - 1 ] - dataOffsets[ 0 ] ];

			// read may return fewer bytes than asked, so the loop keeps reading until the block is
			// full.
			for( int offset = 0; offset < dataBlock.length; ) {
				int chunkSize = di.read( dataBlock, offset, dataBlock.length - offset );
				if( chunkSize > 0 ) {
					offset += chunkSize;
				}
			}
			di.close();
		}
		// The caller gets its own copy, so changes to it leave the cached block unchanged.
		byte[] data = new byte[ dataOffsets[ i + 1 ] - dataOffsets[ i ] ];

			System.arraycopy( dataBlock, dataOffsets[ i ], data, 0, dataOffsets[ i + 1 ] - dataOffsets[ i ] );
		return data;
	}


	
	public static int[] resourceOffsets;
	public static byte[] resourceBlock;


	/**
	 * Uses the same packed layout as loadResource, but reads "/a" and indexes it directly by block
	 * number, with no name lookup and no range check.
	 */
	public static final byte[] loadBlock( int block ) throws Exception {
		if( resourceOffsets == null ) {
			DataInputStream di = new DataInputStream( instance.getClass().getResourceAsStream( "/a" ) );
			int lo = di.readByte();
			if( lo < 0 ) lo += 256;
			int hi = di.readByte();
			if( hi < 0 ) hi += 256;
			resourceOffsets = new int[ lo + hi * 256 ];
			resourceOffsets[ 0 ] = 0;

			for( int j = 1; j < resourceOffsets.length; ++j ) {
				lo = di.readByte();
				if( lo < 0 ) lo += 256;
				hi = di.readByte();
				if( hi < 0 ) hi += 256;
				resourceOffsets[ j ] = resourceOffsets[ j - 1 ] + lo + hi * 256;
			}
			resourceBlock = new byte[ resourceOffsets[ resourceOffsets.length - 1 ] - resourceOffsets[ 0 ] ];

			for( int offset = 0; offset < resourceBlock.length; ) {
				int chunkSize = di.read( resourceBlock, offset, resourceBlock.length - offset );
				if( chunkSize > 0 ) {
					offset += chunkSize;
				}
			}
			di.close();
		}
		byte[] data = new byte[ resourceOffsets[ block + 1 ] - resourceOffsets[ block ] ];

			System.arraycopy( resourceBlock, resourceOffsets[ block ], data, 0, resourceOffsets[ block + 1 ] - resourceOffsets[ block ] );
		return data;
	}


	public Application() {
		// Set first because both loaders open their packed file through instance.
		instance = this;
		exiting = false;
		this.screen = new GameView();
		this.screen.init();


	}
	
	/**
	 * Milliseconds per tick, so 100 gives about ten ticks a second.
	 */
	private static int frameDelay = 100;

	public final void run() {
		long lastTick = System.currentTimeMillis();

		while( !exiting ) {
			if( !paused ) {
				screen.tick();
				// Busy-yields until frameDelay has passed since the previous tick ended; a tick
				// that takes 30 ms is followed by about 70 ms of waiting.
				while( lastTick + frameDelay > System.currentTimeMillis() ) {
					Thread.yield();
				}
				lastTick = System.currentTimeMillis();
			}
			try {
				// Sleeping on every pass keeps a paused loop from spinning at full speed.
				Thread.sleep( 10 );
			} catch( Exception e ) {}
			Thread.yield();
		}

	}

	
	public final void startApp() throws MIDletStateChangeException {
		paused = false;
		if( !started ) {
			started = true;
			// The thread starts only after the screen is current, so the first tick runs on a
			// shown view.
			Display.getDisplay( this ).setCurrent( screen );
			new Thread( this ).start();
		}
	}


	
	public final void pauseApp() {
		// Only raises the flag: the thread keeps looping but stops ticking until startApp clears
		// it.
		paused = true;
	}


	
	public final void destroyApp( boolean unconditional ) throws MIDletStateChangeException {

	}


	public final void commandAction( Command c, Displayable d ) {
		// The first soft-key command is sent as key code -7 and any other command as -6; nothing
		// happens until the command array exists.
		if( GameAssets.softKeyCommands != null ) {
			if( c == GameAssets.softKeyCommands[ 0 ] ) {
				screen.keyPressed( -7 );
			} else {
				screen.keyPressed( -6 );
			}
		}
	}


}
