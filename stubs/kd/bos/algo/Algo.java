// Stand-in of the host platform API (kd.bos): the data set engine; data sets here are plain in-memory lists.
package kd.bos.algo;

public class Algo {
    private Algo() {
    }

    /** Nothing to release: data sets hold their rows in memory. */
    public static void closeAllDataSet() {
        // no open resources
    }
}
