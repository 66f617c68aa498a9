/*
 * Wraps a Parse object behind typed getters and save and delete calls that pin and unpin it in the
 * local datastore. init() must run before any other use: it enables the local datastore,
 * initializes Parse, turns on the automatic user and increments that user's RunCount, which is
 * saved in the background. Each asynchronous method passes the Parse exception, null on success,
 * to an optional OnDoneListener.
 */
package io.valvito.slimtv2.data;

import android.content.Context;

import com.parse.DeleteCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Data {
    private ParseObject obj;

    public static void init(Context ctx) {
        Parse.enableLocalDatastore(ctx);
        Parse.initialize(ctx, "YOUR_PARSE_APPLICATION_ID",
            "YOUR_PARSE_CLIENT_KEY");

        ParseUser.enableAutomaticUser();
        ParseUser.getCurrentUser().increment("RunCount");
        ParseUser.getCurrentUser().saveInBackground();
    }

    public static Data wrap(ParseObject obj) {
        // Maps a null object to null, which Query.first relies on when nothing matches.
        return obj == null ? null : new Data(obj);
    }

    /**
     * The list must not be null, and each entry is wrapped without a null check.
     */
    public static ArrayList<Data> wrap(List<ParseObject> obj) {
        ArrayList<Data> res = new ArrayList<>();

        for (ParseObject o : obj) {
            res.add(new Data(o));
        }

        return res;
    }

    public Data(String dataname) {
        obj = new ParseObject(dataname);
    }

    /**
     * Fetches by id with a blocking query that is not limited to the local datastore, and throws
     * ParseException when the id is not found.
     */
    public Data(String dataname, String id) throws ParseException {
        obj = new ParseQuery<>(dataname).get(id);
    }

    public Data(ParseObject obj) {
        this.obj = obj;
    }

    public String getString(String key) {
        return obj.getString(key);
    }

    public boolean getBoolean(String key) {
        return obj.getBoolean(key);
    }

    public int getInt(String key) {
        return obj.getInt(key);
    }

    /**
     * Narrows the stored int, so values outside the short range wrap: 40000 comes back as -25536.
     */
    public short getShort(String key) {
        return (short) obj.getInt(key);
    }

    public Date getDate(String key) {
        return obj.getDate(key);
    }

    public List<Object> getList(String key) {
        return obj.getList(key);
    }

    public JSONObject getJSONObject(String key) {
        return obj.getJSONObject(key);
    }

    public Object get(String key) {
        return obj.get(key);
    }

    public String getObjectId() {
        return obj.getObjectId();
    }

    public void put(String key, Object value) {
        obj.put(key, value);
    }

    /**
     * Pins on the calling thread and blocks until the object is stored locally.
     */
    public void save() throws Exception {
        obj.pin();
    }

    public void save(final OnDoneListener cb) {
        obj.pinInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (cb != null) {
                    cb.onDone(e);
                }
            }
        });
    }

    public void delete() throws Exception {
        obj.unpin();
    }

    public void delete(final OnDoneListener cb) {
        obj.unpinInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (cb != null) {
                    cb.onDone(e);
                }
            }
        });
    }

    /**
     * Collects the wrapped objects and unpins them all in one call.
     */
    public static void remove(List<Data> list) throws Exception {
        ArrayList<ParseObject> l = new ArrayList<>();

        for (Data d : list) {
            l.add(d.obj);
        }

        ParseObject.unpinAll(l);
    }

    public static void remove(List<Data> list, final OnDoneListener cb) {
        ArrayList<ParseObject> l = new ArrayList<>();

        for (Data d : list) {
            l.add(d.obj);
        }

        ParseObject.unpinAllInBackground(l, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (cb != null) {
                    cb.onDone(e);
                }
            }
        });
    }

    public static abstract class OnDoneListener {
        public abstract void onDone(Exception e);
    }
}
