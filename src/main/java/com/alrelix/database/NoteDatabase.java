/*
 * Keeps the app's local SQLite store: one signed-in user row, per-user unit notes with their file
 * paths and bookmark flag, sample notes keyed by lecture and grade, and cached JSON text. Callers
 * get the shared object through getInstance, which builds it once and opens a writable database
 * through the nested DatabaseHelper; later calls reuse it and ignore the context passed. Each
 * query builds its SQL with String.format, quotes values through quote, reads the first or all
 * rows from a Cursor and closes it. Most methods catch exceptions and answer false, null or an
 * empty string, but the delete methods, getJsonLocalInfo and updateJsonLocal let them reach the
 * caller. Schema changes go through DatabaseHelper.onUpgrade, driven by DB_VERSION.
 */
package com.alrelix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alrelix.log.Logger;
import com.alrelix.vo.NoteUnitItemVo;
import com.alrelix.vo.SampleNoteInfo;
import com.alrelix.vo.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * No table has a primary key or unique constraint, so the match on unit_id, lecture_id and userid
 * is the row identity that the unit note reads and updates agree on.
 */
public class NoteDatabase {

    public static String defaultDbName = "siboong_note";
    /**
     * DatabaseHelper reads dbName when it is constructed, so assigning it afterwards does not
     * change the file already open.
     */
    public static String dbName = defaultDbName;
    /**
     * Raising this above the version stored in an existing file makes SQLiteOpenHelper run
     * onUpgrade on the next getWritableDatabase call.
     */
    public static int DB_VERSION = 2;

    /**
     * Fourteen TEXT columns with no key; IF NOT EXISTS lets the statement run against a file that
     * already has the table, and non-text values written by insertUser come back as text through
     * column affinity.
     */
    private static final String CREATE_USER_TABLE = String.format(
            "CREATE TABLE IF NOT EXISTS %s"
                    + "(" + "%s TEXT" + "," + "%s TEXT" + "," + "%s TEXT" + "," + "%s TEXT" + "," + "%s TEXT" + "," + "%s TEXT" + "," + "%s TEXT" + ","  + "%s TEXT" + ","  + "%s TEXT" + ","  + "%s TEXT" + ","  + "%s TEXT" + ","
                    + "%s TEXT" + "," + "%s TEXT"  + "," + "%s TEXT"
                    + ");",

            "TB_USER_INFO",
            "userid", "userName", "reward", "isAutoLogin","password_change_yn", "grade_code", "nick_name", "profile_img_url","local_a_code","local_a_name","local_b_code","local_b_name","AttendanceCheck",//출석 정보를 체크할 컬럼

            "ReviewMangtoPop"//마켓 리뷰 팝업 여부

    );

    /**
     * Eight columns; rows are looked up by lecture_id together with grade_code, though
     * updateSampleNote matches on lecture_id alone.
     */
    private static final String CREATE_SAMPLE_NOTE_TABLE = String.format(
            "CREATE TABLE IF NOT EXISTS %s"
                    + "(" + "%s TEXT" + "," + "%s TEXT" + "," + "%s TEXT"
                    + "," + "%s TEXT"+ "," + "%s TEXT"
                    + "," + "%s TEXT"+ "," + "%s TEXT"+ "," + "%s TEXT"
                    + ");",

            "TB_SAMPLE_NOTE_INFO",
            "grade_code", "lecture_id", "unit_name","unit_id", "image_localpath","mp3_localpath","note_uri","mp3_uri"
    );

    /**
     * Fifteen columns; the unit note methods read and write them by name, so renaming one here
     * needs the same change in every getColumnIndex and put call.
     */
    private static final String CREATE_UNIT_NOTE_TABLE = String.format(
            "CREATE TABLE IF NOT EXISTS %s"
                    + "(" + "%s TEXT" + "," + "%s TEXT" + "," + "%s TEXT" + "," + "%s TEXT"
                    + "," + "%s TEXT"+ "," + "%s TEXT"
                    + "," + "%s TEXT"+ "," + "%s TEXT" + "," + "%s TEXT"
                    + "," + "%s TEXT"+ "," + "%s TEXT" + "," + "%s TEXT"
                    + "," + "%s TEXT"+ "," + "%s TEXT" + "," + "%s TEXT"
                    + ");",

            "TB_UNIT_NOTE_INFO",
            "userid", "subject_code", "subject_name", "publisher_code", "publisher_name", "grade_code",
            "lecture_id", "unit_name","unit_id", "image_localpath","mp3_localpath","use_bookmark", "sync_data","note_uri", "mp3_uri"
    );

