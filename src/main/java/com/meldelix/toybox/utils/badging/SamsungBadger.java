package com.meldelix.toybox.utils.badging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Uses the Samsung launcher badge content provider.
 *
 *         <p>
 * Libraries Required:
 * none
 *         <p>
 * Example:
 * SamsungBadger badger = SamsungBadger.getInstance(getContext());
 * badger.setCurrentBadgeCount(notificationDefaultActivity, 42);
 */
public class SamsungBadger {
    private static final String TAG = "SamsungBadger";

    private static SamsungBadger INSTANCE;
    private static final Object lockObj = new Object();

    private final static String CONTENT_URI_RAW = "content://com.sec.badge/apps";
    private final static Uri CONTENT_URI = Uri.parse(CONTENT_URI_RAW);

    private Context mAppContext;

    /**
     * Is OEM specific badging supported on this device.
     */
    private boolean mBadgingSupported;

    private interface SamsungBadgerColumns {
        /**
         * Row id.
         */
        public static final String ID = "_id";

        /**
         * The package name of your application to show badges on.
         */
        public static final String PACKAGE   = "package";

        /**
         * The class that should launch when badge is clicked on. ie: Main activity for your app.
         */
        public static final String CLASS     = "class";

        /**
         * The badge application icon.
         */
        public static final String ICON      = "icon";

        /**
         * The total number of badges to show.
         */
        public static final String BADGECOUNT = "badgecount";

        /**
         * (Seemingly unused)
         */
        public static final String EXTRADATA = "extraData";
    }

    /**
     * Constructor.
     */
    private SamsungBadger(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("You must pass a valid context to use the badger!");
        }

        mAppContext = context.getApplicationContext();

