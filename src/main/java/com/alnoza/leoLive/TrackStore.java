/*
 * Records a GPS track into RMS record stores and splits it into numbered parts when free space
 * runs low. addPoint encodes each point into pendingRecords, and every 30 points flushPending
 * appends them as one block record. Record 1 of every part is a RecordHeader, and the header of
 * part 0 also carries the part count and the total of saved points. open must be called before
 * points are added, and close writes out the rest and updates that total. getTotalInfo and
 * getStoreInfo read the parts back and merge their statistics.
 */
package com.alnoza.leoLive;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.FieldElement;
import unnamed.PacketBuilder;
import unnamed.PacketEncoder;

public final class TrackStore {
    /**
     * Store of the part being written, with partCount selecting which one; null after close or
     * before open.
     */
    private RecordStore recordStore;
    private String trackName;
    //index of the part currently written
    public int partCount;
    //current number of points added to track;
    public int pointCount = 0;
    //number of points saved to database;
    public int savedCount = 0;
    //number of records saved to database;
    public int recordCount = 0;
    
    /**
     * Fixed at 100 slots; addPoint flushes once pointsPerBlock (30) points are buffered, so the
     * buffer never fills beyond that.
     */
    private byte[][] pendingRecords;
    /**
     * Number of encoded points waiting in pendingRecords, which is also the slot the next point
     * goes into.
     */
    private int bufferedCount = 0;
    /**
     * Block records added since the store was last closed and reopened; compared with
     * recordsPerReopen.
     */
    private int recordsSinceReopen = 0;
    /**
     * Points per block record; getPartInfo and the free-space test in flushPending also rely on
     * this size.
     */
    private int pointsPerBlock = 30;
    private int recordsPerReopen = 5;
    /**
     * Time of the most recently added point; writeNewHeader stores it, so a part's header gets the
     * time of the point that caused the part to be created.
     */
    private int startTime;
    
    
    /**
     * Only sets the counters and the buffer; no store is opened here.
     */
    public TrackStore(String trackName) {
        this.trackName = trackName;
        partCount = 0;
        pendingRecords = new byte[100][];
        pointCount = 0;
        savedCount = 0;
        recordCount = 0;
        bufferedCount = 0;
        recordsSinceReopen = 0;

    }
  
    private String currentStoreName() {
        return storeNameFor(partCount);
    }
  
    /**
     * Part 0 uses the track name itself; part 2 of track "t" is stored as "part_t.2".
     */
    private String storeNameFor(int part) {
      return part > 0 ? "part_" + trackName + "." + part : trackName;
    }
  
    /**
     * Opens the store of the current part and creates it if needed; a RecordStoreException is
     * logged rather than thrown.
     */
    public final void open() {
        GpsTrackLive.log((byte) 4, "TrackStore.open trakcName:" + currentStoreName());
        try {
            recordStore = RecordStore.openRecordStore(currentStoreName(),true);
        }
        catch (RecordStoreException ex) {
            GpsTrackLive.log((byte) 2, "TrackStore.open Ex=" + ex.getMessage());
            if (recordStore!=null) {
                try {recordStore.closeRecordStore();} catch (RecordStoreException e) {};
            }
        }        
    }
  
