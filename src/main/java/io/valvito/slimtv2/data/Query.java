/*
 * Builds queries over the local Parse datastore. The constructor picks the class and restricts the
 * query to pinned objects; the filter and order methods mutate the one ParseQuery and return this
 * for chaining; first, find and count run it either synchronously or in the background. Results
 * come back wrapped as Data, and null listeners are ignored.
 */
package io.valvito.slimtv2.data;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final ParseQuery<ParseObject> parseQuery;

    public static Query instance(String subclass) {
        return new Query(subclass);
    }

    public Query(String subclass) {
        parseQuery = new ParseQuery<>(subclass);
        // Only objects pinned through Data.save() are visible to these queries.
        parseQuery.fromLocalDatastore();
    }

    /**
     * Throws when no object matches, because getFirst reports that case as a ParseException.
     */
    public Data first() throws Exception {
        return Data.wrap(parseQuery.getFirst());
    }

    /**
     * A missing match reaches the listener as a null Data together with the exception, through
     * Data.wrap.
     */
    public void first(final OnFirstListener cb) {
        parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (cb != null) {
                    cb.onFirst(Data.wrap(object), e);
                }
            }
        });
    }

    /**
     * A failed find comes with a null list; the listener then gets an empty list and the error.
     */
    public void find(final OnFindListener cb) {
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (cb != null) {
                    cb.onFind(objects == null ? new ArrayList<Data>() : Data.wrap(objects), e);
                }
            }
        });
    }

    /**
     * Errors are printed and turned into an empty list, so callers can't tell a failure from
     * having no match.
     */
    public ArrayList<Data> find() {
        ArrayList<Data> list;

        try {
            list = Data.wrap(parseQuery.find());
        } catch (ParseException e) {
            e.printStackTrace();
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * Unlike find(), this passes the error on to the caller.
     */
    public int count() throws ParseException {
        return parseQuery.count();
    }

    public void count(final OnCountListener cb) {
        parseQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                if (cb != null) {
                    cb.onCount(i, e);
                }
            }
        });
    }

    /**
     * Each call adds to the same query, so a Query instance keeps every condition set on it.
     */
    public Query equal(String field, String data) {
        parseQuery.whereEqualTo(field, data);
        return this;
    }

    public Query matches(String field, String data, String modifier) {
        parseQuery.whereMatches(field, data, modifier);
        return this;
    }

    public Query ascending(String field) {
        parseQuery.addAscendingOrder(field);
        return this;
    }

    public Query descending(String field) {
        parseQuery.addDescendingOrder(field);
        return this;
    }

    public static interface OnFirstListener {
        void onFirst(Data obj, Exception e);
    }

    public static interface OnFindListener {
        void onFind(List<Data> list, Exception e);
    }

    public static interface OnCountListener {
        void onCount(int count, Exception e);
    }
}
