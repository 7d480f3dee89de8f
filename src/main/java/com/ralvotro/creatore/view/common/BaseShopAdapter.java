/*
 * Shared base for shop list adapters: it holds the shop rows and the category master list, and at
 * construction derives two lookups from them, a category ID to name map and the start position of
 * each category run, which subclasses use for headers and section indexing. The count, item and ID
 * methods read straight from the shop list, and drawing rows is left to subclasses. Both lookups
 * are built once, so later changes to either list are not reflected in them.
 */
package com.ralvotro.creatore.view.common;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.ralvotro.creatore.common.Category;
import com.ralvotro.creatore.common.ShopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseShopAdapter extends BaseAdapter {
  // プロパティ
  protected String TAG = "ShopListAdapter";   // ログ用
  /**
   * When true, getSectionIndices puts every row into one section starting at 0 instead of
   * splitting the rows by category.
   */
  protected boolean isFavorite = false;       // お気に入り一覧画面かどうかのフラグ
  protected HashMap<String, String> mCategoryNameMap; // カテゴリIDとカテゴリ名を保存する辞書データ
  /**
   * Row positions where each section begins, in ascending order; for example, category IDs A, A,
   * B, B, B, C give {0, 2, 5}.
   */
  protected int[] mSectionIndices;  // セクションごとの配置を保存するデータ
  protected Context mContext;       // コンテキスト
  protected LayoutInflater mInflater;   // インフレータ
  protected List<Category> categories;    // カテゴリマスタデータ
  protected List<ShopInfo> shopInfoList;  // お店情報一覧

  // コンストラクタ
  public BaseShopAdapter(final Context context, final List<Category> categories, final List<ShopInfo> shopInfoList) {
    this.mContext = context;
    this.mInflater = LayoutInflater.from(context);
    this.categories = categories;
    this.shopInfoList = shopInfoList;
    // The lists must be assigned before these two calls, since both of them read the lists.
    this.mCategoryNameMap = createCategoryNameMap();
    this.mSectionIndices = getSectionIndices();
  }
  public BaseShopAdapter(final Context context, final List<Category> categories, final List<ShopInfo> shopInfoList, final boolean isFavorite) {
    this.mContext = context;
    // Set before getSectionIndices runs, so that the favorite case yields the single section {0}.
    this.isFavorite = isFavorite;
    this.mInflater = LayoutInflater.from(context);
    this.categories = categories;
    this.shopInfoList = shopInfoList;
    this.mCategoryNameMap = createCategoryNameMap();
    this.mSectionIndices = getSectionIndices();
  }

  /**
   * データ数を返すメソッド
   * @return
   */
  @Override
  public int getCount() {
    return shopInfoList.size();
  }

  /**
   * Itemを取得するメソッド
   * @param position
   * @return
   */
  @Override
  public Object getItem(final int position) {
    return shopInfoList.get(position);
  }

  /**
   * アイテムIDを取得するメソッド
   * @param position
   * @return
   */
  @Override
  public long getItemId(final int position) {
    return position;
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
      // If two categories share an ID, the later one's name replaces the earlier one.
      map.put(id, name);
    }
    return map;
  }

  /**
   * セクションごとの配置を作成するメソッド
   * @return
   */
  private int[] getSectionIndices() {
    final ArrayList<Integer> sectionIndices = new ArrayList<>();
    if (shopInfoList.size() == 0) {
      return new int[0];
    } else if (isFavorite) {
      return new int[]{0};
    } else {
      String lastCategoryId = shopInfoList.get(0).categoryId;
      sectionIndices.add(0);
      for (int i = 1; i < shopInfoList.size(); i++) {
        // A new section starts wherever the ID differs from the row before, so a category that
        // appears in two separate runs of rows gets two sections.
        if (!shopInfoList.get(i).categoryId.equals(lastCategoryId)) {
          lastCategoryId = shopInfoList.get(i).categoryId;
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
}
