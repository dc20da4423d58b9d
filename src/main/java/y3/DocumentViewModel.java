package y3;

import com.belnenex.mirror.MirrorManager;
import com.zalletia.belnenex.ContextApp;

/**
 * The link state the document browser checks before it sends.
 */
public class DocumentViewModel {
    private final ContextApp app;

    DocumentViewModel(ContextApp app) {
        this.app = app;
    }

    public boolean isConnected() {
        return app.getSocket() != null && !app.getSocket().isClosed();
    }

    /**
     * Whether this phone's screen is being cast to the receiver.
     */
    public boolean isCasting() {
        return MirrorManager.getInstance().isRunning();
    }
}
