/*
 * Builds one RecyclerView row per teacher in the response's teacher_info list. Each row shows the
 * teacher's photo, name with the "선생님" suffix and comment, and a nested ListView of the units
 * whose teacher_code matches that teacher. Units are filtered again on every bind and wrapped in a
 * new NoteUnitAdapter that gets the shared listener. The nested ListView's height is then set to
 * the sum of its rows, so all units show inside the outer list.
 */
package com.cytavo.isherpa.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.activity.NoteUnitListActivity;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.NoteUnitHeadVo;
import com.alrelix.vo.NoteUnitInfoRes;
import com.alrelix.vo.NoteUnitItemVo;

import java.util.ArrayList;
import java.util.List;

public class TeacherRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private NoteUnitInfoRes noteUnitInfo;
    private NoteUnitListActivity activity;
    private List<NoteUnitHeadVo> teacherInfos;
    private LayoutInflater inflater;
    NoteUnitAdapter.NoteUnitListener listener;


    /**
     * 생성자
     */
    public TeacherRecyclerAdapter(NoteUnitInfoRes noteUnitInfo, NoteUnitListActivity activity, NoteUnitAdapter.NoteUnitListener listener) {

        this.noteUnitInfo = noteUnitInfo;
        this.activity = activity;
        // The teacher list is read once here; getItemCount and onBindViewHolder both use this
        // reference.
        teacherInfos = noteUnitInfo.getData().getTeacher_info();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.listener = listener;


    }


    /**
     * Measures each row unconstrained with measure(0, 0) and sums their heights, then adds
     * dividers and 15 px. Example: three 100 px rows with 2 px dividers give 300 + 2×2 + 15 = 319
     * px.
     */
    private void setListViewHeightToContent(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int totalHeight = 0;
        for (int index = 0, len = listAdapter.getCount(); index < len; index++) {
            View listItem = listAdapter.getView(index, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // divider 의 height 는 따로 가져온다.
        int dividerHeight = listView.getDividerHeight();
        // 항목 사이의 divider 높이와 여유값 15 를 더한다.
        ViewGroup.LayoutParams listLayoutParams = listView.getLayoutParams();
        listLayoutParams.height = totalHeight + (dividerHeight * (listAdapter.getCount() - 1)) + 15;

        listView.setLayoutParams(listLayoutParams);
        listView.requestLayout();
    }

    @Override
    public int getItemCount() {return teacherInfos.size();}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is
        // passed only so the root gets fitting layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.act_note_unit_recyclerview, parent, false);
        return new TeacherViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {


        NoteUnitHeadVo info = teacherInfos.get(position);
        ServerApi.loadImage(info.getImage_uri(), ((TeacherViewHolder) holder).photoView);

        ((TeacherViewHolder) holder).nameView.setText(info.getName() + "선생님");
        ((TeacherViewHolder) holder).commentView.setText(info.getComment());


        ArrayList<NoteUnitItemVo> teacherUnits = new ArrayList<>();

        List<NoteUnitItemVo> unitList = noteUnitInfo.getData().getUnit();

        if(unitList != null && unitList.size() > 0) {

            for(int i=0; i < unitList.size(); i++){

                // Calls equals on the unit's code, so each unit needs a non-null teacher_code.
                if(unitList.get(i).getTeacher_code().equals(info.getTeacher_code())){
                    teacherUnits.add(unitList.get(i));
                }
            }

            NoteUnitAdapter adapter = new NoteUnitAdapter(activity, teacherUnits, listener);
            ((TeacherViewHolder) holder).listView.setAdapter(adapter);
            ((TeacherViewHolder) holder).listView.setTag(info.getTeacher_code());

            // Must run after setAdapter, since the height is measured from that adapter's rows.
            setListViewHeightToContent(((TeacherViewHolder) holder).listView);

        }
    }



    /**
     * 뷰홀더 클래스
     */
    class TeacherViewHolder extends RecyclerView.ViewHolder {
        private ImageView photoView;
        private TextView nameView;
        private TextView commentView;
        private ListView listView;
        private TextView emptyView;

        public TeacherViewHolder(View v) {
            super(v);

            photoView = (ImageView) v.findViewById(R.id.img_photo_teacher);
            nameView = (TextView) v.findViewById(R.id.tv_name);
            commentView = (TextView) v.findViewById(R.id.tv_comment);
            listView = (ListView) v.findViewById(R.id.lv_List);

            emptyView = (TextView) v.findViewById(R.id.tv_empty);
        }
    }

}
