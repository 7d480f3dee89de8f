/*
 * Builds each shop cell from the ShopInfo at the same position in the inherited shopInfoList. The
 * cell shows the name and address in one text color and a thumbnail loaded by Picasso. A new view
 * is inflated only when no recycled view is given, and its child views are cached in a ViewHolder
 * stored as the view's tag.
 */
package com.ralvotro.creatore.view.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Category;
import com.ralvotro.creatore.common.ShopInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * お店一覧アダプター（グリッド表示）
 */
public class ShopGridAdapter extends BaseShopAdapter {
  /**
   * Protected so that ShopListAdapter can change it; rows pick up the new color the next time they
   * are bound.
   */
  protected int mTextColor;   // 文字色

  public ShopGridAdapter(final Context context, final List<Category> categories, final List<ShopInfo> shopInfoList, final int textColor) {
    super(context, categories, shopInfoList);
    mTextColor = textColor;
  }

  class ViewHolder {
    TextView text;
    TextView address;
    ImageView shopIcon;
  }

  /**
   * アイテムレイアウトの内容を設定するメソッド
   * @param position
   * @param convertView
   * @param parent
   * @return
   */
  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    final ViewHolder holder;
    // A recycled view already carries its ViewHolder in its tag, so the findViewById lookups run
    // once per inflated view.
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = mInflater.inflate(R.layout.shop_branch_item_layout, parent, false);
      holder.text = convertView.findViewById(R.id.shopText);
      holder.address = convertView.findViewById(R.id.shopAddress);
      holder.shopIcon = convertView.findViewById(R.id.shop_icon);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder)convertView.getTag();
    }

    final ShopInfo shopInfo = shopInfoList.get(position);
    holder.text.setText(shopInfo.shop);
    // Colors are set on every bind, since a recycled view may still hold an earlier color.
    holder.text.setTextColor(mTextColor);
    holder.address.setText(shopInfo.address);
    holder.address.setTextColor(mTextColor);
    // Picasso ties the request to the ImageView, so an earlier load on a recycled view does not
    // land on the new shop. The spinner shows until the thumbnail arrives.
    Picasso.with(mContext).load(shopInfo.thumbUrl).placeholder(R.drawable.loading_spinner).into(holder.shopIcon);

    return convertView;
  }
}
