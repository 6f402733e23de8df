/*
 * Packs seven arguments into final fields at construction so that a later run call passes them,
 * unchanged and in constructor order, to SearchCatalog.runTask.
 */
package org.minerix.launcher;

import android.content.Context;

// Runnable that forwards its captured values to SearchCatalog.
public final class SearchCatalogTask implements Runnable {
    /**
     * Fields are public and final, so callers may read the captured arguments but cannot change
     * what run will pass.
     */
    public final int generation;
    public final Context app;
    public final String account;
    public final boolean force;
    public final String key;
    public final Provider provider;
    public final String kind;

    public SearchCatalogTask(int generation, Context app, String account, boolean force, String key, Provider provider, String kind) {
        this.generation = generation;
        this.app = app;
        this.account = account;
        this.force = force;
        this.key = key;
        this.provider = provider;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SearchCatalog.runTask(this.generation, this.app, this.account, this.force, this.key, this.provider, this.kind);
    }
}
