/*
 * Stores recent search queries for search suggestions, using the class's canonical name as its
 * authority and a query-only database mode.
 */
package com.lorlerix.iptv;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSugestionProvider extends SearchRecentSuggestionsProvider
{
    public final static String AUTHORITY=RecentSugestionProvider.class.getCanonicalName();
    public final static int MODE= SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;
    public RecentSugestionProvider(){
        setupSuggestions(AUTHORITY,MODE);
    };
}
