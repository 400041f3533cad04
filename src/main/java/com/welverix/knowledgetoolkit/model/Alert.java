/*
 * Holds one scheduled alert under a Title and converts it to and from a tag-delimited text form.
 * The alert records when it starts, how it repeats, what it presents, and its header and footer
 * text. setTags builds the Alert-specific separators once at class load. getJson writes the
 * alert's own fields with those separators and setJson reads them back. setCommonJson takes an
 * outer wrapper whose "type" property must name Alert before it hands the "this" part to setJson.
 * checkAllowed reads name/value rows from a SQLite database to decide whether the alert may fire
 * now.
 */
package com.welverix.knowledgetoolkit.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welverix.knowledgetoolkit.ui.fragment.SettingFragment;
import com.welverix.knowledgetoolkit.ui.preference.TimePickerPreference;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class Alert extends InfoBase{

    private String currentItemUid = "";
    private long uid;
    private long startTime;
    private long currentExecutionTime = 0;
    /**
     * Holds one of the repeat codes below; the code is also the index of its label in REPEATS.
     */
    private int alertRepeat = Alert.ONLY_ONCE;
    /**
     * Holds BOTH, STUDY_CONTENTS or QUESTIONS, and each of these equals the index of its label in
     * TYPES.
     */
    private int alertType = Alert.STUDY_CONTENTS;
    private String header = "";
    private String footer = "";
    private boolean mute = false;
    private boolean show = true;

    public static final int STUDY_CONTENTS = 1;
    public static final int QUESTIONS = 2;
    public static final int BOTH = 0;

    /**
     * Labels indexed by type code: BOTH (0) gives "Both", STUDY_CONTENTS (1) gives "Knowledge
     * Contents" and QUESTIONS (2) gives "Questions".
     */
    public static final String[] TYPES = {"Both", "Knowledge Contents", "Questions"};

    public static final int ONLY_ONCE = 0;
    public static final int EVERY_DAY = 1;
    public static final int EVERY_WEEK = 2;
    public static final int EVERY_MONTH = 3;
    public static final int EVERY_YEAR = 4;
    /**
     * checkAllowed treats any code at or above EVERY_HOUR as an hourly repeat, which covers each
     * hour-interval label in REPEATS.
     */
    public static final int EVERY_HOUR = 5;

    /**
     * Labels indexed by repeat code. From EVERY_HOUR on, code n means every n - 4 hours: 7 gives
     * "Repeat Every 3 Hours" and 16 gives every 12 hours.
     */
    public static final String[] REPEATS = {
            "Only Once",
            "Repeat Every Day",
            "Repeat Every Week",
            "Repeat Every Month",
            "Repeat Every Year",
            "Repeat Every Hour",
            "Repeat Every 2 Hours",
            "Repeat Every 3 Hours",
            "Repeat Every 4 Hours",
            "Repeat Every 5 Hours",
            "Repeat Every 6 Hours",
            "Repeat Every 7 Hours",
            "Repeat Every 8 Hours",
            "Repeat Every 9 Hours",
            "Repeat Every 10 Hours",
            "Repeat Every 11 Hours",
            "Repeat Every 12 Hours"
    };

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public long getCurrentExecutionTime() {
        return currentExecutionTime;
    }

    public void setCurrentExecutionTime(long currentExecutionTime) {
        this.currentExecutionTime = currentExecutionTime;
    }

    public String getCurrentItemUid() {
        return currentItemUid;
    }

    public void setCurrentItemUid(String currentItemUid) {
        this.currentItemUid = currentItemUid;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getAlertRepeat() {
        return alertRepeat;
    }

    public void setAlertRepeat(int alertRepeat) {
        this.alertRepeat = alertRepeat;
    }

    public int getAlertType() {
        return alertType;
    }

    public void setAlertType(int alertType) {
        this.alertType = alertType;
    }


    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isMute() {
        return mute;
    }

    /**
     * Returns false only when a block setting in the name_value table covers the current moment.
     * Daily alerts are checked against a per-weekday flag and hourly-interval alerts against a
     * from/to window. Other repeat codes, and any exception while reading, fall through to true.
     */
    public boolean checkAllowed(Context context, SQLiteDatabase db) {
        try {
            Calendar now = Calendar.getInstance();

            System.out.println("getAlertType() : " + getAlertType());
            //block day alert
            if (getAlertRepeat() == EVERY_DAY) {
                boolean dontallow = false;
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives an index from 0 to
                // 6 into PREF_DAILY_BLOCKS. Boolean.parseBoolean is true only for "true" in any
                // case, so a missing row or any other text leaves the alert allowed.
                Cursor cursor = db.rawQuery("SELECT   value FROM name_value where name  = '" + SettingFragment.PREF_DAILY_BLOCKS[now.get(Calendar.DAY_OF_WEEK) - 1] + "'", null);
                if (cursor.moveToNext()) {
                    dontallow = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                }
                cursor.close();
                System.out.println("dontallow : " + dontallow);
                if (dontallow) return false;
            }
            //block hourly alert
            if (getAlertRepeat() >= EVERY_HOUR) {
                // These defaults apply when no row is stored; TimePickerPreference parses their
                // hour and minute.
                String from = "22:0";
                Calendar fromTime;
                Cursor cursor = db.rawQuery("SELECT   value FROM name_value where name  = 'pref_block_houlry_alerts_from'", null);
                if (cursor.moveToNext()) {
                    from = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                }
                cursor.close();
                System.out.println("from : " + from);

                String to = "6:0";
                Calendar toTime;
                cursor = db.rawQuery("SELECT   value FROM name_value where name  = 'pref_block_houlry_alerts_to'", null);
                if (cursor.moveToNext()) {
                    to = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                }
                cursor.close();
                System.out.println("to : " + to);

                // Both bounds go on today's date: each copies now and replaces only the hour and
                // minute, so its seconds and milliseconds match now's.
                fromTime = Calendar.getInstance();
                fromTime.setTimeInMillis(now.getTimeInMillis());
                fromTime.set(Calendar.HOUR_OF_DAY, TimePickerPreference.getHour(from));
                fromTime.set(Calendar.MINUTE, TimePickerPreference.getMinute(from));

                toTime = Calendar.getInstance();
                toTime.setTimeInMillis(now.getTimeInMillis());
                toTime.set(Calendar.HOUR_OF_DAY, TimePickerPreference.getHour(to));
                toTime.set(Calendar.MINUTE, TimePickerPreference.getMinute(to));
                long time = now.getTimeInMillis();
                boolean allow = true;
                long t1 = fromTime.getTimeInMillis();
                long t2 = toTime.getTimeInMillis();
                // If from is not after to, the block is the same-day span [from, to); equal bounds
                // therefore block nothing. Otherwise the window wraps past midnight and blocks
                // time >= from or time < to. With the defaults 22:00 and 6:00, t1 > t2, so 23:30
                // and 05:00 are blocked and 12:00 is allowed.
                if ((t1 <= t2 && (time >= t1 && time < t2))
                        || (t1 > t2 && (time >= t1 || time < t2))) {
                    allow = false;
                }
                if (!allow) return false;
            }
        } catch (Exception e) {
            // Any failure while reading or parsing is printed, and the alert is still allowed.
            e.printStackTrace();
        }
        return true;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /**
     * Takes an id one past the parent's current child count, for example 4 for a Title with 3
     * children; the alert does not add itself to that list.
     */
    public Alert(Title parent) {
        setId(parent.getChildren().size() + 1);
        setParent(parent);
    }

    /**
     * Separators built from the class's simple name, so each contains "Alert_"; for example,
     * jsonSplit is "<Alert_jsp>".
     */
    private static String jsonSplit;
    private static String propSplit;
    private static String slurSplit;
    private static String tagName;
    private static String valSplit;
    private static String tspSplit;
    private static String cspSplit;
    private static String singlePropSplit;

    /**
     * The static block below runs this at class load, before any parsing or writing. Running it
     * again yields the same strings, since they depend only on the class name.
     */
    public static void setTags() {
        tagName = Alert.class.getSimpleName() + "_";
        jsonSplit = "<" + tagName + "jsp>";
        propSplit = "<::" + tagName + "::>";
        valSplit = "<" + tagName + "vssp>";
        slurSplit = "<" + tagName + "fsp>";
        tspSplit = "<" + tagName + "tsp>";
        cspSplit = "<" + tagName + "csp>";
        singlePropSplit = "<:" + tagName + ":>";
    }

    static {
        setTags();
    }

    /**
     * Drops the first and last character, splits the rest on jsonSplit, and splits each piece into
     * key and value on propSplit. "type" must come first: any property before it throws, and a
     * type other than "Alert" throws at once. "this" goes to setJson. A "children" value loses its
     * outer characters; if nothing is left it is skipped, otherwise the current child list is
     * cleared.
     */
    @Override
    public void setCommonJson(String commonJson) throws InterruptedException, Exception {

        boolean isValidExported = false;

        String[] propertiesArray = StringUtils.splitByWholeSeparator(commonJson.substring(1, commonJson.length() - 1), jsonSplit);

        for (String property : propertiesArray) {
            String[] detailsArray = StringUtils.splitByWholeSeparator(property, propSplit);
            // Only the key loses its quotes here; the value passes through InfoBase.validateValue.
            detailsArray[0] = detailsArray[0].replace("\"", "");
            String value = InfoBase.validateValue(detailsArray);

            if (detailsArray[0].equals("type")) {
                if (value.equals(this.getClass().getSimpleName())) {
                    isValidExported = true;
                } else {
                    throw new Exception("Not a valid exported Alert");
                }
            } else if (detailsArray[0].equals("this")) {
                this.setJson(value);
            } else if (detailsArray[0].equals("children")) {
                String itemsValue = value.substring(1, value.length() - 1);
                if (itemsValue.length() == 0)
                    continue;
                getChildren().clear();
            }
            if (!isValidExported) {
                throw new Exception("Not a valid wxported alert");
            }
        }
    }

    /**
     * Reverses getJson: after the braces are dropped, properties split on tspSplit and each key
     * splits from its value on singlePropSplit. Unknown keys are ignored, and a number field whose
     * text does not parse throws NumberFormatException.
     */
    @Override
    public void setJson(String thisJson) throws InterruptedException {
        String[] propertiesArray = StringUtils.splitByWholeSeparator(thisJson.substring(1, thisJson.length() - 1), tspSplit);
        for (String property : propertiesArray) {
            String[] detailsArray = StringUtils.splitByWholeSeparator(property, singlePropSplit);
            detailsArray[0] = detailsArray[0].replace("\"", "");
            String value = InfoBase.validateValue(detailsArray);
            if (detailsArray[0].equals("id")) {
                setId(Integer.parseInt(value));
            } else if (detailsArray[0].equals("uid")) {
                setUid(Long.parseLong(value));
            } else if (detailsArray[0].equals("currentItemUid")) {
                setCurrentItemUid(value);
            } else if (detailsArray[0].equals("currentExecutionTime")) {
                setCurrentExecutionTime(Long.parseLong(value));
            } else if (detailsArray[0].equals("startTime")) {
                setStartTime(Long.parseLong(value));
            } else if (detailsArray[0].equals("alertRepeat")) {
                setAlertRepeat(Integer.parseInt(value));
            } else if (detailsArray[0].equals("alertType")) {
                setAlertType(Integer.parseInt(value));
            } else if (detailsArray[0].equals("name")) {
                setName(value);
            } else if (detailsArray[0].equals("header")) {
                setHeader(value);
            } else if (detailsArray[0].equals("footer")) {
                setFooter(value);
            } else if (detailsArray[0].equals("mute")) {
                setMute(Boolean.parseBoolean(value));
            } else if (detailsArray[0].equals("show")) {
                setShow(Boolean.parseBoolean(value));
            }
        }
    }

    /**
     * Writes each field in a fixed order as key, then singlePropSplit spelled inline, then value,
     * then tspSplit, with no separator after the last property. Name, header and footer are
     * quoted, and a null header or footer is written as empty. For id 3 the text begins
     * {"id"<:Alert_:>3<Alert_tsp>.
     */
    @Override
    public String getJson() throws InterruptedException {
        StringBuffer jsonBuffer = new StringBuffer();
        jsonBuffer.append("{")
                .append("\"id\"" + "<" + ":" + tagName + ":>" + getId() + tspSplit)
                .append("\"uid\"" + "<" + ":" + tagName + ":>" + getUid() + tspSplit)
                .append("\"currentItemUid\"" + "<" + ":" + tagName + ":>" + getCurrentItemUid() + tspSplit)
                .append("\"currentExecutionTime\"" + "<" + ":" + tagName + ":>" + getCurrentExecutionTime() + tspSplit)
                .append("\"name\"" + "<" + ":" + tagName + ":>" + "\"" + getName() + "\"" + tspSplit)
                .append("\"header\"" + "<" + ":" + tagName + ":>" + "\"" + (getHeader() == null ? "" : getHeader()) + "\"" + tspSplit)
                .append("\"footer\"" + "<" + ":" + tagName + ":>" + "\"" + (getFooter() == null ? "" : getFooter()) + "\"" + tspSplit)
                .append("\"mute\"" + "<" + ":" + tagName + ":>" + isMute() + tspSplit)
                .append("\"startTime\"" + "<" + ":" + tagName + ":>" + getStartTime() + tspSplit)
                .append("\"alertRepeat\"" + "<" + ":" + tagName + ":>" + getAlertRepeat() + tspSplit)
                .append("\"alertType\"" + "<" + ":" + tagName + ":>" + getAlertType() + tspSplit)
                .append("\"show\"" + "<" + ":" + tagName + ":>" + isShow())
                .append("}");
        return jsonBuffer.toString();
    }
}
