/*
 * Plain record of three texts, a status, two double values, a label, a tag and four long
 * timestamps. The no-argument constructor zeroes the numbers and sets label and tag to empty
 * strings, leaving title, subtitle and summary null.
 */
package com.selnevan.ello.ngn.model;

public final class RecordInfo
{

    public String title;
    public String subtitle;
    public String summary;
    public int status;
    public double rate;
    public String label;
    public double scale;
    public String tag;
    public long createdAt;
    public long updatedAt;
    public long startTime;
    public long endTime;
    
    public RecordInfo()
    {
        rate = 0;
        label = "";
        scale = 0;
        tag = "";
        createdAt = 0;
        updatedAt = 0;
        startTime = 0;
        endTime = 0;                    
    }
    
    public RecordInfo(String title, String subtitle, String summary)
    {
        // The no-argument constructor runs first so label, tag and the numbers get their defaults
        // before the three texts are set.
        this();
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;        
    }
    
        
}