    /**
     * One column per cached JSON kind; these column names are the values callers pass as type or
     * columnName to the JSON methods.
     */
    private static final String CREATE_JSON_LOCAL_TABLE = String.format(
            "CREATE TABLE IF NOT EXISTS %s"
                    + "(" + "%s TEXT" + "," + "%s TEXT" + "," + "%s TEXT" + "," + "%s TEXT" + "," + "%s TEXT"
                    + ");",

            "TB_JSON_LOCAL_INFO", "reward_policy", "member_policy", "learning", "faq_data", "subject_info"
    );

    /**
     * Static, so the constructor and getInstance both overwrite the one context that open uses.
     */
    private static Context context = null;
    /**
     * Built lazily by getInstance and never reset, not even by close.
     */
    private static NoteDatabase instance = null;

    private DatabaseHelper helper;
    /**
     * Null until open succeeds; most readers check it for null and isOpen before querying.
     */
    public SQLiteDatabase database;

    public ArrayList<HashMap<String,String>> items = new ArrayList<>();
    /**
     * Creating an object directly does not open the database; open must still be called, and the
     * context assigned here is the static one shared with every other instance.
     */
    public NoteDatabase(Context context){
        this.context = context;
    }

    /**
     * The first call creates and opens the instance; later calls return it unchanged even with
     * another context, so a failed first open leaves database null until open is called again.
     */
    public static NoteDatabase getInstance(Context context){
        if(instance == null){
            instance = new NoteDatabase(context);
            NoteDatabase.context = context;
            instance.open();
        }
        return instance;
    }

