/*
 * Shows a list of point history rows (date, reason, used amount, remaining amount), colouring the
 * used amount by its sign. The row count does not come from the list but from setCount, so the
 * caller sets it, and getView then reads items by position. A view holder kept in each row's tag
 * saves repeated view lookups on recycled rows.
 */
package com.cytavo.isherpa.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.alrelix.vo.MangToListVO;

import java.util.List;

public class ManteauListAdapter extends BaseAdapter {

    private List<MangToListVO> items;
    private Context context;
    private LayoutInflater inflater;
    private ManteauViewHolder holder;

    private final String plusColor = "#ee6d6d";
    private final String minusColor = "#29a897";

    // 리스트 갯수입니다
    private int count;

    public ManteauListAdapter(Context context, List<MangToListVO> items){
        this.context = context;
        this.items = items;
    }

    /**
     * Sets the value that getCount returns. It must not exceed items.size(), since getView reads
     * items.get(position) for every position below it.
     */
    public void setCount(int count){
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // A new row is inflated and its four text views are looked up once; a recycled row takes
        // its holder back from the tag.
        if(convertView == null){
            holder = new ManteauViewHolder();

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_manteau,null);

            holder.dateView = (TextView)convertView.findViewById(R.id.tv_manteau_date);
            holder.reasonView = (TextView)convertView.findViewById(R.id.tv_manteau_reason);
            holder.useCountView = (TextView)convertView.findViewById(R.id.tv_manteau_use_count);
            holder.remainingCountView = (TextView)convertView.findViewById(R.id.tv_manteau_remaining_count);

            convertView.setTag(holder);
        }else{
            holder = (ManteauViewHolder)convertView.getTag();
        }


        // With an empty list no text is set, so the row keeps whatever the inflated layout or the
        // recycled row already shows.
        if(items.size() > 0){
            holder.dateView.setText(items.get(position).getMangToDate());
            holder.reasonView.setText(items.get(position).getReason());
            holder.useCountView.setText(items.get(position).getUseCount());
            holder.remainingCountView.setText(items.get(position).getRemainingCount());

            com.alrelix.log.Logger.log("Adapter UseYN : " + items.get(position).getUseCount());
            // 포인트 업/다운에 따라 글씨의 색상이 변화합니다.
            if(items.get(position).getUseCount().contains("+")){
                holder.useCountView.setTextColor(Color.parseColor(plusColor));
            }else if(items.get(position).getUseCount().contains("-")){
                holder.useCountView.setTextColor(Color.parseColor(minusColor));
            }else{
                // a recycled row drops the previous row's colour for the layout's own
                holder.useCountView.setTextColor(Color.parseColor("#333333"));
            }

        }

        return convertView;
    }

    private class ManteauViewHolder {
        private TextView dateView, reasonView, useCountView, remainingCountView;
    }
}
