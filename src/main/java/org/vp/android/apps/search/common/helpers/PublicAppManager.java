/*
 * Process-wide singleton that wraps KeywordText reads and writes in DataHelper. Each method opens
 * its own DataHelper from the given context, runs one query or change, closes it and returns any
 * result. No connection is kept between calls.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;

import java.util.ArrayList;

import org.vp.android.apps.search.common.model.KeywordText;

public class PublicAppManager {
    private static PublicAppManager ourInstance = new PublicAppManager();
    private static final String _TAG = PublicAppManager.class.getName();

    public static PublicAppManager getInstance() {
        return ourInstance;
    }

    private PublicAppManager() {
        // private to force the getInstance() method above
    }

    // PUBLIC - convenience methods for KeywordText CRUD

    public ArrayList<KeywordText> getKeywordsWithField (Context ctx, String period) {
        VPLog.d(_TAG, "--- Start getKeywordsWithField ---");
        DataHelper db = new DataHelper(ctx);
        // period is passed straight to selectKeywordsWithField as its filter, and the list is
        // returned as DataHelper built it.
        ArrayList<KeywordText> ret =  db.selectKeywordsWithField(period);
        db.close();
        return ret;
    }

    public KeywordText getKeywordByName (Context ctx, String keywordText, String period) {
        VPLog.d(_TAG, "--- Start getKeywordByName ---");
        DataHelper db = new DataHelper(ctx);
        // Both the text and the period go to selectKeywordByName; what comes back when nothing
        // matches is up to DataHelper.
        KeywordText ret = db.selectKeywordByName(keywordText, period);
        db.close();
        return ret;
    }

    public KeywordText getKeywordById (Context ctx, long keywordId) {
        VPLog.d(_TAG, "--- Start getKeywordById ---");
        DataHelper db = new DataHelper(ctx);
        KeywordText ret =  db.selectKeywordById(keywordId);
        db.close();
        return ret;
    }

    public void updateKeyword(Context ctx, KeywordText keywordText) {
        VPLog.d(_TAG, "--- Start getKeywordByName ---");
        DataHelper db = new DataHelper(ctx);
        db.updateKeyword(keywordText);
        db.close();
    }

    public void insertKeyword(Context ctx, KeywordText keywordText) {
        VPLog.d(_TAG, "--- Start insertKeyword ---");
        DataHelper db = new DataHelper(ctx);
        db.addKeywordText(keywordText);
        db.close();
    }

    public int deleteKeyword(Context ctx, long keywordTextId) {
        VPLog.d(_TAG, "--- Start deleteKeyword ---");
        DataHelper db = new DataHelper(ctx);
        // Returns the value reported by deleteKeywordText unchanged, after the connection is
        // closed.
        int ret = db.deleteKeywordText(keywordTextId);
        db.close();
        return ret;
    }
}
