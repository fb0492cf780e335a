/*
 * Wraps the MIDP record store API around one static RecordStore handle. Callers open a store by
 * name, then read or write records by ID starting at 1. Migrating also closes the current handle
 * first. Each method catches and prints its exceptions, so read methods return null on failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * One shared store: opening another name closes the one held here first.
 */
public final class RecordStoreUtil {

    private static RecordStore store;

    /**
     * Seeds an empty store with numRecords one-byte {0} records, so that later setRecord calls on
     * IDs 1 to numRecords find existing records. A store that already has records is left
     * unchanged.
     */
    public static void openAndInit(String recordStoreName, int numRecords, byte[][] initialData) {
        try {
            if( store == null || !store.getName().equals(recordStoreName) ) {
                closeStore();
                store = RecordStore.openRecordStore(recordStoreName, true);
                if( store.getNumRecords() == 0 ) {
                    byte[] defaultRecord = new byte[] { 0 };
                    for( int i = 0; i < numRecords; i++ ) {
                        store.addRecord(defaultRecord, 0, defaultRecord.length);
                    }
                }
            }
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    public static void openAndFill(String recordStoreName, int numRecords) {
        try {
            if( store != null && store.getName().equals(recordStoreName) ) {
                return;
            } else {
                closeStore();
                store = RecordStore.openRecordStore(recordStoreName, true);
                byte[] defaultRecord = new byte[] { 0 };
                if( store.getNumRecords() == 0 ) {
                    // The count here is fixed at 5, and numRecords is not read. An existing store
                    // has records 1 to 5 reset to {0}.
                    for( int i = 0; i < 5; i++ ) {
                        store.addRecord(defaultRecord, 0, defaultRecord.length);
                    }
                } else {
                    for( int i = 0; i < 5; i++ ) {
                        store.setRecord(i + 1, defaultRecord, 0, defaultRecord.length);
                    }
                }
            }
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies each record of oldName, in order, into newName and leaves newName open as the held
     * store. The oldName store is closed but not deleted.
     */
    public static void migrate(String oldName, String newName) {
        try {
            closeStore();
            store = RecordStore.openRecordStore(oldName, true);
            byte[][] records = new byte[store.getNumRecords()][];
            for( int i = 0; i < records.length; i++ ) {
                records[i] = store.getRecord(i + 1);
            }
            store.closeRecordStore();
            store = RecordStore.openRecordStore(newName, true);
            if( store.getNumRecords() == 0 ) {
                for( int i = 0; i < records.length; i++ ) {
                    store.addRecord(records[i], 0, records[i].length);
                }
            } else {
                for( int i = 0; i < records.length; i++ ) {
                    store.setRecord(i + 1, records[i], 0, records[i].length);
                }
            }
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    public static void closeStore() {
        if( store != null ) {
            try {
                store.closeRecordStore();
                // The handle is cleared only after a successful close, so a failed close leaves
                // the old handle held.
                store = null;
                System.gc();
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

    public static void writeRecord(byte[] data, int id) {
        try {
            if( store == null ) {
                return;
            }
            // An empty store gets data appended under the next ID and id is unused. Otherwise
            // record id is overwritten.
            if( store.getNumRecords() > 0 ) {
                store.setRecord(id, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    public static byte[] readRecord(int id) {
        byte[] data = null;
        try {
            // Returns null when no store is open or when it holds no records.
            if( store != null && store.getNumRecords() > 0 ) {
                data = store.getRecord(id);
            }
            return data;
        } catch( Exception ex ) {
            ex.printStackTrace();
            return null;
        }
    }

    public static DataInputStream readStream(int id) {
        try {
            byte[] data = readRecord(id);
            // If readRecord returned null, building the stream throws, and the catch returns null
            // instead.
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch( Exception ex ) {
            ex.printStackTrace();
            return null;
        }
    }
}
