/*
 * Boots and runs a MIDlet game. The constructor sets text colours, loads the language strings and
 * shows a GameCanvas held in a static field, and the lifecycle methods forward to that canvas.
 * loadGame then fills the canvas in stages and repaints a progress value between them. The stages
 * are images, a star field, object pools, sounds, packed tables from /gd.dat (loadLevelData and
 * loadDataBlob) and the best score from saveData. loadRecord and saveRecord keep saveData in
 * record 1 of the "gaplus" record store. startLevel and startTitle reset per-stage state, pull row
 * data out of the blob through loadTileRow, call loadStageImages and switch canvas.mode; angleOf
 * depends on thresholdTable, which loadLevelData fills.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class gaplus extends MIDlet
{
	/**
	 * The one canvas used by every method that draws or keeps game state; those methods rely on
	 * the constructor having assigned it.
	 */
	static GameCanvas canvas = null;
	
        public gaplus()
        {
                // set up text rendering and colors
                BitmapFont.loadImages(new int[] { 8 }, 8);
                LanguageStrings.allocate(7);
                // loadGame later replaces this icon with one taken from canvas.sprites[2].
                LanguageStrings.setIcon(BitmapFont.getImage(8), 104, 0, 8, 8);
                ListMenu.itemColor = -6447617;
                LanguageStrings.itemColor = -6447617;
                LanguageStrings.cursorColor = -1;
                LanguageStrings.disabledColor = -8947849;
                LanguageStrings.textColor = -174;
                LanguageStrings.borderColor = -5373742;

                // The strings are stored on this MIDlet before GameCanvas is built with a
                // reference to it.
                strings = LanguageStrings.loadLanguages(this);
                canvas = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(canvas);
        }
	
        /** Called when MIDlet is started. */
        public void startApp()
        {
                // Only forwards to the canvas; MIDP calls startApp again after each pauseApp, so
                // showNotify can run more than once.
                canvas.showNotify();
        }
        
        /** Called when MIDlet is paused. */
        public void pauseApp()
        {
                canvas.hideNotify();
        }
        
        /** Called to signal the MIDlet to terminate.
        @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released. */
        public void destroyApp(boolean unconditional)
        {
                // Releases the sound player and sets quitRequested on the canvas; this method
                // itself makes no notifyDestroyed call.
                canvas.sound.release();
                canvas.quitRequested = true;
        }

        // sets up the game info screen
        void showAppInfo(String msg)
        {
                // Row 1 of ListMenu.items is replaced by three lines built from the MIDlet-Name,
                // MIDlet-Vendor and MIDlet-Version properties. getAppProperty gives null for an
                // absent property, and string concatenation turns that null into the text "null".
                canvas.texts = new GameText(msg); // game info screen
                ListMenu.items[1] = new String[] {"%C%" + getAppProperty("MIDlet-Name"),
                        "%C%" + getAppProperty("MIDlet-Vendor"),
                        "%C%" + "VERSION " + getAppProperty("MIDlet-Version")}; // text strings for info screen
                // Both menus are rewrapped against the current font and screen size, so the new
                // lines are laid out before they are drawn.
                ListMenu.rewrapAll(canvas.font, canvas.screenWidth, canvas.screenHeight);
                LanguageStrings.rewrapAll(canvas.font, canvas.screenWidth, canvas.screenHeight);
        }
        
        // gets quadrant angle of a vector
        int angleOf(int x, int y)
        {
                // scale for the fixed-point ratio: shift y up if it fits in 24 bits, else shift x down
                if ((y & ~0x7fffff) == 0 || (y & ~0x7fffff) == -8388608) y <<= 8;
                else x >>= 8;
                // Returns an angle index from 0 to 359. After the scaling above, y / x is the
                // slope in 1/256 units: x = 10, y = -10 becomes y = -2560 and a truncated quotient
                // of -256. When x is zero, including a small positive x that x >> 8 reduced to 0,
                // the result is 90 for negative y and 270 otherwise.
                if (x == 0)
                {
                        if (y < 0)
                        {
                                return 90;
                        }
                        else return 270;
                }
                // Quadrant x > 0, y < 0 uses indices 0 to 89. The first threshold the slope
                // exceeds gives the angle, and 90 is returned if none does. Across the four
                // quadrants thresholdTable is read at indices up to 359.
                if (x > 0 && y < 0)
                {
                        for (int i = 0; i < 90; ++i)
                        {
                                if (y / x > thresholdTable[i]) return i;
                        }
                        return 90;
                }
                else if (x < 0 && y < 0)
                {
                        // Quadrant x < 0, y < 0 scans 90 to 179 and falls back to 180.
                        for (int i = 90; i < 180; ++i)
                        {
                                if (y / x > thresholdTable[i]) return i;
                        }
                        return 180;
                }
                else if (x < 0 && y >= 0)
                {
                        // Quadrant x < 0, y >= 0 scans 180 to 269 and falls back to 270.
                        for (int i = 180; i < 270; ++i)
                        {
                                if (y / x > thresholdTable[i]) return i;
                        }
                        return 270;
                }
                else
                {
                        // The remaining case, x > 0 and y >= 0, scans 270 to 359 and falls back to
                        // 0.
                        for (int i = 270; i < 360; ++i)
                        {
                                if (y / x > thresholdTable[i]) return i;
                        }
                        return 0;
                }
        }
        
        // loads shared data
        void loadDataBlob()
        {
                // The file starts with 52 four-byte header entries, each a 2-byte length followed
                // by a 2-byte offset, as getBlob reads them. The blob size is that 208-byte header
                // plus the lengths of entries 0 to 50.
                int size = 52 * 4;
                try
                {
                        DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/gd.dat"));
                        // Reads the length field of each of entries 0 to 50 and skips each offset
                        // field.
                        for (int i = 51; i > 0; --i)
                        {
                                size += data.readUnsignedShort();
                                data.skip(2);
                        }
                        data.close();
                        
                        dataBlob = new byte[size];
                        int p = 0;
                        // The stream is reopened so reading starts at byte 0 again; the first pass
                        // already consumed the header.
                        data = new DataInputStream(getClass().getResourceAsStream("/gd.dat"));
                        while (p < size) p += data.read(dataBlob, p, size - p);
                        data.close();
                }
                catch (IOException e)
                {
                }
        }
        
        // extracts data from shared data
        byte[] getBlob(int index)
        {
                // An entry at base = index * 4 holds a big-endian length and then an offset
                // counted from base + 4. For index 43, base is 172 and the data starts at 176 +
                // offset.
                int base = index << 2;
                byte[] data = new byte[(dataBlob[base] << 8)
                        | (dataBlob[base + 1] & 0xff)];
                int offset = 2;
                offset += ((dataBlob[base + offset] << 8)
                        | (dataBlob[base + offset + 1] & 0xff)) + 2;
                // Returns a copy, so a caller can change it without touching dataBlob.
                System.arraycopy(dataBlob, base + offset, data, 0, data.length);
                return data;
        }
        
        // unpacks tile row from shared data
        short[] loadTileRow(int index)
        {
                // Index 52 lies past the 52-entry header and is served from flightPaths[27], which
                // loadLevelData fills from the last vector of /gd.dat.
                if (index == 52)
                {
                        return canvas.flightPaths[27];
                }
                // Uses the same header layout as getBlob, but yields one short per data byte.
                int base = index << 2;
                short[] row = new short[(dataBlob[base] << 8)
                        | (dataBlob[base + 1] & 0xff)];
                int offset = 2;
                offset += ((dataBlob[base + offset] << 8)
                        | (dataBlob[base + offset + 1] & 0xff)) + 2;
                // Each byte is widened as unsigned, so a stored 0xff becomes 255, not -1.
                for (int j = 0; j < row.length; ++j)
                row[j] = (short)(dataBlob[base + offset++] & 0xff);
                return row;
        }

        // save to record
        byte[] saveData = new byte[6];
        /**
         * saveData layout: byte 0 is the sound flag loadGame reads (0 disables sound), bytes 1 to
         * 4 hold the best score as a big-endian int, and byte 5 is set to -1 by loadRecord's
         * defaults. saveRecord overwrites record 1, which exists only after loadRecord has added
         * it. A RecordStoreException is swallowed, and then nothing is saved.
         */
        void saveRecord()
        {
                try
                {
                        RecordStore recordStore = RecordStore.openRecordStore("gaplus", true);
                        recordStore.setRecord(1, saveData, 0, saveData.length);
                        recordStore.closeRecordStore();
                }
                catch (RecordStoreException e)
                {
                }
        }
        
        // write 4 byte integer to byte array
        void writeInt(int index, int data)
        {
                // Big-endian: writeInt(1, 100) stores 0, 0, 0, 100 in saveData[1] to saveData[4].
                // Bytes index to index + 3 must fit the 6-byte array, so index can only be 0 to 2.
                saveData[index] = (byte)(data >> 24);
                saveData[++index] = (byte)(data >> 16);
                saveData[++index] = (byte)(data >> 8);
                saveData[++index] = (byte)data;
        }
        
        // read 4 byte integer from byte array
        int readInt(int index)
        {
                // The top byte keeps its sign and the lower three are masked to 0..255, so this
                // reverses writeInt for any int; bytes ff ff ff 9c give -100.
                return (saveData[index] << 24)
                | ((saveData[index + 1] & 0xff) << 16)
                | ((saveData[index + 2] & 0xff) << 8)
                | (saveData[index + 3] & 0xff);
        }
        
        // load from record
        void loadRecord()
        {
                try
                {
                        // Opening with create set to true makes the store if it is absent. An
                        // empty store first gets the defaults: sound flag 1, byte 5 of -1 and a
                        // best score of 100. In a newly created store the first added record gets
                        // ID 1, the ID that getRecord and saveRecord use.
                        RecordStore recordStore = RecordStore.openRecordStore("gaplus", true);
                        if (recordStore.getNumRecords() == 0)
                        {
                                recordStore.closeRecordStore();
                                
                                saveData[0] = 1;
                                saveData[5] = -1;
                                writeInt(1, 100);
                                
                                recordStore = RecordStore.openRecordStore("gaplus", true);
                                recordStore.addRecord(saveData, 0, saveData.length);
                        }
                        recordStore.closeRecordStore();
                        
                        // Reads record 1 into the existing 6-byte array at offset 0. If any store
                        // call throws, saveData keeps whatever it held before.
                        recordStore = RecordStore.openRecordStore("gaplus", true);
                        recordStore.getRecord(1, saveData, 0);
                        recordStore.closeRecordStore();
                }
                catch (RecordStoreException e)
                {
                }
        }

        void loadGame()
        {
                // Both values come from application properties. speed later divides the stage
                // timings in startLevel, so NAMCO-DRAWEVERY must parse to a nonzero int.
                canvas.frameDelay = Integer.parseInt(getAppProperty("NAMCO-MAINMSEC"));
                canvas.speed = Integer.parseInt(getAppProperty("NAMCO-DRAWEVERY"));
                
                // render initial loading progress screen
                canvas.repaint();
                // serviceRepaints blocks until the pending repaint has been painted, so each
                // progress value appears before the next slow step starts.
                canvas.serviceRepaints();
                
                loadLevelData();
                
                canvas.loadProgress = 10;
                
                // render loading progress
                canvas.repaint();
                canvas.serviceRepaints();
                
                // create images
                try
                {
                // Loads /0.png to /10.png except /1.png; slot 1 is filled further down.
                for (int i = 10; i >= 0; --i) if (i != 1)
                        canvas.sprites[i] = Image.createImage("/" + i + ".png");

                LanguageStrings.setIcon(canvas.sprites[2], 0, 0, 12, 12);

                // Each star takes three ints, one star per 1536 pixels: a 176 x 208 screen gives
                // 36608 / 1536 = 23 stars and 69 entries. Because the length is a multiple of 3,
                // the loop below steps down three at a time and ends at exactly -1.
                canvas.stars = new int[canvas.screenWidth * canvas.screenHeight / 1536 * 3];
                
                for (int i = canvas.stars.length - 1; i >= 0; )
                {
                        // Clearing the sign bit keeps each remainder non-negative. The highest
                        // index of a triple gets 0..191, the middle 0..167, and the lowest an int
                        // whose top byte is forced to 0xff.
                        canvas.stars[i--] = (canvas.random.nextInt() & Integer.MAX_VALUE) % 192;
                        canvas.stars[i--] = (canvas.random.nextInt() & Integer.MAX_VALUE) % 168;
                        canvas.stars[i--] = canvas.random.nextInt() | 0xff000000;
                }

                // render loading progress
                canvas.loadProgress = 25;
                canvas.repaint();
                canvas.serviceRepaints();
                
                // Palette 0 is loaded here, and selectedSlot = 0 records it, so loadStageImages
                // reloads sprites[1] only when a different palette is needed.
                canvas.sprites[1] = Image.createImage("/p0.png");
                
                canvas.selectedSlot = 0;
                // Fixed-size pools: every slot of the actor array and of each sprite array below
                // gets its own object before play starts.
                canvas.actors = new Actor[48];
                for (int i = canvas.actors.length - 1; i >= 0; i--) canvas.actors[i] = new Actor();
                canvas.allies = new Sprite[12];
                canvas.bullets = new Sprite[64];
                Sprite.obstacles = new Sprite[16];
                Sprite.playerShots = new Sprite[24];
                Sprite.all = new Sprite[192];
                Sprite[][] particleContainers = new Sprite[][]
                {
                Sprite.all,
                Sprite.obstacles,
                Sprite.playerShots,
                canvas.allies,
                canvas.bullets
                };

                for (int i = particleContainers.length - 1; i >= 0; i--)
                {
                        for (int j = particleContainers[i].length - 1; j >= 0; j--) particleContainers[i][j] = new Sprite();
                }

                canvas.loadProgress = 35;

                // render loading progress
                canvas.repaint();
                canvas.serviceRepaints();

                canvas.sound = new SoundPlayer();
                
                // Cue slots 2, 3, 6, 13, 14, 16, 21 and 23 are left null; every other slot is
                // named "<index>.amr", e.g. "5.amr".
                String[] soundNames = new String[GameCanvas.cueIds.length];
                for (int i = 0; i < GameCanvas.cueIds.length; i++)
                {
                if (i == 2
                || i == 3
                || i == 6
                || i == 13
                || i == 14
                || i == 16
                || i == 21
                || i == 23
                ) continue;
                soundNames[i] = "" + i + ".amr";
                }
                // Each of the three int arrays passed after the names has 27 entries.
                canvas.sound.setSources(soundNames,
                new int[] {0, 0, 0,
                        0, 0, 0,
                        0, 0, 0,
                        0, 0, 0,
                        0, 0, 0,
                        0, 0, 0,
                        0, 0, 0,
                        0, 0, 0,
                        0, 0, 0},
                new int[] {2, 2, 2, 2, 2,
                        3, 0, 3, 2, 3,
                        3, 3, 2, 2, 2,
                        2, 2, 1, 2, 2,
                        2, 2, 3, 2, 3,
                        2, 3},
                new int[] {1, 1, 0,
                        0, 1, 1,
                        0, 1, 0,
                        0, 0, 0,
                        0, 1, 1,
                        1, 1, 1,
                        1, 1, 1,
                        1, 1, 1,
                        1, 1, 1});

                // wait until all sounds are loaded
                while (true)
                {
                        // An exception from loadNext restarts the inner loop, so this block ends
                        // only once loadNext returns 0.
                        try
                        {
                                while (canvas.sound.loadNext() != 0);
                        }
                        catch (Exception e)
                        {
                                continue;
                        }
                        break;
                }
                
                // saveData holds the stored record only if loadRecord has run; otherwise it is
                // still all zero, which disables sound here and reads a best score of 0 below.
                if (saveData[0] == 0) canvas.sound.disable(); else canvas.sound.enable();

                // render loading progress
                canvas.loadProgress = 45;
                canvas.repaint();
                canvas.serviceRepaints();
                
                // load shared data
                loadDataBlob();
                
                // render loading progress
                canvas.loadProgress = 65;
                canvas.repaint();
                canvas.serviceRepaints();
                
                // read stored value
                canvas.bestScore = readInt(1);
                
                // render loading progress
                canvas.loadProgress = 85;
                canvas.repaint();
                canvas.serviceRepaints();
                
                canvas.spentVolleys = new boolean[3];
                
                canvas.loadProgress = 100;

                // render loading progress
                canvas.repaint();
                canvas.serviceRepaints();

                // splash screen image
                canvas.splashImage = Image.createImage("/splash.png");
                canvas.repaint();
                canvas.serviceRepaints();
                
                // The splash stays up for two seconds. Every loading step since the images sits in
                // this one try, so any exception skips the rest of loading straight to the reset
                // below.
                Thread.sleep(2000);
                }
                catch (Exception e)
                {
                }
                
                // These steps run whether or not loading finished: they return to mode 0, drop the
                // splash image, load the canvas images and add both commands before marking the
                // canvas as started.
                canvas.menuIndex = canvas.mode = canvas.modeTimer = 0;
                canvas.splashImage = null;
                
                canvas.loadImages();
                canvas.addCommand(canvas.replayCommand);
                canvas.addCommand(canvas.startCommand);
                canvas.started = true;
                
        }
        
        // data members
        String strings[];
        /**
         * Filled by the int-vector section of loadLevelData; each value was stored as a signed
         * 16-bit short.
         */
        int[] angleTableA, angleTableB, thresholdTable;
        /**
         * Holds the header plus entries 0 to 50 of /gd.dat; loadDataBlob fills it, and getBlob and
         * loadTileRow read it.
         */
        byte[] dataBlob;
        
        void loadLevelData()
        {
                String bundle = "/gd.dat";
                try
                {
                        // read level data from file
                        DataInputStream data = new DataInputStream(getClass().getResourceAsStream(bundle));
                        // Skips the 204 bytes of header entries 0 to 50 and the length field of
                        // entry 51, then reads that entry's offset and skips that many bytes to
                        // reach the level data. The sections after it carry no tags, so they must
                        // be read in exactly this order. Each section starts with its sizes: an
                        // unsigned short, then unsigned bytes.
                        data.skip(204);
                        data.skip(2);
                        data.skip(data.readUnsignedShort());

                        // read 4D byte data
                        int b = data.readUnsignedShort();
                        int c = data.readUnsignedByte();
                        int d = data.readUnsignedByte();
                        int e = data.readUnsignedByte();
                        canvas.spawnTable = new byte[b][c][d][e];
                        for (int i = 0; i < b; ++i)
                        for (int j = 0; j < c; ++j)
                        for (int k = 0; k < d; ++k)
                        for (int l = 0; l < e; ++l)
                        canvas.spawnTable[i][j][k][l] = data.readByte();

                        // read 3D byte data
                        b = data.readUnsignedShort();
                        c = data.readUnsignedByte();
                        d = data.readUnsignedByte();
                        // Built one row at a time, so every level is its own array, sized from the
                        // stream.
                        canvas.scriptTable = new byte[b][c][];
                        for (int i = 0; i < b; ++i)
                        {
                        canvas.scriptTable[i] = new byte[c][];
                        for (int j = 0; j < c; ++j)
                        {
                        canvas.scriptTable[i][j] = new byte[d];
                        for (int k = 0; k < d; ++k)
                        canvas.scriptTable[i][j][k] = data.readByte();
                        }
                        }

                        // read byte collection data
                        byte[][][] byteData = new byte[8][][];
                        // Eight 2D byte tables, each with its own row count and row length; they
                        // go to canvas fields in stream order.
                        for (int i = 0; i < byteData.length; ++i)
                        {
                        b = data.readUnsignedShort();
                        c = data.readUnsignedByte();
                        byteData[i] = new byte[b][];
                        for (int j = 0; j < byteData[i].length; ++j)
                        {
                        byteData[i][j] = new byte[c];
                        for (int k = 0; k < c; ++k)
                        byteData[i][j][k] = data.readByte();
                        }
                        }
                        canvas.escortSchedule = byteData[0];
                        canvas.routeTable = byteData[1];
                        canvas.pathA = byteData[2];
                        canvas.pathB = byteData[3];
                        canvas.scriptData = byteData[4];
                        canvas.gridValues = byteData[5];
                        canvas.levelTable = byteData[6];
                        canvas.levelDesc = byteData[7];
                        byteData = null;

                        // read byte vector data
                        byte[][] byteVectors = new byte[7][];
                        // Seven byte vectors, each prefixed by an unsigned short length.
                        for (int i = 0; i < byteVectors.length; ++i)
                        {
                        c = data.readUnsignedShort();
                        byteVectors[i] = new byte[c];
                        for (int j = 0; j < c; ++j)
                        byteVectors[i][j] = data.readByte();
                        }
                        canvas.bonusTable = byteVectors[0];
                        canvas.spawnOrder = byteVectors[1];
                        canvas.spawnOrder2 = byteVectors[2];
                        canvas.levelSpeedTable = byteVectors[3];
                        canvas.stepTable = byteVectors[4];
                        canvas.speedTable = byteVectors[5];
                        canvas.routeOrder = byteVectors[6];
                        byteVectors = null;

                        // read short data
                        b = data.readUnsignedShort();
                        c = data.readUnsignedByte();
                        d = data.readUnsignedByte();
                        e = data.readUnsignedByte();
                        // The short tables have the same shape and size prefixes as the byte
                        // tables above, with two bytes per value.
                        canvas.pathTable = new short[b][c][d][e];
                        for (int i = 0; i < b; ++i)
                         for (int j = 0; j < c; ++j)
                         for (int k = 0; k < d; ++k)
                          for (int l = 0; l < e; ++l)
                           canvas.pathTable[i][j][k][l] = data.readShort();
                        b = data.readUnsignedShort();
                        c = data.readUnsignedByte();
                        d = data.readUnsignedByte();
                        canvas.pathTable2 = new short[b][c][];
                        for (int i = 0; i < b; ++i)
                        {
                        canvas.pathTable2[i] = new short[c][];
                        for (int j = 0; j < c; ++j)
                        {
                        canvas.pathTable2[i][j] = new short[d];
                        for (int k = 0; k < d; ++k)
                        canvas.pathTable2[i][j][k] = data.readShort();
                        }
                        }

                        // read short collection data
                        short[][][] shortData = new short[5][][];
                        // Five 2D short tables, each with its own row count and row length.
                        for (int i = 0; i < shortData.length; ++i)
                        {
                        b = data.readUnsignedShort();
                        c = data.readUnsignedByte();
                        shortData[i] = new short[b][];
                        for (int j = 0; j < b; ++j)
                        {
                        shortData[i][j] = new short[c];
                        for (int k = 0; k < c; ++k)
                        shortData[i][j][k] = data.readShort();
                        }
                        }
                        canvas.positionTable = shortData[0];
                        canvas.speedValues = shortData[1];
                        canvas.timingValues = shortData[2];
                        canvas.timingValues2 = shortData[3];
                        canvas.routeTable2 = shortData[4];
                        shortData = null;

                        // read integer collection data
                        b = data.readUnsignedShort();
                        c = data.readUnsignedByte();
                        // These rows hold full 4-byte readInt values; laneOffsets that follows is
                        // a single int vector with an unsigned short length.
                        canvas.moveBounds = new int[b][];
                        for (int i = 0; i < canvas.moveBounds.length; ++i)
                        {
                        canvas.moveBounds[i] = new int[c];
                        for (int j = 0; j < c; ++j)
                        canvas.moveBounds[i][j] = data.readInt();
                        }
                        c = data.readUnsignedShort();
                        canvas.laneOffsets = new int[c];
                        for (int i = 0; i < canvas.laneOffsets.length; ++i)
                        canvas.laneOffsets[i] = data.readInt();

                        // read integer data
                        int[][] intData = new int[3][];
                        // The three vectors are stored as signed shorts and widened to int, so
                        // every value lies in -32768 to 32767.
                        for (int i = 0; i < intData.length; ++i)
                        {
                        b = data.readUnsignedShort();
                        intData[i] = new int[b];
                        for (int j = 0; j < b; ++j)
                        intData[i][j] = data.readShort();
                        }
                        angleTableA = intData[0];
                        angleTableB = intData[1];
                        // thresholdTable is the table angleOf scans by angle.
                        thresholdTable = intData[2];
                        intData = null;

                        // read short vector data
                        short[][] tilemapData = new short[12][];
                        // Twelve vectors: the first two hold signed shorts, and the other ten hold
                        // unsigned bytes widened to 0..255. Vectors 2 to 11 go to flightPaths[18]
                        // to flightPaths[27]; slot 27 is the row loadTileRow returns for index 52.
                        for (int i = 0; i < tilemapData.length; ++i)
                        {
                        c = data.readUnsignedShort();
                        tilemapData[i] = new short[c];
                        for (int j = 0; j < c; ++j)
                        tilemapData[i][j] = (short)((i < 2)? data.readShort(): (data.readUnsignedByte()));
                        }
                        canvas.waveTable = tilemapData[0];
                        canvas.waveSpeedTable = tilemapData[1];
                        for (int i = 2; i < tilemapData.length; ++i)
                        canvas.flightPaths[i - 2 + 18] = tilemapData[i];

                        // On an IOException the fields read so far stay set and the rest keep
                        // their old values.
                        data.close();
                }
                catch (IOException e)
                {
                }
        }

        void startLevel()
        {
                // state transition
		canvas.titleImages = null;
		// Clearing the buffer here makes loadStageImages create a fresh 168x72 image for buffer
		// stages. startTitle does not clear it, and so reuses an existing one.
		canvas.bonusImage = null;
		canvas.bufferGraphics = null;
		
		// initialize variables
                canvas.playerState = 1;
                Sprite.setActive(true);
		canvas.clearActors();
		canvas.clearBullets();

		// Rows are cached by set number: pathA set levelDesc[level][9] fills slots from 0, pathB
		// set levelDesc[level][10] fills slots from 16, and scriptData group level & 7 fills slots
		// from 28. A set is reloaded only when its number differs from the one loaded last, and a
		// negative entry gives an empty row.
		if (canvas.loadedBaseSet != canvas.levelDesc[canvas.level][9])
		{
		for (int j = 0; j < canvas.pathA[canvas.levelDesc[canvas.level][9]].length; j++)
		{
		byte type = canvas.pathA[canvas.levelDesc[canvas.level][9]][j];
		if (type >= 0) canvas.flightPaths[j] = loadTileRow(type);
		else canvas.flightPaths[j] = new short[0];
		}
		canvas.loadedBaseSet = canvas.levelDesc[canvas.level][9];
		}

		if (canvas.loadedExtraSet != canvas.levelDesc[canvas.level][10])
		{
		for (int j = 0; j < canvas.pathB[canvas.levelDesc[canvas.level][10]].length; j++)
		{
		byte type = canvas.pathB[canvas.levelDesc[canvas.level][10]][j];
		if (type >= 0) canvas.flightPaths[16 + j] = loadTileRow(type);
		else canvas.flightPaths[16 + j] = new short[0];
		}
		canvas.loadedExtraSet = canvas.levelDesc[canvas.level][10];
		}

		// For a non-negative level, level & 7 equals level mod 8; level 13 uses group 5.
		byte groupSet = (byte)(canvas.level & 7);
		if (canvas.loadedGroupSet != groupSet)
		{
		for (int j = 0; j < canvas.scriptData[groupSet].length; j++)
		{
		byte type = canvas.scriptData[groupSet][j];
		if (type >= 0) canvas.flightPaths[28 + j] = loadTileRow(type);
		else canvas.flightPaths[28 + j] = new short[0];
		}
		canvas.loadedGroupSet = groupSet;
		}

		loadStageImages();
		canvas.scrollX = 28672;
		canvas.scrollY = 22528;
		canvas.scrollOffsetX = 0;

		// Stage parameters take two lookups. levelDesc[level][5] picks a levelTable row, and that
		// row's columns 0 to 3 index gridValues, speedValues, timingValues and timingValues2, each
		// read at column 0. The three timings are divided by canvas.speed, so a stored 60 with
		// speed 2 gives 30.
		byte levelIdx = canvas.levelDesc[canvas.level][5];
		canvas.maxActive = canvas.gridValues[canvas.levelTable[levelIdx][0]][0];
		canvas.leaderDelay = canvas.speedValues[canvas.levelTable[levelIdx][1]][0] / canvas.speed;
		canvas.spawnGap = canvas.timingValues[canvas.levelTable[levelIdx][2]][0] / canvas.speed;
		canvas.spawnDelay = canvas.timingValues2[canvas.levelTable[levelIdx][3]][0] / canvas.speed;
		// Level 0 gets no extra bullets; every other level gets column 4 plus one.
		canvas.extraBullets = (canvas.level != 0)? (canvas.levelTable[levelIdx][4] + 1): 0;
		canvas.stepDelay = canvas.levelDesc[canvas.level][6];
		
		canvas.spawnIndex = canvas.waveIndex = canvas.refillWaves = canvas.comboCount = canvas.killedCount = canvas.stepTimer = 0;
		canvas.stoppedFlag = canvas.refillPending = canvas.pausedFlag = canvas.warnFlag = canvas.relaunchFlag = canvas.bonusSpawnFlag = false;
		
		canvas.cooldown = canvas.obstacleGroups = canvas.flashTimer = 0;
		canvas.obstaclesStarted = false;

		canvas.scoreA = canvas.scoreB = 0;
		canvas.phaseState = canvas.scriptStep = canvas.obstacleCount = canvas.obstacleTimer = 0;
		canvas.refillEntry = 0;

		// -1 marks each of these ids as unset.
		canvas.beamId = canvas.itemId = canvas.tokenId = canvas.bonusId = canvas.bonusSpriteId = -1;
		// The speed is 12 per unit of canvas.speed, e.g. 24 when speed is 2.
		canvas.autoScrollSpeed = 12 * canvas.speed;

		// Spawns sprite type 26 at (72, 120), requests cue 4 and enters mode 3 with its timer
		// reset.
		Sprite.spawn((byte)26, 72, 120,
                0, 0, 0);
                canvas.requestCue(4);
		
		canvas.modeTimer = 0;
		canvas.mode = 3;
	}
	
	void loadStageImages()
	{
                // Each image is cached by an id in a canvas field and reloaded only when the id
                // changes. The old reference is dropped and System.gc() is called before the new
                // image is created, so the old image can be collected first.
                int pal;
                // stages 2 and 7 of every ten draw into an off-screen buffer and use no palette image
                if ((canvas.level % 10) == 2 || (canvas.level % 10) == 7)
                {
                if (canvas.bonusImage == null)
                {
                canvas.bonusImage = Image.createImage(168, 72);
                }
                canvas.bufferGraphics = canvas.bonusImage.getGraphics();
                canvas.bufferGraphics.setColor(0);
                // The whole 168x72 buffer is filled with colour 0 each time a buffer stage starts,
                // and trailIndex restarts at 0.
                canvas.bufferGraphics.fillRect(0, 0, 168, 72);
                canvas.trailIndex = 0;
                pal = -1;
                }
                else
                {
                canvas.bonusImage = null;
                canvas.bufferGraphics = null;
                // The palette is the index of the first set flag among lifeSlots 0 to 2, or 3 when
                // none is set. Flags false, true, true give 1 and load /p1.png.
                pal = (canvas.lifeSlots[0])? 0: ((canvas.lifeSlots[1])? 1: ((canvas.lifeSlots[2])? 2: 3));
                }
                try
                {
                // A palette of -1 releases sprites[1] and loads nothing in its place.
                if (canvas.selectedSlot != pal)
                {
                canvas.sprites[1] = null;
                System.gc();
                if (pal != -1) canvas.sprites[1] = Image.createImage("/p" + pal + ".png");
                canvas.selectedSlot = pal;
                }
                byte tag = canvas.levelDesc[canvas.level][1];
                // Tag -1 means the stage has no item image. The enemy image below is loaded for
                // any new tag.
                if (canvas.itemImageId != tag)
                {
                canvas.itemImage = null;
                System.gc();
                if (tag != -1) canvas.itemImage = Image.createImage("/b" + tag + ".png");
                canvas.itemImageId = tag;
                }
                tag = canvas.levelDesc[canvas.level][0];
                if (canvas.enemyImageId != tag)
                {
                if (canvas.enemyImage != null)
                {
                canvas.enemyImage = null;
                System.gc();
                }
                canvas.enemyImage = Image.createImage("/e" + tag + ".png");
                canvas.enemyImageId = tag;
                }
                }catch (IOException e)
                {
                }
	}
	
	void startTitle()
	{
	    // state transition
		canvas.titleImages = null;

		// initialize variables
                canvas.playerState = 1;
                Sprite.setActive(true);
		canvas.clearActors();
		canvas.clearBullets();

		canvas.randomSeed = 0;
		// randomSeed counts the challenge stages from stage 2 (round 0): stage 7 is round 1, stage
		// 12 round 2, and so on, eight rounds to a cycle, so the pattern blob below cycles 43 to 50.
		switch (canvas.level)
		{
		case 7:
		case 12:
		case 17:
		case 22:
		case 27:
		case 32:
		case 37:
		case 42:
		case 47:
		case 52:
		case 57:
			canvas.randomSeed = (canvas.level - 2) / 5 % 8;
			break;
		default:
			break;
		}

		// Only the pathA set is refreshed here; the pathB and group rows stay as the last
		// startLevel loaded them.
		if (canvas.loadedBaseSet != canvas.levelDesc[canvas.level][9])
		{
		for (int j = 0; j < canvas.pathA[canvas.levelDesc[canvas.level][9]].length; j++)
		{
		if (canvas.pathA[canvas.levelDesc[canvas.level][9]][j] != -1)
		canvas.flightPaths[j] = loadTileRow(canvas.pathA[canvas.levelDesc[canvas.level][9]][j]);
		else canvas.flightPaths[j] = new short[0];
		}
		canvas.loadedBaseSet = canvas.levelDesc[canvas.level][9];
		}
		// The pattern is blob entry 43 plus the round. Stage 17 gives (17 - 2) / 5 = 3 and entry
		// 46, stage 47 wraps to round 1 and entry 44, and unlisted stages use entry 43.
		canvas.bonusPattern = getBlob(43 + (canvas.randomSeed % 8));
		
		loadStageImages();
		// Resets the scores and script counters. stepDelay is fixed at 2 here rather than taken
		// from levelDesc as startLevel does.
		canvas.scoreA = canvas.scoreB = canvas.scriptStep = canvas.scriptSubStep = canvas.pendingBonus = canvas.stepTimer = 0;
		canvas.stepDelay = 2;
		canvas.bonusSpriteId = -1;
		canvas.beamId = canvas.itemId = canvas.tokenId = canvas.bonusId = -1;

		// Spawns sprite type 31 at (48, 120), requests cue 1 and enters mode 13 with its timer and
		// bonusValue at zero.
		Sprite.spawn((byte)31, 48, 120,
                0, 0, 0);
        	canvas.requestCue(1);
        	canvas.mode = 13;
        	canvas.modeTimer = 0;
                canvas.bonusValue = 0;
	}
}
