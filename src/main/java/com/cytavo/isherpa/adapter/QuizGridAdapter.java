package com.cytavo.isherpa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.alrelix.vo.QuizInfo;

import java.util.ArrayList;

/**
 * 퀴즈 과목 목록용 어댑터 객체 (Adapter)
 * 직접 개발한 리스트를 사용하기 위해선 Adapter가 꼭 필요한데, 그 Adapter 를 담당하는 클래스.
 */
public class QuizGridAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;				// LayoutInflater
    private ArrayList<QuizInfo> quizzes = null;  // 퀴즈 수신용 리스트
    private Context context = null;					    // context

    /**
     * 생성자
     * QuizGridAdapter 의 생성자 부분이다.
     *
     * @param context			context
     * @param quizzes			초기 데이터 세트
     */
    public QuizGridAdapter(Context context, ArrayList<QuizInfo> quizzes) {
        // 모두 다 설정한다.
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.quizzes = quizzes;
    }

    /**
     * clearReferences
     * 가비지 컬렉션에 의한 메모리 절약을 위해  각 변수들을 수동으로 Null 처리한다.
     * 이외에 아답터 객체에서 참조하는 모든 변수에 대해 이곳에서 Null 처리를 해준다.
     */
    private void clearReferences() {
        inflater = null;				// LayoutInflater
        quizzes = null;	    // 퀴즈 수신용 리스트
        context = null;					    // context
    }

    /**
     * getQuiz
     * ArrayList로 선언된 목록리스트에서 객체를 꺼내온다.
     *
     * @param position	ArrayList객체 index
     */
    public QuizInfo getQuiz(int position) {
        return quizzes.get(position);
    }

    /**
     * finalize
     * JAVA 에서의 finalize(소멸자) 함수
     */
    public void finalize() throws Throwable {
        clearReferences();
        super.finalize();
    }

    /**
     * getCount
     * 현재 선언되어 있는 ArrayList 객체수가 몇개인지 반환해 준다.
     */
    public int getCount() {
        return quizzes.size();
    }

    /**
     * getItem
     * 해당 Position에 있는 객체를 꺼내는 부분이다.
     *
     * @param position	ArrayList 객체 index
     * @return QuizInfo
     */
    public Object getItem(int position) {
        return getQuiz(position);
    }

    /**
     * getItemId
     * 지정한 위치에 있는 행의 row id 값을 반환한다.
     *
     * @param position	ArrayList객체 index
     * @return long	row id 값
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * getView
     * 지정한 위치에 원하는 행(View)을 구성한다.
     * row_grid_quiz 레이아웃으로 행을 구성하고 과목명과 과목 아이콘을 설정한다.
     *
     * @param
     * 	 position		접근하기 원하는 항목의 position
     * 	rowView			재사용할 수 있는 기존 행의 View
     * 	parent			부모화면
     *
     * @return	변형된 View가 반환값이다.
     */
    public View getView(int position, View rowView, ViewGroup parent) {
        View v = rowView;

        // 재사용할 View 가 없을 때만 새로 생성한다.
        if (v == null) {
            v = inflater.inflate(R.layout.row_grid_quiz, null);				// 0. XML에 정의해 놓은 행 레이아웃을 로딩한다.
        }

        // 행 내에 있는 각 위젯에 대한 설정을 한다.
        TextView tv_subject_name = (TextView) v.findViewById(R.id.tv_subject_name);		// 1. 과목명 SET
        ImageView iv_subject_icon = (ImageView) v.findViewById(R.id.iv_subject_icon);
        QuizInfo info = getQuiz(position);
        if (info == null) {
            return v;
        }
        tv_subject_name.setText(info.subject_name);			// 2. 퀴즈 정보 객체의 과목명을 대입
        iv_subject_icon.setBackgroundColor(0xffdddddd);		// 재사용된 칸은 레이아웃의 기본 배경부터

        if(info.subject_code.equals("SN1") || info.subject_code.equals("SN2") ){
            iv_subject_icon.setBackgroundResource(R.drawable.quiz_subject_red);
        }

        if(info.subject_code.equals("S05") || info.subject_code.equals("SN5")|| info.subject_code.equals("SN6") ) {
            iv_subject_icon.setBackgroundResource(R.drawable.quiz_subject_blue);
        }

        if(info.subject_code.equals("SN7") || info.subject_code.equals("SN8")|| info.subject_code.equals("SN3") || info.subject_code.equals("SN4")) {
            iv_subject_icon.setBackgroundResource(R.drawable.quiz_subject_violet);
        }





        return v;
    }
}