        // Check badging support once up front.
        mBadgingSupported = queryBadgeSupport();
    }


    /**
     * Standard getInstance method following singleton pattern - all access to the protocol
     * should go through this method.
     */
    public static SamsungBadger getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored once the instance
        // exists.
        synchronized (lockObj) {
            if (INSTANCE == null) {
                INSTANCE = new SamsungBadger(context);
            }
        }

        return INSTANCE;
    }


    /**
     * Does OEM specific badging support exist on this device at this point.
     */
    public final boolean supportsBadging() {
        return mBadgingSupported;
    }


    /**
     * Returns current badge count as found in android DB content query. <p>
     *
     * Access relies on Android query success.
     * Errors from the query are swallowed, not thrown.
     *
     * @param iconActivityClass Class for the launch activity to show when badge clicked on. Usually
     *                          your game's main activity (StartScreen). Can not be null.
     *
     * @return The current badge count for the package name and singular launch activity set
     * or 0 if none could be found or an error occurred determining this number.
     */
    public final int getCurrentBadgeCount(Class<?> iconActivityClass) {
        if (iconActivityClass == null) {
            throw new IllegalArgumentException("iconActivityClass must not be null!");
        }

        if(!mBadgingSupported) {
            return 0;
        }

        int returnCount = 0;
        Cursor cursor   = null;

        try {
            /* Query the OS DB. */
            cursor = getCurrentBadgesCursor(iconActivityClass);
            if (cursor != null && cursor.moveToFirst()) {
                // should really only ever be one.
                if (cursor.getCount() > 1) {
                    Log.w(TAG, "Someone else has been manipulating badge count, and likely incorrectly," +
                            " there is more than one entry found, returning first value only");
                }

                // Reads only the first row, so when several rows match, the count reported is
                // whichever the provider returns first.
                returnCount = cursor.getInt(cursor.getColumnIndex(SamsungBadgerColumns.BADGECOUNT));
            }
        }

        catch(Throwable t) {
        }

        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnCount;
    }


    /**
     * Set the total number of badges to display for the given class activity. Clears any badges if 0
     * passed as set count. <p>
     *
     * <p>
     *
     * @param iconActivityClass Class for the launch activity to show when badge clicked on. Usually
     *                          your game's main activity (StartScreen). Can not be null.
     * @param newCount The total number of badges to show for this class for the set package. Any
     *                 positive number allowed (including zero, a more meaningful clear method is
     *                 available aside).
     */
    public final void setCurrentBadgeCount(Class<?> iconActivityClass, int newCount) {
        // Fail early if badging not supported.
        if(!mBadgingSupported) {
            // Returns before argument checks, so on unsupported devices a null class or negative
            // count does not throw.
            return;
        }

        if (iconActivityClass == null) {
            throw new IllegalArgumentException("iconActivityClass must not be null!");
        }

        if (newCount < 0) {
            throw new IllegalArgumentException("newCount must be greater than zero");
        }

        // Zero goes through the clear path, which deletes the row, instead of storing a zero
        // count.
        if (newCount == 0) {
            clearBadgeCount(iconActivityClass);
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(SamsungBadgerColumns.PACKAGE, mAppContext.getPackageName());
        contentValues.put(SamsungBadgerColumns.CLASS, iconActivityClass.getName());
        contentValues.put(SamsungBadgerColumns.BADGECOUNT, newCount);

        try {

            // If > 0 update, otherwise insert, regardless there can only be a single instance of updates
            // accepted
            if (getCurrentBadgeCount(iconActivityClass) > 0) {
                // Values are spliced into the SQL text inside single quotes, so names must not
                // contain a quote character.
                String where = SamsungBadgerColumns.PACKAGE + " = '" + mAppContext.getPackageName() + "'"
                        + " AND " + SamsungBadgerColumns.CLASS + " = '" + iconActivityClass.getName() + "'";

                mAppContext.getContentResolver().update(CONTENT_URI, contentValues, where, null);
            } else {
                mAppContext.getContentResolver().insert(CONTENT_URI, contentValues);
            }
        // TODO: log failures.
        } catch (Throwable t){
        }
    }


    /**
     * Clears ALL badges for ALL games within a package. <p>
     *
     * <p>
     *
     * Access relies on Android query success.
     * Errors from the query are swallowed, not thrown.
     */
    public final void clearAllBadges() {
        clearBadgeCount(null);
    }
    
    /**
     * Clears badges for given class activity. <p>
     * If class name is null, clears all badges for package. <p>
     *
     * <p>
     *
     * Access relies on Android query success.
     * Errors from the query are swallowed, not thrown.
     *
     * @param iconActivityClass Package class for app; may be NULL, in which case all badges cleared.
     */
    public final void clearBadgeCount(Class<?> iconActivityClass) {
        // Fail early if badging not supported.
        if(!mBadgingSupported) {
            return;
        }

        // TODO: add log on fail.
        try {
            // Zero the count before deleting the rows.
            setCountToZero(iconActivityClass);

            StringBuilder where = new StringBuilder();

            where.append(SamsungBadgerColumns.PACKAGE);
            where.append(" = '");
            where.append(mAppContext.getPackageName());
            where.append("'");

            // A null class drops the class filter, so every row for this package is affected.
            if (iconActivityClass != null) {
                where.append(" AND ");

                where.append(SamsungBadgerColumns.CLASS);
                where.append(" = '");
                where.append(iconActivityClass.getName());
                where.append("'");
            }

            mAppContext.getContentResolver().delete(CONTENT_URI, where.toString(), null);
        // TODO: log failures.
        } catch (Throwable t){
        }
    }

    private final void setCountToZero(Class<?> iconActivityClass) {
        Cursor cursor = null;

        // TODO: Log on error?
        try {
            cursor = getCurrentBadgesCursor(iconActivityClass);
            // The update only runs when at least one matching row exists.
            if (cursor != null && cursor.moveToFirst()) {
                // Remember we only ever expect one row, even though would be OEM specific.
                ContentValues contentValues = new ContentValues();
                contentValues.put(SamsungBadgerColumns.BADGECOUNT, 0);

                StringBuilder where = new StringBuilder();

                where.append(SamsungBadgerColumns.PACKAGE);
                where.append(" = '");
                where.append(mAppContext.getPackageName());
                where.append("'");

                if (iconActivityClass != null) {
                    where.append(" AND ");

                    where.append(SamsungBadgerColumns.CLASS);
                    where.append(" = '");
                    where.append(iconActivityClass.getName());
                    where.append("'");
                }

                mAppContext.getContentResolver().update(CONTENT_URI, contentValues, where.toString(), null);
            }
        }
        catch(Throwable t) {

        }

        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null on any failure; callers must check for null and close a non-null cursor.
     */
    private final Cursor getCurrentBadgesCursor(Class<?> iconActivityClass) {
        // Now query our database to get a cursor with current badge values / settings.
        Cursor cursor = null;

        try {
            String[] projection = new String[] {
                    SamsungBadgerColumns.PACKAGE,
                    SamsungBadgerColumns.CLASS,
                    SamsungBadgerColumns.BADGECOUNT,
            };

            StringBuilder where = new StringBuilder();

            where.append(SamsungBadgerColumns.PACKAGE);
            where.append(" = '");
            where.append(mAppContext.getPackageName());
            where.append("'");

            if (iconActivityClass != null) {
                where.append(" AND ");

                where.append(SamsungBadgerColumns.CLASS);
                where.append(" = '");
                where.append(iconActivityClass.getName());
                where.append("'");
            }

            // The selection is built into the string with no argument array, matching the other
            // where clauses in this class.
            cursor = mAppContext.getContentResolver().query(CONTENT_URI, projection, where.toString(), null, null);
        }
        // TODO: log failures.
        catch(Throwable t) {
        }

        return cursor;
    }

    private final boolean queryBadgeSupport() {
        boolean supported = false;

        /* See if we get a non-null/non-exception call */
        Cursor cursor = null;
        try {
            // Support means the provider answered with a non-null cursor; any exception or null
            // result counts as unsupported.
            cursor = mAppContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
            if(cursor != null) {
                supported = true;
            }
        }

        catch(Throwable t) {

        }

        finally {
            if(cursor != null) {
                cursor.close();
            }
        }


        return supported;
    }

}
