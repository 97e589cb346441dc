/*
 * A recent-suggestions provider that stores query text only. AUTHORITY must equal the authority
 * declared for the provider, and callers that save or clear queries use the same AUTHORITY and
 * MODE.
 */
package com.dalleren.guidatv;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries, saved by SearchableActivity and cleared from the settings.
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.dalleren.guidatv.no.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