    /**
     * Flushing first makes savedCount final before it is copied into the header. The header
     * updated here is in the store named trackName, which is part 0, whichever part was being
     * written, so its pointCount becomes the total over all parts. Failures in this step are
     * ignored, and recordStore ends as null.
     */
    public final void close() {
        savedCount += flushPending();
        if (recordStore != null)
        {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            recordStore = null;
            //update last part header info
            try {
                //open the store again for updating the header
                recordStore = RecordStore.openRecordStore(trackName, true);
                RecordHeader h = readHeader();
                h.pointCount = savedCount;
                writeHeader(h);
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            recordStore = null;

       }
    }
  
     
    /**
     * Size in bytes of the part that is open, or 0 when none is.
     */
    public final long getStoreSize() {
        if (recordStore != null) {
            try {
                return recordStore.getSize();
            } catch (RecordStoreNotOpenException ex) {
            }
        }
        return 0;
    }

    /**
     * Free bytes left for the open part, or 0 when none is; flushPending uses this to decide when
     * to start a new part.
     */
    public final long getAvailableSize() {
        if (recordStore != null) {
            try {
                return recordStore.getSizeAvailable();
            } catch (RecordStoreNotOpenException ex) {
            }
        }
        return 0;        
    }

    /**
     * The header is always record 1; returns null when no store is open or when the read or parse
     * fails.
     */
    private RecordHeader readHeader() {
        if (recordStore == null) return null;
        try {
            RecordHeader h = new RecordHeader();
            h.readHeader(recordStore.getRecord(1));
            return h;
        }
        catch (Exception ex) {
            GpsTrackLive.log((byte) 2, "Track.readHeader Exception: " + ex.getMessage());
        }
        return null;                
    }

    /**
     * Fields not set here keep their defaults from RecordHeader.
     */
    private void writeNewHeader() {
        RecordHeader h = new RecordHeader();
        h.sessionId=PacketBuilder.sessionId;
        h.startTime = startTime;
        writeHeader(h);
    }
  
    private void writeHeader(RecordHeader h) {
        try {
            byte[] rec = h.toBytes();
            if (recordStore!=null) {
                // In an empty store addRecord creates record 1, so the header must be the first
                // record added; after that it is overwritten in place.
                if (recordStore.getNumRecords()==0)
                {
                    recordStore.addRecord(rec,0,rec.length);
                }
                else
                {
                    recordStore.setRecord(1, rec, 0, rec.length);
                }
            }
            else {
                GpsTrackLive.log((byte) 2, "TrackStore.writeHeader mRecordStore is null");
            }
            
        }
        catch (Exception ex) {
            GpsTrackLive.log((byte) 2, "Track.writeHeader Exception: " + ex.getMessage());
        }
    }

    /**
     * pointCount counts every point added, and savedCount counts only those written to a store.
     */
    public final void addPoint(int tm, FieldElement longti, FieldElement lati, short elev) {
        startTime = tm;
        // The first point writes the header before any block, so the header becomes record 1 of
        // part 0.
        if (pointCount == 0) {
            writeNewHeader();
        }
        pendingRecords[bufferedCount] = PacketEncoder.encodePoint(tm,longti,lati,elev);
        ++bufferedCount;
        // Once 30 points are buffered they are written as one record, and savedCount grows by the
        // number actually written, which is 0 on failure.
        if (bufferedCount>=pointsPerBlock) {
            savedCount += flushPending();
        }
        ++pointCount;
    }
  
    /**
     * Writes the buffered points as one record and returns how many were written. An empty buffer
     * returns 0. With no store, or on a write failure, the buffered points are dropped and 0 is
     * returned, so they never reach savedCount.
     */
    private int flushPending() {
        int np=bufferedCount;
        if (np==0) return 0;
        try {
            if (recordStore==null) {
                bufferedCount=0;
                return 0;
            }
            // The first byte of the block is its point count, at most 30, so it fits in one byte.
            byte[] hdr = new byte[1];
            hdr[0] = (byte)(((int) np) & 0xFF);
            byte[] rec = PacketEncoder.encodeBlock(hdr, pendingRecords, np);
            recordStore.addRecord(rec,0,rec.length);
        }
        catch (Exception ex) {
            GpsTrackLive.log((byte) 2, "Track.flushToRMS Exception: " + ex.getMessage());
            bufferedCount=0;
            return 0;
        }
        // The counters change only after the record was actually added.
        bufferedCount=0;
        this.recordCount++;
        this.recordsSinceReopen++;
        
        // Every recordsPerReopen records the store is cycled. When free space falls below
        // (30*12+100)*5 = 2300 bytes, the next part is started instead.
        if (recordsSinceReopen >= this.recordsPerReopen){
            //periodically close and reopen the store
            try {
                // Set when a new part is started, so that its header is written once the part is
                // open.
                boolean updateHeader = false;
                if (this.getAvailableSize()  < ( pointsPerBlock * 12 + 100) * recordsPerReopen){
                    //close previous part
                    recordStore.closeRecordStore();
                    
                    GpsTrackLive.log((byte) 4,"Track.flushToRMS will open new Part");
                    //update previous part header
                    recordStore = RecordStore.openRecordStore(trackName, true);
                    RecordHeader  h = readHeader();
                    h.partCount++; //number of parts now
                    // The caller adds np to savedCount only after this method returns, so np is
                    // added here to include the block just written.
                    h.pointCount = savedCount + np;
                    writeHeader(h);
                    recordStore.closeRecordStore();
                    
                    //open new part
                    partCount++;
                    updateHeader=true;
                } else{
                    recordStore.closeRecordStore();
                }
                
                
                
                // Reopens the same part, or the next one when partCount was advanced above.
                recordStore = RecordStore.openRecordStore(currentStoreName(), true);
                if (updateHeader){
                    // The new part's header must be its record 1, so it is written before any
                    // block goes in.
                    writeNewHeader();
                }
                recordsSinceReopen = 0;
            }
            catch (RecordStoreException ex) {
                // Reached when closing or reopening fails; open() tries the current part's store
                // again.
                GpsTrackLive.log((byte) 2, "Track.writeRecord Exception while close-reopen: " + ex.getMessage());
                open(); // the next blocks go to an open store, not to the closed one
                recordsSinceReopen = 0;
            }
            
            
        }
        return np;
    }

    
    /**
     * Opens one part without creating it and returns 12 values: records, size in bytes, first and
     * last point time, their difference, then the header's session id, status, track id and start
     * time, the number of points found in blocks, and the header's part and point counts. If the
     * store is missing, the fields not yet read stay zero or at header defaults. An unreadable
     * header returns all zeros.
     */
    private int[] getPartInfo(int partNum) {
        int[] a = new int[12];
        int n=0;
        int size=0;
        int fPoint=0;
        int lPoint=0;
        int duration=0;
        int contentSize=0;
        RecordStore tracks = null;
        RecordHeader h = new RecordHeader();
        try {
            n = (tracks=RecordStore.openRecordStore(storeNameFor(partNum), false)).getNumRecords();
            size = tracks.getSize();
            
            if (!h.readHeader(tracks.getRecord(1))) {
                tracks.closeRecordStore();
                return a;
            }
            //read first delta n get the first time
            if (n>1) {
                GpsPoint p = new GpsPoint();
                byte[] rec = tracks.getRecord(2);

                RecordReader fh = new RecordReader(rec);
                // The first point of record 2 is the earliest point of the part.
                p.parse(fh.nextPoint());
                fPoint = p.time;
                //read last record and get the last time
                try {
                    rec = tracks.getRecord(n);
                    fh = new RecordReader(rec);
                    // Blocks are read as one count byte followed by 12 bytes per point, so the
                    // last point starts at 1 + li*12. A full block of 30 has li 29, and its last
                    // point is at bytes 349 to 360.
                    int li = fh.pointCount-1; //last index
                    fh.readIndex = li;
                    byte[] b = new byte[12];
                    
                    short k=(short)(1+li*12);
                    for(short i=0; i<12; i++) 
                        b[i] = fh.data[k+i];
                    fh.readIndex++;
                    
                    p.parse(b);
                    lPoint = p.time;
                }
                catch (Exception ex) {
                    GpsTrackLive.log((byte) 2, "Track.getPartInfo Exception in getting lastTM: " + ex.getMessage());
                }
                // Every block but the last is taken as full: with 5 records, 3 blocks count as 90
                // points, plus the points in the last one.
                contentSize = (n-2)*pointsPerBlock + fh.pointCount;
            }
            // Stays 0 when the part has no blocks, since both times stay 0.
            duration = lPoint-fPoint;
            tracks.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            GpsTrackLive.log((byte) 2, "Track.getPartInfo RecordStoreException : " + ex.getMessage());
            if (tracks!=null) {
                try {tracks.closeRecordStore();} catch (Exception e) {};
            }
        }
        a[0] = n;
        a[1] = size;
        a[2] = fPoint;
        a[3] = lPoint;
        a[4] = duration;
        a[5] = h.sessionId;
        a[6] = h.status;
        a[7] = h.trackId;
        a[8] = h.startTime;
        a[9] = contentSize;
        a[10] = h.partCount;
        a[11] = h.pointCount;
        return a;
    }
  
    /**
     * The instance is never opened; getPartInfo opens each part by name on its own.
     */
    public static int[] getStoreInfo(String storeName) {
        TrackStore t = new TrackStore(storeName);
        return t.getTotalInfo();
    }

    /**
     * Reads part 0 first and takes the part count from its header, then reads parts 1 up to that
     * count. Record counts, sizes and block point counts are summed. The first time comes from
     * part 0 and the last time from the last part that has one, and the duration is recomputed at
     * the end. All other header fields come from part 0 only.
     */
    public final int[] getTotalInfo() {
      int numParts = 0;
      int p = 0;
      int[] allInfo = new int[12];
      do {
          int[] a = getPartInfo(p);
          if (p == 0) {
              allInfo = a;
              numParts = a[10];
          }
          else {
              allInfo[0] += a[0];
              allInfo[1] += a[1];
              // A part with no blocks has a last time of 0 and must not overwrite a real one.
              if (a[3]>0) allInfo[3] =  a[3]; //lastTime
              allInfo[9] += a[9];
          }
          ++p;
      } while (p<=numParts);
      allInfo[4] = allInfo[3]-allInfo[2];
      return allInfo;
    }

}
