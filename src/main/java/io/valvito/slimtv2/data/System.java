/*
 * Keeps the app's favorites, browsing history and thumbnails. Favorites are Parse objects of class
 * favorite, pinned locally through Data and Query. History is a static in-memory list with the
 * newest entry at index 0; it is loaded once from SharedPreferences and written back as a JSON
 * object holding a histories array. Thumbnails are JPEG files named by the MD5 of their source.
 * loadHistory() must have run before getHistory() or removeHistory() is used, since history stays
 * null until then.
 */
package io.valvito.slimtv2.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.lib12.helper.Util;
import android.text.TextUtils;

import io.valvito.slimtv2.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class System {
    public static String TAG = "DB";
    public static String CLASS_FAVORITE = "favorite";
    public static int FAVORITE_LIMIT = 60;
    public static String FIELD_FAVORITE_NAME = "name";
    public static String FIELD_FAVORITE_DATA = "data";
    public static String FIELD_FAVORITE_KEY = "key";
    public static String FIELD_FAVORITE_SOURCE = "source";

    public static String CLASS_SOURCE = "source";
    public static String FIELD_SOURCE_DATA = "data";
    public static String FIELD_SOURCE_CONNECT = "connect";
    public static String FIELD_SOURCE_ERROR = "error";
    public static String FIELD_SOURCE_THUMB = "thumb";

    public static String CLASS_FILE = "file";
    public static String FIELD_FILE_FILE = "file";

    public static String CLASS_HISTORY = "history";
    public static int HISTORY_LIMIT = 50;
    public static String FIELD_HISTORY_DATA = "data";
    public static String FIELD_HISTORY_NAME = "name";
    public static String FIELD_HISTORY_ACTIVE = "active";

    public static String FUNC_SOURCE_HIT = "source_hit";
    public static String FUNC_SOURCE_THUMB = "source_thumb";

    private static HashMap<String, Boolean> cache = new HashMap<String, Boolean>();
    /**
     * Null until loadHistory() succeeds; addHistory keeps it at no more than HISTORY_LIMIT
     * entries.
     */
    private static ArrayList<JSONObject> history = null;

    public static String getFavoriteTitle(Data obj) {
        return obj.getString(FIELD_FAVORITE_NAME);
    }

    /**
     * Runs in the background. The listener gets the first favorite whose data field equals the
     * given string, or null with an exception when none does.
     */
    public static void getFavoriteFromData(String data, Query.OnFirstListener cb) {
        Query q = Query.instance(CLASS_FAVORITE);
        q.equal(FIELD_FAVORITE_DATA, data);
        q.first(cb);
    }

    /**
     * A failed count returns 0, the same as having no favorites.
     */
    public static int getFavoriteTotal() {
        Query q = Query.instance(CLASS_FAVORITE);
        int count;

        try {
            count = q.count();
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }

        return count;
    }

    /**
     * Each favorite gets a random UUID key, and the object is returned before the background pin
     * finishes.
     */
    public static Data createFavorite(String name, String data, final Data.OnDoneListener cb) {
        Data fav = new Data(CLASS_FAVORITE);

        fav.put(FIELD_FAVORITE_NAME, name);
        fav.put(FIELD_FAVORITE_DATA, data);
        fav.put(FIELD_FAVORITE_KEY, UUID.randomUUID().toString());

        fav.save(new Data.OnDoneListener() {
            @Override
            public void onDone(Exception ex) {
                if (cb != null) {
                    cb.onDone(ex);
                }
            }
        });

        return fav;
    }

    /**
     * Keeps the existing key and rewrites only the name and data.
     */
    public static Data saveFavorite(Data fav, String name, String data, final Data.OnDoneListener cb) {
        fav.put(FIELD_FAVORITE_NAME, name);
        fav.put(FIELD_FAVORITE_DATA, data);
        fav.save(new Data.OnDoneListener() {
            @Override
            public void onDone(Exception ex) {
                if (cb != null) {
                    cb.onDone(ex);
                }
            }
        });

        return fav;
    }

    public static void removeFavorite(Data fav, final Data.OnDoneListener cb) {
        fav.delete(new Data.OnDoneListener() {
            @Override
            public void onDone(Exception ex) {
                if (cb != null) {
                    cb.onDone(ex);
                }
            }
        });
    }

    public static void removeFavorite(List<Data> fav, final Data.OnDoneListener cb) {
        Data.remove(fav, cb);
    }

    public static ArrayList<JSONObject> getHistory() {
        return history;
    }

    /**
     * Reads the preferences only on the first successful call. With nothing stored, the default
     * gives an empty list; malformed JSON throws before history is assigned, so history stays
     * null.
     */
    public static void loadHistory(Context ctx) throws JSONException {
        if (history == null) {
            SharedPreferences sharedpreferences = ctx.getSharedPreferences(CLASS_HISTORY,
                    Context.MODE_PRIVATE);
            String json = sharedpreferences.getString(FIELD_HISTORY_DATA, "{histories:[]}");

            JSONArray a = new JSONObject(json).getJSONArray("histories");
            int len = a.length();

            history = new ArrayList<>();

            for (int i = 0; i < len; i++) {
                history.add(a.getJSONObject(i));
            }
        }
    }

    public static synchronized void addHistory(final Context ctx, final String data, final String title, final boolean active) {
        if (data != null && !TextUtils.isEmpty(data) && !(data.startsWith("/") ||
                data.startsWith("file://"))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadHistory(ctx);

                        if (history.size() > 0) {
                            JSONObject last = history.get(0);
                            String lastData = last.getString(FIELD_HISTORY_DATA);

                            // Only the newest entry is compared. Playing the same source twice in
                            // a row updates that entry in place, while returning to an older
                            // source adds a new entry at the top: history B, A plus A gives A, B,
                            // A.
                            if (lastData.equals(data)) {
                                last.put(FIELD_HISTORY_NAME, title);
                                last.put(FIELD_HISTORY_ACTIVE, active);
                                last.put("time", java.lang.System.currentTimeMillis());
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put(FIELD_HISTORY_DATA, data);
                                obj.put(FIELD_HISTORY_NAME, title);
                                obj.put(FIELD_HISTORY_ACTIVE, active);
                                obj.put("time", java.lang.System.currentTimeMillis());
                                history.add(0, obj);
                            }
                        } else {
                            JSONObject obj = new JSONObject();
                            obj.put(FIELD_HISTORY_DATA, data);
                            obj.put(FIELD_HISTORY_NAME, title);
                            obj.put(FIELD_HISTORY_ACTIVE, active);
                            obj.put("time", java.lang.System.currentTimeMillis());
                            history.add(0, obj);
                        }

                        // drop the oldest entry once the limit is exceeded
                        if (history.size() > HISTORY_LIMIT) {
                            history.remove(history.size() - 1);
                        }

                        // Saved after each change; a JSON or load failure above skips both the
                        // change and this save without notice.
                        saveHistory(ctx);
                    } catch (Exception e) {
                    }
                }
            }).run();
        }
    }

    /**
     * JSONObject does not override equals, so only the same instances held in history are removed,
     * such as those returned by getHistory().
     */
    public static void removeHistory(Context ctx, ArrayList<JSONObject> histories) {
        for (JSONObject o : histories) {
            history.remove(o);
        }

        saveHistory(ctx);
    }

    /**
     * Writes the same {histories:[...]} shape that loadHistory() reads; commit() writes
     * synchronously.
     */
    public static void saveHistory(Context ctx) {
        SharedPreferences sharedpreferences = ctx.getSharedPreferences(CLASS_HISTORY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        JSONObject o = new JSONObject();
        try {
            o.put("histories", new JSONArray(history));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.putString(FIELD_HISTORY_DATA, o.toString());
        editor.commit();
    }

    /**
     * Returns false when the history is empty, or when the JSON can't be read or lacks the active
     * flag.
     */
    public static boolean isLastHistoryActive(Context ctx) {
        boolean active = false;

        try {
            loadHistory(ctx);

            if (!history.isEmpty()) {
                JSONObject last = history.get(0);

                active = last.getBoolean(FIELD_HISTORY_ACTIVE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return active;
    }

    /**
     * A null source does nothing. Otherwise the bitmap is written as JPEG at quality 90 to the
     * thumbnail directory under the MD5 of the source, replacing any earlier file.
     */
    public static void setThumbnail(Context ctx, String source, Bitmap bmp) {
        if (source != null) {
            try {
                File file = new File(App.getThumbnailDir(ctx) + "/" +
                        Util.md5(source));

                if (file.exists()) {
                    file.delete();
                }

                FileOutputStream fos = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the same path that setThumbnail() writes, without checking that the file exists; a
     * null source or a failed directory lookup gives an empty string.
     */
    public static String getThumbnail(Context ctx, String source) {
        String s;

        try {
            s = source == null ? "" : App.getThumbnailDir(ctx) + "/" +
                    Util.md5(source);
        } catch (FileNotFoundException e) {
            s = "";
            e.printStackTrace();
        }

        return s;
    }
}
