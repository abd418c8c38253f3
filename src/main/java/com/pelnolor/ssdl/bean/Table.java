/*
 * Names a primary database and its primary key as two plain serializable properties; it is the
 * value type of the condition map in WarrentFileThreeLine, and both fields are null until set.
 */
package com.pelnolor.ssdl.bean;

import java.io.Serializable;

public class Table implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String PrimaryDB;
    private String PrimaryKey;
    public String getPrimaryDB()
    {
        return PrimaryDB;
    }
    public void setPrimaryDB(String primaryDB)
    {
        PrimaryDB = primaryDB;
    }
    public String getPrimaryKey()
    {
        return PrimaryKey;
    }
    public void setPrimaryKey(String primaryKey)
    {
        PrimaryKey = primaryKey;
    }
    
}