    // Quotes a value as an SQL string literal; null becomes 'null' as before
    private static String quote(Object value){
        // sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so a
        // lecture id of ab'c becomes 'ab''c' and stays one literal.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns null without opening when no context has been set; a failure in getWritableDatabase
     * is only printed, leaving database as it was and still returning this.
     */
    public NoteDatabase open() {
        try {
            if (context == null) return null;
            if (helper == null) {
                // The helper is kept so a later open reuses it instead of creating another.
                helper = new DatabaseHelper(context);
            }
            this.database = helper.getWritableDatabase();
        }catch (Exception e){
            e.printStackTrace();
        }
        return this;
    }

    /**
     * True when TB_USER_INFO holds at least one row; the row's contents are not checked.
     */
    public boolean hasUser(){
        String sql_user_select = String.format("select * from %s", "TB_USER_INFO");
        return hasRows(sql_user_select);
    }

    public boolean hasSampleNote(String lecture_id,String grade_code){
        try{

            if(database == null || !database.isOpen()) return false;

            // A null grade_code is quoted as the text 'null', which does not match a row whose
            // column holds SQL NULL.
            String sql_sample_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s", "TB_SAMPLE_NOTE_INFO","lecture_id",quote(lecture_id),"grade_code",quote(grade_code));
            Cursor c = database.rawQuery(sql_sample_select, null);
            if(c == null) return false;
            if(c.moveToNext()){
                c.close();
                return true;
            }
            c.close();
        }catch (Exception e){

        }
        return false;
    }

    /**
     * Same lookup as existsUnitNote except that the unit id comes from the unit_id field rather
     * than getUnit_id, and errors are swallowed without logging.
     */
    public boolean hasUnitNote(NoteUnitItemVo ninfo){
        try{
            if(database == null || !database.isOpen()) return false;
            String sql_unit_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s AND %s=%s", "TB_UNIT_NOTE_INFO", "unit_id", quote(ninfo.unit_id), "lecture_id", quote(ninfo.lecture_id), "userid", quote(ninfo.userID));
            Cursor c = database.rawQuery(sql_unit_select, null);
            if(c == null) return false;
            if(c.moveToNext()){
                c.close();
                return true;
            }
            c.close();
        }catch (Exception e){

        }
        return false;
    }

    /**
     * Matches a unit note on unit_id, lecture_id and userid; on any exception it logs and returns
     * false, as it also returns false for a closed database.
     */
    public boolean existsUnitNote(NoteUnitItemVo ninfo){
        try{
            if(database == null || !database.isOpen()) return false;
            String sql_unit_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s AND %s=%s", "TB_UNIT_NOTE_INFO", "unit_id", quote(ninfo.getUnit_id()), "lecture_id", quote(ninfo.lecture_id), "userid", quote(ninfo.userID));
            Cursor c = database.rawQuery(sql_unit_select, null);
            if(c == null) return false;
            if(c.moveToNext()){
                c.close();
                return true;
            }
            c.close();
        }catch (Exception e){
            Log.e("ninfo.userID", "Exception");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Overwrites the fields of the passed object with the first matching row and returns that same
     * object. When no row matches the object comes back unchanged, so a non-null result does not
     * prove the row exists; hasUnitNote or existsUnitNote answers that.
     */
    public NoteUnitItemVo loadUnitNote(NoteUnitItemVo ninfo){
        try{
            if(ninfo == null) return null;
            if(database == null || !database.isOpen()) return null;
            String sql_unit_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s AND %s=%s", "TB_UNIT_NOTE_INFO","unit_id",quote(ninfo.getUnit_id()),"lecture_id",quote(ninfo.lecture_id),"userid",quote(ninfo.userID));
            Cursor c = database.rawQuery(sql_unit_select, null);
            if(c == null) return null;
            if(c.moveToNext()){

                // getColumnIndex yields -1 for an unknown column and getString then throws, which
                // the catch below turns into a null result.
                ninfo.userID = c.getString(c.getColumnIndex("userid"));
                ninfo.bookmarkYn = c.getString(c.getColumnIndex("use_bookmark"));
                ninfo.lecture_id = c.getString(c.getColumnIndex("lecture_id"));
                ninfo.grade_code = c.getString(c.getColumnIndex("grade_code"));
                ninfo.subjectName = c.getString(c.getColumnIndex("subject_name"));
                ninfo.publisherName = c.getString(c.getColumnIndex("publisher_name"));
                ninfo.subjectCode = c.getString(c.getColumnIndex("subject_code"));
                ninfo.sync_data = c.getString(c.getColumnIndex("sync_data"));
                ninfo.unit_name = c.getString(c.getColumnIndex("unit_name"));
                ninfo.unit_id = c.getString(c.getColumnIndex("unit_id"));
                ninfo.image_localpath = c.getString(c.getColumnIndex("image_localpath"));
                ninfo.note_uri = c.getString(c.getColumnIndex("note_uri"));
                ninfo.mp3_uri = c.getString(c.getColumnIndex("mp3_uri"));
                // publisher_code is the one unit column not copied back, here and in getUnitNotes
                // alike.
                ninfo.mp3_localpath = c.getString(c.getColumnIndex("mp3_localpath"));
            }
            c.close();
            return ninfo;
        }catch (Exception e){
            Log.e("ninfo.userID", "Exception");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new SampleNoteInfo from the first matching row, or returns null when none matches;
     * grade_code is used only to match and is not copied into the result.
     */
    public SampleNoteInfo getSampleNote(String lecture_id,String grade_code){
        try{

            if(database == null || !database.isOpen()) return null;

            String sql_sample_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s", "TB_SAMPLE_NOTE_INFO","lecture_id",quote(lecture_id),"grade_code",quote(grade_code));
            Cursor c = database.rawQuery(sql_sample_select, null);
            if(c == null) return null;
            SampleNoteInfo ret = null;
            if(c.moveToNext()){
                ret = new SampleNoteInfo();
                ret.lecture_id = c.getString(c.getColumnIndex("lecture_id"));
                ret.unit_name = c.getString(c.getColumnIndex("unit_name"));
                ret.unit_id = c.getString(c.getColumnIndex("unit_id"));
                ret.image_localpath = c.getString(c.getColumnIndex("image_localpath"));
                ret.mp3_localpath = c.getString(c.getColumnIndex("mp3_localpath"));
                ret.note_uri = c.getString(c.getColumnIndex("note_uri"));
                ret.mp3_uri = c.getString(c.getColumnIndex("mp3_uri"));
            }
            c.close();
            return ret;
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Returns the stored mp3 path, an empty string when nothing matches or on error, and null when
     * the matching row holds SQL NULL in that column.
     */
    public String getSampleNoteMp3Path(String lecture_id,String grade_code){
        try{

            if(database == null || !database.isOpen()) return "";

            String sql_sample_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s", "TB_SAMPLE_NOTE_INFO","lecture_id",quote(lecture_id),"grade_code",quote(grade_code));
            Cursor c = database.rawQuery(sql_sample_select, null);
            if(c == null) return "";
            String ret = "";
            if(c.moveToNext()){
                ret = c.getString(c.getColumnIndex("mp3_localpath"));
            }
            c.close();
            return ret;
        }catch (Exception e){

        }
        return "";
    }

    /**
     * Same three-column match as loadUnitNote; a null ninfo throws inside the try and so yields an
     * empty string.
     */
    public String getUnitMp3Path(NoteUnitItemVo ninfo){
        try{

            if(database == null || !database.isOpen()) return "";

            String sql_unit_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s AND %s=%s", "TB_UNIT_NOTE_INFO","unit_id",quote(ninfo.getUnit_id()),"lecture_id",quote(ninfo.lecture_id),"userid",quote(ninfo.userID));
            Cursor c = database.rawQuery(sql_unit_select, null);
            if(c == null) return "";
            String ret = "";
            if(c.moveToNext()){
                ret = c.getString(c.getColumnIndex("mp3_localpath"));
            }
            c.close();
            return ret;
        }catch (Exception e){

        }
        return "";
    }

    /**
     * Reads only the first row the query returns; with no ORDER BY, which row that is among
     * several is not fixed, so keeping a single user needs deleteUser before insertUser.
     */
    public UserInfo getUser(){
        UserInfo ret = null;
        try{

            if(database == null || !database.isOpen()) return null;

            String sql_user_select = String.format("SELECT * FROM %s", "TB_USER_INFO");
            Cursor c = database.rawQuery(sql_user_select, null);
            if(c == null) return null;
            if(c.moveToNext()){
                ret = new UserInfo();
                ret.userid = c.getString(c.getColumnIndex("userid"));
                ret.reward = c.getString(c.getColumnIndex("reward"));
                ret.userName = c.getString(c.getColumnIndex("userName"));
                // insertUser stores a Java boolean, which SQLite keeps as 1 or 0 and this TEXT
                // column hands back as "1" or "0"; only NULL, "1" or any casing of "true" set the
                // flag.
                String yn = c.getString(c.getColumnIndex("isAutoLogin"));

                ret.isAutoLogin = false;
                // The null test comes first so toLowerCase is never reached for a missing value.
                if(yn == null || yn.equals("1") || yn.toLowerCase().equals("true")){
                    ret.isAutoLogin = true;
                }
                yn = c.getString(c.getColumnIndex("password_change_yn"));

                ret.pwdYN = false;
                // Stored the same way as isAutoLogin, so "1", "true" in any case, and NULL set it.
                if(yn == null || yn.equals("1") || yn.toLowerCase().equals("true")){
                    ret.pwdYN = true;
                }

                // AttendanceCheck and ReviewMangtoPop are written by insertUser but not read back
                // here.
                ret .grade_code= c.getString(c.getColumnIndex("grade_code"));
                ret.nick_name= c.getString(c.getColumnIndex("nick_name"));
                ret.profile_img_url= c.getString(c.getColumnIndex("profile_img_url"));

                ret.local_a_code= c.getString(c.getColumnIndex("local_a_code"));
                ret.local_a_name= c.getString(c.getColumnIndex("local_a_name"));

                ret.local_b_code= c.getString(c.getColumnIndex("local_b_code"));
                ret.local_b_name= c.getString(c.getColumnIndex("local_b_name"));
            }
            c.close();
            return ret;
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Removes every user row; database is used without a null check, so this needs a successful
     * open first.
     */
    public void deleteUser(){
        String sql = String.format("DELETE from %s", "TB_USER_INFO");

        if(sql == null)
            return;

        database.execSQL(sql);
    }

    /**
     * Deletes all sample rows for the lecture and grade; exceptions from execSQL reach the caller.
     */
    public void deleteSampleNote(String lecture_id,String grade_code){
        String sql = String.format("DELETE from %s where %s=%s AND %s=%s", "TB_SAMPLE_NOTE_INFO","lecture_id",quote(lecture_id),"grade_code",quote(grade_code));

        if(sql == null)
            return;

        database.execSQL(sql);
    }

    /**
     * Matches on userid, unit_id and grade_code, not the unit_id, lecture_id and userid key used
     * by the lookups and updates, so it removes that unit under every lecture of that grade.
     */
    public void deleteUnitNote(String userid, String unit_id, String grade_code){
        String sql = String.format("DELETE from %s where %s=%s AND %s=%s AND %s=%s", "TB_UNIT_NOTE_INFO","userid",quote(userid),"unit_id",quote(unit_id),"grade_code",quote(grade_code));
        if(sql == null) return;
        database.execSQL(sql);
    }

    /**
     * Clears all of one user's unit notes for a lecture and grade in one statement.
     */
    public void deleteUnitNoteByLecture(String userid, String grade_code, String lecture_id){
        String sql = String.format("DELETE from %s where %s=%s AND %s=%s AND %s=%s", "TB_UNIT_NOTE_INFO","userid",quote(userid),"grade_code",quote(grade_code),"lecture_id",quote(lecture_id));
        if(sql == null) return;
        database.execSQL(sql);
    }

    /**
     * Always adds a new row whatever already exists; insert returns -1 on failure, so ret >= 0
     * means the row was written.
     */
    public boolean insertUser(UserInfo info){
        try{
            if(info == null) return false;
            ContentValues values = new ContentValues();
            values.put("userid", info.userid);
            values.put("reward",info.reward);
            values.put("userName",info.userName);
            // Booleans are stored as 1 or 0, which getUser reads back as "1" or "0".
            values.put("isAutoLogin",info.isAutoLogin);
            values.put("password_change_yn",info.pwdYN);
            // Concatenating with an empty string turns a null grade_code into the text "null"
            // rather than SQL NULL; profile_img_url is handled the same way.
            values.put("grade_code","" + info.grade_code);
            values.put("nick_name",info.nick_name);
            values.put("profile_img_url","" + info.profile_img_url);

            values.put("local_a_code",info.local_a_code);
            values.put("local_a_name",info.local_a_name);

            values.put("local_b_code",info.local_b_code);
            values.put("local_b_name",info.local_b_name);

            values.put("AttendanceCheck",info.mAttendanceCheck);
            values.put("ReviewMangtoPop",info.mMarketReViewCheck);


            long ret = database.insert("TB_USER_INFO", null, values);
            if(ret >= 0) return true;
        }catch (Exception e){

        }
        return false;
    }

    /**
     * Adds a row without looking for one with the same key, so calling it twice leaves duplicates
     * that every later update and delete on that key changes together.
     */
    public boolean insertUnitNote(NoteUnitItemVo info){
        try{
            if(info == null) return false;
            ContentValues values = new ContentValues();

            values.put("userid", info.userID);
            values.put("lecture_id",info.lecture_id);

            values.put("use_bookmark",info.bookmarkYn);

            values.put("subject_code",info.subjectCode);
            values.put("subject_name",info.subjectName);

            values.put("publisher_code",info.publisherCode);
            values.put("publisher_name",info.publisherName);
            values.put("sync_data",info.sync_data);
            values.put("unit_name",info.unit_name);
            values.put("grade_code",info.grade_code);
            values.put("unit_id",info.unit_id);
            // A null image path is stored as the text "null", while the other null fields stay SQL
            // NULL.
            values.put("image_localpath","" + info.image_localpath);
            values.put("note_uri",info.note_uri);
            values.put("mp3_uri",info.mp3_uri);
            values.put("mp3_localpath",info.mp3_localpath);

            long ret = database.insert("TB_UNIT_NOTE_INFO", null, values);
            if(ret >= 0) return true;
        }catch (Exception e){

        }
        return false;
    }

    /**
     * Returns true only when at least one row matched the key; zero matches give false without
     * inserting, so a new unit needs insertUnitNote.
     */
    public boolean updateUnitNote(NoteUnitItemVo info){
        try{
            if(info == null) return false;
            ContentValues values = new ContentValues();

            values.put("userid", info.userID);
            values.put("lecture_id",info.lecture_id);

            values.put("subject_code",info.subjectCode);
            values.put("subject_name",info.subjectName);

            values.put("publisher_code",info.publisherCode);
            values.put("publisher_name",info.publisherName);
            values.put("sync_data",info.getSync_data());
            values.put("unit_name",info.getUnit_name());
            values.put("grade_code",info.grade_code);
            values.put("unit_id",info.getUnit_id());
            // The three key columns are also written into values, so they stay equal to the
            // matched row. The file path and URI columns are left alone; updateUnitNoteFiles
            // writes those. The bookmark is left too: the unit list's item does not know it, and
            // updateUnitBookmark writes it.
            int ret = database.update("TB_UNIT_NOTE_INFO",values,String.format("%s=%s AND %s=%s AND %s=%s","unit_id",quote(info.getUnit_id()),"lecture_id",quote(info.lecture_id),"userid",quote(info.userID)),null);
            if(ret > 0) return true;
        }catch (Exception e){

        }
        return false;
    }

    /**
     * grade_code comes from the argument, not from info, and is the second half of the key that
     * hasSampleNote and getSampleNote match on.
     */
    public boolean insertSampleNote(SampleNoteInfo info, String grade_code){
        try{
            if(info == null) return false;
            ContentValues values = new ContentValues();

            values.put("grade_code",grade_code);
            values.put("lecture_id",info.lecture_id);
            values.put("unit_name",info.unit_name);
            values.put("unit_id",info.unit_id);
            values.put("note_uri",info.note_uri);
            values.put("mp3_uri",info.mp3_uri);
            values.put("image_localpath","" + info.image_localpath);
            values.put("mp3_localpath",info.mp3_localpath);

            long ret = database.insert("TB_SAMPLE_NOTE_INFO", null, values);
            if(ret >= 0) return true;
        }catch (Exception e){

        }
        return false;
    }


    /**
     * Writes only the two local paths and two URIs of the keyed unit note; the row must already
     * exist, since zero updated rows returns false.
     */
    public boolean updateUnitNoteFiles(NoteUnitItemVo info){
        try{
            if(info == null) return false;
            ContentValues values = new ContentValues();
            values.put("image_localpath","" + info.image_localpath);
            values.put("mp3_localpath",info.mp3_localpath);
            values.put("note_uri",info.note_uri);
            values.put("mp3_uri",info.mp3_uri);

            int ret = database.update("TB_UNIT_NOTE_INFO",values,String.format("%s=%s AND %s=%s AND %s=%s","unit_id",quote(info.unit_id),"lecture_id",quote(info.lecture_id),"userid",quote(info.userID)),null);
            if(ret > 0) return true;
        }catch (Exception e){

        }
        return false;
    }

    /**
     * Matches on lecture_id alone, so every sample row for that lecture changes whatever its
     * grade_code; note_uri and mp3_uri are not touched.
     */
    public boolean updateSampleNote(SampleNoteInfo info){
        try{
            if(info == null) return false;
            ContentValues values = new ContentValues();
            values.put("image_localpath","" + info.image_localpath);
            values.put("mp3_localpath",info.mp3_localpath);

            int ret = database.update("TB_SAMPLE_NOTE_INFO",values,String.format("%s=%s","lecture_id",quote(info.lecture_id)),null);
            if(ret > 0) return true;
        }catch (Exception e){

        }
        return false;
    }

    /**
     * bmYN is stored as given, with null becoming the text "null"; getUnitNotes filters bookmarks
     * only for the value "y".
     */
    public boolean updateUnitBookmark(NoteUnitItemVo info,String bmYN){
        try{
            if(info == null) return false;
            ContentValues values = new ContentValues();
            values.put("use_bookmark","" + bmYN);

            int ret = database.update("TB_UNIT_NOTE_INFO",values,String.format("%s=%s AND %s=%s AND %s=%s","unit_id",quote(info.getUnit_id()),"lecture_id",quote(info.lecture_id),"userid",quote(info.userID)),null);
            if(ret > 0) return true;
        }catch (Exception e){

        }
        return false;
    }

    /**
     * resetTables drops and recreates both the sample and the unit note tables, so sample notes
     * are cleared too; nothing happens before open has set database.
     */
    public void recreateUnitNoteTable(){
        if(database != null) {
            if (helper != null) {
                helper.resetTables(database);
            }
        }
    }

    /**
     * Only the sample table is rebuilt; unit notes, user data and JSON text stay.
     */
    public void recreateSampleNoteTable(){
        if(database != null) {
            if (helper != null) {
                helper.resetSampleNoteTable(database);
            }
        }
    }

    /**
     * A subjectCode or gradeCode of "0" means no filter on that column, and use_bookmark filters
     * only when it is exactly "y". Each combination picks one branch: subjectCode "0", gradeCode
     * "3" and use_bookmark "y" match userid, grade_code '3' and use_bookmark 'y'. A null argument
     * throws inside the try and returns null, as a closed database does; no match gives an empty
     * list.
     */
    public ArrayList<NoteUnitItemVo> getUnitNotes(String user_id, String subjectCode, String gradeCode, String use_bookmark){
        try{
            if(database == null || !database.isOpen()) return null;


            String bookmark = "";
            // Any other value, such as "n", leaves bookmark empty and so means no bookmark filter.
            if(use_bookmark.equals("y")){
                bookmark = use_bookmark;
            }
            String sql_unit_select = "";
            if(subjectCode.equals("0") && gradeCode.equals("0") && bookmark.equals("")){//전체 불러오기(최신)
                sql_unit_select = String.format("SELECT * FROM %s where %s=%s", "TB_UNIT_NOTE_INFO","userid",quote(user_id));
            }
            else if(subjectCode.equals("0") && gradeCode.equals("0") && !bookmark.equals("")){//전체 불러오기(북마크)
                sql_unit_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s", "TB_UNIT_NOTE_INFO","userid",quote(user_id),"use_bookmark",quote(bookmark));
            }
            else if(!subjectCode.equals("0") && gradeCode.equals("0") && bookmark.equals("")){//과목별 불러오기(최신)
                sql_unit_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s", "TB_UNIT_NOTE_INFO","userid",quote(user_id),"subject_code",quote(subjectCode));
            }
            else if(!subjectCode.equals("0") && gradeCode.equals("0") && !bookmark.equals("")){//과목별 불러오기(북마크)
                sql_unit_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s AND %s=%s", "TB_UNIT_NOTE_INFO","userid",quote(user_id),"subject_code",quote(subjectCode),"use_bookmark",quote(bookmark));
            }
            else if(subjectCode.equals("0") && !gradeCode.equals("0") && bookmark.equals("")){//학년별 불러오기(최신)
                sql_unit_select = String.format("SELECT * FROM %s where %s=%sAND %s=%s", "TB_UNIT_NOTE_INFO","userid",quote(user_id),"grade_code",quote(gradeCode));
            }
            else if(subjectCode.equals("0") && !gradeCode.equals("0") && !bookmark.equals("")){//학년별 불러오기(북마크)
                sql_unit_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s AND %s=%s", "TB_UNIT_NOTE_INFO","userid",quote(user_id),"grade_code",quote(gradeCode),"use_bookmark",quote(bookmark));
            }
            else if(!subjectCode.equals("0") && !gradeCode.equals("0") && !bookmark.equals("")){//과목 학년 모두 되는 북마크
                sql_unit_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s AND %s=%s AND %s=%s", "TB_UNIT_NOTE_INFO","userid",quote(user_id),"grade_code",quote(gradeCode),"subject_code",quote(subjectCode),"use_bookmark",quote(bookmark));
            }
            else if(!subjectCode.equals("0") && !gradeCode.equals("0") && bookmark.equals("")){//과목 학년 모두 되는 최신
                sql_unit_select = String.format("SELECT * FROM %s where %s=%s AND %s=%s AND %s=%s", "TB_UNIT_NOTE_INFO","userid",quote(user_id),"grade_code",quote(gradeCode),"subject_code",quote(subjectCode));
            }
            else{
                sql_unit_select = String.format("SELECT * FROM %s where %s=%s", "TB_UNIT_NOTE_INFO","userid",quote(user_id));
            }
            Cursor c = database.rawQuery(sql_unit_select, null);
            if(c == null) return null;
            ArrayList<NoteUnitItemVo> list = new ArrayList<>();
            // moveToFirst guards the do-while so an empty cursor adds nothing to the list.
            if(c.moveToFirst()){
                do {
                    NoteUnitItemVo item = new NoteUnitItemVo();
                    item.userID = c.getString(c.getColumnIndex("userid"));
                    item.bookmarkYn = c.getString(c.getColumnIndex("use_bookmark"));
                    item.lecture_id = c.getString(c.getColumnIndex("lecture_id"));
                    item.grade_code = c.getString(c.getColumnIndex("grade_code"));
                    item.subjectName = c.getString(c.getColumnIndex("subject_name"));
                    item.publisherName = c.getString(c.getColumnIndex("publisher_name"));
                    item.subjectCode = c.getString(c.getColumnIndex("subject_code"));
                    item.sync_data = c.getString(c.getColumnIndex("sync_data"));
                    item.unit_name = c.getString(c.getColumnIndex("unit_name"));
                    item.unit_id = c.getString(c.getColumnIndex("unit_id"));
                    item.image_localpath = c.getString(c.getColumnIndex("image_localpath"));
                    item.note_uri = c.getString(c.getColumnIndex("note_uri"));
                    item.mp3_uri = c.getString(c.getColumnIndex("mp3_uri"));
                    item.mp3_localpath = c.getString(c.getColumnIndex("mp3_localpath"));
                    list.add(item);
                }while (c.moveToNext());
            }
            c.close();
            return list;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Owns schema creation and upgrade; its reset methods are also called by the outer class to
     * rebuild note tables on demand.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // A null factory makes SQLiteOpenHelper use its default cursor factory.
            super(context,dbName, null, DB_VERSION);
        }

        public void resetSampleNoteTable(SQLiteDatabase db){
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", "TB_SAMPLE_NOTE_INFO"));
            db.execSQL(CREATE_SAMPLE_NOTE_TABLE);
        }

        /**
         * Every row in both note tables is lost; the user and JSON tables are untouched.
         */
        public void resetTables(SQLiteDatabase db){
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", "TB_SAMPLE_NOTE_INFO"));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", "TB_UNIT_NOTE_INFO"));
            db.execSQL(CREATE_SAMPLE_NOTE_TABLE);
            db.execSQL(CREATE_UNIT_NOTE_TABLE);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_USER_TABLE);
            db.execSQL(CREATE_SAMPLE_NOTE_TABLE);
            db.execSQL(CREATE_UNIT_NOTE_TABLE);
            db.execSQL(CREATE_JSON_LOCAL_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            resetTables(db);
            Logger.log("DB onUpgrade oldVersion : " + oldVersion + ", newVersion : " + newVersion);
            if(oldVersion == 1){
                // 버젼업데이트
                try {
                    Logger.log("DB onUpgrade oldVersion : " + oldVersion + ", newVersion : " + newVersion);
                    db.beginTransaction();
                    db.execSQL("DROP TABLE IF EXISTS TB_USER_INFO");
                    db.execSQL(CREATE_USER_TABLE);
                    db.setTransactionSuccessful();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }

    }

    /**
     * Selects one named column and returns its value from the first row: null when the database is
     * closed, an empty string when the table is empty, and null when that row's column is NULL.
     * Exceptions, such as one from an unknown column, reach the caller.
     */
    public String getJsonLocalInfo(String columnName){
        if(database == null || !database.isOpen()) return null;

        String sql_local_select = String.format("SELECT %s FROM %s",columnName, "TB_JSON_LOCAL_INFO");
        Cursor c = database.rawQuery(sql_local_select, null);
        if(c == null) return null;
        String ret = "";
        if(c.moveToNext()){
            ret = c.getString(c.getColumnIndex(columnName));
        }
        c.close();
        return ret;
    }

    /**
     * Writes json into the type column of every row, since no where clause is given. update
     * returns a row count, never negative, so this returns true even when the table is empty and
     * nothing was stored.
     */
    public boolean updateJsonLocal(String type, String json){
        ContentValues values = new ContentValues();
        values.put(type,json);
        int ret = database.update("TB_JSON_LOCAL_INFO",values,null,null);
        if(ret < 0) return false;
        return true;
    }

    /**
     * Each call adds a separate row holding only this column, with the other four NULL.
     * getJsonLocalInfo reads only the first row, so a value inserted into a later row is not
     * returned there; keeping every kind in one row needs one insert followed by updateJsonLocal
     * calls.
     */
    public boolean insertJsonLocal(String type,String json){
        try{
            ContentValues values = new ContentValues();
            values.put(type,json);
            long ret = database.insert("TB_JSON_LOCAL_INFO",null,values);
            if(ret < 0) return false;
            return true;
        }catch(Exception e){

        }

        return false;
    }

    /**
     * Runs any query and reports whether it returns at least one row; the cursor is closed on
     * every path that opened it, and a query error gives false after printing the trace.
     */
    public boolean hasRows(String sql){
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor= database.rawQuery(sql, null);
            if(cursor == null) return false;
            if(cursor.moveToNext()){
                cursor.close();
                result = true;
            }else{
                cursor.close();
                result = false;
            }
        }catch (Exception e){
            e.printStackTrace();
            if(cursor != null){
                cursor.close();
            }
            result = false;
        }

        return result;
    }

    /**
     * Returns early if either database or helper is null; otherwise closes the database and then
     * the helper. The static instance stays set, so getInstance later returns this object with a
     * closed database until open is called again.
     */
    public void close(){
        if(database == null) return;
        if(helper == null) return;
        if(database != null && database.isOpen()) {
            database.close();
        }
        helper.close();
    }
}
