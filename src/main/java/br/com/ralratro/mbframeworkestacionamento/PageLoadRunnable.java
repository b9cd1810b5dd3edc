package br.com.ralratro.mbframeworkestacionamento;

public final class PageLoadRunnable implements Runnable {
    public final PageUrlFetcher task;

    public PageLoadRunnable(PageUrlFetcher fetcher) {
        task = fetcher;
    }

    /**
     * Moves to the UI thread so the fetched URL reaches handleTicketCode there.
     */
    @Override
    public final void run() {
        final AsyncTaskRunner runner = task.host;
        final String url = task.pageUrl;
        runner.activity.runOnUiThread(new ShowMessageRunnable(runner, url));
    }
}
