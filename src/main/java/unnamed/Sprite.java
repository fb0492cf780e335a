/*
 * Loads packed sprite animations from classpath resources and draws them. load builds the .dat
 * path and hands the stream to read, which decodes each sprite sheet (a slot table followed by
 * image bytes rebuilt into a PNG), then a shared table of frames, then named sprites that point
 * into that table. All sprites from one .dat share a single images array and set of slot tables.
 * Results go into the static sprites table or a caller-supplied table, and get returns that
 * instance or a clone with its own frame cursor and timer. Callers step frames with nextFrame,
 * advance or the timed helpers, and draw with paint, where each frame part selects a rectangle
 * from a sheet through its slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All storage is static, so every caller shares one set of loaded sprites until clearAll empties
 * it; instances only add a frame cursor, a flip flag and a timer.
 */
public final class Sprite
{
    // --- Sheet/sprite storage ---
    public static Hashtable loaded = new Hashtable();  // name -> "" (marker)
    public static Hashtable sprites = new Hashtable();  // name -> Sprite instance
    static Hashtable sheets = new Hashtable();
    public static Hashtable cache = new Hashtable();

    private static Hashtable registry = new Hashtable();

    // --- Instance state ---
    public Image[] images = null;      // decoded sheet images (shared ref)
    /**
     * Indexed by the sheet index byte from the .dat; each slot is 4 bytes (height, width, source
     * x, source y as paint reads them), so slot n starts at byte 4n.
     */
    public byte[][] slotTables;        // per-sheet slot table, 4 bytes per slot
    /**
     * Indexed by frame position within this sprite; several sprites from one .dat may point at the
     * same frame arrays.
     */
    public byte[][][] frames;         // animation frames; each frame is array of 6-byte records
    public byte[] flags;              // per-frame flag (1 when both checked header bytes are zero)
    /**
     * A byte, so advance and tick keep incrementing past frameCount until isFinished is checked or
     * setFrame resets it.
     */
    public byte frame;                // current frame index (0..frameCount-1)
    public byte frameCount;           // total frames in this animation

    /**
     * When true, paint mirrors each part's x offset around the draw x and passes the flag on to
     * the blit; clones start unflipped.
     */
    public boolean flipped = false;

    // Timestamp of last tick in a time-based animation (used by tick/ready helpers).
    private long lastTime;

    /**
     * Created on first need in read and set back to null after each sheet, so every sheet builds a
     * fresh decoder.
     */
    private static PngRebuilder pngDecoder;

    /**
     * Leaves all arrays null, frame 0 and lastTime 0; get fills in the shared arrays.
     */
    Sprite() 
    {
        // Package-private constructor: used by get() to make copies
    }
    
    // Named sprite constructor: allocates frame table for 'frameCount' frames.
    private Sprite(String name, byte frameCount) 
    {
        this.frameCount = frameCount;
        // Entries stay null until read assigns each from the shared frame table; flags starts as
        // all zeros.
        frames = new byte[frameCount][][];
        flags = new byte[frameCount];
    }

    /**
     * With createCopy false the registered instance itself comes back, so its frame, timer and
     * flipped state are shared with every other caller. With true, a new object refers to the same
     * images, slot tables, frames and flags arrays but starts at frame 0, unflipped, with a zero
     * timer. Returns null when the name is not in sprites.
     */
    public static Sprite get(String name, boolean createCopy) 
    {
        Sprite original = (Sprite)sprites.get(name);

        if (createCopy) 
        {
            if (original == null) return null;
            
            // Clone the sprite (shares sheet data/images, own frame index & timer)
            Sprite clone = new Sprite();
            clone.images     = original.images;
            clone.slotTables  = original.slotTables;
            clone.frames     = original.frames;
            clone.flags      = original.flags;
            clone.frameCount = original.frameCount;
            
            return clone;
        }
        return original;
    }

