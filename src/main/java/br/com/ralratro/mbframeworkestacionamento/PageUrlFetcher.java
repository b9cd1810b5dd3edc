/*
 * Gets a URL from the activity's sendInvoice and, 200 ms later, posts PageLoadRunnable, which
 * reads pageUrl to pass it on.
 */
package br.com.ralratro.mbframeworkestacionamento;

public final class PageUrlFetcher implements Runnable {
    public String pageUrl;
    public final AsyncTaskRunner host;

    public PageUrlFetcher(AsyncTaskRunner runner) {
        host = runner;
    }

    @Override
    public final void run() {
        pageUrl = host.activity.sendInvoice();
        // pageUrl is set before this post, so PageLoadRunnable reads the stored value.
        host.mainHandler.postDelayed(new PageLoadRunnable(this), 200L);
    }
}
