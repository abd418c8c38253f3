/*
 * Pairs an argument key with its default value as two plain serializable properties; both stay
 * null until set, and the setters accept any value, including null or empty text.
 */
package com.pelnolor.ssdl.bean;

import java.io.Serializable;

public class DefaultArg implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private String ArgsKey;
    private String DefaultValue;
    public String getArgsKey()
    {
        return ArgsKey;
    }
    public void setArgsKey(String argsKey)
    {
        ArgsKey = argsKey;
    }
    public String getDefaultValue()
    {
        return DefaultValue;
    }
    public void setDefaultValue(String defaultValue)
    {
        DefaultValue = defaultValue;
    }
    
}
