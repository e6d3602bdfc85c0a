/*
 * Exercises NoteDatabase rows on the Robolectric application: the single user row that login
 * writes and logout removes, unit note rows that later downloads update and the lists filter, and
 * sample notes stored per lecture and grade. setUp resets the app through TestSupport before
 * taking the singleton, and each test first asserts that its table starts empty.
 */
package com.alrelix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrelix.vo.NoteUnitItemVo;
import com.alrelix.vo.SampleNoteInfo;
import com.alrelix.vo.UserInfo;
import com.cytavo.isherpa.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The rows the screens keep: the logged-in user, the downloaded units and the sample notes. */
@RunWith(RobolectricTestRunner.class)
public class NoteDatabaseTest {

    private NoteDatabase db;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        // the tables are made from the CREATE TABLE formats when the database opens
        db = NoteDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theLoginKeepsOneUserRow() {
        // On an empty table, getUser gives null, not a blank UserInfo.
        assertFalse(db.hasUser());
        assertNull(db.getUser());

        UserInfo user = new UserInfo();
        user.userid = "kim01";
        user.userName = "김민준";
        user.reward = "9";
        user.isAutoLogin = true;
        user.pwdYN = true;
        user.grade_code = "M1";
        user.nick_name = "민준짱";
        user.profile_img_url = "";
        user.local_a_code = "11";
        user.local_b_name = "강남구";
        user.mAttendanceCheck = "N";
        // Both booleans are stored as true here; the second insert below stores them as false, so
        // each direction is checked.
        assertTrue(db.insertUser(user));

        UserInfo saved = db.getUser();
        assertEquals("kim01", saved.userid);
        assertEquals("9", saved.reward);
        assertTrue(saved.isAutoLogin);
        assertTrue(saved.pwdYN);
        assertEquals("M1", saved.grade_code);
        assertEquals("민준짱", saved.nick_name);
        assertEquals("강남구", saved.local_b_name);

        // BaseActivity: a new login replaces the row; logging out deletes it
        db.deleteUser();
        user.isAutoLogin = false;
        user.pwdYN = false;
        user.reward = "10";
        // Deleting and then inserting again replaces the row, so getUser returns the new reward
        // and false flags, not values left from the first row.
        db.insertUser(user);
        assertFalse(db.getUser().isAutoLogin);
        assertFalse(db.getUser().pwdYN);
        assertEquals("10", db.getUser().reward);
        db.deleteUser();
        assertFalse(db.hasUser());
    }

    @Test
    public void aDownloadedUnitIsSavedUpdatedBookmarkedAndDeleted() {
        NoteUnitItemVo unit = unit("l1101u01", "l1101", "S01");
        unit.image_localpath = "/notes/l1101/l1101u01";
        assertFalse(db.hasUnitNote(unit));
        // Two units for the same user and grade M1, under different lectures and subjects (S01,
        // S03); the list filters below count on this mix.
        assertTrue(db.insertUnitNote(unit));
        db.insertUnitNote(unit("l1105u01", "l1105", "S03"));
        assertTrue(db.hasUnitNote(unit));

        // NoteUnitSubActivity: a later download (the mp3) updates the files of the same row
        unit.mp3_localpath = "/notes/l1101/l1101u01/l1101u01.mp3";
        // The update finds the existing row of this unit and only writes its file paths;
        // getUnitMp3Path then reads the new mp3 path back.
        assertTrue(db.updateUnitNoteFiles(unit));
        assertEquals("/notes/l1101/l1101u01/l1101u01.mp3", db.getUnitMp3Path(unit));
        // Only user, unit and lecture ids are set, so these three locate the row; loadUnitNote
        // fills the rest, showing the mp3 update kept the image path, sync data and subject.
        NoteUnitItemVo loaded = new NoteUnitItemVo();
        loaded.userID = "kim01";
        loaded.unit_id = "l1101u01";
        loaded.lecture_id = "l1101";
        db.loadUnitNote(loaded);
        assertEquals("/notes/l1101/l1101u01", loaded.image_localpath);
        assertEquals("0100|0230", loaded.sync_data);
        assertEquals("S01", loaded.subjectCode);

        assertTrue(db.updateUnitBookmark(unit, "y"));
        // MyMenuStudyRoomNoteActivity and NoteFragment lists: all, by subject, by grade, bookmarked
        assertEquals(2, db.getUnitNotes("kim01", "0", "0", "").size());
        assertEquals(1, db.getUnitNotes("kim01", "S03", "0", "").size());
        assertEquals(2, db.getUnitNotes("kim01", "0", "M1", "").size());
        ArrayList<NoteUnitItemVo> marked = db.getUnitNotes("kim01", "0", "M1", "y");
        assertEquals(1, marked.size());
        assertEquals("l1101u01", marked.get(0).unit_id);
        assertEquals(0, db.getUnitNotes("lee02", "0", "0", "").size());

        // deleteUnitNote removes one unit by user, unit and grade; deleteUnitNoteByLecture then
        // removes the remaining l1105 unit, so the full list is empty.
        db.deleteUnitNote("kim01", "l1101u01", "M1");
        assertFalse(db.hasUnitNote(unit));
        db.deleteUnitNoteByLecture("kim01", "M1", "l1105");
        assertEquals(0, db.getUnitNotes("kim01", "0", "0", "").size());
    }

    @Test
    public void aSampleNoteIsKeptPerLectureAndGrade() {
        SampleNoteInfo sample = new SampleNoteInfo();
        sample.lecture_id = "s1101";
        sample.unit_id = "s1101u01";
        sample.unit_name = "맛보기: 시의 아름다움";
        sample.note_uri = "http://127.0.0.1:18090/Mobile/Sibung3/Files/note/s1101u01.zip";
        sample.image_localpath = "/sample/m1/s1101/s1101u01";
        assertFalse(db.hasSampleNote("s1101", "M1"));
        // The grade is passed apart from the vo and becomes part of the key: the M1 row is not
        // found under M2.
        assertTrue(db.insertSampleNote(sample, "M1"));
        assertTrue(db.hasSampleNote("s1101", "M1"));
        assertFalse(db.hasSampleNote("s1101", "M2"));
        assertEquals("맛보기: 시의 아름다움", db.getSampleNote("s1101", "M1").unit_name);

        sample.mp3_localpath = "/sample/m1/s1101/s1101u01/s1101u01.mp3";
        // updateSampleNote takes no grade, yet the M1 row gets the mp3 path and keeps its image
        // path.
        assertTrue(db.updateSampleNote(sample));
        assertEquals(sample.mp3_localpath, db.getSampleNoteMp3Path("s1101", "M1"));
        assertEquals("/sample/m1/s1101/s1101u01", db.getSampleNote("s1101", "M1").image_localpath);

        db.deleteSampleNote("s1101", "M1");
        // After deletion, getSampleNote returns null rather than an empty object.
        assertNull(db.getSampleNote("s1101", "M1"));
    }

    /**
     * Builds a unit for kim01 in grade M1 with fixed sync data and a note zip URL named after the
     * unit id; the local paths are left for each test to set.
     */
    private static NoteUnitItemVo unit(String unitId, String lectureId, String subject) {
        NoteUnitItemVo unit = new NoteUnitItemVo();
        unit.userID = "kim01";
        unit.unit_id = unitId;
        unit.lecture_id = lectureId;
        unit.grade_code = "M1";
        unit.subjectCode = subject;
        unit.sync_data = "0100|0230";
        unit.note_uri = "http://127.0.0.1:18090/Mobile/Sibung3/Files/note/" + unitId + ".zip";
        return unit;
    }
}
