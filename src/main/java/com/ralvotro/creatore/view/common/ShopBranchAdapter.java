/*
 * Binds a list of ShopBranchInfo to list rows. Each row shows the branch name and address and
 * loads its thumbnail from thumbUrl with Picasso, with a spinner drawable shown while it loads.
 */
package com.ralvotro.creatore.view.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.ShopBranchInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ShopBranchAdapter extends BaseAdapter {

	private List<ShopBranchInfo> shopBranchList;
	private LayoutInflater mInflater;
	private Context mContext;
	private String TAG = "ShopBranchAdapter";
	
	public ShopBranchAdapter(Context context, List<ShopBranchInfo> shopBranchList) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		// The list is kept as given and read on each call to getCount, getItem and getView.
		this.shopBranchList = shopBranchList;
	}
	@Override
	public int getCount() {
		return shopBranchList.size();
	}
	@Override
	public Object getItem(int position) {
		return shopBranchList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when items move.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Rows are inflated only when no recycled view is offered. Child views are looked up once
        // and cached in the row's tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.shop_branch_item_layout, parent, false);

            holder.text = convertView.findViewById(R.id.shopText);
            holder.address = convertView.findViewById(R.id.shopAddress);
            holder.shopIcon = convertView.findViewById(R.id.shop_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every field is set on each call, because a recycled row still shows its previous item.
        holder.text.setText(shopBranchList.get(position).name);
        holder.address.setText(shopBranchList.get(position).address);
        // Picasso's into replaces any earlier request for the same ImageView, so a recycled row
        // does not end up with an older item's image.
        Picasso.with(mContext).load(shopBranchList.get(position).thumbUrl).placeholder(R.drawable.loading_spinner).into(holder.shopIcon);
        return convertView;
	}
    private class ViewHolder {
        TextView text;
        TextView address;
        ImageView shopIcon;
    }
}