    /**
     * Any exception is printed and yields null. get looks only in the global sprites table, so
     * when target is non-null the parsed sprites go into target and the returned value is whatever
     * sprites holds under name, possibly null.
     */
    public static Sprite load(String name, Hashtable target, boolean copy, byte variant) 
    {
        try 
        {
            // If already loaded, skip re-reading the resource
            if (loaded.containsKey(name)) 
            {
                return get(name, copy);
            }

            // Build the resource path: /sprite/<name>.dat
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append("/sprite/");
            GameScreen2.messageBuffer.append(name);
            GameScreen2.messageBuffer.append(".dat");
            GameScreen2.lastMessage = null;
            GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();

            // Parse the sprite blob from the resource stream
            read(new DataInputStream(loaded.getClass().getResourceAsStream(GameScreen2.lastMessage)), target, variant);

            // If no external registry provided, remember this sheet was already loaded
            if (target == null) 
            {
                // Only loads without a caller table are remembered, so a name loaded into a custom
                // table is parsed again on the next call. read prints and swallows its own
                // exceptions, so the name is marked even when parsing stopped partway.
                loaded.put(name, "");
            }
            
            return get(name, copy);
            
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Instances handed out by get(name, true) keep their own references to the arrays, so they
     * stay drawable. Tables passed to load as target are not touched.
     */
    public static void clearAll() 
    {
        loaded.clear();
        sheets.clear();
        registry.clear();
        
        // Free image/frame data references
        Sprite current;
        Enumeration allSprites = sprites.elements();
        while (allSprites.hasMoreElements()) 
        {
            current = (Sprite)allSprites.nextElement();
            // A caller still holding one of these registered instances will find its arrays null
            // afterwards.
            current.slotTables = null;
            current.flags = null;
            current.images = null;
            current.frames = null;
        }
        
        sprites.clear();
        // Only a hint to the VM to reclaim the released images.
        System.gc();
    }

    public final void setFrame(byte index) 
    {
        this.frame = index;
    }

    public final void nextFrame() 
    {
        frame++;
        // Wraps to 0: with frameCount 4, frame 3 becomes 4 and is reset to 0.
        frame = (frame >= frameCount) ? 0 : frame;
    }

    /**
     * Meant for the non-wrapping steppers advance and tick; nextFrame and tickWrap reset frame to
     * 0 once it reaches frameCount.
     */
    public final boolean isFinished() 
    {
        if (frame >= frameCount) return true;
        else return false;
    }

    /**
     * Does not wrap; check isFinished before painting, since paint indexes frames[frame] and would
     * print an index exception.
     */
    public final void advance()
    {
        frame++;
    }

    /**
     * Returns true when it advanced; frame is not wrapped, so pair it with isFinished.
     */
    public final boolean tick(int interval) 
    {
        long now = System.currentTimeMillis();
        // interval is in milliseconds. lastTime starts at 0, so the first call on a new sprite or
        // clone always passes.
        if ((now - lastTime) >= interval) 
        {
            lastTime = now;
            frame++;
            
            return true;
        }
        
        return false;
    }

    /**
     * Same timer gate as tick but leaves frame alone; both share lastTime, so calling ready and
     * tick on one sprite makes each restart the other's interval.
     */
    public final boolean ready(int interval) 
    {
        long now = System.currentTimeMillis();
        if ((now - lastTime) >= interval) 
        {
            lastTime = now;
            return true;
        }
        
        return false;
    }

    /**
     * Returns true only on the step that wraps: with frameCount 3 and frame 2, an elapsed interval
     * takes frame to 3, resets it to 0 and returns true; steps 0 to 1 and 1 to 2 return false, as
     * does a call before the interval passes.
     */
    public final boolean tickWrap(int interval) 
    {
        long now = System.currentTimeMillis();
        if ((now - lastTime) >= interval) 
        {
            lastTime = now;
            frame++;
            
            if (frame >= frameCount) 
            {
                frame = 0;
                
                return true;
            }
            
            return false;
        }
        
        return false;
    }

    public final byte getFrame() { return frame; }

    public final int getFrameCount() { return frameCount; }

    // Paints the current frame at (x, y), handles flipping and rotation
    public final void paint(int x, int y, Graphics g) 
    {
        try 
        {
            // Walk the parts that compose the current frame
            byte[][] partList = frames[frame];
            int partCount = partList.length;
            
            try 
            {
                for (int p = 0; p < partCount; p++) 
                {
                    // [imageIndex, slotLow, slotHigh, offsetX, offsetY, transform]
                    byte[] part = partList[p];
                    int imageIndex = part[0];
                    // Reassembles the byte offset that read stored little-endian: low 12 and high
                    // 0 give offset 12, the fourth slot.
                    int slot = ((part[1] & 0xFF) | ((part[2] & 0xFF) << 8));
                    
                    byte[] sheet = slotTables[imageIndex];
                    // Slot byte order is height, width, source x, source y; only the source
                    // coordinates are made unsigned here.
                    int h = sheet[slot++];
                    int w = sheet[slot++];
                    int srcX = Sprite.unsigned(sheet[slot++]);
                    int srcY = Sprite.unsigned(sheet[slot]);
                    
                    int drawX;
                    int drawY;
                    if (flipped) 
                    {
                        // Mirrors the part around x: with x 100, offset 5 and width 20 the
                        // unflipped part covers 105 to 125, the flipped one 75 to 95.
                        drawX = -(part[3] + w) + x;
                        drawY = part[4] + y;
                    } 
                    else 
                    {
                        drawX = part[3] + x;
                        drawY = part[4] + y;
                    }
                    
                    // Blit the part with the appropriate transform (flip/rotate)
                    GameDisplay.drawTransformedImage(images[imageIndex], srcX, srcY, w, h, part[5], flipped, drawX, drawY, g);
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Same walk as paint, except all four slot bytes are made unsigned, and frames[frame] is read
     * outside the try, so a bad frame index throws to the caller.
     */
    public final void paintRotated(int x, int y, Graphics g) 
    {
        byte[] part;
        int slot;
        byte[] sheet;
        int h;
        int w;
        int srcY;
        int srcX;
        byte[][] partList = frames[frame];
        int partCount = partList.length;
        
        try 
        {
            for (int p = 0; p < partCount; p++) 
            {
                // [imageIndex, slotLow, slotHigh, offsetX, offsetY, transform]
                part = partList[p];
                int imageIndex = part[0];
                slot = ((part[1] & 0xFF) | ((part[2] & 0xFF) << 8));
                
                // Raw slot bytes from the sheet table
                sheet = this.slotTables[imageIndex];
                h = sheet[slot++];
                w = sheet[slot++];
                srcX = sheet[slot++];
                srcY = sheet[slot];
                
                if (Math.abs(srcX + w) < 0x80) { Math.abs(srcY + h); }
                
                // Unsigned dimensions
                h = Sprite.unsigned(h);
                w = Sprite.unsigned(w);
                srcX = Sprite.unsigned(srcX);
                srcY = Sprite.unsigned(srcY);
                int drawX;
                int drawY;
                if (flipped) 
                {
                    // Same mirroring as paint, written as x minus offset minus width.
                    drawX = 0 - part[3] + x - w;
                    drawY = part[4] + y;
                } 
                else 
                {
                    drawX = part[3] + x;
                    drawY = part[4] + y;
                }
                
                // Blit with rotation/flip/offset applied
                GameDisplay.drawTransformedImage(images[imageIndex], srcX, srcY, w, h, part[5], flipped, drawX, drawY, g);
            }
            
            return;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Draws as paint does; sheet bytes 2 and 3 reach drawTransformedImage in the same argument
     * positions, whatever the local names srcY and srcX suggest.
     */
    public final void paintOffset(int x, int y, Graphics g) 
    {
        try 
        {
            byte[] part;
            int slot;
            byte[] sheet;
            int h;
            int w;
            int srcY;
            int srcX;
            byte[][] partList = frames[frame];
            int partCount = partList.length;
            
            try 
            {
                for (int p = 0; p < partCount; p++) 
                {
                    // [imageIndex, slotLow, slotHigh, offsetX, offsetY, transform]
                    part = partList[p];
                    int imageIndex = part[0];
                    slot = ((part[1] & 0xFF) | ((part[2] & 0xFF) << 8));
                    
                    sheet = this.slotTables[imageIndex];
                    h = sheet[slot++];
                    w = sheet[slot++];
                    srcY = Sprite.unsigned(sheet[slot++]);
                    srcX = Sprite.unsigned(sheet[slot]);
                    
                    int drawX;
                    int drawY;
                    if (flipped) 
                    {
                        drawX = 0 - part[3] + x - w;
                        drawY = part[4] + y;
                    } 
                    else 
                    {
                        drawX = part[3] + x;
                        drawY = part[4] + y;
                    }
                    
                    GameDisplay.drawTransformedImage(images[imageIndex], srcY, srcX, w, h, part[5], flipped, drawX, drawY, g);
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
                return;
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    // --- Frame-to-image baking ---

    public final Image createFrameImage() 
    {
        // Each part overwrites out, so the result is the baked image of the last part that
        // succeeded, or null for a frame with no parts; offsets and the flipped flag are not
        // applied.
        Image out = null;
        
        byte[][] partList = frames[frame];
        int partCount = partList.length;
        
        for (int p = 0; p < partCount; p++) 
        {
            // Read slot coordinates for this part
            byte[] part = partList[p];
            int imageIndex = part[0];
            int slot = ((part[1] & 0xFF) | ((part[2] & 0xFF) << 8));
            
            byte[] sheet = slotTables[imageIndex];
            int h = Sprite.unsigned(sheet[slot++]);
            int w = Sprite.unsigned(sheet[slot++]);
            int srcX = Sprite.unsigned(sheet[slot++]);
            int srcY = Sprite.unsigned(sheet[slot]);
            
            try 
            {
                // Bake this single part into an Image (rotated/flipped as needed)
                Image sheetImage = images[imageIndex];
                out = GameDisplay.createTransformedImage(sheetImage, srcX, srcY, w, h, part[5]);
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        
        return out;
    }

    /**
     * Returns the whole sheet image used by the first part, not the cut-out rectangle; null for an
     * empty frame.
     */
    public final Image getFirstImage() 
    {
        byte[][] partList;
        
        // Return the image referenced by the first part of the current frame
        if ((partList = frames[frame]).length > 0) 
        {
            int imageIndex = partList[0][0];
            return images[imageIndex];
        }
        
        return null;
    }

    /**
     * Maps a signed byte to 0..255: -1 becomes 255 and -128 becomes 128; other values pass
     * through.
     */
    private static int unsigned(int value) 
    {
        if (value < 0) value += 256;
        return value;
    }

    /**
     * The stream is read strictly in order: sheets, then frames, then named sprites. Exceptions
     * are printed rather than thrown, so a failure leaves any sprites already stored in place and
     * the rest missing; the stream is closed in every case.
     */
    private static void read(DataInputStream in, Hashtable target, byte variant) 
    {
        try 
        {
            // Signed count; each sheet then names its own index, so sheets may arrive in any order
            // but every index must be below this count.
            byte sheetCount = in.readByte();
            Image[] sheetImages = new Image[sheetCount];
            byte[][] slotTables = new byte[sheetCount][];
            
            for (int sheetNo = 0; sheetNo < sheetCount; sheetNo++) 
            {
                byte sheetIndex = in.readByte();
                
                String sheetName;
                // Swaps the generic sheet name for a variant-specific one: with name r0j_0 and
                // variant 40 the sheet read is j_40; a variant outside the name's range keeps the
                // stored name.
                if ((sheetName = in.readUTF()).equals("r0j_0") && variant >= 37 && variant <= 45) 	{ sheetName = "j_" + variant; }
                
                
                if (sheetName.equals("r1j_0") && variant >= 46 && variant <= 54) { sheetName = "j_" + variant; }
                if (sheetName.equals("r2j_0") && variant >= 55 && variant <= 63) { sheetName = "j_" + variant; }
        
                if (sheetName.equals("r3j_0") && variant >= 64 && variant <= 72) { sheetName = "j_" + variant; }
        
                // Variant 2 replaces sheet 1_0 with 2_0.
                if (sheetName.equals("1_0") && variant == 2) {  sheetName = "2_0"; }
                
                
                // Load the actual sprite sheet blob
                DataInputStream sheetIn = new DataInputStream(in.getClass().getResourceAsStream("/sprite/" + sheetName + ".bin"));
                // The .bin starts with the slot table; readSlotTable must consume all of it so the
                // rest of the stream is image data.
                slotTables[sheetIndex] = readSlotTable(sheetIn);
                
                // Remaining bytes hold the image data
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(5000);
                int value;
                
                // Copies byte by byte until end of stream; the buffer grows past its initial 5000
                // bytes as needed.
                while ((value = sheetIn.read()) != -1) 
                {
                    buffer.write(value);
                }
                sheetIn.close();
                
                ByteArrayInputStream bufferIn = new ByteArrayInputStream(buffer.toByteArray());
                DataInputStream dataIn = new DataInputStream(bufferIn);
                // For a ByteArrayInputStream, available() is the full remaining length, so raw
                // receives every copied byte.
                byte[] raw = new byte[dataIn.available()];
                dataIn.read(raw);
                dataIn.close();
                
                if (pngDecoder == null) pngDecoder = new PngRebuilder();
                
                // The stored bytes are passed through PngRebuilder first, and its output is what
                // Image.createImage decodes.
                byte[] png = pngDecoder.rebuild(raw);
                sheetImages[sheetIndex] = Image.createImage(png, 0, png.length);
                
                pngDecoder = null;
            }

            // Read animation frames
            int frameTotal = Sprite.unsigned(in.readByte());
            byte[][][] frameTable = new byte[frameTotal][][];
            byte[] frameFlags = new byte[frameTotal];
            
            for (int frameNo = 0; frameNo < frameTotal; frameNo++) 
            {
                // Frame header: index, then four bytes (the second and fourth set the flag)
                int frameIndex = Sprite.unsigned(in.readByte());
                in.readByte();
                byte headerA = in.readByte();
                in.readByte();
                byte headerB = in.readByte();
                
                if (headerA == 0 && headerB == 0) 
                {
                    frameFlags[frameIndex] = 0x01;
                } 
                else 
                {
                    frameFlags[frameIndex] = 0;
                }
                
                // Part count + raw part records ([imageIndex,slot*4,offsetX,offsetY,transform])
                int partCount = Sprite.unsigned(in.readByte());
                // Each stored record is 6 bytes but only 5 are read from the stream; the slot
                // index is widened to two bytes.
                frameTable[frameIndex] = new byte[partCount][6];
                
                for (int partNo = 0; partNo < partCount; partNo++) 
                {
                    frameTable[frameIndex][partNo][0] = in.readByte();
                    
                    // Turns the slot index into a byte offset into the slot table: index 3 becomes
                    // 12, stored as low 12 and high 0, which paint reassembles.
                    short s = (short)(in.readByte() << 2);
                    frameTable[frameIndex][partNo][1] = (byte)s;
                    frameTable[frameIndex][partNo][2] = (byte)(s >> 8);
                    
                    frameTable[frameIndex][partNo][3] = in.readByte();
                    frameTable[frameIndex][partNo][4] = in.readByte();
                    frameTable[frameIndex][partNo][5] = in.readByte();
                }
            }

            // Signed count of named sprites; each reuses frames from the table above by index.
            byte spriteCount = in.readByte();
            
            // Named sprites
            String name;
            for (int spriteNo = 0; spriteNo < spriteCount; spriteNo++) 
            {
                // Read name and frame count
                
                name = in.readUTF();
                
                byte spriteFrames = in.readByte();
                
                Sprite sprite = new Sprite(name, spriteFrames);
                
                // Each listed index is a frame table entry, so one frame can appear in many
                // sprites, or several times in one.
                for (int frameNo = 0; frameNo < spriteFrames; frameNo++) 
                {
                    // Resolve frame from the shared table
                    int frameIndex = Sprite.unsigned(in.readByte());
                    sprite.frames[frameNo] = frameTable[frameIndex];
                    sprite.flags[frameNo] = frameFlags[frameIndex];
                }
                
                // Attach shared sheet data/images
                sprite.images = sheetImages;
                // Every sprite from this .dat shares the same images and slot tables arrays.
                sprite.slotTables = slotTables;
                
                // With a caller table, the global sprites table is not updated.
                if (target == null) 
                {
                    // Default: store in global sprites registry
                    sprites.put(name, sprite);
                } 
                else 
                {
                    // Custom registry provided
                    target.put(name, sprite);
                }
            }
            
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                // Closes the .dat stream even after a failure; a close error is ignored.
                in.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Per slot the stream holds 5 bytes; the first is dropped and the next four are kept, so count
     * 3 yields a 12-byte table with slot 1 at bytes 4 to 7. The count is a signed byte.
     */
    private static byte[] readSlotTable(DataInputStream in) throws IOException  
    {
        // Read the slot table: per slot one skipped byte, then four data bytes
        byte count = in.readByte();
        byte[] slotTable = new byte[count << 2];
        
        for (int i = 0; i < count; i++) 
        {
            int j = i << 2;
            in.readByte();
            
            for (int k = j; k < j + 4; k++) 
            {
                slotTable[k] = in.readByte();
            }
        }
        
        return slotTable;
    }
}
