package com.ralvotro.creatore.view.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Category;
import com.ralvotro.creatore.common.ShopInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * お店一覧アダプター（カテゴリごとの見出し付きリスト）
 */
public class ShopListAdapter extends BaseShopAdapter implements StickyListHeadersAdapter {
  private int mTextColor = Color.BLACK;   // 文字色

  public ShopListAdapter(final Context context, final List<Category> categories, final List<ShopInfo> shopInfoList) {
    super(context, categories, shopInfoList);
  }

  public void setTextColor(final int textColor) {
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
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = mInflater.inflate(R.layout.shop_branch_item_layout, parent, false);
      holder.text = (TextView)convertView.findViewById(R.id.shopText);
      holder.address = (TextView)convertView.findViewById(R.id.shopAddress);
      holder.shopIcon = (ImageView)convertView.findViewById(R.id.shop_icon);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder)convertView.getTag();
    }

    final ShopInfo shopInfo = shopInfoList.get(position);
    holder.text.setText(shopInfo.shop);
    holder.text.setTextColor(mTextColor);
    holder.address.setText(shopInfo.address);
    holder.address.setTextColor(mTextColor);
    Picasso.with(mContext).load(shopInfo.thumbUrl).placeholder(R.drawable.loading_spinner).into(holder.shopIcon);

    return convertView;
  }

  class HeaderViewHolder {
    TextView text;
  }

  /**
   * セクションヘッダレイアウトを取得するメソッド
   * @param position
   * @param convertView
   * @param parent
   * @return
   */
  @Override
  public View getHeaderView(final int position, View convertView, final ViewGroup parent) {
    final HeaderViewHolder holder;
    if (convertView == null) {
      holder = new HeaderViewHolder();
      convertView = mInflater.inflate(R.layout.shop_list_header, parent, false);
      holder.text = (TextView)convertView.findViewById(R.id.headerText);
      convertView.setTag(holder);
    } else {
      holder = (HeaderViewHolder)convertView.getTag();
    }

    // 未知のカテゴリは空の見出し
    String categoryId = shopInfoList.get(position).categoryId;
    String text = "";
    if (mCategoryNameMap.containsKey(categoryId)) text = mCategoryNameMap.get(categoryId);
    holder.text.setText(text);

    return convertView;
  }

  /**
   * セクションヘッダのIDを取得するメソッド
   * @param position
   * @return そのお店が属するセクションの番号
   */
  @Override
  public long getHeaderId(final int position) {
    int section = 0;
    for (int i = 0; i < mSectionIndices.length; i++) {
      if (mSectionIndices[i] <= position) section = i;
    }
    return section;
  }
}
