package com.cytavo.isherpa.activity;

import android.app.Activity;

import java.util.ArrayList;

/**
 * 열린 화면 목록. SiboongApplication.init 이 app.activities 와 같은 목록을 넣으므로
 * BaseActivity.finishAllActivities 가 여기 담긴 화면까지 모두 닫는다.
 */
public class ActivityStack {
	public static ArrayList<Activity> activities = null;
}
