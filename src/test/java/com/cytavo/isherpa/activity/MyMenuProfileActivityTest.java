/*
 * Tests the profile screen that a logged-in member reaches from the menu's iv_plus. A change to
 * nickname, grade, region and gallery photo is saved, and a save with a taken nickname is refused.
 * setUp keeps the menu's controller, so the test can pause and resume it afterwards and check that
 * the header picked up the saved values. Each list choice goes through pick, which waits until the
 * dialog on top holds the wanted row, since the district list appears only after a region is
 * chosen.
 */
package com.cytavo.isherpa.activity;

import static com.cytavo.isherpa.activity.MyMenuSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.*;

import com.alrelix.constant.LoginManager;
import com.alrelix.database.NoteDatabase;
import com.alrelix.vo.UserInfo;
import com.cytavo.isherpa.*;
import com.cytavo.isherpa.dialog.SettingListDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.util.Base64;

/** MyMenuProfileActivity: nickname, grade, region and photo saved with nickname_chg. */
@RunWith(RobolectricTestRunner.class)
public class MyMenuProfileActivityTest {

    /** A 1x1 PNG, as the camera or the gallery gives it. */
    private static final byte[] PHOTO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /**
     * The controller is kept, not only the activity, so the menu can be paused and resumed.
     */
    private ActivityController<MyMenuActivity> menu;
    private MyMenuProfileActivity profile;

    @Before
    public void setUp() {
        TestSupport.startServer();
        login("kim01");
        menu = Robolectric.buildActivity(MyMenuActivity.class).setup();
        menu.get().findViewById(R.id.iv_plus).performClick();
        profile = next(menu.get(), MyMenuProfileActivity.class);
    }

    /** Picks the row with this text in the SettingListDialog on top, once it shows. */
    private static void pick(String item) {
        // Both conditions must hold: a district pick replaces the region dialog, and its rows
        // arrive later. A negative position means the row is not there yet.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SettingListDialog
                && ((SettingListDialog) ShadowDialog.getLatestDialog()).adapter.getPosition(item) >= 0);
        SettingListDialog dialog = (SettingListDialog) ShadowDialog.getLatestDialog();
        int row = dialog.adapter.getPosition(item);
        dialog.listView.performItemClick(null, row, row);
    }

    /**
     * iv_plus on the profile screen opens the photo source dialog; the given button picks camera
     * or gallery, and the intent that button started is returned.
     */
    private Intent choosePhoto(int button) {
        profile.findViewById(R.id.iv_plus).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return shadowOf(profile).getNextStartedActivity();
    }

    /**
     * icon_setting saves, and this waits for the alert with the given string, either success or
     * failure.
     */
    private void save(int answer) {
        profile.findViewById(R.id.icon_setting).performClick();
        TestSupport.waitFor(() -> profile.getString(answer).equals(alertText()));
    }

    @Test
    public void nicknameGradeRegionAndGalleryPhotoSaved() {
        // The first region shown comes from the logged-in member's stored data.
        assertEquals("서울특별시 강남구", text(profile, R.id.tv_select_local));
        ((EditText) profile.findViewById(R.id.edit_nickname)).setText("민준별");
        profile.findViewById(R.id.linear_select_grade).performClick();
        pick(profile.getString(R.string.grade_2));
        profile.findViewById(R.id.linear_select_local).performClick();
        // A region pick is followed by its district pick in a second list.
        pick("경기도");
        pick("성남시");
        assertEquals("경기도 성남시", text(profile, R.id.tv_select_local));
        // another region picked but no district: the region shown stays the one saved
        profile.findViewById(R.id.linear_select_local).performClick();
        pick("서울특별시");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SettingListDialog
                && ((SettingListDialog) ShadowDialog.getLatestDialog()).adapter.getPosition("강남구") >= 0);
        // The dialog is dismissed with no district chosen. The stored values checked below still
        // show the earlier pick.
        ShadowDialog.getLatestDialog().dismiss();

        Intent asked = choosePhoto(R.id.btn_gellery);
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        // Registers the photo bytes under this content URI, so the screen can read the picked
        // image, then delivers the gallery result.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PHOTO));
        shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        save(R.string.profile_setting_success);

        UserInfo stored = NoteDatabase.getInstance(profile).getUser();
        // grade_2 is stored as M2, and the district pick as codes 41 and 41130 with the district
        // name.
        assertEquals("민준별 M2 41 41130 성남시", stored.nick_name + " " + stored.grade_code + " " + stored.local_a_code
                + " " + stored.local_b_code + " " + stored.local_b_name);
        assertEquals("민준별", LoginManager.getInstance().getUserInfo().nick_name);
        // The bytes downloaded from the stored photo URL must equal PHOTO, so the upload reached
        // the server unchanged.
        assertArrayEquals(PHOTO, fetch(stored.profile_img_url, null));
        alertOk();
        assertTrue(profile.isFinishing());

        // back on the menu: the header shows the new nickname and the uploaded photo
        menu.pause().resume();
        assertTrue(text(menu.get(), R.id.tv_message).startsWith("민준별님"));
        ImageView photo = menu.get().findViewById(R.id.iv_myimage);
        // The header photo loads asynchronously, so the test waits for a bitmap.
        TestSupport.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void takenNicknameRefusedKeepsOldValues() {
        ((EditText) profile.findViewById(R.id.edit_nickname)).setText("서연");
        profile.findViewById(R.id.linear_select_grade).performClick();
        pick(profile.getString(R.string.grade_3));
        save(R.string.profile_setting_fail);

        // A refused save changes neither the stored user nor LoginManager: the nickname and grade
        // M1 stay as they were.
        assertEquals("민준짱", NoteDatabase.getInstance(profile).getUser().nick_name);
        UserInfo user = LoginManager.getInstance().getUserInfo();
        assertEquals("민준짱 M1", user.nick_name + " " + user.grade_code);
        // The screen stays open so the member can try again.
        assertFalse(profile.isFinishing());
    }
}
