package unnamed;

/**
 * A small persistent int store in a record store of its own: the value of key k is the 4-byte
 * record k + 1. The store is opened and closed again around every call, as the game does with
 * its other stores through RecordStoreUtil.
 */
final class RecordData {

    private static final String STORE_NAME = "efgame_data";

    // Keys 0..63; handleTask uses task and task << 1, so at most 62.
    private static final int KEY_COUNT = 64;

    /**
     * A key never written still holds the one-byte record openAndInit creates, and reads as
     * defaultValue.
     */
    static int read(int key, int defaultValue) {
        RecordStoreUtil.openAndInit(STORE_NAME, KEY_COUNT, null);
        byte[] data = RecordStoreUtil.readRecord(key + 1);
        RecordStoreUtil.closeStore();
        if (data == null || data.length != 4) {
            return defaultValue;
        }
        return (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
    }

    static void write(int key, int value) {
        RecordStoreUtil.openAndInit(STORE_NAME, KEY_COUNT, null);
        RecordStoreUtil.writeRecord(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value }, key + 1);
        RecordStoreUtil.closeStore();
    }
}
