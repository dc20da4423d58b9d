package p3;

/**
 * Receives a background load's result; DocumentLoadTask calls it on the main thread, possibly with
 * null.
 */
public interface OnDocumentLoadedListener<T> {
    void onLoaded(T result);
}
