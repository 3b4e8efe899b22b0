/*
 * Orders RecordStore records by decoding their bytes as default-encoding strings and comparing
 * them with String.compareTo, mapping the sign onto the EQUIVALENT, PRECEDES and FOLLOWS
 * constants.
 */
import javax.microedition.rms.RecordComparator;

// Comparatore per l'ordinamento degli oggetti in un RecordStore

final class RecordStringComparator implements RecordComparator {

    public int compare(byte[] rec1, byte[] rec2) {
        String record1 = new String(rec1);
        String record2 = new String(rec2);
        int result = record1.compareTo(record2);
        if (result == 0) {
            return RecordComparator.EQUIVALENT;
        } else if (result < 0) {
            return RecordComparator.PRECEDES;
        } else {
            return RecordComparator.FOLLOWS;
        }
    }

}
