package r3;

/**
 * What runs once the receiver's password gate has passed.
 */
public interface OnFileSendListener {
    void onSuccess();
}
