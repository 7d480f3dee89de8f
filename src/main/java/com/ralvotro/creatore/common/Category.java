/*
 * Plain holder pairing a category's display text with its ID string.
 */
package com.ralvotro.creatore.common;

public class Category {
	// カテゴリ
	public String category;
	// カテゴリID
	public String categoryId;
}
