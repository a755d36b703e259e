/*
 * Static store for settings and progress values, held as key/value tables, with helpers over MIDP
 * record stores. openForRead copies one record into memory and closes its store at once.
 * openForWrite leaves the store and a byte buffer open in shared static fields until closeStores
 * flushes the buffer into the record and closes everything. Because those handles are shared, only
 * one write may be open at a time, and each openForWrite must be followed by closeStores. Only the
 * first four settings are persisted; progress values live in memory only.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameProgress {
   private static RecordStore recordStore;
   private static ByteArrayOutputStream byteBuffer;
   private static DataOutputStream dataOut;
   private static DataInputStream dataIn;
   /**
    * Record number the pending write targets, or -1 when no write is pending.
    */
   private static int recordId;
   public static int currentScene;
   public static int phase;
   public static int selectedIndex;
   public static int[] sceneSelections;
   public static boolean menuDirty;
   public static boolean redrawPending;
   public static boolean dialogShown;
   public static int lastScore;
   public static boolean firstRun;
   /**
    * Row 0 holds keys and row 1 the values at the same index; only keys 13, 12, 11 and 14, the
    * first four, are written to the settings store.
    */
   private static int[][] settingsTable;
   private static int[][] progressTable;

   /**
    * An empty settings store marks a first run and receives the four defaults; otherwise record 1
    * overwrites them. On any error the in-memory values stay as they are.
    */
   public static void loadSettings() {
      try {
         recordStore = RecordStore.openRecordStore("settings", true);
         if(recordStore.getNumRecords() == 0) {
            firstRun = true;
            // openForWrite opens the store again, and closeStores closes it once.
            recordStore.closeRecordStore();
            DataOutputStream out = openForWrite("settings", 1);

            for(int i = 0; i < 4; ++i) {
               out.writeInt(settingsTable[1][i]);
            }

            closeStores();
         } else {
            DataInputStream in = openForRead("settings", 1);

            for(int i = 0; i < 4; ++i) {
               settingsTable[1][i] = in.readInt();
            }

            closeStores();
         }
      } catch(Exception e) {
         closeStores();
      }

   }

   /**
    * Scans the whole key row and keeps the last match, so a key listed twice resolves to its later
    * slot; an unknown key yields -1, and the caller's array access then throws.
    */
   private static int indexOf(int key, int[][] table) {
      int index = -1;

      for(int i = 0; i < table[0].length; ++i) {
         if(table[0][i] == key) {
            index = i;
         }
      }

      return index;
   }

   public static void saveSetting(int key, int value) {
      int index = indexOf(key, settingsTable);
      settingsTable[1][index] = value;
      // Only slots 0 to 3 are saved, and each save rewrites all four ints; other keys change the
      // value for this run only.
      if(index < 4) {
         try {
            DataOutputStream out = openForWrite("settings", 1);

            for(int i = 0; i < 4; ++i) {
               out.writeInt(settingsTable[1][i]);
            }

            closeStores();
         } catch(Exception e) {
            ;
         }
      }

   }

   public static int getSetting(int key) {
      int index = indexOf(key, settingsTable);
      return settingsTable[1][index];
   }

   public static void setProgress(int key, int value) {
      int index = indexOf(key, progressTable);
      progressTable[1][index] = value;
   }

   public static int getProgress(int key) {
      int index = indexOf(key, progressTable);
      return progressTable[1][index];
   }

   public static void setPhase(int phase) {
      // GameMIDlet reads the phase through getPhase to choose the scene.
      GameProgress.phase = phase;
   }

   public static int getPhase() {
      return phase;
   }

   /**
    * Returns null when the store or the record is missing; the stream is also kept in dataIn,
    * which closeStores closes.
    */
   public static DataInputStream openForRead(String name, int recordNumber) {
      recordId = -1;

      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordNumber)));
         store.closeRecordStore();
      } catch(Exception e) {
         dataIn = null;
      }

      return dataIn;
   }

   /**
    * The store stays open in recordStore, and data written to the returned stream reaches it only
    * when closeStores runs; on failure, whatever dataOut already held is returned.
    */
   public static DataOutputStream openForWrite(String name, int recordNumber) {
      try {
         recordId = recordNumber;
         recordStore = RecordStore.openRecordStore(name, true);
         byteBuffer = new ByteArrayOutputStream();
         dataOut = new DataOutputStream(byteBuffer);
      } catch(Exception e) {
         ;
      }

      return dataOut;
   }

   public static void closeStores() {
      try {
         // The pending buffer is flushed while recordStore is still open, which is why this step
         // comes before the store is closed.
         if(byteBuffer != null) {
            flushRecord();
         }

         if(dataOut != null) {
            dataOut.close();
            dataOut = null;
         }

         if(dataIn != null) {
            dataIn.close();
            dataIn = null;
         }

         if(recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
         }
      } catch(Exception e) {
         ;
      }

   }

   private static void flushRecord() {
      try {
         byte[] data = byteBuffer.toByteArray();
         byteBuffer.close();
         byteBuffer = null;
         recordStore.getNextRecordID();

         // If the store has records, the target record is overwritten; an empty store gets its
         // first record added, which RMS numbers 1, matching the record number callers pass.
         if(recordStore.getNumRecords() > 0) {
            recordStore.setRecord(recordId, data, 0, data.length);
         } else {
            recordStore.addRecord(data, 0, data.length);
         }

         recordId = -1;
      } catch(Exception e) {
         ;
      }

   }

   static {
      recordStore = null;
      byteBuffer = null;
      dataOut = null;
      dataIn = null;
      recordId = -1;
      currentScene = 0;
      phase = 0;
      selectedIndex = 0;
      menuDirty = false;
      redrawPending = false;
      dialogShown = false;
      lastScore = 0;
      firstRun = false;
      settingsTable = new int[][]{{13, 12, 11, 14, 18, 21, 26, 38}, {0, 0, 0, 0, 0, 0, 0, 0}};
      // Key 14 appears twice, so lookups resolve to its second slot.
      progressTable = new int[][]{{11, 12, 13, 14, 17, 15, 14, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
   }
}
