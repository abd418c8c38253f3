/*
 * Holds the two argument lists, database-backed and default-valued, as plain serializable
 * properties with no checks; each getter returns the stored list reference, so edits through it
 * change this object.
 */
package com.pelnolor.ssdl.bean;

import java.io.Serializable;
import java.util.List;

public class Args implements Serializable
{
    /**
     * 参数实体类
     */
    private static final long serialVersionUID = 1L;
    private List<DBArg> DBArgs;
    private List<DefaultArg> DefaultArgs;
    public List<DBArg> getDBArgs()
    {
        return DBArgs;
    }
    public void setDBArgs(List<DBArg> dBArgs)
    {
        DBArgs = dBArgs;
    }
    public List<DefaultArg> getDefaultArgs()
    {
        return DefaultArgs;
    }
    public void setDefaultArgs(List<DefaultArg> defaultArgs)
    {
        DefaultArgs = defaultArgs;
    }
    
    
}
