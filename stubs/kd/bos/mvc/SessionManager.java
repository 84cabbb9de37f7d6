// Stand-in for the host platform's API: the current user's session, holding the open views by page id.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** The view without running its plug-ins; the stand-in runs no form plug-ins, so it is the same view. */
    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }
}
