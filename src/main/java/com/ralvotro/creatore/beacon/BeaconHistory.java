/*
 * ActiveAndroid record of one beacon encounter: the beacon's ser, maj and min, the title fetched
 * for it, an unread marker, when it was received and a func code from the server.
 */
package com.ralvotro.creatore.beacon;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "BeaconHistories")
public class BeaconHistory extends Model {

    /*local database data*/
    @Column(name = "ser")
    public String ser;

    @Column(name = "maj")
    public int maj;

    @Column(name = "min")
    public int min;

    @Column(name = "mTitle")
    public String title;

    /**
     * BgScanService saves it as 0, and BeaconHistoryDAO.findAll returns only rows where it is 0.
     */
    @Column(name = "readFlag")
    public int readFlag;

    @Column(name = "receive_at")
    public Date receive_at;


    @Column(name = "func")
    public int func;




}
