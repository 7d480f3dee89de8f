/*
 * Adds category section headers to the grid adapter's rows for a StickyListHeadersListView.
 * getHeaderId turns a row position into a section number using the inherited mSectionIndices.
 * getHeaderView labels each header with the category name of the row at that position, looked up
 * in mCategoryNameMap.
 */
package com.ralvotro.creatore.view.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Category;
import com.ralvotro.creatore.common.ShopInfo;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * お店一覧アダプター（カテゴリごとの見出し付きリスト）。行はグリッドと同じ。
 */
public class ShopListAdapter extends ShopGridAdapter implements StickyListHeadersAdapter {

  public ShopListAdapter(final Context context, final List<Category> categories, final List<ShopInfo> shopInfoList) {
    // Starts with black text; setTextColor can change the color later.
    super(context, categories, shopInfoList, Color.BLACK);
  }

  public void setTextColor(final int textColor) {
    mTextColor = textColor;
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
      holder.text = convertView.findViewById(R.id.headerText);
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
    // Takes the last section whose start index is at or below the position. With ascending starts
    // {0, 3, 7}, position 5 gives section 1 and position 7 gives section 2. A position before
    // every start gives 0.
    int section = 0;
    for (int i = 0; i < mSectionIndices.length; i++) {
      if (mSectionIndices[i] <= position) section = i;
    }
    return section;
  }
}
