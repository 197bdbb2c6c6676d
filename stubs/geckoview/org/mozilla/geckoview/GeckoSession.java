/*
 * Stand-in for GeckoView's GeckoSession, which no package registry here serves. It renders
 * nothing: it keeps the address it was asked to load, which its GeckoView shows as plain text,
 * and the prompt delegate that answers the server's HTTP auth requests.
 */
package org.mozilla.geckoview;

public class GeckoSession {
    private String uri;
    private PromptDelegate promptDelegate;
    GeckoView view;

    /** Nothing to start: the stand-in runs no engine. */
    public void open(GeckoRuntime runtime) {}

    public void loadUri(String uri) {
        this.uri = uri;
        if (view != null) view.setText(uri);
    }

    public void reload() {
        loadUri(uri);
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public interface PromptDelegate {
        /** A null result leaves the prompt to the engine's default. */
        default GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session, AuthPrompt prompt) {
            return null;
        }

        class AuthPrompt {
            public PromptResponse confirm(String username, String password) {
                return new PromptResponse(username, password);
            }
        }

        /** What the engine sends back to the server. */
        class PromptResponse {
            public final String username, password;

            PromptResponse(String username, String password) {
                this.username = username;
                this.password = password;
            }
        }
    }
}
