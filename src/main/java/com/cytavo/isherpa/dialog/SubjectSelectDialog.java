/*
 * Lets the user pick a grade from four mutually exclusive buttons, one subject from a grid, and a
 * favourite flag. Grade state lives in gradeCode and in the buttons' selected flags; the click
 * handlers and setGrade keep these two in step. Subject state lives in the bSelect flags of the
 * shared subjects list, which selectSubject and the inner SubjectAdapter both read and write.
 * Callers preset values with setGrade and selectSubject, attach their own handler to the public
 * selectButton, and read the results with getGrade, getSelectedSubject and isFavoriteSelected.
 */
package com.cytavo.isherpa.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cytavo.isherpa.R;
import com.alrelix.constant.GradeCodes;
import com.alrelix.layout.ExpandableHeightGridView;
import com.alrelix.vo.SubjectInfo;

import java.util.ArrayList;

public class SubjectSelectDialog extends Dialog {

    private Context context;
    /**
     * getGrade reports this value until setGrade or a grade button click changes it.
     */
    private String gradeCode = GradeCodes.GRADE_1;
    /**
     * Holds the last subject code set by selectSubject or getSelectedSubject, and is "0" until
     * then.
     */
    private String subjectCode = "0";
    private String defaultValue = "0";

    /**
     * selectButton gets no listener here; because it is public, the caller attaches the action
     * that reads the selections.
     */
    public Button cancelButton, selectButton;
    public ExpandableHeightGridView subjectGrid = null;
    public SubjectAdapter subjectAdapter = null;
    public ArrayList<SubjectInfo> subjects = null;
    private Button grade0Button, grade1Button, grade2Button, grade3Button, favoriteButton;

    public SubjectSelectDialog(Context context, ArrayList<SubjectInfo> subjects) {
        super(context);
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_subject_select_popup);

        // 취소 버튼
        cancelButton = (Button)findViewById(R.id.btn_cancle);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // 선택 버튼
        selectButton = (Button)findViewById(R.id.btn_select);

        // 그리드 뷰
        subjectGrid = (ExpandableHeightGridView)findViewById(R.id.grid_view);

