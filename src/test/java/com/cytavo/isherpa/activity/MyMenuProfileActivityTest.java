package com.cytavo.isherpa.activity;

import static com.cytavo.isherpa.activity.MyMenuSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.alrelix.constant.LoginManager;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.FileStore;
import com.alrelix.vo.UserInfo;
import com.cytavo.isherpa.R;
import com.cytavo.isherpa.TestSupport;
import com.cytavo.isherpa.dialog.SettingListDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/** MyMenuProfileActivity: nickname, grade, region and photo saved with nickname_chg. */
@RunWith(RobolectricTestRunner.class)
public class MyMenuProfileActivityTest {

    private static final byte[] PHOTO = "photo bytes the camera or gallery gave".getBytes();

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    private static MyMenuProfileActivity openProfile() {
        login("kim01");
        MyMenuActivity menu = Robolectric.buildActivity(MyMenuActivity.class).setup().get();
        menu.findViewById(R.id.iv_plus).performClick();
        return next(menu, MyMenuProfileActivity.class);
    }

    /** Picks the row with this text in the SettingListDialog on top, once it shows. */
    private static void pick(String item) {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SettingListDialog
                && ((SettingListDialog) ShadowDialog.getLatestDialog()).adapter.getPosition(item) >= 0);
        SettingListDialog dialog = (SettingListDialog) ShadowDialog.getLatestDialog();
        int row = dialog.adapter.getPosition(item);
        dialog.listView.performItemClick(null, row, row);
    }

    private static void choosePhoto(Activity screen, int button) {
        screen.findViewById(R.id.iv_plus).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void nicknameGradeRegionAndGalleryPhotoSaved() throws Exception {
        MyMenuProfileActivity profile = openProfile();
        assertEquals("서울특별시 강남구", ((TextView) profile.findViewById(R.id.tv_select_local)).getText().toString());

        ((EditText) profile.findViewById(R.id.edit_nickname)).setText("민준별");
        profile.findViewById(R.id.linear_select_grade).performClick();
        pick(profile.getString(R.string.grade_2));
        profile.findViewById(R.id.linear_select_local).performClick();
        pick("경기도");
        pick("성남시");
        assertEquals("경기도 성남시", ((TextView) profile.findViewById(R.id.tv_select_local)).getText().toString());

        choosePhoto(profile, R.id.btn_gellery);
        Intent asked = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PHOTO));
        shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));

        profile.findViewById(R.id.icon_setting).performClick();
        TestSupport.waitFor(() -> profile.getString(R.string.profile_setting_success).equals(alertText()));

        UserInfo stored = NoteDatabase.getInstance(profile).getUser();
        assertEquals("민준별", stored.nick_name);
        assertEquals("M2", stored.grade_code);
        assertEquals("41/41130/성남시", stored.local_a_code + "/" + stored.local_b_code + "/" + stored.local_b_name);
        assertEquals("민준별", LoginManager.getInstance().getUserInfo().nick_name);
        assertArrayEquals(PHOTO, post(stored.profile_img_url, null).getBytes());

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void cameraPhotoUploaded() throws Exception {
        MyMenuProfileActivity profile = openProfile();
        choosePhoto(profile, R.id.btn_camera);
        Intent asked = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
        // the camera app writes the picture where EXTRA_OUTPUT points
        Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(FileStore.getRootPath(profile) + "/temp", out.getLastPathSegment()).toPath(), PHOTO);
        shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, null);

        profile.findViewById(R.id.icon_setting).performClick();
        TestSupport.waitFor(() -> profile.getString(R.string.profile_setting_success).equals(alertText()));
        assertArrayEquals(PHOTO, post(LoginManager.getInstance().getUserInfo().profile_img_url, null).getBytes());
    }

    @Test
    public void takenNicknameRefusedKeepsOldValues() {
        MyMenuProfileActivity profile = openProfile();
        ((EditText) profile.findViewById(R.id.edit_nickname)).setText("서연");
        profile.findViewById(R.id.linear_select_grade).performClick();
        pick(profile.getString(R.string.grade_3));

        profile.findViewById(R.id.icon_setting).performClick();
        TestSupport.waitFor(() -> profile.getString(R.string.profile_setting_fail).equals(alertText()));

        assertEquals("민준짱", NoteDatabase.getInstance(profile).getUser().nick_name);
        assertEquals("민준짱", LoginManager.getInstance().getUserInfo().nick_name);
        assertEquals("M1", LoginManager.getInstance().getUserInfo().grade_code);
        assertFalse(profile.isFinishing());
    }
}
