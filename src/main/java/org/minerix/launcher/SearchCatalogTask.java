package org.minerix.launcher;

import android.content.Context;

// Runnable that forwards its captured values to SearchCatalog.
public final class SearchCatalog$$ExternalSyntheticLambda5 implements Runnable {
    /**
     * Captured values, kept in the same order in which run() passes them on.
     */
    public final int intValue;
    public final Context context;
    public final String firstText;
    public final boolean flag;
    public final String secondText;
    public final Provider provider;
    public final String thirdText;

    public SearchCatalog$$ExternalSyntheticLambda5(int intValue, Context context, String firstText, boolean flag, String secondText, Provider provider, String thirdText) {
        this.intValue = intValue;
        this.context = context;
        this.firstText = firstText;
        this.flag = flag;
        this.secondText = secondText;
        this.provider = provider;
        this.thirdText = thirdText;
    }

    @Override
    public final void run() {
        SearchCatalog.runLambda(this.intValue, this.context, this.firstText, this.flag, this.secondText, this.provider, this.thirdText);
    }
}