        // Each grade listener refers to grade buttons that are looked up later in this
        // constructor. This works because the fields are read only when a click happens, which is
        // after construction.
        grade0Button = (Button)findViewById(R.id.btn_grade_0);
        grade0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting one grade clears the other three and restyles all four, so exactly one
                // grade button shows as selected after a click.
                grade0Button.setSelected(true);
                updateButtonStyle(grade0Button);
                grade1Button.setSelected(false);
                updateButtonStyle(grade1Button);
                grade2Button.setSelected(false);
                updateButtonStyle(grade2Button);
                grade3Button.setSelected(false);
                updateButtonStyle(grade3Button);
                // Grade 0 is stored as the literal "0", the same value setGrade checks for.
                gradeCode = "0";
            }
        });

        grade1Button = (Button)findViewById(R.id.btn_grade_1);
        grade1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                grade1Button.setSelected(true);
                updateButtonStyle(grade1Button);
                grade2Button.setSelected(false);
                updateButtonStyle(grade2Button);
                grade3Button.setSelected(false);
                updateButtonStyle(grade3Button);
                grade0Button.setSelected(false);
                updateButtonStyle(grade0Button);
                gradeCode = GradeCodes.GRADE_1;
            }
        });

        grade2Button = (Button)findViewById(R.id.btn_grade_2);
        grade2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                grade1Button.setSelected(false);
                updateButtonStyle(grade1Button);
                grade2Button.setSelected(true);
                updateButtonStyle(grade2Button);
                grade3Button.setSelected(false);
                updateButtonStyle(grade3Button);
                grade0Button.setSelected(false);
                updateButtonStyle(grade0Button);
                gradeCode = GradeCodes.GRADE_2;
            }
        });

        grade3Button = (Button)findViewById(R.id.btn_grade_3);
        grade3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                grade1Button.setSelected(false);
                updateButtonStyle(grade1Button);
                grade2Button.setSelected(false);
                updateButtonStyle(grade2Button);
                grade3Button.setSelected(true);
                updateButtonStyle(grade3Button);
                grade0Button.setSelected(false);
                updateButtonStyle(grade0Button);
                gradeCode = GradeCodes.GRADE_3;
            }
        });

        // 즐겨찾기
        favoriteButton = (Button)findViewById(R.id.btn_favorite);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag independently of the grade buttons; isFavoriteSelected reads it
                // back.
                favoriteButton.setSelected(favoriteButton.isSelected() ? false : true);
                updateButtonStyle(favoriteButton);
            }
        });

        // The list is kept by reference, so selection changes are written into the caller's
        // SubjectInfo objects.
        this.subjects = subjects;

        subjectAdapter = new SubjectAdapter(context);
        subjectGrid.setAdapter(subjectAdapter);
    }

    /**
     * Selected buttons get the pink background and white text; others get the plain background and
     * grey text. These are the same styles getView uses for subject buttons.
     */
    public void updateButtonStyle(Button button) {
        if (button.isSelected()) {
            button.setBackgroundResource(R.drawable.popup_btn_pink);
            button.setTextColor(Color.WHITE);
        } else {
            button.setBackgroundResource(R.drawable.popup_btn);
            button.setTextColor(Color.parseColor("#a0a1a3"));
        }
    }

    /**
     * Marks every subject whose code equals code as selected, clears the rest, and then redraws
     * the grid. If nothing matches, all subjects are cleared and subjectCode keeps its old value;
     * a null or empty list is left alone. For example, code "3" over subjects with codes 1, 3 and
     * 5 selects only the second.
     */
    public void selectSubject(String code) {
        if ((subjects != null) && (subjects.size() > 0)) {
            for (int i = 0; i < subjects.size(); i++) {
                SubjectInfo info = subjects.get(i);
                if (info.subject_code.equals(code)) {
                    info.bSelect = true;
                    subjectCode = info.subject_code;
                    // Puts back the same object, so the list's size and order are unchanged.
                    subjects.set(i, info);
                } else {
                    info.bSelect = false;
                }
            }
            subjectAdapter.notifyDataSetChanged();
        }
    }

    public boolean isFavoriteSelected() {
        return favoriteButton.isSelected();
    }

    /**
     * Returns the code of the first selected subject and caches it in subjectCode, or returns ""
     * when none is selected; the cached value is left untouched in that case.
     */
    public String getSelectedSubject() {
        SubjectInfo subjectInfo = subjectAdapter.getSelectedInfo();
        if (subjectInfo == null) {
            return "";
        } else {
            subjectCode = subjectInfo.subject_code;
        }
        return subjectCode;
    }


    /**
     * code must be non-null. Any code other than "0", GRADE_1 or GRADE_2 selects the grade 3
     * button, yet the code itself is stored unchanged. For example, setGrade("9") highlights grade
     * 3 while getGrade returns "9".
     */
    public void setGrade(String code) {
        if (code.equals("0")) {
            grade0Button.setSelected(true);
            grade1Button.setSelected(false);
            grade2Button.setSelected(false);
            grade3Button.setSelected(false);
        } else if (code.equals(GradeCodes.GRADE_1)) {
            grade1Button.setSelected(true);
            grade2Button.setSelected(false);
            grade3Button.setSelected(false);
            grade0Button.setSelected(false);
        } else if (code.equals(GradeCodes.GRADE_2)) {
            grade2Button.setSelected(true);
            grade1Button.setSelected(false);
            grade3Button.setSelected(false);
            grade0Button.setSelected(false);
        } else {
            grade3Button.setSelected(true);
            grade2Button.setSelected(false);
            grade1Button.setSelected(false);
            grade0Button.setSelected(false);
        }
        // All four buttons are restyled after their flags are set, so the visuals match the new
        // state.
        updateButtonStyle(grade1Button);
        updateButtonStyle(grade2Button);
        updateButtonStyle(grade3Button);
        updateButtonStyle(grade0Button);
        gradeCode = code;
    }

    public String getGrade() {
        return gradeCode;
    }

    // 과목 선택 그리드용 어댑터
    public class SubjectAdapter extends BaseAdapter {

        private Context context;

        // 생성자
        public SubjectAdapter(Context context) {
            super();
            this.context = context;
        }

        // 선택된 과목 정보 반환
        public SubjectInfo getSelectedInfo() {
            // Scans the shared list in order and returns the first selected entry, or null when
            // the list is null or nothing is selected.
            if (subjects == null) {
                return null;
            }
            int size = subjects.size();
            for (int i = 0; i < size; i++) {
                SubjectInfo info = subjects.get(i);
                if (info.bSelect) return info;
            }

            return null;
        }

        // 해당 위치의 과목 정보 반환
        public SubjectInfo getSubject(int position) {
            return subjects.get(position);
        }

        /**
         * Sets every subject's bSelect to the same value and requests a redraw; a null or empty
         * list is left alone.
         */
        public void selectAll(boolean bSelect) {
            if ((subjects == null) || (subjects.size() <= 0)) return;

            int size = subjects.size();
            for (int i = 0; i < size; i++) {
                SubjectInfo info = subjects.get(i);
                info.bSelect = bSelect;
                subjects.set(i, info);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reads the dialog's shared list directly, so the list must be non-null before the
            // grid asks for items.
            return subjects.size();
        }

        @Override
        public Object getItem(int position) {
            return getSubject(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which stays stable only while the list order is
            // unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh LinearLayout and Button are built on every call, and convertView is not
            // reused.
            SubjectInfo subjectInfo = subjects.get(position);

            LinearLayout layout = new LinearLayout(this.context);
            Button button = new Button(this.context);
            // The tag carries the SubjectInfo, so the click handler can find the pressed subject
            // without knowing its position.
            button.setTag(subjectInfo);
            button.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelSize(R.dimen.btn_dialog_height)));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every selection, which also requests a redraw, and then marks the
                    // tapped subject, so at most one subject is selected after a tap.
                    selectAll(false);

                    SubjectInfo selectInfo = (SubjectInfo) v.getTag();
                    selectInfo.bSelect = true;
                }
            });

            // The unselected style is applied first and replaced below when the subject is
            // selected.
            button.setTextColor(Color.parseColor("#a0a1a3"));
            button.setBackgroundResource(R.drawable.popup_btn);

            button.setText(subjectInfo.subject_name);
            if (subjectInfo.bSelect) {
                button.setBackgroundResource(R.drawable.popup_btn_pink);
                button.setTextColor(Color.WHITE);
            }

            layout.addView(button);

            return layout;
        }
    }
}
