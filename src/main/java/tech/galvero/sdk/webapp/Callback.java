package tech.galvero.sdk.webapp;

/**
 * Called with the URL of a page that has finished loading.
 */
public interface Callback {
    void execute(String url);
}
