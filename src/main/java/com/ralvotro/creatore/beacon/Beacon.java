/*
 * ActiveAndroid model for the "Beacon" table, one row per beacon to watch; BeaconData turns each
 * row into a region.
 */
package com.ralvotro.creatore.beacon;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Beacon")
public class Beacon extends Model {

    @Column(name = "ser")
    public String ser;

    @Column(name = "maj")
    public int maj;

    @Column(name = "min")
    public int min;




}
