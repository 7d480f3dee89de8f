/*
 * Feeds a sticky-header list of menu items grouped by category. At construction it builds a
 * category ID to name map and the start position of each category run. getView fills a row for one
 * menu item, getHeaderView labels that row's category, and getHeaderId and the SectionIndexer
 * methods translate between row positions and section numbers through the same start array. Each
 * run of adjacent items with the same category ID becomes one section.
 */
package com.ralvotro.creatore.view.common;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Category;
import com.ralvotro.creatore.common.MenuInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * メニュー一覧アダプター
 */
public class MenuListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
  // プロパティ
  private String TAG = "MenuListAdapter";   // ログ用
  private HashMap<String, String> mCategoryNameMap; // カテゴリIDとカテゴリ名を保存する辞書データ
  private int[] mSectionIndices;  // セクションごとの配置を保存するデータ
  private final Context mContext;       // コンテキスト
  private LayoutInflater mInflater;   // インフレータ
  private List<Category> categories;  // カテゴリマスタデータ
  private List<MenuInfo> menuInfoList;  // メニュー情報一覧

  public MenuListAdapter(final Context context, final List<Category> categories, final List<MenuInfo> menuInfoList) {
    mContext = context;
    mInflater = LayoutInflater.from(context);
    this.categories = categories;
    this.menuInfoList = menuInfoList;
    // Both calls read the lists, so the lists must be assigned first.
    this.mCategoryNameMap = createCategoryNameMap();
    this.mSectionIndices = getSectionIndices();
  }

  /**
   * カテゴリ名のMapデータを作成するメソッド
   * @return カテゴリ名のMapデータ
   */
  private HashMap<String, String> createCategoryNameMap() {
    final HashMap<String, String> map = new HashMap<>();
    for (final Category category : categories) {
      final String id = category.categoryId;
      final String name = category.category;

      // A category with an empty name is left out of the map, so its items later get a blank
      // header.
      if(name.length()>0){
        map.put(id, name);
      }
    }
    return map;
  }

  /**
   * セクションごとの配置を作成するメソッド
   * @return
   */
  private int[] getSectionIndices() {
    final ArrayList<Integer> sectionIndices = new ArrayList<>();

    if (menuInfoList.size() == 0) {
      return new int[0];
    } else {
     String lastCategoryId = menuInfoList.get(0).categoryId;
      sectionIndices.add(0);
      for (int i = 1; i < menuInfoList.size(); i++) {
        // For example, item category IDs 1, 1, 2, 3, 3 give the section starts {0, 2, 3}.
        if (!menuInfoList.get(i).categoryId.equals(lastCategoryId)) {
          lastCategoryId = menuInfoList.get(i).categoryId;
          sectionIndices.add(i);
        }
      }
      final int[] sections = new int[sectionIndices.size()];
      for (int i = 0; i < sectionIndices.size(); i++) {
        sections[i] = sectionIndices.get(i);
      }
      Log.d(TAG, "section count = " + sections.length);
      return sections;
    }
  }

  @Override
  public int getCount() {return menuInfoList.size();}
  @Override
  public Object getItem(int position) {return menuInfoList.get(position);}
  @Override
  public long getItemId(int position) {return position;}

  /**
   * Caches the child views of a row, so findViewById runs only when a row is first inflated and
   * not when it is recycled.
   */
  class ViewHolder {
    ImageView menuIcon;
    TextView name;
    TextView price;
    TextView guide;
  }

  /**
   * アイテムレイアウトの内容を設定するメソッド
   * @param position
   * @param convertView
   * @param parent
   * @return
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = mInflater.inflate(R.layout.menu_list_item_layout, parent, false);
      holder.menuIcon = convertView.findViewById(R.id.menu_icon);
      holder.name     = convertView.findViewById(R.id.menuName);
      holder.price   = convertView.findViewById(R.id.price);
      holder.guide   = convertView.findViewById(R.id.guide);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // メニュー名の設定
    holder.name.setText(menuInfoList.get(position).menuName);

    // 価格の設定
    String price = menuInfoList.get(position).price;
    holder.price.setText(price);

    // ご案内の設定
    String guide = menuInfoList.get(position).guide.split("\n")[0];
    holder.guide.setText(guide);

    // 画像の設定
    Picasso.with(mContext)
        .load(menuInfoList.get(position).thumbUrl)
        .placeholder(R.drawable.loading_spinner)
        .into(holder.menuIcon);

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
      // Menu headers reuse the shop list header layout.
      convertView = mInflater.inflate(R.layout.shop_list_header, parent, false);
      holder.text = convertView.findViewById(R.id.headerText);
      convertView.setTag(holder);
    } else {
      holder = (HeaderViewHolder)convertView.getTag();
    }

    String categoryId = menuInfoList.get(position).categoryId;
    String text = "";
    // Categories missing from the map, including those with empty names, show an empty header.
    if (mCategoryNameMap.containsKey(categoryId)) text = mCategoryNameMap.get(categoryId);
    holder.text.setText(text);

    return convertView;
  }

  /**
   * セクションヘッダのIDを取得するメソッド
   * @param position
   * @return
   */
  @Override
  public long getHeaderId(final int position) {
    // Rows in the same section get the same ID, which is how the sticky list decides that they
    // share one header.
    return getSectionForPosition(position);
  }

  /**
   * セクションごとの先頭項目にスクロールするメソッド
   * @param section
   * @return
   */
  @Override
  public int getPositionForSection(int section) {
    // Out-of-range sections are clamped: with starts {0, 2, 3}, section 7 becomes 2 and returns 3,
    // and section -1 becomes 0 and returns 0.
    if (mSectionIndices.length == 0) return 0;
    if (section >= mSectionIndices.length) {
      section = mSectionIndices.length - 1;
    } else if (section < 0) {
      section = 0;
    }
    return mSectionIndices[section];
  }

  /**
   * 指定アイテムがどのセクション内に存在するか返すメソッド
   * @param position
   * @return
   */
  @Override
  public int getSectionForPosition(final int position) {
    // Scans for the first start that is greater than the position, and the section is the one
    // before it. With starts {0, 2, 3}, position 1 stops at index 1 and returns 0, and position 4
    // finds no such start and keeps the last section, 2.
    int result = mSectionIndices.length - 1;
    for (int i = 0; i < mSectionIndices.length; i++) {
      if (position < mSectionIndices[i]) {
        result = i - 1;
        break;
      }
    }
    return result;
  }

  /**
   * セクションごとのデータを返すメソッド
   */
  @Override
  public Object[] getSections() {
    // Returns the category master records as the section objects, so their count and order follow
    // the categories list rather than the sections in mSectionIndices.
    return categories.toArray();
  }

}
