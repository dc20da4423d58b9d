package p3;

/**
 * Marks a screen that acts on documents; it declares no member of its own.
 */
public interface OnDocumentActionListener {
}
