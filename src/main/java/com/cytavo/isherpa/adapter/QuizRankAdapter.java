/*
 * Shows quiz ranking rows with rank, nickname, answer count and score, reusing rows through a
 * holder kept in each row's tag. The rank badge's background depends on two things. The row's
 * position picks the rounded shape for the first, second, last or middle rows, and the rank text
 * picks the colour.
 */
package com.cytavo.isherpa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.alrelix.layout.CircleImageView;
import com.alrelix.vo.QuizRankInfo;

import java.util.ArrayList;

/**
 *
 * @file QuizRankAdapter.java
 * @brief 퀴즈 순위를 보여주는 Adapter
 */
public class QuizRankAdapter extends BaseAdapter {

	private QuizRankViewHolder holder = null;
	private LayoutInflater inflater = null;
	private ArrayList<QuizRankInfo> ranks = null;
	private Context context = null;
	private int selectedIndex = -1;
	
	public class QuizRankViewHolder {
		public TextView rankView;
		public TextView nickView;
		public TextView scoreView;
		public TextView answerCountView = null;
		public CircleImageView imageView = null;
	}
	
	/**
	 * Object와 data 메모리를 해지함
	 */
	private void release() {
		inflater = null;
		ranks = null;
		holder = null;
		context = null;
	}
	
	/**
	 * 정해진 Index의 값을 취득함
	 * @param index Array index
	 * @return 정해진 인덱스의 오브젝트
	 */
	public QuizRankInfo getRank(int index) {
		return ranks.get(index);
	}

	@Override
	public void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	public QuizRankAdapter(Context con, ArrayList<QuizRankInfo> list) {
		inflater = LayoutInflater.from(con);
		context = con;
		ranks = list;
	}
	
	@Override
	public int getCount() {
		return ranks.size();
	}

	@Override
	public Object getItem(int index) {
		return getRank(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			holder = new QuizRankViewHolder();
			convertView = inflater.inflate(R.layout.row_mymenu_rank, null);
			
			holder.imageView = (CircleImageView)convertView.findViewById(R.id.iv_myimage);
			holder.rankView = (TextView)convertView.findViewById(R.id.tv_rank);
			holder.nickView = (TextView)convertView.findViewById(R.id.tv_nick);
			holder.scoreView = (TextView)convertView.findViewById(R.id.tv_score);
			holder.answerCountView = (TextView) convertView.findViewById(R.id.tv_answer_count);
			
			convertView.setTag(holder);
		}
		else {
			holder = (QuizRankViewHolder) convertView.getTag();
		}
		QuizRankInfo rank = ranks.get(position);
		if (rank == null) {
			return convertView;
		}
		// The rank is shown as given and later compared as text, so only the exact strings "1",
		// "2" and "3" get colours.
		holder.rankView.setText(rank.ranking);
		
		// The first row uses the top shape: rank "1" is pink, "2" or "3" mint, and anything else
		// grey. The second row uses the list shape with the same colours.
		if(position == 0){
			if(rank.ranking.equals("1")){
				holder.rankView.setBackgroundResource(R.drawable.top_rounding_pink);
			}else if(rank.ranking.equals("2") || rank.ranking.equals("3")){
				holder.rankView.setBackgroundResource(R.drawable.top_rounding_mint);
			}else{
				holder.rankView.setBackgroundResource(R.drawable.top_rounding_gray);
			}
		}else if(position == 1){
			if(rank.ranking.equals("1")){
				holder.rankView.setBackgroundResource(R.drawable.rounding_list_pink);
			}else if(rank.ranking.equals("2") || rank.ranking.equals("3")){
				holder.rankView.setBackgroundResource(R.drawable.rounding_list_mint);
			}else{
				holder.rankView.setBackgroundResource(R.drawable.rounding_list_gray);
			}
		}else if(position == ranks.size()-1){
			holder.rankView.setBackgroundResource(R.drawable.under_rounding_gray);
		}else{
			// Middle rows have no pink case. For ranks "1", "2", "3", "4" in order, row 0 is pink,
			// row 1 and row 2 are mint, and row 3, being last, is grey.
			if(rank.ranking.equals("2") || rank.ranking.equals("3")){
				holder.rankView.setBackgroundResource(R.drawable.rounding_list_mint);
			}else{
				holder.rankView.setBackgroundResource(R.drawable.rounding_list_gray);
			}
		}
		
		holder.nickView.setText(rank.user_name);
		holder.answerCountView.setText(rank.answer_count);
		holder.scoreView.setText(rank.score);
		
		return convertView;
	}
}
