package onebit.wallet;

/** JNI bridge to the native zero-knowledge prover (libonebit_prover.so). */
final class NativeProver {
    /** Null when the library loaded, else what loading it threw. */
    static final Throwable loadError;

    static {
        Throwable err = null;
        try { System.loadLibrary("onebit_prover"); } catch (Throwable t) { err = t; }
        loadError = err;
    }

    /** Proves circuitJson on the newline-separated witness with the SRS at srsPath. Returns a 4-byte
     *  big-endian count of public fields, the 32-byte big-endian fields, then the proof. */
    static native byte[] prove(String circuitJson, String witness, String srsPath, boolean flag);

    private NativeProver() {}
}
