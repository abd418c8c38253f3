/*
 * Describes one argument as a key, a type, a combining symbol and an SQL string, all null until
 * set; the class stores them without checking them or running the SQL.
 */
package com.pelnolor.ssdl.bean;

import java.io.Serializable;

public class DBArg implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String ArgsKey;
    private String ArgsType;
    private String ComplexSymbol;
    /**
     * Held as plain text; nothing here parses or validates it.
     */
    private String SQL;
    public String getSQL() {
		return SQL;
	}
	public void setSQL(String sQL) {
		SQL = sQL;
	}
	public String getArgsKey()
    {
        return ArgsKey;
    }
    public void setArgsKey(String argsKey)
    {
        ArgsKey = argsKey;
    }
    public String getArgsType()
    {
        return ArgsType;
    }
    public void setArgsType(String argsType)
    {
        ArgsType = argsType;
    }
    public String getComplexSymbol()
    {
        return ComplexSymbol;
    }
    public void setComplexSymbol(String complexSymbol)
    {
        ComplexSymbol = complexSymbol;
    }
    
}
