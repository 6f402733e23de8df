/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): the base of the app's own data
 * sources. media3 reports the transfer hooks to transfer listeners (bandwidth metering); the stand-in
 * has no listeners, so the hooks do nothing.
 */
package androidx.media3.datasource;

public abstract class BaseDataSource implements DataSource {
    /** isNetwork only tells the (absent) transfer listeners whether bytes cross the network. */
    protected BaseDataSource(boolean isNetwork) {}

    protected final void transferInitializing(DataSpec dataSpec) {}

    protected final void transferStarted(DataSpec dataSpec) {}

    protected final void bytesTransferred(int bytes) {}

    protected final void transferEnded() {}
}
