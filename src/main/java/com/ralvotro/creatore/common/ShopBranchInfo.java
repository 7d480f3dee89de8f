/*
 * Serializable data holder for one shop branch: its ID, name, address, image, and thumbnail URL
 * and size.
 */
package com.ralvotro.creatore.common;

import java.io.Serializable;

public class ShopBranchInfo implements Serializable {

    public String branchId;
    public String name;
    public String address;
    public String image;
    public String thumbUrl;
    public int thumbWidth;
    public int thumbHeight;
}
